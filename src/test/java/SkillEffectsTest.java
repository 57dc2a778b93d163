/*
 * Casts each skill code from 100 to 109 straight through the canvas's private tryAction and checks
 * hp, mp, attack, action points and buff counters after each cast. It then plays four rounds,
 * ending turns through the unit menu, to watch the timed effects count down and wear off. The
 * casts run in sequence on one battle, so each expected hp follows from the one before; the
 * hunter, for example, goes 88, 62, 47, 34, 24.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class SkillEffectsTest {
    /**
     * Makes the caster the current unit, casts at tile (x, y), and requires tryAction to report
     * that it found a target.
     */
    private static void cast(Unit caster, int x, int y, int skill) throws Exception {
        Unit.currentUnit = caster;
        Object done = Game.call("tryAction", new Class[]{Unit.class, int.class, int.class, byte.class},
                new Object[]{caster, new Integer(x), new Integer(y), new Byte((byte) skill)});
        assertEquals("skill " + skill + " finds its target", Boolean.TRUE, done);
        Game.settle();
    }

    @Test
    public void theTenSkillsDoWhatTheirDescriptionsSay() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1), merlin = Game.unit(4), archer = Game.unit(5);
        Unit hunter = Game.unit(11), prophet = Game.unit(39), leader = Game.unit(19);
        // Puts the hunter right above 亚瑟, at (8,15).
        Game.place(hunter, 8, 15);

        arthur.mp = 10;
        cast(arthur, 7, 17, 100);
        // 墨林's attack goes from 10 to 15; attackBuff 4 is the counter that later falls to 0.
        assertEquals("勇气: 攻 +5", 15, merlin.attack);
        assertEquals(4, merlin.attackBuff);
        assertEquals(0, arthur.mp);
        arthur.mp = 10;
        cast(arthur, 7, 17, 100);
        assertEquals("勇气 does not stack", 15, merlin.attack);

        arthur.mp = 15;
        cast(arthur, 8, 15, 101);
        // 亚瑟's own attack is still 15 and the hunter's defence is 2, so two blows of 13 take 26:
        // 88 to 62.
        assertEquals("连击: two blows", 88 - 2 * (15 - 2), hunter.hp);
        assertEquals(0, arthur.mp);

        arthur.mp = 5;
        cast(arthur, 8, 15, 102);
        assertEquals("烈火: 15", 62 - 15, hunter.hp);

        archer.mp = 20;
        cast(archer, 8, 16, 103);
        // 敏锐 raises maxActionPoints from 6 to 8.
        assertEquals("敏锐: one more tile, two action points", 8, arthur.maxActionPoints);
        assertEquals(4, arthur.moveBuff);
        assertEquals(15, archer.mp);

        cast(archer, 8, 15, 104);
        assertEquals("毒刺: a blow", 47 - (15 - 2), hunter.hp);
        // marked 4 is the counter behind the 5-point poison checked in the rounds below.
        assertEquals(4, hunter.marked);
        assertEquals(10, archer.mp);

        Game.place(prophet, 9, 15);
        Game.place(leader, 9, 14);
        cast(archer, 9, 15, 105);
        assertEquals("穿透: 25 to each in the line", 75 - 25, prophet.hp);
        assertEquals(85 - 25, leader.hp);
        assertEquals(0, archer.mp);

        arthur.hp = 30;
        cast(merlin, 8, 16, 106);
        assertEquals("祈祷: +30", 60, arthur.hp);
        cast(merlin, 8, 16, 106);
        assertEquals("祈祷: no more than the maximum", 70, arthur.hp);
        assertEquals(10, merlin.mp);

        merlin.rank = 1;
        cast(merlin, 8, 15, 107);
        // The 3x3 is centred on the hunter at (8,15), so the prophet at (9,15) is inside it and
        // takes the 10.
        assertEquals("圣火: 10 to the enemies of the 3x3", 34 - 10, hunter.hp);
        assertEquals(50 - 10, prophet.hp);
        assertEquals("out of the caster's reach", 60, leader.hp);
        assertEquals("friends are spared", 70, arthur.hp);
        assertEquals(0, merlin.mp);

        merlin.rank = 2;
        merlin.mp = 10;
        arthur.actionPoints = 0;
        cast(merlin, 8, 16, 108);
        assertEquals("急行: action points full", arthur.maxActionPoints, arthur.actionPoints);

        merlin.mp = 20;
        arthur.hp = 20;
        archer.hp = 60;
        merlin.hp = 50;
        cast(merlin, 8, 17, 109);
        assertEquals("圣祷: +40", 60, arthur.hp);
        // Healing stops at full hp, so the archer goes from 60 to 88 and 墨林 from 50 to 55.
        assertEquals(88, archer.hp);
        assertEquals(55, merlin.hp);
        assertEquals(0, merlin.mp);

        // The prophet at 0 hp is removed. Our units are set to 127, the largest byte value, so the
        // enemy turns do not wear them down over the rounds.
        prophet.hp = 0;
        arthur.hp = merlin.hp = archer.hp = 127;
        Game.giveTurnTo(arthur);
        // Each round, 5 is pressed when the map cursor sits on the current unit. The loop then
        // moves its menu to entry 4, which ends the turn, and waits for our next round's banner.
        for (int round = 2; round <= 5; round++) {
            Game.playUntil("the unit menu", () -> {
                if (!Unit.paused && Unit.cursorUnit.mapX == Unit.currentUnit.mapX
                        && Unit.cursorUnit.mapY == Unit.currentUnit.mapY) Game.press(Canvas.KEY_NUM5);
                return Game.screen() == Game.UNIT_MENU;
            });
            while (Game.menuCursor() != 4) Game.press(Canvas.KEY_NUM8);
            Game.press(Canvas.KEY_NUM5);
            final String ours = "轮到我方\n第" + round + "回合";
            Game.playUntil("round " + round, () -> ours.equals(Game.says()));
            Game.settle();
            // The poison ticks once per enemy turn: 19, 14 and 9 at rounds 2 to 4. At round 5 the
            // hunter is still at 9, because marked has reached 0.
            if (round < 5) assertEquals("毒刺: 5 at each of the enemy's turns", 24 - 5 * (round - 1), hunter.hp);
        }
        assertEquals("勇气 wears off after three more rounds", 10, merlin.attack);
        assertEquals(0, merlin.attackBuff);
        assertEquals("敏锐 wears off", 6, arthur.maxActionPoints);
        assertEquals(0, arthur.moveBuff);
        assertEquals("毒刺: three times only", 24 - 15, hunter.hp);
        assertEquals(0, hunter.marked);
    }
}
