/**
 * Renders and drives a two-tier map: a horizontally scrolling world map of ten levels and, for the
 * chosen level, a map of four sub-levels joined by dotted paths, plus a quit dialog drawn over the
 * world map. tick reads keys and updates the shared static state (selected level, sub-level row,
 * camera target, exitReason), and drawState renders whichever view exitReason selects while easing
 * the camera toward its target. Because the map state is static, it is shared by every instance.
 * Input is ignored until the camera pan finishes and while the sub-map path animation runs. pause
 * and resume keep a nesting count so that only the last resume releases resources.
 */
public final class GameState extends Screen implements Drawable {
	
	private Panel panel;
	static SpriteSheet iconSheet;
	private byte mode;
	private TextBox titleBox;
	private boolean visible;
	private byte selection;
	private boolean locked;
	private TextBox[] bars;
	private boolean isResumed;
	private ListItem currentItem;
	private ListItem lastItem;
	public boolean needsRedraw;
	private String caption;
	private short[] layout;
	private static int counter = 0;
	private String message;
	private ListItem[] buttons;
	private static int pendingScreen = -1;
	private int scrollOffset;
	private short[] columnX;
	private short[] rowY;
	private TextBox[] cardSprites;
	private String bannerText;
	private Point anchorPoint;
	private Point[] cardPositions;
	private int frameCount;
	private byte[] flags;
	private int timer;
	private int duration;
	private int stepIndex;
	private String text;
	private long lastMoveTime;
	private short[] cellSizes;
	private boolean showStats;
	private byte subStep;
	private String hint;
	private Resources colorSet;
	private int[] offsets;
	private int[] coords;
	private int maxAttempts;
	private int attemptsUsed;
	private boolean waitingForInput;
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
	static int lastLevelId;
	private static int rowIndex;
	private static int maxSubLevel;
	public static int progress;
	private static boolean introShown;
	static boolean animating;
	private static byte cursorCol2;
	private static byte cursorRow2;
	static boolean exitRequested;
	/**
	 * Flat x,y pairs, one pair per world level, read at (level << 1) and (level << 1) + 1.
	 */
	private static int[] levelPositions;
	private static int[] subLevelPositions;
	/**
	 * One row per path; each row holds x,y pairs, and a pair whose y is 0 is skipped when drawn.
	 */
	private static int[][] pathPoints;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Selects the view: 0 is the world map, 1 is the sub-level map, and 2 is the world map with
	 * the quit dialog on top.
	 */
	static int exitReason;
	public static int maxLevel;
	private static TextBox fadeIn;
	private static TextBox fadeOut;
	/**
	 * Indexed by (level << 2) + row, four rows per level; element 0 picks the label and screen
	 * type, and element 1 is passed to setScreen.
	 */
	private static int[][] levelData;
	/**
	 * Four neighbour slots per level, matched to keys 3, 4, 1 and 2; -1 means no neighbour.
	 */
	private static byte[][] neighbors;
	/**
	 * Same four-slot layout as neighbors, but for sub-level rows at (level << 2) + row.
	 */
	private static byte[][] nextNodes;
	private boolean isNewRecord;
	private static String helpText;
	private static Game engine;
	public static int currentState;
	private static int pauseDepth;
	private boolean ready;
	

