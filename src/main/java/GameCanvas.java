/*
 * Full-screen canvas that holds the scene objects, the shared image pool and the drawing helpers,
 * and routes paint and key events to currentScene. A timer started once calls requestRepaint every
 * 100 ms, and the rendering flag drops repaint requests until paint finishes the frame in
 * progress. Scenes fill the pool with loadImage and read it back with nextImage in the same order,
 * and clearImages resets both counters. The pause and no-save overlays take priority over the
 * scene in both paint and key handling.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
    public GameAppBase app;
    public Screen currentScene;
    public SplashScene splashScene;
    public LoadingScreen sceneManager;
    public MainScene mainScene;
    public CityScreen menuScene;
    public TitleScreen titleScene;
    public BattleScreen battleScene;
    public StringTable gameData;
    public Graphics graphics;
    public Image[] images;
    public Font smallFont;
    public Font largeFont;
    public Random random;
    public boolean rendering;
    public int imageCount;
    public int imageCursor;
    public boolean paused;
    public boolean noSaveData;

    public GameCanvas(GameAppBase app)
    {
        this.paused = false;
        this.noSaveData = false;
        this.app = app;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.gameData = new StringTable(this);
        this.splashScene = new SplashScene(this);
        this.mainScene = new MainScene(this);
        this.sceneManager = new LoadingScreen(this);
        this.menuScene = new CityScreen(this);
        // At most 31 images can be loaded between calls to clearImages; MainScene lists exactly 31
        // paths.
        this.images = new Image[31];
        this.random = new Random();
        // The splash scene is entered through the loading screen, with no previous scene passed.
        this.sceneManager.transitionTo(null, this.splashScene, false);
    }

    /**
     * Folds a raw random int to non-negative and takes the remainder over the span j - i + 1; for
     * i = 1, j = 6 and a raw value of -20, the result is 20 % 6 + 1 = 3.
     */
    public final int randomInt(int i, int j)
    {
        int k;
        if ((k = this.random.nextInt()) < 0)
            k = -k;
        return k % (j + 1 - i) + i;
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        // The pause overlay replaces the scene drawing entirely and clears rendering so the timer
        // can ask for the next frame.
        if (paused)
        {
            rendering = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("暂停中", 88, 104, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("按右软键返回", 88, 154, Graphics.HCENTER | Graphics.TOP);
        }
        else if (noSaveData)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(0xFFFFFF);
            graphics.drawString("无存盘记录", 88, 104, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("请按右软键返回", 88, 134, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            try
            {
                // An exception from a scene's paint is printed and swallowed so one bad frame does
                // not stop the timer loop; rendering is reset afterwards either way.
                currentScene.paint();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            
            rendering = false;
        }
    }

    public final void requestRepaint()
    {
        // graphics is captured only inside paint, so nothing is requested until the system has
        // painted once, and a frame still in progress blocks new requests.
        if (currentScene == null || graphics == null || rendering)
            return;
        
        rendering = true;
        this.repaint();
        // serviceRepaints blocks until paint has run, so the timer thread waits for the frame to
        // finish.
        this.serviceRepaints();
    }

    /**
     * On resume, the menu scene redraws but stays paused behind the overlay, the battle scene
     * stays paused until the right soft key, and the title scene unpauses and resumes its music at
     * once.
     */
    public final void showNotify()
    {
        if (this.currentScene == this.menuScene)
        {
            this.requestRepaint();
            return;
        }
        
        if (this.currentScene == this.battleScene)
            return;
        
        if (this.currentScene == this.titleScene)
        {
            this.paused = false;
            this.titleScene.music.resume();
        }
    }

    public final void hideNotify()
    {
        // Every hide enters the pause overlay; sound is stopped only for the three scenes that
        // play music.
        this.paused = true;
        if (this.currentScene == this.menuScene ||
                this.currentScene == this.battleScene ||
                this.currentScene == this.titleScene)
        {
            SoundPlayer.stop();
        }
    }

    public final void startTimer()
    {
        TimerTask task = new TimerTask()
        {
            public final void run()
            {
                GameCanvas.this.requestRepaint();
            }
        };
        // Fixed 100 ms period, so frame counters in the scenes advance about ten times a second
        // when frames keep up.
        new Timer().schedule(task, 0, 100);
    }

    public final void clearImages()
    {
        for (int i = this.images.length - 1; i >= 0; i--)
            this.images[i] = null;
        
        this.imageCount = 0;
        this.imageCursor = 0;
    }

    public final Image loadImage(String label)
    {
        try
        {
            // A failed load leaves the slot null but still advances imageCount, so later nextImage
            // calls keep their order and simply hand out null for that slot.
            this.images[imageCount] = Image.createImage(label);
        }
        catch (Exception e)
        {
            System.out.println("[GameViewBase.java]loadSurface error:" + e);
        }
        
        this.imageCount++;
        return this.images[this.imageCount - 1];
    }

    // Hands out the loaded images one after another in load order
    public final Image nextImage()
    {
        // The cursor is 1-based and wraps to 1 after passing imageCount. With 3 images it returns
        // slots 0, 1, 2, then 0 again.
        if (++this.imageCursor > this.imageCount)
            this.imageCursor = 1;
        
        return this.images[this.imageCursor - 1];
    }

    /**
     * Shows the part of image starting at (srcX, srcY) in the rectangle at (x, y) by clipping to
     * the rectangle and shifting the whole image; the clip is reset to the full screen afterwards.
     */
    public final void drawImageClipped(int x, int y, int width, int height, int srcX, int srcY, Image image) 
    {
        if (image == null || this.graphics == null)
            return;
        
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        this.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Same as drawImageClipped but through the Nokia direct graphics, so manipulation can flip or
     * rotate the image.
     */
    public final void drawImageDirect(int x, int y, int width, int height, int srcX, int srcY, Image graphic, int manipulation) 
    {
        if (graphic == null || this.graphics == null)
            return;
        
        this.graphics.setClip(x, y, width, height);
        DirectUtils.getDirectGraphics(graphics).drawImage(graphic, x - srcX, y - srcY, 0, manipulation);
        this.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public final void drawRoundButton(String text, int x, int y, int width, int height, int arcX, int arcY)
    {
        // The ARGB colour carries alpha 0xBB, which makes the panel semi-transparent over what is
        // already drawn.
        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xBB183246);
        this.graphics.fillRoundRect(x, y, width, height, arcX, arcY);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setFont(this.smallFont);
        
        // Text goes one pixel inside the top-left corner, with anchor 0 meaning top-left.
        if (text != null)
            this.graphics.drawString(text, x + 1, y + 1, 0);
    }

    public final void drawBox(String text, int x, int y, int width, int height)
    {
        int[] xPoints = {x, x, x + width, x + width};
        int[] yPoints = {y, y + height, y + height, y};
        // Filling a four-point polygon through direct graphics applies the ARGB colour with its
        // alpha, which a plain fillRect would not.
        DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, 0, yPoints, 0, 4, 0xBB183246);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setFont(this.smallFont);
        
        if (text != null)
            this.graphics.drawString(text, x + 1, y + 1, 0);
    }

    public final void drawBoxColor(String text, int x, int y, int width, int height, int color)
    {
        int[] xPoints = {x, x, x + width, x + width};
        int[] yPoints = {y, y + height, y + height, y};
        DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setFont(this.smallFont);
        
        if (text != null)
            this.graphics.drawString(text, x + 1, y + 1, 0);
    }

    public final void drawRoundButtonColor(String text, int x, int y, int width, int height, int arcX, int arcY, int color)
    {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        this.graphics.fillRoundRect(x, y, width, height, arcX, arcY);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setFont(this.smallFont);
        
        if (text != null)
            this.graphics.drawString(text, x + 1, y + 1, 0);
    }

    /**
     * The first loop counts separators by jumping to each match, and the second cuts the pieces
     * between them; "a,b,,c" split on "," gives four pieces "a", "b", "" and "c". A string with no
     * separator comes back as a one-element array.
     */
    public static final String[] splitString(String string, String separator) 
    {
        String[] result = null;
        if (string.indexOf(separator) == -1)
        {
            result = new String[1];
            result[0] = string;
        }
        else
        {
            int count = 0;
            int start = 0;
            int end;
            for (int i = 0; i < string.length(); i++)
            {
                if ((end = string.indexOf(separator, i)) != -1)
                {
                    i = end;
                    count++;
                }
            }
            
            result = new String[count + 1];
            
            for (int i = 0; i < result.length; i++) 
            {
                if ((end = string.indexOf(separator, start)) != -1)
                {
                    result[i] = string.substring(start, end);
                    start = end + separator.length();
                }
                else
                {
                    result[i] = string.substring(start);
                }
            }
        }
        
        return result;
    }

    public final void exit()
    {
        if (this.currentScene == this.menuScene ||
                this.currentScene == this.battleScene ||
                this.currentScene == this.titleScene)
        {
            // Music is stopped and reset before the MIDlet is destroyed and the system is
            // notified.
            SoundPlayer.stopAndReset();
        }

        this.app.destroyApp(true);
        this.app.notifyDestroyed();
    }

    public final void keyPressed(int keyCode)
    {
        // -7: right soft key
        if (paused)
        {
            // While the pause message shows, every key but the right soft key is ignored.
            if (keyCode != -7)
                return;
            // Clearing rendering here keeps a stale flag from blocking requestRepaint after the
            // pause.
            paused = false;
            rendering = false;
            
            if (this.currentScene == this.menuScene)
                this.titleScene.music.resume();
            else if (this.currentScene == this.battleScene)
                this.battleScene.music.resume();
            else if (this.currentScene == this.titleScene)
                this.titleScene.music.resume();
            
            this.repaint();
            this.serviceRepaints();
        }
        else if (noSaveData)
        {
            if (keyCode == -7)
            {
                noSaveData = false;
                this.repaint();
                this.serviceRepaints();
            }
        }
        else
        {
            // Outside both overlays, keys go straight to the current scene.
            currentScene.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Every key release calls the scene's pause hook, whatever the key.
        currentScene.pause();
    }
}
