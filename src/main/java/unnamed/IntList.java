/*
 * Growable int array: add appends and enlarges the backing array when it is full, removeAt shifts
 * later values left, and clear drops everything and allocates a new array of the initial capacity.
 */
package unnamed;

public final class IntList {
    public int[] data;
    private int capacity;
    public int size;

    public IntList(int initialCapacity) {
        this.capacity = initialCapacity;
        this.allocate();
    }

    private void allocate() {
        this.data = new int[this.capacity];
    }

    public final void add(int value) {
        int requiredSize = this.size + 1;
        if (requiredSize > this.data.length) {
            int[] oldData = this.data;
            // New capacity is the old length times 3/2 plus 1, so 4 becomes 7; the plus one lets a
            // zero-length array grow, and the check below covers any remaining shortfall.
            int newCapacity = this.data.length * 3 / 2 + 1;
            if (newCapacity < requiredSize) {
                newCapacity = requiredSize;
            }

            this.data = new int[newCapacity];
            System.arraycopy(oldData, 0, this.data, 0, oldData.length);
        }

        this.data[this.size++] = value;
    }

    public final void removeAt(int index) {
        if (index >= 0 && index < this.size) {
            for(int i = index; i < this.size - 1; ++i) {
                this.data[i] = this.data[i + 1];
            }

            // After the left shift the last used slot holds a duplicate, so it is zeroed as size
            // shrinks.
            this.data[--this.size] = 0;
        }

    }

    public final void clear() {
        this.size = 0;
        this.data = null;
        this.allocate();
    }
}
