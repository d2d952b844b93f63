import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas that draws into an offscreen buffer. updateScene advances one tick
 * of whichever scene GameMain.lastAction names.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private Display display;
	/**
	 * The back buffer is fixed at 240x320, and the 240 limits in updateScene match its width.
	 */
	private Image buffer = Image.createImage(240, 320);
	// Offscreen Graphics context of the back buffer.
	private Graphics bufferGraphics = buffer.getGraphics();
	private GameMain state;
	public ResourceReader controller;
	private GameBoard cardDeck;
    private PlayerCharacter[] actors;
    private Image backgroundImage;
    private Image frameImage;
    private Image arrowIcon; // else_arrow from res_else.bmi
    private Image backdropImage;
    private Image bottomBarImage;
    private Image elseLoading;
    private Image panelImage;
    private Image overlayImage;
    private Image iconSheet;
    private Image labelImage;
    private Image[] cardImages;
    private Image elseDialogBoard;
    private Image arrowImage2;
    public Image[] bannerImages;
    private Image blankImage; // card_body
    private Image npcCardImage; // card_npc
    private Image buttonImage2; // card_value
    private Image boardImage1; // ui_board1
    private Image boardImage2; // ui_board2
    private Image arrowBadge; // ui_lord
    private Image numberImage; // ui_number
    private Image skillBanImage; // ui_skill_ban
    private Image skillPointImage; // ui_skill_point
    private Image avatarImage; // ui_word1
    private Image cardDeal; // card_deal
    private Image bottomHandImage; // skill_ui_text from res_skill.bmi
    private Image markerImage;
    private Image dialogImage; // skill_use_board
    private Image effectSheet; // skill_use_smoke
    private Image[] characterPortraits;
    private Image headImage;
    private Image nameImage;
    private Image emptyCell; // speak_top
    private Image frameEdgeImage; // speak_bottom
    private Image badgeImage; // speak_arrow
    private int animOffsetX;
    private int animOffsetY;
    private int[] baseY;
    private int[] offsetY;
    private boolean leftActive;
    private boolean flipped;
    private byte[] actionQueue;
    private byte[] secondQueue;
    private int holdTicks;
    private int[] activeSeats;
    private int[] chainLengths;
	// Scene transition timing, set by setPhase.
	private int horizontalStripeSize;
    private int phaseLength3;
    private int horizontalStep;
    private int phaseLength5;
    private int nextScreen;
    private int currentIndex;
    private int instruction;
    private int pressedKeys;
    private boolean paused;

    private byte cardSelectDelay;
    public int cursorX;
    public int directionIndex;
    public byte cursorIndex;
    public byte phase2;
    public int cursorX2;
    public int cursorY;
    public int focusIndex;
    private int idleTimer;
    public int animTick;
    public byte difficulty;
    private byte blinkTimer;
    public int cursorIndex2;

    private boolean hidden;

	private boolean actionPending;
	private boolean cancelPending;
	/**
	 * This arms a transition. Phases 1 and 3 set only the vertical pair
	 * (phaseLength3/phaseLength5), 2 and 4 only the horizontal pair, 5 sets both, and 6 sets
	 * neither. For any other value only the flags and elapsed are reset, and nextScreen and
	 * currentIndex keep their previous values.
	 */
	public final void setPhase(int i, boolean bool) {
		this.phase = (byte) i;
		this.actionPending = true;
		this.cancelPending = bool;
		this.elapsed = 0;
		switch (i) {
			default :
				return;
			case 1 :
				this.nextScreen = 8;
				this.currentIndex = 0;
				this.phaseLength3 = 16;
				this.phaseLength5 = 2;
				return;
			case 2 :
				this.nextScreen = 8;
				this.currentIndex = 0;
				this.horizontalStripeSize = 16;
				this.horizontalStep = 2;
				return;
			case 3 :
				this.nextScreen = 13;
				this.currentIndex = 0;
				this.phaseLength3 = 32;
				this.phaseLength5 = 8;
				return;
			case 4 :
				this.nextScreen = 12;
				this.currentIndex = 0;
				this.horizontalStripeSize = 30;
				this.horizontalStep = 6;
				return;
			case 5 :
				this.currentIndex = 0;
				this.nextScreen = 10;
				this.phaseLength3 = 32;
				this.phaseLength5 = 4;
				this.horizontalStripeSize = 24;
				this.horizontalStep = 3;
				return;
			case 6 :
				break;
		}
		this.currentIndex = 0;
		this.nextScreen = 15;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Records the last pressed / released key code. */
    protected final void keyPressed(int k) { this.pressedKeys = k; }
    protected final void keyReleased(int k) { this.instruction = k; }

    private void moveSelection() {
        // In state 5, command 3 selects the previous fighter and command 4
        // the next one, wrapping around at both ends.
        if (state.state == 5) {
            switch (state.lastCard) {
                default:
                    return;
                case 4:
                    // The index wraps within fighters[0].bufferLength. With a length of 1, both
                    // commands leave it at 0.
                    if (state.nextFighter < state.fighters[0].bufferLength - 1) {
                        state.nextFighter++;
                    } else {
                        state.nextFighter = 0;
                    }
                    return;
                case 3:
                    if (state.nextFighter > 0) {
                        state.nextFighter--;
                    } else {
                        state.nextFighter = state.fighters[0].bufferLength - 1;
                    }
                    return;
            }
        }
    }

    private final void updateScene() {
        if (GameMain.actionHandled) {
            // While hidden is set, the whole update, including the transition timer, is skipped.
            if (!hidden) {
                // While a transition is pending, scene logic is frozen and only the timer below
                // advances.
                if (!actionPending) {
                    switch (GameMain.lastAction) {
                        default:
                            break;
                        case 1: {
                            final GameCanvas self = this;
                            self.state.keyHold++;
                            // This is a timeline keyed to exact keyHold values, so each step fires
                            // once as the counter passes it. On ticks 36 to 39, actors 5 and 7
                            // alternate between modes 0 and 3 on every tick.
                            switch (self.state.keyHold) {
                                case 14:
                                    self.actors[0].setMode((byte) 1);
                                    break;
                                case 25:
                                    self.actors[4].setMode((byte) 1);
                                    break;
                                case 36:
                                    self.actors[5].setMode((byte) 0);
                                    self.actors[7].setMode((byte) 0);
                                    break;
                                case 37:
                                    self.actors[5].setMode((byte) 3);
                                    self.actors[7].setMode((byte) 3);
                                    break;
                                case 38:
                                    self.actors[5].setMode((byte) 0);
                                    self.actors[7].setMode((byte) 0);
                                    break;
                                case 39:
                                    self.actors[5].setMode((byte) 3);
                                    self.actors[7].setMode((byte) 3);
                                    break;
                                case 54:
                                    self.actors[6].setMode((byte) 1);
                                    break;
                                case 60:
                                    self.actors[0].setMode((byte) 3);
                                    self.actors[4].setMode((byte) 3);
                                    break;
                                case 68:
                                    self.actors[6].setMode((byte) 3);
                                    break;
                            }
                            break;
                        }
                        case 5: {
                            final GameCanvas self = this;
                            self.state.keyHold++;
                            int ticks = self.state.keyHold;
                            // The X offset moves one pixel every tick and the Y offset one pixel
                            // on ticks with even keyHold. After passing 240, the width of the back
                            // buffer, they restart off-screen at -100 and -50.
                            self.animOffsetX++;
                            if (ticks % 2 == 0) {
                                self.animOffsetY++;
                            }
                            if (self.animOffsetX > 240)
                                self.animOffsetX = -100;
                            if (self.animOffsetY > 240)
                                self.animOffsetY = -50;

                            switch (self.state.menuCommand) {
                                default:
                                    break;
                                case 0:
                                    // The first menu command is switched on the eleventh tick of
                                    // this scene.
                                    if (self.state.keyHold > 10) {
                                        self.state.setMenuCommand((byte) 1);
                                    }
                                    break;
                                case 1:
                                    // handleKey fires once every countdown + 1 ticks, because
                                    // difficulty counts up from 0 to countdown first. With
                                    // countdown 5 it fires on every sixth tick.
                                    if (self.difficulty < self.state.countdown) {
                                        self.difficulty++;
                                    } else {
                                        self.state.handleKey();
                                        self.difficulty = 0;
                                    }
                                    break;
                                case 4:
                                    if ((self.state.skillPending == true && self.state.skillId == 4)
                                            || self.state.skillId == 5) {
                                        // This runs only for skill 5, or for skill 4 while a skill
                                        // is pending. blinkTimer counts 0 to 10, and on the
                                        // twelfth tick the skill is cleared.
                                        if (self.blinkTimer <= 10) {
                                            self.blinkTimer++;
                                        } else {
                                            self.blinkTimer = 0;
                                            self.state.clearSkill();
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            final GameCanvas self = this;
                            // Battle logic runs only while neither paidOk nor busy is set.
                            // Otherwise only keyHold advances.
                            if (!self.state.paidOk && !self.state.busy) {
                                for (int i = 0; i < self.state.fighterCount; i++) {
                                    self.state.fighters[i].updateMode();
                                }
                                self.state.runAiTurn();
                                switch (self.state.state) {
                                    default:
                                        break;
                                    case 3:
                                    case 5:
                                    case 7:
                                        if (!self.state.skillPending && !self.state.targeting) {
                                            self.state.runAiSkill();
                                            self.state.tickTimer();
                                            self.state.tickCountdown();
                                        }
                                        break;
                                    case 0:
                                        if (!self.state.locked && !self.actionPending && !self.state.skillPending) {
                                            self.state.changeState((byte) 1);
                                        }
                                        break;
                                    case 1:
                                        // Each tick spends one unit of cursorX. It advances the
                                        // mapped fighter's state by one, but no further than its
                                        // bufferLength. When cursorX is used up, the game moves to
                                        // state 2.
                                        if (self.cursorX > 0) {
                                            self.cursorX--;
                                            self.directionIndex = self.state.mapFighterIndex(self.directionIndex);
                                            if (self.state.fighters[self.directionIndex].state < self.state.fighters[self.directionIndex].bufferLength) {
                                                self.state.fighters[self.directionIndex].state++;
                                            }
                                        } else {
                                            self.state.changeState((byte) 2);
                                        }
                                        break;
                                    case 2:
                                    case 4:
                                    case 6:
                                        if (!self.state.skillPending && !self.state.targeting) {
                                            self.state.advanceFighter();
                                            // actionCount steps through fighterCount - 1 advances.
                                            // Then state 2, 4 or 6 moves on to 3, 5 or 7 and the
                                            // count restarts at 0.
                                            if (self.state.actionCount < self.state.fighterCount - 1) {
                                                self.state.actionCount++;
                                            } else {
                                                if (self.state.state == 2) {
                                                    self.state.changeState((byte) 3);
                                                } else if (self.state.state == 4) {
                                                    self.state.changeState((byte) 5);
                                                } else if (self.state.state == 6) {
                                                    self.state.changeState((byte) 7);
                                                }
                                                self.state.actionCount = 0;
                                            }
                                        }
                                        break;
                                }
                                if (self.state.lastCard != 0) {
                                    // While a card direction is held, the first five ticks only
                                    // count the delay. After that, each tick moves the selection
                                    // while the counter stays above 4.
                                    if (self.cardSelectDelay > 4) {
                                        self.moveSelection();
                                    } else {
                                        self.cardSelectDelay++;
                                    }
                                }
                                if (self.state.state == 5 && self.state.targetIndex == -1) {
                                    if (self.state.currentFighter == 0) {
                                        // Text appears only while fighter 0 is current, on the
                                        // 102nd counted tick, and is drawn for a fighter picked as
                                        // 1 plus a random value.
                                        if (self.animTick <= 100) {
                                            self.animTick++;
                                        } else {
                                            self.state.showText((byte) (1 + GraphicsUtil.nextRandom(self.state.fighterCount - 1)), 3);
                                            self.animTick = 0;
                                        }
                                    }
                                    // Every 52nd tick a roll is made, and text is shown only when
                                    // the roll is below 5.
                                    if (self.idleTimer <= 50) {
                                        self.idleTimer++;
                                    } else {
                                        int roll = GraphicsUtil.nextRandom(10);
                                        if (roll < 5) {
                                            self.state.showText((byte) GraphicsUtil.nextRandom(self.state.fighterCount), 4);
                                        }
                                        self.idleTimer = 0;
                                    }
                                }
                                if (self.state.textShown) {
                                    // Shown text is hidden on the 22nd tick after it appears.
                                    if (self.focusIndex <= 20) {
                                        self.focusIndex++;
                                    } else {
                                        self.state.hideText();
                                        self.focusIndex = 0;
                                    }
                                }
                                if (self.state.bonusActive) {
                                    // cursorIndex counts up to bonusTimer. Bonus type 1 plays its
                                    // sound on the first tick and type 2 on the eleventh. Once the
                                    // timer is reached, the bonus is reset.
                                    if (self.cursorIndex < self.state.bonusTimer) {
                                        self.cursorIndex++;
                                        switch (self.state.bonusType) {
                                            default:
                                                break;
                                            case 1:
                                                if (self.cursorIndex == 1) {
                                                    self.state.playSfx();
                                                }
                                                break;
                                            case 2:
                                                if (self.cursorIndex == 11) {
                                                    self.state.playSfx();
                                                }
                                                break;
                                        }
                                    } else {
                                        self.state.resetBonus();
                                    }
                                }
                                if (self.state.damageShown) {
                                    // The damage display stays up until damageTimer reaches 10.
                                    if (self.state.damageTimer < 10) {
                                        self.state.damageTimer++;
                                    } else {
                                        self.state.damageShown = false;
                                    }
                                }
                                if (self.state.targeting) {
                                    // phase2 counts up to targetMode before the skill use is
                                    // finished.
                                    if (self.phase2 < self.state.targetMode) {
                                        self.phase2++;
                                    } else {
                                        self.state.finishSkillUse();
                                    }
                                }
                                if (self.state.hudDirty) {
                                    // After a ten-tick delay cursorX2 slides right by 24 per tick,
                                    // so going from 0 to 240 takes ten steps. A value that would
                                    // step past 240 is set back to exactly 240.
                                    if (self.cursorY < 10) {
                                        self.cursorY++;
                                    } else if (self.cursorX2 < 240) {
                                        self.cursorX2 += 24;
                                    } else {
                                        self.cursorX2 = 240;
                                    }
                                }
                            } else {
                                self.state.keyHold++;
                            }
                            break;
                        }
                        case 2: {
                            final GameCanvas self = this;
                            self.state.keyHold++;
                            self.actors[5].updateMode();
                            self.actors[0].updateMode();
                            break;
                        }
                        case 6: {
                            final GameCanvas self = this;
                            self.state.keyHold++;
                            if (self.state.inputCode == 0) {
                                if (self.leftActive || self.flipped) {
                                    // holdTicks runs 1, 2, 3 and the queue is filled on the tick
                                    // it reaches 3. The following tick clears both direction flags
                                    // and the counter, so one step lasts four ticks.
                                    if (self.holdTicks < 3) {
                                        self.holdTicks++;
                                        if (self.holdTicks == 3) {
                                            // Five slots around the pick, wrapped into 0..8
                                            self.actionQueue[0] = (byte) (self.state.firstPick + 2);
                                            self.actionQueue[1] = (byte) (self.state.firstPick + 1);
                                            self.actionQueue[2] = self.state.firstPick;
                                            self.actionQueue[3] = (byte) (self.state.firstPick - 1);
                                            self.actionQueue[4] = (byte) (self.state.firstPick - 2);
                                            for (int i = 0; i < self.actionQueue.length; i++) {
                                                if (self.actionQueue[i] < 0) {
                                                    self.actionQueue[i] += 9;
                                                } else if (self.actionQueue[i] > 8) {
                                                    self.actionQueue[i] -= 9;
                                                }
                                            }
                                        }
                                    } else {
                                        self.leftActive = false;
                                        self.flipped = false;
                                        self.holdTicks = 0;
                                    }
                                }
                            } else if (self.state.inputCode == 1
                                    && (self.leftActive || self.flipped)) {
                                // This matches the first-pick branch, but it fills secondQueue
                                // from secondPick and adds the rule that moves the value 3.
                                if (self.holdTicks < 3) {
                                    self.holdTicks++;
                                    if (self.holdTicks == 3) {
                                        self.secondQueue[0] = (byte) (self.state.secondPick + 2);
                                        self.secondQueue[1] = (byte) (self.state.secondPick + 1);
                                        self.secondQueue[2] = self.state.secondPick;
                                        self.secondQueue[3] = (byte) (self.state.secondPick - 1);
                                        self.secondQueue[4] = (byte) (self.state.secondPick - 2);
                                        for (int i = 0; i < self.secondQueue.length; i++) {
                                            if (self.secondQueue[i] < 0) {
                                                self.secondQueue[i] += 9;
                                            } else if (self.secondQueue[i] > 8) {
                                                self.secondQueue[i] -= 9;
                                            } else if (self.secondQueue[i] == 3) {
                                                if (i < 2) {
                                                    self.secondQueue[i]++;
                                                } else if (i > 2) {
                                                    self.secondQueue[i]--;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    self.leftActive = false;
                                    self.flipped = false;
                                    self.holdTicks = 0;
                                }
                            }
                            break;
                        }
                        case 0: {
                            final GameCanvas self = this;
                            // inputCode advances every 25 ticks, restarting keyHold each time, and
                            // stops changing once it reaches 3.
                            if (self.state.inputCode < 3) {
                                self.state.keyHold++;
                                if (self.state.keyHold == 25) {
                                    self.state.inputCode++;
                                    self.state.keyHold = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            final GameCanvas self = this;
                            self.state.keyHold++;
                            break;
                        }
                        case 14: {
                            final GameCanvas self = this;
                            // A result of 4 leaves done set, so the check repeats every tick
                            // without confirming. Any other result clears done and confirms
                            // exactly once.
                            if (BackgroundTask.done) {
                                int result = BackgroundTask.result;
                                if (result != 4) {
                                    BackgroundTask.done = false;
                                    self.state.onPurchaseConfirmed();
                                }
                            }
                            break;
                        }
                        case 12: {
                            final GameCanvas self = this;
                            // Resource loading is spread over ticks, one batch each at keyHold 4,
                            // 8, 12 and 16. Each value is hit exactly once while keyHold climbs,
                            // so every batch runs once. After keyHold reaches 20 the scene waits
                            // for any transition to finish before changing to scene 3.
                            if (self.state.keyHold < 20) {
                                switch (self.state.keyHold) {
                                    case 4:
                                        self.state.cardRank(self.state.phase);
                                        break;
                                    case 8: {
                                        final GameCanvas dc = self;
                                        // The collection is requested before each file is opened,
                                        // so images dropped earlier can be reclaimed before new
                                        // ones are decoded into the heap.
                                        System.gc();
                                        DataInputStream dataInputStream = dc.controller.open("res_ui.bmi");
                                        dc.badgeImage = dc.loadImage(dataInputStream, "speak_arrow");
                                        dc.frameEdgeImage = dc.loadImage(dataInputStream, "speak_bottom");
                                        dc.emptyCell = dc.loadImage(dataInputStream, "speak_top");
                                        dc.controller.close(dataInputStream);
                                        final GameCanvas dc2 = self;
                                        System.gc();
                                        DataInputStream dataInputStream2 = dc2.controller.open("res_ui.bmi");
                                        dc2.blankImage = dc2.loadImage(dataInputStream2, "card_body");
                                        dc2.cardDeal = dc2.loadImage(dataInputStream2, "card_deal");
                                        dc2.npcCardImage = dc2.loadImage(dataInputStream2, "card_npc");
                                        dc2.buttonImage2 = dc2.loadImage(dataInputStream2, "card_value");
                                        dc2.boardImage1 = dc2.loadImage(dataInputStream2, "ui_board1");
                                        dc2.boardImage2 = dc2.loadImage(dataInputStream2, "ui_board2");
                                        dc2.arrowBadge = dc2.loadImage(dataInputStream2, "ui_lord");
                                        dc2.numberImage = dc2.loadImage(dataInputStream2, "ui_number");
                                        dc2.skillBanImage = dc2.loadImage(dataInputStream2, "ui_skill_ban");
                                        dc2.skillPointImage = dc2.loadImage(dataInputStream2, "ui_skill_point");
                                        dc2.avatarImage = dc2.loadImage(dataInputStream2, "ui_word1");
                                        dc2.controller.close(dataInputStream2);
                                        dc2.bottomHandImage = dc2.loadImage("res_skill.bmi", "skill_ui_text");
                                        final GameCanvas dc3 = self;
                                        dc3.arrowIcon = dc3.loadImage("res_else.bmi", "else_arrow");
                                        self.loadCardImages();
                                        self.loadCardEffect((byte) 1);
                                        self.loadCardEffect((byte) 2);
                                        final GameCanvas dc4 = self;
                                        System.gc();
                                        DataInputStream dataInputStream3 = dc4.controller.open("res_skill.bmi");
                                        dc4.dialogImage = dc4.loadImage(dataInputStream3, "skill_use_board");
                                        dc4.effectSheet = dc4.loadImage(dataInputStream3, "skill_use_smoke");
                                        dc4.controller.close(dataInputStream3);
                                        break;
                                    }
                                    case 12:
                                        // The map index is one more than secondPick.
                                        self.loadMapImages(self.state.secondPick + 1);
                                        break;
                                    case 16:
                                        self.state.loadMusic((byte) 2);
                                        self.state.loadSfx();
                                        break;
                                }
                                self.state.keyHold++;
                            } else if (!self.actionPending) {
                                self.changeScene((byte) 3);
                            }
                            break;
                        }
                    }
                }
                // actionPending == 1 时进入时间锁
                final GameCanvas self = this;
                if (self.actionPending) {
                    // elapsed counts from 0 up to and including nextScreen before the transition
                    // completes. With nextScreen 8 the wait covers nine ticks and the tenth tick
                    // runs the completion code below.
                    if (self.elapsed <= self.nextScreen) {
                        self.elapsed++;
                        return;
                    }
                    // 本次转场到点了，按需恢复状态
                    if (self.cancelPending) {
                        self.actionPending = false;
                        self.elapsed = 0;
                        self.nextScreen = 0;
                        self.currentIndex = 0;
                        self.phaseLength3 = 0;
                        self.horizontalStripeSize = 0;
                        self.phaseLength5 = 0;
                        self.horizontalStep = 0;
                        return;
                    }
                    // 分发到下一张
                    if (GameMain.nextAction != -1) {
                        self.loadMapImages((int) GameMain.nextAction);
                    } else if (self.state.confirmed == true) {
                        self.state.endBattle();
                    } else if (self.state.cancelled == true) {
                        self.state.beginBattle();
                    }
                    // This re-arms the same phase with cancelPending set, so the next completion
                    // takes the reset branch above instead of dispatching again. A transition
                    // started without cancel therefore runs two equal waits: one before the
                    // dispatch and one before the timing fields are cleared.
                    self.setPhase(self.phase, true);
                    return;
                }
                return;
                }
        }
        // When the flag is cleared, this call only sets it again.
        GameMain.actionHandled = true;
    }

    private byte phase;
    private int elapsed;

    protected final void hideNotify() {
        // Outside scene 14, stop the music and mark the canvas as hidden.
        if (GameMain.lastAction != (byte) 14) {
            // The collection request comes before music is stopped and the canvas is marked
            // hidden.
            System.gc();
            this.state.stopMusic();
            this.hidden = true;
        }
    }

}
