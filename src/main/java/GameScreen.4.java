/**
 * Runs one round of a mine-clearing grid game. initGame sizes the grid from per-difficulty tables
 * and seeds the mines, layoutBoard fits the cells into the available area, and updateGame advances
 * the gamePhase state machine on each tick, from the intro through cursor play to the results. Cells
 * are Gauges held in a flat row-major array: decoration holds the adjacent-mine count, with any
 * value above 8 marking a mine, and state holds 1 for revealed and 4, 5 or 6 for the player's
 * marks. hiddenSafeCells counts safe cells still hidden, and when it reaches zero the round is won.
 * paintGame reads the same fields to draw the board, the cursor and the timer overlay.
 */
public final class GameScreen extends Screen implements GameTables {

  private MenuList state;

  static SpriteFrame bitmapB;

  private byte phase;

  private Gauge cells;

  private boolean dirty;

  private byte    difficulty;

  private SpriteFrame canvas;

  public SpriteFrame bannerSprite;

  public SpriteFrame arrowSprite;

  private MenuItem buttonExit;

  private MenuItem buttonSound;

  /**
   * State of the updateGame machine: -1 waits for the engine, 1 shows help pages, 3 and 4 start
   * play, 5 is cursor play, 7 applies an action, 8 and 10 are win and loss, 11 to 15 handle
   * results.
   */
  public int gamePhase;

  private MenuItem backKey;

  private MenuItem backItem;

  private static int  animTick2 = 0;

  private int selectedIndex;

  private static int  currentRound = -1;

  private static int  focusIndex = -1;

  private short[] cellFlags;

  private short   gameSpeed;

  private Point   bestMoves;

  /**
   * Indexed by difficultyLevel - 1 in initGame to give the column count.
   */
  private static byte[]  columnsPerLevel;

  /**
   * Indexed by difficultyLevel - 1 to give the row count.
   */
  private static byte[]  rowsPerLevel;

  /**
   * Indexed by difficultyLevel - 1 to give the number of mines.
   */
  private static byte[]  minesPerLevel;

  private Screen  board;

  private long lastMoveTime;

  private Gauge[]    cellGrid;

  /**
   * Total cell count, columns * rows, and the length of cellGrid.
   */
  private short   cellCount;

  private byte    mineCount;

  /**
   * Safe cells not yet revealed: starts at cellCount - mineCount and drops by one per revealed
   * cell.
   */
  private short   hiddenSafeCells;

  private short[] bulletX;

  private Gauge  shipSprite;

  /**
   * True until the first reveal completes, so revealCell can move a mine away from the first cell
   * opened.
   */
  private boolean firstClick;

  /**
   * Action chosen in phase 5 and applied in phase 7: 0 reveals, 1 toggles the flag states 4/5, 2
   * toggles state 6.
   */
  private byte    action;

  private boolean flagged;

  private int elapsedSeconds;

  /**
   * Mines-left counter shown in the HUD; starts at mineCount and drops when a cell is flagged.
   */
  public static int   minesLeft;

  private boolean timerRunning;

  private Sequencer   tutorialArrow;

  private byte    helpPage;

  private SpriteFrame indicatorSprite;

  private String  resultText;

  private Color      cursorColor;

  public boolean animating;

  private static int finalTime;

  private boolean freePlay;

  private byte difficultyLevel;

  private boolean finished;

  private byte columns;

  private byte rows;

  private short   cellPixelWidth;

  private short   cellHeight;

  private Sprite   footerBlink;

  private Sprite   cursorBlink;

  private Gauge      roundTimer;

  /**
   * Zero selects flag state 4 and the normal board style, nonzero selects state 5 and the alert
   * style; phase 3 resets it to zero.
   */
  private byte turn;

  private byte cursorCol;

  private byte cursorRow;

  private byte savedCursorCol;

  private byte savedCursorRow;

  private boolean cursorShown;

  private Gauge      topBar;

  private Gauge      rightBar;

  public  LevelScene levelScene;

  private static int  totalProgress;

  private boolean confirmed;

  private static Gauge   footerLabel;

  private short baseX;

  private short baseY;

  private short areaWidth;

  private short areaHeight;

  private static boolean  isVibrating;

  private static Engine engine;

