/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
 * only what the game calls, and sits on the emulator's class path beside the game, as the phone's
 * own API would. It draws through MicroEmulator's desktop (org.microemu.device.j2se) graphics.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    /**
     * Returns the DirectGraphics that draws through g.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        // The result offers only drawImage in this stub, unlike the Nokia UI API, whose
        // DirectGraphics also draws polygons, triangles and raw pixels.
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Returns a mutable image of the given size filled with argb; unlike MIDP's mutable images it
     * keeps the alpha, so what is drawn over a transparent fill stays transparent elsewhere.
     */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    /**
     * Maps a manipulation to the MIDP transform that gives the same picture. A vertical flip is a
     * horizontal flip turned 180 degrees; a counter-clockwise turn of 90 is a clockwise one of 270.
     */
    static int transform(int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int degrees = manipulation & 0x1ff;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            degrees += 180;
        }
        switch ((360 - degrees % 360) % 360) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    /**
     * A mutable image backed by an ARGB buffer. It extends MicroEmulator's mutable image, whose
     * buffer is opaque, because its Graphics draws mutable images through that class.
     */
    private static class ArgbImage extends J2SEMutableImage {

        private final BufferedImage img;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    img.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            Graphics2D g = (Graphics2D) img.getGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public java.awt.Image getImage() {
            return img;
        }
    }
}
