/*
 * MIDlet entry point that builds the game canvas on first start and then forwards pause and resume
 * to it as hide and show notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet
{
    private Display display = Display.getDisplay(this);
    public GameCanvas gameCanvas;
    
    public void startApp()
    {
        System.out.println("Go2");

        // A current screen means this is a resume after pauseApp, so the existing canvas is reused
        // rather than rebuilt.
        if (this.display.getCurrent() == null)
        {
            this.gameCanvas = new GameCanvas(this);
            this.display.setCurrent(this.gameCanvas);
            this.gameCanvas.startTimer();
        }
        else
        {
            gameCanvas.showNotify();
        }
    }

    public void pauseApp()
    {
        this.gameCanvas.hideNotify();
    }

    public void destroyApp(boolean d)
    {
    }
}
