/*
 * Holds the state and drawing code for the menu pages, the scrolling text page, the paged item
 * guide and the awards list, all drawn onto the shared Game.graphics. buildMenu refills the single
 * shared menu object for a page and clears the item fields that identify entries. openInfo and
 * openAwards set up their screens; paintInfo and paintAwards then draw them each frame from the
 * state those set. Both setup methods load the static itemSheet from pack "/8" only while it is
 * still null, so whichever runs first loads it and later calls reuse it. openInfo and paintInfo
 * also set Game.font line spacing, which is shared with all other text drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase implements Tickable {
    private GameState menu;
    static Font tileSheet;
    static Font effectSheet;
    private byte selection;
    private int tickCount;
    private Sprite cursorSprite;
    /**
     * Static, so the current page number stays readable from outside the instance; buildMenu
     * assigns it before adding entries.
     */
    public static byte menuPage;
    private boolean paused;
    private byte pendingAction;
    private byte previousPage;
    private boolean redraw;
    public Font titleSheet;
    private Font frameSheet;
    public Font arrowSheet;
    public Font panelSheet;
    public Font iconSheet;
    private MenuItem modeItem;
    private MenuItem optionsItem;
    private MenuItem awardsItem;
    private MenuItem scoresItem;
    private MenuItem settingsItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem exitItem;
    private MenuItem extraItem;
    private MenuItem playItem;
    private MenuItem linkItem;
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
    private GameState helpMenu;
    private int helpIndex;
    private int helpOffset;
    private int helpCount;
    private int helpState;
    /**
     * Fixed at class load from Game.itemIds, so it sizes itemNames and matches the indices the
     * item guide pages through.
     */
    private static int itemCount = Game.itemIds.length;
    private String[] itemNames;
    /**
     * Both are set by openInfo in text mode. pageHeight is eleven line steps and is the unit used
     * for scrolling and page counting.
     */
    private static int lineHeight = 0;
    private static int pageHeight = 0;
    private Animation leftArrow;
    private Animation rightArrow;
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
    private MenuItem firstToggleItem;
    private MenuItem secondToggleItem;
    private MenuItem thirdToggleItem;
    private MenuItem fourthToggleItem;
    private int awardsState;
    private byte awardsPage;
    private static int awardsStep = -1;
    private MenuItem languageItem;
    private MenuItem confirmItem;
    private MenuItem[] extraItems;
    private static int pendingScreen = -1;
    private int boardLeft;
    private int boardTop;
    private int boardWidth;
    private int boardHeight;
    private int cursorX;
    private int cursorY;
    private static int stepSize = 1;
    private static byte difficultyLevel = 0;
    private Animation upArrow;
    private Animation downArrow;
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
    private Sprite[] boardTiles;
    private Font cardSheet;
    private Piece[] pieces;
    private byte pieceCount;
    private Sprite ballSprite;
    private byte ballState;
    private short ballTimer;
    private Sprite paddleSprite;
    private boolean gameOver;
    private String resultText;
    private Record currentRecord;
    private Record[] records;
    private static byte[] frameTimes;
    private static byte[] frameDelays;
    private byte alphaLevel;
    private Image offscreenImage;
    private Sprite[] cards;
    private Sprite[] enemies;
    private Sprite closeIcon;
    private byte rows;
    private byte columns;
    private Rect rect;
    private byte frameIndex;
    private Sprite enemySprite;
    private Font digitSheet;
    private Animation cursorAnimation;
    private Animation blinkAnimation;
    private Animation flashAnimation;
    private Animation sparkAnimation;
    private String hintText;
    private static byte[] cardColumns;
    private static byte[] cardRows;
    private int offsetTop;
    private int offsetLeft;
    private Font numberSheet;
    private Sprite backdropSprite;
    private Sprite[] boardSprites;
    private byte rowShift;
    private byte colShift;
    private byte firstPick;
    private byte secondPick;
    private int elapsedTime;
    private String timeText;
    private static byte[] speedTable;
    private static byte[] gravityTable;
    private static byte[] jumpTable;
    private ScreenBase parentScreen;
    private long lastMoveTime;
    private Sprite[] tiles;
    private short bulletCount;
    private byte lives;
    private short spawnTimer;
    private short[] itemWidths;
    private Sprite bulletSprite;
    private boolean timerRunning;
    private byte difficulty;
    private boolean isReady;
    private int combo;
    public static int lastKey;
    private boolean cleared;
    private Animation explosionAnimation;
    private byte explosionFrame;
    private Font explosionSheet;
    private String scoreText;
    private Arrow bottomPanel;
    private Sprite playerSprite;
    private byte playerDir;
    private Sprite leftWall;
    private Sprite rightWall;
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
    private Sprite markerSprite;
    private byte moveX;
    private byte moveY;
    private byte targetX;
    private byte targetY;
    private byte stepX;
    private byte stepY;
    private boolean moving;
    private Sprite crossSprite;
    private Sprite circleSprite;
    private int[] moveOrder;
    private Sprite highlightSprite;
    public GameView gameView;
    public static Font sharedFont;
    private int[] choiceOrder;
    private int marginTop;
    private int marginLeft;
    private static boolean soundPending;
    private static int soundTimer;
    private boolean detailMode;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    private int lineStart;
    private static Sprite shadowSprite;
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
    private static Font hudSheet;
    private static Font fxSheet;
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
    private static Sprite pointerSprite;
    private static Sprite pressedSprite;
    private static byte[] keyMap;
    private static int[][] slotLayout;
    private boolean loaded;
    private static String endMessage;
    private byte mode2;
    private static Game game;
    public static Font itemSheet;
    private static GameState awardsList;
    public static int selectedAward;
    private static int bonusTotal;
    private static String[] messageLines;
    private static String[] captionLines;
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
        keyMap = new byte[]{7, 6, 0, 5, 4, 3, 9};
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
     * The painter argument is not read; everything goes to Game.graphics.
     */
    private void drawTitleBackground(Painter painter) {
        panelSheet.drawFrame(Game.graphics, 0, 0, 0, 0, 0, 0);
        iconSheet.drawFrame(Game.graphics, 6, 70, 2, 0, 0, 0);
        frameSheet.drawFrame(Game.graphics, 0, 1, 1, 0, 0, 0);
        panelSheet.drawFrame(Game.graphics, 1, 88, 200, 0, 0, 0);
        game.drawLabel(Game.graphics, Game.text(209), 90, 184, 3);
    }

    // Rebuilds the menu entries for the given page
    private void buildMenu(byte page) {
        // The main page also switches the screen before it is rebuilt.
        if (page == 0) {
            Game.changeScreen((byte) 0, (byte) -1);
        }
        menu.clearItems();
        playItem = null;
        exitItem = null;
        aboutItem = null;
        helpItem = null;
        settingsItem = null;
        scoresItem = null;
        awardsItem = null;
        optionsItem = null;
        modeItem = null;
        // Set before begin so any code reading menuPage while the entries are added already sees
        // the new page.
        menuPage = page;
        menu.begin();
        switch (page) {
            case 0:
                {
                    playItem = menu.addItem(Game.text(195));
                    // The second entry's label depends on Game.isResumable, but either way the
                    // entry is stored in modeItem, so handlers can treat both labels as one item.
                    if (Game.isResumable()) {
                        modeItem = menu.addItem(Game.text(197));
                    } else {
                        modeItem = menu.addItem(Game.text(196));
                    }
                    optionsItem = menu.addItem(Game.text(189));
                    // These entries are added only when Config reports them available, so the
                    // position of every later entry changes with these flags.
                    if (Config.isOptionAvailable()) {
                        extraItem = menu.addItem(Game.text(198));
                    }
                    if (Config.isLinkAvailable()) {
                        linkItem = menu.addItem(Game.text(210));
                    }
                    awardsItem = menu.addItem(Game.text(136));
                    scoresItem = menu.addItem(Game.text(92));
                    settingsItem = menu.addItem(Game.text(97));
                    helpItem = menu.addItem(Game.text(154));
                    aboutItem = menu.addItem(Game.text(91));
                    exitItem = menu.addItem(Game.text(1));
                    menu.select(0);
                    // Returns early because it already selected entry 0; the other pages break and
                    // reach the shared select call below.
                    return;
                }
            case 1:
                {
                    menu.addItem(Game.text(156));
                    menu.addItem(Game.text(2));
                    menu.addItem(Game.text(4));
                    menu.addItem(Game.text(5));
                    menu.addItem(Game.text(6));
                    break;
                }
            case 2:
                {
                    menu.addItem(Game.text(23));
                    menu.addItem(Game.text(24));
                    menu.addItem(Game.text(25));
                    menu.addItem(Game.text(26));
                    menu.addItem(Game.text(27));
                    menu.addItem(Game.text(28));
                    menu.addItem(Game.text(32));
                    break;
                }
            case 4:
                // Adds five entries with consecutive text ids 149 to 153.
                for (int i = 0; i < 5; i++) {
                    menu.addItem(Game.text(i + 149));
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
        leftArrow = new Animation(Game.current.animationData, 0, 0);
        rightArrow = new Animation(Game.current.animationData, 0, 0);
        // Animation 2 is the left arrow and animation 3 the right arrow; -1 is passed as the
        // second argument to setAnimation.
        leftArrow.setAnimation(2, -1);
        rightArrow.setAnimation(3, -1);
        setSoftKeys(false, false, 0, 0);
        new Record();
        title = aboutMode ? Game.text(91) : Game.text(154);
        // All item names are resolved up front so the guide can paint a name by index without
        // looking it up each frame.
        itemNames = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemNames[i] = Game.itemName(Game.itemIds[i]);
        }
        Game.playTrack("/11", aboutMode ? 1 : 2);
        if (aboutMode) {
            this.aboutText = Game.text(0);
            this.aboutText = Game.replace(this.aboutText, "<number>", game.numberText);
            // Wraps to 156 pixels, the width of the clip window paintInfo uses. Element 0 of the
            // result holds the line count that paintInfo reads.
            lineBreaks = Game.font.wrap(this.aboutText, 156, false);
            scrollPosition = 0;
            // The current spacing is stored before it is forced to 2. lineStep is measured after
            // that change, so pageHeight matches the spacing the text is drawn with.
            savedSpacing = Game.font.getLineSpacing();
            Game.font.lineSpacing = 2;
            // For example, a line step of 14 gives pageHeight 154. scrollPosition then starts at
            // 154, which is exactly the first eleven lines.
            pageHeight = (lineHeight = Game.lineStep(Game.font)) * 11;
            scrollPosition = pageHeight;
        } else {
            // Help starts in state 0, which paints this three-entry menu instead of a page.
            helpMenu = new GameState(true, Game.font, (byte) 2, true, (byte) 1);
            helpMenu.begin();
            helpMenu.addItem(Game.text(18));
            helpMenu.addItem(Game.text(19));
            helpMenu.addItem(Game.text(20));
            helpIndex = 0;
            helpIndex = 0;
            helpState = 0;
        }
        // Loaded only if still null; the pack is closed right after the one font is read from it.
        if (itemSheet == null) {
            Game.loadPack("/8");
            itemSheet = Game.loadFont(1, 0);
            Game.closePack();
        }
        Game.dialogState = 1;
        // The target screen depends on the current screen mode. Outside modes 3 and 4 it also
        // depends on whether the page was opened during play.
        if (Game.current.screenMode != 3 && Game.current.screenMode != 4) {
            if (openedInGame) {
                Game.changeScreen((byte) -1, (byte) 1);
                return;
            }
            Game.changeScreen((byte) -1, (byte) 3);
            return;
        }
        if (this.aboutMode) {
            Game.changeScreen((byte) -1, (byte) 1);
            return;
        }
        Game.changeScreen((byte) 0, (byte) 1);
    }

    private static void stopInfoTrack() {
        Game.playTrack("/11", 0);
    }

    /**
     * Fills the whole 176x204 area first so nothing from the previous frame shows through. A
     * visible dialog replaces all other content.
     */
    private void paintInfo(Painter painter) {
        painter.setColor(3036029);
        painter.fillRect(0, 0, 176, 204);
        if (dialogVisible) {
            Game.font.lineSpacing = 2;
            game.paint(painter);
            Game.font.lineSpacing = 2;
            return;
        }
        Game.font.setStyle(1);
        Game.font.drawString(Game.graphics, title, 88, 10, 3);
        Game.font.setStyle(0);
        if (aboutMode) {
            Graphics graphics = Game.graphics;
            // Clips to the text window so partly scrolled lines are cut at its edges. The height
            // is pageHeight minus 1 so the next line's top does not show.
            graphics.setClip(10, 41, 156, pageHeight - 1);
            int step = Game.lineStep(Game.font);
            int shownLines = scrollPosition / step + (scrollPosition % step == 0 ? 0 : 1);
            short lineCount = lineBreaks[0];
            int textHeight = lineCount * Game.font.getLineHeight() + (lineCount - 1) * Game.font.getLineSpacing();
            int totalLines = textHeight / step + (textHeight % step == 0 ? 0 : 1);
            // Caps the last line at the text's real length, so the final page does not ask for
            // lines past the end.
            if (totalLines < shownLines) {
                Game.font.drawWrapped(graphics, aboutText, lineBreaks, 88, 42, shownLines - 11, totalLines, 17, -1);
            } else {
                Game.font.drawWrapped(graphics, aboutText, lineBreaks, 88, 42, shownLines - 11, shownLines, 17, -1);
            }
            Game.font.setStyle(1);
            // Page count is measured with the bold style set
            short boldLineCount = lineBreaks[0];
            int boldHeight = boldLineCount * Game.font.getLineHeight() + (boldLineCount - 1) * Game.font.getLineSpacing();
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
            Game.font.drawString(graphics, counter, 88, 190, 17);
            Game.font.setStyle(0);
            // The clip is restored to the full screen before the arrows are drawn, because they
            // sit outside the text window.
            graphics.setClip(0, 0, 176, 204);
            if (canScrollBack) {
                arrowSheet.drawFrame(Game.graphics, 4, 68, 194, 0, 0, 0);
            }
            arrowSheet.drawFrame(Game.graphics, 5, 108, 194, 0, 0, 0);
            return;
        }
        // The caller's line spacing is saved here and restored at the end, after the page has been
        // drawn with spacing 2.
        int spacing = Game.font.getLineSpacing();
        Game.font.lineSpacing = 2;
        int available = 0;
        if (helpState != 0) {
            if (helpState != 2) {
                Game.font.setStyle(1);
                // Help texts are stored in pairs per page: a heading at helpOffset + 2*helpIndex,
                // then its body at the next id.
                Game.font.drawString(Game.graphics, Game.text(helpOffset + 2 * helpIndex), 88, 40, 17);
                Game.font.setStyle(0);
            } else {
                Game.font.setStyle(1);
                Game.font.drawString(Game.graphics, Game.text(19), 88, 40, 17);
                Game.font.setStyle(0);
            }
            // Vertical room left under the heading for the body or the item image.
            available = 164 - Game.font.getHeight() - 14;
        }
        switch (helpState) {
            case 0:
                helpMenu.paint(painter);
                return;
            case 1:
            case 3:
                {
                    String text = Game.text(helpOffset + 2 * helpIndex + 1);
                    lineBreaks = Game.font.wrap(text, 156, false);
                    short lineCount = lineBreaks[0];
                    int textHeight = lineCount * Game.font.getLineHeight() + (lineCount - 1) * Game.font.getLineSpacing();
                    int top;
                    if (available >= textHeight) {
                        // Subtraction binds tighter than the shift, so this is half the spare
                        // space. For example, 130 available and 90 of text place the body 20
                        // pixels below the heading.
                        top = 40 + Game.font.getHeight() + (available - textHeight >> 1);
                    } else {
                        // Text taller than the space starts directly under the heading, without
                        // centring.
                        top = 40 + Game.font.getHeight();
                    }
                    Game.font.drawWrapped(Game.graphics, text, lineBreaks, 88, top, 0, -1, 17, -1);
                    break;
                }
            case 2:
                {
                    // In this state helpIndex indexes the item list, so the image frame is found
                    // through the item's id.
                    byte frame = Game.itemFrames[Game.itemIds[helpIndex]];
                    int frameHeight = itemSheet.frameHeight(frame);
                    int frameWidth = itemSheet.frameWidth(frame);
                    int top = 40 + Game.font.getHeight() + (available - frameHeight >> 1);
                    // (176 - width) >> 1 centres the image horizontally. The same precedence rule
                    // applies here as for the vertical offset.
                    itemSheet.drawFrame(Game.graphics, frame, 176 - frameWidth >> 1, top, 0, 0, 0);
                    String name = itemNames[helpIndex];
                    // The name goes below the image, half a font height further down.
                    int nameY = top + (frameHeight + (Game.font.getHeight() >> 1));
                    Game.font.drawString(Game.graphics, name, 88, nameY, 17);
                    break;
                }
            default:
                break;
        }
        // The counter is 1-based. The arrows at x 68 and 108 sit on each side of it, centred on x
        // 88.
        int pageNumber = helpIndex + 1;
        String counter = "" + pageNumber + "/" + helpCount;
        Game.font.setStyle(1);
        Game.font.drawString(Game.graphics, counter, 88, 190, 17);
        int arrowY = 190 + (Game.font.getHeight() >> 1);
        leftArrow.x = 68;
        leftArrow.y = arrowY;
        leftArrow.draw();
        rightArrow.x = 108;
        rightArrow.y = arrowY;
        rightArrow.draw();
        Game.font.setStyle(0);
        Game.font.lineSpacing = spacing;
    }

    /**
     * The background and soft keys are painted only while a dialog state is active. After that,
     * what is drawn depends on awardsState.
     */
    private void paintAwards(Painter painter) {
        if (Game.dialogState != 0) {
            paintBackground(painter);
            paintSoftKeys(painter, -10);
        }
        // State 0 is the list view, with a bold title above it.
        if (awardsState == 0) {
            Game.font.setStyle(1);
            Game.font.drawString(Game.graphics, Game.text(136), 88, 10, 3);
            Game.font.setStyle(0);
            awardsList.paint(painter);
            return;
        }
        if (awardsState == 1) {
            // State 1 draws through paintDialog; any other state hands drawing to game.paint. In
            // both cases nothing is drawn while dialogState is 0.
            if (Game.dialogState != 0) {
                game.paintDialog();
                return;
            }
        } else if (Game.dialogState != 0) {
            game.paint(painter);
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
        if (item == firstToggleItem && firstToggleItem != null) {
            textId = 142;
            // A setting that is on passes state 0 and one that is off passes 1.
            state = game.firstSetting ? 0 : 1;
        } else if (item == secondToggleItem && secondToggleItem != null) {
            textId = 143;
            state = game.secondSetting ? 0 : 1;
        } else if (item == thirdToggleItem) {
            textId = 161;
            state = game.thirdSetting ? 0 : 1;
        } else {
            // Any other item gets this text and a fixed state of 1.
            textId = 146;
            state = 1;
        }
        game.openSetting(Game.text(textId), game.toggleTarget, state);
    }

    private void openAwards() {
        // Resets the static step counter, so each opening starts from step 0.
        awardsStep = 0;
        setSoftKeys(true, false, 0, 0);
        if (itemSheet == null) {
            // Item images are only needed once an award is unlocked
            boolean anyUnlocked = false;
            // Stops at the first unlocked award among ids 0 to 17, since one is enough to decide
            // whether the sheet must be loaded.
            for (byte award = 0; award < 18; award++) {
                if (game.isUnlocked(award)) {
                    anyUnlocked = true;
                    break;
                }
            }
            if (anyUnlocked) {
                Game.loadPack("/8");
                itemSheet = Game.loadFont(1, 0);
                Game.closePack();
            }
        }
        // Selects entry 9 of the shared animation data before the list is created and prepared.
        Game.current.animationData.select(9);
        (awardsList = new GameState(true, Game.font, (byte) 1, false, (byte) 9)).prepare();
        // The list must be built in this order: prepare, begin, add entries, layout, finish.
        awardsList.begin();
        for (byte award = 0; award < 18; award++) {
            // Hidden awards get no entry at all, so list positions do not match award ids. Each
            // shown entry uses text id award + 98 and carries its unlocked flag.
            if (!Game.isHidden(award)) {
                awardsList.addItem(Game.text(award + 98), game.isUnlocked(award));
            }
        }
        awardsList.layout();
        awardsList.finish();
    }
}
