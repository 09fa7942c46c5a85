/*
 * Runs a fresh simulated phone through its start-up. The first test checks that the canvas is
 * current, then waits for the splash to reach its second and third logo states. It then checks
 * that the scene manager shows the loading bar over the splash and that the cover scene follows
 * with a 208-pixel-high image. The other tests check the two cover keys: one opens the title menu
 * and the other ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, and the cover. */
public class StartTest
{
    @Test
    public void theSplashShowsItsThreeLogosThenTheLoadingBarThenTheCover()
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        assertSame(game, phone.display().getCurrent());
        phone.until("splash", () -> game.currentScene == game.splashScene);
        SplashScene splash = game.splashScene;
        // The splash starts at state 0, so waiting for states 1 and 2 covers its second and third
        // logos.
        for (int logo = 1; logo <= 2; logo++)
        {
            final int next = logo;
            phone.until("logo " + next, () -> splash.state == next);
        }
        phone.until("loading bar", () -> game.currentScene == game.sceneManager);
        // While loading, the scene manager keeps the splash as its current scene, advances by
        // itself and counts 31 steps.
        assertSame(splash, game.sceneManager.current);
        assertTrue(game.sceneManager.autoAdvance);
        assertEquals(31, game.sceneManager.total);
        phone.until("cover", () -> game.currentScene == game.mainScene);
        assertEquals(0, game.mainScene.state);
        assertNotNull(game.mainScene.coverImage);
        assertEquals(208, game.mainScene.coverImage.getHeight());
    }

    @Test
    public void onTheCoverFiveOpensTheTitleMenu()
    {
        Phone phone = Phone.start();
        TitleScreen title = phone.toTitle();
        assertEquals(0, title.state);
    }

    @Test
    public void onTheCoverNineEndsTheMidlet()
    {
        Phone phone = Phone.start();
        phone.until("cover", () -> phone.canvas.currentScene == phone.canvas.mainScene);
        // The digit-9 key on the cover must end the midlet; pressToEnd carries the check.
        phone.pressToEnd(57);
    }
}
