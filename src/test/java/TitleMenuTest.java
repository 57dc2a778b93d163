/*
 * Checks the boot sequence and the title menu: the screens seen in order, how the cursor moves,
 * and that the help and about pages open, respond to keys and return to the title.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class TitleMenuTest {
    /**
     * Game.start runs once for the class, so the test sees the screen record left by booting.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsSplashThenLoadingFramesThenTitleMenuWithHelpAndAboutPages() throws Exception {
        assertEquals(",0,1,2", Game.screensSeen);
        assertEquals("new game is selected first", 3, Game.menuCursor());

        Game.press(Canvas.KEY_NUM8);
        // One press moves the cursor from 3 to 5 because entry 4, continue, is skipped when there
        // is no save.
        assertEquals("continue is passed over while there is no save", 5, Game.menuCursor());
        Game.press(Canvas.KEY_NUM2);
        assertEquals(3, Game.menuCursor());
        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(Game.HELP, Game.screen());
        assertTrue(Game.painted().contains("每个兵种作战时都会积累一定的经验"));
        int top = ((Integer) Game.get("textY")).intValue();
        Game.press(Canvas.KEY_NUM8);
        // Each press of 8 scrolls the help text by 20, and 2 then brings textY to 10, so the text
        // starts at its top.
        assertEquals(top - 20, ((Integer) Game.get("textY")).intValue());
        Game.press(Canvas.KEY_NUM2);
        assertEquals(10, ((Integer) Game.get("textY")).intValue());
        Game.press(Canvas.KEY_NUM5);
        assertEquals(Game.TITLE, Game.screen());
        // Leaving help with 5 keeps the cursor on the help entry.
        assertEquals(5, Game.menuCursor());

        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(Game.ABOUT, Game.screen());
        assertTrue(Game.painted().contains("圆桌骑士团2-屠龙"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(Game.TITLE, Game.screen());
        // Leaving about with the right soft key puts the cursor back on 3, new game, rather than
        // on the about entry.
        assertEquals(3, Game.menuCursor());
    }
}
