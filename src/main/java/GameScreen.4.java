/**
 * Runs one round of a mine-clearing grid game. initGame sizes the grid from per-difficulty tables
 * and seeds the mines, layoutBoard fits the cells into the available area, and updateGame advances
 * the phase2 state machine on each tick, from the intro through cursor play to the results. Cells
 * are Sprites held in a flat row-major array: neighbors holds the adjacent-mine count, with any
 * value above 8 marking a mine, and state holds 1 for revealed and 4, 5 or 6 for the player's
 * marks. bulletCount counts safe cells still hidden, and when it reaches zero the round is won.
 * paintGame reads the same fields to draw the board, the cursor and the timer overlay.
 */
public final class GameScreen extends ScreenBase implements Tickable {

  private GameState state;

  static Font bitmapB;

  private byte phase;

  private Sprite cells;

  private boolean dirty;

  private byte    difficulty;

  private Font canvas;

  public Font bannerSprite;

  public Font arrowSprite;

  private Button buttonExit;

  private Button buttonSound;

  /**
   * State of the updateGame machine: -1 waits for the engine, 1 shows help pages, 3 and 4 start
   * play, 5 is cursor play, 7 applies an action, 8 and 10 are win and loss, 11 to 15 handle
   * results.
   */
  public int phase2;

  private Button backKey;

  private Button backItem;

  private static int  animTick2 = 0;

  private int selectedIndex;

  private static int  currentRound = -1;

  private static int  focusIndex = -1;

  private short[] cellFlags;

  private short   gameSpeed;

  private Point   bestMoves;

  /**
   * Indexed by difficulty3 - 1 in initGame to give the column count.
   */
  private static byte[]  speedTable;

  /**
   * Indexed by difficulty3 - 1 to give the row count.
   */
  private static byte[]  gravityTable;

  /**
   * Indexed by difficulty3 - 1 to give the number of mines.
   */
  private static byte[]  jumpTable;

  private ScreenBase  board;

  private long lastMoveTime;

  private Sprite[]    cellGrid;

  /**
   * Total cell count, columns * rows, and the length of cellGrid.
   */
  private short   enemyCount;

  private byte    mineTotal;

  /**
   * Safe cells not yet revealed: starts at enemyCount - mineTotal and drops by one per revealed
   * cell.
   */
  private short   bulletCount;

  private short[] bulletX;

  private Sprite  shipSprite;

  /**
   * True until the first reveal completes, so revealCell can move a mine away from the first cell
   * opened.
   */
  private boolean firstClick;

  /**
   * Action chosen in phase 5 and applied in phase 7: 0 reveals, 1 toggles the flag states 4/5, 2
   * toggles state 6.
   */
  private byte    mode;

  private boolean flagged;

  private int elapsedSeconds;

  /**
   * Mines-left counter shown in the HUD; starts at mineTotal and drops when a cell is flagged.
   */
  public static int   coinCount;

  private boolean timerRunning;

  private Arrow   progressBar;

  private byte    menuIndex;

  private Font indicatorSprite;

  private String  message;

  private Canvas      boardStyle;

  public boolean animating;

  private static int bestTime;

  private boolean cheated;

  private byte difficulty3;

  private boolean finished;

  private byte columns;

  private byte rows;

  private short   cellPixelWidth;

  private short   cellHeight;

  private Animation   banner;

  private Animation   cursor;

  private Sprite      coinSprite;

  /**
   * Zero selects flag state 4 and the normal board style, nonzero selects state 5 and the alert
   * style; phase 3 resets it to zero.
   */
  private byte animDelay;

  private byte cursorCol;

  private byte cursorRow;

  private byte keyCount;

  private byte doorState;

  private boolean cursorMoved;

  private Sprite      leftPanel;

  private Sprite      overlaySprite;

  public  GameView gameCanvas;

  private static int  bonusTotal;

  private boolean confirmed;

  private static Sprite   gameMenu;

  private short baseX;

  private short baseY;

  private short areaWidth;

  private short areaHeight;

  private static boolean  isVibrating;

  private static Game gameEngine;

