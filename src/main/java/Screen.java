/**
 * A view over content of contentWidth x contentHeight, scrolled so that the content point scroll
 * shows at the view's top-left. It holds child elements (labels, timers, tiles, nested views and
 * its scroll bars) and updates them every frame. Children on layers 0 and up are painted by
 * paint; the negative layers are painted by the owner, layer by layer, with drawLayer, between
 * its own drawing. Scroll bars (Gauge type 2) among the children follow the scroll: a bar with
 * isHorizontal set runs along the x axis (see Gauge.updateFill).
 */
public class Screen extends Entity
{
    public int contentWidth;

    public int contentHeight;

    public Point scroll = new Point();

    private Entity[] children = new Entity[16];

    private int childCount;

    /**
     * Set when scrollTo moves the view; cleared at the start of every update.
     */
    private boolean moved;

    /**
     * The root screen (true) covers the whole display; a nested view (false) is sized by its
     * owner.
     */
    public Screen(boolean fullScreen)
    {
        super((byte) 9);
        if(fullScreen)
        {
            width = Engine.getInstance().screenSize.x;
            height = Engine.getInstance().screenSize.y;
        }
    }

    public final void add(Entity child)
    {
        add(child, child.layer);
    }

    /**
     * Inserts the child after every child of the same or a lower layer, so equal layers paint in
     * the order they were added. The list doubles when full.
     */
    public final void add(Entity child, int layer)
    {
        child.layer = layer;
        child.owner = this;
        if(childCount == children.length)
        {
            Entity[] grown = new Entity[childCount << 1];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        int i = childCount;
        for(; i > 0 && children[i - 1].layer > layer; i--)
            children[i] = children[i - 1];
        children[i] = child;
        childCount++;
        fitBars();
    }

    /**
     * Moves the view so that x,y shows at its top-left, kept inside the content.
     */
    public final void scrollTo(int x, int y)
    {
        x = Engine.clamp(x, 0, Engine.max(0, contentWidth - width));
        y = Engine.clamp(y, 0, Engine.max(0, contentHeight - height));
        if(x != scroll.x || y != scroll.y)
        {
            scroll.set(x, y);
            moved = true;
        }
        fitBars();
    }

    /**
     * To be called after the view or content size changed: keeps the scroll inside the content
     * and refits the bars.
     */
    public final void layout()
    {
        scrollTo(scroll.x, scroll.y);
    }

    /**
     * True when the view has moved during this frame, so the whole view needs repainting.
     */
    public final boolean hasMoved()
    {
        return moved;
    }

    /**
     * A bar shows only while the content is larger than the view along its axis.
     */
    private void fitBars()
    {
        for(int i = 0; i < childCount; i++)
        {
            if(children[i] instanceof Gauge && ((Gauge) children[i]).type == 2)
            {
                Gauge bar = (Gauge) children[i];
                if(bar.isHorizontal)
                {
                    bar.total = contentWidth;
                    bar.viewLength = width;
                    bar.viewStart = scroll.x;
                } else
                {
                    bar.total = contentHeight;
                    bar.viewLength = height;
                    bar.viewStart = scroll.y;
                }
                bar.updateFill();
                bar.visible = bar.viewLength < bar.total;
            }
        }
    }

    public void update(int elapsed)
    {
        moved = false;
        super.update(elapsed);
        for(int i = 0; i < childCount; i++)
            children[i].update(elapsed);
    }

    /**
     * Paints the visible children of layers 0 and up, lower layers first.
     */
    public void paint(Painter painter)
    {
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].visible && children[i].layer >= 0)
                children[i].paint(painter);
        }
    }

    /**
     * Paints the visible children of one layer, in the order they were added.
     */
    public final void drawLayer(Painter painter, int layer)
    {
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].visible && children[i].layer == layer)
                children[i].paint(painter);
        }
    }

    /**
     * Paints the effects attached to the children that draw themselves (a move or wave effect
     * with a sprite frame; the others draw nothing).
     */
    public final void paintEffects(Painter painter)
    {
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].effect != null)
                children[i].effect.paint(painter);
        }
    }

    public void dispose()
    {
        for(int i = 0; i < childCount; i++)
            children[i] = null;
        childCount = 0;
        super.dispose();
    }
}
