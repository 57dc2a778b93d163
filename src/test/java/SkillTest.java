/*
 * Opens the skill list from the unit menu and checks that it holds the skills of the unit's rank
 * with their mp costs. A skill aimed at an empty tile is refused, while 勇气 cast on 亚瑟 himself
 * raises his attack. Once control passes to 墨林, raised to rank 2 with 10 mp, the list shows four
 * skills and the cursor skips 圣祷, which costs 20.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class SkillTest {
    /**
     * 5 opens the unit menu on move, at 2, and 2 moves the cursor up to the skill entry at 1.
     */
    private static void openSkills() throws Exception {
        Game.press(Canvas.KEY_NUM5);
        Game.press(Canvas.KEY_NUM2);
        assertEquals(1, Game.menuCursor());
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the skill list", () -> Game.screen() == Game.SKILL_MENU);
        Thread.sleep(150);
    }

    @Test
    public void skillListByRankGreysWhatMpCannotPayAndTargetsOrRefuses() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1);
        openSkills();
        assertArrayEquals(new String[]{"勇气 10"}, (String[]) Game.get("currentMenuItems"));
        assertTrue(Game.painted().contains("提高自身"));

        Game.press(Canvas.KEY_NUM5);
        assertEquals(6, Unit.actionState);
        // One tile up from 亚瑟 is (8,15), which is empty here.
        Game.press(Canvas.KEY_NUM2);
        Game.settle();
        Game.send(Canvas.KEY_NUM5);
        Game.waitFor("a refusal on an empty tile", () -> "无法对此目标施加该技能".equals(Game.says()));
        Game.settle();
        // Back down onto 亚瑟 himself, the target of 勇气.
        Game.press(Canvas.KEY_NUM8);
        Game.settle();
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("勇气", () -> arthur.attack == 20);
        assertEquals(4, arthur.attackBuff);
        assertEquals(0, arthur.mp);

        final Unit merlin = Game.unit(4);
        Game.waitFor("control to pass on", () -> Unit.currentUnit == merlin);
        Game.settle();
        merlin.rank = 2;
        merlin.mp = 10;
        openSkills();
        assertArrayEquals(new String[]{"祈祷 5", "圣火 10", "急行 10", "圣祷 20"}, (String[]) Game.get("currentMenuItems"));
        // From 0, 2 wraps to the bottom and passes over 圣祷 at 3 to stop on 2; 8 from there passes
        // over it again and wraps to 0.
        Game.press(Canvas.KEY_NUM2);
        assertEquals("圣祷 costs 20: passed over", 2, Game.menuCursor());
        Game.press(Canvas.KEY_NUM8);
        assertEquals(0, Game.menuCursor());
    }
}
