// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls, with the values the game relies on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    /** Draws the whole image flipped or turned; anchor 0 means top-left. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Fills the polygon, blending the colour's alpha over what is already drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    /** Sets the colour of the Graphics fills that follow. */
    void setARGBColor(int argbColor);
}
