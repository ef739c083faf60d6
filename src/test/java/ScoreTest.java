/*
 * Exercises the high-score table and saved settings: checkScore chooses name entry (state 22) or
 * the score table (state 8), insertScore places a score in the 25-byte table in saveBuffer and
 * writes it out, and saveRecords and loadRecords move the table and settings through the record
 * store. The record helper reads record 1 back on the event thread, so tests compare what was
 * actually stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** High scores, name entry, and what the record store keeps between starts. */
public class ScoreTest {
    /**
     * Five entries of five bytes each: three name letters, then a score stored low byte first, as
     * the checks on saved records decode it.
     */
    private static final byte[] TABLE = {65, 65, 65, -36, 5, 66, 66, 66, -24, 3, 67, 67, 67, -12, 1, 68, 68, 68, -56, 0, 69,
            69, 69, 100, 0};

    /**
     * Opening with false does not create the store, so this throws if nothing was saved; it
     * returns record 1 whole.
     */
    private static byte[] record(Game game) throws Exception {
        return game.onEventThread(() -> {
            RecordStore store = RecordStore.openRecordStore("Sib7210", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        });
    }

    @Test
    public void aHighScoreTakesANameAndTheSavedTableOpensFromTheMenu() throws Exception {
        Game game = Game.start();
        // With the menu closed and 2000 beating the table, checkScore opens name entry.
        game.run(() -> game.set("menuOpen", false).set("saveBuffer", TABLE.clone()).set("score", 2000).call("checkScore"));
        assertEquals(22, game.i("screenState"));
        // These presses enter the name that is read back below as BZZ.
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.waitFor("the score table", () -> game.i("screenState") == 8);
        byte[] saved = record(game);
        assertEquals("BZZ", new String(saved, 0, 3, "ISO-8859-1"));
        // The two score bytes give low + high × 256, so 2000 is stored as 208 and 7.
        assertEquals(2000, (saved[3] & 255) + (saved[4] & 255) * 256);
        // Menu entry 3 opens the saved table from the title.
        game.title().run(() -> game.set("menuSelection", 3));
        game.press(Game.FIRE);
        assertEquals(8, game.i("screenState"));
    }

    @Test
    public void settingsAndScoresComeBackAtTheNextStart() throws Exception {
        Game game = Game.start().title();
        // Known starting values, so the presses below must flip both flags to show they are saved.
        game.run(() -> game.set("soundOn", true).set("autoFire", false).call("setMenu", 0));
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.run(() -> game.set("saveBuffer", TABLE.clone()).set("score", 300).set("nameLetters", "XYZ".toCharArray())
                .call("insertScore"));
        // Menu entry 6 ends the MIDlet, and a fresh start must then read settings and scores back
        // from the record store.
        game.title().run(() -> game.set("menuSelection", 6));
        game.press(Game.FIRE);
        game.waitFor("the MIDlet's end", game::ended);
        Game next = Game.start();
        assertFalse(next.z("soundOn"));
        assertTrue(next.z("autoFire"));
        assertEquals(5, ((byte[][]) next.get("menuItems"))[0][2]);
        // Offset 15 begins the fourth entry, where 300 ranks.
        assertEquals('X', ((byte[]) next.get("saveBuffer"))[15]);
    }

    @Test
    public void insertScoreKeepsEqualScoresAheadAndDropsTheLast() throws Exception {
        Game game = Game.start();
        byte[] table = game.onEventThread(() -> {
            // 500 equals the third entry's 244 + 1 × 256, so the new entry goes after it in fourth
            // place and the old fifth entry falls off.
            game.set("saveBuffer", TABLE.clone()).set("score", 500).set("nameLetters", "NEW".toCharArray());
            game.call("insertScore");
            return (byte[]) game.get("saveBuffer");
        });
        assertArrayEquals(new byte[] {65, 65, 65, -36, 5, 66, 66, 66, -24, 3, 67, 67, 67, -12, 1, 78, 69, 87, -12, 1, 68, 68,
                68, -56, 0}, table);
        // The record's first 25 bytes match the in-memory table, so insertScore also wrote it out.
        assertArrayEquals(table, java.util.Arrays.copyOf(record(game), 25));
    }

    @Test
    public void checkScoreAsksForANameOnlyAboveTheFifthEntry() throws Exception {
        Game game = Game.start();
        game.run(() -> game.set("saveBuffer", TABLE.clone()).set("score", 100).call("checkScore"));
        assertEquals(8, game.i("screenState"));
        // 101 beats the fifth entry's 100, where 100 itself did not, so a tie does not qualify.
        game.run(() -> game.set("score", 101).call("checkScore"));
        assertEquals(22, game.i("screenState"));
        game.title();
    }

    @Test
    public void recordsKeepEachSettingAndAMissingStoreGivesTheDefaults() throws Exception {
        Game game = Game.start();
        game.run(() -> {
            game.set("soundOn", false).set("autoFire", true).set("checkpointStage", 4).set("difficulty", 1);
            game.set("hintsOn", true).set("gameCompleted", true).set("saveBuffer", TABLE.clone()).call("saveRecords", false);
            game.set("soundOn", true).set("autoFire", false).set("checkpointStage", 0).set("difficulty", 0);
            // Opposite values and an empty table, so only loadRecords can bring the saved ones
            // back.
            game.set("hintsOn", false).set("gameCompleted", false).set("saveBuffer", new byte[25]);
            return game.call("loadRecords");
        });
        // The record is 31 bytes: the 25-byte table and six more.
        assertEquals(31, record(game).length);
        assertFalse(game.z("soundOn"));
        assertTrue(game.z("autoFire") && game.z("hintsOn") && game.z("gameCompleted"));
        assertEquals(4, game.i("checkpointStage"));
        // The saved difficulty comes back in savedDifficulty, not in difficulty.
        assertEquals(1, game.i("savedDifficulty"));
        assertArrayEquals(TABLE, (byte[]) game.get("saveBuffer"));
        game.run(() -> {
            // With the store deleted, loadRecords falls back to defaults: sound on, the other
            // flags off and difficulty 0.
            RecordStore.deleteRecordStore("Sib7210");
            return game.call("loadRecords");
        });
        assertTrue(game.z("soundOn"));
        assertFalse(game.z("autoFire") || game.z("hintsOn") || game.z("gameCompleted"));
        assertEquals(0, game.i("difficulty"));
    }
}
