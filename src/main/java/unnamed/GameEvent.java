package unnamed;

/**
 * A script event: the global ones from /bin/event.bin (GameData.loadEvents) and a scene's own
 * (RpgGame's scene loader). script holds the script text, rows ending in ';' and cells split by
 * spaces, as trigger scripts are. Bit 0 of flags marks the event as done; it is saved with the
 * game and read by expression 14.
 */
public final class GameEvent {
    public short id;
    public byte flags;
    public String script;

    /**
     * kind and hasScript are read with the event but nothing uses them afterwards; the loader has
     * already used hasScript to decide whether there is any text.
     */
    public GameEvent(int id, int flags, int kind, int hasScript, String script) {
        this.id = (short) id;
        this.flags = (byte) flags;
        this.script = script;
    }

    /**
     * An event stays active until it is done.
     */
    public final boolean isActive() {
        // Only bit 0 counts; any other bits of flags do not affect this.
        return (this.flags & 1) == 0;
    }

    /**
     * Running the event marks it done and gives its script. Text that is missing, because the
     * event had none or GameData.clearInactiveEvents dropped it, gives null, which queueScript
     * ignores.
     */
    public final String[][] toScript() {
        // The event is marked done before its text is parsed, so even an event without text will
        // not run again.
        this.flags |= 1;
        return GameUtil.parseTable(this.script, ';', ' ');
    }
}
