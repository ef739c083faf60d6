package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: image manipulations
 * through MIDP 2.0 drawRegion transforms, and 4444 ARGB pixels through drawRGB.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * manipulation is 0, a counter-clockwise rotation of 90, 180 or 270, or 8192 for a horizontal
     * flip.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            // Other values, such as vertical or combined flips, draw unchanged, while Nokia's
            // applies them.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws 16-bit pixels of format 4444 (4 bits each of alpha, red, green and blue).
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // manipulation and format are ignored.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int argb = 0;
                // Each 4-bit channel n becomes the 8-bit n * 17, so 0xf gives 0xff.
                for (int shift = 12; shift >= 0; shift -= 4) {
                    argb = argb << 8 | ((pixel >> shift) & 0xf) * 17;
                }
                rgb[row * width + col] = argb;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