  /**
   * Performs count swaps between positions drawn from Engine.randomInt(count), skipping draws where
   * both positions coincide; count must not exceed data.length.
   */
  private static void shuffle(byte[] data, int count) {
    for (int i = 0; i < count; i++) {
      int j = Engine.randomInt(count);
      int k = Engine.randomInt(count);
      if (j != k) {
        byte tmp = data[j];
        data[j] = data[k];
        data[k] = tmp;
      }
    }
  }

  private void initGame() {
    timerRunning = false;
    elapsedSeconds = 0;
    resetLayout(false, false, 0, 0);
    String title = Engine.getString(6);
    footerLabel.setText(title);
    roundTimer = new Gauge(0, 0);
    shipSprite = new Gauge(0, 0);
    shipSprite.setMaximum(0);
    shipSprite.reset();
    // difficultyLevel is 1-based, so difficulty 1 reads entry 0 of each table.
    columns = columnsPerLevel[difficultyLevel - 1];
    rows = rowsPerLevel[difficultyLevel - 1];
    // For example, 8 columns and 8 rows give 64 cells, and with 10 mines hiddenSafeCells becomes 54.
    cellCount = (short)(columns * rows);
    mineCount = minesPerLevel[difficultyLevel - 1];
    minesLeft = mineCount;
    hiddenSafeCells = (short)(cellCount - mineCount);
    // Both entries get half the mine count plus one, so 10 mines give 6.
    bulletX[0] = bulletX[1] = (short)((mineCount >> 1) + 1);
    engine.fadeIn();
    // Starting at -1 makes updateGame wait for engine.isFadeDone before showing the intro.
    gamePhase = -1;
    cursorShown = true;
    action = 0;
    flagged = false;
    rightBar = null;
    topBar = null;

    new Point();
    board = new Screen(false);
    add(board, -52);
    // cellGrid must exist before placeMine runs, because placeMine reads and bumps each cell's
    // decoration.
    cellGrid = new Gauge[cellCount];
    for (int i = 0; i < cellCount; i++) {
      cellGrid[i] = new Gauge(6, indicatorSprite, Engine.textSprite);
    }
    // Each call adds exactly one mine on a cell that is not yet a mine.
    for (int i = 0; i < mineCount; i++) {
      placeMine();
    }
    dumpBoard();
    // The panels are created here but only sized and positioned by layoutBoard.
    topBar = new Gauge(2, true, (byte)0, (byte)12);
    rightBar = new Gauge(2, false, (byte)0);
    board.add(topBar);
    board.add(rightBar);
    footerLabel.startEffect(footerBlink = new Sprite(600, 200, true));
    cursorBlink = new Sprite(0, 500, true);
  }

