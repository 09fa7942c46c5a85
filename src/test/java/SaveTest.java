/*
 * Drives the game through a simulated phone to check saving and loading in the "shuihu" record
 * store. The first test saves from the in-game menu, changes nothing further, quits to the title
 * and loads; it then compares the restored CityScreen field by field with what was set before
 * saving. It then saves again to show the store still holds one record. The second test starts
 * with an empty store and checks when the no-save message shows and when it clears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and load, and the no-save message. */
public class SaveTest
{
    @Test
    public void aGameSavedFromTheSystemMenuIsRestoredByTheTitlesLoad() throws Exception
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        // A fixed random source makes the year, gold and turn values asserted below repeat on
        // every run.
        game.random = Phone.fixed(1);
        CityScreen city = phone.newGame(0);
        phone.press(49);
        phone.press(-5);
        phone.until("phase menu", () -> city.state == 0);
        // These fields are changed only here, so finding them in the loaded game proves they came
        // from the record and not from new-game defaults.
        city.generals[29].faction = 0;
        city.generals[29].template.value = 700;
        city.generals[1].city = 2;
        city.cities[4].owner = 0;
        phone.press(56);
        phone.press(-2);
        phone.press(-5);
        RecordStore store = RecordStore.openRecordStore("shuihu", false);
        // Saving leaves exactly one record, and load returns its bytes unchanged.
        assertEquals(1, store.getNumRecords());
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(saved, SaveManager.load());

        phone.until("phase menu", () -> city.state == 0);
        phone.press(56);
        phone.press(-1);
        phone.press(-5);
        phone.until("title menu", () -> game.currentScene == game.titleScene);
        phone.press(-3);
        phone.press(-5);
        CityScreen loaded = game.menuScene;
        // Loading builds a fresh CityScreen rather than reusing the one that was saved.
        assertNotSame(city, loaded);
        phone.until("loaded game", () -> game.currentScene == loaded);
        assertEquals(0, SoundPlayer.currentTrack);
        assertEquals(1119, loaded.year);
        assertEquals(0, loaded.state);
        assertEquals(1, loaded.cityIndex);
        assertEquals(2, loaded.turns);
        assertEquals(900, loaded.cities[0].gold);
        assertEquals(city.cities[0].agriculture, loaded.cities[0].agriculture);
        assertEquals(0, loaded.cities[4].owner);
        assertEquals(0, loaded.generals[29].faction);
        assertEquals(700, loaded.generals[29].template.value);
        assertEquals(2, loaded.generals[1].city);
        // Two further frames must not move the loaded game out of its phase menu.
        phone.frames(2);
        assertEquals(0, loaded.state);

        phone.press(49);
        phone.press(-5);
        phone.until("phase menu", () -> loaded.state == 0);
        phone.press(56);
        phone.press(-2);
        phone.press(-5);
        store = RecordStore.openRecordStore("shuihu", false);
        // A second save still leaves one record, so it replaces the first rather than adding to
        // it.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveManager.load()));
        // The int at byte offset 18 of the new record reads 800, where the loaded game showed 900
        // in the first city's gold.
        in.skipBytes(18);
        assertEquals(800, in.readInt());
    }

    @Test
    public void withNoSaveTheNoSaveMessageShowsUntilTheRightSoftKey()
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        // With no save, load gives null before any game starts.
        assertNull(SaveManager.load());
        CityScreen city = phone.newGame(0);
        phone.press(56);
        phone.press(-2, 2);
        phone.press(-5);
        assertTrue(game.noSaveData);
        // The digit-5 key and select leave the message up and the city state at 35; only key -7
        // clears it.
        phone.press(53);
        phone.press(-5);
        assertTrue(game.noSaveData);
        assertEquals(35, city.state);
        phone.press(-7);
        assertFalse(game.noSaveData);
        assertEquals(35, city.state);
    }
}
