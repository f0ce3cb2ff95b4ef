import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftWALL
extends MIDlet {

    public Engine        engine;
    static GloftWALL        instance;
	
    public GloftWALL() {
		instance = this;
		
		// The engine is built before the display exists; the display is then taken from the MIDlet
		// when the engine has none.
		engine = new Engine(this, null);
		Display display = engine.display;
		if (display == null) {
			display = Display.getDisplay(this);
			engine.display = display;
		}
		GloftWALL midlet = this;
		if(midlet.engine == null){
			midlet.engine = new Engine(midlet, null);
			Engine engine = midlet.engine;
			engine.initialize();
			engine.display = Display.getDisplay(midlet);
			display = engine.display;
			engine = midlet.engine;
			display.setCurrent(engine);
		}else{  
			midlet.engine.initialize();
            display = midlet.engine.display;
            Engine engine = midlet.engine;
            display.setCurrent(engine);
		}
		
		// The engine is queued on the display thread before start() runs; a failing start only
		// prints its trace and the constructor finishes.
		display.callSerially(midlet.engine);
		try{
			midlet.engine.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		System.gc();
	}
	
	public final void quit(){
        destroyApp(true);
    }

    public final void destroyApp(boolean unconditional){
    	try {
    		// Steps run in the order stop, release, shutdown; the first exception skips the rest
    		// without being reported.
    		engine.stop();
			engine.release();
    		engine.shutdown();
		} catch (Exception e) {}
		
    }
    
    public final void pauseApp() {
    	try {
    		// A failing pause is ignored, but stop() still runs outside the try, so its exceptions
    		// propagate.
    		engine.pause();
		} catch (Exception e) {}
		
		engine.stop();
    }
    
    public final void startApp() {}
}
