/**
 * Shows a statistics menu. initScreen builds a GameState list holding a summary entry, four
 * category entries and one more entry, and sets the layout offsets and static paging flags.
 * paintScreen redraws the panel when Game.redraw is set and passes the current selection to
 * menu_events. menu_events draws either a summary page that starts at row lastPage or a single
 * category or item page, using drawLabel and drawValueRow to lay out rows and return their
 * heights. handleInput runs the inputState machine and flags redraws after keys, while
 * drawUnlockedItem and drawItemInfo render a panel for queued unlockedItems entries. nowGame gates
 * everything: stat rows are drawn only in modes 1, 2 and 4, and the menu list only in the other
 * modes.
 */
public final class GameScreen extends ScreenBase implements Tickable {
    private GameState screen;
    static BitmapFont cachedSprite;
    private byte mode;
    private boolean active;
    private BitmapFont menuFont;
    public BitmapFont panelSprite;
    public BitmapFont titleSprite;
    private Button button_sound;
    private Button exit_only;
    private Button exit_and_edit;
    private Button exit_and_save;
    private Button arrowMap;
    private static int outputSquare = 0;
    private byte selectedItem;
    /**
     * inputState is 0 while browsing the GAME list, 1 after key 18, 5 or 11 confirms a choice, and
     * 2 while an unlocked item is shown. Key 19 steps back one state, and from state 0 it leaves
     * the screen. The field is static, so it survives between instances.
     */
    private static int inputState = -1;
    private Button iconButton;
    private Button selectedButton;
    /**
     * button[0..3] hold the category entries and button[4] the last entry added in initScreen.
     * menu_events finds the selection by identity, scanning 4 slots or, in mode 4, 7 slots.
     */
    private Button[] button;
    /**
     * nowGame selects the mode. Mode 2 shifts the layout 7 pixels down and starts a session. Only
     * modes 1, 2 and 4 draw stat rows, and only the other modes paint the GAME list.
     */
    private static int nowGame = -1;
    /**
     * These are layout values set in initScreen. menuScroll is the y of the first stats row,
     * itemHeight the number of summary rows per page, firstRowHeight and secondRowY the y of the
     * up and down arrows, and panelY the panel's y. menuTop is used only for the mode 2 titles.
     */
    private int menuTop;
    private int menuScroll;
    private int itemHeight;
    private int firstRowHeight;
    private int secondRowY;
    private int panelY;
    /**
     * lastPage is the summary row, 1 to 12, at which the page begins. initScreen resets it to 1.
     */
    private static int lastPage = 1;
    /**
     * In backflag, bit 0 means an up arrow is shown and bit 1 a down arrow. menu_events rebuilds
     * it on each summary draw in modes 1 and 2.
     */
    private static byte backflag = 0;
    private Arrow arrowSelectPatterns;
    private Arrow arrowBottom;
    private short[] itemFrames;
    private Square[] squares;
    private String message;
    private Loader loader;
    private static byte[] frameQueue;
    private Element[] elements;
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
    private static Game game;
    /**
     * bgSprite is loaded on first use by drawItemInfo and then shared by all instances.
     */
    public static BitmapFont bgSprite;
    private static GameState GAME;
    private static String[] itemTitles;
    private static String[] categoryTitles;

