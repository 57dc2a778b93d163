import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts GameMidlet in MicroEmulator without a window and plays it through the canvas's own key handling. */
class Game {
    /**
     * Key codes of the left and right soft keys, as the canvas receives them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Values of the canvas's private screen field, one for each view.
     */
    static final int TITLE = 2, CAMPAIGN = 4, UNIT_MENU = 5, CUTSCENE = 7, HELP = 10, END = 11, ABOUT = 20,
            AFTER_MOVE_MENU = 52, SKILL_MENU = 53;

    static WarGameCanvas canvas;
    /**
     * Comma-separated list of screens seen during start(). A screen is added only when it differs
     * from the last one logged.
     */
    static String screensSeen = "";

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // The system class loader makes the static fields the tests read and write the same ones
        // the running midlet uses. 240x320 matches the image that painted() draws onto.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
        waitFor("title menu", () -> {
            if (GameMidlet.canvas == null) return false;
            if (!screensSeen.endsWith("," + screen())) screensSeen += "," + screen();
            return screen() == TITLE;
        });
        canvas = GameMidlet.canvas;
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Fails after 30 seconds and polls every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static int screen() throws Exception {
        return ((Integer) get("screen")).intValue();
    }

    static int menuCursor() throws Exception {
        // menuCursor is a byte field, so it unboxes as Byte, not Integer.
        return ((Byte) get("menuCursor")).intValue();
    }

    /** Hands the turn back to a unit of ours that has acted, as if its turn came round again. */
    static void giveTurnTo(Unit u) throws Exception {
        // Settle first, so no running action overwrites the unit set below.
        settle();
        Unit.currentUnit = u;
        Unit.selectUnit(u);
        // Full action points let a unit that has already acted go again.
        u.actionPoints = u.maxActionPoints;
    }

    static Object get(String field) throws Exception {
        Field f = WarGameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        // Only static fields can be read, since the object passed is null.
        return f.get(null);
    }

    /** Presses and releases a key, without waiting: for what shows only a moment after it. */
    static void send(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Presses and releases a key, then lets the game loop take it. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            send(k);
            // The loop empties keyQueue as it takes each key. The 250 ms pause gives it time to
            // act on one key before the next arrives.
            waitFor("key taken", () -> ((Vector) get("keyQueue")).isEmpty());
            Thread.sleep(250);
        }
    }

    /** Waits until no script action, walk or effect is running: the game's own pendingState() below 3. */
    static void settle() throws Exception {
        final java.lang.reflect.Method state = WarGameCanvas.class.getDeclaredMethod("pendingState");
        state.setAccessible(true);
        // pendingState is private, so it is called by reflection. The 150 ms pause follows once it
        // drops below 3.
        waitFor("actions to finish", () -> ((Integer) state.invoke(canvas)).intValue() < 3);
        Thread.sleep(150);
    }

    /** Title menu → new game → skip the story → the opening dialogue of chapter 2, option 0 → the battle. */
    static void toBattle() throws Exception {
        newGame();
        press(Canvas.KEY_NUM5);
        waitFor("chapter 2 dialogue", () -> WarGameCanvas.chapter == 2 && Unit.paused);
        // Pages through the opening dialogue until no script command is left. While the game is
        // not paused, the script runs on its own.
        while (Unit.pendingCommand != 0) {
            if (Unit.paused) press(Canvas.KEY_NUM5);
            else Thread.sleep(20);
        }
        waitFor("battle", () -> screen() == CAMPAIGN);
        settle();
    }

    /** Waits, turning the pages of any dialogue that comes up on the way. */
    static void playUntil(String what, Condition c) throws Exception {
        waitFor(what, () -> {
            if (Unit.paused) press(Canvas.KEY_NUM5);
            return c.holds();
        });
    }

    static void newGame() throws Exception {
        // This only works from the title menu.
        assertTrue(screen() == TITLE);
        press(Canvas.KEY_NUM5);
        waitFor("story", () -> Unit.storyMode);
    }

    /** Calls one of the canvas's private static methods, as the game itself does. */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        java.lang.reflect.Method m = WarGameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Invoked on null, so only static methods can be called.
        return m.invoke(null, args);
    }

    static void place(Unit u, int x, int y) {
        u.mapX = (byte) x;
        u.mapY = (byte) y;
        // The pixel position is the tile times 16 (tile 8 is pixel 128), so the drawn position
        // matches the new tile.
        u.pixelX = x << 4;
        u.pixelY = y << 4;
    }

    static Unit unit(int id) {
        return Unit.findById(id);
    }

    /** Whether a floating text (a kind-4 unit) shows this label. */
    static boolean floating(String text) {
        Enumeration e = Unit.units.elements();
        while (e.hasMoreElements()) {
            Unit u = (Unit) e.nextElement();
            // Only kind-4 units count, and they are compared on label.
            if (u.kind == 4 && text.equals(u.label)) return true;
        }
        return false;
    }

    static String says() {
        // Null while no line is shown.
        return Unit.currentLine == null ? null : Unit.currentLine.label;
    }

    /** Paints the canvas onto a Graphics that keeps the strings drawn. */
    static String painted() {
        final StringBuffer sb = new StringBuffer();
        // Only drawString is recorded, each string followed by '|'. Colours, rectangles, images
        // and clip are ignored, and fonts go to a real 240x320 Graphics.
        final Graphics real = Image.createImage(240, 320).getGraphics();
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { sb.append(s).append('|'); }
            public void setFont(Font f) { real.setFont(f); }
            public void setColor(int c) { }
            public void setColor(int r, int g, int b) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void setClip(int x, int y, int w, int h) { }
        });
        return sb.toString();
    }
}
