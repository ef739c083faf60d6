/*
 * Runs a vertically scrolling shooter on one 128x128 full-screen canvas. The run loop repaints
 * about every 80 ms, and paint switches on screenState to run the intro, title, story, stage
 * intro, play, dialog, result, continue, name entry and score table screens. loadLevel turns one
 * block of packed level data into enemy definitions, formations, timed slots and dialogs, which
 * updateGame then plays frame by frame against frameCounter. Key handlers only set flags; the next
 * paint reads and clears them. The constructor must run first, because it loads the resource index
 * that every image lookup uses and sets the state in which the first paint captures the screen
 * Graphics.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the device full-screen canvas and is the Runnable driven by its own loop. Nearly all
 * fields are static, so screens, loaders and the game step share one set of values instead of
 * passing them around.
 */
class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Continues left. A new game from the menu sets it to 3, state 25 takes one away, and state 7
     * offers the continue prompt only while it is above 0.
     */
    static int continueCount;
    /**
     * Frame length in milliseconds that run waits out on each pass. ticksPerSecond is 1000 / 80 =
     * 12 by integer division, and ticksPerSecond << 2 = 48 ticks, about 3.8 seconds, is the
     * auto-advance timeout used by several screens.
     */
    static int frameDelayMs = 80;
    static int ticksPerSecond = 1000 / frameDelayMs;
    /**
     * Start offsets of the packed images in a.bin, filled by loadResourceIndex. loadImageEntry
     * reads entry i up to entry i + 1, so the highest index it can load is one below the last
     * offset.
     */
    static int[] imageOffsets = null;
    /**
     * Filled by readEnemyDefs for definitions with drop kind 4. Byte 0 holds the part count and
     * bytes 1..24 hold x,y pairs relative to the boss, which drawTargetMarkers reads back.
     */
    static byte[] partPositions = new byte[25];
    static SpriteList effects = new SpriteList();
    static boolean paintPending = false;
    /**
     * Set by a fire press once at least two frames have passed since the last volley. In manual
     * fire mode spawnWeapons fires once and clears it.
     */
    static boolean fireHeld = false;
    /**
     * True while a bomb explodes, from bomb tick 3 until tick 7 in updateBomb.
     */
    static boolean flashing = false;
    /**
     * Name entry state for a new high score. currentLetter is the letter under the wheel,
     * letterIndex says which of the three nameLetters is being edited, and insertScore copies
     * nameLetters into the table.
     */
    static char currentLetter = 'A';
    static byte letterIndex = 0;
    static char[] nameLetters = {'A', 'A', 'A'};
    /**
     * Set to 1 when the beam starts charging. spawnWeapons and triggerBomb do nothing while it is
     * not 0, and resetPlayer, beginGame and the respawn step in updatePlayer clear it.
     */
    static byte fireLocked = 0;
    /**
     * Frames since the score table opened, capped at 40. It drives the sliding title and the
     * reveal, and turns input back on once it passes 30.
     */
    static byte tableTick = 0;
    /**
     * Frames counted by updateGame after the lives run out. Once it passes 20, showGameOver moves
     * play to state 7.
     */
    static byte gameOverTicks = 0;
    /**
     * While this is false, keyPressed drops every key. Screens use it to block input during their
     * opening ticks.
     */
    static boolean inputEnabled = true;
    public static boolean screenDirty = true;
    public static Image offscreen;
    public static Graphics offscreenGraphics;
    /**
     * Enemy sprites of the current level. loadLevel creates the list, and finishStage and
     * releaseLevelAssets set it to null.
     */
    public static SpriteList enemies;
    static int tickCounter;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyFire = false;
    static boolean keyNine = false;
    static boolean keyThree = false;
    static boolean keySoftRight = false;
    static boolean keySoftLeft = false;
    static boolean keyHash = false;
    /**
     * Per-level tables built by loadLevel: enemyDefs holds enemy types, batches the formations
     * that spawn them, slots the times at which batches start, and labels the timed dialog lines.
     * releaseLevelAssets clears them.
     */
    static EnemyDef[] enemyDefs;
    static TaskBatch[] batches;
    static Slot[] slots;
    static Label[] labels;
    /**
     * Text of the label shown in state 3. It is drawn beside the portrait cut from the top-left
     * corner of the sprite sheet.
     */
    static String dialogText;
    static Image starImage;
    static Image starFrame;
    static Image titleImage;
    static Image selectCursor;
    static Image storyImage;
    /**
     * Selects the screen paint runs: 0 title, 2 play, 3 dialog, 4 load next stage, 5 fly-out, 6
     * mission banner, 7 game over, 8 score table, 9 first-paint setup, 10 stats, 12 story, 13
     * credits, 14 help, 15 stage intro, 20 difficulty unlocked, 21 victory, 22 name entry, 23
     * loading after stats, 24 continue prompt, 25 continue reload, 26 drop intro images, 100 intro
     * logos.
     */
    static byte screenState = -1;
    static boolean autoFire = false;
    static boolean soundOn = true;
    /**
     * Play frames since loadLevel reset it to 0. Slot times, label times and stageDuration are
     * compared with it, and the value 0 makes updateGame start the stage intro.
     */
    static int frameCounter;
    /**
     * Scroll counter for the background. drawScrollingBackground uses stageTick % 128 as the
     * offset, and stage 7 uses the raw value from 1280 on for its streamed rows.
     */
    static int stageTick;
    /**
     * A value of 0 turns off the time limit check in updateGame.
     */
    static int stageDuration = 0;
    /**
     * Current stage, -1 before the first load. nextStage increments it before loading, so
     * startStage(s) followed by state 4 plays stage s + 1.
     */
    static byte stage = -1;
    static byte stageCount = 8;
    static int totalEnemies;
    /**
     * Stage saved as the resume point. beginGame records the stage being started, afterStage
     * resets it to 0 after the last stage, and menu item 1 resumes from it.
     */
    static byte checkpointStage;
    static boolean hidden = false;
    static String recordStoreName = "Sib7210";
    static boolean anyKeyDown = false;
    /**
     * High-score table in memory: five 5-byte entries, each three name letters followed by the
     * score's low and high bytes. It becomes bytes 0..24 of the saved record.
     */
    static byte[] saveBuffer = {65, 65, 65, -36, 5, 66, 66, 66, -24, 3, 67, 67, 67, -12, 1, 68, 68, 68, -56, 0, 69, 69,
            69, 100, 0};
    static byte[] saveBackup = {65, 65, 65, -36, 5, 66, 66, 66, -24, 3, 67, 67, 67, -12, 1, 68, 68, 68, -56, 0, 69, 69,
            69, 100, 0};
    static SiberianStrike midlet;
    /**
     * While true, paint handles menu keys first and updateGame only draws the menu, so play is
     * paused.
     */
    static boolean menuOpen = false;
    static boolean menuDirty = false;
    static String levelName;
    static String levelHint;
    static int stateStartTick;
    /**
     * Story page from 0 to 2. onContinue advances it and beginGame resets it.
     */
    static int storyPage = 0;
    /**
     * The three pages shown by showStoryText. drawText breaks them at each '\n', with 14 pixels
     * per line.
     */
    static String[] storyTexts = {"\n       1937\u5e74\uff0c\u4e00\u5bb6\u4f0f\n\u7279\u52a0\u5730\u533a\u7684\u4f01\u4e1a\uff1a\u65af\n\u5854\u6797\u5361\u516c\u53f8\uff0c\u79d8\u5bc6\u7684\n\u7814\u5236\u7740\u4e00\u79cd\u53ef\u6015\u7684\u6b66\n\u5668\u3002\u8fd9\u79cd\u6050\u6016\u7684\u6b66\u5668\n\u662f\u4e00\u79cd\u901a\u8fc7\u9057\u4f20\u5de5\u7a0b",
            "\n\u6539\u9020\u8fc7\u7684\u4f0f\u7279\u52a0\u9152\uff0c\n\u53ef\u4ee5\u5b8c\u5168\u6467\u6bc1\u996e\u7528\u8005\n\u7684\u610f\u5fd7\u3002\n        \u4e3a\u6467\u6bc1\u65af\u5854\u6797\u5361\n\u516c\u53f8\u7684\u9634\u8c0b\uff0c\u9a6c\u6d1b\u7ef4\n\u5947\uff0c\u5a1c\u5854\u838e\u548c\u5361\u6797\u65af",
            "\n\u57fa\uff0c\u8fd9\u4e09\u540d\u4f18\u79c0\u7684\u4fc4\n\u7f57\u65af\u98de\u884c\u5458\uff0c\u88ab\u9009\u62e9\n\u5e76\u5b8c\u6210\u8fd9\u9879\u7279\u6b8a\u7684\u4efb\n\u52a1...\n\u4ee3\u53f7\uff1a\u897f\u4f2f\u5229\u4e9a\u653b\u51fb"};
    static String newline = "\n";
    /**
     * While true, updateGame and the result screen add to stageTick so the background scrolls, and
     * updatePlayer drifts the plane down one pixel per frame. Stage 7 clears it when its streamed
     * background runs out.
     */
    static boolean levelIntro;
    /**
     * Index in the text at which drawText starts. Only state 11 moves it forward, two lines at a
     * time, and afterStage resets it.
     */
    static int textCursor;
    /**
     * Set by afterStage on the last stage so that the screen after the stats becomes the victory
     * screen 21.
     */
    static boolean finalStageDone;
    static boolean headerShown;
    static Graphics paintGraphics;
    static int creditPage = 0;
    static int helpPage = 0;
    /**
     * Difficulty 0 is the easier mode: resetStageState gives more lives and beginGame uses
     * easyHealth. savedDifficulty is the value last written to or read from the record, and menu
     * item 1 restores it.
     */
    static byte difficulty = 0;
    static byte savedDifficulty;
    static int lineCount = 11;
    static int introTicks;
    /**
     * Drive the bar at the top of the play screen. The bar is drawn only while progress is above
     * 0, and drawTargetMarkers draws only while it is 0.
     */
    static int progressMax = 0;
    static int progress = 0;
    /**
     * Set when the story is skipped with soft-left, so nextStage calls beginGame straight away.
     * beginGame clears it.
     */
    static boolean skipStory;
    static boolean hintsOn = true;
    static boolean gameCompleted = false;
    /**
     * Reentrancy guard for updateGame. Every path that leaves that method after setting it clears
     * it again.
     */
    static boolean updating = false;
    static Image spriteSheet;
    static Image tempSheet;
    static Image publisherLogo;
    static Image bboxImage;
    static Image sloganImage;
    static Image boatSheet;
    static Image planeSheet;
    static Image boss1Image;
    static Image boss2Image;
    static Image bossTankImage;
    static Image bossSheet;
    static Image sideShotImage;
    static Image shotImage;
    static Image bigShotImage;
    static Image beamImage;
    static Image playerImage;
    static Image completeImage;
    static Image explosionImage;
    static Image enemyBulletImage;
    static Image turretImage;
    static Image turretSheet;
    static Image bigTurretImage;
    static Image mediumPlaneImage;
    static Image mediumPlaneFrames;
    static Image boatImage;
    static Image mediumBoatImage;
    static Image mediumBoatFrames;
    static Image tankSheet;
    static Image tankVImage;
    static Image tankHImage;
    static Image tankD1Image;
    static Image tankD2Image;
    /**
     * Frame images. planeFrames holds the six player cells, completeFrames ten cells, and the
     * turret and boat arrays are cut from level sheets in loadLevel and cleared with the level.
     */
    static Image[] planeFrames;
    static Image[] completeFrames;
    static Image[] turretSmallFrames;
    static Image[] boatFrames;
    static Image[] bigTurretFrames;
    /**
     * HUD icons and the soft-key mark, cut from spriteSheet in the constructor.
     */
    static Image bombHudIcon;
    static Image lifeHudIcon;
    static Image softkeyIcon;
    /**
     * A 1x1 image whose frame size and hit box are widened to the full 128x128 screen.
     */
    static Sprite emptySprite;
    /**
     * 512 pixels of one colour. drawMenu draws them as 64x8 blocks to tint the paused game behind
     * the pause menu.
     */
    short[] paletteBuffer = new short[512];
    /**
     * 256 tile indices read from f.bin after its first 2 bytes. Stage 7 streams them into the
     * background one row at a time.
     */
    static byte[] scrollData;
    private final byte defaultCooldown;
    /**
     * Step passed to drawIntro. It goes up by one on each paint in state 100.
     */
    private int introStep;
    /**
     * One name per stage for the stage intro banner. Its length matches stageCount.
     */
    private String[] stageNames;
    private static boolean cheatActivated = false;
    private static final int cheatLen = 8;
    /**
     * The last eight key codes pressed on the title screen, newest last. keyShift is scratch space
     * for the shift in pushKey, and cheatCode is compared position by position. Under the mapping
     * in keyPressed, cheatCode reads up, up, down, down, soft-right, soft-right, down, up.
     */
    static int[] keyHistory = {0, 0, 0, 0, 0, 0, 0, 0};
    static int[] keyShift = {0, 0, 0, 0, 0, 0, 0};
    static int[] cheatCode = {-1, -1, -2, -2, -6, -6, -2, -1};
    /**
     * titleMusic decides whether the title screen plays its tune, and soundPending makes it play
     * once per visit. goToTitle sets both.
     */
    static boolean titleMusic;
    static boolean soundPending = true;
    /**
     * run loops while this is true. Menu item 7 clears it, which ends the loop and destroys the
     * app.
     */
    static boolean running;
    /**
     * Pool of 32 active objects that updateGame updates each frame. addUpdatable ignores new
     * entries once no slot is free.
     */
    static Updatable[] updatables = new Updatable[32];
    private static Font plainFont;
    private static Font boldFont;
    private static Font smallFont;
    private static Font smallBoldFont;
    private static Font titleFont;
    /**
     * The active menu (0 title, 1 pause) and the highlighted position in it. menuRedraw is raised
     * whenever the menu should be drawn again.
     */
    static byte menuId;
    static byte menuSelection;
    static boolean menuRedraw;
    /**
     * Each row lists indices into menuLabels for one menu: row 0 is the title menu and row 1 the
     * pause menu. setMenu and activateMenuItem rewrite the toggle positions, so sound shows label
     * 2 or 3, auto fire 4 or 5, and difficulty 12 or 13.
     */
    private static byte[][] menuItems = {{8, 3, 5, 6, 11, 10, 7, 12}, {9, 0, 3, 5, 7}};
    /**
     * Item counts used for wrapping. Row 0 stays at 7 until the game has been completed, which
     * keeps the eighth item, difficulty, out of reach.
     */
    private static byte[] menuCounts = {8, 5};
    private static final String[] menuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u97f3\u6548\uff1a\u5173", "\u97f3\u6548\uff1a\u5f00", "\u81ea\u52a8\u5f00\u706b\uff1a\u5173",
            "\u81ea\u52a8\u5f00\u706b\uff1a\u5f00", "\u6392\u884c\u699c", "\u9000\u51fa", "\u5f00\u59cb",
            "\u4e3b\u83dc\u5355", "\u5173\u4e8e", "\u5e2e\u52a9", "\u96be\u5ea6\uff1a\u65b0\u624b",
            "\u96be\u5ea6\uff1a\u738b\u724c", ""};
    /**
     * Row in the offscreen background where stage 7 writes its next streamed row of tiles. It
     * starts at 136, the bottom of the 136-row image, and moves up 8 per row.
     */
    static int scrollY = 136;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    static int startTick = 0;
    /**
     * Byte length of each level block in levels.bin. loadLevel adds up the earlier entries to find
     * a level, and buildTiles adds up all of them to find the tile maps stored after the levels.
     */
    static int[] levelSizes = {627, 760, 759, 674, 716, 854, 847, 1060};
    /**
     * The bytes of the level being parsed and the read cursor. readInt, readShort, readString and
     * the table readers advance the cursor, so the order of reads must match the file layout
     * exactly.
     */
    static byte[] levelData;
    static int levelPos;
    static Image tileMap = null;
    static int playerX;
    static int playerY;
    static int playerWidth;
    static int playerHeight;
    static int score = 0;
    static int hits;
    static int medals;
    /**
     * Plane phase: 0 normal, 1 just lost a block of lives and hidden, 2 respawned and blinking, 3
     * flying to the centre and climbing at stage end, 4 looping and climbing off the top.
     */
    static byte flyPhase;
    static int lastHitTick = 0;
    static int blinkTick;
    static int respawnTick;
    static SpriteList playerSprites = new SpriteList();
    static Sprite playerSprite;
    /**
     * Hit points. Each three make one HUD icon, and crossing a multiple of three makes the plane
     * respawn. resetStageState gives 9 on the easier mode and 6 otherwise.
     */
    static int livesLeft;
    static int fireCounter;
    static int beamPhase;
    static Image pickupShot;
    static Image pickupMissile;
    static Image pickupLife;
    static Image pickupBomb;
    /**
     * 20 slots for live player shots created by spawnWeapon. A shot is dropped when no slot is
     * free.
     */
    static Hazard[] hazards;
    /**
     * Level 0 or 1 fires a single shot of that type. Level 2 or more fires types 1, 2 and 3
     * together. updatePlayer lowers it by one every 80 ticks.
     */
    static byte weaponLevel = 0;
    /**
     * Banking animation. moveCurrent steps one frame per update toward moveTarget while moveActive
     * is set. repeatMove restarts the run from frame 0, and cycleCount counts finished runs.
     */
    static int moveCurrent;
    static int moveTarget;
    static boolean moveActive;
    static boolean repeatMove;
    static byte cycleCount;
    static int weaponDecayTick;
    /**
     * Bomb stock. It is refilled to 1 on respawn and stage reset, and onEnemyDown offers bomb
     * pickups only while it is below 3.
     */
    static byte bombCount;
    /**
     * 0 idle, 1 bomb in progress, 2 beam charging. While it is 1 or 2, spawnWeapons fires nothing.
     */
    static byte bombState = 0;
    static int bombTicks;
    /**
     * Twelve sound clips read from s.nok by readSoundData. soundSizes gives each clip's length,
     * and a clip's offset is the sum of the earlier lengths.
     */
    private static final byte[][] soundData = new byte[12][];
    static Sound sound;
    static byte[] soundSizes = {36, 36, 90, 49, 37, 92, 52, 31, 35, 35, 63, 55};

    // Reads a little-endian int from the resource index table
    static int readIndexInt(byte[] data, int offset) {
        // Builds the value from byte 3 down to byte 0, so byte 0 is the least significant. Adding
        // 256 for a negative byte undoes Java's sign extension: bytes 16, 2, 0, 0 give 2 * 256 +
        // 16 = 528, and a byte of -1 adds 255.
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) + data[i + offset];
            if (data[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }

    /**
     * Reads the index at the head of the packed file: an int count followed by count offsets. A
     * single read into a 4096-byte buffer limits the index to 1023 offsets. Errors are printed and
     * imageOffsets keeps its earlier value; 0 is returned in both cases.
     */
    int loadResourceIndex(String path) {
        byte[] buffer = new byte[4096];
        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            stream.read(buffer);
            stream.close();
            int count = readIndexInt(buffer, 0);
            imageOffsets = new int[count];
            for (int i = 0; i < count; i++) {
                imageOffsets[i] = readIndexInt(buffer, 4 * i + 4);
            }
            return 0;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Erro: ").append(e).toString());
        }
        return 0;
    }

    /**
     * Image bytes start after a header of count + 1 ints, so entry i begins at imageOffsets[i] +
     * (count + 1) * 4 and runs to the next offset. With 14 offsets the header is 60 bytes, so an
     * entry at offset 5000 is read from byte 5060.
     */
    public Image loadImageEntry(String path, int index) {
        byte[] data = readResource(path, imageOffsets[index] + (imageOffsets.length + 1) * 4,
                imageOffsets[index + 1] - imageOffsets[index]);
        return Image.createImage(data, 0, data.length);
    }

    static void addStageTicks(int ticks) {
        stageTick += ticks;
    }

    /**
     * One frame of play, called from paint in state 2. It starts the stage intro on the first
     * frame, ends the stage when time runs out, starts due formations, switches to due dialogs,
     * then updates and draws each layer and finishes with the HUD or the game-over banner.
     */
    private void updateGame() {
        if (updating) {
            return;
        }
        updating = true;
        // With a menu open the frame only draws the menu, so frameCounter and the sprite lists
        // stay frozen until the menu closes.
        if (menuOpen) {
            updating = false;
            drawMenu();
            menuRedraw = false;
            return;
        }
        if (levelIntro) {
            addStageTicks(1);
        }
        // The first frame after loading plays the intro sound and hands later paints to state 15.
        // This frame still runs to the end.
        if (frameCounter == 0) {
            if (soundOn) {
                playSound(6);
            }
            screenState = 15;
            stateStartTick = tickCounter;
        }
        frameCounter++;
        // Ends the stage once frameCounter passes stageDuration. finishStage starts the fly-out
        // and switches to state 5.
        if (frameCounter > stageDuration && stageDuration > 0) {
            updating = false;
            finishStage();
            return;
        }
        // Finds the first slot whose time has come and that is not done. Its batch starts only if
        // it is not already active, and the loop stops at that slot in both cases. So at most one
        // batch starts per frame, and a due slot whose batch is still running holds back the slots
        // after it.
        int i = 0;
        while (i < slots.length) {
            Slot slot = slots[i];
            if (slot.time > frameCounter || slot.done) {
                i++;
                continue;
            }
            TaskBatch batch = slot.batch;
            if (!batch.active) {
                slot.done = true;
                addUpdatable(batch);
            }
            break;
        }
        // The first label whose time has passed opens dialog state 3 and returns at once, so
        // nothing else is drawn this frame. Marking it shown stops it from opening again.
        for (int j = 0; j < labels.length; j++) {
            Label label = labels[j];
            if (label.time <= frameCounter && !label.shown) {
                label.shown = true;
                dialogText = label.text;
                stateStartTick = tickCounter;
                screenState = 3;
                updating = false;
                return;
            }
        }
        // The order of these calls is the drawing order: the background first, then ground drops,
        // enemies, effects, the player, explosions, enemy bullets and the player's shots. Later calls
        // draw on top.
        updateUpdatables();
        updatePlayer();
        drawScrollingBackground();
        Pickup.drops.updateAll();
        enemies.updateAll();
        effects.updateAll();
        playerSprites.updateAll();
        Pickup.explosions.updateAll();
        Projectile.sprites.updateAll();
        Hazard.sprites.updateAll();
        drawLightning();
        // The bar is progressMax / scale pixels long and centred on the 128-pixel screen, and the
        // red part grows as progress falls. With progressMax 2400 on stage 5, scale 24 gives a
        // 100-pixel bar at x 14, and at progress 1200 the red part is 50 pixels.
        if (progress > 0) {
            int scale = 10;
            if (stage == 2) {
                scale = 10;
            } else if (stage == 5) {
                scale = 24;
            } else if (stage == 7) {
                scale = 40;
            }
            int barWidth = progressMax / scale;
            int barX = (128 - barWidth) / 2;
            screenGraphics.setColor(255, 255, 20);
            screenGraphics.fillRect(barX, 1, barWidth, 3);
            screenGraphics.setColor(200, 0, 0);
            screenGraphics.fillRect(barX, 1, (progressMax - progress) / scale, 3);
        }
        // The HUD is skipped for the first two frames. Once lives are gone, input and player shots
        // are shut off and the plane is moved off screen during the first three frames of the
        // banner.
        if (livesLeft > 0) {
            if (frameCounter > 2) {
                drawHud();
            }
        } else {
            inputEnabled = false;
            resetHazards();
            if (gameOverTicks < 3) {
                bombState = 0;
                playerSprite.setVisible(false);
                playerSprite.setPosition(-50, -50);
            }
            // The test reads gameOverTicks before incrementing it, so showGameOver runs on the
            // 22nd banner frame, when the stored value has reached 21.
            if (gameOverTicks++ > 20) {
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(0, 45, 128, 22);
                screenGraphics.setColor(0, 0, 87);
                screenGraphics.setFont(titleFont);
                screenGraphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 48, 17);
                inputEnabled = true;
                showGameOver();
            } else {
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(0, 45, 128, 22);
                screenGraphics.setColor(0, 0, 87);
                screenGraphics.setFont(titleFont);
                screenGraphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 48, 17);
            }
        }
        if (!menuOpen) {
            drawSoftKeys();
        }
        updating = false;
    }

    /**
     * Loads shared resources in a fixed order, builds the player and shot images, reads the
     * sounds, and leaves the canvas in state 9 with running set.
     */
    public MainCanvas() {
        defaultCooldown = 100;
        introStep = 0;
        stageNames = new String[]{"1A", "1B", "1C", "2A", "2B", "2C", "3A", "3B"};
        // The index must be loaded before any loadImageEntry call, because every entry offset
        // comes from it.
        loadResourceIndex("/a.bin");
        scrollData = readResource("f.bin", 2, 256);
        // drawMenu draws this buffer as a tint, so it is filled once here with a single colour
        // value.
        for (int i = 0; i < 512; i++) {
            paletteBuffer[i] = -28673;
        }
        // The image is 1x1, but its frame size and hit box are set to cover the whole screen.
        emptySprite = new Sprite(Image.createImage(1, 1), 1);
        emptySprite.setPosition(0, 0);
        emptySprite.frameHeight = 128;
        emptySprite.frameWidth = 128;
        emptySprite.setHitBox(0, 0, 128, 128);
        System.gc();
        // Entry 1 is the shared sheet. HUD icons, shots, pickups, the beam, the dialog portrait
        // and the score-table icons are all cut from it by coordinates.
        spriteSheet = loadImageEntry("a.bin", 1);
        bombHudIcon = createBuffer(10, 9, 55296);
        drawClipped(bombHudIcon.getGraphics(), spriteSheet, 56, 25, 10, 9, 0, 0);
        lifeHudIcon = createBuffer(12, 9, 55296);
        drawClipped(lifeHudIcon.getGraphics(), spriteSheet, 66, 25, 12, 9, 0, 0);
        softkeyIcon = createBuffer(7, 4, 55296);
        drawClipped(softkeyIcon.getGraphics(), spriteSheet, 83, 18, 7, 4, 0, 0);
        tempSheet = loadImageEntry("a.bin", 9);
        // A 1x1 image that serves only as an identity tag: sprites carry it, and drawSprite
        // compares references to pick planeFrames. The other 1x1 images made below play the same
        // role for their sprite kinds.
        playerImage = Image.createImage(1, 1);
        planeFrames = new Image[6];
        // Player frames are six 26x24 cells from the row at y 26 of entry 9. Frame i comes from x
        // 26 * i, so frame 3 comes from x 78.
        for (int i = 0; i < 6; i++) {
            planeFrames[i] = createBuffer(26, 24, 55296);
            planeFrames[i].getGraphics().drawImage(tempSheet, -(i * 26 + 0), -26, 20);
        }
        completeImage = Image.createImage(1, 1);
        completeFrames = new Image[10];
        // completeFrames 0..7 come from the top row of entry 9, and frames 8 and 9 come from
        // column x 182 at y 22 and y 48, filling the ten slots.
        for (int i = 0; i < 8; i++) {
            completeFrames[i] = createBuffer(26, 26, 55296);
            completeFrames[i].getGraphics().drawImage(tempSheet, -(i * 26 + 0), 0, 20);
        }
        completeFrames[8] = createBuffer(26, 26, 55296);
        completeFrames[8].getGraphics().drawImage(tempSheet, -182, -22, 20);
        completeFrames[9] = createBuffer(26, 26, 55296);
        completeFrames[9].getGraphics().drawImage(tempSheet, -182, -48, 20);
        explosionImage = createBuffer(126, 21, 55296);
        explosionImage.getGraphics().drawImage(tempSheet, 0, -50, 20);
        publisherLogo = loadImage("monternet.png");
        bboxImage = loadImage("bbox.png");
        sloganImage = loadImage("slogan.png");
        // Dropping tempSheet and collecting garbage frees the large sheet once its cells have been
        // copied into small buffers.
        tempSheet = null;
        System.gc();
        // The three shot images are cut from the same point of spriteSheet at widths 7, 5 and 3,
        // so they differ only in width.
        enemyBulletImage = createBuffer(6, 6, 55296);
        enemyBulletImage.getGraphics().drawImage(spriteSheet, -84, -12, 20);
        bigShotImage = createBuffer(7, 5, 55296);
        bigShotImage.getGraphics().drawImage(spriteSheet, -36, -12, 20);
        shotImage = createBuffer(5, 5, 55296);
        shotImage.getGraphics().drawImage(spriteSheet, -36, -12, 20);
        sideShotImage = createBuffer(3, 5, 55296);
        sideShotImage.getGraphics().drawImage(spriteSheet, -36, -12, 20);
        beamImage = Image.createImage(1, 1);
        pickupShot = Image.createImage(1, 1);
        pickupMissile = Image.createImage(1, 1);
        pickupLife = Image.createImage(1, 1);
        pickupBomb = Image.createImage(1, 1);
        turretImage = Image.createImage(1, 1);
        turretSmallFrames = new Image[3];
        bigTurretImage = Image.createImage(1, 1);
        bigTurretFrames = new Image[3];
        boatImage = Image.createImage(1, 1);
        boatFrames = new Image[2];
        mediumPlaneImage = Image.createImage(1, 1);
        mediumPlaneFrames = Image.createImage(1, 1);
        mediumBoatImage = Image.createImage(1, 1);
        mediumBoatFrames = Image.createImage(1, 1);
        tankVImage = Image.createImage(1, 1);
        tankHImage = Image.createImage(1, 1);
        tankD1Image = Image.createImage(1, 1);
        tankD2Image = Image.createImage(1, 1);
        // All twelve clips are read into memory now, so playSound needs no file access during
        // play.
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = readSoundData("s.nok", i);
        }
        // State 9 makes the first paint capture the screen Graphics, then load the records and
        // fonts. Drawing before that would find screenGraphics null.
        screenState = 9;
        serviceRepaints();
        System.gc();
        weaponLevel = 0;
        cheatActivated = false;
        running = true;
    }

    /**
     * Frees the previous level, advances stage and loads it. Past the last stage it goes to the
     * high-score check instead. Stage 0 shows the story first unless it was skipped.
     */
    public void nextStage() {
        scrollY = 136;
        releaseLevelAssets();
        System.gc();
        screenDirty = true;
        menuDirty = false;
        stage++;
        if (stage >= stageCount) {
            checkScore();
        } else {
            System.gc();
            loadLevel(stage);
            System.gc();
            if (stage == 0 && !skipStory) {
                showStoryText();
            } else {
                beginGame();
            }
        }
    }

    /**
     * Draws one story page and enters state 12, where a key or a timeout calls onContinue. The
     * star images load on first use and are dropped by releaseLevelAssets.
     */
    public static void showStoryText() {
        menuDirty = false;
        if (storyPage == 0) {
            introTicks = 24;
        }
        resetClip();
        clearScreen();
        if (starFrame == null) {
            starImage = loadImage("star_up.png");
            starFrame = createBuffer(10, 8, 55296);
            starFrame.getGraphics().drawImage(starImage, -30, 0, 20);
        }
        drawImageAt(starImage, 29, 4);
        drawImageAt(starFrame, 48, 116);
        drawImageAt(starFrame, 59, 116);
        drawImageAt(starFrame, 70, 116);
        resetClip();
        screenState = 12;
        stateStartTick = tickCounter;
        headerShown = false;
        drawText(storyTexts[storyPage], 10, 11, false);
    }

    /**
     * Input stays off until paint in state 7 turns it back on, so the key that ended the game does
     * not skip the screen.
     */
    public static void showGameOver() {
        menuDirty = false;
        inputEnabled = false;
        screenState = 7;
        gameOverTicks = 0;
        stateStartTick = tickCounter;
        if (soundOn) {
            playSound(4);
        }
    }

    /**
     * Starts the plane's fly-out (flyPhase 3), which state 5 drives through updatePlayer. The
     * enemy list is dropped so the level's enemies can be collected.
     */
    public static void finishStage() {
        menuDirty = false;
        startExit();
        enemies = null;
        screenState = 5;
        if (soundOn) {
            playSound(3);
        }
    }

    /**
     * Each call draws one page and advances creditPage from 0 through 6. The call made while on
     * page 6 resets it and returns to the title. State 13 calls it again on a key.
     */
    static void showCredits() {
        screenState = 13;
        clearScreen();
        resetClip();
        headerShown = true;
        screenGraphics.setFont(smallBoldFont);
        screenGraphics.setColor(120, 255, 255);
        screenGraphics.drawString("\u897f\u4f2f\u5229\u4e9a\u653b\u51fb", 64, 2, 17);
        screenGraphics.drawString("\u7248\u672c 1.15", 64, 15, 17);
        screenGraphics.drawString("\u793a\u4f8b\u6e38\u620f 2004", 64, 27, 17);
        drawClipped(screenGraphics, spriteSheet, 82, 27, 8, 9, 15, 27);
        screenGraphics.setColor(120, 255, 255);
        screenGraphics.drawString("WWW.STUDIO.EXAMPLE", 64, 116, 17);
        screenGraphics.drawImage(softkeyIcon, 120, 123, 20);
        screenGraphics.setColor(255, 255, 255);
        if (creditPage == 1) {
            screenGraphics.drawString("\u5236\u4f5c\u4eba", 64, 41, 17);
            screenGraphics.drawString("MARC DUVAL", 64, 53, 17);
            screenGraphics.drawString("\u827a\u672f\u6307\u5bfc", 64, 65, 17);
            screenGraphics.drawString("LUC MOREAU", 64, 77, 17);
            screenGraphics.drawString("\u97f3\u6548\u8bbe\u8ba1", 64, 89, 17);
            screenGraphics.drawString("PAUL LEROY", 64, 101, 17);
            creditPage = 2;
        } else if (creditPage == 2) {
            screenGraphics.drawString("\u6267\u884c\u5236\u4f5c\u4eba", 64, 41, 17);
            screenGraphics.drawString("LI WEN HAO", 64, 54, 17);
            screenGraphics.drawString("\u7a0b\u5e8f", 64, 66, 17);
            screenGraphics.drawString("ZHAO KAI", 64, 78, 17);
            screenGraphics.drawString("\u56fe\u5f62", 64, 90, 17);
            screenGraphics.drawString("CHEN LIN", 64, 102, 17);
            creditPage = 3;
        } else if (creditPage == 3) {
            screenGraphics.drawString("\u539fPALM\u5de5\u4f5c\u7ec4", 64, 41, 17);
            screenGraphics.drawString("\u5236\u4f5c\u4eba", 64, 66, 17);
            screenGraphics.drawString("LUC MOREAU", 64, 78, 17);
            screenGraphics.drawString("\u97f3\u6548\u8bbe\u8ba1", 64, 90, 17);
            screenGraphics.drawString("PAUL LEROY", 64, 102, 17);
            creditPage = 4;
        } else if (creditPage == 4) {
            screenGraphics.drawString("\u56fe\u5f62\u8bbe\u8ba1", 64, 41, 17);
            screenGraphics.drawString("LUC MOREAU", 64, 54, 17);
            screenGraphics.drawString("\u6e38\u620f\u8bbe\u8ba1", 64, 66, 17);
            screenGraphics.drawString("HUGO MERCIER", 64, 78, 17);
            screenGraphics.drawString("\u7a0b\u5e8f", 64, 90, 17);
            screenGraphics.drawString("THEO GARNIER", 64, 102, 17);
            creditPage = 5;
        } else if (creditPage == 5) {
            screenGraphics.drawString("\u793a\u4f8b\u79fb\u52a8\u4ee3\u7406\u53d1\u884c", 64, 41, 17);
            screenGraphics.drawString("\u53d1\u884c\u5546\u7f51\u7ad9:", 64, 54, 17);
            screenGraphics.drawString("http://www.publisher.example", 64, 66, 17);
            screenGraphics.drawString("\u5ba2\u670d\u7535\u8bdd:010-55500100", 64, 78, 17);
            screenGraphics.drawString("020-55500200", 64, 90, 17);
            screenGraphics.drawString("021-55500300", 64, 102, 17);
            creditPage = 6;
        } else if (creditPage == 0) {
            screenGraphics.drawString("\u4fe1\u606f\u548c\u652f\u6301", 64, 51, 17);
            screenGraphics.drawString("www.studio.example", 64, 64, 17);
            screenGraphics.drawString("support@studio.example", 64, 75, 17);
            creditPage = 1;
        } else {
            creditPage = 0;
            goToTitle(false);
        }
        headerShown = false;
    }

    /**
     * Works like showCredits: each call draws one help page and advances helpPage from 0 through
     * 4, and the next call returns to the title.
     */
    public static void showHelp() {
        screenState = 14;
        clearScreen();
        resetClip();
        headerShown = true;
        screenGraphics.setFont(smallBoldFont);
        if (starFrame == null) {
            starImage = loadImage("star_up.png");
            starFrame = createBuffer(10, 8, 55296);
            starFrame.getGraphics().drawImage(starImage, -30, 0, 20);
        }
        drawImageAt(starFrame, 48, 116);
        drawImageAt(starFrame, 59, 116);
        drawImageAt(starFrame, 70, 116);
        screenGraphics.drawImage(softkeyIcon, 120, 123, 20);
        drawImageAt(starImage, 29, 4);
        if (helpPage == 1) {
            drawText(" \u8fc7\u5173\u6761\u4ef6\uff1a\n   \u6467\u6bc1\u6bcf\u4e2a\u5173\u5361 \n   \u6700\u540e\u7684\u5f3a\u654c\u3002", 2, 30, false);
            helpPage = 2;
        } else if (helpPage == 2) {
            drawText(" \u6e38\u620f\u64cd\u4f5c\uff1a\n     2,4,6,8-\u79fb\u52a8\n      5-\u5f00\u706b\n      3-\u6fc0\u5149\u675f\n      9-\u91cd\u78c5\u70b8\u5f39", 2, 30, false);
            helpPage = 3;
        } else if (helpPage == 3) {
            drawText(" \u652f\u6301\u90ae\u4ef6:\n  support@publisher.example \n  \u5ba2\u670d\u7535\u8bdd\uff1a\n  010-55500100", 2, 30, false);
            helpPage = 4;
        } else if (helpPage == 0) {
            drawText(" \u6e38\u620f\u4ecb\u7ecd\uff1a\n  \u8bf7\u9a7e\u9a76\u6218\u6597\u673a\n  \u7a7f\u68ad\u5728\u67aa\u6797\u5f39\u96e8\u4e2d\n  \u6467\u6bc1\u654c\u519b\u7684\u57fa\u5730\n  \u5b8c\u6210\u4f60\u7684\u4efb\u52a1\u3002", 2, 30, false);
            helpPage = 1;
        } else {
            helpPage = 0;
            goToTitle(false);
        }
        headerShown = false;
    }

    /**
     * Hides the plane while the banner shows. State 6 then parks it for the stats screen.
     */
    public static void showMissionComplete() {
        menuDirty = false;
        stateStartTick = tickCounter;
        screenState = 6;
        playerSprite.setVisible(false);
    }

    /**
     * Prepares a stage for play. It picks enemy health for the difficulty, readies the pause menu,
     * resets the plane, saves the stage as the checkpoint and enters state 2, whose first frame
     * starts the stage intro. Input stays off until that intro ends.
     */
    static void beginGame() {
        fireLocked = 0;
        inputEnabled = false;
        updating = false;
        skipStory = false;
        storyPage = 0;
        for (int i = 0; i < enemyDefs.length; i++) {
            // Difficulty 0 uses each definition's easyHealth and other values use hardHealth, both
            // as read from the level data.
            if (difficulty == 0) {
                enemyDefs[i].baseHealth = enemyDefs[i].easyHealth;
            } else {
                enemyDefs[i].baseHealth = enemyDefs[i].hardHealth;
            }
        }
        // Switching to the pause menu here means the soft-right key during play opens it with
        // fresh toggle labels.
        setMenu(1);
        resetPlayer();
        checkpointStage = stage;
        saveRecords(false);
        levelIntro = true;
        progress = 0;
        screenState = 2;
    }

    /**
     * Steps 0..19 reveal the first logo screen behind a white area that widens 20 pixels a step
     * and covers the 128-pixel screen from step 7. Steps 20..49 show the second screen, and the
     * next step moves to state 26 and the title. At 80 ms a step, the two screens last about 1.6
     * and 2.4 seconds.
     */
    private void drawIntro(int step) {
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(0, 0, 128, 128);
        screenGraphics.setClip(0, 0, 128, 128);
        if (step >= 0 && step < 20) {
            screenGraphics.setClip(0, 0, step * 20, 128);
            screenGraphics.fillRect(0, 0, step * 20, 128);
            screenGraphics.drawImage(sloganImage, 65, 80, Graphics.HCENTER | Graphics.VCENTER);
            screenGraphics.drawImage(publisherLogo, 65, 30, Graphics.HCENTER | Graphics.VCENTER);
        } else if (step >= 20 && step < 50) {
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.drawImage(bboxImage, 4, 4, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setFont(Font.getFont(64, 0, 0));
            screenGraphics.setColor(241, 132, 21);
            screenGraphics.drawString("\u793a\u4f8b\u79fb\u52a8 \u4ee3\u7406\u53d1\u884c", 64, 70, Graphics.TOP | Graphics.HCENTER);
            screenGraphics.setFont(Font.getFont(32, 1, 8));
            screenGraphics.drawString("ExampleSoft(\u793a\u4f8b\u6e38\u620f)", 64, 100, Graphics.TOP | Graphics.HCENTER);
            screenGraphics.drawString("   \u51fa\u7248\u53d1\u884c", 54, 114, Graphics.TOP | Graphics.HCENTER);
        } else {
            System.gc();
            screenState = 26;
            repaint();
            serviceRepaints();
            running = true;
            menuRedraw = true;
            resetClip();
            goToTitle(true);
            System.gc();
        }
    }

    /**
     * The title menu moves with left and right, the pause menu with up and down, and both wrap: at
     * position 0 of the 7-item title menu, left moves to 6. Fire or soft-right activates the item.
     * Input is cleared after each call, so one press moves one step.
     */
    public void handleMenuInput() {
        if (!keyFire && !keySoftRight) {
            if (keyLeft) {
                if (menuId == 0) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = (byte) (menuCounts[menuId] - 1);
                    }
                }
            } else if (keyRight) {
                if (menuId == 0) {
                    menuSelection++;
                    if (menuSelection >= menuCounts[menuId]) {
                        menuSelection = 0;
                    }
                }
            } else if (keyUp) {
                if (menuId == 1) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = (byte) (menuCounts[menuId] - 1);
                    }
                }
            } else if (keyDown && menuId == 1) {
                menuSelection++;
                if (menuSelection >= menuCounts[menuId]) {
                    menuSelection = 0;
                }
            }
        } else {
            activateMenuItem();
        }
        clearInput();
    }

    /**
     * Consumes the one-shot key flags. keyHash is left alone here; only keyReleased clears it.
     */
    static void clearInput() {
        keySoftLeft = false;
        keySoftRight = false;
        keyNine = false;
        keyThree = false;
        keyDown = false;
        keyUp = false;
        keyRight = false;
        keyLeft = false;
        keyFire = false;
        anyKeyDown = false;
    }

    /**
     * Runs every frame: run calls repaint and serviceRepaints, and the switch on screenState runs
     * one screen's logic and drawing. Most drawing goes through screenGraphics, which is captured
     * in state 9, rather than through the argument.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        if (!hidden) {
            if (menuOpen) {
                // Menu keys are handled before the state's own code, so a selection takes effect
                // in the same frame.
                handleMenuInput();
            }
            switch (screenState) {
                case 0:
                    // The key history is checked on every title frame. The first match plays sound
                    // 3, and cheatActivated stays set because only the constructor clears it.
                    if (cheatMatched() && !cheatActivated) {
                        playSound(3);
                        cheatActivated = true;
                    }
                    // For the first 4 ticks on the title the menu is hidden and keys are ignored,
                    // so a key held over from the previous screen cannot pick an item.
                    if (tickCounter - stateStartTick < 4) {
                        inputEnabled = false;
                        menuOpen = false;
                    } else {
                        inputEnabled = true;
                        menuOpen = true;
                    }
                    // The title image and cursor load on first use. Menu items 1 and 8 drop them
                    // again before play starts.
                    if (titleImage == null) {
                        titleImage = loadImageEntry("a.bin", 8);
                        selectCursor = loadImage("select.png");
                    }
                    if (soundOn && titleMusic && soundPending) {
                        playSound(2);
                        soundPending = false;
                    }
                    drawFullImage(titleImage);
                    if (menuOpen) {
                        drawMenu();
                        // The cursor shows for 2 ticks out of every 4.
                        if (tickCounter % 4 >= 2) {
                            graphics.drawImage(selectCursor, 1, 128 - selectCursor.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                case 2:
                    updateGame();
                    break;
                case 3:
                    // A dialog can open after the lives are gone. Going back to state 2 lets the
                    // game-over sequence in updateGame continue.
                    if (livesLeft <= 0) {
                        screenState = 2;
                        break;
                    }
                    if (menuOpen) {
                        drawMenu();
                        break;
                    }
                    // On stages 5 and 7, the first dialog frame frees the level's sheets and
                    // frames and loads the boss sheet, entry 6 or 7. The null checks make this
                    // happen once per level.
                    if (stage == 5 && boatSheet != null) {
                        tankSheet = null;
                        boatSheet = null;
                        planeSheet = null;
                        for (int i = 0; i < 3; i++) {
                            turretSmallFrames[i] = null;
                            bigTurretFrames[i] = null;
                        }
                        for (int i = 0; i < 2; i++) {
                            boatFrames[i] = null;
                        }
                        System.gc();
                        bossSheet = loadImageEntry("a.bin", 6);
                    } else if (stage == 7 && tankSheet != null) {
                        tankSheet = null;
                        boatSheet = null;
                        planeSheet = null;
                        System.gc();
                        bossSheet = loadImageEntry("a.bin", 7);
                    }
                    resetClip();
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.fillRect(38, 34, 86, 38);
                    drawClipped(screenGraphics, spriteSheet, 0, 0, 36, 36, 2, 34);
                    drawText(dialogText, 40, 38, false);
                    // A key closes the dialog only after 2 ticks, and earlier presses are thrown
                    // away. Without a key, the dialog closes after 48 ticks.
                    if (anyKeyDown) {
                        if (tickCounter - stateStartTick >= 2) {
                            screenState = 2;
                            screenDirty = true;
                        }
                        clearInput();
                        break;
                    }
                    if (tickCounter - stateStartTick > ticksPerSecond << 2) {
                        screenState = 2;
                        screenDirty = true;
                        inputEnabled = true;
                    }
                    break;
                case 4:
                    nextStage();
                    break;
                case 5:
                    // updatePlayer drives the fly-out until endRun switches to state 6, while
                    // updateResultScreen keeps the background and plane drawn.
                    updatePlayer();
                    updateResultScreen();
                    break;
                case 6:
                    updateResultScreen();
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.fillRect(0, 45, 128, 22);
                    screenGraphics.setColor(0, 0, 87);
                    screenGraphics.setFont(titleFont);
                    screenGraphics.drawString("\u4efb\u52a1\u5b8c\u6210", 64, 48, 17);
                    // After 10 ticks of the banner, the plane is parked at 99,5 for the stats
                    // screen, sound 5 plays, level assets are released and state 10 begins.
                    if (tickCounter - stateStartTick > 10) {
                        stateStartTick = tickCounter;
                        playerSprite.setVisible(true);
                        playerSprite.setPosition(99, 5);
                        if (soundOn) {
                            playSound(5);
                        }
                        screenState = 10;
                        stateStartTick = tickCounter;
                        releaseLevelAssets();
                    }
                    break;
                case 7:
                    drawScrollingBackground();
                    if (screenState != 7) {
                        playerSprites.updateAll();
                    }
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.fillRect(0, 45, 128, 22);
                    screenGraphics.setColor(0, 0, 87);
                    screenGraphics.setFont(titleFont);
                    screenGraphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 48, 17);
                    inputEnabled = true;
                    // With continues left, the next frame opens the continue prompt. Without them,
                    // a key after 2 ticks goes to checkScore.
                    if (continueCount <= 0) {
                        if (tickCounter - stateStartTick > 2 && anyKeyDown) {
                            checkScore();
                            clearInput();
                        }
                        break;
                    }
                    stateStartTick = tickCounter;
                    screenState = 24;
                    break;
                case 8:
                    drawScoreTable();
                    // keyPressed drops keys until drawScoreTable turns input on after 30 frames,
                    // so the 5-tick test matters only when input was already on.
                    if (tickCounter - stateStartTick < 5 || !anyKeyDown) {
                        break;
                    }
                    goToTitle(false);
                    clearInput();
                    break;
                case 9:
                    // The paint Graphics is kept in static fields and used by the static drawing
                    // helpers from here on, and DirectGraphics wraps the same object.
                    screenGraphics = graphics;
                    paintGraphics = graphics;
                    directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    // initFonts also loads the saved records and builds the player sprite, then
                    // sets state 100 for the intro.
                    initFonts();
                    break;
                case 10:
                    drawStats();
                    drawSoftKeys();
                    // The stats stay up until a key after 2 ticks, or for 48 ticks. The loading
                    // text is drawn now, and state 23 does the work on the next frame.
                    if (tickCounter - stateStartTick < 2
                            || !anyKeyDown && tickCounter - stateStartTick <= ticksPerSecond << 2) {
                        break;
                    }
                    drawText("\u8bfb\u5165\u4e2d...", 40, 114, false);
                    screenState = 23;
                    clearInput();
                    break;
                case 12:
                    if (tickCounter - stateStartTick >= 2) {
                        if (anyKeyDown) {
                            // Soft-left, which keyPressed sets for codes -7 and -5, skips the
                            // story: stats are reset, stage is set to -1, and skipStory makes
                            // nextStage load stage 0 and call beginGame directly. Any other key,
                            // or 48 ticks without one, turns the page.
                            if (keySoftLeft) {
                                resetStageState();
                                startStage((byte) -1);
                                skipStory = true;
                                nextStage();
                            } else {
                                onContinue();
                            }
                            clearInput();
                        } else if (tickCounter - stateStartTick > ticksPerSecond << 2) {
                            onContinue();
                        }
                    }
                    screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
                    break;
                case 13:
                    if (tickCounter - stateStartTick < 3 || !anyKeyDown) {
                        break;
                    }
                    showCredits();
                    clearInput();
                    break;
                case 14:
                    if (tickCounter - stateStartTick < 3 || !anyKeyDown) {
                        break;
                    }
                    showHelp();
                    clearInput();
                    break;
                case 15: {
                    // Stage intro timeline in ticks since the state began: until 10, only the
                    // background and plane; 10..12, a white line widens from the centre; 13..17,
                    // it grows into the 22-pixel band; 19..29, the stage name shows; 30..39, the
                    // band closes; at 40, play resumes. The background gains 4 extra ticks per
                    // frame while levelIntro is set.
                    inputEnabled = false;
                    if (levelIntro) {
                        addStageTicks(4);
                    }
                    drawScrollingBackground();
                    screenGraphics.drawImage(planeFrames[2], playerX, playerY, 20);
                    int time = tickCounter - stateStartTick;
                    if (time < 10) {
                        break;
                    }
                    if (time < 13) {
                        screenGraphics.setColor(255, 255, 255);
                        // At time 10 the line is 16 wide at x 56, at 11 it is 80 wide at x 24, and
                        // at 12 it is 144 wide from x -8, wider than the screen.
                        screenGraphics.fillRect(56 - (time - 10) * 32, 55, 16 + (time - 10) * 64, 2);
                        break;
                    }
                    if (time < 18) {
                        screenGraphics.setColor(255, 255, 255);
                        // The band grows 2 pixels each way per tick: time 13 gives y 53 and height
                        // 6, and time 17 gives y 45 and height 22, the size of the final banner.
                        screenGraphics.fillRect(0, 55 - (time - 13 + 1) * 2, 128, (time - 13 + 1) * 4 + 2);
                        break;
                    }
                    if (time < 19) {
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.fillRect(0, 45, 128, 22);
                        break;
                    }
                    if (time < 30) {
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.fillRect(0, 45, 128, 22);
                        screenGraphics.setColor(0, 0, 87);
                        screenGraphics.setFont(titleFont);
                        screenGraphics.drawString(new StringBuffer().append("\u573a\u666f  ").append(stageNames[stage]).toString(), 64, 45, 17);
                        break;
                    }
                    if (time < 40) {
                        // Each tick the clip loses one row at the top and one at the bottom: at
                        // time 35 the band keeps rows 50..61.
                        screenGraphics.setClip(0, 45 + (time - 30), 128, 22 - (time - 30) * 2);
                        screenGraphics.setColor(255, 255, 255);
                        screenGraphics.fillRect(0, 45, 128, 22);
                        screenGraphics.setClip(0, 45 + (time - 30) + 1, 128, 22 - (time - 30) * 2 - 2);
                        screenGraphics.setColor(0, 0, 87);
                        screenGraphics.setFont(titleFont);
                        screenGraphics.drawString(new StringBuffer().append("\u573a\u666f  ").append(stageNames[stage]).toString(), 64, 45, 17);
                        break;
                    }
                    inputEnabled = true;
                    screenState = 2;
                    screenDirty = true;
                    playerSprite.setVisible(true);
                    break;
                }
                case 20:
                    resetClip();
                    clearScreen();
                    // Shown after the first completion of the last stage. A key calls afterStage,
                    // which goes to victory state 21 because the last stage sets finalStageDone.
                    headerShown = true;
                    resetClip();
                    if (starFrame == null) {
                        starImage = loadImage("star_up.png");
                        starFrame = createBuffer(10, 8, 55296);
                        starFrame.getGraphics().drawImage(starImage, -30, 0, 20);
                    }
                    drawImageAt(starImage, 29, 4);
                    drawImageAt(starFrame, 48, 116);
                    drawImageAt(starFrame, 59, 116);
                    drawImageAt(starFrame, 70, 116);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.setFont(smallBoldFont);
                    screenGraphics.drawString("\u5e72\u7684\u4e0d\u9519, \u98de\u884c\u5458!", 64, 38, 17);
                    screenGraphics.drawString("\u4e00\u4e2a\u65b0\u7684\u6e38\u620f\u96be\u5ea6", 64, 52, 17);
                    screenGraphics.drawString("\u73b0\u5728\u53ef\u4ee5\u73a9\u4e86!", 64, 66, 17);
                    screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
                    if (tickCounter - stateStartTick < 2 || !anyKeyDown) {
                        break;
                    }
                    afterStage();
                    clearInput();
                    break;
                case 21:
                    if (storyImage == null && soundOn) {
                        playSound(5);
                    }
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("\u606d\u559c\u4f60!", 64, 40, 17);
                    screenGraphics.drawString("\u53d6\u5f97\u6700\u540e\u7684\u80dc\u5229!", 64, 60, 17);
                    drawSoftKeys();
                    if (tickCounter - stateStartTick < 5 || !anyKeyDown) {
                        break;
                    }
                    // Leaving the victory screen resets the title menu with the difficulty item
                    // showing the other mode, sets difficulty to 1, and sends the score through
                    // checkScore. titleMusic and soundPending make the title play its tune on the
                    // next visit.
                    storyImage = null;
                    setMenu(0);
                    menuSelection = 7;
                    menuItems[0][7] = 13;
                    difficulty = 1;
                    releaseLevelAssets();
                    storyImage = null;
                    finalStageDone = false;
                    System.gc();
                    stateStartTick = tickCounter;
                    tableTick = 0;
                    titleMusic = true;
                    soundPending = true;
                    checkScore();
                    clearInput();
                    break;
                case 22:
                    clearScreen();
                    screenGraphics.setFont(boldFont);
                    screenGraphics.setColor(100, 100, 100);
                    // The letter wheel draws letters up to 13 places either side of currentLetter,
                    // fainter farther out, and wraps inside A..Z by adding or subtracting 26. With
                    // currentLetter 'B', offset -2 gives code 64, below 'A', so 90, which is 'Z',
                    // is drawn.
                    screenGraphics.drawChar(currentLetter + 13 > 90 ? (char) (currentLetter + 13 - 26) : (char) (currentLetter + 13), 64, 66, 17);
                    screenGraphics.drawChar(currentLetter - 12 < 65 ? (char) (currentLetter - 12 + 26) : (char) (currentLetter - 12), 50, 66, 20);
                    screenGraphics.drawChar(currentLetter + 12 > 90 ? (char) (currentLetter + 12 - 26) : (char) (currentLetter + 12), 70, 66, 20);
                    screenGraphics.setColor(110, 110, 110);
                    screenGraphics.drawChar(currentLetter - 11 < 65 ? (char) (currentLetter - 11 + 26) : (char) (currentLetter - 11), 41, 65, 20);
                    screenGraphics.drawChar(currentLetter + 11 > 90 ? (char) (currentLetter + 11 - 26) : (char) (currentLetter + 11), 79, 65, 20);
                    screenGraphics.drawChar(currentLetter - 10 < 65 ? (char) (currentLetter - 10 + 26) : (char) (currentLetter - 10), 32, 65, 20);
                    screenGraphics.drawChar(currentLetter + 10 > 90 ? (char) (currentLetter + 10 - 26) : (char) (currentLetter + 10), 88, 65, 20);
                    screenGraphics.setColor(120, 120, 120);
                    screenGraphics.drawChar(currentLetter - 9 < 65 ? (char) (currentLetter - 9 + 26) : (char) (currentLetter - 9), 23, 64, 20);
                    screenGraphics.drawChar(currentLetter + 9 > 90 ? (char) (currentLetter + 9 - 26) : (char) (currentLetter + 9), 97, 64, 20);
                    screenGraphics.drawChar(currentLetter - 8 < 65 ? (char) (currentLetter - 8 + 26) : (char) (currentLetter - 8), 14, 63, 20);
                    screenGraphics.drawChar(currentLetter + 8 > 90 ? (char) (currentLetter + 8 - 26) : (char) (currentLetter + 8), 106, 63, 20);
                    screenGraphics.setColor(130, 130, 130);
                    screenGraphics.drawChar(currentLetter - 7 < 65 ? (char) (currentLetter - 7 + 26) : (char) (currentLetter - 7), 4, 60, 20);
                    screenGraphics.drawChar(currentLetter + 7 > 90 ? (char) (currentLetter + 7 - 26) : (char) (currentLetter + 7), 116, 60, 20);
                    screenGraphics.setColor(140, 140, 140);
                    screenGraphics.drawChar(currentLetter - 7 < 65 ? (char) (currentLetter - 7 + 26) : (char) (currentLetter - 7), 4, 61, 20);
                    screenGraphics.drawChar(currentLetter + 7 > 90 ? (char) (currentLetter + 7 - 26) : (char) (currentLetter + 7), 116, 61, 20);
                    screenGraphics.setFont(boldFont);
                    screenGraphics.setColor(160, 160, 160);
                    screenGraphics.drawChar(currentLetter - 6 < 65 ? (char) (currentLetter - 6 + 26) : (char) (currentLetter - 6), 1, 53, 20);
                    screenGraphics.drawChar(currentLetter + 6 > 90 ? (char) (currentLetter + 6 - 26) : (char) (currentLetter + 6), 117, 53, 20);
                    screenGraphics.setColor(170, 170, 170);
                    screenGraphics.drawChar(currentLetter - 5 < 65 ? (char) (currentLetter - 5 + 26) : (char) (currentLetter - 5), 6, 47, 20);
                    screenGraphics.drawChar(currentLetter + 5 > 90 ? (char) (currentLetter + 5 - 26) : (char) (currentLetter + 5), 112, 47, 20);
                    screenGraphics.setColor(180, 180, 180);
                    screenGraphics.drawChar(currentLetter - 4 < 65 ? (char) (currentLetter - 4 + 26) : (char) (currentLetter - 4), 14, 44, 20);
                    screenGraphics.drawChar(currentLetter + 4 > 90 ? (char) (currentLetter + 4 - 26) : (char) (currentLetter + 4), 104, 44, 20);
                    screenGraphics.setColor(190, 190, 190);
                    screenGraphics.drawChar(currentLetter - 3 < 65 ? (char) (currentLetter - 3 + 26) : (char) (currentLetter - 3), 24, 43, 20);
                    screenGraphics.drawChar(currentLetter + 3 > 90 ? (char) (currentLetter + 3 - 26) : (char) (currentLetter + 3), 94, 43, 20);
                    screenGraphics.setColor(210, 210, 210);
                    screenGraphics.drawChar(currentLetter - 2 < 65 ? (char) (currentLetter - 2 + 26) : (char) (currentLetter - 2), 34, 42, 20);
                    screenGraphics.drawChar(currentLetter + 2 > 90 ? (char) (currentLetter + 2 - 26) : (char) (currentLetter + 2), 84, 42, 20);
                    screenGraphics.setColor(230, 230, 230);
                    screenGraphics.drawChar(currentLetter - 1 < 65 ? (char) (currentLetter - 1 + 26) : (char) (currentLetter - 1), 46, 41, 20);
                    screenGraphics.drawChar(currentLetter + 1 > 90 ? (char) (currentLetter + 1 - 26) : (char) (currentLetter + 1), 72, 41, 20);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.drawChar(currentLetter, 64, 39, 17);
                    screenGraphics.drawChar(currentLetter, 64, 40, 17);
                    // The three name slots. The slot being edited shows currentLetter in red on
                    // even ticks.
                    for (int i = 0; i < nameLetters.length; i++) {
                        if (i != letterIndex) {
                            screenGraphics.setColor(240, 240, 240);
                            screenGraphics.drawChar(nameLetters[i], 28 + i * 30, 84, 20);
                        } else {
                            screenGraphics.setColor(216, 0, 0);
                            if (tickCounter % 2 == 0) {
                                screenGraphics.drawChar(currentLetter, 28 + i * 30, 84, 20);
                            }
                        }
                    }
                    screenGraphics.setFont(smallBoldFont);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.drawString("\u8bf7\u8f93\u5165\u60a8\u7684\u540d\u5b57", 64, 10, 17);
                    screenGraphics.drawString("\u8bf7\u8f93\u5165\u60a8\u7684\u540d\u5b57", 64, 11, 17);
                    drawText("<<", 2, 110, false);
                    drawText("     >>", 97, 110, false);
                    screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
                    drawSoftKeys();
                    // Left and right turn the wheel one letter per press and wrap. Fire or
                    // soft-right stores the letter and moves to the next slot. Soft-left steps
                    // back one slot and stops at the first.
                    if (keyRight) {
                        currentLetter++;
                        if (currentLetter > 'Z') {
                            currentLetter = 'A';
                        }
                        clearInput();
                        break;
                    }
                    if (keyLeft) {
                        currentLetter--;
                        if (currentLetter < 'A') {
                            currentLetter = 'Z';
                        }
                        clearInput();
                        break;
                    }
                    if (!keyFire && !keySoftRight) {
                        if (keySoftLeft) {
                            letterIndex--;
                            if (letterIndex < 0) {
                                letterIndex = 0;
                            }
                            clearInput();
                        }
                        break;
                    }
                    nameLetters[letterIndex] = currentLetter;
                    letterIndex++;
                    if (soundOn) {
                        playSound(0);
                    }
                    // After the third letter, the slot index returns to 0 and insertScore writes
                    // the entry and opens the table.
                    if (letterIndex > 2) {
                        letterIndex = 0;
                        insertScore();
                    }
                    clearInput();
                    break;
                case 23:
                    drawText("\u8bfb\u5165\u4e2d...", 40, 114, false);
                    // Before the last stage, afterStage sends play to state 4 and the next stage.
                    // The first time the last stage is cleared, state 20 announces the new
                    // difficulty and gameCompleted is set; later clears go on to afterStage.
                    if (stage < stageCount - 1) {
                        afterStage();
                        break;
                    }
                    if (gameCompleted) {
                        afterStage();
                        break;
                    }
                    stateStartTick = tickCounter;
                    screenState = 20;
                    headerShown = false;
                    gameCompleted = true;
                    break;
                case 24:
                    // The prompt screen is blank for 5 ticks and shows the title alone for ticks
                    // 5..7. After that it counts down 9 - (elapsed - 8) / 12: at elapsed 20 it
                    // shows 8, and at elapsed 128 it reaches -1 and leaveGame runs.
                    if (tickCounter - stateStartTick >= 5) {
                        if (tickCounter - stateStartTick < 8) {
                            screenGraphics.setColor(0, 0, 87);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.setColor(240, 240, 240);
                            screenGraphics.setFont(titleFont);
                            screenGraphics.drawString("\u7ee7   \u7eed ?", 64, 26, 17);
                        } else {
                            screenGraphics.setColor(0, 0, 87);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.setColor(240, 240, 240);
                            screenGraphics.setFont(titleFont);
                            screenGraphics.drawString("\u7ee7   \u7eed ?", 64, 26, 17);
                            long secondsLeft = 9 - (tickCounter - stateStartTick - 8) / ticksPerSecond;
                            if (secondsLeft < 0L) {
                                leaveGame();
                                break;
                            }
                            String seconds = Long.toString(secondsLeft);
                            screenGraphics.setColor(240, 100, 100);
                            screenGraphics.drawString(seconds, 64, 50, 17);
                            screenGraphics.setColor(0, 0, 183);
                            drawText(new StringBuffer().append("\u63a5\u5173\u6b21\u6570 ").append(continueCount).toString(), 35, 104, false);
                            drawText("  \u662f", 2, 112, false);
                            drawText("  \u5426", 100, 112, false);
                            screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
                            drawSoftKeys();
                        }
                    }
                    // Keys count only after a full second, 12 ticks. Soft-left gives up and
                    // soft-right continues.
                    if (tickCounter - stateStartTick < ticksPerSecond) {
                        break;
                    }
                    if (keySoftLeft) {
                        leaveGame();
                        clearInput();
                        break;
                    }
                    if (keySoftRight) {
                        clearScreen();
                        drawText("\u8bfb\u5165\u4e2d...", 40, 114, false);
                        screenState = 25;
                        clearInput();
                    }
                    break;
                case 25:
                    clearScreen();
                    drawText("\u8bfb\u5165\u4e2d...", 40, 114, false);
                    // Continuing resets the counters, uses one continue, restores lives and score,
                    // and reloads the current stage through restartLevel, which ends in beginGame.
                    frameCounter = 0;
                    stageTick = 0;
                    continueCount--;
                    resetStageState();
                    restartLevel();
                    break;
                case 26:
                    // The intro logo images are dropped between the intro and the title.
                    bboxImage = null;
                    publisherLogo = null;
                    sloganImage = null;
                    running = true;
                    screenState = 0;
                    break;
                case 100:
                    // introStep goes up on every paint, so each drawIntro step lasts one frame.
                    drawIntro(introStep++);
                    break;
                default:
                    break;
            }
        }
        paintPending = false;
    }

    /**
     * While hidden, paint draws nothing. Clearing the direction flags stops the plane from
     * carrying on once the app returns.
     */
    public void hideNotify() {
        hidden = true;
        keyDown = false;
        keyUp = false;
        keyRight = false;
        keyLeft = false;
    }

    /**
     * Coming back during play or a dialog opens the pause menu. When the pause menu is the active
     * one, its second item is selected.
     */
    public void showNotify() {
        hidden = false;
        if (screenState == 2 || screenState == 3) {
            if (menuId == 1) {
                menuSelection = 1;
            }
            menuOpen = true;
            menuRedraw = true;
            clearInput();
        }
        inputEnabled = true;
    }

    /**
     * Shifts the history left by one through keyShift and puts the newest code last: [a, b, ...,
     * h] plus k becomes [b, ..., h, k].
     */
    static void pushKey(int keyCode) {
        System.arraycopy(keyHistory, 1, keyShift, 0, cheatLen - 1);
        System.arraycopy(keyShift, 0, keyHistory, 0, cheatLen - 1);
        keyHistory[cheatLen - 1] = keyCode;
    }

    /**
     * Returns true only when all eight positions of the history match cheatCode in order.
     */
    static boolean cheatMatched() {
        for (int i = 0; i < cheatLen; i++) {
            if (keyHistory[i] != cheatCode[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sets flags, and the next paint acts on them. Left and right also start the banking
     * animation at once. Key codes go into the cheat history only on the title screen.
     */
    protected void keyPressed(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        anyKeyDown = true;
        if (screenState == 0) {
            pushKey(keyCode);
        }
        switch (keyCode) {
            case -7:
            case -5:
                keySoftLeft = true;
                break;
            case -6:
                keySoftRight = true;
                break;
            case -4:
            case KEY_NUM6:
                keyRight = true;
                setMoveRight();
                break;
            case -3:
            case KEY_NUM4:
                keyLeft = true;
                setMoveLeft();
                break;
            case -2:
            case KEY_NUM7:
            case KEY_NUM8:
                keyDown = true;
                return;
            case -1:
            case KEY_NUM1:
            case KEY_NUM2:
                keyUp = true;
                return;
            case KEY_POUND:
                keyHash = true;
                break;
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM5:
                keyFire = true;
                break;
            case KEY_NUM3:
                keyThree = true;
                break;
            case KEY_NUM9:
                keyNine = true;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key clears every flag and levels the plane, so with two keys held, releasing
     * one stops both.
     */
    protected void keyReleased(int keyCode) {
        keySoftLeft = false;
        keySoftRight = false;
        keyNine = false;
        keyThree = false;
        keyDown = false;
        keyUp = false;
        keyRight = false;
        keyLeft = false;
        keyHash = false;
        keyFire = false;
        anyKeyDown = false;
        centerPlane();
    }

    /**
     * Runs once from state 9. The records load before setupGame, and state 100 then starts the
     * intro logos.
     */
    public void initFonts() {
        loadRecords();
        setupGame();
        plainFont = Font.getFont(0, 0, 0);
        boldFont = Font.getFont(0, 1, 0);
        smallFont = Font.getFont(0, 0, 8);
        smallBoldFont = Font.getFont(0, 1, 8);
        titleFont = Font.getFont(0, 1, 16);
        screenState = 100;
    }

    static void setRunning(boolean value) {
        running = value;
    }

    /**
     * Resets the title menu, frees level assets and passes through state 26 to the title. The tune
     * plays only when playMusic is true.
     */
    static void goToTitle(boolean playMusic) {
        setMenu(0);
        releaseLevelAssets();
        storyImage = null;
        finalStageDone = false;
        System.gc();
        stateStartTick = tickCounter;
        tableTick = 0;
        soundPending = true;
        titleMusic = playMusic;
        soundPending = true;
        screenState = 26;
    }

    /**
     * The game loop: one repaint per pass, then a yielding wait until 80 ms have passed since the
     * pass began. tickCounter counts passes and is the clock for the screen timeouts, and a pass
     * that runs longer than 80 ms is not made up. When running turns false, the app is destroyed.
     */
    public void run() {
        tickCounter = 0;
        while (running) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() - frameStart < frameDelayMs) {
                Thread.yield();
            }
            tickCounter++;
        }
        midlet.destroyApp(true);
    }

    /**
     * On the last stage it clears the checkpoint, saves, and marks finalStageDone, which sends
     * this and later calls to the victory screen instead of the next stage.
     */
    public static void afterStage() {
        stateStartTick = tickCounter;
        textCursor = 0;
        if (stage == stageCount - 1) {
            checkpointStage = 0;
            saveRecords(false);
            finalStageDone = true;
        }
        if (finalStageDone) {
            screenState = 21;
        } else {
            screenState = 4;
        }
    }

    /**
     * Called on a story key or timeout. Page 0 moves to page 1. Page 1 raises storyPage to 2 and
     * calls startStage(-1), so state 4 loads stage 0 and nextStage shows page 2. Page 2 starts
     * play. With skipStory set, the page returns to 0 and the stage starts the same way.
     */
    public static void onContinue() {
        if (storyPage == 2) {
            beginGame();
        } else if (storyPage != 1 && !skipStory) {
            if (storyPage <= 1) {
                storyPage++;
                showStoryText();
            }
        } else {
            System.gc();
            if (skipStory) {
                storyPage = 0;
            } else {
                storyPage++;
            }
            resetStageState();
            startStage((byte) -1);
        }
    }

    /**
     * Keeps the background and plane moving on the fly-out and result screens, without enemies or
     * shots.
     */
    public static void updateResultScreen() {
        drawScrollingBackground();
        if (screenState != 7) {
            playerSprites.updateAll();
        }
        if (levelIntro) {
            addStageTicks(1);
        }
    }

    public static void clearScreen() {
        resetClip();
        screenGraphics.setColor(0, 0, 87);
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Accuracy is hits * 100 / totalEnemies in integer division, so 30 hits out of 40 enemies
     * gives 75. drawText right-aligns the values at x 120.
     */
    public void drawStats() {
        clearScreen();
        playerSprites.updateAll();
        resetClip();
        int valueX = 120;
        drawText("\u51fb\u843d", 7, 46, false);
        drawText(new StringBuffer().append("").append(hits).toString(), valueX, 46, true);
        drawText("\u547d\u4e2d\u7387", 7, 60, false);
        int accuracy = hits * 100 / totalEnemies;
        drawText(new StringBuffer().append("").append(accuracy).append("\uff05 ").toString(), valueX, 60, true);
        drawText("\u52cb\u7ae0", 7, 74, false);
        drawText(new StringBuffer().append("").append(medals).toString(), valueX, 74, true);
        drawText("\u603b\u5206", 7, 88, false);
        drawText(new StringBuffer().append("").append(score).toString(), valueX, 88, true);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawLine(6, 39, 121, 39);
        screenGraphics.drawLine(6, 40, 121, 40);
        screenGraphics.drawLine(6, 103, 121, 103);
        screenGraphics.drawLine(6, 104, 121, 104);
        screenGraphics.setFont(boldFont);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawString("\u4efb\u52a1\u62a5\u544a", 6, 9, 20);
        screenGraphics.drawString("\u4efb\u52a1\u62a5\u544a", 6, 10, 20);
    }

    /**
     * State 4 runs nextStage, which increments stage first, so the argument is one below the stage
     * to play, and -1 plays stage 0.
     */
    public static void startStage(byte stageIndex) {
        menuDirty = false;
        stage = stageIndex;
        screenState = 4;
        if (stageIndex != -1) {
            introTicks = 24;
        }
        startTick = 0;
    }

    /**
     * Writes one 31-byte record: bytes 0..24 hold the score table, followed by one byte each for
     * sound, auto fire, checkpoint stage, difficulty, hints and completion. Record 1 is replaced
     * if the store has records, otherwise a record is added. Errors are ignored.
     */
    static void saveRecords(boolean reset) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            byte[] data = new byte[31];
            if (soundOn) {
                data[25] = 1;
            } else {
                data[25] = 0;
            }
            if (autoFire) {
                data[26] = 1;
            } else {
                data[26] = 0;
            }
            data[27] = checkpointStage;
            savedDifficulty = data[28] = difficulty;
            if (hintsOn) {
                data[29] = 1;
            } else {
                data[29] = 0;
            }
            if (gameCompleted) {
                data[30] = 1;
            } else {
                data[30] = 0;
            }
            for (int i = 0; i < 25; i++) {
                data[i] = saveBuffer[i];
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads back the layout saveRecords writes. If the store does not exist, opening it without
     * creating throws and the catch sets the defaults; an empty store gets the same defaults.
     */
    void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            byte[] data = new byte[31];
            if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                for (int i = 0; i < 25; i++) {
                    saveBackup[i] = saveBuffer[i] = data[i];
                }
                if (data[25] == 0) {
                    soundOn = false;
                } else {
                    soundOn = true;
                }
                if (data[26] == 0) {
                    autoFire = false;
                } else {
                    autoFire = true;
                }
                checkpointStage = data[27];
                savedDifficulty = difficulty = data[28];
                if (data[29] == 0) {
                    hintsOn = false;
                } else {
                    hintsOn = true;
                }
                if (data[30] == 0) {
                    gameCompleted = false;
                } else {
                    gameCompleted = true;
                }
            } else {
                soundOn = true;
                autoFire = false;
                checkpointStage = 0;
                difficulty = 0;
                savedDifficulty = 0;
                hintsOn = false;
                gameCompleted = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            soundOn = true;
            autoFire = false;
            checkpointStage = 0;
            difficulty = 0;
            savedDifficulty = 0;
            hintsOn = false;
            gameCompleted = false;
        }
    }

    /**
     * A score of 1500 beats a fifth entry of 100 and opens name entry. Otherwise the settings are
     * saved and the table shown. offscreen is cleared because drawScoreTable rebuilds its image in
     * that field.
     */
    static void checkScore() {
        // compare with the lowest (fifth) entry of the high score table
        if (score > ((saveBuffer[23] & 255) + (saveBuffer[24] & 255) * 256)) {
            currentLetter = 'A';
            nameLetters[0] = 'A';
            nameLetters[1] = 'A';
            nameLetters[2] = 'A';
            screenState = 22;
        } else {
            offscreen = null;
            offscreenGraphics = null;
            saveRecords(false);
            inputEnabled = false;
            screenState = 8;
        }
    }

    /**
     * Finds the first entry with a lower score, moves that entry and those below it down one
     * place, dropping the fifth, and writes the name and score there. With scores 500, 400, 300,
     * 200, 100 and a new 350, it lands at position 2 and 100 falls off. Only the low 16 bits are
     * stored, so 70000 would be saved as 4464.
     */
    static void insertScore() {
        int position;
        for (position = 0; position < 5; position++) {
            // Les scores sont sur 16 bits, "short" produit les scores négatifs
            int lowByte = saveBuffer[position * 5 + 3];
            if (lowByte < 0) {
                lowByte += 256;
            }
            int highByte = saveBuffer[position * 5 + 4];
            if (highByte < 0) {
                highByte += 256;
            }
            if (score > highByte * 256 + lowByte) {
                break;
            }
        }
        if (position < 5) {
            for (int i = 4; i > position; i--) {
                saveBuffer[i * 5] = saveBuffer[(i - 1) * 5];
                saveBuffer[i * 5 + 1] = saveBuffer[(i - 1) * 5 + 1];
                saveBuffer[i * 5 + 2] = saveBuffer[(i - 1) * 5 + 2];
                saveBuffer[i * 5 + 3] = saveBuffer[(i - 1) * 5 + 3];
                saveBuffer[i * 5 + 4] = saveBuffer[(i - 1) * 5 + 4];
            }
            saveBuffer[position * 5] = (byte) nameLetters[0];
            saveBuffer[position * 5 + 1] = (byte) nameLetters[1];
            saveBuffer[position * 5 + 2] = (byte) nameLetters[2];
            saveBuffer[position * 5 + 3] = (byte) (score % 256 & 0xff);
            saveBuffer[position * 5 + 4] = (byte) (score / 256 & 0xff);
        }
        menuDirty = false;
        tableTick = 0;
        offscreen = null;
        offscreenGraphics = null;
        saveRecords(true);
        inputEnabled = false;
        screenState = 8;
    }

    /**
     * Draws the table once into a 128x88 image. Each frame then slides the title in for 13 frames,
     * and afterwards reveals the image through a clip that grows 3 rows a frame, reaching 90 rows
     * at frame 40.
     */
    public static void drawScoreTable() {
        tableTick++;
        if (tableTick > 40) {
            tableTick = 40;
        }
        if (tableTick > 30) {
            inputEnabled = true;
        }
        if (offscreen == null) {
            offscreen = Image.createImage(128, 88);
            offscreenGraphics = offscreen.getGraphics();
            offscreenGraphics.setColor(0, 0, 87);
            offscreenGraphics.fillRect(0, 0, 128, 88);
            for (int i = 0; i < 5; i++) {
                int lowByte = saveBuffer[i * 5 + 3];
                if (lowByte < 0) {
                    lowByte += 256;
                }
                int highByte = saveBuffer[i * 5 + 4];
                if (highByte < 0) {
                    highByte += 256;
                }
                int scoreValue = highByte * 256 + lowByte;
                offscreenGraphics.setColor(255, 255, 255);
                offscreenGraphics.setFont(smallFont);
                offscreenGraphics.drawString(new StringBuffer().append(" ").append((char) saveBuffer[i * 5]).append((char) saveBuffer[i * 5 + 1])
                        .append((char) saveBuffer[i * 5 + 2]).toString(), 30, i * 15, 20);
                // Scores below 1000 move right 7 pixels per missing digit, so 42 moves 14 pixels.
                int digitOffset = 7;
                offscreenGraphics.drawString("--  ", 60, i * 15, 20);
                int x = 60 + smallFont.stringWidth("--  ");
                if (scoreValue <= 999) {
                    if (scoreValue > 99) {
                        x += digitOffset;
                    } else if (scoreValue > 9) {
                        x += 2 * digitOffset;
                    } else {
                        x += 3 * digitOffset;
                    }
                }
                offscreenGraphics.drawString(Integer.toString(scoreValue), x, i * 15, 20);
                drawClipped(offscreenGraphics, spriteSheet, 66, 25, 12, 9, 16, i * 15);
            }
        }
        if (tableTick < 14) {
            clearScreen();
            resetClip();
            screenGraphics.setFont(titleFont);
            screenGraphics.setColor(200, 200, 255);
            screenGraphics.drawString("\u6392\u884c\u699c", 64, -16 + tableTick * 2, 17);
            screenGraphics.drawString("\u6392\u884c\u699c", 64, -17 + tableTick * 2, 17);
        } else {
            screenGraphics.setClip(0, 40, 128, (tableTick - 10) * 3);
            screenGraphics.drawImage(offscreen, 0, 40, 20);
            screenGraphics.drawImage(softkeyIcon, 120, 123, 20);
        }
    }

    public static void drawText(String text, int x, int y, boolean rightAlign) {
        int lineHeight = 14;
        screenGraphics.setColor(255, 255, 255);
        if (screenState == 3) {
            screenGraphics.setColor(0, 0, 87);
            lineHeight = 14;
        }
        screenGraphics.setFont(smallFont);
        byte[] bytes = text.getBytes();
        if (rightAlign) {
            x -= bytes.length * 6;
        }
        int startX = x;
        int lines = 0;
        int lineStart = 0;
        int i;
        for (i = textCursor; i < bytes.length; i++) {
            if (bytes[i] == 10) {
                if (i > lineStart) {
                    screenGraphics.drawSubstring(text, lineStart, i - lineStart, x, y, 20);
                }
                y += lineHeight;
                x = startX;
                lines++;
                lineStart = i + 1;
                if (screenState == 11 && lines == 2) {
                    i++;
                    break;
                }
            }
        }
        if (i > lineStart) {
            screenGraphics.drawSubstring(text, lineStart, i - lineStart, x, y, 20);
        }
        if (screenState == 11) {
            textCursor = i;
        }
    }

    /**
     * Stops as soon as screenState is no longer 2, so when an update opens another screen, the
     * rest of the pool waits for the next play frame.
     */
    public static void updateUpdatables() {
        for (int i = 0; i < updatables.length; i++) {
            if (updatables[i] != null) {
                updatables[i].update();
            }
            if (screenState != 2) {
                return;
            }
        }
    }

    /**
     * Returns the first empty slot, or -1 when all 32 are taken.
     */
    public static int findFreeUpdatable() {
        for (int i = 0; i < updatables.length; i++) {
            if (updatables[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot index is passed to activate, so the object knows its position in the pool.
     */
    public static void addUpdatable(Updatable updatable) {
        int slot = findFreeUpdatable();
        if (slot == -1) {
            return;
        }
        updatables[slot] = updatable;
        updatable.activate(slot);
    }

    /**
     * Accepts menus 0..2 and selects the first item. It brings the toggle labels of both menus in
     * line with soundOn, autoFire and difficulty, and offers the difficulty item on the title only
     * after completion.
     */
    public static void setMenu(int whichMenu) {
        if (whichMenu >= 0 && whichMenu <= 2) {
            menuRedraw = true;
            menuId = (byte) whichMenu;
            menuSelection = 0;
            menuDirty = true;
            if (soundOn) {
                menuItems[0][1] = 3;
                menuItems[1][2] = 3;
            } else {
                menuItems[0][1] = 2;
                menuItems[1][2] = 2;
            }
            if (autoFire) {
                menuItems[0][2] = 5;
                menuItems[1][3] = 5;
            } else {
                menuItems[0][2] = 4;
                menuItems[1][3] = 4;
            }
            if (whichMenu == 0) {
                if (!gameCompleted) {
                    menuCounts[0] = 7;
                } else {
                    menuCounts[0] = 8;
                }
            }
            if (difficulty == 0) {
                menuItems[0][7] = 12;
            } else {
                menuItems[0][7] = 13;
            }
        }
    }

    /**
     * The pause menu draws the scrolling background tinted by paletteBuffer: 16 rows of two 64x8
     * blocks cover the screen. Items sit 17 pixels apart from y 28, and the selected item blinks
     * red. The title menu shows only the selected label between arrows, drawn twice one pixel
     * apart.
     */
    public void drawMenu() {
        resetClip();
        byte selection = menuSelection;
        screenGraphics.setFont(smallBoldFont);
        if (menuId != 0) {
            drawScrollingBackground();
            for (int i = 0; i < 16; i++) {
                directGraphics.drawPixels(paletteBuffer, true, 0, 64, 0, i << 3, 64, 8, 0, 4444);
                directGraphics.drawPixels(paletteBuffer, true, 0, 64, 64, i << 3, 64, 8, 0, 4444);
            }
            for (int i = 0; i < menuItems[menuId].length; i++) {
                if (i != menuSelection) {
                    screenGraphics.setColor(0, 0, 87);
                    screenGraphics.drawString(menuLabels[menuItems[menuId][i]], 64, 28 + i * 17, 17);
                } else {
                    screenGraphics.setColor(216, 0, 0);
                    if (tickCounter % 2 == 0) {
                        screenGraphics.drawString(menuLabels[menuItems[menuId][i]], 64, 28 + i * 17, 17);
                    }
                }
            }
            screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
            return;
        }
        screenGraphics.setColor(0, 0, 87);
        screenGraphics.drawString(new StringBuffer().append("< ").append(menuLabels[menuItems[menuId][selection]]).append(" >").toString(), 64, 103, 17);
        screenGraphics.setColor(0, 0, 87);
        screenGraphics.drawString(new StringBuffer().append("< ").append(menuLabels[menuItems[menuId][selection]]).append(" >").toString(), 65, 103, 17);
    }

    /**
     * Acts on the label index of the selected item. The toggles keep the menu open and redraw it;
     * the other items close it. Item 1 resumes from the checkpoint, and item 8 starts a new game
     * with 3 continues.
     */
    public static void activateMenuItem() {
        boolean keep = false;
        menuRedraw = false;
        switch (menuItems[menuId][menuSelection]) {
            case 1: {
                titleImage = null;
                selectCursor = null;
                byte savedStage = checkpointStage;
                difficulty = savedDifficulty;
                // A checkpoint of 0 means no saved progress, so the game starts with the story.
                // Otherwise startStage(checkpoint - 1) lets the increment in nextStage land on the
                // saved stage.
                if (savedStage != 0) {
                    System.gc();
                    resetStageState();
                    startStage((byte) (savedStage - 1));
                    break;
                }
                showStoryText();
                break;
            }
            case 2:
                soundOn = true;
                menuItems[0][1] = 3;
                menuItems[1][2] = 3;
                keep = true;
                break;
            case 3:
                soundOn = false;
                menuItems[0][1] = 2;
                menuItems[1][2] = 2;
                keep = true;
                break;
            case 4:
                autoFire = true;
                menuItems[0][2] = 5;
                menuItems[1][3] = 5;
                keep = true;
                break;
            case 5:
                autoFire = false;
                menuItems[0][2] = 4;
                menuItems[1][3] = 4;
                keep = true;
                break;
            case 6:
                menuDirty = false;
                tableTick = 0;
                inputEnabled = false;
                screenState = 8;
                break;
            case 7:
                running = false;
                break;
            case 8:
                titleImage = null;
                selectCursor = null;
                hintsOn = true;
                continueCount = 3;
                showStoryText();
                break;
            case 9:
                goToTitle(true);
                break;
            case 10:
                stateStartTick = tickCounter;
                showCredits();
                break;
            case 11:
                stateStartTick = tickCounter;
                showHelp();
                break;
            case 12:
                menuItems[0][7] = 13;
                difficulty = 1;
                keep = true;
                break;
            case 13:
                menuItems[0][7] = 12;
                difficulty = 0;
                keep = true;
                break;
            default:
                break;
        }
        if (!keep) {
            menuOpen = false;
        } else {
            menuRedraw = true;
        }
        clearInput();
    }

    /**
     * Usually the 128-row offscreen is drawn twice, at scroll - 128 and at scroll, so it wraps:
     * stageTick 200 gives scroll 72 and copies at -56 and 72. Stage 5 tiles a 64-row image three
     * times. Stage 7 streams new rows from tick 1280 on.
     */
    public static void drawScrollingBackground() {
        int scroll = stageTick % 128;
        screenGraphics.setClip(0, 0, 128, 136);
        if (stage != 5) {
            if (stage == 7 && stageTick >= 1280) {
                // Every 8 ticks, a row of 16 tiles from scrollData is drawn into the offscreen at
                // scrollY, moving up, with rows taken from the bottom of the 16x16 map: tick 1280
                // reads from index 240 and tick 1400 from index 0. At tick 1408 the stream stops:
                // levelIntro is cleared and stageTick is stepped back, so the picture holds still.
                int shift = stageTick % 8;
                if (shift == 0) {
                    scrollY -= 8;
                    int index = 256 - 16 * ((stageTick - 1280) / 8 + 1);
                    if (stageTick < 1408) {
                        for (int i = 0; i < 16; i++) {
                            byte tile = (byte) (scrollData[index] & 0x7f);
                            int srcY = tile / 3;
                            int srcX = tile % 3;
                            drawClipped(offscreenGraphics, tileMap, srcX * 8, srcY * 8, 8, 8, i * 8, scrollY);
                            index++;
                        }
                    } else {
                        levelIntro = false;
                        stageTick--;
                        shift = stageTick % 8;
                        scrollY += 8;
                    }
                }
                // The offscreen works as a ring. The rows from scrollY to 136 go on top, moved up
                // by 8 - shift pixels for smooth motion, and the rows above scrollY follow
                // directly below them.
                drawClipped(screenGraphics, offscreen, 0, scrollY, 128, 136 - scrollY, 0, shift - 8);
                drawClipped(screenGraphics, offscreen, 0, 0, 128, scrollY, 0, shift + 128 - scrollY);
                if (scrollY <= 0) {
                    scrollY = 136;
                }
                return;
            }
            screenGraphics.drawImage(offscreen, 0, scroll - 128, 20);
            screenGraphics.drawImage(offscreen, 0, scroll, 20);
        } else if (scroll < 64) {
            drawClipped(screenGraphics, offscreen, 0, 64 - scroll, 128, scroll, 0, 0);
            drawClipped(screenGraphics, offscreen, 0, 0, 128, 64, 0, scroll);
            drawClipped(screenGraphics, offscreen, 0, 0, 128, 64 - scroll, 0, 64 + scroll);
        } else {
            drawClipped(screenGraphics, offscreen, 0, 128 - scroll, 128, scroll - 64, 0, 0);
            drawClipped(screenGraphics, offscreen, 0, 0, 128, 64, 0, scroll - 64);
            drawClipped(screenGraphics, offscreen, 0, 0, 128, 128 - scroll, 0, scroll);
        }
    }

    public static void drawFullImage(Image image) {
        drawClipped(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0);
    }

    public static void drawImageAt(Image image, int x, int y) {
        drawClipped(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    public static void setFullClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
    }

    public static void resetClip() {
        setFullClip(screenGraphics);
    }

    /**
     * Copies a width x height area at (srcX, srcY) of the image to (x, y) by clipping to the
     * destination and drawing the whole image shifted by (x - srcX, y - srcY). Overflow at the
     * left or top shrinks the clip: x -5 with width 26 clips to x 0..20. The clip goes back to the
     * full screen afterwards.
     */
    public static void drawClipped(
            Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        int clipX = x;
        int clipY = y;
        int clipW = width;
        int clipH = height;
        if (x < 0) {
            clipX = 0;
            clipW += x;
        }
        if (y < 0) {
            clipY = 0;
            clipH += y;
        }
        if (clipY + clipH > 136) {
            clipH = 128 - clipY;
        }
        if (clipW > 0 && clipH > 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
            graphics.setClip(0, 0, 128, 128);
        }
    }

    public static void drawImageAtFullClip(Image image, int x, int y) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.drawImage(image, x, y, 20);
    }

    /**
     * A failed load is retried once after garbage collection. If that also fails, a 1x1 image is
     * returned, so callers get an image in every case.
     */
    public static Image loadImage(String path) {
        Image img;
        try {
            img = Image.createImage(new StringBuffer().append("/").append(path).toString());
        } catch (Exception e) {
            try {
                System.gc();
                img = Image.createImage(new StringBuffer().append("/").append(path).toString());
            } catch (Exception e2) {
                img = Image.createImage(1, 1);
            }
        }
        return img;
    }

    /**
     * With SiberianStrike.started set, a plain mutable image is made; otherwise DirectUtils builds
     * one in the given format. drawDirect checks the same flag.
     */
    public static Image createBuffer(int width, int height, int format) {
        if (SiberianStrike.started) {
            return Image.createImage(width, height);
        }
        return DirectUtils.createImage(width, height, format);
    }

    /**
     * Little-endian: bytes 1, 2, 0, 0 read as 513.
     */
    static int readInt() {
        int b1 = levelData[levelPos] & 0xff;
        int b2 = levelData[levelPos + 1] & 0xff;
        int b3 = levelData[levelPos + 2] & 0xff;
        int value = (levelData[levelPos + 3] & 0xff) << 24 | b3 << 16 | b2 << 8 | b1;
        levelPos += 4;
        return value;
    }

    /**
     * Little-endian and signed: bytes 255, 255 read as -1.
     */
    static short readShort() {
        short value = (short) ((levelData[levelPos + 1] & 0xff) << 8 | levelData[levelPos] & 0xff);
        levelPos += 2;
        return value;
    }

    /**
     * The 16-bit length prefix counts bytes, which are turned into a String with the platform's
     * default encoding.
     */
    static String readString() {
        short length = readShort();
        String value = new String(levelData, levelPos, length);
        levelPos += length;
        return value;
    }

    /**
     * Parses the level in file order: a leading string, enemy definitions, formations, slots,
     * dialogs, duration, name and hint. It then builds the background and ties definitions to
     * their graphics. The offset is the sum of the earlier level sizes, so level 2 starts at 627 +
     * 760 = 1387.
     */
    void loadLevel(int levelIndex) {
        enemies = new SpriteList();
        frameCounter = 0;
        stageTick = 0;
        int offset = 0;
        if (levelIndex != 0) {
            for (int i = 0; i < levelIndex; i++) {
                offset += levelSizes[i];
            }
        } else {
            offset = 0;
        }
        levelData = readResource("levels.bin", offset, levelSizes[levelIndex]);
        levelPos = 0;
        // The first string is read only to move the cursor past it.
        readString();
        readEnemyDefs();
        readFormations();
        readSlots();
        readDialogs();
        // The first one or two dialog texts are replaced per level after readDialogs. These
        // indices assume the level has that many labels.
        switch (levelIndex) {
            case 0:
                labels[0].setText("\u51c6\u5907\u6467\u6bc1\n\u524d\u65b9\u7684\u654c\u673a\uff01");
                break;
            case 1:
                labels[0].setText("\u5c0f\u5fc3\uff01\u524d\u65b9\n\u6709\u4e24\u4e2a\u5927\u5bb6\u4f19\uff01");
                break;
            case 2:
                labels[0].setText("\u53f3\u524d\u65b9\u51fa\u73b0\n\u654c\u4eba\uff01");
                labels[1].setText("\u7784\u51c6\uff01\n\u5f00\u706b\uff01");
                break;
            case 3:
                labels[0].setText("\u591a\u4e48\u53ef\u7231\u7684\n\u5c0f\u8239...");
                break;
            case 4:
                labels[0].setText("\u4e0d\u8981\u72b9\u8c6b\uff01\n\u7ee7\u7eed\u5f00\u706b\uff01");
                break;
            case 5:
                labels[0].setText("\u770b\uff01\u654c\u519b\u6f5c\u8247\uff01");
                labels[1].setText("\u72e0\u72e0\u5730\u628a\u5b83\n\u70b8\u5230\u6d77\u5e95\uff01");
                break;
            case 6:
                labels[0].setText("\u628a\u4f60\u7684\u5b50\u5f39\u6177\n\u6168\u5730\u9001\u7ed9\u5b83\u4eec\uff01");
                break;
            case 7:
                labels[0].setText("\u5e72\u6389\u8fd9\u8f86\n\u5766\u514b\uff01");
                labels[1].setText("\u8ba9\u6211\u4eec\u6765\u8e22\n\u5b83\u7684\u5c41\u80a1\uff01");
                break;
            default:
                break;
        }
        // Level times are stored in other units and scaled by 4/3 to game frames. The same 4/3
        // factor is used for slots, dialogs and offsets: 300 becomes 400.
        stageDuration = readInt() * 4 / 3;
        levelName = readString();
        levelHint = readString();
        buildTiles(levelIndex);
        // Each definition is matched to its graphics by name. Medal and life pickups are
        // skipped.
        EnemyDef[] defs = enemyDefs;
        for (int i = 0; i < defs.length; i++) {
            EnemyDef def = defs[i];
            if (!def.flagLife && !def.flagMedal) {
                if (def.name.compareTo("plane_complete") == 0) {
                    def.image = completeImage;
                    def.width = 24;
                    def.height = 24;
                } else if (def.name.compareTo("tank_v") == 0) {
                    def.image = tankVImage;
                    if (tankSheet == null) {
                        tankSheet = loadImageEntry("a.bin", 10);
                    }
                    def.width = 16;
                    def.height = 24;
                } else if (def.name.compareTo("tank_h") == 0) {
                    def.image = tankHImage;
                    if (tankSheet == null) {
                        tankSheet = loadImageEntry("a.bin", 10);
                    }
                    def.width = 22;
                    def.height = 24;
                } else if (def.name.compareTo("tank_d1") == 0) {
                    def.image = tankD1Image;
                    if (tankSheet == null) {
                        tankSheet = loadImageEntry("a.bin", 10);
                    }
                    def.width = 24;
                    def.height = 24;
                } else if (def.name.compareTo("tank_d2") == 0) {
                    def.image = tankD2Image;
                    if (tankSheet == null) {
                        tankSheet = loadImageEntry("a.bin", 10);
                    }
                    def.width = 24;
                    def.height = 24;
                } else if (def.name.compareTo("boat_24") == 0) {
                    // Boats, small turrets and big turrets load their sheet here and cut it into
                    // frames. drawSprite picks a frame and applies a manipulation to it, and the
                    // sheet is not kept.
                    Image image = loadImageEntry("a.bin", 3);
                    def.image = boatImage;
                    def.width = 26;
                    def.height = 26;
                    for (int j = 0; j < 2; j++) {
                        boatFrames[j] = createBuffer(26, 26, 55296);
                        boatFrames[j].getGraphics().drawImage(image, -j * 26, 0, 20);
                    }
                } else if (def.name.compareTo("medium_boat") == 0) {
                    // Medium boats and medium planes each draw from one sheet loaded once per
                    // level. Their drop graphics come from further along the same sheet.
                    if (boatSheet == null) {
                        boatSheet = loadImageEntry("a.bin", 4);
                    }
                    def.image = mediumBoatImage;
                    def.width = 24;
                    def.height = 56;
                    def.dropImage = mediumBoatFrames;
                    def.dropWidth = 22;
                    def.dropHeight = 53;
                } else if (def.name.compareTo("turret_boss_2b") == 0) {
                    if (turretSheet == null) {
                        turretSheet = loadImageEntry("a.bin", 12);
                    }
                    def.image = turretSheet;
                    def.width = 8;
                    def.height = 8;
                } else if (def.name.compareTo("turret_16m") == 0) {
                    Image image = loadImageEntry("a.bin", 11);
                    def.image = turretImage;
                    def.width = 16;
                    def.height = 16;
                    for (int j = 0; j < 3; j++) {
                        turretSmallFrames[j] = createBuffer(16, 16, 55296);
                        turretSmallFrames[j].getGraphics().drawImage(image, -j * 16, 0, 20);
                    }
                } else if (def.name.compareTo("big_turret_24") == 0) {
                    Image image = loadImageEntry("a.bin", 2);
                    def.image = bigTurretImage;
                    def.width = 22;
                    def.height = 22;
                    for (int j = 0; j < 3; j++) {
                        bigTurretFrames[j] = createBuffer(22, 22, 55296);
                        bigTurretFrames[j].getGraphics().drawImage(image, -j * 22, 0, 20);
                    }
                } else if (def.name.compareTo("plane_medium") == 0) {
                    if (planeSheet == null) {
                        planeSheet = loadImageEntry("a.bin", 0);
                    }
                    def.image = mediumPlaneImage;
                    def.width = 50;
                    def.height = 42;
                    def.dropImage = mediumPlaneFrames;
                    def.dropWidth = 55;
                    def.dropHeight = 42;
                } else if (def.name.compareTo("boss_1b") == 0) {
                    if (boss1Image == null) {
                        boss1Image = loadImageEntry("a.bin", 5);
                    }
                    def.image = boss1Image;
                    def.width = def.image.getWidth();
                    def.height = def.image.getHeight();
                    // A boss leaves its own picture as its drop, with its frame count and size.
                    def.dropFrames = def.frames;
                    def.dropImage = def.image;
                    def.dropWidth = def.width;
                    def.dropHeight = def.height;
                } else if (def.name.compareTo("boss_2b") == 0) {
                    if (boss2Image == null) {
                        boss2Image = Image.createImage(1, 1);
                    }
                    def.image = boss2Image;
                    def.width = 65;
                    def.height = 92;
                    def.dropFrames = def.frames;
                    def.dropImage = def.image;
                    def.dropWidth = def.width;
                    def.dropHeight = def.height;
                } else if (def.name.compareTo("boss_5c_tank") == 0) {
                    if (bossTankImage == null) {
                        bossTankImage = Image.createImage(1, 1);
                    }
                    def.image = bossTankImage;
                    def.width = 70;
                    def.height = 76;
                    def.dropFrames = def.frames;
                    def.dropImage = def.image;
                    def.dropWidth = def.width;
                    def.dropHeight = def.height;
                }
            }
        }
    }

    /**
     * Drops the level's images, sheets and tables and empties the updatable pool, so garbage
     * collection can reclaim them before the next level loads. Projectile and effect lists are
     * recreated empty, while the Pickup lists stay null until resetPlayer makes new ones.
     */
    static void releaseLevelAssets() {
        tankSheet = null;
        turretSheet = null;
        bossSheet = null;
        bossTankImage = null;
        boss2Image = null;
        boss1Image = null;
        boatSheet = null;
        planeSheet = null;
        starImage = null;
        starFrame = null;
        System.gc();
        tileMap = null;
        offscreen = null;
        offscreenGraphics = null;
        System.gc();
        for (int i = 0; i < 3; i++) {
            turretSmallFrames[i] = null;
            bigTurretFrames[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            boatFrames[i] = null;
        }
        System.gc();
        enemies = null;
        Projectile.sprites = null;
        Projectile.sprites = new SpriteList();
        effects = null;
        effects = new SpriteList();
        Pickup.explosions = null;
        Pickup.drops = null;
        if (enemyDefs != null) {
            for (int i = 0; i < enemyDefs.length; i++) {
                enemyDefs[i] = null;
            }
            enemyDefs = null;
        }
        if (batches != null) {
            for (int i = 0; i < batches.length; i++) {
                batches[i] = null;
            }
            batches = null;
        }
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                slots[i] = null;
            }
            slots = null;
        }
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = null;
            }
            labels = null;
        }
        for (int i = 0; i < updatables.length; i++) {
            updatables[i] = null;
        }
        Powerup.weaponOnScreen = false;
        System.gc();
    }

    /**
     * Optional fields depend on the flags: 0x20 adds two fire bytes, and 2 adds four hit-box bytes.
     * A drop byte is present only when dropFrames is not 0.
     */
    static void readEnemyDefs() {
        byte count = levelData[levelPos++];
        EnemyDef[] defs = new EnemyDef[count];
        for (int index = 0; index < count; index++) {
            // Each definition record holds a name, frame count, easy and hard health (unsigned),
            // score, contact damage and flags, then the optional fields described above, the drop
            // frames, and a list of parts.
            String name = readString();
            byte frames = levelData[levelPos++];
            int easyHealth = levelData[levelPos++] & 0xff;
            int hardHealth = levelData[levelPos++] & 0xff;
            short score = readShort();
            byte contactDamage = levelData[levelPos++];
            byte flags = levelData[levelPos++];
            byte bulletDamage = 0;
            byte fireCooldown = 0;
            if ((flags & 0x20) != 0) {
                bulletDamage = levelData[levelPos++];
                fireCooldown = levelData[levelPos++];
            }
            byte hitX = 0;
            byte hitY = 0;
            byte hitWidth = 0;
            byte hitHeight = 0;
            if ((flags & 2) != 0) {
                hitX = levelData[levelPos++];
                hitY = levelData[levelPos++];
                hitWidth = levelData[levelPos++];
                hitHeight = levelData[levelPos++];
            }
            byte dropFrames = levelData[levelPos++];
            byte dropKind = 0;
            if (dropFrames != 0) {
                dropKind = levelData[levelPos++];
            }
            byte parts = levelData[levelPos++];
            EnemyPart[] partArray = new EnemyPart[parts];
            for (int i = 0; i < parts; i++) {
                // A part points to another definition by its index in defs, which fills in order,
                // so the index must point to a definition earlier in the list.
                byte defIndex = levelData[levelPos++];
                byte partX = levelData[levelPos++];
                byte partY = levelData[levelPos++];
                byte hitsNeeded = levelData[levelPos++];
                byte unlockCount = levelData[levelPos++];
                byte[] unlocks = new byte[unlockCount];
                for (int step = 0; step < unlockCount; step++) {
                    unlocks[step] = levelData[levelPos++];
                }
                partArray[i] = new EnemyPart(defs[defIndex], partX, partY, hitsNeeded, unlocks);
                // For drop kind 4, the part positions are also copied into partPositions as the
                // count followed by x,y pairs. The 25 bytes limit this to 12 parts.
                // drawTargetMarkers draws markers from them.
                if (dropKind == 4) {
                    partPositions[0] = parts;
                    partPositions[2 * i + 1] = partX;
                    partPositions[2 * i + 2] = partY;
                }
            }
            EnemyDef def = new EnemyDef(name, frames, easyHealth, hardHealth, score, contactDamage, bulletDamage,
                    fireCooldown, flags, partArray);
            if (def.flagHitBox) {
                def.hitX = hitX;
                def.hitY = hitY;
                def.hitWidth = hitWidth;
                def.hitHeight = hitHeight;
            }
            def.dropFrames = dropFrames;
            def.dropKind = dropKind;
            // Drop kinds 3 and 4 set flagHealthBar.
            if (def.dropKind != 3 && def.dropKind != 4) {
                def.flagHealthBar = false;
            } else {
                def.flagHealthBar = true;
            }
            defs[index] = def;
        }
        enemyDefs = defs;
    }

    static void readFormations() {
        // Each formation record holds a definition index, size, spawn interval, repeat flag and
        // path frame count, then x, y, duration and kind for each frame, then a list of indexed
        // offsets.
        byte count = levelData[levelPos++];
        TaskBatch[] result = new TaskBatch[count];
        for (int i = 0; i < count; i++) {
            byte defIndex = levelData[levelPos++];
            byte size = levelData[levelPos++];
            byte interval = levelData[levelPos++];
            boolean repeat;
            if (levelData[levelPos++] != 0) {
                repeat = true;
            } else {
                repeat = false;
            }
            byte frameCount = levelData[levelPos++];
            TaskBatch batch = new TaskBatch(enemyDefs[defIndex], size, interval, frameCount, repeat);
            for (int j = 0; j < frameCount; j++) {
                // x is rescaled from a 101-wide grid to the 128-pixel screen: 50 becomes 63.
                // Durations are scaled by 3/4.
                short x = (short) (readShort() * 128 / 101);
                short y = readShort();
                short duration = (short) (readShort() * 3 / 4);
                byte kind = levelData[levelPos++];
                batch.frames[j] = new Frame(x, y, duration, kind);
            }
            byte offsetCount = levelData[levelPos++];
            for (int j = 0; j < offsetCount; j++) {
                // Offset bytes 3 and 60 become 4 and 80, giving 4 << 8 plus 80 = 1104.
                byte index = levelData[levelPos++];
                // The two offset bytes are scaled separately and then joined as high and low bytes.
                // A scaled low byte can therefore spill into the high part.
                int high = levelData[levelPos++] * 4 / 3;
                int low = levelData[levelPos++] * 4 / 3;
                batch.offsets[index] = (short) ((high << 8) + low);
            }
            result[i] = batch;
        }
        batches = result;
    }

    static void readSlots() {
        // Each slot record is a 16-bit start time, scaled to frames, followed by a formation
        // index.
        int totalCount = 0;
        byte count = levelData[levelPos++];
        System.gc();
        Slot[] result = new Slot[count];
        for (int i = 0; i < count; i++) {
            short time = (short) (readShort() * 4 / 3);
            byte index = levelData[levelPos++];
            result[i] = new Slot(time, batches[index]);
            // totalEnemies is the sum of all batch sizes in the level, and drawStats uses it as the
            // accuracy base.
            totalCount += batches[index].size;
        }
        slots = result;
        totalEnemies = totalCount;
    }

    static void readDialogs() {
        // Each label record is a 16-bit time, scaled by 4/3 to frames, followed by its text.
        byte count = levelData[levelPos++];
        Label[] result = new Label[count];
        for (int i = 0; i < count; i++) {
            result[i] = new Label(readShort() * 4 / 3, readString());
        }
        labels = result;
    }

    /**
     * Creates offscreen at the size the scroller expects: 64 rows for stage 5, 136 for stage 7 (8
     * spare rows for streaming), and 128 otherwise. tile.bin holds three tile images at bytes
     * 0..1169, 1170..1571 and 1572..3233. The 16x16 maps sit after the level blocks at +2, +260
     * and +518.
     */
    void buildTiles(int levelIndex) {
        if (offscreen == null) {
            if (levelIndex == 5) {
                offscreen = Image.createImage(128, 64);
            } else if (levelIndex == 7) {
                offscreen = Image.createImage(128, 136);
            } else {
                offscreen = Image.createImage(128, 128);
            }
            offscreenGraphics = offscreen.getGraphics();
        }
        byte[] tileData = readResource("tile.bin", 0, 3234);
        int levelsEnd = 0;
        for (int i = 0; i < levelSizes.length; i++) {
            levelsEnd += levelSizes[i];
        }
        if (levelIndex >= 3) {
            if (levelIndex >= 6) {
                byte[] mapData = readResource("levels.bin", levelsEnd + 516 + 2, 256);
                tileMap = DirectUtils.createImage(tileData, 1572, 1662);
                for (int i = 0; i < 16; i++) {
                    for (int j = 0; j < 16; j++) {
                        // The low 7 bits of a map byte pick a tile. In a three-column sheet, tile
                        // 10 is row 3, column 1, copied from (8, 24).
                        byte tile = (byte) (mapData[j + i * 16] & 0x7f);
                        int row = tile / 3;
                        int col = tile % 3;
                        drawClipped(offscreenGraphics, tileMap, col * 8, row * 8, 8, 8, j * 8, i * 8);
                    }
                }
                // the tile map stays loaded for the streaming background of the last stages
                return;
            }
            byte[] mapData = readResource("levels.bin", levelsEnd + 258 + 2, 256);
            tileMap = DirectUtils.createImage(tileData, 1170, 402);
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    byte tile = (byte) (mapData[j + i * 16] & 0x7f);
                    int row = tile / 3;
                    int col = tile % 3;
                    drawClipped(offscreenGraphics, tileMap, col * 8, row * 8, 8, 8, j * 8, i * 8);
                }
            }
        } else {
            byte[] mapData = readResource("levels.bin", levelsEnd + 2, 256);
            tileMap = DirectUtils.createImage(tileData, 0, 1170);
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    byte tile = (byte) (mapData[j + i * 16] & 0x7f);
                    // Stages 0..2 use an eight-column sheet, so tile 10 is row 1, column 2, copied
                    // from (16, 8).
                    int row = tile / 8;
                    int col = tile % 8;
                    drawClipped(offscreenGraphics, tileMap, col * 8, row * 8, 8, 8, j * 8, i * 8);
                }
            }
        }
        // For stages 0..5, tileMap is released once the picture has been built.
        tileMap = null;
    }

    void setMoveTarget(int target) {
        moveActive = true;
        moveTarget = target;
    }

    /**
     * Moves one frame per call toward moveTarget. In repeat mode, reaching the target resets to
     * -1, so the next call shows frame 0 again and cycleCount counts the finished runs.
     */
    void stepMove() {
        if (moveCurrent < moveTarget) {
            moveCurrent++;
        } else if (moveCurrent > moveTarget) {
            moveCurrent--;
        }
        playerSprite.setFrame(moveCurrent);
        if (moveCurrent == moveTarget) {
            if (repeatMove) {
                moveCurrent = -1;
                cycleCount++;
            } else {
                moveActive = false;
            }
        }
    }

    /**
     * The player sprite has 10 frames. The hit box is inset 4 pixels at the left and top, giving
     * an 18x18 box inside the 26x24 frame.
     */
    public void setupGame() {
        Image image = playerImage;
        playerSprite = new Sprite(image, 10);
        playerWidth = 26;
        playerHeight = 24;
        playerSprite.setFrame(2);
        playerSprite.setHitBox(4, 4, playerWidth - 8, 18);
        hazards = new Hazard[20];
        for (int i = 0; i < hazards.length; i++) {
            hazards[i] = null;
        }
        playerSprites.add(playerSprite);
    }

    /**
     * Replaces the shot sprite list and asks each live shot to remove itself.
     */
    static void resetHazards() {
        Hazard.sprites = null;
        Hazard.sprites = new SpriteList();
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] != null) {
                hazards[i].remove();
            }
        }
    }

    /**
     * Puts the plane at 51,90, level and hidden, with weapons, bombs and the beam reset, clears
     * shots, hits and medals, and creates fresh pickup lists.
     */
    public static void resetPlayer() {
        weaponLevel = 0;
        beamPhase = 0;
        playerX = 51;
        playerY = 90;
        playerSprite.setPosition(playerX, playerY);
        playerSprite.setFrame(2);
        moveCurrent = 2;
        playerSprite.setVisible(false);
        fireCounter = 0;
        fireLocked = 0;
        moveActive = false;
        repeatMove = false;
        flyPhase = 0;
        bombState = 0;
        bombTicks = 0;
        flashing = false;
        resetHazards();
        hits = 0;
        medals = 0;
        Pickup.explosions = null;
        Pickup.drops = null;
        Pickup.explosions = new SpriteList();
        Pickup.drops = new SpriteList();
    }

    /**
     * Keeps the plane within x 0..102 and y 0..104. Touching a side levels the plane and clears
     * that direction key, so movement stops until the key is pressed again.
     */
    public void movePlayer(int dx, int dy) {
        playerX += dx;
        playerY += dy;
        if (playerX > 128 - playerWidth) {
            setMoveTarget(2);
            keyRight = false;
            playerX = 128 - playerWidth;
        }
        if (playerX < 0) {
            setMoveTarget(2);
            keyLeft = false;
            playerX = 0;
        }
        if (playerY > 128 - playerHeight) {
            keyDown = false;
            playerY = 128 - playerHeight;
        }
        if (playerY < 0) {
            keyUp = false;
            playerY = 0;
        }
        playerSprite.setPosition(playerX, playerY);
    }

    public void setMoveLeft() {
        if (flyPhase == 3 || flyPhase == 4) {
            return;
        }
        setMoveTarget(0);
    }

    public void setMoveRight() {
        if (flyPhase == 3 || flyPhase == 4) {
            return;
        }
        setMoveTarget(4);
    }

    public void centerPlane() {
        setMoveTarget(2);
    }

    /**
     * Runs the respawn and fly-out phases, takes one action per frame with fire checked first and
     * movement last, fires, moves shots, and steps the banking animation.
     */
    public void updatePlayer() {
        if (livesLeft <= 0) {
            return;
        }
        updateBomb();
        int tick = tickCounter;
        // The weapon level drops by one every 80 ticks, about 6.4 seconds.
        if (weaponLevel > 0 && tick - weaponDecayTick > 80) {
            weaponLevel--;
            weaponDecayTick = tick;
        }
        // Phase 1 lasts just over one tick. The plane then respawns at 51,90 with weapons, bombs
        // and the beam reset, and blinks for 18 ticks in phase 2.
        if (flyPhase == 1 && tick - blinkTick > 1) {
            flyPhase = 2;
            respawnTick = tick;
            playerX = 51;
            playerY = 90;
            playerSprite.setPosition(playerX, playerY);
            weaponLevel = 0;
            bombCount = 1;
            bombState = 0;
            bombTicks = 0;
            beamPhase = 0;
            flashing = false;
            fireCounter = 0;
            fireLocked = 0;
        } else if (flyPhase == 2) {
            if (tick - respawnTick < 18) {
                playerSprite.setVisible((tick & 1) == 1);
            } else {
                flyPhase = 0;
                playerSprite.setVisible(true);
            }
        } else if (flyPhase == 3) {
            // The fly-out slides the plane 5 pixels a frame to x 51, (128 - 26) / 2, then climbs 4
            // pixels a frame. Above y 50 it starts a two-run loop animation in phase 4, and endRun
            // runs once the plane is fully above the screen.
            if (playerY <= -playerHeight) {
                endRun();
            } else {
                int centerX = (128 - playerWidth) / 2;
                if (playerX > centerX) {
                    playerSprite.setFrame(0);
                    playerX -= 5;
                    if (playerX < centerX) {
                        playerX = centerX;
                    }
                    playerSprite.setPosition(playerX, playerY);
                } else if (playerX < centerX) {
                    playerSprite.setFrame(4);
                    playerX += 5;
                    if (playerX > centerX) {
                        playerX = centerX;
                    }
                    playerSprite.setPosition(playerX, playerY);
                } else if (playerY < 50) {
                    flyPhase = 4;
                    repeatMove = true;
                    cycleCount = 0;
                    setMoveTarget(9);
                } else {
                    playerSprite.setFrame(2);
                    moveCurrent = 2;
                    playerSprite.setPosition(playerX, playerY);
                    playerY -= 4;
                }
            }
        } else if (flyPhase == 4) {
            // After two loop runs the plane is levelled, and it keeps climbing until it leaves the
            // screen.
            if (cycleCount == 2) {
                repeatMove = false;
                moveActive = false;
                moveCurrent = 2;
                playerSprite.setFrame(2);
            }
            if (playerY <= -playerHeight) {
                endRun();
            } else {
                playerSprite.setPosition(playerX, playerY);
                playerY -= 4;
            }
        }
        if (flyPhase != 3 && flyPhase != 4) {
            // A fire press only arms fireHeld; the volley itself is fired further down.
            if (keyFire) {
                if (fireCounter >= 2) {
                    fireHeld = true;
                }
                clearInput();
            } else if (keyHash) {
                if (cheatActivated) {
                    livesLeft = 0;
                }
                clearInput();
            } else if (keySoftLeft) {
                if (cheatActivated) {
                    stageDuration = 1;
                }
                clearInput();
            } else if (keyNine) {
                triggerBomb(true);
                clearInput();
            } else if (keyThree) {
                triggerBomb(false);
                clearInput();
            } else if (keySoftRight) {
                if (screenState != 3) {
                    if (menuId == 1) {
                        menuSelection = 1;
                    }
                    menuOpen = true;
                    menuRedraw = true;
                }
                clearInput();
            } else if (keyLeft) {
                movePlayer(-6, 0);
            } else if (keyRight) {
                movePlayer(6, 0);
            } else if (keyUp) {
                movePlayer(0, -6);
            } else if (keyDown) {
                movePlayer(0, 6);
            }
            if (playerY < 128 - playerHeight && levelIntro) {
                movePlayer(0, 1);
            }
            fireCounter++;
            // Manual mode fires once per armed press. Auto fire shoots on ticks divisible by 3,
            // four volleys a second at 12 ticks a second.
            if (!autoFire) {
                if (fireHeld) {
                    spawnWeapons();
                }
            } else if (tick % 3 == 0) {
                spawnWeapons();
            }
        }
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] != null) {
                hazards[i].move();
            }
        }
        if (moveActive) {
            stepMove();
        }
    }

    /**
     * One hit costs one point. The plane respawns only when the loss crosses a block of three:
     * going from 7 to 6 changes (n - 1) / 3 from 2 to 1, while 8 to 7 leaves it at 2. Going from 1
     * to 0 gives 0 both times, so the last hit starts no respawn. Nothing happens outside phase 0
     * or with the cheat active.
     */
    public static void damagePlayer(int damage) {
        if (livesLeft > 0 && flyPhase == 0 && !cheatActivated) {
            lastHitTick = tickCounter;
            if (soundOn) {
                playSound(1);
            }
            int before = livesLeft;
            livesLeft--;
            if ((before - 1) / 3 != (livesLeft - 1) / 3) {
                blinkTick = tickCounter;
                playerSprite.setVisible(false);
                flyPhase = 1;
            }
        }
    }

    /**
     * Shows the plane level and hands it to phase 3, which updatePlayer flies to the centre and
     * off the top.
     */
    public static void startExit() {
        playerSprite.setVisible(true);
        playerSprite.setFrame(2);
        flyPhase = 3;
    }

    /**
     * Levels the plane, returns it to phase 0 and moves to the mission-complete banner.
     */
    public void endRun() {
        moveCurrent = 2;
        playerSprite.setFrame(2);
        flyPhase = 0;
        playerSprite.setVisible(true);
        showMissionComplete();
    }

    /**
     * Lives come from the difficulty: 9 on the easier mode and 6 otherwise, that is three or two
     * HUD icons.
     */
    public static void resetStageState() {
        if (difficulty == 0) {
            livesLeft = 9;
        } else {
            livesLeft = 6;
        }
        score = 0;
        weaponLevel = 0;
        bombCount = 1;
        flashing = false;
        bombState = 0;
        bombTicks = 0;
        beamPhase = 0;
    }

    /**
     * The roll is taken as a positive value modulo 200000: below 40000 (20%) a weapon pickup if
     * the level is under 2 and none is on screen; up to 49999 (5%) a bomb if fewer than 3 are
     * held; up to 55999 (3%) a life if there are under 12 and the stage is below 6; up to 69999
     * (7%) a missile; otherwise nothing.
     */
    public static void onEnemyDown(Enemy enemy) {
        long roll = Enemy.random.nextInt();
        if (roll < 0L) {
            roll = -roll;
        }
        int chance = (int) (roll % 200000L);
        int dropX = enemy.getX() + enemy.frameWidth / 2;
        int dropY = enemy.getY() + 2;
        if (chance < 40000) {
            if (weaponLevel < 2 && !Powerup.weaponOnScreen) {
                Powerup.spawn(pickupShot, dropX, dropY, 0);
            }
        } else if (chance < 50000) {
            if (bombCount < 3) {
                Powerup.spawn(pickupBomb, dropX, dropY, 3);
            }
        } else if (chance < 56000) {
            if (livesLeft < 12 && stage < 6) {
                Powerup.spawn(pickupLife, dropX, dropY, 2);
            }
        } else if (chance < 70000) {
            Powerup.spawn(pickupMissile, dropX + 8, dropY, 1);
        }
        // The score goes up by the enemy definition's score.
        score += enemy.def.score;
    }

    /**
     * No volley fires while a bomb or the beam is active, while the beam lock is set, or while the
     * plane is at the top edge.
     */
    void spawnWeapons() {
        fireCounter = 0;
        fireHeld = false;
        if (bombState != 1 && bombState != 2 && fireLocked == 0) {
            if (playerY > 0) {
                if (weaponLevel != 0 && weaponLevel != 1) {
                    spawnWeapon((byte) 1);
                    spawnWeapon((byte) 2);
                    spawnWeapon((byte) 3);
                } else {
                    spawnWeapon(weaponLevel);
                }
            }
        }
    }

    /**
     * Sets each shot type's start point relative to the plane: type 4, the beam, starts 124 pixels
     * above it, and type 5, the bomb, makes ten explosions at random points in 0..99 on both axes
     * instead of a shot.
     */
    void spawnWeapon(byte type) {
        int x = playerX;
        int y = playerY;
        switch (type) {
            case 0:
                x = playerX + 10 + 1;
                y = playerY;
                break;
            case 1:
                x = playerX + 9 + 1;
                y = playerY;
                break;
            case 2:
                x = playerX + 1 + 1;
                y = playerY - 2;
                break;
            case 3:
                x = playerX + 20 + 1;
                y = playerY - 2;
                break;
            case 4:
                x = playerX + 8;
                y = playerY - 124;
                break;
            case 5: {
                if (soundOn) {
                    playSound(8);
                }
                for (int i = 0; i < 10; i++) {
                    long roll1 = Enemy.random.nextInt();
                    long roll2 = Enemy.random.nextInt();
                    if (roll1 < 0L) {
                        roll1 = -roll1;
                    }
                    if (roll2 < 0L) {
                        roll2 = -roll2;
                    }
                    Pickup.spawn((int) (roll1 % 100L), (int) (roll2 % 100L));
                }
                return;
            }
            case 6:
                x = playerX + 9 + 1;
                y = playerY - 3;
                break;
            default:
                break;
        }
        // The shot goes into the first free slot. If all 20 are taken, no shot is created.
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] == null) {
                hazards[i] = new Hazard(i, x, y, type);
                break;
            }
        }
    }

    /**
     * Key 9 drops a bomb, taken from the bomb stock. Key 3 charges the beam, which has no stock
     * but locks firing through fireLocked.
     */
    void triggerBomb(boolean primary) {
        // Only one bomb or beam can run at a time, and none can start while the beam lock is set.
        if (bombState != 0) {
            return;
        }
        if (fireLocked != 0) {
            return;
        }
        if (primary) {
            if (bombCount == 0) {
                return;
            }
            bombCount--;
            bombState = 1;
        } else {
            bombState = 2;
            if (soundOn) {
                playSound(10);
            }
            fireLocked = 1;
        }
        bombTicks = 0;
    }

    /**
     * A bomb explodes on its third tick, clears shots and flashes until tick 7. The beam charges
     * for 9 ticks, then fires a type 4 shot and starts beamPhase.
     */
    void updateBomb() {
        if (flyPhase == 3 || flyPhase == 4) {
            return;
        }
        if (bombState == 1) {
            bombTicks++;
            if (bombTicks == 3) {
                spawnWeapon((byte) 5);
                resetHazards();
                flashing = true;
            } else if (bombTicks >= 7) {
                flashing = false;
                bombState = 0;
                bombTicks = 0;
            }
        }
        if (bombState == 2) {
            if (bombTicks >= 9) {
                if (soundOn) {
                    playSound(11);
                }
                spawnWeapon((byte) 4);
                beamPhase = 1;
                bombState = 0;
                bombTicks = 0;
            } else {
                bombTicks++;
            }
        }
    }

    /**
     * While the beam charges, four jittered lines are drawn around the plane. Shifting an int
     * right by 28 gives -8..7, and by 29 gives -4..3. Green falls by 16 and blue by 12 per tick,
     * so tick 5 gives 160 and 120.
     */
    void drawLightning() {
        if (bombState == 1 && bombTicks < 3) {
            return;
        }
        if (bombState == 2 && bombTicks < 9) {
            int x = playerX;
            int r1 = Enemy.random.nextInt() >> 28;
            int r2 = Enemy.random.nextInt() >> 28;
            int r3 = Enemy.random.nextInt() >> 29;
            int r4 = Enemy.random.nextInt() >> 29;
            x += 2;
            resetClip();
            screenGraphics.setColor(230, 240 - (bombTicks << 4), 180 - (bombTicks << 3) - (bombTicks << 2));
            screenGraphics.drawLine(x + 3 + r1, playerY - 5, x + 19 - r1, playerY - 5);
            screenGraphics.drawLine(x + 11, playerY - 13 + r2, x + 11, playerY + 3 - r2);
            screenGraphics.drawLine(x + 5 + r3, playerY - 11 + r3, x + 17 - r3, playerY + 1 - r3);
            screenGraphics.drawLine(x + 5 + r4, playerY + 1 + r4, x + 17 - r4, playerY - 11 - r4);
        }
    }

    /**
     * The array is allocated before reading, so when the stream cannot be opened the caller gets
     * an array of zeros of the requested length. The path is made absolute by adding a leading
     * slash.
     */
    public byte[] readResource(String path, int offset, int length) {
        byte[] result = null;
        try {
            InputStream stream = getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(path).toString());
            result = new byte[length];
            if (offset > 0) {
                stream.skip(offset);
            }
            stream.read(result);
            stream.close();
        } catch (Exception ex) {
        }
        return result;
    }

    public static void drawSoftKeys() {
        screenGraphics.drawImage(softkeyIcon, 1, 123, 20);
    }

    /**
     * Picks how to draw a sprite by comparing its image with the placeholder tags. Player and
     * turret frames reuse a few cells with manipulations, sheet-based kinds copy rectangles by
     * coordinates, and other images are treated as horizontal strips of frameWidth.
     */
    public void drawSprite(Graphics graphics, Sprite sprite) {
        if (!sprite.isVisible()) {
            return;
        }
        if (sprite.image == playerImage) {
            int frame = sprite.frame;
            // Frames 0..2 and 5..7 are drawn directly, frames 0..2 from cells 0..2 and frames 5..7
            // from cells 3..5. Frames 3..4 reuse cells 1 and 0, and frames 8..9 reuse cells 4 and
            // 3, both through drawDirect.
            if (frame < 3) {
                screenGraphics.drawImage(planeFrames[frame], sprite.x, sprite.y, 20);
            } else if (frame < 5) {
                drawDirect(planeFrames[4 - frame], sprite.x, sprite.y, 20, 8192);
            } else if (frame < 8) {
                screenGraphics.drawImage(planeFrames[frame - 2], sprite.x, sprite.y, 20);
            } else {
                drawDirect(planeFrames[12 - frame], sprite.x, sprite.y, 20, 8192);
            }
            return;
        }
        if (sprite.image == completeImage) {
            int frame = sprite.frame;
            // Frames 0..7 use cell 0 or 1 with a manipulation of 90 times frame / 2. Frames 8..11
            // use cells 2 and 3 with 8192 times (frame - 8) / 2. Frames from 12 use cell frame -
            // 8.
            if (frame < 8) {
                drawDirect(completeFrames[frame & 1], sprite.x, sprite.y, 20, 90 * (frame >> 1));
            } else if (frame < 12) {
                drawDirect(completeFrames[(frame - 8 & 1) + 2], sprite.x, sprite.y, 20, 8192 * (frame - 8 >> 1));
            } else {
                screenGraphics.drawImage(completeFrames[frame - 8], sprite.x, sprite.y, 20);
            }
            return;
        }
        if (sprite.image == turretImage) {
            int frame = sprite.frame;
            if (frame < 8) {
                drawDirect(turretSmallFrames[frame & 1], sprite.x, sprite.y, 20, 90 * (frame >> 1));
            } else {
                screenGraphics.drawImage(turretSmallFrames[2], sprite.x, sprite.y, 20);
            }
            return;
        }
        if (sprite.image == bigTurretImage) {
            int frame = sprite.frame;
            if (frame < 8) {
                drawDirect(bigTurretFrames[frame & 1], sprite.x, sprite.y, 20, 90 * (frame >> 1));
            } else {
                screenGraphics.drawImage(bigTurretFrames[2], sprite.x, sprite.y, 20);
            }
            return;
        }
        if (sprite.image != shotImage && sprite.image != sideShotImage && sprite.image != bigShotImage) {
            if (sprite.image == beamImage) {
                // The beam column in the sheet starts at x 36 + 10 * frame. The head sits 10
                // pixels above the plane, and rows 2..15 stack 8 pixels apart, reaching 120 pixels
                // above it.
                drawClipped(screenGraphics, spriteSheet, 36 + (sprite.frame << 1) + (sprite.frame << 3), 28, sprite.frameWidth, 8, playerX + 8, playerY - 10);
                for (int row = 2; row < 16; row++) {
                    drawClipped(screenGraphics, spriteSheet, 36 + (sprite.frame << 1) + (sprite.frame << 3), 25, sprite.frameWidth, 8, playerX + 8, playerY - (row << 3));
                }
                return;
            }
            if (sprite.image == pickupShot) {
                // Pickup frames sit side by side in the sheet: shots from x 36 + 15 * frame,
                // missiles from 46 + 7 * frame, bombs from 66 + 12 * frame, and lives from 60 + 12
                // * frame.
                drawClipped(screenGraphics, spriteSheet, 36 + (sprite.frame << 4) - sprite.frame, 0, 15, 12, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == pickupMissile) {
                drawClipped(screenGraphics, spriteSheet, 46 + (sprite.frame << 3) - sprite.frame, 12, 7, 13, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == pickupBomb) {
                drawClipped(screenGraphics, spriteSheet, 66 + (sprite.frame << 2) + (sprite.frame << 3), 0, 12, 12, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == pickupLife) {
                drawClipped(screenGraphics, spriteSheet, 60 + (sprite.frame << 2) + (sprite.frame << 3), 12, 12, 11, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == enemyBulletImage) {
                drawImageAtFullClip(sprite.image, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == tankHImage) {
                drawClipped(screenGraphics, tankSheet, 0, 0, 22, 24, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == tankVImage) {
                drawClipped(screenGraphics, tankSheet, 22, 0, 16, 24, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == tankD1Image) {
                drawClipped(screenGraphics, tankSheet, 38, 0, 24, 24, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == tankD2Image) {
                drawClipped(screenGraphics, tankSheet, 62, 0, 24, 24, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == mediumPlaneImage) {
                drawClipped(screenGraphics, planeSheet, 0, 0, 50, 42, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == mediumPlaneFrames) {
                drawClipped(screenGraphics, planeSheet, 50 + sprite.frame * 55, 0, 55, 42, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == boatImage) {
                int frame = sprite.frame;
                drawDirect(boatFrames[frame & 1], sprite.x, sprite.y, 20, 90 * (frame >> 1));
                return;
            }
            if (sprite.image == mediumBoatImage) {
                drawClipped(screenGraphics, boatSheet, 0, 0, 24, 56, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == mediumBoatFrames) {
                drawClipped(screenGraphics, boatSheet, 24 + sprite.frame * 22, 0, 22, 52, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == boss2Image) {
                drawImageAtFullClip(bossSheet, sprite.x, sprite.y);
                drawTargetMarkers(graphics, sprite.x, sprite.y);
                return;
            }
            if (sprite.image == bossTankImage) {
                drawImageAtFullClip(bossSheet, sprite.x, sprite.y);
                drawTargetMarkers(graphics, sprite.x, sprite.y);
                return;
            }
            drawClipped(graphics, sprite.image, sprite.frameWidth * sprite.frame, 0, sprite.frameWidth, sprite.frameHeight, sprite.x, sprite.y);
            if (sprite.image == boss1Image) {
                drawTargetMarkers(graphics, sprite.x, sprite.y);
            }
        } else {
            drawImageAtFullClip(sprite.image, sprite.x, sprite.y);
        }
    }

    /**
     * Markers are drawn only while progress is 0, at the part positions saved in partPositions,
     * relative to the boss.
     */
    public void drawTargetMarkers(Graphics graphics, int offsetX, int offsetY) {
        // The turret sheet loads on first use, and each marker is the 8x8 cell at x 64 of it.
        if (progress > 0) {
            return;
        }
        if (turretSheet == null) {
            turretSheet = loadImageEntry("a.bin", 12);
        }
        for (int i = 0; i < partPositions[0]; i++) {
            int x = partPositions[i * 2 + 1] + offsetX;
            int y = partPositions[i * 2 + 2] + offsetY;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(turretSheet, x - 64, y, 20);
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * On the DirectGraphics path the manipulation is applied; when SiberianStrike.started is set
     * the image is drawn plain and the manipulation is ignored.
     */
    public static void drawDirect(Image image, int x, int y, int anchor, int manipulation) {
        screenGraphics.setClip(0, 0, 128, 128);
        if (!SiberianStrike.started) {
            directGraphics.drawImage(image, x, y, anchor, manipulation);
        } else {
            screenGraphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * One Sound object is reused: it is created with the first clip and re-initialised with the
     * requested clip on later calls, and the clip plays once. Exceptions are ignored, so a failed
     * sound does not stop the game.
     */
    public static void playSound(int index) {
        try {
            if (sound == null) {
                sound = new Sound(soundData[index], 1);
                sound.play(1);
            } else {
                if (sound.getState() == 0) {
                    sound.stop();
                }
                sound.init(soundData[index], 1);
                sound.play(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A clip starts after a 2-byte header plus the lengths of the earlier clips: clip 2 starts at
     * 36 + 36 + 2 = 74 and is 90 bytes long.
     */
    private static byte[] readSoundData(String path, int index) {
        byte[] result = null;
        try {
            InputStream stream = path.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            int offset = 0;
            if (index != 0) {
                for (int i = 0; i < index; i++) {
                    offset += soundSizes[i];
                }
            } else {
                offset = 0;
            }
            stream.skip(offset + 2);
            result = new byte[soundSizes[index]];
            stream.read(result);
            stream.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Draws one life icon per started block of three, clipped to livesLeft * 4 pixels from the
     * right edge. With 5 lives, two icons at x 115 and 103 are clipped from x 107, so the second
     * shows 8 pixels. Bomb icons are drawn 10 pixels apart from x 2.
     */
    public void drawHud() {
        for (int i = 0; i < (livesLeft - 1) / 3 + 1; i++) {
            screenGraphics.setClip(127 - (livesLeft << 2), 1, livesLeft << 2, 9);
            screenGraphics.drawImage(lifeHudIcon, 128 - 12 * (i + 1) - 1, 1, 20);
            resetClip();
        }
        for (int i = 0; i < bombCount; i++) {
            screenGraphics.drawImage(bombHudIcon, 2 + 10 * i, 1, 20);
        }
    }

    /**
     * Giving up at the continue prompt goes through the same high-score check as the end of the
     * game.
     */
    public static void leaveGame() {
        checkScore();
    }

    /**
     * Reloads the current stage and starts it straight away, without incrementing stage or showing
     * the story.
     */
    public void restartLevel() {
        scrollY = 136;
        releaseLevelAssets();
        System.gc();
        screenDirty = true;
        menuDirty = false;
        System.gc();
        loadLevel(stage);
        System.gc();
        beginGame();
    }
}
