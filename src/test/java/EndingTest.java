/*
 * Checks that the game ends when one faction owns every city, whether that is the player or the
 * other side. The helper sets all 14 owners and lets a frame run, which reaches the ending state
 * 38. Key 53 is pressed once before the prompt shows and once after, and only the second press
 * returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Owning no city, or all 14, ends the game. */
public class EndingTest
{
    private void endsAndAKeyReturnsToTheTitle(int owner)
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        CityScreen city = phone.newGame(0);
        TitleScreen title = game.titleScene;
        for (SaveRecord each : city.cities)
            each.owner = (byte) owner;
        phone.frames(1);
        assertEquals(38, city.state);
        // A press before the timer passes 5 leaves the ending on screen.
        phone.press(53);
        assertSame(city, game.currentScene);
        phone.until("the prompt", () -> city.timer > 5);
        phone.press(53);
        phone.until("title menu", () -> game.currentScene == title);
    }

    @Test
    public void owningAllFourteenCitiesEndsTheGame()
    {
        // Every city owned by faction 0, the player's.
        endsAndAKeyReturnsToTheTitle(0);
    }

    @Test
    public void owningNoCityEndsTheGame()
    {
        // Every city owned by faction 1, so the player has none.
        endsAndAKeyReturnsToTheTitle(1);
    }
}
