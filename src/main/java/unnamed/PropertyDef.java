package unnamed;

/**
 * Property record from property.bin; nameTiles, skillIds and drops are kept exactly as read.
 */
public final class PropertyDef {
    public String name;
    public int[] indexes;
    public short[] nameTiles;
    public short[] skillIds;
    public short[] drops;

    public PropertyDef(String name, int[] indexes, short[] nameTiles, short[] skillIds, short[] drops) {
        this.name = name;
        this.indexes = indexes;
        this.nameTiles = nameTiles;
        this.skillIds = skillIds;
        this.drops = drops;
    }
}
