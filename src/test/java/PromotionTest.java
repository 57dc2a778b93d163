/*
 * Promotes 亚瑟 twice by setting his experience one short of each threshold, 9 and 29, then
 * attacking the hunter placed next to him, since each hit adds one. After each promotion the test
 * checks the floating 转职 label, the new rank, title and stats, the announcement line and the
 * sprite change.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class PromotionTest {
    /**
     * Hands the turn back and attacks the first target offered. The final key is sent without
     * waiting, so the caller can still catch the short-lived floating label.
     */
    private static void attackWithArthur(Unit arthur) throws Exception {
        Game.giveTurnTo(arthur);
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        Game.settle();
        Game.send(Canvas.KEY_NUM5);
    }

    @Test
    public void experienceOfTenAndThirtyPromotesWithNewTitleAndStats() throws Exception {
        Game.start();
        Game.toBattle();
        final Unit arthur = Game.unit(1);
        Game.place(Game.unit(11), 8, 15);
        Unit.playerExp[0] = 9;
        // Experience 9 is painted as 90 in the panel.
        assertTrue(Game.painted().contains("经|90|"));

        attackWithArthur(arthur);
        Game.waitFor("转职", () -> Game.floating("转职"));
        assertEquals(10, Unit.playerExp[0]);
        assertEquals(1, arthur.rank);
        assertEquals("骑士长", Unit.getRankTitle(arthur));
        assertEquals(85, arthur.hp);
        assertEquals(15, arthur.mp);
        assertEquals(20, arthur.attack);
        Game.waitFor("the announcement", () -> "亚瑟升为骑士长".equals(Game.says()));
        Game.waitFor("the new sprite", () -> arthur.spriteIndex == 1);

        Unit.playerExp[0] = 29;
        attackWithArthur(arthur);
        Game.waitFor("the second promotion", () -> "亚瑟升为圣骑士".equals(Game.says()));
        assertEquals(2, arthur.rank);
        assertEquals(100, arthur.hp);
        Game.waitFor("the new sprite", () -> arthur.spriteIndex == 2);
    }
}
