/**
 * Holds up to 20 menu rows, tracks one enabled row as the selection, and draws a page of pageSize
 * rows starting at firstVisible. Rows enter through addItem or addCheckItem, both ending in
 * appendItem, which selects the first enabled row appended; applyLayout then sizes and stacks them
 * for the current GameState. moveUp and moveDown walk to the previous or next enabled row,
 * wrapping while looping is set, and slide firstVisible so the selection stays on the page.
 * updateScroll advances animations by a time delta and eases scrollOffset, and paint draws
 * according to state, which is 0 for the default constructor and 1 for the public one.
 */
public final class MenuList extends Entity {
    
    /**
     * Slot of selectedItem in items; also the target row for the scroll easing in updateScroll.
     */
    private int selectedIndex;
    /**
     * Index of the first row paint draws; findNext and findPrevious move it by one as the
     * selection leaves the page, and reset it when they wrap.
     */
    private int firstVisible = 0;
    /**
     * Row height in pixels, set by layoutItems; used for new rows, scroll targets and paint
     * positions.
     */
    private int itemHeight;
    /**
     * Pixel scroll position that updateScroll eases toward itemHeight * selectedIndex.
     */
    private short scrollOffset;
    /**
     * Sum of itemHeight over rows added by addItem and addCheckItem; gives each new row its y and
     * bounds scrollOffset.
     */
    private short contentHeight;
    /**
     * Per-slot check states indexed by addIndex; null until enableChecks, and while null, rows get
     * no check box or indent.
     */
    protected boolean[] checked;
    /**
     * When false, new rows start their label scroll at once and updateScroll keeps scrollOffset
     * half a page from either end.
     */
    private boolean ready;
    /**
     * Row storage with a fixed capacity of 20; only the first count slots are live.
     */
    private MenuItem[] items;
    private MenuItem selectedItem;
    /**
     * Number of live rows in items.
     */
    private int count;
    /**
     * Rows added through addItem or addCheckItem since the last clearItems; removeItem does not
     * lower it, and paintArrows compares it with pageSize.
     */
    private short addIndex;
    private SpriteFrame font;
    private Engine engine;
    public int alignY;
    public int alignX;
    public int rowAnchor;
    private Sequencer upArrow;
    private Sequencer downArrow;
    private Sequencer cursor;
    Point listOrigin = new Point();
    /**
     * 0 draws all rows in one clipped pass; 1 draws the paged view; 2 is animated by updateScroll
     * but paint has no case for it.
     */
    private int state;
    
    private boolean circular;
    /**
     * Rows shown per page, set by layoutItems; 0 until then.
     */
    private int pageSize;
    /**
     * Set in the constructor and read by findNext, findPrevious and removeItem; when true the
     * selection wraps from one end to the other.
     */
    private boolean looping;
    
    /**
     * Uses anchor 9 through the private constructor, so state stays 0 and font, engine and the
     * arrow sequencers stay unset.
     */
    public MenuList() {
        this((byte)9);
    }
    
    /**
     * Builds the paged list (state 1): stores font and flags, copies the default alignments from
     * MenuItem and makes the arrow and cursor sequencers from the current scene's icon sheet.
     */
    public MenuList(final boolean ready, final SpriteFrame font, final byte b, final boolean circular, final byte anchor) {
        this(anchor);
        this.ready = ready;
        this.font = font;
        this.circular = circular;
        this.alignX = MenuItem.defaultAlignX;
        this.alignY = MenuItem.defaultAlignY;
        this.rowAnchor = MenuItem.defaultAnchor;
        this.addIndex = 0;
        this.contentHeight = 0;
        this.engine = GloftWALL.instance.engine;
        this.upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        this.downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        this.cursor = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        Engine.currentScene.iconSheet.getFrameHeight(0);
        // State 1 makes updateScroll animate and paint draw the paged view with cursor and
        // arrows. State 0 only updates and paints items.
        this.state = 1;
    }
    
