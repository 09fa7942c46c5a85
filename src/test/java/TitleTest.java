/*
 * Drives the title menu on a simulated phone. The tests cover cursor movement, each entry's screen
 * and its return on key -7, and the music toggle stored in the "SOUNDTANY" record store. That
 * setting is read again by the title built when leaving a game. The tests also cover paging
 * through help with key -6, the about screen, and pausing while hidden. That last test checks that
 * resuming with key -7 restarts track 0 in the same scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title menu, the music setting and the music, help and about, pause. */
public class TitleTest
{
    @Test
    public void leftAndRightMoveTheFrameOverSixEntries()
    {
        Phone phone = Phone.start();
        TitleScreen title = phone.toTitle();
        // Traced from the asserts, cursorX starts at 100 and is 10 after five left presses. It is
        // 9 after a sixth, and back at 100 after six right presses.
        assertEquals(100, title.cursorX);
        phone.press(-3, 5);
        assertEquals(10, title.cursorX);
        phone.press(-3);
        assertEquals(9, title.cursorX);
        phone.press(-4, 6);
        assertEquals(100, title.cursorX);
    }

    @Test
    public void selectOpensEachEntry()
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        TitleScreen title = phone.toTitle();
        // Each pair gives the number of left presses and the title state that select opens. After
        // key -7 brings back state 0, the same number of right presses returns the cursor to the
        // first entry.
        int[][] entries = {{2, 3}, {3, 1}, {4, 2}};
        for (int[] entry : entries)
        {
            phone.press(-3, entry[0]);
            phone.press(-5);
            assertEquals(entry[1], title.state);
            phone.press(-7);
            assertEquals(0, title.state);
            phone.press(-4, entry[0]);
        }
        // One left press then select opens the load, which shows the no-save message because the
        // store is empty.
        phone.press(-3);
        phone.press(-5);
        assertTrue(game.noSaveData);
        phone.press(-7);
        assertFalse(game.noSaveData);
        phone.press(-4);
        phone.press(-5);
        phone.until("faction choice", () -> game.currentScene == game.menuScene);
        assertEquals(8, game.menuScene.state);

        // On a new phone, five left presses and select reach the last entry, which ends the
        // midlet.
        Phone again = Phone.start();
        again.toTitle();
        again.press(-3, 5);
        again.pressToEnd(-5);
    }

    @Test
    public void theMusicSettingIsKeptInItsRecordStoreAndReadByTheNextTitle() throws Exception
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        TitleScreen title = phone.toTitle();
        assertTrue(SoundPlayer.soundOn);
        phone.press(-3, 2);
        phone.press(-5);
        phone.press(-6);
        assertFalse(title.musicOn);
        assertFalse(SoundPlayer.soundOn);
        // The setting is one byte in record 1: 0 after switching music off, and 1 after switching
        // it on again below.
        RecordStore store = RecordStore.openRecordStore("SOUNDTANY", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        // A new game does not start the music, and the title built on leaving it reads the setting.
        phone.press(-7);
        phone.press(-4, 2);
        phone.press(-5);
        // The wait includes timer > 28 before the next select is pressed on the faction choice.
        phone.until("faction choice", () -> game.currentScene == game.menuScene && game.menuScene.timer > 28);
        phone.press(-5);
        // With music off, starting a new game creates no player.
        assertNull(SoundPlayer.player);
        phone.press(56);
        phone.press(-2, 3);
        phone.press(-5);
        phone.until("title menu", () -> game.currentScene == game.titleScene);
        // Leaving the game builds a new TitleScreen, and its musicOn comes from the stored byte
        // rather than from the earlier title.
        assertFalse(game.titleScene == title);
        assertFalse(game.titleScene.musicOn);

        phone.press(-3, 2);
        phone.press(-5);
        phone.press(-6);
        assertTrue(game.titleScene.musicOn);
        store = RecordStore.openRecordStore("SOUNDTANY", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void helpPagesOnWithTheLeftSoftKeyAndAboutShows()
    {
        Phone phone = Phone.start();
        TitleScreen title = phone.toTitle();
        phone.press(-3, 3);
        phone.press(-5);
        // Each check follows one frame after the key press.
        phone.frames(1);
        assertNotNull(title.help1);
        phone.press(-6);
        phone.frames(1);
        // Key -6 cycles help1, help2, help3 and back to help1, and the page being left becomes
        // null.
        assertNull(title.help1);
        assertNotNull(title.help2);
        phone.press(-6);
        phone.frames(1);
        assertNotNull(title.help3);
        phone.press(-6);
        phone.frames(1);
        assertNotNull(title.help1);
        phone.press(-7);
        assertEquals(0, title.state);
        phone.press(-3);
        phone.press(-5);
        phone.frames(1);
        assertEquals(2, title.state);
        // The about screen is title state 2, and help1 stays null there.
        assertNotNull(title.aboutText);
        assertNotNull(title.blackBar);
        assertNull(title.help1);
    }

    @Test
    public void hiddenTheGameShowsThePauseMessageAndTheRightSoftKeyResumesItsMusic() throws Exception
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        CityScreen city = phone.newGame(0);
        Player music = SoundPlayer.player;
        assertEquals(0, SoundPlayer.currentTrack);
        assertEquals(Player.STARTED, music.getState());

        phone.hide();
        assertTrue(game.paused);
        // Hiding pauses the game and releases the player, and showing it again with two more
        // frames keeps it paused.
        assertNull(SoundPlayer.player);
        phone.show();
        phone.frames(2);
        assertTrue(game.paused);
        // While paused, key 53 changes nothing: the city stays in state 0 with its turn count
        // unchanged at 3.
        phone.press(53);
        assertEquals(0, city.state);
        assertEquals(3, city.turns);

        phone.press(-7);
        assertFalse(game.paused);
        assertEquals(0, SoundPlayer.currentTrack);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        assertSame(city, game.currentScene);
    }
}
