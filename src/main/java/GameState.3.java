/**
 * Runs a grid game of hidden mines on a scrollable board, plus a separate painter for a fixed 6x6
 * board of pieces. startGame builds the cells, places the mines, computes the hints and adds the
 * scroll bars. layoutBoard must run after startGame, because it sizes and positions the cells and
 * scroll bars that startGame creates. updateGame and paintGame run every frame and both branch on
 * the shared state field, so the same state decides the logic and the drawing. Cell indexes are
 * row-major throughout, so the cursor, reveal and layout all agree on which cell is which.
 */
public final class GameState extends Screen implements Drawable {
    private Controller controller;
    static BitmapFont headerFont;
    static BitmapFont bodyFont;
    private byte stage;
    public static byte gameType;
    private boolean ready;
    private byte column;
    private byte row;
    private boolean started;
    private BitmapFont labelFont;
    public BitmapFont titleFont;
    public BitmapFont menuFont;
    private Element headerElement;
    /**
     * Drives updateGame, paintGame and paintGrid. Values used: -1 waits for the fade-in, 1 is
     * help, 3 and 4 prepare play, 5 is play, 7 applies an action, 8 and 10 are win and loss, 11
     * builds the result popup, 12 waits for it, 14 fades out and 15 shows the closing dialog.
     */
    public int state;
    private Element footerElement;
    private Element leftElement;
    private Element rightElement;
    private Element centerElement;
    public boolean enabled;
    private byte option;
    private static int selectedIndex = -1;
    private Element extraElement;
    private static short[] delays = {1200, 800, 600, 400, 300};
    private static short[][] sizes = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    private Item[] items;
    private short itemCount;
    private Point origin;
    private Point[] points;
    private static byte[] order;
    private Indicator marker;
    private int score;
    private int moves;
    private TextBox[] pieces;
    /**
     * Per-level tables, indexed by difficulty - 1, so difficulty counts from 1.
     */
    private static byte[] columnsByLevel;
    private static byte[] rowsByLevel;
    private static byte[] minesByLevel;
    private Screen board;
    private long lastMoveTime;
    private TextBox[] cells;
    private short cellCount;
    private byte mineCount;
    /**
     * Counts down toward zero; when it reaches zero after a reveal, state 7 declares the game won.
     */
    private short safeCellsLeft;
    /**
     * Both entries start at half the mine count plus one; for 10 mines that is 6.
     */
    private short[] halfMineCounts;
    private TextBox idleTimer;
    private boolean firstMove;
    private byte action;
    private boolean marked;
    private int elapsedSeconds;
    /**
     * Starts equal to the mine count; placing a flag lowers it and removing one raises it, and it
     * is shown in the HUD.
     */
    public static int flagsLeft;
    private boolean showHud;
    private Indicator continueIndicator;
    private byte helpPage;
    private BitmapFont cellFont;
    private String resultText;
    private Resources cursorColor;
    private static int finalTime;
    private boolean customGame;
    private byte difficulty;
    private boolean won;
    private byte columns;
    private byte rows;
    private short cursorOffsetX;
    private short cursorOffsetY;
    private short cellWidth;
    private short cellHeight;
    private BlinkTimer titleBlink;
    private BlinkTimer cursorBlink;
    private TextBox gameTimer;
    private byte pieceCount;
    /**
     * Selects the primary or secondary colour for the cursor, and whether a new flag gets status 4
     * or 5.
     */
    private byte colorIndex;
    private byte cursorColumn;
    private byte cursorRow;
    private boolean cursorVisible;
    private TextBox horizontalScrollBar;
    private TextBox verticalScrollBar;
    private TextBox roundTimer;
    /**
     * In state 14, a loss shows the closing dialog unless this value is exactly 100 and the game
     * is not custom.
     */
    private static int completion;
    private boolean dialogShown;
    private static TextBox titleBar;
    private short areaX;
    private short areaY;
    private short areaWidth;
    private short areaHeight;
    private static boolean victory;
    private static Game game;

