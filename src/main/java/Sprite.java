public final class Sprite
{

    private Gauge timer;

    private int period;

    private boolean looping;

    int mode;

    private Color startColor;

    private Color endColor;

    private int speedShift;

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

    public Sprite(int i, int j, boolean flag)
    {
        timer = new Gauge(0, i);
        period = j;
        looping = flag;
        mode = 0;
    }

	public final void tick(int t, Entity entity) {
		// Each step is capped at one period so a long frame cannot skip a whole blink phase.
		timer.update(Engine.min(t, period));
		if ((entity != null) && (timer.isActive())) {
			entity.visible = isActive();
		}
	}
	
	public final boolean isActive(){
		// A completed, bounded timer reports the looping flag; otherwise it blinks, flipping every
		// period of filled time (period 100: 0..99 off, 100..199 on).
		return (timer.getMaximum() > 0) && (timer.isComplete()) ? looping: (timer.getFilled() / period & 1) != 0;
	}

	public Sprite(Color color, Color color1, int i){
		// The third argument is ignored; colour fades always last 500.
		this(color, color1, 500, 0);
	}

	@SuppressWarnings("PMD.ExcessiveParameterList")
	private Sprite(Color color, Color color1, int i, int j) {
		targetColor = color;
		startColor = new Color(color);
		endColor = new Color(color1);
		timer = new Gauge(0, i);
		speedShift = 0;
		mode = 1;
	}
	
    public final void interpolateColor(int i){
        if(!timer.isActive())
            return;
        // The fade has already applied its final colour; the call after completion only stops the
        // timer and leaves the colour unchanged.
        if(timer.isComplete())
        {
            timer.stop();
            return;
        } else
        {
            timer.update(i);
            // The colour is written from start and end each tick rather than accumulated, so
            // rounding never drifts.
            int j = timer.getPercent();
            targetColor.red = (short)Engine.easedLerp(startColor.red, endColor.red, j, speedShift);
            targetColor.green = (short)Engine.easedLerp(startColor.green, endColor.green, j, speedShift);
            targetColor.blue = (short)Engine.easedLerp(startColor.blue, endColor.blue, j, speedShift);
            return;
        }
    }
	
    public final void seek(int i) {
        timer.update(i);
        // Wraps to the start once the end is reached, so repeated seeks loop the timer.
        if(timer.isComplete()){
            timer.reset();
            timer.start();
        }
    }

    public Sprite(Point point, Point point1, int i, int j) {
        startPoint = new Point(point);
        endPoint = new Point(point1);
        // The duration is fixed at 200; the int argument is not used.
        timer = new Gauge(0, 200);
        speedShift = j;
        mode = 5;
    }

    @SuppressWarnings("PMD.ExcessiveParameterList")
    private Sprite(int i, int j){
    	startPoint = new Point();
        endPoint = new Point();
        timer = new Gauge(0, i);
        speedShift = j;
        mode = 5;
    }

    public final void seekAndSync(int i, Entity entity){
        timer.update(i);
        if(entity != null)
	        {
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

    public final void seekTo(int i){
        timer.update(i);
    }

    public final void setDuration(int i){
        timer.setPercent(i);
    }

    public final Point currentPosition(){
        // Writes into the shared position field and returns it, so callers must copy it before the
        // next call.
        return Engine.interpolatePoint(position, startPoint, endPoint, timer.getPreciseFraction(), speedShift << 8);
    }

	@SuppressWarnings("PMD.ExcessiveParameterList")
	private Sprite(short amplitude, short wavelength,
                   short phase, Point from, Point to,
                   int time, int textureIndex) {
		this(time, 0);
		this.amplitude = amplitude;
		this.wavelength = wavelength;
		this.phase = phase;
		Sprite.this.startPoint.set(from);
		Sprite.this.endPoint.set(to);
		// Straight-line distance from start to end; it is stored as a short, so paths longer than
		// 32767 wrap.
		pathLength = (short) Engine.isqrt
			      (Engine.square(to.x - from.x) + Engine.square(to.y - from.y));
		// Number of degrees of wave across the whole path, e.g. 300 long with wavelength 100 gives
		// 1080, three full cycles; a zero wavelength throws.
		angle = pathLength * 360 / wavelength;
		mode = 6;
	}

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public Sprite(SpriteFrame spriteFrame, int i, short amplitude, short wavelength, short phase, Point from, Point to, int time){
    	this(amplitude, wavelength, phase, from, to, time, 0);
		image = spriteFrame;
		imageIndex = i;
	}

	public final void reset(){
	    timer.reset();
	}

    public final void rewind() {
    	Sprite.this.timer.reset();
    	Sprite.this.timer.start();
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
					// Mode 5 with no image falls into mode 6, which also needs an image, so
					// nothing is drawn.
					image.paintFrame(Engine.graphicsContext, imageIndex, position.x + painter.offsetX,
							position.y + painter.offsetY, 0, 0, 0);
					return;
				}
				// fall through

			case 6: // '\006'
			{
				if (image != null) {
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
