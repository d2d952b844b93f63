/*
 * Static drawing and text helpers for a fixed 240-by-320 screen. Most drawing methods set the
 * colour and then draw, so each call leaves the given colour on the Graphics object. Clipped image
 * drawing sets a clip rectangle, draws the whole image shifted so that one region lands in it,
 * then resets the clip to the full screen. drawNumber builds on drawImageClipped to draw digits
 * from a strip image. The remaining helpers cover sorting in place, bounded random numbers, word
 * wrapping and substring extraction.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    private static Random random = new Random();
    public static Font font;
    /**
     * Evaluating this initialiser also assigns font, so font and fontHeight are both set when the
     * class loads. The arguments are the MIDP face system, style plain and size small.
     */
    public static final int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();

    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println("Can't load image " + name);
        }
        return image;
    }

    /**
     * Insertion sort, largest first: each new element moves left while its left neighbour is
     * smaller. Example: 3, 1, 4 becomes 3, 1 after two passes, then 4 moves past 1 and 3, giving
     * 4, 3, 1.
     */
    public static void sortDescending(int[] values) {
        int tmp = 0;
        for (int outer = 0; outer < values.length; outer++) {
            for (int inner = outer; inner > 0 && values[inner - 1] < values[inner]; inner--) {
                tmp = values[inner];
                values[inner] = values[inner - 1];
                values[inner - 1] = tmp;
            }
        }
    }

    /**
     * Same insertion sort, limited to indices from (inclusive) to to (exclusive); elements outside
     * that range are never read or moved.
     */
    public static void sortDescendingRange(byte[] values, int from, int to) {
        int tmp = 0;
        for (int outer = from; outer < to; outer++) {
            for (int inner = outer; inner > from && values[inner - 1] < values[inner]; inner--) {
                tmp = values[inner];
                values[inner] = values[inner - 1];
                values[inner - 1] = (byte) tmp;
            }
        }
    }

    public static int nextRandom(int bound) {
        // Clearing the sign bit makes the remainder non-negative, so the result is between 0 and
        // bound minus 1. A bound of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font, breaking at newlines or at
     * character positions, not at word boundaries. Each line is trimmed before it is returned.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector vector = new Vector();
        String rest = text;
        // breakAt carries over from one line to the next as the starting guess for the break
        // position, then is shrunk or grown to fit.
        int breakAt = 1;
        int newline = 0;
        while (!rest.equals("")) {
            // A newline is honoured only when it is past index 0 and the text before it fits;
            // otherwise the width-based split below is used.
            if ((newline = rest.indexOf('\n')) > 0 && font.stringWidth(rest.substring(0, newline)) < maxWidth) {
                vector.addElement(rest.substring(0, newline));
                rest = rest.substring(newline + 1);
                breakAt = newline + 1;
            } else {
                // The rest fits in one take, so the remaining text becomes the last line.
                if (breakAt >= rest.length()) {
                    breakAt = rest.length();
                } else if (font.stringWidth(rest.substring(0, breakAt)) > maxWidth) {
                    // The guess is too wide, so it shrinks one character at a time until the
                    // prefix fits.
                    while (breakAt < rest.length() && font.stringWidth(rest.substring(0, breakAt)) > maxWidth) {
                        breakAt--;
                    }
                } else {
                    // The guess fits, so it grows while one more character still fits.
                    while (breakAt < rest.length() && font.stringWidth(rest.substring(0, breakAt + 1)) <= maxWidth) {
                        breakAt++;
                    }
                }
                vector.addElement(rest.substring(0, breakAt));
                rest = rest.substring(breakAt);
            }
        }
        String[] lines = new String[vector.size()];
        for (int k = 0; k < lines.length; k++) {
            lines[k] = vector.elementAt(k).toString().trim();
        }
        return lines;
    }

    /**
     * Returns the trimmed text between startMark and endMark, dropping offset further characters
     * from the end. An empty startMark means the start of source and an empty endMark means its
     * end. Example: source a<b>c with marks < and > and offset 0 gives start 1, end 3 and result
     * b.
     */
    public static String extractBetween(String source, String startMark, String endMark, int offset) {
        String result = "";
        int start = 0;
        int end = source.length();
        if (!startMark.equals("")) {
            start = source.indexOf(startMark);
        }
        if (!endMark.equals("")) {
            // The search for endMark starts after startMark, so the two marks may be the same.
            end = source.indexOf(endMark, start + startMark.length());
        }
        // If either mark is missing, the result stays the empty string.
        if (start != -1 && end != -1) {
            result = source.substring(start + startMark.length(), end - offset);
        }
        return result.trim();
    }

    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public static void fillRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int color, int anchor) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawTextWithBackdrop(Graphics graphics, String text, int x, int y, int extra1, int extra2, int textColor, int shadowColor, int extra3) {
        graphics.setColor(shadowColor);
        // 17 is HCENTER | TOP, so x is the centre of the text.
        graphics.drawString(text, x, y, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 17);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Anchor 0 is treated as top-left by MIDP. A null image draws nothing.
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * Draws the w-by-h region of image that starts at srcX, srcY so that it appears at x, y.
     * Shifting the whole image by the source offset and clipping to the target rectangle cuts out
     * the region without creating a sub-image.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        if (image != null && w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            // Resets the clip to the full screen instead of restoring the previous clip, so any
            // clip the caller had set is lost.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Uses the Nokia DirectGraphics wrapper so that a transform such as a flip can be applied to
     * the image.
     */
    public static void drawImageDirect(Graphics graphics, Image image, int x, int y, int transform) {
        if (image != null) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(image, x, y, 0, transform);
        }
    }

    public static void drawImageDirectClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (image != null && w > 0 && h > 0) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(x, y, w, h);
            // With 8192, DirectGraphics.FLIP_HORIZONTAL, srcX is measured in the mirrored image.
            directGraphics.drawImage(image, x - srcX, y - srcY, 0, transform);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws value with a strip image of 7-by-9 cells: digit d is taken from x offset d times 7.
     * When a sign is shown, offset 70 is used for positive values and 77 for negative ones. Zero
     * draws no sign but still takes up a sign cell. Each cell advances x by spacing plus 7.
     */
    public static void drawNumber(Graphics graphics, Image image, int value, int x, int y, int unused1, int unused2, int spacing, boolean showSign, int align) {
        int abs = Math.abs(value);
        String digits = Integer.toString(abs);
        int length = digits.length();
        if (showSign) {
            length++;
        }
        // Alignment 1 shifts x left by half the total width and alignment 2 by the whole width;
        // any other value draws from x. Example: value -12 with a sign and spacing 1 has 3 cells
        // of 8 pixels each, so alignment 1 moves x left by 12.
        if (align != 0) {
            if (align == 1) {
                x -= length * (spacing + 7) >> 1;
            } else if (align == 2) {
                x -= length * (spacing + 7);
            }
        }
        if (showSign) {
            if (value < 0) {
                drawImageClipped(graphics, image, x, y, 77, 0, 7, 9);
            } else if (value > 0) {
                drawImageClipped(graphics, image, x, y, 70, 0, 7, 9);
            }
            x += spacing + 7;
        }
        for (int k = 0; k < digits.length(); k++) {
            drawImageClipped(graphics, image, x, y, (digits.charAt(k) - '0') * 7, 0, 7, 9);
            x += spacing + 7;
        }
    }

    /**
     * The x, y, w and h parameters are ignored; the whole screen is always covered. A fully opaque
     * colour becomes a plain fillRect, a partly transparent one is blended with drawRGB, and a
     * colour whose alpha is 0 draws nothing. Example: 0x80000000 takes the drawRGB path.
     */
    public static void fillBackground(Graphics graphics, int x, int y, int w, int h, int color) {
        if ((color & 0xFF000000) == -16777216) {
            fillRect(graphics, 0, 0, 240, 320, color);
        } else if ((color & 0xFF000000) != 0) {
            // 76800 is 240 times 320, one pixel for each screen position.
            int[] pixels = new int[76800];
            for (int k = 0; k < pixels.length; k++) {
                pixels[k] = color;
            }
            graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
        }
    }
}
