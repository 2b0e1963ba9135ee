/*
 * Starts the game once: the first startApp makes the engine canvas current and starts its loop
 * thread, a pause queues the hidden event, and destroying the MIDlet stops each sound track.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the engine canvas full screen and starts its loop. */
public class MILEENTRY extends MIDlet {
    static MIDlet midlet;

    protected void startApp() {
        // A resumed MIDlet calls startApp again, and this check keeps it from building a second
        // canvas and frame loop.
        if (midlet == null) {
            midlet = this;
            Graphics engine = new Graphics();
            Display.getDisplay(this).setCurrent(engine);
            engine.start();
        }
    }

    protected void pauseApp() {
        Graphics.canvas.interrupt(1);
    }

    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < GameFlow.soundTracks.length; i++) {
            Graphics.stopSound(GameFlow.soundTracks[i]);
        }
    }
}
