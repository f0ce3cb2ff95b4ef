/**
 * Renders and drives a two-tier map: a horizontally scrolling world map of ten levels and, for the
 * chosen level, a map of four sub-levels joined by dotted paths, plus a quit dialog drawn over the
 * world map. tick reads keys and updates the shared static state (selected level, sub-level row,
 * camera target, scrollPosition), and drawState renders whichever view scrollPosition selects while easing
 * the camera toward its target. Because the map state is static, it is shared by every instance.
 * Input is ignored until the camera pan finishes and while the sub-map path animation runs. pause
 * and resume keep a nesting count so that only the last resume releases resources.
 */
public final class GameState extends Screen implements Drawable {
	private static void drawState(Painter painter)
	{
		if (!backgroundLoaded)
		{
			// Pans 10 pixels per frame toward scrollX, then snaps to it and marks the pan
			// done, which unblocks tick. For example, going from 0 to -35 takes three steps to
			// -30, and then it snaps.
			if (Math.abs(scrollX - backgroundX) > 10)
			{
				if (scrollX > backgroundX)
				{
					backgroundX += 10;
				}
				else
				{
					backgroundX -= 10;
				}
			}
			else
			{
				backgroundX =  scrollX;
				backgroundLoaded = true;
			}
		}

		if (scrollPosition == 0 || scrollPosition == 2)
		{
			// The vertical view has only two settings: the top of the map when the current level's
			// y is below 200, or the bottom edge (240 - backgroundHeight).
			backgroundY = starX[(scrollPhase << 1) + 1];

			if (backgroundY < 200)
				backgroundY = 0;
			else
				backgroundY = 240 - backgroundHeight;

			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			backgroundSheet.paintFrame(Engine.graphicsContext, 1, backgroundX, backgroundY, 0, 0, 0);

			for (int level = 0; level < 10; level++)
			{
				// The current level is skipped here because the ball sprite is drawn over it
				// below.
				if (level == scrollPhase)
					continue;

				// Levels up to scrollDelta use frame 3 (reached) and later ones use frame 2 (locked).
				if (level <= scrollDelta)
					backgroundSheet.paintFrame(Engine.graphicsContext, 3, (backgroundX + starX[level << 1]), (backgroundY + starX[(level << 1) + 1]), 0, 0, 0);
				else
					backgroundSheet.paintFrame(Engine.graphicsContext, 2, (backgroundX + starX[level << 1]), (backgroundY + starX[(level << 1) + 1]), 0, 0, 0);
			}

			loadingCursor.play(scrollPhase, -1);
			loadingCursor.offsetX = backgroundX;
			loadingCursor.offsetY = backgroundY;
			loadingCursor.draw();
			// The ball is offset 12 left and 21 up from the level point so that it sits on the
			// marker.
			scrollY = backgroundX + starX[scrollPhase << 1] - 12;
			scrollOffset = backgroundY + starX[(scrollPhase << 1) + 1] - 21;
			spinnerCursor.offsetX = scrollY;
			spinnerCursor.offsetY = scrollOffset;
			spinnerCursor.draw();
			Engine.currentScene.smallSheet.paintFrame(Engine.graphicsContext, 11, 0, 240, 0, 0, 0);
			bannerBox.position.x = 160;
			bannerBox.position.y = 230;
			bannerBox.setWidth(260);
			bannerBox.setText(Engine.getString(23 + scrollPhase));
			bannerBox.paint(painter);
			
			// The dialog is drawn last so that it covers the map.
			if (scrollPosition == 2)
				engine.drawOptions();
		}
		else if (scrollPosition == 1)
		{
			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			frameSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);

			// Any row above 4 falls back to row 0 before it is used as an index below.
			if (cloudX > 4) {
			    cloudX = 0;
			}

			for (int i = 0; i < 4; i++)
			{
				if (i <= cloudY) {
				    badgeSheet.paintFrame(Engine.graphicsContext, 1, starY[i << 1], starY[(i << 1) + 1], 0, 0, 0);
				} else {
					badgeSheet.paintFrame(Engine.graphicsContext, 0, starY[i << 1], starY[(i << 1) + 1], 0, 0, 0);
                }
			}

			int endIndex = cloudY;

			// On a level already passed, the path one beyond cloudY is also drawn.
			if (scrollPhase < scrollDelta)
				endIndex = cloudY + 1;

			for (int path = 0; path <= endIndex; path++)
			{
				for (int point = 0; point < starColors[path].length / 2; point++)
				{
					if (starColors[path][point << 1] == 0 && starColors[path][(point << 1) + 1] == 0)
						continue;

					if (starColors[path][(point << 1) + 1] == 0)
						continue;

					badgeSheet.paintFrame(Engine.graphicsContext, 2, starColors[path][point << 1], starColors[path][(point << 1) + 1], 0, 0, 0);
				}
			}

			if (cloudsMoving)
			{
				// Each path point lasts 10 frames. For example, with fadeLevel at 25, points 0 to
				// 2 are drawn and the ball stands on point 2.
				int trajectory = fadeLevel / 10;

				for (int i = 0; i <= trajectory; i++)
					badgeSheet.paintFrame(Engine.graphicsContext, 2, starColors[cloudX][i << 1], starColors[cloudX][(i << 1) + 1], 0, 0, 0);

				spinnerCursor.offsetX = starColors[cloudX][trajectory << 1] - 12;
				spinnerCursor.offsetY = starColors[cloudX][(trajectory << 1) + 1] - 42;
				spinnerCursor.draw();
				fadeLevel++;
				trajectory = fadeLevel / 10;
				// The animation ends when the ball reaches point fadeStep, and the soft keys
				// that tick disabled are then restored.
				if (trajectory == fadeStep)
				{
					cloudsMoving = false;
					Engine.setActions((byte)0, (byte)1);
				}
				// The sound plays each time the counter crosses a multiple of 10, which is once
				// per new path point.
				if (fadeLevel % 10 == 0)
					engine.playSoundEffect(31);
			}
			else
			{
				// At rest, the ball sits over the selected sub-level node, 11 left and 42 up from
				// it.
				spinnerCursor.offsetX = starY[cloudX << 1] - 12 + 1;
				spinnerCursor.offsetY = starY[(cloudX << 1) + 1] - 42;
				spinnerCursor.draw();
			}
			
			String labelText = Engine.getString(156);
			
			// The label index is level * 4 + row; for example, level 2 row 3 reads mapTiles[11].
			// Types 0 to 4 map to texts 2 to 6, and any other type keeps text 156.
			switch (mapTiles[(scrollPhase << 2) + cloudX][0])
			{
			case 0:
				labelText = Engine.getString(2);
				break;
			case 1:
				labelText = Engine.getString(3);
				break;
			case 2:
				labelText = Engine.getString(4);
				break;
			case 3:
				labelText = Engine.getString(5);
				break;
			case 4:
				labelText = Engine.getString(6);
				break;
			}

			Engine.currentScene.smallSheet.paintFrame(Engine.graphicsContext, 11, 0, 240, 0, 0, 0); 
			bannerBox.position.x = 160;
			bannerBox.position.y = 230;
			bannerBox.setWidth(260);
			bannerBox.setText(Engine.getString(23 + scrollPhase) + " - " + labelText);
			bannerBox.paint(painter);
		}
		