  private void layoutBoard() {
    short size;
    // The taller-than-wide branch fits cells to the area width; the other branch fits them to the
    // area height first.
    if (areaHeight >= areaWidth) {
      // Cell width is the area width per column, bounded by minCellWidth and maxCellWidth through
      // Engine.clamp.
      size = (short) Engine.clamp(areaWidth / columns, minCellWidth(), maxCellWidth());
      cellPixelWidth = size;
      board.contentWidth = cellPixelWidth * columns;
      // The visible width is cut to whole cells that fit: an area 170 wide with 20-pixel cells
      // shows 8 cells, or 160 pixels, even when 10 columns make the content 200 wide.
      board.width = Engine.min(board.contentWidth, (areaWidth / cellPixelWidth) * cellPixelWidth);
      board.position.x =
         baseX + Engine.max(((areaWidth - board.width) >> 1), ((areaWidth - board.contentWidth) >> 1));

      // Ten pixels of height are left out of the vertical fit.
      int available = areaHeight - 10;
      size = (short) Engine.clamp(available / rows, minCellHeight(), maxCellHeight());
      cellHeight = size;
      board.contentHeight = cellHeight * rows;
      board.height = Engine.min(board.contentHeight, (available / cellHeight) * cellHeight);
      // A quarter of the spare height goes above the board, so it sits nearer the top than the
      // middle.
      int spare = areaHeight - board.height;
      int offset = spare / 4;
      board.position.y = baseY + offset;
    } else {
      size = (short)(areaHeight / rows);
      size = (short) Engine.clamp(size, minCellHeight(), maxCellHeight());
      cellHeight = size;
      board.contentHeight = cellHeight * rows;
      board.position.y =
        baseY + Engine.max(0, ((areaHeight - board.contentHeight) >> 1));
      board.height = Engine.min(board.contentHeight, areaHeight);
      size = (short)(areaWidth / columns);
      size = (short) Engine.clamp(size, minCellWidth(), maxCellWidth());
      cellPixelWidth = size;
      board.contentWidth = cellPixelWidth * columns;
      board.width = Engine.min(board.contentWidth, areaWidth);
      // Centres the board horizontally on the 176-pixel-wide screen.
      board.position.x = (176 - board.width) >> 1;
    }
    // Cells are placed row-major so that index row * columns + col matches the indexing in updateGame,
    // placeMine and revealCell.
    int index = 0;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        cellGrid[index].position.x = col * cellPixelWidth + board.position.x;
        cellGrid[index].position.y = row * cellHeight + board.position.y;
        cellGrid[index].width = cellPixelWidth;
        cellGrid[index].height = cellHeight;
        index++;
      }
    }
    topBar.position.set(board.position.x, board.position.y);
    topBar.width = board.width;
    topBar.height = board.position.x;
    rightBar.position.x = board.position.x + board.width;
    rightBar.position.y = board.position.y;
    rightBar.width = board.position.y;
    rightBar.height = board.height;
    board.layout();
    Engine.redrawFlag = 2;
    Engine.setActions((byte)2, (byte)-1);
  }

  private void updateGame(int delta) {
    boolean pressed;
    int cell;
    if (Engine.isKeyPressed(5)) {
      Engine.redrawFlag = 1;
    } else if (Engine.findPressedKey() != -1) {
      savedCursorCol = cursorCol;
      savedCursorRow = cursorRow;
    }
    topBar.update(delta);
    rightBar.update(delta);
    switch (gamePhase) {
      case -1:
        if (engine.isFadeDone()) {
          gamePhase = 0;
          timerRunning = false;
        }
        break;
      // Unless the engine's flag G 3 is set, the help pages are shown first; otherwise play starts
      // at once.
      case 0:
        if (!engine.isHintShown(3)) {
          Engine.redrawFlag = 1;
          engine.setHintShown(3);
          gamePhase = 1;
          helpPage = 0;
          break;
        }
        gamePhase = 3;
        break;
      case 1:
        tutorialArrow.update(Engine.frameDelta);
        // The first press of key 5 turns to the second help page, and the second press starts
        // play.
        if (Engine.isKeyPressed(5)) {
          if (helpPage == 0) {
            helpPage = 1;
          } else {
            gamePhase = 3;
          }
        }
        break;
      // Puts the cursor back at the top-left and re-arms firstClick, then falls through to restart
      // the cursor animation and the timer sprite.
      case 3:
        turn = 0;
        cursorRow = 0;
        cursorCol = 0;
        savedCursorRow = 0;
        savedCursorCol = 0;
        firstClick = true;
        Engine.setActions((byte)2, (byte)-1);
         // fall through to case 4

      case 4:
        cursorBlink.reset();
        cursorBlink.rewind();
        roundTimer.reset();
        gamePhase = 5;
        break;
      case 5:
        timerRunning = true;
        roundTimer.update(delta);
        elapsedSeconds = roundTimer.getFilled() / 1000;
        // A held key cancels the single-press flag, so while a key is held the cursor repeats at
        // most once per 100 ms.
        pressed = Engine.isDirectionKey(Engine.findPressedKey());
        boolean held = Engine.isDirectionKey(Engine.findHighestSetBit());
        if (held) {
          pressed = false;
        }
        if (pressed || (held && (System.currentTimeMillis() - lastMoveTime) > 100L)) {
          lastMoveTime = System.currentTimeMillis();
          // Keys 7, 9, 13 and 15 appear in both the column and row tests, so each moves
          // diagonally; for example 7 moves left and up.
          if (Engine.isKeyPressed(3) || Engine.isKeyPressed(7)
                 || Engine.isKeyPressed(13)) {
            // Movement wraps: moving left from column 0 goes to column columns - 1.
            if (cursorCol > 0) {
              cursorCol--;
            } else {
              cursorCol = (byte)(columns - 1);
            }
            cursorShown = true;
            cursorBlink.reset();
            cursorBlink.rewind();
          } else if (Engine.isKeyPressed(4) || Engine.isKeyPressed(9)
                 || Engine.isKeyPressed(15)) {
            if (cursorCol < columns - 1) {
              cursorCol++;
            } else {
              cursorCol = 0;
            }
            cursorShown = true;
            cursorBlink.reset();
            cursorBlink.rewind();
          }
          if (Engine.isKeyPressed(1) || Engine.isKeyPressed(7)
                 || Engine.isKeyPressed(9)) {
            if (cursorRow > 0) {
              cursorRow--;
            } else {
              cursorRow = (byte)(rows - 1);
            }
            cursorShown = true;
            cursorBlink.reset();
            cursorBlink.rewind();
          } else if (Engine.isKeyPressed(2) || Engine.isKeyPressed(13)
                 || Engine.isKeyPressed(15)) {
            if (cursorRow < rows - 1) {
              cursorRow++;
            } else {
              cursorRow = 0;
            }
            cursorShown = true;
            cursorBlink.reset();
            cursorBlink.rewind();
          }
        }
        if (cursorShown) {
          cursorBlink.tick(delta, null);
          // keep the cursor cell inside the visible part of the board
          if (((cursorCol * cellPixelWidth) < (board.scroll.x + cellPixelWidth))
                 || ((cursorCol * cellPixelWidth)
                 >= ((board.scroll.x + board.width) - cellPixelWidth))) {
            // Recentres the view on the cursor: column 9 with 20-pixel cells in a 160-wide board
            // scrolls to 180 - 80 = 100.
            board.scrollTo(((cursorCol * cellPixelWidth)
                   - (board.width >> 1)), board.scroll.y);
          }
          if (((cursorRow * cellHeight) < (board.scroll.y + cellHeight))
                 || ((cursorRow * cellHeight)
                 >= ((board.scroll.y + board.height) - cellHeight))) {
            board.scrollTo(board.scroll.x, ((cursorRow * cellHeight)
                   - (board.height >> 1)));
          }
          if (board.isAtEdge()) {
            Engine.redrawFlag = 1;
          }
        }
        // The chosen action only sets action here; it runs in phase 7 on the next tick.
        if (Engine.isKeyPressed(5)) {
          action = 0;
          gamePhase = 7;
        } else if (Engine.isKeyPressed(16)) {
          action = 1;
          gamePhase = 7;
        } else if (Engine.isKeyPressed(17)) {
          action = 2;
          gamePhase = 7;
        } else if (Engine.isKeyPressed(17)) {
          action = 2;
          gamePhase = 7;
        }
        break;
      case 7:
        // gamePhase goes back to 5 first, so that revealCell can replace it with 10 when a mine is
        // hit.
        gamePhase = 5;
        cell = cursorRow * columns + cursorCol;
        if ((cell < 0) || (cell >= cellCount)) {
          break;
        }
        switch (action) {
          case 0:
            // Flagged and already revealed cells are never opened by a reveal.
            if ((cellGrid[cell].state != 4)
                   && (cellGrid[cell].state != 5)
                   && (cellGrid[cell].state != 1)) {
              revealCell(cell % columns, cell / columns);
              // gamePhase is 10 only when revealCell just opened a mine.
              if (gamePhase == 10) {
                engine.playSoundEffect(24);
              } else {
                engine.playSoundEffect(19);
              }
              // With no safe cells left, every unrevealed cell, which must be a mine, is flagged
              // as state 4 and the round is won.
              if (hiddenSafeCells == 0) {
                for (int i = 0; i < cellCount; i++) {
                  if (cellGrid[i].state != 1) {
                    cellGrid[i].state = 4;
                  }
                }
                gamePhase = 8;
              }
            }
            break;
          case 1:
            // A hidden or state-6 cell becomes flagged and lowers the counter; a flagged cell
            // becomes hidden and raises it again; revealed cells are left as they are.
            switch (cellGrid[cell].state) {
              case 0:
              case 6:
                minesLeft--;
                flagged = true;
                engine.playSoundEffect(32);
                cellGrid[cell].state = (byte)((turn == 0) ? 4 : 5);
                break;
              case 4:
              case 5:
                cellGrid[cell].state = 0;
                minesLeft++;
                break;
            }
            break;
          case 2:
            // State 6 toggles with hidden; turning a state-4 flag into 6 gives the flag's count
            // back to minesLeft.
            switch (cellGrid[cell].state) {
              case 0:
                flagged = true;
                cellGrid[cell].state = 6;
                engine.playSoundEffect(33);
                break;
              case 4:
                flagged = true;
                cellGrid[cell].state = 6;
                minesLeft++;
                engine.playSoundEffect(33);
                break;
              case 6:
                cellGrid[cell].state = 0;
                break;
            }
            break;
        }
        break;
      // Win path: finished and isVibrating are set, and the two decide the best-time record and
      // leaveGame later.
      case 8:
        finished = true;
        engine.playSound(11);
        resultText = Engine.getString(233);
        isVibrating = true;
        gamePhase = 11;
        break;
      case 10:
        engine.playSound(10);
        resultText = Engine.getString(162);
        isVibrating = false;
        gamePhase = 11;
        break;
      // Time is taken from the timer sprite in whole seconds; the best time is saved only on a
      // finished round with freePlay false, keeping the lower value, and a stored 0 counts as no
      // record yet, so a stored 95 and a new 80 store 80.
      case 11:
        timerRunning = false;
        finalTime = roundTimer.getFilled() / 1000;
        recordStats();
        String[] lines = new String[6];
        lines[0] = Engine.getString(190);
        lines[1] = resultText;
        lines[2] = Engine.getString(15);
        lines[3] = Engine.formatTime(finalTime);
        if (!freePlay && finished) {
          engine.roundBestTimes[3] = (short)((engine.roundBestTimes[3] == 0) ? finalTime
               : Engine.min(engine.roundBestTimes[3], finalTime));
          lines[4] = Engine.getString(177);
          lines[5] = Engine.formatTime(engine.roundBestTimes[3]);
        }
        engine.setupChoices(lines, null);
        gamePhase = 12;
        Engine.setActions((byte)2, (byte)-1);
        break;
      case 12:
        if (Engine.isPanelClosed()) {
          engine.fadeOut();
          gamePhase = 14;
        }
        break;
      case 13:
        roundTimer.update(delta);
        if (Engine.isKeyPressed(19) && roundTimer.isComplete()) {
          ((Entity) null).visible = false;
          board.visible = true;
          // The time limit is 10 s for difficulty 2, 15 s for difficulty 3 and 20 s otherwise.
          roundTimer.setMaximum((difficultyLevel == 2) ? 10000
                 : (difficultyLevel == 3) ? 15000 : 20000);
          roundTimer.reset();
          gamePhase = 5;
        }
        break;
      case 14:
        topBar.visible = false;
        rightBar.visible = false;
        if (engine.isFadeDone()) {
          // A win, or totalProgress of exactly 60 with freePlay false, finishes the level; any other
          // case shows a text screen and moves to phase 15.
          if (isVibrating || (!freePlay && (totalProgress == 60))) {
            leaveGame();
          } else {
            Engine.redrawFlag = 1;
            engine.setupOptions(Engine.getString(213),
                   engine.yesNoIds, 0);
            Engine.setActions((byte)0, (byte)-1);
            gamePhase = 15;
            confirmed = true;
          }
        }
        break;
      case 15:
        handleDialog();
        break;
    }
  }

  private void paintGame(Painter painter) {
    // Phase 15 paints only a filled background and the engine message.
    if (gamePhase == 15) {
      painter.setColor(2771578);
      painter.fillRect(0, 0, 176, 204);
      engine.drawOptions();
      return;
    }
    painter.pushClip(board.getX(0), board.getY(0), board.width, board.height);
    // Cells are drawn in scrolled board coordinates, only those that meet the clip, and the
    // translation is undone afterwards.
    painter.translate(-board.scroll.x, -board.scroll.y);
    for (int i = 0; i < cellCount; i++) {
      if (painter.intersectsClip(cellGrid[i].getX(0), cellGrid[i].getY(0),
             cellGrid[i].getX(0) + cellPixelWidth, cellGrid[i].getY(0) + cellHeight)) {
        cellGrid[i].paintCell(painter);
      }
    }
    painter.translate(board.scroll.x, board.scroll.y);
    painter.popClip();
    if (Engine.redrawFlag != 0) {
      if (topBar.visible) {
        topBar.paint(painter);
      }
      if (rightBar.visible) {
        rightBar.paint(painter);
      }
    }
    // Copies the colour channels from the style chosen by turn into cursorColor, which is used
    // for the cursor frame.
    Color color = (turn == 0) ? Gauge.gold : Gauge.crimson;
    cursorColor.red = color.red;
    cursorColor.green = color.green;
    cursorColor.blue = color.blue;
    switch (gamePhase) {
      case 1:
        Engine.clearScreen(0, 0, 176, 204, 0);
        Engine.menuSprite.setPalette(1);
        Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(6), 88, 8, 17);
        Engine.menuSprite.setPalette(0);
        Engine.menuSprite.lineSpacing = 2;
        if (helpPage == 0) {
          String text = Engine.getString(223);
          short[] lines = Engine.menuSprite.wrapText(text, 156, false);
          Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 88, 28, 0, -1, 17, -1);
        } else {
          String text = Engine.getString(224);
          short[] lines = Engine.menuSprite.wrapText(text, 156, false);
          Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 88, 28, 0, -1, 17, -1);
          // Places the tutorial arrow 20 pixels below the wrapped text, with lines[0] used as the line
          // count: 3 lines of height 10 and spacing 2 give 28 + 34 + 20 = 82.
          int arrowY = 28 + (lines[0] * Engine.menuSprite.getLineHeight() + (lines[0] - 1) * Engine.menuSprite.getLineSpacing()) + 20;
          tutorialArrow.offsetX = 88;
          tutorialArrow.offsetY = arrowY;
          tutorialArrow.draw();
        }
        engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
        break;
      case 5:
        // The cursor frame is drawn only once its animation has stopped, with a border 1 to
        // cellPixelWidth / 20 pixels thick from Engine.max.
        if (cursorShown && !cursorBlink.isActive()) {
          int thickness = Engine.max(1, (cellPixelWidth / 20));
          painter.setRgbColor(cursorColor);
          painter.pushClip(board.position.x, board.position.y, board.width, board.height);
          Engine.drawFrame((board.position.x - board.scroll.x)
                 + (cursorCol * cellPixelWidth),
                 (board.position.y - board.scroll.y)
                 + (cursorRow * cellHeight), cellPixelWidth,
                 cellHeight, thickness, thickness, thickness, thickness);
          painter.popClip();
        }
        break;
      case 14:
        if (engine.isFadeDone()) {
          painter.setColor(0);
          painter.fillRect(0, 0, 176, 204);
        }
        break;
    }
    // During phase 12 the engine's result overlay is the last thing drawn and the HUD is skipped.
    if (gamePhase == 12) {
      engine.renderPanel(painter);
      return;
    }
    // The HUD shows the elapsed time on the left and the mines-left counter on the right.
    if (timerRunning) {
      Engine.textSprite.drawString(Engine.graphicsContext, new StringBuffer()
             .append(Engine.getString(14))
             .append(Engine.formatTime(elapsedSeconds)).toString(),
        15, 180, 20);
      Engine.textSprite.drawString(Engine.graphicsContext, new StringBuffer()
             .append(Engine.getString(13))
             .append(String.valueOf(minesLeft)).toString(), 161, 180, 24);
    }
  }

  /**
   * Lower bound for the cell width: the indicator frame width plus twice a border from
   * Engine.max(1, width / 20); a 40-pixel frame gives 40 + 2 * border.
   */
  private int minCellWidth() {
    int border = Engine.max(1, (indicatorSprite.getFrameWidth(0) / 20));
    return indicatorSprite.getFrameWidth(0) + (border << 1);
  }

  /**
   * Same as minCellWidth, but the margin is still drawn from the frame width while the base is the
   * frame height.
   */
  private int minCellHeight() {
    int border = Engine.max(1, (indicatorSprite.getFrameWidth(0) / 20));
    return indicatorSprite.getFrameHeight(0) + (border << 1);
  }

  /**
   * Upper bound for the cell width, two and a half frame widths: a 40-pixel frame gives 100.
   */
  private int maxCellWidth() {
    return (indicatorSprite.getFrameWidth(0) * 5) >> 1;
  }

  private int maxCellHeight() {
    return (indicatorSprite.getFrameHeight(0) * 5) >> 1;
  }

  /**
   * Redraws until it finds a cell that is not a mine, so at least one non-mine cell must remain or
   * the loop never ends.
   */
  private void placeMine() {
    int index = 0;
    do {
      index = Engine.randomInt(cellCount);
    } while (cellGrid[index].decoration > 8);
    int cx = index % columns;
    int cy = index / columns;
    // The mine is set to 9, and the 3x3 loop also bumps its own cell, so every mine ends above 8
    // however many mines are next to it.
    cellGrid[index].decoration = 9;
    for (int row = -1; row <= 1; row++) {
      for (int col = -1; col <= 1; col++) {
        if (((cx + col) >= 0) && ((cx + col) < columns)
               && ((cy + row) >= 0)
               && ((cy + row) < rows)) {
          cellGrid[index + col + row * columns].decoration++;
        }
      }
    }
  }

  private void dumpBoard() {
    for (int r = 0; r < rows; r++) {
      String line = "";
      for (int c = 0; c < columns; c++) {
        line = line + " " + cellGrid[r * columns + c].decoration;
      }
    }
  }

  private void revealCell(int cx, int cy) {
    int index = cy * columns + cx;
    // Already revealed cells stop the flood-fill recursion.
    if (cellGrid[index].state == 1) {
      return;
    }

    cellGrid[index].state = 1;
    if (cellGrid[index].decoration > 8) {
      // After the first reveal, opening a mine means a loss through phase 10.
      if (!firstClick) {
        gamePhase = 10;
        return;
      }
      // the first click never hits a mine: move it elsewhere and recount this cell
      placeMine();
      dumpBoard();
      int mineCol = index % columns;
      int mineRow = index / columns;
      // Recount: the cell restarts at 0 and gains one for each adjacent mine, while each adjacent
      // non-mine loses the one the moved mine had given it.
      cellGrid[index].decoration = 0;
      for (int row = -1; row <= 1; row++) {
        for (int col = -1; col <= 1; col++) {
          if (((row != 0) || (col != 0))
                 && ((mineCol + col) >= 0)
                 && ((mineCol + col) < columns)
                 && ((mineRow + row) >= 0)
                 && ((mineRow + row) < rows)) {
            int neighbour = index + col + row * columns;
            if (cellGrid[neighbour].decoration > 8) {
              cellGrid[index].decoration++;
            } else {
              cellGrid[neighbour].decoration--;
            }
          }
        }
      }
      hiddenSafeCells--;
      engine.playSoundEffect(19);
    } else {
      hiddenSafeCells--;
    }

    // A cell with no adjacent mines opens all eight neighbours recursively, skipping state-4
    // flags, so the recursion depth can reach the number of cells.
    if (cellGrid[index].decoration == 0) {
      Engine.redrawFlag = 1;
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          if (((cx + dx) >= 0)
                 && ((cx + dx) < columns)
                 && ((cy + dy) >= 0)
                 && ((cy + dy) < rows)
                 && ((dx != 0) || (dy != 0))) {
            if (cellGrid[(cy + dy) * columns + cx + dx].state != 4) {
              revealCell(cx + dx, cy + dy);
            }
          }
        }
      }
    }
    // firstClick is cleared only after the whole flood fill has run.
    firstClick = false;
  }

  private void restart() {
    showResult(false);
  }

  private void showResult(boolean animate) {
    gamePhase = 5;
    // With no selection the menu opens with index -1; otherwise the loop finds the selected item's
    // index, which ends at unitCount if the item is not found.
    if (levelScene.captured == null) {
      engine.setupUnits(levelScene.units, levelScene.unitCount, -1, animate);
    } else {
      int i;
      for (i = 0; i < levelScene.unitCount && levelScene.captured != levelScene.units[i]; i++) {}
      engine.setupUnits(levelScene.units, levelScene.unitCount, i, animate);
    }
    engine.playSoundEffect(17);
    // The sound request argument is 3 while animating and 1 otherwise.
    if (animating) {
      Engine.setActions((byte)2, (byte)3);
      return;
    }
    Engine.setActions((byte)2, (byte)1);
  }

}
