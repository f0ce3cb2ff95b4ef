/**
 * A mutable integer point or size, shared by the elements, effects and painters.
 */
public final class Point
{
    public int x;
    public int y;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point(Point point)
    {
        x = point.x;
        y = point.y;
    }

    public final void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void set(Point point)
    {
        x = point.x;
        y = point.y;
    }
}