	private static void drawState(ClipPainter painter)
	{
		if (!initialized)
		{
			// Pans 10 pixels per frame toward cameraStartX, then snaps to it and marks the pan
			// done, which unblocks tick. For example, going from 0 to -35 takes three steps to
			// -30, and then it snaps.
			if (Math.abs(cameraStartX - cameraX) > 10)
			{
				if (cameraStartX > cameraX)
				{
					cameraX += 10;
				}
				else
				{
					cameraX -= 10;
				}
			}
			else
			{
				cameraX =  cameraStartX;
				initialized = true;
			}
		}

		if (exitReason == 0 || exitReason == 2)
		{
			// The vertical view has only two settings: the top of the map when the current level's
			// y is below 200, or the bottom edge (240 - mapHeight).
			cameraY = levelPositions[(lastLevelId << 1) + 1];

			if (cameraY < 200)
				cameraY = 0;
			else
				cameraY = 240 - mapHeight;

			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, 0, 320, 240);
			bgSprite.drawFrame(Game.graphics, 1, cameraX, cameraY, 0, 0, 0);

			for (int level = 0; level < 10; level++)
			{
				// The current level is skipped here because the ball sprite is drawn over it
				// below.
				if (level == lastLevelId)
					continue;

				// Levels up to maxLevel use frame 3 (reached) and later ones use frame 2 (locked).
				if (level <= maxLevel)
					bgSprite.drawFrame(Game.graphics, 3, (cameraX + levelPositions[level << 1]), (cameraY + levelPositions[(level << 1) + 1]), 0, 0, 0);
				else
					bgSprite.drawFrame(Game.graphics, 2, (cameraX + levelPositions[level << 1]), (cameraY + levelPositions[(level << 1) + 1]), 0, 0, 0);
			}

			confirmBox.setAnimation(lastLevelId, -1);
			confirmBox.x = cameraX;
			confirmBox.y = cameraY;
			confirmBox.draw();
			// The ball is offset 12 left and 21 up from the level point so that it sits on the
			// marker.
			ballX = cameraX + levelPositions[lastLevelId << 1] - 12;
			ballY = cameraY + levelPositions[(lastLevelId << 1) + 1] - 21;
			cancelBox.x = ballX;
			cancelBox.y = ballY;
			cancelBox.draw();
			Game.hudSprite.drawFrame(Game.graphics, 11, 0, 240, 0, 0, 0);
			fadeIn.position.x = 160;
			fadeIn.position.y = 230;
			fadeIn.setWidth(260);
			fadeIn.setText(Game.getText(23 + lastLevelId));
			fadeIn.draw(painter);
			
			// The dialog is drawn last so that it covers the map.
			if (exitReason == 2)
				engine.drawDialog();
		}
		else if (exitReason == 1)
		{
			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, 0, 320, 240);
			levelSprite.drawFrame(Game.graphics, 0, 0, 0, 0, 0, 0);

			// Any row above 4 falls back to row 0 before it is used as an index below.
			if (rowIndex > 4) {
			    rowIndex = 0;
			}

			for (int i = 0; i < 4; i++)
			{
				if (i <= maxSubLevel) {
				    ballSprite.drawFrame(Game.graphics, 1, subLevelPositions[i << 1], subLevelPositions[(i << 1) + 1], 0, 0, 0);
				} else {
					ballSprite.drawFrame(Game.graphics, 0, subLevelPositions[i << 1], subLevelPositions[(i << 1) + 1], 0, 0, 0);
                }
			}

			int endIndex = maxSubLevel;

			// On a level already passed, the path one beyond maxSubLevel is also drawn.
			if (lastLevelId < maxLevel)
				endIndex = maxSubLevel + 1;

			for (int path = 0; path <= endIndex; path++)
			{
				for (int point = 0; point < pathPoints[path].length / 2; point++)
				{
					if (pathPoints[path][point << 1] == 0 && pathPoints[path][(point << 1) + 1] == 0)
						continue;

					if (pathPoints[path][(point << 1) + 1] == 0)
						continue;

					ballSprite.drawFrame(Game.graphics, 2, pathPoints[path][point << 1], pathPoints[path][(point << 1) + 1], 0, 0, 0);
				}
			}

			if (animating)
			{
				// Each path point lasts 10 frames. For example, with cursorCol2 at 25, points 0 to
				// 2 are drawn and the ball stands on point 2.
				int trajectory = cursorCol2 / 10;

				for (int i = 0; i <= trajectory; i++)
					ballSprite.drawFrame(Game.graphics, 2, pathPoints[rowIndex][i << 1], pathPoints[rowIndex][(i << 1) + 1], 0, 0, 0);

				cancelBox.x = pathPoints[rowIndex][trajectory << 1] - 12;
				cancelBox.y = pathPoints[rowIndex][(trajectory << 1) + 1] - 42;
				cancelBox.draw();
				cursorCol2++;
				trajectory = cursorCol2 / 10;
				// The animation ends when the ball reaches point cursorRow2, and the soft keys
				// that tick disabled are then restored.
				if (trajectory == cursorRow2)
				{
					animating = false;
					Game.setSoftKeys((byte)0, (byte)1);
				}
				// The sound plays each time the counter crosses a multiple of 10, which is once
				// per new path point.
				if (cursorCol2 % 10 == 0)
					engine.playSound(31);
			}
			else
			{
				// At rest, the ball sits over the selected sub-level node, 11 left and 42 up from
				// it.
				cancelBox.x = subLevelPositions[rowIndex << 1] - 12 + 1;
				cancelBox.y = subLevelPositions[(rowIndex << 1) + 1] - 42;
				cancelBox.draw();
			}
			