    /**
     * Steps both arrow animations by delta; called from updateScroll in states 1 and 2.
     */
    final void advanceArrows(final int delta) {
        this.upArrow.update(delta);
        this.downArrow.update(delta);
    }
    
    /**
     * Draws the up arrow above and the down arrow below the list, both centred on its width, and
     * only when there are more rows than fit on a page. Vertical nudges depend on the screen
     * state; for example state 3 gives +3 for the up arrow and -5 for the down arrow.
     */
    final void paintArrows(final Painter painter, final Point origin) {
        if (this.count <= this.pageSize) {
            return;
        }
        int upOffset = 0;
        int downOffset = 0;
        if (GameState.currentState == 4) {
            if (GameState.currentMenu == 0) {
                // Sets upOffset to 0 and downOffset to -15 in one expression.
                downOffset = (upOffset = 0) - 15;
            }
            else {
                upOffset = -9;
                downOffset = 0 + 7;
            }
        }
        else if (GameState.currentState == 5) {
            upOffset = -8;
            downOffset = 0 + 7;
        }
        else if (GameState.currentState == 9) {
            upOffset = -8;
            downOffset = 0 + 7;
        }
        else if (GameState.currentState == 3) {
            upOffset = 0 + 3;
            downOffset = 0 - 5;
        }
        // This second test uses addIndex, so rows removed by removeItem still count here.
        if (this.pageSize < this.addIndex) {
            this.upArrow.play(0, 1);
            // origin.x plus half the width is the list centre; the painter offsets carry any
            // translation still active.
            this.upArrow.offsetX = origin.x + (this.width >> 1) + painter.offsetX;
            this.upArrow.offsetY = origin.y + painter.offsetY + upOffset;
            this.upArrow.draw();
            this.downArrow.play(1, 1);
            this.downArrow.offsetX = origin.x + (this.width >> 1) + painter.offsetX;
            this.downArrow.offsetY = origin.y + painter.offsetY + this.height + downOffset;
            this.downArrow.draw();
        }
    }
    
    /**
     * Places the list at origin with width rowWidth and height pageSize * rowHeight, returns the
     * page to the top, and stacks the rows downward: with rowHeight 35 they sit at y 0, 35, 70 and
     * so on. In a plain list rows take the full row size; in a check list only their width and x
     * change, by the 20-pixel box margin.
     */
    private void layoutItems(final Point origin, final int rowWidth, final int rowHeight, final int pageSize) {
        this.position.set(origin);
        this.width = rowWidth;
        this.itemHeight = rowHeight;
        this.pageSize = pageSize;
        this.height = this.pageSize * rowHeight;
        this.firstVisible = 0;
        // Local running y only; the contentHeight field that bounds scrolling keeps the value the
        // add methods built.
        int contentHeight = 0;
        for (int i = 0; i < this.count; ++i) {
            final MenuItem item = this.items[i];
            if (this.checked == null) {
                item.widget.height = this.itemHeight;
                item.widget.width = rowWidth;
            }
            else {
                // leave room for the check box on the left
                item.widget.width = rowWidth - 20;
                // With the painter translated to the list centre in paint, -(rowWidth / 2) is the
                // left edge, so the row starts 20 pixels in from it.
                item.widget.position.x = -(rowWidth >> 1) + 20;
            }
            item.widget.position.y = contentHeight;
            contentHeight += rowHeight;
        }
    }
    
