package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map scene: the tile map, its actors (the player among them), triggers, map-local events and
 * script windows. RpgGame.loadScene fills it from a .sce file; the per-frame tick moves the
 * actors and the camera, paint draws the map buffer, the actors by their y and the windows.
 */
public final class Level extends Scene {
    public GameCanvas game;
    public Vector actors = new Vector();
    public Vector triggers = new Vector();
    public Vector mapEvents = new Vector();
    public Vector windows = new Vector();
    public TileMap map = new TileMap();
    public Actor player;
    /**
     * -1 until the first scene loads, so that load counts as a scene change.
     */
    public int sceneId = -1;
    /**
     * 1 allows saving on this scene.
     */
    public byte saveMode;
    public boolean showMenu;
    public Actor followTarget;
    /**
     * A camera pan (command 34): panEndX/Y hold the camera position it ends at, moveSteps the
     * frames left. The pan holds one busyCount and one pendingBilling until it ends.
     */
    public boolean movePending;
    public short panEndX;
    public short panEndY;
    public short moveSteps;
    /**
     * -1 draws the map; otherwise an 0xRRGGBB colour fills the screen in place of the map
     * (command 113, which also hides the map's own actors).
     */
    public int fillColor = -1;
    /**
     * Encounter table of the scene: each row is a weight out of 100, then the enemy ids.
     */
    public short[][] encounterTable;
    /**
     * Set by setMode; the player ignores the keys while it is set.
     */
    public boolean frozen;
    public byte lastTriggerId = -1;

    /**
     * RpgGame.loadScene has already loaded the scene; entering the map only ends the loading bar.
     */
    public final void init() {
        this.game.maxProgress = 100;
    }

    public final Actor findActor(int id) {
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor;
            // The first actor with that id wins.
            if ((actor = (Actor) this.actors.elementAt(i)).id == id) {
                return actor;
            }
        }
        return null;
    }

    public final void removeActor(int id) {
        Actor actor;
        // An id that is not on the scene does nothing.
        if ((actor = this.findActor(id)) != null) {
            // The actor's resources are released before it leaves the list.
            actor.dispose();
            this.actors.removeElement(actor);
        }
    }

    /**
     * Mode 0 gives the player the keys, any other mode freezes the player's input.
     */
    public final void setMode(byte mode) {
        this.frozen = mode != 0;
    }

    /**
     * Closes every window.
     */
    public final void reset() {
        // Every window is closed before the list is cleared.
        for (int i = 0; i < this.windows.size(); i++) {
            ((Window) this.windows.elementAt(i)).close();
        }
        this.windows.removeAllElements();
    }

    /**
     * Puts the quest markers on the actors of the scene just loaded: each task requirement is
     * (actor id, scene id, effect variant), the same rows command 79 changes while on the scene.
     */
    public final void applyQuestMarkers() {
        ItemTemplate[] tasks = GameData.tasks;
        for (int i = 0; i < tasks.length; i++) {
            short[][] rows;
            if ((rows = tasks[i].requirements) != null) {
                for (int j = 0; j < rows.length; j++) {
                    Actor actor;
                    // Rows for other scenes, and actors not on this one, are skipped.
                    if (rows[j][1] == this.sceneId && (actor = this.findActor(rows[j][0])) != null) {
                        actor.setEffectVariant((byte) rows[j][2]);
                    }
                }
            }
        }
    }

    /**
     * Gives the player the sprite of that name (command 106 and loading a save). The first call
     * creates the player: id 0, type 0, 4 pixels a step, driven by the "manual" mover.
     */
    public final void setPlayerSprite(String spriteName) {
        if (this.player == null) {
            this.player = new Actor(0, 0, (byte) 0, (byte) 2, spriteName, GameData.getLayout("manual"), null, (byte) 0, null);
            this.actors.addElement(this.player);
        } else {
            // The old sprite is unloaded before the new one loads; updateFrame then picks the
            // frame from the new sprite.
            this.player.sprite.unload();
            this.player.sprite.setSprite(spriteName);
            this.player.updateFrame();
        }
    }

    /**
     * Per frame: actors, then the camera (a pan in progress, else following followTarget), a
     * redraw of the map buffer when the camera crosses a tile, windows, and the draw order.
     */
    public final void update() {
        // Actors move first, so the camera follows where its target is on this frame.
        for (int i = 0; i < this.actors.size(); i++) {
            ((Actor) this.actors.elementAt(i)).update();
        }
        TileMap map = this.map;
        if (this.movePending) {
            // Each frame covers the remaining distance over the remaining frames, so the last one
            // lands exactly on the end position.
            if (this.moveSteps > 0) {
                // Integer steps still end exactly. E.g. 0 to 100 in 3 frames: +33, then 67 / 2 =
                // +33, then 34 / 1 = +34.
                map.cameraX += (this.panEndX - map.cameraX) / this.moveSteps;
                map.cameraY += (this.panEndY - map.cameraY) / this.moveSteps;
                this.moveSteps--;
            }
            // A pan started with moveSteps of 0 ends on its first frame and gives back its
            // busyCount and pendingBilling.
            if (this.moveSteps <= 0) {
                this.movePending = false;
                this.game.rpgGame.busyCount--;
                this.game.rpgGame.pendingBilling--;
            }
        } else if (this.followTarget != null) {
            map.centerCamera(this.followTarget.x, this.followTarget.y);
        }
        // The buffer holds whole tiles from firstCol/firstRow, the same way drawView picks them.
        if ((map.centeredX ? 0 : (short) (map.cameraX / 16)) != map.firstCol || (map.centeredY ? 0 : (short) (map.cameraY / 16)) != map.firstRow) {
            map.drawView();
        }
        int i = 0;
        // i moves on only when a window stays, because removing one shifts the next into slot i.
        while (i < this.windows.size()) {
            Window window;
            if (!(window = (Window) this.windows.elementAt(i)).update()) {
                window.close();
                this.windows.removeElementAt(i);
                continue;
            }
            i++;
        }
        // Insertion sort by y: actors further down the screen are drawn later, over the others.
        for (int j = 1; j < this.actors.size(); j++) {
            Actor actor = (Actor) this.actors.elementAt(j);
            int k = j;
            // The strict > keeps actors with equal y in their current order, so they do not swap
            // each frame.
            while (k > 0 && ((Actor) this.actors.elementAt(k - 1)).y > actor.y) {
                this.actors.setElementAt(this.actors.elementAt(k - 1), k);
                k--;
            }
            this.actors.setElementAt(actor, k);
        }
    }

    public final void paint(Graphics g) {
        TileMap map = this.map;
        g.setClip(0, 0, 240, 320);
        if (this.fillColor != -1) {
            g.setColor(this.fillColor);
            g.fillRect(0, 0, 240, 320);
        } else {
            // A centred map is already drawn at its screen offset inside the buffer.
            g.drawImage(map.image, map.centeredX ? 0 : (map.firstCol << 4) - map.cameraX, map.centeredY ? 0 : (map.firstRow << 4) - map.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        // Actors draw in the y order from update, after the map; windows draw last, on top of
        // everything.
        for (int i = 0; i < this.actors.size(); i++) {
            ((Actor) this.actors.elementAt(i)).render(g, map.cameraX, map.cameraY);
        }
        for (int i = 0; i < this.windows.size(); i++) {
            ((Window) this.windows.elementAt(i)).paint(g);
        }
    }
}
