package sudokusolver;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start of the program: shows the SSCanvas full screen.
 */
public class SSMidlet extends MIDlet {

    private SSCanvas canvas = null;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after each pause. The check keeps the one canvas, and its grid,
        // across resumes.
        if (canvas == null) {
            canvas = new SSCanvas(false, this);
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas lays itself out only when told its size.
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Ends the MIDlet whatever unconditional says.
        notifyDestroyed();
    }
}
