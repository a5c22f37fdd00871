package app.scene;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start shows the intro (GameCanvas); when it ends, GameHost takes over.
 */
public final class STA extends MIDlet {
    private boolean started;
    private GameHost host;

    protected void startApp() {
        // startApp runs again after every pause, so the flag builds the intro only once and later
        // resumes just put the host back on screen.
        if (!started) {
            started = true;
            new GameCanvas(this);
        } else if (host != null) {
            Display.getDisplay(this).setCurrent(host);
        }
    }

    /** Runs from the intro thread's finally block, so only the first call starts the host. */
    public synchronized void onIntroFinished() {
        // Synchronized with the null check, so a second call never builds a second host.
        if (host == null) {
            host = new GameHost(this);
            Display.getDisplay(this).setCurrent(host);
        }
    }

    protected void pauseApp() {
        GameHost.silence();
    }

    protected void destroyApp(boolean unconditional) {
        GameHost.silence();
        if (host != null) {
            host.stop();
        }
    }
}
