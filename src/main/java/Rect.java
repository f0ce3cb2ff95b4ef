/**
 * Mutable rectangle given by its top-left corner and size, used for clip-stack entries.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;
}
