/*
 * Wraps an MIDP Graphics so drawing uses a movable origin: drawRect, fillRect and setClipRect add
 * offsetX and offsetY, which translate accumulates. pushClip intersects an area with the current
 * clip and keeps the result in screen coordinates on a 20-entry stack, and popClip goes back one
 * entry. With nothing pushed, the clip covers the engine's screenSize, and graphics must be set
 * before any drawing.
 */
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

    /**
     * Rects are {x, y, width, height}; a = {0,0,10,10} and b = {5,5,10,10} give {0,0,15,15}.
     */
    public static int[] unionRects(int a[], int b[])
    {
        int union[] = new int[4];
        int aRight = a[0] + a[2];
        int aBottom = a[1] + a[3];
        int bRight = b[0] + b[2];
        int bBottom = b[1] + b[3];
        union[0] = Engine.min(a[0], b[0]);
        union[1] = Engine.min(a[1], b[1]);
        union[2] = Engine.max(aRight, bRight) - union[0];
        union[3] = Engine.max(aBottom, bBottom) - union[1];
        return union;
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        // Subtracting 1 makes the outline cover exactly width by height pixels, since
        // Graphics.drawRect spans one pixel more than its size.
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
            // Example: left 10 and width 50 against a clip at x 0 with width 40 give newX 10 and
            // newWidth min(60, 40) - 10 = 30.
            newWidth = left + width;
            newHeight = top + height;
            newX = Engine.max(left, clipX);
            newY = Engine.max(top, clipY);
            newWidth = Engine.min(newWidth, clipX + clipWidth);
            newHeight = Engine.min(newHeight, clipY + clipHeight);
        	newWidth -= newX;
        	newHeight -= newY;
        }
        // Depth starts at -1, so the first push fills slot 0; the Rect objects are reused, and at
        // most 20 pushes may be nested.
        clipDepth++;
        clipRect = clipStack[clipDepth];
        clipRect.x = newX;
        clipRect.y = newY;
        clipRect.width = newWidth;
        clipRect.height = newHeight;
        applyClip();
    }

    public final void popClip()
    {
        // Popping with nothing pushed changes nothing, and popping the last entry leaves clipRect
        // null, which restores the full-screen clip.
        if(clipRect != null) {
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
            // Stored clips are in screen coordinates, so the offset is taken off here because
            // setClipRect adds it back.
            setClipRect(clipRect.x - offsetX, clipRect.y - offsetY, clipRect.width, clipRect.height);
        } else {
            setClipRect(-offsetX, -offsetY, midlet.engine.screenSize.x, midlet.engine.screenSize.y);
        }
    }

    public final boolean intersectsClip(int left, int top, int right, int bottom)
    {
        // Right and bottom are compared as far edges here, unlike rectsOverlap which adds sizes to
        // the origin.
        return clipRect == null || (right + offsetX > clipRect.x && left + offsetX < clipRect.x + clipRect.width && bottom + offsetY > clipRect.y && top + offsetY < clipRect.y + clipRect.height);
    }

    public static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h)
    {
        // Edges that only touch don't count: x 0 with width 10 against x 10 gives false.
        return r1x + r1w > r2x && r1y + r1h > r2y && r2x + r2w > r1x && r2y + r2h > r1y;
    }

    public Painter()
    {
    	graphics = null;
       	// Reads GloftWALL.instance, so a Painter must be built after the MIDlet constructor has
       	// set it; applyClip goes through it to reach the screen size.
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
