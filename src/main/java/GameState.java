/*
 * Runs one timed round on a card board as a per-tick state machine, and draws the statistics and
 * grade panels shown around it. update2 is called with the elapsed delta and moves gameState
 * through waiting, hint, timed play, turn change, result and prompt states. Those states share the
 * timer, the board, a per-side match count in flags and a per-side finishing time in offsets.
 * initLayout builds the statistics menu and resets the scroll state; refreshButtonLayout then
 * draws one mode's, one level's or the scrolling overall summary, stacking rows with drawLabelLine
 * and drawNumberLine, which return the height they used. Static fields such as endingType,
 * cursorIndex and drawFlags decide what is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen implements Drawable {

// region Fields
    private ListMenu menu;
    static SpriteSheet background;
    private byte subState;
    private boolean enabled;
    private byte selection;
    private boolean dirty;
    public SpriteSheet backPanel;
    private ListItem playItem;
    private ListItem optionsItem;
    public int gameState;
    private ListItem helpItem;
    private ListItem aboutItem;
    private ListItem exitItem;
    private static int selectedRow = 0;
    private static int pendingAction = -1;
    private ListItem backButton2;
    private ListItem currentItem;
    private ListItem[] buttons;
    /**
     * Selects layout and drawing: drawLabelLine draws only when this is 1, 2 or 4; 2 shifts the
     * layout down 5 pixels in initLayout; 4 makes refreshButtonLayout look through ten level items
     * instead of five mode items; only 1 and 2 get scroll markers.
     */
    private static int endingType = -1;
    private int elapsedTicks;
    /**
     * Top y of the statistics rows; the summary starts 18 pixels below it.
     */
    private int panelY;
    /**
     * Number of summary rows refreshButtonLayout draws before it stops; initLayout sets it to 7.
     */
    private int boxWidth;
    /**
     * y at which the upper scroll marker (titleBar) is drawn in the summary.
     */
    private int boxHeight;
    /**
     * y at which the lower scroll marker (bottomBar) is drawn in the summary.
     */
    private int footerTop;
    private int animationStep;
    /**
     * First summary row, 1 to 12, that refreshButtonLayout starts drawing from; values outside
     * that range hit the default case and draw nothing.
     */
    private static int cursorIndex = 1;
    // bit 0: scroll-up marker shown, bit 1: scroll-down marker shown
    private static byte drawFlags = 0;
    private Cursor titleBar;
    private Cursor bottomBar;
    private Cell[] cells;
    private Point anchorPoint;
    private Point[] cardPositions;
    /**
     * Timer lengths read with difficulty - 1 as the index, so difficulty must be at least 1
     * whenever state 4 or 10 runs.
     */
    private static int[] stateMap;
    private int scrollOffset;
    /**
     * Matches counted per side, indexed by activeSide (0 or 1); state 11 compares them to pick a
     * winner.
     */
    private byte[] flags;
    /**
     * Seconds left on the round timer, rounded up: 1500 ms remaining gives (1500 + 999) / 1000 =
     * 2.
     */
    private int idleCounter;
    private String footerText;
    public static int elapsedSeconds2;
    private boolean showStats;
    private Cursor cursorSprite;
    /**
     * Holds whole seconds, the timer's milliseconds divided by 1000 in state 9.
     */
    private static int elapsedMillis;
    private boolean hasBestTime;
    private byte difficulty;
    private boolean bonusArmed;
    private TextBox elapsedTimer;
    /**
     * Side whose turn it is, 0 or 1; state 11 flips it with XOR.
     */
    private byte activeSide;
    private TextBox leftPanel;
    private TextBox rightPanel;
    /**
     * Finishing time per side, set in state 12; a nonzero entry for the other side tells state 11
     * that both sides have played.
     */
    private int[] offsets;
    public DataReader boardView3;
    private int[] coords;
    private int maxAttempts;
    private int attemptsUsed;
    private static int completion;
    private boolean waitingForInput;
    private static TextBox console;
    public static int progress;
    /**
     * Set true only on the win path (state 6) and false on states 7 and 8; state 14 reads it to
     * decide whether to show the prompt.
     */
    private static boolean finished;
    private static Game engine;
    private static ListMenu defaultMenu;
    private static String[] hintTexts;
    private static String[] cachedNames;
