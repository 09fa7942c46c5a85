/*
 * Plays three splash images one after another on a white background, each for a fixed number of
 * frames, and then switches to the main scene. enter takes the three images from the canvas pool
 * in the order labels lists them, and exit clears the pool.
 */
import javax.microedition.lcdui.Image;

public final class SplashScene extends Screen
{
    private GameCanvas canvas;
    private Image logoImage;
    private Image subtitleImage;
    private Image bannerImage;

    public SplashScene(GameCanvas g)
    {
        this.canvas = g;
        this.state = 0;
        this.timer = 0;
        this.labels = new String[3];
        this.labels[0] = "/res/monternet.png";
        this.labels[1] = "/res/proxy.png";
        this.labels[2] = "/res/digired.png";
    }

    public final void paint()
    {
        switch (this.state)
        {
            case 0:
                this.canvas.graphics.setColor(0xFFFFFF);
                this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is centred horizontally and placed 10 pixels above the vertical centre.
                this.canvas.drawImageClipped((screenWidth / 2) - (this.logoImage.getWidth() / 2), (screenHeight / 2) - (this.logoImage.getHeight() / 2) - 10,
                        this.logoImage.getWidth(), this.logoImage.getHeight(), 0, 0, this.logoImage);
                
                // The logo lasts 15 frames; then the counter is reset and the subtitle stage
                // begins.
                if (++this.timer == 15)
                {
                    this.timer = 0;
                    this.state = 1;
                }
                break;

            case 1:
                this.canvas.graphics.setColor(0xFFFFFF);
                this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.canvas.drawImageClipped((screenWidth / 2) - (this.subtitleImage.getWidth() / 2), (screenHeight - this.subtitleImage.getHeight()) / 2,
                        this.subtitleImage.getWidth(), this.subtitleImage.getHeight(), 0, 0, this.subtitleImage);
                
                // The subtitle lasts 22 frames before the banner stage.
                if (++this.timer == 22)
                {
                    // Starting the counter at -8 gives the banner stage 8 frames before it reaches
                    // 0.
                    this.timer = -8;
                    this.state = 2;
                }
                break;

            case 2:
                this.canvas.graphics.setColor(0xFFFFFF);
                this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.canvas.drawImageClipped((screenWidth / 2) - (this.bannerImage.getWidth() / 2), 60,
                        this.bannerImage.getWidth(), this.bannerImage.getHeight(), 0, 0, this.bannerImage);
                this.canvas.graphics.setColor(255, 255, 255);
                this.canvas.graphics.setFont(this.canvas.smallFont);
                
                // At timer 0 the loading screen moves to the main scene, with this scene handed
                // over as the one being left.
                if (++this.timer == 0)
                    this.canvas.sceneManager.transitionTo(this, this.canvas.mainScene, true);
                break;
        }
    }

    public final void pause()
    {
    }

    public final void enter()
    {
        // The three images are read back in the same order as labels lists their paths.
        this.logoImage = this.canvas.nextImage();
        this.subtitleImage = this.canvas.nextImage();
        this.bannerImage = this.canvas.nextImage();
    }

    public final void exit()
    {
        if (this.canvas != null) this.canvas.clearImages();
        this.logoImage = null;
        this.subtitleImage = null;
        this.bannerImage = null;
    }

    public final void keyPressed(int keyCode) 
    {
    }
}
