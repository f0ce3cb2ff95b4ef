public final class Color {

    public short blue = 0;
    public short green = 0;
    public short red = 0;

    public Color() 
    {
    }

    public Color(int i)
    {
        // Packs as 0xRRGGBB; the alpha byte is dropped, so 0x80FF4020 gives red 255, green 64,
        // blue 32.
        red = (short)(i >>> 16 & 0xff);
        green = (short)(i >>> 8 & 0xff);
        blue = (short)(i & 0xff);
    }

    public Color(Color color)
    {
        red = color.red;
        green = color.green;
        blue = color.blue;
    }

    public final void setRgb(int i, int j, int k)
    {
        red = (short)i;
        green = (short)j;
        blue = (short)k;
    }

    public final Color adjustInto(Color color, int i)
    {
        // Each channel is blended toward or away from the gray average, then clamped to 0..255
        // before storing.
        int j = (red + green + blue) / 3;
        color.setRgb(Engine.clamp(Engine.interpolate(j, red, i), 0, 255), Engine.clamp(Engine.interpolate(j, green, i), 0, 255), Engine.clamp(Engine.interpolate(j, blue, i), 0, 255));
        return color;
    }
}
