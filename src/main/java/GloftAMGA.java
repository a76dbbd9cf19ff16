import javax.microedition.midlet.MIDlet;

public final class GloftAMGA extends MIDlet {
    
    public GloftAMGA() {
        // Assigned first so code run inside the GameEngine constructor can already reach this
        // MIDlet.
        instance = this;
        engine = new GameEngine();
    }
    
    public final void startApp() {
        engine.start();
    }
    
    public final void pauseApp() {
        engine.pause();
    }
    
    public final void destroyApp(boolean z) {
        engine.destroy();
        notifyDestroyed();
    }
    
    static GloftAMGA instance;
    private static GameEngine engine;
}
