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
    /**
     * The 81 digits of a full grid, row by row, in the form load writes and grid() reads back.
     */
    static final String SOLVED = "215438679369271845478695321824967153531824967796513482"
            + "987342516143756298652189734";
    /** SOLVED with two separate deadly rectangles blanked: four solutions. */
    static final String FOUR_SOLUTIONS = "210438670360271840478695321824967153531824967796513482"
            + "087342506043756208652189734";

    static SSMidlet midlet;
    static Display display;
    static SSCanvas canvas;
    /**
     * Arrow codes are asked of the canvas, because the key code of a game action depends on the
     * device, while the soft and clear codes above are sent as fixed numbers.
     */
    static int left, right, up, down;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "sudokusolver.SSMidlet"});
        // Headless.main can return before the canvas is shown, so this polls up to 200 times at 50
        // ms, about ten seconds, for the current displayable to be an SSCanvas; if it never is,
        // canvas stays null and getKeyCode below throws.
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
        // Back is pressed first so the canvas leaves view mode by its own key path before the grid
        // is reset.
        if (((Boolean) get("inViewMode")).booleanValue()) {
            press(RIGHT_SOFT);
        }
        // reset is not public, so it is reached by reflection.
        Method reset = SSCanvas.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(canvas);
    }

    static Object get(String name) throws Exception {
        Field field = SSCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // Primitive fields come back boxed, so callers cast to Byte, Boolean or Integer.
        return field.get(canvas);
    }

    static void key(final int keyCode, final boolean pressed) throws Exception {
        // A one-element array serves as the flag, because the anonymous Runnable may only capture
        // final locals.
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
        // Waits up to 500 times 10 ms, five seconds, for the event thread to run the key.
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
        // Comparing String.valueOf of both sides lets a null value or a boxed Boolean be awaited
        // alike; the poll gives up after about ten seconds and the assertion then reports the last
        // value.
        for (int i = 0; i < 1000 && !String.valueOf(value).equals(String.valueOf(get(name))); i++) {
            Thread.sleep(10);
        }
        assertEquals(name, value, get(name));
    }

    /** Sets the grid row by row; cells past the end of the text are empty. */
    static void load(String grid) {
        // Padding with 81 zeros and cutting back to 81 fills any missing cells as empty: a
        // 36-digit text gets 45 zeros.
        grid = (grid + "000000000000000000000000000000000000000000000000000000000000000000000000000000000")
                .substring(0, 81);
        for (byte r = 0; r < 9; r++) {
            byte[] row = new byte[9];
            for (int c = 0; c < 9; c++) {
                // Subtracting '0' turns each digit into 0..9, with 0 as an empty cell.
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
        // The right soft key starts solving on another thread, so the test waits until input is
        // enabled again.
        press(RIGHT_SOFT);
        await("inputEnabled", Boolean.TRUE);
    }

    @Test
    public void job01Start() throws Exception {
        assertTrue(canvas.isShown());
        // Cells are numbered row times 9 plus column, and the selection starts at cell 0.
        assertEquals(0, ((Byte) get("selectedCellIndex")).byteValue());
        assertBar(null, "Exit", "Solve");
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    @Test
    public void job02MoveTheSelection() throws Exception {
        int[] keys = {up, down, left, right, right, up, down};
        // Movement wraps: up from 0 gives 80, down from 80 gives 0, left from 0 gives 80, and up
        // from 1 wraps within column 1 to 72.
        int[] cells = {80, 0, 80, 0, 1, 72, 1};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cells[i], ((Byte) get("selectedCellIndex")).byteValue());
        }
    }

    @Test
    public void job03ConflictingDigitIsRefused() throws Exception {
        // The text puts a 5 at cell 3 (row 0), cell 10 (row 1, column 1, square 0) and cell 27
        // (row 3, column 0), so a 5 at cell 0 clashes in row, square and column at once.
        load("000500000050000000000000000500000000");
        press(Canvas.KEY_NUM5);
        Cell[] cells = (Cell[]) get("cells");
        assertEquals(0, cells[0].value);
        assertBar("This is not a valid position!", "Exit", "Solve");
        // The duplicates in the row, the square and the column, then the rest of each unit.
        int[] marked = {3, 10, 27};
        // Cells 8, 20 and 72 are other cells of row 0, square 0 and column 0.
        int[] coloured = {8, 20, 72};
        for (int i = 0; i < 3; i++) {
            assertEquals(0xF96666, cells[marked[i]].currentBackgroundColor1);
            assertEquals(0xF9CF5D, cells[coloured[i]].currentBackgroundColor1);
        }
        // Moving the selection clears the message and restores the original colours.
        press(right);
        assertNull(get("statusBarMessageText"));
        assertEquals(cells[10].originalBackgroundColor1, cells[10].currentBackgroundColor1);
    }

    @Test
    public void job04ClearACell() throws Exception {
        // After a 7, both the 0 key and the clear key empty the cell again.
        press(Canvas.KEY_NUM7, Canvas.KEY_NUM0);
        assertEquals(0, canvas.getRowValues((byte) 0)[0]);
        press(Canvas.KEY_NUM7, CLEAR);
        assertEquals(0, canvas.getRowValues((byte) 0)[0]);
        assertBar(null, "Exit", "Solve");
    }

    @Test
    public void job05FillTheGridByHand() throws Exception {
        // Only cell 0 is blank and SOLVED begins with 2, so this key completes the grid and the
        // bar switches to view mode.
        load("0" + SOLVED.substring(1));
        press(Canvas.KEY_NUM2);
        assertEquals(SOLVED, grid());
        assertBar("Problem solved successfully.", "Exit", "Back");
    }

    @Test
    public void job06SolveOneSeveralOrNone() throws Exception {
        // Forced cells only: the search never collects its empty cells.
        solve("0" + SOLVED.substring(1, 40) + "0" + SOLVED.substring(41, 80) + "0");
        assertEquals(SOLVED, grid());
        // Three blanks at cells 0, 40 and 80 are each forced.
        assertNull(get("emptyCells"));
        assertBar("Problem solved successfully.", "Exit", "Back");

        clear();
        solve(FOUR_SOLUTIONS);
        assertBar("Completed [ 1 of 4 ]", "Exit", "Back");

        // Cell 8 is left with no possible value.
        clear();
        press(Canvas.KEY_NUM1);
        for (int k = Canvas.KEY_NUM2; k <= Canvas.KEY_NUM8; k++) {
            // Each pass moves right and enters the next digit, filling cells 1..7 with 2..8, since
            // the number key codes are consecutive.
            press(right, k);
        }
        // The 9 goes to cell 17, which shares column 8 and a square with cell 8.
        press(right, down, Canvas.KEY_NUM9, RIGHT_SOFT);
        await("inputEnabled", Boolean.TRUE);
        assertBar("Cannot find any solution.", "Exit", "New");
    }

    @Test
    public void job07BrowseTheSolutions() throws Exception {
        solve(FOUR_SOLUTIONS);
        Set grids = new HashSet();
        for (int i = 1; i <= 4; i++) {
            press(right);
            // Right steps forward and wraps from 4 to 1, so i % 4 + 1 gives 2, 3, 4, 1.
            assertEquals("Completed [ " + (i % 4 + 1) + " of 4 ]", get("statusBarMessageText"));
            assertTrue(canvas.isCompleted());
            grids.add(grid());
        }
        // Four distinct grids show that each position holds a different solution.
        assertEquals(4, grids.size());
        press(left);
        assertEquals("Completed [ 4 of 4 ]", get("statusBarMessageText"));
        // From 4, up goes to 2 and down goes from 2 back to 4: both step by two places, wrapping
        // within four.
        press(up);
        assertEquals("Completed [ 2 of 4 ]", get("statusBarMessageText"));
        press(down);
        assertEquals("Completed [ 4 of 4 ]", get("statusBarMessageText"));

        // Held for more than a second, down steps on by itself until released.
        await("resultViewerThread", null);
        // Only a press is sent: the first step from 4 to 2 comes at once, and the loop polls up to
        // three seconds for the repeat that reaches 4.
        key(down, true);
        String shown = (String) get("statusBarMessageText");
        assertEquals("Completed [ 2 of 4 ]", shown);
        for (int i = 0; i < 300 && shown.equals("Completed [ 2 of 4 ]"); i++) {
            Thread.sleep(10);
            shown = (String) get("statusBarMessageText");
        }
        key(down, false);
        assertEquals("Completed [ 4 of 4 ]", shown);
        assertTrue(grids.contains(grid()));
        press(right);
        // Only the format is checked here, since the position after this step is not pinned down.
        assertTrue(((String) get("statusBarMessageText")).matches("Completed \\[ [1-4] of 4 \\]"));
    }

    @Test
    public void job08CancelSolving() throws Exception {
        press(RIGHT_SOFT);
        // On an empty grid the search runs long; waiting for two solutions makes sure it is under
        // way before cancelling.
        for (int i = 0; i < 1000 && ((Integer) get("solutionCounter")).intValue() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(((String) get("statusBarMessageText")).startsWith("Solving... [ "));
        assertEquals("Cancel", get("menuBarSOFT2CommandText"));
        press(RIGHT_SOFT);
        assertEquals("Cancel solving progress?", get("confirmMessageText"));
        assertEquals("Yes", get("menuBarSOFT1CommandText"));
        assertEquals("No", get("menuBarSOFT2CommandText"));
        // The right soft key answers No, leaving the solver thread alive.
        press(RIGHT_SOFT);
        assertFalse(((Boolean) get("showConfirm")).booleanValue());
        assertEquals("Cancel", get("menuBarSOFT2CommandText"));
        assertTrue(((Thread) get("solverThread")).isAlive());
        // Cancel again, then Yes on the left soft key.
        press(RIGHT_SOFT, LEFT_SOFT);
        await("inputEnabled", Boolean.TRUE);
        assertTrue(((String) get("statusBarMessageText")).startsWith("Canceled [ 1 of "));
        assertEquals("Back", get("menuBarSOFT2CommandText"));

        // Cell 80 has no possible value, so the search runs on without finding any solution.
        clear();
        load("000000009" + "000000000000000000000000000000000000000000000000000000000000000" + "12345678");
        // Solve, Cancel, then Yes.
        press(RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT);
        await("inputEnabled", Boolean.TRUE);
        assertBar("Canceled [ No solutions ]", "Exit", "New");
    }

    @Test
    public void job09Back() throws Exception {
        solve(FOUR_SOLUTIONS);
        press(right);
        String shown = grid();
        press(RIGHT_SOFT);
        assertFalse(((Boolean) get("inViewMode")).booleanValue());
        // Back keeps the solution last shown in the grid.
        assertEquals(shown, grid());
        assertBar(null, "Exit", "New");
    }

    @Test
    public void job10New() throws Exception {
        load(SOLVED);
        // The 2 re-enters cell 0's own value; the two right soft presses then reach the New
        // confirmation.
        press(Canvas.KEY_NUM2, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("Clear all the cells?", get("confirmMessageText"));
        assertBar(null, "Yes", "No");
        // No keeps the grid; New then Yes empties it.
        press(RIGHT_SOFT);
        assertEquals(SOLVED, grid());
        assertBar(null, "Exit", "New");
        press(RIGHT_SOFT, LEFT_SOFT);
        assertFalse(((Boolean) get("showConfirm")).booleanValue());
        assertEquals(SOLVED.replaceAll(".", "0"), grid());
        assertBar(null, "Exit", "Solve");
    }

    @Test
    public void job12SolvingDetails() throws Exception {
        press(Canvas.KEY_POUND);
        assertEquals(Boolean.TRUE, get("showSolvingProgressDetails"));
        press(Canvas.KEY_POUND);
        assertEquals(Boolean.FALSE, get("showSolvingProgressDetails"));
    }

    @Test
    public void job13Candidates() throws Exception {
        // This puts 2 at cell 1, 4 at cell 2, 6 at cell 27 and 8 at cell 36, then returns to cell
        // 0, whose candidates lose 2 and 4 by row and 6 and 8 by column.
        press(right, Canvas.KEY_NUM2, right, Canvas.KEY_NUM4, down, down, down, left, left,
                Canvas.KEY_NUM6, down, Canvas.KEY_NUM8, up, up, up, up, Canvas.KEY_STAR);
        assertEquals(0, ((Byte) get("selectedCellIndex")).byteValue());
        assertEquals("1, 3, 5, 7, 9", get("statusBarMessageText"));
        // Clearing the 8 at cell 36 gives 8 back to cell 0.
        press(down, down, down, down, Canvas.KEY_NUM0, up, up, up, up, Canvas.KEY_STAR);
        assertEquals("1, 3, 5, 7, 8, 9", get("statusBarMessageText"));
    }

    @Test
    public void job14CallsForACaller() throws Exception {
        byte[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Column 4 gets 1..9 top to bottom, so row 4 holds 5 there; square 8 gets 1..9, so its
        // last cell, row 8 column 8, holds 9.
        canvas.setColumnValues((byte) 4, values);
        assertEquals(5, canvas.getColumnValues((byte) 4)[4]);
        canvas.set3x3SquareValues((byte) 8, values);
        assertEquals(9, canvas.get3x3SquareValues((byte) 8)[8]);
        assertEquals(9, canvas.getRowValues((byte) 8)[8]);
        // 5 stands in row 4, column 4 and square 4; each alone refuses a second 5.
        assertFalse(canvas.isAValidNumber((byte) 4, (byte) 0, (byte) 5));
        assertFalse(canvas.isAValidNumber((byte) 0, (byte) 4, (byte) 5));
        assertFalse(canvas.isAValidNumber((byte) 3, (byte) 3, (byte) 5));
        assertTrue(canvas.isAValidNumber((byte) 0, (byte) 0, (byte) 5));
        assertFalse(canvas.isCompleted());
        load(SOLVED);
        assertTrue(canvas.isCompleted());
        // solve is called on the test thread here, and on a full grid it reports one solution.
        assertEquals(1, canvas.solve());
    }

    /** Runs last: it ends the MIDlet. */
    @Test
    public void zJob11Exit() throws Exception {
        press(LEFT_SOFT);
        assertEquals("Do you want to exit?", get("confirmMessageText"));
        // In this dialog the left soft key is No and the right soft key is Yes.
        assertBar(null, "No", "Yes");
        press(LEFT_SOFT);
        assertFalse(((Boolean) get("showConfirm")).booleanValue());
        assertBar(null, "Exit", "Solve");
        press(LEFT_SOFT);
        // Only the press of Yes is sent; afterwards the MIDlet has no context, as it has been
        // destroyed.
        key(RIGHT_SOFT, true);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
