/**
 * A collision rectangle. right() and bottom() are the first column and row past the box, so two
 * boxes that only touch edges do not intersect.
 */
public final class HitBox {
    public int x;
    public int y;
    private int width;
    private int height;

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int right() {
        return x + width;
    }

    public final int bottom() {
        return y + height;
    }

    public final boolean intersects(HitBox other) {
        // The comparisons are strict. A box at x 0 with width 10 has right() 10, so a box at x 10
        // fails 10 < 10 and does not intersect.
        return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
    }
}
