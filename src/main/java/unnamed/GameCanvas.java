/*
 * Full-screen canvas that keeps up to ten scenes, switches between them behind a loading screen,
 * and passes paint, key and visibility events to the current one. RepaintTask drives it through
 * the phase byte: in phase 0 it runs initGame, which reads the config resource and starts on
 * gameScene, and in phases 2 to 4 it ticks and repaints. switchTo disposes the outgoing scene,
 * makes the target current and hands its init to a SceneLoaderThread, which clears busy, switching
 * and pendingScene when done. While a switch, load or active overlay is under way, paint shows the
 * progress screen and key presses are dropped. hideNotify sets phase 3, which shows a prompt until
 * a key moves it to 4.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

    /**
     * Background music control: paused by hideNotify, resumed by the first key in phase 3, and
     * stopped and nulled by stopLoop.
     */
    public Overlay music;

    /**
     * Key code currently held, or 0. keyPressed ignores further presses until keyReleased clears
     * it, so only one key is handled at a time; switchTo and showNotify also reset it.
     */
    private int lastKey;

    /**
     * Stepped once per elapsed second by RepaintTask through nextSecond; as a byte it wraps from
     * 127 to -128.
     */
    private byte secondCount = 0;

    /**
     * Scene index that switchTo stores when a frame is being ticked (transitioning), or -1 for
     * none; RepaintTask performs that switch on its next run.
     */
    private byte pendingScene = -1;

    /**
     * Timing for RepaintTask: startTime is the current frame's start, lastTime the last one-second
     * boundary, and frameCount the frames since then.
     */
    private long startTime, frameCount, lastTime;

    /**
     * Slot table filled by addScene; each scene's index equals its slot number, so lookups compare
     * index against the slot.
     */
    private Scene[] scenes   = new Scene[10];

    /**
     * currentScene gets updates, paint and keys. nextScene is set by switchTo and
     * SceneLoaderThread while a scene initialises, and setActive reads it to decide whether to
     * build the loading screen.
     */
    private Scene  currentScene, nextScene = null;

    /**
     * running is false while hidden or after stopLoop; transitioning is true while RepaintTask
     * ticks a frame; painting guards paint against re-entry; pauseSuppressed stops hideNotify from
     * entering phase 3.
     */
    private boolean running = true,
                    transitioning,
                    painting,
                    pauseSuppressed;
    
    /**
     * True from switchTo until SceneLoaderThread finishes init; switch requests made meanwhile are
     * dropped, not queued.
     */
    public boolean busy;

    private Timer     timer;

    /**
     * 0 before init, 1 during initGame, 2 running, 3 paused with a prompt, 4 resumed; RepaintTask,
     * paint and key handling branch on it.
     */
    private byte phase=0;
    
    public RpgGame rpgGame;

    private GameScene gameScene;

    public HomeScreen pauseScene;

    /**
     * Set by setActive(true) to show the loading screen over the current scene and block keys.
     */
    private boolean active;

    /**
     * While true, RepaintThread repaints every 100 ms and RepaintTask skips its own repaint, so
     * the loading screen keeps drawing during init.
     */
    private boolean switching;

    public Level level;

    public Hud hud;

    private Animation loadingAnimation;

    private AnimatedSprite loadingLayout;

    private Image barImage;
    
    /**
     * Per-line x offset that centres each wrapped line of the tip inside the text box.
     */
    private short[] layoutOffset;
    
    /**
     * True only once prepareLoadingScreen has built every loading asset; paint draws the progress
     * screen only then.
     */
    private boolean loaded;

    private boolean repaintThreadRunning = true;

    private Thread repaintThread = new RepaintThread(this);

    private TimerTask repaintTask = new RepaintTask(this);

    /**
     * True when no loading cycle is in progress. paint sets it when the bar completes, which ends
     * SceneLoaderThread's wait.
     */
    public boolean loadingFinished = true;

    //
    // loading screen progress
    //
    public byte  maxProgress;
    /**
     * Counter raised by 3 on each loading paint and held at 105; the shown percent is the smaller
     * of progress and maxProgress.
     */
    private byte progress;

    // index of the tip text in GameUtil.loadingTips
    private byte labelIndex;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Replaces the RPG scene with a fresh instance. It disposes and frees the slot holding the old
     * index, clears every switch flag so switchTo neither drops nor queues the request, then
     * registers the new RpgGame and switches to it. The new scene takes the first free slot, so if
     * the old one sat in slot 0 the new one gets index 0 again. Exceptions are swallowed.
     */
    public final void restartRpgGame() {
        try {
            Thread.sleep(30);
            byte oldIndex = rpgGame.index;
            try {
                if (oldIndex <= scenes.length) {
                    int slot = 0;
                    while (slot < 10 && (scenes[slot] == null || scenes[slot].index != oldIndex)) {
                        slot++;
                    }
                    if (scenes[slot] != null) {
                        scenes[slot].dispose();
                        scenes[slot] = null;
                        System.gc();
                    }
                }
            } catch (Exception ex) {
            }
            // The old scene is already disposed here, so clearing currentScene keeps switchTo from
            // disposing it a second time.
            currentScene = null;
            pendingScene = -1;
            transitioning = false;
            busy = false;
            nextScene = null;
            System.gc();
            Thread.sleep(10);
            rpgGame = new RpgGame();
            addScene(rpgGame);
            setScene(rpgGame);
        } catch (Exception ex) {
        }
    }

    public GameCanvas() {
        for (byte i = 0; i < 10; i++) {
            scenes[i] = null;
        }
        
        phase = 0;

        painting = false;

        music = new Overlay();
    }

    /**
     * Puts the scene in the first empty slot and stamps it with that slot as index and this canvas
     * as owner. If all ten slots are full the scene is not added and keeps index -1.
     */
    private void addScene(Scene scene) {
        for (byte i = 0; i < 10; i++) {
            if (scenes[i] == null) {
                scenes[i] = scene;
                scenes[i].index = i;
                scenes[i].owner = this;
                return;
            }
        }
    }

    //
    // prepares the loading screen
    //
    private void prepareLoadingScreen() {
        
        // Runs only once per loading cycle; disposeLoadingScreen sets loadingFinished back to true for
        // the next one.
        if (loadingFinished) {
            // Cleared first so a paint arriving mid-build does not draw half-made assets.
            loaded = false;
            barImage = GameData.loadImage("system/25");
            loadingLayout  = new AnimatedSprite();
            loadingLayout.setSprite("905");
            loadingAnimation = new Animation((byte) -1, 0, loadingLayout.getBoxStyle(0, 0), true, false, 0, 0);
            labelIndex = (byte) GameUtil.randomInt(GameUtil.loadingTips.length);
            
            String text  = GameUtil.loadingTips[labelIndex];
            short[] box  = GameUtil.getBoxRect(loadingLayout, 0, 0);
            
            // Wraps the tip to the text box width; each entry is the pixel width of one line.
            IntList lineWidths = GameUtil.layoutText(text, box[2]);
            layoutOffset  = new short[lineWidths.size];
            
            for (int i = 0; i < layoutOffset.length; i++) {
                int w = lineWidths.data[i];
                // Half the spare width, e.g. a 200-pixel box and a 150-pixel line give 25; the
                // subtraction binds before the shift.
                layoutOffset[i] = (short) (box[2] - w >> 1);
            }
            // Both counters restart at zero; the shown percent can't exceed maxProgress, so the
            // bar stays at 0 until maxProgress is raised.
            progress = 0;
            maxProgress = 0;
            loaded  = true;
            // Marks a cycle in progress, which holds SceneLoaderThread in its wait and makes
            // further prepare calls do nothing.
            loadingFinished = false;
        }
    }

    /**
     * Frees only the loading assets that exist, so repeated calls do nothing more. It marks the
     * cycle finished so the next prepareLoadingScreen builds again.
     */
    public final void disposeLoadingScreen() {
        if (barImage != null) {
            GameData.releaseImage("system/25");
            barImage = null;
        }
        if (loadingLayout != null) {
            loadingLayout.unload();
            loadingLayout = null;
        }
        if (loadingAnimation != null) {
            loadingAnimation.release();
            loadingAnimation = null;
        }
        layoutOffset = null;
        loadingFinished = true;
    }

    /**
     * GameScene targets skip the loading screen, and SceneLoaderThread does not wait for them;
     * every other scene gets one prepared before switching.
     */
    public final void setScene(Scene scene) {
        if (!(scene instanceof GameScene)) {
            prepareLoadingScreen();
        }
        switchTo(scene.index);
    }

    /**
     * Drops the request while a load is running, and stores it in pendingScene while a frame is
     * being ticked. Otherwise it finds the target slot, disposes the current scene, makes the
     * target current and starts a SceneLoaderThread to init it; busy stays set until that thread
     * ends. If no slot has the index, targetSlot stays 0 and slot 0's scene becomes current.
     */
    private void switchTo(byte targetIndex) {
        try {
            if (busy) {
                return;
            }
            if (transitioning) {
                pendingScene = targetIndex;
                return;
            }
            busy = true;

            int targetSlot = 0;

            for (int i = 0; i < 10; i++) {
                if (scenes[i] != null && scenes[i].index == targetIndex) {
                    targetSlot = i;
                    nextScene = scenes[i];
                    switching = true;
                    Thread.sleep(30);
                    break;
                }
            }

            if (currentScene != null) {
                // dispose() tears down the outgoing scene here; tickScene calls update() every
                // frame.
                currentScene.dispose();
                currentScene = null;
                System.gc();
            }

            if (scenes[targetSlot] != null) {
                currentScene = null;
                currentScene = scenes[targetSlot];
            }

            // Init runs on its own thread, so the timer task and RepaintThread keep running while
            // the scene loads.
            new SceneLoaderThread(this).start();
            // Clears the held key so the new scene can take a press at once.
            lastKey = 0;
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void exit() {
        music.stop();
        Midlet.quit();
    }

    /**
     * true shows the loading screen over the current scene, building it unless nextScene is a
     * GameScene, and starts RepaintThread repainting. false stops that and frees the loading
     * assets. A call with the current value does nothing.
     */
    public final void setActive(boolean activate) {
        if (activate) {
            if (!active) {
                if (!(nextScene instanceof GameScene)) {
                    prepareLoadingScreen();
                }
                switching = true;
                active = true;
                repaint();
                serviceRepaints();
            }
        } else if (active) {
            switching = false;
            active = false;
            disposeLoadingScreen();
        }
        return;
    }

    /**
     * RepaintTask runs every 41 ms after a 1 ms delay, and the repaint thread starts polling. Call
     * it once: a TimerTask can be scheduled only one time and a Thread started only once.
     */
    public final void startLoop() {
        timer = new Timer();
        timer.schedule(repaintTask, 1L, 41L);
        repaintThread.start();
    }

    /**
     * running goes false first so RepaintTask and key handling stop acting. Then the timer and
     * task are cancelled, and RepaintThread's loop flag is cleared so it exits after its current
     * sleep.
     */
    public final void stopLoop() {
        running = false;
        timer.cancel();
        timer = null;
        repaintTask.cancel();
        repaintTask = null;
        repaintThreadRunning = false;
        repaintThread = null;
        music.stop();
        music = null;
    }

    /**
     * Draws the current scene when no switch, load or overlay is under way, or the pause prompt in
     * phase 3. Otherwise it draws the loading screen: tip text, percent, bar and spinner. Each
     * loading paint adds 3 to progress. With maxProgress 100 the percent reaches 100 on the 34th
     * paint, and loadingFinished is set on the 36th, when progress first passes 105. If
     * maxProgress stays below 100, the shown value never passes 99, so this never sets
     * loadingFinished.
     */
    public final void paint(Graphics g) {

        // Guards against re-entry; RepaintTask also skips its run while this is set.
        if (painting) {
            return;
        }
        painting = true;
        g.setFont(font);
        if (pendingScene == -1 && !busy && currentScene != null && !active) {
            if (phase == 3) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // Pause screen: a centred text prompt on black, shown until a key press moves the
                // phase to 4.
                g.drawString("按任意键继续", 120, 151, Graphics.TOP | Graphics.HCENTER);
            } else {
                currentScene.paint(g);
            }
        } else {
            if (barImage != null && loaded) {
                progress += 3;
                byte shown = progress;
                // Holds the shown value at maxProgress while progress runs ahead.
                if (progress > maxProgress) {
                    shown = maxProgress;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameUtil.drawFramePanels(g, loadingLayout, 0, 3);
                // Box 0 of the layout holds the tip, box 1 the percent and box 2 the bar.
                short[] box = GameUtil.getBoxRect(loadingLayout, 0, 0);
                GameUtil.drawWrappedText(g, GameUtil.loadingTips[labelIndex], box[0], box[1], box[2],  box[3], layoutOffset);
                box = GameUtil.getBoxRect(loadingLayout, 0, 1);
                g.setClip(box[0], box[1], box[2], box[3]);
                String numberText = new StringBuffer().append(shown).append("%").toString();
                // Centres the percent text in its box: half the spare width, with the subtraction
                // before the shift.
                int textX = box[0] + (box[2] - GameUtil.measureTextWidth(numberText) >> 1);
                GameUtil.drawText(g, numberText, textX, box[1]);
                box = GameUtil.getBoxRect(loadingLayout, 0, 2);

                // x is half the bar image's width beyond 100 pixels, e.g. a 140-pixel image gives
                // 20.
                int x = (barImage.getWidth() - 100) >> 1;
                // The first draw shows the image's first x+shown pixels, and the second places its
                // last x pixels right after them. The bar is therefore 2x+shown wide, e.g. 40 plus
                // the percent for a 140-pixel image.
                g.setClip(box[0], box[1], x + shown, box[3]);
                g.drawImage(barImage, box[0], box[1], Graphics.LEFT | Graphics.TOP);
                g.setClip(box[0] + x + shown, box[1], x, box[3]);
                g.drawImage(barImage, box[0] + (x << 1) + shown, box[1], Graphics.RIGHT | Graphics.TOP);
                loadingAnimation.paint(g);
                loadingAnimation.update();
                // Holding progress at 105 keeps the byte from overflowing past 127 on later
                // paints.
                if (progress > 105) {
                    progress = 105;
                    if (shown > 99) {
                        loadingFinished = true;
                    }
                }
            } else {
                // Plain black screen while the loading assets are not ready.
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
        }
        painting = false;
    }

    public final int getGameAction(int keyCode) {
        int action = keyCode;
        switch (keyCode) {
            case -6:
            case -7:
                // soft keys are passed through unchanged
                break;

            default:
                action = super.getGameAction(keyCode);
        }
        return action;
    }

    /**
     * Accepts one key at a time, and only when a scene is current and no switch, pending switch or
     * overlay is under way. In phase 3 the first press resumes music and moves to phase 4 without
     * reaching the scene.
     */
    public final void keyPressed(int keyCode) {        
        try {
            if (lastKey != 0) {
                return;
            }
            if (!running) {
                return;
            }

            if (currentScene == null || busy || pendingScene != -1 || active) {
                return;
            }

            lastKey = keyCode;

            if (phase == 3) {
                music.resume();
                phase = 4;
                return;
            }

            // KeyState records the held key before the scene's onKey runs.
            KeyState.setKey(keyCode, true);
            currentScene.onKey(keyCode);
        } catch (Exception ex) {
        }
    }

    /**
     * Always clears lastKey first, so a new press is accepted even when the rest of the release is
     * ignored; in phase 3 the key state is left unchanged.
     */
    public final void keyReleased(int keyCode) {
        try {
            lastKey  = 0;
            if (!running || currentScene == null || pendingScene != -1 || active) {
                return;
            }

            if (phase != 3) {
                KeyState.setKey(keyCode, false);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing if already hidden. Unless pauseSuppressed is set, it enters phase 3, which
     * stops tickScene and makes paint show the prompt.
     */
    public final void hideNotify() {
        if (!running) {
            return;
        } else {
            // keyReleased ignores a key once running is off, so the held key goes first.
            if (lastKey != 0) {
                keyReleased(lastKey);
            }
            running = false;
        }
        if (!pauseSuppressed) {
            phase = 3;
            if (music != null) {
                music.pause();
            }
        }
    }

    /**
     * Only sets running back; the phase stays 3, so the prompt remains until a key is pressed.
     */
    public final void showNotify() {
        if (running){
            return;
        } else {
            running = true;
        }
        lastKey = 0;
    }

    /**
     * Only stores pauseSuppressed, which isFocused returns and hideNotify checks.
     */
    public final void setFocused(boolean suppress) {
        if (pauseSuppressed == suppress) {
            return;
        } else {
            pauseSuppressed = suppress;
        }
        return;
    }

    public final boolean isFocused() {
        return pauseSuppressed;
    }

    /**
     * These static accessors let RepaintTask, RepaintThread and SceneLoaderThread read and write
     * the canvas's private state.
     */
    static Scene setNextScene(GameCanvas canvas, Scene scene) {
        canvas.nextScene = scene;
        return scene;
    }

    static Scene getCurrentScene(GameCanvas canvas) {
        return canvas.currentScene;
    }

    static Scene getNextScene(GameCanvas canvas) {
        return canvas.nextScene;
    }

    static byte resetPending(GameCanvas canvas) {
        canvas.pendingScene = -1;
        return -1;
    }

    static boolean clearSwitching(GameCanvas canvas) {
        canvas.switching = false;
        return false;
    }

    static boolean isRepaintThreadRunning(GameCanvas canvas) {
        return canvas.repaintThreadRunning;
    }

    static boolean isSwitching(GameCanvas canvas) {
        return canvas.switching;
    }

    static byte getPhase(GameCanvas canvas) {
        return canvas.phase;
    }

    static byte setPhase(GameCanvas canvas, byte phase) {
        canvas.phase = phase;
        return phase;
    }

    //
    // creates the scenes and reads the game configuration
    //
    static void initGame(GameCanvas canvas) {
        // Run once from phase 0 on empty slots, so rpgGame, gameScene and pauseScene take slots
        // and indexes 0, 1 and 2 in the order added.
        canvas.gameScene = new GameScene();
        canvas.rpgGame = new RpgGame();
        canvas.pauseScene = new HomeScreen();
        canvas.gameScene.owner = canvas;
        canvas.rpgGame.owner = canvas;
        canvas.pauseScene.host = canvas;
        canvas.addScene(canvas.rpgGame);
        canvas.addScene(canvas.gameScene);
        canvas.addScene(canvas.pauseScene);
        GameData.loadResourceIndex();
        // cfg.par is read strictly in sequence, so every read, including the discarded ones, must
        // stay in file order; adding or removing one shifts every later field.
        GameUtil.openResource("/bin/cfg.par");
        GameUtil.equipSlotCount = GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.summonEvent = GameUtil.readByteDecoded();
        GameUtil.defeatEvent = GameUtil.readByteDecoded();
        GameUtil.noMoneyEvent = GameUtil.readByteDecoded();
        GameUtil.heroDamageFormula = GameUtil.readByteDecoded();
        GameUtil.enemyDamageFormula = GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.heroCritFormula = GameUtil.readByteDecoded();
        GameUtil.enemyCritFormula = GameUtil.readByteDecoded();
        GameUtil.heroHitFormula = GameUtil.readByteDecoded();
        GameUtil.enemyHitFormula = GameUtil.readByteDecoded();
        GameUtil.defaultActorSize = GameUtil.readByteDecoded();
        GameUtil.defaultActorParam = GameUtil.readByteDecoded();
        GameUtil.defaultTextDuration = GameUtil.readByteDecoded();
        GameUtil.bootEffectKind = GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.formationX = GameUtil.readShort();
        GameUtil.formationY = GameUtil.readShort();
        GameUtil.columnOffsetX = GameUtil.readShort();
        GameUtil.columnOffsetY = GameUtil.readShort();
        GameUtil.slotStepX = GameUtil.readShort();
        GameUtil.slotStepY = GameUtil.readShort();
        GameUtil.backSlotStepX = GameUtil.readShort();
        GameUtil.backSlotStepY = GameUtil.readShort();
        byte messageCount;
        // Count-prefixed list: a byte count, then that many UTF-8 strings.
        GameUtil.messageTexts = new String[messageCount = GameUtil.readByteDecoded()];
        for (int i = 0; i < messageCount; i++) {
            GameUtil.messageTexts[i] = GameUtil.readUtf8String();
        }
        GameUtil.textColor = GameUtil.readInt();
        GameUtil.highlightColor = GameUtil.readInt();
        GameUtil.shadowColor = GameUtil.readInt();
        GameUtil.readInt();
        GameUtil.readInt();
        // Exactly ten palette colours, with no count prefix.
        for (int i = 0; i < 10; i++) {
            GameUtil.colorPalette[i] = GameUtil.readInt();
        }
        GameUtil.formulas = new String[GameUtil.readByteDecoded()];
        for (int i = 0; i < GameUtil.formulas.length; i++) {
            GameUtil.formulas[i] = GameUtil.readUtf8String();
        }
        GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        GameUtil.readByteDecoded();
        byte aliasListCount;
        // A zero count leaves spriteAliases unchanged.
        if ((aliasListCount = GameUtil.readByteDecoded()) != 0) {
            GameUtil.spriteAliases = new short[aliasListCount][];
            for (int i = 0; i < aliasListCount; i++) {
                byte listLength = GameUtil.readByteDecoded();
                GameUtil.spriteAliases[i] = new short[listLength];
                for (int j = 0; j < listLength; j++) {
                    GameUtil.spriteAliases[i][j] = GameUtil.readShort();
                }
            }
        }
        byte tipCount;
        GameUtil.loadingTips = new String[tipCount = GameUtil.readByteDecoded()];
        for (int i = 0; i < tipCount; i++) {
            GameUtil.loadingTips[i] = GameUtil.readUtf8String();
        }
        byte rowCount;
        // The count byte gives the rows, each of eight bytes.
        GameUtil.growthTable = new byte[rowCount = GameUtil.readByteDecoded()][8];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 8; j++) {
                GameUtil.growthTable[i][j] = GameUtil.readByteDecoded();
            }
        }
        byte tripleCount;
        GameUtil.coordTable = new short[tripleCount = GameUtil.readByteDecoded()][3];
        for (int i = 0; i < tripleCount; i++) {
            for (int j = 0; j < 3; j++) {
                GameUtil.coordTable[i][j] = GameUtil.readShort();
            }
        }
        byte descriptionCount;
        GameUtil.descriptionTable = new String[descriptionCount = GameUtil.readByteDecoded()];
        for (int i = 0; i < descriptionCount; i++) {
            GameUtil.descriptionTable[i] = GameUtil.readUtf8String();
        }
        int valueCount;
        // The count byte counts groups of six shorts, e.g. 4 gives 24 values.
        GameUtil.valueTable = new short[valueCount = GameUtil.readByteDecoded() * 6];
        for (int i = 0; i < valueCount; i++) {
            GameUtil.valueTable[i] = GameUtil.readShort();
        }
        GameUtil.closeResource();
        // head.bin is read whole as text and split on ';' then ','; only the first group becomes
        // portrait numbers. Any exception, including a missing resource, leaves rightPortraits
        // unset or partly filled.
        InputStream in = canvas.rpgGame.getClass().getResourceAsStream("/bin/head.bin");
        try {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            String[][] parts;
            int length;
            GameUtil.rightPortraits = new short[length = (parts = GameUtil.parseTable(new String(bytes), ';', ','))[0].length];
            for (int i = 0; i < length; i++) {
                GameUtil.rightPortraits[i] = (short) Integer.parseInt(parts[0][i]);
            }
        } catch (Exception ex) {
        }
        GameUtil.initSprites();
        // Starts on gameScene, which as a GameScene gets no loading screen.
        canvas.setScene(canvas.gameScene);
    }

    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean isPainting(GameCanvas canvas) {
        return canvas.painting;
    }

    static byte getPendingScene(GameCanvas canvas) {
        return canvas.pendingScene;
    }

    static void switchToScene(GameCanvas canvas, byte index) {
        canvas.switchTo(index);
    }

    static boolean setTransitioning(GameCanvas canvas, boolean value) {
        canvas.transitioning = value;
        return value;
    }

    static long setStartTime(GameCanvas canvas, long time) {
        canvas.startTime = time;
        return time;
    }

    /**
     * Skips the update while paused in phase 3 or with no scene; exceptions from update are
     * swallowed so the timer keeps running.
     */
    static void tickScene(GameCanvas canvas) {
        try {
            if (canvas.currentScene == null) {
                return;
            }
            if (canvas.phase == 3) {
                return;
            }
            canvas.currentScene.update();
        } catch (Exception ex) {
        }
    }

    static long incrementFrame(GameCanvas canvas) {
        return canvas.frameCount++;
    }

    static long getStartTime(GameCanvas canvas) {
        return canvas.startTime;
    }

    static long getLastTime(GameCanvas canvas) {
        return canvas.lastTime;
    }

    static long resetFrameCount(GameCanvas canvas) {
        canvas.frameCount = 0L;
        return 0L;
    }

    static long setLastTime(GameCanvas canvas, long time) {
        canvas.lastTime = time;
        return time;
    }

    static byte nextSecond(GameCanvas canvas) {
        return canvas.secondCount++;
    }

}
