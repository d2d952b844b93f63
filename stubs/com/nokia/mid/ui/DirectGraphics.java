/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: drawImage
 * with a manipulation (a horizontal flip or a counter-clockwise rotation) draws the whole image
 * through MIDP 2.0's Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT90;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
