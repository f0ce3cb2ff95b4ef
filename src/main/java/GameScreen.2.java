/**
 * Shows a statistics menu. initScreen builds a MenuList holding a summary entry, four
 * category entries and one more entry, and sets the layout offsets and static paging flags.
 * paintScreen redraws the panel when Engine.redrawFlag is set and passes the current selection to
 * drawStatsPage. drawStatsPage draws either a summary page that starts at row firstRow or a single
 * category or item page, using drawLabel and drawValueRow to lay out rows and return their
 * heights. handleInput runs the awardsState machine and flags redraws after keys, while
 * drawUnlockedItem and drawItemInfo render a panel for queued unlockedItems entries. recordsMode gates
 * everything: stat rows are drawn only in modes 1, 2 and 4, and the menu list only in the other
 * modes.
 */
public final class GameScreen extends Screen implements GameTables {
    private MenuList menu;
    static SpriteFrame cachedSprite;
    private byte mode;
    private boolean active;
    private SpriteFrame menuFont;
    public SpriteFrame panelSprite;
    public SpriteFrame titleSprite;
    private MenuItem button_sound;
    private MenuItem exit_only;
    private MenuItem exit_and_edit;
    private MenuItem exit_and_save;
    private MenuItem arrowMap;
    private static int outputSquare = 0;
    private byte selectedItem;
    /**
     * awardsState is 0 while browsing the awardsList, 1 after key 18, 5 or 11 confirms a choice, and
     * 2 while an unlocked item is shown. Key 19 steps back one state, and from state 0 it leaves
     * the screen. The field is static, so it survives between instances.
     */
    private static int awardsState = -1;
    private MenuItem summaryItem;
    private MenuItem currentItem;
    /**
     * pageItems[0..3] hold the category entries and pageItems[4] the last entry added in initScreen.
     * drawStatsPage finds the selection by identity, scanning 4 slots or, in mode 4, 7 slots.
     */
    private MenuItem[] pageItems;
    /**
     * recordsMode selects the mode. Mode 2 shifts the layout 7 pixels down and starts a session. Only
     * modes 1, 2 and 4 draw stat rows, and only the other modes paint the awardsList.
     */
    private static int recordsMode = -1;
    /**
     * These are layout values set in initScreen. rowsTop is the y of the first stats row,
     * rowsPerPage the number of summary rows per page, upArrowY and downArrowY the y of the
     * up and down arrows, and panelY the panel's y. titleY is used only for the mode 2 titles.
     */
    private int titleY;
    private int rowsTop;
    private int rowsPerPage;
    private int upArrowY;
    private int downArrowY;
    private int panelY;
    /**
     * firstRow is the summary row, 1 to 12, at which the page begins. initScreen resets it to 1.
     */
    private static int firstRow = 1;
    /**
     * In arrowFlags, bit 0 means an up arrow is shown and bit 1 a down arrow. drawStatsPage rebuilds
     * it on each summary draw in modes 1 and 2.
     */
    private static byte arrowFlags = 0;
    private Sequencer upArrow;
    private Sequencer downArrow;
    private short[] itemFrames;
    private Cell[] squares;
    private String message;
    private Point loader;
    private static byte[] frameQueue;
    private Point[] elements;
    /**
     * unlockedItems[0..unlockedCount) queues items for the unlock panel, and shownCount is the
     * index drawUnlockedItem shows.
     */
    private int[] unlockedItems;
    private int unlockedCount;
    private int shownCount;
    /**
     * playTime is incremented once per initScreen call in mode 2.
     */
    public static int playTime;
    private static Engine engine;
    /**
     * itemSheet is loaded on first use by drawItemInfo and then shared by all instances.
     */
    public static SpriteFrame itemSheet;
    private static MenuList awardsList;
    private static String[] itemTitles;
    private static String[] categoryTitles;

