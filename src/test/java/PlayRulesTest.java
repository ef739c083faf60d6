/*
 * Drives play rules directly through reflection, mostly with the pause menu open so that only the
 * test moves the game's parts. It covers damage and lives, pickups, shots, the bomb, the beam and
 * formations. Objects are built with make, put into the updatables array with addUpdatable, and
 * stepped by calling their update or move methods. The checks then read lives, counts, positions
 * and whether a slot has been set back to null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules that play rests on: damage, pickups, shots, bomb and beam, and formations. */
public class PlayRulesTest {
    /**
     * Gives the index of the object in the updatables array, or -1 if it is not there.
     */
    private static int slotOf(Game game, Object updatable) throws Exception {
        return Arrays.asList((Object[]) game.get("updatables")).indexOf(updatable);
    }

    @Test
    public void aHitCostsAPlaneOnlyWhenTheLivesFallIntoALowerGroupOfThree() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        game.run(() -> {
            game.set("livesLeft", 9).set("flyPhase", 0);
            // Starting from 9 lives, hits leave 8 and 7 with flyPhase 0. The hit that drops to 6
            // enters a lower group of three, sets flyPhase 1 and hides the plane. A further hit
            // while flyPhase is 1 leaves 6.
            int[][] after = {{8, 0}, {7, 0}, {6, 1}, {6, 1}};
            for (int[] expected : after) {
                game.call("damagePlayer", 1);
                assertEquals(expected[0], game.i("livesLeft"));
                assertEquals(expected[1], game.i("flyPhase"));
            }
            assertFalse(game.z(game.get("playerSprite"), "visible"));
            return null;
        });
    }

    @Test
    public void aBulletOnThePlaneIsSpentButCostsALifeOnlyPastTheGraceAndTheBlinking() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        game.run(() -> {
            game.set("livesLeft", 9);
            // The bullet starts and ends at playerX+13 and playerY+12, so its first update lands
            // on the plane.
            int x = game.i("playerX") + 13;
            int y = game.i("playerY") + 12;
            // Each case is {ticks since the last hit, flyPhase, lives after}. A hit 0 ticks after
            // the last one, or one made while flyPhase is 2, costs nothing. A hit 19 ticks later
            // with flyPhase 0 takes 9 to 8. In every case the bullet is spent and its slot is
            // cleared.
            int[][] cases = {{0, 0, 9}, {19, 2, 9}, {19, 0, 8}};
            for (int[] each : cases) {
                game.set("lastHitTick", game.i("tickCounter") - each[0]).set("flyPhase", each[1]);
                Object bullet = game.make("Projectile", x, y, x, y, 1);
                game.call("addUpdatable", bullet);
                int slot = slotOf(game, bullet);
                game.on(bullet, "update");
                assertNull(((Object[]) game.get("updatables"))[slot]);
                assertEquals(each[2], game.i("livesLeft"));
            }
            return null;
        });
    }

    @Test
    public void pickupsRaiseTheirCountsUpToTheirCapsAndAreTaken() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        game.run(() -> {
            game.set("weaponLevel", 1).set("score", 0).set("medals", 0).set("livesLeft", 10).set("bombCount", 2);
            String[] images = {"pickupShot", "pickupMissile", "pickupLife", "pickupBomb"};
            String[] counts = {"weaponLevel", "medals", "livesLeft", "bombCount"};
            // Two pickups of each kind: shot 1 to 2 and capped at 2, missile medals 0 to 1 to 2,
            // life 10 to 12 and capped at 12, bomb 2 to 3 and capped at 3.
            int[][] values = {{2, 2}, {1, 2}, {12, 12}, {3, 3}};
            for (int kind = 0; kind < 4; kind++) {
                for (int value : values[kind]) {
                    Object pickup = game.make("Powerup", game.get(images[kind]), game.i("playerX"), game.i("playerY"), kind);
                    game.call("addUpdatable", pickup);
                    int slot = slotOf(game, pickup);
                    game.on(pickup, "update");
                    assertEquals(counts[kind], value, game.i(counts[kind]));
                    assertNull(((Object[]) game.get("updatables"))[slot]);
                    assertFalse(game.items("effects").contains(pickup));
                }
            }
            // The eight pickups together give 200 points. A shot pickup also sets weaponDecayTick
            // to the current tick, within one tick.
            assertEquals(200, game.i("score"));
            assertEquals(game.i("tickCounter"), game.i("weaponDecayTick"), 1);
            return null;
        });
    }

    @Test
    public void aWreckLeavesOnceItsFramesAreShownOrOnlyPastTheBottomByItsKind() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        // dropKind 0 must leave the drops list while still above y 128. dropKind 1 must leave only
        // once it is past y 128. Each case gets 30 updates, and each update advances tickCounter
        // by one.
        for (int drop : new int[] {0, 1}) {
            Object sprite = game.onEventThread(() -> {
                Object def = ((Object[]) game.get("enemyDefs"))[2];
                game.set(def, "dropKind", drop);
                Object wreck = game.make("Sprite", game.get(def, "dropImage"), 3);
                game.call("Pickup.spawn", 40, 100, wreck, def);
                return wreck;
            });
            assertTrue(game.items("Pickup.drops").contains(sprite));
            game.run(() -> {
                for (int tick = 0; tick < 30; tick++) {
                    game.set("tickCounter", game.i("tickCounter") + 1).call("updateUpdatables");
                }
                return null;
            });
            assertEquals(drop == 0, game.i(sprite, "y") < 128);
            assertFalse(game.items("Pickup.drops").contains(sprite));
        }
    }

    @Test
    public void shotsFlyTheirWaysAndFreeTheirSlotPastTheEdgeTheBeamOnlyAtTheEndOfItsCycle() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        Object[] hazards = (Object[]) game.get("hazards");
        // Each case is {type, start x, start y, x after one move, y after one move, moves until
        // the slot is null}. Type 0 rises 11 per move, type 2 also goes left 4 and type 3 goes
        // right 4. All three free hazards[5] once they are past an edge.
        int[][] cases = {{0, 50, 10, 50, -1, 2}, {2, 2, 100, -2, 89, 3}, {3, 120, 100, 124, 89, 3}};
        for (int[] each : cases) {
            game.run(() -> {
                Object shot = game.make("Hazard", 5, each[1], each[2], each[0]);
                hazards[5] = shot;
                game.on(shot, "move");
                assertEquals(each[3], game.i(shot, "x"));
                assertEquals(each[4], game.i(shot, "y"));
                for (int move = 1; move < each[5]; move++) {
                    assertNotNull(hazards[5]);
                    game.on(shot, "move");
                }
                assertNull(hazards[5]);
                return null;
            });
        }
        game.run(() -> {
            // The beam is placed at x 47, which is playerX 40 plus 7. Each of its first four moves
            // advances beamPhase from 2 to 5 and keeps firing locked. The fifth move clears its
            // slot and unlocks firing.
            game.set("beamPhase", 1).set("fireLocked", 1).set("playerX", 40);
            Object beam = game.make("Hazard", 5, 47, 0, 4);
            hazards[5] = beam;
            for (int phase = 2; phase <= 5; phase++) {
                game.on(beam, "move");
                assertEquals(47, game.i(beam, "x"));
                assertEquals(phase, game.i("beamPhase"));
                assertEquals(1, game.i("fireLocked"));
            }
            game.on(beam, "move");
            assertNull(hazards[5]);
            assertEquals(0, game.i("fireLocked"));
            return null;
        });
    }

    @Test
    public void anEnemyOnAKindFourPathLeavesItsDropWhereItIsDestroyed() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        game.run(() -> {
            Object enemy = game.on(((Object[]) game.get("enemyDefs"))[2], "spawnInstance");
            Object path = java.lang.reflect.Array.newInstance(game.type("Frame"), 1);
            // A single path frame at (40,60) of kind 4. With health 1 and flashing set, one
            // updateParts destroys the enemy, and its drop is left at that point.
            java.lang.reflect.Array.set(path, 0, game.make("Frame", 40, 60, 0, 4));
            game.on(enemy, "startPath", (byte) 0, path);
            game.set(enemy, "health", 1).set("flashing", true);
            assertTrue((Boolean) game.on(enemy, "updateParts"));
            Object drop = game.items("Pickup.drops").lastElement();
            assertEquals(40, game.i(drop, "x"));
            assertEquals(60, game.i(drop, "y"));
            return null;
        });
    }

    @Test
    public void theBombCostsOneAndDownsEveryEnemyOnScreenWhileTheScreenFlashes() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        // Batch 1 spawns three enemies. Six frames let them come in before the bomb, and a
        // projectile is added so that the bomb can be seen to clear it.
        game.run(() -> game.set("bombCount", 2).set("hits", 0).call("addUpdatable", ((Object[]) game.get("batches"))[1]));
        game.ticks(6);
        game.run(() -> game.call("addUpdatable", game.make("Projectile", 10, 10, 10, 10, 1)));
        game.press('9');
        game.waitFor("the flash", () -> game.z("flashing"));
        assertEquals(1, game.i("bombCount"));
        game.waitFor("the flash's end", () -> !game.z("flashing"));
        // The bomb takes bombCount from 2 to 1, downs all three enemies, and leaves no
        // projectiles.
        assertEquals(3, game.i("hits"));
        assertEquals(0, game.items("Projectile.sprites").size());
    }

    @Test
    public void theBeamFollowsThePlaneHitsAndLocksFiringUntilItsCycleEnds() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        game.run(() -> game.set("hits", 0).set("autoFire", false).call("addUpdatable", ((Object[]) game.get("batches"))[1]));
        // '3' fires the beam and locks firing at once. A fire press during the beam adds no shot
        // beside it in hazards[0], where the beam sits at playerX+7.
        game.press('3');
        assertEquals(1, game.i("fireLocked"));
        game.waitFor("the beam", () -> game.i("beamPhase") > 1);
        game.press(Game.FIRE);
        game.run(() -> {
            Object beam = ((Object[]) game.get("hazards"))[0];
            assertEquals(4, game.i(beam, "type"));
            assertEquals(game.i("playerX") + 7, game.i(beam, "x"));
            assertEquals("no shot while it is locked", Arrays.asList(beam), shots(game));
            return null;
        });
        game.waitFor("the beam's end", () -> game.i("fireLocked") == 0);
        // Once the lock is released, the beam is gone after one hit, and fire makes exactly one
        // shot again.
        assertEquals(Arrays.asList(), shots(game));
        assertEquals(1, game.i("hits"));
        game.press(Game.FIRE);
        assertEquals(1, shots(game).size());
    }

    private static java.util.List<Object> shots(Game game) throws Exception {
        // Gives the non-null entries of hazards, which are the shots in flight.
        java.util.List<Object> shots = new java.util.ArrayList<>(Arrays.asList((Object[]) game.get("hazards")));
        shots.removeIf(java.util.Objects::isNull);
        return shots;
    }

    @Test
    public void aFormationSpawnsAtItsOffsetsFollowsItsPathAndFreesItsSlot() throws Exception {
        Game game = Game.start().play(0).skipDialogs().pause();
        game.run(() -> {
            Object batch = ((Object[]) game.get("batches"))[1];
            game.call("addUpdatable", batch);
            int slot = slotOf(game, batch);
            Object[] enemies = ((Object[]) game.get(batch, "enemies")).clone();
            game.on(batch, "update");
            for (int i = 0; i < 3; i++) {
                // The first update spawns three enemies at x 20, 56 and 92, all at y -30 and
                // facing down. After 66 more updates, the first one is at y 136 and every enemy
                // slot is empty. The next update frees the batch's own slot and marks it inactive.
                assertEquals(20 + 36 * i, game.i(enemies[i], "x"));
                assertEquals(-30, game.i(enemies[i], "y"));
                assertEquals("facing its way down", 0, game.i(enemies[i], "frame"));
            }
            for (int tick = 0; tick < 66; tick++) {
                game.on(batch, "update");
            }
            assertEquals(136, game.i(enemies[0], "y"));
            assertEquals(Arrays.asList(null, null, null), Arrays.asList((Object[]) game.get(batch, "enemies")));
            game.on(batch, "update");
            assertNull(((Object[]) game.get("updatables"))[slot]);
            assertFalse(game.z(batch, "active"));

            Object staggered = ((Object[]) game.get("batches"))[0];
            game.call("addUpdatable", staggered);
            // Batch 0 spawns nothing in its first nine updates and has spawned its first enemy
            // after the ninth.
            for (int tick = 0; tick <= 8; tick++) {
                assertEquals(0, game.i(staggered, "spawned"));
                game.on(staggered, "update");
            }
            assertEquals(1, game.i(staggered, "spawned"));

            Object medal = ((Object[]) game.get("batches"))[2];
            game.call("addUpdatable", medal);
            slot = slotOf(game, medal);
            // Adding batch 2 puts a sprite with the missile pickup image into effects, and a
            // single update then frees the batch's slot.
            assertEquals(game.get("pickupMissile"), game.get(game.items("effects").lastElement(), "image"));
            game.on(medal, "update");
            assertNull(((Object[]) game.get("updatables"))[slot]);
            return null;
        });
    }
}
