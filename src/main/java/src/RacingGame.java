/*
 * Runs the screens of a top-down racing game on a 176×208 display: splash, main menu, name entry,
 * intro dialog, garage, world and track choice, the race, results, rewards and shop. Nearly all
 * state is static and shared. Each screen method is called once per frame with the elapsed time.
 * It does its set-up when screenStep is 1, runs its frame loop at 2, and signals completion by
 * raising screenStep. Its matching end method then resets screenStep to 1 and returns the player's
 * choice. Assets come from packed resource files through readPackEntry into resourceData, which
 * the readers convert and then release with freeBuffer. The race moves four cars with 13-bit
 * fixed-point arithmetic (8192 is 1.0), tile bit masks for walls and checkpoints for laps and
 * places, while career progress and the sound option live in record stores.
 */
package src;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only player and menuLabel are instance fields, and the constructor only builds the trig tables.
 * Every screen and helper reads and writes the static fields below directly, so the order of the
 * frame calls decides which values each one sees.
 */
public final class RacingGame {
    /**
     * Handle shared by openRecordStore, addRecord, readRecord and closeRecordStore. The record
     * helpers act on whichever store was opened last, so they must run between an open and its
     * matching close.
     */
    static RecordStore recordStore;
    static Random random;
    /**
     * 1 means sound on and -1 means off. The main menu flips it by negation and stores it as
     * decimal text, the only record of the "aropt" store.
     */
    static int soundOption = 1;
    static boolean musicPlaying = false;
    /**
     * Splash fills slots 0 to 5. playSound stops those six before starting the requested one, so
     * at most one clip plays at a time.
     */
    static Sound[] sounds = new Sound[7];
    /**
     * Blocks new clips while positive. playSound sets it to 1000, the race lowers it by elapsed >>
     * 3 on each player update, and it is forced to 0 during the countdown so that every light tone
     * plays.
     */
    static int soundCooldown = 0;
    Player player;
    static Graphics screen;
    /**
     * Set to 1 by initRace so the first updateRace draws the scene once before any car moves, then
     * cleared.
     */
    static byte firstFrame;
    /**
     * Output of readPackEntry, holding the decoded bytes of one entry. Each reader turns it into
     * an image, a sound or parsed values before the next read overwrites it, then calls
     * freeBuffer.
     */
    static byte[] resourceData;
    /**
     * Whole pack files, cached by their index in packNames. readPackEntry loads a pack on first
     * use and keeps it for every later lookup in that pack.
     */
    static byte[][] packData = new byte[4][];
    static String[] packNames = {"/R", "/w1.pak", "/w2.pak", "/w3.pak"};
    /**
     * Byte counts to read for each pack, matched by index to packNames. readPackEntry allocates
     * exactly this many bytes and reads them fully.
     */
    static int[] packSizes = {114478, 23518, 18612, 16476, 15618, 20351, 22492};
    /**
     * menuIndex, result, column, row, scroll and phase are general scratch values reused by every
     * screen. Helpers overwrite them too: isSolid sets menuIndex, result, column and row;
     * pointInCar sets column and row; both dotProduct overloads set menuIndex and result. A value
     * parked in one of them does not survive such a call.
     */
    static int menuIndex;
    static int result;
    static int column;
    static int row;
    static int scroll;
    static int phase;
    /**
     * Offset from a car to its next checkpoint, rebuilt for each car just before the passing test
     * in updateRace.
     */
    static int[] checkpointDelta = new int[2];
    /**
     * Long operands for fixedMul and fixedDiv. The product or shifted dividend gets 64 bits before
     * it is cut back to int.
     */
    static long mulLeft;
    static long mulRight;
    static int mathResult;
    /**
     * Entry i holds sin(i × 128), so an angle in the units used by sin becomes an index by
     * shifting right 7. The 401 entries reach angle 51200, just under the 51446 that sin treats as
     * a full turn.
     */
    static short[] sinTable;
    static short[] cosTable;
    /**
     * Key flags are nonzero while a press is pending. Each screen clears the flags it consumes so
     * that one press acts only once.
     */
    static byte upPressed;
    static byte downPressed;
    static byte leftPressed;
    static byte rightPressed;
    static byte selectPressed;
    static byte backPressed;
    static byte anyKeyPressed;
    /**
     * Indexed [worldIndex][levelIndex]. loadLevel also derives the level definition name from
     * these by replacing the last two characters with "def".
     */
    static final String[][] levelFiles = {{"level1_1.m3", "level1_2.m3", "level1_3.m3", "level1_4.m3"},
            {"level2_1.m3", "level2_2.m3", "level2_3.m3", "level2_4.m3"},
            {"level3_1.m3", "level3_2.m3", "level3_3.m3", "level3_4.m3"}};
    /**
     * Track titles with the same [world][track] indexing, shown in track select and on the title
     * row of the results.
     */
    static String[][] worldNames = {{"SIMPLE ISLAND", "DRIVERS SHORE", "CRYSTAL LAKE", "PETROL VALLEY"},
            {"RED DEAD CANYON", "CROOKED CREEK", "SNAKES BEND", "POISON VALLEY"},
            {"ARCTIC CIRCUIT", "FROST MOUNTAIN", "MILKY WAY", "FENDER BENDER"}};
    /**
     * Indexed by rank. rewards promotes the player only while rank is below the last index.
     */
    static String[] rankNames = {"NEWBIE", "NOVICE", "AMATUER", "AVERAGE", "GOOD", "GREAT", "INCREDIBLE", "MASTER",
            "GOD"};
    static byte worldIndex = 0;
    static byte levelIndex = 0;
    /**
     * Step of the current screen: 1 runs set-up, 2 runs the frame loop, and any higher value means
     * the screen is finished. Every end method puts it back to 1.
     */
    static byte screenStep = 1;
    /**
     * Wipe of paint's transitions: 1 closing, −1 opening, 0 none.
     */
    static byte wipeState = 0;
    /**
     * Step of paint's wipe transitions: 0, 1 and 2.
     */
    static byte fadeStep;
    /**
     * Menu navigation, selection and the white wipe fill in drawBackground act only while this is
     * 0.
     */
    static byte menuLock = 0;
    /**
     * 1 for a single race, 2 for a championship. trackSelect sets it, and results and rewards
     * branch on it.
     */
    static byte modeSelect = 1;
    /**
     * Reputation needed for each world. garageMenu marks a world unlocked once reputation reaches
     * its goal.
     */
    static final short[] worldRepGoals = {0, 100, 400};
    /**
     * Reputation needed for each track, indexed worldIndex × 4 + levelIndex. The goals ascend, so
     * unlocking can stop at the first goal not met.
     */
    static final short[] trackRepGoals = {0, 0, 30, 60, 100, 150, 220, 300, 400, 600, 1000, 1800};
    /**
     * 1 marks an unlocked world; world 0 starts open.
     */
    static byte[] worldUnlocked = {1, 0, 0};
    /**
     * Same indexing as trackRepGoals; filled by garageMenu from reputation.
     */
    static byte[] trackUnlocked = new byte[12];
    static StringBuffer playerName;
    /**
     * playerName through bestTimes make up the career that saveGame writes as records 1 to 21 in
     * this order and loadGame reads back in the same order.
     */
    static int cash;
    static int reputation;
    static int nextRankReputation;
    static int rank;
    static int engineLevel;
    static int tyreLevel;
    static int nitroLevel;
    /**
     * Stored as record 9. endNameEntry sets it to 1000 for a new career.
     */
    static int savedSetting;
    /**
     * Best race time per track, indexed worldIndex × 4 + levelIndex, in the race's time units
     * where 1000 is one second. A new career starts each one at 120000, shown as 02:00:00.
     */
    static int[] bestTimes;
    /**
     * Set by the race for the opening wipe to slide the ready image in; the other screens clear it.
     */
    static boolean readySlide;
    /**
     * Text animated by drawTypedText. Screens replace it when their highlighted choice changes and
     * reset bounceIndex and bounceOffset along with it.
     */
    static StringBuffer titleText;
    /**
     * bounceIndex is the letter currently bouncing, bounceOffset its lift from -2 up to 0 pixels,
     * and bounceTimer the time spent on that letter.
     */
    static int bounceIndex;
    static int bounceOffset;
    static int bounceTimer;
    /**
     * 176×32 checker strip built once by drawBackground. backgroundScroll cycles from 32 down to 1
     * to make the strip drift upward.
     */
    static Image backgroundTile;
    static int backgroundScroll;
    /**
     * State of drawBanner: bannerY is the drawn top of the banner image, bannerTargetY the top it
     * is heading for, bannerTimer the time held at rest, and bannerHeight the image's used height.
     */
    static int bannerTimer;
    static int bannerY;
    static int bannerTargetY;
    static int bannerHeight;
    /**
     * Integers from a track's .def file, as loadLevel reads them. [0] is the car count, [1] to [8]
     * the start x and y of cars 0 to 3, [9] the laps and [10] the start heading choice. Engine,
     * tyre and nitro levels for each bot follow from [11] in steps of 3.
     */
    static int[] levelDef;
    static int levelDefCount;
    /**
     * dialogReset clears the box on the next draw. dialogTyping is false while a %p pause waits,
     * dialogDone is set once the text has run out, and dialogSkip types the rest of the text at
     * once.
     */
    static boolean dialogReset = true;
    static boolean dialogTyping = true;
    static boolean dialogDone;
    static boolean dialogSkip;
    static Image frameImage;
    /**
     * Fill colour inside text frames, shared by drawFrame, the dialog box and the shop labels so
     * they all match.
     */
    static int boxColor = 6990572;
    /**
     * 112×48 off-screen image into which drawDialogText types text character by character. It is
     * kept between frames so earlier characters stay visible.
     */
    static Image dialogImage;
    static int dialogX;
    static int dialogY;
    /**
     * Index of the next character of dialogText to type. dialogX and dialogY are the pen position
     * inside dialogImage.
     */
    static int dialogPos;
    static int dialogTimer;
    static StringBuffer dialogText;
    /**
     * Pixels of the font sheet in the display's native format, captured once by drawText. drawText
     * reads them with a scan length of 360, so the sheet is taken as 360 pixels wide with glyph g
     * at x = 8 × (g − 65).
     */
    static short[] fontPixels;
    static Image fontImage;
    static Image pictureImage;
    static Image trophyImage;
    /**
     * [0] is the letter grid screen; [1] is the delete-old-game prompt, drawn over it until the
     * player confirms.
     */
    static Image[] nameScreens;
    /**
     * Menu labels. In the main menu only the array's length matters: 7 when a save exists and 6
     * otherwise.
     */
    static StringBuffer[] menuItems;
    /**
     * General frame timer of the current screen, in the elapsed units the screens are passed.
     */
    static int timer;
    static Image mainImage;
    static Image logoImage;
    static Image pointerImage;
    StringBuffer menuLabel = new StringBuffer();
    static boolean slidingOut;
    static boolean slidingIn;
    static int pointerBob;
    static byte bobDirection;
    static Image topBar;
    static Image bottomBar;
    static Image worldsImage;
    static Image buttonsImage;
    static Image downPointerImage;
    static Image statsImage;
    static Image worldInfoImage;
    static Image trackInfoImage;
    static Image levelsImage;
    /**
     * Per-row vertical offsets of the results screen, in fixed point. 1703936 is 208 pixels, fully
     * below the screen.
     */
    static int[] rowOffsets;
    /**
     * Pre-drawn results rows. Row 0 is the track title, rows 1 to 8 the name and time for places 1
     * to 4, rows 9 to 16 the name and points in championship order, and row 17 the new-record
     * line.
     */
    static Image[] resultRows;
    /**
     * Length of the trig tables, 401. It is also the amount worldSelect adds to or removes from
     * scroll when its wheel wraps.
     */
    static int tableLength;
    /**
     * Reused flag. isSolid stores the mask bit here, resolveCarCollision the corner that touched,
     * and the shop its YES (0) or NO (1) choice.
     */
    static byte hitResult;
    /**
     * Fifteen prices, five per part: engine at 0 to 4, tyres at 5 to 9 and nitro at 10 to 14. The
     * entry for level L is L³ times 1200, 1000 or 800.
     */
    static int[] prices;
    static Image shopBackground;
    static Image nitroImage;
    static Image tyresImage;
    static Image engineImage;
    static Image shopBox;
    static Image[] shopLabels;
    static Image trophiesImage;
    static Image[] starImages;
    static Image confettiImage;
    /**
     * starX holds the x of the nine scrolling stars. confetti holds triples of x, y and animation
     * frame.
     */
    static int[] starX;
    static int[] confetti;
    /**
     * Lines shown after the rewards: [0] the level-up line, [1] and [2] the unlock lines. Each is
     * null when it does not apply.
     */
    static StringBuffer[] unlockMessages;
    static StringBuffer[] rewardLines;
    /**
     * Set when there is neither an unlock line nor a level-up line, so rewards ends right after
     * the cash and reputation lines.
     */
    static boolean skipUnlockMessages;
    /**
     * Cars in the race. The player is index 0 and bots are 1 to 3; loadLevel takes the count from
     * the level definition.
     */
    static byte carCount;
    /**
     * Tile index that resolveWallCollision ignores when that tile's normal has a zero x part.
     */
    static byte forbiddenTile;
    /**
     * hudDirty asks drawRace to repaint the lap and position bar. exitPrompt freezes the race
     * until the player confirms or cancels leaving.
     */
    static boolean hudDirty;
    static boolean exitPrompt;
    /**
     * Place shown last. -1 makes the first comparison in updateRace differ, which marks the HUD
     * dirty.
     */
    static byte lastPosition;
    /**
     * Counts updates so that places are recomputed only on every fifth one.
     */
    static byte rankTick;
    /**
     * The per-car arrays below have four slots, player first. posX and posY are world positions in
     * fixed point with y growing upward, because the screen mapping negates posY. prevPos holds
     * last update's position and moved holds prevPos minus pos.
     */
    static int[] posX;
    static int[] posY;
    static int[] prevPosX;
    static int[] prevPosY;
    static int[] movedX;
    static int[] movedY;
    /**
     * Body geometry and mass in fixed point. frontAxle and rearAxle are the lever arms applied to
     * the front and rear lateral forces when torque is computed.
     */
    static int[] wheelBase;
    static int[] frontAxle;
    static int[] rearAxle;
    static int[] bodyScale;
    static int[] mass;
    static int[] inertia;
    static int[] cornerFactor;
    static int[] heightFactor;
    /**
     * heading is the car's angle in sin units and angularVelocity its rate of change. Heading 0
     * faces along +y.
     */
    static int[] heading;
    static int[] impactSpeed;
    static int[] angularVelocity;
    /**
     * Driver inputs. steerAngle is ±6431 or 0, throttle and brake are forces in fixed point, and
     * enginePower is the base throttle before the 13-bit shift.
     */
    static int[] steerAngle;
    static int[] throttle;
    static int[] enginePower;
    static int[] brake;
    /**
     * localVelocity[car] is the velocity in the car's frame, [0] forward and [1] sideways.
     * velocity, acceleration and force are world [x, y] pairs.
     */
    static int[][] localVelocity;
    static int[][] velocity;
    static int[][] bounceDirection;
    static int[][] acceleration;
    static int[][] force;
    /**
     * drag, frontLateral and rearLateral are two-slot scratch vectors shared by all cars within
     * one update.
     */
    static int[] drag;
    static int[][] localAccel;
    static int[][] tractionForce;
    static int[] frontLateral;
    static int[] rearLateral;
    /**
     * Impulse from a car-to-car hit. It is added to the acceleration once on the next update, then
     * cleared.
     */
    static int[][] carImpulse;
    /**
     * Per-update temporaries of the tyre model, recomputed for each car in turn.
     */
    static int yawAngle;
    static int slipAngle;
    static int frontSlip;
    static int rearSlip;
    /**
     * When 1, the matching lateral force is halved; rearGripReduced also halves the driving force.
     */
    static int rearGripReduced;
    static int frontGripReduced;
    static int torque;
    static int angularAccel;
    static int sinHeading;
    static int cosHeading;
    static int yawSpeed;
    /**
     * Per-car tyre and drag coefficients, set by loadLevel from the upgrades, the bot levels and
     * the world.
     */
    static int[] corneringStiffness;
    static int[] rollResistance;
    static int[] resistance;
    static int[] rearCornering;
    static int[] frontCornering;
    static int[] maxGrip;
    /**
     * Pixel position inside the tile last tested by isSolid, and the mask row read there.
     */
    static int tileOffsetX;
    static int tileOffsetY;
    static int maskRow;
    /**
     * Dot product of the normalised velocity and the wall normal at the last wall hit; 8192 means
     * a head-on hit.
     */
    static int bounceDot;
    static int pushX;
    static int pushY;
    /**
     * For each of 32 heading frames, four wheel offsets stored as (x, y) pixel pairs around the
     * car centre at radius 11.
     */
    static byte[][] wheelOffsets;
    /**
     * Wall normal per tile index, copied from directionTable. Tiles the normals file does not
     * cover keep a zero vector.
     */
    static short[][] tileNormals;
    static boolean collided;
    /**
     * Eight normals selected by the digits 0 to 7 of the normals file; the diagonals use 4096 on
     * each axis.
     */
    static final short[][] directionTable;
    /**
     * nitroTimer counts the updates of doubled throttle left; nitroCount is the charges left.
     */
    static byte[] nitroTimer;
    static byte[] nitroCount;
    static int[] markers;
    /**
     * Per tile, an index 0 to 7 into directionAngles giving the heading bots steer toward on that
     * tile.
     */
    static byte[][] directionMap;
    /**
     * Entry i is i × 6431: eight evenly spaced headings.
     */
    static int[] directionAngles;
    /**
     * Bot arrays are indexed car − 1. botScreen holds a bot's screen position relative to the
     * player's sprite.
     */
    static int[] botHeading;
    static int[] botTarget;
    static int[] botScreenX;
    static int[] botScreenY;
    /**
     * Sprite strips of 22-pixel cells. [0] is the image as stored; [1] to [3] are the same PNG
     * with a replaced palette.
     */
    static Image[] carImages;
    static Image lightsImage;
    /**
     * screenX and screenY are fixed-point screen positions derived from posX and posY. mapX and
     * mapY are map-pixel positions derived from the scroll state; lastMap holds the previous
     * values and mapDelta the difference.
     */
    static int[] screenX;
    static int[] screenY;
    static int[] screenTemp;
    static int[] mapX;
    static int[] mapY;
    static int[] lastMapX;
    static int[] lastMapY;
    static int[] mapDeltaX;
    static int[] mapDeltaY;
    /**
     * Sprite frame 0 to 31 derived from the heading, also used to pick the row of wheelOffsets.
     */
    static int[] carFrame;
    /**
     * Countdown light step, -1 before the first tone. The race starts once it passes 4.
     */
    static byte lightStage;
    /**
     * Two ints per sample. The even one packs the x of the two rear wheels in its low and high 16
     * bits, the odd one their y.
     */
    static int[] skidMarks;
    /**
     * Skid line colour per world.
     */
    static int[] skidColors;
    /**
     * skidCount is the number of ints in use in skidMarks. skidding is 1 while the player's rear
     * slip is large, and skidBreaks marks a sample where the trail is cut.
     */
    static byte skidCount;
    static byte skidding;
    static byte[] skidBreaks;
    /**
     * Tile images per world, loaded once and kept across races.
     */
    static Image[][] tileImages;
    /**
     * Off-screen image one tile wider than the screen, holding the visible tiles. drawRace shifts
     * it by the scroll offset.
     */
    static Image trackBuffer;
    static Graphics trackGraphics;
    /**
     * Per tile index, 22 row masks with bit x set where pixel x of that row is solid.
     */
    static int[][] tileMasks;
    /**
     * Tile index currently drawn in each trackBuffer cell, -1 for none, so drawRace repaints only
     * the cells whose tile changed.
     */
    static int[][] trackCache;
    static byte tileWidth;
    static byte tileHeight;
    /**
     * 9 columns and 9 rows of 22-pixel tiles on the 176×208 screen.
     */
    static byte visibleColumns;
    static byte visibleRows;
    /**
     * Per-car view scroll. scrollTile is the map tile at the view's top-left and scrollOffset the
     * pixel offset, kept near the range -tileWidth to 0. scrollDir is the sign of this update's
     * screen motion.
     */
    static byte[] scrollDirX;
    static byte[] scrollDirY;
    static short[] scrollTileX;
    static short[] scrollTileY;
    static short mapWidth;
    static short mapHeight;
    static int[] scrollOffsetX;
    static int[] scrollOffsetY;
    static int[] screenDeltaX;
    static int[] screenDeltaY;
    /**
     * Tile indices by [y][x], read from the level file.
     */
    static byte[][] mapTiles;
    static short viewWidth;
    static short viewHeight;
    /**
     * Best-lap text, the current lap's time, the best lap so far (9999999 before any), and a flag
     * that asks for the bottom bar to be repainted.
     */
    static StringBuffer lapTimeText;
    static int lapTime;
    static int bestLapTime;
    static boolean lapHudDirty;
    /**
     * Laps done. At the finish, 100000 minus the number of earlier finishers is added, so ranking
     * by laps keeps the finishing order.
     */
    static int[] carLaps;
    /**
     * Time per car in race units, elapsed >> 3 per update, where 10 units are a hundredth of a
     * second.
     */
    static int[] raceTimes;
    static int clockMinutes;
    static int clockSeconds;
    static int clockHundredths;
    /**
     * Time since the player finished. After 10000 units the race can end even while bots are still
     * running.
     */
    static int finishTimer;
    /**
     * Triples per checkpoint: x and y in map pixels, then a direction index 0 to 7 into
     * directionVectors.
     */
    static int[] checkpoints;
    /**
     * Per car, the position in checkpointOrder of the next checkpoint to pass.
     */
    static int[] nextCheckpoint;
    static int[][] directionVectors;
    /**
     * Offsets into checkpoints (checkpoint number × 3), in the order the checkpoints must be
     * passed.
     */
    static int[] checkpointOrder;
    static int checkpointCount;
    /**
     * Approximate distance from each car to its next checkpoint, used as the last tie-break in
     * ranking.
     */
    static int[] checkpointDistance;
    /**
     * Places 1 to 4. This array and points survive between races so championship points add up.
     */
    static int[] positions;
    /**
     * Set to 1 when any car hits a wall during the race. intro picks its follow-up dialog from it.
     */
    static int wallHit;
    /**
     * Per car: 0 countdown, 1 racing, 2 finished.
     */
    static byte[] raceState;
    /**
     * Championship points per car: 3, 2, 1 and 0 for places 1 to 4.
     */
    static byte[] points;
    static byte lapCount;
    /**
     * 0 to 9 are digits, 10 a colon, 11 a slash, and 12 to 15 the ST, ND, RD and TH suffixes, all
     * on the HUD colour.
     */
    static Image[] digitImages;

    static {
        carCount = 4;
        forbiddenTile = 59;
        hudDirty = true;
        exitPrompt = false;
        lastPosition = -1;
        rankTick = 0;
        collided = false;
        directionTable = new short[][]{{-8192, 0}, {-4096, -4096}, {0, -8192}, {4096, -4096}, {8192, 0}, {4096, 4096},
                {0, 8192}, {-4096, 4096}};
        skidMarks = new int[24];
        skidColors = new int[]{0, 4866580, 4098224};
        skidCount = 0;
        skidding = 0;
        skidBreaks = new byte[24];
    }

    /**
     * Fills sinTable and cosTable with 401 samples spaced 128 angle units apart. For example, i =
     * 100 gives angle 12800, just short of the 12861 quarter turn used by sin, so sinTable[100] is
     * close to 8192 and cosTable[100] close to 0.
     */
    RacingGame(AmazingRacing racing) {
        sinTable = new short[401];
        cosTable = new short[401];
        for (int i = 0; i < 401; i++) {
            sinTable[i] = (short) sin(i * 128);
            cosTable[i] = (short) cos(i * 128);
        }
        tableLength = sinTable.length;
    }

    public final void setGraphics(Graphics graphics) {
        screen = graphics;
    }

