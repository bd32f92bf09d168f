/*
 * MIDlet entry point that creates the InvadersCanvas, publishes itself through self, and forwards
 * the lifecycle: startApp shows and starts the canvas, pauseApp pauses the game, destroyApp shuts
 * the canvas down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {

    private Display display;

    private InvadersCanvas gameScreen;

    public boolean started = false;

    public static main self;

    public main() {
        self = this;
        gameScreen = new InvadersCanvas( this );
    }

    @Override
    public void startApp() {
        // The Display is looked up once and reused on later startApp calls.
        if ( display == null ) {
            display = Display.getDisplay( this );
        }
        display.setCurrent( gameScreen );
        gameScreen.start();
    }

    @Override
    public void pauseApp() {
        InvadersCanvas.pauseGame();
    }

    @Override
    public void destroyApp( boolean unconditional ) {
        gameScreen.shutdown();
        notifyDestroyed();
    }

    public void exitRequested() {
        destroyApp( false );
    }
}
