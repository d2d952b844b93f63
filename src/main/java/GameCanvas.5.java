import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * All drawing goes to this 240x320 off-screen image rather than straight to the screen.
     */
    private Image buffer = Image.createImage(240, 320);
    private Graphics bufferGraphics = buffer.getGraphics();
    private GameHandler controller;
    
    public GameApp app;
	private Image arrowImage1;
	private Image background2;
	private Image buttonImage;
	private Image cardBack;
	private Image arrowImage2;
	public Image[] bannerImages;
	private int[] frameWidths;
	private int[] heights;
	private int[] baseX;
	private int[] baseY;
	private int[] colorRampA;
	private int[] colorRampB;
	private int[] cumulativeOffsetA;
	private int[] cumulativeOffsetB;
	private int[] offsetX;
	private int[] offsetY;
	private boolean leftActive;
	private boolean flipped;
	private byte[] actionQueue;
	private byte[] dirCyclesB;
	private int holdTicks;
	public byte phase2;
	public int cursorX3;
	public int scrollPos;


    /**
     * Draws the selection screen into the off-screen buffer. inputCode 0 animates the upper row
     * (actionQueue entries, cut from cardBack) and leaves the lower row (dirCyclesB entries, cut
     * from buttonImage) at rest. inputCode 1 does the reverse. Each row is painted in full before
     * the next, so the row painted later overlaps the earlier one.
     */
    private void paintSelection()
    {
        // 背景图绘制到画布 (0,0).
        GraphicsUtil.drawImage2(bufferGraphics, this.background2, 0, 0);
        int i = 0;
        byte byte0 = 0;
        int j = 0;
        if(controller.inputCode == 0)
        {
            j = 0;
            // x 120 is the middle of the 240-pixel-wide buffer. y = 19 - fontHeight / 2 puts the
            // text's vertical centre at 19. Anchor 17 is Graphics.HCENTER | Graphics.TOP.
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8BF7\u9009\u62E9\u89D2\u8272", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17);
            // Neither flag is set: the row is idle, so only the three rest positions are drawn.
            if(!leftActive && !flipped)
            {
                byte0 = actionQueue[1];
                // Every table is indexed by the queue value, not by slot. Each value must be a
                // valid index into baseX, baseY, cumulativeOffsetA and frameWidths.
                // cumulativeOffsetA gives the item's x in the strip and frameWidths gives its
                // width.
                GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[2], baseY[byte0] + offsetY[2], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                byte0 = actionQueue[3];
                GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[8], baseY[byte0] + offsetY[8], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                // At rest, a centre value of 0 is drawn as a 71-pixel-high piece of buttonImage.
                // Any other value k shows the whole of bannerImages[k - 1] from source x 0. While
                // animating, the centre always comes from cardBack.
                if((byte0 = actionQueue[2]) == 0)
                    GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 71);
                else
                    GraphicsUtil.drawImageClipped(bufferGraphics, bannerImages[byte0 - 1], baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], 0, 0, frameWidths[byte0], 110);
            } else
            {
                // Offsets 2, 5 and 8 are the rest positions. While leftActive, holdTicks 1 uses
                // the set 0, 3, 6, 9 and holdTicks 2 uses 1, 4, 7, 10. holdTicks 3 lands back on
                // the rest positions. A holdTicks outside 1 to 3 draws nothing for this row.
                if(leftActive)
                {
                    if(holdTicks == 1)
                    {
                        byte0 = actionQueue[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[0], baseY[byte0] + offsetY[0], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[3], baseY[byte0] + offsetY[3], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[9], baseY[byte0] + offsetY[9], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        // The centre slot (offsets 5, 6, 7) is always drawn last in a frame so it
                        // lands on top of its neighbours.
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[6], baseY[byte0] + offsetY[6], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    } else
                    if(holdTicks == 2)
                    {
                        byte0 = actionQueue[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[1], baseY[byte0] + offsetY[1], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[4], baseY[byte0] + offsetY[4], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[10], baseY[byte0] + offsetY[10], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[7], baseY[byte0] + offsetY[7], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    } else
                    if(holdTicks == 3)
                    {
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[2], baseY[byte0] + offsetY[2], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[8], baseY[byte0] + offsetY[8], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    }
                }
                // flipped runs the same in-between offsets in reverse order (1-set first, then
                // 0-set). It reads queue slots 1 to 4 instead of 0 to 3, so the queue needs at
                // least five entries. This is a separate if, so if both flags are set, both frame
                // sets are drawn.
                if(flipped)
                {
                    if(holdTicks == 1)
                    {
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[1], baseY[byte0] + offsetY[1], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[4], baseY[byte0] + offsetY[4], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[10], baseY[byte0] + offsetY[10], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[7], baseY[byte0] + offsetY[7], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    } else
                    if(holdTicks == 2)
                    {
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[0], baseY[byte0] + offsetY[0], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[3], baseY[byte0] + offsetY[3], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[9], baseY[byte0] + offsetY[9], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[6], baseY[byte0] + offsetY[6], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    } else
                    if(holdTicks == 3)
                    {
                        byte0 = actionQueue[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[2], baseY[byte0] + offsetY[2], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[8], baseY[byte0] + offsetY[8], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                        byte0 = actionQueue[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
                    }
                }
            }
            byte0 = dirCyclesB[1];
            // Lower-row x subtracts offsetX while y adds offsetY, so this row moves the opposite
            // way horizontally from the upper row. The side items use source y 71 and the idle
            // centre uses source y 0, which gives the centre a different frame.
            GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[2], colorRampB[byte0] + offsetY[2], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
            byte0 = dirCyclesB[3];
            GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[8], colorRampB[byte0] + offsetY[8], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
            byte0 = dirCyclesB[2];
            GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[5], colorRampB[byte0] + offsetY[5], cumulativeOffsetB[byte0], 0, heights[byte0], 71);
            // firstPick is 1-based, and 0 means nothing has been picked, so no stats line is
            // drawn. The per-hero arrays are read at firstPick - 1.
            if(controller.firstPick != 0)
                GraphicsUtil.drawOutlinedText(bufferGraphics, new StringBuffer(String.valueOf(controller.heroNames[controller.firstPick - 1])).append("  ").append(controller.lossesByHero[controller.firstPick - 1]).append("\u80DC  ").append(controller.drawsByHero[controller.firstPick - 1]).append("\u8D1F  ").append(controller.winsByHero[controller.firstPick - 1]).append("\u5206").toString(), 120, 228 - GraphicsUtil.fontHeight, 0xf1f33a, 0x833828, 17);
        } else
        if(controller.inputCode == 1)
        {
            // j moves the arrow pair right by 124 pixels to the second column. With j = 0 the
            // arrows sit near x 6 and 92; with j = 124 they sit near 130 and 216.
            j = 124;
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8BF7\u9009\u62E9\u573A\u666F", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17);
            if(!leftActive && !flipped)
            {
                byte0 = dirCyclesB[1];
                GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[2], colorRampB[byte0] + offsetY[2], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                byte0 = dirCyclesB[3];
                GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[8], colorRampB[byte0] + offsetY[8], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                byte0 = dirCyclesB[2];
                GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[5], colorRampB[byte0] + offsetY[5], cumulativeOffsetB[byte0], 0, heights[byte0], 71);
            } else
            {
                if(leftActive)
                {
                    if(holdTicks == 1)
                    {
                        byte0 = dirCyclesB[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[0], colorRampB[byte0] + offsetY[0], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[3], colorRampB[byte0] + offsetY[3], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[9], colorRampB[byte0] + offsetY[9], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[6], colorRampB[byte0] + offsetY[6], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    } else
                    if(holdTicks == 2)
                    {
                        byte0 = dirCyclesB[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[1], colorRampB[byte0] + offsetY[1], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[4], colorRampB[byte0] + offsetY[4], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[10], colorRampB[byte0] + offsetY[10], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[7], colorRampB[byte0] + offsetY[7], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    } else
                    if(holdTicks == 3)
                    {
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[2], colorRampB[byte0] + offsetY[2], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[8], colorRampB[byte0] + offsetY[8], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[5], colorRampB[byte0] + offsetY[5], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    }
                }
                if(flipped)
                {
                    if(holdTicks == 1)
                    {
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[1], colorRampB[byte0] + offsetY[1], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[4], colorRampB[byte0] + offsetY[4], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[10], colorRampB[byte0] + offsetY[10], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[7], colorRampB[byte0] + offsetY[7], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    } else
                    if(holdTicks == 2)
                    {
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[0], colorRampB[byte0] + offsetY[0], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[3], colorRampB[byte0] + offsetY[3], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[9], colorRampB[byte0] + offsetY[9], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[6], colorRampB[byte0] + offsetY[6], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    } else
                    if(holdTicks == 3)
                    {
                        byte0 = dirCyclesB[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[2], colorRampB[byte0] + offsetY[2], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[8], colorRampB[byte0] + offsetY[8], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                        byte0 = dirCyclesB[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, colorRampA[byte0] - offsetX[5], colorRampB[byte0] + offsetY[5], cumulativeOffsetB[byte0], 71, heights[byte0], 71);
                    }
                }
            }
            // In map mode the upper row is painted after the animated lower row, so it always sits
            // at its rest positions and overlaps the lower row.
            byte0 = actionQueue[1];
            GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[2], baseY[byte0] + offsetY[2], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
            byte0 = actionQueue[3];
            GraphicsUtil.drawImageClipped(bufferGraphics, cardBack, baseX[byte0] + offsetX[8], baseY[byte0] + offsetY[8], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 110);
            if((byte0 = actionQueue[2]) == 0)
                GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage, baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], cumulativeOffsetA[byte0], 0, frameWidths[byte0], 71);
            else
                GraphicsUtil.drawImageClipped(bufferGraphics, bannerImages[byte0 - 1], baseX[byte0] + offsetX[5], baseY[byte0] + offsetY[5], 0, 0, frameWidths[byte0], 110);
            // selectedMap is 1-based like firstPick, and 0 hides the map name.
            if(controller.selectedMap != 0)
                GraphicsUtil.drawOutlinedText(bufferGraphics, controller.mapNames[controller.selectedMap - 1], 120, 228 - GraphicsUtil.fontHeight, 0xf1f33a, 0x833828, 17);
        }
        int k = 0;
        // On every fifth keyHold tick k = 2 pushes both arrows 2 pixels outward. For example, at
        // keyHold 10 with j = 0 the left arrow goes to x 4 and the right one to x 94.
        if(controller.keyHold % 5 == 0)
            k = 2;
        // 8192 equals Nokia's DirectGraphics.FLIP_HORIZONTAL, so the left arrow is a mirrored copy
        // of the image drawn unflipped on the right.
        GraphicsUtil.drawImageDirect(bufferGraphics, arrowImage1, j + 6 - k, 122, 8192);
        GraphicsUtil.drawImage2(bufferGraphics, arrowImage1, j + 92 + k, 122);
        // Only shows the more-text arrow while help text remains below the visible lines. For
        // example, with fontHeight 12, helpLineH 5 and an 8-line entry, 96 pixels in total against
        // 60 visible, it shows while scrollPos is under 36.
        if(scrollPos + controller.helpLineH * GraphicsUtil.fontHeight < controller.helpText[controller.helpScroll].length * GraphicsUtil.fontHeight)
        {
            int l = 0;
            // Switches between two 14x14 frames side by side in arrowImage2, at source x 0 or 14,
            // on the same five-tick rhythm as the side arrows.
            if(controller.keyHold % 5 == 0)
                l = 14;
            GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage2, 207, 284, l, 0, 14, 14);
        }
        // The item list and soft keys are drawn last so nothing above covers them.
        drawItemList(6);
        drawSoftKeys();
    }

}
