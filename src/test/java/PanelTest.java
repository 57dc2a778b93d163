/*
 * Checks that the status panel paints the name, level, hp, mp, attack and experience of the unit
 * under the map cursor. Moving the cursor onto 墨林 switches the panel to him, and an empty tile
 * leaves currentUnit null and paints no 体 label.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class PanelTest {
    @Test
    public void theCursorShowsTheUnitUnderItInThePanel() throws Exception {
        Game.start();
        Game.toBattle();
        assertSame(Game.unit(1), Unit.currentUnit);
        String panel = Game.painted();
        assertTrue(panel, panel.contains("亚瑟 |级1|体|70|法|10|攻|15|经|0|"));

        // Left, then down, from 亚瑟 at (8,16) lands on 墨林 at (7,17).
        Game.press(Canvas.KEY_NUM4);
        Game.settle();
        Game.press(Canvas.KEY_NUM8);
        Game.settle();
        assertSame(Game.unit(4), Unit.currentUnit);
        panel = Game.painted();
        assertTrue(panel, panel.contains("墨林 |级1|体|55|法|20|攻|10|经|0|"));

        Game.press(Canvas.KEY_NUM2);
        Game.settle();
        assertNull("no unit under the cursor", Unit.currentUnit);
        assertFalse(Game.painted().contains("体"));
    }
}
