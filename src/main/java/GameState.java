/*
 * Runs one timed round on a card board as a per-tick state machine, and draws the statistics and
 * grade panels shown around it. update2 is called with the elapsed delta and moves selectedIndex
 * through waiting, hint, timed play, turn change, result and prompt states. Those states share the
 * timer, the board, a per-side match count in flags and a per-side finishing time in offsets.
 * initLayout builds the statistics menu and resets the scroll state; refreshButtonLayout then
 * draws one mode's, one level's or the scrolling overall summary, stacking rows with drawLabelLine
 * and drawNumberLine, which return the height they used. Static fields such as lastSelection,
 * scrollSpeed and blinkCounter decide what is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen implements GameTables {

// region drawScoreRows

    private void drawScoreRows() {

        // Draws only while unlockShown is a valid index below unlockCount; the entry of coords at
        // that index serves both as a text offset (+98) and as an icon slot.
        if (unlockCount > 0 && unlockShown < unlockCount) {
            int gradeIndex = unlockQueue[unlockShown];
            // The panel is frame 8 drawn at x 160, y 22; that 22 is reused below when the height
            // left for the item is worked out.
            iconSheet.drawFrame(Engine.graphicsContext, 8, 160, 22, 0, 0, 0);
            String idx = Engine.getString(225);
            Engine.menuSprite.setPalette(1);
            short[] metrics = Engine.menuSprite.wrapText(idx, 168, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, idx, metrics, 160, 7, 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);
            String gradeLabel = Engine.getString(gradeIndex + 98);
            Engine.menuSprite.setPalette(1);
            metrics = Engine.menuSprite.wrapText(gradeLabel, 168, false);
            // The char literal is passed as the y coordinate 32, the same base that textY starts
            // from below.
            Engine.menuSprite.drawPage(Engine.graphicsContext, gradeLabel, metrics, 160, '\u0020', 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);

            // y position below the wrapped item name
            int lineCount = metrics[0];
            // Example: 2 wrapped lines, charHeight 12 and lineSpacing 2 give 32 + (24 + 2 + 2) =
            // 60.
            int textY = 32 + (lineCount * Engine.menuSprite.getLineHeight()
                    + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 2);

            gradeLabel = new StringBuffer().append("\\1").append(Engine.getString(226)).append("\\0").append
                    (Engine.getString(slotToIcon((byte) gradeIndex))).toString();

            metrics = Engine.textSprite.wrapText(gradeLabel, 168, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, gradeLabel, metrics, 80, textY, 0, -1, 20, -1);

            lineCount = metrics[0];
            textY += lineCount * Engine.textSprite.getLineHeight() + (lineCount - 1) * Engine.textSprite.getLineSpacing();

            int itemTop = textY;
            // Panel frame height less a 4-pixel margin, measured from the panel top at y 22.
            int panelBottom = iconSheet.frameHeight(8) - 4;

            // Height given is panelBottom - (itemTop - 22), so the item fills from itemTop down to
            // 4 pixels above the panel's bottom.
            drawItem(itemTop, panelBottom - (itemTop - 22), (byte) gradeIndex);
        }

    }

    /**
     * Slots 18 and above have no icon and give -1; lower slots map to their iconOffsets entry
     * shifted by 62, which drawScoreRows passes to Game.getText.
     */
    private static short slotToIcon(byte slot) {
        return (slot >= 18) ? -1 : (short)(Engine.entryCodes[slot] + 62);
    }

    /**
     * Linear scan of Game.groups; returns the index of the first group that lists the slot, or -1
     * when none does.
     */
    private static int findGroup(byte slot) {
        for (int group = 0; group < Engine.slotTable.length; ++group) {
            for (int j = 0; j < Engine.slotTable[group].length; ++j) {
                if (slot == Engine.slotTable[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void initLayout() {
        // Every layout value except panelWidth and panelX is 5 pixels lower when lastSelection is
        // 2, which also counts progress and starts the engine summary.
        if (lastSelection != 2) {
            panelWidth = 7;
            panelY = 41;
            panelHeight = 47;
            contentX = 203;
            contentY = 26;
            panelX = 15;
        } else {
            cloudOffset++;
            panelWidth = 7;
            panelY = 41 + 5;
            panelX = 15;
            contentX = 203 + 5;
            contentY = 26 + 5;
            panelHeight = 47 + 5;
            engine.saveStats();
        }
        // Clears both scroll-marker bits so refreshButtonLayout sets them again from the new
        // scroll position.
        blinkCounter = 0;

        // The summary restarts at its first row whenever the layout is rebuilt.
        scrollSpeed = 1;
        initScreen(false, false, 0, 0);

        new Point();

        Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
        achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1);
        achievementMenu.reset();
        achievementMenu.visible = true;
        // The first item is the one refreshButtonLayout treats as the overall summary; the five
        // mode names and one more text item follow in buttons[0] to buttons[5].
        confirmItem = achievementMenu.addItem(Engine.getString(93));

        for (int i = 0; (i < 5); ++i) {
            optionItems[i] = achievementMenu.addItem(stageNames[i]);
        }
        optionItems[5] = achievementMenu.addItem(Engine.getString(156));
        cancelItem = confirmItem;

        // Both markers use iconSheet; upArrow plays animation 0 at the top and downArrow
        // animation 1 at the bottom, and refreshButtonLayout later moves them to panelHeight and
        // contentX.
        downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow.setAnimation(0, 1);
        upArrow.x = 160;
        upArrow.y = 70;
        downArrow.setAnimation(1, 0x01);
        downArrow.x = 160;
        downArrow.y = 280;

        if (lastSelection == 2) {
            engine.playSound(2);
        }
    }

    /**
     * Draws the statistics for the chosen item and records it in cancelItem; any item other than
     * confirmItem shows one mode or level, confirmItem shows the scrolling summary.
     */
    private void refreshButtonLayout(MenuItem newButton) {
        int rowY = panelY;
        cancelItem = newButton;
        int valueColumn = 41 - Engine.max(5, 5);
        int dialogHeight = Engine.textSprite.getLineSpacing();

        if (newButton != confirmItem) {
            final int cacheEndingType = lastSelection;
            boolean isSpecialEnd = cacheEndingType == 4;
            // Ten level entries are searched when lastSelection is 4, otherwise five mode entries.
            final int highAmount = ((isSpecialEnd)) ? 10 : 5;
            int idx2;
            // Linear search; if the item is not found idx2 ends at highAmount and neither branch
            // below draws anything.
            for (idx2 = 0; idx2 < highAmount && newButton != optionItems[idx2]; idx2++) {
            }
            // Row count starts at 3 for plays, wins and total time, and grows with the optional
            // rows so the block can be centred.
            int lowAmount = 3;
            boolean isSmalllistAmount = highAmount == 5;
            if (isSmalllistAmount && idx2 < 5) {
                int index = idx2;

                drawLabelLine(stageNames[index], null, rowY);

                // A sum of 2 or 3 hides the losses row, both when counting rows and when drawing
                // them.
                int heightModifier = index + engine.countInRange((byte) 0, (byte) index, GameTables.MODE_TABLE);
                if (heightModifier != 2 && heightModifier != 3) {
                    ++lowAmount;
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundTimes[index] > 0) {
                        lowAmount = lowAmount + 2;
                    } else {
                        ++lowAmount;
                    }
                }
                // rows are centred vertically around y = 120
                int fields = ((lowAmount >> 1) + (lowAmount % 2));
                // Example: 5 rows give 2 + 1 = 3 pairs; with lineHeight 14 and lineSpacing 2 the
                // block is 48 high and starts at 120 - 48 + 12 = 84.
                int cacheFields = fields * (Engine.textSprite.getHeight() + dialogHeight);
                int currentY = 120 - cacheFields + 12;

                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.roundCounts[index]), currentY);

                currentY += drawLabelLine(Engine.getString(186), String.valueOf(engine.roundLevels[index]), currentY);

                if (!(heightModifier == 2 || heightModifier == 3)) {
                    int prize;
                    if (heightModifier == 0) {
                        // For sum 0 the unfinished games are also taken off plays minus wins.
                        prize =
                                (engine.roundCounts[index] - engine.roundLevels[index]) -
                                engine.bestRound;
                    } else {
                        prize = engine.roundCounts[index] - engine.roundLevels[index];
                    }
                    currentY += drawLabelLine(Engine.getString(187), String.valueOf(prize), currentY);
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundTimes[index] > 0) {
                        currentY += drawNumberLine(Engine.getString(177), engine.roundTimes[index],
                                currentY, 79, valueColumn);
                    }
                    // The division is safe here because the enclosing check needs modePlays above
                    // 0.
                    final int averageTime = engine.roundValues[index] / engine.roundCounts[index];
                    currentY += drawNumberLine(Engine.getString(181),
                            (averageTime),
                            currentY, 79, valueColumn);
                }
                drawNumberLine(Engine.getString(182), engine.roundValues[index],
                        currentY, 79, valueColumn);
                return;
            }
            // Level branch: plays, total time, score and, except for level 9, bonuses are always
            // drawn; best and average only after at least one play.
            if (highAmount == 10 && idx2 < 10) {
                drawLabelLine(levelNames[idx2], null, rowY);
                if (engine.itemCounts[idx2] > 0) {
                    lowAmount = lowAmount + 2;
                }
                // Level 9 has no bonus row, so it is not counted.
                if (idx2 != 9) {
                    ++lowAmount;
                }
                int thisCountDiv = (lowAmount >> 1);
                int thisCountFlag = (lowAmount % 2);
                int rowPairs = (thisCountDiv + thisCountFlag);
                int blockHeight = (rowPairs * (Engine.textSprite.getHeight() + dialogHeight));
                int currentY = 120 - blockHeight + 12;
                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.itemCounts[idx2]), currentY);
                if (engine.itemCounts[idx2] > 0) {
                    currentY += drawNumberLine(Engine.getString(177), engine.itemLevels[idx2], currentY,
                            79, valueColumn);
                    int valA = (engine.itemTimers[idx2] / engine.itemCounts[idx2]);
                    currentY += drawNumberLine(Engine.getString(181), valA, currentY,
                            79, valueColumn);
                }
                currentY += drawNumberLine(Engine.getString(182), engine.itemTimers[idx2], currentY,
                        79, valueColumn);
                currentY += drawLabelLine(Engine.getString(183), String.valueOf(engine.itemFlags[idx2]), currentY);
                if (idx2 != 9) {
                    drawLabelLine(Engine.getString(184), String.valueOf(engine.itemScores[idx2]), currentY);
                }
            }
            return;
        }

        // lastRow stays 0 unless case 12 is reached, which tells the marker code below that more
        // rows follow.
        int lastRow = 0;
        int numSpaces = 0;
        int totalPlays = 0;
        int totalTime = 0;
        for (int s = 0; s < 10; s++) {
            totalPlays += engine.itemCounts[s];
        }
        for (int s = 0; s < 10; s++) {
            totalTime += engine.itemTimers[s];
        }
        rowY += 18;

        // draws the summary rows from the current scroll row on until the visible row count is reached
        switch (scrollSpeed) {
            case 1:
                rowY += drawLabelLine(Engine.getString(93), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 2:
                rowY += drawLabelLine(Engine.getString(188), String.valueOf(engine.appVersion), rowY);
                rowY += dialogHeight;
                if (++numSpaces == panelWidth) break;
            case 3:
                rowY += drawLabelLine(Engine.getString(179), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 4: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 5: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundValues[s];
                }
                rowY += drawNumberLine(Engine.getString(182), sum, rowY, 79, valueColumn);
                rowY += dialogHeight;
                if (++numSpaces == panelWidth) break;
            }
            case 6:
                rowY += drawLabelLine(Engine.getString(178), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 7: {
                int sum = 0;
                for (int s = 0; s < 10; s++) {
                    sum += engine.itemCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 8: {
                // Whenever the running value is 0 it takes the next levelBest entry, otherwise it
                // is reduced with Game.min; a result of 0 skips the row without counting it.
                int minBest = 0;
                for (int s = 0; s < 10; ++s) {
                    if (minBest == 0) {
                        minBest = engine.itemLevels[s];
                    } else {
                        minBest = Engine.min(minBest, engine.itemLevels[s]);
                    }
                }
                if (minBest > 0) {
                    rowY += drawNumberLine(Engine.getString(177), minBest, rowY, 79, valueColumn);
                    if (++numSpaces == panelWidth) break;
                }
            }
            case 9: {
                int totalAtt = 0;
                for (int s = 0; (s < 10); ++s) {
                    totalAtt += engine.itemTimers[s];
                }
                totalTime = totalAtt;
                // The average is drawn only when some level was played, which avoids dividing by
                // zero; without it the row is skipped and not counted.
                if (totalPlays > 0) {
                    rowY += drawNumberLine(Engine.getString(181), totalTime / totalPlays, rowY, 79, valueColumn);
                    if (++numSpaces == panelWidth) break;
                }
            }
            case 10:
                rowY += drawNumberLine(Engine.getString(182), totalTime,
                        rowY, 79, valueColumn);
                if (++numSpaces == panelWidth) break;
            case 11: {
                int sum = 0;
                for (int s = 0; s < 10; ++s) {
                    sum += engine.itemFlags[s];
                }
                rowY += drawLabelLine(Engine.getString(183), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 12: {
                int sum = 0;
                for (int t = 0; (t < 10); ++t) {
                    sum += engine.itemScores[t];
                }
                drawLabelLine(Engine.getString(184), String.valueOf(sum), rowY);
                ++numSpaces;
                // the last row was reached, so nothing is left below
                lastRow = -numSpaces;
                break;
            }
            default:
                break;
        }
        // Scroll markers exist only for lastSelection 1 or 2.
        if (!(lastSelection == 1 || lastSelection == 2)) return;

        // Both marker bits are set first; masking with 0xe drops the upper marker at the first
        // row, and 0xd drops the lower one when row 12 was drawn.
        blinkCounter = 3;
        if (scrollSpeed == 1) {
            blinkCounter &= 0xe;
        } else {
            upArrow.setAnimation(0, 1);

            upArrow.x = 160;
            upArrow.y = panelHeight;
            upArrow.start();
        }
        if (lastRow < 0) {
            blinkCounter &= 0xd;
            return;
        }
        downArrow.setAnimation(1, 1);

        downArrow.x = 160;
        downArrow.y = contentX;
        downArrow.start();
    }

    /**
     * Draws a label with a right-aligned value, or a bold centred heading when the value is null,
     * and returns the height used so callers can stack rows; returns 0 without drawing unless
     * lastSelection is 1, 2 or 4.
     */
    private static int drawLabelLine(String s, String s2, int dialogSpace) {
        if (!(lastSelection == 1 || lastSelection == 2 || lastSelection == 4)) return 0;
        new Color(s2 == null ? 16777215 : 10799601);

        short[] metrics;

        if (s2 != null) {
            metrics = Engine.textSprite.wrapText(s, 120, false);
            // Labels wrap at 120 pixels from x 80; each extra wrapped line moves the text down by
            // half a line so the value at x 244 lines up with the block.
            Engine.textSprite.drawPage(Engine.graphicsContext, s, metrics, 80, dialogSpace + (Engine.textSprite.getHeight() >> 1) *
                            (metrics[0] - 1),
                    0, 999, 6, -1);
            Engine.textSprite.drawString(Engine.graphicsContext, s2, 244,
                    dialogSpace + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1), 10);
        } else {
            Engine.textSprite.setPalette(1);
            // Headings wrap at 155 pixels, centred on x 160, in style 1, which is reset to 0
            // afterwards.
            metrics = Engine.textSprite.wrapText(s, 155, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, s, metrics, 160, dialogSpace + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1),
                    0, 999, 3, -1);
            Engine.textSprite.setPalette(0);
        }
        // Height is 18 plus one lineHeight per extra wrapped line: 2 lines with lineHeight 14 give
        // 32.
        return 16 + 2 + Engine.textSprite.getHeight() * (metrics[0] - 1);
    }

    /**
     * Formats the number with Game.formatTime and draws it through drawLabelLine, returning the
     * same height.
     */
    private int drawNumberLine(String s, int i, int i1, int i2, int i3) {
        return drawLabelLine(s, Engine.formatTime(i), i1);
    }

    private byte pickFreeSlot() {
        // Ten-try budget: a cell with count 0 or less ends the search at once; once the budget is
        // spent the loop ends only on a cell whose count is exactly 1.
        byte mc = (byte) 10;
        byte idx;
        do {
            idx = (byte) Engine.randomInt(9);
            if (lines[idx].count <= 0) {
                break;
            }
        }
        while (mc-- > 0 || lines[idx].count != 1);
        return idx;
    }

    /**
     * Advances the round by one tick; each case handles one selectedIndex and usually sets the next
     * one, so a transition takes effect on the following call.
     */
    private void update2(int delta) {
        // The board accepts input only in state 5, which switches this back on every tick.
        stage.interactive = false;
        switch (selectedIndex) {
            case -1: {
                stage.update(delta);
                leftSoftBox.visible = false;
                rightSoftBox.visible = false;
                // Panels stay hidden until the engine transition finishes.
                if (engine.isFadeDone()) {
                    selectedIndex = 0;
                    leftSoftBox.visible = true;
                    rightSoftBox.visible = true;

                    scoreSaved = false;
                }
                break;
            }
            case 0: {
                if (Engine.isGameOver()) {
                    // The hint state 1 is entered only the first time; later rounds go straight to
                    // state 3.
                    if (!engine.isFlagG(1)) {
                        selectedIndex = 1;
                        engine.setFlagG(1);
                    } else {
                        selectedIndex = 3;
                    }
                }
                break;
            }
            case 1: {
                scoreCursor.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    selectedIndex = 3;
                }
                break;
            }
            case 3: {
                // Resets both sides' times and match counts, then falls through to state 4 to
                // start the timer.
                pauseCount = 0;
                softKeyWidths[1] = softKeyWidths[0] = 0;
                cardValues[1] = cardValues[0] = 0;
                Engine.setActions((byte) 2, (byte) -1);
            }
            case 4: {
                // State 4 is also re-entered from state 11 for the second side, so it starts a
                // fresh timer without clearing the counts.
                totalScore = elapsed;
                int timerLimit = levelDurations[keyRepeat - 1];

                pauseBox.setDuration(timerLimit);
                pauseBox.start();
                stage.visible = true;
                selectedIndex = 5;
                return;
            }
            case 5: {
                // The console is cleared every play tick and only refilled when the board is
                // cleared.
                tooltipBox.setText("");

                scoreSaved = true;
                pauseBox.update(delta);
                stage.interactive = true;
                stage.update(delta);
                leftSoftBox.update(delta);
                rightSoftBox.update(delta);
                cardCount = (pauseBox.remaining() + 999) / 1000;
                if (pauseBox.isExpired()) {
                    scoreSaved = false;
                    selectedIndex = 8;
                    engine.playSound(10);
                }
                // The cleared check runs after the expiry check, so clearing the board on the same
                // tick as expiry still leads to state 17 instead of 8.
                if (stage.lastMatch != null) {
                    stage.lastMatch = null;
                    ++cardValues[pauseCount];

                    if (stage.cleared) {
                        String text = Engine.getString(3);
                        tooltipBox.setText(text);
                        scoreSaved = false;
                        selectedIndex = 17;
                    }
                }
                break;
            }
            case 6: {
                // States 6, 7 and 8 only pick the result text and hand over to state 9; only 6
                // arms the best-time bonus and sets finished.
                cardLabel = Engine.getString(233);
                keyReleased = true;
                engine.playSound(11);
                fading = true;
                selectedIndex = 9;
                return;
            }
            case 7: {
                cardLabel = Engine.getString(20);
                fading = false;
                selectedIndex = 9;
                break;
            }
            case 8: {
                cardLabel = Engine.getString(162);
                selectedIndex = 9;
                fading = false;
                break;
            }
            case 9: {
                String text = Engine.getString(3);
                tooltipBox.setText(text);
                scoreSaved = false;
                totalScore = 0;
                // An expired timer counts as its full duration, otherwise the elapsed time is
                // used.
                int mseconds = pauseBox.isExpired() ? pauseBox.duration() : pauseBox.elapsed();

                keyIndex = mseconds / 1000;
                recordProgress();
                selectedIndex = 15;
                if (stage.cleared) {
                    stage.celebrate();
                }
                break;
            }
            case 10: {
                stage.update(delta);
                pauseBox.update(delta);
                if ((Engine.isKeyPressed(19)) && (pauseBox.isExpired())) {
                    ((Entity) null).visible = false;

                    stage.visible = true;
                    int timerLimit = levelDurations[keyRepeat - 1];
                    pauseBox.setDuration(timerLimit);
                    pauseBox.start();
                    selectedIndex = 5;
                    return;
                }
                break;
            }
            case 11: {
                pauseBox.update(delta);
                stage.update(delta);
                if (pauseBox.isExpired()) {

                    // A nonzero time for the other side means both have played, so a result is
                    // decided; otherwise the board is reset for the other side.
                    if (softKeyWidths[pauseCount ^ 0x01] != 0) {
                        int winner;
                        // more pairs wins, on a tie the shorter time wins
                        winner = 2;
                        if (cardValues[0] > cardValues[1]) {
                            winner = 0;
                        } else if (cardValues[1] > cardValues[0]) {
                            winner = 1;
                        } else if (softKeyWidths[0] < softKeyWidths[1]) {
                            winner = 0;
                        } else if (softKeyWidths[1] < softKeyWidths[0]) {
                            winner = 1;
                        }
                        if (winner == 2) {
                            selectedIndex = 7;
                        } else {
                            selectedIndex = 6;
                            int msgId = winner == 0 ? 18 : 19;
                            String winnerText = Engine.getString(msgId);
                            String name1 = Engine.getString(21);
                            cardLabel = winnerText + name1;
                        }
                    } else {
                        // second player's turn on a fresh board
                        for (int i = 0; i < stage.cardCount; ++i) {
                            Unit entry = stage.cards[i];
                            entry.reset();
                            entry.visible = true;
                            entry.selected = false;
                        }
                        stage.cleared = false;

                        // The cursor starts at the board centre: 5 columns give column 2.
                        stage.cursorX = stage.columns >> 1;
                        stage.cursorY = stage.rows >> 1;
                        stage.reshuffle();
                        pauseCount ^= 1;
                        selectedIndex = 4;
                        return;
                    }
                    return;
                }
                break;
            }
            case 12: {
                // Stores this side's time, then a 600 ms timer delays the decision in state 11.
                softKeyWidths[pauseCount] = pauseBox.isExpired() ? pauseBox.duration() : pauseBox.elapsed();
                pauseBox.setDuration(600);
                pauseBox.start();
                selectedIndex = 11;
                break;
            }
            case 13: {
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    selectedIndex = 14;
                    leftSoftBox.visible = false;
                    rightSoftBox.visible = false;
                }
                break;
            }
            case 14: {
                if (engine.isFadeDone()) {
                    // The prompt is shown only when the round was not won and either a best time
                    // exists or completion is not 100; otherwise the next screen follows.
                    if (!fading && (keyHeld || transitionStep != 100)) {
                        String title = Engine.getString(213);
                        engine.setupOptions(title, engine.extraSoundIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        selectedIndex = 16;

                        slideIn = true;
                    } else {
                        advanceScreen();
                    }
                }
                break;
            }
            case 15: {
                stage.update(delta);
                if (Engine.findPressedKey() != -1) {
                    // Two entries hold the heading and result; four more hold the time and, when
                    // the bonus applies, the best time.
                    String[] msg = keyIndex > 0 ? new String[6] : new String[2];
                    msg[0] = Engine.getString(190);
                    msg[1] = cardLabel;
                    if (keyIndex > 0) {
                        msg[2] = Engine.getString(15);
                        msg[3] = Engine.formatTime(keyIndex);

                        if (!keyHeld && keyReleased) {

                            // First time stored as the best for mode 1, otherwise the smaller of
                            // old and new, cut to short.
                            engine.roundTimes[1] = (short) (engine.roundTimes[1] == 0 ? keyIndex : Engine.min(engine.roundTimes[1], keyIndex));

                            msg[4] = Engine.getString(177);
                            msg[5] = Engine.formatTime(engine.roundTimes[1]);
                        }
                    }
                    engine.showMessage(msg, null);
                    selectedIndex = 13;
                    Engine.setActions((byte) 2, (byte) -1);
                }
                break;
            }
            case 16: {
                // Stays here until pollScreenRequest moves on.
                pollScreenRequest();
                break;
            }
            case 17: {
                stage.update(delta);
                // Waits for a key after the board is cleared, then goes to the win state 6.
                if (Engine.findPressedKey() != -1) {
                    selectedIndex = 6;
                }
                break;
            }
            default:
                break;
        }
    }

// endregion

}
