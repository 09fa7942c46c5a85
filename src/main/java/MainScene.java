/*
 * Front-end scene with a cover screen and a blinking prompt in state 0, plus two paged text
 * screens in states 1 and 2 drawn over the main image. enter assigns pooled images by position, in
 * the order labels lists the paths, so adding or reordering a path needs the matching change in
 * enter. Entering also drops the splash scene and the city scene with its data. On the cover, keys
 * start the title scene or quit. On the pages, keys flip through with wrap-around, and the right
 * soft key returns to the cover.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MainScene extends Screen 
{
    private GameCanvas canvas;
    public Image mainImage;
    public Image buttonImage;
    public Image cityImage;
    public Image generalImage;
    public Image arrowImage;
    public Image infoFrame1Image;
    public Image infoFrame2Image;
    public Image infoFrame3Image;
    public Image orderImage;
    public Image gridImage;
    public Image buttonLeftImage;
    public Image buttonRightImage;
    public Image mapImage;
    public Image arrow3Image;
    public Image flagImage;
    public Image interior2Image;
    public Image interior4Image;
    public Image interior3Image;
    public Image interior7Image;
    public Image interior9Image;
    public Image interior5Image;
    public Image interior8Image;
    public Image interior6Image;
    public Image selectImage;
    public Image fightImage;
    public Image moveImage;
    public Image lineup1Image;
    public Image lineup2Image;
    public Image lineup3Image;
    public Image fightBkImage;
    public Image coverImage;
    public int selectedIndex;
    public boolean hintVisible;

    public MainScene(GameCanvas g)
    {
        this.canvas = g;
        // Thirty-one paths fill the canvas pool exactly; each index is the position at which enter
        // reads that image back.
        this.labels = new String[31];
        this.labels[0] = "/res/main.png";
        this.labels[1] = "/res/button.png";
        this.labels[2] = "/res/city.png";
        this.labels[3] = "/res/general.png";
        this.labels[4] = "/res/arrow.png";
        this.labels[5] = "/res/infoframe1.png";
        this.labels[6] = "/res/infoframe2.png";
        this.labels[7] = "/res/infoframe3.png";
        this.labels[8] = "/res/order.png";
        this.labels[9] = "/res/grid.png";
        this.labels[10] = "/res/buttonleft.png";
        this.labels[11] = "/res/buttonright.png";
        this.labels[12] = "/res/map.png";
        this.labels[13] = "/res/arrow3.png";
        this.labels[14] = "/res/flag.png";
        this.labels[15] = "/res/interior2.png";
        this.labels[16] = "/res/interior4.png";
        this.labels[17] = "/res/interior3.png";
        this.labels[18] = "/res/interior7.png";
        this.labels[19] = "/res/interior9.png";
        this.labels[20] = "/res/interior5.png";
        this.labels[21] = "/res/interior8.png";
        this.labels[22] = "/res/interior6.png";
        this.labels[23] = "/res/select.png";
        this.labels[24] = "/res/fight.png";
        this.labels[25] = "/res/move.png";
        this.labels[26] = "/res/lineup1.png";
        this.labels[27] = "/res/lineup2.png";
        this.labels[28] = "/res/lineup3.png";
        this.labels[29] = "/res/fightbk.png";
        this.labels[30] = "/res/cover.png";
    }
    
    public final void paint()
    {
        // timer advances once per painted frame and drives both the hint timeout and the prompt
        // blink.
        this.timer++;
        
        switch (this.state)
        {
            case 0:
            {
                this.canvas.drawImageClipped(0, 0, this.coverImage.getWidth(), this.coverImage.getHeight(), 0, 0, this.coverImage);
                if (this.hintVisible)
                {
                    // After timer is reset to 0, the hint shows for 6 frames (timer 1 to 6) and
                    // then turns itself off.
                    if (this.timer < 7)
                        this.canvas.menuScene.drawTitle(this.canvas.gameData.coverHint[0], true);
                    else
                        this.hintVisible = false;
                }
                
                // Blinking prompt
                if ((this.timer / 3) % 2 == 0)
                {
                    // timer / 3 % 2 gives 3 frames on and 3 off: timer 0 to 2 draws the prompt, 3
                    // to 5 skips it.
                    this.canvas.graphics.setColor(0xFFFFFF);
                    this.canvas.graphics.drawString("按5键继续，9键退出", 1, screenHeight - 15, 0);
                    break;
                }
            }
            break;

            case 1:
            case 2:
            {
                this.canvas.drawImageClipped(0, 0, this.mainImage.getWidth(), this.mainImage.getHeight(), 0, 0, this.mainImage);
               
                // State 1 pages through menuLabels and state 2 through menuItems; each outer entry
                // is one page of lines.
                String[][] menuItems = this.state == 1 ? this.canvas.gameData.menuLabels : this.canvas.gameData.menuItems;
                this.drawTextPage(menuItems);
            }
            break;
        }
    }

    private void drawTextPage(String[][] items)
    {
        // Passing no text to drawRoundButton leaves only a full-screen translucent panel over the
        // main image.
        this.canvas.drawRoundButton(null, 0, 0, screenWidth, screenHeight, 0, 0);

        // Lines of the selected page are stacked 14 pixels apart, starting at y = 3.
        for (int i = 0; i < items[this.selectedIndex].length; i++)
        {
            this.canvas.graphics.setColor(0xFFFFFF);
            this.canvas.graphics.drawString(items[this.selectedIndex][i], 4, 3 + (i * 14), 0);
        }

        this.canvas.graphics.setColor(0xEECC77);
        this.canvas.graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        // The footer shows the 1-based page over the page count, so selectedIndex 4 of 7 pages
        // gives "5/7".
        this.canvas.graphics.drawString((this.selectedIndex + 1) + "/" + items.length, (screenWidth / 2) - 9, screenHeight - 16, 0);
        this.canvas.graphics.drawString(this.canvas.gameData.names3[25], screenWidth - 26, screenHeight - 16, 0);
        this.canvas.graphics.drawString(this.canvas.gameData.helpText, 4, screenHeight - 16, 0);
    }

    public final void enter()
    {
        if (this.canvas.splashScene != null)
        {
            // The splash scene is released once the main scene starts.
            this.canvas.splashScene = null;
        }
        
        if (this.canvas.menuScene != null)
        {
            // The city scene's generals, cities and factions are released and canvas.menuScene is
            // left null.
            if (this.canvas.menuScene.generals != null)
                this.canvas.menuScene.generals = null;

            if (this.canvas.menuScene.cities != null)
                this.canvas.menuScene.cities = null;

            if (this.canvas.menuScene.factions != null)
                this.canvas.menuScene.factions = null;
            
            this.canvas.menuScene = null;
        }
        
        // Images are fetched only while mainImage is null; exit clears them, so each entry after
        // an exit fetches again, and the 31 nextImage calls use one full cycle of the pool.
        if (this.mainImage == null)
        {
            this.mainImage = this.canvas.nextImage();
            this.buttonImage = this.canvas.nextImage();
            this.cityImage = this.canvas.nextImage();
            this.generalImage = this.canvas.nextImage();
            this.arrowImage = this.canvas.nextImage();
            this.infoFrame1Image = this.canvas.nextImage();
            this.infoFrame2Image = this.canvas.nextImage();
            this.infoFrame3Image = this.canvas.nextImage();
            this.orderImage = this.canvas.nextImage();
            this.gridImage = this.canvas.nextImage();
            this.buttonLeftImage = this.canvas.nextImage();
            this.buttonRightImage = this.canvas.nextImage();
            this.mapImage = this.canvas.nextImage();
            this.arrow3Image = this.canvas.nextImage();
            this.flagImage = this.canvas.nextImage();
            this.interior2Image = this.canvas.nextImage();
            this.interior4Image = this.canvas.nextImage();
            this.interior3Image = this.canvas.nextImage();
            this.interior7Image = this.canvas.nextImage();
            this.interior9Image = this.canvas.nextImage();
            this.interior5Image = this.canvas.nextImage();
            this.interior8Image = this.canvas.nextImage();
            this.interior6Image = this.canvas.nextImage();
            this.selectImage = this.canvas.nextImage();
            this.fightImage = this.canvas.nextImage();
            this.moveImage = this.canvas.nextImage();
            this.lineup1Image = this.canvas.nextImage();
            this.lineup2Image = this.canvas.nextImage();
            this.lineup3Image = this.canvas.nextImage();
            this.fightBkImage = this.canvas.nextImage();
            this.coverImage = this.canvas.nextImage();
        }
        
        // selectedIndex restarts at 4, the same value the right soft key sets, so the pages open
        // at the fifth entry.
        this.selectedIndex = 4;
        this.hintVisible = false;
    }

    public final void exit()
    {
        // Empties the canvas pool and drops every image reference, which makes the next enter
        // fetch them again.
        if (this.canvas != null)
            this.canvas.clearImages();
        
        this.mainImage = null;
        this.buttonImage = null;
        this.cityImage = null;
        this.generalImage = null;
        this.arrowImage = null;
        this.infoFrame1Image = null;
        this.infoFrame2Image = null;
        this.infoFrame3Image = null;
        this.orderImage = null;
        this.gridImage = null;
        this.buttonLeftImage = null;
        this.buttonRightImage = null;
        this.mapImage = null;
        this.arrow3Image = null;
        this.flagImage = null;
        this.interior2Image = null;
        this.interior4Image = null;
        this.interior3Image = null;
        this.interior7Image = null;
        this.interior9Image = null;
        this.interior5Image = null;
        this.interior8Image = null;
        this.interior6Image = null;
        this.selectImage = null;
        this.fightImage = null;
        this.moveImage = null;
        this.lineup1Image = null;
        this.lineup2Image = null;
        this.lineup3Image = null;
        this.fightBkImage = null;
        this.coverImage = null;
    }

    public final void keyPressed(int keyCode)
    {
        switch (this.state)
        {
            case 0:
            {
                // 5 or the select key starts, 9 quits
                if (keyCode == Canvas.KEY_NUM5 || keyCode == -5)
                {
                    // A new TitleScreen is built on each start, and the loading screen switches to
                    // it with no previous scene passed.
                    this.canvas.titleScene = new TitleScreen(this.canvas);
                    this.canvas.sceneManager.transitionTo(null, this.canvas.titleScene, true);
                }
                else if (keyCode == Canvas.KEY_NUM9)
                {
                    this.canvas.exit();
                }
            }
            break;

            case 1:
            case 2:
            {
                // maxSelectable is the last page index of the list the current state shows, used
                // for wrap-around.
                int maxSelectable = this.canvas.gameData.menuLabels.length - 1;
                if (this.state == 2)
                    maxSelectable = this.canvas.gameData.menuItems.length - 1;
                
                switch (keyCode)
                {
                    // Next page
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM8:
                    case -6:
                    case -2:
                    {
                        // Next past the last page wraps to 0, so with 3 pages, next from index 2
                        // gives 0.
                        if ((this.selectedIndex != maxSelectable))
                            this.selectedIndex++;
                        else
                            this.selectedIndex = 0;
                    }
                    break;

                    // Previous page
                    case Canvas.KEY_NUM2:
                    case -1:
                    {
                        // Previous from page 0 wraps to the last page.
                        if ((this.selectedIndex != 0))
                            this.selectedIndex--;
                        else
                            this.selectedIndex = maxSelectable;
                    }
                    break;

                    // Right soft key: back to the title
                    case -7:
                    {
                        // Back to the cover with timer at 0, so the blink restarts in its visible
                        // phase at timer 1.
                        this.selectedIndex = 4;
                        this.timer = 0;
                        this.state = 0;
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Key releases need no handling in this scene.
     */
    public final void pause()
    {
    }
}