		// The intro overlay is drawn after everything else so that it stays on top.
		if (cloudsEnabled)
			engine.renderPanel(painter);
		
	}

	private void startSelectedLevel()
	{
		// Level 9 goes straight to showMap; other levels open the map for their sub-levels.
		if (scrollPhase < 9)
		{
			// After a new record, the view jumps to the newest level and its progress. The sub-map
			// animation runs only if a sub-level is already reached; otherwise the world map is
			// shown.
			if (mapVisible)
			{
				cloudX = cloudOffset;
				scrollPhase = scrollDelta;
				
				if (cloudX != 0)
				{
					cloudsMoving = true;
					scrollPosition = 1;
					startTransition();
				}
				else
				{
					cloudsMoving = true;
					scrollPosition = 0;

					if (pendingLevel != 13)
						Engine.setScene(13);
				}

				// Cleared so that the jump to the newest level happens only once.
				mapVisible = false;
			}
			else
			{
			    scrollPosition = 1;
			    startTransition();
			}
		}
		else {
		    showMap();
        }
	}

	private void showMap()
	{
		// When Engine.isUnlocked is false, this switches to state 9 and records screen 2 as pending
		// instead of returning to the map.
		if(!Engine.isUnlocked())
		{
			changeState(9, 2, (byte) 5);
			lastSelection = 2;
		}
		else
		{
			scrollPosition = 0;
			startTransition();
		}
	}

	private void tick(int key)
	{
		// No input is taken while the camera is still panning, and the soft keys are hidden.
		if (!backgroundLoaded)
		{
			Engine.setActions((byte)-1, (byte)-1);
			return;
		}
		if (cloudsMoving && scrollPosition == 1)
			return;

		// While the intro overlay is up, it takes all input until it reports that it is finished.
		if (cloudsEnabled)
		{
			if (engine.updateGameState())
				cloudsEnabled = false;
			return;
		}
		
		if (bannerBox != null)
		{
			bannerBox.update(key);
			creditsBox.update(key);
		}

		if (scrollPosition == 0)
		{
			Engine.setActions((byte)0, (byte)1);
			loadingCursor.update(Engine.frameDelta);
			spinnerCursor.update(Engine.frameDelta);
			if (Engine.debugEnabled)
			{
				if (Engine.cheatEntered())
				{
					scrollDelta = 9;
				}

				if (Engine.unlockNextPressed())
				{
					if (scrollDelta < 9)
					{
						// Debug unlock moves the selection to the newly opened level, with no
						// sub-levels reached.
						scrollPhase = ++scrollDelta;
						cloudOffset = 0;
						cloudX = 0;
						backgroundLoaded = false;
						scrollX  = starX[scrollPhase << 1] - 160;

						if (scrollX < 0)
							scrollX  = 0;
						if (scrollX  > 0)
							scrollX  = -scrollX;
						if (scrollX < (320 - backgroundWidth))
							scrollX  = (320 - backgroundWidth);
					}
				}
			}

			int nextLevel = scrollPhase;

			// Each direction key tries its own neighbour slot. If several keys are pressed in one
			// tick, the later check wins.
			if (Engine.isKeyPressed(3) && hasNeighbor(0))
			{
				nextLevel = mapLinks[scrollPhase][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && hasNeighbor(1))
			{
				nextLevel = mapLinks[scrollPhase][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && hasNeighbor(2))
			{
				nextLevel = mapLinks[scrollPhase][2];
				engine.playSoundEffect(21);
			}
			
            if (Engine.isKeyPressed(2) && hasNeighbor(3))
            {
                nextLevel = mapLinks[scrollPhase][3];
                engine.playSoundEffect(21);
            }
			
			if (nextLevel != scrollPhase)
			{
				scrollPhase = nextLevel;
				backgroundLoaded = false;
				// Centres the level on the 320-wide screen and stores the result as a non-positive
				// offset clamped to the map width. For example, with level x = 500 and backgroundWidth =
				// 800, 340 becomes -340, which is within -480. With x = 100, -60 becomes 0.
				scrollX = starX[scrollPhase << 1] - 160;
				
				if (scrollX < 0)
					scrollX = 0;

				if (scrollX  > 0)
					scrollX  = -scrollX;
				if (scrollX < (320 - backgroundWidth))
					scrollX  = (320 - backgroundWidth);
			}
			
			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);

				// Level 9 has only row 0, so it starts that screen directly instead of opening a
				// sub-map.
				if (scrollPhase == 9)
				{
					cloudX = 0;
					startGame((byte) mapTiles[(scrollPhase << 2) + cloudX][0], false, (byte) mapTiles[(scrollPhase << 2) + cloudX][1]);
				}
				else
				{
					scrollPosition = 1;
					engine.stopAllAudio();
					changeState(11, 3, (byte) 10);
					
					// On the newest level, only sub-levels up to progress are open, and the walk
					// animation plays only when progress is 0. On older levels, all four rows are
					// open and the selection starts at row 0.
					if (scrollPhase == scrollDelta)
					{
						cloudY = cloudOffset;
						cloudX = cloudOffset;
						
						if (cloudX == 0)
							cloudsMoving = true;
						else
							cloudsMoving = false;
					}
					else
					{
						cloudsMoving = false;
						cloudY = 3;
						cloudX = 0;
					}
				}
			}

			// Key 19 opens the quit dialog; mode 2 then waits for its result.
			if (Engine.isKeyPressed(19))
			{
				engine.setupOptionList(Engine.getString(234), engine.extraSoundIds);
				scrollPosition = 2;
			}
		}
		else if (scrollPosition == 1)
		{
			if (Engine.debugEnabled)
			{
				// Debug advance opens one more sub-level, up to row 3.
				if (Engine.unlockNextPressed() && cloudOffset < 3)
				{
					cloudOffset++;
					cloudY++;
					cloudX = cloudOffset;
				}
			}
			spinnerCursor.update(Engine.frameDelta);
			// Input is blocked while the path animation runs; drawState ends the animation.
			if (cloudsMoving)
			{
				Engine.setActions((byte)-1, (byte)-1);
				return;
			}

			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);
				startGame((byte) mapTiles[(scrollPhase << 2) + cloudX][0], false, (byte) mapTiles[(scrollPhase << 2) + cloudX][1]);
			}

			if (Engine.isKeyPressed(19))
			{
				scrollPosition = 0;
				// The sub-map assets are set to null here, so they must be assigned again before
				// drawState renders mode 1.
				frameSheet = null;
				starColors = null;
				starY = null;
				fadeDone = true;
				Engine.setScene(11);

				try {
					engine.stopAllAudio();
					engine.playSoundEffect(20);

					engine.playSound(2);
					Thread.sleep(50);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// A move succeeds only if the target node exists (is at least 0) and is already open
			// (at most cloudY).
			if (Engine.isKeyPressed(3) && mapDirections[(scrollPhase << 2) + cloudX][0] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][0] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && mapDirections[(scrollPhase << 2) + cloudX][1] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][1] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && mapDirections[(scrollPhase << 2) + cloudX][2] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][2] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][2];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(2) && mapDirections[(scrollPhase << 2) + cloudX][3] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][3] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][3];
				engine.playSoundEffect(21);
			}
		}
		else if (scrollPosition == 2)
		{
			int menuResult;

			// A result of -1 means the dialog is still open. Result 0 leaves through state 4, and
			// any other result returns to the map.
			if ((menuResult = engine.selectMenuItem()) != -1)
			{
				if (menuResult == 0)
				{
					engine.playSoundEffect(20);
					changeState(4, 2, (byte) 5);
				}
				else
					scrollPosition = 0;
			}
			else if (Engine.isKeyPressed(19))
				scrollPosition = 0;
		}
	}

	/**
	 * A neighbour counts only if it exists (is not -1) and is already unlocked (at most scrollDelta).
	 */
	private static boolean hasNeighbor(int index) {
		if (mapLinks[scrollPhase][index] < (scrollDelta + 1) && mapLinks[scrollPhase][index] != -1)
		    return true;
		return false;
	}
	
	private static void exitGame()
	{
		// Resets key state and selection, and stops all sound before switching to screen 12.
		Platform.request(mapLabel, 0);
		Engine.currentScene.selectedIndex = 0;
		engine.stopAllAudio();
		Engine.changeScene(12, true, false);
	}

	public GameState()
	{
		super(true);
		new Color(2771578);
		new Color(8949239);
		new Color(13159927);
		new Color();
		textBoxes = new Gauge[4];
		textVisible = false;
		returning = false;
		aboutText = null;
		optionItems = new MenuItem[15];
		boardCells = new short[6];
		boardMarks = new short[10];
		new Point();
		boardTexts = new Gauge[9];
		resultText = "";
		activePopup = new Point();
		new Point();
		popups = new Point[3];
		cardValues = new byte[2];
		questionText = "";
		startTime = 0;
		scoreLines = new short[2];
		newRecord = false;
		rankIndex = (byte) 0;
		playerName = "";
		nameAnimation = new Color();
		softKeyWidths = new int[2];
		unlockQueue = new int[18];
		unlockCount = 0;
		unlockShown = 0;
		slideIn = false;
		initialized = false;
		// loadProgress is static, so creating an instance resets the pause count shared with pause
		// and resume.
		loadProgress = 0;
		engine = Engine.getInstance();
	}

    /**
     * Calls nest, so each pause needs a matching resume.
     */
    public static void pause()
    {
        loadProgress++;
    }

    public final void resume() {
        // Only the resume that brings the count to zero or below releases resources and refreshes.
        // For example, after two pauses, the first resume leaves the count at 1 and does nothing
        // else.
        if (--loadProgress <= 0) {
            releaseResources();
            this.restart();
        }
    }
}
