/*
 * Checks what the record stores hold, in the host's in-memory store, which Phone.start sets up.
 * The hi-score table is emptied before each test, so every test starts from the built-in entries.
 * A GameWorld must write, read back and write again to the same bytes.
 */
package LordaNix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * What the record stores keep: the hi-score table and the saved game.
 */
public class RecordsTest {

    private HighScores table;

    @Before
    public void emptyTable() throws Exception {
        // Record stores need the host, and the call does nothing once it runs.
        Phone.start();
        table = new HighScores();
        table.clearRecords();
    }

    @Test
    public void submitCarriesLowerEntriesDownAndDropsTheLast() {
        // 700 lands between 800 and 600, and the lowest entry, Peter with 200, drops off. A fresh
        // table loaded from the store proves the change was written.
        table.submit(700, "NEW");
        table = new HighScores();
        table.loadAll();
        assertArrayEquals(new String[]{"Max", "Maxima", "NEW", "Hans", "Mary"}, table.names);
        assertArrayEquals(new int[]{1000, 800, 700, 600, 400}, table.scores);
        assertEquals(400, new HighScores().getLowestScore());
    }

    @Test
    public void aScoreThatTiesTheLowestDoesNotPlace() {
        // 200 only equals the lowest score, so the table stays as it was.
        table.submit(200, "TIE");
        table.loadAll();
        assertArrayEquals(new String[]{"Max", "Maxima", "Hans", "Mary", "Peter"}, table.names);
        assertArrayEquals(new int[]{1000, 800, 600, 400, 200}, table.scores);
    }

    @Test
    public void theLowestScoreIsTheBuiltInOneWhileTheTableIsEmpty() {
        // An empty store still reports the built-in lowest entry, 200.
        assertEquals(200, table.getLowestScore());
    }

    @Test
    public void aSavedGameReadsBackToTheSameState() throws Exception {
        GameWorld world = new GameWorld();
        // The world is started, advanced and drawn for 40 frames, then moved and sped up, so its
        // state differs from a fresh one.
        world.start(Phone.core);
        world.render(Phone.screen);
        world.advance();
        for (int i = 0; i < 40; i++) {
            world.render(Phone.screen);
        }
        world.moveLaneLeft();
        world.increaseSpeed();
        // Saved in the map's last window: the last column that scrollMaps leaves before it wraps.
        int columns = field("tileColumns").getInt(world);
        int last = 0;
        // Steps of half a window plus one until the window reaches the map's end. With 10 columns
        // and a map 30 wide, last runs 0, 6, 12, 18, 24 and stops, since 24 + 10 is not below 30.
        while (last + columns < field("mapWidth").getInt(world)) {
            last += columns / 2 + 1;
        }
        field("scrollColumn").setInt(world, last);
        byte[] saved = save(world);

        GameWorld loaded = new GameWorld();
        loaded.start(Phone.core);
        loaded.readState(new DataInputStream(new ByteArrayInputStream(saved)));
        // Saving the loaded world must give the same bytes, so readState has to restore every
        // value that writeState writes.
        assertArrayEquals(saved, save(loaded));
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static byte[] save(GameWorld world) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        world.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
