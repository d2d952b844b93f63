import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file holds one part of the class; its other members are declared in the other parts.
public final class GameCanvas extends FullCanvas implements Runnable {

    // Graphics of the offscreen buffer that every routine here draws through.
    private Graphics bufferGraphics = buffer.getGraphics();

    private GameMain state;
    public ResourceReader rr;

    private Image bannerImage;
    private Image elseDialogBoard;

    private Image arrowImage2;

    public Image[] bannerImages;

    private Image blankImage;
    private Image buttonImage2;

    // Layout tables filled by loadTables for screens 1, 2, 4 and 6.
    private int[] frameWidths;
    private int[] rowTileStride;
    private int[] heights;
    private int[] baseX;
    private int[] baseY;
    private int[] colorRampA;
    private int[] colorRampB;
    private int[] cumulativeOffsetA;
    private int[] cumulativeOffsetB;
    private int[] offsetX;
    private int[] offsetY;
    // Direction indices in the range 0..8.
    private byte[] actionQueue;
    private byte[] dirCyclesB;
    // Layout tables filled by loadTables for screen 3.
    private int[] activeSeats;
    private int[] blockedSlots;
    private int[] segmentStartX;
    private int[] chainLengths;
    private int[] lengthsA;
    private int[] dialogLines;
    private int[] rowGroups;
    private int[] segmentEndY;
    private int[] labelYStart;
    private int[] labelYStep;
    private int[] deltaX;
    private int[] deltaY;
    private int[] fxOffsetX2;
    private int[] fxOffsetY2;
    private int[] effectSrcX;
    private int[] dirIndexA;
    private int[] colorA;
    private int[] colorB;
    private int[] effectDX;
    private int[] effectDY;

    public byte phase2;
    public int focusIndex;
    public int animTick;
    // Scroll offsets of the upper and lower dialog text.
    public int cursorX3;
    public int cursorIndex2;
    // Scroll offset of the help text.
    public int scrollPos;

