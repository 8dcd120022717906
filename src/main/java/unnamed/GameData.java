/*
 * Caches game resources and data tables in static state. Images and sprite data are reference
 * counted by name: each slot holds the object and an Integer count, acquire adds one, and release
 * removes the entry when the count reaches zero. Items, properties, events and tasks are read from
 * binary resources through GameUtil's openResource, read and closeResource calls. The inventory
 * and the event and task states are written to save streams and read back in matching layouts.
 * Images come from packed data files only after loadResourceIndex has run; otherwise each one is
 * loaded from its own PNG resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameData {
    private static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * A shared key whose value is overwritten for each lookup, which avoids allocating. put calls
     * use fresh IntKey objects, because a stored key that later changed could no longer be found.
     */
    private static IntKey lookupKey = new IntKey();
    public static ItemTemplate[] tasks;
    private static GameEvent[] events;
    /**
     * Maps a name to a two-element slot holding the image and its reference count.
     */
    private static Hashtable images = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable items = new Hashtable();
    private static Hashtable properties = new Hashtable();
    public static Hashtable inventory = new Hashtable();
    private static Hashtable layouts = new Hashtable();
    /**
     * Set by loadResourceIndex. resourceNames holds folder names, resourceOffsets holds where each
     * folder's run starts in resourceData, and each run is made of (index, end offset) int pairs.
     */
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceData;

    public static TileMover getLayout(String name) {
        return (TileMover) layouts.get(name);
    }

    /**
     * The first layout registered under a name wins; later puts with the same name are ignored.
     */
    public static void putLayout(String name, TileMover layout) {
        if (!layouts.containsKey(name)) {
            layouts.put(name, layout);
        }
    }

    /**
     * Returns the cached object without changing its count.
     */
    public static Object peekImage(String name) {
        Object[] slot = (Object[]) images.get(name);
        return slot[0];
    }

    /**
     * Drops one reference; when the count reaches zero the entry is removed, so the next acquire
     * reloads the image. Unknown names are ignored.
     */
    public static void releaseImage(String name) {
        Object[] slot;
        if ((slot = (Object[]) images.get(name)) != null) {
            int count;
            if ((count = ((Integer) slot[1]).intValue() - 1) == 0) {
                images.remove(name);
                return;
            }
            slot[1] = new Integer(count);
        }
    }

    public static Image loadImage(String name) {
        return (Image) acquireImage(name);
    }

    /**
     * On a cache hit, adds one to the count and returns the cached image. On a miss, loads the
     * image and stores it with count 1. Any exception during loading returns null and caches
     * nothing.
     */
    public static Object acquireImage(String name) {
        Object[] slot;
        if (!images.containsKey(name)) {
            slot = new Object[2];
            try {
                if (resourceData != null) {
                    // For a name such as a/7, prefix becomes /a/ and index becomes 7; a bare
                    // number keeps the prefix / and is parsed whole.
                    int slash = name.indexOf('/');
                    String prefix = "/";
                    int index;
                    if (slash != -1) {
                        prefix = new StringBuffer().append(prefix).append(name.substring(0, slash + 1)).toString();
                        index = Integer.parseInt(name.substring(slash + 1, name.length()));
                    } else {
                        index = Integer.parseInt(name);
                    }
                    int found = -1;
                    int j;
                    for (j = 0; j < resourceNames.length; j++) {
                        // The folder is the first index entry whose name ends with the prefix.
                        if (resourceNames[j].endsWith(prefix)) {
                            found = j;
                            break;
                        }
                    }
                    // The folder's pairs run from start up to, but not including, end; the last
                    // folder runs to the end of resourceData.
                    int start = resourceOffsets[found];
                    int end = found < resourceOffsets.length - 1 ? resourceOffsets[found + 1] : resourceData.length;
                    int size = 0;
                    int offset = 0;
                    // An entry's bytes run from the previous pair's end offset to its own, and the
                    // first entry in the run starts at 0. With pairs (0,100) and (1,250), index 1
                    // gives offset 100 and size 150.
                    for (int k = start; k < end; k += 2) {
                        if (resourceData[k] == index) {
                            if (k == start) {
                                size = resourceData[k + 1];
                            } else {
                                size = resourceData[k + 1] - resourceData[k - 1];
                                offset = resourceData[k - 1];
                            }
                            break;
                        }
                    }
                    // The prefix plus .data, with every slash turned into an underscore: /a/
                    // becomes _a_.data, which is opened as /_a_.data.
                    String fileName = GameUtil.replaceAll(new StringBuffer().append(prefix).append(".data").toString(), "/", "_");
                    String path = new StringBuffer().append("/").append(fileName).toString();
                    DataInputStream stream;
                    // skipBytes and readFully go on until the whole count is done; one skip or read
                    // may do less.
                    (stream = new DataInputStream(new Object().getClass().getResourceAsStream(path))).skipBytes(offset);
                    // Packed entries lack the PNG signature and IEND chunk; rebuild them around the data.
                    byte[] bytes = new byte[size + 20];
                    // The data goes after the 8 signature bytes and leaves 12 bytes at the end for
                    // the trailer, so the buffer needs 8 + size + 12 = size + 20 bytes.
                    stream.readFully(bytes, 8, size);
                    System.arraycopy(pngSignature, 0, bytes, 0, pngSignature.length);
                    System.arraycopy(pngTrailer, 0, bytes, bytes.length - 12, pngTrailer.length);
                    slot[0] = Image.createImage(bytes, 0, bytes.length);
                    stream.close();
                } else {
                    // With no resource index, a name maps directly to /name.png.
                    slot[0] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
                }
                slot[1] = new Integer(1);
            } catch (Exception ex) {
                return null;
            }
            images.put(name, slot);
        } else {
            // Every acquire raises the count, so each one needs a matching releaseImage before the
            // entry can be dropped.
            slot = (Object[]) images.get(name);
            slot[1] = new Integer(((Integer) slot[1]).intValue() + 1);
        }
        return slot[0];
    }

    public static SpriteData loadAnimation(String name) {
        return acquireSprite(name, 2);
    }

    public static SpriteData loadSprite(String name) {
        return acquireSprite(name, 0);
    }

    /**
     * Uses the same counting scheme as images. kind is 0 for loadSprite and 2 for loadAnimation,
     * and only the kind from the first load under a name is kept.
     */
    private static SpriteData acquireSprite(String name, int kind) {
        Object[] slot;
        if (sprites.containsKey(name)) {
            slot = (Object[]) sprites.get(name);
            slot[1] = new Integer(((Integer) slot[1]).intValue() + 1);
        } else {
            slot = new Object[2];
            slot[0] = new SpriteData(name, kind);
            slot[1] = new Integer(1);
            sprites.put(name, slot);
        }
        return (SpriteData) slot[0];
    }

    /**
     * Drops one reference and removes the entry when the count reaches zero.
     */
    public static void releaseSprite(String name) {
        Object[] slot;
        int count = ((Integer) (slot = (Object[]) sprites.get(name))[1]).intValue() - 1;
        if (count == 0) {
            sprites.remove(name);
        } else {
            slot[1] = new Integer(count);
        }
    }

    /**
     * Runs only once: a non-empty table means the data is already loaded. Each record is a short
     * id, a byte type, name and description strings, an int price and two short arrays.
     */
    public static void loadItemInfo() {
        if (items.size() != 0) {
            return;
        }
        GameUtil.openResource("/bin/ItemInfo.bin");
        short count = GameUtil.readShort();
        for (int i = 0; i < count; i++) {
            short itemId = GameUtil.readShort();
            byte type = GameUtil.readByteDecoded();
            String name = GameUtil.readUtf8String();
            String description = GameUtil.readUtf8String();
            int price = GameUtil.readInt();
            short[] iconCoords = GameUtil.readShortArray();
            short[] statsCoords = GameUtil.readShortArray();
            items.put(new IntKey(itemId), new Item(itemId, type, name, description, price, iconCoords, statsCoords));
        }
        GameUtil.closeResource();
    }

    /**
     * Returns null for an unknown id.
     */
    public static Item getItem(int id) {
        lookupKey.value = id;
        return (Item) items.get(lookupKey);
    }

    public static PropertyDef getProperty(int id) {
        lookupKey.value = id;
        return (PropertyDef) properties.get(lookupKey);
    }

    /**
     * Like loadItemInfo, this loads only into an empty table.
     */
    public static void loadProperties() {
        if (properties.size() != 0) {
            return;
        }
        GameUtil.openResource("/bin/property.bin");
        short count = GameUtil.readShort();
        for (int i = 0; i < count; i++) {
            short id = GameUtil.readShort();
            String name = GameUtil.readUtf8String();
            int[] indexes = GameUtil.readIntArray();
            short[] nameTiles = GameUtil.readShortArray();
            short[] skillIds = GameUtil.readShortArray();
            short[] drops = GameUtil.readShortArray();
            PropertyDef property = new PropertyDef(name, indexes, nameTiles, skillIds, drops);
            properties.put(new IntKey(id), property);
        }
        GameUtil.closeResource();
    }

    /**
     * Unlike the item and property loaders, this rebuilds the event array on every call.
     */
    public static void loadEvents() {
        GameUtil.openResource("/bin/event.bin");
        short count = GameUtil.readShort();
        events = new GameEvent[count];
        for (int i = 0; i < count; i++) {
            short id = GameUtil.readShort();
            byte kind = GameUtil.readByteDecoded();
            byte flags = GameUtil.readByteDecoded();
            byte hasScript = GameUtil.readByteDecoded();
            // The script string is present only when hasScript is 1.
            events[i] = new GameEvent(id, flags, kind, hasScript, hasScript == 1 ? GameUtil.readUtf8String() : null);
        }
        GameUtil.closeResource();
    }

    /**
     * Linear search by id; returns null when no event matches.
     */
    public static GameEvent findEvent(int id) {
        for (int j = 0; j < events.length; j++) {
            if (events[j].id == id) {
                return events[j];
            }
        }
        return null;
    }

    /**
     * Writes an int count, then each event's id as a short and its flags as a byte, in array
     * order.
     */
    public static void saveEventStates(DataOutputStream stream) throws IOException {
        stream.writeInt(events.length);
        for (int i = 0; i < events.length; i++) {
            stream.writeShort(events[i].id);
            stream.writeByte(events[i].flags);
        }
    }

    /**
     * Assumes events are in the same order as when saved, since entry i overwrites event i's id.
     * Only bit 0 of the saved flags is merged in, and this method never clears a bit that is
     * already set.
     */
    public static void loadEventStates(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            events[i].id = stream.readShort();
            if ((stream.readByte() & 1) != 0) {
                events[i].flags |= 1;
            }
        }
    }

    /**
     * Drops the script of each event whose isActive returns false.
     */
    public static void clearInactiveEvents() {
        for (int i = 0; i < events.length; i++) {
            if (!events[i].isActive()) {
                events[i].script = null;
            }
        }
    }

    public static void loadTasks() {
        GameUtil.openResource("/bin/task.bin");
        short count = GameUtil.readShort();
        tasks = new ItemTemplate[count];
        for (int i = 0; i < count; i++) {
            IntKey key = new IntKey(GameUtil.readShort());
            tasks[i] = new ItemTemplate();
            tasks[i].id = (short) key.value;
            tasks[i].kind = GameUtil.readByteDecoded();
            tasks[i].repeatable = GameUtil.readByteDecoded() != 0;
            tasks[i].name = GameUtil.readUtf8String();
            tasks[i].description = GameUtil.readUtf8String();
            tasks[i].details = GameUtil.readUtf8String();
            short reqCount;
            // Each requirement row holds three shorts; a task with a count of zero or less keeps
            // requirements null.
            if ((reqCount = GameUtil.readShort()) > 0) {
                tasks[i].requirements = new short[reqCount][3];
                for (int j = 0; j < reqCount; j++) {
                    tasks[i].requirements[j][0] = GameUtil.readShort();
                    tasks[i].requirements[j][1] = GameUtil.readShort();
                    tasks[i].requirements[j][2] = GameUtil.readShort();
                }
            }
        }
        GameUtil.closeResource();
    }

    /**
     * For each task, writes the id and kind, a byte row count, and then each row as column 0
     * (short), column 2 (byte), column 1 (short); loadTaskStates reads in that same order.
     */
    public static void saveTaskStates(DataOutputStream stream) throws IOException {
        stream.writeShort(tasks.length);
        ItemTemplate task;
        for (int i = 0; i < tasks.length; i++) {
            task = tasks[i];
            stream.writeShort(task.id);
            stream.writeByte(task.kind);
            if (task.requirements != null) {
                stream.writeByte(task.requirements.length);
                for (int j = 0; j < task.requirements.length; j++) {
                    stream.writeShort(task.requirements[j][0]);
                    stream.writeByte(task.requirements[j][2]);
                    stream.writeShort(task.requirements[j][1]);
                }
            } else {
                stream.writeByte(0);
            }
        }
    }

    /**
     * Matches tasks by id, not by position. A saved row sets column 2 on every requirement row
     * whose columns 0 and 1 match it.
     */
    public static void loadTaskStates(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            short id = stream.readShort();
            byte kind = stream.readByte();
            ItemTemplate task;
            if ((task = findTask(id)) != null) {
                task.kind = kind;
            }
            // Rows are read even for unknown tasks so the stream stays aligned with the next
            // record.
            byte reqCount = stream.readByte();
            for (int j = 0; j < reqCount; j++) {
                short reqId = stream.readShort();
                byte reqState = stream.readByte();
                short reqAmount = stream.readShort();
                if (task != null && task.requirements != null) {
                    for (int k = 0; k < task.requirements.length; k++) {
                        if (task.requirements[k][0] == reqId && task.requirements[k][1] == reqAmount) {
                            task.requirements[k][2] = reqState;
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search by id; returns null when no task matches.
     */
    public static ItemTemplate findTask(int id) {
        for (int j = 0; j < tasks.length; j++) {
            ItemTemplate task;
            if ((task = tasks[j]).id == id) {
                return task;
            }
        }
        return null;
    }

    /**
     * Adds delta to the item's total and clamps the result to 0..99. Returns true when the total
     * reached or passed 99, and false otherwise or for an unknown id. Example: total 97 plus 5 is
     * clamped to 99 and returns true.
     */
    public static boolean changeItemCount(int id, int delta) {
        lookupKey.value = id;
        Item item = null;
        if ((item = getItem(id)) == null) {
            return false;
        }
        // An item enters the inventory only on a positive delta, with both counts first reset to
        // zero. The inventory holds the same Item object as the item table.
        if (!inventory.containsKey(lookupKey) && delta > 0) {
            item.total = 0;
            item.used = 0;
            inventory.put(new IntKey(id), item);
        }
        item.total += delta;
        // At zero or below, the item leaves the inventory.
        if (item.total <= 0) {
            item.total = 0;
            inventory.remove(lookupKey);
        }
        if (item.total >= 99) {
            item.total = 99;
            return true;
        }
        return false;
    }

    /**
     * Clears out, then adds the known items in id order. It stops at size or at the first id of
     * zero or less, and skips unknown ids.
     */
    public static void collectItems(IntList ids, Vector out) {
        out.removeAllElements();
        for (int i = 0; i < ids.size && ids.data[i] > 0; i++) {
            Item item;
            if ((item = getItem(ids.data[i])) != null) {
                out.addElement(item);
            }
        }
    }

    /**
     * Lists inventory items whose type is in types and whose total minus used is above zero; the
     * break adds each item at most once.
     */
    public static void collectItemsByType(short[] types, Vector out) {
        out.removeAllElements();
        Enumeration enumeration = inventory.elements();
        while (enumeration.hasMoreElements()) {
            Item item = (Item) enumeration.nextElement();
            for (int i = 0; i < types.length; i++) {
                if (item.type == types[i] && item.total - item.used > 0) {
                    out.addElement(item);
                    break;
                }
            }
        }
    }

    /**
     * Writes an int count, then each item's int id, with total and used as single bytes, in the
     * Hashtable's enumeration order.
     */
    public static void saveInventory(DataOutputStream stream) throws IOException {
        stream.writeInt(inventory.size());
        Item item;
        Enumeration enumeration = inventory.elements();
        while (enumeration.hasMoreElements()) {
            item = (Item) enumeration.nextElement();
            stream.writeInt(item.id);
            stream.writeByte(item.total);
            stream.writeByte(item.used);
        }
    }

    /**
     * Restores the counts onto the Item objects held in the item table, so that table must already
     * be loaded for the ids to be found.
     */
    public static void loadInventory(DataInputStream stream) throws IOException {
        inventory.clear();
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            Item item = getItem(stream.readInt());
            item.total = stream.readByte();
            item.used = stream.readByte();
            inventory.put(new IntKey(item.id), item);
        }
    }

    /**
     * If /idx.bin does not open, nothing is set and resourceData stays null, so acquireImage loads
     * separate PNG files.
     */
    public static void loadResourceIndex() {
        if (GameUtil.openResource("/idx.bin")) {
            byte count = GameUtil.readByteDecoded();
            resourceNames = new String[count];
            resourceOffsets = new int[count];
            int total = 0;
            for (int j = 0; j < count; j++) {
                resourceNames[j] = GameUtil.readUtf8String();
                // Each stored short counts pairs, so shifting left by one gives a count of ints.
                // The loop then turns these sizes into running starts: counts 3 and 2 give sizes 6
                // and 4, starts 0 and 6, and a total of 10.
                resourceOffsets[j] = GameUtil.readShort() << 1;
                int start = total;
                total += resourceOffsets[j];
                resourceOffsets[j] = start;
            }
            resourceData = new int[total];
            for (int k = 0; k < total; k++) {
                resourceData[k] = GameUtil.readInt();
            }
            GameUtil.closeResource();
        }
    }
}
