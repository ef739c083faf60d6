/*
 * Checks three pieces of game logic directly, without key presses: Sprite overlap on instances
 * built by make, the static Enemy.directionOf, and readEnemyDefs over a hand-made level byte
 * array. Each case table row holds inputs and the expected result, and the assertion message names
 * the inputs so a failing row is easy to find.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Hit boxes, directions, and the enemy definitions that a level holds. */
public class RulesTest {
    @Test
    public void spritesCollideWhenTheirBoxesTouchAndOnlyAVisibleOtherIsHit() throws Exception {
        Game game = Game.start();
        Object a = game.make("Sprite", Image.createImage(10, 10), 1);
        Object b = game.make("Sprite", Image.createImage(10, 10), 1);
        // Rows are b's x and y offset from a at 0,0, then 1 if the two 10×10 sprites should
        // collide; an offset of 10 still hits and 11 does not, so boxes that meet edge to edge
        // count as touching.
        int[][] cases = {{10, 0, 1}, {11, 0, 0}, {0, 10, 1}, {0, 11, 0}, {-10, -10, 1}, {-11, 0, 0}};
        for (int[] each : cases) {
            game.on(a, "setPosition", 0, 0);
            game.on(b, "setPosition", each[0], each[1]);
            assertEquals(each[0] + "," + each[1], each[2] == 1, game.on(a, "collidesWith", b));
        }
        game.on(b, "setPosition", 5, 5);
        game.on(a, "setVisible", false);
        // Only the other sprite's visibility matters: a hidden a still hits a visible b, but a
        // hidden b is not hit.
        assertTrue((Boolean) game.on(a, "collidesWith", b));
        game.on(b, "setVisible", false);
        assertFalse((Boolean) game.on(a, "collidesWith", b));
        game.on(a, "setHitBox", 0, 0, 2, 2);
        game.on(b, "setVisible", true);
        // A 2×2 hit box at a's origin ends well short of b at 5,5.
        assertFalse((Boolean) game.on(a, "collidesWith", b));
    }

    @Test
    public void directionsFallInEightSectorsWithAxesUpToHalfTheOtherAxis() throws Exception {
        Game game = Game.start();
        // Rows are dx, dy and the sector: 0 straight along +y, then 1 to 7 through +x, -y and -x.
        // The minor axis may be up to half the major one and keep the axis sector, so 10,-5 gives
        // 2 but 10,-6 gives 3.
        int[][] cases = {{0, 10, 0}, {10, 10, 1}, {10, 0, 2}, {10, -10, 3}, {0, -10, 4}, {-10, -10, 5}, {-10, 0, 6},
                {-10, 10, 7}, {10, -5, 2}, {10, -6, 3}, {5, 10, 0}, {6, 10, 1}, {-10, 5, 6}, {-10, 6, 7}};
        for (int[] each : cases) {
            // directionOf returns a byte, so the expected value is cast to compare equal boxed
            // Bytes.
            assertEquals(each[0] + "," + each[1], (byte) each[2], game.call("Enemy.directionOf", each[0], each[1]));
        }
    }

    @Test
    public void enemyDefinitionsReadTheirOptionalFieldsOnlyWhenFlaggedAndKeepTheirParts() throws Exception {
        Game game = Game.start();
        // A count of 2, then a part's definition and a boss's, then more bytes and one trailing 7.
        // Multi-byte values come low byte first: the boss's 232, 3 give 232 + 3 × 256 = 1000, its
        // score.
        byte[] level = {2,
                4, 0, 'p', 'a', 'r', 't', 9, 20, 30, 100, 0, 0, 64 | 32, 1, 24, 0, 0,
                4, 0, 'b', 'o', 's', 's', 1, (byte) 200, (byte) 250, (byte) 232, 3, 2, 1 | 2, 1, 2, 60, 80, 1, 4,
                2, 0, 10, 20, 0, 1, 1, 0, 30, 40, 1, 0, 7};
        Object[] defs = game.onEventThread(() -> {
            // levelPos ending one short of the array shows the reader consumed every byte except
            // the trailing 7.
            game.set("levelData", level).set("levelPos", 0).call("readEnemyDefs");
            assertEquals(level.length - 1, game.i("levelPos"));
            return (Object[]) game.get("enemyDefs");
        });
        Object part = defs[0];
        Object boss = defs[1];
        assertEquals(9, game.i(part, "frames"));
        assertEquals(20, game.i(part, "easyHealth"));
        assertEquals(30, game.i(part, "hardHealth"));
        assertEquals(100, game.i(part, "score"));
        assertEquals(1, game.i(part, "bulletDamage"));
        assertEquals(24, game.i(part, "fireCooldown"));
        assertTrue(game.z(part, "flagAim"));
        // The part is flagged to aim but not for a hit box or health bar, while its bulletDamage
        // and fireCooldown were read.
        assertFalse(game.z(part, "flagHitBox") || game.z(part, "flagHealthBar"));
        assertEquals(0, game.i(part, "dropFrames"));

        assertEquals(200, game.i(boss, "easyHealth"));
        assertEquals(250, game.i(boss, "hardHealth"));
        assertEquals(1000, game.i(boss, "score"));
        assertEquals(2, game.i(boss, "contactDamage"));
        assertTrue(game.z(boss, "flagBoss") && game.z(boss, "flagHitBox") && game.z(boss, "flagHealthBar"));
        // The boss's flags leave bulletDamage at 0 while the hit box 1, 2, 60, 80 is read.
        assertEquals(0, game.i(boss, "bulletDamage"));
        assertArrayEquals(new int[] {1, 2, 60, 80}, new int[] {game.i(boss, "hitX"), game.i(boss, "hitY"),
                game.i(boss, "hitWidth"), game.i(boss, "hitHeight")});
        assertEquals(1, game.i(boss, "dropFrames"));
        assertEquals(4, game.i(boss, "dropKind"));
        Object[] parts = (Object[]) game.get(boss, "parts");
        assertEquals(2, parts.length);
        // A part refers to the same definition object as defs[0], not to a copy.
        assertEquals(part, game.get(parts[0], "def"));
        assertArrayEquals(new byte[] {1}, (byte[]) game.get(parts[0], "unlocks"));
        assertEquals(1, game.i(parts[1], "hitsNeeded"));
        assertArrayEquals("the part markers", new byte[] {2, 10, 20, 30, 40}, java.util.Arrays.copyOf((byte[]) game.get("partPositions"), 5));
    }
}
