/*
 * Runs one battle of the game, keeping all battle state in static fields. It sets up the armies
 * and the campaign map, steps turns, animates and resolves each shot, scores the result and draws
 * every screen. startLevel resets the state and builds units[0] for the player, then builds the
 * enemies directly or, in campaign mode, through generateLevel, and leaves screenState at 0. After
 * that, onKeyPressed and tickFrame move screenState from stage to stage, and paint draws whichever
 * stage is current. A shot goes through moveUnit, which spends the weapon and sets up the
 * animation in state 3; animateMove and finishMove resolve it into state 4, where tickFrame runs
 * the enemy attacks queued by queueAttack one at a time before advanceTurn opens the next turn.
 * endTurn scores the fight once, changes the shared 16 × 16 territory map in Settings.tiles and
 * saves it.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * The painters always mask the index with 0xff, so any phase counter wraps over these 256
     * entries; the table drives pulsing colours, bobbing text and particle scale.
     */
    public static short[] sineTable = new short[256];

    /**
     * The game's texts, loaded from /k.
     */
    public static byte[][] texts = new byte[193][];

    /**
     * Set once the player's army is gone and the continue-or-quit dialog has been shown, so
     * advanceTurn asks only once; startLevel and startEnemyPhase clear it.
     */
    public static boolean endPending = false;

    /**
     * While set, tickFrame updates the panels, then only sleeps (25 ms while the right panel still
     * moves, 100 ms otherwise) and skips the rest of the frame. Menu tab 4 sets it in free play
     * and menu command 4 clears it.
     */
    public static boolean suspended = false;

    /**
     * Eight queued enemy attacks, held in parallel arrays indexed by slot. A slot is free while
     * its queuedUnits entry is null, and queuedTurns holds the turnCounter value at which the
     * attack fires, or -1 once it has fired or been cleared.
     */
    public static Army[] queuedUnits = new Army[8];

    public static int[] queuedTurns = new int[8];

    public static int[] queuedX = new int[8];

    public static int[] queuedY = new int[8];

    /**
     * The weapon kind handed to moveUnit; 6 is a pass that spends nothing.
     */
    public static int[] queuedKind = new int[8];

    /**
     * Passed to moveUnit as the aim, so for kind 2 it seeds the scatter pattern.
     */
    public static int[] queuedExtra = new int[8];

    /**
     * finishMove reseeds it with the shot's aim value, so a given aim always gives the same
     * scatter pattern.
     */
    public static Random rng = new Random();

    /**
     * Paired with neighborDy by index. The twelve offsets cover the 4 × 4 block from -2 to +1
     * around the target, minus its four corners, and the kind-2 scatter picks from them.
     */
    public static int[] neighborDx = {
        -1, 0, -2, -1, 0, 1, -2, -1, 0, 1, -1, 0 };

    public static int[] neighborDy = {
        -2, -2, -1, -1, -1, -1, 0, 0, 0, 0, 1, 1 };

    /**
     * Counts the tiles generateLevel tries to stake as pending (value 5) for the player in this
     * fight; on a campaign win endTurn copies it to savedSpawns for the result screen.
     */
    public static int spawnCount = 0;

    /**
     * Counts the tiles the player lost in endTurn after being beaten while enemies survive, one
     * per surviving enemy; paintStats shows it.
     */
    public static int movesMade = 0;

    /**
     * Copy of spawnCount that endTurn makes on a campaign win; paintStats shows it beside
     * texts[103].
     */
    public static int savedSpawns = 0;

    public static int shipsSunk = 0;

    public static int shipsFound = 0;

    /**
     * Counted here when the player's beam uncovers an empty cell it had not uncovered before; it
     * also feeds the hit share on the result screen.
     */
    public static int missCount = 0;

    public static int hitCount = 0;

    /**
     * Bonus points that finishMove adds for multi-hit shots and multiple sinkings; endTurn folds
     * it into turnScore.
     */
    public static int score = 0;

    /**
     * The fight's total, built by endTurn and added to Settings.totalScore; resetTurnStats zeroes
     * it when play begins.
     */
    public static int turnScore = 0;

    /**
     * advanceTurn raises it by one each turn and beginPlayerTurn restarts it at 0. A queued attack
     * fires when its queuedTurns entry matches this value.
     */
    public static int turnCounter = 0;

    /**
     * The army whose shot is animating. finishMove scores and shows banners only when it is
     * units[0], and paintSpriteFx tints the shot with its colour.
     */
    public static Army selectedUnit = null;

    /**
     * Board cell of the current shot; the beam updates it as it moves.
     */
    public static int targetCol = 0;

    public static int targetRow = 0;

    /**
     * Weapon kind of the current shot, 0 to 5, or 6 for a pass; it picks the branch in
     * animateMove, finishMove and paintMoveAnim.
     */
    public static int moveMode = 0;

    /**
     * Aim value of the current shot: the rim position for kind 1 and the scatter seed for kind 2.
     */
    public static int moveParam = 0;

    /**
     * Shot position. Drops (kinds 0 and 2 to 5) keep screen pixels with 8 fractional bits, and the
     * beam (kind 1) keeps board cells with 16 fractional bits.
     */
    public static int animX = 0;

    public static int animY = 0;

    /**
     * Where the shot ends, in the same fixed-point form as animX and animY.
     */
    public static int destX = 0;

    public static int destY = 0;

    /**
     * Moves made this turn: moveUnit adds one per shot and advanceTurn adds one for a beaten
     * player; allActed compares it with the number of armies present.
     */
    public static int actionsDone = 0;

    /**
     * Board cursor column and row, kept within 0 to 15 by handleBoardKey; beginPlayerTurn puts it
     * at 8, 8.
     */
    public static int cursorX = 0;

    public static int cursorY = 0;

    /**
     * Aim sent with the player's last shot: a fresh random value for kind 2, aimAngle for kind 1,
     * and otherwise whatever it held before.
     */
    public static int lastAim = 0;

    /**
     * Cell where the current beam stops, as found by findTargetTile. It can lie one step outside
     * the board when no live unit is on the line.
     */
    public static int lastTargetX = 0;

    public static int lastTargetY = 0;

    /**
     * Selected weapon kind 0 to 5, used as an index into units[0].counts. Kind 1 aims with
     * aimAngle in screen state 7; the other kinds aim with the cursor in state 2.
     */
    public static int weapon = 0;

    /**
     * Beam entry point on the board's rim, 0 to 63, clockwise in four runs of 16: 0–15 left to
     * right along the top shooting down, 16–31 top to bottom down the right side shooting left,
     * 32–47 right to left along the bottom shooting up, and 48–63 bottom to top up the left side
     * shooting right.
     */
    public static int aimAngle = 0;

    /**
     * Copied from startLevel's argument. When set, a beaten player's fight ends at once, menu tab
     * 4 can suspend the game and returnToMenu sets GameCanvas2.state to 1.
     */
    public static boolean freePlay = false;

    /**
     * Number of random-fight maps; levelSeed is drawn below it and selects intro text 96 +
     * levelSeed.
     */
    public static int mapCount = 6;

    public static int levelSeed;

    /**
     * Set per fight by generateLevel: 25 or 50 for scripted fights and 10 to 29 for random ones.
     */
    public static int bonusWeapons;

    /**
     * -1 for a random or quick fight, otherwise the scripted tier 1 to 5 that generateLevel chose.
     * A win raises Settings.tier to it, and a tier-5 win restarts the campaign.
     */
    public static int lastAttackTier = -1;

    /**
     * First line of texts[95] shown on screen 13, from 0 up to the line count minus 8.
     */
    public static int scrollOffset = 0;

    public static Font boardFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * The player's share of the campaign map, built by updateStatusText and drawn on the map
     * screen.
     */
    public static String turnStatusText;

    /**
     * While set, the turn countdown in screen states 2 and 7 stands still; startLevel clears it.
     */
    public static boolean timerPaused;

    /**
     * From startLevel on, slot 0 holds the player's army and slots 1 to 3 hold enemies or null;
     * createUnit fills the first null slot.
     */
    public static Army[] units = new Army[4];

    /**
     * Stage of the battle; tickFrame, onKeyPressed and paint each switch on it. 0 is the roster
     * before the fight, 1 the roster handing over to the first turn, 2 aiming with the cursor, 3 a
     * shot in flight, 4 resolving and enemy attacks, 5 texts[42] after the fight, 7 aiming the
     * beam, 9 the roster waiting for armies, 10 the campaign map with its briefing, 12 the result
     * figures and 13 scrolling texts[95].
     */
    public static int screenState = 0;

    /**
     * Both turn limits are milliseconds, counted down by GameCanvas2.frameDelta.
     */
    public static long fullTurnLimit = 80000L;

    public static long shortTurnLimit = 40000L;

    /**
     * Limit for the running level. Every shot and the start of play refill timeRemaining from it,
     * and paintLoading draws the remaining share.
     */
    public static long currentTimeLimit = fullTurnLimit;

    /**
     * When this reaches 0 in state 2 or 7, tickFrame passes the player's move.
     */
    public static long timeRemaining = fullTurnLimit;

    public static Image borderTop;

    public static Image borderSide;

    public static Image unitSheet;

    public static Image sprites;

    public static Image portraits;

    public static Image effectSheet;

    public static Image scrollerImage;

    public static Image tileImage;

    public static Image rangeMarker;

    public static Image hatchPattern;

    public static Image backgroundImage;

    public static Image overlayImage;

    public static Image highlightImage;

    public static Image menuPanel;

    public static Image fogImage;

    public static Image bannerImage;

    /**
     * Off-screen 209 × 209 board image, 16 cells of 13 px plus one pixel, which paintBoardFrame
     * draws at 15, 19.
     */
    public static Image boardImage;

    public static Graphics boardGraphics;

    /**
     * Open width of the left weapon panel in 16.16 fixed point. While fastForward is set,
     * tickFrame grows it by 6000 per ms up to 3 276 800 = 50 << 16, a 50 px panel reached in about
     * 546 ms; otherwise it shrinks at the same rate.
     */
    public static int speedGauge;

    /**
     * While set, the left weapon panel opens and onKeyPressed sends keys to handleTurnKey.
     */
    public static boolean fastForward = false;

    /**
     * The scatter preview reseeds it from the clock, so the preview pattern changes every 512 ms.
     */
    public static Random visualRng = new Random();

    /**
     * Open width of the right menu panel, in the same 16.16 form and at the same rate as
     * speedGauge.
     */
    public static int rushGauge;

    /**
     * While set, the right menu panel opens and onKeyPressed sends keys to handleMenuKey.
     */
    public static boolean rushing = false;

    /**
     * Selected entry 0 to 5 of the right panel; texts[63 + menuTab] describes it.
     */
    public static int menuTab = 0;

    /**
     * Index into softKeyTexts for the left soft-key label, or -1 for no label; rightButton works
     * the same way.
     */
    public static int leftButton = -1;

    public static int rightButton = -1;

    /**
     * The text drawn for each value of leftButton or rightButton.
     */
    public static final int[] softKeyTexts = {
        18, 17, 0, 0, 0, 16, 0, 24, 19, 0, 0 };

    /**
     * Milliseconds owed to the board shimmer, capped at 1000 so a long pause changes at most five
     * cells. With 50 ms frames, the first frame changes one cell and leaves -150, the next three
     * bring it back to 0, and the fifth changes another cell.
     */
    public static long frameAccum = 0L;

    /**
     * Particles in use out of ten slots; startLevel sets four.
     */
    public static int particleCount = 0;

    /**
     * Particle positions in 16.16 fixed-point screen pixels.
     */
    public static int[] particleX = new int[10];

    public static int[] particleY = new int[10];

    /**
     * Wrapped lines of the right-panel texts as (start, end) offset pairs, so a text's line count
     * is length / 2.
     */
    public static short[][] menuOffsets = new short[7][];

    /**
     * The same kind of line offsets for the weapon texts texts[185] to texts[190].
     */
    public static short[][] menuOffsetsB = new short[6][];

    public static short[] titleOffsets;

    public static short[] helpOffsets;

    /**
     * Selects the fight rules: 0 is a quick battle with Settings.enemyCount enemies, 1 a campaign
     * fight on the territory map, 2 the short-turn game set by startLevel(false), and 3 makes the
     * enemy in slot 1 only pass.
     */
    public static byte gameMode;

    public static byte stockMode;

    /**
     * Set when the player empties a weapon kind. advanceTurn then opens the left panel at the next
     * turn, unless the right panel is open.
     */
    public static boolean pendingSkip = false;

    /**
     * Random value redrawn at each startLevel and startEnemyPhase.
     */
    public static int stockSeed = 0;

    public static Random decorRng = new Random();

    /**
     * Set by beginPlayerTurn and cleared by endTurn, so a fight is scored once however often
     * endTurn is called.
     */
    public static boolean turnPending = false;

    /**
     * True when endTurn finds that no army has anything left; it picks the result line on the
     * stats screen.
     */
    public static boolean allUnitsDown = false;

    public static long delayUntil;

    /**
     * Hides the overlay backdrop on the roster screen and all particles.
     */
    public static boolean noBackdrop;

    /**
     * Indexed by Settings.tier: the tile count the player must exceed to get a scripted fight. 1000
     * is more than the 256 tiles on the map, so index 5 never triggers one.
     */
    public static int[] tierThresholds;

    /**
     * Scratch weights per tile value 0 to 5, shared by claimBestTile and claimTileFor. Each of
     * them sets entries 0 to 4 before use, so entry 5, the pending value, keeps the 3 set in the
     * static block.
     */
    public static int[] tierWeights;

    /**
     * Sprite row for each of four animation steps, going 0, 1, 2, 1 and back.
     */
    public static final int[] frameTable;

    /**
     * Spark colours of the beam trail; paintMoveAnim picks index i × 6 / 39 for distances 14 to
     * 52, which gives indexes 2 to 8.
     */
    public static final int[] colorRamp;

    /**
     * Remembers that the second half of a low-time blink has been seen, so paintLoading calls
     * MusicCanvas.startMusic once per blink cycle.
     */
    public static boolean blinkState;

    static {
        byte[] bytes = {
            25, 20, 20, 50, 50 };

        int[] ints = {
            1, 3, 2, 4 };

        tierThresholds = new int[] {
            20, 70, 130, 200, 246, 1000 };
        tierWeights = new int[] {
            0, 0, 0, 0, 0, 3 };
        frameTable = new int[] {
            0, 1, 2, 1 };
        colorRamp = new int[] {
            15266047, 227442943, 12902640, 185368800, 10533072,
            9478336, 8425648, 7375016, 6324384 };
        blinkState = false;
    }

    public static void loadImages() {
        Board.init();
        // Text layout comes first: each text is wrapped to 148 px for the side panels or 210 px
        // for full-width screens, and the pairs are later drawn by paintTextList.
        try {
            for (int i = 0; i < 6; i++) {
                menuOffsets[i] = ByteUtil.wrapLines(148, texts[63 + i]);
                menuOffsetsB[i] = ByteUtil.wrapLines(148, texts[185 + i]);
            }

            titleOffsets = ByteUtil.wrapLines(210, texts[42]);
            helpOffsets = ByteUtil.wrapLines(210, texts[95]);
        } catch (Exception exception) {
        }

        // Each group of resources sits in its own try, so a failure leaves only that group's
        // fields null and the rest still load. The painters test backgroundImage, overlayImage,
        // highlightImage, fogImage and hatchPattern for null.
        GameCanvas2.tickLoading();
        try {
            boardImage = Image.createImage(209, 209);
            boardGraphics = boardImage.getGraphics();
        } catch (Exception exception1) {
        }

        GameCanvas2.tickLoading();
        // Within a group the first failing load skips the rest of that group; a missing /5, for
        // example, also leaves borderSide and every image after it in this block null.
        try {
            borderTop = Image.createImage("/5");
            borderSide = Image.createImage("/3");
            bannerImage = Image.createImage("/6");
            GameCanvas2.tickLoading();
            unitSheet = Image.createImage("/4");
            sprites = Image.createImage("/u");
            effectSheet = Image.createImage("/9");
            GameCanvas2.tickLoading();
            tileImage = Image.createImage("/1");
            scrollerImage = Image.createImage("/d");
            GameCanvas2.tickLoading();
            menuPanel = Image.createImage("/7");
            rangeMarker = Image.createImage("/8");
            GameCanvas2.tickLoading();
        } catch (Exception exception2) {
        }

        try {
            backgroundImage = Image.createImage("/b");
            overlayImage = Image.createImage("/c");
        } catch (Exception exception3) {
        }

        try {
            highlightImage = Image.createImage("/0");
        } catch (Exception exception4) {
        }

        try {
            GameCanvas2.tickLoading();
            fogImage = Image.createImage("/2");
            hatchPattern = Image.createImage("/a");
        } catch (Exception exception5) {
        }

        GameCanvas2.tickLoading();
    }

    /**
     * A tile stores its owner as colour + 1, which leaves 0 for neutral; hence the +1 here.
     * Swapping owners 0 and 2 exchanges the tiles valued 1 and 3.
     */
    public static void swapTileOwners(byte owner1, byte owner2) {
        owner1 = (byte) (owner1 + 1);
        owner2 = (byte) (owner2 + 1);
        // One pass is enough. Each tile is compared with owner1 first and only otherwise with
        // owner2, so a tile just changed to owner2 is not turned back.
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] == owner1) {
                Settings.tiles[i] = owner2;
            } else if (Settings.tiles[i] == owner2) {
                Settings.tiles[i] = owner1;
            }
        }
    }

    private static boolean allUnitsDead() {
        // units[0] must be set. A null enemy slot counts as dead, so the result is true only when
        // every present army has nothing remaining.
        if (
            units[0].remaining != 0
                || (units[1] != null && units[1].remaining != 0)
                || (units[2] != null && units[2].remaining != 0)
                || (units[3] != null && units[3].remaining != 0)) {
            return false;
        } else {
            return true;
        }
    }

    public static void endTurn() {
        // Only beginPlayerTurn arms turnPending, so a second call before new play begins does
        // nothing.
        if (!turnPending) {
            return;
        }

        turnPending = false;
        Settings.seeded = false;
        allUnitsDown = allUnitsDead();
        // Example: 3 ships found, 2 sunk, 40 misses, 12 hits and a score of 150 give 300 + 200 +
        // 40 + 120 + 150 = 810. The player surviving adds 500 more.
        turnScore = turnScore + shipsFound * 100 + shipsSunk * 100
            + missCount * 1 + hitCount * 10 + score;
        if (units[0].remaining > 0) {
            turnScore += 500;
        }

        Settings.totalScore += turnScore;
        // Campaign only. releaseTiles gives the staked pending tiles to the player on a win and
        // returns them to neutral on a loss.
        if (gameMode == 1) {
            releaseTiles(units[0].remaining <= 0);
            if (units[0].remaining > 0) {
                // A tier-5 win ends the campaign: the map, total score and tier start over,
                // mostTiles goes back to 15, and the method returns before the record check below.
                if (lastAttackTier == 5) {
                    Settings.tiles = new byte[256];
                    Settings.resetTotalScore();
                    Settings.tier = 0;
                    Settings.mostTiles = 15;
                    Settings.seeded = false;
                    Settings.save();
                    screenState = 5;
                    return;
                }

                // The tier only rises, so winning an easier scripted fight keeps the higher
                // threshold.
                if (lastAttackTier > Settings.tier) {
                    Settings.tier = lastAttackTier;
                }

                // Each beaten enemy gives up one tile to neutral, chosen by claimBestTile.
                if (units[1] != null && units[1].remaining == 0) {
                    claimBestTile(units[1].color + 1);
                }

                if (units[2] != null && units[2].remaining == 0) {
                    claimBestTile(units[2].color + 1);
                }

                if (units[3] != null && units[3].remaining == 0) {
                    claimBestTile(units[3].color + 1);
                }

                savedSpawns = spawnCount;
                movesMade = 0;
            } else if (!allUnitsDown) {
                for (int i = 1; i < 4; i++) {
                    if (units[i] != null && units[i].remaining > 0) {
                        claimBestTile(units[0].color + 1);
                        movesMade++;
                        claimTileFor(units[i].color + 1, true);
                        claimTileFor(units[i].color + 1, true);
                    }
                }
            }
        }

        int localScore;
        // mostTiles keeps the highest number of tiles the player has held.
        if ((localScore = countTiles(units[0].color + 1)) > Settings.mostTiles) {
            Settings.mostTiles = localScore;
        }

        Settings.save();
        screenState = 5;
    }

    private static void updateUnits() {
        // The board is cleared first, so each army's createUnits places its units on an empty
        // grid.
        Board.clearBoard();
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                units[i].createUnits();
            }
        }
    }

    public static int countAliveUnits() {
        int alive = 0;
        for (int i = 0; i < 4; i++) {
            if (units[i] != null && units[i].remaining > 0) {
                alive++;
            }
        }

        return alive;
    }

    private static boolean hasUnitOfId(int side) {
        if (findUnitSlot(side) != -1) {
            return true;
        } else {
            return false;
        }
    }

    private static int findUnitSlot(int side) {
        // Returns the first slot holding that side id, or -1. createUnit never adds a second army
        // with a side already present.
        for (int i = 0; i < 4; i++) {
            if (units[i] != null && units[i].side == side) {
                return i;
            }
        }

        return -1;
    }

    private static Army spawnUnit(
        int side,
        byte[] name,
        byte color,
        byte character) {
        return createUnit(side, name, color, character, -1);
    }

    private static Army createUnit(
        int side,
        byte[] name,
        byte color,
        byte character,
        int moves) {
        // An army already holding this side is returned as it is, and the other arguments are
        // ignored.
        if (hasUnitOfId(side)) {
            return units[findUnitSlot(side)];
        }

        int slot;
        // Stops at the first null slot.
        for (
            slot = 0; slot < 4
            && units[slot] != null; slot++) {
        }

        Army unit = new Army(side, name, color, character, moves);
        // The colour is redrawn until no present unit has it. The new unit isn't stored yet, so
        // at most three of the four values are taken.
        unit.color = pickFreeColor(color);
        return units[slot] = unit;
    }

    private static int pickFreeColor(int color) {
        // Colours are 0 to 3. Each clash draws a new random colour, and the next loop pass checks
        // it against slot 0 onwards.
        do {
            boolean unique = true;
            for (int i = 0; i < 4; i++) {
                Army other = units[i];
                if (other != null && other.color == color) {
                    unique = false;
                    color = ByteUtil.random.nextInt() & 3;
                    break;
                }
            }

            if (unique) {
                return color;
            }
        } while (true);
    }

    private static int countUnits() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                count++;
            }
        }

        return count;
    }

    private static boolean allUnitsAtLeast(int threshold) {
        // Empty slots pass. Called with units[0].side, so it holds only once no present army has a
        // side id below the player's.
        for (int i = 0; i < 4; i++) {
            if (units[i] != null && units[i].side < threshold) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds an enemy with a fresh side id and a character no other unit has. Characters run 0 to 3 and the
     * enemy skips itself, so with at most three others a free value exists. Its name is
     * texts[1 + character].
     */
    private static Army spawnEnemy() {
        // The colour and name passed here are provisional: createUnit has already replaced a
        // clashing colour, and the character and name are set again below.
        Army unit = spawnUnit(
                Army.nextId++,
                texts[1],
                (byte) (ByteUtil.random.nextInt() & 3),
                (byte) 0);

        do {
            unit.character = (byte) (ByteUtil.random.nextInt() & 3);
            boolean unique = true;
            for (int i = 0; i < 4; i++) {
                Army other = units[i];
                if (unit != other && other != null
                        && other.character == unit.character) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                break;
            }
        } while (true);

        unit.name = texts[1 + unit.character];
        unit.moves = 1;
        // In quick battles aggression grows with the enemy count; three enemies give each one 3 ×
        // 13 = 39.
        if (gameMode == 0) {
            unit.aggression = Settings.enemyCount * (Settings.enemyCount + 10);
        }

        unit.prepareCounts();
        return unit;
    }

    private static void tickUnits() {
        // In game mode 3, the enemy in slot 1 queues a pass (kind 6) for the current turn instead
        // of choosing a move.
        if (gameMode == 3) {
            Army currentUnit = units[1];
            queueAttack(currentUnit.side, 0, 0, 6, 0, turnCounter);
            return;
        }

        // Otherwise each enemy that moves by itself (moves 1) and still has something left picks
        // its own move.
        for (int i = 0; i < 4; i++) {
            Army unit;
            if ((unit = units[i]) == null || unit.moves != 1) {
                continue;
            }

            if (unit.remaining == 0) {
                continue;
            }

            unit.chooseMove();
        }
    }

    public static void queueAttack(
        int side,
        int x,
        int y,
        int kind,
        int extra,
        int tier) {
        // Any pending three-second delay is cancelled, even if the request is then dropped.
        delayUntil = -1L;
        // A request for a turn already past is dropped.
        if (tier < turnCounter) {
            return;
        }

        int slot;
        for (
            slot = 0; slot < queuedUnits.length
            && queuedUnits[slot] != null; slot++) {
        }

        // With all eight slots taken, the request is dropped as well.
        if (slot >= queuedUnits.length) {
            return;
        }

        queuedUnits[slot] = units[findUnitSlot(side)];
        queuedKind[slot] = kind;
        queuedX[slot] = x;
        queuedY[slot] = y;
        queuedExtra[slot] = extra;
        queuedTurns[slot] = tier;
        // moveIndex records the turn this army has queued for; allOthersQueued counts armies whose
        // moveIndex has reached the current turn.
        queuedUnits[slot].moveIndex = tier;
    }

    private static void onAnimationDone() {
        // Hands over from state 1 once no army has a side id below the player's: the units are
        // placed afresh and play begins. Otherwise it only repaints, and tickFrame tries again
        // every 200 ms.
        if (
            screenState == 1
                && allUnitsAtLeast(units[0].side)) {
            updateUnits();
            beginPlayerTurn();
        }
        Main.canvas.repaint();
    }

    /**
     * With full set, this starts a complete level with 80 s turns; enemies come from
     * Settings.enemyCount in game mode 0, or from generateLevel otherwise. Without it, turns are 40
     * s and game mode becomes 2.
     */
    public static void startLevel(boolean full) {
        MusicCanvas.stopPlayer(MusicCanvas.menuPlayer);
        MusicCanvas.playLooped(MusicCanvas.battlePlayer, Settings.musicVolume);
        delayUntil = -1L;
        turnPending = false;
        timerPaused = false;
        pendingSkip = false;
        endPending = false;
        particleCount = 0;
        // Four particles drift over the backdrop during the fight.
        addParticle();
        addParticle();
        addParticle();
        addParticle();
        frameAccum = 0L;
        leftButton = 0;
        rightButton = 1;
        speedGauge = 0;
        fastForward = false;
        rushGauge = 0;
        rushing = false;
        menuTab = 0;
        Board.clearBoard();
        // Old queued attacks and armies are dropped before the new ones are made.
        clearQueue();
        turnCounter = 0;
        for (int i = 0; i < 4; i++) {
            units[i] = null;
        }

        // The player's army is built directly in slot 0, not through createUnit, so its colour is
        // never redrawn.
        units[0] = new Army(
                0,
                Settings.playerName,
                Settings.playerColor,
                Settings.playerCharacter,
                -1);
        freePlay = full;
        stockSeed = ByteUtil.random.nextInt();
        if (full) {
            currentTimeLimit = fullTurnLimit;
            if (gameMode == 0) {
                lastAttackTier = -1;
                for (
                    int i = 0; i < Settings.enemyCount; i++) {
                    spawnEnemy();
                }
            } else {
                generateLevel();
            }
        } else {
            currentTimeLimit = shortTurnLimit;
            gameMode = 2;
        }

        // The fight opens on the roster; handleTitleKey or startEnemyPhase moves it on through
        // state 1.
        screenState = 0;
        BitmapFont.selectFont(2);
        GameCanvas2.state = 3;
        leftButton = 0;
        rightButton = 1;
        Main.canvas.repaint();
    }

    private static void clearQueue() {
        // Marks each slot empty and already fired, the state that queueAttack and
        // dispatchQueuedAttack look for.
        for (int i = 0; i < queuedTurns.length; i++) {
            queuedTurns[i] = -1;
            queuedUnits[i] = null;
        }
    }

    /**
     * Chooses the next fight from the player's tile count out of 256. Above the current tier's
     * threshold a scripted fight runs: over 250 tiles gives tier 5 with three enemies, over 200
     * tier 4, over 130 tier 3, over 70 tier 2, otherwise tier 1. For example, 150 tiles at tier 2
     * (threshold 130) give the tier-3 fight. Once Settings.tier is 3 the threshold becomes 200, and
     * 150 tiles give a random fight.
     */
    private static void generateLevel() {
        // Pending tiles left from an unfinished fight go back to neutral before the player's tiles
        // are counted.
        releaseTiles(true);
        updateStatusText();
        stockMode = 4;
        spawnCount = 0;
        int ownedTiles;
        if ((ownedTiles = countTiles(units[0].color + 1)) > tierThresholds[Settings.tier]) {
            // Scripted fights stake five neutral tiles next to the player's land as pending (value
            // 5); endTurn gives them to the player only on a win.
            for (int i = 0; i < 5; i++) {
                claimTileFor(units[0].color + 1, false);
            }

            spawnCount += 5;
            if (ownedTiles <= 250) {
                // Each scripted enemy's colour and character are the player's shifted by a fixed
                // step masked to 0–3: +3 at tier 4, +2 at tier 3, +0 at tier 2 and +1 at tier 1.
                // At tier 2 the colour equals the player's, so pickFreeColor draws another.
                if (ownedTiles > 200) {
                    bonusWeapons = 25;
                    Army enemy;
                    (enemy = spawnUnit(
                            Army.nextId++,
                            texts[1],
                            (byte) (Settings.playerColor + 3 & 3),
                            (byte) (Settings.playerCharacter + 3 & 3))).name = texts[1
                            + enemy.character];
                    // Aggression is a quarter of the player's tiles; 210 tiles give 52.
                    enemy.aggression = ownedTiles / 4;
                    enemy.unitSlots[1] = 0;
                    enemy.unitSlots[2] = 0;
                    enemy.unitSlots[3] = 0;
                    enemy.unitSlots[5] = 4;
                    enemy.moves = 1;
                    enemy.prepareCounts();
                    lastAttackTier = 4;
                    // counts holds the player's stock of each weapon kind, which moveUnit spends;
                    // this tier gives 1, 5, 1, 3 and 3 of kinds 1 to 5.
                    units[0].counts[4] = 3;
                    units[0].counts[2] = 5;
                    units[0].counts[3] = 1;
                    units[0].counts[1] = 1;
                    units[0].counts[5] = 3;
                } else if (ownedTiles > 130) {
                    bonusWeapons = 50;
                    Army enemy;
                    (enemy = spawnUnit(
                            Army.nextId++,
                            texts[1],
                            (byte) (Settings.playerColor + 2 & 3),
                            (byte) (Settings.playerCharacter + 2 & 3))).name = texts[1
                            + enemy.character];
                    enemy.aggression = ownedTiles / 4;
                    enemy.unitSlots[1] = 4;
                    enemy.unitSlots[2] = 0;
                    enemy.unitSlots[3] = 0;
                    enemy.unitSlots[5] = 0;
                    enemy.moves = 1;
                    enemy.prepareCounts();
                    lastAttackTier = 3;
                    // Tier 3 gives no kind 4 and nine of each other kind.
                    units[0].counts[4] = 0;
                    units[0].counts[2] = 9;
                    units[0].counts[3] = 9;
                    units[0].counts[1] = 9;
                    units[0].counts[5] = 9;
                } else if (ownedTiles > 70) {
                    bonusWeapons = 50;
                    Army enemy;
                    (enemy = spawnUnit(
                            Army.nextId++,
                            texts[1],
                            (byte) (Settings.playerColor & 3),
                            (byte) (Settings.playerCharacter & 3))).name = texts[1
                            + enemy.character];
                    enemy.aggression = ownedTiles / 4;
                    enemy.unitSlots[1] = 0;
                    enemy.unitSlots[3] = 0;
                    enemy.unitSlots[5] = 0;
                    enemy.moves = 1;
                    enemy.prepareCounts();
                    lastAttackTier = 2;
                    units[0].unitSlots[1] = 0;
                    units[0].unitSlots[2] = 2;
                    units[0].counts[4] = 3;
                    units[0].counts[2] = 0;
                    units[0].counts[3] = 0;
                    units[0].counts[1] = 0;
                    units[0].counts[5] = 20;
                } else {
                    bonusWeapons = 25;
                    Army enemy;
                    (enemy = spawnUnit(
                            Army.nextId++,
                            texts[1],
                            (byte) (Settings.playerColor + 1 & 3),
                            (byte) (Settings.playerCharacter + 1 & 3))).name = texts[1
                            + enemy.character];
                    enemy.aggression = ownedTiles / 4;
                    enemy.unitSlots[1] = 0;
                    enemy.unitSlots[5] = 2;
                    enemy.moves = 1;
                    enemy.prepareCounts();
                    lastAttackTier = 1;
                    units[0].unitSlots[1] = 2;
                    units[0].unitSlots[3] = 0;
                    units[0].unitSlots[5] = 0;
                    units[0].counts[4] = 5;
                    units[0].counts[2] = 5;
                    units[0].counts[3] = 1;
                    units[0].counts[1] = 0;
                    units[0].counts[5] = 1;
                }
            } else {
                // Over 250 tiles, ten more pending tiles are staked, fifteen in all, and three
                // enemies are shifted from the player by +1, +2 and +3.
                for (int i = 0; i < 10; i++) {
                    claimTileFor(units[0].color + 1, false);
                }

                spawnCount += 10;
                bonusWeapons = 50;
                Army enemy;
                (enemy = spawnUnit(
                        Army.nextId++,
                        texts[1],
                        (byte) (Settings.playerColor + 1 & 3),
                        (byte) (Settings.playerCharacter + 1 & 3))).name = texts[1
                        + enemy.character];
                enemy.aggression = ownedTiles / 4;
                enemy.moves = 1;
                enemy.prepareCounts();
                Army enemy2 = spawnUnit(
                        Army.nextId++,
                        texts[1],
                        (byte) (Settings.playerColor + 2 & 3),
                        (byte) (Settings.playerCharacter + 2 & 3));
                enemy2.name = texts[1 + enemy2.character];
                enemy2.aggression = ownedTiles / 4;
                enemy2.moves = 1;
                enemy2.prepareCounts();
                Army enemy3 = spawnUnit(
                        Army.nextId++,
                        texts[1],
                        (byte) (Settings.playerColor + 3 & 3),
                        (byte) (Settings.playerCharacter + 3 & 3));
                enemy3.name = texts[1 + enemy3.character];
                enemy3.aggression = ownedTiles / 4;
                enemy3.moves = 1;
                enemy3.prepareCounts();
                lastAttackTier = 5;
                units[0].initCounts(2);
            }
        } else {
            lastAttackTier = -1;
            if (!Settings.seeded) {
                Settings.mapSeed = ByteUtil.random.nextInt();
            }

            Random random;
            // A kept mapSeed repeats the same map, bonusWeapons and enemy count for as long as
            // Settings.seeded stays set. endTurn clears it, so the next level draws a new seed.
            // Masking with 0xffff keeps the values non-negative before %.
            levelSeed = ((random = new Random(Settings.mapSeed)).nextInt() & 0xffff)
                    % mapCount;
            bonusWeapons = 10 + (random.nextInt() & 0xffff) % 20;
            // The seeded Random fixes only the map, bonusWeapons and the enemy count of one to
            // three. The enemies' characters come from ByteUtil.random in spawnEnemy, so they can
            // differ between replays.
            int count = (random.nextInt() & 0xffff) % 3 + 1;
            for (int i = 0; i < count; i++) {
                Army enemy = spawnEnemy();
                // Random fights use a fifth of the player's tiles as aggression instead of a
                // quarter.
                enemy.aggression = ownedTiles / 5;
                // An enemy's colour follows its character. It takes the player's character instead when
                // it would match the player's colour.
                enemy.color = enemy.character;
                if (enemy.color == units[0].color) {
                    enemy.color = units[0].character;
                }
            }

            // The stake is two more tiles than there are enemies, so two enemies put four tiles at
            // risk.
            count += 2;
            for (int i = 0; i < count; i++) {
                claimTileFor(units[0].color + 1, false);
            }

            spawnCount += count;
            units[0].initCounts(4);
        }
        // Marks a campaign fight in progress; returnToMenu checks it to charge for leaving early.
        Settings.seeded = true;
        Settings.save();
    }

    private static void beginPlayerTurn() {
        // Play starts clean: queue emptied, stats zeroed, a full timer, turn 0 and weapon 0.
        clearQueue();
        resetTurnStats();
        // Arms endTurn to score this fight.
        turnPending = true;
        timeRemaining = currentTimeLimit;
        turnCounter = 0;
        actionsDone = 0;
        weapon = 0;
        menuTab = 0;
        units[0].prepareCounts();
        Board.renderBoard();
        // Campaign fights first show a briefing on the map screen (state 10). Its key handler then
        // calls advanceTurn and showIntro, which the other modes call right away.
        if (gameMode == 1) {
            int textIndex;
            if (lastAttackTier != -1) {
                // Tiers 1 to 4 select 76 + tier + 4 × character, so tier 2 with character 3 gives 90. Tier 5
                // uses 93, and random fights use 96 + levelSeed, which is 96 to 101.
                textIndex = 77 + lastAttackTier - 1 + units[0].character * 4;
                if (lastAttackTier == 5) {
                    textIndex = 93;
                }
            } else {
                textIndex = 96 + levelSeed;
            }
            GameCanvas2.showDialog(
                units[0],
                texts[textIndex],
                texts[132],
                null,
                6316128);

            screenState = 10;
        } else {
            advanceTurn();
            showIntro();
        }

        // Clears the active flags that reinforcementsReady and paintUnitCard read.
        for (int i = 0; i < 4; i++) {
            Army unit;
            if ((unit = units[i]) != null) {
                unit.active = false;
            }
        }

        cursorX = 8;
        cursorY = 8;
    }

    private static void showIntro() {
        GameCanvas2.showDialog(
            units[0],
            texts[150],
            texts[132],
            null,
            6316128,
            0L,
            5000L,
            12);
    }

    public static void advanceTurn() {
        // With one army or none still standing, the fight is over.
        if (isOneUnitLeft()) {
            endTurn();
            Main.canvas.repaint();
            return;
        }

        int nextState = 0;
        // The player is beaten but others fight on. In free play the fight ends now; otherwise a
        // dialog asks once, and onMenuAction command 3 then either resumes with advanceTurn or
        // ends with endTurn.
        if (
            units[0].remaining == 0
                && !endPending) {
            if (!freePlay) {
                endPending = true;
                GameCanvas2.showDialog(
                    units[0],
                    texts[146],
                    texts[192],
                    texts[123],
                    6316128,
                    3);
                return;
            } else {
                endTurn();
                Main.canvas.repaint();
                return;
            }
        }

        // While GameCanvas2 is paused, nothing advances.
        if (GameCanvas2.paused) {
            return;
        }

        // Beaten armies get the largest moveIndex, so allOthersQueued counts them as done at every
        // turn.
        for (int i = 0; i < 4; i++) {
            if (units[i] != null && units[i].remaining == 0) {
                units[i].moveIndex = Integer.MAX_VALUE;
            }
        }
        actionsDone = 0;
        // A beaten player goes straight to state 4 with its move counted.
        if (units[0].remaining == 0) {
            actionsDone++;
            nextState = 4;
        } else {
            // A pendingSkip from an emptied weapon opens the left panel now, unless the right
            // panel is open.
            if (
                !rushing
                    && pendingSkip) {
                fastForward = true;
                pendingSkip = false;
            }

            nextState = weapon == 1 ? 7 : 2;
        }
        screenState = nextState;
        // turnCounter rises before tickUnits, so enemy attacks are queued for the new turn number.
        turnCounter++;
        tickUnits();
        Main.canvas.repaint();
    }

    public static boolean isOneUnitLeft() {
        // Counts armies with anything left; a count of zero also ends the fight.
        int alive = 0;
        for (int i = 0; i < 4; i++) {
            if (units[i] != null && units[i].remaining != 0) {
                alive++;
            }
        }
        if (alive <= 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void tickFrame() {
        // Each panel slides at 6000 per ms of frame time, clamped between 0 and 50 px; see
        // speedGauge.
        if (fastForward && !GameCanvas2.paused) {
            if (speedGauge < 3276800) {
                speedGauge = (int) (speedGauge + GameCanvas2.frameDelta * 6000L);
                if (speedGauge > 3276800) {
                    speedGauge = 3276800;
                }
            }
        } else if (speedGauge > 0) {
            speedGauge = (int) (speedGauge - GameCanvas2.frameDelta * 6000L);
            if (speedGauge < 0) {
                speedGauge = 0;
            }
        }
        if (rushing && !GameCanvas2.paused) {
            if (rushGauge < 3276800) {
                rushGauge = (int) (rushGauge + GameCanvas2.frameDelta * 6000L);
                if (rushGauge > 3276800) {
                    rushGauge = 3276800;
                }
            }
        } else if (rushGauge > 0) {
            rushGauge = (int) (rushGauge - GameCanvas2.frameDelta * 6000L);
            if (rushGauge < 0) {
                rushGauge = 0;
            }

            Main.canvas.repaint();
        }
        // While suspended, the frame ends after the panels, so no timer, shimmer or game state
        // advances.
        if (suspended) {
            ByteUtil.sleep(rushGauge != 0 ? 25L : 100L);
            return;
        }
        frameAccum += GameCanvas2.frameDelta;
        if (frameAccum > 1000L) {
            frameAccum = 1000L;
        }
        // one random board cell changes its shade per 200 ms of elapsed time
        while (frameAccum > 0L) {
            // Masking to 16 bits keeps both indexes in 0 to 15.
            int col = (ByteUtil.random.nextInt() & 0xffff) % 16;
            int row = (ByteUtil.random.nextInt() & 0xffff) % 16;
            byte shade = Board.tileShade[col][row];
            // Shades 0 and 2 become 1, and any other shade becomes 0 or 2 at random; drawCell then
            // redraws that cell.
            if (shade != 0 && shade != 2) {
                Board.tileShade[col][row] = (byte) ((ByteUtil.random.nextInt()
                        & 1) * 2);
            } else {
                Board.tileShade[col][row] = 1;
            }
            Board.drawCell(col, row);
            frameAccum -= 200L;
        }

        moveParticles();
        switch (screenState) {
            case 0:
            case 5:
            case 10:
            case 12:
            case 13:
                Main.canvas.repaint();
                break;

            // Waits 200 ms per frame until onAnimationDone can begin play.
            case 1:
                ByteUtil.sleep(200L);
                onAnimationDone();
                Main.canvas.repaint();
                break;

            case 2:
            case 7:
                // On time-out the player's move is forced as a pass (kind 6), which spends nothing
                // and refills the timer through moveUnit.
                if (!timerPaused) {
                    timeRemaining -= GameCanvas2.frameDelta;
                }
                if (timeRemaining <= 0L) {
                    timeRemaining = 0L;
                    fastForward = false;
                    rushing = false;
                    moveUnit(units[0], 0, 0, 6, 0);
                }
                Main.canvas.repaint();
                break;

            case 3:
                animateMove();
                Main.canvas.repaint();
                break;

            // When every other army has queued for this turn, one queued attack runs; once none is
            // left for this turn, dispatchQueuedAttack moves on with advanceTurn.
            case 4:
                if (allOthersQueued()) {
                    dispatchQueuedAttack();
                } else if (allActed()) {
                    advanceTurn();
                }
                Main.canvas.repaint();
                break;

            case 9:
                // The roster waits until each enemy is active or moves by itself. A lone army has
                // no opponent, so a message shows and play returns to the menu; otherwise the
                // enemy phase starts once no army's side id is below the player's.
                if (reinforcementsReady()) {
                    if (countUnits() <= 1) {
                        GameCanvas2.showDialog(
                            null,
                            texts[0],
                            texts[132],
                            null,
                            6316128);
                        returnToMenu();
                        break;
                    }
                    if (allUnitsAtLeast(units[0].side)) {
                        startEnemyPhase();
                    }
                }
                Main.canvas.repaint();
                break;

            default:
                break;
        }

        ByteUtil.sleep(25L);
    }

    private static void moveParticles() {
        for (int i = 0; i < particleCount; i++) {
            // Particles drift up and to the left. frameDelta × 209 in 16.16 per ms is about 3.2 px
            // a second upward and half that leftward.
            particleX[i] = (int) ((long) particleX[i]
                    - GameCanvas2.frameDelta * 209L / 2L);
            particleY[i] = (int) ((long) particleY[i]
                    - GameCanvas2.frameDelta * 209L);
            // Once past -10 px on either axis, a particle restarts below the screen at y 320 to
            // 479, with x between -359 and 359.
            if ((particleX[i] >> 16) < -10 || (particleY[i] >> 16) < -10) {
                particleX[i] = (ByteUtil.random.nextInt() % 65535 % 360) << 16;
                particleY[i] = (320 + (ByteUtil.random.nextInt() & 0xffff) % 160) << 16;
            }
        }
    }

    private static void animateMove() {
        // Drop speed, in 1/256 px per ms after dividing by 170: kind 0 uses 4598 (about 106 px/s),
        // kind 4 uses 3762 (about 86 px/s), and kinds 2, 3 and 5 use 2717 (about 62 px/s).
        int moveSpeed = 2717;
        int newState;

        // Case 0 falls through case 4 into the shared drop code; the moveMode test keeps kind 0's
        // speed.
        switch (moveMode) {
            case 0:
                moveSpeed = 4598;

            case 4:
                if (moveMode == 4) {
                    moveSpeed = 3762;
                }

            case 2:
            case 3:
            case 5:
                // The shot rises from below the screen, and its impact is applied only on the
                // frame where it crosses destY. Kinds 0, 3 and 4 switch to state 4 inside
                // finishMove at impact. Kinds 2 and 5 leave the state alone, keep rising and end
                // here once the sprite is above y -52.
                if (animY > destY) {
                    animY = (int) ((long) animY
                            - GameCanvas2.frameDelta * moveSpeed / 170L);
                    if (animY <= destY) {
                        finishMove();
                    }
                } else {
                    animY = (int) ((long) animY
                            - GameCanvas2.frameDelta * moveSpeed / 170L);
                }
                if ((animY >> 8) >= -52) {
                    return;
                }
                newState = 4;
                break;

            case 1: {
                long speed;
                // The beam moves at most half a cell (32768) per frame, so it passes through each
                // cell; a 20 ms frame moves 6400, about a tenth of a cell.
                if ((speed = GameCanvas2.frameDelta * 10L * 32L) > 32768L) {
                    speed = 32768L;
                }
                if (animX < destX) {
                    animX = (int) ((long) animX + speed);
                } else if (animX > destX) {
                    animX = (int) ((long) animX - speed);
                }
                if (animY < destY) {
                    animY = (int) ((long) animY + speed);
                } else if (animY > destY) {
                    animY = (int) ((long) animY - speed);
                }
                targetCol = animX >> 16;
                targetRow = animY >> 16;
                // Inside the board, the beam stops at the first cell holding a unit whose hits
                // have not reached its size. A hidden one is hit through finishMove; an uncovered
                // one just ends the shot. Empty or sunk cells are uncovered, and the player is
                // charged a miss for each newly uncovered cell.
                if (targetCol >= 0 && targetCol < 16
                        && targetRow >= 0 && targetRow < 16) {
                    Unit enemy;
                    if ((enemy = Board.cells[targetCol][targetRow]) != null
                            && enemy.hits != enemy.size) {
                        if (!Board.revealed[targetCol][targetRow]) {
                            finishMove();
                        } else {
                            screenState = 4;
                        }
                    } else {
                        if (selectedUnit == units[0]
                            && !Board.revealed[targetCol][targetRow]) {
                            missCount++;
                        }

                        Board.revealed[targetCol][targetRow] = true;
                        Board.drawCell(targetCol, targetRow);
                    }
                    // The beam also stops at the cell findTargetTile chose.
                    if (targetCol == lastTargetX
                            && targetRow == lastTargetY) {
                        newState = 4;
                        break;
                    }
                    return;
                }
                // Leaving the board ends the shot.
                screenState = 4;
                return;
            }

            case 6:
                newState = 4;
                break;

            default:
                return;
        }

        screenState = newState;
    }

    /**
     * Applies the hit at targetCol/targetRow. For the player only, it then compares hitCount and
     * shipsSunk with the values saved here to show banners and add bonus score.
     */
    private static void finishMove() {
        int hitsBefore = hitCount;
        int sunkBefore = shipsSunk;
        switch (moveMode) {
            case 0:
                Board.revealAt(targetCol, targetRow);
                break;

            case 1:
                Board.revealAt(targetCol, targetRow);
                break;

            case 2:
                // The scatter hits five of the twelve cells around the target, drawn from rng
                // seeded with the aim, so the same aim repeats the pattern and a cell can be drawn
                // twice. This kind skips the score and banners below.
                rng.setSeed(moveParam);
                for (int i = 0; i < 5; i++) {
                    int cell = (rng.nextInt() & 0xffffff) % 12;
                    Board.revealAt(
                        targetCol + neighborDx[cell],
                        targetRow + neighborDy[cell]);
                }

                return;

            case 3:
                Board.hitKamikaze(targetCol, targetRow);
                break;

            case 4:
                // Plus shape: the four orthogonal neighbours, then the centre.
                Board.revealAt(targetCol, targetRow - 1);
                Board.revealAt(targetCol - 1, targetRow);
                Board.revealAt(targetCol + 1, targetRow);
                Board.revealAt(targetCol, targetRow + 1);
                Board.revealAt(targetCol, targetRow);
                break;

            case 5:
                // Kind 5 only places a kamikaze, only for the player, and shows no banner.
                if (selectedUnit == units[0]) {
                    Board.addKamikaze(targetCol, targetRow);
                }
                return;

            default:
                break;
        }

        int delta;
        if (selectedUnit == units[0]) {
            if (moveMode != 3) {
                // delta is this shot's hits minus one. Two to five hits give delta 1 to 4, a
                // banner and (delta + 1)² × 25 points, so 3 hits add 225. delta -1 means no hit
                // and shows a random banner half the time. Exactly one hit shows nothing.
                if ((delta = hitCount - hitsBefore - 1) > 0 && delta < 5) {
                    GameCanvas2.showDialog(
                        units[0],
                        texts[54 + delta - 1],
                        texts[132],
                        null,
                        6316128,
                        1000L,
                        5000L,
                        0);
                    score += (delta + 1) * (delta + 1) * 25;
                } else if (delta == -1 && (ByteUtil.random.nextInt() & 1) == 0) {
                    GameCanvas2.showDialog(
                        units[0],
                        texts[73 + (ByteUtil.random.nextInt() & 3)],
                        texts[132],
                        null,
                        6316128,
                        1000L,
                        5000L,
                        0);
                }
            }
            // One ship sunk shows a banner half the time. Sinking two or more at once always shows
            // one and adds 300.
            if ((delta = shipsSunk - sunkBefore) == 1) {
                if ((ByteUtil.random.nextInt() & 1) == 0) {
                    GameCanvas2.showDialog(
                        units[0],
                        texts[58 + (ByteUtil.random.nextInt() & 3)],
                        texts[132],
                        null,
                        6316128,
                        1000L,
                        5000L,
                        0);
                }
            } else if (delta > 1) {
                GameCanvas2.showDialog(
                    units[0],
                    texts[62],
                    texts[132],
                    null,
                    6316128,
                    1000L,
                    5000L,
                    0);
                score += 300;
            }
        }
        screenState = 4;
    }

    private static void dispatchQueuedAttack() {
        if (GameCanvas2.paused) {
            return;
        }

        // Runs only the first entry due this turn. After that shot resolves, tickFrame calls again
        // from state 4, and advanceTurn comes once no entry is due.
        for (int i = 0; i < 8; i++) {
            if (queuedTurns[i] == turnCounter) {
                moveUnit(
                    queuedUnits[i],
                    queuedX[i],
                    queuedY[i],
                    queuedKind[i],
                    queuedExtra[i]);
                queuedTurns[i] = -1;
                queuedUnits[i] = null;
                return;
            }
        }

        advanceTurn();
    }

    private static boolean allActed() {
        // countUnits counts every present army, whether beaten or not.
        if (actionsDone == countUnits()) {
            return true;
        }

        return false;
    }

    private static boolean reinforcementsReady() {
        // True when each enemy is active or moves by itself (moves 1); the player's slot is not
        // checked.
        for (int i = 1; i < 4; i++) {
            if (units[i] != null && !units[i].active
                    && units[i].moves != 1) {
                return false;
            }
        }

        return true;
    }

    private static boolean allOthersQueued() {
        int count = 0;
        for (int i = 1; i < 4; i++) {
            // An enemy counts once its moveIndex reaches this turn, and the total must equal the
            // number of armies other than the player's.
            if (units[i] != null && units[i].moveIndex >= turnCounter) {
                count++;
            }
        }

        if (count == countUnits() - 1) {
            return true;
        }

        return false;
    }

    private static void startEnemyPhase() {
        stockSeed = ByteUtil.random.nextInt();
        pendingSkip = false;
        endPending = false;
        for (int i = 0; i < 4; i++) {
            Army unit;
            if ((unit = units[i]) != null) {
                unit.prepareCounts();
            }
        }

        // State 1 plus an immediate onAnimationDone begins play at once when every army is ready;
        // otherwise tickFrame keeps polling.
        screenState = 1;
        onAnimationDone();
    }

    private static void returnToMenu() {
        // Menu music resumes only when music is on.
        if (Settings.musicVolume != 0) {
            MusicCanvas.stopPlayer(MusicCanvas.battlePlayer);
            MusicCanvas.playLooped(
                MusicCanvas.menuPlayer,
                Settings.musicVolume);
        }

        // Leaving a seeded fight midway returns the stake to neutral, and the player loses one
        // tile for each enemy still standing. endTurn clears seeded first, so only a fight left
        // before it ends pays this.
        if (Settings.seeded) {
            releaseTiles(true);
            for (int i = 1; i < 4; i++) {
                if (units[i] != null && units[i].remaining > 0) {
                    claimBestTile(units[0].color + 1);
                }
            }
        }

        GameMenu.clearScreen();
        GameMenu.buildScreens();
        if (freePlay) {
            GameCanvas2.state = 1;
        }
    }

    public static void onMenuAction(int item, int command) {
        // command matches the last number this class passes to GameCanvas2.showDialog, and item 0
        // is the first choice. 1 is quit from the menu panel, 2 the result-screen choice (enemy
        // phase again or leave), 3 continue after defeat, 4 resume from suspension, 6 the next
        // campaign fight, 7 ending the turn and 12 the intro.
        switch (command) {
            case 1:
                if (item == 0) {
                    returnToMenu();
                    return;
                }
                break;

            case 2:
                if (item == 0) {
                    startEnemyPhase();
                    return;
                }
                returnToMenu();
                return;

            case 3:
                if (item == 0) {
                    advanceTurn();
                    return;
                }
                endTurn();
                return;

            case 4:
                suspended = false;
                break;

            case 5:
                return;

            case 6:
                if (item == 0) {
                    startLevel(true);
                    return;
                }
                returnToMenu();
                return;

            case 7:
                if (item == 0) {
                    // Ending the turn is left to the player's Army.
                    units[0].finishTurn();
                    return;
                }
                break;

            case 8:
                return;

            case 9:
                return;

            case 10:
            case 11:
                return;

            case 12:
                // Sets a point 3 s ahead on GameCanvas2.now; queueAttack and startLevel reset it
                // to -1.
                delayUntil = GameCanvas2.now + 3000L;
                return;

            case 13:
                return;

            case 14:
                return;

            case 257:
                return;

            case 258:
                return;

            case 259:
                return;

            default:
                break;
        }
    }

    public static void onKeyPressed(int key) {
        // An open panel takes every key, the left panel first.
        if (fastForward) {
            handleTurnKey(key);
            return;
        }
        if (rushing) {
            handleMenuKey(key);
            return;
        }
        // In the playing states, key -6 opens the left panel and -7 the right one; the key then
        // still reaches that state's own handler below.
        if (
            screenState != 10 && screenState != 0
                && screenState != 5 && screenState != 1
                && screenState != 9 && screenState != 13) {
            if (key == -6) {
                fastForward = true;
            } else if (key == -7) {
                rushing = true;
            }
        }

        switch (screenState) {
            case 0:
                handleTitleKey(key);
                return;

            case 2:
                handleBoardKey(key);
                return;

            case 5:
                // After a tier-5 campaign win, key -5 leads to the scrolling texts[95] instead of
                // the result figures.
                if (key == -5) {
                    if (lastAttackTier == 5) {
                        screenState = 13;
                    } else {
                        screenState = 12;
                    }
                }
                return;

            case 7:
                handleHelpKey(key);
                return;

            case 9:
                if (key == -7) {
                    returnToMenu();
                }
                return;

            case 10:
                if (key == 53 || key == -5 || key == -7) {
                    advanceTurn();
                    showIntro();
                }
                return;

            case 12:
                handleResultKey(key);
                return;

            case 13:
                if (key == -5) {
                    returnToMenu();
                    return;
                }
                if (key == -2) {
                    // Scrolling stops when the last eight lines fill the view, so 20 wrapped lines
                    // allow offsets 0 to 12.
                    scrollOffset++;
                    int maxOffset = helpOffsets.length / 2 - 8;
                    if (scrollOffset > maxOffset) {
                        scrollOffset = maxOffset;
                    }
                } else if (key == -1) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        return;
                    }
                }
                return;

            default:
                return;
        }
    }

    private static void handleMenuKey(int key) {
        if (key == -1) {
            // Adding 5 instead of subtracting 1 keeps the index non-negative, so tab 0 moves up to
            // 5.
            menuTab = (menuTab + 6 - 1) % 6;
            return;
        }
        if (key == -2) {
            menuTab = (menuTab + 1) % 6;
            return;
        }
        if (key == -5) {
            // Tab 0 asks to quit (dialog command 1), tab 1 asks to end the turn while the player
            // still has something left (command 7), and tab 4 suspends free play (command 4).
            switch (menuTab) {
                case 0:
                    GameCanvas2.showDialog(
                        units[0],
                        texts[147],
                        texts[192],
                        texts[123],
                        6316128,
                        1);
                    break;

                case 1:
                    if (units[0].remaining > 0) {
                        GameCanvas2.showDialog(
                            units[0],
                            texts[149],
                            texts[192],
                            texts[123],
                            6316128,
                            7);
                    }
                    break;

                case 4:
                    if (freePlay) {
                        suspended = true;
                        GameCanvas2.showDialog(
                            null,
                            texts[137],
                            texts[28],
                            null,
                            6316128,
                            4);
                    }
                    break;

                default:
                    break;
            }

            Settings.save();
            rushing = false;
            return;
        }
        // Keys -3 and -4 step the volume of tab 2 or tab 3 by 10 within 0 to 100 through
        // GameMenu.handleCommand.
        if (key == -3) {
            byte option;
            int value;
            switch (menuTab) {
                case 2:
                    if (Settings.sfxVolume > 0) {
                        option = 11;
                        value = Settings.sfxVolume - 10;
                    } else {
                        return;
                    }
                    break;

                case 3:
                    if (Settings.musicVolume > 0) {
                        option = 68;
                        value = Settings.musicVolume - 10;
                    } else {
                        return;
                    }
                    break;

                default:
                    return;
            }

            GameMenu.handleCommand(option, value);
            return;
        }
        if (key == -4) {
            byte option;
            int value;
            switch (menuTab) {
                case 2:
                    if (Settings.sfxVolume < 100) {
                        option = 11;
                        value = Settings.sfxVolume + 10;
                    } else {
                        return;
                    }
                    break;

                case 3:
                    if (Settings.musicVolume < 100) {
                        option = 68;
                        value = Settings.musicVolume + 10;
                    } else {
                        return;
                    }
                    break;

                default:
                    return;
            }

            GameMenu.handleCommand(option, value);
            return;
        }
        // Key -6 switches to the left panel, and -7 or 2147483401 closes the panel; any other key
        // returns without saving.
        if (key == -6) {
            rushing = false;
            fastForward = true;
        } else if (key == -7 || key == 2147483401) {
            rushing = false;
        } else {
            return;
        }
        Settings.save();
    }

    private static void handleResultKey(int key) {
        // Campaign fights always offer dialog 6. Other fights with an enemy left offer dialog 2,
        // and a fight with a single army goes straight to the menu.
        if (key == -5) {
            if (gameMode == 1) {
                GameCanvas2.showDialog(
                    units[0],
                    texts[94],
                    texts[192],
                    texts[123],
                    6316128,
                    6);
                return;
            }
            if (countUnits() > 1) {
                GameCanvas2.showDialog(
                    units[0],
                    texts[148],
                    texts[192],
                    texts[123],
                    6316128,
                    2);
            } else {
                returnToMenu();
            }
        }
    }

    private static void handleHelpKey(int key) {
        // Key -4 moves the entry point right. Along the top it steps on and at 15 turns onto the
        // right side, and along the bottom it steps rightward and at 32 turns onto the right
        // side's last row. From the left side it jumps across to the same row on the right, so 50
        // (row 13) becomes 29.
        if (key == -4) {
            if (aimAngle < 16) {
                aimAngle++;
            } else if (aimAngle >= 32) {
                if (aimAngle < 48) {
                    aimAngle--;
                } else {
                    aimAngle = 32 - aimAngle % 16 - 1;
                }
            }
        } else if (key == -3) {
            // Key -3 mirrors it: leftward along the top (0 wraps to 63, row 0 of the left side)
            // and along the bottom, and from the right side across to the same row on the left, so
            // 20 (row 4) becomes 59.
            if (aimAngle < 16) {
                aimAngle--;
            } else if (aimAngle < 32) {
                aimAngle = 64 - aimAngle % 16 - 1;
            } else if (aimAngle < 48) {
                aimAngle++;
            }
        } else if (key == -1) {
            // Key -1 moves up. On either side it climbs a row, and from the bottom it jumps to the
            // same column on the top, so 35 (column 12) becomes 12.
            if (aimAngle >= 16) {
                if (aimAngle < 32) {
                    aimAngle--;
                } else if (aimAngle < 48) {
                    aimAngle = 16
                            - (aimAngle - 16 + 16) % 16 - 1;
                } else {
                    aimAngle++;
                }
            }
        } else if (key == -2) {
            // Key -2 moves down the same way, and from the top it jumps to the same column on the
            // bottom, so 5 becomes 42 (column 5).
            if (aimAngle < 16) {
                aimAngle = 48 - aimAngle % 16 - 1;
            } else if (aimAngle < 32) {
                aimAngle++;
            } else if (aimAngle >= 48) {
                aimAngle--;
            }
        } else if (key == -5) {
            handleBoardKey(-5);
        } else if (key == -6) {
            fastForward = true;
        } else if (key == -7) {
            fastForward = false;
            rushing = true;
        }

        // Adding 64 before the modulo folds -1 to 63 and 64 to 0.
        aimAngle = (aimAngle + 32 + 32) % 64;
    }

    /**
     * Steps weapon through the six kinds, skipping any the player has none of. Kind 0 is never
     * skipped, so the loop always ends: from 3, with counts[2] and counts[1] at 0, up lands on 0.
     */
    private static void handleTurnKey(int key) {
        if (key == -1) {
            do {
                weapon = (weapon + 5) % 6;
                if (weapon == 0) {
                    return;
                }

                if (units[0].counts[weapon] != 0) {
                    return;
                }
            } while (true);
        }
        if (key == -2) {
            do {
                weapon = (weapon + 1) % 6;
                if (weapon == 0) {
                    return;
                }

                if (units[0].counts[weapon] != 0) {
                    return;
                }
            } while (true);
        } else if (key == -5 || key == -6) {
            // Closing the panel returns to aiming: the beam (kind 1) aims in state 7 and the other
            // kinds in state 2.
            pendingSkip = false;
            fastForward = false;
            if (screenState == 2 || screenState == 7) {
                if (weapon == 1) {
                    screenState = 7;
                    return;
                } else {
                    screenState = 2;
                    return;
                }
            }
        } else if (key == -7) {
            pendingSkip = false;
            fastForward = false;
            rushing = true;
        }
    }

    private static void handleBoardKey(int key) {
        if (key == -3) {
            if (cursorX > 0) {
                cursorX--;
            }
        } else if (key == -4) {
            if (cursorX < 15) {
                cursorX++;
            }
        } else if (key == -1) {
            if (cursorY > 0) {
                cursorY--;
            }
        } else if (key == -2) {
            if (cursorY < 15) {
                cursorY++;
            }
        } else if (key == -5) {
            // Firing is refused on the player's own units unless the weapon is kind 1 or 5, and on
            // cells already uncovered for kinds 0, 3 and 4; the message says whether such a cell
            // holds a unit.
            if (
                weapon != 1 && weapon != 5
                    && Board.cells[cursorX][cursorY] != null
                    && Board.cells[cursorX][cursorY].owner == units[0]) {
                GameCanvas2.showDialog(
                    units[0],
                    texts[127],
                    texts[132],
                    null,
                    6316128);
            } else if (
                Board.revealed[cursorX][cursorY] && weapon != 2
                    && weapon != 1 && weapon != 5) {
                if (
                    Board.revealed[cursorX][cursorY]
                        && Board.cells[cursorX][cursorY] != null) {
                    GameCanvas2.showDialog(
                        units[0],
                        texts[128],
                        texts[132],
                        null,
                        6316128);
                } else {
                    GameCanvas2.showDialog(
                        units[0],
                        texts[129],
                        texts[132],
                        null,
                        6316128);
                }
            } else {
                // findTargetTile moves the cursor to the beam's stopping cell, so the cursor is
                // put back once the shot is set up.
                int prevX = cursorX;
                int prevY = cursorY;
                if (weapon == 2) {
                    lastAim = ByteUtil.random.nextInt();
                }
                if (weapon == 1) {
                    findTargetTile();
                    lastAim = aimAngle;
                }
                moveUnit(units[0], cursorX, cursorY, weapon, lastAim);
                cursorX = prevX;
                cursorY = prevY;
            }
        }
        if (weapon == 2) {
            if (cursorX > 16) {
                cursorX = 16;
            }
            if (cursorY > 16) {
                cursorY = 16;
            }
        }
    }

    private static void handleTitleKey(int key) {
        // Until every army is ready and there is someone to fight, only key -7 works, leaving for
        // the menu.
        if (
            !allUnitsAtLeast(units[0].side) || countUnits() <= 1) {
            if (key == -7) {
                returnToMenu();
            }
            return;
        }

        if (key == -5 || key == -7) {
            screenState = 1;
            onAnimationDone();
            Main.canvas.repaint();
        }
    }

    private static void moveUnit(Army unit, int x, int y, int action, int aim) {
        // A pass (6) spends nothing.
        if (action != 6) {
            unit.counts[action]--;
            // When the player uses the last item of a kind, handleTurnKey(-2) steps weapon to
            // the next kind that has a count left. pendingSkip then makes advanceTurn open the
            // left panel on the next turn.
            if (
                unit == units[0]
                    && unit.counts[action] == 0) {
                pendingSkip = true;
                handleTurnKey(-2);
            }
        }
        // Every move, the player's or an enemy's, refills the turn timer.
        timeRemaining = currentTimeLimit;
        selectedUnit = unit;
        targetCol = x;
        targetRow = y;
        moveMode = action;
        moveParam = aim;
        switch (moveMode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                // A drop aims at the cell's top-left pixel from the board origin 15, 19 with 13 px
                // cells, and starts at y 359 (91904 = 359 << 8), below the 320 px screen. Cell 3,
                // 4 gives destX 54 << 8 and destY 71 << 8.
                destX = (15 + x * 13) << 8;
                destY = (19 + y * 13) << 8;
                animX = destX;
                animY = 91904;
                break;

            case 1:
                lastTargetX = x;
                lastTargetY = y;
                int startX;
                int startY;
                int endX;
                int endY;
                // the beam enters from the board edge picked by the aim angle
                if (moveParam >= 48) {
                    startX = 0;
                    startY = 15 - (moveParam - 48);
                    endX = 16;
                    endY = startY;
                } else if (moveParam >= 32) {
                    startX = 15 - (moveParam - 32);
                    startY = 16;
                    endX = startX;
                    endY = -1;
                } else if (moveParam >= 16) {
                    // For example, aim 20 starts the beam just past the right edge at column 16,
                    // row 4, heading for column -1 on the same row.
                    startX = 16;
                    startY = moveParam - 16;
                    endX = -1;
                    endY = startY;
                } else {
                    startX = moveParam;
                    startY = 0;
                    endX = startX;
                    endY = 16;
                }
                destX = endX << 16;
                destY = endY << 16;
                animX = startX << 16;
                animY = startY << 16;
                break;

            default:
                break;
        }
        // The shot animates in state 3 and counts as this army's action.
        screenState = 3;
        actionsDone++;
        Main.canvas.repaint();
    }

    public static void paint(Graphics g) {
        // States 2, 3, 4, 5, 7 and 13 draw their content and then get paintFrame's borders, timer
        // and panels on top; the other states draw complete screens and return.
        g.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 0:
                paintGameScreen(g, false);
                return;

            case 1:
                paintMenu(g);
                return;

            case 2:
            case 7:
                paintBoardFrame(g);
                break;

            case 3:
                paintMoveAnim(g);
                break;

            case 4:
                paintEmpty(g);
                break;

            case 5:
                paintTitle(g);
                break;

            case 9:
                paintGameScreen(g, true);
                return;

            case 10:
                paintBoard(g);
                return;

            case 12:
                paintBackdrop(g, backgroundImage);
                paintStats(g);
                return;

            case 13:
                paintHelp(g);
                break;

            default:
                return;
        }
        paintFrame(g);
    }

    private static void paintHelp(Graphics g) {
        paintBoardFrame(g);
        g.setClip(0, 0, 240, 320);
        // The board area is blanked, and texts[95] is drawn centred from scrollOffset.
        g.setColor(2113664);
        g.fillRect(15, 19, 209, 209);
        paintTextList(
            g,
            texts[95],
            helpOffsets,
            false,
            0,
            scrollOffset,
            false,
            15,
            15,
            210,
            320,
            true);
    }

    public static void paintGauge(
        Graphics g,
        int level,
        int x,
        int y,
        int width,
        int height) {
        g.setClip(0, 0, 240, 320);
        // Ten bars of rising height. Bar i is lit when i × 10 is below level, so level 35 lights
        // four bars; at level 0 texts[121] is drawn across the gauge as well.
        int cell = (width - 3) / 10;
        for (int i = 0; i < 10; i++) {
            g.setColor(i * 10 < level ? 65280 : 32512);
            int filled = height * (i + 1) / 10;
            g.fillRect(x + i * cell, y + height - filled, cell - 1, filled);
        }
        if (level == 0) {
            BitmapFont.drawBytes(
                g,
                texts[121],
                x + width / 2,
                y + height / 2,
                3);
        }
    }

    private static void paintBackdrop(Graphics g, Image image) {
        if (image != null) {
            // The 60 px tile scrolls left one pixel per 128 ms and down one per 256 ms. Starting
            // each row and column at a negative offset keeps the whole screen covered.
            int offsetX = (int) (GameCanvas2.now >> 7 & 0xffffL) % 60;
            int offsetY = (int) (60L - ((GameCanvas2.now >> 8) % 60L & 0xffffL));
            for (
                int y = -offsetY; y < 320; y += 60) {
                for (int x = -offsetX; x < 240; x += 60) {
                    g.drawImage(image, x, y, 20);
                }
            }
        } else {
            g.setColor(5275856);
            g.fillRect(0, 0, 240, 320);
        }

        paintParticles(g);
    }

    private static void paintHud(Graphics g) {
        // A spinning disc made of five shaded 20° slices, each doubled 180° away, turning one
        // degree per 32 ms.
        g.setClip(61, 233, 48, 48);
        g.setColor(0);
        g.fillArc(58, 230, 54, 54, 0, 360);
        for (int i = 1; i < 6; i++) {
            g.setColor(i * 35 << 8);
            g.fillArc(
                59,
                231,
                52,
                52,
                (int) (GameCanvas2.now / 32L + i * 20),
                20);
            g.fillArc(
                59,
                231,
                52,
                52,
                (int) (GameCanvas2.now / 32L + i * 20 + 180L),
                20);
        }

        g.setClip(0, 16, 240, 34);
        g.drawImage(borderSide, 12, 36, 0);
        g.setClip(0, 49, 240, 182);
        g.drawImage(borderSide, 12, 35, 0);
        g.setClip(0, 230, 240, 18);
        g.drawImage(borderSide, 12, 34, 0);
        g.setClip(218, 16, 10, 34);
        g.drawImage(borderSide, 218, 36, 0);
        g.setClip(218, 49, 10, 182);
        g.drawImage(borderSide, 218, 35, 0);
        g.setClip(218, 230, 10, 18);
        g.drawImage(borderSide, 218, 34, 0);
        g.setClip(0, 20, 120, 16);
        g.drawImage(borderTop, 12, 20, 0);
        g.setClip(120, 20, 108, 16);
        g.drawImage(borderTop, -12, 20, 0);
        g.setClip(12, 228, 0, 92);
        g.drawImage(borderTop, 12, 212, 0);
        g.setClip(0, 228, 0, 92);
        g.drawImage(borderTop, -35, 212, 0);
        g.setClip(240, 228, -12, 92);
        g.drawImage(borderTop, -12, 212, 0);
        g.setClip(9, 12, 74, 19);
        g.drawImage(borderTop, -231, 12, 0);
        g.setClip(9, 31, 17, 16);
        g.drawImage(borderTop, -231, 11, 0);
        g.setClip(9, 47, 13, 21);
        g.drawImage(borderTop, -250, 27, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(bannerImage, 13, 228, 20);
        // In game, each army shows a 6 px marker cut from unitSheet at 6 px per colour.
        if (GameCanvas2.state == 3) {
            for (int i = 0; i < 4; i++) {
                Army unit;
                if ((unit = units[i]) != null) {
                    g.setClip(Layout.xPosA[i], 238, 6, 11);
                    g.drawImage(
                        unitSheet,
                        Layout.xPosA[i] - 0
                            - 6 * unit.color,
                        224,
                        0);
                }
            }
        }
    }

    /**
     * Settings.tiles holds the 16 × 16 map row by row, as paintBoard reads it.
     */
    public static int countTiles(int owner) {
        int count = 0;
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] == owner) {
                count++;
            }
        }

        return count;
    }

    private static void claimBestTile(int owner) {
        // Weights for the tile values around a candidate: neutral 5, any army's colour 4, pending
        // 3. The owner's tile with the heaviest surroundings goes back to neutral, so tiles
        // bordering neutral ground go first: an inland tile scores 32 plus jitter, one with three
        // neutral neighbours 35 plus jitter. With no such tile the map stays unchanged.
        tierWeights[1] = tierWeights[2] = tierWeights[3] = tierWeights[4] = 4;
        tierWeights[0] = 5;
        int bestTile = -1;
        int bestScore = -1;
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] != owner) {
                continue;
            }

            // neighbour weights plus a little random jitter
            int score = ByteUtil.random.nextInt() & 3;
            // Neighbour indexes wrap with & 0xff. For tile 15, the last of row 0, the right
            // neighbour is 16, the first of row 1, and the upper neighbour is 255, the last of the
            // bottom row.
            score += tierWeights[Settings.tiles[i + 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 + 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 + 1 & 0xff]];
            // Strict > keeps the first tile found on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestTile = i;
            }
        }

        if (bestTile == -1) {
            return;
        } else {
            Settings.tiles[bestTile] = 0;
            return;
        }
    }

    private static void claimTileFor(int team, boolean keep) {
        // Only the team's own tiles (1) and pending tiles (3) attract; other values weigh nothing,
        // so a neutral tile next to the team's land or the stake is picked, with jitter 0 to 3
        // breaking ties at random. Without a neutral tile, nothing changes.
        tierWeights[0] = tierWeights[1] = tierWeights[2] =
                tierWeights[3] = tierWeights[4] = 0;
        tierWeights[team] = 1;
        int bestTile = -1;
        int bestScore = -1;
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] != 0) {
                continue;
            }

            int score = ByteUtil.random.nextInt() & 3;
            score += tierWeights[Settings.tiles[i + 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 256 - 16 + 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 - 1 & 0xff]];
            score += tierWeights[Settings.tiles[i + 16 + 1 & 0xff]];
            if (score > bestScore) {
                bestScore = score;
                bestTile = i;
            }
        }

        if (bestTile == -1) {
            return;
        }
        // keep writes the team's value at once; otherwise the tile becomes pending (5) until
        // releaseTiles settles it.
        if (keep) {
            Settings.tiles[bestTile] = (byte) team;
        } else {
            Settings.tiles[bestTile] = (byte) 5;
        }
    }

    private static void releaseTiles(boolean all) {
        for (int i = 0; i < 256; i++) {
            // all sends pending tiles back to neutral; otherwise they become the player's.
            if (Settings.tiles[i] == 5) {
                if (all) {
                    Settings.tiles[i] = 0;
                } else {
                    Settings.tiles[i] = (byte) (units[0].color + 1);
                }
            }
        }
    }

    private static void updateStatusText() {
        int localScore = 0;
        for (int i = 0; i < 256; i++) {
            if (Settings.tiles[i] == units[0].color + 1) {
                localScore++;
            }
        }

        // Rounded down, so 128 of 256 tiles give 50%.
        int percent = localScore * 100 / 256;
        if (localScore < 256 && percent == 100) {
            percent = 99;
        }

        turnStatusText = new StringBuffer()
                .append(new String(texts[22]))
                .append(percent)
                .append("%")
                .toString();
    }

    private static void paintBoard(Graphics g) {
        paintBackdrop(g, backgroundImage);
        if (overlayImage != null) {
            g.setClip(12, 20, 206, 224);
            paintBackdrop(g, overlayImage);
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(13421789);
        // A 16 × 16 grid of 11 px cells from 30, 42; tiles are read row by row.
        for (int i = 0; i <= 16; i++) {
            int x = 30 + i * 11;
            g.drawLine(x, 42, x, 218);
        }

        for (int i = 0; i <= 16; i++) {
            int y = 42 + i * 11;
            g.drawLine(30, y, 206, y);
        }

        int tileIndex = 0;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                byte state;
                switch (state = Settings.tiles[tileIndex]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // The player's tiles pulse: (sine + 256) / 2 is added to each colour
                        // channel, and each channel is clamped at its full value.
                        if (state == Settings.playerColor + 1) {
                            int pulse = (sineTable[(int) (GameCanvas2.now >> 3 & 0xffL)]
                                    + 256) / 2;
                            int color;
                            if ((color = (Army.barColors[state] & 0xff0000)
                                + (pulse << 16)) > 16711680) {
                                color = 16711680;
                            }

                            int color2;
                            if ((color2 = (Army.barColors[state] & 0xff00)
                                + (pulse << 8)) > 65280) {
                                color2 = 65280;
                            }

                            int color3;
                            if ((color3 = (Army.barColors[state] & 0xff)
                                + pulse) > 255) {
                                color3 = 255;
                            }

                            g.setColor(color | color2 | color3);
                        } else {
                            g.setColor(Army.barColors[state]);
                        }

                        g.fillRect(
                            30 + col * 11 + 2,
                            42 + row * 11 + 2,
                            8,
                            8);
                        break;

                    // Pending tiles show as an outline whose brightness changes every 256 ms.
                    case 5: {
                        int highlight = (GameCanvas2.now & 0x100L) == 0L
                                ? 0
                                : 128;
                        g.setColor(
                            8355711 + (highlight << 16) + (highlight << 8)
                                + highlight);
                        g.drawRect(
                            30 + col * 11 + 1,
                            42 + row * 11 + 1,
                            9,
                            9);
                        break;
                    }

                    default:
                        break;
                }

                tileIndex++;
            }
        }

        if (!GameCanvas2.paused && turnStatusText != null) {
            // The status text is drawn twice, one pixel apart, for a shadow.
            g.setFont(boardFont);
            g.setColor(0);
            g.drawString(
                turnStatusText,
                120,
                123 - boardFont.getHeight() / 2,
                17);
            g.setColor(16777215);
            g.drawString(
                turnStatusText,
                119,
                123 - boardFont.getHeight() / 2 - 1,
                17);
        }
        paintHud(g);
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawBytes(g, texts[28], 196, 291, 17);
    }

    private static void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Labels sit at x 35 and 205, centred on that point by anchor 17.
        if (leftButton != -1) {
            BitmapFont.drawBytes(
                g,
                texts[softKeyTexts[leftButton]],
                35,
                291,
                17);
        }
        if (rightButton != -1) {
            BitmapFont.drawBytes(
                g,
                texts[softKeyTexts[rightButton]],
                205,
                291,
                17);
        }
    }

    private static void paintAim(Graphics g) {
        g.setColor(16711680);
        int stepX;
        int stepY;
        int x;
        int y;
        // Uses the same entry point and step as findTargetTile and moveUnit.
        if (aimAngle >= 48) {
            stepX = 1;
            stepY = 0;
            x = 0;
            y = 64 - aimAngle - 1;
        } else if (aimAngle >= 32) {
            stepX = 0;
            stepY = -1;
            y = 15;
            x = 48 - aimAngle - 1;
        } else if (aimAngle >= 16) {
            stepX = -1;
            stepY = 0;
            x = 15;
            y = aimAngle - 16;
        } else {
            stepX = 0;
            stepY = 1;
            y = 0;
            x = aimAngle;
        }
        g.setColor(8388608);

        do {
            Unit unit = Board.cells[x][y];
            paintArrow(g, x, y, stepX, stepY);
            // Arrows are drawn cell by cell until one has been drawn over a live unit of the
            // player's own army, or until the line leaves the board; other armies' units do not
            // stop it.
            if (
                unit != null && unit.hits != unit.size
                    && unit.owner == units[0]) {
                return;
            }
            x += stepX;
            y += stepY;
        } while (x >= 0 && y >= 0 && x < 16 && y < 16);
    }

    private static void paintArrow(
        Graphics g,
        int x,
        int y,
        int dx,
        int dy) {
        if (dx == -1) {
            // Each cell gets two 6 px strips. The sprite row comes from frameTable by the cell's
            // position plus the time / 300 ms, and each strip steps the frame by +1 or -1 (as + 3
            // & 3) depending on direction, so the pattern seems to move along the line.
            int frame = (int) (x * 2 + GameCanvas2.now / 300L) & 3;
            int drawX = 15 + x * 13 + 6;
            int drawY = 19 + y * 13 + 1;
            for (int i = 0; i < 2; i++) {
                int spriteY = frameTable[frame];
                g.setClip(drawX, drawY, 6, 11);
                g.drawImage(
                    unitSheet,
                    drawX - 54,
                    drawY - 22 - 11 * spriteY,
                    20);
                frame = frame + 1 & 3;
                drawX += 6;
            }
            return;
        }
        if (dx == 1) {
            int frame = (int) (x * 2 + GameCanvas2.now / 300L) & 3;
            int drawX = 15 + x * 13 - 6;
            int drawY = 19 + y * 13 + 1;
            for (int i = 0; i < 2; i++) {
                int spriteY = frameTable[frame];
                g.setClip(drawX, drawY, 6, 11);
                g.drawImage(
                    unitSheet,
                    drawX - 48,
                    drawY - 22 - 11 * spriteY,
                    20);
                frame = frame + 3 & 3;
                drawX += 6;
            }
            return;
        }
        if (dy == 1) {
            int frame = (int) (y * 2 + GameCanvas2.now / 300L) & 3;
            int drawX = 15 + x * 13 + 1;
            int drawY = 19 + y * 13 - 6;
            for (int i = 0; i < 2; i++) {
                int spriteY = frameTable[frame];
                g.setClip(drawX, drawY, 11, 6);
                g.drawImage(
                    unitSheet,
                    drawX - 48,
                    drawY - 55 - 6 * spriteY,
                    20);
                frame = frame + 3 & 3;
                drawY += 6;
            }
            return;
        }
        if (dy == -1) {
            int frame = (int) (y * 2 + GameCanvas2.now / 300L) & 3;
            int drawX = 15 + x * 13 + 1;
            int drawY = 19 + y * 13 + 6;
            for (int i = 0; i < 2; i++) {
                int spriteY = frameTable[frame];
                g.setClip(drawX, drawY, 11, 6);
                g.drawImage(
                    unitSheet,
                    drawX - 59,
                    drawY - 55 - 6 * spriteY,
                    20);
                frame = frame + 1 & 3;
                drawY += 6;
            }
        }
    }

    private static void findTargetTile() {
        int stepX;
        int stepY;
        int x;
        int y;
        if (aimAngle >= 48) {
            stepX = 1;
            stepY = 0;
            x = 0;
            y = 64 - aimAngle - 1;
        } else if (aimAngle >= 32) {
            stepX = 0;
            stepY = -1;
            y = 15;
            x = 48 - aimAngle - 1;
        } else if (aimAngle >= 16) {
            stepX = -1;
            stepY = 0;
            x = 15;
            y = aimAngle - 16;
        } else {
            stepX = 0;
            stepY = 1;
            y = 0;
            x = aimAngle;
        }

        // Walks from the entry edge until a cell holds a unit of any army whose hits have not
        // reached its size. With none on the line, it stops one step past the board, for example
        // at column -1, and the beam then flies off the far edge.
        do {
            Unit unit;
            if (
                (unit = Board.cells[x][y]) != null
                    && unit.hits != unit.size) {
                break;
            }

            x += stepX;
            y += stepY;
            if (
                x < 0 || y < 0 || x >= 16 || y >= 16) {
                break;
            }
        } while (true);

        cursorX = x;
        cursorY = y;
    }

    private static void paintTitle(Graphics g) {
        paintBoardFrame(g);
        if (!GameCanvas2.paused) {
            // The text block is centred on y 123 and bobs by sine × 209 / 1024. titleOffsets holds
            // two entries per line, so length × fontHeight / 4 is half the block's height.
            int y = 123
                    + (sineTable[(int) (GameCanvas2.now >> 6) & 0xff] * 209 >> 10)
                    - titleOffsets.length * BitmapFont.fontHeight / 4;
            paintTextList(
                g,
                texts[42],
                titleOffsets,
                false,
                0,
                0,
                false,
                15,
                y,
                210,
                320,
                true);
        }
    }

    private static void resetTurnStats() {
        turnScore = 0;
        score = 0;
        hitCount = 0;
        missCount = 0;
        shipsFound = 0;
        shipsSunk = 0;
        savedSpawns = 0;
        movesMade = 0;
    }

    private static void paintStats(Graphics g) {
        if (!GameCanvas2.paused) {
            paintButton(g, 24, 30, 192, 220, 3145840, 0, texts[15]);
            int y = 30 + BitmapFont.fontHeight;
            // A campaign win shows savedSpawns and a campaign loss with survivors shows movesMade;
            // the heading line differs for a win, a total wipe-out and a loss.
            if (gameMode == 1) {
                if (units[0].remaining > 0) {
                    BitmapFont.drawBytes(g, texts[114], 120, y, 17);
                    y += BitmapFont.fontHeight * 2;
                    BitmapFont.drawBytes(g, texts[103], 30, y, 0);
                    BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(savedSpawns), 210, y, 24);
                } else if (allUnitsDown) {
                    BitmapFont.drawBytes(g, texts[109], 120, y, 17);
                } else {
                    BitmapFont.drawBytes(g, texts[111], 120, y, 17);
                    y += BitmapFont.fontHeight * 2;
                    BitmapFont.drawBytes(g, texts[104], 30, y, 0);
                    BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(movesMade), 210, y, 24);
                }
            } else if (units[0].remaining > 0) {
                BitmapFont.drawBytes(g, texts[116], 120, y, 17);
            } else if (allUnitsDown) {
                BitmapFont.drawBytes(g, texts[109], 120, y, 17);
            } else {
                BitmapFont.drawBytes(g, texts[108], 120, y, 17);
            }
            y += BitmapFont.fontHeight * 2;
            BitmapFont.drawBytes(g, texts[112], 30, y, 0);
            BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(shipsFound), 210, y, 24);
            y += BitmapFont.fontHeight;
            BitmapFont.drawBytes(g, texts[115], 30, y, 0);
            BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(shipsSunk), 210, y, 24);
            y += BitmapFont.fontHeight * 2;
            // the hit statistics only fit with a small font
            if (220 > BitmapFont.fontHeight * 15) {
                // 220 > 15 × fontHeight holds for font heights up to 14.
                BitmapFont.drawBytes(g, texts[106], 30, y, 0);
                BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(missCount), 210, y, 24);
                y += BitmapFont.fontHeight;
                BitmapFont.drawBytes(g, texts[113], 30, y, 0);
                BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(hitCount), 210, y, 24);
                y += BitmapFont.fontHeight;
                BitmapFont.drawBytes(g, texts[102], 30, y, 0);
                // The hit share is rounded to nearest: 2 hits out of 3 shots give (200 + 1) / 3 =
                // 67, and no shots at all show 0.
                BitmapFont.drawBytes(
                    g,
                    ByteUtil.toDecimalBytes(hitCount + missCount == 0
                        ? 0
                        : (hitCount * 100 + (hitCount + missCount) / 2)
                            / (hitCount + missCount)),
                    210,
                    y,
                    24);
                y += BitmapFont.fontHeight * 2;
            }
            BitmapFont.drawBytes(g, texts[105], 30, y, 0);
            BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(score), 210, y, 24);
            y += BitmapFont.fontHeight;
            BitmapFont.drawBytes(g, texts[110], 30, y, 0);
            BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(turnScore), 210, y, 24);
            BitmapFont.drawBytes(
                g,
                texts[107],
                120,
                250 - BitmapFont.fontHeight * 3 / 2,
                17);
        }
    }

    private static void paintEmpty(Graphics g) {
        paintBoardFrame(g);
    }

    private static void paintMoveAnim(Graphics g) {
        paintBoardFrame(g);
        switch (moveMode) {
            case 0: {
                // lift is a tenth of the pixel distance to the target, so 130 px gives 13 and
                // moves the sprite away from its ground copy.
                int lift = Math.abs(destY - animY >> 8) / 10;
                paintSpriteFx(
                    g,
                    rangeMarker,
                    animX >> 8,
                    animY >> 8,
                    lift,
                    4,
                    10,
                    37,
                    8,
                    66,
                    0);
                return;
            }

            // The beam head sprite depends on the direction of travel. dx or dy is set opposite to
            // that direction, so the sparks trail behind.
            case 1: {
                int x = (animX >> 16) * 13 + 15 + 6;
                int y = (animY >> 16) * 13 + 19 + 6;
                int dx = 0;
                int dy = 0;
                if (destX < animX) {
                    dx = 1;
                    x -= 4;
                    y -= 2;
                    g.setClip(x, y, 9, 4);
                    g.drawImage(rangeMarker, x - 37, y - 28, 20);
                } else if (destX > animX) {
                    dx = -1;
                    x -= 4;
                    y -= 2;
                    g.setClip(x, y, 9, 4);
                    g.drawImage(rangeMarker, x - 37, y - 32, 20);
                } else if (destY < animY) {
                    dy = 1;
                    x -= 2;
                    y -= 4;
                    g.setClip(x, y, 4, 9);
                    g.drawImage(rangeMarker, x - 37, y - 18, 20);
                } else if (destY > animY) {
                    dy = -1;
                    x -= 2;
                    y -= 4;
                    g.setClip(x, y, 4, 9);
                    g.drawImage(rangeMarker, x - 42, y - 19, 20);
                }
                g.setClip(0, 0, 240, 320);
                // spark trail behind the beam head
                for (int i = 52; i > 13; i--) {
                    // Sparks sit 14 to 52 px back with jitter of up to ±(i / 4 + 3), which is ±16
                    // at the far end; farther sparks take later colorRamp entries.
                    int jitter = i * dx + ByteUtil.random.nextInt() % 65535 % (i / 4 + 4);
                    int jitterY = i * dy + ByteUtil.random.nextInt() % 65535 % (i / 4 + 4);
                    g.setColor(colorRamp[i * 6 / 39]);
                    g.drawLine(
                        x + jitter,
                        y + jitterY,
                        x + jitter,
                        y + jitterY);
                }

                return;
            }

            case 2: {
                int lift = Math.abs(destY - animY >> 8) / 10 + 13;
                paintSpriteFx(
                    g,
                    rangeMarker,
                    (animX >> 8) - 6,
                    animY >> 8,
                    lift,
                    37,
                    37,
                    0,
                    0,
                    66,
                    2);
                return;
            }

            case 3: {
                int lift = Math.abs(destY - animY >> 8) / 8;
                paintSpriteFx(
                    g,
                    rangeMarker,
                    animX >> 8,
                    animY >> 8,
                    lift,
                    10,
                    8,
                    37,
                    0,
                    66,
                    3);
                return;
            }

            case 4: {
                int lift = Math.abs(destY - animY >> 8) / 10;
                paintSpriteFx(
                    g,
                    rangeMarker,
                    animX >> 8,
                    animY >> 8,
                    lift,
                    5,
                    11,
                    42,
                    8,
                    66,
                    4);
                return;
            }

            case 5: {
                int lift = Math.abs(destY - animY >> 8) / 20 + 19;
                paintSpriteFx(
                    g,
                    rangeMarker,
                    animX >> 8,
                    animY >> 8,
                    lift,
                    43,
                    29,
                    0,
                    37,
                    66,
                    5);
                return;
            }

            default:
                return;
        }
    }

    private static void paintSpriteFx(
        Graphics g,
        Image image,
        int width,
        int height,
        int halfSize,
        int spriteW,
        int spriteH,
        int srcX,
        int srcY,
        int yOffset,
        int effect) {
        // Draws two copies. The first, taken yOffset rows lower in the sheet, sits at the shot's
        // point. The second is drawn halfSize left and 2 × halfSize up, over rectangles filled
        // with the shooter's light colour, so the pair separates as lift grows.
        int drawX = width + (halfSize - spriteW / 2 + 6);
        int drawY = height + (halfSize - spriteH / 2 + 6);
        g.setClip(drawX, drawY, spriteW, spriteH);
        g.drawImage(image, drawX - srcX, drawY - srcY - yOffset, 20);
        int shadowX = drawX - halfSize;
        int shadowY = drawY - 2 * halfSize;
        g.setClip(shadowX, shadowY, spriteW, spriteH);
        // With no selectedUnit, the fill keeps the current colour.
        if (selectedUnit != null) {
            g.setColor(Unit.lightColors[selectedUnit.color]);
        }

        switch (effect) {
            case 0:
                g.fillRect(shadowX + 1, shadowY + 2, 2, 2);
                break;

            case 2:
                g.fillRect(shadowX + 5, shadowY + 22, 26, 5);
                g.fillRect(shadowX + 14, shadowY + 16, 9, 10);
                break;

            case 4:
                g.fillRect(shadowX + 0, shadowY + 1, 5, 7);
                break;

            case 5:
                g.fillRect(shadowX + 8, shadowY + 6, 29, 6);
                g.fillRect(shadowX + 21, shadowY + 24, 2, 2);
                break;

            default:
                break;
        }

        g.drawImage(image, shadowX - srcX, shadowY - srcY, 20);
    }

    private static void paintUnitCard(
        Graphics g,
        Army unit,
        int x,
        int y,
        int width,
        int height,
        boolean active,
        int anchor) {
        // Draws a name box in the army's team colour with a shadow and a two-tone border; the name
        // is left-aligned for anchor 20 and right-aligned otherwise. highlightImage marks an
        // active army when active is requested.
        int color = Army.teamColors[unit.color];

        // draw the drop shadow
        g.setColor(0x303030);
        g.fillRect(x + 6 - 2, y + 6 - 2, width + 3, height + 3);

        // draw the background
        g.setColor(0x606060);
        g.fillRect(x, y, width, height);

        // draw the border
        g.setColor(color);
        g.drawRect(x, y, width, height);
        g.setColor(color | 0x606060);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setClip(x, y, width + 2, height + 2);
        g.setColor(color & 0xA0A0A0);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawBytes(
            g,
            unit.name,
            anchor == 20 ? x + 2 : x + width - 2,
            y,
            anchor);
        if (active && unit.active && highlightImage != null) {
            g.drawImage(highlightImage, 120, y + BitmapFont.fontHeight / 2, 3);
        }
    }

    private static void paintGameScreen(Graphics g, boolean showActive) {
        paintBackdrop(g, backgroundImage);
        if (overlayImage != null && !noBackdrop) {
            g.setClip(12, 20, 206, 224);
            paintBackdrop(g, overlayImage);
        }

        // Portraits zigzag down the screen: slots 0 and 2 on the left at x 28, slots 1 and 3 on
        // the right at 153. With fontHeight 13 spacing is 40, so the tops are at 42, 70 (40 − 12),
        // 122 (2 × 40) and 150 (3 × 36).
        int spacing = (63 + BitmapFont.fontHeight + 4) / 2;
        if (units[0] != null) {
            paintTile(
                g,
                28,
                42,
                units[0].character,
                units[0].color);

            paintUnitCard(
                g,
                units[0],
                27,
                103,
                117,
                BitmapFont.fontHeight + 2,
                showActive,
                20);
        }

        spacing -= 12;
        if (units[1] != null) {
            paintTile(
                g,
                153,
                42 + spacing,
                units[1].character,
                units[1].color);

            paintUnitCard(
                g,
                units[1],
                96,
                103 + spacing,
                117,
                BitmapFont.fontHeight + 2,
                showActive,
                24);
        }

        spacing += 12;
        if (units[2] != null) {
            paintTile(
                g,
                28,
                42 + spacing * 2,
                units[2].character,
                units[2].color);

            paintUnitCard(
                g,
                units[2],
                27,
                103 + spacing * 2,
                117,
                BitmapFont.fontHeight + 2,
                showActive,
                20);
        }

        spacing -= 4;
        if (units[3] != null) {
            paintTile(
                g,
                153,
                42 + spacing * 3,
                units[3].character,
                units[3].color);

            paintUnitCard(
                g,
                units[3],
                96,
                103 + spacing * 3,
                117,
                BitmapFont.fontHeight + 2,
                showActive,
                24);
        }
        paintHud(g);
        g.setClip(0, 0, 240, 320);
        // On the roster, the bottom lines wait for armies (texts[0] with texts[9]) or, once
        // everyone is ready and an opponent is present, offer texts[174].
        if (screenState == 0) {
            if (!allUnitsAtLeast(units[0].side)) {
                BitmapFont.drawBytes(
                    g,
                    texts[0],
                    120,
                    228 - BitmapFont.fontHeight * 2,
                    17);

                BitmapFont.drawBytes(g, texts[9], 196, 291, 17);
            } else if (countUnits() > 1) {
                BitmapFont.drawBytes(
                    g,
                    texts[174],
                    196,
                    291,
                    17);
            } else {
                BitmapFont.drawBytes(
                    g,
                    texts[0],
                    120,
                    228 - BitmapFont.fontHeight * 2,
                    17);

                BitmapFont.drawBytes(g, texts[9], 196, 291, 17);
            }
        } else if (screenState == 9) {
            BitmapFont.drawBytes(
                g,
                texts[151],
                196,
                291,
                17);
        }
    }

    public static void paintTile(
        Graphics g,
        int x,
        int y,
        byte kind,
        int color) {
        if (GameCanvas2.state == 3) {
            g.setClip(0, 0, 240, 320);
            g.setColor(3158064);
            // In game, a shadow box goes behind the frame.
            g.fillRect(x + 6 - 3, y + 6 - 3, 64, 67);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(Army.teamColors[color]);
        g.fillRect(x - 2, y - 2, 64, 67);
        g.setClip(x - 2, y - 2, 63, 66);
        g.setColor(Army.teamColors[color] | 0x606060);
        g.drawRect(x - 2, y - 2, 64, 67);
        g.setClip(x - 2, y - 2, 64, 67);
        g.setColor(Army.teamColors[color] & 0xa0a0a0);
        g.drawRect(x - 4, y - 4, 65, 68);
        g.setClip(x, y, 60, 63);
        // The portraits sheet stacks one 63 px picture per kind.
        if (portraits != null) {
            g.drawImage(portraits, x, y - kind * 63, 20);
        }
        // The fog overlay shows for 150 ms of every 4096 ms, phased by kind and colour so the
        // portraits flash at different times.
        if (
            fogImage != null
                && (GameCanvas2.now + kind * 578431 + color * 267823
                & 0xfffL) < 150L) {
            g.setClip(
                x + Layout.pointX[kind],
                y + Layout.pointY[kind],
                60,
                Layout.cornerY[kind]);
            g.drawImage(
                fogImage,
                x + Layout.pointX[kind],
                y + Layout.pointY[kind]
                    - Layout.cornerX[kind],
                20);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void paintMenu(Graphics g) {
        paintGameScreen(g, false);
    }

    /**
     * Draws the splash logo once, then drops it, collects garbage and pauses 200 ms.
     */
    public static void paintLogo(Graphics g) {
        if (GameCanvas2.logoImage == null) {
            return;
        }

        GameCanvas2.bannerDrawn = true;
        if (GameCanvas2.logoImage == null) {
            g.setColor(9437216);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(
                GameCanvas2.logoImage,
                120,
                320 - GameCanvas2.logoImage.getHeight(),
                17);
        }
        GameCanvas2.logoImage = null;
        System.gc();
        ByteUtil.sleep(200L);
    }

    private static void paintFrame(Graphics g) {
        // In game, the turn-timer dial fills the centre disc; elsewhere the disc is plain.
        if (GameCanvas2.state == 3) {
            paintLoading(g);
        } else {
            g.setColor(0);
            g.fillArc(
                94,
                232,
                50,
                50,
                0,
                360);
        }

        g.setClip(0, 16, 9, 14);
        g.drawImage(borderSide, -1, 16, 0);
        g.setClip(0, 29, 9, 182);
        g.drawImage(borderSide, -1, 15, 0);
        g.setClip(0, 210, 9, 18);
        g.drawImage(borderSide, -1, 14, 0);
        g.setClip(230, 16, 10, 14);
        g.drawImage(borderSide, 231, 16, 0);
        g.setClip(230, 29, 10, 182);
        g.drawImage(borderSide, 231, 15, 0);
        g.setClip(230, 210, 10, 18);
        g.drawImage(borderSide, 231, 14, 0);
        g.setClip(0, 0, 240, 16);
        g.drawImage(borderTop, 0, 0, 0);
        g.setClip(0, 228, 240, 92);
        g.drawImage(borderTop, 0, 212, 0);
        g.setClip(0, 0, 0, 0);
        g.drawImage(borderTop, 0, 0, 20);
        // Markers are drawn only for armies with something left, followed by the panels while
        // their gauges are open.
        if (GameCanvas2.state == 3) {
            for (int i = 0; i < 4; i++) {
                Army unit;
                if ((unit = units[i]) != null
                        && unit.remaining != 0) {
                    g.setClip(Layout.yPosA[i], 238, 6, 11);
                    g.drawImage(
                        unitSheet,
                        Layout.yPosA[i] - 0
                            - 6 * unit.color,
                        224,
                        0);
                }
            }

            if (speedGauge > 0) {
                paintLeftPanel(g);
            }
            if (rushGauge > 0) {
                paintRightPanel(g);
            }
        }
        // During a game, soft-key labels are hidden on the roster and map screens.
        if (
            (screenState != 10 && screenState != 0
            && screenState != 9)
                || GameCanvas2.state != 3) {
            paintSoftKeys(g);
        }
    }

    /**
     * Draw order is board image, units, blasts, particles and markers. In state 7 blasts come
     * after the aim, and with weapon 1 particles go over the aim instead of under it.
     */
    private static void paintBoardFrame(Graphics g) {
        if (GameCanvas2.state == 3) {
            g.setClip(0, 0, 240, 320);
            g.setColor(3158112);
            g.fillRect(6, 10, 9, 227);
            g.fillRect(224, 10, 9, 227);
            g.fillRect(6, 10, 227, 9);
            g.fillRect(6, 228, 227, 9);
            g.setClip(15, 19, 209, 209);
            g.drawImage(boardImage, 15, 19, 0);
            Board.drawUnits(g);
            if (screenState != 7) {
                Board.drawBlasts(g);
            }

            Board.drawExplosion(g);
            g.setClip(0, 0, 240, 320);
            // Two rows of backgroundImage tiles fill the strip under the board.
            for (
                int i = 0; i < 240; i += 60) {
                g.drawImage(backgroundImage, i, 249, 20);
                g.drawImage(backgroundImage, i, 309, 20);
            }

            if (weapon != 1) {
                paintParticles(g);
            }
            g.setClip(0, 0, 240, 320);
            if (screenState == 2) {
                if (weapon != 1) {
                    Board.drawTarget(g, cursorX, cursorY);
                } else {
                    paintAim(g);
                    Board.drawBlasts(g);
                }
            } else if (screenState == 7) {
                paintAim(g);
                Board.drawBlasts(g);
            }
            if (weapon == 1) {
                paintParticles(g);
            }

            Board.drawMarkers(g);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void addParticle() {
        // Start positions range from about -478 to 478 px across and -638 to 638 down, so many
        // begin off screen; moveParticles recycles those past -10.
        particleX[particleCount] = (ByteUtil.random.nextInt() % 240 * 2)
                << 16;
        particleY[particleCount] = (ByteUtil.random.nextInt() % 320 * 2)
                << 16;
        particleCount++;
    }

    private static void paintParticles(Graphics g) {
        if (GameCanvas2.state != 17 && !noBackdrop) {
            for (int i = 0; i < particleCount; i++) {
                // Each particle is two sprite pieces. scale, taken from the sine table, sets how
                // far up and left the second piece sits: at 256 that is 10 px left and 14 px up.
                // The look flips every 256 ms, phased per particle.
                int scale = sineTable[(int) ((GameCanvas2.now >>> 8) + i * 92641) & 0xff] / 2
                        + 256;
                int facingLeft = ((GameCanvas2.now >>> 8) + i * 43827 & 1L) == 0L
                        ? 1
                        : 0;
                int drawX = particleX[i] >> 16;
                int drawY = particleY[i] >> 16;
                if (facingLeft != 0) {
                    g.setClip(drawX, drawY, 21, 14);
                    g.drawImage(unitSheet, drawX - 64, drawY - 39, 20);
                    int px = drawX - (scale * 21 >>> 9);
                    int py = drawY - (scale * 14 * 2 >>> 9);
                    g.setClip(px, py, 21, 14);
                    g.drawImage(unitSheet, px - 64, py - 13, 20);
                } else {
                    drawX += 5;
                    g.setClip(drawX, drawY, 14, 12);
                    g.drawImage(unitSheet, drawX - 71, drawY - 53, 20);
                    int px = drawX - (scale * 21 >>> 9);
                    int py = drawY - (scale * 14 * 2 >>> 9);
                    g.setClip(px, py, 14, 12);
                    g.drawImage(unitSheet, px - 71, py - 27, 20);
                }
            }
        }
    }

    private static void paintRightPanel(Graphics g) {
        // h is the panel's width in pixels, 0 to 50, sliding in from the right edge.
        int h = rushGauge >>> 16;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(240 - h - 1, 37, h + 1, 168);
        for (int y = 150; y > 0; y -= 18) {
            g.setClip(240 - h + 1, 37 + y - 2, 10, 18);
            g.drawImage(
                unitSheet,
                240 - h + 1 - 19,
                37 + y - 2 - 40,
                20);
        }

        for (int x = 0; x < 50; x += 28) {
            g.setClip(240 - h + x, 39, 28, 9);
            g.drawImage(unitSheet, 240 - h + x - 36, 26, 20);
            g.setClip(240 - h + x, 194, 28, 9);
            g.drawImage(
                unitSheet,
                240 - h + x - 36,
                181,
                20);
        }

        g.setClip(240 - h - 9, 29, 10, 182);
        g.drawImage(borderSide, 240 - h - 9, 15, 0);
        g.setClip(0, 0, 240, 320);
        // Six tab boxes 25 px apart, with the selected one highlighted.
        for (int i = 0; i < 6; i++) {
            g.setColor(menuTab == i ? 9043968 : 3346195);
            g.fillRect(240 - h + 6, 49 + 25 * i, 43, 21);
            g.setColor(menuTab == i ? 16384001 : 9109761);
            g.drawRect(240 - h + 6, 49 + 25 * i, 43, 21);
        }

        if (freePlay) {
            g.setClip(0, 51, 240, 144);
            g.drawImage(menuPanel, 240 - h + 6, 51, 20);
        }
        // Once the panel is fully open, the description box appears. Tab 4's text is shown only in
        // free play, and tabs 2 and 3 add a volume gauge.
        if (h >= 50) {
            paintButton(
                g,
                18,
                47,
                154,
                152,
                -1,
                0,
                null);

            if (freePlay || menuTab != 4) {
                paintTextList(
                    g,
                    texts[63 + menuTab],
                    menuOffsets[menuTab],
                    false,
                    0,
                    0,
                    false,
                    21,
                    47,
                    154,
                    152,
                    false);
            }
            byte value;
            switch (menuTab) {
                case 2:
                    value = Settings.sfxVolume;
                    break;

                case 3:
                    value = Settings.musicVolume;
                    break;

                default:
                    return;
            }
            paintGauge(
                g,
                value,
                21,
                199 - BitmapFont.fontHeight * 2,
                154,
                BitmapFont.fontHeight * 3 / 2);
        }
    }

    private static void paintLeftPanel(Graphics g) {
        // Mirrors paintRightPanel, sliding in from the left edge with weapon boxes instead of
        // tabs.
        int h = speedGauge >>> 16;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 37, h, 168);
        for (int y = 150; y > 0; y -= 18) {
            g.setClip(h - 10 - 1, 37 + y - 2, 10, 18);
            g.drawImage(
                unitSheet,
                h - 10 - 1 - 19,
                37 + y - 2 - 40,
                20);
        }

        for (int x = 50; x > 0; x -= 28) {
            g.setClip(h - 28 - 50 + x, 39, 28, 9);
            g.drawImage(
                unitSheet,
                h - 28 - 50 + x - 36,
                26,
                20);
            g.setClip(h - 28 - 50 + x, 194, 28, 9);
            g.drawImage(
                unitSheet,
                h - 28 - 50 + x - 36,
                181,
                20);
        }

        g.setClip(h, 29, 9, 182);
        g.drawImage(borderSide, h - 1, 15, 20);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 6; i++) {
            g.setColor(weapon == i ? 9043968 : 3346195);
            g.fillRect(h - 50 + 1, 49 + 25 * i, 43, 21);
            g.setColor(weapon == i ? 16384001 : 9109761);
            g.drawRect(h - 50 + 1, 49 + 25 * i, 43, 21);
        }

        g.drawImage(scrollerImage, h - 50 + 1, 49, 20);
        // Counts for kinds 1 to 5 are drawn right-aligned in their boxes; kind 0 shows none.
        for (int i = 1; i < 6; i++) {
            BitmapFont.drawBytes(
                g,
                ByteUtil.toDecimalBytes(units[0].counts[i]),
                h - 50 + 1 + 43,
                49 + 25 * i,
                24);
        }
        if (h >= 50) {
            paintButton(
                g,
                68,
                47,
                154,
                152,
                -1,
                0,
                null);

            paintTextList(
                g,
                texts[185 + weapon],
                menuOffsetsB[weapon],
                false,
                0,
                0,
                false,
                71,
                47,
                154,
                152,
                false);

            g.setClip(0, 0, 240, 320);
            g.setColor(14614528);
            // Shows a small preview of each kind's pattern. The beam gets five pulsing squares in
            // a row, the scatter random cells of a 4 × 4 grid without its corners (the shape
            // neighborDx covers), kind 3 one pulsing square and kind 4 a plus. Kinds 0 and 4 then
            // get the centre square in another colour.
            switch (weapon) {
                case 0:
                    break;

                case 1:
                    for (int i = 0; i < 5; i++) {
                        int pulse = sineTable[(int) ((GameCanvas2.now >> 3) + i * 32) & 0xff]
                                / 3 + 100;
                        g.setColor(16711680 + (pulse << 8) + pulse);
                        g.drawRect(132 + i * 13 / 2, 180, 6, 6);
                    }
                    return;

                case 2:
                    visualRng.setSeed(GameCanvas2.now >> 9);
                    for (int i = 0; i < 5; i++) {
                        int offsetX = visualRng.nextInt() % 65535 & 3;
                        int offsetY = visualRng.nextInt() % 65535 & 3;
                        // A corner cell is skipped and also uses up the next draw, so fewer than
                        // five squares may show.
                        if (
                            offsetX == 0 && (offsetY == 0 || offsetY == 3)
                                || offsetX == 3 && (offsetY == 0 || offsetY == 3)) {
                            i++;
                            continue;
                        }

                        g.drawRect(
                            136 + offsetX * 6,
                            164 + offsetY * 6,
                            6,
                            6);
                    }
                    return;

                case 3: {
                    int pulse = sineTable[(int) (GameCanvas2.now >> 3) & 0xff]
                            / 3 + 100;
                    g.setColor(16711680 + (pulse << 8) + pulse);
                    g.drawRect(145, 180, 6, 6);
                    return;
                }

                case 4:
                    g.drawRect(139, 180, 6, 6);
                    g.drawRect(145, 174, 6, 6);
                    g.drawRect(151, 180, 6, 6);
                    g.drawRect(145, 186, 6, 6);
                    break;

                default:
                    return;
            }
            g.setColor(16732240);
            g.drawRect(145, 180, 6, 6);
        }
    }

    public static int paintTextList(
        Graphics g,
        byte[] text,
        short[] offsets,
        boolean showScroll,
        int page,
        int offset,
        boolean showButton,
        int x,
        int y,
        int width,
        int height,
        boolean centered) {
        g.setClip(0, 0, 240, 320);
        byte lineHeight = BitmapFont.fontHeight;
        int barHeight = lineHeight - 2 - 2;
        if (!showScroll) {
            barHeight = 0;
        }

        byte pad = 0;
        if (showScroll) {
            pad = lineHeight;
        }

        // Rows that fit are (height − pad) / lineHeight, limited to the lines left after offset; a
        // height of 152 with a 13 px font and no scroll bar gives 11 rows. The number drawn is
        // returned.
        int maxRows = (height - pad) / lineHeight;
        int rows;
        if ((rows = offsets.length / 2 - offset) > maxRows) {
            rows = maxRows;
        }

        if (showButton) {
            g.setColor(13421823);
            g.fillRect(
                x,
                y,
                width,
                rows * lineHeight + 2 + 2 + pad);
            g.setColor(0);
            g.drawRect(
                x,
                y,
                width - 1,
                rows * lineHeight + 2 + 2 + pad - 1);

        }
        // Centred rows measure each line's width and start half of it left of the middle.
        if (centered) {
            int cx = x + (width >>> 1);
            for (
                int i = offset; i < rows + offset; i++) {
                int halfWidth = BitmapFont.measureRange(
                        text,
                        offsets[i * 2],
                        offsets[i * 2 + 1]) >>> 1;
                BitmapFont.drawAligned(
                    g,
                    text,
                    offsets[i * 2],
                    offsets[i * 2 + 1],
                    cx - halfWidth,
                    y + 2 + (i - offset) * lineHeight,
                    20);

            }
        } else {
            for (
                int i = offset; i < rows + offset; i++) {
                BitmapFont.drawAligned(
                    g,
                    text,
                    offsets[i * 2],
                    offsets[i * 2 + 1],
                    x,
                    y + 2 + (i - offset) * lineHeight,
                    20);

            }
        }

        if (showScroll) {
            // page is a percentage, capped at 100, that fills the bar under the text.
            if (page > 100) {
                page = 100;
            }
            g.drawRect(
                x + 5,
                y + 2 + rows * lineHeight + 2,
                width - 10,
                barHeight);
            g.setColor(16777215);
            g.fillRect(
                x + 6,
                y + 2 + rows * lineHeight + 2 + 1,
                (width - 11) * page / 100,
                barHeight - 1);

        }
        return rows;
    }

    public static void paintButton(
        Graphics g,
        int x,
        int y,
        int width,
        int height,
        int fill,
        int border,
        byte[] header) {
        // With texture mode on, fill -1 and the hatch image loaded, the box is tiled with the 16
        // px hatch and given a border. Otherwise it is a solid box (fill -1 picks the default
        // fill) with a bevelled border and an optional header tab as wide as the measured text
        // plus 6 px.
        if (
            Settings.textureMode != 0 && hatchPattern != null
                && fill == -1) {
            if (GameCanvas2.state == 3) {
                g.setClip(0, 0, 240, 320);
                g.setColor(3158064);
                g.fillRect(x + width, y + 6, 6, height);
                g.fillRect(x + 6, y + height, width, 6);
            }
            g.setClip(x, y, width, height);
            for (
                int yy = y; yy < y + height; yy += 16) {
                for (int xx = x; xx < x + width; xx += 16) {
                    g.drawImage(hatchPattern, xx, yy, 20);
                }
            }

            g.setColor(16711680);
            g.drawRect(x, y, width - 1, height - 1);
        } else {
            if (GameCanvas2.state == 3) {
                g.setClip(0, 0, 240, 320);
                g.setColor(3158064);
                g.fillRect(x + 6, y + 6, width, height);
            }
            g.setClip(
                header == null ? x : 0,
                header == null ? y : 0,
                header == null ? width : 240,
                header == null ? height : 320);
            g.setColor(fill == -1 ? 10027008 : fill);
            g.fillRect(x, y, width, height);
            g.setColor(border);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(border | 0x606060);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            g.setColor(border & 0xA0A0A0);
            g.drawLine(x - 1, y + height, x + width, y + height);
            g.drawLine(x + width, y - 1, x + width, y + height);
            if (header != null) {
                int offsetX = BitmapFont.measureText(header) + 6;
                g.setColor(border);
                g.drawRect(
                    x,
                    y - BitmapFont.fontHeight,
                    offsetX - 1,
                    BitmapFont.fontHeight);
                g.setColor(border | 0x606060);
                g.drawRect(
                    x - 1,
                    y - 1 - BitmapFont.fontHeight,
                    offsetX,
                    BitmapFont.fontHeight + 1);
                g.setColor(fill == -1 ? 10027008 : fill);
                g.fillRect(
                    x + 1,
                    y + 1 - BitmapFont.fontHeight,
                    offsetX,
                    BitmapFont.fontHeight);
                g.fillArc(
                    x + offsetX - BitmapFont.fontHeight * 2,
                    y + 1 - BitmapFont.fontHeight * 3,
                    BitmapFont.fontHeight * 4,
                    BitmapFont.fontHeight * 4,
                    270,
                    45);
                g.setColor(border);
                g.drawLine(
                    x + offsetX - 1,
                    y - BitmapFont.fontHeight,
                    x + offsetX + BitmapFont.fontHeight
                    - 1,
                    y);
                g.drawLine(
                    x + offsetX,
                    y - BitmapFont.fontHeight,
                    x + offsetX + BitmapFont.fontHeight,
                    y);
                BitmapFont.drawBytes(
                    g,
                    header,
                    x + 5,
                    y - BitmapFont.fontBaseline - 1,
                    0);

            }
        }
        // The clip is left at the box's inside, one pixel in from the border.
        g.setClip(x + 1, y + 1, width - 2, height - 2);
    }

    private static void paintLoading(Graphics g) {
        g.setClip(96, 233, 48, 48);
        g.drawImage(unitSheet, 96, 208, 20);
        int filled;
        // filled is the remaining time in tenths. 20 000 of 80 000 ms gives 2, so a 360 − 72 =
        // 288° black arc starting at 108° covers the spent part.
        if ((filled = (int) (timeRemaining * 10L / currentTimeLimit)) > 10) {
            filled = 10;
        }
        g.setColor(0);
        // the last tenth of the turn time blinks and ticks
        if (filled <= 1) {
            // Blink halves last 512 ms, and startMusic fires when the second half gives way to the
            // first, once per 1024 ms. Meanwhile the dial flips between clear and fully black
            // every 256 ms.
            int blink = (int) (GameCanvas2.now >>> 9 & 1L) * 10;
            if (blink == 0) {
                if (blinkState) {
                    MusicCanvas.startMusic();
                }
                blinkState = false;
            } else {
                blinkState = true;
            }

            filled = (int) (GameCanvas2.now >>> 8 & 1L) * 10;
        }

        g.fillArc(96, 233, 48, 48, 108, 360 - filled * 36);
        g.setClip(0, 0, 240, 320);
    }
}
