import javax.microedition.midlet.MIDlet;

public final class GloftAMGA extends MIDlet {
    
    public GloftAMGA() {
        // Assigned first so code run inside the GameState constructor can already reach this
        // MIDlet.
        instance = this;
        engine = new GameState();
    }
    
    public final void startApp() {
        engine.onResume();
    }
    
    public final void pauseApp() {
        engine.onPause();
    }
    
    public final void destroyApp(boolean unconditional) {
        engine.leaveGame();
        notifyDestroyed();
    }
    
    static GloftAMGA instance;
    private static GameState engine;
}
