package sudokusolver;

/**
 * One unit of the grid: a row, a column or a 3x3 square, by its type and its index 0..8.
 */
class Location {

    // Location Types
    final static byte TYPE_OF_ROW = 0;
    final static byte TYPE_OF_COLUMN = 1;
    final static byte TYPE_OF_3X3_SQUARE = 2;
    // Fields
    byte type;
    byte index;

    /**
     * Leaves type 0, which is TYPE_OF_ROW, and index 0, so the default is the first row.
     */
    public Location() {
    }

    public Location(byte type, byte index) {
        this.type = type;
        this.index = index;
    }
}
