/*
 * Drives one attack by 亚瑟 through the canvas's key handling. The first 5 opens his unit menu with
 * attack on top, the second 5 offers one of two enemies moved next to him, 2 switches to the
 * other, and a last 5 strikes. The hit is checked through the floating damage label and the
 * target's hp. A second attack, after the turn is handed back, removes the struck unit from
 * Unit.units and leaves the other in place.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class AttackTest {
    @Test
    public void attackPicksATargetInRangeDealsAttackLessDefenceAndRemovesTheFallen() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1);
        final Unit archer = Game.unit(11);
        Unit monk = Game.unit(39);
        // Only the map coordinates change here, not the pixels, which is enough to put both
        // enemies beside 亚瑟 as targets.
        archer.mapX = 8;
        archer.mapY = 15;
        monk.mapX = 7;
        monk.mapY = 16;

        Game.press(Canvas.KEY_NUM5);
        assertEquals("attack is offered first", 0, Game.menuCursor());
        Game.press(Canvas.KEY_NUM5);
        Game.settle();
        Unit first = Unit.selectedUnit;
        assertTrue(first == archer || first == monk);
        Game.press(Canvas.KEY_NUM2);
        Game.settle();
        final Unit picked = Unit.selectedUnit;
        assertTrue("2 picks the other target", picked != first && (picked == archer || picked == monk));
        Unit other = picked == archer ? monk : archer;
        int otherHp = other.hp;

        // Sets hp to the damage plus 5 so that one blow leaves exactly 5; for example, attack 15
        // and defence 2 give hp 18, and the hit leaves 5.
        picked.hp = (byte) (arthur.attack - picked.defense + 5);
        // send rather than press, so the waits below can still catch the floating label, which
        // shows only for a moment.
        Game.send(Canvas.KEY_NUM5);
        final String damage = "体 -" + (arthur.attack - picked.defense);
        Game.waitFor("the floating damage", () -> Game.floating(damage));
        Game.waitFor("the hit", () -> picked.hp == 5);
        Game.settle();
        assertEquals(otherHp, other.hp);
        assertEquals(0, arthur.actionPoints);

        Game.giveTurnTo(arthur);
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        Game.settle();
        // The target list may open on either enemy, so 2 switches to the struck one when needed.
        if (Unit.selectedUnit != picked) Game.press(Canvas.KEY_NUM2);
        Game.settle();
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the fallen unit to be removed", () -> !Unit.units.contains(picked));
        assertTrue(Unit.units.contains(other));
    }
}
