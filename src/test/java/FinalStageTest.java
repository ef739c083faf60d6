/*
 * Plays the last stage to its end and follows the screens it leads to: the mission report (screen
 * 10), the unlock screen (20), the ending (21), the score table (8) and the title. It also checks
 * that the difficulty item flips between its two labels and sets the lives and enemy health of the
 * next stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of stage 3B, the ending, and the difficulty it unlocks. */
public class FinalStageTest {
    @Test
    public void finishingTheLastStageUnlocksTheDifficultyShowsTheEndingAndChecksTheScore() throws Exception {
        // The flags are cleared so that the unlock screen and its label change can only come from
        // this run.
        Game game = Game.start().play(7).skipDialogs();
        game.set("gameCompleted", false).set("score", 0);
        // Setting stageDuration to the current frameCounter lets the wait below reach the mission
        // report without playing the stage out.
        game.run(() -> game.set("stageDuration", game.i("frameCounter")));
        game.waitFor("the mission report", () -> game.i("screenState") == 10);
        game.ticks(3);
        game.press(Game.FIRE);
        game.waitFor("the difficulty unlocked", () -> game.i("screenState") == 20);
        assertTrue(game.z("gameCompleted"));
        game.ticks(3);
        game.press(Game.FIRE);
        game.waitFor("the ending", () -> game.i("screenState") == 21);
        game.ticks(6);
        game.press(Game.FIRE);
        game.waitFor("the score table", () -> game.i("screenState") == 8);
        assertEquals(1, game.i("difficulty"));
        game.waitFor("input back", () -> game.z("inputEnabled"));
        game.press(Game.FIRE);
        game.waitFor("the title", () -> game.i("screenState") == 0 && game.z("menuOpen"));
        // Once the game is completed, the title menu holds eight items, and slot 7 carries label
        // 13 while difficulty is 1.
        assertEquals(8, ((byte[]) game.get("menuCounts"))[0]);
        assertEquals(13, ((byte[][]) game.get("menuItems"))[0][7]);
    }

    @Test
    public void theDifficultyItemSetsTheLivesAndTheEnemyHealthOfTheLevel() throws Exception {
        Game game = Game.start().title();
        game.run(() -> game.set("gameCompleted", true).set("difficulty", 1).call("setMenu", 0));
        // Each pair is {difficulty after the press, lives when a stage starts}. From difficulty 1,
        // the first press gives 0 and 9 lives, and the second gives 1 and 6.
        for (int[] expected : new int[][] {{0, 9}, {1, 6}}) {
            game.run(() -> game.set("menuSelection", 7));
            game.press(Game.FIRE);
            assertEquals(expected[0], game.i("difficulty"));
            assertEquals(expected[0] == 0 ? 12 : 13, ((byte[][]) game.get("menuItems"))[0][7]);
            game.play(0).pause();
            assertEquals(expected[1], game.i("livesLeft"));
            // Each enemy definition's baseHealth must equal its easyHealth or its hardHealth,
            // following the chosen difficulty.
            for (Object def : (Object[]) game.get("enemyDefs")) {
                assertEquals(game.i(def, expected[0] == 0 ? "easyHealth" : "hardHealth"), game.i(def, "baseHealth"));
            }
            game.title();
        }
    }
}
