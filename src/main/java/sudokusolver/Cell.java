/*
 * Represents one Sudoku grid cell: its digit (0 when empty), a type code, colours, a screen
 * position and a list of candidate digits stored as Byte objects. initialize fills the candidates
 * with 1 to 9, and calculatePossibleValues rebuilds them by asking the owning SSCanvas which
 * digits are valid at this cell's row and column. The paint methods draw a two-band background and
 * then the centred digit, and the background can be enlarged around the cell by growSize.
 */
package sudokusolver;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Cell {

    // Cell Types
    final static byte TYPE_NONE_VALUE = 0;
    final static byte TYPE_ENTERED_VALUE = 1;
    final static byte TYPE_DETERMINED_VALUE = 2;
    final static byte TYPE_SOLVED_VALUE = 3;
    final static byte TYPE_TESTING_VALUE = 4;
    // Cell Font
    final static Font cellFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_ITALIC, Font.SIZE_SMALL);
    // Fields
    byte value;
    /**
     * Position of this cell, which the owner maps to a row and a column when candidates are
     * computed.
     */
    byte index;
    byte type = TYPE_NONE_VALUE;
    short x, y;
    /**
     * Static, so every cell shares one edge length in pixels.
     */
    static short size;
    int originalBackgroundColor1, currentBackgroundColor1;
    int originalBackgroundColor2, currentBackgroundColor2;
    int originalForegroundColor, currentForegroundColor;
    /**
     * Candidate digits as Byte objects, kept in the order they were added.
     */
    Vector possibleValues = null;
    int currentPossibleValueIndex = 0;
    SSCanvas owner = null;

    public Cell(byte index, SSCanvas owner, int growSize, int arcSize) {
        this.index = index;
        this.owner = owner;
        initialize();
    }

    /**
     * Clears the digit and resets the candidates to all nine digits, so a cleared cell starts
     * unconstrained until calculatePossibleValues runs.
     */
    void initialize() {
        value = 0;
        possibleValues = new Vector();
        for (byte i = 1; i <= 9; i++) {
            possibleValues.addElement(new Byte(i));
        }
        currentBackgroundColor1 = originalBackgroundColor1;
        currentForegroundColor = originalForegroundColor;
        type = TYPE_NONE_VALUE;
    }

    public void paintBackground(Graphics g, int newSize, int arcSize) {
        g.setColor(currentBackgroundColor1);
        g.fillRect(x, y, newSize, newSize / 2);
        g.setColor(currentBackgroundColor2);
        // The lower band fills the rest of newSize. With newSize 20, it is 10 pixels in the
        // second colour.
        g.fillRect(x, y + newSize / 2, newSize, newSize - newSize / 2);
    }

    public void paintForeground(Graphics g) {
        // Zero means empty, so empty cells draw no digit.
        if (value > 0) {
            int valueXPosInCell = size / 2;
            // The text's top edge is placed so its baseline sits centred vertically; with size 20
            // and a baseline of 12 the top is at y + 4.
            int valueYPosInCell = (size - cellFont.getBaselinePosition()) / 2;
            g.setFont(cellFont);
            g.setColor(currentForegroundColor);
            g.drawString(String.valueOf(value), x + valueXPosInCell, y + valueYPosInCell,
                         Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void paint(Graphics g, boolean paintForeground, int growSize, int arcSize) {
        // Growing by 4 with size 20 draws a 24-pixel background starting 2 pixels up and left of
        // the cell.
        int x = this.x - growSize / 2;
        int y = this.y - growSize / 2;
        int newSize = size + growSize;
        // The grown background is drawn at the shifted position; the digit stays centred.
        g.translate(x - this.x, y - this.y);
        paintBackground(g, newSize, arcSize);
        // Translating back before drawing the digit keeps it at the ungrown cell position.
        g.translate(this.x - x, this.y - y);
        if (paintForeground) {
            paintForeground(g);
        }
    }

    // Getters and Setters....................................................
    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public Vector getPossibleValues() {
        return possibleValues;
    }

    public int getPossibleValuesSize() {
        return possibleValues.size();
    }

    public void addPossibleValue(byte value) {
        possibleValues.addElement(new Byte(value));
    }

    /**
     * A filled cell keeps only its own digit, so its candidate count is 1; an empty cell keeps
     * each digit from 1 to 9 that the owner accepts.
     */
    public void calculatePossibleValues() {
        possibleValues.removeAllElements();
        if (value == 0) {
            for (byte k = 1; k <= 9; k++) {
                if (owner.isAValidNumber(owner.getCellRowIndex(index), owner.getCellColumnIndex(index), k)) {
                    addPossibleValue(k);
                }
            }
        } else {
            addPossibleValue(value);
        }
    }

    /**
     * Only the first matching entry is removed; if the digit is absent, nothing changes.
     */
    public void removePossibleValue(byte value) {
        int len = possibleValues.size();
        for (int i = 0; i < len; i++) {
            if (((Byte) possibleValues.elementAt(i)).byteValue() == value) {
                possibleValues.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Appends to the current list without clearing it first.
     */
    public void setPossibleValues(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            addPossibleValue(values[i]);
        }
    }

    /**
     * Replaces all candidates with the single given digit.
     */
    public void setPossibleValue(byte value) {
        possibleValues.removeAllElements();
        addPossibleValue(value);
    }
}
