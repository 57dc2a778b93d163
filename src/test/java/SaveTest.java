/*
 * Saves a battle in progress through the in-game menu, starts a new game, then continues from the
 * save. It checks that the chapter, 亚瑟's tile, hp, mp and action points, the round, the experience
 * and the held-back script actions all come back as saved. A second test writes two units with
 * Unit.writeUnit after a leading count and reads them back with Unit.readUnits through a
 * BufferedInputStream.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class SaveTest {
    /**
     * Counts pending script actions that are held back: those with a delay of 10000 or more, or
     * those of type 21.
     */
    private static int heldBack() {
        int n = 0;
        Enumeration e = GameAction.pending.elements();
        while (e.hasMoreElements()) {
            GameAction a = (GameAction) e.nextElement();
            if (a.delay >= 10000 || a.type == 21) n++;
        }
        return n;
    }

    @Test
    public void continueBringsBackChapterUnitsRoundExperienceAndTheScript() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1);
        // 5, 5 chooses move from the unit menu. The two presses of 2 move the cursor two tiles up,
        // to (8,14), and 5 walks 亚瑟 there.
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM2);
        Game.settle();
        Game.press(Canvas.KEY_NUM2);
        Game.settle();
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the after-move menu", () -> Game.screen() == Game.AFTER_MOVE_MENU);
        // 8 then 5 picks the second entry of the after-move menu; after loading, his action points
        // read 0.
        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.settle();
        // Values that differ from a fresh battle's, which has hp 70 and round 1, so the load can
        // be told apart from a new game.
        arthur.hp = 33;
        arthur.mp = 4;
        Unit.playerExp[0] = 7;
        Unit.turnCount = 3;
        int script = heldBack();
        assertEquals("the trigger, its two lines and the unchosen option's line", 4, script);

        // Two presses of 8 reach entry 2, 保存进度.
        Game.press(Game.LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.waitFor("saved", () -> Game.screen() == Game.CAMPAIGN);

        // Entry 3 is 新游戏.
        Game.press(Game.LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.waitFor("a new game", () -> Unit.storyMode);
        Game.press(Canvas.KEY_NUM5);
        Game.playUntil("a new battle", () -> Game.screen() == Game.CAMPAIGN);
        Game.settle();
        assertEquals(70, Game.unit(1).hp);
        assertEquals(1, Unit.turnCount);

        // Entry 4 is 读取进度.
        Game.press(Game.LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals("continue shows once a save exists", 4, Game.menuCursor());
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the saved battle", () -> Game.screen() == Game.CAMPAIGN && Unit.turnCount == 3);
        Game.settle();
        arthur = Game.unit(1);
        assertEquals(2, WarGameCanvas.chapter);
        assertEquals(8, arthur.mapX);
        assertEquals(14, arthur.mapY);
        assertEquals(14 << 4, arthur.pixelY);
        assertEquals(33, arthur.hp);
        assertEquals(4, arthur.mp);
        assertEquals(0, arthur.actionPoints);
        // 墨林 has not acted, so he comes back with full action points.
        assertEquals(Game.unit(4).maxActionPoints, Game.unit(4).actionPoints);
        assertEquals(7, Unit.playerExp[0]);
        assertEquals(script, heldBack());
        assertNotNull("the chapter's texts are back", Game.unit(58));
    }

    @Test
    public void everySavedUnitIsReadBackFromABufferedStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(2);
        // Writes ids 1 and 4 with hp 31 and 34, after a leading 2 that matches the number of units
        // written.
        for (int id = 1; id <= 4; id += 3) {
            Unit u = new Unit((byte) 0);
            u.id = (byte) id;
            u.hp = (byte) (30 + id);
            Unit.writeUnit(dos, u);
        }
        Vector units = Unit.readUnits(new BufferedInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, units.size());
        assertEquals(4, ((Unit) units.elementAt(1)).id);
        assertEquals(34, ((Unit) units.elementAt(1)).hp);
    }
}
