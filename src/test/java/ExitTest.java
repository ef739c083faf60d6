/*
 * Left then fire on the title menu must stop the game thread and release the MIDlet.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheTitleMenuEndsTheMidlet() throws Exception {
        Game game = Game.start().title();
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.waitFor("the MIDlet's end", game::ended);
    }
}
