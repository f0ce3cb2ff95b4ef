/**
 * Base of the on-screen elements: labels, timers, bars and cards (Gauge), lists (MenuList), views
 * (Screen) and scene units. position is the anchor point in the parent's coordinates and anchor
 * says which point of the box it is, in the compact codes of Engine.toGraphicsAnchor: 8 left, 2 right,
 * 1 top, 4 bottom, and an axis with neither of its two bits set is centred (9 is the top-left
 * corner, 16 the centre). An element carries one effect, which update advances.
 */
public abstract class Entity
{
    public Point position;

    public int width;

    public int height;

    public byte anchor;

    public boolean visible = true;

    /**
     * Paint order inside a Screen; lower layers are painted first.
     */
    public int layer;

    public Sprite effect;

    /**
     * The Screen this element was added to, if any.
     */
    public Entity owner;

    public Entity()
    {
        this(new Point(), 0, (byte) 9);
    }

    public Entity(byte anchor)
    {
        this(new Point(), 0, anchor);
    }

    public Entity(Point position, int layer, byte anchor)
    {
        this.position = position;
        this.layer = layer;
        this.anchor = anchor;
    }

    /**
     * Left edge of the box plus dx. For example, width 60 anchored at x 160 with a centred
     * anchor gives 130.
     */
    public int getX(int dx)
    {
        if((anchor & 8) != 0)
            return position.x + dx;
        if((anchor & 2) != 0)
            return position.x - width + dx;
        return position.x - (width >> 1) + dx;
    }

    /**
     * Top edge of the box plus dy.
     */
    public int getY(int dy)
    {
        if((anchor & 1) != 0)
            return position.y + dy;
        if((anchor & 4) != 0)
            return position.y - height + dy;
        return position.y - (height >> 1) + dy;
    }

    public final void setRect(int x, int y, int width, int height)
    {
        position.set(x, y);
        this.width = width;
        this.height = height;
    }

    /**
     * Attaches the effect that update advances; it replaces the one attached before. The caller
     * starts it.
     */
    public final void startEffect(Sprite sprite)
    {
        effect = sprite;
    }

    /**
     * Advances the attached effect by elapsed ms: a blink shows and hides the element, a colour
     * fade writes its target colour and a move places the element on its path.
     */
    public void update(int elapsed)
    {
        if(effect != null)
        {
            switch(effect.mode)
            {
                case 0:
                    effect.tick(elapsed, this);
                    break;
                case 1:
                    effect.interpolateColor(elapsed);
                    break;
                default:
                    effect.seekAndSync(elapsed, this);
                    break;
            }
        }
    }

    public abstract void paint(Painter painter);

    public void dispose()
    {
        effect = null;
    }
}