// endregion

// region drawScoreRows

    private void drawScoreRows() {

        // Draws only while attemptsUsed is a valid index below maxAttempts; the entry of coords at
        // that index serves both as a text offset (+98) and as an icon slot.
        if (maxAttempts > 0 && attemptsUsed < maxAttempts) {
            int gradeIndex = coords[attemptsUsed];
            // The panel is frame 8 drawn at x 160, y 22; that 22 is reused below when the height
            // left for the item is worked out.
            backPanel.drawFrame(Game.graphics, 8, 160, 22, 0, 0, 0);
            String idx = Game.getText(225);
            Game.titleFont.setStyle(1);
            short[] metrics = Game.titleFont.wrapText(idx, 168, false);
            Game.titleFont.drawWrapped(Game.graphics, idx, metrics, 160, 7, 0, -1, 17, -1);
            Game.titleFont.setStyle(0);
            String gradeLabel = Game.getText(gradeIndex + 98);
            Game.titleFont.setStyle(1);
            metrics = Game.titleFont.wrapText(gradeLabel, 168, false);
            // The char literal is passed as the y coordinate 32, the same base that textY starts
            // from below.
            Game.titleFont.drawWrapped(Game.graphics, gradeLabel, metrics, 160, '\u0020', 0, -1, 17, -1);
            Game.titleFont.setStyle(0);

            // y position below the wrapped item name
            int lineCount = metrics[0];
            // Example: 2 wrapped lines, charHeight 12 and lineSpacing 2 give 32 + (24 + 2 + 2) =
            // 60.
            int textY = 32 + (lineCount * Game.titleFont.charHeight()
                    + (lineCount - 1) * Game.titleFont.lineSpacing() + 2);

            gradeLabel = new StringBuffer().append("\\1").append(Game.getText(226)).append("\\0").append
                    (Game.getText(slotToIcon((byte) gradeIndex))).toString();

            metrics = Game.bodyFont.wrapText(gradeLabel, 168, false);
            Game.bodyFont.drawWrapped(Game.graphics, gradeLabel, metrics, 80, textY, 0, -1, 20, -1);

            lineCount = metrics[0];
            textY += lineCount * Game.bodyFont.charHeight() + (lineCount - 1) * Game.bodyFont.lineSpacing();

            int itemTop = textY;
            // Panel frame height less a 4-pixel margin, measured from the panel top at y 22.
            int panelBottom = backPanel.frameHeight(8) - 4;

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
        return (slot >= 18) ? -1 : (short)(Game.iconOffsets[slot] + 62);
    }

    /**
     * Linear scan of Game.groups; returns the index of the first group that lists the slot, or -1
     * when none does.
     */
    private static int findGroup(byte slot) {
        for (int group = 0; group < Game.groups.length; ++group) {
            for (int j = 0; j < Game.groups[group].length; ++j) {
                if (slot == Game.groups[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void initLayout() {
        // Every layout value except boxWidth and elapsedTicks is 5 pixels lower when endingType is
        // 2, which also counts progress and starts the engine summary.
        if (endingType != 2) {
            boxWidth = 7;
            panelY = 41;
            boxHeight = 47;
            footerTop = 203;
            animationStep = 26;
            elapsedTicks = 15;
        } else {
            progress++;
            boxWidth = 7;
            panelY = 41 + 5;
            elapsedTicks = 15;
            footerTop = 203 + 5;
            animationStep = 26 + 5;
            boxHeight = 47 + 5;
            engine.beginSummary();
        }
        // Clears both scroll-marker bits so refreshButtonLayout sets them again from the new
        // scroll position.
        drawFlags = 0;

        // The summary restarts at its first row whenever the layout is rebuilt.
        cursorIndex = 1;
        initScreen(false, false, 0, 0);

        new Point();

        Game.activeScreen.backPanel.prepareFrame(12);
        defaultMenu = new ListMenu(true, Game.titleFont, (byte) 1, false, (byte) 1);
        defaultMenu.reset();
        defaultMenu.visible = true;
        // The first item is the one refreshButtonLayout treats as the overall summary; the five
        // mode names and one more text item follow in buttons[0] to buttons[5].
        backButton2 = defaultMenu.addItem(Game.getText(93));

        for (int i = 0; (i < 5); ++i) {
            buttons[i] = defaultMenu.addItem(cachedNames[i]);
        }
        buttons[5] = defaultMenu.addItem(Game.getText(156));
        currentItem = backButton2;

        // Both markers use backPanel; titleBar plays animation 0 at the top and bottomBar
        // animation 1 at the bottom, and refreshButtonLayout later moves them to boxHeight and
        // footerTop.
        bottomBar = new Cursor(Game.activeScreen.backPanel, 0, 0);
        titleBar = new Cursor(Game.activeScreen.backPanel, 0, 0);
        titleBar.setAnimation(0, 1);
        titleBar.x = 160;
        titleBar.y = 70;
        bottomBar.setAnimation(1, 0x01);
        bottomBar.x = 160;
        bottomBar.y = 280;

        if (endingType == 2) {
            engine.playEffect(2);
        }
    }

    /**
     * Draws the statistics for the chosen item and records it in currentItem; any item other than
     * backButton2 shows one mode or level, backButton2 shows the scrolling summary.
     */
    private void refreshButtonLayout(ListItem newButton) {
        int rowY = panelY;
        currentItem = newButton;
        int valueColumn = 41 - Game.columnOffset(5, 5);
        int dialogHeight = Game.bodyFont.lineSpacing();

        if (newButton != backButton2) {
            final int cacheEndingType = endingType;
            boolean isSpecialEnd = cacheEndingType == 4;
            // Ten level entries are searched when endingType is 4, otherwise five mode entries.
            final int highAmount = ((isSpecialEnd)) ? 10 : 5;
            int idx2;
            // Linear search; if the item is not found idx2 ends at highAmount and neither branch
            // below draws anything.
            for (idx2 = 0; idx2 < highAmount && newButton != buttons[idx2]; idx2++) {
            }
            // Row count starts at 3 for plays, wins and total time, and grows with the optional
            // rows so the block can be centred.
            int lowAmount = 3;
            boolean isSmalllistAmount = highAmount == 5;
            if (isSmalllistAmount && idx2 < 5) {
                int index = idx2;

                drawLabelLine(cachedNames[index], null, rowY);

                // A sum of 2 or 3 hides the losses row, both when counting rows and when drawing
                // them.
                int heightModifier = index + engine.getStat((byte) 0, (byte) index, Drawable.MODE_TABLE);
                if (heightModifier != 2 && heightModifier != 3) {
                    ++lowAmount;
                }
                if (engine.modePlays[index] > 0) {
                    if (engine.modeBest[index] > 0) {
                        lowAmount = lowAmount + 2;
                    } else {
                        ++lowAmount;
                    }
                }
                // rows are centred vertically around y = 120
                int fields = ((lowAmount >> 1) + (lowAmount % 2));
                // Example: 5 rows give 2 + 1 = 3 pairs; with lineHeight 14 and lineSpacing 2 the
                // block is 48 high and starts at 120 - 48 + 12 = 84.
                int cacheFields = fields * (Game.bodyFont.lineHeight() + dialogHeight);
                int currentY = 120 - cacheFields + 12;

                currentY += drawLabelLine(Game.getText(185), String.valueOf(engine.modePlays[index]), currentY);

                currentY += drawLabelLine(Game.getText(186), String.valueOf(engine.modeWins[index]), currentY);

                if (!(heightModifier == 2 || heightModifier == 3)) {
                    int prize;
                    if (heightModifier == 0) {
                        // For sum 0 the unfinished games are also taken off plays minus wins.
                        prize =
                                (engine.modePlays[index] - engine.modeWins[index]) -
                                engine.unfinishedGames;
                    } else {
                        prize = engine.modePlays[index] - engine.modeWins[index];
                    }
                    currentY += drawLabelLine(Game.getText(187), String.valueOf(prize), currentY);
                }
                if (engine.modePlays[index] > 0) {
                    if (engine.modeBest[index] > 0) {
                        currentY += drawNumberLine(Game.getText(177), engine.modeBest[index],
                                currentY, 79, valueColumn);
                    }
                    // The division is safe here because the enclosing check needs modePlays above
                    // 0.
                    final int averageTime = engine.modeTimes[index] / engine.modePlays[index];
                    currentY += drawNumberLine(Game.getText(181),
                            (averageTime),
                            currentY, 79, valueColumn);
                }
                drawNumberLine(Game.getText(182), engine.modeTimes[index],
                        currentY, 79, valueColumn);
                return;
            }
            // Level branch: plays, total time, score and, except for level 9, bonuses are always
            // drawn; best and average only after at least one play.
            if (highAmount == 10 && idx2 < 10) {
                drawLabelLine(hintTexts[idx2], null, rowY);
                if (engine.levelPlays[idx2] > 0) {
                    lowAmount = lowAmount + 2;
                }
                // Level 9 has no bonus row, so it is not counted.
                if (idx2 != 9) {
                    ++lowAmount;
                }
                int thisCountDiv = (lowAmount >> 1);
                int thisCountFlag = (lowAmount % 2);
                int rowPairs = (thisCountDiv + thisCountFlag);
                int blockHeight = (rowPairs * (Game.bodyFont.lineHeight() + dialogHeight));
                int currentY = 120 - blockHeight + 12;
                currentY += drawLabelLine(Game.getText(185), String.valueOf(engine.levelPlays[idx2]), currentY);
                if (engine.levelPlays[idx2] > 0) {
                    currentY += drawNumberLine(Game.getText(177), engine.levelBest[idx2], currentY,
                            79, valueColumn);
                    int valA = (engine.levelTimes[idx2] / engine.levelPlays[idx2]);
                    currentY += drawNumberLine(Game.getText(181), valA, currentY,
                            79, valueColumn);
                }
                currentY += drawNumberLine(Game.getText(182), engine.levelTimes[idx2], currentY,
                        79, valueColumn);
                currentY += drawLabelLine(Game.getText(183), String.valueOf(engine.levelScores[idx2]), currentY);
                if (idx2 != 9) {
                    drawLabelLine(Game.getText(184), String.valueOf(engine.levelBonuses[idx2]), currentY);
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
            totalPlays += engine.levelPlays[s];
        }
        for (int s = 0; s < 10; s++) {
            totalTime += engine.levelTimes[s];
        }
        rowY += 18;

        // draws the summary rows from the current scroll row on until the visible row count is reached
        switch (cursorIndex) {
            case 1:
                rowY += drawLabelLine(Game.getText(93), null, rowY);
                if (++numSpaces == boxWidth) break;
            case 2:
                rowY += drawLabelLine(Game.getText(188), String.valueOf(engine.totalPoints), rowY);
                rowY += dialogHeight;
                if (++numSpaces == boxWidth) break;
            case 3:
                rowY += drawLabelLine(Game.getText(179), null, rowY);
                if (++numSpaces == boxWidth) break;
            case 4: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.modePlays[s];
                }
                rowY += drawLabelLine(Game.getText(185), String.valueOf(sum), rowY);
                if (++numSpaces == boxWidth) break;
            }
            case 5: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.modeTimes[s];
                }
                rowY += drawNumberLine(Game.getText(182), sum, rowY, 79, valueColumn);
                rowY += dialogHeight;
                if (++numSpaces == boxWidth) break;
            }
            case 6:
                rowY += drawLabelLine(Game.getText(178), null, rowY);
                if (++numSpaces == boxWidth) break;
            case 7: {
                int sum = 0;
                for (int s = 0; s < 10; s++) {
                    sum += engine.levelPlays[s];
                }
                rowY += drawLabelLine(Game.getText(185), String.valueOf(sum), rowY);
                if (++numSpaces == boxWidth) break;
            }
            case 8: {
                // Whenever the running value is 0 it takes the next levelBest entry, otherwise it
                // is reduced with Game.min; a result of 0 skips the row without counting it.
                int minBest = 0;
                for (int s = 0; s < 10; ++s) {
                    if (minBest == 0) {
                        minBest = engine.levelBest[s];
                    } else {
                        minBest = Game.min(minBest, engine.levelBest[s]);
                    }
                }
                if (minBest > 0) {
                    rowY += drawNumberLine(Game.getText(177), minBest, rowY, 79, valueColumn);
                    if (++numSpaces == boxWidth) break;
                }
            }
            case 9: {
                int totalAtt = 0;
                for (int s = 0; (s < 10); ++s) {
                    totalAtt += engine.levelTimes[s];
                }
                totalTime = totalAtt;
                // The average is drawn only when some level was played, which avoids dividing by
                // zero; without it the row is skipped and not counted.
                if (totalPlays > 0) {
                    rowY += drawNumberLine(Game.getText(181), totalTime / totalPlays, rowY, 79, valueColumn);
                    if (++numSpaces == boxWidth) break;
                }
            }
            case 10:
                rowY += drawNumberLine(Game.getText(182), totalTime,
                        rowY, 79, valueColumn);
                if (++numSpaces == boxWidth) break;
            case 11: {
                int sum = 0;
                for (int s = 0; s < 10; ++s) {
                    sum += engine.levelScores[s];
                }
                rowY += drawLabelLine(Game.getText(183), String.valueOf(sum), rowY);
                if (++numSpaces == boxWidth) break;
            }
            case 12: {
                int sum = 0;
                for (int t = 0; (t < 10); ++t) {
                    sum += engine.levelBonuses[t];
                }
                drawLabelLine(Game.getText(184), String.valueOf(sum), rowY);
                ++numSpaces;
                // the last row was reached, so nothing is left below
                lastRow = -numSpaces;
                break;
            }
            default:
                break;
        }
        // Scroll markers exist only for endingType 1 or 2.
        if (!(endingType == 1 || endingType == 2)) return;

        // Both marker bits are set first; masking with 0xe drops the upper marker at the first
        // row, and 0xd drops the lower one when row 12 was drawn.
        drawFlags = 3;
        if (cursorIndex == 1) {
            drawFlags &= 0xe;
        } else {
            titleBar.setAnimation(0, 1);

            titleBar.x = 160;
            titleBar.y = boxHeight;
            titleBar.start();
        }
        if (lastRow < 0) {
            drawFlags &= 0xd;
            return;
        }
        bottomBar.setAnimation(1, 1);

        bottomBar.x = 160;
        bottomBar.y = footerTop;
        bottomBar.start();
    }

    /**
     * Draws a label with a right-aligned value, or a bold centred heading when the value is null,
     * and returns the height used so callers can stack rows; returns 0 without drawing unless
     * endingType is 1, 2 or 4.
     */
    private static int drawLabelLine(String s, String s2, int dialogSpace) {
        if (!(endingType == 1 || endingType == 2 || endingType == 4)) return 0;
        new Resources(s2 == null ? 16777215 : 10799601);

        short[] metrics;

        if (s2 != null) {
            metrics = Game.bodyFont.wrapText(s, 120, false);
            // Labels wrap at 120 pixels from x 80; each extra wrapped line moves the text down by
            // half a line so the value at x 244 lines up with the block.
            Game.bodyFont.drawWrapped(Game.graphics, s, metrics, 80, dialogSpace + (Game.bodyFont.lineHeight() >> 1) *
                            (metrics[0] - 1),
                    0, 999, 6, -1);
            Game.bodyFont.drawString(Game.graphics, s2, 244,
                    dialogSpace + (Game.bodyFont.lineHeight() >> 1) * (metrics[0] - 1), 10);
        } else {
            Game.bodyFont.setStyle(1);
            // Headings wrap at 155 pixels, centred on x 160, in style 1, which is reset to 0
            // afterwards.
            metrics = Game.bodyFont.wrapText(s, 155, false);
            Game.bodyFont.drawWrapped(Game.graphics, s, metrics, 160, dialogSpace + (Game.bodyFont.lineHeight() >> 1) * (metrics[0] - 1),
                    0, 999, 3, -1);
            Game.bodyFont.setStyle(0);
        }
        // Height is 18 plus one lineHeight per extra wrapped line: 2 lines with lineHeight 14 give
        // 32.
        return 16 + 2 + Game.bodyFont.lineHeight() * (metrics[0] - 1);
    }

    /**
     * Formats the number with Game.formatTime and draws it through drawLabelLine, returning the
     * same height.
     */
    private int drawNumberLine(String s, int i, int i1, int i2, int i3) {
        return drawLabelLine(s, Game.formatTime(i), i1);
    }

    private byte pickFreeSlot() {
        // Ten-try budget: a cell with count 0 or less ends the search at once; once the budget is
        // spent the loop ends only on a cell whose count is exactly 1.
        byte mc = (byte) 10;
        byte idx;
        do {
            idx = (byte) Game.random(9);
            if (cells[idx].count <= 0) {
                break;
            }
        }
        while (mc-- > 0 || cells[idx].count != 1);
        return idx;
    }

    /**
     * Advances the round by one tick; each case handles one gameState and usually sets the next
     * one, so a transition takes effect on the following call.
     */
    private void update2(int delta) {
        // The board accepts input only in state 5, which switches this back on every tick.
        boardView3.interactive = false;
        switch (gameState) {
            case -1: {
                boardView3.update(delta);
                leftPanel.visible = false;
                rightPanel.visible = false;
                // Panels stay hidden until the engine transition finishes.
                if (engine.isTransitionDone()) {
                    gameState = 0;
                    leftPanel.visible = true;
                    rightPanel.visible = true;

                    showStats = false;
                }
                break;
            }
            case 0: {
                if (engine.isReady()) {
                    // The hint state 1 is entered only the first time; later rounds go straight to
                    // state 3.
                    if (!engine.hasShownHint(1)) {
                        gameState = 1;
                        engine.markHintShown(1);
                    } else {
                        gameState = 3;
                    }
                }
                break;
            }
            case 1: {
                cursorSprite.update(Game.frameTime);
                if (Game.isKeyPressed(5)) {
                    gameState = 3;
                }
                break;
            }
            case 3: {
                // Resets both sides' times and match counts, then falls through to state 4 to
                // start the timer.
                activeSide = 0;
                offsets[1] = offsets[0] = 0;
                flags[1] = flags[0] = 0;
                Game.playMusic((byte) 2, (byte) -1);
            }
            case 4: {
                // State 4 is also re-entered from state 11 for the second side, so it starts a
                // fresh timer without clearing the counts.
                elapsedSeconds2 = scrollOffset;
                int timerLimit = stateMap[difficulty - 1];

                elapsedTimer.setDuration(timerLimit);
                elapsedTimer.start();
                boardView3.visible = true;
                gameState = 5;
                return;
            }
            case 5: {
                // The console is cleared every play tick and only refilled when the board is
                // cleared.
                console.setText("");

                showStats = true;
                elapsedTimer.update(delta);
                boardView3.interactive = true;
                boardView3.update(delta);
                leftPanel.update(delta);
                rightPanel.update(delta);
                idleCounter = (elapsedTimer.remaining() + 999) / 1000;
                if (elapsedTimer.isExpired()) {
                    showStats = false;
                    gameState = 8;
                    engine.playEffect(10);
                }
                // The cleared check runs after the expiry check, so clearing the board on the same
                // tick as expiry still leads to state 17 instead of 8.
                if (boardView3.lastMatch != null) {
                    boardView3.lastMatch = null;
                    ++flags[activeSide];

                    if (boardView3.cleared) {
                        String text = Game.getText(3);
                        console.setText(text);
                        showStats = false;
                        gameState = 17;
                    }
                }
                break;
            }
            case 6: {
                // States 6, 7 and 8 only pick the result text and hand over to state 9; only 6
                // arms the best-time bonus and sets finished.
                footerText = Game.getText(233);
                bonusArmed = true;
                engine.playEffect(11);
                finished = true;
                gameState = 9;
                return;
            }
            case 7: {
                footerText = Game.getText(20);
                finished = false;
                gameState = 9;
                break;
            }
            case 8: {
                footerText = Game.getText(162);
                gameState = 9;
                finished = false;
                break;
            }
            case 9: {
                String text = Game.getText(3);
                console.setText(text);
                showStats = false;
                elapsedSeconds2 = 0;
                // An expired timer counts as its full duration, otherwise the elapsed time is
                // used.
                int mseconds = elapsedTimer.isExpired() ? elapsedTimer.duration() : elapsedTimer.elapsed();

                elapsedMillis = mseconds / 1000;
                recordProgress();
                gameState = 15;
                if (boardView3.cleared) {
                    boardView3.celebrate();
                }
                break;
            }
            case 10: {
                boardView3.update(delta);
                elapsedTimer.update(delta);
                if ((Game.isKeyPressed(19)) && (elapsedTimer.isExpired())) {
                    ((Widget) null).visible = false;

                    boardView3.visible = true;
                    int timerLimit = stateMap[difficulty - 1];
                    elapsedTimer.setDuration(timerLimit);
                    elapsedTimer.start();
                    gameState = 5;
                    return;
                }
                break;
            }
            case 11: {
                elapsedTimer.update(delta);
                boardView3.update(delta);
                if (elapsedTimer.isExpired()) {

                    // A nonzero time for the other side means both have played, so a result is
                    // decided; otherwise the board is reset for the other side.
                    if (offsets[activeSide ^ 0x01] != 0) {
                        int winner;
                        // more pairs wins, on a tie the shorter time wins
                        winner = 2;
                        if (flags[0] > flags[1]) {
                            winner = 0;
                        } else if (flags[1] > flags[0]) {
                            winner = 1;
                        } else if (offsets[0] < offsets[1]) {
                            winner = 0;
                        } else if (offsets[1] < offsets[0]) {
                            winner = 1;
                        }
                        if (winner == 2) {
                            gameState = 7;
                        } else {
                            gameState = 6;
                            int msgId = winner == 0 ? 18 : 19;
                            String winnerText = Game.getText(msgId);
                            String name1 = Game.getText(21);
                            footerText = winnerText + name1;
                        }
                    } else {
                        // second player's turn on a fresh board
                        for (int i = 0; i < boardView3.cardCount; ++i) {
                            PageEntry entry = boardView3.cards[i];
                            entry.reset();
                            entry.visible = true;
                            entry.selected = false;
                        }
                        boardView3.cleared = false;

                        // The cursor starts at the board centre: 5 columns give column 2.
                        boardView3.cursorX = boardView3.columns >> 1;
                        boardView3.cursorY = boardView3.rows >> 1;
                        boardView3.reshuffle();
                        activeSide ^= 1;
                        gameState = 4;
                        return;
                    }
                    return;
                }
                break;
            }
            case 12: {
                // Stores this side's time, then a 600 ms timer delays the decision in state 11.
                offsets[activeSide] = elapsedTimer.isExpired() ? elapsedTimer.duration() : elapsedTimer.elapsed();
                elapsedTimer.setDuration(600);
                elapsedTimer.start();
                gameState = 11;
                break;
            }
            case 13: {
                if (engine.isReady()) {
                    engine.startTransition();
                    gameState = 14;
                    leftPanel.visible = false;
                    rightPanel.visible = false;
                }
                break;
            }
            case 14: {
                if (engine.isTransitionDone()) {
                    // The prompt is shown only when the round was not won and either a best time
                    // exists or completion is not 100; otherwise the next screen follows.
                    if (!finished && (hasBestTime || completion != 100)) {
                        String title = Game.getText(213);
                        engine.showPrompt(title, engine.highScore, 0);
                        Game.playMusic((byte) 0, (byte) -1);
                        gameState = 16;

                        waitingForInput = true;
                    } else {
                        advanceScreen();
                    }
                }
                break;
            }
            case 15: {
                boardView3.update(delta);
                if (Game.keyState.wasPressed()) {
                    // Two entries hold the heading and result; four more hold the time and, when
                    // the bonus applies, the best time.
                    String[] msg = elapsedMillis > 0 ? new String[6] : new String[2];
                    msg[0] = Game.getText(190);
                    msg[1] = footerText;
                    if (elapsedMillis > 0) {
                        msg[2] = Game.getText(15);
                        msg[3] = Game.formatTime(elapsedMillis);

                        if (!hasBestTime && bonusArmed) {

                            // First time stored as the best for mode 1, otherwise the smaller of
                            // old and new, cut to short.
                            engine.modeBest[1] = (short) (engine.modeBest[1] == 0 ? elapsedMillis : Game.min(engine.modeBest[1], elapsedMillis));

                            msg[4] = Game.getText(177);
                            msg[5] = Game.formatTime(engine.modeBest[1]);
                        }
                    }
                    engine.showMessage(msg, null);
                    gameState = 13;
                    Game.playMusic((byte) 2, (byte) -1);
                }
                break;
            }
            case 16: {
                // Stays here until pollScreenRequest moves on.
                pollScreenRequest();
                break;
            }
            case 17: {
                boardView3.update(delta);
                // Waits for a key after the board is cleared, then goes to the win state 6.
                if (Game.keyState.wasPressed()) {
                    gameState = 6;
                }
                break;
            }
            default:
                break;
        }
    }

// endregion

}
