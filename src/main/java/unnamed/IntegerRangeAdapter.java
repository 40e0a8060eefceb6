/*
 * Exposes the integers from minValue to maxValue inclusive as indexed items; the default range 0
 * to 9 gives ten items.
 */
package unnamed;

public class IntegerRangeAdapter implements IndexedSource {
    private int minValue;
    private int maxValue;

    public IntegerRangeAdapter() {
        this(0, 9);
    }

    public IntegerRangeAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getItem(int position) {
        // Position 2 in the range 5 to 9 gives 7; a position outside 0 to 4 gives 0.
        return (position >= 0 && position < getCount()) ? position + minValue : 0;
    }

    @Override
    public int getCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public int indexOf(Object value) {
        // Inverse of getItem: 8 in the range 5 to 9 gives index 3; a non-Integer value fails the
        // cast.
        return ((Integer) value) - minValue;
    }
}
