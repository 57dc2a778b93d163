/*
 * Sets 亚瑟's hp to 0 and waits for the game-over screen, whose only painted text is 游戏结束. It checks
 * that 亚瑟 is removed and that the title menu returns with its cursor on 3, 新游戏.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LoseTest {
    @Test
    public void losingArthurEndsTheGame() throws Exception {
        Game.start();
        Game.toBattle();
        Game.unit(1).hp = 0;
        Game.waitFor("the end", () -> Game.screen() == Game.END);
        assertEquals("游戏结束|", Game.painted());
        assertNull(Game.unit(1));
        Game.waitFor("the title menu", () -> Game.screen() == Game.TITLE);
        assertEquals(3, Game.menuCursor());
    }
}