    /**
     * Chooses origin, row width, row height and page size from GameState.currentState (and
     * currentMenu in state 4), then lays out the rows; any other state leaves the layout
     * unchanged. Most states use the width of icon frame 12 less 20 and 35-pixel rows.
     */
    public final void applyLayout() {
        switch (GameState.currentState) {
            case 3: {
                // Centred at half the screen width, spanning the full screen width, four 35-pixel
                // rows.
                this.layoutItems(new Point(this.engine.halfSize.x, 50), this.engine.screenSize.x, 35, 4);
                break;
            }
            case 4: {
                switch (GameState.currentMenu) {
                    case 0: {
                        this.layoutItems(new Point(265, 25), 60, 48, 4);
                        break;
                    }
                    default: {
                        this.layoutItems(new Point(160, 55), Engine.currentScene.iconSheet.getFrameWidth(12) - 20, 35, 4);
                        break;
                    }
                }
                break;
            }
            case 5: {
                final int rowWidth = Engine.currentScene.iconSheet.getFrameWidth(12) - 20;
                // The shift binds after the subtraction, so x is (320 - rowWidth) / 2; a rowWidth
                // of 220 gives x 50.
                this.layoutItems(new Point(320 - rowWidth >> 1, 55), rowWidth, 35, 4);
                break;
            }
            case 7: {
                this.layoutItems(new Point(160, 80), Engine.currentScene.iconSheet.getFrameWidth(12) - 20, 35, 4);
                break;
            }
            case 8: {
                this.layoutItems(new Point(160, 78), Engine.currentScene.iconSheet.getFrameWidth(12) - 20, 35, 3);
                break;
            }
            case 9: {
                this.layoutItems(new Point(160, 55), Engine.currentScene.iconSheet.getFrameWidth(12) - 20, 35, 4);
                break;
            }
        }
    }
    
    /**
     * Creates a row at the bottom of the current content using the current width and itemHeight,
     * appends it, and grows addIndex and contentHeight by one row. On the state 4, menu 0 screen
     * the row is activated before it is appended.
     */
    public final MenuItem addItem(final String label) {
        final MenuItem item = new MenuItem(label, this.font, true, new Point(0, this.contentHeight), this.width, this.itemHeight, (byte)1, this);
        if (this.isSpecialMode()) {
            item.activate();
        }
        this.appendItem(item);
        if (!this.ready) {
            item.widget.startScroll();
        }
        ++this.addIndex;
        this.contentHeight += (short)this.itemHeight;
        return item;
    }
    
    /**
     * enableChecks must have run first, or checked is null here. The check state is stored at
     * addIndex before it advances, so while rows are only added, row k's box reads checked[k]; the
     * row is indented 20 pixels and narrowed by the same amount.
     */
    public final MenuItem addCheckItem(final String label, final boolean isChecked) {
        this.checked[this.addIndex] = isChecked;
        final MenuItem item = new MenuItem(label, this.font, true, new Point(20, this.contentHeight), this.width - 20, this.itemHeight, (byte)9, this);
        this.appendItem(item);
        if (!this.ready) {
            item.widget.startScroll();
        }
        ++this.addIndex;
        this.contentHeight += (short)this.itemHeight;
        return item;
    }
    
    /**
     * Empties the list and resets the selection, page and add counters; pageSize, the layout and
     * the checked array keep their values.
     */
    public final void clearItems() {
        for (int i = 0; i < this.count; ++i) {
            this.items[i] = null;
        }
        this.count = 0;
        this.selectedIndex = 0;
        this.firstVisible = 0;
        this.selectedItem = null;
        this.addIndex = 0;
        this.contentHeight = 0;
    }
    
    /**
     * Called on the new selection: its label scrolls while it is wider than the row.
     */
    private void startSelectedScroll() {
        if (this.selectedItem != null) {
            this.selectedItem.widget.startScroll();
        }
    }
    
    /**
     * Called on the outgoing selection: its label stops and returns to its start.
     */
    private void stopSelectedScroll() {
        if (this.selectedItem != null) {
            this.selectedItem.widget.stop();
        }
    }
    
    /**
     * The outgoing selection receives stopSelectedScroll and the new one startSelectedScroll. The sound
     * plays even when the selection does not move.
     */
    public final MenuItem moveUp() {
        this.stopSelectedScroll();
        this.findPrevious();
        this.startSelectedScroll();
        this.engine.playSoundEffect(21);
        return this.selectedItem;
    }
    
