package unnamed;

/**
 * One quest from /bin/task.bin (GameData.loadTasks). kind is the quest's state, saved with the
 * game and set by command 79; only kinds 2 and 3 show their name and details (BattleScreen).
 * description is the body text and details the one-line details text. Each requirements row is
 * actor id, scene id and state; the state is that actor's effect variant on that scene.
 */
public final class ItemTemplate {
    public short id;
    public byte kind;
    public boolean repeatable;
    public String name;
    public String description;
    public String details;
    /**
     * null when the quest has none; Level.applyQuestMarkers skips it.
     */
    public short[][] requirements;
}