    // Fills the layout tables used by the given screen.
    private void loadTables(byte t) {
        // Screens 1, 2, 4 and 6 share one set of tables; any other value of t allocates nothing.
        switch (t) {
            case 6:
            case 4:
            case 2:
            case 1:
                frameWidths = new int[9];
                frameWidths[0] = 34;
                frameWidths[1] = 73;
                frameWidths[2] = 64;
                frameWidths[3] = 71;
                frameWidths[4] = 70;
                frameWidths[5] = 59;
                frameWidths[6] = 62;
                frameWidths[7] = 82;
                frameWidths[8] = 53;

                rowTileStride = new int[9];
                rowTileStride[0] = 34;
                rowTileStride[1] = 89;
                rowTileStride[2] = 86;
                rowTileStride[3] = 110;
                rowTileStride[4] = 96;
                rowTileStride[5] = 100;
                rowTileStride[6] = 102;
                rowTileStride[7] = 102;
                rowTileStride[8] = 103;

                baseX = new int[9];
                baseX[0] = 4;
                baseX[1] = -20;
                baseX[2] = -10;
                baseX[3] = -14;
                baseX[4] = -14;
                baseX[5] = -3;
                baseX[6] = -15;
                baseX[7] = -22;
                baseX[8] = -6;

                baseY = new int[9];
                baseY[0] = 31;
                baseY[1] = 15;
                baseY[2] = 19;
                baseY[3] = -4;
                baseY[4] = 10;
                baseY[5] = 16;
                baseY[6] = 11;
                baseY[7] = 9;
                baseY[8] = 5;

                // Each entry is the sum of the frameWidths entries before it, e.g. 107 = 34 + 73
                // and 515 = 433 + 82; change both tables together.
                cumulativeOffsetA = new int[9];
                cumulativeOffsetA[0] = 0;
                cumulativeOffsetA[1] = 34;
                cumulativeOffsetA[2] = 107;
                cumulativeOffsetA[3] = 171;
                cumulativeOffsetA[4] = 242;
                cumulativeOffsetA[5] = 312;
                cumulativeOffsetA[6] = 371;
                cumulativeOffsetA[7] = 433;
                cumulativeOffsetA[8] = 515;

                heights = new int[9];
                heights[0] = 34;
                heights[1] = 66;
                heights[2] = 101;
                heights[3] = 81;
                heights[4] = 63;
                heights[5] = 80;
                heights[6] = 63;
                heights[7] = 92;
                heights[8] = 74;

                colorRampA = new int[9];
                colorRampA[0] = 201;
                colorRampA[1] = 182;
                colorRampA[2] = 168;
                colorRampA[3] = 178;
                colorRampA[4] = 184;
                colorRampA[5] = 175;
                colorRampA[6] = 185;
                colorRampA[7] = 169;
                colorRampA[8] = 175;

                colorRampB = new int[9];
                colorRampB[0] = 30;
                colorRampB[1] = 40;
                colorRampB[2] = 33;
                colorRampB[3] = 36;
                colorRampB[4] = 39;
                colorRampB[5] = 38;
                colorRampB[6] = 37;
                colorRampB[7] = 31;
                colorRampB[8] = 34;

                // Each entry is the sum of the heights entries before it, e.g. 100 = 34 + 66 and
                // 580 = 488 + 92; change both tables together.
                cumulativeOffsetB = new int[9];
                cumulativeOffsetB[0] = 0;
                cumulativeOffsetB[1] = 34;
                cumulativeOffsetB[2] = 100;
                cumulativeOffsetB[3] = 201;
                cumulativeOffsetB[4] = 282;
                cumulativeOffsetB[5] = 345;
                cumulativeOffsetB[6] = 425;
                cumulativeOffsetB[7] = 488;
                cumulativeOffsetB[8] = 580;

                // offsetX mirrors around index 5 (35), while offsetY never decreases; both tables
                // hold 11 entries.
                offsetX = new int[11];
                offsetX[0] = -25;
                offsetX[1] = -10;
                offsetX[2] = 0;
                offsetX[3] = 20;
                offsetX[4] = 30;
                offsetX[5] = 35;
                offsetX[6] = 30;
                offsetX[7] = 20;
                offsetX[8] = 0;
                offsetX[9] = -10;
                offsetX[10] = -25;
                offsetY = new int[11];
                offsetY[0] = -8;
                offsetY[1] = 0;
                offsetY[2] = 0;
                offsetY[3] = 20;
                offsetY[4] = 40;
                offsetY[5] = 62;
                offsetY[6] = 82;
                offsetY[7] = 102;
                offsetY[8] = 122;
                offsetY[9] = 122;
                offsetY[10] = 130;

                actionQueue = new byte[5];
                actionQueue[0] = 2;
                actionQueue[1] = 1;
                actionQueue[2] = 0;
                actionQueue[3] = 8;
                actionQueue[4] = 7;
                // Wraps an entry into 0..8 by one step of 9; every value set above is already in
                // range, so the loop leaves them as they are. An entry below -9 or above 17 would
                // stay out of range.
                for (int k = 0; k < actionQueue.length; k++) {
                    if (actionQueue[k] < 0) {
                        actionQueue[k] += 9;
                    } else if (actionQueue[k] > 8) {
                        actionQueue[k] -= 9;
                    }
                }
                dirCyclesB = new byte[5];
                dirCyclesB[0] = 2;
                dirCyclesB[1] = 1;
                dirCyclesB[2] = 0;
                dirCyclesB[3] = 8;
                dirCyclesB[4] = 7;
                // Same wrap as above; direction 3 is also moved one step towards the middle entry.
                for (int k = 0; k < dirCyclesB.length; k++) {
                    if (dirCyclesB[k] < 0) {
                        dirCyclesB[k] += 9;
                    } else if (dirCyclesB[k] > 8) {
                        dirCyclesB[k] -= 9;
                    } else if (dirCyclesB[k] == 3) {
                        // The middle entry (k == 2) is never shifted. None of the values set above
                        // is 3, so this branch does not change them.
                        if (k < 2) {
                            dirCyclesB[k]++;
                        } else if (k > 2) {
                            dirCyclesB[k]--;
                        }
                    }
                }
                break;
            case 3:
                activeSeats = new int[15];
                activeSeats[0] = 0;
                activeSeats[1] = 9;
                activeSeats[2] = 2;
                activeSeats[3] = 3;
                activeSeats[4] = 16;
                activeSeats[5] = 15;
                activeSeats[6] = 2;
                activeSeats[7] = 12;
                activeSeats[8] = 15;
                activeSeats[9] = 10;
                activeSeats[10] = 17;
                activeSeats[11] = 9;
                activeSeats[12] = 24;
                activeSeats[13] = 15;
                activeSeats[14] = 12;

                blockedSlots = new int[15];
                blockedSlots[0] = 0;
                blockedSlots[1] = -14;
                blockedSlots[2] = 9;
                blockedSlots[3] = -9;
                blockedSlots[4] = -4;
                blockedSlots[5] = 2;
                blockedSlots[6] = 4;
                blockedSlots[7] = -8;
                blockedSlots[8] = 2;
                blockedSlots[9] = -12;
                blockedSlots[10] = -2;
                blockedSlots[11] = 9;
                blockedSlots[12] = -5;
                blockedSlots[13] = -6;
                blockedSlots[14] = 0;

                // From index 2 on, each entry is the previous one plus the rowGroups entry at the
                // previous index: 79 + 74 = 153, 153 + 51 = 204. Entry 1 stays 0 and does not
                // follow rowGroups[0].
                segmentStartX = new int[5];
                segmentStartX[0] = 0;
                segmentStartX[1] = 0;
                segmentStartX[2] = 79;
                segmentStartX[3] = 153;
                segmentStartX[4] = 204;

                chainLengths = new int[5];
                chainLengths[0] = 0;
                chainLengths[1] = 29;
                chainLengths[2] = 0;
                chainLengths[3] = 0;
                chainLengths[4] = 0;

                rowGroups = new int[5];
                rowGroups[0] = 61;
                rowGroups[1] = 79;
                rowGroups[2] = 74;
                rowGroups[3] = 51;
                rowGroups[4] = 47;

                segmentEndY = new int[5];
                segmentEndY[0] = 29;
                segmentEndY[1] = 42;
                segmentEndY[2] = 84;
                segmentEndY[3] = 94;
                segmentEndY[4] = 69;

                deltaX = new int[5];
                deltaX[0] = 0;
                deltaX[1] = -9;
                deltaX[2] = -7;
                deltaX[3] = 1;
                deltaX[4] = 2;

                deltaY = new int[5];
                deltaY[0] = 0;
                deltaY[1] = -4;
                deltaY[2] = -49;
                deltaY[3] = -63;
                deltaY[4] = -69;

                lengthsA = new int[2];
                lengthsA[0] = 62;
                lengthsA[1] = 62;

                dialogLines = new int[2];
                dialogLines[0] = 0;
                dialogLines[1] = 12;

                labelYStart = new int[2];
                labelYStart[0] = 11;
                labelYStart[1] = 15;

                labelYStep = new int[2];
                labelYStep[0] = 12;
                labelYStep[1] = 13;

                fxOffsetX2 = new int[2];
                fxOffsetX2[0] = 56;
                fxOffsetX2[1] = 53;

                fxOffsetY2 = new int[2];
                fxOffsetY2[0] = 65;
                fxOffsetY2[1] = 62;

                // Each entry is the sum of the colorA entries before it: 43, then 43 + 83 = 126,
                // then 126 + 79 = 205.
                effectSrcX = new int[4];
                effectSrcX[0] = 0;
                effectSrcX[1] = 43;
                effectSrcX[2] = 126;
                effectSrcX[3] = 205;

                dirIndexA = new int[4];
                dirIndexA[0] = 13;
                dirIndexA[1] = 6;
                dirIndexA[2] = 0;
                dirIndexA[3] = 0;

                colorA = new int[4];
                colorA[0] = 43;
                colorA[1] = 83;
                colorA[2] = 79;
                colorA[3] = 77;

                colorB = new int[4];
                colorB[0] = 29;
                colorB[1] = 46;
                colorB[2] = 56;
                colorB[3] = 56;

                effectDX = new int[4];
                effectDX[0] = 0;
                effectDX[1] = -18;
                effectDX[2] = -20;
                effectDX[3] = -18;

                effectDY = new int[4];
                effectDY[0] = 0;
                effectDY[1] = -10;
                effectDY[2] = -17;
                effectDY[3] = -21;
                break;
        }
    }

