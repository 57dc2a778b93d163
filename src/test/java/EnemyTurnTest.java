import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTurnTest {
    @Test
    public void enemiesWalkToTheirTargetsAttackOrCastAndMonksHeal() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1), leader = Game.unit(19), knight = Game.unit(7), assassin = Game.unit(35),
                monk = Game.unit(15);
        leader.hp = 15;
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.playUntil("our turn again", () -> Unit.turnCount == 2);
        Game.settle();

        assertEquals("the leader walked its four tiles towards 亚瑟", 8, leader.mapX);
        assertEquals(13, leader.mapY);
        assertEquals("the monk healed the wounded leader", 15 + 30, leader.hp);
        assertEquals(15, monk.mp);
        assertEquals("the knight, out of reach, took 勇气", 20, knight.maxHp);
        assertEquals(0, knight.mp);
        assertEquals("the assassin struck 亚瑟 with 毒刺", 70 - (25 - 6), arthur.hp);
        assertEquals(4, arthur.marked);
        assertEquals(10, assassin.mp);
        assertEquals(0, leader.actionPoints + knight.actionPoints + assassin.actionPoints + monk.actionPoints);
    }
}
