/*
 * Opens the pause menu, which is menu 1, in two ways: with the left button during play, and by
 * hiding the canvas behind another Displayable and showing it again. While the menu is open,
 * frameCounter holds still as tickCounter goes on. The test walks its items by position: resume at
 * 1, the sound and auto fire toggles at 2 and 3, main menu at 0 and exit at 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu: from the left soft key or a hidden canvas; resume, toggles, main menu, exit. */
public class PauseTest {
    @Test
    public void thePauseMenuStopsPlayResumesTogglesAndGoesToTheMainMenu() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        // SOFT_LEFT is the phone's left button (-6).
        game.press(Game.SOFT_LEFT);
        assertTrue(game.z("menuOpen"));
        assertEquals(1, game.i("menuId"));
        assertEquals("it opens on resume", 1, game.i("menuSelection"));
        int frame = game.i("frameCounter");
        game.ticks(4);
        // ticks waits on tickCounter, so an unchanged frameCounter shows that play stands still
        // while the menu is open.
        assertEquals(frame, game.i("frameCounter"));
        game.press(Game.FIRE);
        assertFalse(game.z("menuOpen"));
        game.waitFor("play", () -> game.i("frameCounter") > frame);

        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing any other Displayable hides the canvas. Showing the canvas again must bring it
        // back with the pause menu open.
        display.setCurrent(new Form(""));
        game.waitFor("the canvas hidden", () -> game.z("hidden"));
        display.setCurrent(canvas);
        game.waitFor("the canvas shown with the menu", () -> !game.z("hidden") && game.z("menuOpen"));

        boolean sound = game.z("soundOn");
        boolean autoFire = game.z("autoFire");
        // From resume at 1, down reaches sound at 2 and then auto fire at 3. Fire flips each
        // toggle and leaves the menu open.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertNotEquals(sound, game.z("soundOn"));
        assertNotEquals(autoFire, game.z("autoFire"));
        assertTrue(game.z("menuOpen"));
        // Three ups from 3 reach item 0, the main menu, which leads to the title with menu 0.
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitFor("the title", () -> game.i("screenState") == 0 && game.i("menuId") == 0);
    }

    @Test
    public void exitFromThePauseMenuEndsTheMidlet() throws Exception {
        Game game = Game.start().play(0).skipDialogs();
        game.press(Game.SOFT_LEFT);
        // Three downs from resume at 1 reach exit at 4.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitFor("the MIDlet's end", game::ended);
    }
}
