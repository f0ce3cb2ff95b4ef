/**
 * Runs the loading of this screen and sets up its map. changeState stores a target state, a
 * loading kind and a step budget, then puts Game into state 10. Each call to runStateStep does one
 * step, chosen by idleTicks (and by screenMode for kind 1), and once idleTicks passes the budget
 * it switches Game to the stored state. The sprites, level entries and board data it loads stay in
 * fields that renderFrame2, initStage and loadTileData read later. renderFrame2 paints a
 * background, a border around the rectangle from updateLayout, and the console. initStage and
 * loadTileData place the camera and path points from point lists read out of sprites.
 */
public final class GameState extends Screen implements Drawable {

	     private ListMenu pageLoader;
	     static SpriteSheet scoreBoard;
	     private byte cursorCols;
	     private TextBox toast;
	     private boolean touchDownActive;
	     private byte cursorCol;
	     private byte cursorRow;
	     private SpriteSheet hudSprite;
	     public SpriteSheet backPanel;
	     private SpriteSheet background2;
	     public SpriteSheet buttonSprite;
	     private ListItem buttonD;
	     private ListItem buttonF;
	     private ListItem buttonJ;
	     public int gameState;
	     private ListItem emergency_select;
	     private ListItem buttonQ;
	     private ListItem buttonR;
	     private ListMenu textViewer;
	     /**
	      * Stays empty until step 4 of the kind 0 loading fills it from text 239.
	      */
	     private static String pendingText = "";
	     private static int state = 0;
	     private ListItem[] buttons;
	     private int renderX;
	     private int renderY;
	     private int renderW;
	     private int renderH;
	     private int boxWidth;
	     private int boxHeight;
	     private static int speed = 1;
	     private static short[] cellScore = {1, 1, 2, 2, 2};
	     private static short[] timeLimits = {1200, 800, 600, 400, 300};
	     private static short[][] boardSize = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
	     private short bgSpriteId;
	     private short[] rowY;
	     private SpriteSheet bonusLayer;
	     private Point[] cardPositions;
	     /**
	      * Indexed by difficulty2 - 1 in step 3 of the screenMode 1 loading. The value is how many
	      * entries steps 6 and 11 build and copy, so difficulty2 must be at least 1.
	      */
	     private static int[] stageCounts;
	     /**
	      * Indexed like stageCounts. The byte found there becomes both currentLevel and lastLevel
	      * in step 3 of the screenMode 1 loading.
	      */
	     private static byte[] byteBuffer;
	     /**
	      * Level whose board supplies the entry ids. Step 4 moves it one past currentLevel before
	      * opening that board.
	      */
	     private byte lastLevel;
	     private byte currentLevel;
	     /**
	      * Holds the entry count taken from stageCounts. It sizes entities and bounds the copy
	      * loop in step 11.
	      */
	     private int scrollOffset;
	     /**
	      * Filled in step 6 from the board of lastLevel, then read in step 11 to add the same type
	      * and index pairs to the board of currentLevel.
	      */
	     private PageEntry[] entities;
	     private SpriteSheet hudLayer;
	     private static byte[] codeBytes;
	     private SpriteSheet bonusMap;
	     private SpriteSheet dialogMap;
	     public static int elapsedSeconds2;
	     private boolean showStats;
	     private Cursor cursorSprite;
	     private SpriteSheet fontMain;
	     /**
	      * Level id passed to DataReader.open for screenModes 5 to 14. A value of 9 also makes
	      * step 0 reload menuLayer.
	      */
	     private byte levelOffset;
	     private TextBox bonusItem;
	     private TextBox cardBorderBottom;
	     private String levelTitle;
	     private static int[] levelList;
	     private byte difficulty2;
	     /**
	      * Picks the loading script inside stateKind 1. In renderFrame2, values 1 and 5 or above
	      * select the plain fill in state 6 and allow the border.
	      */
	     public static byte screenMode;
	     private TextBox elapsedTimer;
	     public DataReader boardView;
	     public static SpriteSheet menuLayer;
	     /**
	      * renderFrame2 draws the border around the clip rectangle only while this is set.
	      */
	     private boolean hasPendingInput;
	     /**
	      * The four margin shorts are used crosswise by updateLayout: lastOffsetY is the left
	      * margin, offsetY the right, offsetX the top, and lastOffsetX is added below the content
	      * bar.
	      */
	     private short offsetX;
	     private short offsetY;
	     private short lastOffsetX;
	     private short lastOffsetY;
	     /**
	      * Height reserved at the bottom: the larger of the bar height plus 4 and the font height,
	      * plus lastOffsetX.
	      */
	     private int contentTop;
	     private static TextBox console;
	     /**
	      * clipRight and clipBottom are inclusive edges. The area fields describe the same
	      * rectangle shrunk by one pixel on every side.
	      */
	     private short clipX;
	     private short clipRight;
	     private short clipY;
	     private short clipBottom;
	     private short clipWidth;
	     private short clipHeight;
	     private short areaX;
	     private short areaY;
	     private short areaWidth;
	     private short areaHeight;
	     private static SpriteSheet animMap;
	     private static Cursor[] cursors;
	     /**
	      * stateKind picks the loading script, idleTicks is the step counter, progressDen is the
	      * last step before finishing, and returnState is the state entered when finished.
	      */
	     private int stateKind;
	     private int returnState;
	     private int idleTicks;
	     private int progressDen;
	     private static SpriteSheet bgSprite;
	     private static SpriteSheet levelSprite;
	     private static SpriteSheet ballSprite;
	     private static boolean initialized;
	     private static Cursor confirmBox;
	     private static Cursor cancelBox;
	     private static int cameraX;
	     private static int cameraY;
	     private static int cameraStartX;
	     private static int ballX;
	     private static int ballY;
	     /**
	      * Indexes levelPositions in x,y pairs (lastLevelId << 1) and levelData in groups of four
	      * rows (lastLevelId << 2).
	      */
	     static int lastLevelId;
	     /**
	      * Picks which of the five pathPoints rows loadTileData scans for its first empty slot.
	      */
	     private static int rowIndex;
	     public static int progress;
	     private static boolean introShown;
	     static boolean animating;
	     /**
	      * One-shot flag: initStage moves lastLevelId to maxLevel and then clears it.
	      */
	     private static boolean bossMode;
	     private static byte cursorCol2;
	     private static byte cursorRow2;
	     static boolean exitRequested;
	     /**
	      * Flat x,y list read from point set 8 of bgSprite; entry 2n is the x of level n and entry
	      * 2n+1 its y.
	      */
	     private static int[] levelPositions;
	     private static int[] subLevelPositions;
	     /**
	      * Five rows of 20 ints each, filled from point sets 1 to 5 of levelSprite. A non-positive
	      * value marks where a row's points end.
	      */
	     private static int[][] pathPoints;
	     private static int mapWidth;
	     private static int mapHeight;
	     /**
	      * 0 selects the title map setup in initStage and in step 3 of kind 3; 1 selects
	      * loadTileData in step 4 of kind 3.
	      */
	     static int exitReason;
	     public static int maxLevel;
	     /**
	      * Built once, on the first initStage whose exitReason is 0, and reused afterwards.
	      */
	     private static TextBox fadeIn;
	     private static TextBox fadeOut;
	     private static int[][] levelData;
	     private static String helpText;
	     private static Game engine;
	     public static SpriteSheet startMenuMap;
	     /**
	      * In state 6 the console is painted and, for screenModes 1 and 5 or above, the background
	      * sprite gives way to a solid fill.
	      */
	     public static int currentState;