    private void handleInput(int key) {
        // updateFrame runs first on every call, whatever awardsState is.
        updateFrame(key);
        // Any pending key requests a redraw of level 1. Leaving through key 19 below raises it to
        // 2.
        if (Engine.findPressedKey() != -1) {
            Engine.redrawFlag = 1;
        }
        switch (awardsState) {
            case 0:
                // The menu list receives every key before the named keys below are tested.
                awardsList.updateScroll(key);
                if (Engine.isKeyPressed(19)) {
                    Engine.redrawFlag = 2;
                    engine.playSoundEffect(20);
                    Engine.setActions((byte) 0, (byte) -1);
                    Engine.changeScene(4, false, true);
                } else if (Engine.isKeyPressed(1)) {
                    awardsList.moveUp();
                } else if (Engine.isKeyPressed(2)) {
                    engine.playSoundEffect(21);
                    awardsList.moveDown();
                } else if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                    engine.playSoundEffect(22);
                    // Confirming moves to state 1 and swaps the soft keys, while awardsList keeps its
                    // selection.
                    awardsState = 1;
                    Engine.setActions((byte) -1, (byte) 1);
                }
                // debug shortcut: unlock every item
                if (Engine.cheatsEnabled && Engine.checkCheatCode()) {
                    // This loops over all 18 item ids, the same bound itemTextIndex uses, and
                    // unlocks each one both in the engine and in the list state.
                    for (byte item = 0; item < 18; item++) {
                        engine.unlockAchievement(item);
                        awardsList.checked[item] = true;
                    }
                }
                break;
            case 1:
                // Key 19 returns to state 0, but the cheat test below still runs in the same call.
                // If both fire, the cheat's state 2 is what remains.
                if (Engine.isKeyPressed(19)) {
                    engine.playSoundEffect(20);
                    awardsState = 0;
                    Engine.setActions((byte) 0, (byte) 1);
                }
                if (Engine.cheatsEnabled && Engine.checkCheatCode()) {
                    // The queue is reset to hold only selectedItem, so drawUnlockedItem shows that
                    // item.
                    unlockedCount = 0;
                    engine.unlockAchievement(selectedItem);
                    unlockedItems[unlockedCount++] = selectedItem;
                    shownCount = 0;
                    awardsState = 2;
                    return;
                }
                break;
            case 2:
                // In state 2 only key 19 matters, and it returns to state 1.
                if (Engine.isKeyPressed(19)) {
                    awardsState = 1;
                }
                break;
            default:
                break;
        }
    }

    private void drawItemInfo(int top, int height, byte item) {
        // The sprite is loaded lazily and kept in a static, so the resource is opened only on the
        // first call across all instances.
        if (itemSheet == null) {
            Engine.openResource("/8");
            itemSheet = Engine.createSprite(1, 0);
            Engine.closeResource();
        }
        short frame;
        // Items 0 to 17 map through their kind to a sprite frame, and any other id uses frame -1.
        if (item < 18) {
            byte kind = Engine.rewardUnitIds[item];
            frame = (short) Engine.unitFrames[kind];
        } else {
            frame = -1;
        }
        // space is the height left for text once the picture's height is taken away.
        int space = height - itemSheet.getFrameHeight(frame);
        short textIndex;
        String text;
        // The text names the item's group, taken from groupOf and offset into the text table at
        // 23. Ids with no text index get a fixed two-part message instead.
        if ((textIndex = itemTextIndex(item)) >= 0) {
            Engine.getString(textIndex);
            text = new StringBuffer().append(Engine.getString(235)).append(" \\1\"").append(Engine.getString(23 + groupOf(item)))
                    .append("\"\\0").toString();
        } else {
            text = new StringBuffer().append(Engine.getString(32)).append(Engine.getString(193)).toString();
        }
        short[] lines = Engine.textSprite.wrapText(text, 100, false);
        // wrapText puts the number of wrapped lines in element 0.
        short lineCount = lines[0];
        int free;
        // spare vertical room is split so the picture sits a third of the way down
        if ((free = space - (lineCount * Engine.textSprite.getLineHeight() + (lineCount - 1) * Engine.textSprite.getLineSpacing())) > 0) {
            // For example, a height of 90 and a 30-pixel picture leave space 60. Three lines with
            // getLineHeight 10 and getLineSpacing 2 take 34, so free is 26 and the picture moves down 8.
            top += free / 3;
        }
        int width = itemSheet.getFrameWidth(frame);
        // x is 88 minus half the frame width, which centres the picture on x 88.
        itemSheet.paintFrame(Engine.graphicsContext, frame, 88 - (width >> 1), top, 0, 0, 0);
        int textTop = top + itemSheet.getFrameHeight(frame);
        // With no spare room, the text goes 5 pixels under the picture with anchor 17 and the
        // method stops.
        if (free <= 0) {
            Engine.textSprite.drawPage(Engine.graphicsContext, text, lines, 88, textTop + 5, 0, -1, 17, -1);
            return;
        }
        lineCount = lines[0];
        // textTop is pushed past the whole text block plus another free/3 and drawn with anchor
        // 33, so that value marks where the text ends. In the example, the picture spans top to
        // top+30, the text spans top+38 to top+72, and the last 10 of free stay below.
        textTop += lineCount * Engine.textSprite.getLineHeight() + (lineCount - 1) * Engine.textSprite.getLineSpacing() + free / 3;
        Engine.textSprite.drawPage(Engine.graphicsContext, text, lines, 88, textTop, 0, -1, 33, -1);
    }

    private void drawUnlockedItem() {
        // Nothing is drawn when the queue is empty or shownCount has passed its end. Otherwise the
        // entry at shownCount is drawn.
        if (unlockedCount > 0 && shownCount < unlockedCount) {
            int item = unlockedItems[shownCount];
            // Panel frame 6 is drawn at y 20, centred on x 88. The title and name over it are
            // drawn bold, and the style is reset after each so later text is plain.
            this.panelSprite.paintFrame(Engine.graphicsContext, 6, 88, 20, 0, 0, 0);
            String title = Engine.getString(225);
            Engine.menuSprite.setPalette(1);
            short[] titleLines = Engine.menuSprite.wrapText(title, 100, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, title, titleLines, 88, 6, 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);
            String name = Engine.getString(item + 98);
            Engine.menuSprite.setPalette(1);
            short[] nameLines = Engine.menuSprite.wrapText(name, 100, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, name, nameLines, 88, 30, 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);
            short nameLineCount = nameLines[0];
            // The info block starts 10 pixels under the wrapped name, measured as the line count
            // times getLineHeight plus one getLineSpacing between each pair of lines.
            int top = 30 + (nameLineCount * Engine.menuSprite.getLineHeight() + (nameLineCount - 1) * Engine.menuSprite.getLineSpacing() + 10);
            String info = new StringBuffer().append("\\1").append(Engine.getString(226)).append("\\0")
                    .append(Engine.getString(itemTextIndex((byte) item))).toString();
            short[] infoLines = Engine.textSprite.wrapText(info, 100, false);
            // The info text is drawn from x 35 rather than centred on 88 like the title and name.
            Engine.textSprite.drawPage(Engine.graphicsContext, info, infoLines, 35, top, 0, -1, 20, -1);
            short infoLineCount = infoLines[0];
            top += infoLineCount * Engine.textSprite.getLineHeight() + (infoLineCount - 1) * Engine.textSprite.getLineSpacing();
            // bottom is 4 pixels above the panel's lower edge, measured from the panel's y of 20.
            // The height passed on is therefore the room from top down to that line: a 200-pixel
            // frame and top 120 give 196 - 100 = 96.
            int bottom = this.panelSprite.getFrameHeight(6) - 4;
            drawItemInfo(top, bottom - (top - 20), (byte) item);
        }
    }

    private static short itemTextIndex(byte item) {
        // Ids 0 to 17 map through their kind to a text index offset by 62. A result of -1 tells
        // drawItemInfo to use its fallback message.
        if (item < 18) {
            return (short) (Engine.rewardUnitIds[item] + 62);
        }
        return -1;
    }

    private static int groupOf(byte item) {
        // This returns the first group, scanning in order, whose member list contains item, or -1
        // if none does. An id listed in several groups resolves to the lowest one.
        for (int group = 0; group < Engine.levelRewards.length; group++) {
            byte[] members = Engine.levelRewards[group];
            for (int j = 0; j < members.length; j++) {
                if (item == Engine.levelRewards[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void initScreen() {
        // Mode 2 uses the same layout shifted 7 pixels down (rowsTop, upArrowY,
        // downArrowY and panelY), counts playTime and starts a session before the menu is built.
        if (recordsMode != 2) {
            titleY = 10;
            rowsTop = 45;
            rowsPerPage = 9;
            upArrowY = 38;
            downArrowY = 178;
            panelY = 25;
        } else {
            playTime++;
            titleY = 10;
            rowsTop = 52;
            rowsPerPage = 9;
            upArrowY = 45;
            downArrowY = 185;
            panelY = 32;
            engine.saveStats();
        }
        // The paging state is static, so it is reset here: a new screen starts on summary row 1
        // with no arrow bits set.
        arrowFlags = 0;
        firstRow = 1;
        resetLayout(false, false, 0, 0);
        new Point();
        Engine.currentScene.panelSprite.getFrameWidth(9);
        (awardsList = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1)).applyLayout();
        // The MenuList made just above replaces the static awardsList on every init, dropping any
        // earlier selection. The order of the addItem calls fixes the list order, and pageItems must
        // already have at least five slots.
        awardsList.visible = true;
        summaryItem = awardsList.addItem(Engine.getString(93));
        for (int i = 0; i < 4; i++) {
            pageItems[i] = awardsList.addItem(categoryTitles[i]);
        }
        pageItems[4] = awardsList.addItem(Engine.getString(156));
        // The summary entry starts selected, so the first paint shows summary page 1.
        currentItem = summaryItem;
        this.downArrow = new Sequencer(Engine.currentScene.panelSprite, 0, 0);
        this.upArrow = new Sequencer(Engine.currentScene.panelSprite, 0, 0);
        // The arrow positions set here are provisional, because drawStatsPage moves them to
        // upArrowY and downArrowY before drawing.
        this.upArrow.play(0, 1);
        upArrow.offsetX = 88;
        upArrow.offsetY = 70;
        this.downArrow.play(1, 1);
        downArrow.offsetX = 88;
        downArrow.offsetY = 280;
        if (recordsMode == 2) {
            engine.playSound(2);
        }
    }

    private void paintScreen(Painter painter) {
        // The panel, titles, stat rows and soft keys are drawn only when Engine.redrawFlag is non-zero,
        // which handleInput sets after any key.
        if (Engine.redrawFlag != 0) {
            paintBackdrop(painter);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            if (recordsMode != 2) {
                Engine.currentScene.panelSprite.paintFrame(Engine.graphicsContext, 6, 88, panelY, 0, 0, 0);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(92), 88, 10, 3);
                Engine.menuSprite.setPalette(0);
            } else {
                Engine.currentScene.panelSprite.paintFrame(Engine.graphicsContext, 6, 88, panelY, 0, 0, 0);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(212), 88, titleY - 3, 3);
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(214), 88, titleY + 7, 3);
                Engine.textSprite.setPalette(0);
            }
            // drawStatsPage draws the page for the current selection, but through drawLabel it draws
            // rows only in modes 1, 2 and 4.
            drawStatsPage(currentItem);
            // Modes 1 and 4 get soft keys (-1, 1), mode 2 gets (-1, 3), and every other mode gets
            // (0, 1).
            if (recordsMode != 1 && recordsMode != 4) {
                if (recordsMode == 2) {
                    Engine.setActions((byte) -1, (byte) 3);
                } else {
                    Engine.setActions((byte) 0, (byte) 1);
                }
            } else {
                Engine.setActions((byte) -1, (byte) 1);
            }
        }
        // The awardsList is painted on every call, but only in the modes where drawLabel draws
        // nothing.
        if (recordsMode != 1 && recordsMode != 2 && recordsMode != 4) {
            awardsList.paintList(painter);
        }
    }

    private void drawStatsPage(MenuItem selected) {
        // Rows stack downward from rowsTop, and each drawLabel result is added to top.
        int top = rowsTop;
        this.currentItem = selected;
        int valueWidth = 27 - Engine.max(5, 5);
        int gap = Engine.textSprite.getLineSpacing();
        // The summary entry shows a paged list of up to 12 rows, and any other entry shows one
        // category or item page.
        if (selected == summaryItem) {
            int last = 0;
            int shown = 0;
            int totalPlays = 0;
            int totalScore = 0;
            for (int j = 0; j < 7; j++) {
                totalPlays += engine.itemCounts[j];
            }
            for (int j = 0; j < 7; j++) {
                totalScore += engine.itemTotalTimes[j];
            }

            // each page starts at its own row and falls through to the following rows
            // until rowsPerPage rows have been drawn
            switch (firstRow) {
                case 1: {
                    top += drawLabel(Engine.getString(93), null, top);
                    shown++;
                    // shown is 1 here, so this is the same test the later cases make.
                    if (1 == rowsPerPage) {
                        break;
                    }
                }
                case 2: {
                    // Rows 2 and 5 add an extra line spacing below themselves to separate row groups.
                    top += drawLabel(Engine.getString(188), String.valueOf(engine.appVersion), top) + gap;
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 3: {
                    top += drawLabel(Engine.getString(179), null, top);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 4: {
                    int sum = 0;
                    for (int j = 0; j < 4; j++) {
                        sum += engine.roundCounts[j];
                    }
                    top += drawLabel(Engine.getString(185), String.valueOf(sum), top);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 5: {
                    int sum = 0;
                    for (int j = 0; j < 4; j++) {
                        sum += engine.roundTotalTimes[j];
                    }
                    top += drawValueRow(Engine.getString(182), sum, top, 53, valueWidth) + gap;
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 6: {
                    top += drawLabel(Engine.getString(178), null, top);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 7: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += engine.itemCounts[j];
                    }
                    top += drawLabel(Engine.getString(185), String.valueOf(sum), top);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 8: {
                    int best = 0;
                    for (int j = 0; j < 7; j++) {
                        // Zero entries are skipped as a starting value, and each entry after the
                        // first non-zero one is combined through Engine.min.
                        best = best == 0 ? (int) engine.itemBestTimes[j] : Engine.min(best, engine.itemBestTimes[j]);
                    }
                    // Rows 8 and 9 are left out when there is no best value or no plays. A missing
                    // row does not count toward shown, so the page takes in a later row instead.
                    if (best > 0) {
                        top += drawValueRow(Engine.getString(177), best, top, 53, valueWidth);
                        shown++;
                        if (shown == rowsPerPage) {
                            break;
                        }
                    }
                }
                case 9: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += engine.itemTotalTimes[j];
                    }
                    // totalScore already held this same sum from the loop above, so row 10 reads a
                    // correct total even when the page starts at row 10.
                    totalScore = sum;
                    if (totalPlays > 0) {
                        // This is an integer average, guarded against zero plays: 250 points over
                        // 3 plays gives 83.
                        top += drawValueRow(Engine.getString(181), totalScore / totalPlays, top, 53, valueWidth);
                        shown++;
                        if (shown == rowsPerPage) {
                            break;
                        }
                    }
                }
                case 10: {
                    top += drawValueRow(Engine.getString(182), totalScore, top, 53, valueWidth);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 11: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += engine.itemPoints[j];
                    }
                    top += drawLabel(Engine.getString(183), String.valueOf(sum), top);
                    shown++;
                    if (shown == rowsPerPage) {
                        break;
                    }
                }
                case 12: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += engine.itemBonuses[j];
                    }
                    // Row 12 has no break test because it is the last row, so the page always ends
                    // here.
                    drawLabel(Engine.getString(184), String.valueOf(sum), top);
                    shown++;
                    // the last row was reached, so there is nothing further down
                    last = -shown;
                }
                default:
                    break;
            }
            // With rowsPerPage 9 and firstRow 1, rows 1 to 9 fill the page and last stays 0, giving
            // arrowFlags 2 and only a down arrow. With firstRow 4 and every row present, rows 4 to
            // 12 are drawn, last becomes -9 and arrowFlags is 1, so only an up arrow shows.
            if (recordsMode == 1 || recordsMode == 2) {
                // bit 0: up arrow, bit 1: down arrow
                arrowFlags = 3;
                if (firstRow == 1) {
                    // The mask 0xe clears bit 0 of 3, and 0xd below clears bit 1.
                    arrowFlags &= 0xe;
                } else {
                    this.upArrow.play(0, 1);
                    upArrow.offsetX = 88;
                    upArrow.offsetY = upArrowY;
                    this.upArrow.draw();
                }
                if (last < 0) {
                    arrowFlags &= 0xd;
                } else {
                    this.downArrow.play(1, 1);
                    downArrow.offsetX = 88;
                    downArrow.offsetY = downArrowY;
                    this.downArrow.draw();
                }
            }
        } else {
            // A selection not found leaves index equal to count, and then neither page branch
            // draws anything.
            int count = recordsMode != 4 ? 4 : 7;
            int index;
            for (index = 0; index < count && selected != pageItems[index]; index++) {}
            // rows counts the stat lines under the title so the block can be centred.
            int rows = 3;
            if (count == 4 && index < 4) {
                drawLabel(categoryTitles[index], null, top);
                int kind;
                // kind is index shifted by engine.countInRange. Kinds 2 and 3 have no losses row.
                // For example, kind 0 with plays and a best value gives 3 + 1 + 2 = 6 rows.
                if ((kind = index + engine.countInRange((byte) 0, (byte) index, GameTables.MODE_TABLE)) != 2 && kind != 3) {
                    rows++;
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundBestTimes[index] > 0) {
                        rows += 2;
                    } else {
                        rows++;
                    }
                }
                // (rows >> 1) + rows % 2 rounds rows/2 up, so the block is centred on y 102. Six
                // rows start 3 row steps above it and seven rows start 4.
                int y = 102 - ((rows >> 1) + rows % 2) * (Engine.textSprite.getHeight() + gap);
                y += drawLabel(Engine.getString(185), String.valueOf(engine.roundCounts[index]), y);
                y += drawLabel(Engine.getString(186), String.valueOf(engine.roundWins[index]), y);
                if (kind != 2 && kind != 3) {
                    if (kind == 0) {
                        // For kind 0 the losses also exclude engine.bestRound: plays minus wins
                        // minus bonusCount.
                        y += drawLabel(Engine.getString(187),
                                String.valueOf(engine.roundCounts[index] - engine.roundWins[index] - engine.bestRound), y);
                    } else {
                        y += drawLabel(Engine.getString(187), String.valueOf(engine.roundCounts[index] - engine.roundWins[index]), y);
                    }
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundBestTimes[index] > 0) {
                        y += drawValueRow(Engine.getString(177), engine.roundBestTimes[index], y, 53, valueWidth);
                    }
                    y += drawValueRow(Engine.getString(181), engine.roundTotalTimes[index] / engine.roundCounts[index], y, 53, valueWidth);
                }
                // The total score row is always drawn, and the return skips the item branch.
                drawValueRow(Engine.getString(182), engine.roundTotalTimes[index], y, 53, valueWidth);
                return;
            }
            if (count == 7 && index < 7) {
                // An item page starts rows at 3 (plays, total, completions), adds 2 for best and
                // average when the item has plays, and adds 1 for the failures row on every index
                // except 6.
                drawLabel(itemTitles[index], null, top);
                if (engine.itemCounts[index] > 0) {
                    rows += 2;
                }
                if (index != 6) {
                    rows++;
                }
                int y = 102 - ((rows >> 1) + rows % 2) * (Engine.textSprite.getHeight() + gap);
                y += drawLabel(Engine.getString(185), String.valueOf(engine.itemCounts[index]), y);
                if (engine.itemCounts[index] > 0) {
                    y += drawValueRow(Engine.getString(177), engine.itemBestTimes[index], y, 53, valueWidth);
                    y += drawValueRow(Engine.getString(181), engine.itemTotalTimes[index] / engine.itemCounts[index], y, 53, valueWidth);
                }
                y += drawValueRow(Engine.getString(182), engine.itemTotalTimes[index], y, 53, valueWidth);
                y += drawLabel(Engine.getString(183), String.valueOf(engine.itemPoints[index]), y);
                if (index != 6) {
                    drawLabel(Engine.getString(184), String.valueOf(engine.itemBonuses[index]), y);
                }
            }
        }
    }

    // returns the height of the drawn row
    private static int drawLabel(String label, String value, int top) {
        // Outside modes 1, 2 and 4 nothing is drawn and 0 is returned, so the callers' y values
        // stop advancing.
        if (recordsMode != 1 && recordsMode != 2 && recordsMode != 4) {
            return 0;
        }
        // A Color is created with one colour for titles and another for value rows.
        new Color(value == null ? 0xFFFFFF : 0xA4C9F1);
        short[] rows;
        if (value != null) {
            // label on the left, value on the right of the same line
            rows = Engine.textSprite.wrapText(label, 80, false);
            // Label and value share one y, shifted down half a row per extra wrapped line, so they
            // stay level when the label wraps to its 80-pixel width.
            Engine.textSprite.drawPage(Engine.graphicsContext, label, rows, 35,
                    top + (Engine.textSprite.getHeight() >> 1) * (rows[0] - 1), 0, 999, 6, -1);
            Engine.textSprite.drawString(Engine.graphicsContext, value, 140,
                    top + (Engine.textSprite.getHeight() >> 1) * (rows[0] - 1), 10);
        } else {
            // only the label, as a title
            Engine.textSprite.setPalette(1);
            // Titles wrap at 100 pixels and are centred on x 88 in bold, and the style is reset so
            // the next row is plain.
            rows = Engine.textSprite.wrapText(label, 100, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, label, rows, 88,
                    top + (Engine.textSprite.getHeight() >> 1) * (rows[0] - 1), 0, 999, 3, -1);
            Engine.textSprite.setPalette(0);
        }
        // A one-line row is 14 pixels high and each extra wrapped line adds getHeight, so with
        // getHeight 12 a two-line label returns 26.
        return 14 + Engine.textSprite.getHeight() * (rows[0] - 1);
    }

    private int drawValueRow(String label, int value, int top, int begin, int end) {
        // The value is formatted by Engine.formatTime and drawn through drawLabel, which also
        // supplies the returned row height.
        return drawLabel(label, Engine.formatTime(value), top);
    }

    private byte pickSquare() {
        // This picks a random index 0 to 8, so squares must hold at least nine entries. A square
        // whose state is zero or less is returned at once.
        byte tries = 10;
        byte index;
        byte left;
        do {
            index = (byte) Engine.randomInt(9);
            if (squares[index].state <= 0) {
                return index;
            }
            // left is 10 on the first draw and 0 on the eleventh, so the first ten draws accept
            // only an empty square. From the eleventh draw on, a square with a state of exactly 1
            // also ends the loop.
            left = tries;
            tries = (byte) (left - 1);
        } while (left > 0 || squares[index].state != 1);
        return index;
    }
}
