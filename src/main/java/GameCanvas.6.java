import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {


	private Display display;
    private Image buffer = Image.createImage(240, 320);
    private Graphics bufferGraphics = buffer.getGraphics();
    private GameMain state;
    public ResourceReader controller;
    private GameBoard cardDeck;
    private PlayerCharacter[] actors;
    private Image logoLast;
    private Image logoFirst;
    private Image logoSmall;
    private Image arrowIcon;
    private Image modeBottomImage;
    private Image modeTopImage;
    private Image elseDialogBoard;
    private Image bottomBarImage;
    private Image elseLoading;
    private Image elseTable;
    private Image arrowImage2;
    private Image background;
    private Image coverClew;
    private Image coverCloud;
    private Image choiceLabels;
    private Image arrowImage;
    private Image modeFrame;
    private Image levelLabels;
    private Image cursorImage;
    private Image panelBackground;
    private Image footerBar;
    private Image iconSheet;
    private Image bannerText;
    private Image auxImage;
    private Image cardBack2;
    private Image cardBack;
    private Image[] cardImages;
    private Image bannerBoard;
    private Image scrollArrow;
    public Image[] bannerImages;
    private Image boxImage;
    private Image tileImage;
    private Image frameImage;
    private int animOffsetX;
    private int animOffsetY;
    private int[] frameWidths;
    private int[] cumulativeOffsetA;
    private int[] directionTable;
    private int[] lineOffsets;
    private int[] effectSrcX;
    private int[] effectOffsetY;
    private int[] colorTable;
    private byte phase;
    private boolean actionPending;
    private boolean cancelPending;
    private int nextScreen;
    private int horizontalStripeSize;
    private int phaseLength3;
    private int horizontalStep;
    private int phaseLength5;
    private int dialogOpen;
    public int cursorX;
    public int directionIndex;
    public byte phase2;
    public byte cursorIndex;
    public int cursorX2;
    public int cursorX3;
    public int focusIndex;
    public byte difficulty;
    private byte blinkTimer;
    public int cursorIndex2;
    public int directionIndex2;
    public int scrollPos;
    private boolean hidden;

	/**
	 * Shows the frame composed on the previous call, then clears the buffer and composes the next
	 * one into it. The screen therefore always lags one paint behind the state. Clearing before
	 * the blit would put a black screen up.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(buffer, 0, 0, 0);
		// From here on, everything draws into bufferGraphics. Nothing below touches g, so nothing
		// composed now is visible until the next paint.
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, 240, 320);


		// 暂停画面
		if (this.hidden) {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.fillRect(g2, 0, 0, 240, 320, 0);
			GraphicsUtil.drawTextWithBackdrop(g2, "暂停中，5键继续", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0, 0, 0xF1F33A, 0x833828, 17);
			
			
			// Returning here also skips the transition overlay at the end, so the pause text is
			// never covered by stripes or fade.
			return;
		}

		// Each lastAction value selects one screen. Values with no case, such as 7, leave the
		// buffer plain black apart from the transition overlay.
		switch (GameMain.lastAction) {
		case 0: {
			Graphics g2 = this.bufferGraphics;
			final int W = 240, H = 320;

			switch (this.state.inputCode) {
			case 0:
				GraphicsUtil.fillRect(g2, 0, 0, W, H, 0xFFFFFF);
				GraphicsUtil.drawImage2(g2, this.logoFirst, W - this.logoFirst.getWidth() >> 1,
						(H - this.logoFirst.getHeight() >> 1) - 20);
				break;

			case 1:
				GraphicsUtil.fillRect(g2, 0, 0, W, H, 0xFFFFFF);
				GraphicsUtil.drawImage2(g2, this.logoSmall, W - this.logoSmall.getWidth() >> 1,
						H - this.logoSmall.getHeight() >> 1);
				break;

			case 2:
				GraphicsUtil.fillRect(g2, 0, 0, W, H, 0xFFFFFF);
				GraphicsUtil.drawImage2(g2, this.logoLast, W - this.logoLast.getWidth() >> 1,
						H - this.logoLast.getHeight() >> 1);
				break;

			case 3:
				// Stacks the lines upward from above the centred prompt, leaving fontHeight + 10
				// between the last line and the prompt. With fontHeight 16 and 3 lines, the prompt
				// sits at (320 - 16) >> 1 = 152 and the lines start at 152 - 10 - 16 - 48 = 78.
				for (int i = 0; i < this.state.dialogLines[0].length; i++) {
					GraphicsUtil.drawText(g2, this.state.dialogLines[0][i], W >> 1,
							(H - GraphicsUtil.fontHeight >> 1) - 10 - GraphicsUtil.fontHeight
									- this.state.dialogLines[0].length * GraphicsUtil.fontHeight
									+ i * GraphicsUtil.fontHeight,
							0xC1C30A, 17);
				}

				// "320 - fontHeight >> 1" parses as (320 - fontHeight) >> 1, because shift binds
				// looser than minus. The same holds for every such expression in this method.
				GraphicsUtil.drawOutlinedText(g2, "开启声音？", W >> 1, H - GraphicsUtil.fontHeight >> 1, 0xF1F33A,
						0x833828, 17);
				drawSoftKeys();
				break;
			}
			break;
		}
		case 1: {
			Graphics g2 = this.bufferGraphics;
			// keyHold works as the intro frame counter here. On frames 63 and 66 the whole scene
			// is replaced by white. The break leaves only case 1, so the transition overlay below
			// still draws.
			boolean flag66 = this.state.keyHold == 63 || this.state.keyHold == 66;
			if (flag66) {
				GraphicsUtil.fillRect(g2, 0, 0, 240, 320, 0xFFFFFF);
				break;
			}
			GraphicsUtil.drawImage2(g2, this.background, 0, 0);

			// From frame 52 on, the lower half of coverCloud (rows 137 to 272) stays up. Frame 51
			// draws the upper half once, in its own case.
			if (this.state.keyHold > 51) {
				GraphicsUtil.drawImageClipped(g2, this.coverCloud, 0, 66, 0, 137, 232, 136);
			}

			// Each case is one keyframe of the intro. Frames with no case, such as 19, 29, 30, 44
			// and 45, show only the background and whatever the later checks add.
			switch (this.state.keyHold) {
			case 8:
				// Throughout 8 to 17 the separator stays 68 px right of actors[0] and 78 px below
				// it. For actors[4] the gap is 47 by 90, for actors[5] 62 by 86, and for actors[7]
				// 44 by 92.
				drawSeparator(g2, 256, 184, true);
				this.actors[0].drawAt(g2, 188, 106, false);
				break;
			case 9:
				drawSeparator(g2, 226, 184, true);
				this.actors[0].drawAt(g2, 158, 106, false);
				break;
			case 10:
				drawSeparator(g2, 166, 184, true);
				this.actors[0].drawAt(g2, 98, 106, false);
				break;
			case 11:
				drawSeparator(g2, 155, 184, true);
				this.actors[0].drawAt(g2, 87, 106, false);
				break;
			case 12:
				drawSeparator(g2, 157, 184, true);
				this.actors[0].drawAt(g2, 89, 106, false);
				break;
			case 13:
				drawSeparator(g2, 156, 184, true);
				this.actors[0].drawAt(g2, 88, 106, false);
				break;
			case 14:
				drawSeparator(g2, 156, 184, true);
				this.actors[0].drawAt(g2, 88, 106, false);
				break;
			case 15:
				drawSeparator(g2, 116, 184, true);
				this.actors[0].drawAt(g2, 48, 106, false);
				break;
			case 16:
				drawSeparator(g2, 46, 184, true);
				this.actors[0].drawAt(g2, -22, 106, false);
				break;
			case 17:
				drawSeparator(g2, 6, 184, true);
				this.actors[0].drawAt(g2, -62, 106, false);
				break;
			case 18:
			
				drawSeparator(g2, 0, 184, false);

				break;
			case 20:

				drawSeparator(g2, 239, 184, true);
				this.actors[4].drawAt(g2, 192, 94, false);
				break;

			case 21:

				drawSeparator(g2, 191, 184, true);
				this.actors[4].drawAt(g2, 144, 94, false);
				break;

			case 22:

				drawSeparator(g2, 141, 184, true);
				this.actors[4].drawAt(g2, 94, 94, false);
				break;

			case 23:

				drawSeparator(g2, 132, 184, true);
				this.actors[4].drawAt(g2, 85, 94, false);
				break;

			case 24:

				drawSeparator(g2, 136, 184, true);
				this.actors[4].drawAt(g2, 89, 94, false);
				break;

			case 25:

				drawSeparator(g2, 135, 184, true);
				this.actors[4].drawAt(g2, 88, 94, false);
				break;

			case 26:

				drawSeparator(g2, 95, 184, true);
				this.actors[4].drawAt(g2, 48, 94, false);
				break;

			case 27:

				drawSeparator(g2, 48, 184, true);
				this.actors[4].drawAt(g2, 1, 94, false);
				break;

			case 28:
	
				drawSeparator(g2, 0, 184, false);

				break;
			case 31:
				// actors[7] is drawn with the last argument true and actors[5] with false. Keep
				// that flag paired with each actor when moving them.
				drawSeparator(g2, 281, 226, true);
				this.actors[5].drawAt(g2, 219, 140, false);
				drawSeparator(g2, 3, 161, true);
				this.actors[7].drawAt(g2, -41, 69, true);
				break;
			case 32:
				drawSeparator(g2, 231, 206, true);
				this.actors[5].drawAt(g2, 169, 120, false);
				drawSeparator(g2, 47, 181, true);
				this.actors[7].drawAt(g2, 3, 89, true);
				break;
			case 33:
				drawSeparator(g2, 170, 186, true);
				this.actors[5].drawAt(g2, 108, 100, false);
				drawSeparator(g2, 92, 201, true);
				this.actors[7].drawAt(g2, 48, 109, true);
				break;
			case 34:
				drawSeparator(g2, 141, 176, true);
				this.actors[5].drawAt(g2, 79, 90, false);
				drawSeparator(g2, 142, 211, true);
				this.actors[7].drawAt(g2, 98, 119, true);
				break;
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				// Frames 35 to 39 move both figures apart by one pixel per frame. At frame 37 the
				// left separator is at 101 - 2 = 99 and the right one at 190 + 2 = 192.
				drawSeparator(g2, 101 - (this.state.keyHold - 35), 166, true);
				this.actors[5].drawAt(g2, 39 - (this.state.keyHold - 35), 80, false);
				drawSeparator(g2, 190 + (this.state.keyHold - 35), 233, true);
				this.actors[7].drawAt(g2, 146 + (this.state.keyHold - 35), 141, true);
				break;
			case 40:
				drawSeparator(g2, 84, 166, true);
				this.actors[5].drawAt(g2, 22, 80, false);
				drawSeparator(g2, 197, 233, true);
				this.actors[7].drawAt(g2, 153, 141, true);
				break;
			case 41:
				drawSeparator(g2, 62, 166, true);
				this.actors[5].drawAt(g2, 0, 80, false);
				drawSeparator(g2, 218, 233, true);
				this.actors[7].drawAt(g2, 174, 141, true);
				break;
			case 42:
				drawSeparator(g2, 28, 166, true);
				this.actors[5].drawAt(g2, -34, 80, false);
				drawSeparator(g2, 263, 233, true);
				this.actors[7].drawAt(g2, 219, 141, true);
				break;
			case 43:
				drawSeparator(g2, 0, 166, false);
				break;
			case 46:
				this.actors[6].drawAt(g2, 72, -71, false);
				break;
			case 47:
				this.actors[6].drawAt(g2, 72, -11, false);
				break;
			case 48:
				this.actors[6].drawAt(g2, 72, 49, false);
				break;
			case 49:
				this.actors[6].drawAt(g2, 72, 66, false);
				break;
			case 50:
				this.actors[6].drawAt(g2, 72, 76, false);
				break;
			case 51:
				GraphicsUtil.drawImageClipped(g2, this.coverCloud, 0, 66, 0, 0, 232, 137);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 52:
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 53:
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 54:
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 55:
				// The source x is counted back from the right end of cardBack by
				// cumulativeOffsetA[6] + frameWidths[6], because this draw is flipped. 8192 is the
				// value of DirectGraphics.FLIP_HORIZONTAL.
				GraphicsUtil.drawImageDirectClipped(g2, this.cardBack, 35, 54,
						this.cardBack.getWidth() - (this.cumulativeOffsetA[6] + this.frameWidths[6]), 0,
						this.frameWidths[6], 110, 8192);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 56:
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 57:

				GraphicsUtil.drawImageDirectClipped(g2, this.cardBack, 81, 13,
						this.cardBack.getWidth() - (this.cumulativeOffsetA[8] + this.frameWidths[8]), 0,
						this.frameWidths[8], 110, 8192);
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 58:
				this.actors[7].drawAt(g2, 81, 13, true);
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 59:
				this.actors[7].drawAt(g2, 81, 13, true);
				this.actors[5].drawAt(g2, 35, 54, true);
				GraphicsUtil.drawImageClipped(g2, this.cardBack, 153, 22, this.cumulativeOffsetA[5], 0,
						this.frameWidths[5], 110);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 60:
				this.actors[7].drawAt(g2, 81, 13, true);
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[4].drawAt(g2, 153, 22, false);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			case 61:
				this.actors[7].drawAt(g2, 81, 13, true);
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[4].drawAt(g2, 153, 22, false);
				GraphicsUtil.drawImageClipped(g2, this.cardBack, 122, 62, this.cumulativeOffsetA[1], 0,
						this.frameWidths[1], 110);
				this.actors[6].drawAt(g2, 72, 78, false);
				break;
			}

			// After frame 61 the full group stays on screen. actors[6] is drawn last in every case
			// so that it lies on top.
			if (this.state.keyHold > 61) {
				this.actors[7].drawAt(g2, 81, 13, true);
				this.actors[5].drawAt(g2, 35, 54, true);
				this.actors[4].drawAt(g2, 153, 22, false);
				this.actors[0].drawAt(g2, 122, 62, false);
				this.actors[6].drawAt(g2, 72, 78, false);
			}

			// The arrowImage sheet has two 134-px rows. The top row shows on frames 64 and 65, the
			// bottom row after 65.
			boolean bA5 = this.state.keyHold == 64 || this.state.keyHold == 65;
			if (bA5) {
				GraphicsUtil.drawImageClipped(g2, this.arrowImage, 5, 120, 0, 0, 201, 134);
			} else if (this.state.keyHold > 65) {
				GraphicsUtil.drawImageClipped(g2, this.arrowImage, 5, 120, 0, 134, 201, 134);
			}

			if (this.state.keyHold > 68) {
				// Blinks with a period of 6 frames: drawn when keyHold % 6 is 3, 4 or 5.
				if (this.state.keyHold % 6 > 2) {
					GraphicsUtil.drawImage2(g2, this.coverClew, 43, 276);
				}
			}

			// Runs from frame 9 to frame 55. frameTick % 8 picks one of eight fixed x shifts, so
			// the strip repeats every 8 frames. Frame 12 gives tick 3 and a shift of 25.
			if (this.state.keyHold > 8 && this.state.keyHold < 56) {
				int frameTick = this.state.keyHold - 9;
				int align = frameTick % 8;
				int dialogX = 0;

				switch (align) {
				case 0:
					dialogX = -118;
					break;
				case 1:
					dialogX = -78;
					break;
				case 2:
					dialogX = -18;
					break;
				case 3:
					dialogX = 25;
					break;
				case 4:
					dialogX = 82;
					break;
				case 5:
					dialogX = 132;
					break;
				case 6:
					dialogX = 192;
					break;
				case 7:
					dialogX = 212;
					break;
				}

				GraphicsUtil.drawImage2(g2, this.arrowImage2, 69 + dialogX, 191);
				GraphicsUtil.drawImageClipped(g2, this.iconSheet, 119 + dialogX, 95, 0, 0, 45, 17);
				GraphicsUtil.drawImageClipped(g2, this.iconSheet, 0 + dialogX, 147, 0, 34, 49, 25);
			}
			break;
		}
		case 2: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.background, 0, 0);
			GraphicsUtil.drawImageClipped(g2, this.coverCloud, 0, 66, 0, 137, 232, 136);
			this.actors[7].drawAt(g2, 81, 13, true);
			this.actors[4].drawAt(g2, 153, 22, false);
			this.actors[5].drawAt(g2, 35, 54, true);
			this.actors[6].drawAt(g2, 72, 78, false);
			this.actors[0].drawAt(g2, 122, 62, false);

			GraphicsUtil.drawImageClipped(g2, this.arrowImage, 5, 120, 0, 134, 201, 134);
			// choiceLabels holds one 19-px row per choice, picked by inputCode. inputCode 1 reads
			// rows 19 to 37.
			GraphicsUtil.drawImageClipped(g2, this.choiceLabels, 87, 275, 0, 19 * this.state.inputCode, 67, 19);

			// Every fifth frame both arrows move 2 px outward, giving a pulse.
			int arrowPulseIntensity = 0;

			if (this.state.keyHold % 5 == 0) {
				arrowPulseIntensity = 2;
			}

			// The left arrow is the right one flipped with 8192 (FLIP_HORIZONTAL). Its x moves by
			// minus the pulse, the right one's by plus.
			GraphicsUtil.drawImageDirect(g2, this.arrowImage2, 65 - arrowPulseIntensity, 279, 8192);

			GraphicsUtil.drawImage2(g2, this.arrowImage2, 156 + arrowPulseIntensity, 279);
			break;
		}
		case 3:
			drawSplash();
			break;

		case 4: {
			Graphics g2 = this.bufferGraphics;

			// While busy, only the dialog text and soft keys show, and the mode screen is skipped.
			if (this.state.busy) {
				for (int i = 0; i < this.state.dialogLines[0].length; i++) {
					GraphicsUtil.drawText(g2, this.state.dialogLines[0][i], 240 >> 1,
							(320 - GraphicsUtil.fontHeight >> 1) - 10 - GraphicsUtil.fontHeight
									- this.state.dialogLines[0].length * GraphicsUtil.fontHeight
									+ i * GraphicsUtil.fontHeight,
							0xC1C30A, 17);
				}

				drawSoftKeys();
				break;
			}

			GraphicsUtil.drawImage2(g2, this.background, 0, 0);
			GraphicsUtil.drawImage2(g2, this.modeTopImage, 0, 0);
			GraphicsUtil.drawImage2(g2, this.modeBottomImage, 0, 225);
			GraphicsUtil.drawImage2(g2, this.bottomBarImage, 0, 303);
			GraphicsUtil.drawImageDirect(g2, this.bottomBarImage, 179, 303, 8192);
			GraphicsUtil.drawOutlinedText(g2, "选择模式", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			int firstX;
			int secondX;
			int firstSrcY;
			int secondSrcY;
			int dirL;
			int dirR;

			// inMenu swaps the two frames between x 27 and 88, the boards and banners between
			// sides, and the arrow rotations. 270 and 90 match DirectGraphics ROTATE_270 and
			// ROTATE_90.
			if (!this.state.inMenu) {
				firstX = 88;
				secondX = 27;
				// level and phase are read as 1-based: level 1 gives row 0 and phase 1 gives row
				// 26. levelLabels rows are 13 px, so a value of 0 would reach a negative source y.
				firstSrcY = 0 + (this.state.level - 1) * 13;
				secondSrcY = 26 + (this.state.phase - 1) * 13;
				dirL = 270;
				dirR = 90;

				GraphicsUtil.drawImage2(g2, this.elseDialogBoard, 8, 71);
				GraphicsUtil.drawImageDirect(g2, this.elseDialogBoard, 165, 147, 8192);
				GraphicsUtil.drawImageClipped(g2, this.bannerImages[0], 4, 46, 0, 0,
						this.frameWidths[1], 89);
				GraphicsUtil.drawImageDirectClipped(g2, this.bannerImages[4], 167, 127, 22, 0,
						this.frameWidths[5], 100, 8192);
			} else {
				firstX = 27;
				secondX = 88;
				firstSrcY = 52;
				secondSrcY = 65;
				dirL = 90;
				dirR = 270;

				GraphicsUtil.drawImageDirect(g2, this.elseDialogBoard, 165, 71, 8192);
				GraphicsUtil.drawImage2(g2, this.elseDialogBoard, 8, 147);
				GraphicsUtil.drawImageDirectClipped(g2, this.bannerImages[0], 166, 46, 24, 0,
						this.frameWidths[1], 89, 8192);
				GraphicsUtil.drawImageClipped(g2, this.bannerImages[4], 19, 127, 0, 0,
						this.frameWidths[5], 100);
			}

			GraphicsUtil.drawImage2(g2, this.modeFrame, firstX, 77);
			GraphicsUtil.drawImageClipped(g2, this.levelLabels, firstX + 43, 93, 0, firstSrcY, 49, 13);
			GraphicsUtil.drawImage2(g2, this.modeFrame, secondX, 157);
			GraphicsUtil.drawImageClipped(g2, this.levelLabels, secondX + 43, 173, 0, secondSrcY, 49, 13);

			int selX = 0, selY = 0;

			// Only inputCode 0 or 1 moves the arrows onto a frame. Any other value leaves them at
			// 24 and 97 px from the top-left corner.
			if (this.state.inputCode == 0) {
				selX = firstX;
				selY = 77;
			} else if (this.state.inputCode == 1) {
				selX = secondX;
				selY = 157;
			}

			int pulse = 0;

			if (this.state.keyHold % 5 == 0) {
				pulse = 2;
			}

			GraphicsUtil.drawImageDirect(g2, this.arrowIcon, selX + 24 - pulse, selY + 12, dirL);

			GraphicsUtil.drawImageDirect(g2, this.arrowIcon, selX + 97 + pulse, selY + 12, dirR);

			// 还有未显示的文字时闪烁翻页箭头
			if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.dialogLines[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
				// Flashes while text remains below the visible window. With fontHeight 16,
				// helpLineH 8 and 12 lines, the total is 192 px, so it shows while scrollPos < 192
				// - 128 = 64.
				int arrowSrcX = 0;

				if (this.state.keyHold % 5 == 0) {
					arrowSrcX = 14;
				}

				GraphicsUtil.drawImageClipped(g2, this.scrollArrow, 207, 284, arrowSrcX, 0, 14, 14);
			}

			drawItemList(5);
			drawSoftKeys();
			break;
		}
		case 5: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.panelBackground, 0, 0);
			GraphicsUtil.drawImage2(g2, this.footerBar, 55, 280);

			// cardImages[0] or [1] is chosen by whether the stage is enabled. Both are indexed by
			// stageIndex in 13-px rows.
			if (this.state.stages[this.state.stageIndex].enabled) {
				GraphicsUtil.drawImageClipped(g2, this.cardImages[0], 98, 292, 0,
						this.state.stageIndex * 13, 49, 13);
			} else {
				GraphicsUtil.drawImageClipped(g2, this.cardImages[1], 98, 292, 0,
						this.state.stageIndex * 13, 49, 13);
			}

			GraphicsUtil.drawImageClipped(g2, this.iconSheet, 58 + this.animOffsetX, 119, 0, 0, 45, 34);
			GraphicsUtil.drawImageClipped(g2, this.iconSheet, 3 + this.animOffsetY, 219, 0, 34, 49, 50);

			switch (this.state.menuCommand) {
			case 1: {
				int dialogX = 0;
				GameCanvas gc2 = this;
				int dialogY = -79;

				// 横幅先滑入、停留，再滑出
				if (gc2.difficulty <= 4) {
					// difficulty is the banner's frame counter. Frames 0 to 4 move it down 40 px
					// per frame, from -79 to 81.
					dialogY = -79 + gc2.difficulty * 40;
				} else if (gc2.difficulty <= 17) {
					int dialogW = gc2.difficulty;
					// Frames 5 and 17 sit at 81 and frames 6 to 16 at 90, a small drop while it
					// holds.
					if (dialogW == 5 || dialogW == 17) {
						dialogY = 81;
					} else {
						dialogY = 90;
					}
				} else if (gc2.difficulty <= 21) {
					// Frames 18 to 21 move it back up, from 81 to -39. Above 21 it stays at the
					// starting -79, off screen.
					dialogY = 81 - (gc2.difficulty - 18) * 40;
				}

				GraphicsUtil.drawImage2(g2, this.bannerBoard, dialogX, dialogY);
				// bannerText holds one 27-px row per message, selected by state.scrollPos rather
				// than this.scrollPos.
				GraphicsUtil.drawImageClipped(g2, this.bannerText, dialogX + 26, dialogY + 27, 0,
						this.state.scrollPos * 27, 188, 27);
				break;
			}

			case 2: {
				drawDialog(80);
				int arrowSrcX = 0;
				if (this.state.keyHold % 5 == 0) {
					arrowSrcX = 14;
				}
				GraphicsUtil.drawImageClipped(g2, this.scrollArrow, 197, 162, arrowSrcX, 0,
						14, 14);
				break;
			}

			case 4:
				int x = this.state.stages[this.state.stageIndex].count;
				int y = this.state.stages[this.state.stageIndex].limit;
				// keyHold % 4 of 0 or 1 shows the plain cursor. 2 or 3 shows it shifted with the
				// 10 x 10 piece from x 22 added, giving a two-frame flicker each way.
				if (this.state.keyHold % 4 == 0 || this.state.keyHold % 4 == 1) {
					GraphicsUtil.drawImageClipped(g2, this.cursorImage, x, y, 0, 0, 22, 21);
				} else {
					GraphicsUtil.drawImageClipped(g2, this.cursorImage, x + 18, y - 3, 22, 0, 10, 10);
					GraphicsUtil.drawImageClipped(g2, this.cursorImage, x + 3, y - 2, 0, 0, 22, 21);
				}
				drawDialog(90);
				break;
			}

			// When promptShown is set, drawScrollPanels takes the place of the soft keys for this
			// screen.
			if (this.state.promptShown) {
				drawScrollPanels();
			} else {
				drawSoftKeys();
			}
			break;
		}
		case 6:
			paintSelection();
			break;
		case 8: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "主菜单", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);
			// Centres the item block vertically, with a 13-px shift. With fontHeight 16 and 5
			// items: (320 - 130) >> 1 = 95, plus 13 gives 108.
			int y = (320 - (GraphicsUtil.fontHeight + 10) * this.state.menuItems.length >> 1) + 13;
			int fg = 0, bg = 0;

			for (int i = 0; i < this.state.menuItems.length; i++) {
				fg = 0xF1F33A;
				bg = 0x833828;

				if (this.state.inputCode == i) {
					fg = 0xFFFFFF;
					bg = 0x000000;
				}

				GraphicsUtil.drawOutlinedText(g2, this.state.menuItems[i], 240 >> 1,
						y + i * (GraphicsUtil.fontHeight + 10), fg, bg, 17);
			}

			break;
		}
		case 9: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "游戏设置", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			// kinds and states are matched by index: 0 soundEnabled, 1 musicOn, 2 soundOn, 3
			// ready. Reordering one array means reordering the flag checks too.
			String[] kinds = new String[] { "声音", "发言", "提示", "技能" };
			String[] states = new String[] { "关闭", "关闭", "关闭", "关闭" };

			int y = (320 - (GraphicsUtil.fontHeight + 10) * kinds.length >> 1) + 13;
			int fg = 0, bg = 0;

			if (this.state.soundEnabled) {
				states[0] = "开启";
			}

			if (this.state.musicOn) {
				states[1] = "开启";
			}

			if (this.state.soundOn) {
				states[2] = "开启";
			}

			if (this.state.ready) {
				states[3] = "开启";
			}

			for (int i = 0; i < 4; i++) {
				fg = 0xF1F33A;
				bg = 0x833828;

				if (this.state.inputCode == i) {
					fg = 0xFFFFFF;
					bg = 0x000000;
				}

				// Names are drawn at x 100 with 24 and values at x 140 with 0. In MIDP anchor
				// values these are RIGHT|TOP and the default, giving two columns with a 40-px gap.
				// 17 elsewhere is HCENTER|TOP.
				GraphicsUtil.drawOutlinedText(g2, kinds[i], 100, y + i * (GraphicsUtil.fontHeight + 10),
						fg, bg, 24);
				GraphicsUtil.drawOutlinedText(g2, states[i], 140, y + i * (GraphicsUtil.fontHeight + 10),
						fg, bg, 0);
			}

			break;
		}
		case 10: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "游戏帮助", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);
			drawItemList(1);
			break;
		}
		case 11: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "游戏关于", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);
			drawItemList(2);
			break;
		}
		case 12: {
			Graphics g2 = this.bufferGraphics;
			String txt = "";

			drawDialog(100);

			// The dot text repeats every 3 frames.
			switch (this.state.keyHold % 3) {
			case 0:
				txt = "载入中.";
				break;

			case 1:
				txt = "载入中... .";
				break;

			case 2:
				txt = "载入中... ...";
				break;
			}

			GraphicsUtil.drawOutlinedText(g2, txt, 150, 260, 0xF1F33A, 0x833828, 0);
			GraphicsUtil.drawImageClipped(g2, this.elseLoading, 150, 204, 0, 0, 41, 49);

			// Frames 1 to 15 build up one to three pieces in a 4-frame cycle, and 16 to 20 show
			// the later pieces. Frames 0, 4, 8, 12, 17 and above 20 show only the base image.
			switch (this.state.keyHold) {
			case 1:
			case 5:
			case 9:
			case 13:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 164, 193, 41, 20, 8, 11);
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 164, 193, 41, 20, 8, 11);
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 178, 196, 49, 20, 7, 11);
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 164, 193, 41, 20, 8, 11);
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 178, 196, 49, 20, 7, 11);
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 186, 203, 56, 20, 10, 11);
				break;
			case 18:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 166, 212, 41, 0, 21, 20);
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 180, 212, 41, 43, 8, 13);
				break;
			case 19:
			case 20:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 166, 212, 41, 0, 21, 20);
				break;
			case 16:
				GraphicsUtil.drawImageClipped(g2, this.elseLoading, 180, 212, 41, 43, 8, 13);
				break;
			}

			break;
		}
		case 13: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "秘籍法宝", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);

			String[] items = new String[] { "优惠套餐", "模式限制", "技能使用", "牌技增强" };
			String[] prices = new String[] { "尚未购买", "尚未购买", "尚未购买", "尚未购买" };
			int y = (320 - (GraphicsUtil.fontHeight + 10) * items.length >> 1) + 13;
			int fg = 0, bg = 0;

			// Only the first itemCount - 1 flags are read, so the last entry of unlockedItems
			// never changes a label. Item 0 reads 无法购买 instead of 已经购买 when set.
			for (int i = 0; i < this.state.itemCount - 1; i++) {
				if (this.state.unlockedItems[i]) {

					if (i == 0) {
						prices[i] = "无法购买";
					} else {
						prices[i] = "已经购买";
					}
				}
			}

			for (int i = 0; i < 4; i++) {
				fg = 0xF1F33A;
				bg = 0x833828;

				if (this.state.inputCode == i) {
					fg = 0xFFFFFF;
					bg = 0x000000;
				} else if (i == 0) {
					fg = 0xF1F33A;
					bg = 0xFF0000;
				}

				GraphicsUtil.drawOutlinedText(g2, items[i] + "    " + prices[i], 240 >> 1,
						y + i * (GraphicsUtil.fontHeight + 10), fg, bg, 17);
			}
			break;
		}
		case 14: {
			Graphics g2 = this.bufferGraphics;
			GraphicsUtil.drawImage2(g2, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(g2, "购买确认", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			// 0 shows the item list, 1 success, 2 and 3 the same failure text, and 4 message
			// progress. Any other value leaves only the title and soft keys.
			switch (BackgroundTask.result) {
			case 0:
				drawItemList(2);
				break;

			case 1:
				GraphicsUtil.drawText(g2, "购买成功", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 2:
				GraphicsUtil.drawText(g2, "购买失败", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 3:
				GraphicsUtil.drawText(g2, "购买失败", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 4:
				// Shows the sent count plus 1 as the current message number, out of itemSmsCounts
				// for the same menu entry.
				GraphicsUtil.drawText(g2, "第" + (this.state.smsSentCounts[this.state.selectedMenu] + 1)
						+ "条短信，共" + this.state.itemSmsCounts[this.state.selectedMenu] + "条",
						240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0, 17);
				break;
			}

			break;
		}
		}

		// 场景切换遮罩效果
		if (this.actionPending) {
			// Drawn after the scene, so the mask covers whatever the screen above produced.
			// dialogOpen is the step count, and cancelPending runs the shape in reverse, shrinking
			// instead of growing.
			Graphics g2 = this.bufferGraphics;

			int x = this.dialogOpen;
			boolean b_fading = this.cancelPending;

			switch (this.phase) {

			case 1: {
				// phaseLength3 and horizontalStripeSize divide the screen here, so they must be
				// nonzero or this throws ArithmeticException. Leftover pixels past count * size
				// get no stripe.
				int count = 320 / this.phaseLength3;
				int stripeH;

				if (b_fading) {
					stripeH = this.phaseLength3 - x * this.phaseLength5;
				} else {
					stripeH = x * this.phaseLength5;
				}
				for (int j = 0; j < count; j++) {
					GraphicsUtil.fillRect(g2, 0, j * this.phaseLength3, 240, stripeH, 0x000000);
				}
				break;
			}

			case 2: {
				int count = 240 / this.horizontalStripeSize;
				int stripeW;

				if (b_fading) {
					stripeW = this.horizontalStripeSize - x * this.horizontalStep;
				} else {
					stripeW = x * this.horizontalStep;
				}
				for (int j = 0; j < count; j++) {
					GraphicsUtil.fillRect(g2, j * this.horizontalStripeSize, 0, stripeW, 320, 0x000000);
				}
				break;
			}

			case 3: {
				int count = 320 / this.phaseLength3;

				if (b_fading) {
					int start = this.phaseLength3 / 2;
					for (int j = 0; j < count; j++) {
						// Stripe j lags j steps behind the first. For j greater than x the
						// computed size goes negative.
						int stripeH = this.phaseLength3 - (x - j) * this.phaseLength5;
						GraphicsUtil.fillRect(g2, 0, start + j * this.phaseLength3 - stripeH / 2, 240,
								stripeH, 0x000000);
					}
				} else {
					// Closing fills from the bottom band upward and opening from the top band
					// down. Each stripe is centred on its band by the stripeH / 2 shift.
					int start = 320 - this.phaseLength3 / 2;
					for (int j = 0; j < count; j++) {
						int stripeH = (x - j) * this.phaseLength5;
						GraphicsUtil.fillRect(g2, 0, start - j * this.phaseLength3 - stripeH / 2, 240,
								stripeH, 0x000000);
					}
				}
				break;
			}

			case 4: {
				int count = 240 / this.horizontalStripeSize;

				if (b_fading) {
					int start = this.horizontalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeW = this.horizontalStripeSize - (x - j) * this.horizontalStep;
						GraphicsUtil.fillRect(g2, start + j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
								320, 0x000000);
					}
				} else {
					int start = 240 - this.horizontalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeW = (x - j) * this.horizontalStep;
						GraphicsUtil.fillRect(g2, start - j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
								320, 0x000000);
					}
				}
				break;
			}

			case 5: {
				int columns = 240 / this.horizontalStripeSize;
				int rows = 320 / this.phaseLength3;
				int stripeW;
				int stripeH;

				if (b_fading) {
					stripeW = this.horizontalStripeSize - x * this.horizontalStep;
					stripeH = this.phaseLength3 - x * this.phaseLength5;
				} else {
					stripeW = x * this.horizontalStep;
					stripeH = x * this.phaseLength5;
				}

				// One extra line in each direction, plus the -1 shift, puts lines on both screen
				// edges.
				for (int j = 0; j < columns + 1; j++) {
					GraphicsUtil.fillRect(g2, -1 + j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
							320, 0x000000);
				}

				for (int n = 0; n < rows + 1; n++) {
					GraphicsUtil.fillRect(g2, 0, -1 + n * this.phaseLength3 - stripeH / 2, 240,
							stripeH, 0x000000);
				}

				break;
			}

			case 6: {
				int alpha;

				if (b_fading) {
					// The step uses integer division, so the full value may fall short of 255.
					// With nextScreen 10 each step adds 25, reaching 250. nextScreen 0 throws.
					alpha = (this.nextScreen - x) * (255 / this.nextScreen);
				} else {
					alpha = x * (255 / this.nextScreen);
				}
				if (alpha < 0) {
					alpha = 0;
				}

				if (alpha > 255) {
					alpha = 255;
				}

				// Shift binds tighter than |, giving black with alpha in the top byte, for example
				// 0x80000000 at alpha 128.
				GraphicsUtil.fillBackground(g2, 0, 0, 240, 320, 0 | alpha << 24);
				break;
			}
			}
		}
	}

}
