/*
 * Paints one of several full screens and frees that screen's resources when it is left. The static
 * pendingLevel picks the branch in both paint and releaseResources. Inside each screen a second
 * value picks the layout: subState, currentMenu, achievementState, difficulty, selectedIndex,
 * helpPage, optionIndex or lastSelection. The static fields are shared with other code that
 * reaches this screen through Engine.currentScene. Because releaseResources reads pendingLevel to
 * decide what to drop, it has to run while pendingLevel still names the screen being left. paint
 * draws into the shared Engine.graphicsContext and fonts, and it restores any font palette or line
 * spacing it changes so the next screen starts from the values it found.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Screen implements GameTables {
    /**
     * Draws the frame for pendingLevel. Every state except 6 paints the base screen first. State 6
     * paints the base screen last, after resetting its clip, so that layer ends up on top of the
     * board.
     */
    public final void paint(Painter renderer) {
        if (pendingLevel != 6) {
            super.paint(renderer);
        }

        slideOut = false;

        switch (pendingLevel) {
        // The loading screen fills a fixed 320x240 area, while state 1 fills the engine's reported
        // screen size.
        case 0:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, 320, 240);
            engine.drawOptions();
            return;
        case 1:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            // Phase 0 centres titleSheet frame 0 and wraps text 238 to 300 pixels below it. Phases
            // 1 and 2 show the background frame. Any other phase shows only the fill.
            switch (subState) {
            case 0: {
                titleSheet.paintFrame(Engine.graphicsContext, 0, 160, 120, 0, 0, 0);
                short[] lines = Engine.menuSprite.wrapText(Engine.getString(238), 300, false);
                Engine.menuSprite.drawPage(Engine.graphicsContext, Engine.getString(238), lines, 160, 194, 0, -1, 17, -1);
                break;
            }
            case 1:
            case 2:
                logoSheet.paintFrame(Engine.graphicsContext, 0, 160, 120, 0, 0, 0);
                break;
            default:
                break;
            }
            return;
        case 2:
            arrowSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
            // Frame 0 is drawn before getMarkers runs. Frame 1 is drawn after the button and HUD,
            // so it lies on top of them.
            arrowSheet.getMarkers(0, null, 0, -1);
            buttonSheet.paintFrame(Engine.graphicsContext, 6, 120, 260, 0, 0, 0);
            smallSheet.paintFrame(Engine.graphicsContext, 0, 2, 2, 0, 0, 0);
            arrowSheet.paintFrame(Engine.graphicsContext, 1, 160, 235, 0, 0, 0);
            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
            return;
        case 3:
            renderFrame2(renderer);
            // While the menu is not visible, the loading indicator takes its place.
            if (menu.visible) menu.paint(renderer); else engine.drawOptions();
            return;
        case 4:
            renderFrame2(renderer);
            // A nonzero currentMenu shows the title text instead of the panel, the buttons and the
            // scroll arrows.
            if (currentMenu != 0) {
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(189), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
            }

            if (menu.visible) {
                if (currentMenu == 0) {
                    headerSheet.paintFrame(Engine.graphicsContext, 0, 5, 1, 0, 0, 0);
                    buttonSheet.paintFrame(Engine.graphicsContext, 6, 30, 265, 0, 0, 0);
                    // Frame 5 is drawn under the menu and frame 4 at the same spot over it, so the
                    // menu is sandwiched between the two button frames.
                    buttonSheet.paintFrame(Engine.graphicsContext, 5, 225, 25, 0, 0, 0);
                }

                menu.paint(renderer);
                if (currentMenu == 0) {
                    buttonSheet.paintFrame(Engine.graphicsContext, 4, 225, 25, 0, 0, 0);
                    menu.paintArrows(renderer, menu.cursorPoint);
                }
            } else {
                engine.drawOptions();
            }
            return;

        case 5:
            renderFrame2(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, 26, 0, 0, 0);
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(97), 160, 15, 3);
            Engine.menuSprite.setPalette(0);
            // Only the difficulty-details page passes -1 as the first softkey.
            if (achievementState == 1) {
                Engine.setActions((byte) -1, (byte) 1);
            } else {
                Engine.setActions((byte) 0, (byte) 1);
            }

            switch (achievementState) {
            case 0:
                achievementMenu.paint(renderer);
                break;
            case 1: {
                selectedAchievement += engine.countInRange((byte) 0, selectedAchievement, GameTables.excludedIds);
                // The menu's selected index is what finally sets difficulty. That value then
                // offsets text ids 98 and 116 and is passed to isFlagA, slotToIcon and
                // drawAchievement.
                selectedAchievement = (byte) achievementMenu.getSelectedIndex();
                Engine.menuSprite.setPalette(1);
                String title = Engine.getString(98 + selectedAchievement);
                short[] titleLines = Engine.menuSprite.wrapText(title, 155, false);
                Engine.menuSprite.drawPage(Engine.graphicsContext, title, titleLines, 160, 33, 0, -1, 17, -1);
                Engine.menuSprite.setPalette(0);
                short titleLineCount = titleLines[0];
                // Height of the wrapped title plus a 5-pixel gap. For 2 lines with line height 12
                // and spacing 2 this gives 33 + (24 + 2 + 5) = 64.
                int yStart = 33 + (titleLineCount * Engine.menuSprite.getLineHeight() + (titleLineCount - 1) * Engine.menuSprite.getLineSpacing() + 5);
                // Without a stored score only the description is shown. With a score, the label,
                // the record line and the score block follow.
                if (!engine.isFlagA(selectedAchievement)) {
                    String description = Engine.getString(116 + selectedAchievement);
                    short[] vec = Engine.textSprite.wrapText(description, 155, false);
                    Engine.textSprite.drawPage(Engine.graphicsContext, description, vec, 160, yStart, 0, -1, 17, -1);
                    break;
                }
                // Takes back the 5-pixel gap so the record label sits closer to the title.
                yStart -= 5;
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(134), 80, yStart, 20);
                Engine.textSprite.setPalette(0);
                // Moves down by the small font's height minus one pixel.
                yStart += (Engine.textSprite.getHeight() + 5 - 6);
                // Label text 226 followed by the text for this difficulty's icon slot, wrapped to
                // 168 pixels from x 80.
                String record = "\\1" + Engine.getString(226) + "\\0" + Engine.getString(slotToIcon(selectedAchievement));
                short[] recordLines = Engine.textSprite.wrapText(record, 168, false);
                Engine.textSprite.drawPage(Engine.graphicsContext, record, recordLines, 80, yStart, 0, -1, 20, -1);
                short recordLineCount = recordLines[0];
                yStart += recordLineCount * Engine.textSprite.getLineHeight() + (recordLineCount - 1) * Engine.textSprite.getLineSpacing();
                int panelBottom = iconSheet.getFrameHeight(8) - 4;
                // The height given to drawAchievement is the panel's usable bottom minus the space
                // already used below y 41, minus 15. With frame height 180 and yStart 100 this is
                // 176 - 59 - 15 = 102.
                drawAchievement(yStart, panelBottom - (yStart - 41) - 15, selectedAchievement);
                break;
            }
            case 2:
                drawScoreRows();
                break;
            default:
                break;
            }
            return;
        case 6:
            // Until a transition is active the screen is blacked and clipped. In expanded view the
            // clip is the full view less a margin at top and bottom. Otherwise it is a band of
            // 2*viewMargin centred on (viewTop+viewHeight)>>1; for viewTop 20, viewHeight 200 and
            // margin 30 that band starts at 80 and is 60 pixels high.
            slideOut = false;
            if (!engine.isTransitionActive()) {
                renderer.setColor(0);
                renderer.fillRect(0, 0, 320, 240);
                if (Engine.expandedView) {
                    renderer.pushClip(0, Engine.viewTop + Engine.viewMargin, 320, Engine.viewHeight - 2 * Engine.viewMargin);
                } else {
                    renderer.pushClip(0, (Engine.viewTop + Engine.viewHeight >> 1) - Engine.viewMargin, 320, 2 * Engine.viewMargin);
                }
            }

            renderFrame2(renderer);
            switch (difficulty) {
            case 0: {
                // selectedIndex 12 shows only the loading screen in this mode.
                if (selectedIndex == 12) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                // grid lines of the 3x3 board
                renderer.setColor(15048727);
                // Two horizontal bars at boardMarks[3] and boardMarks[6] span playerScore, and two vertical bars
                // at boardCells[2] and boardCells[4] span opponentScore; boardCursor is the bar thickness.
                renderer.fillRect(boardCells[0], boardMarks[3], playerScore, boardCursor);
                renderer.fillRect(boardCells[0], boardMarks[6], playerScore, boardCursor);
                renderer.fillRect(boardCells[2], boardMarks[0], boardCursor, opponentScore);
                renderer.fillRect(boardCells[4], boardMarks[0], boardCursor, opponentScore);
                drawLayer(renderer, -6);
                int markTypeLen = boardSheet.getFrameHeight(1);
                // The bounce is nonzero only in windowStates 7, 9 and 11. For non-negative time,
                // elapsed<<6>>8 is elapsed/4; the sine result times the mark frame's height is
                // shifted right by 18 bits.
                int markRotationAngle = selectedIndex != 7 && selectedIndex != 9 && selectedIndex != 11 ? 0
                        : Engine.sin(statusBox.getFilled() << 6 >> 8) * markTypeLen >> 18;
                for (int column = 0; column < 3; ++column) {
                    for (int row = 0; row < 3; ++row) {
                        // Column 2, row 1 anchors at boardCells[5] and boardMarks[4] and reads lines[5].
                        // The anchor is reset here on every pass, which undoes the lift applied to
                        // kind-8 cells.
                        activePopup.set(boardCells[(column << 1) + 1], boardMarks[row * 3 + 1]);
                        int markFrame = -1;
                        int folderType = -1;
                        // Owner 0 uses mark frame 3 and folder frame 1; any other owner uses mark
                        // 0 and folder 2. Kind 1 draws only the mark. Kinds 8 and 16 always add
                        // the folder. Kind 2 adds the folder only once the clock passes 500 for
                        // owner 0 or 750 for owner 1; other owners never get it.
                        switch (lines[row * 3 + column].state) {
                        case 1:
                            markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            break;
                        case 2:
                        case 8:
                        case 16:
                            if (lines[row * 3 + column].state == 2
                                    && (lines[row * 3 + column].owner != 0 || statusBox.getFilled() <= 500)
                                    && (lines[row * 3 + column].owner != 1 || statusBox.getFilled() <= 750)) {
                                markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            } else {
                                folderType = lines[row * 3 + column].owner != 0 ? 2 : 1;
                                markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            }
                            break;
                        default:
                            break;
                        }

                        if (folderType != -1) {
                            boardSheet.paintFrame(Engine.graphicsContext, folderType, activePopup.x - 15, activePopup.y - 5, 0, 0, 0);
                        }

                        if (markFrame != -1) {
                            // Kind-8 marks are lifted by the size of the bounce, so they only ever
                            // move upward.
                            if (lines[row * 3 + column].state == 8) activePopup.y -= Engine.abs(markRotationAngle);
                            boardSheet.paintFrame(Engine.graphicsContext, markFrame, activePopup.x - 15, activePopup.y - 5, 0, 0, 0);
                        }

                        // The cursor frame is drawn 5 pixels higher than the marks, and only while
                        // pauseCount is 0.
                        if (pauseCount == 0 && row * 3 + column == lineCount) {
                            boardSheet.paintFrame(Engine.graphicsContext, 4, activePopup.x - 15, activePopup.y - 10, 0, 0, 0);
                        }
                    }
                }

                prepareFrameToPaint(renderer);
                // selectedIndex 10 shows the overlay in place of the stats. Otherwise the best-score
                // label and number are drawn at the same x with different anchor values.
                if (selectedIndex == 10) engine.renderPanel(renderer); else if (scoreSaved) {
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 161, 212, 24);
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(rankTimer), 161, 212, 20);
                }

                // The intro dims the whole screen, shows title 2 and the wrapped text 219, then
                // places the cursor marker 20 pixels under the last line. The break skips the
                // transition blackout below.
                if (selectedIndex == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(2), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(219);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 20);
                    scoreCursor.offsetX = 160;
                    scoreCursor.offsetY = yStart;
                    scoreCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                // While the transition plays out of selectedIndex 11, the board is covered in black.
                if (selectedIndex == 11 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 1: {
                // selectedIndex 16 replaces this layout with the loading screen.
                if (selectedIndex == 16) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                stage.paint(renderer);
                leftSoftBox.paint(renderer);
                rightSoftBox.paint(renderer);
                if (selectedIndex == 2) {
                    // tile the board area with the menu pattern
                    Graphics graphics = Engine.graphicsContext;
                    int left = stage.position.x;
                    int top = stage.position.y;
                    int width = stage.width;
                    int height = ((Entity) stage).height;
                    int markNumber = digitSheet.getFrameWidth(0);
                    int markTypeLen = digitSheet.getFrameHeight(0);
                    // The clip confines the tiles to the board rectangle; the loops step by the
                    // frame's width and height.
                    graphics.setClip(left, top, width, height);

                    for (int tileX = left; tileX < width; tileX += markNumber) {
                        for (int tileY = top; tileY < height; tileY += markTypeLen) {
                            digitSheet.paintFrame(graphics, 0, tileX, tileY, 0, 0, 0);
                        }
                    }
                }

                // windowStates 0 and 13 show the engine overlay. Every other selectedIndex shows the
                // total and elapsed seconds when scoreSaved is set.
                if (selectedIndex != 0 && selectedIndex != 13) {
                    if (scoreSaved) {
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(cardCount), 30, 223, 20);
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(217) + " " + String.valueOf(totalScore), 290, 223, 24);
                    }
                } else {
                    engine.renderPanel(renderer);
                }

                // Same intro pattern as mode 0, with title 3 and text 220, and the marker only 2
                // pixels below the text.
                if (selectedIndex == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(3), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(220);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 2;
                    scoreCursor.offsetX = 160;
                    scoreCursor.offsetY = yStart;
                    scoreCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (selectedIndex == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 2: {
                if (selectedIndex == 16) {
                    renderer.setColor(8949239);
                    renderer.fillRect(gridX, gridY, gridWidth, gridHeight);
                    Engine.graphicsContext.drawImage(snapshot, gridX, gridY, 0);
                }

                // nested bevelled frames around the board
                int shrinkingAmount = cellGapX >> 2;
                int cuttingAmount = cellGapY >> 2;
                int offsetReduced = gridX - cellGapX;
                int offsetReduced2 = gridY - cellGapY;
                int sizeReduced = gridWidth + (cellGapX << 1);
                int sizeReduced2 = gridHeight + (cellGapY << 1);
                renderer.setColor(4075849);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7500516);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(8949239);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(3230324);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                // selectedIndex 16 stops after the fourth ring and shows only the stats.
                if (selectedIndex == 16) {
                    if (scoreSaved) {
                        drawTime();
                    }
                    break;
                }

                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7568063);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, cellGapX, cellGapX, cellGapY, cellGapY);
                renderer.setColor(6186942);
                renderer.fillRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2);
                drawLayer(renderer, -21);
                drawLayer(renderer, -22);
                // Neighbour markers are hidden in windowStates 13 and 14 and while an audio effect
                // is still running.
                if (selectedIndex != 13 && selectedIndex != 14 && (effect == null || effect.isFinished())) {
                    renderer.setColor(0xFF00);
                    int xStart = leftLabels[hintTimer].position.x;
                    int yStart = leftLabels[hintTimer].position.y;
                    // Each marker is shown only where a neighbour exists. The one stored in
                    // dragCursor goes to the top edge, selectCursor to the bottom edge, focusCursor to
                    // the left edge and pointerCursor to the right edge. With 4 columns and 16 cards,
                    // index 3 gets no top marker and no right-edge marker.
                    if (hintTimer >= gridColumns) {
                        dragCursor.offsetX = xStart + cellWidth / 2;
                        dragCursor.offsetY = yStart;
                        dragCursor.draw();
                    }

                    if (hintTimer < pauseSelection - gridColumns) {
                        selectCursor.offsetX = xStart + cellWidth / 2;
                        selectCursor.offsetY = yStart + cellHeight;
                        selectCursor.draw();
                    }

                    if (hintTimer % gridColumns != 0) {
                        focusCursor.offsetX = xStart;
                        focusCursor.offsetY = yStart + cellHeight / 2;
                        focusCursor.draw();
                    }

                    if ((hintTimer + 1) % gridColumns != 0) {
                        pointerCursor.offsetX = xStart + cellWidth;
                        pointerCursor.offsetY = yStart + cellHeight / 2;
                        pointerCursor.draw();
                    }
                }

                if (selectedIndex == 13) engine.renderPanel(renderer); else if (scoreSaved) drawTime();
                if (selectedIndex == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(4), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(221);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 20;
                    Engine.graphicsContext.setColor(6186942);
                    // Fills a cell-coloured slot 2*cellWidth wide, centred on x 160, behind the
                    // sample card.
                    Engine.graphicsContext.fillRect(160 - cellWidth, yStart, cellWidth << 1, cellHeight);

                    hintBox.position.x = 160;
                    hintBox.position.y = yStart;
                    hintBox.paint(renderer);

                    pointerCursor.offsetX = hintBox.position.x;
                    // The marker is set at the card's x and half its height down.
                    pointerCursor.offsetY = hintBox.position.y + (((Entity) hintBox).height >> 1);
                    pointerCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (selectedIndex == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 3:
                paintGrid(renderer);
                break;
            case 4:
                paintGame(renderer);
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
                // Modes 5 to 14 share one layout; selectedIndex chooses only what lies over it.
                stage.paint(renderer);
                messageBox.paint(renderer);
                titleBox.paint(renderer);
                switch (selectedIndex) {
                case 1: {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(156), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(218);
                    // The line spacing is set before wrapping, so the measured lines match the
                    // drawing.
                    Engine.menuSprite.lineSpacing = 4;
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    Engine.menuSprite.lineSpacing = 4;
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                case 2:
                case 5:
                case 6:
                    engine.renderPanel(renderer);
                    break;
                case 4:
                    if (engine.isTransitionActive()) {
                        renderer.setColor(0);
                        renderer.fillRect(0, 0, 320, 240);
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            if (!engine.isTransitionActive()) {
                renderer.popClip();
            }

            super.paint(renderer);
            return;
        case 7: {
            renderFrame2(renderer);
            // A confirmation replaces the page; the break skips the title and the content.
            if (soundPrompted) {
                Engine.menuSprite.lineSpacing = 4;
                engine.renderPanel(renderer);
                Engine.menuSprite.lineSpacing = 4;
                break;
            }

            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, screenTitle, 160, 15, 3);
            Engine.menuSprite.setPalette(0);
            if (showingAbout) {
                // scrolling text inside the panel
                iconSheet.paintFrame(Engine.graphicsContext, 9, 160, 26, 0, 0, 0);
                Graphics graphics = Engine.graphicsContext;
                // Line spacing is saved here and restored after drawing, because menuSprite is
                // shared with every other screen.
                int savedSpacing = Engine.menuSprite.getLineSpacing();
                Engine.menuSprite.lineSpacing = 4;
                graphics.setClip(42, 41, 236, 170);
                int avgCharaterWidth = Engine.spriteWidth(Engine.menuSprite);
                if (textScroll < 170) {
                    int lastLine = textScroll / avgCharaterWidth;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 211 - textScroll, 0, lastLine + 1, 17, -1);
                } else {
                    int firstLine = (textScroll - 170) / avgCharaterWidth;
                    int pixelOffset = textScroll - 170 - avgCharaterWidth * firstLine;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 41 - pixelOffset, firstLine, visibleLines + 1, 17, -1);
                }
                Engine.menuSprite.lineSpacing = savedSpacing;
                break;
            }
            int savedSpacing = Engine.menuSprite.getLineSpacing();
            Engine.menuSprite.lineSpacing = 2;
            int baseLine = 0;
            int highLimit = 0;
            // The panel and page title appear only on content pages. The body space is frame 9's
            // height minus 8, less 26 and one font height; a frame of 190 and a font of 14 leave
            // 142.
            if (helpPage != 0) {
                iconSheet.paintFrame(Engine.graphicsContext, 9, 160, 26, 0, 0, 0);
                if (helpPage != 2) {
                    Engine.menuSprite.setPalette(1);
                    // Pages are stored as title/body text pairs. With helpScroll 40 and page 3, the
                    // title is text 46 and the body is text 47.
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(helpScroll + 2 * helpTopic), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                } else {
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(21), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                }
                highLimit = iconSheet.getFrameHeight(9) - 8;
                baseLine = highLimit - 10 - Engine.menuSprite.getHeight() - 16;
            }
            switch (helpPage) {
            case 0:
                // The page list is drawn alone and the method returns before the page counter.
                helpMenu.paint(renderer);
                return;
            case 1:
            case 3: {
                String pageText = Engine.getString(helpScroll + 2 * helpTopic + 1);
                aboutLines = Engine.menuSprite.wrapText(pageText, 236, false);
                short lineCount = aboutLines[0];
                int var21 = lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing();
                int var6;
                // Text that fits is centred in the free space. For baseLine 142 and text 100 high
                // it starts 21 pixels below the title area; taller text starts right under the
                // title.
                if (baseLine >= var21) {
                    var6 = 36 + Engine.menuSprite.getHeight() + (baseLine - var21 >> 1);
                } else {
                    var6 = 36 + Engine.menuSprite.getHeight();
                }
                Engine.menuSprite.drawPage(Engine.graphicsContext, pageText, aboutLines, 160, var6, 0, -1, 17, -1);
                break;
            }
            case 2: {
                // The picture comes from orderTable through slotList. It is centred with
                // (320-width)>>1, and the label from creditLines is placed half a font height under
                // it.
                byte frame = Engine.orderTable[Engine.slotList[helpTopic]];
                int frameHeight = achievementSheet.getFrameHeight(frame);
                int frameWidth = achievementSheet.getFrameWidth(frame);
                int imageY = 36 + Engine.menuSprite.getHeight() + (baseLine - frameHeight >> 1) - 12;
                achievementSheet.paintFrame(Engine.graphicsContext, frame, 320 - frameWidth >> 1, imageY, 0, 0, 0);
                String label = creditLines[helpTopic];
                int labelY = imageY + (frameHeight + (Engine.menuSprite.getHeight() >> 1));
                Engine.menuSprite.drawString(Engine.graphicsContext, label, 160, labelY, 17);
                break;
            }
            default:
                break;
            }

            // page counter with arrows on both sides
            String counter = "" + (helpTopic + 1) + "/" + helpLineCount;
            Engine.menuSprite.setPalette(1);
            // The counter sits 10 pixels below highLimit, with the two markers at x 140 and 180
            // around it, 2 pixels above its vertical middle.
            int highLimit2 = highLimit + 26 - 16;
            Engine.menuSprite.drawString(Engine.graphicsContext, counter, 160, highLimit2, 17);
            int var19 = highLimit2 + (Engine.menuSprite.getHeight() >> 1);
            var19 -= 2;
            leftArrow.offsetX = 140;
            leftArrow.offsetY = var19;
            leftArrow.draw();
            rightArrow.offsetX = 180;
            rightArrow.offsetY = var19;
            rightArrow.draw();
            Engine.menuSprite.setPalette(0);
            Engine.menuSprite.lineSpacing = savedSpacing;
            return;
        }
        case 8:
            renderFrame2(renderer);
            drawLayer(renderer, -10);
            // optionIndex 0 shows title 136 and the menu, phase 1 the loading indicator, and any
            // later phase the overlay.
            if (optionIndex == 0) {
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(136), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
                achievementMenu.paint(renderer);
            } else if (optionIndex == 1) {
                engine.drawOptions();
            } else {
                engine.renderPanel(renderer);
            }
            return;
        case 9:
            renderFrame2(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            // The panel's y follows contentY. For lastSelection 2, texts 212 and 214 follow
            // panelX, 11 pixels apart.
            if (lastSelection != 2) {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, contentY, 0, 0, 0);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(92), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
            } else {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, contentY, 0, 0, 0);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(212), 160, panelX - 6, 3);
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(214), 160, panelX + 5, 3);
                Engine.textSprite.setPalette(0);
            }

            refreshButtonLayout(cancelItem);
            // endingTypes 1 and 4 set softkeys (-1, 1), 2 sets (-1, 3) and the rest (0, 1). The
            // menu is painted only for the rest.
            if (lastSelection != 1 && lastSelection != 4) {
                if (lastSelection == 2) {
                    Engine.setActions((byte) -1, (byte) 3);
                } else {
                    Engine.setActions((byte) 0, (byte) 1);
                }
            } else {
                Engine.setActions((byte) -1, (byte) 1);
            }

            if (lastSelection != 1 && lastSelection != 2 && lastSelection != 4) achievementMenu.paint(renderer);
            return;
        case 10: {
            // progress bar, filled part drawn through a clip
            renderer.setColor(8949239);
            renderer.fillRect(0, 0, 320, 240);
            int cardWidthC = Engine.buttonSheet.getFrameWidth(0);
            int cardHeightC = Engine.buttonSheet.getFrameHeight(0);
            int cardXC = 320 - cardWidthC >> 1;
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 0, cardXC, 190, 0, 0, 0);
            // The filled width is dragEndX/dragEndY of the bar. A 200-pixel bar at 30 of 120
            // fills 50 pixels. The clip is then restored to the full screen for the panel.
            int cardWidthD = dragEndX * cardWidthC / dragEndY;
            Engine.graphicsContext.setClip(cardXC, 190, cardWidthD, cardHeightC);
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 1, cardXC, 190, 0, 0, 0);
            Engine.graphicsContext.setClip(0, 0, 320, 240);
            headerSheet.paintFrame(Engine.graphicsContext, 0, cardXC + 10, 135, 0, 0, 0);
            return;
        }
        case 11:
            drawState(renderer);
            return;
        case 12:
            Platform.draw(renderer.graphics);
            return;
        case 13:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            renderFrame2(renderer);
            // selectedIndex 0 shows the summary with a prompt. selectedIndex 2 shows the overlay and
            // footer. Other windowStates show only the background.
            switch (selectedIndex) {
            case 0:
                drawScoreRows();
                engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 230, 3);
                return;
            case 2:
                engine.renderPanel(renderer);
                engine.drawFooter(Engine.graphicsContext);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Frees what the screen in pendingLevel holds, so it must be called before pendingLevel
     * changes. The extra title and line arrays are dropped for every state.
     */
    private void releaseResources() {
        if (stageNames != null) {
            stageNames = null;
        }

        if (levelNames != null) {
            levelNames = null;
        }

        // States 0, 5, 8, 12 and any unlisted state free nothing beyond the extra arrays.
        switch (pendingLevel) {
        case 0:
        case 5:
        case 8:
        case 12:
        default:
            break;
        case 1:
            titleSheet = null;
            logoSheet = null;
            // State 1 drops its two sprites before resetting the screen.
            dispose();
            break;
        case 2:
            smallSheet = null;
            break;
        case 3:
            // State 3 also clears returning, which state 6 leaves untouched.
            returning = false;
            releaseGame();
            break;
        case 4:
            releaseLayerCache();
            engine.freeResources();
            dispose();
            buttonSheet = null;
            break;
        case 6:
            releaseGame();
            break;
        case 7:
            aboutText = null;
            aboutLines = null;
            creditLines = null;
            // Drops the help-page texts and line tables, then reloads the text table from "/21" at
            // index 0.
            Engine.loadStringResource("/21", 0);
            break;
        case 9:
            levelNames = null;
            stageNames = null;
            break;
        case 11:
            engine.freeResources();
            backgroundSheet = null;
            frameSheet = null;
            loadingCursor = null;
            spinnerCursor = null;
            badgeSheet = null;
            // Asks the VM to collect after several sprites are dropped at once; System.gc is only
            // a request.
            System.gc();
            break;
        case 13:
            achievementSheet = null;
            engine.freeResources();
            break;
        }
    }

    /**
     * Only resets the screen; pendingLevel and the loaded resources stay as they are.
     */
    public final void restart() {
        dispose();
    }
}
