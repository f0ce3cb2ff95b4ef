/**
 * One row of a MenuList: its text is a scrolling label (a type 8 Gauge, the widget) that scrolls
 * while the row is selected and wider than the row, plus the row's state. Selected and
 * highlighted rows are written in palette 1.
 */
public final class MenuItem
{
    /**
     * Default alignment of list rows in the compact anchor codes: centred across, top down, and
     * the anchor they make together.
     */
    public static final int defaultAlignX = 0;

    public static final int defaultAlignY = 1;

    public static final int defaultAnchor = defaultAlignX | defaultAlignY;

    public Gauge widget;

    public boolean enabled;

    public boolean selected;

    public boolean highlighted;

    /**
     * Set by activate; such rows count as active whether selected or not.
     */
    private boolean active;

    private MenuList list;

    public MenuItem(String label, SpriteFrame font, boolean enabled, Point position, int width, int height, byte anchor, MenuList list)
    {
        widget = new Gauge(8, (short) 20, (short) 1000, null, font, new Color(0xffffff), true, anchor);
        widget.anchor = anchor;
        widget.setText(label);
        widget.setWidth(width);
        widget.height = height;
        widget.position.set(position);
        this.enabled = enabled;
        this.list = list;
    }

    public final void setText(String label)
    {
        widget.setText(label);
    }

    public final void activate()
    {
        active = true;
    }

    public final boolean isActive()
    {
        return active || selected;
    }

    public final void update(int elapsed)
    {
        widget.update(elapsed);
    }

    /**
     * The label is centred vertically in its row.
     */
    public final void paint(Painter painter)
    {
        int shift = widget.height - widget.font.getHeight() >> 1;
        widget.font.setPalette(selected || highlighted ? 1 : 0);
        painter.translate(0, shift);
        widget.paint(painter);
        painter.translate(0, -shift);
        widget.font.setPalette(0);
    }
}
