/*
 * MIDlet lifecycle entry that builds one GameController on first start and forwards resume, pause
 * and destroy calls to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSETT extends MIDlet {
    static GloftSETT instance;
    static GameController gameController = null;

    public GloftSETT() {
        instance = this;
    }

    public final void startApp() {
        // A later startApp after a pause resumes the existing controller instead of building
        // another.
        if (gameController == null) {
            (gameController = new GameController(this, Display.getDisplay(this))).start();
            return;
        }
        gameController.resume();
    }

    public final void pauseApp() {
        gameController.pause();
    }

    public final void destroyApp(final boolean unconditional) {
        if (gameController != null) {
            gameController.destroy();
        }
    }

    void quit() {
        destroyApp(true);
        // Controller cleanup runs before the platform is told the MIDlet has ended.
        notifyDestroyed();
    }
}
