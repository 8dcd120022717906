package unnamed;

/**
 * Hashtable key for an int id. value may be changed in place, so one shared key can serve every
 * lookup (GameData.lookupKey); keys stored in a table must not be changed.
 */
public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    public final boolean equals(Object o) {
        // Equality is by value alone, so a fresh or shared key finds an entry stored under the
        // same id.
        return o instanceof IntKey && ((IntKey) o).value == this.value;
    }

    public final int hashCode() {
        // The value serves as its own hash, consistent with equals.
        return this.value;
    }
}
