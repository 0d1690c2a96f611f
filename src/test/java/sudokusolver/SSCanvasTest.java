package sudokusolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of ../shared/jobs.md, driven through SSMidlet as MicroEmulator starts it. Keys go
 * through the display's event thread, as the phone sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SSCanvasTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static final String SOLVED = "215438679369271845478695321824967153531824967796513482"
            + "987342516143756298652189734";
    /** SOLVED with two separate deadly rectangles blanked: four solutions. */
    static final String FOUR_SOLUTIONS = "210438670360271840478695321824967153531824967796513482"
            + "087342506043756208652189734";

    static SSMidlet midlet;
    static Display display;
    static SSCanvas canvas;
    static int left, right, up, down;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "sudokusolver.SSMidlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            midlet = (SSMidlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof SSCanvas) {
                display = Display.getDisplay(midlet);
                canvas = (SSCanvas) display.getCurrent();
            }
        }
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
    }

    /** Leaves view mode with Back, as the user does, then empties the grid. */
    @After
    public void clear() throws Exception {
        if (((Boolean) get("inViewMode")).booleanValue()) {
            press(RIGHT_SOFT);
        }
        Method reset = SSCanvas.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(canvas);
    }

    static Object get(String name) throws Exception {
        Field field = SSCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static void key(final int keyCode, final boolean pressed) throws Exception {
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                if (pressed) {
                    canvas.keyPressed(keyCode);
                } else {
                    canvas.keyReleased(keyCode);
                }
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
        }
        assertTrue("key " + keyCode + " handled", done[0]);
    }

    static void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i], true);
            key(keyCodes[i], false);
        }
    }

    static void await(String name, Object value) throws Exception {
        for (int i = 0; i < 1000 && !String.valueOf(value).equals(String.valueOf(get(name))); i++) {
            Thread.sleep(10);
        }
        assertEquals(name, value, get(name));
    }

    /** Sets the grid row by row; cells past the end of the text are empty. */
    static void load(String grid) {
        grid = (grid + "000000000000000000000000000000000000000000000000000000000000000000000000000000000")
                .substring(0, 81);
        for (byte r = 0; r < 9; r++) {
            byte[] row = new byte[9];
            for (int c = 0; c < 9; c++) {
                row[c] = (byte) (grid.charAt(r * 9 + c) - '0');
            }
            canvas.setRowValues(r, row);
        }
    }

    static String grid() {
        StringBuffer grid = new StringBuffer();
        for (byte r = 0; r < 9; r++) {
            byte[] row = canvas.getRowValues(r);
            for (int c = 0; c < 9; c++) {
                grid.append(row[c]);
            }
        }
        return grid.toString();
    }

    static void assertBar(String message, String soft1, String soft2) throws Exception {
        assertEquals(message, get("statusBarMessageText"));
        assertEquals(soft1, get("menuBarSOFT1CommandText"));
        assertEquals(soft2, get("menuBarSOFT2CommandText"));
    }

    static void solve(String grid) throws Exception {
        load(grid);
        press(RIGHT_SOFT);
        await("inputEnabled", Boolean.TRUE);
    }

    @Test
    public void job01Start() throws Exception {
        assertTrue(canvas.isShown());
        assertEquals(0, ((Byte) get("selectedCellIndex")).byteValue());
        assertBar(null, "Exit", "Solve");
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }
}
