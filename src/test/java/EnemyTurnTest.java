/*
 * Ends 亚瑟's turn through the unit menu without acting and lets the enemy turn play out, paging any
 * dialogue, until round 2 begins. It then checks where the leader and the hunter walked, the
 * hunter's shot on 亚瑟, the prophet's heal of the leader, and that all three spent their action
 * points.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTurnTest {
    @Test
    public void enemiesWalkToTheirTargetsAttackOrCastAndMonksHeal() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1), leader = Game.unit(19), hunter = Game.unit(11), prophet = Game.unit(39);
        // Wounds the leader so the prophet has a friend to heal: 15 + 30 gives the 45 checked
        // below.
        leader.hp = 15;
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.playUntil("our turn again", () -> Unit.turnCount == 2);
        Game.settle();

        assertEquals("the leader walked its four tiles towards 亚瑟", 8, leader.mapX);
        assertEquals(13, leader.mapY);
        assertEquals("the hunter came within two tiles and shot 亚瑟", 8, hunter.mapX);
        assertEquals(14, hunter.mapY);
        assertEquals(70 - (hunter.attack - arthur.defense), arthur.hp);
        assertEquals("the prophet healed the wounded leader", 15 + 30, leader.hp);
        assertEquals(40 - 5, prophet.mp);
        assertEquals(0, leader.actionPoints + hunter.actionPoints + prophet.actionPoints);
    }
}
