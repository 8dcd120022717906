package unnamed;

/**
 * Property record from property.bin; xs, ys and counts are kept exactly as read.
 */
public final class PropertyDef {
    public String name;
    public int[] indexes;
    public short[] xs;
    public short[] ys;
    public short[] counts;

    public PropertyDef(String name, int[] indexes, short[] xs, short[] ys, short[] counts) {
        this.name = name;
        this.indexes = indexes;
        this.xs = xs;
        this.ys = ys;
        this.counts = counts;
    }
}
