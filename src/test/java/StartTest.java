/*
 * Starting the MIDlet should carry it through its intro to screen state 0 with title menu 0 open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsThroughItsIntroToTheTitleMenu() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.i("screenState"));
        assertTrue(game.z("menuOpen"));
        assertEquals(0, game.i("menuId"));
    }
}
