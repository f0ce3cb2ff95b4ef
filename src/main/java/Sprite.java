/**
 * Runs one timed effect on a Gauge timer, chosen by mode: 0 blinks an entity's visibility through
 * tick, 1 fades targetColor from a start color to an end color through interpolateColor, 5 moves
 * between two points, and 6 moves the same way with a sine offset on y. Callers advance time with
 * tick, interpolateColor, seek, seekAndSync or advance. paint draws the sprite image at the
 * current point for modes 5 and 6.
 */
public final class Sprite
{

    private Gauge timer;

    private int period;

    private boolean shownAtEnd;

    int mode;

    private Color startColor;

    private Color endColor;

    private int blendFactor;

    private Color targetColor;

    private Point startPoint;

    private Point endPoint;

    private SpriteFrame image;

    private int imageIndex;

    private Point position = new Point();

    private short amplitude;

    private short wavelength;

    private short pathLength;

    private int angle;

    private short phase;

    public Sprite(int duration, int blinkPeriod, boolean endShown)
    {
        timer = new Gauge(0, duration);
        period = blinkPeriod;
        shownAtEnd = endShown;
        mode = 0;
    }

	public final void tick(int t, Entity entity) {
		// Each tick advances the timer by at most one period, so one long step moves the blink by
		// no more than one phase.
		timer.update(Engine.min(t, period));
		if ((entity != null) && (timer.isActive())) {
			entity.visible = isActive();
		}
	}
	
	public final boolean isActive(){
		// A completed, bounded timer reports the shownAtEnd flag; otherwise it blinks, flipping every
		// period of filled time (period 100: 0..99 off, 100..199 on).
		return (timer.getMaximum() > 0) && (timer.isComplete()) ? shownAtEnd: (timer.getFilled() / period & 1) != 0;
	}

	public Sprite(Color target, Color to, int duration){
		this(target, to, 500, 0);
	}

	@SuppressWarnings("PMD.ExcessiveParameterList")
	private Sprite(Color target, Color to, int duration, int j) {
		targetColor = target;
		// The start color is copied because targetColor is overwritten as the fade runs, so
		// reading it later would give the current blend instead.
		startColor = new Color(target);
		endColor = new Color(to);
		timer = new Gauge(0, duration);
		blendFactor = 0;
		mode = 1;
	}
	
    public final void interpolateColor(int elapsed){
        if(!timer.isActive())
            return;
        // Once the timer is complete, the next call stops it instead of blending again, and the
        // last blend written stays in targetColor.
        if(timer.isComplete())
        {
            timer.stop();
            return;
        } else
        {
            timer.update(elapsed);
            int percent = timer.getPercent();
            // Each channel moves from start to end by the timer percent; blendFactor is 0 for
            // fades made by the public color constructor.
            targetColor.red = (short)Engine.easedLerp(startColor.red, endColor.red, percent, blendFactor);
            targetColor.green = (short)Engine.easedLerp(startColor.green, endColor.green, percent, blendFactor);
            targetColor.blue = (short)Engine.easedLerp(startColor.blue, endColor.blue, percent, blendFactor);
            return;
        }
    }
	
    public final void seek(int elapsed) {
        timer.update(elapsed);
        // A completed timer restarts from zero, so repeated seeks make the effect loop.
        if(timer.isComplete()){
            timer.reset();
            timer.start();
        }
    }

    public Sprite(Point from, Point to, int duration, int blend) {
        startPoint = new Point(from);
        endPoint = new Point(to);
        // The duration is fixed at 200; the duration argument is not used.
        timer = new Gauge(0, 200);
        blendFactor = blend;
        mode = 5;
    }

    @SuppressWarnings("PMD.ExcessiveParameterList")
    private Sprite(int duration, int blend){
    	startPoint = new Point();
        endPoint = new Point();
        timer = new Gauge(0, duration);
        blendFactor = blend;
        mode = 5;
    }

    public final void seekAndSync(int elapsed, Entity entity){
        timer.update(elapsed);
        if(entity != null)
	        {
	            // The entity's position is overwritten with the interpolated point on each call.
	            entity.position.set(currentPosition());
	        }
    }

    /**
     * Gives a move new end points, keeping its time; used when the board is laid out again while
     * a tile is moving.
     */
    public final void moveBetween(Point from, Point to){
        startPoint.set(from);
        endPoint.set(to);
    }

    public final void advance(int elapsed){
        timer.update(elapsed);
    }

    public final void setPercent(int percent){
        timer.setPercent(percent);
    }

    public final Point currentPosition(){
        // blendFactor is shifted left 8 bits before it is passed as the easing, so a blend of 3
        // becomes 768.
        return Engine.interpolatePoint(position, startPoint, endPoint, timer.getPreciseFraction(), blendFactor << 8);
    }

	@SuppressWarnings("PMD.ExcessiveParameterList")
	private Sprite(short amplitude, short wavelength,
                   short phase, Point from, Point to,
                   int time, int textureIndex) {
		// Chains to the point constructor with blend 0 and with time as the timer duration, and
		// starts from empty points that are then set.
		this(time, 0);
		this.amplitude = amplitude;
		this.wavelength = wavelength;
		this.phase = phase;
		this.startPoint.set(from);
		this.endPoint.set(to);
		// Path length is the integer straight-line distance: from (0,0) to (30,40) it is 50, and
		// with wavelength 25 the angle becomes 50 * 360 / 25 = 720, two full waves.
		pathLength = (short) Engine.isqrt
			      (Engine.square(to.x - from.x) + Engine.square(to.y - from.y));
		angle = pathLength * 360 / wavelength;
		mode = 6;
	}

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public Sprite(SpriteFrame sheet, int frame, short amplitude, short wavelength, short phase, Point from, Point to, int time){
    	this(amplitude, wavelength, phase, from, to, time, 0);
		image = sheet;
		imageIndex = frame;
	}

	public final void reset(){
	    timer.reset();
	}

    public final void rewind() {
    	this.timer.reset();
    	this.timer.start();
    }
	
	public final boolean isFinished(){
		return timer.isComplete();
	}

	public final void paint(Painter painter) {
		Point position;

		switch (mode) {
			case 5: // '\005'
				position = currentPosition();
				if (image != null) {
					image.paintFrame(Engine.graphicsContext, imageIndex, position.x + painter.offsetX,
							position.y + painter.offsetY, 0, 0, 0);
					return;
				}
				// fall through

			case 6: // '\006'
			{
				// Mode 5 without an image also lands here, and nothing is drawn because this check
				// fails as well.
				if (image != null) {
					// The angle times the timer's precise fraction is shifted right 16, and
					// amplitude times the sine is shifted right 15; both shifts scale fixed-point
					// products back down.
					position = currentPosition();
					// vertical wave offset along the path
					position.y += (amplitude * Engine.sin
					               (phase + (angle * timer.getPreciseFraction() >> 16)))
					              >> 15;
					image.paintFrame(Engine.graphicsContext, imageIndex, position.x + painter.offsetX,
							position.y + painter.offsetY, 0, 0, 0);
					return;
				}
			}
			break;

			default:
				return;
		}
	}
	
}
