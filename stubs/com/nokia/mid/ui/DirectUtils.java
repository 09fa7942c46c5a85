// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls, done with MIDP 2.0's own Graphics (drawRegion with the Sprite transforms, an RGB image
// with alpha drawn over the screen).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;
                // Only these three exact values are mapped, and any other value is drawn
                // untransformed. This is unlike Nokia's DirectGraphics, which also takes ROTATE_90
                // and ROTATE_270 and combinations of a flip with a rotation.
                if (manipulation == FLIP_HORIZONTAL)
                    transform = Sprite.TRANS_MIRROR;
                else if (manipulation == FLIP_VERTICAL)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                else if (manipulation == ROTATE_180)
                    transform = Sprite.TRANS_ROT180;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++)
                {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0)
                    return;
                // Pixel centres inside the polygon (even-odd rule) take the colour; the rest stay clear.
                int[] pixels = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int column = 0; column < width; column++)
                    {
                        if (contains(xPoints, xOffset, yPoints, yOffset, nPoints, left + column + 0.5, top + row + 0.5))
                            pixels[row * width + column] = argbColor;
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void setARGBColor(int argbColor)
            {
                // The alpha byte is dropped here, so later Graphics fills are opaque.
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }

    private static boolean contains(int[] xs, int xOffset, int[] ys, int yOffset, int n, double x, double y)
    {
        // Even-odd ray test: each edge that straddles the horizontal line through y, with its
        // crossing to the right of x, flips inside.
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }
}
