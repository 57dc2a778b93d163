/*
 * Starts a new game and checks that chapter one's story text is spoken and painted, that keys 8
 * and 2 change Unit.storySpeed, and that the story ends by loading chapter two with play paused.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class StoryTest {
    @Test
    public void newGameScrollsTheStoryAtTheChosenSpeedThenLoadsChapterTwo() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(1, WarGameCanvas.chapter);
        assertTrue(Game.says().startsWith("萨克逊人勾结冰风谷"));
        assertTrue(Game.painted().contains("萨克逊人勾结冰风谷"));

        Game.press(Canvas.KEY_NUM8);
        assertEquals("8 speeds the story up", 1, Unit.storySpeed);
        // Only the low bit is tracked: at speed 1 the frame counter drops by two per tick, so its
        // parity stays the same at every check below.
        int parity = Unit.storyFramesLeft & 1;
        for (int i = 0; i < 8; i++) {
            Thread.sleep(70);
            assertEquals("fast: two frames a tick", parity, Unit.storyFramesLeft & 1);
        }
        Game.press(Canvas.KEY_NUM2);
        assertEquals(0, Unit.storySpeed);
        Game.press(Canvas.KEY_NUM2);
        assertTrue("2 again slows it down", Unit.storySpeed >= 2);
        // From the slow setting, two presses of 8 bring the speed back to 1, and the wait below
        // runs at that speed.
        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(1, Unit.storySpeed);

        Game.waitFor("the story to end", () -> WarGameCanvas.chapter == 2 && Unit.paused);
        assertNotNull(Game.unit(1));
        assertTrue(Game.says().startsWith("亚瑟：德恩郡的风光果然不错"));
    }
}
