/*
 * Drives the running game through the Game harness, setting its fields by name, pressing keys and
 * waiting on numeric screen states: 12 for story pages, 15 for a stage intro, 2 for play, 3 for a
 * dialog, 5, 6 and 10 for the exit flight, mission complete and report, 24 for the continue prompt
 * and 8 for the score table. Each test begins with Game.start(), and run and onEventThread change
 * fields from lambdas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, play, a boss and the stage's end, and game over with its continue prompt. */
public class PlayTest {
    @Test
    public void startShowsThreeStoryPagesThenTheStageIntroAndPlay() throws Exception {
        Game game = Game.start().title();
        game.run(() -> game.set("menuSelection", 0));
        game.press(Game.FIRE);
        for (int page = 0; page < 3; page++) {
            // page is copied to a final local because the lambda below may only capture
            // effectively final variables.
            int shown = page;
            game.waitFor("story page " + page, () -> game.i("screenState") == 12 && game.i("storyPage") == shown);
            game.ticks(2);
            game.press(Game.FIRE);
        }
        game.waitFor("the stage intro", () -> game.i("screenState") == 15);
        // Play shows as state 2, or as 3 when the stage opens on a dialog, so either one ends the
        // wait.
        game.waitFor("play", () -> game.i("screenState") == 2 || game.i("screenState") == 3);
        assertEquals(0, game.i("stage"));
        assertEquals(3, game.i("continueCount"));
    }

    @Test
    public void theRightSoftKeySkipsTheStory() throws Exception {
        Game game = Game.start().title();
        game.run(() -> game.set("menuSelection", 0));
        game.press(Game.FIRE);
        game.ticks(2);
        // Pressed on the first story page, the right soft key goes straight to the stage intro
        // without showing the other pages.
        game.press(Game.SOFT_RIGHT);
        game.waitFor("the stage intro", () -> game.i("screenState") == 15);
        assertEquals(0, game.i("stage"));
    }

    @Test
    public void playMovesAndFiresTheFormationsComeAndTheDialogShowsOnce() throws Exception {
        Game game = Game.start().play(0);
        game.waitFor("the first dialog", () -> game.i("screenState") == 3);
        Object label = ((Object[]) game.get("labels"))[0];
        // The dialog on screen shows the first label's text.
        assertEquals(game.get(label, "text"), game.get("dialogText"));
        game.ticks(2);
        game.press(Game.FIRE);
        game.waitFor("play", () -> game.i("screenState") == 2);
        int x = game.i("playerX");
        game.press(Game.RIGHT);
        // A single RIGHT press should move the plane at least 6 pixels.
        assertTrue(game.i("playerX") >= x + 6);
        game.press(Game.FIRE);
        assertNotNull(((Object[]) game.get("hazards"))[0]);
        Object slot = ((Object[]) game.get("slots"))[0];
        // Waits until the first slot is done and its batch is active.
        game.waitFor("the first formation", () -> game.z(slot, "done") && game.z(game.get(slot, "batch"), "active"));
        game.waitFor("its planes on screen", () -> game.items("effects").size() > 0);
        // The screen is still in state 2 after the formation arrives, so the dialog did not open a
        // second time.
        assertEquals("the dialog shows once", 2, game.i("screenState"));
        assertEquals("the HUD's life icons", 0xe6c828, game.pixel(120, 4));
        assertEquals("the plane", 0xc8c8d2, game.pixel(game.i("playerX") + 13, game.i("playerY") + 12));
    }

    @Test
    public void aHitBossLosesItsBarAndItsDestructionEndsTheStageWithTheReport() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        game.set("frameDelayMs", 20).set("cheatActivated", true);
        // A progress above 0 marks the boss, and frameDelayMs of 20 shortens each frame so it
        // comes sooner.
        game.waitFor("the boss", () -> game.i("progress") > 0);
        game.waitFor("its fire", () -> java.util.Arrays.toString((Object[]) game.get("updatables")).contains("Projectile"));
        int full = game.i("progressMax");
        game.press('9');
        game.waitFor("the bomb's blast", () -> game.i("progress") < full);
        game.waitFor("the blast's end", () -> !game.z("flashing"));
        // On the event thread, finds the batch whose first enemy has a boss definition, drops that
        // enemy's health to 1 and grants one bomb, so the second press of '9' destroys it.
        game.run(() -> {
            for (Object updatable : (Object[]) game.get("updatables")) {
                if (updatable != null && updatable.getClass().getName().equals("TaskBatch")) {
                    Object boss = ((Object[]) game.get(updatable, "enemies"))[0];
                    if (boss != null && game.z(game.get(boss, "def"), "flagBoss")) {
                        game.set(boss, "health", 1);
                    }
                }
            }
            return game.set("bombCount", 1);
        });
        game.press('9');
        // The boss's destruction leads into the exit flight, then mission complete and the report.
        game.waitFor("the exit flight", () -> game.i("screenState") == 5 && game.i("flyPhase") >= 3);
        game.waitFor("mission complete", () -> game.i("screenState") == 6);
        game.waitFor("the mission report", () -> game.i("screenState") == 10);
        game.ticks(3);
        // After three ticks, FIRE leaves the report for stage 1's intro.
        game.press(Game.FIRE);
        game.waitFor("the next stage", () -> game.i("stage") == 1 && game.i("screenState") == 15);
        game.set("frameDelayMs", 80).set("cheatActivated", false);
    }

    @Test
    public void gameOverOffersContinuesThatRestartTheStageOrGoOnToTheScores() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        // Three continues and a zero score, so declining the prompt should end at the score table
        // rather than at name entry.
        game.set("continueCount", 3);
        game.set("score", 0);
        // Each round empties the lives to bring up the continue prompt; the left soft key takes a
        // continue and goes on, the right one declines.
        for (int key : new int[] {Game.SOFT_LEFT, Game.SOFT_RIGHT}) {
            game.run(() -> game.set("livesLeft", 0));
            game.waitFor("the continue prompt", () -> game.i("screenState") == 24);
            game.ticks(13);
            game.press(key);
        }
        // Only the accepted continue was spent, taking the count from 3 to 2.
        assertEquals(2, game.i("continueCount"));
        game.waitFor("the score table", () -> game.i("screenState") == 8);
    }
}
