/*
 * Data holder for one inventory item; the constructor narrows the type to a byte and leaves total
 * and used at zero for callers to set, and grid counts show total minus used.
 */
package unnamed;

public final class Item {
    public int id;
    public byte type;
    public String name;
    public String description;
    public int price;
    public short[] iconCoords;
    public short[] statsCoords;
    public short total;
    public short used;

    public Item(int itemId, int itemType, String itemName, String itemDesc, int itemPrice, short[] icon, short[] statsIcon) {
        this.id = itemId;
        this.type = (byte)itemType;
        this.name = itemName;
        this.description = itemDesc;
        this.price = itemPrice;
        this.iconCoords = icon;
        this.statsCoords = statsIcon;
    }
}
