package sudokusolver;

/**
 * An area of the screen in pixels.
 */
class Rectangle {

    /**
     * Nothing is checked here, so width and height may be zero or negative.
     */
    int x, y, width, height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
