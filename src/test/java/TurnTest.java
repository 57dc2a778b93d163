/*
 * Plays one round of the first battle: Arthur rests, # hands Merlin's turn over, a menu choice
 * ends the whole side, and then the enemy turn runs until control returns for round 2 with action
 * points refilled.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class TurnTest {
    @Test
    public void restEndAndPoundPassControlThenTheEnemyTurnAndBackWithTheRoundCount() throws Exception {
        Game.start();
        Game.toBattle();
        final Unit arthur = Game.unit(1), merlin = Game.unit(4), archer = Game.unit(5);
        assertEquals(1, Unit.turnCount);
        // Setting mp to 2 makes the rest gain visible: 2 plus the shown 4 gives 6.
        arthur.mp = 2;
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8);
        Game.send(Canvas.KEY_NUM5);
        Game.waitFor("休息", () -> "亚瑟 技+4".equals(Game.says()));
        assertEquals(6, arthur.mp);
        assertEquals(0, arthur.actionPoints);
        Game.waitFor("the next unit", () -> Unit.currentUnit == merlin);
        Game.settle();

        Game.press(Canvas.KEY_POUND);
        Game.waitFor("# to hand over", () -> Unit.currentUnit == archer);
        Game.settle();

        // 5, 8, 8, 5 opens the action menu and picks the entry two below the first, 结束, which
        // spends the action points of every unit left on the side.
        Game.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("结束: the whole side is done", 0, merlin.actionPoints + archer.actionPoints);
        Game.playUntil("the enemy's turn", () -> "轮到敌方".equals(Game.says()));
        Game.playUntil("our turn again", () -> "轮到我方\n第2回合".equals(Game.says()));
        assertEquals(2, Unit.turnCount);
        assertEquals(arthur.maxActionPoints, arthur.actionPoints);
        assertEquals(merlin.maxActionPoints, merlin.actionPoints);
    }
}
