package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, done over MIDP 2.0.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * A mutable image filled with the ARGB colour. MIDP's mutable images are opaque, so a fully
     * transparent colour leaves the image as the host makes it.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        // Partial alpha fills opaque, unlike Nokia's.
        if ((argb >>> 24) != 0) {
            Graphics graphics = image.getGraphics();
            graphics.setColor(argb & 0xffffff);
            graphics.fillRect(0, 0, width, height);
        }
        return image;
    }
}
