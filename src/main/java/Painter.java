import javax.microedition.lcdui.Graphics;

public final class Painter
{

    public Graphics graphics;

    private GloftWALL midlet;

    public int offsetX;

    public int offsetY;

    private Rect clipStack[];

    Rect clipRect;

    int clipDepth;

    public static int[] unionRects(int ai[], int ai1[])
    {
        int ai2[] = new int[4];
        int i = ai[0] + ai[2];
        int j = ai[1] + ai[3];
        int k = ai1[0] + ai1[2];
        int l = ai1[1] + ai1[3];
        ai2[0] = Engine.min(ai[0], ai1[0]);
        ai2[1] = Engine.min(ai[1], ai1[1]);
        // Width and height are recomputed from the far edges, so the union covers both rectangles
        // even when one lies inside the other.
        ai2[2] = Engine.max(i, k) - ai2[0];
        ai2[3] = Engine.max(j, l) - ai2[1];
        return ai2;
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        // Outline is drawn one pixel smaller because Graphics.drawRect spans width + 1 pixels.
        graphics.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    public final void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x + offsetX, y + offsetY, width, height);
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
    }

    public final void setRgbColor(Color c){
        graphics.setColor(c.red, c.green, c.blue);
    }

    public final void translate(int x, int y)
    {
        offsetX += x;
        offsetY += y;
    }

    public final void pushClip(int x, int y, int width, int height)
    {
        int left = x + offsetX;
        int top = y + offsetY;
        int clipY;
        int clipX;
        int clipWidth;
        int clipHeight;
        
        if(clipRect == null){
            // With no clip pushed, the current graphics clip size taken from 0,0 acts as the outer
            // bound.
            clipX = clipY = 0;
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        } else {
            clipX = clipRect.x;
            clipY = clipRect.y;
            clipWidth = clipRect.width;
            clipHeight = clipRect.height;
        }
        
        int newX = 0;
        int newY = 0;
        int newWidth = 0;
        int newHeight = 0;
        
        // intersection of the requested area with the current clip, empty if they don't overlap
        if(rectsOverlap(left, top, width, height, clipX, clipY, clipWidth, clipHeight))
        {
            newWidth = left + width;
            newHeight = top + height;
            newX = Engine.max(left, clipX);
            newY = Engine.max(top, clipY);
            newWidth = Engine.min(newWidth, clipX + clipWidth);
            newHeight = Engine.min(newHeight, clipY + clipHeight);
        	newWidth -= newX;
        	newHeight -= newY;
        }
        // The stack holds 20 preallocated rectangles and is not bounds-checked; deeper than 20
        // pushes throws.
        clipDepth++;
        clipRect = clipStack[clipDepth];
        // Rectangles are reused, so a stored clip is overwritten by the next push at the same
        // depth.
        clipRect.x = newX;
        clipRect.y = newY;
        clipRect.width = newWidth;
        clipRect.height = newHeight;
        applyClip();
    }

    public final void popClip()
    {
        if(clipRect != null) {
            // Popping past the outermost clip returns to the full screen size.
            clipDepth--;
            if(clipDepth >= 0){
                clipRect = clipStack[clipDepth];
            } else {
            	clipRect = null;
            }
        }
        applyClip();
    }

    private void applyClip()
    {
        if(clipRect != null) {
            // Clip rectangles are stored in screen space, so the offset is subtracted back before
            // setClipRect re-adds it.
            setClipRect(clipRect.x - offsetX, clipRect.y - offsetY, clipRect.width, clipRect.height);
        } else {
            setClipRect(-offsetX, -offsetY, midlet.engine.screenSize.x, midlet.engine.screenSize.y);
        }
    }

    public final boolean intersectsClip(int x, int y, int width, int height)
    {
        // Width and height are compared as far edges here, unlike rectsOverlap which adds them to
        // the origin.
        return clipRect == null || (width + offsetX > clipRect.x && x + offsetX < clipRect.x + clipRect.width && height + offsetY > clipRect.y && y + offsetY < clipRect.y + clipRect.height);
    }

    public static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h)
    {
        // Edges that only touch do not count as overlapping.
        return r1x + r1w > r2x && r1y + r1h > r2y && r2x + r2w > r1x && r2y + r2h > r1y;
    }

    public Painter()
    {
    	graphics = null;
       	midlet = GloftWALL.instance;
        offsetX = offsetY = 0;
        clipRect = null;
        clipStack = new Rect[20];
        for(int i = 0; i < 20; i++){
        	clipStack[i] = new Rect();
        }
        clipDepth = -1;
    }
}
