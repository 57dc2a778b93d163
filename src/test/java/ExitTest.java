/*
 * Moves the title menu cursor to its last entry, 7, selects it, and checks that the game loop
 * thread ends and WarGameCanvas.stopped is set.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitFromTheTitleMenuEndsTheMidlet() throws Exception {
        Game.start();
        final Thread loop = (Thread) Game.get("thread");
        Game.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(7, Game.menuCursor());
        Game.canvas.keyPressed(Canvas.KEY_NUM5);
        Game.waitFor("the game loop to end", () -> !loop.isAlive());
        assertTrue(WarGameCanvas.stopped);
    }
}
