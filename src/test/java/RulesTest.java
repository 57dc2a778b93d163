/*
 * Calls the canvas's private findTargetAt and unitTurnAction by reflection on a single battle that
 * is started once for the whole class, so the rules are checked without driving keys. Before each
 * test, six units are set back on fixed tiles at 100 hp with no target, so placements made in one
 * test do not carry into the next. findTargetAt tells whether a skill from one unit reaches
 * another. unitTurnAction reports the action an enemy of a given class, rank and mp chooses.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {
    /**
     * Shared by every test, because startBattle sets up the battle only once.
     */
    private static Unit arthur, merlin, archer, enemy;

    @BeforeClass
    public static void startBattle() throws Exception {
        Game.start();
        Game.toBattle();
        arthur = Game.unit(1);
        merlin = Game.unit(4);
        archer = Game.unit(5);
        enemy = Game.unit(11);
    }

    @Before
    public void clearTheBoard() throws Exception {
        Game.settle();
        // Each row is unit id, x, y: the enemies 19, 39 and 11 at the top, and our units 1, 4 and
        // 5 along row 16.
        int[][] spots = {{19, 1, 1}, {39, 3, 1}, {11, 10, 10}, {1, 10, 16}, {4, 12, 16}, {5, 14, 16}};
        for (int i = 0; i < spots.length; i++) {
            Unit u = Game.unit(spots[i][0]);
            Game.place(u, spots[i][1], spots[i][2]);
            u.hp = 100;
            u.target = null;
        }
    }

    /**
     * Returns what findTargetAt finds on the target's tile for a skill code, or null. Code 10 is
     * the knight's blow, 12 the archer's shot and 106 the heal.
     */
    private static Unit reach(Unit from, Unit to, int skill) throws Exception {
        return (Unit) Game.call("findTargetAt", new Class[]{Unit.class, int.class, int.class, byte.class},
                new Object[]{from, new Integer(to.mapX), new Integer(to.mapY), new Byte((byte) skill)});
    }

    @Test
    public void attackReachDependsOnClassAndRankAndSparesFriends() throws Exception {
        Game.place(arthur, 11, 11);
        arthur.rank = 0;
        // The enemy is at (10,10) and the knight at (11,11), a diagonal neighbour, which is
        // reached only from rank 1 on.
        assertNull("a knight of rank 0 does not strike diagonally", reach(arthur, enemy, 10));
        arthur.rank = 1;
        assertSame(enemy, reach(arthur, enemy, 10));
        Game.place(arthur, 10, 12);
        // (10,12) is two tiles straight below the enemy, which is out of a knight's reach.
        assertNull(reach(arthur, enemy, 10));

        Game.place(archer, 12, 12);
        archer.rank = 0;
        // From (12,12) to (10,10) is four tiles in all; from (10,12) it is two. Rank 2 reaches the
        // four.
        assertNull("an archer of rank 0 reaches two tiles in all", reach(archer, enemy, 12));
        Game.place(archer, 10, 12);
        assertSame(enemy, reach(archer, enemy, 12));
        Game.place(archer, 12, 12);
        archer.rank = 2;
        assertSame(enemy, reach(archer, enemy, 12));

        Game.place(merlin, 11, 11);
        // 墨林 is a friend of the archer, so an attack finds no target while a heal does.
        assertNull("no attack on a friend", reach(archer, merlin, 12));
        assertSame("a heal for a friend", archer, reach(merlin, archer, 106));
        assertNull(reach(merlin, enemy, 106));
    }

    /**
     * Sets the enemy up with the given class, rank and mp, full action points, no buffs and the
     * given target, and marks every tile of a fresh 20x20 moveTable as -1 before running its turn
     * action. A result of 0 returns the chosen skill code read from skillType; any other result is
     * returned negated, so resting shows as -2.
     */
    private static int enemyTurn(int unitClass, int rank, int mp, Unit target) throws Exception {
        enemy.unitClass = (byte) unitClass;
        enemy.rank = (byte) rank;
        enemy.mp = (byte) mp;
        enemy.attackBuff = 0;
        enemy.moveBuff = 0;
        enemy.target = target;
        enemy.actionPoints = 6;
        Unit.currentUnit = enemy;
        Unit.moveTable = new byte[20][20];
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++)
                Unit.moveTable[x][y] = -1;
        int result = ((Integer) Game.call("unitTurnAction", new Class[]{Unit.class}, new Object[]{enemy})).intValue();
        Unit.moveTable = null;
        Game.settle();
        return result == 0 ? ((Byte) Game.get("skillType")).intValue() : -result;
    }

    @Test
    public void anEnemyUsesWhatItsClassRankAndMpAllow() throws Exception {
        Game.place(arthur, 10, 11);
        // 亚瑟 at (10,11) stands right next to the enemy at (10,10).
        assertEquals("knight: a blow", 10, enemyTurn(0, 0, 10, arthur));
        assertEquals("knight of rank 1: 连击", 101, enemyTurn(0, 1, 15, arthur));
        Game.place(arthur, 12, 12);
        // (12,12) is four tiles from (10,10), outside a blow's reach.
        assertEquals("knight of rank 2 out of reach: 烈火", 102, enemyTurn(0, 2, 5, arthur));
        Game.place(arthur, 10, 14);
        assertEquals("knight of rank 0 out of reach: 勇气 on itself", 100, enemyTurn(0, 0, 10, arthur));
        assertEquals("without mp it rests", -2, enemyTurn(0, 0, 0, arthur));

        Game.place(arthur, 10, 12);
        // (10,12) is two tiles straight down, inside the archer's shot.
        assertEquals("archer: a shot", 12, enemyTurn(1, 0, 0, arthur));
        assertEquals("archer of rank 1: 毒刺", 104, enemyTurn(1, 1, 5, arthur));
        Game.place(merlin, 10, 11);
        // 墨林 at (10,11) and 亚瑟 at (10,12) stand in one line below the archer.
        assertEquals("archer of rank 2 with two in a line: 穿透", 105, enemyTurn(1, 2, 10, merlin));
        Game.place(arthur, 10, 14);
        Game.place(merlin, 12, 16);
        assertEquals("archer of rank 0 out of reach: 敏锐", 103, enemyTurn(1, 0, 5, arthur));

        Unit friend = Game.unit(19);
        Game.place(friend, 10, 11);
        assertEquals("monk: 祈祷 for a friend", 106, enemyTurn(2, 0, 5, friend));
        Unit other = Game.unit(39);
        Game.place(other, 11, 10);
        friend.hp = 10;
        other.hp = 10;
        // Both friends are at 10 hp beside the monk, which gives it two wounded friends to heal.
        assertEquals("monk of rank 2 by two wounded friends: 圣祷", 109, enemyTurn(2, 2, 20, friend));
        Game.place(arthur, 11, 12);
        Game.place(merlin, 12, 12);
        // 亚瑟 and 墨林 stand side by side at (11,12) and (12,12).
        assertEquals("monk of rank 1 by two foes: 圣火", 107, enemyTurn(2, 1, 5, arthur));
    }
}
