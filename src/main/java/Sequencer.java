/**
 * Steps one animation of a SpriteFrame sheet. play picks an animation index and a play count,
 * update moves through the frames as accumulated time covers each frame's duration, and draw
 * paints the current frame at offsetX, offsetY on Engine.graphicsContext. After the last frame it
 * wraps to 0 while repeats remain or the count is negative, and otherwise it stops. Index -1 means
 * no animation, so draw and update do nothing and getTile returns -1.
 */
final class Sequencer implements Runnable
{
    private SpriteFrame sheet;
    private int index;
	private int frame;
    private boolean stopped;
    private int accumulator;
    private int spacing;
    private int repeatsLeft;
    int offsetX;
    int offsetY;
    private static final int VERSION;
    /**
     * Frame durations from the sheet are multiplied by this, so a duration of 2 lasts 124 units of
     * elapsed time.
     */
    private static int tickRate = 62;
    private static int NO_INDEX = -1;
    private int overridePalette=-1;

    Sequencer()
    {
        reset();
    }

    Sequencer(SpriteFrame sheet, int i, int j)
    {
        reset();
        this.offsetX = 0;
        this.offsetY = 0;
        this.sheet = sheet;
        play(NO_INDEX, -1);
    }

	private void reset() {
		this.offsetX = 0;
		this.offsetY = 0;
		index = NO_INDEX;
		sheet = null;
		frame = 0;
		spacing = 0;
		accumulator = 0;
		repeatsLeft = 1;
        overridePalette = -1;
		stopped = true;
	}

    final void play(int anim, int plays){
        // A repeated call with the index that is already playing leaves the frame and the repeat
        // count untouched.
        if(stopped || anim != index){
            index = anim;
            setFrame(0);
            // Repeats become plays - 1: 1 plays once, 0 or below gives a negative count that loops
            // forever.
            repeatsLeft = plays - 1;
            stopped = false;
        }
    }

    final int setFrame(int target){
        if(index < 0)
            return -1;
        // Subtracts the frame count until target is no larger than it; with 5 frames, target 7
        // becomes 2.
        for(int count = index >= 0 ? sheet.getFrameCount(index) : -1; target > count; target -= count);
        frame = target;
        accumulator = 0;
        return frame;
    }

    final int getTile(){
        return sheet == null || index == NO_INDEX ? -1 : sheet.getFrameTile(index, frame);
    }

    final boolean isDone(){
        return index < 0 ? true : repeatsLeft < 0 ? false : stopped;
    }

	final void draw() {
		if (index < 0) {
			return;
		}
        else
        if(stopped)
        {
            return;
        } 
        else
        if (overridePalette != -1) {
            // The sheet's own palette is saved and restored, so the override affects only this
            // paint.
            final int savedPalette = sheet.getPalette();
            sheet.setPalette(overridePalette);
            sheet.drawAnimFrame(Engine.graphicsContext, index, frame, offsetX, offsetY, 0, 0, 0);
            sheet.setPalette(savedPalette);	
        } else {
			sheet.drawAnimFrame(Engine.graphicsContext, index, frame, offsetX, offsetY, 0, 0, 0);
		}
	}

    final void update(int elapsed)
    {
        if(!stopped && index >= 0)
        {
            int duration;
            // Time is spent before elapsed is added, so each call's elapsed moves frames on the
            // next call; with duration 124 and accumulator 130, one frame is passed and 6 remains.
            for(duration = index >= 0 ? sheet.getFrameDuration(index, frame) * tickRate : 0; accumulator >= duration; duration = index >= 0 ? sheet.getFrameDuration(index, frame) * tickRate : 0)
            {
                accumulator -= duration;
                if(frame < sheet.getFrameCount(index) - 1)
                    frame++;
                else
                if(repeatsLeft == 0)
                {
                    stopped = true;
                    break;
                } else
                {
                    if(repeatsLeft > 0)
                        repeatsLeft--;
                    frame = 0;
                }
            }

            accumulator += elapsed;
        }
    }

    static void onTick(int i)
    {
    }

    protected static boolean isEnabled(int i)
    {
        return false;
    }

    static void onStart()
    {
    }

    static void onStop()
    {
    }

    public final void run()
    {
    }

	static {
	    VERSION = 2;
	}
}
