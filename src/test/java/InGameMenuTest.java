/*
 * Opens the in-game menu with the left soft key during battle and checks the painted order of its
 * entries. It then uses three of them: the victory condition page, which 5 shows and 5 hides
 * again, resume, and new game, which returns to chapter 1's story. The right soft key is also
 * checked as a way back to the battle.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class InGameMenuTest {
    @Test
    public void leftSoftKeyOpensTheMenuWithVictoryConditionResumeAndNewGame() throws Exception {
        Game.start();
        Game.toBattle();
        Game.press(Game.LEFT_SOFT);
        assertEquals(Game.TITLE, Game.screen());
        assertEquals(0, Game.menuCursor());
        String menu = Game.painted();
        assertTrue(menu, menu.startsWith("胜利条件|恢复|保存进度|新游戏|读取进度|帮助|关于|退出|"));

        Game.press(Canvas.KEY_NUM5);
        assertTrue(Unit.goalShown);
        assertTrue(Game.painted().startsWith("胜利条件:我方不减"));
        Game.press(Canvas.KEY_NUM5);
        assertFalse(Unit.goalShown);
        Game.waitFor("the battle", () -> Game.screen() == Game.CAMPAIGN);

        // Entry 1 is 恢复, resume; a single 8 from the top reaches it.
        Game.press(Game.LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Game.waitFor("恢复", () -> Game.screen() == Game.CAMPAIGN);
        Game.press(Game.LEFT_SOFT, Game.RIGHT_SOFT);
        Game.waitFor("back", () -> Game.screen() == Game.CAMPAIGN);

        Game.press(Game.LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(3, Game.menuCursor());
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("a new game's story", () -> Unit.storyMode && WarGameCanvas.chapter == 1);
        // Unit 19, an enemy of chapter 2's battle, no longer exists once chapter 1 starts again.
        assertNull(Game.unit(19));
    }
}
