import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theCanvasShowsAndTheSplashIsReached()
    {
        Phone phone = Phone.start();
        assertSame(phone.canvas, phone.display().getCurrent());
        phone.until("splash scene", () -> phone.canvas.currentScene == phone.canvas.splashScene);
    }

    @Test
    public void aNewGameReachesTheFirstCitysPhaseMenu()
    {
        long t0 = System.currentTimeMillis();
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        phone.until("cover", () -> game.currentScene == game.mainScene);
        System.out.println("cover after " + (System.currentTimeMillis() - t0));
        phone.press(53);
        phone.until("title menu", () -> game.currentScene == game.loadScene);
        phone.press(-5);
        phone.until("faction choice", () -> game.currentScene == game.menuScene && game.menuScene.timer > 28);
        assertEquals(8, game.menuScene.state);
        phone.press(-5);
        assertEquals(0, game.menuScene.playerFaction);
        assertEquals(1, game.menuScene.cityIndex);
        assertEquals(0, game.menuScene.state);
        System.out.println("done after " + (System.currentTimeMillis() - t0));
    }
}
