/*
 * Checks the title menu through keys and direct calls. It browses both ways with wrap-around,
 * flips toggles whose labels follow the state, and shows that setMenu builds the item list from
 * soundOn, autoFire, difficulty and gameCompleted. It also pages through help and about, and
 * checks the cheat: an eight-key sequence kept in a key history, matched only by the last eight
 * keys, which then unlocks damage immunity and keys that end the stage or the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu, help and about pages, and the cheat code typed on the title. */
public class MenuTest {
    /**
     * Reads the label byte at slot index of menu number menu, straight from menuItems.
     */
    private static byte item(Game game, int menu, int index) throws Exception {
        return ((byte[][]) game.get("menuItems"))[menu][index];
    }

    @Test
    public void theTitleMenuBrowsesBothWaysAndItsTogglesFollowTheirState() throws Exception {
        Game game = Game.start().title();
        // The state is fixed first, and setMenu then rebuilds the labels from it, so the label
        // checks below do not depend on earlier tests.
        game.set("soundOn", true);
        game.set("autoFire", false);
        game.set("gameCompleted", false);
        game.run(() -> game.call("setMenu", 0));
        game.press(Game.RIGHT);
        assertEquals(1, game.i("menuSelection"));
        // Slot 1 shows label 3 while sound is on and label 2 once it is off, and slot 2 shows
        // label 5 with auto fire on.
        assertEquals(3, item(game, 0, 1));
        game.press(Game.FIRE);
        assertFalse(game.z("soundOn"));
        assertEquals(2, item(game, 0, 1));
        assertTrue("a toggle keeps the menu open", game.z("menuOpen"));
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertTrue(game.z("autoFire"));
        assertEquals(5, item(game, 0, 2));
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        // Starting from item 2, three lefts go 1, 0 and then wrap to 6, and one right wraps back
        // to 0.
        assertEquals("left wraps to the last of the seven items", 6, game.i("menuSelection"));
        game.press(Game.RIGHT);
        assertEquals(0, game.i("menuSelection"));
    }

    @Test
    public void helpShowsFourPagesAndAboutSixThenTheTitleComesBack() throws Exception {
        Game game = Game.start().title();
        // Each row is {menu item, screen state it opens, page count}. Help is item 4 on screen 14
        // with four pages, and about is item 5 on screen 13 with six.
        for (int[] screen : new int[][] {{4, 14, 4}, {5, 13, 6}}) {
            game.run(() -> game.set("menuSelection", screen[0]));
            game.press(Game.FIRE);
            assertEquals(screen[1], game.i("screenState"));
            game.ticks(3);
            // Fire turns pages page-count minus one times while the state stays the same, and the
            // last press leaves for the title.
            for (int page = 1; page < screen[2]; page++) {
                game.press(Game.FIRE);
                assertEquals(screen[1], game.i("screenState"));
            }
            game.press(Game.FIRE);
            game.waitFor("the title", () -> game.i("screenState") == 0 && game.z("menuOpen"));
        }
    }

    @Test
    public void theCheatTypedOnTheTitleStopsDamageAndItsKeysEndTheStageOrTheGame() throws Exception {
        Game game = Game.start().title();
        game.press(Game.RIGHT);
        // SOFT_LEFT is -6, the left button, which the game keeps in keySoftRight.
        for (int key : new int[] {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.SOFT_LEFT, Game.SOFT_LEFT, Game.DOWN, Game.UP}) {
            game.press(key);
        }
        assertTrue(game.z("cheatActivated"));
        game.play(0).skipDialogs();
        int lives = game.i("livesLeft");
        // With the cheat on, damage leaves the lives unchanged.
        game.run(() -> game.call("damagePlayer", 1));
        assertEquals(lives, game.i("livesLeft"));
        // With the cheat, the right button (-7) ends the stage on screen 5, and '#' takes the
        // lives to 0 for game over on screen 7.
        game.press(Game.SOFT_RIGHT);
        game.waitFor("the stage's end", () -> game.i("screenState") == 5);
        game.play(0).skipDialogs();
        game.press('#');
        game.waitFor("game over", () -> game.i("livesLeft") == 0 && game.i("screenState") == 7);
    }

    @Test
    public void theCheatMatchesOnlyItsLastEightKeysInOrder() throws Exception {
        Game game = Game.start();
        int[] code = (int[]) game.get("cheatCode");
        // The whole sequence runs in one event-thread call, so no frame can push keys between
        // these steps.
        game.onEventThread(() -> {
            for (int key : new int[] {-4, -1, -1}) {
                game.call("pushKey", key);
            }
            for (int i = 0; i < 7; i++) {
                game.call("pushKey", code[i]);
            }
            // Three other keys, then seven of the eight code keys, give no match. The eighth
            // completes it, and pushing it once more shifts the last eight keys so that the match
            // is lost.
            assertFalse((Boolean) game.call("cheatMatched"));
            game.call("pushKey", code[7]);
            assertTrue((Boolean) game.call("cheatMatched"));
            game.call("pushKey", code[7]);
            assertFalse((Boolean) game.call("cheatMatched"));
            return null;
        });
    }

    @Test
    public void setMenuShowsTheStateAndHidesDifficultyUntilTheGameIsCompleted() throws Exception {
        Game game = Game.start().title();
        game.onEventThread(() -> {
            game.set("soundOn", false);
            game.set("autoFire", true);
            game.set("difficulty", 1);
            game.set("gameCompleted", false);
            game.call("setMenu", 0);
            // Without gameCompleted, the title menu has seven items. The pause menu shows the same
            // sound and auto fire labels one slot further on, at 2 and 3.
            assertEquals(7, ((byte[]) game.get("menuCounts"))[0]);
            assertEquals(2, item(game, 0, 1));
            assertEquals(2, item(game, 1, 2));
            assertEquals(5, item(game, 0, 2));
            assertEquals(5, item(game, 1, 3));
            // Slot 7 already holds the difficulty label (13 for difficulty 1) while it is hidden.
            // With difficulty 0 it shows 12.
            assertEquals(13, item(game, 0, 7));
            game.set("gameCompleted", true);
            game.set("difficulty", 0);
            game.call("setMenu", 1);
            assertEquals(1, game.i("menuId"));
            // setMenu resets the selection to 0 when it switches menus.
            assertEquals(0, game.i("menuSelection"));
            game.call("setMenu", 0);
            assertEquals(8, ((byte[]) game.get("menuCounts"))[0]);
            assertEquals(12, item(game, 0, 7));
            game.set("menuSelection", 7);
            // The difficulty item flips 0 to 1 and keeps the menu open, while item 3 opens the
            // score table and closes it.
            game.call("activateMenuItem");
            assertEquals(1, game.i("difficulty"));
            assertTrue(game.z("menuOpen"));
            game.set("menuSelection", 3);
            game.call("activateMenuItem");
            assertEquals("the score table closes the menu", 8, game.i("screenState"));
            assertFalse(game.z("menuOpen"));
            return null;
        });
    }
}