			String labelText = Game.getText(156);
			
			// The label index is level * 4 + row; for example, level 2 row 3 reads levelData[11].
			// Types 0 to 4 map to texts 2 to 6, and any other type keeps text 156.
			switch (levelData[(lastLevelId << 2) + rowIndex][0])
			{
			case 0:
				labelText = Game.getText(2);
				break;
			case 1:
				labelText = Game.getText(3);
				break;
			case 2:
				labelText = Game.getText(4);
				break;
			case 3:
				labelText = Game.getText(5);
				break;
			case 4:
				labelText = Game.getText(6);
				break;
			}

			Game.hudSprite.drawFrame(Game.graphics, 11, 0, 240, 0, 0, 0); 
			fadeIn.position.x = 160;
			fadeIn.position.y = 230;
			fadeIn.setWidth(260);
			fadeIn.setText(Game.getText(23 + lastLevelId) + " - " + labelText);
			fadeIn.draw(painter);
		}
		
		// The intro overlay is drawn after everything else so that it stays on top.
		if (introShown)
			engine.drawOverlay(painter);
		
	}

	private void startSelectedLevel()
	{
		// Level 9 goes straight to showMap; other levels open the map for their sub-levels.
		if (lastLevelId < 9)
		{
			// After a new record, the view jumps to the newest level and its progress. The sub-map
			// animation runs only if a sub-level is already reached; otherwise the world map is
			// shown.
			if (isNewRecord)
			{
				rowIndex = progress;
				lastLevelId = maxLevel;
				
				if (rowIndex != 0)
				{
					animating = true;
					exitReason = 1;
					startTransition();
				}
				else
				{
					animating = true;
					exitReason = 0;

					if (currentState != 13)
						Game.playMusic(13);
				}

				// Cleared so that the jump to the newest level happens only once.
				isNewRecord = false;
			}
			else
			{
			    exitReason = 1;
			    startTransition();
			}
		}
		else {
		    showMap();
        }
	}

	private void showMap()
	{
		// When Game.isUnlocked is false, this switches to state 9 and records screen 2 as pending
		// instead of returning to the map.
		if(!Game.isUnlocked())
		{
			changeState(9, 2, (byte) 5);
			pendingScreen = 2;
		}
		else
		{
			exitReason = 0;
			startTransition();
		}
	}

	private void tick(int key)
	{
		// No input is taken while the camera is still panning, and the soft keys are hidden.
		if (!initialized)
		{
			Game.setSoftKeys((byte)-1, (byte)-1);
			return;
		}
		if (animating && exitReason == 1)
			return;

		// While the intro overlay is up, it takes all input until it reports that it is finished.
		if (introShown)
		{
			if (engine.overlayFinished())
				introShown = false;
			return;
		}
		
		if (fadeIn != null)
		{
			fadeIn.handleKey(key);
			fadeOut.handleKey(key);
		}

		if (exitReason == 0)
		{
			Game.setSoftKeys((byte)0, (byte)1);
			confirmBox.update(Game.deltaTime);
			cancelBox.update(Game.deltaTime);
			if (Game.debugMode)
			{
				if (Game.unlockAllPressed())
				{
					maxLevel = 9;
				}

				if (Game.unlockNextPressed())
				{
					if (maxLevel < 9)
					{
						// Debug unlock moves the selection to the newly opened level, with no
						// sub-levels reached.
						lastLevelId = ++maxLevel;
						progress = 0;
						rowIndex = 0;
						initialized = false;
						cameraStartX  = levelPositions[lastLevelId << 1] - 160;

						if (cameraStartX < 0)
							cameraStartX  = 0;
						if (cameraStartX  > 0)
							cameraStartX  = -cameraStartX;
						if (cameraStartX < (320 - mapWidth))
							cameraStartX  = (320 - mapWidth);
					}
				}
			}

			int nextLevel = lastLevelId;

			// Each direction key tries its own neighbour slot. If several keys are pressed in one
			// tick, the later check wins.
			if (Game.isKeyPressed(3) && hasNeighbor(0))
			{
				nextLevel = neighbors[lastLevelId][0];
				engine.playSound(21);
			}
			
			if (Game.isKeyPressed(4) && hasNeighbor(1))
			{
				nextLevel = neighbors[lastLevelId][1];
				engine.playSound(21);
			}
			
			if (Game.isKeyPressed(1) && hasNeighbor(2))
			{
				nextLevel = neighbors[lastLevelId][2];
				engine.playSound(21);
			}
			
            if (Game.isKeyPressed(2) && hasNeighbor(3))
            {
                nextLevel = neighbors[lastLevelId][3];
                engine.playSound(21);
            }
			
			if (nextLevel != lastLevelId)
			{
				lastLevelId = nextLevel;
				initialized = false;
				// Centres the level on the 320-wide screen and stores the result as a non-positive
				// offset clamped to the map width. For example, with level x = 500 and mapWidth =
				// 800, 340 becomes -340, which is within -480. With x = 100, -60 becomes 0.
				cameraStartX = levelPositions[lastLevelId << 1] - 160;
				
				if (cameraStartX < 0)
					cameraStartX = 0;

				if (cameraStartX  > 0)
					cameraStartX  = -cameraStartX;
				if (cameraStartX < (320 - mapWidth))
					cameraStartX  = (320 - mapWidth);
			}
			
			if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11))
			{
				engine.playSound(22);

				// Level 9 has only row 0, so it starts that screen directly instead of opening a
				// sub-map.
				if (lastLevelId == 9)
				{
					rowIndex = 0;
					setScreen((byte) levelData[(lastLevelId << 2) + rowIndex][0], false, (byte) levelData[(lastLevelId << 2) + rowIndex][1]);
				}
				else
				{
					exitReason = 1;
					engine.stopSounds();
					changeState(11, 3, (byte) 10);
					
					// On the newest level, only sub-levels up to progress are open, and the walk
					// animation plays only when progress is 0. On older levels, all four rows are
					// open and the selection starts at row 0.
					if (lastLevelId == maxLevel)
					{
						maxSubLevel = progress;
						rowIndex = progress;
						
						if (rowIndex == 0)
							animating = true;
						else
							animating = false;
					}
					else
					{
						animating = false;
						maxSubLevel = 3;
						rowIndex = 0;
					}
				}
			}

			// Key 19 opens the quit dialog; mode 2 then waits for its result.
			if (Game.isKeyPressed(19))
			{
				engine.showDialog(Game.getText(234), engine.dialogOptions);
				exitReason = 2;
			}
		}
		else if (exitReason == 1)
		{
			if (Game.debugMode)
			{
				// Debug advance opens one more sub-level, up to row 3.
				if (Game.unlockNextPressed() && progress < 3)
				{
					progress++;
					maxSubLevel++;
					rowIndex = progress;
				}
			}
			cancelBox.update(Game.deltaTime);
			// Input is blocked while the path animation runs; drawState ends the animation.
			if (animating)
			{
				Game.setSoftKeys((byte)-1, (byte)-1);
				return;
			}

			if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11))
			{
				engine.playSound(22);
				setScreen((byte) levelData[(lastLevelId << 2) + rowIndex][0], false, (byte) levelData[(lastLevelId << 2) + rowIndex][1]);
			}

			if (Game.isKeyPressed(19))
			{
				exitReason = 0;
				// The sub-map assets are set to null here, so they must be assigned again before
				// drawState renders mode 1.
				levelSprite = null;
				pathPoints = null;
				subLevelPositions = null;
				exitRequested = true;
				Game.playMusic(11);

				try {
					engine.stopSounds();
					engine.playSound(20);

					engine.stopTrack(2);
					Thread.sleep(50);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// A move succeeds only if the target node exists (is at least 0) and is already open
			// (at most maxSubLevel).
			if (Game.isKeyPressed(3) && nextNodes[(lastLevelId << 2) + rowIndex][0] >= 0 && nextNodes[(lastLevelId << 2) + rowIndex][0] <= maxSubLevel)
			{
				rowIndex = nextNodes[(lastLevelId << 2) + rowIndex][0];
				engine.playSound(21);
			}
			
			if (Game.isKeyPressed(4) && nextNodes[(lastLevelId << 2) + rowIndex][1] >= 0 && nextNodes[(lastLevelId << 2) + rowIndex][1] <= maxSubLevel)
			{
				rowIndex = nextNodes[(lastLevelId << 2) + rowIndex][1];
				engine.playSound(21);
			}
			
			if (Game.isKeyPressed(1) && nextNodes[(lastLevelId << 2) + rowIndex][2] >= 0 && nextNodes[(lastLevelId << 2) + rowIndex][2] <= maxSubLevel)
			{
				rowIndex = nextNodes[(lastLevelId << 2) + rowIndex][2];
				engine.playSound(21);
			}
			
			if (Game.isKeyPressed(2) && nextNodes[(lastLevelId << 2) + rowIndex][3] >= 0 && nextNodes[(lastLevelId << 2) + rowIndex][3] <= maxSubLevel)
			{
				rowIndex = nextNodes[(lastLevelId << 2) + rowIndex][3];
				engine.playSound(21);
			}
		}
		else if (exitReason == 2)
		{
			int menuResult;

			// A result of -1 means the dialog is still open. Result 0 leaves through state 4, and
			// any other result returns to the map.
			if ((menuResult = engine.getDialogResult()) != -1)
			{
				if (menuResult == 0)
				{
					engine.playSound(20);
					changeState(4, 2, (byte) 5);
				}
				else
					exitReason = 0;
			}
			else if (Game.isKeyPressed(19))
				exitReason = 0;
		}
	}

	/**
	 * A neighbour counts only if it exists (is not -1) and is already unlocked (at most maxLevel).
	 */
	private static boolean hasNeighbor(int index) {
		if (neighbors[lastLevelId][index] < (maxLevel + 1) && neighbors[lastLevelId][index] != -1)
		    return true;
		return false;
	}
	
	private static void exitGame()
	{
		// Resets key state and selection, and stops all sound before switching to screen 12.
		Keys.reset(helpText, 0);
		Game.selectedIndex = 0;
		engine.stopAll();
		Game.switchScreen(12, true, false);
	}

	public GameState()
	{
		super(true);
		new Resources(2771578);
		new Resources(8949239);
		new Resources(13159927);
		new Resources();
		bars = new TextBox[4];
		isResumed = false;
		needsRedraw = false;
		message = null;
		buttons = new ListItem[15];
		columnX = new short[6];
		rowY = new short[10];
		new Point();
		cardSprites = new TextBox[9];
		bannerText = "";
		anchorPoint = new Point();
		new Point();
		cardPositions = new Point[3];
		flags = new byte[2];
		text = "";
		lastMoveTime = 0;
		cellSizes = new short[2];
		showStats = false;
		subStep = (byte) 0;
		hint = "";
		colorSet = new Resources();
		offsets = new int[2];
		coords = new int[18];
		maxAttempts = 0;
		attemptsUsed = 0;
		waitingForInput = false;
		ready = false;
		// pauseDepth is static, so creating an instance resets the pause count shared with pause
		// and resume.
		pauseDepth = 0;
		engine = Game.getInstance();
	}

    /**
     * Calls nest, so each pause needs a matching resume.
     */
    public static void pause()
    {
        pauseDepth++;
    }

    public final void resume() {
        // Only the resume that brings the count to zero or below releases resources and refreshes.
        // For example, after two pauses, the first resume leaves the count at 1 and does nothing
        // else.
        if (--pauseDepth <= 0) {
            releaseResources();
            this.refresh();
        }
    }
}
