/*
 * Holds the state and drawing code for the menu pages, the scrolling text page, the paged item
 * guide and the awards list, all drawn onto the shared Engine.graphicsContext. buildMenu refills the single
 * shared menu object for a page and clears the item fields that identify entries. openInfo and
 * openAwards set up their screens; paintInfo and paintOptions then draw them each frame from the
 * state those set. Both setup methods load the static itemSheet from pack "/8" only while it is
 * still null, so whichever runs first loads it and later calls reuse it. openInfo and paintInfo
 * also set Engine.menuSprite line spacing, which is shared with all other text drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements GameTables {
    private MenuList menu;
    static SpriteFrame tileSheet;
    static SpriteFrame effectSheet;
    private byte selection;
    private int tickCount;
    private Gauge cursorSprite;
    /**
     * Static, so the current page number stays readable from outside the instance; buildMenu
     * assigns it before adding entries.
     */
    public static byte menuPage;
    private boolean paused;
    private byte pendingAction;
    private byte previousPage;
    private boolean redraw;
    public SpriteFrame titleSheet;
    private SpriteFrame frameSheet;
    public SpriteFrame arrowSheet;
    public SpriteFrame panelSheet;
    public SpriteFrame iconSheet;
    private MenuItem continueItem;
    private MenuItem miniGamesItem;
    private MenuItem optionsItem;
    private MenuItem scoresItem;
    private MenuItem achievementsItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem exitItem;
    private MenuItem extraItem;
    private MenuItem playItem;
    private MenuItem bonusItem;
    public int selectedLevel;
    private boolean menuReady;
    private MenuItem resumeItem;
    private MenuItem restartItem;
    private MenuItem quitItem;
    private MenuItem yesItem;
    private MenuItem noItem;
    private MenuItem backItem;
    private MenuItem okItem;
    private boolean confirmShown;
    public boolean active;
    private boolean aboutMode;
    private int scrollPosition;
    private String title;
    private short[] lineBreaks;
    private static boolean openedInGame;
    private MenuList helpMenu;
    private int helpIndex;
    private int helpOffset;
    private int helpCount;
    private int helpState;
    /**
     * Fixed at class load from Engine.slotList, so it sizes itemNames and matches the indices the
     * item guide pages through.
     */
    private static int itemCount = Engine.slotList.length;
    private String[] itemNames;
    /**
     * Both are set by openInfo in text mode. pageHeight is eleven line steps and is the unit used
     * for scrolling and page counting.
     */
    private static int lineHeight = 0;
    private static int pageHeight = 0;
    private Sequencer leftArrow;
    private Sequencer rightArrow;
    public static boolean dialogVisible = false;
    private static String statusText = "";
    /**
     * Receives the font's line spacing just before openInfo forces it to 2.
     */
    private static int savedSpacing = 0;
    private String aboutText;
    /**
     * Recomputed on every text-page paint; true once the visible page is past the first, and it
     * controls the back arrow.
     */
    private static boolean canScrollBack = false;
    private MenuItem soundItem;
    private MenuItem musicItem;
    private MenuItem autoRetryItem;
    private MenuItem fourthToggleItem;
    private int optionsState;
    private byte selectedItem;
    private static int awardsState = -1;
    private MenuItem summaryItem;
    private MenuItem currentItem;
    private MenuItem[] pageItems;
    private static int recordsMode = -1;
    private int titleY;
    private int rowsTop;
    private int rowsPerPage;
    private int upArrowY;
    private int downArrowY;
    private int panelY;
    private static int firstRow = 1;
    private static byte arrowFlags = 0;
    private Sequencer upArrow;
    private Sequencer downArrow;
    /**
     * These four tables and the tables built in the static block all have five entries, so one
     * index in 0..4 is valid for every one of them.
     */
    private static short[] bonusPoints = {5, 5, 10, 10, 500};
    private static short[] bonusMultipliers = {1, 1, 2, 2, 3};
    private static short[] penaltyValues = {1, 1, 2, 2, 2};
    private static short[] timeLimits = {1200, 800, 600, 400, 300};
    private static short[][] rangeLimits = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    /**
     * Eight triples of cell indices 0..8: the three rows, the three columns and the two diagonals
     * of a 3x3 grid read in row order.
     */
    private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
            {2, 4, 6}};
    private short cellSize;
    private short[] cellValues;
    private short[] cellFlags;
    private short gridWidth;
    private short gridHeight;
    private byte gridCell;
    private boolean locked;
    private Gauge[] boardTiles;
    private SpriteFrame cardSheet;
    private Cell[] pieces;
    private byte pieceCount;
    private Gauge ballSprite;
    private byte ballState;
    private short ballTimer;
    private Gauge paddleSprite;
    private boolean gameOver;
    private String resultText;
    private Point currentRecord;
    private Point[] records;
    private static byte[] frameTimes;
    private static byte[] frameDelays;
    private byte alphaLevel;
    private Image offscreenImage;
    private Gauge[] cards;
    private Gauge[] enemies;
    private Gauge closeIcon;
    private byte rows;
    private byte columns;
    private Rect rect;
    private byte frameIndex;
    private Gauge enemySprite;
    private SpriteFrame digitSheet;
    private Sequencer cursorAnimation;
    private Sequencer blinkAnimation;
    private Sequencer flashAnimation;
    private Sequencer sparkAnimation;
    private String hintText;
    private static byte[] cardColumns;
    private static byte[] cardRows;
    private int offsetTop;
    private int offsetLeft;
    private SpriteFrame numberSheet;
    private Gauge backdropSprite;
    private Gauge[] boardSprites;
    private byte rowShift;
    private byte colShift;
    private byte firstPick;
    private byte secondPick;
    private int elapsedTime;
    private String timeText;
    private static byte[] speedTable;
    private static byte[] gravityTable;
    private static byte[] jumpTable;
    private Screen parentScreen;
    private long lastMoveTime;
    private Gauge[] tiles;
    private short bulletCount;
    private byte lives;
    private short spawnTimer;
    private short[] itemWidths;
    private Gauge bulletSprite;
    private boolean timerRunning;
    private byte difficulty;
    private boolean isReady;
    private int combo;
    public static int lastKey;
    private boolean cleared;
    private Sequencer explosionAnimation;
    private byte explosionFrame;
    private SpriteFrame explosionSheet;
    private String scoreText;
    private Arrow bottomPanel;
    private Gauge playerSprite;
    private byte playerDir;
    private Gauge leftWall;
    private Gauge rightWall;
    private String levelText;
    public boolean finished;
    private static int[] highScores;
    private static int highScoreCount;
    private boolean newRecord;
    private byte recordRank;
    private boolean blinking;
    private int blinkTimer;
    public static byte gameType;
    private static byte gameMode;
    private static byte subMode;
    private static int[] levelScores;
    private static int[] levelUnlocks;
    private byte bestCell;
    private byte bestDir;
    private short boardX;
    private short boardY;
    private short boardW;
    private short boardH;
    private short cellPixelWidth;
    private short cellHeight;
    private short iconOffsetX;
    private short iconOffsetY;
    private Rect topRect;
    private Rect bottomRect;
    private Gauge markerSprite;
    private byte moveX;
    private byte moveY;
    private byte targetX;
    private byte targetY;
    private byte stepX;
    private byte stepY;
    private boolean moving;
    private Gauge crossSprite;
    private Gauge circleSprite;
    private int[] moveOrder;
    private Gauge highlightSprite;
    public LevelScene levelScene;
    public static SpriteFrame sharedFont;
    private int[] unlockedItems;
    private int unlockedCount;
    private int shownCount;
    private static boolean soundPending;
    private static int soundTimer;
    private boolean detailMode;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    private int lineStart;
    private static Gauge shadowSprite;
    private short areaLeft;
    private short areaRight;
    private short areaTop;
    private short areaBottom;
    private short spanX;
    private short spanY;
    private short posX;
    private short posY;
    private short speedX;
    private short speedY;
    private int scoreValue;
    private int scoreTarget;
    private int bonusValue;
    private int bonusTarget;
    private static SpriteFrame hudSheet;
    private static SpriteFrame fxSheet;
    private static boolean hudVisible;
    private static int hudX;
    private static int hudY;
    private static int hudTimer;
    static int frameCounter;
    private static int scrollX;
    private static int scrollY;
    public static int keyCode;
    private static boolean keyHeld;
    private static boolean firstFrame;
    private static boolean touchActive;
    static boolean touchEnabled;
    private static int screenWidth;
    static int touchX;
    public static int touchY;
    private static Gauge pointerSprite;
    private static Gauge pressedSprite;
    private static byte[] levelMusic;
    private static int[][] slotLayout;
    private boolean loaded;
    private static String endMessage;
    private byte mode2;
    private static Engine engine;
    public static SpriteFrame itemSheet;
    private static MenuList awardsList;
    public static int selectedAward;
    private static int totalProgress;
    private static String[] itemTitles;
    private static String[] categoryTitles;
    private boolean cheated;
    private int resultCode;

    static {
        short[][] orbitPoints = {{0, 0}, {-8, 7}, {-9, 17}, {-2, 28}, {11, 30}, {20, 24}, {24, 9}, {25, -6}, {22, -23}, {5, -35},
                {-18, -28}, {-24, -8}, {-22, 12}, {-14, 29}};
        frameTimes = new byte[]{3, 3, 4, 4, 5};
        frameDelays = new byte[]{3, 4, 4, 5, 5};
        cardColumns = new byte[]{4, 4, 4, 6, 6};
        cardRows = new byte[]{3, 4, 5, 5, 6};
        speedTable = new byte[]{5, 7, 9, 13, 16};
        gravityTable = new byte[]{5, 7, 9, 13, 16};
        jumpTable = new byte[]{4, 8, 10, 24, 40};
        highScoreCount = 0;
        levelScores = new int[]{16, 17};
        levelUnlocks = new int[]{17, 16};
        soundPending = false;
        soundTimer = 0;
        hudTimer = 0;
        frameCounter = 0;
        scrollX = 0;
        scrollY = 0;
        keyCode = 0;
        keyHeld = false;
        firstFrame = true;
        screenWidth = 352;
        touchX = 0;
        touchY = 0;
        levelMusic = new byte[]{7, 6, 0, 5, 4, 3, 9};
        // Each entry is a pair of ints. Entries are read by position, so their order must stay
        // fixed.
        slotLayout = new int[][]{{4, 2}, {0, 1}, {1, 1}, {2, 1}, {5, 2}, {3, 1}, {0, 2}, {1, 2}, {6, 2}, {2, 2}, {3, 2},
                {0, 3}, {7, 2}, {1, 3}, {2, 3}, {3, 3}, {8, 2}, {0, 4}, {1, 4}, {2, 4}, {9, 2}, {3, 4}, {0, 5}, {1, 5},
                {10, 2}};
        endMessage = "";
        int[] firstCounters = {0, 0, 0, 0};
        int[] secondCounters = {0, 0, 0, 0};
        selectedAward = -1;
    }

    /**
     * Draws background layers first and then a text label over them, so the label stays visible.
     * The painter argument is not read; everything goes to Engine.graphicsContext.
     */
    private void drawTitleBackground(Painter painter) {
        panelSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
        iconSheet.paintFrame(Engine.graphicsContext, 6, 70, 2, 0, 0, 0);
        frameSheet.paintFrame(Engine.graphicsContext, 0, 1, 1, 0, 0, 0);
        panelSheet.paintFrame(Engine.graphicsContext, 1, 88, 200, 0, 0, 0);
        engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
    }

    // Rebuilds the menu entries for the given page
    private void buildMenu(byte page) {
        // The main page also switches the screen before it is rebuilt.
        if (page == 0) {
            Engine.setActions((byte) 0, (byte) -1);
        }
        menu.clearItems();
        playItem = null;
        exitItem = null;
        aboutItem = null;
        helpItem = null;
        achievementsItem = null;
        scoresItem = null;
        optionsItem = null;
        miniGamesItem = null;
        continueItem = null;
        // Set before applyLayout so any code reading menuPage while the entries are added already sees
        // the new page.
        menuPage = page;
        menu.applyLayout();
        switch (page) {
            case 0:
                {
                    playItem = menu.addItem(Engine.getString(195));
                    // The second entry's label depends on Engine.isResumable, but either way the
                    // entry is stored in continueItem, so handlers can treat both labels as one item.
                    if (Engine.isResumable()) {
                        continueItem = menu.addItem(Engine.getString(197));
                    } else {
                        continueItem = menu.addItem(Engine.getString(196));
                    }
                    miniGamesItem = menu.addItem(Engine.getString(189));
                    // These entries are added only when Platform reports them available, so the
                    // position of every later entry changes with these flags.
                    if (Platform.isExtraEnabled()) {
                        extraItem = menu.addItem(Engine.getString(198));
                    }
                    if (Platform.isBonusEnabled()) {
                        bonusItem = menu.addItem(Engine.getString(210));
                    }
                    optionsItem = menu.addItem(Engine.getString(136));
                    scoresItem = menu.addItem(Engine.getString(92));
                    achievementsItem = menu.addItem(Engine.getString(97));
                    helpItem = menu.addItem(Engine.getString(154));
                    aboutItem = menu.addItem(Engine.getString(91));
                    exitItem = menu.addItem(Engine.getString(1));
                    menu.select(0);
                    // Returns early because it already selected entry 0; the other pages break and
                    // reach the shared select call below.
                    return;
                }
            case 1:
                {
                    menu.addItem(Engine.getString(156));
                    menu.addItem(Engine.getString(2));
                    menu.addItem(Engine.getString(4));
                    menu.addItem(Engine.getString(5));
                    menu.addItem(Engine.getString(6));
                    break;
                }
            case 2:
                {
                    menu.addItem(Engine.getString(23));
                    menu.addItem(Engine.getString(24));
                    menu.addItem(Engine.getString(25));
                    menu.addItem(Engine.getString(26));
                    menu.addItem(Engine.getString(27));
                    menu.addItem(Engine.getString(28));
                    menu.addItem(Engine.getString(32));
                    break;
                }
            case 4:
                // Adds five entries with consecutive text ids 149 to 153.
                for (int i = 0; i < 5; i++) {
                    menu.addItem(Engine.getString(i + 149));
                }
                break;
            // Pages not listed here end up with an empty menu, but select(0) is still called.
            default:
                break;
        }
        menu.select(0);
    }

    // Opens either the scrolling text page or the paged item guide
    private void openInfo(boolean aboutMode) {
        // The flag picks between a scrolling text page and a three-entry help menu, and paintInfo
        // reads the same flag every frame.
        this.aboutMode = aboutMode;
        leftArrow = new Sequencer(Engine.currentScene.arrowSheet, 0, 0);
        rightArrow = new Sequencer(Engine.currentScene.arrowSheet, 0, 0);
        // Animation 2 is the left arrow and animation 3 the right arrow; -1 is passed as the
        // second argument to play.
        leftArrow.play(2, -1);
        rightArrow.play(3, -1);
        resetLayout(false, false, 0, 0);
        new Point();
        title = aboutMode ? Engine.getString(91) : Engine.getString(154);
        // All item names are resolved up front so the guide can paint a name by index without
        // looking it up each frame.
        itemNames = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemNames[i] = Engine.getOptionText(Engine.slotList[i]);
        }
        Engine.loadStringResource("/11", aboutMode ? 1 : 2);
        if (aboutMode) {
            this.aboutText = Engine.getString(0);
            this.aboutText = Engine.replaceAll(this.aboutText, "<number>", engine.appVersion);
            // Wraps to 156 pixels, the width of the clip window paintInfo uses. Element 0 of the
            // result holds the line count that paintInfo reads.
            lineBreaks = Engine.menuSprite.wrapText(this.aboutText, 156, false);
            scrollPosition = 0;
            // The current spacing is stored before it is forced to 2. linePitch is measured after
            // that change, so pageHeight matches the spacing the text is drawn with.
            savedSpacing = Engine.menuSprite.getLineSpacing();
            Engine.menuSprite.lineSpacing = 2;
            // For example, a line step of 14 gives pageHeight 154. scrollPosition then starts at
            // 154, which is exactly the first eleven lines.
            pageHeight = (lineHeight = Engine.linePitch(Engine.menuSprite)) * 11;
            scrollPosition = pageHeight;
        } else {
            // Help starts in state 0, which paints this three-entry menu instead of a page.
            helpMenu = new MenuList(true, Engine.menuSprite, (byte) 2, true, (byte) 1);
            helpMenu.applyLayout();
            helpMenu.addItem(Engine.getString(18));
            helpMenu.addItem(Engine.getString(19));
            helpMenu.addItem(Engine.getString(20));
            helpIndex = 0;
            helpIndex = 0;
            helpState = 0;
        }
        // Loaded only if still null; the pack is closed right after the one font is read from it.
        if (itemSheet == null) {
            Engine.openResource("/8");
            itemSheet = Engine.createSprite(1, 0);
            Engine.closeResource();
        }
        Engine.dialogState = 1;
        // The target screen depends on the current screen mode. Outside modes 3 and 4 it also
        // depends on whether the page was opened during play.
        if (Engine.currentScene.screenMode != 3 && Engine.currentScene.screenMode != 4) {
            if (openedInGame) {
                Engine.setActions((byte) -1, (byte) 1);
                return;
            }
            Engine.setActions((byte) -1, (byte) 3);
            return;
        }
        if (this.aboutMode) {
            Engine.setActions((byte) -1, (byte) 1);
            return;
        }
        Engine.setActions((byte) 0, (byte) 1);
    }

    private static void stopInfoTrack() {
        Engine.loadStringResource("/11", 0);
    }

    /**
     * Fills the whole 176x204 area first so nothing from the previous frame shows through. A
     * visible dialog replaces all other content.
     */
    private void paintInfo(Painter painter) {
        painter.setColor(3036029);
        painter.fillRect(0, 0, 176, 204);
        if (dialogVisible) {
            Engine.menuSprite.lineSpacing = 2;
            engine.renderPanel(painter);
            Engine.menuSprite.lineSpacing = 2;
            return;
        }
        Engine.menuSprite.setPalette(1);
        Engine.menuSprite.drawString(Engine.graphicsContext, title, 88, 10, 3);
        Engine.menuSprite.setPalette(0);
        if (aboutMode) {
            Graphics graphics = Engine.graphicsContext;
            // Clips to the text window so partly scrolled lines are cut at its edges. The height
            // is pageHeight minus 1 so the next line's top does not show.
            graphics.setClip(10, 41, 156, pageHeight - 1);
            int step = Engine.linePitch(Engine.menuSprite);
            int shownLines = scrollPosition / step + (scrollPosition % step == 0 ? 0 : 1);
            short lineCount = lineBreaks[0];
            int textHeight = lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing();
            int totalLines = textHeight / step + (textHeight % step == 0 ? 0 : 1);
            // Caps the last line at the text's real length, so the final page does not ask for
            // lines past the end.
            if (totalLines < shownLines) {
                Engine.menuSprite.drawPage(graphics, aboutText, lineBreaks, 88, 42, shownLines - 11, totalLines, 17, -1);
            } else {
                Engine.menuSprite.drawPage(graphics, aboutText, lineBreaks, 88, 42, shownLines - 11, shownLines, 17, -1);
            }
            Engine.menuSprite.setPalette(1);
            // Page count is measured with the bold style set
            short boldLineCount = lineBreaks[0];
            int boldHeight = boldLineCount * Engine.menuSprite.getLineHeight() + (boldLineCount - 1) * Engine.menuSprite.getLineSpacing();
            // Both values are ceiling divisions by pageHeight. For example, 400 pixels of text
            // over 154-pixel pages gives 3 pages, and scrollPosition 308 gives page 2, which
            // enables the back arrow.
            int pageCount = boldHeight / pageHeight + (boldHeight % pageHeight == 0 ? 0 : 1);
            int page = scrollPosition / pageHeight + (scrollPosition % pageHeight == 0 ? 0 : 1);
            if (page > 1) {
                canScrollBack = true;
            } else {
                canScrollBack = false;
            }
            String counter = "" + page + "/" + pageCount;
            graphics.setClip(0, 190, 176, 14);
            Engine.menuSprite.drawString(graphics, counter, 88, 190, 17);
            Engine.menuSprite.setPalette(0);
            // The clip is restored to the full screen before the arrows are drawn, because they
            // sit outside the text window.
            graphics.setClip(0, 0, 176, 204);
            if (canScrollBack) {
                arrowSheet.paintFrame(Engine.graphicsContext, 4, 68, 194, 0, 0, 0);
            }
            arrowSheet.paintFrame(Engine.graphicsContext, 5, 108, 194, 0, 0, 0);
            return;
        }
        // The caller's line spacing is saved here and restored at the end, after the page has been
        // drawn with spacing 2.
        int spacing = Engine.menuSprite.getLineSpacing();
        Engine.menuSprite.lineSpacing = 2;
        int available = 0;
        if (helpState != 0) {
            if (helpState != 2) {
                Engine.menuSprite.setPalette(1);
                // Help texts are stored in pairs per page: a heading at helpOffset + 2*helpIndex,
                // then its body at the next id.
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(helpOffset + 2 * helpIndex), 88, 40, 17);
                Engine.menuSprite.setPalette(0);
            } else {
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(19), 88, 40, 17);
                Engine.menuSprite.setPalette(0);
            }
            // Vertical room left under the heading for the body or the item image.
            available = 164 - Engine.menuSprite.getHeight() - 14;
        }
        switch (helpState) {
            case 0:
                helpMenu.paintList(painter);
                return;
            case 1:
            case 3:
                {
                    String text = Engine.getString(helpOffset + 2 * helpIndex + 1);
                    lineBreaks = Engine.menuSprite.wrapText(text, 156, false);
                    short lineCount = lineBreaks[0];
                    int textHeight = lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing();
                    int top;
                    if (available >= textHeight) {
                        // Subtraction binds tighter than the shift, so this is half the spare
                        // space. For example, 130 available and 90 of text place the body 20
                        // pixels below the heading.
                        top = 40 + Engine.menuSprite.getHeight() + (available - textHeight >> 1);
                    } else {
                        // Text taller than the space starts directly under the heading, without
                        // centring.
                        top = 40 + Engine.menuSprite.getHeight();
                    }
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lineBreaks, 88, top, 0, -1, 17, -1);
                    break;
                }
            case 2:
                {
                    // In this state helpIndex indexes the item list, so the image frame is found
                    // through the item's id.
                    byte frame = Engine.unitFrames[Engine.slotList[helpIndex]];
                    int frameHeight = itemSheet.getFrameHeight(frame);
                    int frameWidth = itemSheet.getFrameWidth(frame);
                    int top = 40 + Engine.menuSprite.getHeight() + (available - frameHeight >> 1);
                    // (176 - width) >> 1 centres the image horizontally. The same precedence rule
                    // applies here as for the vertical offset.
                    itemSheet.paintFrame(Engine.graphicsContext, frame, 176 - frameWidth >> 1, top, 0, 0, 0);
                    String name = itemNames[helpIndex];
                    // The name goes below the image, half a font height further down.
                    int nameY = top + (frameHeight + (Engine.menuSprite.getHeight() >> 1));
                    Engine.menuSprite.drawString(Engine.graphicsContext, name, 88, nameY, 17);
                    break;
                }
            default:
                break;
        }
        // The counter is 1-based. The arrows at x 68 and 108 sit on each side of it, centred on x
        // 88.
        int pageNumber = helpIndex + 1;
        String counter = "" + pageNumber + "/" + helpCount;
        Engine.menuSprite.setPalette(1);
        Engine.menuSprite.drawString(Engine.graphicsContext, counter, 88, 190, 17);
        int arrowY = 190 + (Engine.menuSprite.getHeight() >> 1);
        leftArrow.offsetX = 68;
        leftArrow.offsetY = arrowY;
        leftArrow.draw();
        rightArrow.offsetX = 108;
        rightArrow.offsetY = arrowY;
        rightArrow.draw();
        Engine.menuSprite.setPalette(0);
        Engine.menuSprite.lineSpacing = spacing;
    }

    /**
     * The background and soft keys are painted only while a dialog state is active. After that,
     * what is drawn depends on optionsState.
     */
    private void paintOptions(Painter painter) {
        if (Engine.dialogState != 0) {
            paintBackground(painter);
            paintSoftKeys(painter, -10);
        }
        // State 0 is the list view, with a bold title above it.
        if (optionsState == 0) {
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(136), 88, 10, 3);
            Engine.menuSprite.setPalette(0);
            awardsList.paintList(painter);
            return;
        }
        if (optionsState == 1) {
            // State 1 draws through drawOptions; any other state hands drawing to renderPanel. In
            // both cases nothing is drawn while dialogState is 0.
            if (Engine.dialogState != 0) {
                engine.drawOptions();
                return;
            }
        } else if (Engine.dialogState != 0) {
            engine.renderPanel(painter);
        }
    }

    /**
     * Chooses the text and current value for the selected setting and opens the setting dialog.
     * Because item is known to be non-null here, a match with a field means that field is set.
     */
    private void showToggle(MenuItem item) {
        if (item == null) {
            return;
        }
        int textId;
        int state;
        if (item == soundItem && soundItem != null) {
            textId = 142;
            // A setting that is on passes state 0 and one that is off passes 1.
            state = engine.soundEnabled ? 0 : 1;
        } else if (item == musicItem && musicItem != null) {
            textId = 143;
            state = engine.musicEnabled ? 0 : 1;
        } else if (item == autoRetryItem) {
            textId = 161;
            state = engine.statsFlag ? 0 : 1;
        } else {
            // Any other item gets this text and a fixed state of 1.
            textId = 146;
            state = 1;
        }
        engine.setupOptions(Engine.getString(textId), engine.yesNoIds, state);
    }

    private void openAwards() {
        // Resets the static awardsState, so each opening starts in state 0.
        awardsState = 0;
        resetLayout(true, false, 0, 0);
        if (itemSheet == null) {
            // Item images are only needed once an award is unlocked
            boolean anyUnlocked = false;
            // Stops at the first unlocked award among ids 0 to 17, since one is enough to decide
            // whether the sheet must be loaded.
            for (byte award = 0; award < 18; award++) {
                if (engine.hasAchievement(award)) {
                    anyUnlocked = true;
                    break;
                }
            }
            if (anyUnlocked) {
                Engine.openResource("/8");
                itemSheet = Engine.createSprite(1, 0);
                Engine.closeResource();
            }
        }
        // Selects entry 9 of the shared arrow sheet before the list is created and prepared.
        Engine.currentScene.arrowSheet.select(9);
        (awardsList = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 9)).enableChecks();
        // The list must be built in this order: enableChecks, applyLayout, add entries, moveUp, moveDown.
        awardsList.applyLayout();
        for (byte award = 0; award < 18; award++) {
            // Hidden awards get no entry at all, so list positions do not match award ids. Each
            // shown entry uses text id award + 98 and carries its unlocked flag.
            if (!Engine.isInTable(award)) {
                awardsList.addCheckItem(Engine.getString(award + 98), engine.hasAchievement(award));
            }
        }
        awardsList.moveUp();
        awardsList.moveDown();
    }
}
