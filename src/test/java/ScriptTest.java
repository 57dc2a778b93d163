/*
 * Plays the chapter 2 opening script. The left soft key skips the chapter 1 story, 5 pages through
 * the dialogue, the second of two options is chosen, and a tutorial line long enough to scroll is
 * read. The test then moves 亚瑟 onto a trigger tile and checks that the trigger's line and the line
 * after it play. The unchosen option's line is never released.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScriptTest {
    @Test
    public void openingDialogueChoiceAndTriggerReleaseTheirLinesThenTheMarkStartsTheBattle() throws Exception {
        Game.start();
        Game.newGame();
        // The left soft key skips the story straight to chapter 2.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("chapter 2", () -> WarGameCanvas.chapter == 2 && Unit.paused);
        assertEquals(Game.CUTSCENE, Game.screen());
        assertTrue(Game.says().startsWith("亚瑟：德恩郡"));
        // 1 is 亚瑟's unit id; the 19 below is 葛伦's.
        assertEquals("the speaker bobs", 1, Unit.speakerId);
        assertTrue(Game.painted().contains("亚瑟：德恩郡"));

        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("next page", () -> Game.says() != null && Game.says().startsWith("葛伦：站住"));
        assertEquals(19, Unit.speakerId);

        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the choice", () -> Unit.optionCount == 2);
        assertEquals("上前解释", Unit.options[0].label);
        assertEquals("小心应战", Unit.options[1].label);
        // Two presses of 8 leave optionIndex at 1, so the cursor stops on the last of the two
        // options instead of wrapping.
        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(1, Unit.optionIndex);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the second option's line", () -> Game.says() != null && Game.says().startsWith("墨林：小心"));
        assertEquals(0, Unit.optionCount);

        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the tutorial", () -> Game.says() != null && Game.says().startsWith("教学"));
        assertTrue(Unit.lineCount > 2);
        Game.press(Canvas.KEY_NUM5);
        assertEquals("a long line turns a page", 2, Unit.scrollLine);
        assertTrue(Game.says().startsWith("教学"));
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the battle", () -> Game.screen() == Game.CAMPAIGN);
        assertEquals(0, Unit.pendingCommand);
        assertFalse(Unit.paused);
        assertFalse("the first option's line was not released", Game.painted().contains("看来他们误会了我们"));

        Unit arthur = Game.unit(1);
        // (9,11) is the tile whose trigger releases 葛伦's line.
        arthur.mapX = 9;
        arthur.mapY = 11;
        Game.waitFor("the trigger's line", () -> Game.says() != null && Game.says().startsWith("葛伦：圆桌骑士团"));
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the line after it", () -> Game.says() != null && Game.says().startsWith("亚瑟：我们想走小路"));
    }
}
