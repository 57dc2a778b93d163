/*
 * Takes 亚瑟 through a move. The unit menu opens on move, and choosing it fills Unit.moveTable. A
 * tile out of reach is refused with a message, while a reachable tile walks him there and opens
 * the after-move menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class MoveTest {
    /**
     * Moves the map cursor one tile per press, settling after each so the next press starts from a
     * still cursor.
     */
    private static void cursor(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.press(key);
            Game.settle();
        }
    }

    @Test
    public void moveShowsTheReachableTilesRefusesAnotherAndWalksTheUnitThere() throws Exception {
        Game.start();
        Game.toBattle();
        Unit arthur = Game.unit(1);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(Game.UNIT_MENU, Game.screen());
        assertEquals("move is offered first when nothing is in reach", 2, Game.menuCursor());
        Game.press(Canvas.KEY_NUM5);
        Game.painted();
        // Values fall by one per tile, from 3 on 亚瑟's own tile (8,16) to 0 three tiles up; -1
        // marks a tile another unit stands on.
        assertEquals(3, Unit.moveTable[8][16]);
        assertEquals("three tiles for six action points", 0, Unit.moveTable[8][13]);
        assertEquals("an enemy stands there", -1, Unit.moveTable[8][12]);
        assertEquals("墨林 stands there", -1, Unit.moveTable[7][17]);

        // Four steps up from (8,16) reach (8,12), the enemy's tile, so the move is refused.
        cursor(Canvas.KEY_NUM2, 4);
        Game.send(Canvas.KEY_NUM5);
        Game.waitFor("无法移动到该处", () -> "无法移动到该处".equals(Game.says()));
        assertEquals(16, arthur.mapY);

        Game.settle();
        // One step back down, to (8,13), the farthest reachable tile.
        cursor(Canvas.KEY_NUM8, 1);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the after-move menu", () -> Game.screen() == Game.AFTER_MOVE_MENU);
        assertEquals(8, arthur.mapX);
        assertEquals(13, arthur.mapY);
        assertEquals(13 << 4, arthur.pixelY);
        // Walking the three tiles leaves 1 action point.
        assertEquals(1, arthur.actionPoints);
    }
}
