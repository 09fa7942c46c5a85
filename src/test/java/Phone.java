import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The host's part only: starts GameAppBase in MicroEmulator's headless phone, as the phone starts
 * it, and passes on the phone's keys and frames. Everything else is the game's own code.
 */
final class Phone
{
    final GameAppBase app;
    final GameCanvas canvas;
    private final DisplayAccess display;

    private Phone(GameAppBase app)
    {
        this.app = app;
        this.canvas = app.gameCanvas;
        this.display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /**
     * Starts a new phone with an empty record store and waits until the MIDlet shows its canvas.
     * A phone starts a MIDlet in a fresh VM, so the static state an earlier start left in this one
     * goes first.
     */
    static Phone start()
    {
        SoundPlayer.stopAndReset();
        SoundPlayer.soundOn = false;
        SoundPlayer.loop = false;
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable()
        {
            public void run()
            {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameAppBase"});
            }
        }, "phone");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != before && midlet instanceof GameAppBase && ((GameAppBase) midlet).gameCanvas != null)
            {
                Phone phone = new Phone((GameAppBase) midlet);
                phone.sync();
                return phone;
            }
            sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Display display()
    {
        return display.getDisplay();
    }

    /** A key pressed and released on the phone, handled before this returns. */
    void press(int keyCode)
    {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sync();
    }

    /** A key held down while the given number of frames run, then released. */
    void hold(int keyCode, int frames)
    {
        display.keyPressed(keyCode);
        frames(frames);
        display.keyReleased(keyCode);
        sync();
    }

    /** Presses a key that should end the MIDlet, and waits until the phone has destroyed it. */
    void pressToEnd(int keyCode)
    {
        display.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getMIDletContext(app) != null)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not end");
            sleep(10);
        }
    }

    /** The phone hides the MIDlet (a call, another application), as its application manager does. */
    void hide()
    {
        MIDletBridge.getMIDletAccess(app).pauseApp();
        sync();
    }

    /** The phone brings the hidden MIDlet back. */
    void show() throws Exception
    {
        MIDletBridge.getMIDletAccess(app).startApp();
        sync();
    }

    /** Presses the key the given number of times. */
    void press(int keyCode, int times)
    {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Waits until everything the phone had queued, keys and frames, has run. */
    void sync()
    {
        final Object done = new Object();
        final boolean[] ran = {false};
        display.getDisplay().callSerially(new Runnable()
        {
            public void run()
            {
                synchronized (done)
                {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done)
        {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end)
            {
                try
                {
                    done.wait(100);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        if (!ran[0])
            throw new AssertionError("the phone's event thread did not answer");
    }

    /** Lets frames run, as the canvas timer asks for them, until the condition holds. */
    void until(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            sync();
            if (condition.getAsBoolean())
                return;
            canvas.requestRepaint();
        }
        throw new AssertionError("never reached: " + what);
    }

    /**
     * Lets the given number of frames run. Each is painted here even while the canvas timer's own
     * frame is under way, when requestRepaint would skip it.
     */
    void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            canvas.repaint();
            canvas.serviceRepaints();
            sync();
        }
    }

    /** From the start to the title menu: the splash, the cover, and 5 pressed. */
    TitleScreen toTitle()
    {
        until("cover", () -> canvas.currentScene == canvas.mainScene);
        press(53);
        until("title menu", () -> canvas.currentScene == canvas.titleScene);
        return canvas.titleScene;
    }

    /** A new game from the start: the faction choice moved up the given number of bands, confirmed. */
    CityScreen newGame(int ups)
    {
        toTitle();
        press(-5);
        until("faction choice", () -> canvas.currentScene == canvas.menuScene && canvas.menuScene.timer > 28);
        press(-1, ups);
        press(-5);
        return canvas.menuScene;
    }

    /**
     * Draws fixed for a test, given to GameCanvas.random: every randomInt(i, j) then gives
     * value % (j + 1 - i) + i, so 0 gives the least of every range.
     */
    static Random fixed(final int value)
    {
        return new Random()
        {
            public int nextInt()
            {
                return value;
            }
        };
    }

    /** Ends the turn of each of the player's cities until the given phase's menu shows. */
    void toPhase(final CityScreen city, final int phase)
    {
        until("phase " + phase, () -> {
            if (city.state != city.nextState)
                return false;
            if (city.nextState == phase)
                return true;
            press(53);
            return false;
        });
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