    private void handleInput(int key) {
        // updateFrame runs first on every call, whatever inputState is.
        updateFrame(key);
        // Any pending key requests a redraw of level 1. Leaving through key 19 below raises it to
        // 2.
        if (Game.getKey() != -1) {
            Game.redraw = 1;
        }
        switch (inputState) {
            case 0:
                // The menu list receives every key before the named keys below are tested.
                GAME.handleKey(key);
                if (Game.isKeyPressed(19)) {
                    Game.redraw = 2;
                    game.playSound(20);
                    Game.setSoftKeys((byte) 0, (byte) -1);
                    Game.switchScreen(4, false, true);
                } else if (Game.isKeyPressed(1)) {
                    GAME.selectPrevious();
                } else if (Game.isKeyPressed(2)) {
                    game.playSound(21);
                    GAME.selectNext();
                } else if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                    game.playSound(22);
                    // Confirming moves to state 1 and swaps the soft keys, while GAME keeps its
                    // selection.
                    inputState = 1;
                    Game.setSoftKeys((byte) -1, (byte) 1);
                }
                // debug shortcut: unlock every item
                if (Game.debug && Game.checkCheatCode()) {
                    // This loops over all 18 item ids, the same bound itemTextIndex uses, and
                    // unlocks each one both in the game and in the list state.
                    for (byte item = 0; item < 18; item++) {
                        game.unlockItem(item);
                        GAME.unlocked[item] = true;
                    }
                }
                break;
            case 1:
                // Key 19 returns to state 0, but the cheat test below still runs in the same call.
                // If both fire, the cheat's state 2 is what remains.
                if (Game.isKeyPressed(19)) {
                    game.playSound(20);
                    inputState = 0;
                    Game.setSoftKeys((byte) 0, (byte) 1);
                }
                if (Game.debug && Game.checkCheatCode()) {
                    // The queue is reset to hold only selectedItem, so drawUnlockedItem shows that
                    // item.
                    unlockedCount = 0;
                    game.unlockItem(selectedItem);
                    unlockedItems[unlockedCount++] = selectedItem;
                    shownCount = 0;
                    inputState = 2;
                    return;
                }
                break;
            case 2:
                // In state 2 only key 19 matters, and it returns to state 1.
                if (Game.isKeyPressed(19)) {
                    inputState = 1;
                }
                break;
            default:
                break;
        }
    }

    private void drawItemInfo(int top, int height, byte item) {
        // The sprite is loaded lazily and kept in a static, so the resource is opened only on the
        // first call across all instances.
        if (bgSprite == null) {
            Game.openResource("/8");
            bgSprite = Game.loadSprite(1, 0);
            Game.closeResource();
        }
        short frame;
        // Items 0 to 17 map through their kind to a sprite frame, and any other id uses frame -1.
        if (item < 18) {
            byte kind = Game.itemKinds[item];
            frame = (short) Game.kindFrames[kind];
        } else {
            frame = -1;
        }
        // space is the height left for text once the picture's height is taken away.
        int space = height - bgSprite.frameHeight(frame);
        short textIndex;
        String text;
        // The text names the item's group, taken from groupOf and offset into the text table at
        // 23. Ids with no text index get a fixed two-part message instead.
        if ((textIndex = itemTextIndex(item)) >= 0) {
            Game.getText(textIndex);
            text = new StringBuffer().append(Game.getText(235)).append(" \\1\"").append(Game.getText(23 + groupOf(item)))
                    .append("\"\\0").toString();
        } else {
            text = new StringBuffer().append(Game.getText(32)).append(Game.getText(193)).toString();
        }
        short[] lines = Game.smallFont.wrapText(text, 100, false);
        // wrapText puts the number of wrapped lines in element 0.
        short lineCount = lines[0];
        int free;
        // spare vertical room is split so the picture sits a third of the way down
        if ((free = space - (lineCount * Game.smallFont.glyphHeight() + (lineCount - 1) * Game.smallFont.lineGap())) > 0) {
            // For example, a height of 90 and a 30-pixel picture leave space 60. Three lines with
            // glyphHeight 10 and lineGap 2 take 34, so free is 26 and the picture moves down 8.
            top += free / 3;
        }
        int width = bgSprite.frameWidth(frame);
        // x is 88 minus half the frame width, which centres the picture on x 88.
        bgSprite.drawFrame(Game.graphics, frame, 88 - (width >> 1), top, 0, 0, 0);
        int textTop = top + bgSprite.frameHeight(frame);
        // With no spare room, the text goes 5 pixels under the picture with anchor 17 and the
        // method stops.
        if (free <= 0) {
            Game.smallFont.drawWrapped(Game.graphics, text, lines, 88, textTop + 5, 0, -1, 17, -1);
            return;
        }
        lineCount = lines[0];
        // textTop is pushed past the whole text block plus another free/3 and drawn with anchor
        // 33, so that value marks where the text ends. In the example, the picture spans top to
        // top+30, the text spans top+38 to top+72, and the last 10 of free stay below.
        textTop += lineCount * Game.smallFont.glyphHeight() + (lineCount - 1) * Game.smallFont.lineGap() + free / 3;
        Game.smallFont.drawWrapped(Game.graphics, text, lines, 88, textTop, 0, -1, 33, -1);
    }

    private void drawUnlockedItem() {
        // Nothing is drawn when the queue is empty or shownCount has passed its end. Otherwise the
        // entry at shownCount is drawn.
        if (unlockedCount > 0 && shownCount < unlockedCount) {
            int item = unlockedItems[shownCount];
            // Panel frame 6 is drawn at y 20, centred on x 88. The title and name over it are
            // drawn bold, and the style is reset after each so later text is plain.
            this.panelSprite.drawFrame(Game.graphics, 6, 88, 20, 0, 0, 0);
            String title = Game.getText(225);
            Game.largeFont.setStyle(1);
            short[] titleLines = Game.largeFont.wrapText(title, 100, false);
            Game.largeFont.drawWrapped(Game.graphics, title, titleLines, 88, 6, 0, -1, 17, -1);
            Game.largeFont.setStyle(0);
            String name = Game.getText(item + 98);
            Game.largeFont.setStyle(1);
            short[] nameLines = Game.largeFont.wrapText(name, 100, false);
            Game.largeFont.drawWrapped(Game.graphics, name, nameLines, 88, 30, 0, -1, 17, -1);
            Game.largeFont.setStyle(0);
            short nameLineCount = nameLines[0];
            // The info block starts 10 pixels under the wrapped name, measured as the line count
            // times glyphHeight plus one lineGap between each pair of lines.
            int top = 30 + (nameLineCount * Game.largeFont.glyphHeight() + (nameLineCount - 1) * Game.largeFont.lineGap() + 10);
            String info = new StringBuffer().append("\\1").append(Game.getText(226)).append("\\0")
                    .append(Game.getText(itemTextIndex((byte) item))).toString();
            short[] infoLines = Game.smallFont.wrapText(info, 100, false);
            // The info text is drawn from x 35 rather than centred on 88 like the title and name.
            Game.smallFont.drawWrapped(Game.graphics, info, infoLines, 35, top, 0, -1, 20, -1);
            short infoLineCount = infoLines[0];
            top += infoLineCount * Game.smallFont.glyphHeight() + (infoLineCount - 1) * Game.smallFont.lineGap();
            // bottom is 4 pixels above the panel's lower edge, measured from the panel's y of 20.
            // The height passed on is therefore the room from top down to that line: a 200-pixel
            // frame and top 120 give 196 - 100 = 96.
            int bottom = this.panelSprite.frameHeight(6) - 4;
            drawItemInfo(top, bottom - (top - 20), (byte) item);
        }
    }

    private static short itemTextIndex(byte item) {
        // Ids 0 to 17 map through their kind to a text index offset by 62. A result of -1 tells
        // drawItemInfo to use its fallback message.
        if (item < 18) {
            return (short) (Game.itemKinds[item] + 62);
        }
        return -1;
    }

    private static int groupOf(byte item) {
        // This returns the first group, scanning in order, whose member list contains item, or -1
        // if none does. An id listed in several groups resolves to the lowest one.
        for (int group = 0; group < Game.itemGroups.length; group++) {
            byte[] members = Game.itemGroups[group];
            for (int j = 0; j < members.length; j++) {
                if (item == Game.itemGroups[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void initScreen() {
        // Mode 2 uses the same layout shifted 7 pixels down (menuScroll, firstRowHeight,
        // secondRowY and panelY), counts playTime and starts a session before the menu is built.
        if (nowGame != 2) {
            menuTop = 10;
            menuScroll = 45;
            itemHeight = 9;
            firstRowHeight = 38;
            secondRowY = 178;
            panelY = 25;
        } else {
            playTime++;
            menuTop = 10;
            menuScroll = 52;
            itemHeight = 9;
            firstRowHeight = 45;
            secondRowY = 185;
            panelY = 32;
            game.startSession();
        }
        // The paging state is static, so it is reset here: a new screen starts on summary row 1
        // with no arrow bits set.
        backflag = 0;
        lastPage = 1;
        createArrows(false, false, 0, 0);
        new Loader();
        Game.desktop.panelSprite.frameWidth(9);
        (GAME = new GameState(true, Game.largeFont, (byte) 1, false, (byte) 1)).reset();
        // The GameState made just above replaces the static GAME on every init, dropping any
        // earlier selection. The order of the addItem calls fixes the list order, and button must
        // already have at least five slots.
        GAME.enabled = true;
        iconButton = GAME.addItem(Game.getText(93));
        for (int i = 0; i < 4; i++) {
            button[i] = GAME.addItem(categoryTitles[i]);
        }
        button[4] = GAME.addItem(Game.getText(156));
        // The summary entry starts selected, so the first paint shows summary page 1.
        selectedButton = iconButton;
        this.arrowBottom = new Arrow(Game.desktop.panelSprite, 0, 0);
        this.arrowSelectPatterns = new Arrow(Game.desktop.panelSprite, 0, 0);
        // The arrow positions set here are provisional, because menu_events moves them to
        // firstRowHeight and secondRowY before drawing.
        this.arrowSelectPatterns.setFrame(0, 1);
        arrowSelectPatterns.x = 88;
        arrowSelectPatterns.y = 70;
        this.arrowBottom.setFrame(1, 1);
        arrowBottom.x = 88;
        arrowBottom.y = 280;
        if (nowGame == 2) {
            game.begin(2);
        }
    }

    private void paintScreen(Painter painter) {
        // The panel, titles, stat rows and soft keys are drawn only when Game.redraw is non-zero,
        // which handleInput sets after any key.
        if (Game.redraw != 0) {
            drawBackground(painter);
            Game.drawHeader(Game.smallFont, Game.getText(27));
            if (nowGame != 2) {
                Game.desktop.panelSprite.drawFrame(Game.graphics, 6, 88, panelY, 0, 0, 0);
                Game.largeFont.setStyle(1);
                Game.largeFont.drawString(Game.graphics, Game.getText(92), 88, 10, 3);
                Game.largeFont.setStyle(0);
            } else {
                Game.desktop.panelSprite.drawFrame(Game.graphics, 6, 88, panelY, 0, 0, 0);
                Game.largeFont.drawString(Game.graphics, Game.getText(212), 88, menuTop - 3, 3);
                Game.smallFont.setStyle(1);
                Game.smallFont.drawString(Game.graphics, Game.getText(214), 88, menuTop + 7, 3);
                Game.smallFont.setStyle(0);
            }
            // menu_events draws the page for the current selection, but through drawLabel it draws
            // rows only in modes 1, 2 and 4.
            menu_events(selectedButton);
            // Modes 1 and 4 get soft keys (-1, 1), mode 2 gets (-1, 3), and every other mode gets
            // (0, 1).
            if (nowGame != 1 && nowGame != 4) {
                if (nowGame == 2) {
                    Game.setSoftKeys((byte) -1, (byte) 3);
                } else {
                    Game.setSoftKeys((byte) 0, (byte) 1);
                }
            } else {
                Game.setSoftKeys((byte) -1, (byte) 1);
            }
        }
        // The GAME list is painted on every call, but only in the modes where drawLabel draws
        // nothing.
        if (nowGame != 1 && nowGame != 2 && nowGame != 4) {
            GAME.paint(painter);
        }
    }

    private void menu_events(Button selected) {
        // Rows stack downward from menuScroll, and each drawLabel result is added to top.
        int top = menuScroll;
        this.selectedButton = selected;
        int valueWidth = 27 - Game.computeOffset(5, 5);
        int gap = Game.smallFont.lineGap();
        // The summary entry shows a paged list of up to 12 rows, and any other entry shows one
        // category or item page.
        if (selected == iconButton) {
            int last = 0;
            int shown = 0;
            int totalPlays = 0;
            int totalScore = 0;
            for (int j = 0; j < 7; j++) {
                totalPlays += game.itemPlays[j];
            }
            for (int j = 0; j < 7; j++) {
                totalScore += game.itemScores[j];
            }

            // each page starts at its own row and falls through to the following rows
            // until itemHeight rows have been drawn
            switch (lastPage) {
                case 1: {
                    top += drawLabel(Game.getText(93), null, top);
                    shown++;
                    // shown is 1 here, so this is the same test the later cases make.
                    if (1 == itemHeight) {
                        break;
                    }
                }
                case 2: {
                    // Rows 2 and 5 add an extra lineGap below themselves to separate row groups.
                    top += drawLabel(Game.getText(188), String.valueOf(game.points), top) + gap;
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 3: {
                    top += drawLabel(Game.getText(179), null, top);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 4: {
                    int sum = 0;
                    for (int j = 0; j < 4; j++) {
                        sum += game.categoryPlays[j];
                    }
                    top += drawLabel(Game.getText(185), String.valueOf(sum), top);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 5: {
                    int sum = 0;
                    for (int j = 0; j < 4; j++) {
                        sum += game.categoryScores[j];
                    }
                    top += drawValueRow(Game.getText(182), sum, top, 53, valueWidth) + gap;
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 6: {
                    top += drawLabel(Game.getText(178), null, top);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 7: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += game.itemPlays[j];
                    }
                    top += drawLabel(Game.getText(185), String.valueOf(sum), top);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 8: {
                    int best = 0;
                    for (int j = 0; j < 7; j++) {
                        // Zero entries are skipped as a starting value, and each entry after the
                        // first non-zero one is combined through Game.best.
                        best = best == 0 ? (int) game.itemBest[j] : Game.best(best, game.itemBest[j]);
                    }
                    // Rows 8 and 9 are left out when there is no best value or no plays. A missing
                    // row does not count toward shown, so the page takes in a later row instead.
                    if (best > 0) {
                        top += drawValueRow(Game.getText(177), best, top, 53, valueWidth);
                        shown++;
                        if (shown == itemHeight) {
                            break;
                        }
                    }
                }
                case 9: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += game.itemScores[j];
                    }
                    // totalScore already held this same sum from the loop above, so row 10 reads a
                    // correct total even when the page starts at row 10.
                    totalScore = sum;
                    if (totalPlays > 0) {
                        // This is an integer average, guarded against zero plays: 250 points over
                        // 3 plays gives 83.
                        top += drawValueRow(Game.getText(181), totalScore / totalPlays, top, 53, valueWidth);
                        shown++;
                        if (shown == itemHeight) {
                            break;
                        }
                    }
                }
                case 10: {
                    top += drawValueRow(Game.getText(182), totalScore, top, 53, valueWidth);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 11: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += game.itemCompletions[j];
                    }
                    top += drawLabel(Game.getText(183), String.valueOf(sum), top);
                    shown++;
                    if (shown == itemHeight) {
                        break;
                    }
                }
                case 12: {
                    int sum = 0;
                    for (int j = 0; j < 7; j++) {
                        sum += game.itemFailures[j];
                    }
                    // Row 12 has no break test because it is the last row, so the page always ends
                    // here.
                    drawLabel(Game.getText(184), String.valueOf(sum), top);
                    shown++;
                    // the last row was reached, so there is nothing further down
                    last = -shown;
                }
                default:
                    break;
            }
            // With itemHeight 9 and lastPage 1, rows 1 to 9 fill the page and last stays 0, giving
            // backflag 2 and only a down arrow. With lastPage 4 and every row present, rows 4 to
            // 12 are drawn, last becomes -9 and backflag is 1, so only an up arrow shows.
            if (nowGame == 1 || nowGame == 2) {
                // bit 0: up arrow, bit 1: down arrow
                backflag = 3;
                if (lastPage == 1) {
                    // The mask 0xe clears bit 0 of 3, and 0xd below clears bit 1.
                    backflag &= 0xe;
                } else {
                    this.arrowSelectPatterns.setFrame(0, 1);
                    arrowSelectPatterns.x = 88;
                    arrowSelectPatterns.y = firstRowHeight;
                    this.arrowSelectPatterns.draw();
                }
                if (last < 0) {
                    backflag &= 0xd;
                } else {
                    this.arrowBottom.setFrame(1, 1);
                    arrowBottom.x = 88;
                    arrowBottom.y = secondRowY;
                    this.arrowBottom.draw();
                }
            }
        } else {
            // A selection not found leaves index equal to count, and then neither page branch
            // draws anything.
            int count = nowGame != 4 ? 4 : 7;
            int index;
            for (index = 0; index < count && selected != button[index]; index++) {}
            // rows counts the stat lines under the title so the block can be centred.
            int rows = 3;
            if (count == 4 && index < 4) {
                drawLabel(categoryTitles[index], null, top);
                int kind;
                // kind is index shifted by game.categoryOffset. Kinds 2 and 3 have no losses row.
                // For example, kind 0 with plays and a best value gives 3 + 1 + 2 = 6 rows.
                if ((kind = index + game.categoryOffset((byte) 0, (byte) index, Tickable.RANDOM)) != 2 && kind != 3) {
                    rows++;
                }
                if (game.categoryPlays[index] > 0) {
                    if (game.categoryBest[index] > 0) {
                        rows += 2;
                    } else {
                        rows++;
                    }
                }
                // (rows >> 1) + rows % 2 rounds rows/2 up, so the block is centred on y 102. Six
                // rows start 3 row steps above it and seven rows start 4.
                int y = 102 - ((rows >> 1) + rows % 2) * (Game.smallFont.rowHeight() + gap);
                y += drawLabel(Game.getText(185), String.valueOf(game.categoryPlays[index]), y);
                y += drawLabel(Game.getText(186), String.valueOf(game.categoryWins[index]), y);
                if (kind != 2 && kind != 3) {
                    if (kind == 0) {
                        // For kind 0 the losses also exclude game.bonusCount: plays minus wins
                        // minus bonusCount.
                        y += drawLabel(Game.getText(187),
                                String.valueOf(game.categoryPlays[index] - game.categoryWins[index] - game.bonusCount), y);
                    } else {
                        y += drawLabel(Game.getText(187), String.valueOf(game.categoryPlays[index] - game.categoryWins[index]), y);
                    }
                }
                if (game.categoryPlays[index] > 0) {
                    if (game.categoryBest[index] > 0) {
                        y += drawValueRow(Game.getText(177), game.categoryBest[index], y, 53, valueWidth);
                    }
                    y += drawValueRow(Game.getText(181), game.categoryScores[index] / game.categoryPlays[index], y, 53, valueWidth);
                }
                // The total score row is always drawn, and the return skips the item branch.
                drawValueRow(Game.getText(182), game.categoryScores[index], y, 53, valueWidth);
                return;
            }
            if (count == 7 && index < 7) {
                // An item page starts rows at 3 (plays, total, completions), adds 2 for best and
                // average when the item has plays, and adds 1 for the failures row on every index
                // except 6.
                drawLabel(itemTitles[index], null, top);
                if (game.itemPlays[index] > 0) {
                    rows += 2;
                }
                if (index != 6) {
                    rows++;
                }
                int y = 102 - ((rows >> 1) + rows % 2) * (Game.smallFont.rowHeight() + gap);
                y += drawLabel(Game.getText(185), String.valueOf(game.itemPlays[index]), y);
                if (game.itemPlays[index] > 0) {
                    y += drawValueRow(Game.getText(177), game.itemBest[index], y, 53, valueWidth);
                    y += drawValueRow(Game.getText(181), game.itemScores[index] / game.itemPlays[index], y, 53, valueWidth);
                }
                y += drawValueRow(Game.getText(182), game.itemScores[index], y, 53, valueWidth);
                y += drawLabel(Game.getText(183), String.valueOf(game.itemCompletions[index]), y);
                if (index != 6) {
                    drawLabel(Game.getText(184), String.valueOf(game.itemFailures[index]), y);
                }
            }
        }
    }

    // returns the height of the drawn row
    private static int drawLabel(String label, String value, int top) {
        // Outside modes 1, 2 and 4 nothing is drawn and 0 is returned, so the callers' y values
        // stop advancing.
        if (nowGame != 1 && nowGame != 2 && nowGame != 4) {
            return 0;
        }
        // A TextColor is created with one colour for titles and another for value rows.
        new TextColor(value == null ? 0xFFFFFF : 0xA4C9F1);
        short[] rows;
        if (value != null) {
            // label on the left, value on the right of the same line
            rows = Game.smallFont.wrapText(label, 80, false);
            // Label and value share one y, shifted down half a row per extra wrapped line, so they
            // stay level when the label wraps to its 80-pixel width.
            Game.smallFont.drawWrapped(Game.graphics, label, rows, 35,
                    top + (Game.smallFont.rowHeight() >> 1) * (rows[0] - 1), 0, 999, 6, -1);
            Game.smallFont.drawString(Game.graphics, value, 140,
                    top + (Game.smallFont.rowHeight() >> 1) * (rows[0] - 1), 10);
        } else {
            // only the label, as a title
            Game.smallFont.setStyle(1);
            // Titles wrap at 100 pixels and are centred on x 88 in bold, and the style is reset so
            // the next row is plain.
            rows = Game.smallFont.wrapText(label, 100, false);
            Game.smallFont.drawWrapped(Game.graphics, label, rows, 88,
                    top + (Game.smallFont.rowHeight() >> 1) * (rows[0] - 1), 0, 999, 3, -1);
            Game.smallFont.setStyle(0);
        }
        // A one-line row is 14 pixels high and each extra wrapped line adds rowHeight, so with
        // rowHeight 12 a two-line label returns 26.
        return 14 + Game.smallFont.rowHeight() * (rows[0] - 1);
    }

    private int drawValueRow(String label, int value, int top, int begin, int end) {
        // The value is formatted by Game.formatNumber and drawn through drawLabel, which also
        // supplies the returned row height.
        return drawLabel(label, Game.formatNumber(value), top);
    }

    private byte pickSquare() {
        // This picks a random index 0 to 8, so squares must hold at least nine entries. A square
        // whose count is zero or less is returned at once.
        byte tries = 10;
        byte index;
        byte left;
        do {
            index = (byte) Game.random(9);
            if (squares[index].count <= 0) {
                return index;
            }
            // left is 10 on the first draw and 0 on the eleventh, so the first ten draws accept
            // only an empty square. From the eleventh draw on, a square with a count of exactly 1
            // also ends the loop.
            left = tries;
            tries = (byte) (left - 1);
        } while (left > 0 || squares[index].count != 1);
        return index;
    }
}
