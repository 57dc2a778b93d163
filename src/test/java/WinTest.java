/*
 * Sets hp to 0 on every unit with kind 0 and side 1, then checks that chapter three loads, plays
 * on to the victory screen, and returns to the title menu with no game running.
 */
import java.util.Enumeration;

import org.junit.Test;

import static org.junit.Assert.*;

public class WinTest {
    @Test
    public void defeatingEveryEnemyLoadsTheLastChapterWhichEndsInVictory() throws Exception {
        Game.start();
        Game.toBattle();
        Enumeration e = Unit.units.elements();
        while (e.hasMoreElements()) {
            Unit u = (Unit) e.nextElement();
            if (u.kind == 0 && u.side == 1) u.hp = 0;
        }
        Game.waitFor("chapter 3", () -> WarGameCanvas.chapter == 3 && Unit.paused);
        assertTrue(Game.says().startsWith("亚瑟：误会已经解开"));
        Game.playUntil("the end", () -> Game.screen() == Game.END);
        // The painted text, including its trailing separator, must be exactly the victory message.
        assertEquals("你赢了!|", Game.painted());
        Game.waitFor("the title menu", () -> Game.screen() == Game.TITLE);
        assertFalse((Boolean) Game.get("inGame"));
    }
}