    /**
     * Paints the fixed 6x6 piece board: the outline, the background tiles, the pieces, the pulsing
     * cursor and the overlays chosen by state. The outline is centred in the area at y = 14, one
     * pixel outside the tiles that start at y = 15.
     */
    private void paintGrid(ClipPainter painter) {
        paintBackground(painter);
        painter.setColor(0);
        painter.drawRect(this.areaX + (this.areaWidth - this.cellWidth * 6 >> 1) - 1, 14, this.cellWidth * 6 + 2,
                this.cellHeight * 6 + 2);
        int y = 15;
        // firstRow and lastRow bound the band of grid rows for the board's rows. With rows = 4,
        // firstRow = (6 - 4) >> 1 = 1 and lastRow = 6 - 1 - 4 = 1. Rows inside the band get tiles
        // only when columns < 6; rows outside it always get tiles.
        int firstRow = 6 - this.rows >> 1;
        int lastRow = 6 - firstRow - this.rows;
        // 6x6 background grid around the playing field
        for (int gridRow = 0; gridRow < 6; gridRow++) {
            if (gridRow >= firstRow && gridRow <= lastRow) {
                if (this.columns < 6) {
                    int x = this.areaX + (this.areaWidth - this.cellWidth * 6 >> 1);
                    for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                        if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                            TextBox.drawTile(painter, new Point(x, y), this.cellWidth, this.cellHeight, TextBox.tileColor);
                        }
                        x += this.cellWidth;
                    }
                }
            } else {
                int x = this.areaX + (this.areaWidth - this.cellWidth * 6 >> 1);
                for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                    if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                        TextBox.drawTile(painter, new Point(x, y), this.cellWidth, this.cellHeight, TextBox.tileColor);
                    }
                    x += this.cellWidth;
                }
            }
            y += this.cellHeight;
        }
        // Only pieces whose cell rectangle meets the current clip are painted, which keeps partial
        // repaints cheap.
        for (int i = 0; i < this.pieceCount; i++) {
            if (painter.intersectsClip(this.pieces[i].getX(0), this.pieces[i].getY(0),
                    this.pieces[i].getX(0) + this.cellWidth, this.pieces[i].getY(0) + this.cellHeight)) {
                this.pieces[i].paintPiece(painter);
            }
        }
        if (this.cursorVisible && !this.cursorBlink.isHidden() && this.state == 5) {
            // Border thickness follows the average of the pulse coordinates divided by 128, and is
            // never below 1. For an average of 300, 300 >> 7 = 2, so two nested rectangles are
            // drawn, each inset by k pixels and 2k pixels smaller.
            int pulse = game.pulse.x + game.pulse.y >> 1;
            int thickness = Game.max(pulse >> 7, 1);
            for (int k = 0; k < thickness; k++) {
                painter.setRgbColor(this.colorIndex == 0 ? TextBox.primaryColor : TextBox.secondaryColor);
                painter.drawRect(this.cursorOffsetX + this.cursorColumn * this.cellWidth + k,
                        this.cursorOffsetY + this.cursorRow * this.cellHeight + k,
                        this.cellWidth - (k << 1), this.cellHeight - (k << 1));
            }
        }
        Game.overlay.paint();
        if (this.state == 10) {
            game.paintPopup(painter);
        } else if (this.showHud) {
            // The HUD shows the score and moves on one line, and the label and elapsed round
            // seconds below it. The state 10 popup replaces the HUD.
            Game.smallFont.drawString(Game.graphics, Game.text(159) + String.valueOf(this.score), 135, 197, 24);
            Game.smallFont.drawString(Game.graphics, Game.text(90) + String.valueOf(this.moves), 185, 197, 20);
            Game.smallFont.drawString(Game.graphics, Game.text(14), 164, 212, 24);
            Game.smallFont.drawString(Game.graphics, Game.formatTime(this.roundTimer.getElapsed() / 1000), 161, 212, 20);
        }
        // Help overlay: it darkens the whole screen, draws the title and wrapped text, and returns
        // early so the state 12 blackout never covers it.
        if (this.state == 1) {
            Game.fillTranslucent(0, 0, 320, 240, 0, 192);
            Game.largeFont.setStyle(1);
            Game.largeFont.drawString(Game.graphics, Game.text(5), 160, 15, 17);
            Game.largeFont.setStyle(0);
            String text = Game.text(222);
            short[] lines = Game.largeFont.wrap(text, 300, false);
            Game.largeFont.drawWrapped(Game.graphics, text, lines, 160, 40, 0, -1, 17, -1);
            // wrap returns the line count in element 0.
            short lineCount = lines[0];
            // The indicator sits 8 pixels below the text block. For example, 3 lines of height 16
            // with a gap of 2 give 40 + 48 + 4 + 8 = 100.
            int indicatorY = 40 + (lineCount * Game.largeFont.getLineHeight()
                    + (lineCount - 1) * Game.largeFont.getLineGap()) + 8;
            this.continueIndicator.x = 160;
            this.continueIndicator.y = indicatorY;
            this.continueIndicator.paint();
            game.drawLabel(Game.graphics, Game.text(209), 160, 216, 3);
            return;
        }
        // Once the fade-out finishes in state 12, the screen is filled black.
        if (this.state == 12 && game.isFadeDone()) {
            painter.setColor(0);
            painter.fillRect(0, 0, 320, 240);
        }
    }

    /**
     * Shuffles the first count entries of values in place with count random pair swaps; indices
     * come from Game.random(count). A count of 0 changes nothing, and a draw where both indices
     * match is skipped.
     */
    private static void shuffle(byte[] values, int count) {
        for (int n = 0; n < count; n++) {
            int first = Game.random(count);
            int second = Game.random(count);
            if (first != second) {
                byte swap = values[first];
                values[first] = values[second];
                values[second] = swap;
            }
        }
    }

    /**
     * Resets the round and builds a new board for the current difficulty. Afterwards layoutBoard
     * must run before the cells can be painted.
     */
    private void startGame() {
        this.showHud = false;
        this.elapsedSeconds = 0;
        configure(false, false, 0, 0);
        String title = Game.text(6);
        titleBar.setText(title);
        // gameTimer is created here but only started in state 4, while idleTimer runs from zero
        // right away.
        this.gameTimer = new TextBox(0, 0);
        this.idleTimer = new TextBox(0, 0);
        this.idleTimer.setTime(0);
        this.idleTimer.start();
        // difficulty must be 1 or more, because each table is read at difficulty - 1.
        this.columns = columnsByLevel[this.difficulty - 1];
        this.rows = rowsByLevel[this.difficulty - 1];
        // For example, a 9x9 level with 10 mines gives 81 cells, 10 flags and 71 safe cells to
        // reveal.
        this.cellCount = (short) (this.columns * this.rows);
        this.mineCount = minesByLevel[this.difficulty - 1];
        flagsLeft = this.mineCount;
        this.safeCellsLeft = (short) (this.cellCount - this.mineCount);
        this.halfMineCounts[0] = this.halfMineCounts[1] = (short) ((this.mineCount >> 1) + 1);
        game.fadeIn();
        // State -1 holds the game in updateGame until the fade-in finishes.
        this.state = -1;
        this.cursorVisible = true;
        this.action = 0;
        this.marked = false;
        this.verticalScrollBar = null;
        this.horizontalScrollBar = null;
        new Point();
        attach(this.board = new Screen(false), -52);
        // The cells must exist before any mine is placed. computeHints runs only after every
        // placeMine call, so each hint counts all the mines.
        this.cells = new TextBox[this.cellCount];
        for (int i = 0; i < this.cellCount; i++) {
            this.cells[i] = new TextBox(6, this.cellFont, Game.smallFont);
        }
        for (int i = 0; i < this.mineCount; i++) {
            placeMine();
        }
        computeHints();
        // The scroll bars are added to the board after the cells exist. layoutBoard gives them
        // their bounds.
        this.horizontalScrollBar = new TextBox(2, true, (byte) 0, (byte) 12);
        this.verticalScrollBar = new TextBox(2, false, (byte) 0);
        this.board.add(this.horizontalScrollBar);
        this.board.add(this.verticalScrollBar);
        titleBar.setBlink(this.titleBlink = new BlinkTimer(600, 200, true));
        this.cursorBlink = new BlinkTimer(0, 500, true);
    }

    /**
     * Sizes the cells and the board's viewport for the available area, then places every cell in
     * board content coordinates. Tall areas size the width first and short areas size the height
     * first.
     */
    private void layoutBoard() {
        if (this.areaHeight >= this.areaWidth) {
            // The cell width is the area width divided among the columns, clamped to the allowed
            // range. For an area 240 wide, 16 columns and a minimum of 20: 240/16 = 15 becomes 20,
            // so the content is 320 wide and the viewport is min(320, 240/20*20) = 240.
            this.cellWidth = (short) Game.clamp(this.areaWidth / this.columns, minCellWidth(), maxCellWidth());
            this.board.contentWidth = this.cellWidth * this.columns;
            this.board.width = Game.min(this.board.contentWidth, this.areaWidth / this.cellWidth * this.cellWidth);
            // In that example the offsets are 0 and -40, so the maximum, 0, puts the board at the
            // left edge of the area. A board narrower than the area is centred instead.
            this.board.position.x = this.areaX + Game.max(this.areaWidth - this.board.width >> 1,
                    this.areaWidth - this.board.contentWidth >> 1);
            // Ten rows are reserved from the area height. The viewport height is rounded down to
            // whole cells, and a quarter of the leftover height is used as the top offset.
            int available = this.areaHeight - 10;
            this.cellHeight = (short) Game.clamp((available - 10) / this.rows, minCellHeight(), maxCellHeight());
            this.board.contentHeight = this.cellHeight * this.rows;
            this.board.height = Game.min(this.board.contentHeight, (available - 10) / this.cellHeight * this.cellHeight);
            int offset = (available - this.board.height) / 4;
            this.board.position.y = this.areaY + offset;
        } else {
            int available = this.areaHeight - 10;
            this.cellHeight = (short) Game.clamp(available / this.rows, minCellHeight(), maxCellHeight());
            this.board.contentHeight = this.cellHeight * this.rows;
            // The second assignment to position.y is the one that takes effect; it centres the
            // board within 212 rows. Position x then centres it within 320 columns.
            this.board.position.y = this.areaY + Game.max(0, available - this.board.contentHeight >> 1);
            this.board.height = Game.min(this.board.contentHeight, available);
            this.board.position.y = 212 - this.board.height >> 1;
            short width = this.areaWidth;
            this.cellWidth = (short) Game.clamp(width / this.rows, minCellWidth(), maxCellWidth());
            this.board.contentWidth = this.cellWidth * this.columns;
            this.board.width = Game.min(this.board.contentWidth, width);
            this.board.position.x = 320 - this.board.width >> 1;
        }
        // Cells are laid out row-major, index = r * columns + c, which is the order state 7 uses
        // to turn the cursor into an index. Positions are content coordinates; paintGame applies
        // the scroll by translating.
        int index = 0;
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.columns; c++) {
                this.cells[index].position.x = c * this.cellWidth + this.board.position.x;
                this.cells[index].position.y = r * this.cellHeight + this.board.position.y;
                this.cells[index].width = this.cellWidth;
                this.cells[index].height = this.cellHeight;
                index++;
            }
        }
        // The horizontal bar is a 5-pixel strip along the board's top edge, and the vertical bar
        // is 5 pixels wide against its right edge.
        this.horizontalScrollBar.setBounds(this.board.position.x, this.board.position.y, this.board.width, 5);
        this.verticalScrollBar.setBounds(this.board.position.x + this.board.width, this.board.position.y, 5,
                this.board.height);
        this.board.layout();
        Game.setSoftKeys((byte) 2, (byte) -1);
    }

    /**
     * Advances one frame of the game state machine. The scroll bars update in every state so their
     * animation keeps running.
     */
    private void updateGame(int delta) {
        this.horizontalScrollBar.update(delta);
        this.verticalScrollBar.update(delta);
        switch (this.state) {
            case -1:
                if (game.isFadeDone()) {
                    this.state = 0;
                    this.showHud = false;
                    return;
                }
                break;
            case 0:
                // Help is shown only the first time; hasSeen(4) skips it on later games.
                if (!game.hasSeen(4)) {
                    game.markSeen(4);
                    this.state = 1;
                    this.helpPage = 0;
                    return;
                }
                this.state = 3;
                return;
            case 1:
                this.continueIndicator.update(Game.input);
                if (Game.wasPressed(5)) {
                    // Key 5 moves from the first help page to the second, and then into play.
                    if (this.helpPage == 0) {
                        this.helpPage = 1;
                        return;
                    }
                    this.state = 3;
                    return;
                }
                break;
            case 3:
                // State 3 resets the cursor and colour, then falls into state 4, which restarts
                // the cursor blink and the game timer. Both end in play.
                this.colorIndex = 0;
                this.cursorRow = 0;
                this.cursorColumn = 0;
                this.firstMove = true;
                Game.setSoftKeys((byte) 2, (byte) -1);
                // falls through
            case 4:
                this.cursorBlink.reset();
                this.cursorBlink.start();
                this.gameTimer.start();
                this.state = 5;
                return;
            case 5: {
                this.showHud = true;
                this.gameTimer.update(delta);
                this.elapsedSeconds = this.gameTimer.getElapsed() / 1000;
                // While any key is held, the pressed flag is ignored, so a held key moves the
                // cursor only when more than 200 ms have passed since the last move.
                boolean pressed = Game.anyKey(Game.pressedKeys());
                boolean held;
                if (held = Game.anyKey(Game.heldKeys())) {
                    pressed = false;
                }
                // held keys repeat at most every 200 ms
                if (pressed || held && System.currentTimeMillis() - this.lastMoveTime > 200L) {
                    this.lastMoveTime = System.currentTimeMillis();
                    // Direction codes 3, 7 and 13 move left, and 4, 9 and 15 move right. The
                    // vertical test uses 1, 7 and 9 for up and 2, 13 and 15 for down, so 7, 9, 13
                    // and 15 act as diagonals. Moving past an edge wraps to the opposite side.
                    if (!Game.isDirection(3) && !Game.isDirection(7) && !Game.isDirection(13)) {
                        if (Game.isDirection(4) || Game.isDirection(9) || Game.isDirection(15)) {
                            if (this.cursorColumn < this.columns - 1) {
                                this.cursorColumn++;
                            } else {
                                this.cursorColumn = 0;
                            }
                            this.cursorVisible = true;
                            this.cursorBlink.reset();
                            this.cursorBlink.start();
                        }
                    } else {
                        if (this.cursorColumn > 0) {
                            this.cursorColumn--;
                        } else {
                            this.cursorColumn = (byte) (this.columns - 1);
                        }
                        this.cursorVisible = true;
                        this.cursorBlink.reset();
                        this.cursorBlink.start();
                    }
                    if (!Game.isDirection(1) && !Game.isDirection(7) && !Game.isDirection(9)) {
                        if (Game.isDirection(2) || Game.isDirection(13) || Game.isDirection(15)) {
                            if (this.cursorRow < this.rows - 1) {
                                this.cursorRow++;
                            } else {
                                this.cursorRow = 0;
                            }
                            this.cursorVisible = true;
                            this.cursorBlink.reset();
                            this.cursorBlink.start();
                        }
                    } else {
                        if (this.cursorRow > 0) {
                            this.cursorRow--;
                        } else {
                            this.cursorRow = (byte) (this.rows - 1);
                        }
                        this.cursorVisible = true;
                        this.cursorBlink.reset();
                        this.cursorBlink.start();
                    }
                }
                if (this.cursorVisible) {
                    this.cursorBlink.update(delta, null);
                    // The scroll target is worked out from the cursor cell and the current scroll.
                    // For column 5, cell width 20, scroll 0 and viewport width 160: 100 + 40 - (0
                    // + 80) = 60.
                    Point target = new Point(
                            this.cursorColumn * this.cellWidth + (this.cellWidth << 1)
                                    - (this.board.scroll.x + (this.board.width >> 1)),
                            this.cursorRow * this.cellHeight + (this.cellHeight << 1)
                                    - (this.board.scroll.y + (this.board.height >> 1)));
                    this.board.scrollTo(new Point(target.x, target.y));
                }
                // Key 5 reveals, key 16 toggles a flag and key 17 toggles the question mark. Each
                // one records the action and hands it to state 7, so at most one is applied per
                // frame.
                if (Game.wasPressed(5)) {
                    this.action = 0;
                    this.state = 7;
                    return;
                }
                if (Game.wasPressed(16)) {
                    this.action = 1;
                    this.state = 7;
                    return;
                }
                if (Game.wasPressed(17)) {
                    this.action = 2;
                    this.state = 7;
                    return;
                }
                if (Game.wasPressed(17)) {
                    this.action = 2;
                    this.state = 7;
                    return;
                }
                break;
            }
            case 7: {
                // The state is set back to play before acting, so reveal can replace it with 10 on
                // a loss, and the win check can replace it with 8.
                this.state = 5;
                int index;
                // The index is row-major. With 9 columns, row 2 and column 2 give 20, and reveal
                // gets 20 % 9 = 2 and 20 / 9 = 2 back.
                if ((index = this.cursorRow * this.columns + this.cursorColumn) >= 0 && index < this.cellCount) {
                    switch (this.action) {
                        case 0:
                            // Cells with status 4, 5 or 1 are not revealed, so a flagged cell can
                            // never be opened by accident.
                            if (this.cells[index].status != 4 && this.cells[index].status != 5
                                    && this.cells[index].status != 1) {
                                reveal(index % this.columns, index / this.columns);
                                if (this.state == 10) {
                                    game.playSound(24);
                                } else {
                                    game.playSound(19);
                                }
                                // When the last safe cell is revealed, every cell whose status is
                                // not 1 is given status 4, the same status as a colour-0 flag.
                                if (this.safeCellsLeft == 0) {
                                    for (int i = 0; i < this.cellCount; i++) {
                                        if (this.cells[i].status != 1) {
                                            this.cells[i].status = 4;
                                        }
                                    }
                                    this.state = 8;
                                }
                            }
                            break;
                        case 1:
                            // A plain or question-marked cell becomes a flag in the current colour
                            // and uses one flag. A flag of either colour becomes plain again and
                            // returns its flag.
                            switch (this.cells[index].status) {
                                case 0:
                                case 6:
                                    flagsLeft--;
                                    this.marked = true;
                                    game.playSound(32);
                                    this.cells[index].status = this.colorIndex == 0 ? (byte) 4 : (byte) 5;
                                    break;
                                case 4:
                                case 5:
                                    this.cells[index].status = 0;
                                    flagsLeft++;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            // The question mark cycles a plain cell to 6 and back. A colour-0 flag
                            // turned into a question mark returns its flag; a status 5 flag is
                            // left unchanged.
                            switch (this.cells[index].status) {
                                case 0:
                                    this.marked = true;
                                    this.cells[index].status = 6;
                                    game.playSound(33);
                                    break;
                                case 4:
                                    this.marked = true;
                                    this.cells[index].status = 6;
                                    flagsLeft++;
                                    game.playSound(33);
                                    break;
                                case 6:
                                    this.cells[index].status = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 8:
                this.won = true;
                game.playMusic(11);
                this.resultText = Game.text(233);
                victory = true;
                this.state = 11;
                return;
            case 10:
                game.playMusic(10);
                this.resultText = Game.text(162);
                victory = false;
                this.state = 11;
                return;
            // Builds the result popup. Entries 4 and 5 stay null unless a non-custom game was won.
            case 11: {
                this.showHud = false;
                finalTime = this.gameTimer.getElapsed() / 1000;
                saveResult();
                String[] lines = new String[6];
                lines[0] = Game.text(190);
                lines[1] = this.resultText;
                lines[2] = Game.text(15);
                lines[3] = Game.formatTime(finalTime);
                if (!this.customGame && this.won) {
                    // A stored best time of 0 means none has been recorded yet. A stored 0 and a
                    // finish of 95 store 95; a stored 80 and a finish of 95 keep 80.
                    game.bestTimes[4] = (short) (game.bestTimes[4] == 0 ? finalTime
                            : Game.min(game.bestTimes[4], finalTime));
                    lines[4] = Game.text(177);
                    lines[5] = Game.formatTime(game.bestTimes[4]);
                }
                game.showPopup(lines, null);
                this.state = 12;
                Game.setSoftKeys((byte) 2, (byte) -1);
                return;
            }
            case 12:
                if (game.isPopupClosed()) {
                    game.fadeOut();
                    this.state = 14;
                    return;
                }
                break;
            case 13:
                this.gameTimer.update(delta);
                if (Game.wasPressed(19) && this.gameTimer.isFinished()) {
                    ((Widget) null).visible = false;
                    this.board.visible = true;
                    this.gameTimer.setTime(this.difficulty == 2 ? 10000 : this.difficulty == 3 ? 15000 : 20000);
                    this.gameTimer.start();
                    this.state = 5;
                    return;
                }
                break;
            // Once the fade-out ends, a loss offers the closing dialog when the game was custom or
            // completion is not 100. Any other result leaves the game directly.
            case 14:
                this.horizontalScrollBar.visible = false;
                this.verticalScrollBar.visible = false;
                if (game.isFadeDone()) {
                    if (!victory && (this.customGame || completion != 100)) {
                        game.showDialog(Game.text(213), game.dialogStyle, 0);
                        Game.setSoftKeys((byte) 0, (byte) -1);
                        this.state = 15;
                        this.dialogShown = true;
                        return;
                    }
                    leaveGame();
                    return;
                }
                break;
            case 15:
                updateDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the board through a clipped, scrolled viewport, then the scroll bars, the cursor, the
     * overlays for the current state and the HUD. State 15 draws only the dialog over a solid
     * fill.
     */
    private void paintGame(ClipPainter painter) {
        if (this.state == 15) {
            painter.setColor(2771578);
            painter.fillRect(0, 0, 320, 240);
            game.paintDialog();
            return;
        }
        // The clip is the board's viewport and the translation subtracts the scroll, so cells at
        // content coordinates appear shifted. The translation is undone before the clip is popped,
        // keeping the two stacks balanced.
        painter.pushClip(this.board.getX(0), this.board.getY(0), this.board.width, this.board.height);
        painter.translate(-this.board.scroll.x, -this.board.scroll.y);
        // Only cells that meet the clip are painted, so a large board costs only what is visible.
        for (int i = 0; i < this.cellCount; i++) {
            if (painter.intersectsClip(this.cells[i].getX(0), this.cells[i].getY(0),
                    this.cells[i].getX(0) + this.cellWidth, this.cells[i].getY(0) + this.cellHeight)) {
                this.cells[i].paintCell(painter);
            }
        }
        painter.translate(this.board.scroll.x, this.board.scroll.y);
        painter.popClip();
        if (this.horizontalScrollBar.visible) {
            this.horizontalScrollBar.paint(painter);
        }
        if (this.verticalScrollBar.visible) {
            this.verticalScrollBar.paint(painter);
        }
        // The colour is copied component by component into cursorColor, which keeps its own object
        // and is used for the cursor frame below.
        Resources color = this.colorIndex == 0 ? TextBox.primaryColor : TextBox.secondaryColor;
        this.cursorColor.red = color.red;
        this.cursorColor.green = color.green;
        this.cursorColor.blue = color.blue;
        switch (this.state) {
            case 1: {
                Game.fillTranslucent(0, 0, 320, 240, 0, 192);
                Game.largeFont.setStyle(1);
                Game.largeFont.drawString(Game.graphics, Game.text(6), 160, 15, 17);
                Game.largeFont.setStyle(0);
                Game.largeFont.padding = 4;
                // The first help page has no indicator; the second puts it 25 pixels below its
                // wrapped text.
                if (this.helpPage == 0) {
                    String text = Game.text(223);
                    short[] lines = Game.largeFont.wrap(text, 300, false);
                    Game.largeFont.drawWrapped(Game.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                } else {
                    String text = Game.text(224);
                    short[] lines = Game.largeFont.wrap(text, 300, false);
                    Game.largeFont.drawWrapped(Game.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int indicatorY = 40 + (lineCount * Game.largeFont.getLineHeight()
                            + (lineCount - 1) * Game.largeFont.getLineGap()) + 25;
                    this.continueIndicator.x = 160;
                    this.continueIndicator.y = indicatorY;
                    this.continueIndicator.paint();
                }
                game.drawLabel(Game.graphics, Game.text(209), 160, 216, 3);
                break;
            }
            case 5:
                if (this.cursorVisible && !this.cursorBlink.isHidden()) {
                    // The frame is one pixel thick for every 20 pixels of cell width, with a
                    // minimum of 1; a 45-pixel cell gives 2. It is clipped to the viewport so a
                    // partly scrolled cell is cut off at the board edge.
                    int thickness = Game.max(1, this.cellWidth / 20);
                    painter.setRgbColor(this.cursorColor);
                    painter.pushClip(this.board.position.x, this.board.position.y, this.board.width, this.board.height);
                    Game.drawFrame(this.board.position.x - this.board.scroll.x + this.cursorColumn * this.cellWidth,
                            this.board.position.y - this.board.scroll.y + this.cursorRow * this.cellHeight,
                            this.cellWidth, this.cellHeight, thickness, thickness, thickness, thickness);
                    painter.popClip();
                }
                break;
            case 14:
                if (game.isFadeDone()) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, 320, 240);
                }
                break;
            default:
                break;
        }
        // The result popup replaces the HUD and returns before it is drawn.
        if (this.state == 12) {
            game.paintPopup(painter);
            return;
        }
        if (this.showHud) {
            // The HUD shows elapsed seconds on the left and flags left on the right.
            Game.smallFont.drawString(Game.graphics, Game.text(14) + Game.formatTime(this.elapsedSeconds), 30, 212, 20);
            Game.smallFont.drawString(Game.graphics, Game.text(13) + String.valueOf(flagsLeft), 290, 212, 24);
        }
    }
}
