/*
 * Runs a turn-based tactics battle on a full-screen MIDP canvas with its own game-loop thread.
 * keyPressed normalises device key codes and queues them, run takes one queued key per frame,
 * dispatchState updates the state chosen by `screen`, and paint draws that same screen. Most state
 * is static and shared with the Unit and GameAction classes: Unit.units holds combatants (kind 0)
 * mixed with text and effect entries, and GameAction.pending is the queue of timed actions that
 * runActions executes every frame. Loading, saving and chapter set-up are spread over frames
 * through the loadIndex counter, which also drives the progress bar. Player turns move through the
 * Unit.actionState values via menus and cursor keys; ally and enemy units are driven by
 * findReadyUnit, planPath and unitTurnAction, and advanceTurn passes control between units and
 * sides.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class WarGameCanvas extends FullCanvas
        implements CommandListener, Runnable {
    /**
     * Store that holds the save in seven records created by initSaveStore: 2 is the header (unit
     * id, chapter, version), 3 the combatant units, 4 the turn count, 5 the queued actions, 6 the
     * goal text id and 7 the per-unit experience array.
     */
    private static final String SAVE_RECORD_STORE_NAME = "yuanzhuo";

    // key codes the soft keys are mapped onto in keyPressed
    private static final int KEY_LEFT_SOFT = 1;
    /**
     * Soft keys are remapped to 1 and 2 so they cannot collide with Canvas.KEY_NUM0..KEY_NUM9
     * (48–57) or KEY_POUND (35), which lets every key switch below mix both kinds of code in one
     * switch.
     */
    private static final int KEY_RIGHT_SOFT = 2;

    /**
     * Screen ids shared by dispatchState (update) and paint (draw); a value with no case in either
     * switch, such as SCREEN_PRELOAD in paint, simply does nothing for that frame.
     */
    private static final int SCREEN_SPLASH = 0;
    private static final int SCREEN_LOAD_ASSETS = 1;
    private static final int SCREEN_MAIN_MENU = 2;
    private static final int SCREEN_PRELOAD = 3;
    private static final int SCREEN_CAMPAIGN = 4;
    private static final int SCREEN_UNIT_MENU = 5;
    private static final int SCREEN_CUTSCENE = 7;
    private static final int SCREEN_SAVE_GAME = 8;
    private static final int SCREEN_LOAD_GAME = 9;
    private static final int SCREEN_HELP = 10;
    private static final int SCREEN_END_GAME = 11;
    private static final int SCREEN_ABOUT = 20;
    private static final int SCREEN_AFTER_MOVE_MENU = 52;
    private static final int SCREEN_SKILL_MENU = 53;

    /**
     * Directions run clockwise from north; moveTowardTarget switches on the literal values 0–3 and
     * drawMap shifts effect strips by facing << 4, so the numbering must stay as it is.
     */
    private static final byte DIR_NORTH = 0;
    private static final byte DIR_EAST = 1;
    private static final byte DIR_SOUTH = 2;
    private static final byte DIR_WEST = 3;

    /**
     * Turn order in advanceTurn is player, then ally, then enemy; isHostile and isAllied treat
     * player and ally as one camp, and any side of 3 or more as belonging to neither.
     */
    private static final byte SIDE_PLAYER = 0;
    private static final byte SIDE_ENEMY = 1;
    private static final byte SIDE_ALLY = 2;

    /**
     * Class values also choose where a unit's skills start in Unit.abilityNames: knights at 0,
     * archers at 3 and monks at 6, matching the offsets added in chooseSkill.
     */
    private static final byte CLASS_KNIGHT = 0;
    private static final byte CLASS_ARCHER = 1;
    private static final byte CLASS_MONK = 2;

    /**
     * Values of Unit.actionState; updateGame moves between them, and drawMap and the menu handlers
     * read them to decide what to draw and which keys apply.
     */
    private static final byte ACT_NONE = 0;
    private static final byte ACT_UNIT_MENU = 1;
    private static final byte ACT_CHOOSE_MOVE = 2;
    private static final byte ACT_CHOOSE_ATTACK = 3;
    private static final byte ACT_MOVING = 4;
    private static final byte ACT_SKILL_MENU = 5;
    private static final byte ACT_CHOOSE_SKILL_TARGET = 6;

    /**
     * Skill ids double as GameAction types in tryAction. Ids 100–109 must stay in the same order
     * as the skill menu, because chooseSkill builds them as 100 + menu index + class offset.
     */
    private static final byte SKILL_MELEE = 10;
    private static final byte SKILL_RANGED = 12;
    private static final byte SKILL_ATTACK_BOOST = 100;
    private static final byte SKILL_DOUBLE_STRIKE = 101;
    private static final byte SKILL_LONG_STRIKE = 102;
    private static final byte SKILL_MOVE_BOOST = 103;
    private static final byte SKILL_LONG_SHOT = 104;
    private static final byte SKILL_VOLLEY = 105;
    private static final byte SKILL_HEAL = 106;
    private static final byte SKILL_AREA_BLAST = 107;
    private static final byte SKILL_HASTE = 108;
    private static final byte SKILL_MASS_HEAL = 109;

    // results of unitTurnAction
    private static final int AI_ACTED = 0;
    /**
     * Returned by unitTurnAction; moveTowardTarget rests the unit on AI_IDLE, and also on AI_MOVE
     * once fewer than 2 action points remain.
     */
    private static final int AI_MOVE = 1;
    private static final int AI_IDLE = 2;

    /**
     * Scratch lists rebuilt by every drawMap call: the combatants sorted for drawing and the
     * non-combatant entries drawn as effects.
     */
    private static Vector units = null;
    private static Vector unitActionList = null;
    private static Vector effectUnits = null;
    /**
     * Set by requestStop when the exit item is chosen; run then leaves its loop and calls
     * midlet.exitGame.
     */
    public static boolean stopped = false;
    /**
     * Set after a successful player attack or skill; the next updateGame call hands control to the
     * next unit through advanceTurn and clears it.
     */
    private static boolean actionDone = false;
    /**
     * Wrapped lines for the help/about page or the current story text; handleTextPageKeys uses its
     * length to clamp scrolling, and paint refills it every frame on those screens.
     */
    private static String[] textLines = null;
    /**
     * Skill used by the next tryAction call and by drawTargetHighlight; findTargetInRange
     * overwrites it with the class's basic attack whenever it runs.
     */
    private static byte skillType = 0;
    int counter = 0;
    /**
     * Aim tile written by canAreaSkill, canRingSkillArea and countLineTargets and read by the
     * tryAction call that unitTurnAction makes straight after them.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Id of the unit that just acted, so removeDeadUnits can credit kills and updateGame can check
     * rank-ups; 0 means no unit is waiting for that check.
     */
    private static int expUnitId = 0;
    private static Random random;
    /**
     * Last result of pendingState (0–3), used by updateGame to decide whether input is accepted
     * this frame.
     */
    private static int turnState = 0;
    /**
     * Top y of the help and about text; moves in 20-pixel steps and is clamped between 10 and a
     * bottom limit derived from the line count.
     */
    private static int textY = 55;
    private static Thread thread = null;
    private static GameMidlet midlet;
    /**
     * Both flags are set by drawMap from how the camera is clamped, and tell the info panel,
     * dialogues and menus whether to sit at the bottom or top and right or left of the screen.
     */
    private static boolean panelAtBottom = false;
    private static boolean panelAtRight = false;
    /**
     * When set, the next drawMap in move-selection mode refills Unit.moveTable with the reachable
     * area before drawing the move markers.
     */
    private static boolean moveRangeDirty = false;
    /**
     * The map cursor swaps between its two idle images each time blinkTick reaches blinkPeriod, so
     * with the default of 8 it changes every 8 painted frames.
     */
    private static boolean blinkOn = false;
    private static boolean cursorOnUnit = false;
    private static byte blinkTick = 0;
    private static byte blinkPeriod = 8;
    /**
     * Set whenever the cursor moves; updateGame then reselects the unit under the cursor once no
     * action is in progress.
     */
    private static boolean cursorDirty = true;
    /**
     * Tile the current unit stood on before its move, restored when the after-move menu is
     * cancelled.
     */
    private static byte originX = 0;
    private static byte originY = 0;
    /**
     * Counts painted frames down from 8; when it goes below 0 drawMap flips cursorUnit.walkFrame
     * and reloads 8, so the shared animation frame changes every 10 paints.
     */
    private static int animTick = 0;
    /**
     * 1-based index of the in-range target findTargetInRange should return; direction keys in
     * attack mode increase it and findTargetInRange wraps it back to 1.
     */
    private static int targetIndex;
    /**
     * hasTarget and hasMoveTarget grey out and skip the attack and move entries of the unit menus.
     */
    private static boolean hasTarget = false;
    private static boolean hasMoveTarget = false;
    private static int spriteY = 24;
    private boolean introDone;
    /**
     * Active screen id read by dispatchState and paint; previousScreen is where the main menu
     * returns to on resume.
     */
    private static int screen = 0;
    private static int previousScreen;
    /**
     * Defaults used by the static initialiser until layoutScreen reads the real canvas size.
     */
    private static short SCREEN_WIDTH = 128;
    private static short SCREEN_HEIGHT;
    private static short centerX;
    private static short centerY;
    /**
     * Number of whole 16-pixel tiles that fit on screen and half of each, used by drawMap to
     * choose the first tile column and row around the camera centre.
     */
    private static byte tilesAcross;
    private static byte tilesDown;
    private static byte tileOffsetX;
    private static byte tileOffsetY;
    private static int lastCenterX = 0;
    private static int lastCenterY = 0;
    /**
     * Camera offset in map pixels applied through g.translate; the tile range fields below limit
     * drawing to what is visible.
     */
    private static int cameraX;
    private static int cameraY;
    private static int drawX;
    private static int drawY;
    private static int startTileX;
    private static int startTileY;
    private static int startPixelX;
    private static int startPixelY;
    private static int endTileX;
    private static int endTileY;
    /**
     * Set to 1 when the camera centre moved along that axis since the last frame, so drawMap draws
     * a wider tile band while scrolling.
     */
    private static byte scrollDirX;
    private static byte scrollDirY;
    private static Command menuCommand = null;
    /**
     * Frames shown of the title wipe; drawTitleScreen marks the intro finished once it passes 13.
     */
    private static int introFrames;
    /**
     * keyCode is the key currently held, or 0; keyDeadline is when it starts auto-repeating;
     * keyQueue holds up to four presses waiting for the loop; keyAction is the press being handled
     * this frame.
     */
    private static int keyCode = 0;
    private static long keyDeadline = System.currentTimeMillis() + 3600000L;
    private static Vector keyQueue = new Vector(4);
    private static int keyAction = 0;
    /**
     * Indices are fixed by activateMenuItem: 0 victory condition, 1 resume, 2 save, 3 new game, 4
     * load, 5 help, 6 about, 7 exit. Entries 0–2 are only reachable during a game and entry 4 only
     * when a save exists.
     */
    private static final String mainMenuItems[] = {
            "胜利条件",
            "恢复",
            "保存进度",
            "新游戏",
            "读取进度",
            "帮助",
            "关于",
            "退出"
    };
    /**
     * Indices are fixed by activateUnitMenuItem: 0 attack, 1 skill, 2 move, 3 rest, 4 end the
     * side's turn, 5 back.
     */
    private static final String[] unitMenuItems = {
            "攻击",
            "技能",
            "移动",
            "休息",
            "结束",
            "返回",
    };
    /**
     * Indices are fixed by activateAfterMoveMenuItem: 0 attack, 1 skill, 2 rest.
     */
    private static final String[] afterMoveMenuItems = {
            "攻击",
            "技能",
            "休息"
    };
    /**
     * Skill names and descriptions for the current unit's skill menu, rebuilt by updateGame each
     * time that menu opens.
     */
    private static String[] currentMenuItems;
    private static String[] currentMenuHints;
    private static Font font;
    private static int fontHeight;
    private static int panelHeight;
    private static int panelY;
    private static int menuHeight;
    private static int menuY;
    private static int menuX;
    private static int menuWidth;
    /**
     * Single cursor shared by every menu; each menu handler clamps it to its own item count and
     * skips disabled entries.
     */
    private static byte menuCursor = 0;
    /**
     * Tells loadGame to take units and actions from the RecordStore instead of the chapter
     * resources; cleared by loadGame once used.
     */
    private static boolean loadingSave = false;
    private static long frameDelay = 0L;
    private Image[] mapImages = null;
    /**
     * unitImages and unitAttackImages are indexed by Unit.spriteIndex (18 sprites), unitDownImages
     * by Unit.downImage (7), and effectImages by the spriteIndex of effect entries.
     */
    private Image[] unitImages = new Image[18];
    private Image[] unitAttackImages = new Image[18];
    private Image[] unitDownImages = new Image[7];
    private Image[] effectImages = new Image[10];
    private Image cursorIdleImage;
    private Image cursorAltImage;
    private Image cursorFlashImage;
    private Image moveMarkImage;
    private Image attackImage;
    private Image storyboardImage;
    private static Image[] arrowImages = new Image[2];
    private static Image menuBoxTopLeft;
    private static Image menuBoxTopRight;
    private static Image menuBoxBottomLeft;
    private static Image menuBoxBottomRight;
    private static Image menuBoxTopEdge;
    private static Image menuBoxLeftEdge;
    private static Image menuBoxBottomEdge;
    private static Image menuBoxRightEdge;
    private static Image aboutImage;
    private static Image newGameImage;
    private static Image exitImage;
    private static Image helpImage;
    private static Image readGameImage;
    private static Image[] titleAnimFrames;
    private static Image[] storyImages;
    private static Image rightArrowImage;
    private static Image eyeImage;
    /**
     * Side whose turn it is; advanceTurn cycles it and updateGame runs AI for any value other than
     * SIDE_PLAYER.
     */
    private static byte turnSide = 0;
    /**
     * Tile ids stored as map[row][column]; Unit.moveTable uses the opposite order, [x][y].
     */
    private static byte[][] map = null;
    /**
     * True while a battle exists behind the main menu; it unlocks entries 0–2 and switches
     * drawMenuPanel from the title screen to the in-game menu.
     */
    private static boolean inGame = false;
    private Image splashImage;
    private Image titleImage;
    /**
     * Splash progress: steps 0–2 load images one per frame and step 3 moves to asset loading.
     */
    private static byte loadStep = 0;
    /**
     * Frame counter reused by asset loading, the chapter preload, saving, loading and the end
     * screen; each runs until the counter reaches 16, and the progress bar draws steps 0–15.
     */
    private static byte loadIndex = -1;
    /**
     * keyPressed notifies this monitor so that run, waiting on it between frames, wakes as soon as
     * a key arrives.
     */
    private static Integer lock = new Integer(0);
    /**
     * Unit id read from the save header and reselected after a saved game is loaded.
     */
    private static byte savedUnitId = 0;
    public static byte chapter = 1;
    /**
     * Shown by the end screen: 4 is drawn as game over and 5 as a win; other values leave the text
     * empty.
     */
    private static byte endResult;
    private RecordStore recordStore;
    private int animFrame;
    /**
     * Slot of the title-screen arrow, advanced once per drawn title frame up to 6 and reset to -1
     * on menu navigation so the arrow slides in again.
     */
    private static int hoverIndex = -1;
    /**
     * hasSave enables the load entry and is updated by initSaveStore and saveStep; saveLocked
     * disables the save entry while set.
     */
    private static boolean hasSave = false;
    private static boolean saveLocked = false;
    /**
     * Vertical pixel offset of the scrolling skill hint; it starts two lines below the box and
     * counts up every paint.
     */
    private static int textScroll = 0;
    private static int nameWidth = 0;
    private static int labelWidth = 0;
    private static int hpWidth = 0;
    private static int mpWidth = 0;
    private static int attackWidth = 0;

    static {
        // Runs before the constructor, giving the panel a height for a 128-pixel screen;
        // layoutScreen recomputes it with the real canvas size.
        previousScreen = screen;
        SCREEN_HEIGHT = 128;
        // Face 0, style 0, size 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        // The panel holds two text lines plus 6 pixels of border, and panelY puts it flush with
        // the bottom edge.
        panelHeight = fontHeight * 2 + 6;
        panelY = SCREEN_HEIGHT - panelHeight;
    }

    /**
     * Runs once: the save store is checked first so hasSave is known before the menu is drawn,
     * then the layout is computed from the canvas size.
     */
    public WarGameCanvas(GameMidlet midlet) {
        titleAnimFrames = new Image[4];
        storyImages = new Image[2];
        WarGameCanvas.midlet = midlet;
        initSaveStore();
        layoutScreen();
        random = new Random();
        introFrames = 0;
    }

    /**
     * Starts run on a new thread; the loop inside run checks only `stopped`, which requestStop
     * sets.
     */
    public synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stopThread() {
        thread = null;
    }

    private void requestStop() {
        stopped = true;
    }

    /**
     * Derives tile counts and menu geometry from the canvas size. With a 128×128 screen: 8×8
     * tiles, offsets 4 and 4, menu height fontHeight × 8 + 6, and menu width at least 64 + 16 = 80
     * pixels, centred at x = 24.
     */
    private void layoutScreen() {
        SCREEN_WIDTH = (short) getWidth();
        SCREEN_HEIGHT = (short) getHeight();
        centerX = (short) (SCREEN_WIDTH >> 1);
        centerY = (short) (SCREEN_HEIGHT >> 1);
        // Tiles are 16 pixels, so a shift by 4 gives the number of whole tiles across and down; a
        // partial tile at the edge is not counted.
        tilesAcross = (byte) (SCREEN_WIDTH >> 4);
        tilesDown = (byte) (SCREEN_HEIGHT >> 4);
        tileOffsetX = (byte) (tilesAcross >> 1);
        tileOffsetY = (byte) (tilesDown >> 1);

        fontHeight = font.getHeight();
        panelHeight = fontHeight * 2 + 6;
        panelY = SCREEN_HEIGHT - panelHeight;
        // Tall enough for all eight main-menu items plus border; clamped to the screen, in which
        // case drawMenuPanel scrolls the list.
        menuHeight = fontHeight * mainMenuItems.length + 6;
        if (menuHeight > SCREEN_HEIGHT)
            menuHeight = SCREEN_HEIGHT;
        menuY = SCREEN_HEIGHT - menuHeight;

        // Width comes from the first item only, is raised to at least half the screen, and gets 16
        // pixels for the 8-pixel margins on each side.
        menuWidth = font.stringWidth(mainMenuItems[0]);
        if (menuWidth < SCREEN_WIDTH / 2)
            menuWidth = SCREEN_WIDTH / 2;
        menuWidth = menuWidth + 16;
        menuX = (SCREEN_WIDTH - menuWidth) / 2;
    }

    /**
     * Returns the tile grid for the current chapter. Chapters 2, 3 and 10 use the 20×20 grids
     * below and ignore the stream, which then stays open; any other chapter reads a width byte, a
     * height byte and then height rows of width bytes. If reading throws, the result is whatever
     * was built before the failure, possibly null.
     */
    private static byte[][] loadMapData(InputStream stream) {
        byte[][] grid = null;
        // In all three built-in grids, isPassable treats ids below 10, 12, 13 and 22–30 as blocked
        // and 10 and 11 as tiles with one closed side; ids 0 and 1 are animated by drawMap.
        if (chapter == 2) {
            grid = new byte[][]{
                    {34, 33, 33, 34, 23, 34, 34, 34, 34, 34, 34, 23, 33, 33, 33, 33, 33, 34, 34, 34},
                    {34, 33, 33, 34, 23, 13, 13, 34, 10, 34, 34, 11, 33, 33, 33, 33, 33, 10, 34, 34},
                    {34, 33, 33, 34, 34, 23, 34, 34, 10, 34, 34, 11, 33, 33, 33, 33, 33, 10, 34, 34},
                    {34, 33, 33, 34, 34, 23, 23, 34, 12, 12, 12, 12, 33, 33, 33, 33, 33, 10, 34, 34},
                    {34, 33, 33, 2, 9, 9, 3, 34, 34, 33, 33, 33, 33, 33, 33, 33, 33, 12, 12, 12},
                    {34, 33, 33, 4, 0, 0, 5, 34, 34, 33, 33, 33, 33, 13, 34, 34, 34, 34, 34, 34},
                    {34, 33, 33, 4, 0, 0, 5, 34, 34, 33, 33, 33, 23, 23, 34, 34, 34, 34, 13, 23},
                    {34, 33, 33, 6, 8, 0, 5, 34, 34, 34, 33, 33, 34, 23, 34, 34, 34, 23, 23, 13},
                    {34, 33, 33, 33, 33, 4, 0, 9, 3, 34, 33, 33, 34, 23, 34, 34, 34, 23, 34, 34},
                    {34, 33, 33, 33, 33, 6, 8, 8, 7, 33, 2, 9, 3, 23, 23, 34, 34, 34, 34, 34},
                    {34, 34, 33, 33, 33, 34, 34, 34, 33, 33, 4, 0, 5, 34, 34, 34, 34, 2, 9, 9},
                    {34, 13, 34, 34, 34, 23, 34, 34, 33, 33, 4, 0, 5, 13, 23, 34, 34, 4, 0, 0},
                    {23, 34, 23, 23, 34, 34, 23, 34, 33, 33, 6, 8, 7, 34, 13, 34, 34, 4, 0, 0},
                    {34, 23, 13, 23, 34, 23, 34, 23, 33, 33, 34, 34, 23, 23, 23, 34, 34, 4, 0, 0},
                    {34, 13, 34, 34, 23, 23, 34, 34, 33, 33, 34, 34, 13, 23, 34, 34, 34, 4, 0, 0},
                    {34, 34, 34, 34, 34, 34, 34, 34, 33, 33, 34, 34, 34, 34, 34, 34, 23, 4, 0, 0},
                    {34, 34, 34, 34, 34, 34, 34, 34, 33, 33, 34, 34, 34, 34, 34, 34, 34, 4, 0, 0},
                    {23, 34, 23, 34, 34, 34, 34, 34, 33, 33, 34, 34, 34, 34, 13, 34, 34, 4, 0, 0},
                    {13, 34, 34, 34, 13, 34, 34, 33, 33, 33, 33, 34, 34, 34, 13, 23, 34, 4, 0, 0},
                    {13, 34, 23, 34, 34, 34, 33, 33, 33, 33, 33, 33, 34, 23, 34, 23, 34, 4, 0, 0}

            };

        } else if (chapter == 3) {
            grid = new byte[][]{
                    {29, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 30},
                    {29, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 30},
                    {27, 27, 32, 27, 27, 29, 31, 31, 31, 30, 27, 27, 32, 27, 27, 27, 27, 32, 27, 27},
                    {26, 25, 32, 25, 26, 29, 31, 31, 31, 30, 26, 25, 32, 25, 26, 26, 25, 32, 25, 26},
                    {26, 26, 32, 26, 26, 27, 27, 32, 27, 27, 26, 26, 32, 26, 26, 26, 26, 32, 26, 26},
                    {23, 23, 33, 34, 13, 26, 26, 32, 26, 26, 23, 34, 33, 33, 23, 34, 34, 33, 34, 23},
                    {23, 23, 33, 33, 34, 26, 26, 32, 26, 26, 34, 34, 33, 23, 23, 34, 34, 33, 33, 34},
                    {23, 23, 23, 33, 33, 34, 34, 33, 34, 34, 34, 33, 23, 23, 23, 34, 33, 33, 33, 34},
                    {23, 23, 23, 34, 33, 34, 13, 33, 34, 34, 33, 23, 13, 23, 23, 13, 13, 33, 33, 33},
                    {13, 13, 34, 34, 33, 33, 33, 33, 33, 33, 23, 23, 23, 23, 23, 23, 34, 33, 33, 33},
                    {23, 13, 23, 34, 34, 33, 33, 33, 33, 33, 34, 23, 23, 23, 23, 23, 23, 33, 33, 33},
                    {23, 23, 23, 34, 34, 33, 33, 33, 33, 33, 34, 34, 23, 23, 13, 23, 34, 33, 33, 33},
                    {23, 23, 23, 34, 34, 34, 33, 33, 33, 34, 34, 34, 13, 23, 23, 23, 33, 33, 33, 23},
                    {23, 23, 23, 23, 34, 34, 33, 33, 33, 34, 34, 23, 23, 23, 23, 34, 33, 33, 33, 23},
                    {23, 23, 23, 23, 23, 13, 33, 33, 33, 13, 34, 23, 23, 13, 23, 34, 33, 33, 34, 34},
                    {34, 34, 34, 34, 34, 34, 33, 33, 34, 34, 34, 34, 13, 23, 13, 33, 33, 33, 34, 34},
                    {34, 34, 34, 34, 34, 33, 33, 33, 34, 34, 34, 33, 23, 23, 33, 33, 33, 33, 34, 34},
                    {23, 34, 23, 34, 33, 33, 33, 33, 33, 34, 33, 33, 33, 33, 33, 33, 33, 33, 34, 13},
                    {34, 23, 34, 34, 33, 33, 33, 33, 13, 33, 33, 33, 33, 33, 33, 33, 34, 34, 23, 34},
                    {23, 23, 34, 34, 33, 33, 13, 23, 23, 13, 33, 33, 33, 33, 33, 34, 13, 23, 13, 23}

            };
        } else if (chapter == 10) {
            grid = new byte[][]{
                    {13, 13, 13, 13, 16, 35, 35, 35, 35, 35, 17, 34, 33, 33, 33, 33, 33, 33, 33, 30},
                    {23, 23, 13, 34, 16, 35, 35, 35, 35, 20, 19, 31, 14, 21, 21, 21, 15, 33, 33, 30},
                    {34, 14, 21, 21, 35, 20, 20, 20, 19, 34, 29, 33, 18, 20, 20, 20, 19, 33, 33, 30},
                    {34, 28, 28, 20, 19, 34, 34, 34, 34, 34, 29, 33, 31, 31, 31, 31, 31, 31, 33, 27},
                    {34, 34, 30, 34, 34, 13, 33, 34, 34, 34, 27, 27, 33, 33, 33, 33, 33, 33, 33, 26},
                    {34, 34, 34, 33, 31, 30, 33, 33, 34, 34, 26, 26, 34, 34, 33, 33, 13, 33, 33, 33},
                    {34, 34, 31, 33, 31, 30, 33, 34, 34, 13, 34, 34, 34, 14, 21, 21, 21, 21, 21, 21},
                    {34, 34, 33, 27, 27, 27, 34, 34, 34, 34, 34, 34, 14, 35, 35, 24, 24, 35, 35, 35},
                    {34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 14, 35, 35, 24, 24, 24, 24, 35, 35},
                    {34, 34, 28, 28, 33, 33, 28, 28, 28, 28, 33, 18, 28, 28, 28, 28, 28, 28, 28, 28},
                    {21, 15, 29, 31, 33, 33, 31, 31, 33, 33, 33, 23, 31, 31, 31, 31, 31, 31, 31, 31},
                    {35, 17, 29, 31, 31, 33, 31, 31, 31, 33, 31, 33, 33, 31, 31, 31, 31, 31, 31, 31},
                    {24, 19, 33, 33, 31, 31, 31, 31, 31, 33, 33, 14, 21, 15, 31, 31, 31, 31, 31, 31},
                    {23, 13, 29, 33, 33, 33, 31, 14, 21, 21, 21, 35, 35, 35, 15, 33, 33, 33, 33, 33},
                    {23, 23, 29, 33, 31, 31, 14, 35, 35, 35, 35, 35, 35, 35, 17, 33, 33, 33, 33, 33},
                    {34, 34, 29, 33, 33, 33, 18, 35, 35, 35, 35, 35, 20, 35, 35, 21, 21, 21, 15, 33},
                    {34, 34, 33, 33, 33, 33, 33, 18, 20, 35, 35, 19, 33, 16, 35, 35, 35, 35, 19, 33},
                    {34, 34, 33, 33, 33, 33, 33, 33, 33, 16, 17, 33, 33, 16, 35, 20, 20, 19, 33, 33},
                    {23, 23, 29, 33, 33, 33, 33, 33, 33, 16, 17, 33, 33, 16, 17, 33, 33, 33, 33, 33},
                    {13, 23, 29, 33, 33, 33, 33, 33, 33, 16, 17, 33, 33, 16, 17, 33, 33, 33, 33, 33},

            };
        } else {
            try {

                // Width and height are single unsigned bytes from InputStream.read, so a stored
                // map is at most 255 tiles along each axis.
                int w = stream.read();
                int h = stream.read();
                grid = new byte[h][w];

                for (int y = 0; y < h; y++)
                    stream.read(grid[y], 0, w);

                stream.close();
            } catch (Exception e) {
            }
        }
        return grid;
    }

    /**
     * Tells whether a unit moving in `direction` may enter (x, y). It rejects tiles off the map,
     * tiles holding a unit and blocked tile ids. Tile 10 cannot be entered moving east or left
     * moving west, and tile 11 cannot be entered moving west or left moving east, so each acts as
     * a wall on one vertical edge.
     */
    private static boolean isPassable(int x, int y, byte direction) {

        if (x < 0 || y < 0 || y >= map.length ||
                x >= map[0].length)
            return false;

        // Any unit, friend or foe, blocks a tile, so floodDistance never routes through occupied
        // squares.
        if (Unit.findUnitAt(x, y) != null) return false;

        byte tile = map[y][x];
        if (tile < 10) return false;

        if (tile == 10 && direction == DIR_EAST) return false;

        if (tile == 11 && direction == DIR_WEST) return false;

        if (tile == 12 || tile == 13) return false;

        if (tile >= 22 && tile <= 30) return false;

        // For horizontal moves `tile` is switched to the tile being left (x − 1 when moving east,
        // x + 1 when moving west) so the two checks below can test its closed edge; vertical moves
        // keep the target tile, which the east/west checks cannot reject.
        switch (direction) {
            case DIR_EAST:
                tile = map[y][x - 1];
                break;
            case DIR_WEST:
                tile = map[y][x + 1];
                break;
            default:
                break;
        }

        if (tile == 10 && direction == DIR_WEST) return false;

        return tile != 11 || direction != DIR_EAST;
    }

    /**
     * Makes `target` the current unit and queues a TYPE_CURSOR_TO_UNIT action with the given
     * delay; advanceTurn uses 0 to jump at once and 10 after an action. A null target is ignored.
     */
    private static void focusUnit(Unit target, int delay) {
        if (target == null) return;
        Unit.currentUnit = target;
        GameAction cam = new GameAction(GameAction.TYPE_CURSOR_TO_UNIT, delay, 0);
        cam.target = Unit.currentUnit;
        GameAction.pending.addElement(cam);
    }

    /**
     * Sets each combatant's pixel position from its tile, 16 pixels per tile (mapX 3 → pixelX 48),
     * after units are loaded so drawing starts on the right square; entries of other kinds are
     * left untouched.
     */
    private static void syncPixelPositions(Vector units) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            if (((Unit) units.elementAt(i)).kind == 0) {
                Unit unit = ((Unit) units.elementAt(i));
                unit.pixelX = unit.mapX << 4;
                unit.pixelY = unit.mapY << 4;
            }
        }
    }

    private static void refreshView() {
    }

    /**
     * Runs on the UI thread and only records input: the negative device codes are folded onto the
     * number-pad codes the game logic uses (−1 up → 2, −2 down → 8, −3 left → 4, −4 right → 6, −5
     * and −10 → 5, −6 left soft, −7 right soft).
     */
    protected void keyPressed(int k) {
        // map device key codes onto the number-pad codes used by the game logic
        switch (k) {
            case -10:
            case -5:
                k = Canvas.KEY_NUM5;
                break;
            case -7:
                k = KEY_RIGHT_SOFT;
                break;
            case -6:
                k = KEY_LEFT_SOFT;
                break;
            case -4:
                k = Canvas.KEY_NUM6;
                break;
            case -3:
                k = Canvas.KEY_NUM4;
                break;
            case -2:
                k = Canvas.KEY_NUM8;
                break;
            case -1:
                k = Canvas.KEY_NUM2;
                break;
            default:
                break;
        }
        // keyCode stays set until keyReleased so updateGame can repeat a held direction.
        keyCode = k;
        // A held key starts repeating 100 ms after the press; updateGame compares the clock
        // against this deadline every frame.
        keyDeadline = System.currentTimeMillis() + 100L;
        // The queue is capped at four presses; further presses are dropped until run consumes one
        // per frame.
        if (keyQueue.size() <= 3)
            keyQueue.addElement(new Integer(k));
        // Wakes run's lock.wait so the key is handled now rather than after the rest of the frame
        // delay.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Only menuCommand is handled; it opens the main menu.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == menuCommand) {
            returnToMenu();
        }
    }

    /**
     * Clears the held key and moves the repeat deadline an hour ahead so no repeat can fire until
     * the next press.
     */
    protected void keyReleased(int key) {
        keyCode = 0;
        keyDeadline = System.currentTimeMillis() + 3600000L;
    }

    /**
     * Reads one block from a packed resource. The pack starts with a short count, then one short
     * length per block, then the blocks back to back. n = 1 reads png.pac at index m; n = 2–5 read
     * file.pac, whose blocks are split into four equal quarters. Any failure, including an index
     * past the table, is caught and returns null.
     */
    private byte[] loadResourceBlock(int m, int n) {
        byte r[] = null;
        int idx = 999;
        try {
            System.gc();
            DataInputStream dis = null;
            InputStream is = null;
            if (n == 1)
                is = getClass().getResourceAsStream("png.pac");
            else
                is = getClass().getResourceAsStream("file.pac");
            dis = new DataInputStream(is);

            // Block lengths are signed shorts, so a block is at most 32767 bytes; a longer one
            // reads as negative and fails when the array is allocated.
            short total = dis.readShort();
            short[] offsets = new short[total];
            // Quarter selection with, for example, 40 blocks and m = 2: n = 2 → 2, n = 3 → 12, n =
            // 4 → 22, n = 5 → 32. For n = 1 with m ≥ count, idx stays 999 and the read fails.
            if (n == 1) {
                if (m < total)
                    idx = m;
            } else if (n == 2) {
                idx = m;
            } else if (n == 3) {
                idx = m + total / 4;
            } else if (n == 4) {
                idx = m + total / 2;
            } else if (n == 5) {
                idx = m + total / 4 * 3;
            }
            // The whole length table is read first because blocks are located by skipping the
            // lengths of every earlier block.
            for (int i = 0; i < total; i++)
                offsets[i] = dis.readShort();
            // Earlier blocks are skipped by reading them into discarded arrays; with a plain
            // DataInputStream this is a reliable forward skip.
            for (int i = 0; i < idx; i++)
                dis.readFully(new byte[offsets[i]]);
            r = new byte[offsets[idx]];
            dis.readFully(r);
            if (idx == 45) {
                for (int i = 0; i < r.length; i++)
                    System.out.println(r[i]);
            }
            if (dis != null) {
                dis.close();
                dis = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("createImage():" + m + "" + e);
        }
        return r;
    }

    /**
     * One splash step per frame. Each step is padded to at least 1.5 s by sleeping the game
     * thread, so a step that took 200 ms sleeps another 1300 ms. The image loaded in one step is
     * shown by drawSplash while the next step runs, since loadStep has been incremented by then.
     */
    private void loadIntroStep() {
        long startTime = System.currentTimeMillis();
        switch (loadStep) {
            case 0:
                try {
                    splashImage = Image.createImage("/cmcc.png");
                } catch (Exception ee) {
                    System.out.println("cmcc" + ee);
                }
                break;
            case 1:
                try {
                    splashImage = Image.createImage("/gil.png");
                } catch (Exception ee) {
                    System.out.println("gil" + ee);
                }
                break;
            case 2:
                try {
                    titleImage = Image.createImage("/title.png");
                    eyeImage = Image.createImage("/eye.png");
                    for (int i = 0; i < 2; i++) {
                        storyImages[i] = Image.createImage("/s" + (i + 1) + ".png");
                    }
                } catch (Exception ee) {
                    System.out.println("logo" + ee);
                }
                break;
            case 3:
                // The last step leaves the splash: the splash image is released and loadImageGroup
                // starts from loadIndex −1.
                screen = SCREEN_LOAD_ASSETS;
                splashImage = null;
                introFrames = 0;
                System.gc();
                return;
            default:
                break;
        }
        // Step 3 returned above, so loadStep only advances after a loading step.
        loadStep++;
        System.gc();

        long intro = System.currentTimeMillis() - startTime;
        if (intro >= 1500L) return;
        try {
            Thread.sleep(1500L - intro);
        } catch (Exception e) {
        }
    }

    /**
     * Loads one image group per frame while the asset screen shows alternating story images. Only
     * indices 1, 2, 4, 6, 8, 10, 12 and 14 load anything; the others just advance the counter.
     * Index 16 leaves for the main menu. An exception skips the increment below, so the same group
     * is tried again on the next frame.
     */
    private void loadImageGroup() {

        try {

            switch (loadIndex) {
                case 1:
                    // 38 tile images, map1.png to map38.png, indexed 0–37 by the translated tile
                    // id in drawMap.
                    mapImages = new Image[38];
                    for (int i = 0; i < 38; i++) {
                        mapImages[i] = Image.createImage("/map" + (i + 1) + ".png");
                    }
                    break;
                case 2:
                    menuBoxTopLeft = Image.createImage("/menubox1.png");
                    menuBoxTopRight = Image.createImage("/menubox2.png");
                    menuBoxBottomLeft = Image.createImage("/menubox3.png");
                    menuBoxBottomRight = Image.createImage("/menubox4.png");
                    menuBoxTopEdge = Image.createImage("/menubox5.png");
                    menuBoxLeftEdge = Image.createImage("/menubox6.png");
                    menuBoxBottomEdge = Image.createImage("/menubox7.png");
                    menuBoxRightEdge = Image.createImage("/menubox8.png");
                    break;
                case 4:
                    cursorIdleImage = Image.createImage("/select1.png");
                    cursorAltImage = Image.createImage("/select2.png");
                    cursorFlashImage = Image.createImage("/select3.png");
                    aboutImage = Image.createImage("/about.png");
                    helpImage = Image.createImage("/help.png");
                    newGameImage = Image.createImage("/newgame.png");
                    for (int i = 0; i < 4; i++) {
                        titleAnimFrames[i] = Image.createImage("/tulong" + (i + 1) + ".png");
                    }

                    break;
                case 6:
                    exitImage = Image.createImage("/exit.png");
                    readGameImage = Image.createImage("/readgame.png");
                    moveMarkImage = Image.createImage("/movebox.png");
                    attackImage = Image.createImage("/attack.png");
                    arrowImages[0] = Image.createImage("/act-up.png");
                    arrowImages[1] = Image.createImage("/attack-up.png");
                    rightArrowImage = Image.createImage("/right.png");

                    break;
                case 8:
                    effectImages[0] = Image.createImage("/sword.png");
                    effectImages[1] = Image.createImage("/arrow.png");
                    effectImages[2] = Image.createImage("/dead.png");
                    effectImages[3] = Image.createImage("/courage.png");
                    effectImages[4] = Image.createImage("/blaze.png");
                    effectImages[5] = Image.createImage("/accelerate.png");
                    effectImages[6] = Image.createImage("/orison.png");
                    effectImages[7] = Image.createImage("/actionagain.png");
                    // Effect index 8 shares the move-marker image loaded in group 6, so group 6
                    // must be loaded before this one.
                    effectImages[8] = moveMarkImage;
                    effectImages[9] = Image.createImage("/stab.png");
                    break;
                case 10: {

                    String[] files = {
                            "/athurLV1.png",
                            "/athurLV2.png",
                            "/athurLV3.png",
                            "/riderLV1.png",
                            "/riderLV2.png",
                            "/riderLV3.png",
                            "/archerLV1.png",
                            "/archerLV2.png",
                            "/archerLV3.png",
                            "/monkLV1.png",
                            "/monkLV2.png",
                            "/monkLV3.png",
                            "/enemyRiderLV1.png",
                            "/enemyRiderLV2.png",
                            "/enemyAcherLV1.png",
                            "/enemyAcherLV2.png",
                            "/enemyMonkLV1.png",
                            "/enemyMonkLV2.png"
                    };

                    for (int i = 0; i < 18; i++) {

                        unitImages[i] = Image.createImage(files[i]);

                    }
                    break;
                }
                case 12: {
                    String[] attackFiles = {
                            "/athurAttackLV1.png",
                            "/athurAttackLV2.png",
                            "/athurAttackLV3.png",
                            "/riderAttackLV1.png",
                            "/riderAttackLV2.png",
                            "/riderAttackLV3.png",
                            "/archerAttackLV1.png",
                            "/archerAttackLV2.png",
                            "/archerAttackLV3.png",
                            "/monkAttackLV1.png",
                            "/monkAttackLV2.png",
                            "/monkAttackLV3.png",
                            "/enemyRiderAttackLV1.png",
                            "/enemyRiderAttackLV2.png",
                            "/enemyAcherAttackLV1.png",
                            "/enemyAcherAttackLV2.png",
                            "/enemyMonkAttackLV1.png",
                            "/enemyMonkAttackLV2.png"
                    };

                    for (int i = 0; i < 18; i++) {

                        unitAttackImages[i] = Image.createImage(attackFiles[i]);

                    }

                    break;
                }
                case 14: {
                    String[] downFiles = {
                            "/athurDown.png",
                            "/riderDown.png",
                            "/archerDown.png",
                            "/monkDown.png",
                            "/enemyRiderDown.png",
                            "/enemyAcherDown.png",
                            "/enemyMonkDown.png"
                    };

                    for (int i = 0; i < 7; i++) {

                        unitDownImages[i] = Image.createImage(downFiles[i]);

                    }
                    break;
                }
                // Assets are complete; inGame is cleared so the main menu opens as the title
                // screen.
                case 16:
                    inGame = false;
                    returnToMenu();
                    break;
                default:
                    break;
            }
            // Stops at 16 so the final case is not passed and the counter stays valid for
            // drawLoadingFrame.
            if (loadIndex <= 15)
                loadIndex++;
        } catch (Exception e) {
        }
    }

    /**
     * Runs on SCREEN_PRELOAD, counting loadIndex from 0 to 16 over 17 frames. At 16 it resets the
     * turn count and the goal flag and starts loadGame with the counter back at 0.
     */
    private void advanceLoadScreen() {
        switch (loadIndex) {
            case 16:
                Unit.turnCount = 1;
                Unit.goalShown = false;
                screen = SCREEN_LOAD_GAME;
                loadIndex = 0;
                return;
            default:
                if (loadIndex < 16)
                    loadIndex++;
                return;
        }
    }

    /**
     * Saves one part per frame while the progress bar runs: 0 writes the header, 1 the units,
     * turn, actions and goal, 2 the experience array; 3–15 only advance the bar; 16 returns to the
     * battle. hasSave ends up true only if all three writes succeeded.
     */
    private void saveStep() {
        switch (loadIndex) {
            case 0:
                // Assigned rather than AND-ed, so each save starts from the header's own result.
                hasSave = saveRound();
                break;
            case 1:
                hasSave &= saveUnits();
                break;
            case 2:
                hasSave &= savePlayerExp();
                break;

            // Back to the map with the counter reset so the next save or load starts from step 0.
            case 16:
                screen = SCREEN_CAMPAIGN;
                refreshView();
                loadIndex = 0;
                break;
            default:
                break;
        }
        if (loadIndex < 16)
            loadIndex++;
        // Clears the held key so a key held during saving does not repeat into the map.
        keyCode = 0;
    }

    /**
     * Reads record 5 and hands it to GameAction.loadAll, which fills the action queue of a loaded
     * game. Returns false, leaving the queue alone, if the store or record cannot be read.
     */
    private boolean loadEffectsRecord() {
        byte[] rec;

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);
            rec = recordStore.getRecord(5);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
            return false;
        }

        if (rec == null) {
            System.out.println("700 rec=null");
            return false;
        }

        ByteArrayInputStream bai = new ByteArrayInputStream(rec);
        // Record 5 holds the fixed header written by saveUnits followed by the queued actions, so
        // loadAll reads them in that order.
        GameAction.loadAll(bai);

        try {
            bai.close();
        } catch (Exception e) {
        }

        System.gc();

        return true;
    }

    /**
     * Restores the combatants (record 3), the turn count (record 4), the goal text id (record 6)
     * and the experience array (record 7). Returns false if any read fails; values set before the
     * failure stay set.
     */
    private boolean loadUnitsRecord() {
        byte[] rec;

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);
            rec = recordStore.getRecord(3);
            // Records 4 and 6 each hold one byte, so the turn count and goal id survive a save
            // only up to 127.
            Unit.turnCount = recordStore.getRecord(4)[0];
            Unit.goalTextId = recordStore.getRecord(6)[0];
            byte[] tmp = recordStore.getRecord(7);
            System.out.println("read Model.playerExp");
            // The experience array is replaced by the stored one, so its length is whatever was
            // saved.
            Unit.playerExp = tmp;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
            return false;
        }

        if (rec == null) {
            return false;
        }

        ByteArrayInputStream bai = new ByteArrayInputStream(rec);
        // Unit.units is replaced outright; loadGame appends the chapter's text entries afterwards.
        Unit.units = Unit.readUnits(bai);

        try {
            bai.close();
        } catch (Exception e) {
        }

        // Pixel positions are not saved, so they are rebuilt from tile positions.
        syncPixelPositions(Unit.units);

        return true;
    }

    /**
     * Writes records 3–6. Only combatants (kind 0) are saved, prefixed by their count as one byte;
     * text entries come back from the chapter resource when loading. Returns false if the store
     * cannot be opened or written.
     */
    private boolean saveUnits() {
        byte count = 0;
        Enumeration e = Unit.units.elements();

        while (e.hasMoreElements()) {
            // The first pass only counts, because the count byte must precede the units in the
            // stream.
            if (((Unit) e.nextElement()).kind == 0)
                count++;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(count);
        } catch (Exception ee) {
            System.out.println("Exception 736");
        }

        e = Unit.units.elements();

        while (e.hasMoreElements()) {
            Unit u = (Unit) e.nextElement();
            if (u.kind == 0)
                Unit.writeUnit(dos, u);
        }

        byte[] buf = baos.toByteArray();
        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);

            // Record 3 is written before buf is reused: its first byte is overwritten with the
            // turn count and stored alone as record 4.
            recordStore.setRecord(3, buf, 0, buf.length);
            buf[0] = (byte) Unit.turnCount;

            recordStore.setRecord(4, buf, 0, 1);

            System.gc();

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // A fixed 10-byte record (one byte 23, two zero shorts, five zero bytes) goes ahead of
            // the queued actions; GameAction.loadAll reads record 5 back in the same order.
            dos.writeByte(23);
            dos.writeShort(0);
            dos.writeShort(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            // Every queued action is saved, including deferred ones with delay ≥ 10000.
            e = GameAction.pending.elements();

            while (e.hasMoreElements()) {
                GameAction.writeTo(dos, (GameAction) e.nextElement());
            }

            buf = baos.toByteArray();
            dos.close();
            baos.close();
            System.gc();

            // Record 5 is stored before its first byte is overwritten with the goal text id, which
            // becomes the one-byte record 6.
            recordStore.setRecord(5, buf, 0, buf.length);
            buf[0] = (byte) Unit.goalTextId;

            recordStore.setRecord(6, buf, 0, 1);

            System.gc();

            recordStore.closeRecordStore();

            return true;
        } catch (Exception ex) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex1) {
                }
            }

            return false;
        }
    }

    /**
     * Writes the experience array as record 7; returns false, closing the store, if the write
     * fails.
     */
    private boolean savePlayerExp() {

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);
            recordStore.setRecord(7, Unit.playerExp, 0, Unit.playerExp.length);
            recordStore.closeRecordStore();
        } catch (Exception ee) {
            System.out.println("exception:saveRound: " + ee);
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return false;
        }
        System.out.println("save sucessful Model.playerExp" + Unit.playerExp.length);
        for (int ii = 0; ii < Unit.playerExp.length; ii++) {
            System.out.print(" " + Unit.playerExp[ii]);
        }
        return true;
    }

    /**
     * Writes the save header to record 2 as {current unit id, chapter, 1}. Without a current unit
     * the id defaults to 1; readSaveHeader later reads the first two bytes back.
     */
    private boolean saveRound() {

        byte stage = chapter;
        int version = 1;
        byte id = 1;
        if (Unit.currentUnit != null)
            id = Unit.currentUnit.id;
        byte[] buf = {id, stage, (byte) version};

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);

            recordStore.setRecord(2, buf, 0, buf.length);
            recordStore.closeRecordStore();
        } catch (Exception ee) {
            System.out.println("exception:saveRound: " + ee);
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return false;
        }
        System.out.println("save sucessful round=" + chapter);
        return true;
    }

    /**
     * Stores the end-screen result and sets Unit.pendingCommand to 4, a value handleEvent has no
     * case for, so it is treated as no event.
     */
    private void setEndResult(byte result) {
        endResult = result;
        Unit.pendingCommand = 4;
    }

    /**
     * Acts on Unit.pendingCommand, which is set outside this file. It returns true when the screen
     * changed and updateGame should stop for this frame. The value is not reset here; it stays
     * until setEndResult or other code changes it.
     */
    private boolean handleEvent() {
        switch (Unit.pendingCommand) {
            // 0 means normal play: returns to the battle screen if needed, reselects unit id 1 and
            // lets updateGame go on.
            case 0:
                if (screen != SCREEN_CAMPAIGN) {
                    screen = SCREEN_CAMPAIGN;
                    cursorDirty = true;
                    findUnitById(1);
                    refreshView();
                }
                return false;
            // 1 is a loss and 3 a win; the end screen shows the result and waitEndScreen later
            // returns to the menu.
            case 1:
                endResult = 4;
                screen = SCREEN_END_GAME;
                break;
            // nextChapter overwrites the cutscene screen with SCREEN_PRELOAD and pendingCommand
            // with 4, so loading starts on the next frame.
            case 2:
                screen = SCREEN_CUTSCENE;
                nextChapter();
                break;
            case 3:
                endResult = 5;
                screen = SCREEN_END_GAME;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Builds a chapter while the progress bar runs. Only step 2 does the work; steps 0–15
     * otherwise just advance the bar, and step 16 hands over to updateGame on SCREEN_CUTSCENE.
     * Blocks are looked up by the zero-based chapter index m.
     */
    private void loadGame() {
        int m = chapter - 1;

        switch (loadIndex) {

            // Order matters: the map first, then Unit.units (from the save or from the resource,
            // both of which replace the list), then the chapter text appended to that list, then
            // the queued actions.
            case 2: {
                ByteArrayInputStream bais = null;
                try {
                    // Quarter n = 3 of file.pac holds the chapter maps; a null block makes the
                    // ByteArrayInputStream constructor throw, which the catch below absorbs.
                    byte[] dat = loadResourceBlock(m, 3);
                    bais = new ByteArrayInputStream(dat);
                    map = loadMapData(bais);
                    bais = null;
                    System.gc();

                    boolean getUnit = false;
                    // loadingSave is consumed here, so a later load starts from the resource again
                    // unless loadSavedGame sets it.
                    if (loadingSave) {
                        loadingSave = false;
                        loadUnitsRecord();
                        findUnitById(savedUnitId);
                    } else {
                        getUnit = true;
                    }
                    if (getUnit) {

                        dat = loadResourceBlock(m, 4);
                        bais = new ByteArrayInputStream(dat);
                        // Quarter n = 4 holds the chapter's starting units.
                        Vector v = Unit.readUnits(bais);
                        bais.close();
                        bais = null;
                        System.gc();

                        Unit.units = v;
                        Enumeration e = Unit.units.elements();

                        while (e.hasMoreElements()) {
                            Unit u = (Unit) e.nextElement();
                            // A fresh chapter starts combatants at full health and skill points;
                            // non-enemy units get their action points now, and enemies get theirs
                            // from resetActionPoints when their side's turn begins.
                            if (u.kind == 0) {
                                u.mp = u.maxMp;
                                u.hp = u.maxHp;
                                if (u.side != SIDE_ENEMY) {
                                    u.actionPoints = u.maxActionPoints;
                                }
                            }
                        }
                        syncPixelPositions(Unit.units);
                        // loadingSave was cleared above, so on this path the first unit in the
                        // list is always selected and given a TYPE_BLINK action.
                        if (!loadingSave) {
                            Unit.currentUnit = (Unit) Unit.units.firstElement();
                            Unit.selectUnit(Unit.currentUnit);
                            GameAction act = new GameAction(GameAction.TYPE_BLINK, 0, 4);
                            act.target = Unit.currentUnit;
                            GameAction.pending.addElement(act);
                        }
                    }

                    // Quarter n = 5 holds the chapter text: a count byte, then for each entry a
                    // text id byte and a UTF string.
                    dat = loadResourceBlock(m, 5);
                    bais = new ByteArrayInputStream(dat);
                    DataInputStream dis = new DataInputStream(bais);

                    byte tg = dis.readByte();
                    for (int i = 0; i < tg; i++) {
                        byte textId = dis.readByte();
                        String str = dis.readUTF();

                        // Each text is kept in Unit.units as new Unit((byte) 1) carrying the id
                        // and label; drawVictoryCondition finds the victory text by id through
                        // Unit.findById.
                        Unit entry = new Unit((byte) 1);
                        entry.id = textId;
                        entry.label = str;

                        // Chapter 2 replaces the texts with ids 51–61 with the strings below; id
                        // 51 is the one drawVictoryCondition shows by default, since goalTextId
                        // starts at 51.
                        switch (chapter) {
                            case 2:
                                switch (entry.id) {
                                    case 51:
                                        entry.label = "胜利条件:我方不减员情况下打败敌军。";
                                        break;
                                    case 52:
                                        entry.label = "亚瑟：德恩郡的风光果然不错，要不是前线告急，还真想在此游玩几天。";
                                        break;
                                    case 53:
                                        entry.label = "兰斯洛特：有士兵来报，前方有不明身份的骑士正在向我们靠近。";
                                        break;
                                    case 54:
                                        entry.label = "墨林：小心，这里距离冰风谷不远，有可能是反叛军。";
                                        break;
                                    case 55:
                                        entry.label = "葛伦：站住！前面是邪恶领地冰风谷，你们是不是反叛军!来人，抓下他们。";
                                        break;
                                    case 56:
                                        entry.label = "亚瑟：看来他们误会了我们，不要伤害他们，抓住他们的主将，我来解释。";
                                        break;
                                    case 57:
                                        entry.label = "教学：2、8、4、6数字键上下左右移动，5键确定。左右软键调出菜单或取消，＃键切换控制人物，其他介绍请看“游戏帮助”。";
                                        break;
                                    case 58:
                                        entry.label = "葛伦：圆桌骑士团！你们不是反叛军？";
                                        break;
                                    case 59:
                                        entry.label = "亚瑟：我们想走小路回坎墨拉城，没想到引起了误会。";
                                        break;
                                    case 60:
                                        entry.label = "葛伦：伟大的亚瑟王，我的陛下，请原谅我的错误，我愿意加入你们，一起抵抗反叛军。";
                                        break;
                                    case 61:
                                        entry.label = "亚瑟：太好了，我的骑士！但在这之前，我想请你帮我一个忙……";
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        Unit.units.addElement(entry);

                    }

                    dis.close();
                    bais.close();
                    bais = null;
                    System.gc();
                    // A new chapter takes its scripted actions from quarter n = 2; a loaded game
                    // takes the saved queue from record 5.
                    if (getUnit) {
                        dat = loadResourceBlock(m, 2);
                        bais = new ByteArrayInputStream(dat);
                        GameAction.loadAll(bais);
                        bais.close();
                        bais = null;
                        System.gc();
                    } else {
                        loadEffectsRecord();
                    }

                } catch (Exception eee) {
                    // On failure the stream is released and the chapter keeps whatever was loaded
                    // so far; loadIndex still advances, so loading carries on to step 16.
                    try {
                        if (bais != null) bais.close();
                        bais = null;
                        System.gc();
                    } catch (Exception e2) {
                    }
                } finally {
                    try {
                        if (bais != null) bais.close();
                        bais = null;
                        System.gc();
                    } catch (Exception e2) {
                    }
                }

                break;
            }
            // Step 16 switches to SCREEN_CUTSCENE so updateGame runs the queued opening actions;
            // previousScreen records it so resuming from the main menu comes back here.
            case 16:
                screen = SCREEN_CUTSCENE;

                if (screen == SCREEN_CAMPAIGN) {
                    saveLocked = false;
                }
                previousScreen = screen;

                loadIndex = 0;
                break;
            default:
                break;
        }
        if (loadIndex < 16)
            loadIndex++;
    }

    /**
     * Selects and returns the first unit with the given id. With no match it selects nothing but
     * returns the last element examined, so the result is null only for an empty list.
     */
    private Unit findUnitById(int id) {
        Unit u = null;
        Enumeration e = Unit.units.elements();

        while (e.hasMoreElements()) {
            u = (Unit) e.nextElement();
            if (u.id == id) {
                Unit.selectUnit(u);
                break;
            }
        }

        return u;
    }

    /**
     * Keeps the end screen up while loadIndex counts to 16 (about 17 frames), then returns to the
     * title menu with no game behind it.
     */
    private void waitEndScreen() {
        if (loadIndex < 16)
            loadIndex++;
        else {
            inGame = false;
            returnToMenu();
        }
    }

    /**
     * Resets the loading counter and starts the next chapter; nextChapter increments chapter, so
     * skipping a story also moves past it.
     */
    private void skipToNextChapter() {
        loadIndex = 0;
        nextChapter();
    }

    /**
     * Summarises the action queue: 0 when empty, 1 when every action is deferred (delay ≥ 10000),
     * 2 when the only due actions are check-type ones, and 3 as soon as a due action of any other
     * type is found.
     */
    private int pendingState() {
        boolean pending = false;

        if (GameAction.pending.isEmpty())
            return 0;
        Enumeration e = GameAction.pending.elements();

        while (e.hasMoreElements()) {
            GameAction act = (GameAction) e.nextElement();
            if (act.delay < 10000) {
                pending = true;
                // The five check types are treated as background conditions: they alone do not
                // block player input.
                if (act.type != GameAction.TYPE_CHECK && act.type != GameAction.TYPE_CHOICE && act.type != GameAction.TYPE_CHECK_AREA
                        && act.type != GameAction.TYPE_CHECK_ADJACENT && act.type != GameAction.TYPE_CHECK_TURN)
                    return 3;
            }
        }

        return pending ? 2 : 1;
    }

    /**
     * One game-logic step, called each frame on the battle and cutscene screens. Order: story-mode
     * keys, queued actions, scripted events, dialogue paging, waiting on animations, the
     * actionState machine, dead-unit removal and rank-ups, victory, the AI side, then cursor keys
     * and action keys for the player.
     */
    private void updateGame() {
        if (Unit.storyMode) {

            // In story mode the left soft key or 5 drops the story text, clears the pause and
            // skips straight to the next chapter.
            if (keyAction == KEY_LEFT_SOFT || keyAction == Canvas.KEY_NUM5) {
                Unit.storyMode = false;
                Unit.currentLine = null;
                textLines = null;
                Unit.options = null;
                Unit.storyFramesLeft = 0;
                skipToNextChapter();

                keyAction = 0;
                Unit.paused = false;
                turnState = 0;
                return;
            }

            // Key 2 changes Unit.storySpeed 0 → 2 and 1 → 0, leaving 2 as it is; key 8 sets 0 or 1
            // to 1 and 2 to 0.
            if (keyAction == Canvas.KEY_NUM2) {
                if (Unit.storySpeed == 0) {
                    Unit.storySpeed = 2;
                } else if (Unit.storySpeed == 1) {
                    Unit.storySpeed = 0;
                }
                return;
            }
            if (keyAction == Canvas.KEY_NUM8) {
                if (Unit.storySpeed <= 1) {
                    Unit.storySpeed = 1;
                } else {
                    Unit.storySpeed = 0;
                }
                return;
            }
        }

        // All due actions run before any state below is read, so this frame's decisions see their
        // results.
        runActions(Unit.units, GameAction.pending);

        // A true result means the screen changed to the end screen or the next chapter, so nothing
        // else in this frame may run.
        if (handleEvent())
            return;

        // While a dialogue or choice is shown, keys only page it: 2 and 8 move the choice, clamped
        // to 0…optionCount − 1, and 5 confirms it.
        if (Unit.paused) {

            switch (keyAction) {
                case Canvas.KEY_NUM2:
                    if (Unit.optionCount > 0) {
                        Unit.optionIndex--;

                        if (Unit.optionIndex < 0) Unit.optionIndex = 0;
                    }
                    break;
                case Canvas.KEY_NUM5:
                    if (Unit.optionCount > 0) {
                        Unit.phaseDone = true;
                    } else if (Unit.lineCount >= 1 && Unit.currentLine != null) {
                        Unit.scrollLine += 2;
                        if (Unit.scrollLine >= Unit.lineCount) {
                            Unit.phaseDone = true;
                            Unit.currentLine = null;
                        }
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (Unit.optionCount > 0) {
                        Unit.optionIndex++;

                        if (Unit.optionIndex >= Unit.optionCount)
                            Unit.optionIndex = Unit.optionCount - 1;
                    }
                    break;
                default:
                    break;
            }

            keyAction = 0;
            return;
        }

        // Must run after runActions, which removes finished actions from the queue.
        turnState = pendingState();

        // A cutscene waits until no due action remains (state 0 or 1) and then moves on to the
        // next chapter.
        if (screen == SCREEN_CUTSCENE) {
            if (turnState <= 1)
                skipToNextChapter();
            return;
        }
        // While any non-check action is due, input is ignored; run clears keyAction after this
        // call, so presses made during an animation are lost.
        if (turnState == 3)
            return;

        if (Unit.actionState != ACT_NONE) {
            // Opening the unit menu: the cursor starts on move (2) if any of the four neighbours
            // W, N, E, S is passable, otherwise on attack (0); findTargetInRange then sets
            // hasTarget and, if there is a target, the cursor moves to attack.
            if (Unit.actionState == ACT_UNIT_MENU) {
                screen = SCREEN_UNIT_MENU;
                refreshView();
                menuCursor = 2;
                targetIndex = 1;
                Unit su = Unit.currentUnit;
                if (isPassable(su.mapX - 1, su.mapY, DIR_WEST)) {
                    hasMoveTarget = true;
                } else if (isPassable(su.mapX, su.mapY - 1, DIR_NORTH)) {
                    hasMoveTarget = true;
                } else if (isPassable(su.mapX + 1, su.mapY, DIR_EAST)) {
                    hasMoveTarget = true;
                } else if (isPassable(su.mapX, su.mapY + 1, DIR_SOUTH)) {
                    hasMoveTarget = true;
                } else {
                    hasMoveTarget = false;
                    menuCursor = 0;
                }

                // Also sets hasTarget and skillType as side effects, which the menus rely on.
                findTargetInRange();
                if (hasTarget) menuCursor = 0;

                return;
            } else if (Unit.actionState == ACT_CHOOSE_MOVE) {
                if (keyAction == KEY_RIGHT_SOFT || keyAction == Canvas.KEY_POUND) {
                    Unit.actionState = ACT_UNIT_MENU;
                    Unit.selectPosition(Unit.currentUnit.mapX, Unit.currentUnit.mapY);
                    return;
                }
            } else if (Unit.actionState == ACT_MOVING) {
                if (canSelectedMove()) {
                    screen = SCREEN_AFTER_MOVE_MENU;
                    refreshView();
                    menuCursor = 0;
                    targetIndex = 1;

                    findTargetInRange();
                    if (!hasTarget) menuCursor = 1;
                }
                return;
            } else if (Unit.actionState == ACT_CHOOSE_ATTACK) {
                switch (keyAction) {
                    case KEY_LEFT_SOFT:
                        inGame = true;
                        returnToMenu();
                        break;
                    case KEY_RIGHT_SOFT:
                    case Canvas.KEY_POUND:
                        // A unit that has already moved has 1 action point left (spendActionPoints
                        // never leaves 0), so cancelling goes back to the after-move menu instead
                        // of the full unit menu.
                        if (Unit.currentUnit.actionPoints <= 1) {
                            Unit.actionState = ACT_MOVING;
                            screen = SCREEN_AFTER_MOVE_MENU;
                            refreshView();
                            break;
                        }
                        Unit.actionState = ACT_UNIT_MENU;
                        break;
                    // All four direction keys go to the next target in findTargetInRange's scan
                    // order; past the last target it wraps to the first.
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8: {
                        targetIndex++;
                        Unit u = findTargetInRange();
                        if (u != null)
                            Unit.selectUnit(u);
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        Unit su = Unit.currentUnit;
                        su.target = Unit.selectedUnit;
                        // Uses the basic-attack skillType set by findTargetInRange, aimed at the
                        // cursor's tile.
                        if (tryAction(su, Unit.cursorUnit.mapX, Unit.cursorUnit.mapY, skillType)) {
                            Unit.actionState = ACT_NONE;
                            refreshView();
                            actionDone = true;

                            // Any successful action uses up all of the unit's action points.
                            su.actionPoints = 0;
                            faceTarget(su);
                            expUnitId = su.id;
                            // Ids 1…playerExp.length index playerExp[id − 1]; a unit outside that
                            // range or already at rank 2 earns nothing, and expUnitId is cleared
                            // so the rank-up check below is skipped.
                            if (expUnitId <= Unit.playerExp.length && su.rank < 2)
                                Unit.playerExp[expUnitId - 1]++;
                            else
                                expUnitId = 0;

                            // Size of Unit.randomRoll's range: 5 by default, 4 for monks of rank 1
                            // or 2, 7 for rank-2 knights.
                            int rndM = 5;
                            if (su.rank == 0) {
                                rndM = 5;
                            } else if (su.rank == 1) {
                                if (su.unitClass == CLASS_KNIGHT) {
                                    rndM = 5;
                                } else if (su.unitClass == CLASS_ARCHER) {
                                    rndM = 5;
                                } else if (su.unitClass == CLASS_MONK) {
                                    rndM = 4;
                                }
                            } else if (su.rank == 2) {
                                if (su.unitClass == CLASS_KNIGHT) {
                                    rndM = 7;
                                } else if (su.unitClass == CLASS_ARCHER) {
                                    rndM = 5;
                                } else if (su.unitClass == CLASS_MONK) {
                                    rndM = 4;
                                }
                            }
                            // CLDC's Random.nextInt() takes no bound, so the sign bit is masked
                            // off before the modulo to keep the roll in 0…rndM − 1; for example −7
                            // & 0x7fffffff = 2147483641, and 2147483641 % 5 = 1.
                            Unit.randomRoll = (byte) ((random.nextInt() & 0x7fffffff) % rndM);
                        }
                        // Runs whether or not the attack succeeded, so a failed attempt also
                        // leaves attack mode.
                        Unit.actionState = ACT_NONE;
                        refreshView();
                        return;
                    }
                    default:
                        break;
                }
                keyAction = 0;
                return;
            } else if (Unit.actionState == ACT_SKILL_MENU) {
                refreshView();
                screen = SCREEN_SKILL_MENU;
                // The hint starts two lines below its box so drawScrollingText scrolls it in from
                // the bottom.
                textScroll = -(fontHeight << 1);
                Unit su = Unit.currentUnit;
                if (su.unitClass == CLASS_KNIGHT) {
                    if (su.rank == 0) {
                        currentMenuItems = new String[1];
                        currentMenuItems[0] = Unit.abilityNames[0];
                        currentMenuHints = new String[1];
                        currentMenuHints[0] = Unit.abilityDescriptions[0];
                    } else if (su.rank == 1) {
                        currentMenuItems = new String[2];
                        currentMenuItems[0] = Unit.abilityNames[0];
                        currentMenuItems[1] = Unit.abilityNames[1];
                        currentMenuHints = new String[2];
                        currentMenuHints[0] = Unit.abilityDescriptions[0];
                        currentMenuHints[1] = Unit.abilityDescriptions[1];
                    } else {
                        currentMenuItems = new String[3];
                        currentMenuItems[0] = Unit.abilityNames[0];
                        currentMenuItems[1] = Unit.abilityNames[1];
                        currentMenuItems[2] = Unit.abilityNames[2];

                        currentMenuHints = new String[3];
                        currentMenuHints[0] = Unit.abilityDescriptions[0];
                        currentMenuHints[1] = Unit.abilityDescriptions[1];
                        currentMenuHints[2] = Unit.abilityDescriptions[2];
                    }
                } else if (su.unitClass == CLASS_ARCHER) {
                    if (su.rank == 0) {
                        currentMenuItems = new String[1];
                        currentMenuItems[0] = Unit.abilityNames[3];
                        currentMenuHints = new String[1];
                        currentMenuHints[0] = Unit.abilityDescriptions[3];
                    } else if (su.rank == 1) {
                        currentMenuItems = new String[2];
                        currentMenuItems[0] = Unit.abilityNames[3];
                        currentMenuItems[1] = Unit.abilityNames[4];
                        currentMenuHints = new String[2];
                        currentMenuHints[0] = Unit.abilityDescriptions[3];
                        currentMenuHints[1] = Unit.abilityDescriptions[4];

                    } else {
                        currentMenuItems = new String[3];
                        currentMenuItems[0] = Unit.abilityNames[3];
                        currentMenuItems[1] = Unit.abilityNames[4];
                        currentMenuItems[2] = Unit.abilityNames[5];

                        currentMenuHints = new String[3];
                        currentMenuHints[0] = Unit.abilityDescriptions[3];
                        currentMenuHints[1] = Unit.abilityDescriptions[4];
                        currentMenuHints[2] = Unit.abilityDescriptions[5];

                    }

                } else if (su.unitClass == CLASS_MONK) {
                    if (su.rank == 0) {
                        currentMenuItems = new String[1];
                        currentMenuItems[0] = Unit.abilityNames[6];
                        currentMenuHints = new String[1];
                        currentMenuHints[0] = Unit.abilityDescriptions[6];
                    } else if (su.rank == 1) {
                        currentMenuItems = new String[2];
                        currentMenuItems[0] = Unit.abilityNames[6];
                        currentMenuItems[1] = Unit.abilityNames[7];

                        currentMenuHints = new String[2];
                        currentMenuHints[0] = Unit.abilityDescriptions[6];
                        currentMenuHints[1] = Unit.abilityDescriptions[7];

                    } else {
                        currentMenuItems = new String[4];
                        currentMenuItems[0] = Unit.abilityNames[6];
                        currentMenuItems[1] = Unit.abilityNames[7];
                        currentMenuItems[2] = Unit.abilityNames[8];
                        currentMenuItems[3] = Unit.abilityNames[9];

                        currentMenuHints = new String[4];
                        currentMenuHints[0] = Unit.abilityDescriptions[6];
                        currentMenuHints[1] = Unit.abilityDescriptions[7];
                        currentMenuHints[2] = Unit.abilityDescriptions[8];
                        currentMenuHints[3] = Unit.abilityDescriptions[9];

                    }
                }

                menuCursor = 0;
                return;
            } else if (Unit.actionState == ACT_CHOOSE_SKILL_TARGET) {
                refreshView();
                if (keyAction == KEY_RIGHT_SOFT || keyAction == Canvas.KEY_POUND) {
                    screen = SCREEN_SKILL_MENU;
                    textScroll = -(fontHeight << 1);
                    menuCursor = 0;
                    Unit.selectPosition(Unit.currentUnit.mapX, Unit.currentUnit.mapY);
                    return;
                }
            }
        }

        // Runs every frame once no blocking action is due, so a unit whose hp reached 0 during an
        // action is replaced by its effect here.
        removeDeadUnits();
        // Promotes the unit that just acted: experience at RANK_SILVER_LEVEL gives rank 1 and
        // RANK_GOLD_LEVEL gives rank 2, with stats recomputed, health and skill points refilled
        // and a TYPE_CHANGE_JOB action queued. Because of the else-if, a rank-0 unit already past
        // both thresholds only reaches rank 1 now and rank 2 after its next rewarded action.
        if (expUnitId != 0) {
            Unit su = Unit.currentUnit;
            if (Unit.playerExp[expUnitId - 1] >= Unit.RANK_SILVER_LEVEL && su.rank < 1) {
                su.rank = 1;
                Unit.applyClassStats(su);
                su.mp = su.maxMp;
                su.hp = su.maxHp;
                GameAction mag = new GameAction(GameAction.TYPE_CHANGE_JOB, 0, 0);
                mag.unit = su;
                GameAction.pending.addElement(mag);
            } else if (Unit.playerExp[expUnitId - 1] >= Unit.RANK_GOLD_LEVEL && su.rank < 2) {
                su.rank = 2;
                Unit.applyClassStats(su);
                su.mp = su.maxMp;
                su.hp = su.maxHp;
                GameAction mag = new GameAction(GameAction.TYPE_CHANGE_JOB, 0, 0);
                mag.unit = su;
                GameAction.pending.addElement(mag);
            }
            // The check runs once per action; the frame ends so the queued rank-up action can play
            // first.
            expUnitId = 0;
            return;
        }

        // Victory is only tested while no player action is in progress, so a battle cannot end
        // halfway through a menu.
        if (Unit.actionState == ACT_NONE && checkVictory())
            return;

        // Non-player sides are handled entirely by the AI; player keys below are ignored during
        // their turn.
        if (turnSide != SIDE_PLAYER) {
            executeSelectedUnit();
            return;
        }
        // Set by a successful player action last frame; control passes to the next ready unit.
        if (actionDone) {
            advanceTurn(0);
            actionDone = false;
            return;
        }
        // Keeps Unit.currentUnit in step with the cursor, so the info panel and key 5 refer to the
        // unit under it.
        if (Unit.actionState == ACT_NONE && cursorDirty) {
            selectUnitAtCursor();
            cursorDirty = false;
        }

        // Direction keys use the queued press, or the held key once its repeat deadline has
        // passed; the deadline is not moved again, so a held key then repeats every frame.
        int k = keyCode;
        int idx = keyAction;
        // a held key repeats once its delay has passed
        if (k != 0 && System.currentTimeMillis() > keyDeadline)
            idx = k;

        GameAction act;
        switch (idx) {
            case Canvas.KEY_NUM2:
                // Each cursor move queues a TYPE_CURSOR_WALK action on the cursor entry, and only
                // if the destination tile is on the map.
                if (inBounds(Unit.cursorUnit.mapX, Unit.cursorUnit.mapY - 1)) {
                    act = new GameAction(GameAction.TYPE_CURSOR_WALK, 0, Unit.cursorUnit, DIR_NORTH, 1, 2);
                    GameAction.pending.addElement(act);
                    cursorDirty = true;
                }
                break;
            case Canvas.KEY_NUM4:
                if (inBounds(Unit.cursorUnit.mapX - 1, Unit.cursorUnit.mapY)) {
                    act = new GameAction(GameAction.TYPE_CURSOR_WALK, 0, Unit.cursorUnit, DIR_WEST, 1, 2);
                    GameAction.pending.addElement(act);
                    cursorDirty = true;
                }
                break;
            case Canvas.KEY_NUM6:
                if (inBounds(Unit.cursorUnit.mapX + 1, Unit.cursorUnit.mapY)) {
                    act = new GameAction(GameAction.TYPE_CURSOR_WALK, 0, Unit.cursorUnit, DIR_EAST, 1, 2);
                    GameAction.pending.addElement(act);
                    cursorDirty = true;
                }
                break;
            case Canvas.KEY_NUM8:
                if (inBounds(Unit.cursorUnit.mapX, Unit.cursorUnit.mapY + 1)) {
                    act = new GameAction(GameAction.TYPE_CURSOR_WALK, 0, Unit.cursorUnit, DIR_SOUTH, 1, 2);
                    GameAction.pending.addElement(act);
                    cursorDirty = true;
                }
                break;
            default:
                break;
        }
        // Action keys use only the queued press; held keys never repeat them.
        switch (keyAction) {

            case KEY_LEFT_SOFT:
                if (Unit.actionState != ACT_NONE) return;
                inGame = true;
                returnToMenu();
                break;
            // # skips to the next ready unit of the player's side; when none is left, advanceTurn
            // passes the turn.
            case Canvas.KEY_POUND:
                if (Unit.actionState != ACT_NONE) return;
                advanceTurn(0);
                break;
            case Canvas.KEY_NUM5: {
                // Destination confirm: Unit.moveTable holds the remaining move budget at each
                // reachable tile and −1 elsewhere, so a negative value means the tile is out of
                // range.
                if (Unit.actionState == ACT_CHOOSE_MOVE) {

                    if (Unit.moveTable[Unit.cursorUnit.mapX][Unit.cursorUnit.mapY] < 0) {
                        moveRangeDirty = true;
                        addMessage("无法移动到该处");
                        return;
                    }
                    Unit.actionState = ACT_MOVING;
                    // The start tile is remembered so the after-move menu can undo the move.
                    originX = Unit.currentUnit.mapX;
                    originY = Unit.currentUnit.mapY;
                    Unit.currentUnit.target = Unit.cursorUnit;
                    // planPath rewrites moveTable to hold only the path, which canSelectedMove
                    // then follows step by step.
                    planPath(Unit.currentUnit, Unit.currentUnit.target.mapX, Unit.currentUnit.target.mapY);

                    return;
                }
                Unit su = Unit.currentUnit;
                if (su == null) return;

                // Selecting a unit of another side shows a message and passes control on with a
                // 10-frame focus delay.
                if (su.side != SIDE_PLAYER) {
                    addMessage("非玩家操作人物");
                    advanceTurn(10);
                    return;
                }
                if (su.actionPoints < 1) {
                    addMessage(Unit.getUnitName(su.id) + "行动完毕");
                    advanceTurn(10);
                    Unit.actionState = ACT_NONE;
                    return;
                }

                // Pressing 5 on a ready player unit opens its menu through the ACT_UNIT_MENU
                // branch on the next frame.
                if (Unit.actionState == ACT_NONE) {
                    Unit.actionState = ACT_UNIT_MENU;
                    return;
                }
                // From here on only skill targeting is handled; other states ignore 5.
                if (Unit.actionState != ACT_CHOOSE_SKILL_TARGET)
                    break;
                // Skills go through the same success path as attacks but draw no random roll.
                if (tryAction(su, Unit.cursorUnit.mapX, Unit.cursorUnit.mapY, skillType)) {
                    Unit.actionState = ACT_NONE;
                    refreshView();
                    actionDone = true;

                    su.actionPoints = 0;
                    faceTarget(su);
                    expUnitId = su.id;
                    if (expUnitId <= Unit.playerExp.length && su.rank < 2)
                        Unit.playerExp[expUnitId - 1]++;
                    else
                        expUnitId = 0;
                    break;
                }
                addMessage("无法对此目标施加该技能");
                break;
            }
            default:
                break;
        }

        keyAction = 0;
    }

    /**
     * Ends the battle: a loss if no player combatant with id 1 is in the list, otherwise a chapter
     * win if no enemy with hp above 0 remains. The loss check comes first, so it takes priority.
     */
    private boolean checkVictory() {
        boolean enemiesGone = true;
        boolean leaderLost = true;
        Enumeration e = Unit.units.elements();

        while (e.hasMoreElements()) {
            Unit u = (Unit) e.nextElement();
            if (u.kind != 0) continue;

            // Only presence is tested here; a leader at 0 hp has already been removed by
            // removeDeadUnits earlier in the frame.
            if (u.side == SIDE_PLAYER && u.id == 1) {
                leaderLost = false;
            }
            if (u.side == SIDE_ENEMY && u.hp > 0) {
                enemiesGone = false;
            }

            // Stops scanning once both results are settled.
            if (!enemiesGone && !leaderLost) break;
        }

        if (leaderLost) {
            System.out.println("run game");
            clearGameState();
            setEndResult((byte) 4);
            screen = SCREEN_END_GAME;
            return true;
        }
        if (enemiesGone) {
            clearGameState();
            nextChapter();
            return true;
        }
        return false;
    }

    /**
     * Replaces every combatant with hp ≤ 0 by a new entry made with Unit((byte) 3) on the same
     * tile, queues a TYPE_WALK_END action for it with delay 4, and credits the acting unit with
     * one experience point per kill. It also records whether any combatant scanned lies under the
     * cursor.
     */
    private static void removeDeadUnits() {
        cursorOnUnit = false;

        // The scan runs backwards so removing index i cannot shift the entries still to be
        // visited; entries appended at the end lie above i and are not revisited.
        for (int i = Unit.units.size() - 1; i >= 0; i--) {
            Unit dead = (Unit) Unit.units.elementAt(i);
            if (dead.kind != 0) continue;

            if (dead.hp <= 0) {
                Unit u = new Unit((byte) 3);
                // spriteIndex 2 draws effectImages[2], loaded from dead.png.
                u.spriteIndex = 2;
                u.mapX = dead.mapX;
                u.mapY = dead.mapY;
                u.pixelX = dead.mapX << 4;
                u.pixelY = dead.mapY << 4;
                Unit.units.addElement(u);

                GameAction highlight = new GameAction(GameAction.TYPE_WALK_END, 4, u, (byte) 0, 0, 1);
                GameAction.pending.addElement(highlight);
                Unit.units.removeElement(dead);
                // Kills are credited before updateGame's rank-up check, because that check runs
                // right after this method and clears expUnitId.
                if (expUnitId != 0) {
                    Unit.playerExp[expUnitId - 1]++;

                    for (int ii = 0; ii < Unit.playerExp.length; ii++) {
                        System.out.print(" " + Unit.playerExp[ii]);
                    }
                }
            }

            // Uses the removed unit's tile as well, so the cursor also counts as being on a unit
            // where one just fell.
            if (!cursorOnUnit && dead.mapX == Unit.cursorUnit.mapX && dead.mapY == Unit.cursorUnit.mapY)
                cursorOnUnit = true;
        }
    }

    private static boolean inBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= map[0].length ||
                y >= map.length)
            return false;

        return true;
    }

    /**
     * Plans a move for su toward (tx, ty). It floods the reachable area with the remaining budget
     * per tile, then rewrites Unit.moveTable so that only the path keeps values, rising from the
     * destination's value to the start's. The player's unit gets no path for an unreachable tile;
     * an AI unit retargets to the reachable tile nearest to it.
     */
    private static void planPath(Unit su, int tx, int ty) {

        // Each step costs 2 action points in spendActionPoints, so the budget is half the points:
        // 8 points → 4 steps.
        int maxMovePoint = su.actionPoints >> 1;

        // The table is sized [width][height], opposite to map's [row][column].
        if (Unit.moveTable == null) Unit.moveTable = new byte[map[0].length][map.length];

        for (int x = 0; x < map[0].length; x++)
            for (int y = 0; y < map.length; y++)
                Unit.moveTable[x][y] = -1;

        floodDistance(su, su.mapX, su.mapY, maxMovePoint, su.facing);

        byte md = Unit.moveTable[tx][ty];

        // For the player an unreachable tile leaves the full flood in place and no path;
        // updateGame has already refused such tiles.
        if (turnSide == SIDE_PLAYER && md == -1)
            return;

        if (md == -1) {
            // unreachable target: head for the reachable tile closest to it
            int bestX = 0;
            int bestY = 0;
            // Distance is Manhattan; on a tie the first tile in scan order wins. The chosen tile's
            // remaining budget becomes md.
            int v = 99;

            for (int c = 0; c < Unit.moveTable[0].length; c++) {
                for (int r = 0; r < Unit.moveTable.length; r++) {
                    if (Unit.moveTable[c][r] > -1) {
                        int dx = Math.abs(c - tx);
                        int dy = Math.abs(r - ty);
                        if (dx + dy < v) {
                            v = dx + dy;
                            bestX = c;
                            bestY = r;
                        }
                    }
                }
            }

            tx = bestX;
            ty = bestY;
            md = Unit.moveTable[bestX][bestY];
        }

        // Walks back from the destination, each time finding a neighbour whose value is exactly
        // one higher (one step closer to the start). Example: start (2,2) with 6 points gives
        // budget 3, flood values 3, 2, 1 along (2,2), (3,2), (4,2); for target (4,2), md = 1 and
        // the walk finds (3,2) with 2, then (2,2) with 3.
        int[][] pts = new int[maxMovePoint - md][2];
        int px = tx;
        int py = ty;
        for (int i = 0; i <= maxMovePoint - md; i++) {
            int fromX = px;
            int fromY = py;
            px = fromX - 1;
            py = fromY;
            // Leaving west is refused when the current tile is 10 or the neighbour is 11, matching
            // the closed edges that isPassable enforces.
            if (inBounds(px, py) && Unit.moveTable[px][py] == md + i + 1 && map[fromY][fromX] != 10 && map[py][px] != 11) {
                pts[i][0] = px;
                pts[i][1] = py;
            } else {
                px = fromX + 1;
                py = fromY;
                if (inBounds(px, py) && Unit.moveTable[px][py] == md + i + 1 && map[fromY][fromX] != 11 && map[py][px] != 10) {
                    pts[i][0] = px;
                    pts[i][1] = py;
                } else {
                    px = fromX;
                    py = fromY - 1;
                    // Vertical steps have no edge-tile rule, as in isPassable.
                    if (inBounds(px, py) && Unit.moveTable[px][py] == md + i + 1) {
                        pts[i][0] = px;
                        pts[i][1] = py;
                    } else {
                        px = fromX;
                        py = fromY + 1;
                        if (inBounds(px, py) && Unit.moveTable[px][py] == md + i + 1) {
                            pts[i][0] = px;
                            pts[i][1] = py;
                        }
                    }
                }
            }
        }

        // The flood is wiped so that only the path tiles and the destination remain non-negative.
        for (int x = 0; x < map[0].length; x++)
            for (int y = 0; y < map.length; y++)
                Unit.moveTable[x][y] = -1;

        for (int i = 0; i < pts.length; i++)
            Unit.moveTable[pts[i][0]][pts[i][1]] = (byte) (md + i + 1);

        // The destination keeps the lowest value, so moveTowardTarget walks downhill from the
        // start to it.
        Unit.moveTable[tx][ty] = md;
    }

    /**
     * One AI step for the current unit, run every frame during a non-player turn: end the turn
     * without points, rest without a target, plan a path if none exists (and stop for this frame),
     * otherwise walk or act through moveTowardTarget. A TYPE_SELECT_UNIT action for the unit is
     * queued on every call.
     */
    private void executeSelectedUnit() {
        Unit su = Unit.currentUnit;
        GameAction act = new GameAction(GameAction.TYPE_SELECT_UNIT, 0, 0);
        act.target = Unit.currentUnit;
        GameAction.pending.addElement(act);

        if (su.actionPoints < 1) {
            endUnitTurn(su);
            return;
        }

        if (su.target == null) {
            restAndEnd(su);
            return;
        }

        // A null table means no path yet; planning takes this whole frame and movement starts on
        // the next.
        if (Unit.moveTable == null) {
            planPath(su, su.target.mapX, su.target.mapY);
            return;
        }

        if (moveTowardTarget(su)) {
            return;
        }

        // Turns the unit toward its target; this is reached when moveTowardTarget found no step
        // and no action.
        if (faceTarget(su)) return;
    }

    /**
     * Plans a fresh path for an AI unit about to act, toward the target findReadyUnit chose;
     * player units plan their own moves.
     */
    private static void replanPath(Unit su) {
        if (turnSide == SIDE_PLAYER) return;

        Unit.moveTable = null;
        planPath(su, su.target.mapX, su.target.mapY);
    }

    /**
     * Turns su toward its target, preferring the vertical axis: from (3,5) toward (6,2) the unit
     * faces north even though the horizontal gap is larger. Always returns false.
     */
    private boolean faceTarget(Unit su) {
        byte sx = su.mapX;
        byte sy = su.mapY;
        byte tx = su.target.mapX;
        byte ty = su.target.mapY;

        if (sy > ty) {
            su.facing = DIR_NORTH;
        } else if (sy < ty) {
            su.facing = DIR_SOUTH;
        } else if (sx > tx) {
            su.facing = DIR_WEST;
        } else if (sx < tx) {
            su.facing = DIR_EAST;
        }
        return false;
    }

    /**
     * AI rest: +4 skill points capped at the maximum, with a message only when points were
     * actually gained, then the unit's turn ends.
     */
    private void restAndEnd(Unit su) {
        if (su.mp < su.maxMp) {
            if ((su.mp + 4) > su.maxMp)
                su.mp = su.maxMp;
            else
                su.mp += 4;
            addMessage(Unit.getUnitName(su.id) + " 技+4");
        }
        endUnitTurn(su);
    }

    /**
     * Chooses an AI unit's goal. A monk with at least 5 skill points first looks for the nearest
     * friendly combatant within 5 tiles with hp below 20, which may be the monk itself; otherwise
     * any unit takes the nearest living hostile within 10 tiles. Ties go to the earlier entry;
     * null means nothing qualifies.
     */
    private static Unit findNearestTarget(Unit su) {
        Unit nearest = null;
        int v = 9999;

        if (su.unitClass == CLASS_MONK && su.mp >= 5) {
            Enumeration e = Unit.units.elements();
            while (e.hasMoreElements()) {
                Unit tu = (Unit) e.nextElement();
                if (tu.kind != 0) continue;

                if (isAllied(tu, su)) {
                    int d = manhattan(su.mapX, su.mapY, tu.mapX, tu.mapY);
                    if (tu.hp < 20 && d <= 5 && d < v) {
                        v = d;
                        nearest = tu;
                    }
                }
            }
        }
        if (nearest != null) return nearest;

        // The search distance is reset so hostiles are measured on their own.
        v = 9999;
        Enumeration e = Unit.units.elements();

        while (e.hasMoreElements()) {
            Unit tu = (Unit) e.nextElement();
            if (tu.kind != 0) continue;

            if (isHostile(tu, su)) {
                int d = manhattan(su.mapX, su.mapY, tu.mapX, tu.mapY);
                if (tu.hp > 0 && d <= 10 && d < v) {
                    v = d;
                    nearest = tu;
                }
            }
        }
        return nearest;
    }

    /**
     * Checks whether skill sk can hit around (tx, ty) and, if so, queues one GameAction of type sk
     * for Unit.currentUnit with its target set, returning true. The action is attached to
     * Unit.currentUnit rather than su, so su must be the current unit. Nothing is queued on false.
     */
    private static boolean tryAction(Unit su, int tx, int ty, byte sk) {
        int x = 0, y = 0, t = 0;
        Unit u = null;

        // The blast covers the 3×3 square around the aim tile; the first valid target in column
        // order becomes the target, and the square's top-left corner is passed as areaX/areaY.
        if (sk == SKILL_AREA_BLAST) {

            for (x = -1; x < 2; x++)
                for (y = -1; y < 2; y++) {
                    u = findTargetAt(su, tx + x, ty + y, sk);
                    if (u != null) {
                        GameAction arrow = new GameAction(sk, 0, 0);
                        arrow.unit = Unit.currentUnit;
                        arrow.areaX = tx - 1;
                        arrow.areaY = ty - 1;
                        arrow.unit.target = u;
                        GameAction.pending.addElement(arrow);
                        return true;
                    }
                }
            return false;
        } else if (sk == SKILL_MASS_HEAL) {
            for (x = -1; x < 2; x++) {
                for (y = -1; y < 2; y++) {
                    if ((x == -1 && y == -1) || (x == -1 && y == 1) || (x == 1 && y == 1) || (x == 1 && y == -1))
                        continue;
                    u = findTargetAt(su, tx + x, ty + y, sk);
                    if (u != null) {
                        GameAction arrow = new GameAction(sk, 0, 0);
                        arrow.unit = Unit.currentUnit;
                        arrow.areaX = tx - 1;
                        arrow.areaY = ty - 1;
                        arrow.unit.target = u;
                        GameAction.pending.addElement(arrow);

                        return true;
                    }
                }
            }
            return false;

        } else if (sk == SKILL_VOLLEY) {
            // Volley needs the aim on the unit's own row or column and not on its own tile.
            x = su.mapX - tx;
            y = su.mapY - ty;
            if (x != 0 && y != 0) return false;
            if (x == 0 && y == 0) return false;

            if (x < 0) t = -x;
            if (y < 0) t = -y;

            // The aim moves to the tile next to the archer on the target's side, provided the
            // target is within 3 tiles: from (5,5) aiming at (3,5) the line starts at (4,5).
            if (su.mapX > tx && su.mapX - 3 <= tx && su.mapY == ty)
                tx = su.mapX - 1;
            else if (su.mapX < tx && su.mapX + 3 >= tx && su.mapY == ty)
                tx = su.mapX + 1;
            else if (su.mapY > ty && su.mapY - 3 <= ty && su.mapX == tx)
                ty = su.mapY - 1;
            else if (su.mapY < ty && su.mapY + 3 >= ty && su.mapX == tx)
                ty = su.mapY + 1;
            else
                return false;

            // Moves the selection to the first tile of the line.
            Unit.selectPosition((byte) tx, (byte) ty);

            int fac = 0;
            if (tx < su.mapX)
                fac = DIR_WEST;
            else if (tx > su.mapX)
                fac = DIR_EAST;
            else if (ty < su.mapY)
                fac = DIR_NORTH;
            else
                fac = DIR_SOUTH;
            su.facing = (byte) fac;

            int offx = 0, offy = 0;
            // Checks up to three tiles outward along the facing; from (5,5) facing west these are
            // (4,5), (3,5) and (2,5), and the first valid target ends the search.
            for (x = 0; x < 3; x++) {
                u = findTargetAt(su, tx + offx, ty + offy, sk);
                switch (fac) {
                    case DIR_NORTH:
                        offx = 0;
                        offy--;
                        break;
                    case DIR_EAST:
                        offx++;
                        offy = 0;
                        break;
                    case DIR_SOUTH:
                        offx = 0;
                        offy++;
                        break;
                    case DIR_WEST:
                        offx--;
                        offy = 0;
                        break;
                    default:
                        break;
                }
                if (u != null) {
                    GameAction arrow = new GameAction(sk, 0, 0);
                    arrow.unit = Unit.currentUnit;
                    arrow.unit.target = u;
                    GameAction.pending.addElement(arrow);

                    return true;
                }
            }
            return false;
        }

        // Single-target skills only check the aim tile itself.
        u = findTargetAt(su, tx, ty, sk);
        if (u == null) return false;
        System.out.println("hahah" + sk);
        GameAction arrow = new GameAction(sk, 0, 0);
        arrow.unit = Unit.currentUnit;
        arrow.unit.target = u;
        GameAction.pending.addElement(arrow);

        return true;
    }

    /**
     * True only across camps: an enemy against a player or ally unit, either way round. Sides of 3
     * or more are never hostile.
     */
    private static boolean isHostile(Unit src, Unit t) {
        if (src.side >= 3 || t.side >= 3) return false;

        if (src.side != SIDE_ENEMY && t.side == SIDE_ENEMY) return true;

        return src.side == SIDE_ENEMY && t.side != SIDE_ENEMY;
    }

    /**
     * True within a camp, including a unit with itself: enemy with enemy, or player/ally with
     * player/ally. Sides of 3 or more are never allied, so offensive checks do not reject them.
     */
    private static boolean isAllied(Unit src, Unit t) {
        if (src.side >= 3 || t.side >= 3) return false;

        if (src.side == SIDE_ENEMY && t.side == SIDE_ENEMY) return true;

        return src.side != SIDE_ENEMY && t.side != SIDE_ENEMY;
    }

    /**
     * Returns the unit on (tx, ty) if skill sk can reach it from su, else null. Ranges use the
     * absolute gaps x and y: "x + y ≤ n" is a diamond and "x ≤ n and y ≤ n" a square. Offensive
     * skills reject friends and su's own tile; support skills reject only hostiles, so su may
     * target itself.
     */
    private static Unit findTargetAt(Unit su, int tx, int ty, byte sk) {
        Unit t = Unit.findUnitAt(tx, ty);
        if (t == null) return null;

        int x = su.mapX - t.mapX;
        int y = su.mapY - t.mapY;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        switch (sk) {
            // Basic melee reaches the four adjacent tiles; knights above rank 0 also reach
            // diagonals. A rank-1 knight at (4,4) can hit (5,5) (x = 1, y = 1), a rank-0 knight
            // cannot (x + y = 2).
            case SKILL_MELEE:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (su.rank == 0) {
                    if (x + y > 1)
                        return null;
                } else if (su.unitClass == CLASS_KNIGHT) {
                    if (x > 1 || y > 1)
                        return null;
                } else if (x + y > 1) {
                    return null;
                }
                return t;
            // Basic ranged attack: a diamond of radius 2 below rank 2, the full 5×5 square at rank
            // 2.
            case SKILL_RANGED:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (su.rank < 2) {
                    if (x + y > 2)
                        return null;
                } else if (x > 2 || y > 2) {
                    return null;
                }
                return t;
            // Self or friends in the surrounding 3×3 square.
            case SKILL_ATTACK_BOOST:
                if (isHostile(su, t)) return null;
                if (x <= 1 && y <= 1)
                    return t;
                return null;
            // Adjacent tiles only, no diagonals.
            case SKILL_DOUBLE_STRIKE:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (x + y > 1)
                    return null;
                return t;
            // Any hostile within the 5×5 square.
            case SKILL_LONG_STRIKE:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (x <= 2 && y <= 2)
                    return t;
                return null;
            // Self or friends in the surrounding 3×3 square.
            case SKILL_MOVE_BOOST:
                if (isHostile(su, t)) return null;
                if (x <= 1 && y <= 1)
                    return t;
                return null;
            // Any hostile within the 5×5 square.
            case SKILL_LONG_SHOT:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (x <= 2 && y <= 2)
                    return t;
                return null;
            // Hostiles on the same row or column, at most 3 tiles away.
            case SKILL_VOLLEY:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (x != 0 && y != 0)
                    return null;
                if (x <= 3 && y <= 3)
                    return t;
                return null;
            // Self or friends in the surrounding 3×3 square.
            case SKILL_HEAL:
                if (isHostile(su, t)) return null;
                if (x <= 1 && y <= 1)
                    return t;
                return null;
            // Checked per tile of the blast area, each tile accepted if within the 5×5 square
            // around su.
            case SKILL_AREA_BLAST:
                if (isAllied(su, t)) return null;
                if (su.mapX == t.mapX && su.mapY == t.mapY)
                    return null;
                if (x <= 2 && y <= 2)
                    return t;
                return null;
            // Self or friends within the 5×5 square.
            case SKILL_HASTE:
                if (isHostile(su, t)) return null;
                if (x <= 2 && y <= 2)
                    return t;
                return null;
            // Self or friends within a diamond of radius 2.
            case SKILL_MASS_HEAL:
                if (isHostile(su, t)) return null;
                if (x + y > 2)
                    return null;
                return t;
            default:
                return null;
        }
    }

    /**
     * Decides an AI unit's action once it stands on its path. While a lower-valued path tile lies
     * next to it, it is still walking (AI_MOVE). Otherwise each class tries its skills in a fixed
     * priority, always falling back to its basic attack; the skill-point thresholds here match
     * isActionAvailable's costs, except that area blast is tried from 5 points.
     */
    private static int unitTurnAction(Unit su) {
        boolean worked = false;

        // still standing on the path: keep walking
        if ((inBounds(su.mapX - 1, su.mapY) && Unit.moveTable[su.mapX - 1][su.mapY] != -1 &&
                Unit.moveTable[su.mapX - 1][su.mapY] < Unit.moveTable[su.mapX][su.mapY])
                || (inBounds(su.mapX + 1, su.mapY) && Unit.moveTable[su.mapX + 1][su.mapY] != -1 &&
                Unit.moveTable[su.mapX + 1][su.mapY] < Unit.moveTable[su.mapX][su.mapY])
                || (inBounds(su.mapX, su.mapY - 1) && Unit.moveTable[su.mapX][su.mapY - 1] != -1 &&
                Unit.moveTable[su.mapX][su.mapY - 1] < Unit.moveTable[su.mapX][su.mapY])
                || (inBounds(su.mapX, su.mapY + 1) && Unit.moveTable[su.mapX][su.mapY + 1] != -1 &&
                Unit.moveTable[su.mapX][su.mapY + 1] < Unit.moveTable[su.mapX][su.mapY]))
            return AI_MOVE;

        // Every branch leaves the chosen skill in skillType, which drawTargetHighlight also reads.
        switch (su.unitClass) {
            case CLASS_KNIGHT:
                // Knight order: double strike (rank ≥ 1, ≥ 15 points), melee, long strike (rank 2,
                // ≥ 5 points), then attack boost on itself (rank 0, ≥ 10 points, no active boost).
                if (su.rank >= 1 && su.mp >= 15) {
                    skillType = SKILL_DOUBLE_STRIKE;
                    worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                    if (worked) break;
                }
                skillType = SKILL_MELEE;
                worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                if (worked)
                    break;
                if (su.rank == 2 && su.mp >= 5) {
                    skillType = SKILL_LONG_STRIKE;
                    worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                    if (worked)
                        break;
                }
                if (su.rank == 0 && su.mp >= 10 && su.attackBuff <= 0) {
                    skillType = SKILL_ATTACK_BOOST;
                    System.out.println("run here");
                    worked = tryAction(su, su.mapX, su.mapY, skillType);
                }
                break;
            // Archer order: volley when at least 2 hostiles line up (rank 2, ≥ 10 points), long
            // shot (rank ≥ 1, ≥ 5 points), basic ranged attack, then move boost on itself (rank 0,
            // ≥ 5 points, no active boost).
            case CLASS_ARCHER:
                if (su.rank == 2 && su.mp >= 10 && canLineSkill(su)) {
                    skillType = SKILL_VOLLEY;
                    worked = tryAction(su, targetX, targetY, skillType);
                    if (worked)
                        break;
                }
                if (su.rank >= 1 && su.mp >= 5) {
                    skillType = SKILL_LONG_SHOT;
                    worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                    if (worked)
                        break;
                }

                skillType = SKILL_RANGED;
                worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                if (!worked && su.rank == 0 && su.mp >= 5 && su.moveBuff <= 0) {
                    skillType = SKILL_MOVE_BOOST;
                    worked = tryAction(su, su.mapX, su.mapY, skillType);
                    System.out.println(worked);
                }
                break;
            // A monk whose target is friendly (set by findNearestTarget's healing search) tries
            // mass heal, then heal; failing both it retargets to the first hostile in range and
            // attacks it.
            case CLASS_MONK:
                if (isAllied(su, su.target)) {
                    if (su.rank == 2 && su.mp >= 20 && canAreaSkill(su)) {
                        skillType = SKILL_MASS_HEAL;
                        worked = tryAction(su, targetX, targetY, skillType);
                        if (worked)
                            break;
                    }
                    if (su.mp >= 5) {
                        skillType = SKILL_HEAL;
                        worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                        if (worked)
                            break;
                    }

                    // findTargetInRange works from Unit.currentUnit and also resets skillType to
                    // melee for monks.
                    targetIndex = 1;
                    Unit nu = findTargetInRange();
                    if (nu != null) {
                        su.target = nu;
                    }

                    skillType = SKILL_MELEE;
                    worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                    break;
                }
                // Against a hostile, a monk of rank ≥ 1 blasts when at least 2 hostiles fit in one
                // 3×3 square, otherwise attacks in melee.
                if (su.rank >= 1 && su.mp >= 5 && canRingSkillArea(su)) {
                    skillType = SKILL_AREA_BLAST;
                    worked = tryAction(su, targetX, targetY, skillType);
                    if (worked)
                        break;
                }
                skillType = SKILL_MELEE;
                worked = tryAction(su, su.target.mapX, su.target.mapY, skillType);
                break;
            default:
                break;
        }
        // An action uses every remaining point, which ends the unit's turn on the next AI step.
        if (worked) {
            su.actionPoints = 0;
            return AI_ACTED;
        }
        return AI_IDLE;
    }

    /**
     * Tries the nine tiles around and including the unit as centres for mass heal and keeps the
     * one covering the most hurt friends (hp below 30) in its plus shape; the first best wins
     * ties. The centre goes to targetX/targetY and the skill is worth it only for 2 or more.
     */
    private static boolean canAreaSkill(Unit su) {
        int max = 0;
        for (int x = -1; x < 2; x++) {
            for (int y = -1; y < 2; y++) {
                int p = countTargetsAround(su, su.mapX + x, su.mapY + y);
                if (p > max) {
                    max = p;
                    targetX = su.mapX + x;
                    targetY = su.mapY + y;
                }
            }
        }

        return max >= 2;
    }

    /**
     * Counts friends with hp below 30 on the plus shape around (tx, ty), using mass heal's own
     * reach test from su.
     */
    private static int countTargetsAround(Unit su, int tx, int ty) {
        int total = 0;

        for (int x = -1; x < 2; x++)
            for (int y = -1; y < 2; y++) {
                if ((x == -1 && y == -1) || (x == -1 && y == 1) || (x == 1 && y == 1) || (x == 1 && y == -1))
                    continue;
                Unit u = findTargetAt(su, tx + x, ty + y, SKILL_MASS_HEAL);
                if (u != null && u.hp < 30)
                    total++;
            }

        return total;
    }

    /**
     * Same search as canAreaSkill but counting hostiles anywhere in a 3×3 square, for area blast;
     * needs at least 2.
     */
    private static boolean canRingSkillArea(Unit su) {
        int max = 0;
        for (int x = -1; x < 2; x++) {
            for (int y = -1; y < 2; y++) {
                int p = countAdjacentTargets(su, su.mapX + x, su.mapY + y);
                if (p > max) {
                    max = p;
                    targetX = su.mapX + x;
                    targetY = su.mapY + y;
                }
            }
        }

        return max >= 2;
    }

    /**
     * Each tile is tested with area blast's reach rule, so only hostiles within 2 tiles of su
     * count.
     */
    private static int countAdjacentTargets(Unit su, int tx, int ty) {
        int total = 0;

        for (int x = -1; x < 2; x++)
            for (int y = -1; y < 2; y++) {
                if (findTargetAt(su, tx + x, ty + y, SKILL_AREA_BLAST) != null) total++;
            }

        return total;
    }

    /**
     * True when su's target shares its row or column and at least 2 hostiles lie on the line
     * counted by countLineTargets.
     */
    private static boolean canLineSkill(Unit su) {
        int dir = 0;

        // A diagonal target cannot be hit by a volley.
        if (su.mapX != su.target.mapX && su.mapY != su.target.mapY) return false;

        if (su.target.mapX < su.mapX)
            dir = DIR_WEST;
        else if (su.target.mapX > su.mapX)
            dir = DIR_EAST;
        else if (su.target.mapY < su.mapY)
            dir = DIR_NORTH;
        else if (su.target.mapY > su.mapY)
            dir = DIR_SOUTH;
        return countLineTargets(su, dir) >= 2;
    }

    /**
     * Counts hostiles on the unit's own tile and the next two tiles in dir (i = 0, 1, 2), then
     * leaves the tile next to the unit in targetX/targetY, where tryAction starts the volley.
     */
    private static int countLineTargets(Unit su, int dir) {
        int total = 0;
        int x = 0, y = 0;

        if (dir == DIR_NORTH) y = -1;
        else if (dir == DIR_EAST) x = 1;
        else if (dir == DIR_SOUTH) y = 1;
        else if (dir == DIR_WEST) x = -1;
        for (int i = 0; i < 3; i++) {
            if (findTargetAt(su, su.mapX + x * i, su.mapY + y * i, SKILL_AREA_BLAST) != null)
                total++;
        }
        targetX = su.mapX + x;
        targetY = su.mapY + y;
        return total;
    }

    /**
     * Walks the current unit one step along Unit.moveTable. AI units first try to act through
     * unitTurnAction and rest when they cannot act or cannot afford a step. Returns false when
     * there was no step (the path is finished, or the unit acted); the table is then dropped.
     */
    private boolean moveTowardTarget(Unit su) {
        int dir = 99;
        byte px = su.mapX;
        byte py = su.mapY;

        // For the player this check is skipped; moves are only planned from the confirmed tile.
        if (su.side != SIDE_PLAYER) {
            switch (unitTurnAction(su)) {
                case AI_ACTED:
                    return false;
                case AI_MOVE:
                    // A step costs 2 points, so a unit with 0 or 1 left rests instead of walking.
                    if (su.actionPoints < 2) {
                        restAndEnd(su);
                        return true;
                    }
                    break;
                case AI_IDLE:
                    restAndEnd(su);
                    return true;
                default:
                    break;
            }
        }

        // The next step is the neighbour whose value is exactly one lower. The checks run W, E, N,
        // S, so if several match the last one wins.
        if (inBounds(px - 1, py) && Unit.moveTable[px - 1][py] >= 0 &&
                Unit.moveTable[px - 1][py] + 1 == Unit.moveTable[px][py])
            dir = DIR_WEST;
        if (inBounds(px + 1, py) && Unit.moveTable[px + 1][py] >= 0 &&
                Unit.moveTable[px + 1][py] + 1 == Unit.moveTable[px][py])
            dir = DIR_EAST;
        if (inBounds(px, py - 1) && Unit.moveTable[px][py - 1] >= 0 &&
                Unit.moveTable[px][py - 1] + 1 == Unit.moveTable[px][py])
            dir = DIR_NORTH;
        if (inBounds(px, py + 1) && Unit.moveTable[px][py + 1] >= 0 &&
                Unit.moveTable[px][py + 1] + 1 == Unit.moveTable[px][py])
            dir = DIR_SOUTH;

        // Cases 0–3 are the DIR_ values; moveSelected may only turn the unit this frame and step
        // on a later call.
        switch (dir) {
            case 0:
                moveSelected(DIR_NORTH);
                break;
            case 1:
                moveSelected(DIR_EAST);
                break;
            case 2:
                moveSelected(DIR_SOUTH);
                break;
            case 3:
                moveSelected(DIR_WEST);
                break;
            // No step left: the table is dropped so the next plan starts clean.
            case 99:
                Unit.moveTable = null;
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Ends an AI unit's turn: no points, no target, no path, then control passes on with a
     * 10-frame focus delay.
     */
    private void endUnitTurn(Unit su) {
        su.actionPoints = 0;
        su.target = null;
        Unit.moveTable = null;
        advanceTurn(10);
    }

    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Makes the first combatant on the cursor's tile current, or clears the current unit when the
     * tile holds none.
     */
    private void selectUnitAtCursor() {
        Vector all = Unit.units;

        if (all == null) return;

        int max = all.size();
        for (int idx = 0; idx < max; idx++) {
            Unit u = (Unit) all.elementAt(idx);
            if (u.kind == 0 && Unit.cursorUnit.mapX == u.mapX &&
                    Unit.cursorUnit.mapY == u.mapY) {
                Unit.currentUnit = u;
                return;
            }
        }
        Unit.currentUnit = null;
    }

    /**
     * Shows a short text by queueing a TYPE_TALK action whose unit is new Unit((byte) 1) with id
     * 99 carrying the text.
     */
    private static void addMessage(String str) {
        GameAction dialog = new GameAction(GameAction.TYPE_TALK, 0, 20);
        dialog.target = null;
        dialog.unit = new Unit((byte) 1);
        dialog.unit.id = 99;
        dialog.unit.label = str;
        GameAction.pending.addElement(dialog);
    }

    /**
     * Key handling for the unit menu. Disabled entries are skipped in both directions: with no
     * move target, moving up from 3 lands on 2 and steps on to 1; with no target, moving up from 1
     * lands on 0 and wraps to the last entry.
     */
    private void handleUnitMenuKeys() {
        switch (keyAction) {
            // Cancel closes the menu and returns the selection to the unit; the unit keeps its
            // points.
            case KEY_RIGHT_SOFT:
            case Canvas.KEY_POUND:
                if (Unit.actionState == ACT_UNIT_MENU)
                    Unit.actionState = ACT_NONE;

                Unit.selectPosition(Unit.currentUnit.mapX, Unit.currentUnit.mapY);
                enterBattle();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (unitMenuItems.length - 1);
                if (menuCursor == 2 && !hasMoveTarget) {
                    menuCursor--;
                }
                // Moving up onto a disabled attack entry wraps to the bottom so the cursor keeps
                // moving upward.
                if (menuCursor == 0 && !hasTarget)
                    menuCursor = (byte) (unitMenuItems.length - 1);
                break;
            // Disabled entries cannot be activated even if the cursor sits on one.
            case Canvas.KEY_NUM5:
                if (!hasTarget && menuCursor == 0)
                    return;
                if (!hasMoveTarget && menuCursor == 2)
                    return;
                activateUnitMenuItem();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == unitMenuItems.length)
                    menuCursor = 0;
                break;
            default:
                break;
        }
        // Moving down skips disabled entries here, after the switch, so the cursor never rests on
        // them.
        if (menuCursor == 0 && !hasTarget)
            menuCursor++;

        if (menuCursor == 2 && !hasMoveTarget)
            menuCursor++;

        keyAction = 0;
    }

    /**
     * Key handling for the menu shown after a move; cancelling it undoes the move.
     */
    private void handleAfterMoveMenuKeys() {
        switch (keyAction) {
            // Undo: the unit jumps back to its starting tile with full action points and the state
            // ends as ACT_NONE, so pressing 5 on it opens the unit menu again.
            case KEY_RIGHT_SOFT:
            case Canvas.KEY_POUND: {
                Unit su = Unit.currentUnit;
                su.mapX = originX;
                su.mapY = originY;
                su.pixelX = su.mapX << 4;
                su.pixelY = su.mapY << 4;
                su.actionPoints = su.maxActionPoints;
                Unit.selectUnit(su);
                Unit.actionState = ACT_UNIT_MENU;
                enterBattle();
                Unit.actionState = ACT_NONE;
                break;
            }
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (afterMoveMenuItems.length - 1);
                if (menuCursor == 0 && !hasTarget)
                    menuCursor = (byte) (afterMoveMenuItems.length - 1);
                break;
            // Attack is ignored when there is no target; skill and rest always work.
            case Canvas.KEY_NUM5:
                if (!hasTarget && menuCursor == 0)
                    break;

                activateAfterMoveMenuItem();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == afterMoveMenuItems.length)
                    menuCursor = 0;
                break;
            default:
                break;
        }
        if (menuCursor == 0 && !hasTarget)
            menuCursor++;

        keyAction = 0;
    }

    /**
     * Key handling for the skill menu; skills the unit cannot afford are skipped by
     * isActionAvailable.
     */
    private void handleSkillMenuKeys() {
        switch (keyAction) {
            case KEY_RIGHT_SOFT:
            case Canvas.KEY_POUND:
                menuCursor = 0;
                // A unit with 1 point or less has already moved, so cancel goes back to the
                // after-move menu instead of the unit menu.
                if (Unit.currentUnit.actionPoints <= 1) {
                    screen = SCREEN_AFTER_MOVE_MENU;
                    refreshView();
                    break;
                }
                Unit.actionState = ACT_UNIT_MENU;
                enterBattle();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = (byte) (currentMenuItems.length - 1);
                // Keeps stepping up past unaffordable skills for at most one full lap; the early
                // return skips the textScroll reset, and run clears keyAction anyway.
                if (!isActionAvailable(menuCursor)) {
                    for (int i = 0; i < currentMenuItems.length; i++) {
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = (byte) (currentMenuItems.length - 1);
                        if (isActionAvailable(menuCursor)) return;
                    }
                }
                textScroll = -(fontHeight << 1);
                break;
            case Canvas.KEY_NUM5:
                chooseSkill();
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                menuCursor++;
                if (menuCursor == currentMenuItems.length)
                    menuCursor = 0;
                if (!isActionAvailable(menuCursor)) {
                    for (int i = 0; i < currentMenuItems.length; i++) {
                        menuCursor++;
                        if (menuCursor == currentMenuItems.length)
                            menuCursor = 0;
                        if (isActionAvailable(menuCursor)) return;
                    }
                }
                textScroll = -(fontHeight << 1);
                break;
            default:
                break;
        }

        keyAction = 0;
        // Runs after every key, including none, so the cursor is moved off an unaffordable skill
        // as soon as the menu opens.
        if (!isActionAvailable(menuCursor)) {
            for (int i = 0; i < currentMenuItems.length; i++) {
                menuCursor++;
                if (menuCursor == currentMenuItems.length)
                    menuCursor = 0;
                if (isActionAvailable(menuCursor)) return;
            }
        }
    }

    /**
     * Key handling for the main menu. Left soft or 5 closes the victory-condition page if it is
     * shown, otherwise activates the item; right soft or # resumes a running game.
     */
    private void handleMainMenu() {
        switch (keyAction) {
            case KEY_LEFT_SOFT:
            case Canvas.KEY_NUM5:
                // Closes the goal page back to the screen that opened the menu.
                if (Unit.goalShown) {
                    Unit.goalShown = false;
                    saveLocked = false;
                    screen = previousScreen;
                    keyAction = 0;
                    keyCode = 0;
                    menuCursor = 0;
                    break;
                }
                activateMenuItem();
                break;
            case KEY_RIGHT_SOFT:
            case Canvas.KEY_POUND:
                if (inGame) {
                    saveLocked = false;
                    screen = previousScreen;
                }
                Unit.goalShown = false;
                break;
            // Moving up skips entries 0–2 outside a game (from 3: 2 is hidden, −1 wraps to 7) and
            // entry 4 without a save (from 5 to 3).
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                hoverIndex = -1;
                menuCursor--;
                if (!isMenuItemVisible(menuCursor)) {
                    menuCursor -= 3;
                }
                if (menuCursor < 0)
                    menuCursor = (byte) (mainMenuItems.length - 1);
                if (menuCursor == 4 && !hasSave)
                    menuCursor--;
                break;
            // Moving down skips the same entries: from 7 the cursor wraps to 0 and jumps 3 to
            // entry 3 outside a game; from 3 without a save it goes to 5.
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                hoverIndex = -1;
                menuCursor++;
                if (menuCursor == mainMenuItems.length)
                    menuCursor = 0;
                if (!isMenuItemVisible(menuCursor))
                    menuCursor += 3;
                if (menuCursor == 4 && !hasSave)
                    menuCursor++;
                break;
            default:
                break;
        }

        keyAction = 0;
        keyCode = 0;
    }

    /**
     * Help and about pages: any confirm or soft key returns to the menu; 2/4 scroll up by 20
     * pixels and 6/8 down by 20. textLines has already been filled by the page's paint.
     */
    private void handleTextPageKeys() {
        switch (keyAction) {
            case KEY_LEFT_SOFT:
            case KEY_RIGHT_SOFT:
            case Canvas.KEY_NUM5:
                textLines = null;
                textY = 10;
                returnToMenu();
                System.gc();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                textY = textY + 20;
                if (textY > 10) textY = 10;
                break;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                textY = textY - 20;
                // The lowest top position is 100 − lines × fontHeight, so 20 lines of 14 pixels
                // stop at −180.
                if (textY < 100 - textLines.length * fontHeight)
                    textY = 100 - textLines.length * fontHeight;
                break;
            default:
                break;
        }

        keyAction = 0;
        keyCode = 0;
    }

    /**
     * Entries 0–2 (victory condition, resume, save) exist only while a game is running; the rest
     * always do.
     */
    private boolean isMenuItemVisible(byte idx) {
        if (idx != 0 && idx != 1 && idx != 2)
            return true;
        return inGame;
    }

    /**
     * Runs the selected main-menu entry by index; see mainMenuItems for the index order.
     */
    private void activateMenuItem() {
        switch (menuCursor) {
            // Shows the victory-condition page over the menu; drawMenuPanel draws it while
            // Unit.goalShown is set.
            case 0:
                if (!Unit.goalShown) {
                    Unit.goalShown = true;
                    menuCursor = 0;
                    saveLocked = false;
                    refreshView();
                }
                break;
            case 1:
                saveLocked = false;
                screen = previousScreen;
                break;
            // Starts saveStep at step 0 unless saving is locked.
            case 2:
                if (!saveLocked) {
                    screen = SCREEN_SAVE_GAME;
                    loadIndex = 0;
                }
                break;
            case 3:
                titleImage = null;
                System.gc();
                startNewGame();
                break;
            case 4:
                titleImage = null;
                System.gc();
                continueGame();
                break;
            case 5:
                screen = SCREEN_HELP;
                break;
            case 6:
                screen = SCREEN_ABOUT;
                break;
            // Exit only sets the stop flag; run finishes its frame, leaves the loop and exits the
            // midlet.
            case 7:
                requestStop();
                break;
            default:
                break;
        }
        keyCode = 0;
        keyAction = 0;
    }

    /**
     * Starts chapter 1 from scratch: clears the battle, zeroes every unit's experience, resets the
     * goal text to id 51 and starts the preload screen.
     */
    private void startNewGame() {
        savedUnitId = 1;
        chapter = 1;
        setEndResult((byte) 1);
        clearGameState();
        turnSide = 0;
        loadIndex = 0;
        screen = SCREEN_PRELOAD;
        Unit.actionState = ACT_NONE;

        for (int ii = 0; ii < Unit.playerExp.length; ii++) {
            Unit.playerExp[ii] = 0;
        }
        Unit.goalTextId = 51;
    }

    /**
     * Empties the action queues and the unit list in place, and drops any text or choice being
     * shown; the lists themselves stay the same objects.
     */
    private void clearGameState() {
        GameAction.pending.removeAllElements();
        Unit.units.removeAllElements();
        GameAction.ready.removeAllElements();
        Unit.currentLine = null;
        Unit.options = null;
        textLines = null;

        System.gc();
    }

    /**
     * Moves to the next chapter with a clean battle, the default goal text and normal story speed,
     * starting the preload screen; the storyboard image is released so drawStoryText loads the one
     * for the new chapter.
     */
    private void nextChapter() {
        Unit.goalTextId = 51;
        Unit.storySpeed = 0;
        chapter++;
        clearGameState();
        setEndResult((byte) 1);
        turnSide = 0;
        loadIndex = 0;
        screen = SCREEN_PRELOAD;
        Unit.actionState = ACT_NONE;
        storyboardImage = null;
    }

    /**
     * Loading is ignored when no save exists.
     */
    private void continueGame() {
        if (!hasSave)
            return;
        loadSavedGame();
    }

    /**
     * Opens the main menu with the cursor on entry 0 during a game and on new game (3) otherwise;
     * coming from help or from screen 100 keeps the cursor where it was.
     */
    private void returnToMenu() {
        if (inGame && screen != SCREEN_HELP && screen != 100)
            menuCursor = 0;
        else if (screen != SCREEN_HELP && screen != 100)
            menuCursor = 3;
        screen = SCREEN_MAIN_MENU;
    }

    private void drawHelpText(Graphics g) {
        drawTextPage(g, "游戏中，玩家需要领导圆桌骑士团与反叛军展开斗争。每个兵种作战时都会积累一定的经验，并且累积到一定程度能够转职提高自身的技能水平。\n2:上 4:左 6:右 8:下 5:攻击按#键切换角色\n轮到我方回合时可以按左软键弹出菜单，并且通过选择查看当前战役胜利条件。");
    }

    private void drawAboutText(Graphics g) {
        drawTextPage(g, "游戏名称\n圆桌骑士团2-屠龙\n游戏版本\n V1.0.0\n 服务提供商\n示例公司\n 客服电话\n000-00000000\n 客服EMAIL\n service@support.example");
    }

    /**
     * Clears the screen and draws msg wrapped to the screen width, centred, starting at textY;
     * textLines keeps the result for the scroll keys.
     */
    private void drawTextPage(Graphics g, String msg) {
        // Font.getFont(0, 1, 8) is the small system font in bold.
        g.setFont(Font.getFont(0, 1, 8));
        g.setColor(0x000000);
        g.fillRect(0, 0, 1000, 1000);

        textLines = wrapText(msg, font, SCREEN_WIDTH - 4);

        g.setColor(0xffcc00);
        for (int i = 0; i < textLines.length; i++)
            g.drawString(textLines[i], SCREEN_WIDTH >> 1, textY + i * fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Turns the menu cursor into a skill id: 100 + cursor, plus 3 for archers or 6 for monks. A
     * monk on entry 3 gets 3 + 6 + 100 = 109, mass heal. Unaffordable entries are ignored.
     */
    private void chooseSkill() {
        if (!isActionAvailable(menuCursor)) return;
        Unit.actionState = ACT_CHOOSE_SKILL_TARGET;
        keyCode = 0;
        keyAction = 0;
        skillType = menuCursor;
        if (Unit.currentUnit.unitClass == CLASS_ARCHER)
            skillType += 3;
        if (Unit.currentUnit.unitClass == CLASS_MONK)
            skillType += 6;

        skillType += 100;

        enterBattle();
    }

    /**
     * Runs an after-move menu entry: 0 enters attack targeting and preselects the first target, 1
     * opens the skill list, 2 rests.
     */
    private void activateAfterMoveMenuItem() {
        switch (menuCursor) {
            case 0: {
                Unit.actionState = ACT_CHOOSE_ATTACK;
                Unit target = findTargetInRange();
                if (target != null) {
                    Unit.selectUnit(target);
                }
                enterBattle();
                break;
            }
            case 1:
                Unit.actionState = ACT_SKILL_MENU;
                enterBattle();
                break;
            case 2:
                Unit.actionState = ACT_NONE;
                rest();
                enterBattle();
                break;
            default:
                break;
        }
        keyCode = 0;
        keyAction = 0;
    }

    /**
     * Runs a unit-menu entry; see unitMenuItems for the index order.
     */
    private void activateUnitMenuItem() {
        switch (menuCursor) {
            case 0: {
                Unit.actionState = ACT_CHOOSE_ATTACK;
                Unit target = findTargetInRange();
                if (target != null) {
                    Unit.selectUnit(target);
                }
                enterBattle();
                break;
            }
            case 1:
                Unit.actionState = ACT_SKILL_MENU;
                enterBattle();
                break;
            case 2:
                // Marks the range stale so drawMap floods it for the current action points before
                // drawing the markers.
                Unit.actionState = ACT_CHOOSE_MOVE;
                moveRangeDirty = true;
                enterBattle();
                break;
            case 3:
                Unit.actionState = ACT_NONE;
                rest();
                enterBattle();
                break;
            // Ends the whole side's turn: every unit of the side loses its points and advanceTurn
            // passes the turn.
            case 4:
                Unit.actionState = ACT_NONE;
                restUnits();
                enterBattle();
                break;
            case 5:
                Unit.actionState = ACT_NONE;
                enterBattle();
                break;
            default:
                break;
        }
        keyCode = 0;
        keyAction = 0;
    }

    /**
     * Advances the player's move by one step; returns true once the path is finished, leaving the
     * unit with 1 point so it can still act but not move again. Without a current unit it reports
     * the move as finished.
     */
    private boolean canSelectedMove() {
        if (Unit.currentUnit == null) return true;

        boolean result = moveTowardTarget(Unit.currentUnit);
        if (!result) Unit.currentUnit.actionPoints = 1;
        return !result;
    }

    /**
     * Back to the battle screen with the menu cursor reset.
     */
    private void enterBattle() {
        screen = SCREEN_CAMPAIGN;
        refreshView();
        menuCursor = 0;
    }

    /**
     * Prepares loading the save: the header supplies the chapter and selected unit before the
     * preload screen starts, and loadingSave tells loadGame to use the records.
     */
    private void loadSavedGame() {
        Unit.goalTextId = 51;
        loadingSave = true;
        readSaveHeader();
        setEndResult((byte) 1);
        clearGameState();
        turnSide = 0;
        loadIndex = 0;
        screen = SCREEN_PRELOAD;
    }

    /**
     * Reads the save header from record 2. If the read fails, buf stays all zero and both the unit
     * id and the chapter become 0.
     */
    private void readSaveHeader() {
        byte[] buf = new byte[3];

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, false);
            recordStore.getRecord(2, buf, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }

        savedUnitId = buf[0];
        chapter = buf[1];
    }

    /**
     * Zeroes the points of every unit of the current side and passes control on; with no ready
     * unit left, advanceTurn switches sides.
     */
    private void restUnits() {
        resetActionPoints(true);
        advanceTurn(10);
    }

    /**
     * Player rest: the unit's points go to 0 and it gains 4 skill points capped at its maximum,
     * with a message only when it gained any; control then moves on.
     */
    private void rest() {
        Unit su = Unit.currentUnit;
        su.actionPoints = 0;
        if (su.mp < su.maxMp) {
            if ((su.mp + 4) > su.maxMp)
                su.mp = su.maxMp;
            else
                su.mp += 4;
            addMessage(Unit.getUnitName(su.id) + " 技+4");
        }
        advanceTurn(10);
    }

    /**
     * Finds the next ready unit of the current side, scanning the list after the current unit and
     * wrapping round, and focuses the camera on it after `delay` frames. When none is left the
     * turn passes to the next side, whose units get their points back.
     */
    private void advanceTurn(int delay) {
        byte prevSide = turnSide;
        int idx = Unit.units.indexOf(Unit.currentUnit);

        // With no current unit in the list (none selected, or it was removed) the whole list is
        // searched from the start.
        if (idx < 0) {
            Unit u = findReadyUnit(0, Unit.units.size(), prevSide);
            if (u != null) {
                replanPath(u);
                focusUnit(u, delay);
            }
            return;
        }

        Unit u = findReadyUnit(idx + 1, Unit.units.size(), prevSide);
        if (u == null) u = findReadyUnit(0, idx + 1, prevSide);
        if (u == null) {
            // every unit of this side has moved: pass the turn on
            if (turnSide == SIDE_PLAYER)
                turnSide = SIDE_ALLY;
            else if (turnSide == SIDE_ENEMY)
                turnSide = SIDE_PLAYER;
            else if (turnSide == SIDE_ALLY)
                turnSide = SIDE_ENEMY;

            // The new side's points are refilled and its timed effects ticked before anyone moves.
            refreshView();
            resetActionPoints(false);

            // The turn number rises when the enemy side hands back to the player, so a round is
            // player, ally and enemy once each.
            if (prevSide == SIDE_ALLY) {
                addMessage("轮到敌方");
            } else if (prevSide == SIDE_ENEMY) {
                System.out.println("at=" + turnSide);
                Unit.turnCount++;
                addMessage("轮到我方\n第" + Unit.turnCount + "回合");
            }
        }

        // After a side change u is null, so no unit is focused until the next call.
        if (u != null) {
            replanPath(u);
            focusUnit(u, delay);
        }
    }

    /**
     * Returns the first combatant in [from, to) of the given side that is alive and has at least 2
     * points, enough for one step. Player units are returned at once; an ally or enemy also needs
     * a goal from findNearestTarget, and one without a goal rests in place (+4 skill points,
     * capped, points to 0) while the search continues.
     */
    private static Unit findReadyUnit(int from, int to, byte side) {
        Unit found = null;
        for (int i = from; i < to; i++) {
            Unit u = (Unit) Unit.units.elementAt(i);
            if (u.kind == 0 && u.alive && u.side == side && u.actionPoints >= 2) {
                found = u;
                if (found.side != SIDE_ENEMY && found.side != SIDE_ALLY)
                    return found;

                Unit tgt = findNearestTarget(found);
                found.target = tgt;
                if (tgt != null)
                    return found;

                found.actionPoints = 0;
                if (found.mp < found.maxMp) {
                    if ((found.mp + 4) > found.maxMp)
                        found.mp = found.maxMp;
                    else
                        found.mp += 4;
                }
                found = null;
            }
        }
        return found;
    }

    /**
     * Called as a side's turn begins (spendAll false) or ends (spendAll true). At the start each
     * unit's timed effects tick down once and its points are refilled; at the end all points
     * become 0.
     */
    private static void resetActionPoints(boolean spendAll) {
        byte side = turnSide;

        Enumeration e = Unit.units.elements();

        while (e.hasMoreElements()) {
            Unit u = (Unit) e.nextElement();
            if (u.kind == 0 && u.side == side) {
                if (!spendAll) {
                    // When an attack boost runs out its +5 attack is removed; when a move boost
                    // runs out the unit loses 2 maximum points.
                    if (u.attackBuff > 0 && --u.attackBuff == 0)
                        u.attack -= 5;
                    if (u.moveBuff > 0 && --u.moveBuff == 0)
                        u.maxActionPoints -= 2;
                    // A mark deals 5 damage on each tick that leaves it above 0: marked = 3 deals
                    // 5 on the first two turns and nothing on the third, 10 in total.
                    if (u.marked > 0 && --u.marked > 0)
                        u.hp -= 5;
                    u.actionPoints = u.maxActionPoints;
                } else {
                    u.actionPoints = 0;
                }
            }
        }
    }

    /**
     * Routes one frame of logic to the handler for the current screen; screens without a case do
     * nothing.
     */
    private void dispatchState() {
        switch (screen) {
            case SCREEN_SPLASH:
                loadIntroStep();
                break;
            case SCREEN_LOAD_ASSETS:
                loadImageGroup();
                break;
            case SCREEN_MAIN_MENU:
                handleMainMenu();
                break;
            case SCREEN_PRELOAD:
                advanceLoadScreen();
                break;
            case SCREEN_CAMPAIGN:
            case SCREEN_CUTSCENE:
                updateGame();
                break;
            case SCREEN_UNIT_MENU:
                handleUnitMenuKeys();
                break;
            case SCREEN_SAVE_GAME:
                saveStep();
                break;
            case SCREEN_LOAD_GAME:
                loadGame();
                break;
            case SCREEN_HELP:
                handleTextPageKeys();
                break;
            case SCREEN_END_GAME:
                waitEndScreen();
                break;
            case SCREEN_ABOUT:
                handleTextPageKeys();
                break;
            case SCREEN_AFTER_MOVE_MENU:
                handleAfterMoveMenuKeys();
                break;
            case SCREEN_SKILL_MENU:
                handleSkillMenuKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Turns a unit in place by queueing two TYPE_WALK actions in the given direction, the second
     * with delay 2; they differ from moveSelected's walking step by passing 0 instead of 1 as the
     * fifth argument.
     */
    private static void turnToFace(Unit player, byte dir) {
        GameAction impact = new GameAction(GameAction.TYPE_WALK, 0, player, dir, 0, 1);
        GameAction.pending.addElement(impact);
        GameAction second = new GameAction(GameAction.TYPE_WALK, 2, player, dir, 0, 1);
        GameAction.pending.addElement(second);
    }

    /**
     * Moves the current unit one tile in the given direction. Returns 1 if it only turned to face
     * that way (the step then comes on a later call), 2 if it stepped and paid 2 points, and 0 if
     * the tile was blocked or it had under 2 points, in which case it turns and keeps 1 point.
     */
    private static int moveSelected(byte desiredFacing) {
        Unit su = Unit.currentUnit;

        if (su.facing != desiredFacing) {
            turnToFace(su, desiredFacing);
            return 1;
        }

        byte tx = su.mapX;
        byte ty = su.mapY;

        switch (desiredFacing) {
            case DIR_NORTH:
                ty--;
                break;
            case DIR_EAST:
                tx++;
                break;
            case DIR_SOUTH:
                ty++;
                break;
            case DIR_WEST:
                tx--;
                break;
            default:
                break;
        }
        // isPassable checks the destination, including units standing there and closed tile edges.
        if (isPassable(tx, ty, desiredFacing) && su.actionPoints >= 2) {
            GameAction act = new GameAction(GameAction.TYPE_WALK, 0, Unit.currentUnit, desiredFacing, 1, 4);
            GameAction.pending.addElement(act);
            spendActionPoints(su);
            return 2;
        }
        // A blocked step ends movement for this turn but keeps 1 point so the unit can still
        // attack or use a skill.
        turnToFace(su, desiredFacing);
        su.actionPoints = 1;
        return 0;
    }

    /**
     * A step costs 2 points, but a unit is never left at 0 by moving: 4 → 2, 2 → 1 (not 0), 3 → 1.
     * A value of 1 is how other code recognises a unit that has moved.
     */
    private static void spendActionPoints(Unit su) {
        su.actionPoints -= 2;
        if (su.actionPoints == 0) su.actionPoints = 1;
    }

    /**
     * Game loop: one queued key per frame, one logic step, then a blocking repaint. The frame aims
     * at 60 ms, and keyPressed can end the wait early through `lock`.
     */
    public void run() {
        while (!stopped) {
            long startTime = System.currentTimeMillis();

            // Only one queued press is handled per frame, so a quick burst is spread over several
            // frames.
            if (keyQueue.size() > 0) {
                keyAction = ((Integer) keyQueue.firstElement()).intValue();
                keyQueue.removeElementAt(0);
            }
            dispatchState();
            // Cleared after the handler so a press affects exactly one frame.
            keyAction = 0;

            repaint();
            // serviceRepaints blocks until paint has run, so drawing never overlaps the next logic
            // step.
            serviceRepaints();
            System.gc();
            // Wait time is whatever is left of 60 ms.
            frameDelay = 60L - (System.currentTimeMillis() - startTime);

            // Any remaining wait under 50 ms, including a negative one from a slow frame, is
            // replaced by 10 ms: a frame taking 25 ms waits 10 ms, one taking 5 ms waits 55 ms.
            if (frameDelay < 50L) {
                frameDelay = 10L;
            }

            try {
                synchronized (lock) {
                    lock.wait(frameDelay);
                }
            } catch (Exception e) {
            }
        }

        midlet.exitGame();
    }

    /**
     * White screen with the current splash image centred; nothing is drawn before step 1 or after
     * step 2.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        switch (loadStep) {
            case 1:
            case 2:
                g.drawImage(splashImage,
                        (SCREEN_WIDTH - splashImage.getWidth()) >> 1,
                        (SCREEN_HEIGHT - splashImage.getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a two-line info panel for u. Line one is the name and the level (rank + 1); line two
     * is health, skill points and attack, and for player units below rank 2 the experience shown
     * as ten times the stored value. Fields are placed from measured string widths so they pack
     * left to right; units of side 3 or more only show their name.
     */
    private static void drawUnitInfo(Graphics g, Unit u) {
        if (u == null) return;

        // Widths are measured from the same strings drawn below, so each field starts where the
        // previous one ends.
        nameWidth = font.stringWidth(Unit.getUnitName(u.id) + " ");
        labelWidth = font.stringWidth("体");
        attackWidth = font.stringWidth("" + u.attack);
        hpWidth = font.stringWidth("" + u.hp);
        mpWidth = font.stringWidth("" + u.mp);

        g.setClip(0, 0, 1000, 1000);
        g.setColor(0xffffff);
        int x = 8;
        int y = (panelHeight - 16) >> 1;
        int startY;
        int endY;
        // The panel follows panelAtBottom, which drawMap set from the camera position this frame.
        if (panelAtBottom) {
            drawBox(g, 0, panelY, SCREEN_WIDTH, panelHeight);

            startY = panelY + 4;
            endY = panelY + fontHeight + 3;
        } else {
            drawBox(g, 0, 0, SCREEN_WIDTH, panelHeight);

            startY = 4;
            endY = fontHeight + 3;
        }

        // Boost icons sit at the right of line one: the move boost 19 pixels from the edge, the
        // attack boost 28.
        if (u.moveBuff > 0) {
            g.drawImage(arrowImages[0], SCREEN_WIDTH - 10 - 9, startY,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (u.attackBuff > 0) {
            g.drawImage(arrowImages[1], SCREEN_WIDTH - 10 - 18, startY,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0x8e2b09);
        g.drawString(Unit.getUnitName(u.id) + " ", x, startY,
                Graphics.TOP | Graphics.LEFT);
        if (u.side > 2) return;
        g.setColor(0xfff200);
        g.drawString("级" + (u.rank + 1), x + nameWidth, startY, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xff9900);
        g.drawString("体", x, endY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("" + u.hp, x + labelWidth, endY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xccff00);
        g.drawString("法", x + labelWidth + hpWidth, endY,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("" + u.mp, x + labelWidth * 2 + hpWidth, endY,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x9e0b0e);
        g.drawString("攻", x + labelWidth * 2 + hpWidth + mpWidth, endY,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("" + u.attack, x + labelWidth * 3 + hpWidth + mpWidth, endY,
                Graphics.TOP | Graphics.LEFT);
        if (u.side != 0) return;
        if (u.rank >= 2) return;
        g.setColor(0x440e62);
        g.drawString("经", x + labelWidth * 3 + hpWidth + mpWidth + attackWidth, endY,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        // playerExp is indexed by id − 1, so player unit ids must run from 1 up to
        // playerExp.length.
        g.drawString("" + (Unit.playerExp[u.id - 1] * 10), x + labelWidth * 4 + hpWidth + mpWidth + attackWidth, endY,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a framed box: a blue fill, 12-pixel edge images tiled along all four sides, then the
     * four corner images over the ends. The clip keeps the last partly drawn edge tile inside the
     * box; the clip is reset to the whole screen afterwards.
     */
    private static void drawBox(Graphics g, int _x, int _y, int width, int height) {
        // Working with width − 1 and height − 1 puts the bottom and right edge images on the box's
        // last pixel row and column.
        width = width - 1;
        height = height - 1;
        int i = 0;

        g.setClip(_x, _y, width + 1, height + 1);

        g.setColor(0x0066cc);
        g.fillRect(_x + 1, _y + 1, width - 2, height - 2);

        for (i = 0; i < width; i = i + 12) {
            g.drawImage(menuBoxTopEdge, i + _x, _y,
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(menuBoxBottomEdge, i + _x,
                    _y + height,
                    Graphics.LEFT | Graphics.BOTTOM);
        }

        for (i = 0; i < height; i = i + 12) {
            g.drawImage(menuBoxLeftEdge, _x, _y + i,
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(menuBoxRightEdge, width + _x, _y + i,
                    Graphics.RIGHT | Graphics.TOP);
        }

        g.drawImage(menuBoxTopLeft, _x, _y,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(menuBoxTopRight, width + _x, _y,
                Graphics.RIGHT | Graphics.TOP);
        g.drawImage(menuBoxBottomLeft, _x,
                height + _y, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(menuBoxBottomRight, width + _x,
                height + _y,
                Graphics.RIGHT | Graphics.BOTTOM);
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Draws the current choices in a box sized to their number, at the screen bottom or, when the
     * panel goes on top, just above the top edge at y = −2; every option is drawn dark and the
     * selected one is drawn again in white.
     */
    private static void drawOptions(Graphics g) {
        int barHeight = fontHeight * Unit.optionCount + 6;
        int barY = SCREEN_HEIGHT - barHeight;
        if (!panelAtBottom)
            barY = -2;

        g.setClip(0, 0, 500, 500);
        drawBox(g, 0, barY, SCREEN_WIDTH, barHeight);

        g.setColor(0x440e62);
        for (int i = 0; i < Unit.optionCount; i++) {
            g.drawString(Unit.options[i].label, 8, barY + i * fontHeight + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);

        g.drawString(Unit.options[Unit.optionIndex].label, 8, barY + Unit.optionIndex * fontHeight + 3,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the full-screen story text, scrolling it while the storyboard image or text taller
     * than the screen requires. The text is wrapped again only on the frame where storyFramesLeft
     * equals storyFrames − 1.
     */
    private void drawStoryText(Graphics g) {

        if (Unit.storyFramesLeft == Unit.storyFrames - 1)
            textLines = wrapText(Unit.currentLine.label, font, SCREEN_WIDTH - 4);
        if (textLines == null) {
            System.out.println("BUG! strList=null");
            return;
        }
        if (textLines.length <= 0) {
            System.out.println("BUG strList.len <=0");
            return;
        }

        g.setClip(0, 0, 1000, 1000);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int startY = textLines.length * fontHeight;
        boolean needScroll = false;
        boolean showImage = false;

        // Chapters that show a storyboard image across the top 70 pixels; their text always
        // scrolls.
        int[] images = {1, 4, 7, 12, 14};

        for (int i = 0; i < images.length; i++) {
            if (chapter == images[i]) {
                showImage = true;
                break;
            }
        }

        if (showImage || startY > SCREEN_HEIGHT) needScroll = true;
        if (needScroll) {
            // Scroll position = storyFramesLeft × (text height + screen height − 70) / storyFrames
            // − text height + 60. With 100 frames, 150 pixels of text and a 320-pixel screen the
            // top line starts near y = 306 and ends at −90 as storyFramesLeft falls to 0.
            startY = Unit.storyFramesLeft * (startY + SCREEN_HEIGHT - 70) / Unit.storyFrames - startY;
            startY = startY + 60;
        }

        // lines fade out towards the top and bottom edges
        for (int i = 0; i < textLines.length; i++) {
            int lineY = startY + i * fontHeight;
            if (lineY < SCREEN_HEIGHT && lineY > 298)
                g.setColor(0x000000);
            else if (lineY < 299 && lineY > 294)
                g.setColor(0x333333);
            else if (lineY < 295 && lineY > 290)
                g.setColor(0x666666);
            else if (lineY < 291 && lineY > 277)
                g.setColor(0x999999);
            else if (lineY < 278 && lineY > 273)
                g.setColor(0xcccccc);
            else if (lineY < 58 && lineY > 53)
                g.setColor(0x000000);
            else if (lineY < 63 && lineY > 57)
                g.setColor(0x333333);
            else if (lineY < 67 && lineY > 62)
                g.setColor(0x666666);
            else if (lineY < 71 && lineY > 66)
                g.setColor(0x999999);
            else if (lineY < 75 && lineY > 70)
                g.setColor(0xcccccc);
            else
                g.setColor(255, 255, 255);
            g.drawString(textLines[i], 4, lineY, Graphics.TOP | Graphics.LEFT);
        }
        // The image is drawn last over a black band so text scrolling behind it stays hidden; it
        // is loaded once and kept until nextChapter releases it.
        if (showImage) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, 70);

            try {
                if (storyboardImage == null)
                    storyboardImage = Image.createImage("/storyboard_" + chapter + ".png");
            } catch (Exception eee) {
            }
            g.drawImage(storyboardImage, SCREEN_WIDTH >> 1,
                    0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the current dialogue line in a panel at the top or bottom, two wrapped lines at a time
     * from Unit.scrollLine. Unit.lineCount is set here for updateGame, which pages two lines per
     * press of 5.
     */
    private static void drawDialogue(Graphics g) {
        int startY;
        if (!panelAtBottom) {
            startY = 1;
        } else {
            startY = panelY;
        }
        int dialogHeight = panelHeight;
        g.setClip(0, 0, 1000, 1000);
        Unit u = Unit.currentLine;
        String msg = u.label;

        if (u.label == null) msg = "";
        int lineOffset = 16;
        // Wrapped 16 pixels narrower than the screen to leave room for the left margin.
        String[] segments = wrapText(msg, font,
                SCREEN_WIDTH - lineOffset);
        Unit.lineCount = segments.length;
        if (segments == null) {
            return;
        }

        if (segments.length <= 0) {
            return;
        }

        drawBox(g, 0, startY, SCREEN_WIDTH, dialogHeight);
        g.setColor(0xffffff);

        // The bottom panel indents the text 16 pixels, the top panel 8.
        if (panelAtBottom) {
            if (Unit.scrollLine < Unit.lineCount)
                g.drawString(segments[Unit.scrollLine], lineOffset,
                        startY + 4,
                        Graphics.TOP | Graphics.LEFT);
            if (Unit.scrollLine + 1 < Unit.lineCount)
                g.drawString(segments[Unit.scrollLine + 1], lineOffset,
                        startY + 3 + fontHeight,
                        Graphics.TOP | Graphics.LEFT);

        } else {
            if (Unit.scrollLine < Unit.lineCount)
                g.drawString(segments[Unit.scrollLine], 8, 4,
                        Graphics.TOP | Graphics.LEFT);
            if (Unit.scrollLine + 1 < Unit.lineCount)
                g.drawString(segments[Unit.scrollLine + 1], 8, 3 + fontHeight,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Alternates the two story images each time loadIndex advances, starting with the first when
     * loadIndex is −1.
     */
    private void drawLoadingFrame(Graphics g) {
        int i = (loadIndex + 1) % 2;
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(storyImages[i], 0, 70, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Black screen with a wait message and a progress bar while loadIndex is 0–15. The bar grows
     * to half the screen width over 15 steps: on a 128-pixel screen it is 64 pixels at most, 25 at
     * step 6.
     */
    private void drawLoadingScreen(Graphics g, String title) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        int progY = centerY + 8;
        short progW = centerX;
        int steps = 15;
        // Integer division after the multiply keeps the steps even: 6 × 64 / 15 = 25.
        int currentWidth = loadIndex * progW / steps;

        if (loadIndex >= 0 && loadIndex <= steps) {
            g.setColor(0xffffff);
            String txt = "请稍等...";
            g.drawString(txt, (SCREEN_WIDTH - font.stringWidth(txt)) / 2, progY - font.getHeight() - 16, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            // The shift binds weaker than the subtraction, so the x is (SCREEN_WIDTH − progW) / 2,
            // which centres the bar.
            g.drawRect((SCREEN_WIDTH - progW >> 1) - 1, progY - 1, currentWidth + 1, 6);

            g.setColor(0xff0000);
            g.fillRect(SCREEN_WIDTH - progW >> 1, progY, currentWidth, 5);
        }
    }

    /**
     * Draws the current screen using the same screen ids as dispatchState.
     */
    protected void paint(Graphics g) {

        g.setFont(font);
        switch (screen) {
            case SCREEN_SPLASH:
                drawSplash(g);
                break;
            case SCREEN_LOAD_ASSETS:
                drawLoadingFrame(g);
                break;
            case SCREEN_MAIN_MENU:
                drawMenuPanel(g, mainMenuItems, menuCursor);
                break;
            case SCREEN_CAMPAIGN:
            case SCREEN_CUTSCENE:
                drawMap(g);
                break;
            case SCREEN_UNIT_MENU:
                drawMenu(g, unitMenuItems);
                break;
            case SCREEN_SAVE_GAME:
                drawLoadingScreen(g, "保存完毕");
                break;
            case SCREEN_LOAD_GAME:
                drawLoadingScreen(g, "读取完毕");
                break;
            case SCREEN_HELP:
                drawHelpText(g);
                break;
            case SCREEN_END_GAME: {
                String msg = "";
                // endResult 5 is drawn as a win and 4 as game over; other values leave the text
                // empty.
                if (endResult == 5) {
                    msg = "你赢了!";
                } else if (endResult == 4) {
                    msg = "游戏结束";
                }

                drawCenteredText(g, msg);
                break;
            }
            case SCREEN_ABOUT:
                drawAboutText(g);
                break;
            case SCREEN_AFTER_MOVE_MENU:
                drawMenu(g, afterMoveMenuItems);
                break;
            case SCREEN_SKILL_MENU:
                drawMenu(g, currentMenuItems);
                break;
            default:
                break;
        }
    }

    /**
     * Skill costs by class and menu index: knight 10, 15, 5; archer 5, 5, 10; monk 5, 10, 5, 20.
     * An index past the class's list is never available.
     */
    private boolean isActionAvailable(int idx) {
        Unit u = Unit.currentUnit;

        if (u.unitClass == CLASS_KNIGHT) {
            if (idx == 0) {
                if (u.mp >= 10)
                    return true;
            } else if (idx == 1) {
                if (u.mp >= 15)
                    return true;
            } else if (idx == 2) {
                if (u.mp >= 5)
                    return true;
            }
        } else if (u.unitClass == CLASS_ARCHER) {

            if (idx == 0) {
                if (u.mp >= 5)
                    return true;
            } else if (idx == 1) {
                if (u.mp >= 5)
                    return true;
            } else if (idx == 2) {
                if (u.mp >= 10)
                    return true;
            }
        } else if (u.unitClass == CLASS_MONK) {
            if (idx == 0) {
                if (u.mp >= 5)
                    return true;
            } else if (idx == 1) {
                if (u.mp >= 10)
                    return true;
            } else if (idx == 2) {
                if (u.mp >= 5)
                    return true;
            } else if (idx == 3) {
                if (u.mp >= 20)
                    return true;
            }
        }

        return false;
    }

    /**
     * Draws the map with a menu box over it, placed away from the info panel according to
     * panelAtBottom and panelAtRight. The box is as wide as the first item plus 20 pixels.
     */
    private void drawMenu(Graphics g, String[] menuItems) {
        drawMap(g);
        int x = 0;
        int y = 0;
        int width = font.stringWidth(menuItems[0]) + 20;
        int height = menuItems.length * fontHeight + 6;

        // The menu sits at the bottom when the info panel would, and at the right when the panel
        // is on the right.
        if (panelAtBottom)
            y = SCREEN_HEIGHT - height;
        if (panelAtRight)
            x = SCREEN_WIDTH - width;
        drawBox(g, x, y, width, height);
        g.setColor(0x440e62);
        for (int i = 0; i < menuItems.length; i++) {

            // In the skill menu unaffordable skills are grey, and the selected affordable one is
            // white and opens its description box.
            if (screen == SCREEN_SKILL_MENU) {
                if (isActionAvailable(i)) {
                    if (i == menuCursor) {
                        g.setColor(255, 255, 255);
                        drawScrollingText(g);
                    } else
                        g.setColor(0x440e62);

                } else
                    g.setColor(128, 128, 128);
            }

            g.drawString(menuItems[i], x + 8, y + fontHeight * i + 3,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (screen == SCREEN_SKILL_MENU) return;
        // In the unit menus attack (0) and entry 2 are greyed when unavailable; the selected entry
        // is drawn again in white on top.
        if (!hasTarget) {
            g.setColor(128, 128, 128);
            g.drawString(menuItems[0], x + 8, y + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (!hasMoveTarget) {
            g.setColor(128, 128, 128);
            g.drawString(menuItems[2], x + 8, y + 3 + fontHeight * 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 255, 255);
        g.drawString(menuItems[menuCursor], x + 8, y + fontHeight * menuCursor + 3,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the selected skill's description in a box in the corner opposite the menu and scrolls
     * it up one pixel per paint. With 12-pixel lines and 3 wrapped lines the offset runs from −24
     * to 35 and then starts again.
     */
    private void drawScrollingText(Graphics g) {
        int tx = 0;
        int ty = 0;
        int width = (SCREEN_WIDTH >> 1) + 20;
        int height = (fontHeight << 1) + 6;
        if (!panelAtBottom)
            ty = SCREEN_HEIGHT - height;
        if (!panelAtRight)
            tx = SCREEN_WIDTH - width;
        drawBox(g, tx, ty, width, height);

        g.setColor(255, 255, 255);
        String[] strList = wrapText(currentMenuHints[menuCursor], font, width);
        textScroll++;
        if (textScroll >= strList.length * fontHeight)
            textScroll = -(fontHeight << 1);
        // The clip keeps scrolling lines inside the box.
        g.setClip(tx + 8, ty + 3, width, height - 8);

        for (int j = 0; j < strList.length; j++) {
            g.drawString(strList[j], tx + 8, ty + fontHeight * j + 3 - textScroll,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Draws the main menu: the title screen when no game is running, the victory-condition page
     * when requested, otherwise a framed list that scrolls when it is taller than its box.
     */
    private void drawMenuPanel(Graphics g, String items[], byte selItem) {
        if (!inGame) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/title.png");
                } catch (Exception eee) {
                }
            } else
                g.drawImage(titleImage, (SCREEN_WIDTH - titleImage.getWidth()) >> 1, 0,
                        Graphics.TOP | Graphics.LEFT);
            drawTitleScreen(g, items, selItem, 150);
            return;
        }
        if (Unit.goalShown) {
            drawVictoryCondition(g);
            return;
        }
        drawBox(g, menuX, menuY, menuWidth, menuHeight);
        g.setClip(menuX + 8, menuY + 3,
                menuWidth - 16,
                menuHeight - 6);

        int overflow = 0;

        // When the box is too short, the list shifts up so the selected line and the one below it
        // stay visible; the last item only needs itself visible.
        if (menuHeight - 6 < fontHeight * items.length) {
            if (selItem != items.length - 1 && menuY + fontHeight * selItem + 3 >
                    SCREEN_HEIGHT - fontHeight * 2)
                overflow = fontHeight * (selItem + 2) - SCREEN_HEIGHT + 4;
            else if (selItem == items.length - 1)
                overflow = fontHeight * (selItem + 1) - SCREEN_HEIGHT + 4;
        }

        g.translate(0, -overflow);
        for (int i = 0; i < items.length; i++) {
            // Load is grey without a save; while the cursor is on save and saving is locked, every
            // entry is drawn grey.
            if ((i == 4 && !hasSave) ||
                    (selItem == 2 && saveLocked))
                g.setColor(128, 128, 128);
            else if (i == selItem)
                g.setColor(255, 255, 255);
            else
                g.setColor(0x440e62);
            g.drawString(items[i], menuX + 8, menuY + fontHeight * i + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.translate(0, overflow);
    }

    /**
     * Draws the title screen. For 14 frames two black bands close in from above and below by 19
     * pixels a frame; afterwards four animation frames loop, the selected entry's image is shown
     * and an arrow slides right 20 pixels per frame up to slot 6.
     */
    private void drawTitleScreen(Graphics g, String items[], byte selItem, int mtextY) {

        g.drawImage(titleImage, (SCREEN_WIDTH - titleImage.getWidth()) >> 1, 0,
                Graphics.TOP | Graphics.LEFT);
        int yFrom = 237;
        int xFrom = 0;

        long before = System.currentTimeMillis();

        // Both counters advance only after the wipe, so the animation starts from its first frame.
        if (introDone) {
            animFrame++;
            if (animFrame == 4)
                animFrame = 0;
            hoverIndex++;
            if (hoverIndex > 6) hoverIndex = 6;
        }

        // `sleep` only covers the counter updates above, so the wait below is nearly the full 100
        // ms each title frame, on top of run's own wait.
        long sleep = System.currentTimeMillis() - before;
        introFrames++;
        if (introFrames > 13) {
            introDone = true;
        } else if (introFrames < 4) {
            g.drawImage(eyeImage, 181, 118, Graphics.TOP | Graphics.LEFT);
        }
        if (introFrames < 14) {
            g.setColor(0);
            g.fillRect(0, 85 + introFrames * 19, SCREEN_WIDTH, 235 - introFrames * 19);
            g.fillRect(0, 0, SCREEN_WIDTH, 85 - introFrames * 19);
        }
        if (introDone) {
            g.drawImage(titleAnimFrames[animFrame], 19, 70, Graphics.TOP | Graphics.LEFT);

            // Only entries 3–7 have images; entries 0–2 cannot be selected on the title screen.
            switch (selItem) {
                case 3:
                    g.drawImage(newGameImage, xFrom, yFrom, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(readGameImage, xFrom, yFrom, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(helpImage, xFrom, yFrom, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawImage(aboutImage, xFrom, yFrom, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    g.drawImage(exitImage, xFrom, yFrom, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }

            g.drawImage(rightArrowImage, hoverIndex * 20, yFrom, Graphics.TOP | Graphics.LEFT);
            if (hoverIndex < 3) {
                g.drawImage(eyeImage, 181, 118, Graphics.TOP | Graphics.LEFT);
            }

            if (sleep >= 100L) return;
            try {
                Thread.sleep(100L - sleep);
            } catch (Exception eee) {
            }
        }
    }

    /**
     * Clears to black and draws msg in white at the centre of the screen.
     */
    private void drawCenteredText(Graphics g, String msg) {
        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int strw = font.stringWidth(msg);

        int strx = (SCREEN_WIDTH - strw) >> 1;

        int stry = (SCREEN_HEIGHT - font.getHeight()) >> 1;

        g.setColor(255, 255, 255);
        g.drawString(msg, strx, stry, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the battle: story text in story mode, otherwise tiles, movement or target highlights,
     * units sorted by height, effect entries, the cursor, and then the panel or dialogue in screen
     * coordinates. The camera centres on the selection, is clamped to the map, and from that
     * clamping places the panels.
     */
    private void drawMap(Graphics g) {

        g.setColor(0);
        g.setClip(0, 0, 1000, 1000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int highlightX = Unit.getSelectedPixelX();
        int highlightY = Unit.getSelectedPixelY();
        Unit cursorU = Unit.cursorUnit;
        Unit su = Unit.currentUnit;

        if (Unit.storyMode) {
            drawStoryText(g);
            return;
        }
        // The camera follows the selection's pixel position.
        if (cursorU != null) {
            drawX = highlightX;
            drawY = highlightY;
        } else {
            drawX = centerX;
            drawY = centerY;
        }
        // When the centre has moved since the last frame, one extra tile column or row is drawn on
        // each side so the strip revealed by scrolling is covered.
        scrollDirX = 0;
        scrollDirY = 0;
        if (drawX != lastCenterX) {
            scrollDirX = 1;
        } else if (drawY != lastCenterY) {
            scrollDirY = 1;
        }
        lastCenterX = drawX;
        lastCenterY = drawY;
        // The +8 centres on the middle of the 16-pixel tile rather than its corner.
        cameraX = drawX - centerX + 8;
        cameraY = drawY - centerY + 8;
        startTileX = (drawX >> 4) - tileOffsetX;
        startTileY = (drawY >> 4) - tileOffsetY;
        startTileX -= scrollDirX;
        startTileY -= scrollDirY;
        if (startTileX < 0)
            startTileX = 0;
        if (startTileY < 0)
            startTileY = 0;
        startPixelX = startTileX << 4;
        startPixelY = startTileY << 4;
        endTileX = startTileX + tilesAcross;
        endTileY = startTileY + tilesDown;
        endTileX += scrollDirX << 1;
        endTileY += scrollDirY << 1;

        // An empty map draws only the black background.
        if (map.length == 0)
            return;
        if (endTileX >= map[0].length)
            endTileX = map[0].length - 1;
        if (endTileY >= map.length)
            endTileY = map.length - 1;
        // Camera clamping also picks the panel side: clamped at the left, or in the middle of the
        // map, the panel goes right; clamped at the right edge it goes left. The y axis works the
        // same way for bottom and top.
        if (cameraX < 0) {
            cameraX = 0;
            panelAtRight = true;
        } else if ((map[0].length << 4) - cameraX < SCREEN_WIDTH) {
            cameraX = (map[0].length << 4) - SCREEN_WIDTH;
            if (startTileX > 0)
                startTileX = 0;
            startPixelX = startTileX << 4;
            panelAtRight = false;
        } else {
            panelAtRight = true;
        }

        if (cameraY < 0) {
            cameraY = 0;
            panelAtBottom = true;
        } else if ((map.length << 4) - cameraY < SCREEN_HEIGHT) {
            cameraY = (map.length << 4) - SCREEN_HEIGHT;
            if (startTileY > 0)
                startTileY = 0;
            startPixelY = startTileY << 4;
            panelAtBottom = false;
        } else {
            panelAtBottom = true;
        }
        // Everything up to the matching translate below is drawn in map-pixel coordinates.
        g.translate(-cameraX, -cameraY);

        drawX = startPixelX;
        drawY = startPixelY;
        // Flips the shared animation frame every 10 paints, counting down from 8.
        if (animTick < 0) {
            animTick = 8;
            cursorU.walkFrame = 1 - cursorU.walkFrame;
        } else
            animTick--;

        for (int iy = startTileY; iy <= endTileY; iy++) {
            drawX = startPixelX;

            for (int ix = startTileX; ix <= endTileX; ix++) {

                int tile = map[iy][ix];

                // tiles 0 and 1 alternate to animate water
                if (tile < 2) {
                    if (cursorU.walkFrame == 1) tile = 0;
                    else tile = 1;
                } else if (tile >= 36) {
                    // Ids 44 and 45 become images 36 and 37, other ids of 36 or more map to id −
                    // 22 (40 → 18); only 0–37 have an image.
                    if (tile == 44)
                        tile = 36;
                    else if (tile == 45)
                        tile = 37;
                    else
                        tile = tile - 22;
                }
                if (tile < 38 && tile >= 0)
                    g.drawImage(mapImages[tile], drawX, drawY, Graphics.LEFT | Graphics.TOP);

                drawX += 16;
            }
            drawY += 16;
        }

        // In move selection the reachable area is flooded with the unit's remaining budget (half
        // its points) when marked stale, and each tile with a value of 0 or more gets a marker.
        if (Unit.actionState == ACT_CHOOSE_MOVE) {
            if (moveRangeDirty) {
                Unit.moveTable = new byte[map[0].length][map.length];
                for (int x = 0; x < map[0].length; x++)
                    for (int y = 0; y < map.length; y++)
                        Unit.moveTable[x][y] = -1;
                floodDistance(su, su.mapX, su.mapY, su.actionPoints >> 1, su.facing);
                moveRangeDirty = false;
            }
            g.setClip(0, 0, 1000, 1000);
            for (int x = 0; x < map[0].length; x++)
                for (int y = 0; y < map.length; y++)
                    if (Unit.moveTable[x][y] >= 0) {
                        g.setClip(x << 4, y << 4, 16, 16);
                        g.drawImage(moveMarkImage, x << 4, y << 4, Graphics.LEFT | Graphics.TOP);
                    }

        } else if (Unit.actionState == ACT_CHOOSE_ATTACK ||
                (Unit.actionState == ACT_CHOOSE_SKILL_TARGET && screen == SCREEN_CAMPAIGN)) {
            g.setClip(0, 0, 1000, 1000);
            drawTargetHighlight(g);
        }
        // Combatants (kind 0) are drawn first, sorted; every other kind is drawn afterwards as an
        // effect.
        units = Unit.units;
        effectUnits = new Vector();
        unitActionList = new Vector();
        if (Unit.units != null) {
            int max = units.size();
            for (int index = 0; index < max; index++) {
                Unit u = (Unit) units.elementAt(index);
                if (u.kind == 0) {
                    unitActionList.addElement(u);
                } else {
                    effectUnits.addElement(u);
                }
            }

            // sort by pixelY so lower units are drawn over higher ones
            int m = unitActionList.size();
            // Selection sort that moves the unit with the largest pixelY to the end on each pass,
            // giving ascending pixelY so units lower on screen are drawn over those above.
            for (int i = 0; i < m - 1; i++) {
                int idx = 0;
                Unit tu = (Unit) unitActionList.elementAt(0);
                for (int j = 1; j < m - i; j++) {
                    Unit ttu = (Unit) unitActionList.elementAt(j);
                    if (tu.pixelY < ttu.pixelY) {
                        tu = ttu;
                        idx = j;
                    }
                }
                unitActionList.removeElementAt(idx);
                unitActionList.insertElementAt(tu, m - i - 1);
            }

            g.setClip(0, 0, 1000, 1000);
            for (int k = 0; k < m; k++) {
                Unit u = (Unit) unitActionList.elementAt(k);

                // Dead or off-screen units are skipped using the visible tile range.
                if (u.alive && u.mapX >= startTileX && u.mapY >= startTileY && u.mapX <= endTileX && u.mapY <= endTileY) {

                    drawX = u.pixelX;
                    drawY = u.pixelY;

                    byte ti = u.spriteIndex;
                    // The ground image is bottom-aligned to the tile and the body sprite drawn 8
                    // pixels higher, so sprites stand taller than their tile.
                    g.drawImage(unitDownImages[u.downImage], drawX, drawY + 16, Graphics.BOTTOM | Graphics.LEFT);

                    spriteY = drawY - 8;
                    // Idle units bob one pixel on alternate animation frames, but while someone
                    // speaks only the speaker does.
                    if (u.attackPose == 0) {
                        if ((Unit.speakerId == 0 || Unit.speakerId == u.id) && cursorU.walkFrame == 1)
                            spriteY++;
                        g.drawImage(unitImages[ti], drawX, spriteY, Graphics.LEFT | Graphics.TOP);
                    } else
                        g.drawImage(unitAttackImages[ti], drawX, spriteY, Graphics.LEFT | Graphics.TOP);
                    if (u.marked > 0)
                        g.drawImage(effectImages[9], drawX + 5, drawY + 5,
                                Graphics.LEFT | Graphics.TOP);
                }
            }

            // Effect kinds: 3 shows one 16-pixel frame of a horizontal strip chosen by facing
            // (facing 2 shifts the image 32 pixels left), 4 is an outlined text label, 5 fills an
            // area with a two-frame animation, and 6 draws an image at its position.
            int n = effectUnits.size();
            g.setColor(255, 0, 0);

            for (int i = 0; i < n; i++) {
                Unit eff = (Unit) effectUnits.elementAt(i);

                if (!eff.alive) continue;

                if (eff.kind == 3) {
                    drawX = eff.pixelX;
                    drawY = eff.pixelY;
                    byte image = eff.spriteIndex;
                    g.setClip(drawX, drawY, 16, 16);
                    g.drawImage(effectImages[image], drawX - (eff.facing << 4), drawY,
                            Graphics.LEFT | Graphics.TOP);
                } else if (eff.kind == 4) {
                    drawX = eff.pixelX;
                    drawY = eff.pixelY;
                    int w = font.stringWidth(eff.label);
                    // Labels go to the right of and below their unit unless that would leave the
                    // screen.
                    if (drawX > SCREEN_WIDTH - w) drawX -= w - 3;
                    else drawX += 18;
                    if (drawY > SCREEN_HEIGHT - 16) drawY -= 3;
                    else drawY += 19;
                    g.setClip(0, 0, 1000, 1000);
                    drawOutlinedText(g, eff.label, drawX, drawY, 0xfff200, 0x8e2b09);
                } else if (eff.kind == 5) {
                    drawX = 0;
                    drawY = 0;
                    for (int j = 0; j < eff.areaWidth; j++) {
                        for (int k = 0; k < eff.areaHeight; k++) {
                            drawX = j + eff.areaX << 4;
                            drawY = k + eff.areaY << 4;
                            byte fxIndex = eff.spriteIndex;
                            if (cursorU.walkFrame == 0) {
                                g.setClip(drawX, drawY, 16, 16);
                                g.drawImage(effectImages[fxIndex], drawX, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.setClip(drawX, drawY, 16, 16);
                                g.drawImage(effectImages[fxIndex], drawX - 16, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                } else if (eff.kind == 6) {
                    drawX = eff.pixelX;
                    drawY = eff.pixelY;
                    g.setClip(0, 0, 1000, 1000);
                    byte fxIndex = eff.spriteIndex;
                    g.drawImage(effectImages[fxIndex], drawX, drawY,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // The cursor is only shown during the player's turn on the battle screen, with nothing
        // running and no dialogue paused.
        g.setClip(0, 0, 1000, 1000);
        if ((Unit.actionState == ACT_NONE || Unit.actionState == ACT_CHOOSE_MOVE ||
                Unit.actionState == ACT_CHOOSE_ATTACK || Unit.actionState == ACT_CHOOSE_SKILL_TARGET)
                && turnSide == SIDE_PLAYER && screen == SCREEN_CAMPAIGN && !actionDone && !Unit.paused) {
            // Over an enemy in attack mode, a blinking attack marker replaces the cursor.
            if (Unit.selectedUnit != null && Unit.selectedUnit.side == SIDE_ENEMY) {
                if (Unit.actionState == ACT_CHOOSE_ATTACK && cursorU.walkFrame == 1) {
                    g.drawImage(attackImage, highlightX, highlightY,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                blinkTick++;
                if (blinkTick >= blinkPeriod) {
                    blinkOn = !blinkOn;
                    blinkTick = 0;
                }
                // On a unit the cursor uses the flash image raised 7 pixels; elsewhere it blinks
                // between the idle and alternate images.
                if (cursorOnUnit)
                    g.drawImage(cursorFlashImage, highlightX, highlightY - 7,
                            Graphics.TOP | Graphics.LEFT);
                else if (!blinkOn)
                    g.drawImage(cursorIdleImage, highlightX, highlightY,
                            Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(cursorAltImage, highlightX, highlightY,
                            Graphics.TOP | Graphics.LEFT);
            }
        }

        g.translate(cameraX, cameraY);

        // Only one overlay is drawn: choices first, then dialogue, then the info panel for the
        // current unit, the attack target or the unit under the skill cursor.
        if (Unit.options != null) {
            drawOptions(g);
        } else if (Unit.currentLine != null) {
            drawDialogue(g);
        } else if (Unit.actionState == ACT_NONE && turnSide == SIDE_PLAYER && !actionDone) {
            if (screen == SCREEN_CAMPAIGN)
                drawUnitInfo(g, Unit.currentUnit);
        } else if (Unit.actionState == ACT_CHOOSE_ATTACK) {
            if (Unit.selectedUnit != null)
                drawUnitInfo(g, Unit.selectedUnit);
        } else if (Unit.actionState == ACT_CHOOSE_SKILL_TARGET && screen == SCREEN_CAMPAIGN) {
            Unit su2 = Unit.findUnitAt(Unit.cursorUnit.mapX, Unit.cursorUnit.mapY);
            if (su2 != null) drawUnitInfo(g, su2);
        }
    }

    /**
     * Draws text with a one-pixel outline by stamping it in the outline colour at the four
     * orthogonal offsets before drawing the fill; null or empty text draws nothing.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int fillColour, int outlineColour) {
        if (s == null || "".equals(s)) return;
        g.setColor(outlineColour);
        g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(fillColour);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the text entry with id Unit.goalTextId inside the main-menu box, wrapped to the box
     * width; when the text is taller than the box, menuCursor scrolls it.
     */
    private void drawVictoryCondition(Graphics g) {
        Unit u = Unit.findById(Unit.goalTextId);
        if (u == null) return;

        String[] strList = wrapText(u.label, font,
                menuWidth - 16);

        if (strList == null) {
            System.out.println("BUG! strList=null");
            return;
        }
        if (strList.length <= 0) {
            System.out.println("BUG strList.len <=0");
            return;
        }
        drawBox(g, menuX, menuY, menuWidth, menuHeight);
        g.setClip(menuX + 8, menuY + 3,
                menuWidth - 16,
                menuHeight - 6);
        int startY = 0;
        // The cursor scrolls only when there are at least as many lines as fit in the box.
        int lines = menuHeight / fontHeight;
        if (menuCursor > 0 && strList.length >= lines) {
            startY = fontHeight * (lines + menuCursor - 1) + 3 - SCREEN_HEIGHT;
        }
        g.translate(0, -startY);
        for (int i = 0; i < strList.length; i++) {
            g.setColor(0x440e62);
            g.drawString(strList[i], menuX + 8, menuY + fontHeight * i + 3,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.translate(0, startY);
    }

    /**
     * Paints in red the tiles the current skill can reach from the current unit, in map-pixel
     * coordinates, and for skills with an area marks the tiles that would be hit around the
     * cursor. Shapes follow findTargetAt's rules.
     */
    private void drawTargetHighlight(Graphics g) {
        Unit u = Unit.currentUnit;
        Unit cur = Unit.cursorUnit;

        g.setColor(0xee513f);
        switch (skillType) {
            case SKILL_MELEE:
                // The shift binds weaker than +/−, so (mapX − 1) << 4 is the pixel x of the tile
                // to the left.
                g.fillRect(u.mapX - 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX + 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY - 1 << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY + 1 << 4, 16, 16);

                // Knights above rank 0 also reach diagonals with their basic attack.
                if (u.unitClass == CLASS_KNIGHT && u.rank > 0) {
                    g.fillRect(u.mapX - 1 << 4, u.mapY - 1 << 4, 16, 16);
                    g.fillRect(u.mapX + 1 << 4, u.mapY - 1 << 4, 16, 16);
                    g.fillRect(u.mapX - 1 << 4, u.mapY + 1 << 4, 16, 16);
                    g.fillRect(u.mapX + 1 << 4, u.mapY + 1 << 4, 16, 16);
                }
                break;
            case SKILL_RANGED:
                for (int x = -2; x < 3; x++)
                    for (int y = -2; y < 3; y++) {
                        int ax = x;
                        int ay = y;
                        if (ax < 0) ax = -ax;
                        if (ay < 0) ay = -ay;
                        // A diamond of radius 2 below rank 2, the full 5×5 square at rank 2.
                        if (u.rank >= 2 || ax + ay < 3)
                            g.fillRect(u.mapX + x << 4, u.mapY + y << 4, 16, 16);
                    }
                return;
            // Self-or-neighbour skills reach the 3×3 square around the unit.
            case SKILL_ATTACK_BOOST:
            case SKILL_MOVE_BOOST:
            case SKILL_HEAL:
                for (int x = -1; x < 2; x++)
                    for (int y = -1; y < 2; y++)
                        g.fillRect(u.mapX + x << 4, u.mapY + y << 4, 16, 16);
                return;
            case SKILL_DOUBLE_STRIKE:
                g.fillRect(u.mapX - 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX + 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY - 1 << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY + 1 << 4, 16, 16);
                break;
            case SKILL_LONG_STRIKE:
            case SKILL_LONG_SHOT:
            case SKILL_HASTE:
                for (int x = -2; x < 3; x++)
                    for (int y = -2; y < 3; y++)
                        g.fillRect(u.mapX + x << 4, u.mapY + y << 4, 16, 16);
                return;
            // The twelve tiles in straight lines out to 3 are painted; if the cursor lies within 3
            // tiles on one of them, the three tiles of the volley in that direction also get a
            // marker.
            case SKILL_VOLLEY:
                g.fillRect(u.mapX - 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX + 1 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY - 1 << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY + 1 << 4, 16, 16);
                g.fillRect(u.mapX - 2 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX + 2 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY - 2 << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY + 2 << 4, 16, 16);
                g.fillRect(u.mapX - 3 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX + 3 << 4, u.mapY << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY - 3 << 4, 16, 16);
                g.fillRect(u.mapX << 4, u.mapY + 3 << 4, 16, 16);

                if (u.mapX > cur.mapX && u.mapX - 3 <= cur.mapX && u.mapY == cur.mapY) {
                    g.setClip(u.mapX - 1 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX - 1 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX - 2 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX - 2 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX - 3 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX - 3 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                if (u.mapX < cur.mapX && u.mapX + 3 >= cur.mapX && u.mapY == cur.mapY) {
                    g.setClip(u.mapX + 1 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX + 1 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX + 2 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX + 2 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX + 3 << 4, u.mapY << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX + 3 << 4, u.mapY << 4, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                if (u.mapY > cur.mapY && u.mapY - 3 <= cur.mapY && u.mapX == cur.mapX) {
                    g.setClip(u.mapX << 4, u.mapY - 1 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY - 1 << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX << 4, u.mapY - 2 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY - 2 << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX << 4, u.mapY - 3 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY - 3 << 4, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                if (u.mapY < cur.mapY && u.mapY + 3 >= cur.mapY && u.mapX == cur.mapX) {
                    g.setClip(u.mapX << 4, u.mapY + 1 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY + 1 << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX << 4, u.mapY + 2 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY + 2 << 4, Graphics.LEFT | Graphics.TOP);
                    g.setClip(u.mapX << 4, u.mapY + 3 << 4, 16, 16);
                    g.drawImage(moveMarkImage, u.mapX << 4, u.mapY + 3 << 4, Graphics.LEFT | Graphics.TOP);
                }
                break;
            // The 5×5 reach, plus markers on the 3×3 square around the cursor that the blast would
            // cover.
            case SKILL_AREA_BLAST:
                for (int x = -2; x < 3; x++)
                    for (int y = -2; y < 3; y++)
                        g.fillRect(u.mapX + x << 4, u.mapY + y << 4, 16, 16);
                for (int x = -1; x < 2; x++)
                    for (int y = -1; y < 2; y++) {
                        g.setClip(cur.mapX + x << 4, cur.mapY + y << 4, 16, 16);
                        g.drawImage(moveMarkImage, cur.mapX + x << 4, cur.mapY + y << 4, Graphics.LEFT | Graphics.TOP);
                    }
                return;
            // The radius-2 diamond of reach, plus markers on the cursor tile and its four
            // orthogonal neighbours.
            case SKILL_MASS_HEAL:
                for (int x = -2; x < 3; x++)
                    for (int y = -2; y < 3; y++) {
                        int ax = x;
                        int ay = y;
                        if (ax < 0) ax = -ax;
                        if (ay < 0) ay = -ay;
                        if (ax + ay <= 2)
                            g.fillRect(u.mapX + x << 4, u.mapY + y << 4, 16, 16);
                    }
                g.setClip(cur.mapX - 1 << 4, cur.mapY << 4, 16, 16);
                g.drawImage(moveMarkImage, cur.mapX - 1 << 4, cur.mapY << 4, Graphics.LEFT | Graphics.TOP);
                g.setClip(cur.mapX + 1 << 4, cur.mapY << 4, 16, 16);
                g.drawImage(moveMarkImage, cur.mapX + 1 << 4, cur.mapY << 4, Graphics.LEFT | Graphics.TOP);
                g.setClip(cur.mapX << 4, cur.mapY - 1 << 4, 16, 16);
                g.drawImage(moveMarkImage, cur.mapX << 4, cur.mapY - 1 << 4, Graphics.LEFT | Graphics.TOP);
                g.setClip(cur.mapX << 4, cur.mapY + 1 << 4, 16, 16);
                g.drawImage(moveMarkImage, cur.mapX << 4, cur.mapY + 1 << 4, Graphics.LEFT | Graphics.TOP);
                g.setClip(cur.mapX << 4, cur.mapY << 4, 16, 16);
                g.drawImage(moveMarkImage, cur.mapX << 4, cur.mapY << 4, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a target for the current unit's basic attack, counting valid targets in an 8×8
     * window (offsets −3 to +4) column by column. It returns the targetIndex-th one found, or the
     * first when there are fewer; in that case targetIndex goes back to 1, so repeated presses
     * cycle. Also sets hasTarget and skillType.
     */
    private static Unit findTargetInRange() {
        Unit u = Unit.currentUnit;
        Unit found = null;
        int tot = 0;

        // Knights and monks use melee, every other class the ranged attack.
        if (Unit.currentUnit.unitClass != CLASS_KNIGHT && Unit.currentUnit.unitClass != CLASS_MONK)
            skillType = SKILL_RANGED;
        else
            skillType = SKILL_MELEE;
        search:
        for (int x = -3; x <= 4; x++)
            for (int y = -3; y <= 4; y++) {
                Unit m = findTargetAt(u, u.mapX + x, u.mapY + y, skillType);
                if (m != null) {
                    tot++;
                    if (tot == 1)
                        found = m;
                    if (tot == targetIndex) {
                        found = m;
                        break search;
                    }
                }
            }
        // With 3 targets and targetIndex 4 the scan ends with tot = 3, the first target is
        // returned and the index restarts at 1.
        if (targetIndex != tot) targetIndex = 1;
        if (tot != 0) {
            hasTarget = true;
        } else {
            hasTarget = false;
        }
        return found;
    }

    /**
     * Fills Unit.moveTable by depth-first recursion with the movement budget left on arriving at
     * each tile, keeping the largest value over all routes. The table must be sized
     * [width][height] and pre-filled with −1. With budget 3 the start holds 3, adjacent tiles 2,
     * then 1, then 0; unreached tiles stay −1.
     */
    private static void floodDistance(Unit su, int x, int y,
                                      int ap, byte facing) {
        // The budget drops by 1 per step and recursion stops below 0, so the depth is at most
        // budget + 1.
        if (ap < 0) return;
        Unit.moveTable[x][y] = (byte) ap;
        // A neighbour is entered only if it is passable in that direction and holds less than the
        // current budget, so a longer route never overwrites a better one.
        if (isPassable(x, y - 1, DIR_NORTH) && Unit.moveTable[x][y - 1] < ap)
            floodDistance(su, x, y - 1, ap - 1, DIR_NORTH);
        if (isPassable(x + 1, y, DIR_EAST) && Unit.moveTable[x + 1][y] < ap)
            floodDistance(su, x + 1, y, ap - 1, DIR_EAST);
        if (isPassable(x, y + 1, DIR_SOUTH) && Unit.moveTable[x][y + 1] < ap)
            floodDistance(su, x, y + 1, ap - 1, DIR_SOUTH);
        if (isPassable(x - 1, y, DIR_WEST) && Unit.moveTable[x - 1][y] < ap)
            floodDistance(su, x - 1, y, ap - 1, DIR_WEST);
    }

    /**
     * Opens or creates the save store and decides whether a save exists. A store with exactly
     * seven records is kept; any other store is deleted and rebuilt with six one-byte placeholders
     * (records 1–6) and the experience array as record 7. Failures leave hasSave as it was.
     */
    private void initSaveStore() {
        byte[] buf = new byte[1];

        try {
            recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, true);

            int slotCount = recordStore.getNumRecords();
            if (slotCount == 7) {
                // A placeholder header is one byte long, while saveRound writes three, so a longer
                // record 2 means a real save.
                if (recordStore.getRecord(2).length <= 1) {
                    hasSave = false;
                } else {
                    hasSave = true;
                }
            } else {
                // missing or outdated layout: recreate the seven save slots
                hasSave = false;
                // An empty new store needs no deletion; any other count means a different layout,
                // so it is replaced.
                if (slotCount > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(SAVE_RECORD_STORE_NAME);
                    recordStore = RecordStore.openRecordStore(SAVE_RECORD_STORE_NAME, true);
                }

                // Record ids in a new RecordStore start at 1, so these calls create records 1–6 in
                // order and the experience array becomes record 7.
                buf[0] = 1;
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(buf, 0, 1);
                recordStore.addRecord(Unit.playerExp, 0, Unit.playerExp.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Splits content into lines no wider than lineLength, counting each character as its width
     * plus 1 pixel and keeping the explicit line breaks. Returns null for null content or font.
     * With 6-pixel characters and a limit of 20 the third character reaches 21 and starts a new
     * line.
     */
    private static String[] wrapText(String content, Font font,
                                     int lineLength) {
        if (content == null || font == null)
            return null;

        StringBuffer sb = new StringBuffer(content);

        char[] tmp = content.toCharArray();
        int len = tmp.length;
        int lineWidth = 0;
        int idx = 0;
        int lines = 0;

        for (int counter = 0; counter < len; counter++) {

            if (tmp[counter] == '\n') {
                lines++;
                lineWidth = 0;
            } else {
                // The extra pixel per character matches the spacing used to measure the limit; an
                // overflowing character starts the new line's width.
                lineWidth += font.charWidth(tmp[counter]) + 1;

                if (lineWidth > lineLength) {
                    // idx counts the breaks already inserted, since each one shifts later
                    // positions in sb by one relative to tmp.
                    sb = sb.insert(counter + idx, '\n');
                    lines++;
                    idx++;
                    lineWidth = font.charWidth(tmp[counter]) + 1;
                }
            }
        }
        // lines counted the breaks; one more gives the number of lines.
        lines++;
        // The trailing newline ends the last line too, so splitLines finds one separator per line.
        return splitLines(sb.append('\n').toString(), '\n', lines);
    }

    /**
     * Cuts seq into exactly `lines` strings at each splitter; if the splitters run out early the
     * rest of seq fills the next slot and the remaining slots stay null.
     */
    private static String[] splitLines(String seq,
                                       char splitter,
                                       int lines) {
        String strings[] = new String[lines];
        int idx;

        for (int counter = 0;
             counter < lines; counter++) {

            idx = seq.indexOf(splitter);

            if (idx == -1) {
                strings[counter] = seq;
                break;
            } else {
                strings[counter] = seq.substring(0, idx);
                seq = seq.substring(idx + 1);
            }
        }

        return strings;
    }

    /**
     * Runs every due action (delay below 10000) once, then removes from GameAction.pending every
     * action listed in GameAction.ready. Removal is done afterwards because removing from a Vector
     * while enumerating it would skip entries. Returns false only for an empty queue.
     */
    private static boolean runActions(Vector units,
                                                 Vector list) {
        if (list.isEmpty()) return false;

        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            GameAction act = (GameAction) e.nextElement();
            if (act.delay < 10000)
                GameAction.runAction(act);
        }

        // ready is emptied after use so finished actions are removed only once.
        removeElements(GameAction.pending, GameAction.ready);
        GameAction.ready.removeAllElements();
        return true;
    }

    /**
     * Removes from coll1 the first match of each element of coll2.
     */
    private static void removeElements(Vector coll1, Vector coll2) {
        Enumeration e = coll2.elements();
        while (e.hasMoreElements()) {
            coll1.removeElement(e.nextElement());
        }
    }
}
