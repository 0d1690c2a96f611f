package sudokusolver;

/**
 * The row and column of one cell, each 0..8.
 */
class CellIndexes {

    byte rowIndex;
    byte columnIndex;

    /**
     * Leaves both indexes 0, the top-left cell, until the caller sets them.
     */
    public CellIndexes() {
    }

    public CellIndexes(byte rowIndex, byte columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }
}
