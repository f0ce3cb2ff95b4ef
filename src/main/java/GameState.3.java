/**
 * Runs a grid game of hidden mines on a scrollable board, plus a separate painter for a fixed 6x6
 * board of pieces. startGame builds the cells, places the mines, computes the hints and adds the
 * scroll bars. layoutBoard must run after startGame, because it sizes and positions the cells and
 * scroll bars that startGame creates. updateGame and paintGame run every frame and both branch on
 * the shared state field, so the same state decides the logic and the drawing. Cell indexes are
 * row-major throughout, so the cursor, reveal and layout all agree on which cell is which.
 */
public final class GameState extends Screen implements GameTables {

    /**
     * Paints the fixed 6x6 piece board: the outline, the background tiles, the pieces, the pulsing
     * cursor and the overlays chosen by state. The outline is centred in the area at y = 14, one
     * pixel outside the tiles that start at y = 15.
     */
    private void paintGrid(Painter painter) {
        paintBackground(painter);
        painter.setColor(0);
        painter.drawRect(this.titleX + (this.bodyX - this.cellWidth * 6 >> 1) - 1, 14, this.cellWidth * 6 + 2,
                this.cellHeight * 6 + 2);
        int y = 15;
        // firstRow and lastRow bound the band of grid rows for the board's rows. With rows = 4,
        // firstRow = (6 - 4) >> 1 = 1 and lastRow = 6 - 1 - 4 = 1. Rows inside the band get tiles
        // only when columns < 6; rows outside it always get tiles.
        int firstRow = 6 - this.gridRows >> 1;
        int lastRow = 6 - firstRow - this.gridRows;
        // 6x6 background grid around the playing field
        for (int gridRow = 0; gridRow < 6; gridRow++) {
            if (gridRow >= firstRow && gridRow <= lastRow) {
                if (this.gridColumns < 6) {
                    int x = this.titleX + (this.bodyX - this.cellWidth * 6 >> 1);
                    for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                        if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                            Gauge.drawTile(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.tileColor);
                        }
                        x += this.cellWidth;
                    }
                }
            } else {
                int x = this.titleX + (this.bodyX - this.cellWidth * 6 >> 1);
                for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                    if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                        Gauge.drawTile(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.tileColor);
                    }
                    x += this.cellWidth;
                }
            }
            y += this.cellHeight;
        }
        // Only pieces whose cell rectangle meets the current clip are painted, which keeps partial
        // repaints cheap.
        for (int i = 0; i < this.pauseSelection; i++) {
            if (painter.intersectsClip(this.answerBoxes[i].getX(0), this.answerBoxes[i].getY(0),
                    this.answerBoxes[i].getX(0) + this.cellWidth, this.answerBoxes[i].getY(0) + this.cellHeight)) {
                this.answerBoxes[i].paintPiece(painter);
            }
        }
        if (this.pauseShown && !this.fadeEffect.isHidden() && this.selectedIndex == 5) {
            // Border thickness follows the average of the pulse coordinates divided by 128, and is
            // never below 1. For an average of 300, 300 >> 7 = 2, so two nested rectangles are
            // drawn, each inset by k pixels and 2k pixels smaller.
            int pulse = engine.screenSize.x + engine.screenSize.y >> 1;
            int thickness = Engine.max(pulse >> 7, 1);
            for (int k = 0; k < thickness; k++) {
                painter.setRgbColor(this.pauseCount == 0 ? Gauge.primaryColor : Gauge.secondaryColor);
                painter.drawRect(this.gridX + this.pauseState * this.cellWidth + k,
                        this.gridY + this.pauseTimer * this.cellHeight + k,
                        this.cellWidth - (k << 1), this.cellHeight - (k << 1));
            }
        }
        Engine.sequencer.paint();
        if (this.selectedIndex == 10) {
            engine.renderPanel(painter);
        } else if (this.scoreSaved) {
            // The HUD shows the score and moves on one line, and the label and elapsed round
            // seconds below it. The state 10 popup replaces the HUD.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(159) + String.valueOf(this.targetX), 135, 197, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(90) + String.valueOf(this.targetY), 185, 197, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(this.footerBox.getElapsed() / 1000), 161, 212, 20);
        }
        // Help overlay: it darkens the whole screen, draws the title and wrapped text, and returns
        // early so the state 12 blackout never covers it.
        if (this.selectedIndex == 1) {
            Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(5), 160, 15, 17);
            Engine.menuSprite.setPalette(0);
            String text = Engine.getString(222);
            short[] lines = Engine.menuSprite.wrapText(text, 300, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
            // wrap returns the line count in element 0.
            short lineCount = lines[0];
            // The indicator sits 8 pixels below the text block. For example, 3 lines of height 16
            // with a gap of 2 give 40 + 48 + 4 + 8 = 100.
            int indicatorY = 40 + (lineCount * Engine.menuSprite.getLineHeight()
                    + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 8;
            this.scoreCursor.x = 160;
            this.scoreCursor.y = indicatorY;
            this.scoreCursor.paint();
            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
            return;
        }
        // Once the fade-out finishes in state 12, the screen is filled black.
        if (this.selectedIndex == 12 && engine.isFadeDone()) {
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
            int first = Engine.randomInt(count);
            int second = Engine.randomInt(count);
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
        this.scoreSaved = false;
        this.rankTimer = 0;
        configure(false, false, 0, 0);
        String title = Engine.getString(6);
        tooltipBox.setText(title);
        // pauseBox is created here but only started in state 4, while scoreTitleBox runs from zero
        // right away.
        this.pauseBox = new Gauge(0, 0);
        this.scoreTitleBox = new Gauge(0, 0);
        this.scoreTitleBox.setTime(0);
        this.scoreTitleBox.start();
        // difficulty must be 1 or more, because each table is read at difficulty - 1.
        this.gridColumns = questionsPerLevel[this.keyRepeat - 1];
        this.gridRows = answersPerLevel[this.keyRepeat - 1];
        // For example, a 9x9 level with 10 mines gives 81 cells, 10 flags and 71 safe cells to
        // reveal.
        this.bestScore = (short) (this.gridColumns * this.gridRows);
        this.scoreRank = pointsPerLevel[this.keyRepeat - 1];
        totalScore = this.scoreRank;
        this.scoreTotal = (short) (this.bestScore - this.scoreRank);
        this.scoreLines[0] = this.scoreLines[1] = (short) ((this.scoreRank >> 1) + 1);
        engine.fadeIn();
        // State -1 holds the game in updateGame until the fade-in finishes.
        this.selectedIndex = -1;
        this.pauseShown = true;
        this.rankIndex = 0;
        this.rankShown = false;
        this.rightSoftBox = null;
        this.leftSoftBox = null;
        new Point();
        attach(this.previousScreen = new Screen(false), -52);
        // The cells must exist before any mine is placed. computeHints runs only after every
        // placeMine call, so each hint counts all the mines.
        this.scoreBoxes = new Gauge[this.bestScore];
        for (int i = 0; i < this.bestScore; i++) {
            this.scoreBoxes[i] = new Gauge(6, this.nameSheet, Engine.textSprite);
        }
        for (int i = 0; i < this.scoreRank; i++) {
            placeMine();
        }
        computeHints();
        // The scroll bars are added to the board after the cells exist. layoutBoard gives them
        // their bounds.
        this.leftSoftBox = new Gauge(2, true, (byte) 0, (byte) 12);
        this.rightSoftBox = new Gauge(2, false, (byte) 0);
        this.previousScreen.add(this.leftSoftBox);
        this.previousScreen.add(this.rightSoftBox);
        tooltipBox.setBlink(this.flashEffect = new Sprite(600, 200, true));
        this.fadeEffect = new Sprite(0, 500, true);
    }

    /**
     * Sizes the cells and the board's viewport for the available area, then places every cell in
     * board content coordinates. Tall areas size the width first and short areas size the height
     * first.
     */
    private void layoutBoard() {
        if (this.bodyY >= this.bodyX) {
            // The cell width is the area width divided among the columns, clamped to the allowed
            // range. For an area 240 wide, 16 columns and a minimum of 20: 240/16 = 15 becomes 20,
            // so the content is 320 wide and the viewport is min(320, 240/20*20) = 240.
            this.cellWidth = (short) Engine.clamp(this.bodyX / this.gridColumns, minCellWidth(), maxCellWidth());
            this.previousScreen.contentWidth = this.cellWidth * this.gridColumns;
            this.previousScreen.width = Engine.min(this.previousScreen.contentWidth, this.bodyX / this.cellWidth * this.cellWidth);
            // In that example the offsets are 0 and -40, so the maximum, 0, puts the board at the
            // left edge of the area. A board narrower than the area is centred instead.
            this.previousScreen.position.x = this.titleX + Engine.max(this.bodyX - this.previousScreen.width >> 1,
                    this.bodyX - this.previousScreen.contentWidth >> 1);
            // Ten rows are reserved from the area height. The viewport height is rounded down to
            // whole cells, and a quarter of the leftover height is used as the top offset.
            int available = this.bodyY - 10;
            this.cellHeight = (short) Engine.clamp((available - 10) / this.gridRows, minCellHeight(), maxCellHeight());
            this.previousScreen.contentHeight = this.cellHeight * this.gridRows;
            this.previousScreen.height = Engine.min(this.previousScreen.contentHeight, (available - 10) / this.cellHeight * this.cellHeight);
            int offset = (available - this.previousScreen.height) / 4;
            this.previousScreen.position.y = this.titleY + offset;
        } else {
            int available = this.bodyY - 10;
            this.cellHeight = (short) Engine.clamp(available / this.gridRows, minCellHeight(), maxCellHeight());
            this.previousScreen.contentHeight = this.cellHeight * this.gridRows;
            // The second assignment to position.y is the one that takes effect; it centres the
            // board within 212 rows. Position x then centres it within 320 columns.
            this.previousScreen.position.y = this.titleY + Engine.max(0, available - this.previousScreen.contentHeight >> 1);
            this.previousScreen.height = Engine.min(this.previousScreen.contentHeight, available);
            this.previousScreen.position.y = 212 - this.previousScreen.height >> 1;
            short width = this.bodyX;
            this.cellWidth = (short) Engine.clamp(width / this.gridRows, minCellWidth(), maxCellWidth());
            this.previousScreen.contentWidth = this.cellWidth * this.gridColumns;
            this.previousScreen.width = Engine.min(this.previousScreen.contentWidth, width);
            this.previousScreen.position.x = 320 - this.previousScreen.width >> 1;
        }
        // Cells are laid out row-major, index = r * columns + c, which is the order state 7 uses
        // to turn the cursor into an index. Positions are content coordinates; paintGame applies
        // the scroll by translating.
        int index = 0;
        for (int r = 0; r < this.gridRows; r++) {
            for (int c = 0; c < this.gridColumns; c++) {
                this.scoreBoxes[index].position.x = c * this.cellWidth + this.previousScreen.position.x;
                this.scoreBoxes[index].position.y = r * this.cellHeight + this.previousScreen.position.y;
                this.scoreBoxes[index].width = this.cellWidth;
                this.scoreBoxes[index].height = this.cellHeight;
                index++;
            }
        }
        // The horizontal bar is a 5-pixel strip along the board's top edge, and the vertical bar
        // is 5 pixels wide against its right edge.
        this.leftSoftBox.setBounds(this.previousScreen.position.x, this.previousScreen.position.y, this.previousScreen.width, 5);
        this.rightSoftBox.setBounds(this.previousScreen.position.x + this.previousScreen.width, this.previousScreen.position.y, 5,
                this.previousScreen.height);
        this.previousScreen.layout();
        Engine.setActions((byte) 2, (byte) -1);
    }

    /**
     * Advances one frame of the game state machine. The scroll bars update in every state so their
     * animation keeps running.
     */
    private void updateGame(int delta) {
        this.leftSoftBox.update(delta);
        this.rightSoftBox.update(delta);
        switch (this.selectedIndex) {
            case -1:
                if (engine.isFadeDone()) {
                    this.selectedIndex = 0;
                    this.scoreSaved = false;
                    return;
                }
                break;
            case 0:
                // Help is shown only the first time; hasSeen(4) skips it on later games.
                if (!engine.isFlagG(4)) {
                    engine.setFlagG(4);
                    this.selectedIndex = 1;
                    this.nameLength = 0;
                    return;
                }
                this.selectedIndex = 3;
                return;
            case 1:
                this.scoreCursor.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    // Key 5 moves from the first help page to the second, and then into play.
                    if (this.nameLength == 0) {
                        this.nameLength = 1;
                        return;
                    }
                    this.selectedIndex = 3;
                    return;
                }
                break;
            case 3:
                // State 3 resets the cursor and colour, then falls into state 4, which restarts
                // the cursor blink and the game timer. Both end in play.
                this.pauseCount = 0;
                this.pauseTimer = 0;
                this.pauseState = 0;
                this.newRecord = true;
                Engine.setActions((byte) 2, (byte) -1);
                // falls through
            case 4:
                this.fadeEffect.reset();
                this.fadeEffect.start();
                this.pauseBox.start();
                this.selectedIndex = 5;
                return;
            case 5: {
                this.scoreSaved = true;
                this.pauseBox.update(delta);
                this.rankTimer = this.pauseBox.getElapsed() / 1000;
                // While any key is held, the pressed flag is ignored, so a held key moves the
                // cursor only when more than 200 ms have passed since the last move.
                boolean pressed = Engine.isValidSlot(Engine.findPressedKey());
                boolean held;
                if (held = Engine.isValidSlot(Engine.findHighestSetBit())) {
                    pressed = false;
                }
                // held keys repeat at most every 200 ms
                if (pressed || held && System.currentTimeMillis() - this.startTime > 200L) {
                    this.startTime = System.currentTimeMillis();
                    // Direction codes 3, 7 and 13 move left, and 4, 9 and 15 move right. The
                    // vertical test uses 1, 7 and 9 for up and 2, 13 and 15 for down, so 7, 9, 13
                    // and 15 act as diagonals. Moving past an edge wraps to the opposite side.
                    if (!Engine.isButtonHeld(3) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(13)) {
                        if (Engine.isButtonHeld(4) || Engine.isButtonHeld(9) || Engine.isButtonHeld(15)) {
                            if (this.pauseState < this.gridColumns - 1) {
                                this.pauseState++;
                            } else {
                                this.pauseState = 0;
                            }
                            this.pauseShown = true;
                            this.fadeEffect.reset();
                            this.fadeEffect.start();
                        }
                    } else {
                        if (this.pauseState > 0) {
                            this.pauseState--;
                        } else {
                            this.pauseState = (byte) (this.gridColumns - 1);
                        }
                        this.pauseShown = true;
                        this.fadeEffect.reset();
                        this.fadeEffect.start();
                    }
                    if (!Engine.isButtonHeld(1) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(9)) {
                        if (Engine.isButtonHeld(2) || Engine.isButtonHeld(13) || Engine.isButtonHeld(15)) {
                            if (this.pauseTimer < this.gridRows - 1) {
                                this.pauseTimer++;
                            } else {
                                this.pauseTimer = 0;
                            }
                            this.pauseShown = true;
                            this.fadeEffect.reset();
                            this.fadeEffect.start();
                        }
                    } else {
                        if (this.pauseTimer > 0) {
                            this.pauseTimer--;
                        } else {
                            this.pauseTimer = (byte) (this.gridRows - 1);
                        }
                        this.pauseShown = true;
                        this.fadeEffect.reset();
                        this.fadeEffect.start();
                    }
                }
                if (this.pauseShown) {
                    this.fadeEffect.update(delta, null);
                    // The scroll target is worked out from the cursor cell and the current scroll.
                    // For column 5, cell width 20, scroll 0 and viewport width 160: 100 + 40 - (0
                    // + 80) = 60.
                    Point target = new Point(
                            this.pauseState * this.cellWidth + (this.cellWidth << 1)
                                    - (this.previousScreen.scroll.x + (this.previousScreen.width >> 1)),
                            this.pauseTimer * this.cellHeight + (this.cellHeight << 1)
                                    - (this.previousScreen.scroll.y + (this.previousScreen.height >> 1)));
                    this.previousScreen.scrollTo(new Point(target.x, target.y));
                }
                // Key 5 reveals, key 16 toggles a flag and key 17 toggles the question mark. Each
                // one records the action and hands it to state 7, so at most one is applied per
                // frame.
                if (Engine.isKeyPressed(5)) {
                    this.rankIndex = 0;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(16)) {
                    this.rankIndex = 1;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.rankIndex = 2;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.rankIndex = 2;
                    this.selectedIndex = 7;
                    return;
                }
                break;
            }
            case 7: {
                // The state is set back to play before acting, so reveal can replace it with 10 on
                // a loss, and the win check can replace it with 8.
                this.selectedIndex = 5;
                int index;
                // The index is row-major. With 9 columns, row 2 and column 2 give 20, and reveal
                // gets 20 % 9 = 2 and 20 / 9 = 2 back.
                if ((index = this.pauseTimer * this.gridColumns + this.pauseState) >= 0 && index < this.bestScore) {
                    switch (this.rankIndex) {
                        case 0:
                            // Cells with status 4, 5 or 1 are not revealed, so a flagged cell can
                            // never be opened by accident.
                            if (this.scoreBoxes[index].status != 4 && this.scoreBoxes[index].status != 5
                                    && this.scoreBoxes[index].status != 1) {
                                reveal(index % this.gridColumns, index / this.gridColumns);
                                if (this.selectedIndex == 10) {
                                    engine.playSoundEffect(24);
                                } else {
                                    engine.playSoundEffect(19);
                                }
                                // When the last safe cell is revealed, every cell whose status is
                                // not 1 is given status 4, the same status as a colour-0 flag.
                                if (this.scoreTotal == 0) {
                                    for (int i = 0; i < this.bestScore; i++) {
                                        if (this.scoreBoxes[i].status != 1) {
                                            this.scoreBoxes[i].status = 4;
                                        }
                                    }
                                    this.selectedIndex = 8;
                                }
                            }
                            break;
                        case 1:
                            // A plain or question-marked cell becomes a flag in the current colour
                            // and uses one flag. A flag of either colour becomes plain again and
                            // returns its flag.
                            switch (this.scoreBoxes[index].status) {
                                case 0:
                                case 6:
                                    totalScore--;
                                    this.rankShown = true;
                                    engine.playSoundEffect(32);
                                    this.scoreBoxes[index].status = this.pauseCount == 0 ? (byte) 4 : (byte) 5;
                                    break;
                                case 4:
                                case 5:
                                    this.scoreBoxes[index].status = 0;
                                    totalScore++;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            // The question mark cycles a plain cell to 6 and back. A colour-0 flag
                            // turned into a question mark returns its flag; a status 5 flag is
                            // left unchanged.
                            switch (this.scoreBoxes[index].status) {
                                case 0:
                                    this.rankShown = true;
                                    this.scoreBoxes[index].status = 6;
                                    engine.playSoundEffect(33);
                                    break;
                                case 4:
                                    this.rankShown = true;
                                    this.scoreBoxes[index].status = 6;
                                    totalScore++;
                                    engine.playSoundEffect(33);
                                    break;
                                case 6:
                                    this.scoreBoxes[index].status = 0;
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
                this.keyReleased = true;
                engine.playSound(11);
                this.playerName = Engine.getString(233);
                fading = true;
                this.selectedIndex = 11;
                return;
            case 10:
                engine.playSound(10);
                this.playerName = Engine.getString(162);
                fading = false;
                this.selectedIndex = 11;
                return;
            // Builds the result popup. Entries 4 and 5 stay null unless a non-custom game was won.
            case 11: {
                this.scoreSaved = false;
                keyIndex = this.pauseBox.getElapsed() / 1000;
                saveResult();
                String[] lines = new String[6];
                lines[0] = Engine.getString(190);
                lines[1] = this.playerName;
                lines[2] = Engine.getString(15);
                lines[3] = Engine.formatTime(keyIndex);
                if (!this.keyHeld && this.keyReleased) {
                    // A stored best time of 0 means none has been recorded yet. A stored 0 and a
                    // finish of 95 store 95; a stored 80 and a finish of 95 keep 80.
                    engine.roundTimes[4] = (short) (engine.roundTimes[4] == 0 ? keyIndex
                            : Engine.min(engine.roundTimes[4], keyIndex));
                    lines[4] = Engine.getString(177);
                    lines[5] = Engine.formatTime(engine.roundTimes[4]);
                }
                engine.setupChoices(lines, null);
                this.selectedIndex = 12;
                Engine.setActions((byte) 2, (byte) -1);
                return;
            }
            case 12:
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    this.selectedIndex = 14;
                    return;
                }
                break;
            case 13:
                this.pauseBox.update(delta);
                if (Engine.isKeyPressed(19) && this.pauseBox.isFinished()) {
                    ((Entity) null).visible = false;
                    this.previousScreen.visible = true;
                    this.pauseBox.setTime(this.keyRepeat == 2 ? 10000 : this.keyRepeat == 3 ? 15000 : 20000);
                    this.pauseBox.start();
                    this.selectedIndex = 5;
                    return;
                }
                break;
            // Once the fade-out ends, a loss offers the closing dialog when the game was custom or
            // completion is not 100. Any other result leaves the game directly.
            case 14:
                this.leftSoftBox.visible = false;
                this.rightSoftBox.visible = false;
                if (engine.isFadeDone()) {
                    if (!fading && (this.keyHeld || transitionStep != 100)) {
                        engine.setupOptions(Engine.getString(213), engine.extraSoundIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        this.selectedIndex = 15;
                        this.slideIn = true;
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
    private void paintGame(Painter painter) {
        if (this.selectedIndex == 15) {
            painter.setColor(2771578);
            painter.fillRect(0, 0, 320, 240);
            engine.drawOptions();
            return;
        }
        // The clip is the board's viewport and the translation subtracts the scroll, so cells at
        // content coordinates appear shifted. The translation is undone before the clip is popped,
        // keeping the two stacks balanced.
        painter.pushClip(this.previousScreen.getX(0), this.previousScreen.getY(0), this.previousScreen.width, this.previousScreen.height);
        painter.translate(-this.previousScreen.scroll.x, -this.previousScreen.scroll.y);
        // Only cells that meet the clip are painted, so a large board costs only what is visible.
        for (int i = 0; i < this.bestScore; i++) {
            if (painter.intersectsClip(this.scoreBoxes[i].getX(0), this.scoreBoxes[i].getY(0),
                    this.scoreBoxes[i].getX(0) + this.cellWidth, this.scoreBoxes[i].getY(0) + this.cellHeight)) {
                this.scoreBoxes[i].paintCell(painter);
            }
        }
        painter.translate(this.previousScreen.scroll.x, this.previousScreen.scroll.y);
        painter.popClip();
        if (this.leftSoftBox.visible) {
            this.leftSoftBox.paint(painter);
        }
        if (this.rightSoftBox.visible) {
            this.rightSoftBox.paint(painter);
        }
        // The colour is copied component by component into nameAnimation, which keeps its own object
        // and is used for the cursor frame below.
        Color color = this.pauseCount == 0 ? Gauge.primaryColor : Gauge.secondaryColor;
        this.nameAnimation.red = color.red;
        this.nameAnimation.green = color.green;
        this.nameAnimation.blue = color.blue;
        switch (this.selectedIndex) {
            case 1: {
                Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(6), 160, 15, 17);
                Engine.menuSprite.setPalette(0);
                Engine.menuSprite.lineSpacing = 4;
                // The first help page has no indicator; the second puts it 25 pixels below its
                // wrapped text.
                if (this.nameLength == 0) {
                    String text = Engine.getString(223);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                } else {
                    String text = Engine.getString(224);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int indicatorY = 40 + (lineCount * Engine.menuSprite.getLineHeight()
                            + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 25;
                    this.scoreCursor.x = 160;
                    this.scoreCursor.y = indicatorY;
                    this.scoreCursor.paint();
                }
                engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                break;
            }
            case 5:
                if (this.pauseShown && !this.fadeEffect.isHidden()) {
                    // The frame is one pixel thick for every 20 pixels of cell width, with a
                    // minimum of 1; a 45-pixel cell gives 2. It is clipped to the viewport so a
                    // partly scrolled cell is cut off at the board edge.
                    int thickness = Engine.max(1, this.cellWidth / 20);
                    painter.setRgbColor(this.nameAnimation);
                    painter.pushClip(this.previousScreen.position.x, this.previousScreen.position.y, this.previousScreen.width, this.previousScreen.height);
                    Engine.drawFrame(this.previousScreen.position.x - this.previousScreen.scroll.x + this.pauseState * this.cellWidth,
                            this.previousScreen.position.y - this.previousScreen.scroll.y + this.pauseTimer * this.cellHeight,
                            this.cellWidth, this.cellHeight, thickness, thickness, thickness, thickness);
                    painter.popClip();
                }
                break;
            case 14:
                if (engine.isFadeDone()) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, 320, 240);
                }
                break;
            default:
                break;
        }
        // The result popup replaces the HUD and returns before it is drawn.
        if (this.selectedIndex == 12) {
            engine.renderPanel(painter);
            return;
        }
        if (this.scoreSaved) {
            // The HUD shows elapsed seconds on the left and flags left on the right.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(this.rankTimer), 30, 212, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(13) + String.valueOf(totalScore), 290, 212, 24);
        }
    }
}
