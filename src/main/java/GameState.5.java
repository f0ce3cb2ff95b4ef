/**
 * Runs the loading of this screen and sets up its map. changeState stores a target state, a
 * loading kind and a step budget, then puts Game into state 10. Each call to runStateStep does one
 * step, chosen by dragEndX (and by difficulty for kind 1), and once dragEndX passes the budget
 * it switches Game to the stored state. The sprites, level entries and board data it loads stay in
 * fields that renderFrame2, initStage and loadTileData read later. renderFrame2 paints a
 * background, a border around the rectangle from updateLayout, and the console. initStage and
 * loadTileData place the camera and path points from point lists read out of sprites.
 */
public final class GameState extends Screen implements Drawable {
		/**
		 * Paints back to front: background or fill, cursor animation steps, the border, then the
		 * console, so the console always sits on top in state 6.
		 */
		private void renderFrame2(Painter g) {

		        // Falls back to the solid fill when arrowSheet is not loaded yet, and also in
		        // state 6 when difficulty is 1 or at least 5.
		        if (this.arrowSheet != null && (pendingLevel != 6 || difficulty < 5 && difficulty != 1)) {
		            this.arrowSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
		        } else {
		            g.setColor(0x1E446F);
		            g.fillRect(0, 0, 320, 240);
		        }


		        // Cursors are stepped only once popupSheet has been loaded. The fixed bound of 4
		        // needs cursors to hold at least four entries.
		        if (popupSheet != null) {
		            for (int i = 0; i < 4; i++) {

		                popupCursors[i].draw();
		            }
		        }

		        // The border uses boxLeft, boxRight, titleX and titleY, so updateLayout must
		        // have run through setSize or setBounds first.
		        if (this.slideOut && (difficulty == 1 || difficulty >= 5)) {
		            g.setColor(0x000000);
		            if (difficulty == 3) {
		                Engine.drawFrame(boxLeft, boxRight, titleX, titleY, 1, 1, 1, 1);
		            } else {
		                Engine.drawFrame(boxLeft, boxRight, titleX, titleY, 1, 1, 1, 1);
		            }
		        }

		        if (pendingLevel == 6) {
		            GameState.tooltipBox.paint(g);
		        }
		    }
		/**
		 * Derives the clip and inner area rectangles on the 320x240 screen from the four margins.
		 * Example: setSize(20, 10), a bar height of 12 and a font height of 14 give slideTimer =
		 * max(16, 14) + 5 = 21, titleX 300, titleY 214, boxLeft 10, boxRight 5, boxTop 309,
		 * boxBottom 218, and an area of 298x212 at (11, 6).
		 */
		private void updateLayout() {
	        // slideTimer must be computed before titleY, which subtracts it.
	        this.slideTimer = Engine.max(Engine.iconHeight + 4, Engine.menuSprite.getHeight()) + this.slideTargetX;
	        this.titleX = (short) (320 - this.slideTargetY - this.slideY);
	        this.titleY = (short) (240 - this.slideTimer - this.slideX);
	        this.boxLeft = this.slideTargetY;
	        this.boxTop = (short) (this.boxLeft + this.titleX - 1);
	        this.boxRight = this.slideX;
	        this.boxBottom = (short) (this.boxRight + this.titleY - 1);
	        // The area is inset by one pixel so contents drawn there do not cover the one-pixel
	        // border.
	        this.bodyX = (short) (this.boxLeft + 1);
	        this.bodyY = (short) (this.boxRight + 1);
	        this.footerX = (short) (this.titleX - 2);
	        this.footerY = (short) (this.titleY - 2);
	    }
		 /**
		  * Appends to the shared console that renderFrame2 paints in state 6. The console must
		  * already exist.
		  */
		 private static void logMessage(String msg) {
		        GameState.tooltipBox.setText(msg);
		    }
		/**
		 * Splits the first argument into left and right margins and the second into the top margin
		 * and the extra bottom gap. An odd pixel goes to the right margin or the bottom gap: 21
		 * becomes 10 and 11.
		 */
		private void setSize(int top, int bottom) {
	        this.slideTargetY = (short) (top >> 1);
	        this.slideY = (short) (top - this.slideTargetY);
	        this.slideX = (short) (bottom >> 1);
	        this.slideTargetX = (short) (bottom - this.slideX);
	        this.updateLayout();
		}
		/**
		 * Stores the arguments into the margin fields without splitting. Through updateLayout,
		 * left becomes boxLeft, top narrows the width from the right, right becomes boxRight, and
		 * bottom adds to slideTimer.
		 */
		private void setBounds(int left, int top, int right, int bottom) {
	        this.slideTargetY = (short) left;
	        this.slideY = (short) top;
	        this.slideX = (short) right;
	        this.slideTargetX = (short) bottom;
	        this.updateLayout();
		}
		/**
		 * One loading step per call. dragEndX selects the step and is then advanced, and a tick
		 * with no matching case just passes as a pause. When dragEndX exceeds dragEndY, Game
		 * moves to dragStartY.
		 */
		private void runStateStep() {
	        if (dragStartX == 0) {
	            // Startup loading: font, palette, common sprites, the start menu map, texts, and
	            // finally the game data and engine reset.
	            switch (dragEndX) {
	                case 0:
	                    // Each startup step opens and closes its own archive, so the steps do not
	                    // rely on one another's open archive.
	                    Engine.openResource("/2");
	                    Engine.menuSprite = Engine.createSprite(1, 7);
	                    short[] ts = (short[]) Engine.loadObject(2);
	                    Engine.menuSprite.setCharMap(ts);
	                    Engine.menuSprite.charGap = 3;
	                    Engine.menuSprite.setPalette(0);
	                    Engine.closeResource();
	                    SpriteFrame.allocCache(2, 50);
	                    Engine.menuSprite.prepare(2);
	                    Engine.openResource("/1");
	                    // Only entry 0 is kept as the color table; entries 1 and 2 are read but
	                    // not stored.
	                    Engine.colors = (int[]) Engine.loadObject(0);
	                    Engine.loadObject(1);
	                    Engine.loadObject(2);
	                    Engine.closeResource();
	                    break;
	                case 1:
	                    Engine.openResource("/19");
	                    Engine.iconSheet = Engine.createSprite(1, 5);
	                    Engine.uiSprite = Engine.createSprite(6, 8);
	                    Engine.initIconMap();
	                    this.smallSheet = Engine.createSprite(10, 12);
	                    Engine.closeResource();
	                    break;
	                case 2:
	                    Engine.openResource("/20");
	                    popupSheet = Engine.createSprite(5, 17);
	                    this.iconSheet = Engine.createSprite(1, 21);
	                    this.arrowSheet = Engine.createSprite(2, 22);
	                    this.buttonSheet = Engine.createSprite(3, 23);
	                    Engine.closeResource();
	                    break;
	                case 3:
	                    Engine.openResource("/18");
	                    achievementSheet = Engine.createSprite(4, 0);
	                    Engine.closeResource();
	                    break;
	                case 4:
	                    mapLabel = Engine.getString(206);
	                    lastMessage = Engine.getString(239);
	                    break;
	                case 5:
	                    Engine.initData();
	                    engine.fadeIn();
	                    break;
	            }
	            this.dragEndX++;
	        } else if (dragStartX == 1) {
	            // The label lets steps 6 and 7 of screenModes 5 to 14 leave the whole switch
	            // without advancing dragEndX.
	            loading:
	            switch (difficulty) {
	                case 0:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            boardSheet = Engine.createSprite(5, 4);
	                            Engine.closeResource();
	                            break;
	                        case 1:
	                            // Builds on boardSheet, so it needs step 0 to have run earlier.
	                            scoreCursor = new Sequencer(boardSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            break;
	                        case 2:
	                            keyCodes = new int[]{8, 23, 31};
	                            GameState.engine.loadSoundFlags(keyCodes);
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                case 1:
	                    switch (dragEndX) {
	                        case 0:
	                            // Archive "/19" stays open into step 1, which loads particleSheet from
	                            // it and closes it, so these two steps must run back to back.
	                            Engine.openResource("/19");
	                            digitSheet = Engine.createSprite(4, 14);
	                            break;
	                        case 1:
	                            particleSheet = Engine.createSprite(11, 25);
	                            scoreCursor = new Sequencer(particleSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                        case 3:
	                            String message = Engine.getString(3);
	                            tooltipBox.setText(message);
	                            pauseBox = new Gauge(0, 0);
	                            // keyRepeat must lie between 1 and the length of levelCounts and
	                            // levelDifficulty.
	                            elapsed = levelCounts[keyRepeat - 1];
	                            totalScore = elapsed;
	                            scoreSaved = false;
	                            stageIndex = levelIndex = levelDifficulty[keyRepeat - 1];
	                            break;
	                        case 4:
	                            // "\\q" is replaced before the lone backslash. The other order
	                            // would consume the backslash of "\\q" and leave a bare q.
	                            String str = "" + elapsed;
	                            String msg = Engine.replaceAll(Engine.getString(8), "\\q", str);
	                            msg = Engine.replaceAll(msg, "\\", Engine.getString(23 + stageIndex));
	                            GameState.engine.setupText(msg, true, 10);
	                            GameState.engine.waitForMessage();
	                            this.selectedIndex = -1;
	                            // Step 3 set both levels equal, so this raises levelIndex to
	                            // stageIndex + 1, and the entry ids come from the next level's
	                            // board.
	                            if (levelIndex >= stageIndex) {
	                                levelIndex++;
	                            }
	                            this.stage = LevelScene.create(levelIndex, (byte) 3);
	                            break;
	                        case 5:
	                            this.stage.loadResources();
	                            // Archive "/15" stays open until step 6 reads entry 10 and closes
	                            // it.
	                            Engine.openResource("/15");
	                            break;
	                        case 6:
	                            byte[] data = Engine.readEntry(10);
	                            Engine.closeResource();
	                            int offset = 0;
	                            // skip the records of the preceding levels
	                            for (int i = levelIndex; i > 0; i--) {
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
	                            // The x ids are passed to shuffle before any are taken.
	                            shuffle(rarr, x);
	                            this.particles = new Unit[elapsed];
	                            // Ids are taken from the end of rarr, and once they run out the
	                            // previous entry's id (rarr[0]) is repeated. Example: rarr {4, 7} with
	                            // elapsed 3 gives 7, 4, 4. When x is 0 and elapsed is
	                            // positive, rarr[0] does not exist at the first entry, so at least one id is
	                            // needed.
	                            for (int k = 0; k < elapsed; k++) {
	                                if (x > 0) {
	                                    particles[k] = this.stage.addItemUnit(rarr[x - 1]);
	                                    x--;
	                                } else {
	                                    particles[k] = this.stage.addItemUnit(rarr[0]);
	                                }
	                            }
	                            break;
	                        case 7:
	                            // The board of levelIndex is released before stageIndex's board
	                            // is opened in step 8, so the two are never loaded together.
	                            this.stage.unloadResources();
	                            this.stage = null;
	                            System.gc();
	                            break;
	                        case 8:
	                            this.stage = LevelScene.create(stageIndex, (byte) 3);
	                            this.stage.loadResources();
	                            break;
	                        case 9:
	                            // Spins inside one call until both loaders report true, unlike
	                            // screenModes 5 to 14, which spread loading over several calls.
	                            while (!this.stage.buildBackground()) {
	                            }
	                            while (!this.stage.placeItems()) {
	                            }
	                            break;
	                        case 10:
	                            // Disposes each existing item and drops it, then
	                            // zeroes unitCount so step 11 starts an empty list.
	                            for (int i = 0; i < this.stage.unitCount; i++) {
	                                this.stage.units[i].dispose();
	                                this.stage.units[i] = null;
	                            }
	                            this.stage.unitCount = 0;
	                            break;
	                        case 11:
	                            for (int i = 0; i < elapsed; i++) {
	                                // Entries built from levelIndex's board are added to
	                                // stageIndex's board with an empty name.
	                                this.stage.addNamedUnitFrom("", this.particles[i].sheet, this.particles[i].iconFrame);
	                            }
	                            break;
	                        case 12:
	                            while (!this.stage.placeDecorations()) {
	                            }
	                            while (!this.stage.initEffects()) {
	                            }
	                            break;
	                        // Steps 13 and 14 are pauses. dragEndY must be at least 15 for this
	                        // step to run before the state switch.
	                        case 15:
	                            this.stage.active = false;
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                case 2:
	                    switch (dragEndX) {
	                        case 0:
	                            // Opens archive "/19" and closes it again in the same step without
	                            // loading from it.
	                            Engine.openResource("/19");
	                            Engine.closeResource();
	                            break;
	                        case 1:
	                            Engine.openResource("/20");
	                            timerSheet = Engine.createSprite(6, 19);
	                            Engine.closeResource();
	                            break;
	                        case 2:
	                            keyCodes = new int[]{1};
	                            GameState.engine.loadSoundFlags(keyCodes);
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                case 3:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            targetSheet = Engine.createSprite(3, 2);
	                            scoreCursor = new Sequencer(targetSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                // Archive "/19" opened in step 0 is closed in step 1.
	                case 4:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            nameSheet = Engine.createSprite(2, 3);
	                            scoreCursor = new Sequencer(nameSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            break;
	                        case 1:
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.dragEndX++;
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
	                    // title is text 18 + difficulty, and the message range pair is fixed per
	                    // mode: mode 7 gives title 25 and messages 40 to 41.
	                    int errmsg2 = -1;
	                    int errmsg1 = -1;
	                    switch (difficulty) {
	                        case 5:
	                            messageText = Engine.getString(23);
	                            errmsg2 = 35;
	                            errmsg1 = 37;
	                            break;
	                        case 6:
	                            messageText = Engine.getString(24);
	                            errmsg2 = 38;
	                            errmsg1 = 39;
	                            break;
	                        case 7:
	                            messageText = Engine.getString(25);
	                            errmsg2 = 40;
	                            errmsg1 = 41;
	                            break;
	                        case 8:
	                            messageText = Engine.getString(26);
	                            errmsg2 = 42;
	                            errmsg1 = 43;
	                            break;
	                        case 9:
	                            messageText = Engine.getString(27);
	                            errmsg2 = 44;
	                            errmsg1 = 45;
	                            break;
	                        case 10:
	                            messageText = Engine.getString(28);
	                            errmsg2 = 46;
	                            errmsg1 = 47;
	                            break;
	                        case 11:
	                            messageText = Engine.getString(29);
	                            errmsg2 = 48;
	                            errmsg1 = 50;
	                            break;
	                        case 12:
	                            messageText = Engine.getString(30);
	                            errmsg2 = 51;
	                            errmsg1 = 53;
	                            break;
	                        case 13:
	                            messageText = Engine.getString(31);
	                            errmsg2 = 54;
	                            errmsg1 = 56;
	                            break;
	                        case 14:
	                            messageText = Engine.getString(32);
	                            errmsg2 = 57;
	                            errmsg1 = 58;
	                            break;
	                    }
	                    // The per-mode texts above are set again on every call, before the step
	                    // for the current dragEndX runs.
	                    switch (this.dragEndX) {
	                        case 0:
	                            if (this.nameIndex == 9) {
	                                Engine.openResource("/19");
	                                digitSheet = Engine.createSprite(4, 14);
	                                Engine.closeResource();
	                            }
	                            break;
	                        case 1:
	                            engine.setupStrings(errmsg2, errmsg1, true, 10);
	                            break;
	                        case 2:
	                            this.stage = LevelScene.create(this.nameIndex, this.keyRepeat);
	                            System.gc();
	                            break;
	                        case 3:
	                            this.stage.loadResources();
	                            break;
	                        case 4:
	                            // The return values of buildBackground and placeItems are not checked
	                            // here, so each is called exactly once.
	                            this.stage.buildBackground();
	                            break;
	                        case 5:
	                            this.stage.placeItems();
	                            break;
	                        case 6:
	                            // not ready yet: retry this step on the next call
	                            if (!this.stage.placeDecorations()) {
	                                break loading;
	                            }
	                            break;
	                        case 7:
	                            // Retried like step 6 until initEffects reports true.
	                            if (!this.stage.initEffects()) {
	                                break loading;
	                            }
	                            break;
	                        case 8:

	                            // Runs only after entities and events have loaded; the two text
	                            // boxes are attached to the finished board.
	                            messageBox = new Gauge(2, true, (byte) 0, (byte) 12);
	                            titleBox = new Gauge(2, false, (byte) 0);
	                            this.stage.add(messageBox);
	                            this.stage.add(titleBox);
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;

	            }
	        } else if (dragStartX == 2) {
	            // Reloads the shared sprites only if they are missing, but step 3 replaces
	            // achievementSheet every time.
	            switch (dragEndX) {
	                case 1:
	                    if ((arrowSheet == null) || (buttonSheet == null)) {
	                        Engine.openResource("/20");
	                        arrowSheet = Engine.createSprite(2, 22);
	                        buttonSheet = Engine.createSprite(3, 23);
	                        Engine.closeResource();
	                    }
	                    if ((popupSheet == null)) {
	                        Engine.openResource("/20");
	                        popupSheet = Engine.createSprite(5, 17);
	                        Engine.closeResource();
	                    }
	                    break;
	                case 3:
	                    Engine.openResource("/18");
	                    achievementSheet = Engine.createSprite(4, 0);
	                    Engine.closeResource();
	                    break;

	            }
	            dragEndX++;
	        } else if (dragStartX == 3) {
	            // Steps 3 and 4 reload map sprites by scrollPosition: title maps for 0, the level's
	            // tile data for 1.
	            switch (dragEndX) {
	                case 3:
	                    if (scrollPosition == 0) {
	                        loadTitleMaps();
	                    }
	                    break;
	                case 4:
	                    if (scrollPosition == 1) {
	                        loadTileData();
	                    }
	                    break;
	            }

	            dragEndX++;
	        } else if (dragStartX == 4) {
	            // Reloads achievementSheet only if it is missing.
	            switch (dragEndX) {
	                case 2:
	                    if (achievementSheet == null) {
	                        Engine.openResource("/18");
	                        achievementSheet = Engine.createSprite(4, 0);
	                        Engine.closeResource();
	                    }
	                    break;
	            }
	            dragEndX++;
	        }

	        // Example: after changeState(11, 3, 10), the eleventh call leaves dragEndX at 11,
	        // which is greater than 10, and Game moves to state 11.
	        if (dragEndX > dragEndY) {
	            Engine.setScene(dragStartY);
	            // Returning to state 9 also calls engine.playSound(2).
	            if (dragStartY == 9) {
	                engine.playSound(2);
	            }
	        }
		}
		/**
		 * Arms the loading script and switches Game to state 10. runStateStep later returns Game
		 * to nextState after duration + 1 steps.
		 */
		private void changeState(int nextState, int nextKind, int duration) {
	        dragStartY = nextState;
	        dragStartX = nextKind;
	        dragEndY = duration;
	        Engine.setScene(10);
		}
		/**
		 * Runs the kind 3 script over steps 0 to 10, with work only at steps 3 and 4, then enters
		 * state 11.
		 */
		private void startTransition() {
	        changeState(11, 3, 10);
		}
	    /**
	     * backgroundSheet is loaded only once, while badgeSheet is replaced on every call. Both come from
	     * archive "/4".
	     */
	    private static void loadTitleMaps() {
	        Engine.openResource("/4");
	        if (backgroundSheet == null) {
	            backgroundSheet = Engine.createSprite(0, 24);
	        }
	        badgeSheet = Engine.createSprite(1, 24);
	        Engine.closeResource();
		}
	    /**
	     * With scrollPosition 0, builds the title map view: cursors, map size, camera position, fade
	     * boxes and an optional intro message, then sets initialized. Any other scrollPosition only
	     * reloads badgeSheet and rebuilds spinnerCursor on it.
	     */
	    private void initStage() {
	        releaseLayerCache();
	        if (scrollPosition == 0) {
	            if (backgroundSheet == null) {
	                loadTitleMaps();
	            }

	            // Both cursors are built on backgroundSheet, so loadTitleMaps must have succeeded before
	            // this point.
	            loadingCursor = new Sequencer(backgroundSheet, 0, 0);

	            spinnerCursor = new Sequencer(backgroundSheet, 0, 0);
	            spinnerCursor.play(10, -1);
	            if (backgroundSheet != null) {
	                // The map size comes from frame 1 of backgroundSheet and bounds the camera below.
	                backgroundWidth = backgroundSheet.getFrameWidth(1);
	                backgroundHeight = backgroundSheet.getFrameHeight(1);
	            }
	            scrollOffset = 0;
	            scrollY = 0;
	            // Runs once per set flag: scrollPhase jumps to scrollDelta and the flag is cleared.
	            if (firstShow) {
	                scrollPhase = scrollDelta;
	                firstShow = false;
	            }
	            Engine.menuSprite.setPalette(0);
	            Engine.setActions((byte) -1, (byte) -1);
	            starX = new int[20];
	            SpriteFrame sprite = backgroundSheet;
	            starX = sprite.getMarkers(8, null, 0, -1);


	            // Centres the level's x on the 320-wide screen, turns it into a non-positive
	            // offset, and clamps so the map's right edge is not passed. With backgroundWidth 640: x
	            // 100 gives 0, x 300 gives -140, and x 500 gives -340, clamped to -320.
	            backgroundX = starX[scrollPhase << 1] - 160;
	            if (backgroundX < 0) {
	                backgroundX = 0;
	            }
	            if (backgroundX > 0) {
	                backgroundX = -backgroundX;
	            }
	            if (backgroundX < 320 - backgroundWidth) {
	                backgroundX = 320 - backgroundWidth;
	            }
	            scrollX = backgroundX;
	            // The camera y only snaps to the top (y below 200 gives 0) or to the bottom (240 -
	            // backgroundHeight, so -160 for a map 400 high).
	            backgroundY = starX[(scrollPhase << 1) + 1];
	            if (backgroundY < 200) {
	                backgroundY = 0;
	            } else {
	                backgroundY = 240 - backgroundHeight;
	            }
	            if (bannerBox == null) {
	                bannerBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                bannerBox.startScroll();
	                creditsBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                creditsBox.startScroll();
	            }
	            // The intro message is shown only on a fresh run: no progress, no level reached,
	            // and no exit requested.
	            if (cloudOffset == 0 && scrollDelta == 0 && scrollPosition == 0 && !fadeDone) {
	                cloudsEnabled = true;
	                String result = Engine.getString(60);
	                engine.setupText(result, true, 10);
	            }
	            backgroundLoaded = true;
	            return;
	        }
	        // In this branch loadingCursor and the camera keep their previous values.
	        Engine.openResource("/4");
	        badgeSheet = Engine.createSprite(1, 24);
	        Engine.closeResource();
	        spinnerCursor = new Sequencer(badgeSheet, 0, 0);
	        spinnerCursor.play(0, -1);
	    }
	    /**
	     * Loads the tile sprite for scrollPhase and reads its point lists: set 0 into
	     * starY and sets 1 to 5 into the starColors rows.
	     */
	    private static void loadTileData() {
	        // mapTiles holds four rows per level, and the first value of the level's first row
	        // minus 5 picks both the archive and the sprite id (index + 27).
	        int index = mapTiles[scrollPhase << 2][0] - 5;
	        Engine.openResource(Engine.archiveName(index));
	        frameSheet = Engine.createSprite(0, index + 27);
	        Engine.closeResource();
	        starY = new int[8];
	        starColors = new int[5][20];
	        starY = frameSheet.getMarkers(1, starY, 0, 0);
	        for (int i = 0; i < 5; i++) {
	            starColors[i] = frameSheet.getMarkers(1, starColors[i], 0, i + 1);
	        }
	        // Finds the first non-positive slot in row cloudX. Since slots hold x,y pairs, i / 2
	        // is the number of points stored before it. Example: {30, 40, 50, 60, 0, ...} stops at
	        // i = 4, so fadeStep = 2. If all 20 slots are positive, fadeStep keeps its old
	        // value.
	        if (cloudsMoving) {
	            for (int i = 0; i < 20; i++) {
	                if (starColors[cloudX][i] > 0) {
	                    continue;
	                }
	                fadeStep = (byte) (i / 2);
	                break;
	            }
	            fadeLevel = 0;
	        }
		}

}
