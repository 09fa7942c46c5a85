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
}
