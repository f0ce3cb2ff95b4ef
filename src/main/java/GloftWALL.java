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
		if(this.engine == null){
			this.engine = new Engine(this, null);
			engine.init();
			engine.loadGame();
			engine.display = Display.getDisplay(this);
			display = engine.display;
			display.setCurrent(engine);
		}else{  
			this.engine.init();
			this.engine.loadGame();
            display = this.engine.display;
            display.setCurrent(engine);
		}
		
		// startRunLoop queues the engine's first run on the display thread itself, after the loop
		// is marked running; a failing start only prints its trace and the constructor finishes.
		try{
			this.engine.startRunLoop();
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
    		// Steps run in the order stopAudio, onExit, stopLoop; the first exception skips the rest
    		// without being reported.
    		engine.stopAudio();
			engine.onExit();
    		engine.stopLoop();
		} catch (Exception e) {}
		
    }
    
    public final void pauseApp() {
    	try {
    		// A failing pause is ignored, but stopAudio() still runs outside the try, so its
    		// exceptions propagate.
    		engine.pauseGame();
		} catch (Exception e) {}
		
		engine.stopAudio();
    }
    
    public final void startApp() {}
}
