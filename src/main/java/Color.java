/**
 * Holds one RGB color in three short channels, set empty, from a packed 0xRRGGBB int, by copying,
 * or through setRgb; adjustInto writes a saturation-adjusted version of this color into another
 * Color and returns that Color.
 */
public final class Color {

    public short blue = 0;
    public short green = 0;
    public short red = 0;

    public Color() 
    {
    }

    public Color(int rgb)
    {
        // Channels come from bits 16-23, 8-15 and 0-7, so 0x336699 gives red 51, green 102 and
        // blue 153.
        red = (short)(rgb >>> 16 & 0xff);
        green = (short)(rgb >>> 8 & 0xff);
        blue = (short)(rgb & 0xff);
    }

    public Color(Color color)
    {
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    public final void setRgb(int r, int g, int b)
    {
        red = (short)r;
        green = (short)g;
        blue = (short)b;
    }

    public final Color adjustInto(Color color, int saturation)
    {
        // Each channel is blended toward or away from the gray average, then clamped to 0..255
        // before storing.
        int gray = (red + green + blue) / 3;
        color.setRgb(Engine.clamp(Engine.interpolate(gray, red, saturation), 0, 255), Engine.clamp(Engine.interpolate(gray, green, saturation), 0, 255), Engine.clamp(Engine.interpolate(gray, blue, saturation), 0, 255));
        return color;
    }
}
