import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A STAND-IN for the maker's link and promotion library, which is not part of these sources. It
 * has only the members the game calls. It reports the "more games" link entry (text 198) and the
 * bonus entry (text 210) as available, so that the main menu offers them and their screen runs;
 * request hands a URL to MIDlet.platformRequest, and screen 12 (the library's own screen) shows
 * the page title and is left with confirm or back.
 */
public final class Platform
{
    /**
     * Text render mode read by Gauge; the stand-in keeps the default 0.
     */
    public static int renderMode;

    private static MIDlet midlet;

    private static int width;

    private static int height;

    /**
     * Title of the page shown on screen 12: the bonus entry's text, or the URL last requested.
     */
    private static String page;

    public static void init(MIDlet m, Engine engine, int w, int h)
    {
        midlet = m;
        width = w;
        height = h;
    }

    public static boolean isEnabled()
    {
        return midlet != null;
    }

    public static boolean isExtraEnabled()
    {
        return true;
    }

    public static boolean isBonusEnabled()
    {
        return true;
    }

    /**
     * Asks the device to open url (the "more games" link). mode is 0 in every call and is not
     * used here.
     */
    public static void request(String url, int mode)
    {
        page = url;
        try
        {
            midlet.platformRequest(url);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Opens screen 12 on the bonus page.
     */
    public static void prepare()
    {
        page = Engine.getString(210);
    }

    /**
     * Keys from screen 12: 21 up, 32 down, 23 left, 24 right, 26 back, 25 confirm, 0 none.
     * Returns true when the screen is to be left.
     */
    public static boolean handleKey(int key)
    {
        return key == 25 || key == 26;
    }

    public static void draw(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if(page != null)
        {
            g.setColor(0xffffff);
            g.setFont(Font.getDefaultFont());
            g.drawString(page, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
