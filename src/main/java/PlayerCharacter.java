/*
 * A player's card-game state together with an animated sprite. The card fields are reset by load,
 * and removeFromHand shrinks the live part of handCards. The sprite side works as follows: setType
 * chooses one frame size and, for each of three modes, an overlay rectangle on the sheet image.
 * updateMode advances a small timer-driven state machine over those modes. draw and drawAt paint
 * the base frame and, unless the mode is 3, the current mode's overlay on top of it, either
 * normally or mirrored horizontally. setType must be called before drawing, because the mode
 * tables are only allocated there.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCharacter {
    public byte type;
    public byte dealtCount;
    public byte passedType;
    public int roundScore;
    public int totalScore;
    public byte highRank;
    public String[] messages;
    public byte[] skillIds;
    public byte[] skillCosts;
    public byte skillPoints;
    public byte skillCharges;
    public boolean frozen;
    public int bid;
    public byte[] handCards;
    public int handCount;
    public byte[] opponents;
    public byte[] teammates;
    public byte[] rankCounts;
    public byte[][] chainRanks;
    public byte[][] chainSpares;
    public byte[][] cardGroups;
    public byte[] chainCounts;
    public boolean hasRocket;
    public int playsNeeded;
    public boolean pushing;
    public byte freezePasses;
    public byte lowRank;
    public byte highGroup;
    public byte lowGroup;
    public byte singleCount;
    public byte pairCount;
    public byte strength;
    public byte bombCount;
    public byte passedRank;
    /**
     * Mode 3 draws no overlay; modes 0 to 2 index the overlay tables.
     */
    private byte mode = 3;
    /**
     * Number of updateMode calls since the last mode change or reroll, kept in a byte.
     */
    private byte modeTicks;
    /**
     * Passed by draw as the flip flag, so an active character is drawn mirrored.
     */
    private boolean active;
    private Image sheet;
    /**
     * Needed to mirror source coordinates when drawing flipped.
     */
    private int sheetWidth;
    public int posX;
    public int posY;
    public int frameW;
    public int frameH;
    /**
     * These six tables hold, for each mode 0 to 2, the overlay's source rectangle on the sheet (x,
     * y, width, height) and its offset from the frame's top-left corner (dx, dy).
     */
    private int[] modeSrcX;
    private int[] modeSrcY;
    private int[] modeW;
    private int[] modeH;
    private int[] modeDx;
    private int[] modeDy;

    /**
     * The sheet holds the base frame at 0, 0 with size frameW by frameH; the overlays usually lie
     * in the column that starts at frameW. The sheet must not be null, because its width is read
     * here. For a type outside 1 to 8, frameW and frameH stay 0 and the tables stay zero, so
     * drawImageClipped's size check makes drawing produce nothing.
     */
    public final void setType(byte newType, Image image) {
        type = newType;
        modeSrcX = new int[3];
        modeSrcY = new int[3];
        modeW = new int[3];
        modeH = new int[3];
        modeDx = new int[3];
        modeDy = new int[3];
        sheet = image;
        sheetWidth = sheet.getWidth();
        frameW = 0;
        frameH = 0;
        switch (type) {
            case 1:
                frameW = 73;
                frameH = 89;
                // Example for type 1, mode 0: the 23-by-12 region at 73, 0 is drawn 31 right and
                // 30 down from the frame origin.
                modeSrcX[0] = 73;
                modeSrcY[0] = 0;
                modeW[0] = 23;
                modeH[0] = 12;
                modeDx[0] = 31;
                modeDy[0] = 30;
                modeSrcX[1] = 73;
                modeSrcY[1] = 13;
                modeW[1] = 24;
                modeH[1] = 25;
                modeDx[1] = 29;
                modeDy[1] = 26;
                modeSrcX[2] = 73;
                modeSrcY[2] = 39;
                modeW[2] = 23;
                modeH[2] = 22;
                modeDx[2] = 30;
                modeDy[2] = 26;
                break;
            case 2:
                frameW = 64;
                frameH = 86;
                modeSrcX[0] = 64;
                modeSrcY[0] = 0;
                modeW[0] = 19;
                modeH[0] = 28;
                modeDx[0] = 41;
                modeDy[0] = 40;
                modeSrcX[1] = 64;
                modeSrcY[1] = 28;
                modeW[1] = 30;
                modeH[1] = 31;
                modeDx[1] = 25;
                modeDy[1] = 11;
                modeSrcX[2] = 64;
                modeSrcY[2] = 60;
                modeW[2] = 30;
                modeH[2] = 31;
                modeDx[2] = 25;
                modeDy[2] = 11;
                break;
            case 3:
                frameW = 72;
                frameH = 110;
                modeSrcX[0] = 72;
                modeSrcY[0] = 1;
                modeW[0] = 24;
                modeH[0] = 19;
                modeDx[0] = 37;
                modeDy[0] = 37;
                modeSrcX[1] = 72;
                modeSrcY[1] = 21;
                modeW[1] = 27;
                modeH[1] = 34;
                modeDx[1] = 33;
                modeDy[1] = 36;
                modeSrcX[2] = 72;
                modeSrcY[2] = 56;
                modeW[2] = 40;
                modeH[2] = 29;
                modeDx[2] = 23;
                modeDy[2] = 28;
                break;
            case 4:
                frameW = 70;
                frameH = 96;
                modeSrcX[0] = 70;
                modeSrcY[0] = 0;
                modeW[0] = 18;
                modeH[0] = 23;
                modeDx[0] = 28;
                modeDy[0] = 26;
                modeSrcX[1] = 70;
                modeSrcY[1] = 23;
                modeW[1] = 18;
                modeH[1] = 23;
                modeDx[1] = 28;
                modeDy[1] = 26;
                modeSrcX[2] = 70;
                modeSrcY[2] = 46;
                modeW[2] = 20;
                modeH[2] = 23;
                modeDx[2] = 27;
                modeDy[2] = 26;
                break;
            case 5:
                frameW = 59;
                frameH = 100;
                modeSrcX[0] = 59;
                modeSrcY[0] = 0;
                modeW[0] = 21;
                modeH[0] = 20;
                modeDx[0] = 21;
                modeDy[0] = 23;
                modeSrcX[1] = 59;
                modeSrcY[1] = 21;
                modeW[1] = 21;
                modeH[1] = 20;
                modeDx[1] = 21;
                modeDy[1] = 23;
                modeSrcX[2] = 59;
                modeSrcY[2] = 42;
                modeW[2] = 21;
                modeH[2] = 20;
                modeDx[2] = 21;
                modeDy[2] = 23;
                break;
            case 6:
                frameW = 62;
                frameH = 102;
                modeSrcX[0] = 62;
                modeSrcY[0] = 0;
                modeW[0] = 27;
                modeH[0] = 23;
                modeDx[0] = 28;
                modeDy[0] = 35;
                modeSrcX[1] = 62;
                modeSrcY[1] = 24;
                modeW[1] = 27;
                modeH[1] = 23;
                modeDx[1] = 28;
                modeDy[1] = 35;
                modeSrcX[2] = 62;
                modeSrcY[2] = 48;
                modeW[2] = 27;
                modeH[2] = 23;
                modeDx[2] = 28;
                modeDy[2] = 35;
                break;
            case 7:
                frameW = 82;
                frameH = 102;
                modeSrcX[0] = 82;
                modeSrcY[0] = 0;
                modeW[0] = 28;
                modeH[0] = 15;
                modeDx[0] = 32;
                modeDy[0] = 12;
                modeSrcX[1] = 82;
                modeSrcY[1] = 16;
                modeW[1] = 28;
                modeH[1] = 31;
                modeDx[1] = 32;
                modeDy[1] = 12;
                modeSrcX[2] = 82;
                modeSrcY[2] = 48;
                modeW[2] = 28;
                modeH[2] = 31;
                modeDx[2] = 32;
                modeDy[2] = 12;
                break;
            case 8:
                frameW = 53;
                frameH = 103;
                // Unlike the other types, the overlay column for type 8 does not start exactly at
                // frameW.
                modeSrcX[0] = 55;
                modeSrcY[0] = 1;
                modeW[0] = 7;
                modeH[0] = 7;
                modeDx[0] = 32;
                modeDy[0] = 47;
                modeSrcX[1] = 54;
                modeSrcY[1] = 9;
                modeW[1] = 29;
                modeH[1] = 28;
                modeDx[1] = 22;
                modeDy[1] = 25;
                modeSrcX[2] = 54;
                modeSrcY[2] = 38;
                modeW[2] = 28;
                modeH[2] = 25;
                modeDx[2] = 22;
                modeDy[2] = 28;
                break;
        }
    }

    /**
     * Drops the references to the sheet and the messages; drawing after this call would pass a
     * null sheet and draw nothing.
     */
    public final void release() {
        sheet = null;
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                messages[i] = null;
            }
            messages = null;
        }
    }

    /**
     * Both arguments are ignored; charges are refilled to 3 and points cleared.
     */
    public final void fillSkillCharges(int unused1, int unused2) {
        skillCharges = 3;
        skillPoints = 0;
    }

    /**
     * The data is copied, so later changes to the caller's array don't reach handCards. rankCounts,
     * chainRanks and chainCounts must already be allocated, because they are cleared here, not
     * created.
     */
    public final void load(byte[] data) {
        handCards = null;
        handCards = new byte[data.length];
        System.arraycopy(data, 0, handCards, 0, data.length);
        // The whole copied array starts as the live hand.
        handCount = handCards.length;
        playsNeeded = 0;
        dealtCount = 0;
        roundScore = 0;
        passedType = 0;
        highRank = 0;
        freezePasses = 0;
        lowRank = 0;
        highGroup = 0;
        lowGroup = 0;
        singleCount = 0;
        pairCount = 0;
        bombCount = 0;
        // Unlike the other counters, passedRank resets to 17 rather than 0.
        passedRank = 17;
        for (int i = 0; i < rankCounts.length; i++) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < chainRanks.length; i++) {
            for (int j = 0; j < chainRanks[i].length; j++) {
                chainRanks[i][j] = 0;
            }
        }
        for (int i = 0; i < chainCounts.length; i++) {
            chainCounts[i] = 0;
        }
        hasRocket = false;
        frozen = false;
        bid = 0;
    }

    /**
     * handCards[0] to handCards[handCount - 1] is the live pool. Each value in data removes one
     * matching occurrence by swapping it with the last live slot and shrinking the pool. Unmatched
     * values are ignored, and the live order is not kept. Example: handCards 5, 7, 9 with length 3;
     * removing 5 leaves 9, 7 live and 5 parked at index 2.
     */
    public final void removeFromHand(byte[] data) {
        for (int src = 0; src < data.length; src++) {
            // Only live slots are searched, so a card already parked past the end cannot match
            // again, and each value in data removes at most one card. Example: hand 7, 7, 9 with
            // data 7, 7 gives 9, 7 and then 9 alone, with handCount 1.
            for (int dst = 0; dst < handCount; dst++) {
                if (data[src] == handCards[dst]) {
                    // move the match past the live end of the hand
                    byte tmp = handCards[dst];
                    handCards[dst] = handCards[handCount - 1];
                    handCards[handCount - 1] = tmp;
                    handCount--;
                    break;
                }
            }
        }
    }

    /**
     * Resetting modeTicks restarts the timing of the new mode in updateMode.
     */
    public final void setMode(byte newMode) {
        mode = newMode;
        modeTicks = 0;
    }

    /**
     * Called once per tick. Modes 0, 1 and 2 return to 3 after a timeout, and mode 3 periodically
     * rolls whether to start mode 0. modeTicks is incremented after the switch, so a mode set here
     * starts counting from 1.
     */
    public final void updateMode() {
        switch (mode) {
            case 0:
                // Entered from mode 3 inside this method, modeTicks is 1 on the next call and 2 on
                // the one after, so mode 0 lasts two updates.
                if (modeTicks > 1) {
                    setMode((byte) 3);
                }
                break;
            case 1:
            case 2:
                // Entered through setMode from outside, modeTicks is 0, so the switch back happens
                // on the eleventh update.
                if (modeTicks == 10) {
                    setMode((byte) 3);
                }
                break;
            case 3:
                // A roll of 0 to 4 out of 0 to 9 gives an even chance of starting mode 0.
                if (modeTicks > 10) {
                    int roll = GraphicsUtil.nextRandom(10);
                    if (roll < 5) {
                        setMode((byte) 0);
                    }
                    // The reset happens whether or not the mode changed, so the next roll is about
                    // eleven updates later.
                    modeTicks = 0;
                }
                break;
        }
        modeTicks++;
    }

    /**
     * When flipped, the sheet is mirrored as a whole, so every source x is reflected: a region at
     * sx with width w is found at sheetWidth minus sx minus w in the mirrored image.
     */
    private void drawFrame(Graphics graphics, int x, int y, boolean flipped) {
        if (flipped) {
            // Mirrored, the base frame occupies the last frameW columns, so its source x is
            // sheetWidth minus frameW.
            GraphicsUtil.drawImageDirectClipped(graphics, sheet, x, y, sheetWidth - frameW, 0, frameW, frameH, DirectGraphics.FLIP_HORIZONTAL);
            if (mode != 3) {
                // The target x simplifies to x plus frameW minus modeDx minus modeW, which
                // reflects the overlay's offset inside the frame. Example: type 1, mode 0 gives 73
                // minus 31 minus 23, which is 19.
                GraphicsUtil.drawImageDirectClipped(graphics, sheet, x - (sheetWidth - frameW) + (sheetWidth - (modeDx[mode] + modeW[mode])), y + modeDy[mode], sheetWidth - modeSrcX[mode] - modeW[mode], modeSrcY[mode], modeW[mode], modeH[mode], DirectGraphics.FLIP_HORIZONTAL);
            }
        } else {
            GraphicsUtil.drawImageClipped(graphics, sheet, x, y, 0, 0, frameW, frameH);
            if (mode != 3) {
                GraphicsUtil.drawImageClipped(graphics, sheet, x + modeDx[mode], y + modeDy[mode], modeSrcX[mode], modeSrcY[mode], modeW[mode], modeH[mode]);
            }
        }
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    /**
     * Draws at posX, posY, mirrored when active is set.
     */
    public final void draw(Graphics graphics) {
        drawFrame(graphics, posX, posY, active);
    }

    /**
     * Draws at an explicit position with an explicit flip, without using posX, posY or active.
     */
    public final void drawAt(Graphics graphics, int x, int y, boolean flipped) {
        drawFrame(graphics, x, y, flipped);
    }
}