    // Releases the layout tables of the given screen.
    private void unloadTables(byte t) {
        // Setting the fields to null lets the arrays be collected; drawing that reads them after
        // this call and before loadTables runs again would throw NullPointerException.
        switch (t) {
            case 6:
            case 4:
            case 2:
            case 1:
                frameWidths = null;
                rowTileStride = null;
                baseX = null;
                baseY = null;
                cumulativeOffsetA = null;
                heights = null;
                colorRampA = null;
                colorRampB = null;
                cumulativeOffsetB = null;
                offsetX = null;
                offsetY = null;
                actionQueue = null;
                dirCyclesB = null;
                break;
            case 3:
                activeSeats = null;
                blockedSlots = null;
                segmentStartX = null;
                chainLengths = null;
                rowGroups = null;
                segmentEndY = null;
                deltaX = null;
                deltaY = null;
                lengthsA = null;
                dialogLines = null;
                labelYStart = null;
                labelYStep = null;
                fxOffsetX2 = null;
                fxOffsetY2 = null;
                effectSrcX = null;
                dirIndexA = null;
                colorA = null;
                colorB = null;
                effectDX = null;
                effectDY = null;
                break;
        }
    }

    // Draws the soft-key labels for the current screen; screens that break out of the
    // switch also get the right-hand back label.
    private void drawSoftKeys() {
        // Cases that return skip the right-hand back label drawn after the switch; cases that
        // break get it. The default draws nothing.
        switch (GameMain.lastAction) {
            case 0:
                // Labels sit fontHeight + 2 pixels above the bottom of the 320-pixel screen; left
                // labels start at x 2, and the last argument 24 equals Graphics.TOP |
                // Graphics.RIGHT, used with the right-side x positions.
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5f00\u542f",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5173\u95ed",
                        238,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 24);
                return;
            case 3:
                // The skill menu takes precedence over every state test below and, by breaking,
                // also gets the back label.
                if (state.inSkillMenu) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u4f7f\u7528",
                            2,
                            320 - GraphicsUtil.fontHeight - 2,
                            15856442, 8599592, 0);
                    break;
                }
                // In state 0 the right label appears only when paidOk is set and turnFlag is 0; no
                // back label follows.
                if (state.state == 0) {
                    if (state.paidOk && state.turnFlag == 0) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u53d6\u6d88",
                                235,
                                320 - GraphicsUtil.fontHeight - 5,
                                16777215, 9437184, 24);
                        return;
                    }
                    return;
                }
                if (state.state == 7) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u83dc\u5355",
                            5,
                            320 - GraphicsUtil.fontHeight - 1,
                            16777215, 9437184, 0);
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u7ee7\u7eed",
                            235,
                            320 - GraphicsUtil.fontHeight - 1,
                            16777215, 9437184, 24);
                    return;
                }
                // Here state is neither 0 nor 7, so state 1 draws nothing; any other state gets
                // the left label and, when ready is set, the right one.
                if (state.state != 0 && state.state != 1) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u83dc\u5355",
                            5,
                            320 - GraphicsUtil.fontHeight - 1,
                            16777215, 9437184, 0);
                    if (state.ready) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u6280\u80fd",
                                235,
                                320 - GraphicsUtil.fontHeight - 1,
                                16777215, 9437184, 24);
                        return;
                    }
                }
                return;
            case 4:
            case 8:
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u786e\u8ba4",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                break;
            case 5:
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u56de\u4e3b\u83dc\u5355",
                        238,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 24);
                if (state.selectOption == 4) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8fdb\u5165",
                            2,
                            320 - GraphicsUtil.fontHeight - 2,
                            15856442, 8599592, 0);
                    return;
                }
                return;
            case 6:
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5f00\u59cb",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                break;
            case 9:
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u53d8\u66f4",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                break;
            case 10:
            case 11:
                // helpScroll counts from 0, so the page number adds 1: helpScroll 2 with helpCount
                // 5 shows "3/5".
                GraphicsUtil.drawOutlinedText(bufferGraphics,
                        new StringBuffer(String.valueOf(String.valueOf(
                        state.helpScroll + 1))).append("/").append(
                        String.valueOf(state.helpCount)).toString(),
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                break;
            case 13:
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u786e\u8ba4",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                break;
            case 14:
                // Result 0 gets the left label plus the back label, result 1 only the left label,
                // any other result only the back label.
                if (BackgroundTask.result == 0) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u786e\u8ba4",
                            2,
                            320 - GraphicsUtil.fontHeight - 2,
                            15856442, 8599592, 0);
                    break;
                }
                if (BackgroundTask.result == 1) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u786e\u8ba4",
                            2,
                            320 - GraphicsUtil.fontHeight - 2,
                            15856442, 8599592, 0);
                    return;
                }
                break;
            default:
                return;
        }
        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8fd4\u56de",
                238,
                320 - GraphicsUtil.fontHeight - 2,
                15856442, 8599592, 24);
    }

    // Draws the current help page, clipped to the help area and scrolled by scrollPos;
    // kinds 1 and 2 are drawn plain and not centred vertically.
    private void drawItemList(int kind) {
        // The clip confines text to the help box; it is reset to the full 240 by 320 screen at the
        // end so later drawing is not cut.
        bufferGraphics.setClip(0 + state.helpBtnX, 0 + state.helpBtnY,
                state.helpWidth, state.helpHeight);

        if (kind != 1 && kind != 2) {
            int count;
            if (state.helpText[state.helpScroll].length > state.helpLineH) {
                // Half the height of the visible block, capped at helpLineH lines; * binds tighter
                // than >>, so this is (fontHeight * lines) / 2. With fontHeight 12 and 5 lines,
                // count is 30 and the block is centred on helpTop.
                count = GraphicsUtil.fontHeight * state.helpLineH >> 1;
            } else {
                count = GraphicsUtil.fontHeight * state.helpText[state.helpScroll].length >> 1;
            }

            for (int k = 0; k < state.helpText[state.helpScroll].length; k++) {
                int rowY;
                // A row is drawn only if it lies wholly inside the box, top at or below helpBtnY
                // and bottom at or above the box bottom; rows scrolled partly out are skipped
                // rather than cut.
                if ((rowY = state.helpTop + GraphicsUtil.fontHeight * k - scrollPos - count)
                        >= state.helpBtnY
                        && rowY
                        <= state.helpBtnY + state.helpHeight - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics,
                            state.helpText[state.helpScroll][k], state.helpLeft, rowY,
                            15856442, 8599592, 0);
                }
            }
        } else {
            for (int k = 0; k < state.helpText[state.helpScroll].length; k++) {
                int rowY;
                if ((rowY = state.helpTop + GraphicsUtil.fontHeight * k
                        - scrollPos)
                        >= state.helpBtnY
                        && rowY
                        <= state.helpBtnY + state.helpHeight - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawText(bufferGraphics,
                            state.helpText[state.helpScroll][k], state.helpLeft, rowY,
                            0, 0);
                }
            }
        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    // Draws the upper and lower dialog panels with their scrolled text and the
    // blinking arrow next to the active one.
    private void drawScrollPanels() {

        boolean top = false;
        boolean bottom = false;
        // An entry whose flag is set shows only its own panel, the upper one for kind 2 and the
        // lower one otherwise; an entry without the flag shows both.
        if (state.dialogFlags[state.pendingSkill]) {
            if (state.dialogKinds[state.pendingSkill] == 2) {
                top = true;
            } else {
                bottom = true;
            }
        } else {
            top = true;
            bottom = true;
        }

        // Upper panel.
        if (top == true) {
            GraphicsUtil.drawImageDirect(bufferGraphics, elseDialogBoard, 0, 0,
                    8192);
            GraphicsUtil.drawImageDirect(bufferGraphics, bannerImage, 170, 21,
                    8192);

            bufferGraphics.setClip(0 + state.scoreX, 0 + state.scoreY,
                    state.scoreW, state.scoreH);

            int count = 0;

            // Latest entry that belongs to the upper panel.
            int count2 = 0;
            if (state.dialogKinds[state.pendingSkill] != 2) {
                // Searches back for the most recent kind-2 entry; the loop stops before index 0,
                // so index 0 is never tested and is the fallback when nothing is found.
                for (int k = state.pendingSkill - 1; k > 0; k--) {
                    if (state.dialogKinds[k] == 2) {
                        count2 = k;
                        break;
                    }
                }
            } else {
                count2 = state.pendingSkill;
            }

            if (state.dialogLines[count2].length > state.lineHeight) {
                count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
            } else {
                count = GraphicsUtil.fontHeight * state.dialogLines[count2].length
                        >> 1;
            }

            for (int k = 0; k < state.dialogLines[count2].length; k++) {

                int rowY;
                if ((rowY = state.marginTop + GraphicsUtil.fontHeight * k - cursorX3
                        - count) >= state.scoreY
                        && rowY
                        <= state.scoreY + state.scoreH - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics,
                            state.dialogLines[count2][k], state.marginLeft, rowY,
                            15856442, 8599592, 0);
                }

            }

            if (GameMain.lastAction == 3) {
                state.fighters[1].drawAt(bufferGraphics,
                        state.fighters[1].posX - 15, state.fighters[1].posY - 91,
                        true);
            } else if (GameMain.lastAction == 5) {
                if (state.level == 4) {
                    // The 82 by 102 source piece has the sizes of frameWidths[7] and
                    // rowTileStride[7]; the 53 by 103 piece below matches index 8.
                    GraphicsUtil.drawImageDirectClipped(bufferGraphics,
                            bannerImages[6], 168, -1, 28, 0, 82, 102, 8192);
                } else if (state.level == 5 || state.level == 7) {
                    GraphicsUtil.drawImageDirectClipped(bufferGraphics,
                            bannerImages[7], 181, 0, 30, 0, 53, 103, 8192);
                }
            }

            bufferGraphics.setClip(0, 0, 240, 320);
        }

        // Lower panel.
        if (bottom == true) {
            GraphicsUtil.drawImage(bufferGraphics, elseDialogBoard, 0, 241);

            int count = 0;

            // Latest entry that belongs to the lower panel.
            int count2 = 0;
            if (state.dialogKinds[state.pendingSkill] == 2) {
                // Same backward search, for the most recent entry that is not kind 2, with index 0
                // as the fallback.
                for (int k = state.pendingSkill - 1; k > 0; k--) {
                    if (state.dialogKinds[k] != 2) {
                        count2 = k;
                        break;
                    }
                }
            } else {
                count2 = state.pendingSkill;
            }

            // Kinds 0 and 1 draw text with their own clip and position; any other kind shows the
            // board only.
            if (state.dialogKinds[count2] == 0) {
                bufferGraphics.setClip(0 + state.cellX, 0 + state.cellY,
                        state.cellW, state.scoreH);

                if (state.dialogLines[count2].length > state.lineHeight) {
                    count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
                } else {
                    count = GraphicsUtil.fontHeight * state.dialogLines[count2].length
                            >> 1;
                }

                for (int k = 0; k < state.dialogLines[count2].length; k++) {

                    int rowY;
                    if ((rowY = state.layoutTop + GraphicsUtil.fontHeight * k - cursorIndex2
                            - count) >= state.cellY
                            && rowY
                            <= state.cellY + state.scoreH
                            - GraphicsUtil.fontHeight) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics,
                                state.dialogLines[count2][k], state.layoutX, rowY,
                                15856442, 8599592, 0);
                    }

                }
            } else if (state.dialogKinds[count2] == 1) {
                GraphicsUtil.drawImage(bufferGraphics, bannerImage, 0, 228);

                bufferGraphics.setClip(0 + state.cellH, 0 + state.buttonX,
                        state.buttonW, state.scoreH);

                if (state.dialogLines[count2].length > state.lineHeight) {
                    count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
                } else {
                    count = GraphicsUtil.fontHeight * state.dialogLines[count2].length
                            >> 1;
                }

                for (int k = 0; k < state.dialogLines[count2].length; k++) {

                    int rowY;
                    if ((rowY = state.layoutWidth + GraphicsUtil.fontHeight * k - cursorIndex2
                            - count) >= state.buttonX
                            && rowY
                            <= state.buttonX + state.scoreH
                            - GraphicsUtil.fontHeight) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics,
                                state.dialogLines[count2][k], state.layoutRight, rowY,
                                15856442, 8599592, 0);
                    }

                }

                if (GameMain.lastAction == 3) {
                    state.fighters[0].drawAt(bufferGraphics,
                            state.fighters[0].posX - 30, state.fighters[0].posY + 5,
                            false);
                } else if (GameMain.lastAction == 5) {
                    // The 73 by 89 piece has the sizes of frameWidths[1] and rowTileStride[1].
                    GraphicsUtil.drawImageClipped(bufferGraphics, bannerImages[0], -8,
                            204, 0, 0, 73, 89);
                }
            }
        }

        // The lower panel's text branches leave their clip set, so the full screen is restored
        // before the arrow is drawn.
        bufferGraphics.setClip(0, 0, 240, 320);

        int x, y;
        // The arrow sits by the upper panel for kind-2 entries and by the lower panel otherwise.
        if (state.dialogKinds[state.pendingSkill] == 2) {
            x = 157;
            y = 53;
        } else {
            x = 205;
            y = 292;
        }
        // Every fifth tick shows the second arrow frame.
        int adjw = 0;
        // keyHold 0, 5, 10 and so on pick source x 14, the second 14-pixel frame of the arrow
        // strip; other ticks show the first.
        if (state.keyHold % 5 == 0) {
            adjw = 14;
        }
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage2, x, y, adjw, 0, 14,
                14);
    }

    // Draws one cell and, for indices below cardMax, its small overlay.
    private void drawCell(int idx, int x, int y) {

        int idx2 = 0;
        int idx3 = 0;
        int idx4 = 0;
        if (idx < GameMain.cardMax) {
            // Card indices start at 1, so idx - 1 is split into a column within its group (idx2),
            // a group number (idx3) and a parity (idx4). With a group size of 13, idx 15 gives
            // column 1, group 1, parity 0.
            idx2 = (idx - 1) % GameMain.groupSize;
            idx3 = (idx - 1) / GameMain.groupSize;
            idx4 = (idx - 1) % 2;
        } else {
            // Indices from cardMax on continue the column count after the card columns: idx equal
            // to cardMax maps to column groupSize, the next one to groupSize + 1.
            idx2 = idx - (GameMain.cardMax - GameMain.groupSize);
        }

        // On difficulty 2 the card columns fold into four, so columns 0 and 4 share one picture;
        // other cells use every second column, e.g. 5 >> 1 = 2.
        if (state.difficulty == 2) {
            if (idx < GameMain.cardMax) {
                idx2 %= 4;
            } else {
                idx2 >>= 1;
            }
        }

        // Source x is the column times the 26-pixel cell width; every cell is 26 by 37.
        GraphicsUtil.drawImageClipped(bufferGraphics, blankImage, x, y, idx2 * 26, 0,
                26, 37);

        if (idx < GameMain.cardMax) {
            // The overlay is an 8 by 16 piece chosen by group (x = idx3 * 8) and parity (y = idx4
            // * 16), inset 2 pixels into the cell.
            GraphicsUtil.drawImageClipped(bufferGraphics, buttonImage2, x + 2,
                    y + 2, idx3 << 3, idx4 << 4, 8, 16);
        }

    }
}
