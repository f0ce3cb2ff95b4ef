/*
 * Draws rectangles and sets colors on a MIDP Graphics object, adding a running translation
 * (offsetX, offsetY) to the coordinates it is given, and keeps a fixed stack of 20 nested clip
 * rectangles. pushClip intersects the new rectangle with the top entry, or with the Graphics clip
 * size when none is pushed, and stores the result in absolute coordinates. popClip returns to the
 * previous entry, and applyClip reapplies the top one to Graphics. graphics is null after
 * construction and must be assigned before any drawing or clip call.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {
    
    /**
     * Twenty preallocated entries holding clips in absolute screen coordinates; pushClip reuses
     * them instead of allocating.
     */
    private Rect[] clipStack;
    Rect clip;
    /**
     * Index of the top clip entry, -1 when none is pushed.
     */
    int clipDepth;
    private GloftWALL game;
    /**
     * Running translation added to coordinates passed to the drawing and clip methods; changed
     * only by translate.
     */
    public int offsetX;
    public int offsetY;
    public Graphics graphics;
    
    public Renderer() {
        this.clipStack = new Rect[20];
        this.game = GloftWALL.instance;
        this.clip = null;
        this.graphics = null;
        this.offsetY = 0;
        this.offsetX = 0;
        for (int i = 0; i < 20; ++i) {
            this.clipStack[i] = new Rect();
        }
        this.clipDepth = -1;
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        // Graphics.drawRect outlines width + 1 by height + 1 pixels, so one is taken off to cover
        // exactly width by height.
        this.graphics.drawRect(x + this.offsetX, y + this.offsetY, width - 1, height - 1);
    }
    
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x + this.offsetX, y + this.offsetY, width, height);
    }
    
    private void setClipRect(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x + this.offsetX, y + this.offsetY, width, height);
    }
    
    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }
    
    public final void setRgbColor(final Color color) {
        this.graphics.setColor(color.red, color.green, color.blue);
    }
    
    public final void translate(final int dx, final int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }
    
    public final void pushClip(final int x, final int y, final int width, final int height) {
        // Example: with offset (10, 0), pushClip(0, 0, 50, 50) against a clip at (0, 0) sized 40
        // by 100 gives x 10, y 0, width 30 and height 50.
        final int left = x + this.offsetX;
        final int top = y + this.offsetY;
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (this.clip != null) {
            clipX = this.clip.x;
            clipY = this.clip.y;
            clipWidth = this.clip.width;
            clipHeight = this.clip.height;
        }
        else {
            // With no clip pushed, the bounds are taken to start at 0, 0 with the Graphics clip's
            // size.
            clipX = (clipY = 0);
            clipWidth = this.graphics.getClipWidth();
            clipHeight = this.graphics.getClipHeight();
        }
        int newHeight = 0;
        int newY = 0;
        int newX = 0;
        int newWidth = 0;
        // intersect the requested rectangle with the current clip; an empty clip when they don't overlap
        if (left + width > clipX && top + height > clipY && clipX + clipWidth > left && clipY + clipHeight > top) {
            final int right = left + width;
            final int bottom = top + height;
            newX = Engine.max(left, clipX);
            newY = Engine.max(top, clipY);
            newWidth = Engine.min(right, clipX + clipWidth) - newX;
            newHeight = Engine.min(bottom, clipY + clipHeight) - newY;
        }
        ++this.clipDepth;
        this.clip = this.clipStack[this.clipDepth];
        this.clip.x = newX;
        this.clip.y = newY;
        this.clip.width = newWidth;
        this.clip.height = newHeight;
        this.applyClip();
    }
    
    /**
     * Drops to the previous entry or to no clip; with nothing pushed, it only reapplies the
     * full-screen clip.
     */
    public final void popClip() {
        if (this.clip != null) {
            if (--this.clipDepth >= 0) {
                this.clip = this.clipStack[this.clipDepth];
            }
            else {
                this.clip = null;
            }
        }
        this.applyClip();
    }
    
    /**
     * Entries are absolute while setClipRect adds the offset, so the offset is subtracted first;
     * with no clip, the whole screen is used.
     */
    private void applyClip() {
        if (this.clip != null) {
            this.setClipRect(this.clip.x - this.offsetX, this.clip.y - this.offsetY, this.clip.width, this.clip.height);
        }
        else {
            this.setClipRect(-this.offsetX, -this.offsetY, this.game.engine.screenSize.x, this.game.engine.screenSize.y);
        }
    }
    
    /**
     * Tests whether a box in translated coordinates overlaps the current clip, treating right and
     * bottom as exclusive edges; true when no clip is set.
     */
    public final boolean intersectsClip(final int left, final int top, final int right, final int bottom) {
        return this.clip == null || (right + this.offsetX > this.clip.x && left + this.offsetX < this.clip.x + this.clip.width && bottom + this.offsetY > this.clip.y && top + this.offsetY < this.clip.y + this.clip.height);
    }
}