		/**
		 * Paints back to front: background or fill, cursor animation steps, the border, then the
		 * console, so the console always sits on top in state 6.
		 */
		private void renderFrame2(ClipPainter g) {

		        // Falls back to the solid fill when background2 is not loaded yet, and also in
		        // state 6 when screenMode is 1 or at least 5.
		        if (this.background2 != null && (currentState != 6 || screenMode < 5 && screenMode != 1)) {
		            this.background2.draw(Game.graphics, 0, 0, 0, 0, 0, 0);
		        } else {
		            g.setColor(0x1E446F);
		            g.fillRect(0, 0, 320, 240);
		        }


		        // Cursors are stepped only once animMap has been loaded. The fixed bound of 4
		        // needs cursors to hold at least four entries.
		        if (animMap != null) {
		            for (int i = 0; i < 4; i++) {

		                cursors[i].update();
		            }
		        }

		        // The border uses clipX, clipY, clipWidth and clipHeight, so updateLayout must
		        // have run through setSize or setBounds first.
		        if (this.hasPendingInput && (screenMode == 1 || screenMode >= 5)) {
		            g.setColor(0x000000);
		            if (screenMode == 3) {
		                Game.drawBorder(clipX, clipY, clipWidth, clipHeight, 1, 1, 1, 1);
		            } else {
		                Game.drawBorder(clipX, clipY, clipWidth, clipHeight, 1, 1, 1, 1);
		            }
		        }

		        if (currentState == 6) {
		            GameState.console.paint(g);
		        }
		    }
		/**
		 * Derives the clip and inner area rectangles on the 320x240 screen from the four margins.
		 * Example: setSize(20, 10), a bar height of 12 and a font height of 14 give contentTop =
		 * max(16, 14) + 5 = 21, clipWidth 300, clipHeight 214, clipX 10, clipY 5, clipRight 309,
		 * clipBottom 218, and an area of 298x212 at (11, 6).
		 */
		private void updateLayout() {
	        // contentTop must be computed before clipHeight, which subtracts it.
	        this.contentTop = Game.max(Game.barHeight + 4, Game.font.getHeight()) + this.lastOffsetX;
	        this.clipWidth = (short) (320 - this.lastOffsetY - this.offsetY);
	        this.clipHeight = (short) (240 - this.contentTop - this.offsetX);
	        this.clipX = this.lastOffsetY;
	        this.clipRight = (short) (this.clipX + this.clipWidth - 1);
	        this.clipY = this.offsetX;
	        this.clipBottom = (short) (this.clipY + this.clipHeight - 1);
	        // The area is inset by one pixel so contents drawn there do not cover the one-pixel
	        // border.
	        this.areaX = (short) (this.clipX + 1);
	        this.areaY = (short) (this.clipY + 1);
	        this.areaWidth = (short) (this.clipWidth - 2);
	        this.areaHeight = (short) (this.clipHeight - 2);
	    }
		 /**
		  * Appends to the shared console that renderFrame2 paints in state 6. The console must
		  * already exist.
		  */
		 private static void logMessage(String msg) {
		        GameState.console.addText(msg);
		    }
		/**
		 * Splits the first argument into left and right margins and the second into the top margin
		 * and the extra bottom gap. An odd pixel goes to the right margin or the bottom gap: 21
		 * becomes 10 and 11.
		 */
		private void setSize(int top, int bottom) {
	        this.lastOffsetY = (short) (top >> 1);
	        this.offsetY = (short) (top - this.lastOffsetY);
	        this.offsetX = (short) (bottom >> 1);
	        this.lastOffsetX = (short) (bottom - this.offsetX);
	        this.updateLayout();
		}
		/**
		 * Stores the arguments into the margin fields without splitting. Through updateLayout,
		 * left becomes clipX, top narrows the width from the right, right becomes clipY, and
		 * bottom adds to contentTop.
		 */
		private void setBounds(int left, int top, int right, int bottom) {
	        this.lastOffsetY = (short) left;
	        this.offsetY = (short) top;
	        this.offsetX = (short) right;
	        this.lastOffsetX = (short) bottom;
	        this.updateLayout();
		}
		/**
		 * One loading step per call. idleTicks selects the step and is then advanced, and a tick
		 * with no matching case just passes as a pause. When idleTicks exceeds progressDen, Game
		 * moves to returnState.
		 */
		private void runStateStep() {
	        if (stateKind == 0) {
	            // Startup loading: font, palette, common sprites, the start menu map, texts, and
	            // finally the game data and engine reset.
	            switch (idleTicks) {
	                case 0:
	                    // Each startup step opens and closes its own archive, so the steps do not
	                    // rely on one another's open archive.
	                    Game.openArchive("/2");
	                    Game.font = Game.loadSprite(1, 7);
	                    short[] ts = (short[]) Game.readEntry(2);
	                    Game.font.setCharWidths(ts);
	                    Game.font.charSpacing = 3;
	                    Game.font.setPalette(0);
	                    Game.closeArchive();
	                    SpriteSheet.configureCache(2, 50);
	                    Game.font.setStyle(2);
	                    Game.openArchive("/1");
	                    // Only entry 0 is kept as the color table; entries 1 and 2 are read but
	                    // not stored.
	                    Game.colors = (int[]) Game.readEntry(0);
	                    Game.readEntry(1);
	                    Game.readEntry(2);
	                    Game.closeArchive();
	                    break;
	                case 1:
	                    Game.openArchive("/19");
	                    Game.iconSprites = Game.loadSprite(1, 5);
	                    Game.frameSprites = Game.loadSprite(6, 8);
	                    Game.initSprites();
	                    this.hudSprite = Game.loadSprite(10, 12);
	                    Game.closeArchive();
	                    break;
	                case 2:
	                    Game.openArchive("/20");
	                    animMap = Game.loadSprite(5, 17);
	                    this.backPanel = Game.loadSprite(1, 21);
	                    this.background2 = Game.loadSprite(2, 22);
	                    this.buttonSprite = Game.loadSprite(3, 23);
	                    Game.closeArchive();
	                    break;
	                case 3:
	                    Game.openArchive("/18");
	                    startMenuMap = Game.loadSprite(4, 0);
	                    Game.closeArchive();
	                    break;
	                case 4:
	                    helpText = Game.getText(206);
	                    pendingText = Game.getText(239);
	                    break;
	                case 5:
	                    Game.initData();
	                    engine.reset();
	                    break;
	            }
	            this.idleTicks++;
	        } else if (stateKind == 1) {
	            // The label lets steps 6 and 7 of screenModes 5 to 14 leave the whole switch
	            // without advancing idleTicks.
	            loading:
	            switch (screenMode) {
	                case 0:
	                    switch (idleTicks) {
	                        case 0:
	                            Game.openArchive("/19");
	                            bonusLayer = Game.loadSprite(5, 4);
	                            Game.closeArchive();
	                            break;
	                        case 1:
	                            // Builds on bonusLayer, so it needs step 0 to have run earlier.
	                            cursorSprite = new Cursor(bonusLayer, 0, 0);
	                            cursorSprite.setAnimation(0, -1);
	                            break;
	                        case 2:
	                            levelList = new int[]{8, 23, 31};
	                            GameState.engine.preload(levelList);
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;
	                case 1:
	                    switch (idleTicks) {
	                        case 0:
	                            // Archive "/19" stays open into step 1, which loads hudLayer from
	                            // it and closes it, so these two steps must run back to back.
	                            Game.openArchive("/19");
	                            menuLayer = Game.loadSprite(4, 14);
	                            break;
	                        case 1:
	                            hudLayer = Game.loadSprite(11, 25);
	                            cursorSprite = new Cursor(hudLayer, 0, 0);
	                            cursorSprite.setAnimation(0, -1);
	                            Game.closeArchive();
	                            break;
	                        case 3:
	                            String message = Game.getText(3);
	                            console.addText(message);
	                            elapsedTimer = new TextBox(0, 0);
	                            // difficulty2 must lie between 1 and the length of stageCounts and
	                            // byteBuffer.
	                            scrollOffset = stageCounts[difficulty2 - 1];
	                            elapsedSeconds2 = scrollOffset;
	                            showStats = false;
	                            currentLevel = lastLevel = byteBuffer[difficulty2 - 1];
	                            break;
	                        case 4:
	                            // "\\q" is replaced before the lone backslash. The other order
	                            // would consume the backslash of "\\q" and leave a bare q.
	                            String str = "" + scrollOffset;
	                            String msg = Game.replace(Game.getText(8), "\\q", str);
	                            msg = Game.replace(msg, "\\", Game.getText(23 + currentLevel));
	                            GameState.engine.showMessage(msg, true, 10);
	                            GameState.engine.waitForMessage();
	                            this.gameState = -1;
	                            // Step 3 set both levels equal, so this raises lastLevel to
	                            // currentLevel + 1, and the entry ids come from the next level's
	                            // board.
	                            if (lastLevel >= currentLevel) {
	                                lastLevel++;
	                            }
	                            this.boardView = DataReader.open(lastLevel, (byte) 3);
	                            break;
	                        case 5:
	                            this.boardView.begin();
	                            // Archive "/15" stays open until step 6 reads entry 10 and closes
	                            // it.
	                            Game.openArchive("/15");
	                            break;
	                        case 6:
	                            byte[] data = Game.readBytes(10);
	                            Game.closeArchive();
	                            int offset = 0;
	                            // skip the records of the preceding levels
	                            for (int i = lastLevel; i > 0; i--) {
	                                int n;
	                                // Each record begins with a header byte. With the top bit
	                                // clear, the header counts the id bytes that follow: 0x03 plus
	                                // three ids makes the record 4 bytes long. With the top bit
	                                // set, the low seven bits count byte pairs: 0x82 is followed
	                                // by 4 bytes, 5 in total.
	                                if ((data[offset] & 0x80) == 0) {
	                                    n = data[offset];
	                                } else {
	                                    n = (data[offset] & 0x7F) << 1;
	                                }
	                                offset += n + 1;
	                            }

	                            byte[] rarr = null;
	                            int x = 0;

	                            // List form: copies the x id bytes that follow the header, in
	                            // order.
	                            if ((data[offset] & 0x80) == 0) {
	                                x = data[offset];
	                                rarr = new byte[x];
	                                for (int i = x; i > 0; i--) {
	                                    offset++;
	                                    rarr[x - i] = data[offset];
	                                }
	                            } else {
	                                //连续
	                                for (int j = data[offset] & 0x7F; j > 0; j--) {
	                                    // Range form: a pair (first, last) yields every id from
	                                    // first to last inclusive, so 5 and 8 give 5, 6, 7, 8 with
	                                    // x = 4. Each pair rebuilds rarr, so the ids of the final
	                                    // pair are what remain.
	                                    offset++;
	                                    byte index2 = data[offset];
	                                    offset++;
	                                    byte index3 = data[offset];
	                                    x = index3 - index2 + 1;
	                                    rarr = new byte[x];
	                                    for (int c = index2; c <= index3; c++) {
	                                        rarr[c - index2] = (byte) c;
	                                    }
	                                }
	                            }
	                            // The x ids are passed to shuffleBytes before any are taken.
	                            shuffleBytes(rarr, x);
	                            this.entities = new PageEntry[scrollOffset];
	                            // Ids are taken from the end of rarr, and once they run out the
	                            // previous entry's index is repeated. Example: rarr {4, 7} with
	                            // scrollOffset 3 gives 7, 4, 4. When x is 0 and scrollOffset is
	                            // positive, k - 1 is -1 at the first entry, so at least one id is
	                            // needed.
	                            for (int k = 0; k < scrollOffset; k++) {
	                                if (x > 0) {
	                                    entities[k] = this.boardView.createEntry(rarr[x - 1]);
	                                    x--;
	                                } else {
	                                    entities[k] = this.boardView.createEntry(entities[k - 1].index);
	                                }
	                            }
	                            break;
	                        case 7:
	                            // The board of lastLevel is released before currentLevel's board
	                            // is opened in step 8, so the two are never loaded together.
	                            this.boardView.release();
	                            this.boardView = null;
	                            System.gc();
	                            break;
	                        case 8:
	                            this.boardView = DataReader.open(currentLevel, (byte) 3);
	                            this.boardView.begin();
	                            break;
	                        case 9:
	                            // Spins inside one call until both loaders report true, unlike
	                            // screenModes 5 to 14, which spread loading over several calls.
	                            while (!this.boardView.loadLayers()) {
	                            }
	                            while (!this.boardView.loadTiles()) {
	                            }
	                            break;
	                        case 10:
	                            // Disposes each existing item and drops its owner link, then
	                            // zeroes itemCount so step 11 starts an empty list.
	                            for (int i = 0; i < this.boardView.itemCount; i++) {
	                                this.boardView.items[i].dispose();
	                                this.boardView.items[i].owner = null;
	                                this.boardView.items[i] = null;
	                            }
	                            this.boardView.itemCount = 0;
	                            break;
	                        case 11:
	                            for (int i = 0; i < scrollOffset; i++) {
	                                // Entries built from lastLevel's board are added to
	                                // currentLevel's board with an empty name.
	                                this.boardView.addEntry("", this.entities[i].type, this.entities[i].index);
	                            }
	                            break;
	                        case 12:
	                            while (!this.boardView.loadEntities()) {
	                            }
	                            while (!this.boardView.loadEvents()) {
	                            }
	                            break;
	                        // Steps 13 and 14 are pauses. progressDen must be at least 15 for this
	                        // step to run before the state switch.
	                        case 15:
	                            this.boardView.active = false;
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;
	                case 2:
	                    switch (idleTicks) {
	                        case 0:
	                            // Opens archive "/19" and closes it again in the same step without
	                            // loading from it.
	                            Game.openArchive("/19");
	                            Game.closeArchive();
	                            break;
	                        case 1:
	                            Game.openArchive("/20");
	                            bonusMap = Game.loadSprite(6, 19);
	                            Game.closeArchive();
	                            break;
	                        case 2:
	                            levelList = new int[]{1};
	                            GameState.engine.preload(levelList);
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;
	                case 3:
	                    switch (idleTicks) {
	                        case 0:
	                            Game.openArchive("/19");
	                            dialogMap = Game.loadSprite(3, 2);
	                            cursorSprite = new Cursor(dialogMap, 0, 0);
	                            cursorSprite.setAnimation(0, -1);
	                            Game.closeArchive();
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;
	                // Archive "/19" opened in step 0 is closed in step 1.
	                case 4:
	                    switch (idleTicks) {
	                        case 0:
	                            Game.openArchive("/19");
	                            fontMain = Game.loadSprite(2, 3);
	                            cursorSprite = new Cursor(fontMain, 0, 0);
	                            cursorSprite.setAnimation(0, -1);
	                            break;
	                        case 1:
	                            Game.closeArchive();
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;
	                case 5:
	                case 6:
	                case 7:
	                case 8:
	                case 9:
	                case 10:
	                case 11:
	                case 12:
	                case 13:
	                case 14:
	                    // These screenModes share one script that differs only in its texts. The
	                    // title is text 18 + screenMode, and the message range pair is fixed per
	                    // mode: mode 7 gives title 25 and messages 40 to 41.
	                    int errmsg2 = -1;
	                    int errmsg1 = -1;
	                    switch (screenMode) {
	                        case 5:
	                            levelTitle = Game.getText(23);
	                            errmsg2 = 35;
	                            errmsg1 = 37;
	                            break;
	                        case 6:
	                            levelTitle = Game.getText(24);
	                            errmsg2 = 38;
	                            errmsg1 = 39;
	                            break;
	                        case 7:
	                            levelTitle = Game.getText(25);
	                            errmsg2 = 40;
	                            errmsg1 = 41;
	                            break;
	                        case 8:
	                            levelTitle = Game.getText(26);
	                            errmsg2 = 42;
	                            errmsg1 = 43;
	                            break;
	                        case 9:
	                            levelTitle = Game.getText(27);
	                            errmsg2 = 44;
	                            errmsg1 = 45;
	                            break;
	                        case 10:
	                            levelTitle = Game.getText(28);
	                            errmsg2 = 46;
	                            errmsg1 = 47;
	                            break;
	                        case 11:
	                            levelTitle = Game.getText(29);
	                            errmsg2 = 48;
	                            errmsg1 = 50;
	                            break;
	                        case 12:
	                            levelTitle = Game.getText(30);
	                            errmsg2 = 51;
	                            errmsg1 = 53;
	                            break;
	                        case 13:
	                            levelTitle = Game.getText(31);
	                            errmsg2 = 54;
	                            errmsg1 = 56;
	                            break;
	                        case 14:
	                            levelTitle = Game.getText(32);
	                            errmsg2 = 57;
	                            errmsg1 = 58;
	                            break;
	                    }
	                    // The per-mode texts above are set again on every call, before the step
	                    // for the current idleTicks runs.
	                    switch (this.idleTicks) {
	                        case 0:
	                            if (this.levelOffset == 9) {
	                                Game.openArchive("/19");
	                                menuLayer = Game.loadSprite(4, 14);
	                                Game.closeArchive();
	                            }
	                            break;
	                        case 1:
	                            engine.showMessageRange(errmsg2, errmsg1, true, 10);
	                            break;
	                        case 2:
	                            this.boardView = DataReader.open(this.levelOffset, this.difficulty2);
	                            System.gc();
	                            break;
	                        case 3:
	                            this.boardView.begin();
	                            break;
	                        case 4:
	                            // The return values of loadLayers and loadTiles are not checked
	                            // here, so each is called exactly once.
	                            this.boardView.loadLayers();
	                            break;
	                        case 5:
	                            this.boardView.loadTiles();
	                            break;
	                        case 6:
	                            // not ready yet: retry this step on the next call
	                            if (!this.boardView.loadEntities()) {
	                                break loading;
	                            }
	                            break;
	                        case 7:
	                            // Retried like step 6 until loadEvents reports true.
	                            if (!this.boardView.loadEvents()) {
	                                break loading;
	                            }
	                            break;
	                        case 8:

	                            // Runs only after entities and events have loaded; the two text
	                            // boxes are attached to the finished board.
	                            bonusItem = new TextBox(2, true, (byte) 0, (byte) 12);
	                            cardBorderBottom = new TextBox(2, false, (byte) 0);
	                            this.boardView.addTextBox(bonusItem);
	                            this.boardView.addTextBox(cardBorderBottom);
	                            break;
	                    }
	                    this.idleTicks++;
	                    break;

	            }
	        } else if (stateKind == 2) {
	            // Reloads the shared sprites only if they are missing, but step 3 replaces
	            // startMenuMap every time.
	            switch (idleTicks) {
	                case 1:
	                    if ((background2 == null) || (buttonSprite == null)) {
	                        Game.openArchive("/20");
	                        background2 = Game.loadSprite(2, 22);
	                        buttonSprite = Game.loadSprite(3, 23);
	                        Game.closeArchive();
	                    }
	                    if ((animMap == null)) {
	                        Game.openArchive("/20");
	                        animMap = Game.loadSprite(5, 17);
	                        Game.closeArchive();
	                    }
	                    break;
	                case 3:
	                    Game.openArchive("/18");
	                    startMenuMap = Game.loadSprite(4, 0);
	                    Game.closeArchive();
	                    break;

	            }
	            idleTicks++;
	        } else if (stateKind == 3) {
	            // Steps 3 and 4 reload map sprites by exitReason: title maps for 0, the level's
	            // tile data for 1.
	            switch (idleTicks) {
	                case 3:
	                    if (exitReason == 0) {
	                        loadTitleMaps();
	                    }
	                    break;
	                case 4:
	                    if (exitReason == 1) {
	                        loadTileData();
	                    }
	                    break;
	            }

	            idleTicks++;
	        } else if (stateKind == 4) {
	            // Reloads startMenuMap only if it is missing.
	            switch (idleTicks) {
	                case 2:
	                    if (startMenuMap == null) {
	                        Game.openArchive("/18");
	                        startMenuMap = Game.loadSprite(4, 0);
	                        Game.closeArchive();
	                    }
	                    break;
	            }
	            idleTicks++;
	        }

	        // Example: after changeState(11, 3, 10), the eleventh call leaves idleTicks at 11,
	        // which is greater than 10, and Game moves to state 11.
	        if (idleTicks > progressDen) {
	            Game.setState(returnState);
	            // Returning to state 9 also calls engine.play(2).
	            if (returnState == 9) {
	                engine.play(2);
	            }
	        }
		}
		/**
		 * Arms the loading script and switches Game to state 10. runStateStep later returns Game
		 * to nextState after duration + 1 steps.
		 */
		private void changeState(int nextState, int nextKind, int duration) {
	        returnState = nextState;
	        stateKind = nextKind;
	        progressDen = duration;
	        Game.setState(10);
		}
		/**
		 * Runs the kind 3 script over steps 0 to 10, with work only at steps 3 and 4, then enters
		 * state 11.
		 */
		private void startTransition() {
	        changeState(11, 3, 10);
		}
	    /**
	     * bgSprite is loaded only once, while ballSprite is replaced on every call. Both come from
	     * archive "/4".
	     */
	    private static void loadTitleMaps() {
	        Game.openArchive("/4");
	        if (bgSprite == null) {
	            bgSprite = Game.loadSprite(0, 24);
	        }
	        ballSprite = Game.loadSprite(1, 24);
	        Game.closeArchive();
		}
	    /**
	     * With exitReason 0, builds the title map view: cursors, map size, camera position, fade
	     * boxes and an optional intro message, then sets initialized. Any other exitReason only
	     * reloads ballSprite and rebuilds cancelBox on it.
	     */
	    private void initStage() {
	        releaseLayerCache();
	        if (exitReason == 0) {
	            if (bgSprite == null) {
	                loadTitleMaps();
	            }

	            // Both cursors are built on bgSprite, so loadTitleMaps must have succeeded before
	            // this point.
	            confirmBox = new Cursor(bgSprite, 0, 0);

	            cancelBox = new Cursor(bgSprite, 0, 0);
	            cancelBox.setAnimation(10, -1);
	            if (bgSprite != null) {
	                // The map size comes from frame 1 of bgSprite and bounds the camera below.
	                mapWidth = bgSprite.frameWidth(1, 0);
	                mapHeight = bgSprite.frameHeight(1, 0);
	            }
	            ballY = 0;
	            ballX = 0;
	            // Runs once per set flag: lastLevelId jumps to maxLevel and the flag is cleared.
	            if (bossMode) {
	                lastLevelId = maxLevel;
	                bossMode = false;
	            }
	            Game.font.setFrame(0);
	            Game.setSoftKeys((byte) -1, (byte) -1);
	            levelPositions = new int[20];
	            SpriteSheet sprite = bgSprite;
	            levelPositions = sprite.readPoints(8, null, 0, -1);


	            // Centres the level's x on the 320-wide screen, turns it into a non-positive
	            // offset, and clamps so the map's right edge is not passed. With mapWidth 640: x
	            // 100 gives 0, x 300 gives -140, and x 500 gives -340, clamped to -320.
	            cameraX = levelPositions[lastLevelId << 1] - 160;
	            if (cameraX < 0) {
	                cameraX = 0;
	            }
	            if (cameraX > 0) {
	                cameraX = -cameraX;
	            }
	            if (cameraX < 320 - mapWidth) {
	                cameraX = 320 - mapWidth;
	            }
	            cameraStartX = cameraX;
	            // The camera y only snaps to the top (y below 200 gives 0) or to the bottom (240 -
	            // mapHeight, so -160 for a map 400 high).
	            cameraY = levelPositions[(lastLevelId << 1) + 1];
	            if (cameraY < 200) {
	                cameraY = 0;
	            } else {
	                cameraY = 240 - mapHeight;
	            }
	            if (fadeIn == null) {
	                fadeIn = new TextBox(8, (short) 20, (short) 1000, null, Game.font, new Resources(0xFFFFFF), true, (byte) 16);
	                fadeIn.prepare();
	                fadeOut = new TextBox(8, (short) 20, (short) 1000, null, Game.font, new Resources(0xFFFFFF), true, (byte) 16);
	                fadeOut.prepare();
	            }
	            // The intro message is shown only on a fresh run: no progress, no level reached,
	            // and no exit requested.
	            if (progress == 0 && maxLevel == 0 && exitReason == 0 && !exitRequested) {
	                introShown = true;
	                String result = Game.getText(60);
	                engine.showMessage(result, true, 10);
	            }
	            initialized = true;
	            return;
	        }
	        // In this branch confirmBox and the camera keep their previous values.
	        Game.openArchive("/4");
	        ballSprite = Game.loadSprite(1, 24);
	        Game.closeArchive();
	        cancelBox = new Cursor(ballSprite, 0, 0);
	        cancelBox.setAnimation(0, -1);
	    }
	    /**
	     * Loads the tile sprite for lastLevelId and reads its point lists: set 0 into
	     * subLevelPositions and sets 1 to 5 into the pathPoints rows.
	     */
	    private static void loadTileData() {
	        // levelData holds four rows per level, and the first value of the level's first row
	        // minus 5 picks both the archive and the sprite id (index + 27).
	        int index = levelData[lastLevelId << 2][0] - 5;
	        Game.openArchive(Game.archiveName(index));
	        levelSprite = Game.loadSprite(0, index + 27);
	        Game.closeArchive();
	        subLevelPositions = new int[8];
	        pathPoints = new int[5][20];
	        subLevelPositions = levelSprite.readPoints(1, subLevelPositions, 0, 0);
	        for (int i = 0; i < 5; i++) {
	            pathPoints[i] = levelSprite.readPoints(1, pathPoints[i], 0, i + 1);
	        }
	        // Finds the first non-positive slot in row rowIndex. Since slots hold x,y pairs, i / 2
	        // is the number of points stored before it. Example: {30, 40, 50, 60, 0, ...} stops at
	        // i = 4, so cursorRow2 = 2. If all 20 slots are positive, cursorRow2 keeps its old
	        // value.
	        if (animating) {
	            for (int i = 0; i < 20; i++) {
	                if (pathPoints[rowIndex][i] > 0) {
	                    continue;
	                }
	                cursorRow2 = (byte) (i / 2);
	                break;
	            }
	            cursorCol2 = 0;
	        }
		}

}
