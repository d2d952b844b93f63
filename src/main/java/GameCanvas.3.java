import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private Graphics bufferGraphics = screenBuffer.getGraphics();
	private GameState state;
	public GameController controller;
	private Image cardBackImage;
	private Image[] cardImages;
	private Image blankImage;
	private Image buttonImage;
	private Image cardFaceImage;
	private Image panelImage;
	private Image handImage;
	private Image boardImage;
	private Image avatarImage;
	private Image levelDigits;
	private Image effectImage;
	private Image iconImage;
	private Image stripImage;
	private Image bottomHandImage;
	private Image seatBorderImage;
	private Image emptyCell;
	private Image frameEdgeImage;
	private Image badgeImage;
	private int[] pickFrame;
	private int[] colorRamp;
	private byte[] seatDimLevel;
	private int glassScroll;
	private int[] seatPulseTick;
	private int[] baseY;
	private int[] pulseOffsets;
	private boolean glassReady;
	private int holdTicks;
	private byte dealMode;
	public int cursorX;
	public byte phase;
	public int cursorY;
	public int focusIndex;
	private int idleTimer;
	public int scrollPos;

	private void drawDialog(int top) {
		if (this.state.skillPending) {
			int width = 0;
			int height = 0;
			int left = 0;
			String message = "";
			// First pass only sizes and places the box; the second switch below draws its
			// contents. The two switches must list the same cases, or the frame will not match
			// what is drawn inside it.
			switch (this.state.skillId) {
				case 1:
					message = "是否过牌？";
					width = GraphicsUtil.font.stringWidth(message) + 16;
					// The title row plus one row per target, each fontHeight + 6 high, plus 6
					// pixels of padding top and bottom. With fontHeight 16 and two targets that is
					// 6 + 16 + 44 + 6 = 72.
					height = 6 + GraphicsUtil.fontHeight + (4 + GraphicsUtil.fontHeight + 2) * this.state.skillTargets + 6;
					// Shift binds looser than subtraction, so this is (240 - width) / 2, centred
					// on the 240-pixel-wide screen. For example, width 100 gives left 70.
					left = (240 - width >> 1);
					break;
				case 2:
					width = this.state.helpWidth + 16;
					height = 12 + this.state.helpText[0].length * GraphicsUtil.fontHeight;
					left = (240 - width >> 1);
					break;
				case 3:
					width = 200;
					height = 100;
					left = 20;
					break;
				case 4:
					message = "还不能进入";
					width = GraphicsUtil.font.stringWidth(message) + 16;
					height = 12 + GraphicsUtil.fontHeight;
					left = (240 - width >> 1);
					break;
				case 5:
					message = "分数增加到30";
					width = GraphicsUtil.font.stringWidth(message) + 16;
					height = 12 + GraphicsUtil.fontHeight;
					left = (240 - width >> 1);
					break;
				case 6:
					// lastSkillId is 1-based, so it must be at least 1 here.
					message = new StringBuffer("使用技能").append(this.state.skillNames[this.state.lastSkillId - 1]).append("？").toString();
					width = GraphicsUtil.font.stringWidth(message) + 16;
					height = 6 + GraphicsUtil.fontHeight + (4 + GraphicsUtil.fontHeight + 2) * this.state.skillTargets + 6;
					left = (240 - width >> 1);
					break;
				case 7:
					width = 71;
					// One 17-pixel row per seat after seat 0, plus 12 pixels of padding. With four
					// fighters that is 12 + 51 = 63.
					height = 12 + (this.state.fighterCount - 1) * 17;
					left = 84;
					break;
				case 8:
					width = 71;
					height = 12 + (this.state.fighterCount - 1) * 17;
					left = 84;
					break;
				case 9:
					switch (this.state.lastMove) {
						case 1:
							// Fighter type is 1-based; type 1 uses heroNames[0].
							message = new StringBuffer(String.valueOf(this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1])).append("抢先叫分").toString();
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 2:
						case 6:
						case 7:
							width = 96;
							height = 74;
							left = 72;
							break;
						case 3:
							message = "本局分数无效";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 4:
							message = new StringBuffer(String.valueOf(this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1])).append("查看底牌").toString();
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 5:
							message = "倍数已被改变";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 8:
							message = new StringBuffer(String.valueOf(this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1])).append("的对手必须过牌").toString();
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 9:
						case 14:
							width = 96;
							height = 125;
							left = 72;
							break;
						case 10:
							// Only difficulty 1 and 2 are sized; the wider box for 2 holds the
							// overlapped card row drawn below.
							if (this.state.difficulty == 1) {
								width = 96;
								height = 128;
								left = 72;
							} else if (this.state.difficulty == 2) {
								width = 120;
								height = 128;
								left = 60;
							}
							break;
						case 11:
							message = "重新开始本局";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 12:
							message = "重新洗牌";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 13:
							message = new StringBuffer(String.valueOf(this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1])).append("获得桌面上的牌").toString();
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 15:
							message = new StringBuffer(String.valueOf(this.state.heroNames[this.state.fighters[this.state.targetFighter].type - 1])).append("必需过牌两次").toString();
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
					}
			}

			// Every dialog kind gets the same four-layer frame: outer outline, fill, inner
			// outline, inner fill. The content switch below paints over it, so this must run
			// first. An unlisted skillId, lastMove or difficulty leaves left, width and height at
			// 0.
			GraphicsUtil.drawRect(this.bufferGraphics, left, top, width, height, 4668981);
			GraphicsUtil.fillRect(this.bufferGraphics, left + 1, top + 1, width - 1, height - 1, 15650671);
			GraphicsUtil.drawRect(this.bufferGraphics, left + 3, top + 3, width - 6, height - 6, 11687213);
			GraphicsUtil.fillRect(this.bufferGraphics, left + 4, top + 4, width - 7, height - 7, 13856585);
			int value;
			switch (this.state.skillId) {
				case 1:
				case 6:
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, message, 120, top + 6, 15856442, 8599592, 17);
					value = GraphicsUtil.font.stringWidth("是");
					int optionX = (240 - value >> 1) - 5;
					int optionY = top + 6 + GraphicsUtil.fontHeight + 2;
					// The row pitch fontHeight + 6 matches the spacing of the two answer lines.
					// skillStep 0 highlights the first answer and 1 highlights the second.
					int cursorOffset = this.state.skillStep * (2 + GraphicsUtil.fontHeight + 2 + 2);
					GraphicsUtil.drawRect(this.bufferGraphics, optionX, optionY + cursorOffset, value + 10, GraphicsUtil.fontHeight + 4, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, optionX + 1, optionY + 1 + cursorOffset, value + 10 - 1, GraphicsUtil.fontHeight + 4 - 1, 8599592);
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, "是", 120, optionY + 2, 16777215, 8599592, 17);
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, "否", 120, optionY + 2 + GraphicsUtil.fontHeight + 2 + 2 + 2, 16777215, 8599592, 17);
					break;
				case 2:
					for (value = 0; value < this.state.helpText[0].length; ++value) {
						GraphicsUtil.drawOutlinedText(this.bufferGraphics, this.state.helpText[0][value], 120, top + 6 + value * GraphicsUtil.fontHeight, 15856442, 8599592, 17);
					}
					break;
				case 3:
					this.drawItemList(3);
					break;
				case 4:
				case 5:
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, message, 120, top + 6, 15856442, 8599592, 17);
					break;
				case 7:
					GraphicsUtil.drawRect(this.bufferGraphics, left + 6 + 3, top + 6 + this.state.skillStep * 17, 53, 17, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, left + 6 + 3 + 1, top + 6 + this.state.skillStep * 17 + 1, 52, 16, 8599592);

					// Seat 0 is not listed, so seat s sits on row s - 1. canTarget chooses which
					// of two image strips the row is cut from.
					for (byte seat = 1; seat < this.state.fighterCount; ++seat) {
						if (this.state.canTarget(this.state.fighters[0].cards[this.state.cursorIndex], seat)) {
							// Each strip holds 13-pixel-high rows, one per fighter type, starting
							// at type 1.
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.cardImages[2], left + 8 + 3, top + 6 + 2 + (seat - 1) * 17, 0, (this.state.fighters[seat].type - 1) * 13, 49, 13);
						} else {
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.cardImages[3], left + 8 + 3, top + 6 + 2 + (seat - 1) * 17, 0, (this.state.fighters[seat].type - 1) * 13, 49, 13);
						}
					}
					break;
				case 8:
					GraphicsUtil.drawRect(this.bufferGraphics, left + 6 + 3, top + 6 + this.state.skillStep * 17, 53, 17, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, left + 6 + 3 + 1, top + 6 + this.state.skillStep * 17 + 1, 52, 16, 8599592);
					value = 0;
					for (; value < 2; ++value) {
						GraphicsUtil.drawImageClipped(this.bufferGraphics, this.bottomHandImage, left + 8 + 3, top + 6 + 2 + value * 17, 0, value * 13, 49, 13);
					}
					break;
				case 9:
					switch (this.state.lastMove) {
						case 2:
							value = 0;
							if (this.state.targetFighter == 0) {
								value = 4;
							} else {
								value = 2;
							}
							// Both branches pick a 13-pixel row from bottomHandImage. The row
							// depends on whether seat 0 is involved.
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.bottomHandImage, 95, top + 5, 0, value * 13, 49, 13);
							break;
						case 6:
						case 7:
							value = 0;
							if (this.state.activeFighter == 0) {
								value = 4;
							} else {
								value = 2;
							}
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.bottomHandImage, 95, top + 5, 0, value * 13, 49, 13);
							break;
						case 9:
						case 10:
						case 14:
							value = 0;
							int upperRow = 0;
							int lowerRow = 0;
							if (this.state.activeFighter == 0) {
								upperRow = 3;
								lowerRow = 4;
							} else {
								upperRow = 5;
								lowerRow = 2;
							}
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.bottomHandImage, 95, top + 5, 0, upperRow * 13, 49, 13);
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.bottomHandImage, 95, top + 68, 0, lowerRow * 13, 49, 13);
					}

					switch (this.state.lastMove) {
						case 1:
						case 3:
						case 4:
						case 5:
						case 8:
						case 11:
						case 12:
						case 13:
						case 15:
							GraphicsUtil.drawOutlinedText(this.bufferGraphics, message, 120, top + 6, 15856442, 8599592, 17);
							break;
						case 2:
						case 6:
						case 7:
							// Cards are 26 wide with 3-pixel gaps, a 29-pixel step. Three cards
							// span 3 * 26 + 2 * 3 = 84, so the first one starts at (240 - 84) >> 1
							// = 78.
							value = this.state.moveCards.length * 26 + (this.state.moveCards.length - 1) * 3;

							for (int card = 0; card < this.state.moveCards.length; ++card) {
								this.drawCell(this.state.moveCards[card], (240 - value >> 1) + card * 29, top + 28);
							}
							break;
						case 9:
						case 14:
							value = this.state.swapCards.length * 26 + (this.state.swapCards.length - 1) * 3;

							// The loop is bounded by swapCards but also reads moveCards. moveCards
							// must hold at least as many entries.
							for (int card = 0; card < this.state.swapCards.length; ++card) {
								this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 29, top + 20);
								this.drawCell(this.state.moveCards[card], (240 - value >> 1) + card * 29, top + 83);
							}
							break;
						case 10:
							if (this.state.difficulty == 1) {
								value = this.state.dealtCards.length * 26 + (this.state.dealtCards.length - 1) * 3;

								// The loop is bounded by dealtCards but also reads swapCards.
								// swapCards must be at least as long.
								for (int card = 0; card < this.state.dealtCards.length; ++card) {
									this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 29, top + 20);
									this.drawCell(this.state.dealtCards[card], (240 - value >> 1) + card * 29, top + 83);
								}
							} else if (this.state.difficulty == 2) {
								// Cards overlap on an 11-pixel step and only the last shows its
								// full 26-pixel width. So n cards span (n - 1) * 11 + 26 = n * 11
								// + 15.
								value = this.state.dealtCards.length * 11 + 15;

								for (int card = 0; card < this.state.dealtCards.length; ++card) {
									this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 11, top + 20);
									this.drawCell(this.state.dealtCards[card], (240 - value >> 1) + card * 11, top + 83);
								}
							}
					}
			}
		}

	}

	private void drawPlayerSlot(int seat, int mode) {
		// Slots are drawn only while waiting for the next round or counting down.
		if (this.state.waitingNext || this.state.countingDown) {
			int boxX = 0;
			int boxY = 0;
			int badgeX = 0;
			int badgeTransform = 0;
			switch (seat) {
				case 0:
					boxX = 95;
					boxY = 195;
					badgeX = 82;
					break;
				case 1:
					boxX = 139;
					boxY = 88;
					badgeX = 177;
					// 8192 is the horizontal-flip value of Nokia's DirectGraphics. It mirrors the
					// badge for the seat on the right side of the table.
					badgeTransform = 8192;
					break;
				case 2:
					boxX = 53;
					boxY = 88;
					badgeX = 40;
					break;
				case 3:
					boxX = 150;
					boxY = 67;
					badgeX = 137;
			}

			this.drawBorderedBox(boxX, boxY, 48, 35);
			// Mode 0 draws a fixed icon. Any other mode shows the level of currentFighter,
			// whichever seat the box is for.
			if (mode == 0) {
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.avatarImage, boxX + 18, boxY + 12, 66, 0, 12, 13);
			} else if (this.state.fighters[this.state.currentFighter].level > 0) {
				// A level above 0 chooses a 13-pixel column from levelDigits; the glyph at x 65 is
				// drawn beside it. A level of 0 or less draws the 26-pixel glyph at x 39 instead.
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 10, boxY + 11, (this.state.fighters[this.state.currentFighter].level - 1) * 13, 0, 13, 13);
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 24, boxY + 11, 65, 0, 13, 13);
			} else {
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 11, boxY + 11, 39, 0, 26, 13);
			}

			// The badge overlaps the bottom 6 pixels of the 35-pixel-high box.
			GraphicsUtil.drawImageDirect(this.bufferGraphics, this.badgeImage, badgeX, boxY + 35 - 6, badgeTransform);
		}

	}

	/**
	 * The box is built from 12-pixel corner pieces, with the right-hand corners drawn as mirrored
	 * copies of the left ones. Width and height must be at least 24. For the 48 x 35 slot box the
	 * middle is 24 x 11.
	 */
	private void drawBorderedBox(int x, int y, int width, int height) {
		int innerWidth = width - 24;
		int innerHeight = height - 24;
		GraphicsUtil.drawImage2(this.bufferGraphics, this.emptyCell, x, y);
		GraphicsUtil.drawImage2(this.bufferGraphics, this.frameEdgeImage, x, y + 12 + innerHeight);
		GraphicsUtil.drawImageDirect(this.bufferGraphics, this.emptyCell, x + 12 + innerWidth, y, 8192);
		GraphicsUtil.drawImageDirect(this.bufferGraphics, this.frameEdgeImage, x + 12 + innerWidth, y + 12 + innerHeight, 8192);
		// Each edge is two lines, a dark outer line and a light inner one. The fills below then
		// cover the interior and the gaps between the edges and the corners.
		GraphicsUtil.drawLine(this.bufferGraphics, x, y + 12, x, y + 12 + innerHeight - 1, 1969408);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 1, y + 12, x + 1, y + 12 + innerHeight - 1, 16634979);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12 + innerWidth + 12 - 1, y + 12, x + 12 + innerWidth + 12 - 1, y + 12 + innerHeight - 1, 1969408);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12 + innerWidth + 12 - 2, y + 12, x + 12 + innerWidth + 12 - 2, y + 12 + innerHeight - 1, 16634979);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12, y, x + 12 + innerWidth - 1, y, 1969408);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12, y + 1, x + 12 + innerWidth - 1, y + 1, 16634979);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12, y + 12 + innerHeight + 12 - 1, x + 12 + innerWidth - 1, y + 12 + innerHeight + 12 - 1, 1969408);
		GraphicsUtil.drawLine(this.bufferGraphics, x + 12, y + 12 + innerHeight + 12 - 2, x + 12 + innerWidth - 1, y + 12 + innerHeight + 12 - 2, 16634979);
		GraphicsUtil.fillRect(this.bufferGraphics, x + 12, y + 12, innerWidth, innerHeight, 16314554);
		GraphicsUtil.fillRect(this.bufferGraphics, x + 12, y + 2, innerWidth, 10, 16314554);
		GraphicsUtil.fillRect(this.bufferGraphics, x + 12, y + 12 + innerHeight, innerWidth, 10, 16314554);
		GraphicsUtil.fillRect(this.bufferGraphics, x + 2, y + 12, 10, innerHeight, 16314554);
		GraphicsUtil.fillRect(this.bufferGraphics, x + 12 + innerWidth, y + 12, 10, innerHeight, 16314554);
	}

	/**
	 * Both lines run to the right screen edge at x 240. When filled, the 3 pixels between them are
	 * painted.
	 */
	private static void drawSeparator(Graphics graphics, int x, int y, boolean filled) {
		graphics.setColor(3495318);
		graphics.drawLine(x, y, 240, y);
		graphics.drawLine(x, y + 4, 240, y + 4);
		if (filled) {
			graphics.setColor(12508159);
			graphics.fillRect(x, y + 1, 240 - x, 3);
		}

	}

	/**
	 * The corners are cut with short diagonals rather than drawn square. The bottom gets an extra
	 * shade line and the sides a highlight, giving a raised look.
	 */
	private void drawPanel(int x, int y, int width, int height) {
		this.bufferGraphics.setColor(16633172);
		this.bufferGraphics.fillRect(x + 1, y + 1, width - 2, height - 3);
		this.bufferGraphics.setColor(13856585);
		this.bufferGraphics.fillRect(x + 3, y + 2, width - 6, height - 4);
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.drawLine(x + 2, y, x, y + 2);
		this.bufferGraphics.drawLine(x + width - 3, y, x + width - 1, y + 2);
		this.bufferGraphics.drawLine(x, y + height - 4, x + 3, y + height - 1);
		this.bufferGraphics.drawLine(x + width - 1, y + height - 4, x + width - 4, y + height - 1);
		this.bufferGraphics.drawLine(x + 3, y, x + width - 4, y);
		this.bufferGraphics.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
		this.bufferGraphics.drawLine(x, y + 3, x, y + height - 4);
		this.bufferGraphics.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
		this.bufferGraphics.setColor(10774617);
		this.bufferGraphics.drawLine(x + 4, y + height - 2, x + width - 5, y + height - 2);
		this.bufferGraphics.drawLine(x + 2, y + height - 3, x + 3, y + height - 2);
		this.bufferGraphics.drawLine(x + width - 3, y + height - 3, x + width - 4, y + height - 2);
		this.bufferGraphics.setColor(13283326);
		this.bufferGraphics.drawLine(x + 3, y + height - 3, x + width - 4, y + height - 3);
		this.bufferGraphics.drawLine(x + 2, y + 3, x + 2, y + height - 4);
		this.bufferGraphics.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 4);
	}

	private void drawMessageBox() {
		if (this.state.menuStep == 0) {
			int lineHeight = GraphicsUtil.fontHeight + 2;
			// The width is taken from the first label alone, so the other labels must be no wider
			// than it.
			int boxWidth = GraphicsUtil.font.stringWidth(this.state.menuLabels[0]) + 30;
			int boxHeight = lineHeight * this.state.menuLabels.length + 10;
			int boxX = 240 - boxWidth >> 1;
			// Centred on a 240 x 320 screen, with the same shift-after-subtract precedence as
			// above.
			int boxY = 320 - boxHeight >> 1;
			this.drawPanel(boxX, boxY, boxWidth, boxHeight);
			GraphicsUtil.drawText(this.bufferGraphics, this.state.menuLabels[0], 120, boxY + 5, 0, 17);

			for (int row = 1; row < this.state.menuLabels.length; ++row) {
				GraphicsUtil.drawText(this.bufferGraphics, this.state.menuLabels[row], 120, boxY + 5 + lineHeight * row, 15856442, 17);
			}

			// Row 0 is the title, so the highlight sits one lineHeight lower and menuCursor 0
			// selects the first option.
			GraphicsUtil.drawRect(this.bufferGraphics, boxX + 10, boxY + 4 + lineHeight + this.state.menuCursor * lineHeight, boxWidth - 21, GraphicsUtil.fontHeight + 1, 9437184);
		} else {
			// Outside step 0 the panel is fixed in place. Cards use the same 11-pixel overlap as
			// the difficulty 2 dialog, so n cards span n * 11 + 15.
			this.drawPanel(60, 134, 120, 51);
			int totalWidth = this.state.randomHand.length * 11 + 15;

			for (int card = 0; card < this.state.randomHand.length; ++card) {
				this.drawCell(this.state.randomHand[card], (240 - totalWidth >> 1) + card * 11, 140);
			}
		}

	}
}
