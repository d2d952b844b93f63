import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game scene into an off-screen buffer.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	private Display display;

	/**
	 * The whole frame is composed in this 240x320 off-screen image, and every coordinate below
	 * assumes that size.
	 */
	private Image buffer = Image.createImage( 240, 320 );
	private Graphics bufferGraphics = buffer.getGraphics();

	private GameMain state;
	public ResourceReader controller;

	private GameBoard cardDeal;

	private Image arrowIcon;
	private Image skillBarImage;
	private Image backdropImage;
	private Image skillFrameImage;
	private Image bottomBarImage;
	private Image boxImage;
	private Image arrowImage;
	private Image stageImage;
	private Image bannerImage;
	private Image avatarImage;
	private Image[] cardImages;
	private Image arrowImage2;				//下翻页箭头
	private Image backgroundImage;
	private Image mapDesk;
	public Image[] bannerImages;
	private Image cardBack2;
	private Image cardFaceB;
	private Image topBarImage;
	private Image panelImage;
	private Image arrowBadge;
	private Image cardFaceG;
	private Image cardFaceI;
	private Image cardFaceH;
	private Image levelDigits;
	private Image cardDeal2;
	private Image slotFrame;			//卡槽
	private Image slotLabels;
	private Image effectSheet;			//特效动画
	private Image effectSheet2;
	private Image cursorImage2;
	private Image costIcon;
	private Image skillPanelImage;
	private Image handImage;
	private Image iconImage;
	private Image disabledIconImage;
	private Image skillBannerImage;
	private Image fanEffectImage;
	private Image[] characterPortraits;	//角色立绘
	private Image resultPanelImage;
	private Image resultTitleImage;
	private Image emptyCell;
	private Image frameEdgeImage;
	private Image badgeImage;

	private int timerValue;
	private int timerLimit;

	private int[] sPathX;
	private int[] sPathY;
	private int[] sPathDx;
	private int[] sPathDy;
	private int[] sPathW;
	private int[] sPathH;

	private boolean lightOn;
	private boolean bonusLit;
	private byte[] effectTimers;
	private int barWidth;

	// 立绘的偏移
	private int[] animOffsetX;
	private int[] animOffsetY;

	private int[] effectSrcX;
	private int[] effectSrcY;
	private int[] flashSrcX;
	private int[] flashSrcY;
	private int[] effectW;
	private int[] effectH;
	private int[] flashW;
	private int[] flashH;
	private int[] effectDx;
	private int[] effectDy;
	private int[] flashDx;
	private int[] flashDy;
	private int[] fanSrcX;
	private int[] fanSrcY;
	private int[] fanW;
	private int[] fanH;
	private int[] fanDx;
	private int[] fanDy;

	private int fadeGap;
	private int fadeCount;
	private int lightIndex;
	private boolean startGame;

	public int cursorX;
	public int directionIndex;
	public byte bonusFrame;
	public byte layeredState;
	public int cursorX2;
	public int focusIndex;
	private int idleTimer;
	public int animTick;
	public byte difficulty;
	public int cursorX3;
	public int cursorIndex2;
	public int scrollPos;

	/**
	 * Builds one frame into bufferGraphics. Later draws cover earlier ones, so the order of the
	 * sections is the layering order. Soft keys are always drawn last, except on the loading
	 * screen.
	 */
	private void drawScene() {
		if (state.dialogOpen) {
			// 显示载入界面
			GraphicsUtil.drawImage2( bufferGraphics, backgroundImage, 0, 0 );
			// Shift binds looser than minus, so this is (240 - width) / 2, which centres the desk.
			GraphicsUtil.drawImage2( bufferGraphics, mapDesk, 240 - mapDesk.getWidth() >> 1, 138 );
		} 

		if ( state.dialogOpen ) { 
			
			drawLoadingProgress(); 
			// Returning here also skips drawSoftKeys at the end of the method.
			return;
			
		}

		if ( state.inSkillMenu ) {
			// 显示技能选择
			GraphicsUtil.fillRect( bufferGraphics, 0, 0, 240, 320, 0x00054827 );

			GraphicsUtil.drawImage2( bufferGraphics, skillPanelImage, 0, 198 );
			GraphicsUtil.drawImage2( bufferGraphics, backdropImage, 0, 0 );
			GraphicsUtil.drawImage2( bufferGraphics, skillBarImage, 0, 225 );
			GraphicsUtil.drawImage2( bufferGraphics, skillFrameImage, 0, 228 );
			GraphicsUtil.drawImage2( bufferGraphics, bottomBarImage, 0, 303 );
			GraphicsUtil.drawImageDirect( bufferGraphics, bottomBarImage, 179, 303, 8192 );

			GraphicsUtil.drawOutlinedText( bufferGraphics, "请选择技能", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17 );


			// dataA holds 1-based skill ids. id - 1 indexes the portrait and offset tables and
			// picks the 13-px row in the icon strips.
			int posY = 0, cAnimNo = state.fighters[0].dataA[state.cursorIndex] - 1;

			GraphicsUtil.drawImage2( bufferGraphics, handImage, 5, 47 );


			GraphicsUtil.drawImage2( bufferGraphics, characterPortraits[cAnimNo], 12 + animOffsetX[cAnimNo], 71 + animOffsetY[cAnimNo] );

			// The bar width scales nextState by 7.6: 10 gives 76 px and 5 gives 38.
			GraphicsUtil.fillRect( bufferGraphics, 13, 169, state.fighters[0].nextState * 76 / 10, 9, 0x00ade8ff );
													   
			for ( int i = 0 ; i < state.fighters[0].nextPhase ; ++ i ) {
				GraphicsUtil.drawImage2( bufferGraphics, costIcon, 49 + (i << 4), 182 );
			}
			
			// 技能选择光标
			GraphicsUtil.drawImage2( bufferGraphics, cursorImage2, 113, 63 + state.cursorIndex * 22 );

			for ( byte i = 0 ; i < state.fighters[0].dataA.length ; ++ i ) {
				// 显示技能图标
				if ( state.canUseSkill( (byte) 0, i ) ) {
					GraphicsUtil.drawImageClipped( bufferGraphics, iconImage, 120, 69 + i * 22, 0, (state.fighters[0].dataA[i] - 1) * 13, 49, 13 );
				} else {					
					GraphicsUtil.drawImageClipped( bufferGraphics, disabledIconImage, 120, 69 + i * 22, 0, (state.fighters[0].dataA[i] - 1) * 13, 49, 13 );
				}
				
				// 显示技能参数
				GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[0].dataB[i], 215, 71 + i * 22, 7, 9, 0, false, 2 );
			}

			//显示角色
			GraphicsUtil.drawImageClipped( bufferGraphics, bannerImages[state.fighters[0].type - 1], state.fighters[0].posX - 30, state.fighters[0].posY + 5, 0, 0, state.fighters[0].frameW, state.fighters[0].frameH );

			
			if ( !state.unlockedSkills[state.cursorIndex] ) {
				GraphicsUtil.drawOutlinedText( bufferGraphics, "尚未获得此技能", state.helpLeft, state.helpTop - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 0 );
			} else {

				// The down arrow shows only while text remains below the visible lines. It
				// switches to its second 14-px frame when keyHold % 5 is 0, which makes it blink.
				if ( scrollPos + state.helpLineH * GraphicsUtil.fontHeight < state.helpText[state.helpScroll].length * GraphicsUtil.fontHeight ) {
					int ax = 0;
					if ( state.keyHold % 5 == 0 ) { ax = 14; }
					GraphicsUtil.drawImageClipped( bufferGraphics, arrowImage2, 209, 286, ax, 0, 14, 14 );
				}

				//显示技能描述
				drawItemList( 4 );
			}

			drawDialog( 150 );

		} else {
		
			GraphicsUtil.drawImage2( bufferGraphics, backgroundImage, 0, 0 );
			

			/* 显示对手 */
			for ( int i = 1 ; i < state.fighterCount ; ++ i ) { state.fighters[i].draw( bufferGraphics ); }


			// 显示层数
			int stageY = 0;
			int stageHeight = 11;

			
			// stageY is used as an x offset. Difficulty 1 moves the top bar 20 px right and spaces
			// the opponent cards 25 px apart instead of 11.
			if ( state.difficulty == 1 ) {
				stageY = 26;
				stageHeight = 25;
			} else {
				stageY = 6;
				stageHeight = 11;
			}

			GraphicsUtil.drawImage2( bufferGraphics, topBarImage, stageY, 0 );
			GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, stageY + 25, 7, 0, 0, 26, 13 );
			GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, stageY + 75, 7, 26, 0, 26, 13 );

			GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.multiplier, stageY + 53, 9, 7, 9, 1, false, 0 );
			GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.rankBonus, stageY + 103, 9, 7, 9, 1, false, 0 );


			// 显示对手的牌
			switch ( state.state ) {
			 case 1:
			 case 2:
			 // In states 1 to 3 the opponent cards stay face down unless trapped. From state 4 on
			 // they are always face up.
			 case 3: {
				
				if ( state.trapped ) {
					for ( int j = 0 ; j < state.dealtCards.length ; ++ j ) {
						drawCell( state.dealtCards[j], stageY + 125 + j * stageHeight, 0 );
					}
				} else {
					// 牌背
					for ( int j = 0 ; j < state.dealtCards.length ; ++ j ) {
						GraphicsUtil.drawImage2( bufferGraphics, cardBack2, stageY + 125 + j * stageHeight, 0 );
					}
				}
				

			} break;
			case 4:
			case 5:
			case 6:
			case 7: {
				for ( int i = 0 ; i < state.dealtCards.length ; ++ i ) {
					drawCell( state.dealtCards[i], stageY + 125 + i * stageHeight, 0 );
				}
			} break; }

			//  对手信息面板
			int counter0 = 0, counter1 = 0, counter2 = 0, counter3 = 0;

			// In state 1 the fighters' state field is shown instead of counter. fighters[1] and
			// [2] are always read, so at least three fighters must exist; fighters[3] is read only
			// in difficulty 2.
			if ( state.state == 1 ) {
				counter0 = state.fighters[0].state;
				counter1 = state.fighters[1].state;
				counter2 = state.fighters[2].state;
				if ( state.difficulty == 2 ) { counter3 = state.fighters[3].state; }

			} else {
				counter0 = state.fighters[0].counter;
				counter1 = state.fighters[1].counter;
				counter2 = state.fighters[2].counter;
				if ( state.difficulty == 2 ) { counter3 = state.fighters[3].counter; }
			}


			GraphicsUtil.drawImageDirect( bufferGraphics, panelImage, 203, 70, 8192 );
			GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, counter1, 220, 78, 7, 9, 1, false, 1 );
			GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, 228, 78, 53, 2, 10, 9 );

			GraphicsUtil.drawImage2( bufferGraphics, panelImage, 0, 70 );
			GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, counter2, 9, 78, 7, 9, 1, false, 1 );
			GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, 17, 78, 53, 2, 10, 9 );

			if ( state.difficulty == 2 ) {
				GraphicsUtil.drawImageDirect( bufferGraphics, panelImage, 91, 49, 8192 );
				
				GraphicsUtil.drawImage2( bufferGraphics, panelImage, 102, 49 );
				
				GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, counter3, 110, 57, 7, 9, 1, false, 1 );
				GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, 118, 57, 53, 2, 10, 9 );

				if ( state.ready ) {
					for ( int i = 0 ; i < state.fighters[3].nextPhase ; ++ i ) {
						GraphicsUtil.drawImage2( bufferGraphics, cardFaceH, 102 + i * 9, 74 );
					}
				}
				
			}

			if ( state.ready ) {		
				for ( int j = 0 ; j < state.fighters[1].nextPhase ; ++ j ) {
					GraphicsUtil.drawImage2( bufferGraphics, cardFaceH, 239 - cardFaceH.getWidth() - j * 9, 95 );
				}
				
				for ( int j = 0 ; j < state.fighters[2].nextPhase ; ++ j ) {
					GraphicsUtil.drawImage2( bufferGraphics, cardFaceH, 1 + j * 9, 95 );
				}
			}

			/* 绘制轧台 */
			GraphicsUtil.drawImage2( bufferGraphics, mapDesk, 240 - mapDesk.getWidth() >> 1, 138 );
			
			// 绘制对手的轧台
			if ( counter1 > 20 ) { counter1 = 20; }
			if ( counter2 > 20 ) { counter2 = 20; }
			
			if ( counter1 > 0 ) {
				if ( counter1 > 20 ) { counter1 = 20; }
				// ac0 is 2n + 5, the same as the drawn height cy, so y = 165 - ac0 / 2 centres the
				// pile on y 165.
				int ac0 = ( counter1 << 1 ) + 5, cx, cy;

				cy = counter1 - 1;

				cx = 24 + ( cy << 1 );
				cy = 7 + ( cy << 1 );
				
				if ( counter1 < 11 ) {
					GraphicsUtil.drawImageDirectClipped( bufferGraphics, cardFaceB, 168 - counter1, 165 - ( ac0 >> 1 ), 10 - counter1 << 1, 10 - counter1 << 1, cx, cy, 8192 );
				} else if ( counter1 < 21 ) {
					GraphicsUtil.drawImageDirect( bufferGraphics, cardFaceB, 168 - ( counter1 - 10 << 1 ) - 20 + counter1, 165 - ( ac0 >> 1 ), 8192 );
					GraphicsUtil.drawImageDirect( bufferGraphics, cardFaceB, 168 - ( 20 - counter1 ), 165 - ( ( ( 20 - counter1 ) << 1 ) + 5 >> 1 ), 8192 );
				}
			}

			
			if ( counter2 > 0 ) {
				if ( counter2 > 20 ) { counter2 = 20; }
				int ac0 = ( counter2 << 1 ) + 5, cx, cy;

				cy = counter2 - 1;

				cx = 24 + ( cy << 1 );
				cy = 7 + ( cy << 1 );
				
				if ( counter2 < 11 ) {
					// For up to 10 cards a growing part of cardFaceB is cut out: 22 + 2n by 5 + 2n
					// pixels, starting at row (10 - n) * 2. One card shows 24x7 from row 18, and
					// ten cards show 42x25 from row 0.
					GraphicsUtil.drawImageClipped( bufferGraphics, cardFaceB, 30 + 20 - counter2, 165 - ( ac0 >> 1 ), 0, 10 - counter2 << 1, cx, cy );
				} else if ( counter2 < 21 ) {
					GraphicsUtil.drawImage2( bufferGraphics, cardFaceB, 30 + ( counter2 - 10 << 1 ) + ( 20 - counter2 ), 165 - ( ac0 >> 1 ) );
					GraphicsUtil.drawImage2( bufferGraphics, cardFaceB, 30 + ( 20 - counter2 ), 165 - ( ( ( 20 - counter2 ) << 1 ) + 5 >> 1 ) );
				}
			}


			if (state.stage == 3) {
				GameBoard gb = cardDeal;
				Graphics g2 = bufferGraphics;

				// gb.grid rows hold an active flag, x, y and type. All 19 rows are drawn and moved
				// each frame, but new particles are only placed in rows 0 to 12 below.
				for (int k = 0; k <= 18; k++) {
					if (gb.grid[k][3] == 0) {
						if (gb.grid[k][0] == 1) {
							// setClip plus an offset draw cuts one sprite out of gb.image: type 0
							// is the 19x19 cell at (0,0), type 1 the 10x10 cell at (19,0), type 2
							// the 7x7 cell at (20,10). Anchor 20 is Graphics.TOP | Graphics.LEFT.
							g2.setClip(gb.grid[k][1], gb.grid[k][2], 19, 19);
							g2.drawImage(gb.image, gb.grid[k][1], gb.grid[k][2], 20);
						}
					} else if (gb.grid[k][3] == 1) {
						if (gb.grid[k][0] == 1) {
							g2.setClip(gb.grid[k][1], gb.grid[k][2], 10, 10);
							g2.drawImage(gb.image, gb.grid[k][1] - 19, gb.grid[k][2], 20);
						}
					} else if (gb.grid[k][3] == 2) {
						if (gb.grid[k][0] == 1) {
							g2.setClip(gb.grid[k][1], gb.grid[k][2], 7, 7);
							g2.drawImage(gb.image, gb.grid[k][1] - 20, gb.grid[k][2] - 10, 20);
						}
					}
				}

				// Particles move after they are drawn, so the new positions appear next frame and
				// their speed depends on how often this method runs. One roll is shared by every
				// particle in the frame.
				gb.roll = GraphicsUtil.nextRandom(100);

				// Each type rises by roll % 5 plus 3 (type 1), plus 1 (type 2) or plus 5 (type 0),
				// with a random sideways jitter. A particle that passes y 0 is freed.
				for (int k = 0; k <= 18; k++) {
					if (gb.grid[k][3] == 1) {
						gb.grid[k][2] -= gb.roll % 5 + 3;
						if (GraphicsUtil.nextRandom(2) == 0)
							gb.grid[k][1] += GraphicsUtil.nextRandom(5);
						else
							gb.grid[k][1] -= GraphicsUtil.nextRandom(5);
						if (gb.grid[k][2] < 0)
							gb.grid[k][0] = 0;
					}
					else if (gb.grid[k][3] == 2) {
						gb.grid[k][2] -= gb.roll % 5 + 1;
						if (GraphicsUtil.nextRandom(2) == 0)
							gb.grid[k][1] += GraphicsUtil.nextRandom(3);
						else
							gb.grid[k][1] -= GraphicsUtil.nextRandom(3);
						if (gb.grid[k][2] < 0)
							gb.grid[k][0] = 0;
					} else {
						gb.grid[k][2] -= gb.roll % 5 + 5;
						if (GraphicsUtil.nextRandom(2) == 0)
							gb.grid[k][1] += GraphicsUtil.nextRandom(8);
						else
							gb.grid[k][1] -= GraphicsUtil.nextRandom(8);
						if (gb.grid[k][2] < 0)
							gb.grid[k][0] = 0;
					}
				}

				// 随机生成新的粒子
				if (GraphicsUtil.nextRandom(10) < 1) {
					gb.roll = Math.abs(GraphicsUtil.nextRandom(100));

					// With roll % 10, values 0 to 2 give type 2, 3 to 4 give type 1 and 5 to 9
					// give type 0.
					if (gb.roll % 10 < 3)
						gb.particleType = 2;
					else if (gb.roll % 10 < 5)
						gb.particleType = 1;
					else if (gb.roll % 10 < 10)
						gb.particleType = 0;

					int spawnX = GraphicsUtil.nextRandom(240);
					int spawnType = gb.particleType;

					// Only the first free row is filled. When rows 0 to 12 are all busy, the spawn
					// is dropped.
					for (int k = 0; k <= 12; k++)
						if (gb.grid[k][0] == 0) {
							gb.grid[k][0] = 1;
							gb.grid[k][1] = spawnX;
							// Spawning at y 370, below the 320-pixel screen, lets the particle
							// rise into view.
							gb.grid[k][2] = 370;
							gb.grid[k][3] = spawnType;
							break;
						}
				}
				// The clip set for the last particle stays on the Graphics, so it must go back to
				// the full screen before anything else is drawn.
				g2.setClip(0,0,240,320);
			}

			// 显示我方自己的牌
			state.fighters[0].draw( bufferGraphics );

			// 显示自己的轧台
			switch ( state.state ) {
			 case 1: {
				int length, s1 = 0, s2 = 0;

				if ( state.difficulty == 1 ) {
					// The pile has cursorX / 10 + 1 copies (cursorX / 20 + 1 outside difficulty
					// 1), each 2 px higher than the last. cursorX 55 in difficulty 1 gives 6
					// copies. One extra copy is offset by directionIndex.
					length = cursorX / 10;
				} else {
					length = cursorX / 20;
				}

				switch ( directionIndex ) {
				 case 0: { s2 = 30; } break;
				 case 1: { s1 = 45; } break;
				 case 2: { s1 = -45; } break;
				 case 3: { s2 = -25; } break;
				}

				GraphicsUtil.drawImage2( bufferGraphics, cardDeal2, 104 + s1, 166 + s2 );
				for ( int j = 0 ; j < length+1 ; j ++ ) {
					GraphicsUtil.drawImage2( bufferGraphics, cardDeal2, 104, 166 - ( j << 1 ) );
				}
			} break;

			 case 3: {
				if ( !state.targeting ) { 
					if ( !state.locked && state.currentFighter == 0 ) {
						int length = ( state.turnsLeft * 38 ) + -( state.turnsLeft - 1 );
						int nextItemNo = 0;

						for ( int i = 0 ; i < 4 ; ++ i ) {
							// Slot 0 is always shown and slots 1 up to rankBonus are skipped. With
							// rankBonus 2, only slots 0 and 3 are drawn.
							if ( i != 0 && i <= state.rankBonus ) { continue; }
							
							// nextItemNo counts only drawn slots, so skipped ones leave no gap.
							// length = 37 * turnsLeft + 1 is the width of a row of slots 37 px
							// apart centred on x 158. For example, turnsLeft 2 gives 75, and the
							// first slot starts at x 121.
							int xft = 158 - ( length >> 1 ) + nextItemNo * 37;

							GraphicsUtil.drawImage2( bufferGraphics, slotFrame, xft, 214 );

							if ( i > 0 ) {

								GraphicsUtil.drawImageClipped( bufferGraphics, slotLabels, xft + 6, 220, (i-1) * 13, 0, 13, 13 );
								GraphicsUtil.drawImageClipped( bufferGraphics, slotLabels, xft + 20, 220, 65, 0, 13, 13 );
							} else {
								GraphicsUtil.drawImageClipped( bufferGraphics, slotLabels, xft + 6, 220, 39, 0, 26, 13 );
							}
							
							if ( state.selectedIndex == i ) {
								GraphicsUtil.drawImage2( bufferGraphics, arrowIcon, xft + 10, 198 );
							}
							
							
							++ nextItemNo;
						}
						// This break leaves the whole switch, so drawPlayerSlot below only runs
						// when the slot row is not shown.
						break;
					}

					if ( state.changed ) { drawPlayerSlot( state.currentFighter, 1 ); }
				}
			 } break;
			
			 case 5: {
				// nextFighter -1 means there is no slot to draw.
				if ( state.nextFighter != -1 ) { drawPlayerSlot( state.nextFighter, 0 ); }
			 } break;
			}


			int ax, ay, length;
			// 显示牌
			if ( counter0 > 20 ) {
				// Above 20 cards the hand wraps. Cards 0 to 19 fill the bottom row from x 2, and
				// the rest form a right-aligned row 18 px higher. Cards are 11 px apart
				// ((i<<3)+(i<<1)+i), and a row of n cards is 15 + 11n wide.
				length = 15 + ( ( counter0 - 20 ) << 3 ) + ( ( counter0 - 20 ) << 1 ) + ( counter0 - 20 );

				for ( int i = 20 ; i < counter0 ; ++i ) {
					ax = 0;

					// A selected card is drawn 5 px higher (260 instead of 265), and the cursor
					// arrow is lifted by the same -5 below.
					if ( state.selectedCards != null && state.selectedCards[i] ) { ax = 260; } else { ax = 265; }
					

					drawCell( state.fighters[0].buffer[i], 237 - length + ( (i-20) << 3 ) + ((i-20) << 1) + (i - 20), ax - 18 );
				}

				for ( int i = 0 ; i < 20 ; ++ i ) {
					ax = 0;
					
					if ( state.selectedCards != null && state.selectedCards[i] ) { ax = 260; } else { ax = 265; }
					
					drawCell( state.fighters[0].buffer[i], 2 + (i<<3) + (i<<1) + i, ax );
				}

				ax = 0;
				if ( state.selectedCards != null && state.selectedCards[state.selectedIndex] ) { ax = -5; }
				
				if ( !state.countingDown && state.currentFighter == 0 && state.state == 5 && !state.hudDirty ) {
					// Indexes above 19 sit in the upper row, so the arrow follows that row's x and
					// is lifted 18 px more.
					if ( state.selectedIndex > 19 ) {
						GraphicsUtil.drawImage2( bufferGraphics, arrowIcon, 237 - length + ( (state.selectedIndex-20) << 3 ) + ((state.selectedIndex-20) << 1) + (state.selectedIndex-20) - 2, ax + 265 - 33 );
					} else {
						GraphicsUtil.drawImage2( bufferGraphics, arrowIcon, 2 + (state.selectedIndex<<3) + (state.selectedIndex<<1) + state.selectedIndex - 2, ax + 265 - 15 );
					}
				}
			} else {

				// Shift binds looser than minus, so (240 - length >> 1) is the centring offset.
				// Five cards give length 70 and start at x 85.
				length = 15 + ( counter0<<3 ) + ( counter0<<1 ) + counter0;

				for ( int j = 0 ; j < counter0 ; j ++ ) {
					ay = 265;

					if ( state.selectedCards != null && state.selectedCards[j] ) { ay = 260; }
					
					
					drawCell( state.fighters[0].buffer[j], ( 240 - length >> 1 ) + (j<<3) + (j<<1) + j, ay );

				}

				ay = 0;

				if ( state.selectedCards != null && state.selectedCards[state.selectedIndex] ) { ay = -5; }
				
				if ( !state.countingDown && state.currentFighter == 0 && state.state == 5 && !state.hudDirty ) {	
					GraphicsUtil.drawImage2( bufferGraphics, arrowIcon, ( 240 - length >> 1 ) + (state.selectedIndex<<3) + (state.selectedIndex<<1) + state.selectedIndex - 2, ay + 265 - 15 );
				}
			}

			// 显示轧台箭头
			switch ( state.leader ) {
			 // Seats map to screen positions: 0 bottom, 1 right, 2 left, 3 top. The combo, the
			 // finished marks and the speech box follow the same mapping.
			 case 0:
				GraphicsUtil.drawImage2( bufferGraphics, arrowBadge, 110, 303 );

				break;
			 case 1: GraphicsUtil.drawImage2( bufferGraphics, arrowBadge, 221, 53 ); break;
			 case 2: GraphicsUtil.drawImage2( bufferGraphics, arrowBadge, 0, 53 ); break;
			 case 3: GraphicsUtil.drawImage2( bufferGraphics, arrowBadge, 106, 32 ); break;
			}
			

			// 显示アガリ的提示
			if ( state.ready ) {
				if ( state.fighters[0].finished || ( state.bound && state.boundFighter != 0 ) ) { GraphicsUtil.drawImage2( bufferGraphics, cardFaceI, 112, 220 ); }
				if ( state.fighters[1].finished || ( state.bound && state.boundFighter != 1 ) ) { GraphicsUtil.drawImage2( bufferGraphics, cardFaceI, 195, 150 ); }
				if ( state.fighters[2].finished || ( state.bound && state.boundFighter != 2 ) ) { GraphicsUtil.drawImage2( bufferGraphics, cardFaceI, 30, 150 ); }

				if ( state.difficulty == 2 ) {
					if ( state.fighters[3].finished || ( state.bound && state.boundFighter != 3 ) ) { GraphicsUtil.drawImage2( bufferGraphics, cardFaceI, 112, 130 ); }
				}
			}


			// A combo of n cards is 15 + 11n wide. Seats 0 and 3 centre it, and seat 1
			// right-aligns it 30 px from the edge.
			if ( state.comboOwner != -1 && state.lastCombo != null ) {
				int x0 = 0, y0 = 0;
				length = 15 + ( state.lastCombo.length<<3 ) + ( state.lastCombo.length<<1 ) + state.lastCombo.length;

				switch ( state.comboOwner ) {
				case 0: x0 = (240 - length>>1); y0 = 195; break; 
				case 1: x0 = 240 - 30 - length; y0 = 150; break; 
				case 2: x0 = 30; y0 = 150; break;
				case 3: x0 = (240 - length>>1); y0 = 120; break;
				}

				for ( int i = 0 ; i < state.lastCombo.length ; ++ i ) {
					drawCell( state.lastCombo[i], x0 + (i<<3) + (i<<1) + i, y0 );
				}
				if ( state.damageShown ) {
					int x1 = 0, imageIndex = 0;
					switch ( state.comboOwner ) {
					case 0: x1 = 120; imageIndex = 1; break; 
					case 1: x1 = 210; imageIndex = 2; break; 
					case 2: x1 = 30; imageIndex = 0; break;
					case 3: x1 = 120; imageIndex = 1; break;
					}
					// y0 - damageTimer / 2 makes the number drift upward as damageTimer grows.
					GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.lastDamage, x1, y0 - (state.damageTimer>>1), 7, 9, 0, true, imageIndex );
				}
			}

			if ( state.music && state.textShown ) {
				String[] text = state.textLines;
				// The box grows upward from a fixed bottom edge at posY + 35. boxH = lines *
				// fontHeight + 20, and its top is at posY - (boxH - 35).
				int fighter = state.textFighter, posX = 0, posY = 0, boxH = text.length * GraphicsUtil.fontHeight + 20, cIndex = 0, trans = 0;

				switch ( fighter ) {
				 case 0: { posX = 95; posY = 195; cIndex = 82; } break;
				 case 1: { posX = 95; posY = 88; cIndex = 95+82; trans = 8192; } break;
				 case 2: { posX = 53; posY = 88; cIndex = 40; } break;
				 case 3: { posX = 150; posY = 67; cIndex = 137; } break;
				}
				drawBorderedBox( posX, posY - ( boxH - 35), 92, boxH );
				for ( int j = 0 ; j < text.length ; j ++ ) {
					GraphicsUtil.drawText( bufferGraphics, text[j], posX + 10, posY + 10 - (boxH - 35) + GraphicsUtil.fontHeight * j, 0, 0 );
				}

				GraphicsUtil.drawImageDirect( bufferGraphics, badgeImage, cIndex, posY - ( boxH - 35 ) + boxH - 6, trans );
			}

			if ( state.mode == 9 ) { drawDialog( 100 ); } else { drawDialog( 150 ); }

			int cAnimNo;

			if ( state.bonusActive ) {
				
				switch ( state.bonusType ) {
					case 1: {
						// bonusFrame is 1-based, so frame 1 reads index 0 of the effect tables.
						cAnimNo = bonusFrame-1;

						GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet, 90 + effectDx[cAnimNo], 155 + effectDy[cAnimNo], effectSrcX[cAnimNo], effectSrcY[cAnimNo], effectW[cAnimNo], effectH[cAnimNo] );
					} break;

					case 2:
					{
						int cY;
						// Type 2 runs in three phases. Frames 1 to 5 drop the sprite from y -20 to
						// 100 in steps of 30, and frames 6 to 10 hold it at 130. From frame 11 it
						// sits at 175, and effect frame bonusFrame - 11 is shown three times: the
						// outer two 40 px to each side and 35 px higher.
						if ( bonusFrame <= 5 ) {
							cY = -20 + 30 * ( bonusFrame-1 );
						} else if ( bonusFrame <= 10 ) {
							cY = 130;
						} else {
							cY = 175;
						}
						
						if ( bonusFrame <= 10 ) {
							// The flash alternates between its two frames.
							cAnimNo = (bonusFrame-1)%2;

							GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet2, 90, cY, 0, 0, 62, 70 );
							GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet2, 90 + flashDx[cAnimNo], cY + flashDy[cAnimNo], flashSrcX[cAnimNo], flashSrcY[cAnimNo], flashW[cAnimNo], flashH[cAnimNo] );
						} else {
							cAnimNo = bonusFrame-10-1;

							GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet, 90 + effectDx[cAnimNo] + 40, cY + effectDy[cAnimNo] - 35, effectSrcX[cAnimNo], effectSrcY[cAnimNo], effectW[cAnimNo], effectH[cAnimNo] );
							GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet, 90 + effectDx[cAnimNo] - 40, cY + effectDy[cAnimNo] - 35, effectSrcX[cAnimNo], effectSrcY[cAnimNo], effectW[cAnimNo], effectH[cAnimNo] );
							GraphicsUtil.drawImageClipped( bufferGraphics, effectSheet, 90 + effectDx[cAnimNo], cY + effectDy[cAnimNo], effectSrcX[cAnimNo], effectSrcY[cAnimNo], effectW[cAnimNo], effectH[cAnimNo] );
						}
						
					} break;
				}
				

			}

			if ( state.targeting ) {
				int cPosX2 = 0;
				
				// layeredState drives the banner. Steps 1 to 7 slide it left from 213 by 24 px a
				// step (69 at step 7), steps 8 to 14 hold it at 45, and from step 15 it slides out
				// left 50 px a step. The back layer at ax + cPosX2 is drawn first, and cPosX2
				// stays 0 for steps 10 to 14.
				if ( layeredState <= 7 ) {
					ax = 213 - ( layeredState - 1 ) * 24; cPosX2 = 18;
				} else if ( layeredState == 8 ) {
					ax = 45; cPosX2 = 18;
				} else if ( layeredState == 9 ) {
					ax = 45; cPosX2 = 9;
				} else if ( layeredState <= 14 ) {
					ax = 45;
				} else {
					ax = 40 - ( layeredState - 14 ) * 50; cPosX2 = 30;
				}

				GraphicsUtil.drawImageClipped( bufferGraphics, skillBannerImage, ax + cPosX2, 130, 0, 43, 149, 43 );
				GraphicsUtil.drawImageClipped( bufferGraphics, skillBannerImage, ax, 130, 0, 0, 149, 43 );

				// The portrait shows up to step 10. Steps 11 to 14 show fan frames 0 to 3 instead.
				if ( layeredState < 11 ) {
					GraphicsUtil.drawImage2( bufferGraphics, characterPortraits[state.chosenSkill-1], ax + 32 + animOffsetX[state.chosenSkill-1], 125 + animOffsetY[state.chosenSkill-1] );
				}

				if ( layeredState > 10 && layeredState < 15 ) {
					cAnimNo = layeredState -11;

					// 扇子的效果
					GraphicsUtil.drawImageClipped( bufferGraphics, fanEffectImage, ax + 55 + fanDx[cAnimNo], 132 + fanDy[cAnimNo], fanSrcX[cAnimNo], fanSrcY[cAnimNo], fanW[cAnimNo], fanH[cAnimNo] );
				}
			}

			// 显示信息栏
			ax = 240 - cursorX2;

			// ax = 240 - cursorX2 slides the panel in from the right; with cursorX2 at 0 it starts
			// just off screen.
			if ( state.hudDirty ) {
				GraphicsUtil.drawImage2( bufferGraphics, resultPanelImage, ax, 80 );
				if ( state.state == 7 ) {
					// The lower 32-px title frame is used when partner is set and the leader is
					// that partner or seat 0.
					if ( state.partner != 0 && ( state.partner == state.leader || state.leader == 0 ) ) {
						GraphicsUtil.drawImageClipped( bufferGraphics, resultTitleImage, ax + 75, 68, 0, 32, 91, 32 );
					} else {
						GraphicsUtil.drawImageClipped( bufferGraphics, resultTitleImage, ax + 75, 68, 0, 0, 91, 32 );
					}
				}

				// There is one row per fighter, 23 px apart. The name row in cardImages[2] is
				// picked by type, 13 px per row.
				for ( int i = 0 ; i < state.fighterCount ; ++ i ) {
					GraphicsUtil.drawImageClipped( bufferGraphics, cardImages[2], ax + 16, 125 + 23 * i, 0, (state.fighters[i].type-1) * 13, 49, 13 );
					GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[i].points, ax + 92, 128 + 23 * i, 7, 9, 0, false, 1 );

					// The true flag goes to drawNumber only for a nonzero timer or a negative
					// balance.
					if ( state.fighters[i].timer != 0 ) {
						GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[i].timer, ax + 144, 128 + 23 * i, 7, 9, 0, true, 1 );
					} else {
						GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[i].timer, ax + 144, 128 + 23 * i, 7, 9, 0, false, 1 );
					}

					if ( state.fighters[i].balance < 0 ) {
						GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[i].balance, ax + 195, 128 + 23 * i, 7, 9, 0, true, 1 );
					} else {
						GraphicsUtil.drawNumber( bufferGraphics, cardFaceG, state.fighters[i].balance, ax + 195, 128 + 23 * i, 7, 9, 0, false, 1 );
					}
				}
			}

			if ( state.purchased ) {
				if ( state.difficulty == 1 ) {
					// The 20 px difference between the two branches matches the top bar shift in
					// difficulty 1.
					GraphicsUtil.drawOutlinedText( bufferGraphics, String.valueOf( state.menuLabels[state.currentPack] ) + "x" + state.pendingTurns, 93, 30, 0xffffff, 0, 17 );
				} else {
					GraphicsUtil.drawOutlinedText( bufferGraphics, String.valueOf( state.menuLabels[state.currentPack] ) + "x" + state.pendingTurns, 73, 30, 0xffffff, 0, 17 );
				}
			}

			if ( state.state == 0 && state.paidOk ) {
				drawMessageBox();
			}
		}


		/* 功能键 */
		drawSoftKeys();
	}
	
}