    public final void fillImage(Image image, int color) {
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Closes any previous Player before building a new MIDI player from the named resource; a loop
     * count of -1 repeats without end. Any failure is swallowed. The return value is musicPlaying,
     * which is set only after start succeeds, so on failure it keeps its earlier value.
     */
    public final boolean playMusic(String name, int loops) {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            player = null;
            InputStream stream = getClass().getResourceAsStream(name);
            player = Manager.createPlayer(stream, "audio/midi");
            player.prefetch();
            player.setLoopCount(loops);
            player.start();
            musicPlaying = true;
            stream.close();
        } catch (Exception e) {}
        return musicPlaying;
    }

    public final void playSound(int index) {
        // During the countdown the cooldown is forced to 0 so each light tone sounds. Otherwise a
        // clip starts only once the race has worn the 1000-unit cooldown down, which takes 8000 of
        // elapsed time because the race subtracts elapsed >> 3.
        if (raceState[0] == 0) {
            soundCooldown = 0;
        }
        if (soundCooldown > 0) {
            return;
        }
        soundCooldown = 1000;
        // Stops slots 0 to 5 so the new clip does not overlap another.
        for (int i = 0; i < 6; i++) {
            sounds[i].stop();
        }
        sounds[index].play(1);
    }

    /**
     * Step 1 loads the splash picture, reads or creates the sound option record, starts the title
     * music if sound is on and builds six clips. Step 2 shows the picture until 2500 of elapsed
     * time have gathered in menuIndex. Step 3 frees the picture and resets screenStep itself.
     */
    public final void splash(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    menuIndex = 0;
                    readPackEntry("/R", "splasha.png", 0);
                    pictureImage = DirectUtils.createImage(resourceData, 0, resourceData.length);
                    freeBuffer();
                    boolean hasOptions = openRecordStore("aropt");
                    // An empty option store means a first run: sound defaults to on and is written
                    // as record 1.
                    if (!hasOptions) {
                        soundOption = 1;
                        addRecord(Integer.toString(soundOption));
                    } else {
                        soundOption = Integer.parseInt(readRecord(1));
                    }
                    closeRecordStore();
                    if (soundOption == 1) {
                        playMusic("/01.mid", -1);
                    }
                    // Each clip is built from resourceData before the next read replaces the
                    // buffer.
                    readPackEntry("/R", "nitro0.wav", 0);
                    sounds[0] = new Sound(resourceData, 5);
                    readPackEntry("/R", "hit.wav", 0);
                    sounds[1] = new Sound(resourceData, 5);
                    readPackEntry("/R", "skidw1.wav", 0);
                    sounds[2] = new Sound(resourceData, 5);
                    readPackEntry("/R", "skidw2.wav", 0);
                    sounds[3] = new Sound(resourceData, 5);
                    readPackEntry("/R", "tone.wav", 0);
                    sounds[4] = new Sound(resourceData, 5);
                    readPackEntry("/R", "tonehi.wav", 0);
                    sounds[5] = new Sound(resourceData, 5);
                    screenStep++;
                    return;
                }
            case 2:
                {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
                    screen.setColor(3604635);
                    screen.fillRect(0, 0, 176, 208);
                    // Shift binds looser than minus, so 176 − w >> 1 is (176 − w) / 2, the x that
                    // centres an image of width w.
                    directGraphics.drawImage(pictureImage, 176 - pictureImage.getWidth() >> 1,
                            208 - pictureImage.getHeight() >> 1, 0, 0);
                    menuIndex += elapsed;
                    if (menuIndex > 2500) {
                        screenStep++;
                        return;
                    }
                    break;
                }
            case 3:
                pictureImage = null;
                screenStep = 1;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Step 1 waits out a closing wipe, checks for a saved career, loads images and starts music.
     * Step 2 moves a single-label menu left and right and draws it after the logo delay. Choices
     * other than sound go to handleKeyState, which raises screenStep so endMainMenu can return the
     * index.
     */
    public final void mainMenu(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    if (wipeState == 1) {
                        return;
                    }
                    menuIndex = 0;
                    // Opening and closing TinyRecords here only tests whether a career was saved.
                    boolean hasSave = openRecordStore("TinyRecords");
                    closeRecordStore();
                    // A save makes CONTINUE selectable and starts the cursor on it. Without one
                    // the array is one shorter and index 1 is skipped.
                    if (hasSave) {
                        menuItems = new StringBuffer[7];
                        menuIndex = 1;
                    } else {
                        menuItems = new StringBuffer[6];
                    }
                    if (pointerImage == null) {
                        readPackEntry("/R", "rpointer.png", 0);
                        pointerImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (mainImage == null) {
                        readPackEntry("/R", "main.png", 0);
                        mainImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (logoImage == null) {
                        readPackEntry("/R", "mainlogo.png", 0);
                        logoImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    timer = 0;
                    result = 0;
                    scroll = 1;
                    phase = 0;
                    if (soundOption == 1 && !musicPlaying) {
                        playMusic("/01.mid", -1);
                    }
                    screenStep++;
                    return;
                }
            case 2:
                {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
                    if (menuLock == 0) {
                        if (selectPressed > 0) {
                            upPressed = 0;
                            downPressed = 0;
                            selectPressed = 0;
                            // Index 2 toggles sound in place instead of leaving the menu.
                            if (menuIndex != 2) {
                                handleKeyState(1, menuIndex);
                            } else {
                                soundOption = -soundOption;
                                if (soundOption == 1) {
                                    playMusic("/01.mid", -1);
                                } else {
                                    try {
                                        musicPlaying = false;
                                        player.stop();
                                        player.deallocate();
                                        player.close();
                                        player = null;
                                    } catch (Exception e) {}
                                }
                            }
                            // The option store is rebuilt after every selection, so the sound
                            // setting is always its record 1.
                            try {
                                RecordStore.deleteRecordStore("aropt");
                            } catch (RecordStoreException e) {}
                            openRecordStore("aropt");
                            addRecord(Integer.toString(soundOption));
                            closeRecordStore();
                        }
                        if (rightPressed > 0) {
                            scroll = 1;
                            rightPressed = 0;
                            menuIndex++;
                            // Without a save, stepping right from NEW GAME jumps over CONTINUE
                            // straight to SOUND; stepping left does the same in reverse.
                            if (menuItems.length == 6 && menuIndex == 1) {
                                menuIndex++;
                            }
                            // The selectable range is 0 .. 5, QUIT being 5.
                            if (menuIndex > 5) {
                                menuIndex = 0;
                            }
                        }
                        if (leftPressed > 0) {
                            scroll = 1;
                            leftPressed = 0;
                            menuIndex--;
                            if (menuItems.length == 6 && menuIndex == 1) {
                                menuIndex--;
                            }
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                        }
                    }
                    // After 2000 of elapsed time, phase starts counting frames. The logo appears
                    // from phase 2 and the menu bar from phase 3.
                    timer += elapsed;
                    if (timer > 2000) {
                        phase++;
                    }
                    screen.setClip(0, 0, 176, 208);
                    screen.drawImage(mainImage, 0, 0, 0);
                    if (phase > 1) {
                        screen.drawImage(logoImage, 12, 6, 0);
                        phase++;
                    }
                    if (phase > 2) {
                        menuLabel.delete(0, menuLabel.length());
                        screen.setClip(0, 191, 176, 17);
                        screen.setColor(16765440);
                        screen.fillRect(0, 192, 176, 16);
                        screen.setColor(16777215);
                        screen.drawLine(0, 191, 176, 191);
                        switch (menuIndex) {
                            case 0:
                                menuLabel.append("NEW GAME");
                                break;
                            case 1:
                                menuLabel.append("CONTINUE");
                                break;
                            case 2:
                                if (soundOption == 1) {
                                    menuLabel.append("SOUND ON");
                                    break;
                                }
                                menuLabel.append("SOUND OFF");
                                break;
                            case 3:
                                menuLabel.append("HELP");
                                break;
                            case 4:
                                menuLabel.append("CREDITS");
                                break;
                            case 5:
                                menuLabel.append("QUIT");
                                break;
                            default:
                                break;
                        }
                        // Pointers sit 14 pixels left of the centred label and 8 pixels past its
                        // end. For QUIT (32 pixels wide) the label starts at 72, the left pointer
                        // at 58 and the right pointer at 112.
                        int leftX = (176 - (menuLabel.length() << 3) >> 1) - 14;
                        int rightX = (176 - (menuLabel.length() << 3) >> 1) + (menuLabel.length() << 3) + 8;
                        drawText(menuLabel.toString(), 176 - (menuLabel.length() << 3) >> 1, 196, screen);
                        directGraphics.drawImage(pointerImage, leftX, 196, 0, DirectGraphics.FLIP_HORIZONTAL);
                        directGraphics.drawImage(pointerImage, rightX, 196, 0, 0);
                    }
                    if (wipeState == -1) {
                        readySlide = false;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Resets the step and returns the chosen index: 0 NEW GAME, 1 CONTINUE, 3 HELP, 4 CREDITS, 5
     * QUIT.
     */
    public static final int endMainMenu() {
        screenStep = 1;
        return menuIndex;
    }

    /**
     * Step 1 loads the splash picture. Step 2 draws one of three centred text pages chosen by
     * elapsed time, and raises screenStep after 9000 or on any key.
     */
    public final void credits(int elapsed) {
        switch (screenStep) {
            case 1:
                timer = 0;
                screenStep++;
                readPackEntry("/R", "splasha.png", 0);
                pictureImage = DirectUtils.createImage(resourceData, 0, resourceData.length);
                freeBuffer();
                return;
            case 2:
                timer += elapsed;
                screen.setClip(0, 0, 176, 208);
                screen.setColor(10725887);
                screen.fillRect(0, 0, 176, 208);
                if (timer < 3000) {
                    // Credit lines are centred at 8 px per character. There are three pages of
                    // 3000 ms each, and any key skips the screen.
                    drawText("PROGRAMMING, GAME,", 176 - "PROGRAMMING, GAME,".length() * 8 >> 1, 58, screen);
                    drawText("AND LEVEL DESIGN:", 176 - "AND LEVEL DESIGN:".length() * 8 >> 1, 68, screen);
                    drawText("ERIK LANDER", 176 - "ERIK LANDER".length() * 8 >> 1, 82, screen);
                    drawText("GRAPHICS:", 176 - "GRAPHICS:".length() * 8 >> 1, 112, screen);
                    drawText("OSKAR NYMAN", 176 - "OSKAR NYMAN".length() * 8 >> 1, 126, screen);
                }
                if (timer > 3000 && timer < 6000) {
                    drawText("MUSIC BY", 176 - "MUSIC BY".length() * 8 >> 1, 58, screen);
                    drawText("HENRIK DAHL", 176 - "HENRIK DAHL".length() * 8 >> 1, 88, screen);
                    drawText("AND", 176 - "AND".length() * 8 >> 1, 98, screen);
                    drawText("PETER SKOG", 176 - "PETER SKOG".length() * 8 >> 1, 108, screen);
                }
                if (timer > 6000) {
                    drawText("FEATURING:", 176 - "FEATURING:".length() * 8 >> 1, 52, screen);
                    drawText("MARCUS ALMGREN", 176 - "MARCUS ALMGREN".length() * 8 >> 1, 66, screen);
                    drawText("AS CREATOR OF THE", 176 - "AS CREATOR OF THE".length() * 8 >> 1, 80, screen);
                    DirectUtils.getDirectGraphics(screen).drawImage(pictureImage, 176 - pictureImage.getWidth() >> 1,
                            98, 0, 0);
                    drawText("LOGO", 176 - "LOGO".length() * 8 >> 1, 98 + pictureImage.getHeight() + 10, screen);
                }
                if (timer > 9000 || anyKeyPressed > 0) {
                    screenStep++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases the picture and rewinds screenStep and phase once the credits have finished.
     */
    public final void resetSplash() {
        pictureImage = null;
        System.gc();
        phase = 0;
        screenStep = 1;
    }

    /**
     * Step 1 draws a reusable letter screen and, when a saved career exists, a delete prompt over
     * it. Step 2 edits playerName from a cursor at (row, column), redrawing the name line on the
     * letter screen only when select is pressed.
     */
    public final void nameEntry(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    nameScreens = new Image[4];
                    nameScreens[0] = Image.createImage(176, 208);
                    if (frameImage == null) {
                        readPackEntry("/R", "textbox.png", 0);
                        frameImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    readPackEntry("/R", "arrows.png", 0);
                    pictureImage = Image.createImage(resourceData, 0, resourceData.length);
                    freeBuffer();
                    Graphics graphics = nameScreens[0].getGraphics();
                    graphics.setColor(10725887);
                    graphics.fillRect(0, 0, 176, 208);
                    drawFrame(28, 68, 120, 56, graphics);
                    graphics.setColor(boxColor);
                    graphics.fillRect(28, 72, 112, 48);
                    int letterX = 36;
                    for (int line = 0; line < 3; line++) {
                        if (line == 2) {
                            letterX = 42;
                        }
                        for (int letter = 0; letter < 9; letter++) {
                            drawText("" + (char) (letter + 65 + line * 9), letterX + letter * 12, 74 + line * 12,
                                    graphics);
                        }
                    }
                    drawText("YOUR NAME?", 48, 2, graphics);
                    // Two 6×9 pieces of the arrows image, taken from sheet x 0 and x 6, go below
                    // the grid at x 78 and x 91 for the two cells of row 3.
                    Graphics arrowGraphics = nameScreens[0].getGraphics();
                    arrowGraphics.setClip(78, 109, 6, 9);
                    arrowGraphics.drawImage(pictureImage, 78, 109, 0);
                    arrowGraphics.setClip(91, 109, 6, 9);
                    arrowGraphics.drawImage(pictureImage, 85, 109, 0);
                    // With a save present, menuIndex stays 0 until select dismisses the prompt;
                    // otherwise editing starts at once.
                    if (openRecordStore("TinyRecords")) {
                        menuIndex = 0;
                        nameScreens[1] = Image.createImage(176, 208);
                        Graphics backGraphics = nameScreens[1].getGraphics();
                        backGraphics.setColor(10725887);
                        backGraphics.fillRect(0, 0, 176, 208);
                        Graphics textGraphics = nameScreens[1].getGraphics();
                        drawText("DELETE YOUR", 44, 50, textGraphics);
                        drawText("OLD GAME?", 52, 59, textGraphics);
                        drawText("YES", 2, 198, textGraphics);
                        drawText("NO!", 150, 198, textGraphics);
                    } else {
                        menuIndex = 1;
                    }
                    closeRecordStore();
                    result = 0;
                    column = 0;
                    row = 0;
                    phase = 10;
                    playerName = new StringBuffer();
                    screenStep++;
                    return;
                }
            case 2:
                if (menuIndex == 0 && selectPressed > 0) {
                    menuIndex++;
                    selectPressed = 0;
                    nameScreens[1] = null;
                }
                // Back cancels with result 1, which endNameEntry treats as keeping the stored
                // career.
                if (backPressed > 0) {
                    result = 1;
                    screenStep++;
                    return;
                }
                if (menuIndex == 1) {
                    if (selectPressed > 0) {
                        // Rows 0 and 1 map to row × 9 + column + 'A', and row 2 to 'S' + column.
                        // Row 3 gives no letter: its column 0 deletes the last letter and its
                        // column 1 finishes once the name is not empty.
                        char letter = '\0';
                        if (row < 2) {
                            letter = (char) (row * 9 + column + 65);
                        }
                        if (row == 2) {
                            letter = (char) (18 + column + 65);
                        }
                        // Names are capped at 10 letters.
                        if (letter != '\0' && playerName.length() < 10) {
                            playerName.append(letter);
                        }
                        if (letter == '\0' && column == 0 && playerName.length() > 0) {
                            playerName.deleteCharAt(playerName.length() - 1);
                        }
                        Graphics graphics = nameScreens[0].getGraphics();
                        graphics.setColor(10725887);
                        graphics.fillRect(0, 40, 176, 8);
                        drawText(playerName.toString(), 176 - (playerName.length() << 3) >> 1, 40, graphics);
                        if (letter == '\0' && column == 1 && playerName.length() > 0) {
                            result = 0;
                            screenStep++;
                            return;
                        }
                    }
                    if (leftPressed > 0) {
                        column--;
                    }
                    if (rightPressed > 0) {
                        column++;
                    }
                    if (upPressed > 0) {
                        row--;
                    }
                    if (downPressed > 0) {
                        row++;
                    }
                    // Moving up from row 0 stays there, and moving down from row 3 wraps to row 0.
                    if (row < 0) {
                        row = 0;
                    }
                    if (row > 3) {
                        row = 0;
                    }
                    if (column < 0) {
                        column = 0;
                    }
                    // Column limits follow each row's width: 9 cells in rows 0 and 1, 8 in row 2
                    // and 2 in row 3.
                    if (row == 3 && column > 1) {
                        column = 1;
                    }
                    if (row == 2 && column > 7) {
                        column = 7;
                    }
                    if (row < 2 && column > 8) {
                        column = 8;
                    }
                    if (row < 2) {
                        phase = 10;
                    }
                    if (row == 2) {
                        phase = 16;
                    }
                    if (row == 3) {
                        phase = 52;
                    }
                    selectPressed = 0;
                    upPressed = 0;
                    downPressed = 0;
                    rightPressed = 0;
                    leftPressed = 0;
                }
                screen.drawImage(nameScreens[0], 0, 0, 0);
                if (nameScreens[1] != null) {
                    screen.drawImage(nameScreens[1], 0, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * result 0 starts a fresh career with default upgrades, cash and reputation and every best
     * time at 120000, saved at once. result 1 leaves the stored career alone. Returns result for
     * the caller.
     */
    public final int endNameEntry() {
        menuIndex = 0;
        if (result == 0) {
            cash = 0;
            reputation = 0;
            nextRankReputation = 30;
            rank = 0;
            engineLevel = 1;
            tyreLevel = 1;
            nitroLevel = 1;
            savedSetting = 1000;
            bestTimes = new int[12];
            for (int i = 0; i < 12; i++) {
                bestTimes[i] = 120000;
            }
            saveGame();
        }
        nameScreens = null;
        pictureImage = null;
        System.gc();
        musicPlaying = false;
        screenStep = 1;
        return result;
    }

    /**
     * Step 1 loads the portrait and font, picks a dialog file and turns it into dialogText with %n
     * line breaks and %p pauses. Step 2 draws the portrait and frame and lets drawDialogText type
     * the text.
     */
    public final void intro(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    if (wipeState == 1) {
                        return;
                    }
                    exitPrompt = false;
                    engineLevel = 1;
                    tyreLevel = 1;
                    nitroLevel = 1;
                    // The dialog uses this fixed name in place of %d codes.
                    playerName = new StringBuffer("NINJA");
                    result = 0;
                    readPackEntry("/R", "porco.png", 0);
                    pictureImage = Image.createImage(resourceData, 0, resourceData.length);
                    freeBuffer();
                    if (frameImage == null) {
                        readPackEntry("/R", "textbox.png", 0);
                        frameImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (fontImage == null) {
                        readPackEntry("/R", "font01.png", 0);
                        fontImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (dialogImage == null) {
                        dialogImage = Image.createImage(112, 48);
                    }
                    dialogPos = 0;
                    dialogReset = true;
                    dialogDone = false;
                    dialogText = new StringBuffer();
                    int pauseMark = 0;
                    // menuIndex 0 plays the opening dialog. menuIndex 1 chooses by whether any
                    // wall was hit and whether raceTimes[0] was under 25000; only a run with no
                    // wall hit and a time under 25000 sets result 1.
                    if (menuIndex == 0) {
                        readPackEntry("/w1.pak", "introdlg1.txt", 0);
                    }
                    if (menuIndex == 1) {
                        if (wallHit > 0 && raceTimes[0] > 25000) {
                            readPackEntry("/w1.pak", "introdlg2.txt", 0);
                        }
                        if (wallHit == 0 && raceTimes[0] > 25000) {
                            readPackEntry("/w1.pak", "introdlg3.txt", 0);
                        }
                        if (wallHit == 1 && raceTimes[0] < 25000) {
                            readPackEntry("/w1.pak", "introdlg4.txt", 0);
                        }
                        if (wallHit == 0 && raceTimes[0] < 25000) {
                            readPackEntry("/w1.pak", "introdlg5.txt", 0);
                            result = 1;
                        }
                    }
                    // Newlines become %n, except the first newline after a %p, which instead
                    // removes the last character appended. %d inserts playerName and %p adds a
                    // pause code.
                    for (int pos = 0; pos < resourceData.length; pos++) {
                        char c = (char) resourceData[pos];
                        if (c == '\n') {
                            if (pauseMark == 0) {
                                dialogText.append("%n");
                            } else {
                                dialogText.deleteCharAt(dialogText.length() - 1);
                                pauseMark = 0;
                            }
                        } else if (c == '%') {
                            pos++;
                            char code = (char) resourceData[pos];
                            if (code == 'd') {
                                dialogText.append(playerName.toString());
                            }
                            if (code == 'p') {
                                dialogText.append("%p");
                                pauseMark = 1;
                            }
                        } else {
                            dialogText.append(c);
                        }
                    }
                    freeBuffer();
                    screenStep++;
                    anyKeyPressed = 0;
                    return;
                }
            case 2:
                {
                    dialogTimer += elapsed;
                    // Any key goes through handleKeyState(3, 0), which resumes after a pause, skips
                    // the typing, or leaves when the text is done.
                    if (anyKeyPressed > 0) {
                        anyKeyPressed = 0;
                        handleKeyState(3, 0);
                    }
                    screen.setClip(0, 0, 176, 208);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 176, 208);
                    screen.drawImage(pictureImage, 0, 0, 0);
                    drawFrame(28, 100, 120, 56, screen);
                    drawDialogText(32, 104, screen);
                    if (wipeState == -1) {
                        readySlide = false;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stops the music, releases the portrait and text, and returns result, which is 1 only after a
     * run with no wall hit and a time under 25000.
     */
    public final int endIntro() {
        try {
            player.stop();
        } catch (Exception e) {}
        pictureImage = null;
        dialogText = null;
        screenStep = 1;
        System.gc();
        return result;
    }

    /**
     * Draws the top and bottom bar images, with a white line under the top bar and above the
     * bottom one.
     */
    public static final void drawBars() {
        screen.setClip(0, 0, 176, 208);
        screen.setColor(16777215);
        screen.drawLine(0, 16, 176, 16);
        screen.drawImage(topBar, 0, 0, 0);
        screen.drawLine(0, 191, 176, 191);
        screen.drawImage(bottomBar, 0, 192, 0);
    }

    /**
     * Unlocks are recomputed from reputation on entry. Worlds use worldRepGoals. Tracks unlock in
     * order while reputation reaches trackRepGoals[i], stopping at the first one not reached.
     */
    public final void garageMenu(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    // While the previous screen's wipe is still closing, set-up waits and marks
                    // the music as stopped so it restarts below.
                    if (wipeState == 1) {
                        musicPlaying = false;
                        return;
                    }
                    exitPrompt = false;
                    if (soundOption == 1 && !musicPlaying) {
                        playMusic("/02.mid", -1);
                    }
                    if (reputation >= worldRepGoals[1]) {
                        worldUnlocked[1] = 1;
                    }
                    if (reputation >= worldRepGoals[2]) {
                        worldUnlocked[2] = 1;
                    }
                    for (int i = 0; i < 12 && reputation >= trackRepGoals[i]; i++) {
                        trackUnlocked[i] = 1;
                    }
                    titleText = new StringBuffer("SHOP");
                    bounceIndex = 0;
                    bounceOffset = -2;
                    menuItems = new StringBuffer[3];
                    menuItems[0] = new StringBuffer("SHOP");
                    menuItems[1] = new StringBuffer("RACE");
                    menuItems[2] = new StringBuffer("MENU");
                    if (worldsImage == null) {
                        readPackEntry("/R", "worlds.png", 0);
                        worldsImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (buttonsImage == null) {
                        readPackEntry("/R", "gmbutton.png", 0);
                        buttonsImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (downPointerImage == null) {
                        readPackEntry("/R", "vpointer.png", 0);
                        downPointerImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (topBar == null) {
                        topBar = Image.createImage(176, 16);
                    }
                    Graphics graphics = topBar.getGraphics();
                    fillImage(topBar, 11218911);
                    // The player's name is centred on the top bar at 8 pixels per character.
                    drawText(playerName.toString().toUpperCase(), 176 - playerName.length() * 8 >> 1, 4, graphics);
                    if (bottomBar == null) {
                        bottomBar = Image.createImage(176, 16);
                    }
                    fillImage(bottomBar, 11218911);
                    // bannerTimer starts at −210, so the first banner line is held 210 ms
                    // longer.
                    bannerTimer = -210;
                    bannerY = 4;
                    bannerTargetY = 4;
                    // Seven stat lines are drawn 16 pixels apart into a 108-pixel image, which
                    // drawBanner then scrolls through the bottom bar one line at a time.
                    String[] stats = {"CASH:" + cash, "REPUTATION:", reputation + "/" + nextRankReputation,
                            rankNames[rank], "ENGINE:" + engineLevel + "/5", "TYRES:" + tyreLevel + "/5",
                            "NITRO:" + nitroLevel + "/5"};
                    if (statsImage == null) {
                        statsImage = Image.createImage(176, 108);
                    }
                    Graphics statsGraphics = statsImage.getGraphics();
                    fillImage(statsImage, 11218911);
                    bannerHeight = 108;
                    for (int i = 0; i < stats.length; i++) {
                        drawText(stats[i], 176 - stats[i].length() * 8 >> 1, i * 16, statsGraphics);
                    }
                    menuIndex = 0;
                    result = 0;
                    slidingOut = false;
                    scroll = 0;
                    pointerBob = -2;
                    bobDirection = 1;
                    timer = 0;
                    selectPressed = 0;
                    screenStep++;
                    return;
                }
            case 2:
                // Choosing RACE starts a slide-out. scroll starts at 9216 and slideOut multiplies
                // it by 12000/8192 each frame, so it passes 208 pixels after about 14 frames; only
                // then does the step end.
                if (slidingOut) {
                    slideOut();
                    if (!slidingOut) {
                        screenStep++;
                        return;
                    }
                }
                if (!slidingOut && menuLock == 0) {
                    if (selectPressed > 0) {
                        selectPressed = 0;
                        // SHOP and MENU leave at once; only RACE animates out.
                        if (result != 1) {
                            screenStep++;
                            return;
                        }
                        slidingOut = true;
                        scroll = 9216;
                        return;
                    }
                    if (leftPressed > 0) {
                        leftPressed = 0;
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 2;
                        }
                    }
                    if (rightPressed > 0) {
                        rightPressed = 0;
                        menuIndex++;
                        if (menuIndex > 2) {
                            menuIndex = 0;
                        }
                    }
                }
                // result remembers the index the title was built for, so the typed title is
                // rebuilt only when the highlight moves.
                if (result != menuIndex) {
                    titleText.delete(0, titleText.length());
                    bounceIndex = 0;
                    bounceOffset = -2;
                    switch (menuIndex) {
                        case 0:
                            titleText.append("SHOP");
                            break;
                        case 1:
                            titleText.append("RACE");
                            break;
                        case 2:
                            titleText.append("MENU");
                            break;
                        default:
                            break;
                    }
                    result = menuIndex;
                }
                drawBackground(elapsed);
                for (int i = 0; i < 3; i++) {
                    // Button i is a 44-pixel cell of the button strip, drawn at x 14 + 52i by
                    // shifting the strip left by 44i. scroll >> 13 pushes the buttons down and the
                    // labels up during the slide.
                    screen.setClip(14 + i * 52, 76 + (scroll >> 13), 44, 44);
                    screen.drawImage(buttonsImage, 14 + i * 52 - i * 44, 76 + (scroll >> 13), 0);
                    if (i == menuIndex) {
                        drawTypedText(20 + i * 52, 62 - (scroll >> 13), elapsed);
                        if (!slidingOut) {
                            screen.setClip(30 + i * 52, 126 + pointerBob, 12, 8);
                            screen.drawImage(downPointerImage, 30 + i * 52, 126 + pointerBob, 0);
                        }
                    } else {
                        drawText(menuItems[i].toString(), 20 + i * 52, 62 - (scroll >> 13), screen);
                    }
                }
                // pointerBob moves one pixel per frame and turns round every 210 of elapsed time.
                timer += elapsed;
                if (bobDirection == 1) {
                    pointerBob++;
                }
                if (bobDirection == -1) {
                    pointerBob--;
                }
                if (timer > 210) {
                    bobDirection = (byte) -bobDirection;
                    timer = 0;
                }
                drawBars();
                drawBanner(elapsed, bottomBar.getGraphics(), statsImage);
                if (wipeState == -1) {
                    readySlide = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Multiplies scroll by about 1.46 per call. Once it passes 208 pixels, slidingIn is armed for
     * the next screen.
     */
    public static final void slideOut() {
        scroll = fixedMul(scroll, 12000);
        if (scroll >> 13 > 208) {
            slidingOut = false;
            slidingIn = true;
        }
    }

    /**
     * Returns the chosen button: 0 shop, 1 race, 2 menu.
     */
    public static final int endGarageMenu() {
        menuItems = null;
        titleText = null;
        screenStep = 1;
        System.gc();
        return result;
    }

    /**
     * Step 1 resets the wheel and banner. Step 2 turns a wheel of three world icons toward the
     * highlighted world, handles back and selection, slides the wheel in and out vertically
     * through phase, and refreshes the world's banner when the highlight changes.
     */
    public final void worldSelect(int elapsed) {
        switch (screenStep) {
            case 1:
                fillImage(topBar, 11218911);
                if (worldInfoImage == null) {
                    worldInfoImage = Image.createImage(176, 32);
                }
                menuIndex = 0;
                result = -1;
                column = 0;
                // row is the table index the wheel aims for and scroll the index it is at. phase
                // is the vertical offset in fixed point, where 1048576 is 128 pixels.
                row = 102;
                scroll = row;
                phase = 1048576;
                bannerTimer = 0;
                bannerY = 4;
                bannerTargetY = 4;
                modeSelect = 1;
                screenStep++;
                return;
            case 2:
                {
                    if (!slidingIn && !slidingOut) {
                        if (backPressed > 0) {
                            backPressed = 0;
                            menuIndex = -1;
                            screenStep++;
                            return;
                        }
                        // Only unlocked worlds can be entered. Selecting one starts the slide-out
                        // from a 1-pixel offset.
                        if (selectPressed > 0 && worldUnlocked[menuIndex] == 1) {
                            slidingOut = true;
                            worldIndex = (byte) menuIndex;
                            phase = 8192;
                            selectPressed = 0;
                            return;
                        }
                        if (leftPressed > 0) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                // Wrapping past either end shifts scroll by a full table turn,
                                // so the wheel keeps turning the short way.
                                scroll += tableLength;
                                menuIndex = 2;
                            }
                            leftPressed = 0;
                        }
                        if (rightPressed > 0) {
                            menuIndex++;
                            if (menuIndex > 2) {
                                scroll -= tableLength;
                                menuIndex = 0;
                            }
                            rightPressed = 0;
                        }
                    }
                    drawBackground(elapsed);
                    // Target indices 102, 235 and 370 are about a third of the 401-entry table
                    // apart, matching the 133-entry spacing of the icons.
                    switch (menuIndex) {
                        case 0:
                            row = 102;
                            break;
                        case 1:
                            row = 235;
                            break;
                        case 2:
                            row = 370;
                            break;
                        default:
                            break;
                    }
                    // The wheel turns 12 entries per frame and snaps to the target when within 8.
                    // The down pointer shows only while the wheel is at rest.
                    if (scroll < row) {
                        scroll += 12;
                    }
                    if (scroll > row) {
                        scroll -= 12;
                    }
                    if (scroll - row < 8 && scroll - row > -8) {
                        scroll = row;
                        if (!slidingIn && !slidingOut) {
                            screen.drawImage(downPointerImage, 82, 154, 0);
                        }
                    }
                    column = scroll;
                    // Icons sit on a circle of radius 33 pixels centred at (88, 94), since 720896
                    // and 770048 are 88 and 94 in fixed point. Icon i uses index scroll + 133i,
                    // wrapped into the table. At index 102 the sine is near 8192 and the cosine
                    // near 0, so that icon's top-left lands near (66, 104) plus the slide offset.
                    for (int i = 0; i < 3; i++) {
                        if (column >= tableLength) {
                            column -= tableLength - 1;
                        }
                        if (column < 0) {
                            column += tableLength - 1;
                        }
                        screen.setClip((720896 + cosTable[column] * 33 >> 13) - 21,
                                (770048 + sinTable[column] * 33 >> 13) - 22 + (phase >> 13), 44, 44);
                        screen.drawImage(worldsImage, (720896 + cosTable[column] * 33 >> 13) - 21 - i * 44,
                                (770048 + sinTable[column] * 33 >> 13) - 22 + (phase >> 13), 0);
                        column += 133;
                    }
                    // Sliding in multiplies phase by 7000/8192 per frame until it is under one
                    // pixel. Sliding out multiplies it by 12000/8192 until it passes 208 pixels,
                    // which ends the step.
                    if (slidingIn) {
                        phase = fixedMul(phase, 7000);
                        if (phase < 8192) {
                            slidingIn = false;
                        }
                    }
                    if (slidingOut) {
                        phase = fixedMul(phase, 12000);
                        if (phase >> 13 > 208) {
                            screenStep++;
                        }
                    }
                    // Redraws the title and the 8- or 32-pixel info image only when the highlight
                    // changes and the wheel is not sliding in.
                    if (result != menuIndex && !slidingIn) {
                        Graphics graphics = topBar.getGraphics();
                        fillImage(topBar, 11218911);
                        bannerY = 4;
                        bannerTargetY = 4;
                        bannerTimer = 0;
                        if (menuIndex == 0) {
                            drawText("BEGINNER", 56, 4, graphics);
                        }
                        if (menuIndex == 1) {
                            drawText("INTERMEDIATE", 40, 4, graphics);
                        }
                        if (menuIndex == 2) {
                            drawText("DIFFICULT", 52, 4, graphics);
                        }
                        String goal = reputation + "/" + worldRepGoals[menuIndex];
                        if (worldUnlocked[menuIndex] == 1) {
                            Graphics infoGraphics = worldInfoImage.getGraphics();
                            fillImage(worldInfoImage, 11218911);
                            drawText("UNLOCKED", 56, 0, infoGraphics);
                            bannerHeight = 8;
                        } else {
                            Graphics infoGraphics = worldInfoImage.getGraphics();
                            fillImage(worldInfoImage, 11218911);
                            drawText("LOCKED", 64, 0, infoGraphics);
                            drawText(goal, 176 - goal.length() * 8 >> 1, 16, infoGraphics);
                            bannerHeight = 32;
                        }
                        result = menuIndex;
                    }
                    drawBars();
                    Graphics graphics = bottomBar.getGraphics();
                    fillImage(bottomBar, 11218911);
                    if (!slidingIn) {
                        drawBanner(elapsed, graphics, worldInfoImage);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the chosen world, or -1 after back, and arms slidingIn for the next screen.
     */
    public static final int endWorldSelect() {
        slidingOut = false;
        slidingIn = true;
        screenStep = 1;
        System.gc();
        return menuIndex;
    }

    /**
     * Prepares track select for a world. menuIndex holds the world; slidingIn true means the
     * single race or championship menu shows first; scroll -1 forces its title to be built; column
     * and row drive the pointer wobble.
     */
    public final void initTrackSelect(int world) {
        fillImage(topBar, 11218911);
        fillImage(bottomBar, 11218911);
        if (levelsImage == null) {
            readPackEntry("/R", "levels.png", 0);
            levelsImage = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
        }
        timer = 0;
        menuIndex = world;
        result = 0;
        column = 0;
        row = 1;
        scroll = -1;
        slidingIn = true;
        screenStep++;
    }

    /**
     * Two stages share this method. While slidingIn, the mode menu is shown; after SINGLE RACE is
     * chosen, a 2×2 grid of the world's tracks is shown. Back from the grid returns to the mode
     * menu, and back from the mode menu ends with result -1.
     */
    public final void trackSelect(int elapsed) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
        screen.setClip(0, 0, 176, 208);
        if (!slidingIn) {
            if (backPressed > 0) {
                backPressed = 0;
                result = 0;
                scroll = -1;
                slidingIn = true;
                return;
            }
            // Tracks are numbered 0 and 1 on the top row and 2 and 3 below; only unlocked ones can
            // be started.
            if (selectPressed > 0 && trackUnlocked[menuIndex * 4 + result] == 1) {
                worldIndex = (byte) menuIndex;
                levelIndex = (byte) result;
                screenStep++;
                return;
            }
            // Right and left move within a row and down and up between rows, only where a
            // neighbouring cell exists.
            if (rightPressed > 0 && (result == 0 || result == 2)) {
                result++;
                rightPressed = 0;
            }
            if (leftPressed > 0 && (result == 1 || result == 3)) {
                result--;
                leftPressed = 0;
            }
            if (downPressed > 0 && (result == 0 || result == 1)) {
                result += 2;
                downPressed = 0;
            }
            if (upPressed > 0 && (result == 2 || result == 3)) {
                result -= 2;
                upPressed = 0;
            }
        }
        drawBackground(elapsed);
        drawBars();
        if (slidingIn) {
            if (backPressed > 0) {
                backPressed = 0;
                result = -1;
                screenStep++;
                return;
            }
            if (selectPressed > 0) {
                if (result == 0) {
                    modeSelect = 1;
                }
                slidingIn = false;
                // CHAMPIONSHIP resets the points, starts at track 0 and ends the screen at once
                // with result 1.
                if (result == 1) {
                    modeSelect = 2;
                    if (points != null) {
                        for (int i = 0; i < 4; i++) {
                            points[i] = 0;
                        }
                    }
                    levelIndex = 0;
                    screenStep++;
                    return;
                }
                // SINGLE RACE clears slidingIn to switch to the grid, and scroll -1 forces the
                // grid's banner to be built.
                selectPressed = 0;
                scroll = -1;
                return;
            }
            // Up and down toggle between the two modes, wrapping at either end.
            if (downPressed > 0) {
                result++;
                if (result > 1) {
                    result = 0;
                }
                downPressed = 0;
            }
            if (upPressed > 0) {
                result--;
                if (result < 0) {
                    result = 1;
                }
                upPressed = 0;
            }
            // The typed title is rebuilt only when the highlighted mode changes.
            if (scroll != result) {
                fillImage(topBar, 11218911);
                fillImage(bottomBar, 11218911);
                bounceIndex = 0;
                bounceOffset = -2;
                if (result == 0) {
                    titleText = new StringBuffer("SINGLE RACE");
                } else {
                    titleText = new StringBuffer("CHAMPIONSHIP");
                }
                scroll = result;
            }
            phase = 46;
            directGraphics.drawImage(pointerImage, phase - 9 + column, 90 + result * 12, 0, 0);
            screen.setClip(0, 0, 176, 208);
            drawTypedText(phase, 90 + result * 12, elapsed);
            if (result == 0) {
                screen.setClip(0, 0, 176, 208);
                drawText("CHAMPIONSHIP", phase, 102, screen);
            } else {
                screen.setClip(0, 0, 176, 208);
                drawText("SINGLE RACE", phase, 90, screen);
            }
        }
        // column wobbles between -3 and 3 by the step in row, moving the pointers sideways.
        column += row;
        if (column > 2 || column < -2) {
            row = -row;
        }
        if (!slidingIn) {
            screen.setClip(0, 0, 176, 208);
            timer += elapsed;
            for (int gridRow = 0; gridRow < 2; gridRow++) {
                for (int gridColumn = 0; gridColumn < 2; gridColumn++) {
                    // The pointer sits left of cells 0 and 2 and, flipped, right of cells 1 and 3.
                    if (gridRow * 2 + gridColumn == result) {
                        if (result == 0 || result == 2) {
                            directGraphics.drawImage(pointerImage, 30 + column, 54 + gridRow * 55 + 15, 0, 0);
                        }
                        if (result == 1 || result == 3) {
                            directGraphics.drawImage(pointerImage, 143 + column, 54 + gridRow * 55 + 15, 0,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                    screen.setClip(39 + gridColumn * 55, 54 + gridRow * 55, 44, 44);
                    // levelsImage holds one row of four 44-pixel icons per world, picked by track
                    // number across and world down.
                    directGraphics.drawImage(levelsImage, 39 + gridColumn * 55 - (gridRow * 2 + gridColumn) * 44,
                            54 + gridRow * 55 - menuIndex * 44, 0, 0);
                    screen.setClip(0, 0, 176, 208);
                }
            }
            // When the highlighted track changes, the top bar gets the track's name and the info
            // banner gets its best time or the reputation still needed.
            if (scroll != result) {
                Graphics graphics = topBar.getGraphics();
                fillImage(topBar, 11218911);
                drawText(worldNames[menuIndex][result], 176 - worldNames[menuIndex][result].length() * 8 >> 1, 4,
                        graphics);
                bannerY = 4;
                bannerTargetY = 4;
                bannerTimer = 0;
                String goal = reputation + "/" + trackRepGoals[menuIndex * 4 + result];
                if (trackUnlocked[menuIndex * 4 + result] == 1) {
                    int hundredths = 0;
                    int seconds = 0;
                    int minutes = 0;
                    StringBuffer timeText = new StringBuffer();
                    // Counts the stored time down in steps of 10, one hundredth each. For 120000
                    // that is 12000 hundredths, giving 02:00:00.
                    for (int left = bestTimes[menuIndex * 4 + result]; left > 0; left -= 10) {
                        if (++hundredths == 100) {
                            hundredths = 0;
                            seconds++;
                        }
                        if (seconds == 60) {
                            seconds = 0;
                            minutes++;
                        }
                    }
                    if (minutes < 10) {
                        timeText.append("0");
                    }
                    timeText.append(minutes + ":");
                    if (seconds < 10) {
                        timeText.append("0");
                    }
                    timeText.append(seconds + ":");
                    if (hundredths < 10) {
                        timeText.append("0");
                    }
                    timeText.append(hundredths);
                    if (trackInfoImage == null) {
                        trackInfoImage = Image.createImage(176, 32);
                    }
                    bannerHeight = 32;
                    Graphics infoGraphics = trackInfoImage.getGraphics();
                    fillImage(trackInfoImage, 11218911);
                    drawText("BEST TIME", 52, 0, infoGraphics);
                    drawText(timeText.toString(), 176 - timeText.length() * 8 >> 1, 16, infoGraphics);
                } else {
                    if (trackInfoImage == null) {
                        trackInfoImage = Image.createImage(176, 32);
                    }
                    bannerHeight = 32;
                    Graphics infoGraphics = trackInfoImage.getGraphics();
                    fillImage(trackInfoImage, 11218911);
                    drawText("LOCKED", 64, 0, infoGraphics);
                    drawText(goal, 176 - goal.length() * 8 >> 1, 16, infoGraphics);
                }
                scroll = result;
            }
            fillImage(bottomBar, 11218911);
            drawBanner(elapsed, bottomBar.getGraphics(), trackInfoImage);
        }
    }

    /**
     * Unless the player backed out, stops the menu music before the race. Returns -1, 1 for a
     * championship, or the track index for a single race.
     */
    public final int endTrackSelect() {
        if (result != -1) {
            if (soundOption == 1) {
                try {
                    player.stop();
                    player.close();
                    player = null;
                } catch (Exception e) {}
            }
            titleText = null;
        }
        System.gc();
        screenStep = 1;
        slidingIn = true;
        return result;
    }

    /**
     * Maps keys to the player's controls. Select spends a nitro charge for 32 updates, up sets
     * full throttle, and down brakes while forward speed is above 16000 but otherwise reverses
     * with a fixed -40960000. Left or right set the steering angle, which returns to 0 when
     * neither is held.
     */
    public final void handleCarInput() {
        if (selectPressed > 0 && nitroCount[0] > 0) {
            selectPressed = 0;
            nitroCount[0]--;
            nitroTimer[0] = 32;
            if (soundOption == 1) {
                playSound(0);
            }
        }
        if (upPressed > 0) {
            brake[0] = 0;
            throttle[0] = enginePower[0] << 13;
        }
        if (downPressed > 0) {
            if (localVelocity[0][0] > 16000) {
                brake[0] = enginePower[0] << 13;
                throttle[0] = 0;
            } else {
                brake[0] = 0;
                throttle[0] = -40960000;
            }
        }
        if (leftPressed > 0) {
            steerAngle[0] = -6431;
        }
        if (rightPressed > 0) {
            steerAngle[0] = 6430;
        }
        if (leftPressed == 0 && rightPressed == 0) {
            steerAngle[0] = 0;
        }
    }

    /**
     * Waits while the previous screen's wipe closes, then allocates fresh per-car arrays, resets
     * timers and markers, builds HUD digit images once, loads the level and lights image, and puts
     * every car in the countdown state. positions, raceTimes and points are kept if they already
     * exist, so championship points carry over.
     */
    public final void initRace() {
        if (wipeState == 1) {
            readySlide = true;
            return;
        }
        exitPrompt = false;
        posX = new int[4];
        posY = new int[4];
        prevPosX = new int[4];
        prevPosY = new int[4];
        movedX = new int[4];
        movedY = new int[4];
        wheelBase = new int[4];
        frontAxle = new int[4];
        rearAxle = new int[4];
        bodyScale = new int[4];
        mass = new int[4];
        inertia = new int[4];
        cornerFactor = new int[4];
        heightFactor = new int[4];
        heading = new int[4];
        impactSpeed = new int[4];
        angularVelocity = new int[4];
        steerAngle = new int[4];
        throttle = new int[4];
        enginePower = new int[4];
        brake = new int[4];
        localVelocity = new int[4][2];
        velocity = new int[4][2];
        bounceDirection = new int[4][2];
        acceleration = new int[4][2];
        force = new int[4][2];
        drag = new int[2];
        localAccel = new int[4][2];
        tractionForce = new int[4][2];
        frontLateral = new int[2];
        rearLateral = new int[2];
        carImpulse = new int[4][3];
        rollResistance = new int[4];
        resistance = new int[4];
        rearCornering = new int[4];
        frontCornering = new int[4];
        maxGrip = new int[4];
        corneringStiffness = new int[4];
        screenX = new int[4];
        screenY = new int[4];
        screenTemp = new int[4];
        mapX = new int[4];
        mapY = new int[4];
        lastMapX = new int[4];
        lastMapY = new int[4];
        mapDeltaX = new int[4];
        mapDeltaY = new int[4];
        carFrame = new int[4];
        scrollDirX = new byte[4];
        scrollDirY = new byte[4];
        scrollTileX = new short[4];
        scrollTileY = new short[4];
        screenDeltaX = new int[4];
        screenDeltaY = new int[4];
        scrollOffsetX = new int[4];
        scrollOffsetY = new int[4];
        botHeading = new int[3];
        botTarget = new int[3];
        botScreenX = new int[3];
        botScreenY = new int[3];
        raceState = new byte[4];
        carLaps = new int[4];
        wallHit = 0;
        timer = 0;
        nextCheckpoint = new int[4];
        checkpointDistance = new int[4];
        nitroTimer = new byte[4];
        nitroCount = new byte[4];
        markers = new int[3];
        clockMinutes = 0;
        clockSeconds = 0;
        clockHundredths = 0;
        finishTimer = 0;
        // positions being null means no race has run yet, so the results arrays are created.
        // Otherwise places and times are cleared but points are kept.
        if (positions == null) {
            positions = new int[4];
            raceTimes = new int[4];
            points = new byte[4];
        } else {
            for (int i = 0; i < 4; i++) {
                positions[i] = 0;
                raceTimes[i] = 0;
            }
        }
        lastPosition = -1;
        for (int i = 0; i < 3; i++) {
            markers[i] = -100;
        }
        directionAngles = new int[8];
        for (int i = 0; i < 8; i++) {
            // Eight headings spaced 6431 apart, one per value of the direction map.
            directionAngles[i] = 6431 * i;
        }
        if (fontImage == null) {
            readPackEntry("/R", "font01.png", 0);
            fontImage = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
        }
        if (digitImages == null) {
            digitImages = new Image[16];
            for (int i = 0; i < 10; i++) {
                digitImages[i] = Image.createImage(8, 8);
                Graphics graphics = digitImages[i].getGraphics();
                graphics.setColor(10856652);
                graphics.fillRect(0, 0, 8, 8);
                // Digits sit at x 256 + 8i in the font sheet, as in drawText, where '0' maps to
                // glyph 97 and 8 × (97 − 65) = 256.
                graphics.drawImage(fontImage, -256 - i * 8, 0, 0);
            }
            digitImages[10] = Image.createImage(8, 8);
            Graphics colonGraphics = digitImages[10].getGraphics();
            colonGraphics.setColor(10856652);
            colonGraphics.fillRect(0, 0, 8, 8);
            digitImages[11] = Image.createImage(8, 8);
            Graphics slashGraphics = digitImages[11].getGraphics();
            slashGraphics.setColor(10856652);
            slashGraphics.fillRect(0, 0, 8, 8);
            drawText(":", 0, 0, digitImages[10].getGraphics());
            drawText("/", 0, 0, digitImages[11].getGraphics());
            for (int i = 12; i < 16; i++) {
                digitImages[i] = Image.createImage(16, 8);
                Graphics suffixGraphics = digitImages[i].getGraphics();
                suffixGraphics.setColor(10856652);
                suffixGraphics.fillRect(0, 0, 16, 8);
            }
            drawText("ST", 0, 0, digitImages[12].getGraphics());
            drawText("ND", 0, 0, digitImages[13].getGraphics());
            drawText("RD", 0, 0, digitImages[14].getGraphics());
            drawText("TH", 0, 0, digitImages[15].getGraphics());
        }
        System.gc();
        // No best lap yet: the HUD shows dashes, and the sentinel 9999999 lets the first finished
        // lap replace it.
        lapTimeText = new StringBuffer("--:--:--");
        bestLapTime = 9999999;
        lapHudDirty = true;
        loadLevel();
        if (lightsImage == null) {
            readPackEntry("/R", "lights.png", 0);
            lightsImage = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
        }
        firstFrame = 1;
        anyKeyPressed = 0;
        upPressed = 0;
        downPressed = 0;
        leftPressed = 0;
        rightPressed = 0;
        raceState[3] = 0;
        raceState[2] = 0;
        raceState[1] = 0;
        raceState[0] = 0;
        lightStage = -1;
        screenStep++;
    }

    /**
     * Loads everything for worldIndex and levelIndex. That covers the level header for map size,
     * the world's tile images, the tile masks, car sprites and wheel offsets (once), the tile and
     * direction maps, the checkpoints, the tile normals and the track buffer. It ends with the
     * .def values that give start positions, laps and car tuning.
     */
    public final void loadLevel() {
        StringBuffer headerName = new StringBuffer();
        StringBuffer levelFile = new StringBuffer();
        String packName = "/w" + (worldIndex + 1) + ".pak";
        int offset = 0;
        // The tile sheet is 176 pixels wide and 154 high (7 rows of 22) in worlds 0 and 1, and 88
        // high (4 rows) in world 2, giving 56 or 32 tiles.
        int tilesetHeight = 154;
        if (worldIndex == 2) {
            tilesetHeight = 88;
        }
        System.out.println("currentlevel:" + levelIndex);
        System.out.println(packName);
        // levelIndex -1 selects the file a.m3 instead of a listed track.
        if (levelIndex == -1) {
            levelFile.append("a.m3");
        } else {
            levelFile.append(levelFiles[worldIndex][levelIndex]);
        }
        // Only the 24-byte header is read first: a 16-byte name, then width and height as 4-byte
        // little-endian values.
        readPackEntry(packName, levelFile.toString(), 24);
        for (int i = 0; i < 16; i++) {
            if (resourceData[offset] != 0) {
                headerName.append((char) resourceData[offset]);
            }
            offset++;
        }
        mapWidth = (short) (resourceData[offset] | resourceData[offset + 1] << 8 | resourceData[offset + 2] << 16
                | resourceData[offset + 3] << 24);
        mapHeight = (short) (resourceData[offset + 4] | resourceData[offset + 5] << 8 | resourceData[offset + 6] << 16
                | resourceData[offset + 7] << 24);
        freeBuffer();
        tileWidth = 22;
        tileHeight = 22;
        short columns = (short) (176 / tileWidth);
        short rows = (short) (tilesetHeight / tileHeight);
        // One more column than fits on screen lets the buffer shift sideways by up to a tile
        // without an empty edge.
        visibleColumns = (byte) ((176 + tileWidth) / tileWidth);
        visibleRows = (byte) (208 / tileHeight);
        viewWidth = tileWidth;
        viewHeight = (short) (visibleRows * tileHeight);
        System.out.println("Load Tiles");
        if (tileImages == null) {
            tileImages = new Image[3][];
        }
        // Tile images are cached per world and loaded only the first time a world is raced.
        if (tileImages[worldIndex] == null) {
            tileImages[worldIndex] = new Image[columns * rows];
        }
        int tileNumber = 0;
        StringBuffer tilePack = new StringBuffer();
        StringBuffer tilePrefix = new StringBuffer();
        if (worldIndex == 0) {
            tilePack.append("/R");
            tilePrefix.append("a");
        }
        if (worldIndex == 1) {
            tilePack.append("/R");
            tilePrefix.append("b");
        }
        if (worldIndex == 2) {
            tilePack.append("/R");
            tilePrefix.append("c");
        }
        for (int tileRow = 0; tileRow < rows; tileRow++) {
            for (int tileColumn = 0; tileColumn < columns; tileColumn++) {
                readPackEntry(tilePack.toString(), tilePrefix.toString() + tileNumber + ".png", 0);
                tileImages[worldIndex][tileRow * columns + tileColumn] = Image.createImage(resourceData, 0,
                        resourceData.length);
                freeBuffer();
                tileNumber++;
            }
        }
        System.gc();
        System.out.println("Load bitmask");
        // The mask entry's name is the header name with its last three characters replaced by
        // "mask".
        headerName.delete(headerName.length() - 3, headerName.length());
        headerName.append("mask");
        readPackEntry(packName, headerName.toString(), 0);
        int pos = 0;
        tileMasks = new int[columns * rows][tileHeight];
        int maskColumn = 0;
        int maskBase = 0;
        int maskLine = 0;
        for (; pos < resourceData.length; pos += 4) {
            int bits = (resourceData[pos + 2] & 0xff) << 16 | (resourceData[pos + 1] & 0xff) << 8
                    | resourceData[pos] & 0xff;
            tileMasks[maskColumn + maskBase][maskLine] = bits;
            if (++maskColumn == columns) {
                maskColumn = 0;
                maskLine++;
            }
            if (maskLine == tileHeight) {
                maskLine = 0;
                maskBase += columns;
            }
        }
        freeBuffer();
        System.gc();
        System.out.println("Load Cars");
        // Car sprites and wheel offsets are built once and kept for every later race.
        if (carImages == null) {
            carCount = 4;
            carImages = new Image[4];
            // Each palette is 48 bytes and is copied out before the next read replaces
            // resourceData.
            byte[] redPalette = new byte[48];
            readPackEntry("/R", "red.pal", 0);
            System.arraycopy(resourceData, 0, redPalette, 0, redPalette.length);
            freeBuffer();
            byte[] greenPalette = new byte[48];
            readPackEntry("/R", "green.pal", 0);
            System.arraycopy(resourceData, 0, greenPalette, 0, greenPalette.length);
            freeBuffer();
            byte[] pinkPalette = new byte[48];
            readPackEntry("/R", "pink.pal", 0);
            System.arraycopy(resourceData, 0, pinkPalette, 0, pinkPalette.length);
            freeBuffer();
            readPackEntry("/R", "car16x16.png", 0);
            carImages[0] = Image.createImage(resourceData, 0, resourceData.length);
            // patch the PNG palette chunk to recolour the other cars
            System.arraycopy(redPalette, 0, resourceData, 57, redPalette.length);
            carImages[1] = Image.createImage(resourceData, 0, resourceData.length);
            System.arraycopy(greenPalette, 0, resourceData, 57, greenPalette.length);
            carImages[2] = Image.createImage(resourceData, 0, resourceData.length);
            System.arraycopy(pinkPalette, 0, resourceData, 57, pinkPalette.length);
            carImages[3] = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
            wheelOffsets = new byte[32][8];
            // Wheel k of frame f sits at angle 1607f − 19291 + 12861k, radius 11 pixels. The four
            // wheels are a quarter turn apart, and 32 frames of 1607 cover about one full turn.
            for (int frame = 0; frame < 32; frame++) {
                for (int corner = 0; corner < 8; corner += 2) {
                    wheelOffsets[frame][corner] = (byte) (cos(1607 * frame - 12861 - 6430 + 12861 * ((corner + 1) / 2))
                            * 11 >> 13);
                    wheelOffsets[frame][corner + 1] = (byte) (sin(1607 * frame - 12861 - 6430
                            + 12861 * ((corner + 1) / 2)) * 11 >> 13);
                }
            }
        }
        System.out.println("Load tilemap");
        // The full file is read again; tile bytes start right after the 24-byte header.
        readPackEntry(packName, levelFile.toString(), 0);
        int dataPos = 24;
        mapTiles = new byte[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                mapTiles[y][x] = resourceData[dataPos];
                dataPos++;
            }
        }
        // A second width × height block follows, with a direction index per tile for the bots.
        directionMap = new byte[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                directionMap[y][x] = resourceData[dataPos];
                dataPos++;
            }
        }
        // Next come a count byte, one ASCII digit per checkpoint giving the passing order, and
        // then, per checkpoint, x and y as 4-byte little-endian values plus a 1-based direction
        // byte.
        checkpointCount = resourceData[dataPos];
        dataPos++;
        checkpoints = new int[checkpointCount * 3];
        checkpointOrder = new int[checkpointCount];
        for (int i = 0; i < checkpointCount; i++) {
            checkpointOrder[i] = Integer.parseInt("" + (char) resourceData[dataPos]) * 3;
            dataPos++;
        }
        for (int i = 0; i < checkpointCount * 3; i += 3) {
            // Adding 256 before masking leaves the low byte unchanged, so each value is just the
            // unsigned value of its byte.
            int x0 = resourceData[dataPos] + 256 & 0xff;
            int x1 = resourceData[dataPos + 1] + 256 & 0xff;
            int x2 = resourceData[dataPos + 2] + 256 & 0xff;
            int x3 = resourceData[dataPos + 3] + 256 & 0xff;
            checkpoints[i] = x0 | x1 << 8 | x2 << 16 | x3 << 24;
            // Coordinates are scaled by 11264/8192 = 1.375 into map pixels; a stored x of 100
            // becomes 137.
            checkpoints[i] = fixedMul(checkpoints[i] << 13, 11264);
            checkpoints[i] >>= 13;
            dataPos += 4;
            int y0 = resourceData[dataPos] + 256 & 0xff;
            int y1 = resourceData[dataPos + 1] + 256 & 0xff;
            int y2 = resourceData[dataPos + 2] + 256 & 0xff;
            int y3 = resourceData[dataPos + 3] + 256 & 0xff;
            checkpoints[i + 1] = y0 | y1 << 8 | y2 << 16 | y3 << 24;
            checkpoints[i + 1] = fixedMul(checkpoints[i + 1] << 13, 11264);
            checkpoints[i + 1] >>= 13;
            dataPos += 4;
            int direction = resourceData[dataPos] + 256 & 0xff;
            checkpoints[i + 2] = direction - 1;
            dataPos++;
        }
        freeBuffer();
        System.out.println("Load normals");
        tileNormals = new short[columns * rows][2];
        readPackEntry(packName, "normals", 0);
        byte normalIndex = 0;
        // The normals file holds one ASCII digit per tile for the last tiles of the sheet. It is
        // applied from index columns × rows minus its length, and each digit '0' to '7' picks a
        // directionTable entry.
        for (int i = columns * rows - resourceData.length; i < columns * rows; i++) {
            tileNormals[i] = directionTable[resourceData[normalIndex] - 48];
            normalIndex++;
        }
        freeBuffer();
        // Unit vectors for the eight checkpoint directions: index 0 points along +x and index 2
        // along −y.
        directionVectors = new int[8][2];
        directionVectors[0][0] = 8192;
        directionVectors[0][1] = 0;
        directionVectors[1][0] = 4096;
        directionVectors[1][1] = -4096;
        directionVectors[2][0] = 0;
        directionVectors[2][1] = -8192;
        directionVectors[3][0] = -4096;
        directionVectors[3][1] = -4096;
        directionVectors[4][0] = -8192;
        directionVectors[4][1] = 0;
        directionVectors[5][0] = -4096;
        directionVectors[5][1] = 4096;
        directionVectors[6][0] = 0;
        directionVectors[6][1] = 8192;
        directionVectors[7][0] = 4096;
        directionVectors[7][1] = 4096;
        System.gc();
        if (trackBuffer == null) {
            trackBuffer = Image.createImage(176 + tileWidth, 208);
        }
        trackGraphics = trackBuffer.getGraphics();
        // Every cache cell starts at -1, so the next repaint draws every visible tile.
        trackCache = new int[visibleRows][visibleColumns];
        for (int y = 0; y < visibleRows; y++) {
            for (int x = 0; x < visibleColumns; x++) {
                trackCache[y][x] = -1;
            }
        }
        System.out.println("Load level def.");
        // level1_1.m3 becomes level1_1.def.
        levelFile.delete(levelFile.length() - 2, levelFile.length());
        levelFile.append("def");
        loadTrack(levelFile.toString());
        carCount = (byte) levelDef[0];
        posX[0] = levelDef[1] << 13;
        // Start positions are stored in whole units; y is shifted by 4 before conversion to fixed
        // point.
        posY[0] = levelDef[2] + 4 << 13;
        byte[] picks = new byte[3];
        random = new Random();
        byte pick = 0;
        // Draws three values in 0 to 3, each redrawn until it differs from the other two slots,
        // including slots still at 0.
        while (pick < 3) {
            picks[pick] = (byte) (random.nextInt() & 3);
            byte distinct = 0;
            for (byte other = 0; other < 3; other++) {
                if (other != pick && picks[pick] != picks[other]) {
                    distinct++;
                }
            }
            if (distinct == 2) {
                pick++;
            }
        }
        System.out.println("Setup Bots");
        posX[1] = levelDef[3] << 13;
        posY[1] = levelDef[4] + 4 << 13;
        posX[2] = levelDef[5] << 13;
        posY[2] = levelDef[6] + 4 << 13;
        posX[3] = levelDef[7] << 13;
        posY[3] = levelDef[8] + 4 << 13;
        lapCount = (byte) levelDef[9];
        random = null;
        System.gc();
        // levelDef[10] chooses between heading 0 and 25787 for every car.
        for (int car = 0; car < carCount; car++) {
            if (levelDef[10] == 0) {
                heading[car] = 0;
            } else {
                heading[car] = 25787;
            }
        }
        // All cars share the same body: unit axle distances and mass 8192000 (1000.0) with equal
        // inertia. corneringStiffness is mass × 80282/8192 × 0.5 = 40141000.
        for (int car = 0; car < carCount; car++) {
            frontAxle[car] = 8192;
            rearAxle[car] = 8192;
            wheelBase[car] = frontAxle[car] + rearAxle[car];
            bodyScale[car] = 8192;
            heightFactor[car] = 12288;
            cornerFactor[car] = 18842;
            mass[car] = 8192000;
            inertia[car] = mass[car];
            corneringStiffness[car] = fixedMul(mass[car], 80282);
            corneringStiffness[car] = fixedMul(corneringStiffness[car], 4096);
            rearCornering[car] = -58982;
            frontCornering[car] = -40960;
            rollResistance[car] = 40960;
            // Bots take engine, tyre and nitro levels from the def file, each engine level adding
            // 1500 power. Their resistance rises by 1000/8192 per world index while maxGrip falls
            // by the same share.
            if (car != 0) {
                enginePower[car] = 6000 + (levelDef[11 + (car - 1) * 3] - 1) * 1500;
                resistance[car] = fixedMul(245670, 8192 + 1000 * worldIndex) - (levelDef[12 + (car - 1) * 3] - 1) * 16384;
                maxGrip[car] = fixedMul(20480, 8192 - 1000 * worldIndex) + (levelDef[12 + (car - 1) * 3] << 12);
                nitroCount[car] = (byte) levelDef[13 + (car - 1) * 3];
            }
        }
        // The player's values come from the bought upgrades. For world 1 with tyre level 3,
        // maxGrip = 20480 × 7192/8192 + 8192 = 26172.
        enginePower[0] = 6000 + (engineLevel - 1) * 1500;
        resistance[0] = 245670 - (tyreLevel - 1) * 16384;
        maxGrip[0] = fixedMul(20480, 8192 - 1000 * worldIndex) + (tyreLevel - 1 << 12);
        nitroCount[0] = (byte) nitroLevel;
        levelDef = null;
        System.gc();
    }

    /**
     * One race update for every car. It handles the exit prompt, runs each car's state (countdown,
     * racing or finished), checks checkpoints and laps, and moves the car with a fixed-point tyre
     * model. It then resolves wall and car hits, scrolls the views, records skid marks, recomputes
     * places on every fifth update and draws the frame.
     */
    public final void updateRace(int elapsed) {
        if (backPressed > 0 && !exitPrompt) {
            backPressed = 0;
            exitPrompt = true;
        }
        // While the prompt is up the race is frozen: select confirms leaving by raising
        // screenStep, and back cancels.
        if (exitPrompt) {
            if (selectPressed > 0) {
                selectPressed = 0;
                screenStep++;
                return;
            }
            if (backPressed > 0) {
                backPressed = 0;
                exitPrompt = false;
            }
            return;
        }
        // The very first update draws before any physics, so the countdown scene is on screen at
        // once.
        if (screen != null && firstFrame == 1) {
            drawRace(screen);
            firstFrame = 0;
        }
        for (int car = 0; car < carCount; car++) {
            switch (raceState[car]) {
                case 0:
                    if (car == 0) {
                        lapHudDirty = true;
                        hudDirty = true;
                        // While wipeState is −1 the countdown does not advance.
                        if (wipeState == -1) {
                            break;
                        }
                        selectPressed = 0;
                        hudDirty = true;
                        // Every 500 race units the lights advance. There are four low tones, then
                        // a high tone at stage 3; one step later the stage passes 4 and all cars
                        // switch to racing.
                        timer += elapsed >> 3;
                        if (timer > 500) {
                            if (soundOption == 1) {
                                if (lightStage < 3) {
                                    playSound(4);
                                }
                                if (lightStage == 3) {
                                    playSound(5);
                                }
                            }
                            lightStage++;
                            timer = 0;
                            if (lightStage > 4) {
                                raceState[0]++;
                                raceState[1]++;
                                raceState[2]++;
                                raceState[3]++;
                                timer = 0;
                                // wipeState becomes 1 at the start. While it equals 1, the set-up
                                // step of the other screens returns early.
                                wipeState = 1;
                            }
                        }
                    }
                    break;
                case 1:
                    if (car == 0) {
                        handleCarInput();
                        if (backPressed > 0 && !exitPrompt) {
                            backPressed = 0;
                            exitPrompt = true;
                        }
                        if (exitPrompt) {
                            if (selectPressed > 0) {
                                selectPressed = 0;
                                screenStep++;
                                return;
                            }
                            if (backPressed > 0) {
                                backPressed = 0;
                                exitPrompt = false;
                            }
                            return;
                        }
                        // Nitro doubles the engine force while its timer runs; afterwards any
                        // forward throttle is put back to the normal value.
                        if (nitroTimer[0] > 0) {
                            throttle[0] = enginePower[0] << 13 << 1;
                            nitroTimer[0]--;
                        } else if (throttle[0] > 0) {
                            throttle[0] = enginePower[0] << 13;
                        }
                    } else {
                        updateBot(car);
                    }
                    // Race time advances by elapsed >> 3. The lap time, the sound cooldown and the
                    // on-screen clock follow the player only, at 10 units to a hundredth.
                    raceTimes[car] += elapsed >> 3;
                    if (car == 0) {
                        lapTime += elapsed >> 3;
                        soundCooldown -= elapsed >> 3;
                    }
                    if (car == 0) {
                        clockHundredths += (elapsed >> 3) / 10;
                        if (clockHundredths > 99) {
                            clockHundredths -= 100;
                            clockSeconds++;
                        }
                        if (clockSeconds == 60) {
                            clockSeconds = 0;
                            clockMinutes++;
                        }
                    }
                    break;
                case 2:
                    // Finished cars coast to a stop under a heavy brake, with no steering and no
                    // spin.
                    throttle[car] = 0;
                    angularVelocity[car] = 0;
                    brake[car] = 163840000;
                    steerAngle[car] = 0;
                    if (car == 0) {
                        finishTimer += elapsed >> 3;
                    }
                    // menuIndex becomes 1 only when every car has finished. The end delay starts
                    // then, or once the player has been finished for more than 10000 units.
                    menuIndex = 1;
                    for (int other = 0; other < carCount; other++) {
                        if (raceState[other] != 2) {
                            menuIndex = 0;
                        }
                    }
                    if (menuIndex != 1 && finishTimer <= 10000) {
                        break;
                    }
                    timer += elapsed >> 3;
                    // The race ends after carCount × 1024 more units of timer.
                    if (timer > carCount << 10) {
                        screenStep++;
                        return;
                    }
                    break;
                default:
                    break;
            }
            // The next checkpoint counts as passed when the car is within 96 map pixels of it and
            // the car's offset from the checkpoint points the same way as the checkpoint's
            // direction, which means a positive dot product.
            menuIndex = mapX[car] - checkpoints[checkpointOrder[nextCheckpoint[car]]];
            result = mapY[car] - checkpoints[checkpointOrder[nextCheckpoint[car]] + 1];
            checkpointDelta[0] = menuIndex;
            checkpointDelta[1] = result;
            menuIndex = menuIndex < 0 ? -menuIndex : menuIndex;
            result = result < 0 ? -result : result;
            checkpointDistance[car] = approxHypot(menuIndex, result);
            if (raceState[car] == 1 && checkpointDistance[car] < 96
                    && dotProduct(checkpointDelta, directionVectors[checkpoints[checkpointOrder[nextCheckpoint[car]] + 2]]) > 0) {
                nextCheckpoint[car]++;
                // Passing the last checkpoint in the order wraps back to the first and completes a
                // lap.
                if (nextCheckpoint[car] == checkpointCount) {
                    nextCheckpoint[car] = 0;
                    carLaps[car]++;
                    if (car == 0) {
                        lapHudDirty = true;
                    }
                    hudDirty = true;
                }
            }
            // Wall collision uses the motion stored during the last update, before this update's
            // values are saved.
            resolveWallCollision(car);
            screenDeltaX[car] = screenX[car] >> 13;
            screenDeltaY[car] = screenY[car] >> 13;
            screenTemp[car] = screenX[car];
            screenTemp[car] = screenY[car];
            lastMapX[car] = mapX[car];
            lastMapY[car] = mapY[car];
            prevPosX[car] = posX[car];
            prevPosY[car] = posY[car];
            // heading >> 7 indexes the trig tables, wrapped into range.
            menuIndex = heading[car] >> 7;
            while (menuIndex < 0) {
                menuIndex += sinTable.length - 1;
            }
            while (menuIndex > sinTable.length - 1) {
                menuIndex -= sinTable.length;
            }
            sinHeading = sinTable[menuIndex];
            cosHeading = cosTable[menuIndex];
            // World velocity is turned into the car's frame: forward = cos·vy + sin·vx and
            // sideways = cos·vx − sin·vy, so heading 0 faces +y.
            localVelocity[car][0] = fixedMul(cosHeading, velocity[car][1]) + fixedMul(sinHeading, velocity[car][0]);
            localVelocity[car][1] = fixedMul(-sinHeading, velocity[car][1]) + fixedMul(cosHeading, velocity[car][0]);
            // Bicycle-style slip. yawAngle is the angle of the yaw speed at half the wheelbase
            // against the forward speed, and slipAngle that of the sideways speed against the
            // forward speed. Both are 0 when the forward speed is exactly 0.
            yawSpeed = fixedMul(wheelBase[car] >> 1, angularVelocity[car]);
            if (localVelocity[car][0] == 0) {
                yawAngle = 0;
            } else {
                yawAngle = computeAngle(yawSpeed, localVelocity[car][0]);
            }
            if (localVelocity[car][0] == 0) {
                slipAngle = 0;
            } else {
                slipAngle = computeAngle(localVelocity[car][1], localVelocity[car][0]);
            }
            // The front wheels' slip also subtracts the steering angle; the rear wheels' slip only
            // subtracts the yaw.
            frontSlip = slipAngle + yawAngle - steerAngle[car];
            rearSlip = slipAngle - yawAngle;
            if (car == 0) {
                // The skid clip plays from the previous update's skid flag, which is then
                // recomputed: rear slip beyond ±5000 counts as skidding.
                if (soundOption == 1 && raceState[car] == 1 && skidding == 1) {
                    if (worldIndex == 0) {
                        playSound(2);
                    } else {
                        playSound(3);
                    }
                }
                if (rearSlip <= 5000 && rearSlip >= -5000) {
                    skidding = 0;
                } else {
                    skidding = 1;
                }
            }
            // Lateral tyre force is cornering coefficient × slip, clamped to ±maxGrip and then
            // scaled by corneringStiffness.
            frontLateral[0] = 0;
            frontLateral[1] = fixedMul(frontCornering[car], frontSlip);
            frontLateral[1] = maxGrip[car] < frontLateral[1] ? maxGrip[car] : frontLateral[1];
            frontLateral[1] = -maxGrip[car] > frontLateral[1] ? -maxGrip[car] : frontLateral[1];
            frontLateral[1] = fixedMul(frontLateral[1], corneringStiffness[car]);
            if (frontGripReduced == 1) {
                frontLateral[1] >>= 1;
            }
            rearLateral[0] = 0;
            rearLateral[1] = fixedMul(rearCornering[car], rearSlip);
            rearLateral[1] = maxGrip[car] < rearLateral[1] ? maxGrip[car] : rearLateral[1];
            rearLateral[1] = -maxGrip[car] > rearLateral[1] ? -maxGrip[car] : rearLateral[1];
            rearLateral[1] = fixedMul(rearLateral[1], corneringStiffness[car]);
            if (rearGripReduced == 1) {
                rearLateral[1] >>= 1;
            }
            // Drive force is throttle minus brake, with the brake applied against the direction of
            // travel.
            tractionForce[car][0] = throttle[car] - brake[car] * sign(localVelocity[car][0]);
            tractionForce[car][1] = 0;
            if (rearGripReduced == 1) {
                tractionForce[car][0] >>= 1;
            }
            // Drag on each local axis is −(resistance·v + rollResistance·v·|v|): a linear part
            // plus a quadratic part.
            drag[0] = -(fixedMul(resistance[car], localVelocity[car][0])
                    + fixedMul(fixedMul(rollResistance[car], localVelocity[car][0]), abs(localVelocity[car][0])));
            drag[1] = -(fixedMul(resistance[car], localVelocity[car][1])
                    + fixedMul(fixedMul(rollResistance[car], localVelocity[car][1]), abs(localVelocity[car][1])));
            // Negative steering is wrapped by adding 51448 so it can index the tables: -6431 gives
            // index 351 and 6430 gives 50.
            if (steerAngle[car] < 0) {
                menuIndex = 51448 + steerAngle[car];
            } else {
                menuIndex = steerAngle[car];
            }
            // Indices past the table's end fall back to its last entry.
            if (menuIndex >= 0 && menuIndex >> 7 <= tableLength) {
                force[car][0] = tractionForce[car][0] + fixedMul(sinTable[menuIndex >> 7], frontLateral[0])
                        + rearLateral[0] + drag[0];
                force[car][1] = tractionForce[car][1] + fixedMul(cosTable[menuIndex >> 7], frontLateral[1])
                        + rearLateral[1] + drag[1];
            } else {
                force[car][0] = tractionForce[car][0] + fixedMul(sinTable[tableLength], frontLateral[0]) + rearLateral[0]
                        + drag[0];
                force[car][1] = tractionForce[car][1] + fixedMul(cosTable[tableLength], frontLateral[1]) + rearLateral[1]
                        + drag[1];
            }
            // With no steering held, the player's small sideways forces are halved, which damps
            // drift on straights.
            if (car == 0 && force[0][1] > -16300 && force[0][1] < 16300 && leftPressed == 0 && rightPressed == 0) {
                force[0][1] >>= 1;
            }
            // Torque comes from the two lateral forces at their axle distances; the accelerations
            // divide by mass and inertia.
            torque = fixedMul(frontAxle[car], frontLateral[1]) - fixedMul(rearAxle[car], rearLateral[1]);
            localAccel[car][0] = fixedDiv(force[car][0], mass[car]);
            localAccel[car][1] = fixedDiv(force[car][1], mass[car]);
            angularAccel = fixedDiv(torque, inertia[car]);
            // Acceleration is turned back to world axes with the same heading sine and cosine, and
            // any pending collision impulse is added once.
            acceleration[car][0] = fixedMul(cosHeading, localAccel[car][1]) + fixedMul(sinHeading, localAccel[car][0])
                    + carImpulse[car][0];
            acceleration[car][1] = fixedMul(-sinHeading, localAccel[car][1]) + fixedMul(cosHeading, localAccel[car][0])
                    + carImpulse[car][1];
            carImpulse[car][0] = 0;
            carImpulse[car][1] = 0;
            // Velocity integrates by elapsed. Position moves only while the forward speed exceeds
            // 8192 in either direction, so a nearly stopped car stays put.
            velocity[car][0] += fixedMul(elapsed, acceleration[car][0]);
            velocity[car][1] += fixedMul(elapsed, acceleration[car][1]);
            if (localVelocity[car][0] > 8192 || localVelocity[car][0] < -8192) {
                posX[car] += fixedMul(elapsed, velocity[car][0]);
                posY[car] += fixedMul(elapsed, velocity[car][1]);
                movedX[car] = prevPosX[car] - posX[car];
                movedY[car] = prevPosY[car] - posY[car];
            }
            if (raceState[car] != 2) {
                angularVelocity[car] += fixedMul(elapsed, angularAccel);
            }
            heading[car] += fixedMul(elapsed, angularVelocity[car]);
            // When reversing under power, steering turns the heading directly by an eighth of the
            // angle.
            if (localVelocity[car][0] < -8192 && throttle[car] < 0) {
                heading[car] -= steerAngle[car] >> 3;
            }
            // Screen pixel = (11 × position + 176) / 2 on x and (−11 × position + 186) / 2 on y; a
            // posX of 10 units gives x 143.
            screenX[car] = fixedMul(posX[car], 90112) + 1441792 >> 1;
            screenY[car] = fixedMul(-posY[car], 90112) + 1523712 >> 1;
            // Map position of the view centre: four tiles in from the scroll origin, minus the
            // pixel offset. With scrollTileX 0 and offset -5 this is 93.
            mapX[car] = (scrollTileX[car] + 4) * 22 - scrollOffsetX[car];
            mapY[car] = (scrollTileY[car] + 4) * 22 - scrollOffsetY[car];
            mapDeltaX[car] = lastMapX[car] - mapX[car];
            mapDeltaY[car] = lastMapY[car] - mapY[car];
            phase = 0;
            resolveCarCollision(car);
            // screenDelta ends up as the old screen pixel minus the new one, and its sign sets the
            // scroll direction.
            screenDeltaX[car] -= screenX[car] >> 13;
            screenDeltaY[car] -= screenY[car] >> 13;
            scrollDirX[car] = 0;
            scrollDirY[car] = 0;
            if (screenDeltaX[car] < 0) {
                scrollDirX[car] = 1;
            }
            if (screenDeltaX[car] > 0) {
                scrollDirX[car] = -1;
            }
            if (screenDeltaY[car] < 0) {
                scrollDirY[car] = 1;
            }
            if (screenDeltaY[car] > 0) {
                scrollDirY[car] = -1;
            }
            // Bot views scroll here; the player's view scrolls in drawRace.
            if (car > 0) {
                scrollCar(car);
            }
            // A finisher gets 100000 minus the number already finished added to its laps. The
            // first gets +100000 and the second +99999, so later ranking keeps the finishing
            // order.
            if (carLaps[car] == lapCount && raceState[car] < 2) {
                menuIndex = 0;
                for (int other = 0; other < carCount; other++) {
                    if (raceState[other] == 2) {
                        menuIndex++;
                    }
                }
                carLaps[car] += 100000 - menuIndex;
                raceState[car]++;
            }
        }
        // Bots are drawn relative to the player, whose sprite sits at (77, 96).
        for (int car = 1; car < carCount; car++) {
            botScreenX[car - 1] = mapX[car] - mapX[0] + 77;
            botScreenY[car - 1] = mapY[car] - mapY[0] + 96;
        }
        // While skidding, each update appends one sample of the two rear wheels, up to 11 samples.
        // When skidding stops, the last sample is marked as a break.
        if (skidding != 0 && skidCount < 22) {
            skidMarks[skidCount] = mapX[0] + wheelOffsets[carFrame[0]][4];
            skidMarks[skidCount] |= mapX[0] + wheelOffsets[carFrame[0]][6] << 16;
            skidMarks[skidCount + 1] = mapY[0] + wheelOffsets[carFrame[0]][5];
            skidMarks[skidCount + 1] |= mapY[0] + wheelOffsets[carFrame[0]][7] << 16;
            skidCount += 2;
        } else if (skidCount > 2) {
            skidBreaks[skidCount - 2] = 1;
        }
        result = 0;
        menuIndex = 0;
        // When the newest sample is more than a screen's width or height away from the view, the
        // trail is reset.
        if (skidCount > 0) {
            menuIndex = (skidMarks[skidCount - 2] & 0xffff) - mapX[0] + 88;
            result = (skidMarks[skidCount - 1] & 0xffff) - mapY[0] + 96;
            menuIndex = menuIndex < 0 ? -menuIndex : menuIndex;
            result = result < 0 ? -result : result;
        }
        if ((menuIndex > 176 || result > 208) && skidCount > 0) {
            skidCount = 0;
            for (int i = 0; i < 24; i += 2) {
                skidBreaks[i] = 0;
                skidMarks[i] = 0;
            }
        }
        // Each car starts at place 4 and moves up one for every car it beats: more laps first,
        // then a later checkpoint, then a shorter distance to it.
        rankTick++;
        if (rankTick > 4) {
            rankTick = 0;
            for (int car = 0; car < carCount; car++) {
                positions[car] = 4;
                for (int other = 0; other < carCount; other++) {
                    if (car != other) {
                        if (carLaps[car] > carLaps[other]) {
                            positions[car]--;
                        } else if (carLaps[car] == carLaps[other]) {
                            if (nextCheckpoint[car] > nextCheckpoint[other]) {
                                positions[car]--;
                            } else if (nextCheckpoint[car] == nextCheckpoint[other]
                                    && checkpointDistance[car] < checkpointDistance[other]) {
                                positions[car]--;
                            }
                        }
                    }
                }
            }
        }
        // A change of the player's place marks the top bar for repaint.
        if (positions[0] != lastPosition) {
            lastPosition = (byte) positions[0];
            hudDirty = true;
        }
        if (screen != null) {
            drawRace(screen);
        }
    }

    /**
     * Tests one map pixel against the tile masks. Pixels outside the map and on tiles 0 and 1 are
     * open; otherwise bit (x mod 22) of mask row (y mod 22) of the tile decides. The tile index is
     * left in row and the offsets in tileOffsetX and tileOffsetY for callers such as
     * resolveWallCollision.
     */
    public static final boolean isSolid(int x, int y) {
        hitResult = 0;
        menuIndex = x / 22;
        result = y / 22;
        column = 0;
        if (menuIndex >= 0 && menuIndex < mapWidth && result >= 0 && result < mapHeight) {
            row = mapTiles[result][menuIndex];
        } else {
            column = -1;
        }
        tileOffsetY = 0;
        tileOffsetX = 0;
        if (column != -1) {
            if (row == 0 || row == 1) {
                return false;
            }
            tileOffsetX = x - menuIndex * 22;
            tileOffsetY = y - result * 22;
            if (tileOffsetY >= 0) {
                maskRow = tileMasks[row][tileOffsetY];
            }
            hitResult = (byte) (maskRow >> tileOffsetX & 1);
        }
        if (hitResult == 1) {
            return true;
        }
        return false;
    }

    /**
     * Walks the car's four wheels along the recent motion in quarter steps and stops at the first
     * step where a wheel is inside a wall whose normal the velocity points along. It then nudges
     * the car out, reflects and damps the velocity, adds spin on glancing hits, and may play the
     * hit sound.
     */
    public final void resolveWallCollision(int car) {
        byte hitWheel = 0;
        collided = false;
        // x and y start at mapX − mapDeltaX and move a quarter of mapDeltaX per step; worldX and
        // worldY start at posX + movedX and move a quarter of movedX the other way. With mapX 100
        // and mapDeltaX -8, x tries 108, 106, 104 and 102.
        int stepX = mapDeltaX[car] << 13 >> 2;
        int stepY = mapDeltaY[car] << 13 >> 2;
        int x = mapX[car] - mapDeltaX[car];
        int y = mapY[car] - mapDeltaY[car];
        int worldX = posX[car] + movedX[car];
        int worldY = posY[car] + movedY[car];
        int push = 0;
        for (int step = 0; step < 4; step++) {
            int wheel = 0;
            while (wheel < 8) {
                push = 0;
                // A wheel is skipped when its pixel is open or when the tile's normal is unusable:
                // zero x with zero y, or zero x on forbiddenTile.
                if (!isSolid(x + wheelOffsets[carFrame[car]][wheel], y + wheelOffsets[carFrame[car]][wheel + 1])
                        || tileNormals[row][0] == 0 && (tileNormals[row][1] == 0 || row == forbiddenTile)) {
                    wheel += 2;
                    continue;
                }
                // A dot product of 0 or less ends the method without moving the car; otherwise
                // push is twice the dot product.
                int dot = dotProduct(velocity[car], tileNormals[row]);
                if (dot <= 0) {
                    return;
                }
                push = dot << 1;
                hitWheel = (byte) (wheel + 1);
                collided = true;
                break;
            }
            if (collided && hitWheel > 0) {
                break;
            }
            x += stepX >> 13;
            y += stepY >> 13;
            worldX -= movedX[car] >> 2;
            worldY -= movedY[car] >> 2;
        }
        // The step where the loop stopped becomes the car's map and world position.
        mapX[car] = x;
        mapY[car] = y;
        posX[car] = worldX;
        posY[car] = worldY;
        if (hitWheel > 0 && collided) {
            wallHit = 1;
            // Both branches subtract normal / 8: a normal of 8192 moves the car by 1024, an eighth
            // of a unit.
            if (tileNormals[row][0] > 0) {
                posX[car] -= fixedMul(-tileNormals[row][0], -1024);
            }
            if (tileNormals[row][0] <= 0) {
                posX[car] -= fixedMul(tileNormals[row][0], 1024);
            }
            if (tileNormals[row][1] > 0) {
                posY[car] -= fixedMul(-tileNormals[row][1], -1024);
            }
            if (tileNormals[row][1] <= 0) {
                posY[car] -= fixedMul(tileNormals[row][1], 1024);
            }
            // Impact speed is capped at 125000, and the player's hit clip needs more than 100000.
            impactSpeed[car] = approxHypot(velocity[car][0], velocity[car][1]);
            impactSpeed[car] = impactSpeed[car] < 0 ? -impactSpeed[car] : impactSpeed[car];
            impactSpeed[car] = impactSpeed[car] < 125000 ? impactSpeed[car] : 125000;
            if (car == 0 && soundOption == 1 && impactSpeed[car] > 100000) {
                playSound(1);
            }
            bounceDirection[car][0] = velocity[car][0];
            bounceDirection[car][1] = velocity[car][1];
            normalizeVector(bounceDirection[car]);
            bounceDot = dotProduct(bounceDirection[car], tileNormals[row]);
            // Subtracting push × normal mirrors the velocity across the wall. It is then scaled by
            // 1 − bounceDot, so a head-on hit (8192) stops the car and a hit at 2048 keeps three
            // quarters of the speed.
            velocity[car][0] = velocity[car][0] - fixedMul(push, tileNormals[row][0]);
            velocity[car][1] = velocity[car][1] - fixedMul(push, tileNormals[row][1]);
            menuIndex = 8192 - bounceDot;
            menuIndex = menuIndex < 8192 ? menuIndex : 8192;
            velocity[car][0] = fixedMul(menuIndex, velocity[car][0]);
            velocity[car][1] = fixedMul(menuIndex, velocity[car][1]);
            // On glancing hits while moving, wheel 0 (hitWheel 1) adds spin and wheel 2 (hitWheel
            // 3) removes it, in proportion to half the impact speed.
            if (bounceDot < 7000 && (localVelocity[car][0] > 8192 || localVelocity[car][0] < -8192)) {
                menuIndex = bounceDot - 2048;
                menuIndex = menuIndex > 0 ? menuIndex : 0;
                if (hitWheel == 1) {
                    angularVelocity[car] += fixedMul(impactSpeed[car] >> 1, bounceDot);
                }
                if (hitWheel == 3) {
                    angularVelocity[car] -= fixedMul(impactSpeed[car] >> 1, bounceDot);
                }
            }
        }
    }

    public static final void updateScreenPosition(int car) {
        screenX[car] = fixedMul(posX[car], 90112) + 1441792 >> 1;
        screenY[car] = fixedMul(-posY[car], 90112) + 1523712 >> 1;
    }

    /**
     * True when (x, y) falls in the 2 to 20 pixel square inside the car's 22-pixel cell.
     */
    public static final boolean pointInCar(int x, int y, int car) {
        column = screenX[car] >> 13;
        row = screenY[car] >> 13;
        if (x >= column + 2 && y >= row + 2 && x <= column + 20 && y <= row + 20) {
            return true;
        }
        return false;
    }

    /**
     * Tests the four inner corners of this car's cell against every other car and acts on the
     * first overlap found. The pair gets equal and opposite impulses from their relative velocity,
     * and this car is pushed back.
     */
    public final void resolveCarCollision(int car) {
        hitResult = 0;
        menuIndex = screenX[car] >> 13;
        result = screenY[car] >> 13;
        byte other = 0;
        for (byte candidate = 0; candidate < carCount; candidate++) {
            if (candidate != car) {
                other = candidate;
                if (pointInCar(menuIndex + 2, result + 2, candidate)) {
                    hitResult = 1;
                    break;
                }
                if (pointInCar(menuIndex + 20, result + 2, candidate)) {
                    hitResult = 2;
                    break;
                }
                if (pointInCar(menuIndex + 20, result + 20, candidate)) {
                    hitResult = 3;
                    break;
                }
                if (pointInCar(menuIndex + 2, result + 20, candidate)) {
                    hitResult = 4;
                    break;
                }
            }
        }
        if (hitResult != 0) {
            pushX = posX[car] - posX[other];
            pushY = posY[car] - posY[other];
            int relativeX = velocity[car][0] - velocity[other][0];
            int relativeY = velocity[car][1] - velocity[other][1];
            // Impulse = relative velocity × mass × 110/8192; with mass 8192000 that is about 13.4
            // times the relative velocity.
            carImpulse[other][0] = fixedMul(fixedMul(relativeX, mass[car]), 110);
            carImpulse[other][1] = fixedMul(fixedMul(relativeY, mass[car]), 110);
            carImpulse[car][0] = -carImpulse[other][0];
            carImpulse[car][1] = -carImpulse[other][1];
            if ((car == 0 || other == 0) && soundOption == 1
                    && (relativeX > 30000 || relativeY > 30000 || relativeX < -30000 || relativeY < -30000)) {
                playSound(1);
            }
            // A car that barely moved (within 2048) is pushed a quarter of the separation away; a
            // moving one goes back half its last move, toward its previous spot.
            if (movedX[car] <= 2048 && movedX[car] >= -2048) {
                posX[car] += pushX >> 2;
            } else {
                posX[car] += movedX[car] >> 1;
            }
            if (movedY[car] <= 2048 && movedY[car] >= -2048) {
                posY[car] += pushY >> 2;
            } else {
                posY[car] += movedY[car] >> 1;
            }
            updateScreenPosition(car);
        }
    }

    /**
     * Drives a bot at full throttle. It estimates its heading from its velocity, looks ahead along
     * that heading, reads the target heading from directionMap at the point reached, and steers
     * toward it, easing off or counter-steering when its spin gets too fast.
     */
    public static final void updateBot(int car) {
        throttle[car] = enginePower[car] << 13;
        botHeading[car - 1] = computeAngle(velocity[car][1], velocity[car][0]);
        if (botHeading[car - 1] < 0) {
            botHeading[car - 1] += 51448;
        }
        // column is the speed in whole units; the look-ahead starts from the midpoint of wheels 0
        // and 1.
        column = approxHypot(velocity[car][0], velocity[car][1]) >> 13;
        menuIndex = wheelOffsets[carFrame[car]][0] + wheelOffsets[carFrame[car]][2] >> 1;
        result = wheelOffsets[carFrame[car]][1] + wheelOffsets[carFrame[car]][3] >> 1;
        int startX = mapX[car] + menuIndex;
        int startY = mapY[car] + result;
        row = botHeading[car - 1] >> 7;
        if (row >= cosTable.length) {
            row--;
        }
        if (row < 0) {
            row++;
        }
        // The look-ahead reaches 2 × speed pixels along the heading, with y flipped for map rows.
        menuIndex += cosTable[row] * (column << 1) >> 13;
        result -= sinTable[row] * (column << 1) >> 13;
        scroll = (mapY[car] + result) / 22;
        phase = (mapX[car] + menuIndex) / 22;
        int lookX = mapX[car] + menuIndex - startX;
        int lookY = mapY[car] + result - startY;
        if (scroll <= 0) {
            scroll = 1;
        }
        if (scroll >= mapHeight) {
            scroll = mapHeight - 1;
        }
        if (phase <= 0) {
            phase = 1;
        }
        if (phase >= mapWidth) {
            phase = mapWidth - 1;
        }
        // Each of up to 8 steps covers an eighth of the look vector, from a shift of 10 instead of
        // 13.
        int stepX = lookX << 10;
        int stepY = lookY << 10;
        scroll = mapY[car] << 13;
        phase = mapX[car] << 13;
        // look ahead along the velocity until a road tile is reached
        for (int step = 0; step < 8; step++) {
            scroll += stepY;
            phase += stepX;
            byte tile = mapTiles[(scroll >> 13) / 22][(phase >> 13) / 22];
            // The walk stops early on tiles 30 to 55 in world 0, 34 to 55 in world 1 and 20 to 31
            // in world 2.
            if (worldIndex == 0 && tile > 29 && tile < 56 || worldIndex == 1 && tile > 33 && tile < 56
                    || worldIndex == 2 && tile > 19 && tile < 32) {
                break;
            }
        }
        scroll >>= 13;
        phase >>= 13;
        scroll /= 22;
        phase /= 22;
        // The cell where the walk ended gives the target heading.
        botTarget[car - 1] = directionAngles[directionMap[scroll][phase]];
        // An error of 512 or less counts as on course: the bot's spin is zeroed instead of
        // steering.
        menuIndex = botHeading[car - 1] - botTarget[car - 1];
        menuIndex = menuIndex > 0 ? menuIndex : -menuIndex;
        steerAngle[car] = 0;
        result = 17000;
        // When the target is above the heading by less than a half turn (25723), the bot steers
        // -6431, otherwise 6430. It releases the steering beyond a spin of 17000 and
        // counter-steers beyond 25000.
        if (botHeading[car - 1] < botTarget[car - 1] && menuIndex > 512) {
            if (botHeading[car - 1] - botTarget[car - 1] > -25723) {
                steerAngle[car] = -6431;
                if (angularVelocity[car] < -result) {
                    steerAngle[car] = 0;
                }
                if (angularVelocity[car] < -(result + 8000)) {
                    steerAngle[car] = 6430;
                    return;
                }
            } else {
                steerAngle[car] = 6430;
                if (angularVelocity[car] > result) {
                    steerAngle[car] = 0;
                }
                if (angularVelocity[car] > result + 8000) {
                    steerAngle[car] = -6431;
                }
            }
            return;
        }
        if (botHeading[car - 1] > botTarget[car - 1] && menuIndex > 512) {
            if (botHeading[car - 1] - botTarget[car - 1] > 25723) {
                steerAngle[car] = -6431;
                if (angularVelocity[car] < -result) {
                    steerAngle[car] = 0;
                }
                if (angularVelocity[car] < -(result + 8000)) {
                    steerAngle[car] = 6430;
                    return;
                }
            } else {
                steerAngle[car] = 6430;
                if (angularVelocity[car] > result) {
                    steerAngle[car] = 0;
                }
                if (angularVelocity[car] > result + 8000) {
                    steerAngle[car] = -6431;
                }
            }
            return;
        }
        angularVelocity[car] = 0;
    }

    /**
     * Moves a bot's scroll origin by a whole tile whenever its pixel offset passes a tile in the
     * direction of travel, without passing the map edges, so the offset stays near the range
     * -tileWidth to 0.
     */
    public static final void scrollCar(int car) {
        scrollOffsetX[car] += screenDeltaX[car];
        scrollOffsetY[car] += screenDeltaY[car];
        while (scrollOffsetX[car] <= -tileWidth && scrollTileX[car] < mapWidth - visibleColumns && scrollDirX[car] == 1) {
            scrollTileX[car]++;
            scrollOffsetX[car] += tileWidth;
        }
        while (scrollOffsetX[car] >= 0 && scrollTileX[car] > 0 && scrollDirX[car] == -1) {
            scrollTileX[car]--;
            scrollOffsetX[car] -= tileWidth;
        }
        while (scrollOffsetY[car] < -tileHeight && scrollTileY[car] < mapHeight - visibleRows && scrollDirY[car] == 1) {
            scrollTileY[car]++;
            scrollOffsetY[car] += tileHeight;
        }
        while (scrollOffsetY[car] > 0 && scrollTileY[car] > 0 && scrollDirY[car] == -1) {
            scrollTileY[car]--;
            scrollOffsetY[car] -= tileHeight;
        }
    }

    /**
     * Scrolls the player's view the same way scrollCar does and repaints changed tiles into
     * trackBuffer. It then draws the track, nitro gauge, skid marks, cars and start lights, the
     * top and bottom HUD when marked dirty, and the running clock.
     */
    public final void drawRace(Graphics graphics) {
        int moved = 0;
        scrollOffsetX[0] += screenDeltaX[0];
        scrollOffsetY[0] += screenDeltaY[0];
        while (scrollOffsetX[0] <= -tileWidth && scrollTileX[0] < mapWidth - visibleColumns && scrollDirX[0] == 1) {
            scrollTileX[0]++;
            scrollOffsetX[0] += tileWidth;
            moved = 1;
        }
        while (scrollOffsetX[0] >= 0 && scrollTileX[0] > 0 && scrollDirX[0] == -1) {
            scrollTileX[0]--;
            scrollOffsetX[0] -= tileWidth;
            moved = 1;
        }
        while (scrollOffsetY[0] < -tileHeight && scrollTileY[0] < mapHeight - visibleRows && scrollDirY[0] == 1) {
            scrollTileY[0]++;
            scrollOffsetY[0] += tileHeight;
            moved = 1;
        }
        while (scrollOffsetY[0] > 0 && scrollTileY[0] > 0 && scrollDirY[0] == -1) {
            scrollTileY[0]--;
            scrollOffsetY[0] -= tileHeight;
            moved = 1;
        }
        // Cells are compared with trackCache so only tiles that changed are drawn.
        if (moved != 0) {
            for (int y = 0; y < visibleRows; y++) {
                for (int x = 0; x < visibleColumns; x++) {
                    menuIndex = mapTiles[y + scrollTileY[0]][x + scrollTileX[0]];
                    result = trackCache[y][x];
                    if (menuIndex != result) {
                        trackGraphics.drawImage(tileImages[worldIndex][menuIndex], x * 22, y * 22, 0);
                        trackCache[y][x] = menuIndex;
                    }
                }
            }
        }
        // The track is drawn between the 22-pixel top bar and the 16-pixel bottom bar.
        graphics.setClip(0, tileHeight, 176, 208 - (tileHeight + 16));
        graphics.drawImage(trackBuffer, scrollOffsetX[0], scrollOffsetY[0] + tileHeight, 0);
        // One 3-pixel white bar per charge, stacked 4 pixels apart upward from y 187. The next
        // slot flashes red on even nitro frames.
        for (int i = 0; i < nitroCount[0]; i++) {
            screen.setColor(16777215);
            screen.fillRect(168, 187 - (i << 2), 6, 3);
        }
        if (nitroTimer[0] > 0 && (nitroTimer[0] & 1) == 0) {
            screen.setColor(16711680);
            screen.fillRect(168, 187 - (nitroCount[0] << 2), 6, 3);
        }
        graphics.setColor(skidColors[worldIndex]);
        graphics.setClip(0, 22, 176, 170);
        // A segment joins sample i to sample i + 2 unless the next sample is empty or i is a
        // break. Map coordinates become screen ones by adding 88 and 107 relative to the player.
        for (int i = 0; i < skidCount; i += 2) {
            if (skidMarks[i + 2] != 0 && skidBreaks[i] == 0) {
                graphics.drawLine((skidMarks[i] & 0xffff) - mapX[0] + 88, (skidMarks[i + 1] & 0xffff) - mapY[0] + 107,
                        (skidMarks[i + 2] & 0xffff) - mapX[0] + 88, (skidMarks[i + 3] & 0xffff) - mapY[0] + 107);
                graphics.drawLine((skidMarks[i] >> 16) - mapX[0] + 88, (skidMarks[i + 1] >> 16) - mapY[0] + 107,
                        (skidMarks[i + 2] >> 16) - mapX[0] + 88, (skidMarks[i + 3] >> 16) - mapY[0] + 107);
            }
        }
        drawCars();
        if (raceState[0] == 0) {
            graphics.setClip(55, 26, 66, 22);
            graphics.drawImage(lightsImage, 55, 26, 0);
            // Unlit lights come from row 0 of lightsImage and lit ones from 22 pixels down, shown
            // up to a width of 8 + 10 × (stage + 1).
            graphics.setClip(55, 26, 8 + (lightStage + 1) * 10, 22);
            graphics.drawImage(lightsImage, 55, 4, 0);
        }
        // The top bar is repainted only when marked dirty; it shows the lap number followed by /3,
        // and the place.
        if (hudDirty) {
            graphics.setClip(0, 0, 176, tileHeight);
            graphics.setColor(10856652);
            graphics.fillRect(0, 0, 176, 21);
            graphics.setColor(16777215);
            graphics.fillRect(0, 22, 176, 1);
            menuIndex = carLaps[0];
            // After finishing, carLaps is over 100000, so the last lap number is shown instead.
            if (menuIndex > 10000) {
                menuIndex = lapCount - 1;
            }
            drawText("LAP", 2, 1, graphics);
            drawText(menuIndex + 1 + "/3", 2, 11, graphics);
            drawText("POSITION", 40, 1, graphics);
            switch (positions[0]) {
                case 1:
                    drawText("1ST", 60, 11, graphics);
                    break;
                case 2:
                    drawText("2ND", 60, 11, graphics);
                    break;
                case 3:
                    drawText("3RD", 60, 11, graphics);
                    break;
                case 4:
                    drawText("4TH", 60, 11, graphics);
                    break;
                default:
                    break;
            }
            graphics.setClip(128, 2, 40, 8);
            drawText("TIME", 128, 1, graphics);
            hudDirty = false;
        }
        // The bottom bar is repainted on each lap, and lapTime goes back to 0 after every repaint.
        if (lapHudDirty) {
            graphics.setClip(0, 192, 176, 16);
            graphics.setColor(10856652);
            graphics.fillRect(0, 192, 176, 16);
            graphics.setColor(16777215);
            graphics.fillRect(0, 192, 176, 1);
            graphics.setClip(0, 192, 80, 16);
            drawText("BEST LAP:", 16, 196, graphics);
            // Formats a new best lap by repeated subtraction into minutes, seconds and hundredths,
            // each padded to two digits.
            if (lapTime < bestLapTime && carLaps[0] > 0) {
                int lap = lapTime;
                if (bestLapTime == 9999999) {
                    lapTime = raceTimes[0];
                }
                bestLapTime = lap;
                lapTimeText.delete(0, lapTimeText.length());
                int minutes = 0;
                int seconds = 0;
                int hundredths = 0;
                while (lapTime > 60000) {
                    minutes++;
                    lapTime -= 60000;
                }
                while (lapTime > 1000) {
                    seconds++;
                    lapTime -= 1000;
                }
                while (lapTime > 0) {
                    hundredths++;
                    lapTime -= 10;
                }
                if (minutes < 10) {
                    lapTimeText.append("0" + minutes + ":");
                } else {
                    lapTimeText.append(minutes + ":");
                }
                if (seconds < 10) {
                    lapTimeText.append("0" + seconds + ":");
                } else {
                    lapTimeText.append(seconds + ":");
                }
                if (hundredths < 10) {
                    lapTimeText.append("0" + hundredths);
                } else {
                    lapTimeText.append(hundredths);
                }
            }
            lapTime = 0;
            drawText(lapTimeText.toString(), 96, 196, graphics);
            lapHudDirty = false;
        }
        graphics.setColor(10856652);
        graphics.fillRect(85, 10, 88, 10);
        graphics.setColor(16777215);
        graphics.fillRect(85, 22, 88, 1);
        drawText(":", 128, 11, graphics);
        drawText(":", 152, 11, graphics);
        graphics.setClip(112, 0, 64, 22);
        // Each clock field is split into tens and units by repeated subtraction and drawn from
        // digitImages.
        menuIndex = clockMinutes;
        result = 0;
        while (menuIndex > 9) {
            menuIndex -= 10;
            result++;
        }
        graphics.drawImage(digitImages[result], 112, 11, 0);
        graphics.drawImage(digitImages[menuIndex], 120, 11, 0);
        menuIndex = clockSeconds;
        result = 0;
        while (menuIndex > 9) {
            menuIndex -= 10;
            result++;
        }
        graphics.drawImage(digitImages[result], 134, 11, 0);
        graphics.drawImage(digitImages[menuIndex], 142, 11, 0);
        menuIndex = clockHundredths;
        result = 0;
        while (menuIndex > 9) {
            menuIndex -= 10;
            result++;
        }
        graphics.drawImage(digitImages[result], 158, 11, 0);
        graphics.drawImage(digitImages[menuIndex], 166, 11, 0);
        // During an opening wipe the top bar is cleared and readySlide is set each frame.
        if (wipeState == -1) {
            graphics.setClip(0, 0, 176, tileHeight);
            graphics.setColor(10856652);
            graphics.fillRect(0, 0, 176, 21);
            graphics.setColor(16777215);
            graphics.fillRect(0, 21, 176, 1);
            readySlide = true;
        }
    }

    /**
     * Computes each visible car's sprite frame from its heading, draws the player at the fixed
     * cell (77, 96), and draws bots inside the track area, clipped so they stay off the bars.
     */
    public static final void drawCars() {
        int visible = 0;
        for (int car = 0; car < carCount; car++) {
            if (car == 0) {
                visible = 1;
            }
            if (car > 0 && botScreenX[car - 1] > -16 && botScreenX[car - 1] < 184 && botScreenY[car - 1] > -16
                    && botScreenY[car - 1] < 216) {
                visible = 1;
            }
            if (visible != 0) {
                // frame = heading / 51448 × 32, masked to 0 to 31. Heading 12861 gives 2047, then
                // 65504 after the shift, and finally frame 7.
                carFrame[car] = fixedDiv(heading[car], 51448);
                carFrame[car] = carFrame[car] << 5;
                carFrame[car] >>= 13;
                carFrame[car] &= 0x1f;
                if (carFrame[car] < 0) {
                    carFrame[car] = 31;
                }
            }
        }
        screen.setClip(77, 96, 22, 22);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
        // The sprite strip holds frames 0..16 in 22 px cells. Frames 17..31 reuse cell (frame −
        // 16) drawn flipped horizontally.
        if (carFrame[0] < 17) {
            directGraphics.drawImage(carImages[0], 77 - carFrame[0] * 22, 96, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            directGraphics.drawImage(carImages[0], 77 - (carFrame[0] - 16) * 22, 96, Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_HORIZONTAL);
        }
        for (int car = 1; car < carCount; car++) {
            if (botScreenX[car - 1] > -8 && botScreenX[car - 1] < 176 && botScreenY[car - 1] > 0
                    && botScreenY[car - 1] < 208) {
                // Bots near the bars are clipped to start at y 22 or y 170.
                if (botScreenY[car - 1] > 22) {
                    screen.setClip(botScreenX[car - 1], botScreenY[car - 1], 22, 22);
                } else {
                    screen.setClip(botScreenX[car - 1], 22, 22, 22);
                }
                if (botScreenY[car - 1] > 170) {
                    screen.setClip(botScreenX[car - 1], 170, 22, 22);
                }
                if (carFrame[car] < 17) {
                    directGraphics.drawImage(carImages[car], botScreenX[car - 1] - carFrame[car] * 22,
                            botScreenY[car - 1], Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    directGraphics.drawImage(carImages[car], botScreenX[car - 1] - (carFrame[car] - 16) * 22,
                            botScreenY[car - 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
    }

    /**
     * Drops every race array so its memory can be reclaimed and resets the scratch values. Returns
     * 1 when the player quit through the exit prompt, 0 when the race ran to its end.
     */
    public final int endRace() {
        nameScreens = null;
        posX = null;
        posY = null;
        prevPosX = null;
        prevPosY = null;
        movedX = null;
        movedY = null;
        wheelBase = null;
        frontAxle = null;
        rearAxle = null;
        bodyScale = null;
        mass = null;
        inertia = null;
        cornerFactor = null;
        heightFactor = null;
        heading = null;
        impactSpeed = null;
        angularVelocity = null;
        steerAngle = null;
        throttle = null;
        brake = null;
        localVelocity = null;
        velocity = null;
        bounceDirection = null;
        acceleration = null;
        force = null;
        drag = null;
        localAccel = null;
        tractionForce = null;
        frontLateral = null;
        rearLateral = null;
        carImpulse = null;
        rollResistance = null;
        resistance = null;
        rearCornering = null;
        frontCornering = null;
        maxGrip = null;
        corneringStiffness = null;
        screenX = null;
        screenY = null;
        screenTemp = null;
        mapX = null;
        mapY = null;
        lastMapX = null;
        lastMapY = null;
        mapDeltaX = null;
        mapDeltaY = null;
        carFrame = null;
        scrollDirX = null;
        scrollDirY = null;
        scrollTileX = null;
        scrollTileY = null;
        screenDeltaX = null;
        screenDeltaY = null;
        scrollOffsetX = null;
        scrollOffsetY = null;
        botHeading = null;
        botTarget = null;
        botScreenX = null;
        botScreenY = null;
        raceState = null;
        carLaps = null;
        timer = 0;
        tileNormals = null;
        directionVectors = null;
        checkpoints = null;
        checkpointOrder = null;
        checkpointDistance = null;
        nitroTimer = null;
        nitroCount = null;
        markers = null;
        trackCache = null;
        tileMasks = null;
        phase = 0;
        scroll = 0;
        row = 0;
        column = 0;
        result = 0;
        menuIndex = 0;
        screenStep = 1;
        System.gc();
        if (!exitPrompt) {
            return 0;
        }
        return 1;
    }

    /**
     * Step 1 awards points and builds row images for the race order, the times, the championship
     * standings and any new record. Step 2 slides the rows in and waits for a key; in a
     * championship it then slides them out, swaps in the standings and slides them in again.
     */
    public final void results(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    if (wipeState == 1) {
                        readySlide = false;
                        return;
                    }
                    if (soundOption == 1) {
                        playMusic("/03.mid", -1);
                    }
                    if (fontImage == null) {
                        readPackEntry("/R", "font01.png", 0);
                        fontImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (resultRows == null) {
                        resultRows = new Image[18];
                    }
                    String trackTitle = worldNames[worldIndex][levelIndex];
                    // The title row is 128 pixels wide and the other rows 96, all cleared to
                    // white.
                    resultRows[0] = Image.createImage(128, 8);
                    for (int i = 1; i < 18; i++) {
                        resultRows[i] = Image.createImage(96, 8);
                    }
                    for (int i = 0; i < resultRows.length; i++) {
                        fillImage(resultRows[i], 16777215);
                    }
                    drawText(trackTitle, resultRows[0].getWidth() - trackTitle.length() * 8 >> 1, 0,
                            resultRows[0].getGraphics());
                    String[] names = {playerName.toString().toUpperCase(), "COM1", "COM2", "COM3"};
                    StringBuffer timeText = new StringBuffer();
                    int[][] table = new int[8][2];
                    for (int car = 0; car < 4; car++) {
                        table[car][0] = 9999999 + car;
                        table[car + 4][0] = -1;
                        if (positions[car] < 4) {
                            // Places 1 to 3 earn 3, 2 and 1 points; positions[car] is 1 to 4.
                            points[car] += 4 - positions[car];
                        }
                    }
                    for (int car = 0; car < 4; car++) {
                        // Rows 0 to 3 list cars by finishing place. Rows 4 to 7 list them by
                        // standing, which starts at 3 and drops by one for every car with fewer
                        // points, or with equal points and a worse place.
                        table[positions[car] - 1][0] = raceTimes[car];
                        table[positions[car] - 1][1] = car;
                        int standing = 3;
                        for (int other = 0; other < carCount; other++) {
                            if (other != car) {
                                if (points[car] > points[other]) {
                                    standing--;
                                }
                                if (points[car] == points[other] && positions[car] < positions[other]) {
                                    standing--;
                                }
                            }
                        }
                        table[4 + standing][0] = points[car];
                        table[4 + standing][1] = car;
                    }
                    for (int place = 0; place < 4; place++) {
                        drawText(names[table[place][1]], 96 - names[table[place][1]].length() * 8 >> 1, 0,
                                resultRows[place * 2 + 1].getGraphics());
                        int hundredths = 0;
                        int seconds = 0;
                        int minutes = 0;
                        timeText.delete(0, timeText.length());
                        // Converts by counting down 10 units per hundredth, as in track select.
                        while (table[place][0] > 0) {
                            table[place][0] -= 10;
                            if (++hundredths == 100) {
                                hundredths = 0;
                                seconds++;
                            }
                            if (seconds == 60) {
                                seconds = 0;
                                minutes++;
                            }
                        }
                        if (minutes < 10) {
                            timeText.append("0");
                        }
                        timeText.append(minutes + ":");
                        if (seconds < 10) {
                            timeText.append("0");
                        }
                        timeText.append(seconds + ":");
                        if (hundredths < 10) {
                            timeText.append("0");
                        }
                        timeText.append(hundredths);
                        drawText(timeText.toString(), 96 - timeText.length() * 8 >> 1, 0,
                                resultRows[place * 2 + 2].getGraphics());
                    }
                    StringBuffer pointsText = new StringBuffer();
                    for (int place = 0; place < 4; place++) {
                        pointsText.delete(0, pointsText.length());
                        pointsText.append(points[table[place + 4][1]]);
                        drawText(names[table[place + 4][1]], 96 - names[table[place + 4][1]].length() * 8 >> 1, 0,
                                resultRows[place * 2 + 9].getGraphics());
                        drawText(pointsText.toString(), 96 - pointsText.length() * 8 >> 1, 0,
                                resultRows[place * 2 + 10].getGraphics());
                    }
                    // A faster player time replaces the stored best time and adds the record line.
                    if (raceTimes[0] < bestTimes[worldIndex * 4 + levelIndex]) {
                        bestTimes[worldIndex * 4 + levelIndex] = raceTimes[0];
                        drawText("NEW RECORD!", 0, 0, resultRows[17].getGraphics());
                    }
                    menuIndex = 24;
                    result = 0;
                    // All nine rows start 208 pixels down, off screen.
                    rowOffsets = new int[9];
                    for (int i = 0; i < 9; i++) {
                        rowOffsets[i] = 1703936;
                    }
                    screenStep++;
                    return;
                }
            case 2:
                screen.setClip(0, 0, 176, 208);
                screen.setColor(16777215);
                screen.fillRect(0, 0, 176, 208);
                // Rows start at y 40, 14 pixels apart, with 3 extra pixels after each pair.
                screen.drawImage(resultRows[0], 176 - resultRows[0].getWidth() >> 1, (rowOffsets[0] >> 13) + 4, 0);
                menuIndex = 40;
                result = 0;
                for (int i = 1; i < 9; i++) {
                    screen.drawImage(resultRows[i], 176 - resultRows[i].getWidth() >> 1, menuIndex + (rowOffsets[i] >> 13),
                            0);
                    menuIndex += 14;
                    result++;
                    if (result == 2) {
                        result = 0;
                        menuIndex += 3;
                    }
                }
                // column is the animation step: 0 slide in, 1 wait for a key, 2 slide out, 3 slide
                // in the standings, 4 wait again.
                if (column == 0) {
                    rowOffsets[0] = fixedMul(rowOffsets[0], 7000);
                }
                // Each row eases toward 0 by 7000/8192 per frame once the row above it is under 96
                // pixels.
                if (column == 0 || column == 3) {
                    for (int i = 1; i < 9; i++) {
                        if (rowOffsets[i - 1] < 786432) {
                            rowOffsets[i] = fixedMul(rowOffsets[i], 7000);
                        }
                    }
                    if (rowOffsets[8] < 8192 && (column == 0 || column == 3)) {
                        column++;
                    }
                }
                if (column == 1 || column == 4) {
                    screen.setClip(166, 198, 8, 8);
                    screen.drawImage(fontImage, -74, 198, 0);
                    if (column == 1) {
                        screen.setClip(0, 0, 176, 208);
                        screen.drawImage(resultRows[17], 44, 198, 0);
                    }
                    if (anyKeyPressed > 0) {
                        // A single race ends after the first key with scroll -1.
                        if (column == 1 && modeSelect == 1) {
                            screenStep++;
                            scroll = -1;
                            return;
                        }
                        if (column == 4) {
                            // After the fourth championship race scroll is -1. Otherwise the music
                            // stops and scroll stays 1, which asks for the next race.
                            if (levelIndex == 4) {
                                scroll = -1;
                            }
                            if (soundOption == 1 && scroll != -1) {
                                try {
                                    player.stop();
                                } catch (MediaException e) {}
                            }
                            screenStep++;
                            return;
                        }
                        column++;
                    }
                    anyKeyPressed = 0;
                    for (int i = 1; i < 9; i++) {
                        rowOffsets[i] = 8192;
                    }
                }
                // The slide-out multiplies offsets by 16000/8192 from the bottom row up, capped at
                // 208 pixels.
                if (column == 2) {
                    if (rowOffsets[8] < 1703936) {
                        rowOffsets[8] = fixedMul(rowOffsets[8], 16000);
                    } else {
                        rowOffsets[8] = 1703936;
                    }
                    for (int i = 7; i > 0; i--) {
                        if (rowOffsets[i + 1] > 32768 && rowOffsets[i] < 1703936) {
                            rowOffsets[i] = fixedMul(rowOffsets[i], 16000);
                        }
                        if (rowOffsets[i] > 1703936) {
                            rowOffsets[i] = 1703936;
                        }
                    }
                    // Once the top row is off screen, the standings rows 9 to 16 are copied into
                    // rows 1 to 8 and the next track is chosen.
                    if (rowOffsets[1] == 1703936 && modeSelect == 2) {
                        scroll = 1;
                        levelIndex++;
                        for (int i = 1; i < 9; i++) {
                            fillImage(resultRows[i], 16777215);
                            resultRows[i].getGraphics().drawImage(resultRows[i + 8], 0, 0, 0);
                        }
                        column++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns -1 when the single race or championship is over, 1 when another championship race
     * follows.
     */
    public final int endResults() {
        rowOffsets = null;
        System.gc();
        screenStep = 1;
        return scroll;
    }

    /**
     * Step 1 works out the player's place, the reputation and cash earned, any rank-up and
     * unlocks, saves the career, and prepares the title and reward lines. Step 2 plays them back
     * on a timeline with scrolling stars and falling confetti.
     */
    public final void rewards(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    if (wipeState == 1) {
                        readySlide = false;
                        return;
                    }
                    skipUnlockMessages = false;
                    starX = new int[12];
                    confetti = new int[10];
                    if (starImages == null) {
                        starImages = new Image[16];
                        readPackEntry("/R", "stars.png", 0);
                        Image image = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                        for (int i = 0; i < 8; i++) {
                            starImages[i] = Image.createImage(24, 24);
                            starImages[i].getGraphics().drawImage(image, -i * 24, 0, 0);
                        }
                        System.gc();
                    }
                    // Nine stars 24 pixels apart span 216 pixels, a little more than the screen
                    // width.
                    for (int i = 0; i < 9; i++) {
                        starX[i] = i * 24;
                    }
                    confetti = new int[60];
                    if (confettiImage == null) {
                        readPackEntry("/R", "confetti.png", 0);
                        confettiImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    random = new Random();
                    // Twenty confetti pieces, two per column 21 pixels apart, start at y 25 to 152
                    // with a random frame 0 to 7.
                    for (int i = 0; i < 60; i += 3) {
                        confetti[i] = 21 * (i / 6);
                        confetti[i + 1] = 25 + (random.nextInt() & 0x7f);
                        confetti[i + 2] = random.nextInt() & 7;
                    }
                    timer = 0;
                    menuIndex = 0;
                    result = 4;
                    // In a championship the place is 4 minus the number of bots the player has at
                    // least as many points as.
                    if (modeSelect == 1) {
                        result = positions[0];
                    }
                    if (modeSelect == 2) {
                        result = 4;
                        for (int car = 0; car < 4; car++) {
                            if (car != 0 && points[0] >= points[car]) {
                                result--;
                            }
                        }
                    }
                    if (trophiesImage == null) {
                        readPackEntry("/R", "trophys.png", 0);
                        trophiesImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    int cropX = 0;
                    int cropWidth = 0;
                    int cropHeight = 0;
                    // Places 1 to 3 crop a different trophy from the sheet; place 4 has none.
                    if (result == 1) {
                        cropX = 0;
                        cropWidth = 36;
                        cropHeight = 55;
                    }
                    if (result == 2) {
                        cropX = -39;
                        cropWidth = 21;
                        cropHeight = 45;
                    }
                    if (result == 3) {
                        cropX = -67;
                        cropWidth = 11;
                        cropHeight = 25;
                    }
                    if (result < 4) {
                        trophyImage = Image.createImage(cropWidth, cropHeight);
                        Graphics graphics = trophyImage.getGraphics();
                        graphics.setColor(10725887);
                        graphics.fillRect(0, 0, trophyImage.getWidth(), trophyImage.getHeight());
                        graphics.drawImage(trophiesImage, cropX, 0, 0);
                    }
                    // Counts the tracks whose goals were already reached before the reward is
                    // added.
                    int unlockedBefore = 0;
                    for (int i = 0; i < 12; i++) {
                        if (reputation >= trackRepGoals[i]) {
                            unlockedBefore++;
                        }
                    }
                    phase = 0;
                    scroll = 0;
                    // Reputation goes into scroll and cash into phase, by world and mode. In world
                    // 0, single race on track 0, first place earns 7 and 100, and second place
                    // earns 6 and 100 − (40 − 3) = 63.
                    if (result < 4) {
                        if (worldIndex == 0) {
                            if (modeSelect == 2) {
                                scroll = 60 - result * 15;
                                phase = 1400 - result * 200;
                            }
                            if (modeSelect == 1) {
                                scroll = 8 + levelIndex - positions[0];
                                phase = 100 + levelIndex * 40 - (positions[0] - 1) * (40 - (3 - levelIndex * 10));
                            }
                        }
                        if (worldIndex == 1) {
                            if (modeSelect == 2) {
                                scroll = 180 - result * 20;
                                phase = 8500 - result * 1500;
                            }
                            if (modeSelect == 1) {
                                scroll = 20 + levelIndex * 4 - positions[0];
                                phase = 800 + levelIndex * 200 - (positions[0] - 1) * (200 - (3 - levelIndex * 50));
                            }
                        }
                        if (worldIndex == 2) {
                            if (modeSelect == 2) {
                                scroll = 280 - result * 20;
                                phase = 15000 - result * 2000;
                            }
                            if (modeSelect == 1) {
                                scroll = 50 + levelIndex * 4 - positions[0] * 2;
                                phase = 1500 + levelIndex * 200 - (positions[0] - 1) * (200 - (3 - levelIndex * 50));
                            }
                        }
                    }
                    reputation += scroll;
                    cash += phase;
                    unlockMessages = new StringBuffer[3];
                    int messageHeight = 0;
                    // At most one rank-up per race, and the next goal grows to 2.5 times the old
                    // one: 30 becomes 75.
                    if (reputation >= nextRankReputation && rank < rankNames.length - 1) {
                        nextRankReputation += nextRankReputation + (nextRankReputation >> 1);
                        rank++;
                        unlockMessages[0] = new StringBuffer("LEVEL UP!");
                        messageHeight = 8;
                    }
                    int unlockedAfter = 0;
                    for (int i = 0; i < 12; i++) {
                        if (reputation >= trackRepGoals[i]) {
                            unlockedAfter++;
                        }
                    }
                    // Unlocks are found by counting the track goals reached before and after.
                    // Reaching 5 or 9 opens the first track of world 1 or world 2, reported as a
                    // new world.
                    if (unlockedAfter > unlockedBefore) {
                        if (unlockedAfter != 5 && unlockedAfter != 9) {
                            unlockMessages[1] = new StringBuffer("NEW SINGLE RACE");
                        }
                        if (unlockedAfter == 5 || unlockedAfter == 9) {
                            unlockMessages[1] = new StringBuffer("NEW WORLD");
                        }
                        unlockMessages[2] = new StringBuffer("UNLOCKED!");
                        messageHeight += 22;
                    }
                    skipUnlockMessages = true;
                    if (messageHeight > 0) {
                        skipUnlockMessages = false;
                    }
                    // The career is saved as soon as the rewards are applied, before anything is
                    // shown.
                    saveGame();
                    titleText = new StringBuffer();
                    if (result == 1) {
                        titleText.append("FIRST PLACE");
                    }
                    if (result == 2) {
                        titleText.append("SECOND PLACE");
                    }
                    if (result == 3) {
                        titleText.append("THIRD PLACE");
                    }
                    if (result == 4) {
                        titleText.append("NO REWARD");
                    }
                    // The title is centred at 8 pixels per character.
                    column = 176 - titleText.length() * 8 >> 1;
                    if (result < 4) {
                        row = 40 + (result - 1) * 4;
                    } else {
                        row = 59;
                    }
                    bounceIndex = 0;
                    bounceOffset = -2;
                    rewardLines = new StringBuffer[4];
                    rewardLines[0] = new StringBuffer("REPUTATION");
                    rewardLines[1] = new StringBuffer("+" + scroll);
                    rewardLines[2] = new StringBuffer("CASH");
                    rewardLines[3] = new StringBuffer("+" + phase);
                    screenStep++;
                    return;
                }
            case 2:
                // Time counts only when no wipe is running.
                if (wipeState == 0) {
                    timer += elapsed;
                }
                screen.setColor(10725887);
                screen.setClip(0, 0, 176, 208);
                screen.fillRect(0, 0, 176, 208);
                // Timeline: trophy and typed title until 5000 ms, reward lines until 8000 ms,
                // unlock messages until 11000 ms. Any key jumps to the next phase.
                if (result < 4 && timer < 5000) {
                    for (int i = 0; i < 60; i += 3) {
                        screen.setClip(confetti[i], confetti[i + 1], 8, 8);
                        screen.drawImage(confettiImage, confetti[i] - (confetti[i + 2] << 3), confetti[i + 1], 0);
                        confetti[i + 1]++;
                        if (confetti[i + 1] > 192) {
                            confetti[i + 1] = -16 + random.nextInt() & 0xf;
                        }
                        confetti[i + 2]++;
                        if (confetti[i + 2] == 7) {
                            confetti[i + 2] = 0;
                        }
                    }
                }
                screen.setClip(0, 0, 176, 208);
                screen.setColor(14212095);
                screen.fillRect(0, 0, 176, 24);
                screen.fillRect(0, 182, 176, 182);
                screen.setColor(16777215);
                screen.drawLine(0, 24, 176, 24);
                screen.drawLine(0, 182, 176, 182);
                // Nine 24-pixel stars drift left 1 pixel per frame and wrap after 216 pixels. The
                // bottom row mirrors them and runs the eight animation frames backward.
                for (int i = 0; i < 9; i++) {
                    starX[i]--;
                    if (starX[i] < -24) {
                        starX[i] += 216;
                    }
                    screen.drawImage(starImages[7 - menuIndex], starX[i], 0, 0);
                    screen.drawImage(starImages[menuIndex], 168 - starX[i], 184, 0);
                }
                // Any key during the title phase jumps straight to 5000.
                if (timer < 5000) {
                    if (anyKeyPressed > 0) {
                        anyKeyPressed = 0;
                        timer = 5000;
                    }
                    screen.setClip(0, 0, 176, 208);
                    if (result < 4) {
                        drawTypedText(column, (208 - trophyImage.getHeight() >> 1) - 12, elapsed);
                        screen.drawImage(trophyImage, 176 - trophyImage.getWidth() >> 1,
                                208 - trophyImage.getHeight() >> 1, 0);
                    } else {
                        drawTypedText(column, 92, elapsed);
                    }
                } else if (timer >= 5000 && timer < 8000) {
                    screen.setClip(0, 0, 176, 208);
                    drawText(rewardLines[0].toString(), 176 - rewardLines[0].length() * 8 >> 1, 70, screen);
                    drawText(rewardLines[1].toString(), 176 - rewardLines[1].length() * 8 >> 1, 79, screen);
                    drawText(rewardLines[2].toString(), 176 - rewardLines[2].length() * 8 >> 1, 100, screen);
                    drawText(rewardLines[3].toString(), 176 - rewardLines[3].length() * 8 >> 1, 109, screen);
                    if (anyKeyPressed > 0 && menuLock == 0) {
                        anyKeyPressed = 0;
                        timer = 8000;
                    }
                } else {
                    // With nothing to announce, the music stops and the screen ends straight after
                    // the reward lines.
                    if (skipUnlockMessages) {
                        try {
                            player.stop();
                        } catch (Exception e) {}
                        screenStep++;
                    } else {
                        // The position of the unlock lines depends on which of the level-up and
                        // unlock messages exist.
                        if (unlockMessages[0] != null && unlockMessages[1] != null) {
                            drawText(unlockMessages[0].toString(), 176 - unlockMessages[0].length() * 8 >> 1, 80, screen);
                            drawText(unlockMessages[1].toString(), 176 - unlockMessages[1].length() * 8 >> 1, 92, screen);
                            drawText(unlockMessages[2].toString(), 176 - unlockMessages[2].length() * 8 >> 1, 104, screen);
                        }
                        if (unlockMessages[0] != null && unlockMessages[1] == null) {
                            drawText(unlockMessages[0].toString(), 176 - unlockMessages[0].length() * 8 >> 1, 94, screen);
                        }
                        if (unlockMessages[1] != null && unlockMessages[0] == null) {
                            drawText(unlockMessages[1].toString(), 176 - unlockMessages[1].length() * 8 >> 1, 86, screen);
                            drawText(unlockMessages[2].toString(), 176 - unlockMessages[2].length() * 8 >> 1, 98, screen);
                        }
                    }
                    if (anyKeyPressed > 0 && menuLock == 0 || timer > 11000) {
                        anyKeyPressed = 0;
                        try {
                            player.stop();
                        } catch (Exception e) {}
                        screenStep++;
                    }
                }
                // menuIndex cycles the star animation frame from 0 to 7.
                menuIndex++;
                if (menuIndex == 8) {
                    menuIndex = 0;
                }
                if (wipeState == -1) {
                    readySlide = false;
                }
                break;
            default:
                break;
        }
    }

    public static final void endRewards() {
        starX = null;
        confetti = null;
        titleText = null;
        System.gc();
        screenStep = 1;
    }

    /**
     * Step 1 builds the shop box, labels and prices and chooses the opening dialog. Step 2 runs a
     * small state machine in menuIndex: 0 no cash (any key leaves), 1 welcome dialog, 2 buy or
     * sell, 3 choose a part, 4 confirm.
     */
    public final void shop(int elapsed) {
        switch (screenStep) {
            case 1:
                {
                    if (wipeState == 1) {
                        readySlide = false;
                        return;
                    }
                    if (frameImage == null) {
                        readPackEntry("/R", "textbox.png", 0);
                        frameImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (fontImage == null) {
                        readPackEntry("/R", "font01.png", 0);
                        fontImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (pointerImage == null) {
                        readPackEntry("/R", "rpointer.png", 0);
                        pointerImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (shopBackground == null) {
                        readPackEntry("/R", "shopbg.png", 0);
                        shopBackground = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (engineImage == null) {
                        readPackEntry("/R", "shopengine.png", 0);
                        engineImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (tyresImage == null) {
                        readPackEntry("/R", "shoptyres.png", 0);
                        tyresImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (nitroImage == null) {
                        readPackEntry("/R", "shopnitro.png", 0);
                        nitroImage = Image.createImage(resourceData, 0, resourceData.length);
                        freeBuffer();
                    }
                    if (shopBox == null) {
                        shopBox = Image.createImage(128, 64);
                    }
                    // The box image is 128 pixels wide, so the 176-pixel fill covers all of it.
                    Graphics graphics = shopBox.getGraphics();
                    graphics.setColor(10725887);
                    graphics.fillRect(0, 0, 176, 64);
                    drawFrame(4, 4, 120, 56, graphics);
                    graphics.setColor(boxColor);
                    graphics.fillRect(8, 8, 112, 48);
                    System.gc();
                    if (shopLabels == null) {
                        shopLabels = new Image[5];
                    }
                    if (shopLabels[0] == null) {
                        shopLabels[0] = Image.createImage(80, 8);
                    }
                    Graphics tradeGraphics = shopLabels[0].getGraphics();
                    tradeGraphics.setColor(boxColor);
                    tradeGraphics.fillRect(0, 0, 80, 8);
                    drawText("BUY  SELL", 0, 0, tradeGraphics);
                    if (shopLabels[1] == null) {
                        shopLabels[1] = Image.createImage(96, 42);
                    }
                    Graphics partsGraphics = shopLabels[1].getGraphics();
                    partsGraphics.setColor(boxColor);
                    partsGraphics.fillRect(0, 0, 96, 42);
                    drawText("ENGINE", 0, 0, partsGraphics);
                    drawText("TYRES", 0, 10, partsGraphics);
                    drawText("NITRO", 0, 20, partsGraphics);
                    drawText("COST:", 0, 34, partsGraphics);
                    if (shopLabels[2] == null) {
                        shopLabels[2] = Image.createImage(48, 8);
                    }
                    prices = new int[15];
                    // Prices grow with the cube of the level: upgrading an engine from level 2
                    // costs 2³ × 1200 = 9600.
                    for (int level = 1; level < 6; level++) {
                        prices[level - 1] = level * level * level * 1200;
                        prices[level + 5 - 1] = level * level * level * 1000;
                        prices[level + 10 - 1] = level * level * level * 800;
                    }
                    if (shopLabels[4] == null) {
                        shopLabels[4] = Image.createImage(176, 8);
                    }
                    Graphics cashGraphics = shopLabels[4].getGraphics();
                    cashGraphics.setColor(11218911);
                    cashGraphics.fillRect(0, 0, 176, 8);
                    String cashText = "CASH:" + cash;
                    drawText(cashText, 176 - cashText.length() * 8 >> 1, 0, cashGraphics);
                    System.gc();
                    menuIndex = 0;
                    result = 0;
                    column = 0;
                    row = 0;
                    scroll = 0;
                    hitResult = 0;
                    if (cash <= 0) {
                        dialogText = new StringBuffer("YOU DONT HAVE%nANY CASH!");
                        menuIndex = 0;
                    } else {
                        dialogText = new StringBuffer("WELCOME TO THE%nSHOP! WHAT CAN%nI DO FOR YOU?%p");
                        menuIndex = 1;
                    }
                    if (dialogImage == null) {
                        dialogImage = Image.createImage(112, 48);
                    }
                    dialogPos = 0;
                    dialogReset = true;
                    dialogDone = false;
                    screenStep++;
                    return;
                }
            case 2:
                {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
                    if (cash <= 0 && anyKeyPressed > 0) {
                        anyKeyPressed = 0;
                        screenStep++;
                        return;
                    }
                    // Any key ends the welcome text and clears pending keys, so the same press
                    // does not also act in the menu.
                    if (menuIndex == 1 && anyKeyPressed > 0) {
                        menuIndex = 2;
                        anyKeyPressed = 0;
                        backPressed = 0;
                        selectPressed = 0;
                        rightPressed = 0;
                        leftPressed = 0;
                    }
                    // Back leaves the shop from the buy or sell choice.
                    if (menuIndex < 3 && menuIndex > 1 && backPressed > 0 && menuLock == 0) {
                        anyKeyPressed = 0;
                        screenStep++;
                        return;
                    }
                    screen.setColor(10725887);
                    screen.fillRect(0, 16, 176, 192);
                    screen.setColor(11218911);
                    screen.fillRect(0, 0, 176, 16);
                    screen.setColor(16777215);
                    screen.drawLine(0, 16, 176, 16);
                    screen.drawImage(shopLabels[4], 0, 4, 0);
                    screen.drawImage(shopBox, 176 - shopBox.getWidth() >> 1, 128, 0);
                    if (menuIndex == 2) {
                        if (selectPressed > 0) {
                            // column holds the chosen action, 0 buy or 1 sell, and row -1 asks for
                            // the cost to be refreshed.
                            column = result;
                            menuIndex = 3;
                            selectPressed = 0;
                            row = -1;
                        }
                        if (leftPressed > 0) {
                            result = 0;
                        }
                        if (rightPressed > 0) {
                            result = 1;
                        }
                        screen.drawImage(shopLabels[0], 54, 152, 0);
                        directGraphics.drawImage(pointerImage, 44 + result * 40, 152, 0, 0);
                        screen.setClip(0, 0, 176, 208);
                    }
                    if (menuIndex == 3) {
                        // Back returns to the buy or sell choice with the part cursor reset.
                        if (backPressed > 0) {
                            result = 0;
                            menuIndex--;
                            backPressed = 0;
                        }
                        if (selectPressed > 0) {
                            selectPressed = 0;
                            // Buying needs enough cash and a part below level 5; selling needs a
                            // sale value above 1.
                            if ((column == 0 && cash >= scroll || column == 1 && scroll > 1)
                                    && (result == 0 && engineLevel < 5 || result == 1 && tyreLevel < 5
                                            || result == 2 && nitroLevel < 5 || column == 1)) {
                                menuIndex = 4;
                                if (shopLabels[3] == null) {
                                    shopLabels[3] = Image.createImage(64, 30);
                                }
                                Graphics graphics = shopLabels[3].getGraphics();
                                graphics.setColor(boxColor);
                                graphics.fillRect(0, 0, 64, 30);
                                if (column == 0) {
                                    drawText("BUY?", 16, 0, graphics);
                                }
                                if (column == 1) {
                                    drawText("SELL?", 12, 0, graphics);
                                }
                                drawText("YES  NO", 4, 18, graphics);
                            }
                        }
                        if (upPressed > 0 && result > 0) {
                            result--;
                            row = -1;
                            upPressed = 0;
                        }
                        if (downPressed > 0 && result < 2) {
                            result++;
                            row = -1;
                            downPressed = 0;
                        }
                        screen.drawImage(shopLabels[1], 40, 138, 0);
                        directGraphics.drawImage(pointerImage, 32, 98 + result * 10 + 40, 0, 0);
                        screen.drawImage(shopLabels[2], 80, 172, 0);
                        int backgroundX = 176 - shopBackground.getWidth() >> 1;
                        directGraphics.drawImage(shopBackground, backgroundX, 38, 0, 0);
                        if (result == 0) {
                            directGraphics.drawImage(engineImage, backgroundX + 40, 43, 0, 0);
                        }
                        if (result == 1) {
                            directGraphics.drawImage(tyresImage, backgroundX + 1, 56, 0, 0);
                        }
                        if (result == 2) {
                            directGraphics.drawImage(nitroImage, backgroundX + 59, 31, 0, 0);
                        }
                        // The cost is refreshed only after a change. The buy price is prices[part
                        // × 5 + level − 1], or 0 at level 5. The sell price is half the price paid
                        // for the current level, so engine level 3 sells for 9600 / 2 = 4800.
                        if (row == -1) {
                            Graphics graphics = shopLabels[4].getGraphics();
                            graphics.setColor(11218911);
                            graphics.fillRect(0, 0, 176, 8);
                            String cashText = "CASH:" + cash;
                            drawText(cashText, 176 - cashText.length() * 8 >> 1, 0, graphics);
                            System.gc();
                            if (column == 0) {
                                if (result == 0) {
                                    scroll = prices[result * 5 + engineLevel - 1];
                                    if (engineLevel == 5) {
                                        scroll = 0;
                                    }
                                }
                                if (result == 1) {
                                    scroll = prices[result * 5 + tyreLevel - 1];
                                    if (tyreLevel == 5) {
                                        scroll = 0;
                                    }
                                }
                                if (result == 2) {
                                    scroll = prices[result * 5 + nitroLevel - 1];
                                    if (nitroLevel == 5) {
                                        scroll = 0;
                                    }
                                }
                            }
                            if (column == 1) {
                                if (result == 0 && engineLevel == 1) {
                                    scroll = 0;
                                }
                                if (result == 0 && engineLevel > 1) {
                                    scroll = prices[result * 5 + engineLevel - 2] >> 1;
                                }
                                if (result == 1 && tyreLevel == 1) {
                                    scroll = 0;
                                }
                                if (result == 1 && tyreLevel > 1) {
                                    scroll = prices[result * 5 + tyreLevel - 2] >> 1;
                                }
                                if (result == 2 && nitroLevel == 1) {
                                    scroll = 0;
                                }
                                if (result == 2 && nitroLevel > 1) {
                                    scroll = prices[result * 5 + nitroLevel - 2] >> 1;
                                }
                            }
                            if (shopLabels[2] == null) {
                                shopLabels[2] = Image.createImage(48, 8);
                            }
                            Graphics costGraphics = shopLabels[2].getGraphics();
                            costGraphics.setColor(boxColor);
                            costGraphics.fillRect(0, 0, 48, 8);
                            drawText("" + scroll, 0, 0, costGraphics);
                            row = 0;
                        }
                    }
                    // hitResult 0 is YES: the level and cash change and the cost is marked for
                    // refresh. Both answers go back to the part list and save the career.
                    if (menuIndex == 4) {
                        if (selectPressed > 0) {
                            selectPressed = 0;
                            if (hitResult == 0) {
                                switch (result) {
                                    case 0:
                                        if (column == 0) {
                                            engineLevel++;
                                            break;
                                        }
                                        engineLevel--;
                                        break;
                                    case 1:
                                        if (column == 0) {
                                            tyreLevel++;
                                            break;
                                        }
                                        tyreLevel--;
                                        break;
                                    case 2:
                                        if (column == 0) {
                                            nitroLevel++;
                                            break;
                                        }
                                        nitroLevel--;
                                        break;
                                    default:
                                        break;
                                }
                                if (column == 0) {
                                    cash -= scroll;
                                } else {
                                    cash += scroll;
                                }
                                row = -1;
                                menuIndex--;
                            } else {
                                menuIndex--;
                            }
                            saveGame();
                        }
                        if (leftPressed > 0) {
                            hitResult = 0;
                            leftPressed = 0;
                        }
                        if (rightPressed > 0) {
                            hitResult = 1;
                            rightPressed = 0;
                        }
                        screen.drawImage(shopLabels[3], 56, 144, 0);
                        directGraphics.drawImage(pointerImage, 52 + 40 * hitResult, 162, 0, 0);
                        screen.setClip(0, 0, 176, 208);
                    }
                    // Dialog typing only advances while no wipe is running.
                    if (wipeState == 0) {
                        dialogTimer += elapsed;
                    }
                    if (menuIndex < 2) {
                        drawDialogText(32, 136, screen);
                    }
                    if (wipeState == -1) {
                        readySlide = false;
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static final void endShop() {
        dialogText = null;
        prices = null;
        System.gc();
        screenStep = 1;
    }

    /**
     * Applies a choice for a given screen. For screen 1, choices 0, 3, 4 and 5 raise screenStep,
     * and choice 1 loads the save first. Screen 2 either sets menuIndex 2 or ends with result 1.
     * For screen 3, a key clears the box and resumes after a pause, skips ahead while typing, and
     * leaves once the text is done. Screen 4 raises screenStep for choices 0 to 2.
     */
    public static final void handleKeyState(int screenId, int choice) {
        switch (screenId) {
            case 1:
                switch (choice) {
                    case 0:
                        screenStep++;
                        break;
                    case 1:
                        {
                            loadGame();
                            screenStep++;
                            break;
                        }
                    case 3:
                        screenStep++;
                        break;
                    case 4:
                        screenStep++;
                        break;
                    case 5:
                        screenStep++;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (choice) {
                    case 0:
                        menuIndex = 2;
                        break;
                    case 1:
                        result = 1;
                        screenStep++;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (choice) {
                    case 0:
                        if (!dialogTyping) {
                            dialogReset = true;
                        }
                        if (dialogTyping && !dialogSkip) {
                            dialogSkip = true;
                        }
                        if (dialogDone) {
                            screenStep++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (choice) {
                    case 0:
                        screenStep++;
                        return;
                    case 1:
                        screenStep++;
                        return;
                    case 2:
                        screenStep++;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Reads the career back from records 1 to 21 of TinyRecords, in the order saveGame writes
     * them; always returns false.
     */
    public static final boolean loadGame() {
        openRecordStore("TinyRecords");
        playerName = new StringBuffer(readRecord(1));
        cash = Integer.parseInt(readRecord(2));
        reputation = Integer.parseInt(readRecord(3));
        nextRankReputation = Integer.parseInt(readRecord(4));
        rank = Integer.parseInt(readRecord(5));
        engineLevel = Integer.parseInt(readRecord(6));
        tyreLevel = Integer.parseInt(readRecord(7));
        nitroLevel = Integer.parseInt(readRecord(8));
        savedSetting = Integer.parseInt(readRecord(9));
        if (bestTimes == null) {
            bestTimes = new int[12];
        }
        for (int i = 0; i < 12; i++) {
            bestTimes[i] = Integer.parseInt(readRecord(10 + i));
        }
        closeRecordStore();
        return false;
    }

    /**
     * Deletes and recreates the store before adding records, so a new store numbers them from 1
     * and loadGame finds each value at a fixed ID.
     */
    public final void saveGame() {
        try {
            RecordStore.deleteRecordStore("TinyRecords");
        } catch (RecordStoreException e) {}
        openRecordStore("TinyRecords");
        addRecord(playerName.toString());
        addRecord(Integer.toString(cash));
        addRecord(Integer.toString(reputation));
        addRecord(Integer.toString(nextRankReputation));
        addRecord(Integer.toString(rank));
        addRecord(Integer.toString(engineLevel));
        addRecord(Integer.toString(tyreLevel));
        addRecord(Integer.toString(nitroLevel));
        addRecord(Integer.toString(savedSetting));
        for (int i = 0; i < 12; i++) {
            addRecord(Integer.toString(bestTimes[i]));
        }
        closeRecordStore();
    }

    /**
     * Draws a bordered box from 4×4 pieces of frameImage: corners at sheet x 0, 8, 20 and 28, top
     * and bottom edges at 4 and 24, and left and right edges at 12 and 16. It then fills the
     * inside with boxColor. A width of 120 gives 28 edge pieces between two corners.
     */
    public static final void drawFrame(int x, int y, int width, int height, Graphics graphics) {
        int edgeX = x;
        int edgeY = y;
        int across = (width - 8) / 4;
        int down = (height - 8) / 4;
        graphics.setClip(edgeX, edgeY, 4, 4);
        graphics.drawImage(frameImage, edgeX, edgeY, 0);
        for (int i = 0; i < across; i++) {
            edgeX += 4;
            graphics.setClip(edgeX, edgeY, 4, 4);
            graphics.drawImage(frameImage, edgeX - 4, edgeY, 0);
            graphics.setClip(edgeX, edgeY + height - 4, 4, 4);
            graphics.drawImage(frameImage, edgeX - 24, edgeY + height - 4, 0);
        }
        edgeX += 4;
        graphics.setClip(edgeX, edgeY, 4, 4);
        graphics.drawImage(frameImage, edgeX - 8, edgeY, 0);
        graphics.setClip(x, edgeY + height - 4, 4, 4);
        graphics.drawImage(frameImage, x - 20, edgeY + height - 4, 0);
        graphics.setClip(x + width - 4, edgeY + height - 4, 4, 4);
        graphics.drawImage(frameImage, x + width - 4 - 28, y + height - 4, 0);
        int sideY = y + 4;
        int sideX = x;
        for (int i = 0; i < down; i++) {
            graphics.setClip(sideX, sideY, 4, 4);
            graphics.drawImage(frameImage, sideX - 12, sideY, 0);
            graphics.setClip(sideX + width - 4, sideY, 4, 4);
            graphics.drawImage(frameImage, sideX + width - 4 - 16, sideY, 0);
            sideY += 4;
        }
        graphics.setClip(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(boxColor);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * Shows a tall image through a 16 px window, holding each 16 px line for 1500 ms before moving
     * up. After the last line it restarts from below, easing in 4 px per frame. Images of 16 px or
     * less (bannerHeight) stay still.
     */
    public static final void drawBanner(int elapsed, Graphics graphics, Image image) {
        if (image == null) {
            return;
        }
        if (bannerHeight > 16) {
            // The banner advances only while it rests on its target and no wipe is running.
            if (bannerY == bannerTargetY && wipeState == 0) {
                bannerTimer += elapsed;
            }
            if (bannerTimer > 1500) {
                bannerTargetY -= 16;
                bannerTimer = 0;
                // Past the last line the banner restarts 16 pixels lower, at y 20, and eases back
                // up to 4.
                if (bannerTargetY < -(bannerHeight - 16)) {
                    graphics.setColor(11218911);
                    graphics.fillRect(0, 0, 128, 16);
                    bannerTargetY = 4;
                    bannerY = 20;
                }
            }
            if (bannerY > bannerTargetY) {
                bannerY -= 4;
            }
        }
        graphics.setClip(0, 0, 176, 16);
        graphics.drawImage(image, 0, bannerY, 0);
    }

    /**
     * Draws titleText at (x, y) with one letter bouncing. The letter starts 2 pixels up, drops a
     * pixel per frame after 140 of elapsed time, and after 350 at rest hands over to the next
     * letter; spaces are passed over. Letters come from font x (c − 65) × 8, which places capital
     * letters.
     */
    public final void drawTypedText(int x, int y, int elapsed) {
        bounceTimer += elapsed;
        if (fontImage == null) {
            readPackEntry("/R", "font01.png", 0);
            fontImage = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
        }
        for (int i = 0; i < titleText.length(); i++) {
            if (i != bounceIndex) {
                char letter = titleText.charAt(i);
                screen.setClip(x + (i << 3), y, 8, 8);
                screen.drawImage(fontImage, x + ((i << 3) - (letter - 65 << 3)), y, 0);
            }
        }
        char current = titleText.charAt(bounceIndex);
        if (current == ' ') {
            bounceIndex++;
            if (bounceIndex >= titleText.length()) {
                bounceIndex = 0;
            }
            bounceOffset = -2;
            bounceTimer = 0;
            return;
        }
        screen.setClip(x + (bounceIndex << 3), y + bounceOffset, 8, 8);
        screen.drawImage(fontImage, x + (bounceIndex << 3) - (current - 65 << 3), y + bounceOffset, 0);
        screen.setClip(0, 0, 176, 208);
        if (bounceTimer > 140 && bounceOffset < 0) {
            bounceOffset++;
        }
        if (bounceOffset == 0 && bounceTimer > 350) {
            bounceIndex++;
            if (bounceIndex >= titleText.length()) {
                bounceIndex = 0;
            }
            bounceOffset = -2;
            bounceTimer = 0;
        }
        screen.setClip(0, 0, 176, 208);
    }

    /**
     * Types dialogText into dialogImage, one character per call while dialogTimer is positive,
     * then draws the image. %n moves to the next 10-pixel line and %p pauses with a marker in the
     * corner. While dialogSkip is set, it loops until the text ends or reaches a pause. Always
     * returns true.
     */
    public static final boolean drawDialogText(int x, int y, Graphics graphics) {
        Graphics dialogGraphics = dialogImage.getGraphics();
        if (dialogReset) {
            dialogGraphics.setColor(boxColor);
            dialogGraphics.fillRect(0, 0, 112, 48);
            dialogReset = false;
            dialogTyping = true;
            dialogSkip = false;
            dialogTimer = 0;
            dialogX = 0;
            dialogY = 0;
        }
        int running = 1;
        while (running != 0) {
            if (dialogTimer > 0) {
                if (dialogPos < dialogText.length()) {
                    if (dialogTyping) {
                        char c = dialogText.charAt(dialogPos);
                        if (c == '%') {
                            if (dialogText.charAt(dialogPos + 1) == 'n') {
                                dialogX = 0;
                                dialogY += 10;
                            }
                            if (dialogText.charAt(dialogPos + 1) == 'p') {
                                dialogTyping = false;
                                dialogGraphics.setClip(dialogImage.getWidth() - 8, dialogImage.getHeight() - 8, 8, 9);
                                dialogGraphics.drawImage(fontImage, dialogImage.getWidth() - 8 - 240,
                                        dialogImage.getHeight() - 9, 0);
                            }
                            dialogPos++;
                        } else {
                            if (c != ' ') {
                                int glyph = 0;
                                // Glyph codes follow drawText: letters by their own code, digits +
                                // 49, and a few punctuation marks at 91 to 96.
                                if (c > '/' && c < ':') {
                                    glyph = c + 49;
                                }
                                if (c > '@' && c < '[') {
                                    glyph = c;
                                }
                                if (c == '.') {
                                    glyph = 91;
                                }
                                if (c == ',') {
                                    glyph = 92;
                                }
                                if (c == '?') {
                                    glyph = 93;
                                }
                                if (c == '!') {
                                    glyph = 94;
                                }
                                if (c == ':') {
                                    glyph = 96;
                                }
                                dialogGraphics.setClip(dialogX, dialogY, 8, 9);
                                dialogGraphics.drawImage(fontImage, dialogX - 8 * (glyph - 65), dialogY, 0);
                            }
                            dialogX += 8;
                        }
                        dialogPos++;
                    }
                } else {
                    dialogDone = true;
                    dialogSkip = false;
                }
                dialogTimer = 0;
            }
            running = 0;
            // While skipping, the timer is set to 1 on each pass so the loop keeps typing until
            // the text is done or paused.
            if (dialogSkip) {
                dialogTimer = 1;
                running = 1;
            }
            if (dialogDone) {
                running = 0;
                dialogSkip = false;
            }
            if (!dialogTyping) {
                running = 0;
                dialogSkip = false;
            }
        }
        graphics.drawImage(dialogImage, x, y, 0);
        return true;
    }

    /**
     * Draws text at 8 pixels per character by copying glyph pixels from fontPixels with
     * transparency, building fontPixels from the font sheet on first use. Glyph g comes from x 8 ×
     * (g − 65): 'A' from 0 and '0' (glyph 97) from 256. A space, or a glyph below 65, draws
     * nothing.
     */
    public final void drawText(String text, int x, int y, Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (fontPixels == null) {
            readPackEntry("/R", "font01.png", 0);
            fontImage = Image.createImage(resourceData, 0, resourceData.length);
            freeBuffer();
            fontPixels = new short[fontImage.getWidth() * fontImage.getHeight()];
            Image image = DirectUtils.createImage(fontImage.getWidth(), fontImage.getHeight(), 0);
            DirectGraphics fontGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
            fontGraphics.drawImage(fontImage, 0, 0, 0, 0);
            fontGraphics.getPixels(fontPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(),
                    fontGraphics.getNativePixelFormat());
        }
        int glyph = 0;
        for (int i = 0; i < text.length(); i++) {
            graphics.setClip(0, 0, 176, 208);
            char c = text.charAt(i);
            switch (c) {
                case '!':
                    glyph = 94;
                    break;
                case '+':
                    glyph = 109;
                    break;
                case ',':
                    glyph = 92;
                    break;
                case '-':
                    glyph = 108;
                    break;
                case '.':
                    glyph = 91;
                    break;
                case '/':
                    glyph = 107;
                    break;
                case ':':
                    glyph = 96;
                    break;
                case '?':
                    glyph = 93;
                    break;
                default:
                    if (c > '/' && c < ':') {
                        glyph = c + 49;
                    }
                    if (c > '@' && c < '[') {
                        glyph = c;
                    }
                    break;
            }
            if (c != ' ' && glyph - 65 >= 0) {
                directGraphics.drawPixels(fontPixels, true, 8 * (glyph - 65), 360, x + (i << 3), y, 8, 8, 0,
                        directGraphics.getNativePixelFormat());
            }
        }
    }

    /**
     * Builds the checker strip once and draws it 7 times down the play area, shifted by
     * backgroundScroll. The scroll falls by one per frame and wraps from 0 to 32, giving a steady
     * upward drift.
     */
    public static final void drawBackground(int elapsed) {
        if (backgroundTile == null) {
            backgroundTile = Image.createImage(176, 32);
            int squareX = 16;
            int squareY = 0;
            Graphics graphics = backgroundTile.getGraphics();
            graphics.setColor(14212095);
            graphics.fillRect(0, 0, 176, 32);
            graphics.setColor(10725887);
            // 11 squares of 16 pixels: five on the first row starting at x 16 and six on the
            // second from x 0, so the two rows interleave.
            for (int i = 0; i < 11; i++) {
                graphics.fillRect(squareX, squareY, 16, 16);
                squareX += 32;
                if (squareX > 160) {
                    squareX = 0;
                    squareY += 16;
                }
            }
            backgroundScroll = 32;
        }
        screen.setClip(0, 16, 176, 176);
        if (backgroundTile != null) {
            for (int i = 0; i < 7; i++) {
                screen.drawImage(backgroundTile, 0, i * 32 - backgroundScroll, 0);
            }
            backgroundScroll--;
            if (backgroundScroll == 0) {
                backgroundScroll = 32;
            }
            // While wipeState is nonzero and menuLock is 0, the whole screen is filled white.
            if (menuLock == 0 && wipeState != 0) {
                screen.setColor(16777215);
                screen.fillRect(0, 0, 176, 208);
            }
        }
    }

    /**
     * Parses the world's .def text into levelDef. Up to the first '#', each newline ends a number
     * built from digits and '-', and a '/' comments out the rest of its line, so a line "12 /
     * bots" stores 12.
     */
    public final void loadTrack(String name) {
        levelDefCount = 0;
        if (levelDef == null) {
            levelDef = new int[32];
        } else {
            for (int i = 0; i < 32; i++) {
                levelDef[i] = 0;
            }
        }
        StringBuffer number = new StringBuffer();
        int comment = 0;
        if (worldIndex == 0) {
            readPackEntry("/w1.pak", name, 0);
        }
        if (worldIndex == 1) {
            readPackEntry("/w2.pak", name, 0);
        }
        if (worldIndex == 2) {
            readPackEntry("/w3.pak", name, 0);
        }
        char c;
        for (int pos = 0; (c = (char) resourceData[pos]) != '#'; pos++) {
            if (c == '/') {
                comment = 1;
            }
            if (comment == 0) {
                if (c != '\n' && (c > '/' && c < ':' || c == '-')) {
                    number.append(c);
                }
                if (c == '\n') {
                    levelDef[levelDefCount] = Integer.parseInt(number.toString());
                    levelDefCount++;
                    number.delete(0, number.length());
                }
            }
            if (c == '\n') {
                comment = 0;
            }
        }
        freeBuffer();
    }

    /**
     * Loops until the field reads null, requesting a collection after each clear.
     */
    public final void freeBuffer() {
        while (resourceData != null) {
            resourceData = null;
            System.gc();
        }
    }

    /**
     * Finds the pack by name, reads the whole file once into packData, then walks its entries
     * until the name matches and decodes that entry's data into resourceData. length 0 takes the
     * entry's full size; any other value takes only that many leading bytes, as loadLevel does for
     * its 24-byte header.
     */
    public final void readPackEntry(String pack, String entry, int length) {
        int loaded = 0;
        int packIndex = 0;
        int index = 0;
        while (index < packNames.length) {
            if (!pack.equals(packNames[index])) {
                index++;
                continue;
            }
            if (packData[index] == null) {
                loaded = 0;
                packIndex = index;
            } else {
                loaded = 1;
                packIndex = index;
            }
            break;
        }
        if (loaded == 0) {
            try {
                InputStream stream = getClass().getResourceAsStream(pack);
                DataInputStream input = new DataInputStream(stream);
                // The file is read in one go into an array of the listed size.
                packData[packIndex] = new byte[packSizes[packIndex]];
                input.readFully(packData[packIndex]);
                input.close();
            } catch (IOException e) {}
        }
        int offset = 0;
        StringBuffer name = new StringBuffer();
        // entries are a 16-byte name, XOR-encoded like the data, and a 4-byte size as it is
        while (true) {
            // Zero bytes pad short names and are dropped.
            for (int i = 0; i < 16; i++) {
                byte decoded = (byte) (packData[packIndex][offset] ^ 0x7f);
                if (decoded != 0) {
                    name.append((char) decoded);
                }
                offset++;
            }
            int size0 = packData[packIndex][offset] + 256 & 0xff;
            int size1 = packData[packIndex][offset + 1] + 256 & 0xff;
            int size2 = packData[packIndex][offset + 2] + 256 & 0xff;
            int size3 = packData[packIndex][offset + 3] + 256 & 0xff;
            offset += 4;
            int size = size0 | size1 << 8 | size2 << 16 | size3 << 24;
            if (name.toString().equals(entry)) {
                int count;
                if (length == 0) {
                    count = size;
                } else {
                    count = length;
                }
                resourceData = new byte[count];
                for (int i = 0; i < count; i++) {
                    byte encoded = packData[packIndex][offset];
                    offset++;
                    resourceData[i] = (byte) (encoded ^ 0x7f);
                }
                System.gc();
                return;
            }
            // Entries whose name does not match are skipped by their size.
            offset += size;
            name.delete(0, name.length());
        }
    }

    /**
     * Opens or creates the named store and reports whether it already held records.
     */
    public static final boolean openRecordStore(String name) {
        boolean hasRecords = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                hasRecords = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasRecords;
    }

    public static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int addRecord(String value) {
        int id = -1;
        byte[] bytes = value.getBytes();
        try {
            id = recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the record's bytes as a string in the platform's default encoding.
     */
    public static final String readRecord(int id) {
        byte[] bytes = new byte[128];
        try {
            bytes = recordStore.getRecord(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }

    /**
     * Approximates the angle of (x, y) in sin units. For x ≥ 0 it is 6430 × (1 − (x − |y|)/(x +
     * |y|)); for x < 0 it is 19290 − 6430 × (x + |y|)/(|y| − x); the result then takes y's sign.
     * (8192, 8192) gives 6430, an eighth of a turn, and y near 0 with x > 0 gives near 0. Adding 1
     * to |y| keeps each divisor above zero.
     */
    public static final int computeAngle(int y, int x) {
        int absY = (y < 0 ? -y : y) + 1;
        int angle;
        if (x >= 0) {
            angle = 6430 - fixedMul(6430, fixedDiv(x - absY, x + absY));
        } else {
            angle = 19290 - fixedMul(6430, fixedDiv(x + absY, absY - x));
        }
        if (y < 0) {
            return -angle;
        }
        return angle;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Approximates the length of (x, y) as (246·max + 102·min) / 256 using shifts. For (3000,
     * 4000) that gives 5039 against a true 5000.
     */
    public static final int approxHypot(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Divides both parts by the approximate length, giving a vector of length about 8192.
     */
    public static final void normalizeVector(int[] vector) {
        int length = approxHypot(vector[0], vector[1]);
        vector[0] = fixedDiv(vector[0], length);
        vector[1] = fixedDiv(vector[1], length);
    }

    static final int dotProduct(int[] vector, short[] normal) {
        menuIndex = fixedMul(vector[0], normal[0]);
        result = fixedMul(vector[1], normal[1]);
        return menuIndex + result;
    }

    static final int dotProduct(int[] vector, int[] other) {
        menuIndex = fixedMul(vector[0], other[0]);
        result = fixedMul(vector[1], other[1]);
        return menuIndex + result;
    }

    /**
     * Fixed-point multiply: (a × b) >> 13 in 64 bits. A zero operand returns 0 at once.
     */
    static final int fixedMul(int a, int b) {
        if (a != 0 && b != 0) {
            mulLeft = a;
            mulRight = b;
            mathResult = (int) (mulLeft * mulRight >> 13);
            return mathResult;
        }
        return 0;
    }

    /**
     * Fixed-point divide: (a << 13) / b in 64 bits. Dividing by zero returns the largest value
     * with a's sign.
     */
    static final int fixedDiv(int a, int b) {
        if (a == 0) {
            return 0;
        }
        if (b == 0) {
            if (a < 0) {
                return -2147483647;
            }
            return Integer.MAX_VALUE;
        }
        mulLeft = a;
        mulRight = b;
        mathResult = (int) ((mulLeft << 13) / mulRight);
        return mathResult;
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Reduces the angle into one full turn of 51446, folds it into the first quarter (up to 12861)
     * with a sign, and evaluates x − 0.166x³ + 0.0076x⁵ in fixed point. sin(12861) comes out near
     * 8185.
     */
    public static final int sin(int angle) {
        int factor = 1;
        int reduced = angle % 51446;
        if (reduced < 0) {
            reduced = 51446 + reduced;
        }
        if (reduced > 12861 && reduced <= 25723) {
            reduced = 25723 - reduced;
        } else if (reduced > 25723 && reduced <= 25723 + 12861) {
            reduced -= 25723;
            factor = -1;
        } else if (reduced > 25723 + 12861) {
            reduced = 51446 - reduced;
            factor = -1;
        }
        int squared = fixedMul(reduced, reduced);
        // polynomial approximation in 13-bit fixed point
        return factor * fixedMul(fixedMul(fixedMul(62, squared) - 1360, squared) + 8192, reduced);
    }

    /**
     * Cosine as the sine of a quarter turn minus the angle.
     */
    public static final int cos(int angle) {
        return sin(12861 - angle);
    }
}