  /**
   * Performs count swaps between positions drawn from Game.nextInt(count), skipping draws where
   * both positions coincide; count must not exceed data.length.
   */
  private static void shuffle(byte[] data, int count) {
    for (int i = 0; i < count; i++) {
      int j = Game.nextInt(count);
      int k = Game.nextInt(count);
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
    setScreenState(false, false, 0, 0);
    String t1 = Game.getString(6);
    gameMenu.setText(t1);
    coinSprite = new Sprite(0, 0);
    shipSprite = new Sprite(0, 0);
    shipSprite.setTimeLimit(0);
    shipSprite.reset();
    // difficulty3 is 1-based, so difficulty 1 reads entry 0 of each table.
    columns = speedTable[difficulty3 - 1];
    rows = gravityTable[difficulty3 - 1];
    // For example, 8 columns and 8 rows give 64 cells, and with 10 mines bulletCount becomes 54.
    enemyCount = (short)(columns * rows);
    mineTotal = jumpTable[difficulty3 - 1];
    coinCount = mineTotal;
    bulletCount = (short)(enemyCount - mineTotal);
    // Both entries get half the mine count plus one, so 10 mines give 6.
    bulletX[0] = bulletX[1] = (short)((mineTotal >> 1) + 1);
    gameEngine.reset();
    // Starting at -1 makes updateGame wait for gameEngine.isDone before showing the intro.
    phase2 = -1;
    cursorMoved = true;
    mode = 0;
    flagged = false;
    overlaySprite = null;
    leftPanel = null;

    new Point();
    board = new ScreenBase(false);
    attachBoard(board, -52);
    // cellGrid must exist before placeMine runs, because placeMine reads and bumps each cell's
    // neighbors.
    cellGrid = new Sprite[enemyCount];
    for (int i = 0; i < enemyCount; i++) {
      cellGrid[i] = new Sprite(6, indicatorSprite, Game.messages);
    }
    // Each call adds exactly one mine on a cell that is not yet a mine.
    for (int i = 0; i < mineTotal; i++) {
      placeMine();
    }
    dumpBoard();
    // The panels are created here but only sized and positioned by layoutBoard.
    leftPanel = new Sprite(2, true, (byte)0, (byte)12);
    overlaySprite = new Sprite(2, false, (byte)0);
    board.attach(leftPanel);
    board.attach(overlaySprite);
    gameMenu.attach(banner = new Animation(600, 200, true));
    cursor = new Animation(0, 500, true);
  }

  private void layoutBoard() {
    short aw2;
    // The taller-than-wide branch fits cells to the area width; the other branch fits them to the
    // area height first.
    if (areaHeight >= areaWidth) {
      // Cell width is the area width per column, bounded by getCellWidth and getBoardWidth through
      // Game.clamp.
      aw2 = (short) Game.clamp(areaWidth / columns, getCellWidth(), getBoardWidth());
      cellPixelWidth = aw2;
      board.contentWidth = cellPixelWidth * columns;
      // The visible width is cut to whole cells that fit: an area 170 wide with 20-pixel cells
      // shows 8 cells, or 160 pixels, even when 10 columns make the content 200 wide.
      board.width = Game.min(board.contentWidth, (areaWidth / cellPixelWidth) * cellPixelWidth);
      board.position.x =
         baseX + Game.randRange(((areaWidth - board.width) >> 1), ((areaWidth - board.contentWidth) >> 1));

      // Ten pixels of height are left out of the vertical fit.
      int temp3 = areaHeight - 10;
      aw2 = (short) Game.clamp(temp3 / rows, getCellHeight(), getBoardHeight());
      cellHeight = aw2;
      board.contentHeight = cellHeight * rows;
      board.height = Game.min(board.contentHeight, (temp3 / cellHeight) * cellHeight);
      // A quarter of the spare height goes above the board, so it sits nearer the top than the
      // middle.
      int temp2 = areaHeight - board.height;
      int temp1 = temp2 / 4;
      board.position.y = baseY + temp1;
    } else {
      aw2 = (short)(areaHeight / rows);
      aw2 = (short) Game.clamp((int)(aw2), getCellHeight(), getBoardHeight());
      cellHeight = aw2;
      board.contentHeight = cellHeight * rows;
      board.position.y =
        baseY + Game.randRange(0, ((areaHeight - board.contentHeight) >> 1));
      board.height = Game.min(board.contentHeight, areaHeight);
      aw2 = (short)(areaWidth / columns);
      aw2 = (short) Game.clamp((int)(aw2), getCellWidth(), getBoardWidth());
      cellPixelWidth = aw2;
      board.contentWidth = cellPixelWidth * columns;
      board.width = Game.min(board.contentWidth, areaWidth);
      // Centres the board horizontally on the 176-pixel-wide screen.
      board.position.x = (176 - board.width) >> 1;
    }
    // Cells are placed row-major so that index r * columns + c matches the indexing in updateGame,
    // placeMine and revealCell.
    int c = 0;
    for (int r1 = 0; r1 < rows; r1++) {
      for (int j = 0; j < columns; j++) {
        cellGrid[c].position.x = j * cellPixelWidth + board.position.x;
        cellGrid[c].position.y = r1 * cellHeight + board.position.y;
        cellGrid[c].width = cellPixelWidth;
        cellGrid[c].height = cellHeight;
        c++;
      }
    }
    leftPanel.position.set(board.position.x, board.position.y);
    leftPanel.width = board.width;
    leftPanel.height = board.position.x;
    overlaySprite.position.x = board.position.x + board.width;
    overlaySprite.position.y = board.position.y;
    overlaySprite.width = board.position.y;
    overlaySprite.height = board.height;
    board.layout();
    Game.redraw = 2;
    Game.requestSound((byte)2, (byte)-1);
  }

  private void updateGame(int ddt) {
    boolean flag2;
    int cell;
    if (Game.isKeyPressed(5)) {
      Game.redraw = 1;
    } else if (Game.getKey() != -1) {
      keyCount = cursorCol;
      doorState = cursorRow;
    }
    leftPanel.update(ddt);
    overlaySprite.update(ddt);
    switch (phase2) {
      case -1:
        if (gameEngine.isDone()) {
          phase2 = 0;
          timerRunning = false;
        }
        break;
      // Unless engine button 3 is pressed, the help pages are shown first; otherwise play starts
      // at once.
      case 0:
        if (!gameEngine.isPressed(3)) {
          Game.redraw = 1;
          gameEngine.play(3);
          phase2 = 1;
          menuIndex = 0;
          break;
        }
        phase2 = 3;
        break;
      case 1:
        progressBar.update(Game.scores);
        // The first press of key 5 turns to the second help page, and the second press starts
        // play.
        if (Game.isKeyPressed(5)) {
          if (menuIndex == 0) {
            menuIndex = 1;
          } else {
            phase2 = 3;
          }
        }
        break;
      // Puts the cursor back at the top-left and re-arms firstClick, then falls through to restart
      // the cursor animation and the timer sprite.
      case 3:
        animDelay = 0;
        cursorRow = 0;
        cursorCol = 0;
        doorState = 0;
        keyCount = 0;
        firstClick = true;
        Game.requestSound((byte)2, (byte)-1);
         // fall through to case 4

      case 4:
        cursor.reset();
        cursor.start();
        coinSprite.reset();
        phase2 = 5;
        break;
      case 5:
        timerRunning = true;
        coinSprite.update(ddt);
        elapsedSeconds = coinSprite.getTime() / 1000;
        // A held key cancels the single-press flag, so while a key is held the cursor repeats at
        // most once per 100 ms.
        flag2 = Game.isHeldKey(Game.getKey());
        boolean flag1 = Game.isHeldKey(Game.getHeldKey());
        if (flag1) {
          flag2 = false;
        }
        if (flag2 || (flag1 && (System.currentTimeMillis() - lastMoveTime) > 100L)) {
          lastMoveTime = System.currentTimeMillis();
          // Keys 7, 9, 13 and 15 appear in both the column and row tests, so each moves
          // diagonally; for example 7 moves left and up.
          if (Game.isKeyPressed(3) || Game.isKeyPressed(7)
                 || Game.isKeyPressed(13)) {
            // Movement wraps: moving left from column 0 goes to column columns - 1.
            if (cursorCol > 0) {
              cursorCol--;
            } else {
              cursorCol = (byte)(columns - 1);
            }
            cursorMoved = true;
            cursor.reset();
            cursor.start();
          } else if (Game.isKeyPressed(4) || Game.isKeyPressed(9)
                 || Game.isKeyPressed(15)) {
            if (cursorCol < columns - 1) {
              cursorCol++;
            } else {
              cursorCol = 0;
            }
            cursorMoved = true;
            cursor.reset();
            cursor.start();
          }
          if (Game.isKeyPressed(1) || Game.isKeyPressed(7)
                 || Game.isKeyPressed(9)) {
            if (cursorRow > 0) {
              cursorRow--;
            } else {
              cursorRow = (byte)(rows - 1);
            }
            cursorMoved = true;
            cursor.reset();
            cursor.start();
          } else if (Game.isKeyPressed(2) || Game.isKeyPressed(13)
                 || Game.isKeyPressed(15)) {
            if (cursorRow < rows - 1) {
              cursorRow++;
            } else {
              cursorRow = 0;
            }
            cursorMoved = true;
            cursor.reset();
            cursor.start();
          }
        }
        if (cursorMoved) {
          cursor.update(ddt, null);
          short w3 = cellPixelWidth;
          short h3 = cellHeight;
          // keep the cursor cell inside the visible part of the board
          if (((cursorCol * cellPixelWidth) < (board.scroll.x + w3))
                 || ((cursorCol * cellPixelWidth)
                 >= ((board.scroll.x + board.width) - w3))) {
            // Recentres the view on the cursor: column 9 with 20-pixel cells in a 160-wide board
            // scrolls to 180 - 80 = 100.
            board.scrollTo(((cursorCol * cellPixelWidth)
                   - (board.width >> 1)), board.scroll.y);
          }
          if (((cursorRow * cellHeight) < (board.scroll.y + h3))
                 || ((cursorRow * cellHeight)
                 >= ((board.scroll.y + board.height) - h3))) {
            board.scrollTo(board.scroll.x, ((cursorRow * cellHeight)
                   - (board.height >> 1)));
          }
          if (board.isAtEdge()) {
            Game.redraw = 1;
          }
        }
        // The chosen action only sets mode here; it runs in phase 7 on the next tick.
        if (Game.isKeyPressed(5)) {
          mode = 0;
          phase2 = 7;
        } else if (Game.isKeyPressed(16)) {
          mode = 1;
          phase2 = 7;
        } else if (Game.isKeyPressed(17)) {
          mode = 2;
          phase2 = 7;
        } else if (Game.isKeyPressed(17)) {
          mode = 2;
          phase2 = 7;
        }
        break;
      case 7:
        // phase2 goes back to 5 first, so that revealCell can replace it with 10 when a mine is
        // hit.
        phase2 = 5;
        cell = cursorRow * columns + cursorCol;
        if ((cell < 0) || (cell >= enemyCount)) {
          break;
        }
        switch (mode) {
          case 0:
            // Flagged and already revealed cells are never opened by a reveal.
            if ((cellGrid[cell].state != 4)
                   && (cellGrid[cell].state != 5)
                   && (cellGrid[cell].state != 1)) {
              revealCell(cell % columns, cell / columns);
              // phase2 is 10 only when revealCell just opened a mine.
              if (phase2 == 10) {
                gameEngine.playSound(24);
              } else {
                gameEngine.playSound(19);
              }
              // With no safe cells left, every unrevealed cell, which must be a mine, is flagged
              // as state 4 and the round is won.
              if (bulletCount == 0) {
                for (int i = 0; i < enemyCount; i++) {
                  if (cellGrid[i].state != 1) {
                    cellGrid[i].state = 4;
                  }
                }
                phase2 = 8;
              }
            }
            break;
          case 1:
            // A hidden or state-6 cell becomes flagged and lowers the counter; a flagged cell
            // becomes hidden and raises it again; revealed cells are left as they are.
            switch (cellGrid[cell].state) {
              case 0:
              case 6:
                coinCount--;
                flagged = true;
                gameEngine.playSound(32);
                cellGrid[cell].state = (byte)((animDelay == 0) ? 4 : 5);
                break;
              case 4:
              case 5:
                cellGrid[cell].state = 0;
                coinCount++;
                break;
            }
            break;
          case 2:
            // State 6 toggles with hidden; turning a state-4 flag into 6 gives the flag's count
            // back to coinCount.
            switch (cellGrid[cell].state) {
              case 0:
                flagged = true;
                cellGrid[cell].state = 6;
                gameEngine.playSound(33);
                break;
              case 4:
                flagged = true;
                cellGrid[cell].state = 6;
                coinCount++;
                gameEngine.playSound(33);
                break;
              case 6:
                cellGrid[cell].state = 0;
                break;
            }
            break;
        }
        break;
      // Win path: finished and isVibrating are set, and the two decide the best-time record and
      // finishLevel later.
      case 8:
        finished = true;
        gameEngine.showMessage(11);
        message = Game.getString(233);
        isVibrating = true;
        phase2 = 11;
        break;
      case 10:
        gameEngine.showMessage(10);
        message = Game.getString(162);
        isVibrating = false;
        phase2 = 11;
        break;
      // Time is taken from the timer sprite in whole seconds; the best time is saved only on a
      // finished round with cheated false, keeping the lower value, and a stored 0 counts as no
      // record yet, so a stored 95 and a new 80 store 80.
      case 11:
        timerRunning = false;
        bestTime = coinSprite.getTime() / 1000;
        showResults();
        String[] t2 = new String[6];
        t2[0] = Game.getString(190);
        t2[1] = message;
        t2[2] = Game.getString(15);
        t2[3] = Game.formatTime(bestTime);
        if (!cheated && finished) {
          gameEngine.bestScores[3] = (short)((gameEngine.bestScores[3] == 0) ? bestTime
               : Game.min(gameEngine.bestScores[3], bestTime));
          t2[4] = Game.getString(177);
          t2[5] = Game.formatTime(gameEngine.bestScores[3]);
        }
        gameEngine.showResult(t2, null);
        phase2 = 12;
        Game.requestSound((byte)2, (byte)-1);
        break;
      case 12:
        if (gameEngine.isResultDone()) {
          gameEngine.dismiss();
          phase2 = 14;
        }
        break;
      case 13:
        coinSprite.update(ddt);
        if (Game.isKeyPressed(19) && coinSprite.isReady()) {
          ((Widget) null).visible = false;
          board.visible = true;
          // The time limit is 10 s for difficulty 2, 15 s for difficulty 3 and 20 s otherwise.
          coinSprite.setTimeLimit((difficulty3 == 2) ? 10000
                 : (difficulty3 == 3) ? 15000 : 20000);
          coinSprite.reset();
          phase2 = 5;
        }
        break;
      case 14:
        leftPanel.visible = false;
        overlaySprite.visible = false;
        if (gameEngine.isDone()) {
          // A win, or bonusTotal of exactly 60 with cheated false, finishes the level; any other
          // case shows a text screen and moves to phase 15.
          if (isVibrating || (!cheated && (bonusTotal == 60))) {
            finishLevel();
          } else {
            Game.redraw = 1;
            gameEngine.showText(Game.getString(213),
                   gameEngine.messageIndex, 0);
            Game.requestSound((byte)0, (byte)-1);
            phase2 = 15;
            confirmed = true;
          }
        }
        break;
      case 15:
        updateOutcome();
        break;
    }
  }

  private void paintGame(Painter g) {
    // Phase 15 paints only a filled background and the engine message.
    if (phase2 == 15) {
      g.setColor(2771578);
      g.fillRect(0, 0, 176, 204);
      gameEngine.paintMessage();
      return;
    }
    g.drawRegion(board.getX(0), board.getY(0), board.width, board.height);
    // Cells are drawn in scrolled board coordinates, only those that meet the clip, and the
    // translation is undone afterwards.
    g.translate(-board.scroll.x, -board.scroll.y);
    for (int i = 0; i < enemyCount; i++) {
      if (g.intersects(cellGrid[i].getX(0), cellGrid[i].getY(0),
             cellGrid[i].getX(0) + cellPixelWidth, cellGrid[i].getY(0) + cellHeight)) {
        cellGrid[i].draw(g);
      }
    }
    g.translate(board.scroll.x, board.scroll.y);
    g.clearClip();
    if (Game.redraw != 0) {
      if (leftPanel.visible) {
        leftPanel.paint(g);
      }
      if (overlaySprite.visible) {
        overlaySprite.paint(g);
      }
    }
    // Copies the colour channels from the style chosen by animDelay into boardStyle, which is used
    // for the cursor frame.
    Canvas c = (animDelay == 0) ? Sprite.normalStyle : Sprite.alertStyle;
    boardStyle.red = c.red;
    boardStyle.green = c.green;
    boardStyle.blue = c.blue;
    switch (phase2) {
      case 1:
        Game.fillArea(0, 0, 176, 204, 0);
        Game.gameFont.setStyle(1);
        Game.gameFont.drawText(Game.graphics, Game.getString(6), 88, 8, 17);
        Game.gameFont.setStyle(0);
        Game.gameFont.alignment = 2;
        if (menuIndex == 0) {
          String t1 = Game.getString(223);
          short[] l1 = Game.gameFont.wrap(t1, 156, false);
          Game.gameFont.drawLines(Game.graphics, t1, l1, 88, 28, 0, -1, 17, -1);
        } else {
          String t2 = Game.getString(224);
          short[] l3 = Game.gameFont.wrap(t2, 156, false);
          Game.gameFont.drawLines(Game.graphics, t2, l3, 88, 28, 0, -1, 17, -1);
          // Places the progress bar 20 pixels below the wrapped text, with l3[0] used as the line
          // count: 3 lines of height 10 and spacing 2 give 28 + 34 + 20 = 82.
          int yy = 28 + (l3[0] * Game.gameFont.height() + (l3[0] - 1) * Game.gameFont.spacing()) + 20;
          progressBar.x = 88;
          progressBar.y = yy;
          progressBar.draw();
        }
        gameEngine.drawLabel(Game.graphics, Game.getString(209), 90, 184, 3);
        break;
      case 5:
        // The cursor frame is drawn only once its animation has stopped, with a border 1 to
        // cellPixelWidth / 20 pixels thick from Game.randRange.
        if (cursorMoved && !cursor.isRunning()) {
          int bw = Game.randRange(1, (cellPixelWidth / 20));
          g.setStyle(boardStyle);
          g.drawRegion(board.position.x, board.position.y, board.width, board.height);
          Game.drawCell((board.position.x - board.scroll.x)
                 + (cursorCol * cellPixelWidth),
                 (board.position.y - board.scroll.y)
                 + (cursorRow * cellHeight), cellPixelWidth,
                 cellHeight, bw, bw, bw, bw);
          g.clearClip();
        }
        break;
      case 14:
        if (gameEngine.isDone()) {
          g.setColor(0);
          g.fillRect(0, 0, 176, 204);
        }
        break;
    }
    // During phase 12 the engine's result overlay is the last thing drawn and the HUD is skipped.
    if (phase2 == 12) {
      gameEngine.paint(g);
      return;
    }
    // The HUD shows the elapsed time on the left and the mines-left counter on the right.
    if (timerRunning) {
      Game.messages.drawText(Game.graphics, new StringBuffer()
             .append(Game.getString(14))
             .append(Game.formatTime(elapsedSeconds)).toString(),
        15, 180, 20);
      Game.messages.drawText(Game.graphics, new StringBuffer()
             .append(Game.getString(13))
             .append(String.valueOf(coinCount)).toString(), 161, 180, 24);
    }
  }

  /**
   * Lower bound for the cell width: the indicator frame width plus twice a margin r from
   * Game.randRange(1, width / 20); a 40-pixel frame gives 40 + 2r.
   */
  private int getCellWidth() {
    int r = Game.randRange(1, (indicatorSprite.getWidth(0) / 20));
    return indicatorSprite.getWidth(0) + (r << 1);
  }

  /**
   * Same as getCellWidth, but the margin is still drawn from the frame width while the base is the
   * frame height.
   */
  private int getCellHeight() {
    int r = Game.randRange(1, (indicatorSprite.getWidth(0) / 20));
    return indicatorSprite.getHeight(0) + (r << 1);
  }

  /**
   * Upper bound for the cell width, two and a half frame widths: a 40-pixel frame gives 100.
   */
  private int getBoardWidth() {
    return (indicatorSprite.getWidth(0) * 5) >> 1;
  }

  private int getBoardHeight() {
    return (indicatorSprite.getHeight(0) * 5) >> 1;
  }

  /**
   * Redraws until it finds a cell that is not a mine, so at least one non-mine cell must remain or
   * the loop never ends.
   */
  private void placeMine() {
    int guard = 0;
    do {
      guard = Game.nextInt(enemyCount);
    } while (cellGrid[guard].neighbors > 8);
    int cx = guard % columns;
    int cy = guard / columns;
    // The mine is set to 9, and the 3x3 loop also bumps its own cell, so every mine ends above 8
    // however many mines are next to it.
    cellGrid[guard].neighbors = 9;
    for (int row = -1; row <= 1; row++) {
      for (int col = -1; col <= 1; col++) {
        if (((cx + col) >= 0) && ((cx + col) < columns)
               && ((cy + row) >= 0)
               && ((cy + row) < rows)) {
          cellGrid[guard + col + row * columns].neighbors++;
        }
      }
    }
  }

  private void dumpBoard() {
    for (int r = 0; r < rows; r++) {
      String line = "";
      for (int c = 0; c < columns; c++) {
        line = line + " " + cellGrid[r * columns + c].neighbors;
      }
    }
  }

  private void revealCell(int cx, int cy) {
    int guard = cy * columns + cx;
    // Already revealed cells stop the flood-fill recursion.
    if (cellGrid[guard].state == 1) {
      return;
    }

    cellGrid[guard].state = 1;
    if (cellGrid[guard].neighbors > 8) {
      // After the first reveal, opening a mine means a loss through phase 10.
      if (!firstClick) {
        phase2 = 10;
        return;
      }
      // the first click never hits a mine: move it elsewhere and recount this cell
      placeMine();
      dumpBoard();
      int ci = guard % columns;
      int cj = guard / columns;
      // Recount: the cell restarts at 0 and gains one for each adjacent mine, while each adjacent
      // non-mine loses the one the moved mine had given it.
      cellGrid[guard].neighbors = 0;
      for (int row = -1; row <= 1; row++) {
        for (int col = -1; col <= 1; col++) {
          if (((row != 0) || (col != 0))
                 && ((ci + col) >= 0)
                 && ((ci + col) < columns)
                 && ((cj + row) >= 0)
                 && ((cj + row) < rows)) {
            int neighbor2 = guard + col + row * columns;
            if (cellGrid[neighbor2].neighbors > 8) {
              cellGrid[guard].neighbors++;
            } else {
              cellGrid[neighbor2].neighbors--;
            }
          }
        }
      }
      bulletCount--;
      gameEngine.playSound(19);
    } else {
      bulletCount--;
    }

    // A cell with no adjacent mines opens all eight neighbours recursively, skipping state-4
    // flags, so the recursion depth can reach the number of cells.
    if (cellGrid[guard].neighbors == 0) {
      Game.redraw = 1;
      for (int row2 = -1; row2 <= 1; row2++) {
        for (int col2 = -1; col2 <= 1; col2++) {
          if (((cx + col2) >= 0)
                 && ((cx + col2) < columns)
                 && ((cy + row2) >= 0)
                 && ((cy + row2) < rows)
                 && ((col2 != 0) || (row2 != 0))) {
            if (cellGrid[(cy + row2) * columns + cx + col2].state != 4) {
              revealCell(cx + col2, cy + row2);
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

  private void showResult(boolean flag) {
    phase2 = 5;
    // With no selection the menu opens with index -1; otherwise the loop finds the selected item's
    // index, which ends at itemCount if the item is not found.
    if (gameCanvas.selected == null) {
      gameEngine.showMenu(gameCanvas.items, gameCanvas.itemCount, -1, flag);
    } else {
      int i;
      for (i = 0; i < gameCanvas.itemCount && gameCanvas.selected != gameCanvas.items[i]; i++) {}
      gameEngine.showMenu(gameCanvas.items, gameCanvas.itemCount, i, flag);
    }
    gameEngine.playSound(17);
    // The sound request argument is 3 while animating and 1 otherwise.
    if (animating) {
      Game.requestSound((byte)2, (byte)3);
      return;
    }
    Game.requestSound((byte)2, (byte)1);
  }

}