    /**
     * Mirror of moveUp, moving toward higher indexes through findNext.
     */
    public final MenuItem moveDown() {
        this.stopSelectedScroll();
        this.findNext();
        this.startSelectedScroll();
        this.engine.playSoundEffect(21);
        return this.selectedItem;
    }
    
    /**
     * Selects the row at index when it exists and is enabled; otherwise the selection stays,
     * though its label scroll is still stopped and restarted. firstVisible is not changed, so the
     * page does not follow. index must be within 0..19.
     */
    public final MenuItem select(int index) {
        this.stopSelectedScroll();
        final MenuItem item = this.items[index];
        if (item != null && item.enabled) {
            if (this.selectedItem != null) {
                this.selectedItem.selected = false;
            }
            item.selected = true;
            this.selectedItem = item;
            this.selectedIndex = index;
        }
        this.startSelectedScroll();
        return this.selectedItem;
    }
    
    /**
     * True on the state 4, menu 0 screen, where rows are activated when added and paint uses
     * button-sheet art instead of row frames.
     */
    private boolean isSpecialMode() {
        return GameState.currentState == 4 && GameState.currentMenu == 0;
    }
    
    /**
     * Compares by identity over the live rows and returns the first matching slot, or -1.
     */
    private int indexOf(final MenuItem item) {
        for (int i = 0; i < this.count; ++i) {
            if (item == this.items[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Shared base: fixed 20-slot storage, an empty list, looping on and state 0.
     */
    private MenuList(final byte anchor) {
        super(anchor);
        final int[] array = {-1, -1, -1, -1, -1};
        final int[] array2 = {-1, -1, -1, -1, -1};
        this.items = new MenuItem[20];
        this.count = 0;
        this.pageSize = 0;
        this.looping = true;
        this.selectedIndex = 0;
        this.selectedItem = null;
        this.state = 0;
    }
    
    /**
     * Allocates one check flag per item slot; must come before addCheckItem, and also switches
     * layoutItems and paint into check-box mode.
     */
    public final void enableChecks() {
        this.checked = new boolean[20];
    }
    
    /**
     * In state 0 only the rows update. In states 1 and 2 the arrows and cursor animate, and
     * scrollOffset moves toward the selected row's top, itemHeight * selectedIndex, before being
     * clamped to the scroll range.
     */
    public final void updateScroll(final int delta) {
        switch (this.state) {
            case 0: {
                this.updateItems(delta);
                break;
            }
            case 1:
            case 2: {
                this.advanceArrows(delta);
                this.cursor.update(delta);
                // ease the scroll offset toward the selected row, moving at least one pixel per step
                final int distance = this.itemHeight * this.selectedIndex - this.scrollOffset;
                // step = distance * delta / 256, rounded toward minus infinity by the shift. With
                // distance 70 and delta 64: 70 << 8 = 17920, times 64 = 1146880, >> 16 = 17.
                int step = (distance << 8) * delta >> 16;
                // A zero step with distance still left would stall the easing, so it becomes one
                // pixel toward the target.
                if (step == 0) {
                    if (distance > 0) {
                        step = 1;
                    }
                    if (distance < 0) {
                        step = -1;
                    }
                }
                else if (distance > 0) {
                    if (step > distance) {
                        step = distance;
                    }
                }
                else if (step < distance) {
                    step = distance;
                }
                this.scrollOffset += (short)step;
                // When not ready, this keeps the selected row centred: height 140 and itemHeight
                // 35 give a margin of 52 pixels.
                final int margin = this.ready ? 0 : (this.height - this.itemHeight >> 1);
                if (this.scrollOffset < margin) {
                    this.scrollOffset = (short)margin;
                }
                // Top of the last row. The upper clamp runs last, so if the range is inverted
                // (content shorter than the margins) it wins.
                final int lastRow = this.contentHeight - this.itemHeight;
                if (this.scrollOffset > lastRow - margin) {
                    this.scrollOffset = (short)(lastRow - margin);
                }
                this.updateItems(delta);
                break;
            }
        }
    }
    
    /**
     * Updates every live row, visible or not.
     */
    private void updateItems(final int delta) {
        for (int i = 0; i < this.count; ++i) {
            this.items[i].update(delta);
        }
    }
    
    public final void paint(final Painter painter) {
        // Recorded so that the final pop in state 1 removes only a clip pushed during this call.
        final int clipDepth = painter.clipDepth;
        switch (this.state) {
            case 0: {
                // State 0: translate to the entity's corner, clip to its box when it has a size,
                // paint every row, then undo the translation and the clip under the same size test
                // so pushes and pops stay paired.
                final int offsetX = this.getX(0);
                final int offsetY = this.getY(0);
                if (this.width > 0 && this.height > 0) {
                    painter.pushClip(offsetX, offsetY, this.width, this.height);
                }
                painter.translate(offsetX, offsetY);
                for (int i = 0; i < this.count; ++i) {
                    this.items[i].paint(painter);
                }
                painter.translate(-offsetX, -offsetY);
                if (this.width > 0 && this.height > 0) {
                    painter.popClip();
                    break;
                }
                break;
            }
            case 1: {
                if (GameState.currentState == 4 && GameState.currentMenu == 0) {
                    this.listOrigin.x = this.getX(0);
                }
                else {
                    this.listOrigin.x = this.getX(0);
                }
                this.listOrigin.y = this.getY(0);
                // Moves the drawing origin up by the hidden rows so the first visible row lands at
                // the list top; firstVisible 2 with 35-pixel rows moves it up 70.
                int originY = this.listOrigin.y - this.firstVisible * this.itemHeight;
                // Anchor bits 0x8 or 0x2 keep x at the list's left; otherwise rows are drawn about
                // the horizontal centre.
                final int originX = ((super.anchor & 0x8) != 0x0 || (super.anchor & 0x2) != 0x0) ? this.listOrigin.x : (this.listOrigin.x + (this.width >> 1));
                // Without anchor bit 0x1 the rows drop by half the font height.
                if ((super.anchor & 0x1) == 0x0) {
                    originY += this.font.getHeight() >> 1;
                }
                painter.translate(originX, originY);
                if (!this.isSpecialMode() && GameState.currentState != 9 && GameState.currentState != 5) {
                    // Background drawn straight on Engine.graphicsContext at x 160, so the painter
                    // translation does not apply. The shift binds after the subtraction: the frame
                    // sits half of (frame height - visible rows × itemHeight) above position.y, so
                    // a 200-pixel frame with four 35-pixel rows sits 30 pixels up. Frame 8 is used
                    // for more than four rows, frame 10 otherwise.
                    if (this.count > 4) {
                        Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, this.position.y - (Engine.currentScene.iconSheet.getFrameHeight(8) - this.itemHeight * Engine.min(this.count, this.pageSize) >> 1), 0, 0, 0);
                    }
                    else {
                        Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 10, 160, this.position.y - (Engine.currentScene.iconSheet.getFrameHeight(10) - this.itemHeight * Engine.min(this.count, this.pageSize) >> 1), 0, 0, 0);
                    }
                }
                // Walks the visible rows, at most pageSize of them, starting at firstVisible.
                for (int j = this.firstVisible; j < this.firstVisible + Engine.min(this.count, this.pageSize); ++j) {
                    // On the state 4, menu 0 screen, rows 3 and 4 are highlighted when the
                    // matching Platform flag is on, and row 3 also gets the cursor animation when
                    // Engine.musicFlag is 1.
                    if (GameState.currentState == 4 && GameState.currentMenu == 0 && ((j == 3 && Platform.isExtraEnabled()) || (j == 4 && Platform.isBonusEnabled()))) {
                        this.items[j].highlighted = true;
                        if (Engine.musicFlag == 1 && j == 3) {
                            this.cursor.play(6, 1);
                            this.cursor.offsetX = 192;
                            this.cursor.offsetY = this.items[j].widget.position.y + painter.offsetY + (this.items[j].widget.height >> 1) - 2;
                            this.cursor.draw();
                        }
                    }
                    if (this.isSpecialMode()) {
                        if (this.items[j].isActive()) {
                            int iconFrame;
                            // Button-sheet frame for an active row: 2 for the first page slot, 3
                            // for the fourth, 1 otherwise.
                            if (j == this.firstVisible) {
                                iconFrame = 2;
                            }
                            else if (j == this.firstVisible + 4 - 1) {
                                iconFrame = 3;
                            }
                            else {
                                iconFrame = 1;
                            }
                            // items[j - firstVisible] is read for its y, which layoutItems set to
                            // slot × itemHeight; listOrigin.y is not shifted by firstVisible, so
                            // this gives the on-screen slot.
                            Engine.currentScene.buttonSheet.paintFrame(Engine.graphicsContext, iconFrame, this.listOrigin.x + (this.width >> 1), this.listOrigin.y + this.items[j - this.firstVisible].widget.position.y, 0, 0, 0);
                        }
                        // The shift binds after the subtraction, so x is -width / 2, the row's
                        // left edge about the centre; the clip spans the row width and 240 pixels
                        // down from the row, and is popped after the row paints.
                        painter.pushClip(0 - this.width >> 1, this.items[j].widget.position.y, this.width, 240);
                    }
                    else {
                        // Row frame 12, or 13 for an active row, centred at x 160 on the row's
                        // middle.
                        int frame = 12;
                        if (this.items[j].isActive()) {
                            frame = 13;
                        }
                        Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, frame, 160, this.listOrigin.y + this.items[j - this.firstVisible].widget.position.y + (this.itemHeight >> 1), 0, 0, 0);
                        // Check box drawn at the left edge of the row frame: frame 1 when
                        // checked[j] is set, frame 0 otherwise.
                        if (this.checked != null) {
                            final int halfWidth = Engine.currentScene.iconSheet.getFrameWidth(12) / 2;
                            if (this.checked[j]) {
                                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 1, 160 - halfWidth, this.listOrigin.y + this.items[j - this.firstVisible].widget.position.y + (this.itemHeight >> 1), 0, 0, 0);
                            }
                            else {
                                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 0, 160 - halfWidth, this.listOrigin.y + this.items[j - this.firstVisible].widget.position.y + (this.itemHeight >> 1), 0, 0, 0);
                            }
                        }
                        if (this.checked == null) {
                            painter.pushClip(0 - this.width >> 1, this.items[j].widget.position.y, this.width, 240);
                        }
                        else {
                            // The clip starts 20 pixels right of the origin, keeping the label off
                            // the box.
                            painter.pushClip(20, this.items[j].widget.position.y, this.width - 20, 240);
                        }
                    }
                    this.items[j].paint(painter);
                    painter.popClip();
                }
                painter.translate(-originX, -originY);
                // Pops only a clip pushed in this pass, never the caller's.
                if (this.width > 0 && this.height > 0 && painter.clipDepth > clipDepth) {
                    painter.popClip();
                }
                // Reduces to currentState == 4 && currentMenu == 0: that screen gets no arrows.
                if ((GameState.currentState != 4 || GameState.currentMenu == 0) && GameState.currentState == 4) {
                    break;
                }
                this.paintArrows(painter, this.listOrigin);
                break;
            }
        }
    }
    
    /**
     * Stores the row in the next free slot; when no row is selected yet and this one is enabled,
     * it becomes the selection.
     */
    public final void appendItem(final MenuItem item) {
        this.items[this.count++] = item;
        if (this.selectedItem == null && item.enabled) {
            final int index;
            if ((index = this.indexOf(item)) >= 0 && item != null && item.enabled) {
                if (this.selectedItem != null) {
                    this.selectedItem.selected = false;
                }
                item.selected = true;
                this.selectedItem = item;
                this.selectedIndex = index;
            }
        }
    }
    
    /**
     * The row must be in the list, since indexOf returns -1 otherwise and items[-1] throws. Later
     * rows shift down one slot, and the old last slot keeps a reference beyond count. Returns the
     * argument.
     */
    public final MenuItem removeItem(final MenuItem item) {
        final int index = this.indexOf(item);
        final MenuItem removed = this.items[index];
        for (int i = index + 1; i < this.count; ++i) {
            this.items[i - 1] = this.items[i];
        }
        --this.count;
        // A row removed above the selection moves the selected row up by one.
        if (index < this.selectedIndex) {
            --this.selectedIndex;
        }
        // Runs only when the removed row was selected. findNext moves the selection to another
        // enabled row if it finds one; selectedItem is cleared only when it does not, looping is
        // off and findPrevious also finds nothing. Both calls may move firstVisible.
        if (item == this.selectedItem && item == this.findNext() && !this.looping && item == this.findPrevious()) {
            this.selectedItem = null;
        }
        return item;
    }
    
    /**
     * Scans down from the slot above the selection, stopping on the first enabled row or on
     * reaching selectedIndex again; returns the selection, unchanged if no row qualifies.
     */
    private MenuItem findPrevious() {
        for (int i = this.selectedIndex - 1; i != this.selectedIndex; --i) {
            // Past the top, the scan ends without looping; with looping it restarts at the last
            // row and shows the last page, so 6 rows with pageSize 4 give firstVisible 2. An empty
            // list returns null.
            if (i < 0) {
                if (!this.looping) {
                    break;
                }
                i = this.count - 1;
                this.firstVisible = ((this.count > this.pageSize) ? (this.count - this.pageSize) : 0);
                if (i < 0) {
                    return null;
                }
            }
            // Scrolls the page up one row each time the scan passes above it, even over disabled
            // rows.
            if (i < this.firstVisible) {
                --this.firstVisible;
            }
            final MenuItem item;
            if ((item = this.items[i]) != null && item.enabled) {
                if (this.selectedItem != null) {
                    this.selectedItem.selected = false;
                }
                item.selected = true;
                this.selectedItem = item;
                this.selectedIndex = i;
                break;
            }
        }
        return this.selectedItem;
    }
    
    /**
     * Scans up from the slot below the selection, stopping on the first enabled row or on reaching
     * selectedIndex again; returns null for an empty list.
     */
    private MenuItem findNext() {
        if (this.count <= 0) {
            return null;
        }
        int i = this.selectedIndex + 1;
        while (i != this.selectedIndex) {
            if (i >= this.count) {
                if (!this.looping) {
                    break;
                }
                // With looping on, wrapping restarts at row 0 with the first page showing.
                i = 0;
                this.firstVisible = 0;
            }
            // Scrolls the page down one row when the scan passes the last visible slot: with
            // firstVisible 0 and pageSize 4, it moves to 1 when i reaches 4.
            if (i > this.firstVisible + this.pageSize - 1) {
                ++this.firstVisible;
            }
            final MenuItem item;
            if ((item = this.items[i]) != null && item.enabled) {
                if (this.selectedItem != null) {
                    this.selectedItem.selected = false;
                }
                item.selected = true;
                this.selectedItem = item;
                this.selectedIndex = i;
                break;
            }
            ++i;
        }
        return this.selectedItem;
    }
    
    public final MenuItem getSelectedItem() {
        return this.selectedItem;
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final int getItemCount() {
        return this.count;
    }
}
