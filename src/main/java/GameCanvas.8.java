import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas whose run method is the game loop. Because it extends FullCanvas, soft
 * keys arrive as plain key codes rather than Commands: -6, -7 and -5 are KEY_SOFTKEY1,
 * KEY_SOFTKEY2 and KEY_SOFTKEY3 in the Nokia UI API. Digit keys arrive as their character codes,
 * 48 to 57 for '0' to '9'. Every screen below therefore handles the soft keys itself.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  private Display display;
  /**
   * Off-screen frame with the same 240 by 320 size that run repaints each frame.
   */
  private Image buffer = Image.createImage(240, 320);
  /**
   * Field initializers run in declaration order, so buffer must stay declared above this field, or
   * getGraphics would be called on null.
   */
  private Graphics bufferGraphics = this.buffer.getGraphics();
  private GameMain state;
  public ResourceReader controller;
  private Image logoSmall;
  private Image arrowIcon;
  private Image cursorImage3;
  private Image bannerImage;
  private Image coverArrow;
  private Image coverClew;
  private Image coverCloud;
  private Image imageI;
  private Image arrowImage;
  private Image boxImage;
  private Image imageL;
  private Image cursorImage;
  private Image panelBackground;
  private Image footerBar;
  private Image imageR;
  private Image buttonImage;
  private Image[] cardImages;
  private Image elseDialogBoard;
  private Image arrowImage2;
  private Image backgroundImage;
  private Image mapDesk;
  public Image[] bannerImages;
  private Image cardBack2;
  private Image blankImage;
  private Image buttonImage2;
  private Image boardImage1;
  private Image arrowBadge;
  private Image cardFaceH;
  private Image cardFaceI;
  private Image avatarImage;
  private Image emptyCell;
  private int animOffsetY;
  private int[] heights;
  private int[] baseX;
  private boolean leftActive;
  private boolean flipped;
  private int holdTicks;
  private int[] blockedSlots;
  private int[] chainLengths;
  private int[] dialogLines;
  private int[] rowGroups;
  private int[] fxOffsetX2;
  private int[] fxOffsetY2;
  private int[] effectSrcX;
  private int[] dirIndexA;
  private int[] colorA;
  private int[] colorB;
  private boolean actionPending;
  private boolean cancelPending;
  private int nextScreen;
  private int horizontalStripeSize;
  private int phaseLength3;
  private int horizontalStep;
  private int currentIndex;
  private int dialogOpen;
  /**
   * Key code waiting for the next frame; 0 means none. run clears it after handling, so at most
   * one press is acted on per frame.
   */
  private int lastKeyCode;
  /**
   * Non-zero once a key has been released. run only uses it to end card movement on screen 3.
   */
  private int lastKeyReleased;
  private boolean paused;
  /**
   * Set back to 0 together with state.lastCard when a key is released on screen 3.
   */
  private byte cardSelectDelay;
  public int cursorX;
  public int directionIndex;
  public byte cursorIndex;
  public byte phase2;
  public int cursorX2;
  public int cursorY;
  public int focusIndex;
  public int animTick;
  public byte difficulty;
  public int cursorX3;
  public int cursorIndex2;
  public int scrollPos;
  /**
   * Frame timing in milliseconds, used to pad each pass of the loop to 100 ms.
   */
  private long frameElapsed;
  private long frameStartTime;
  private boolean hidden;

  // Game loop: handles the last key press for the current screen, then updates and repaints at about 10 frames per second.
  @Override
  public final void run() {
    while (_Project.running) {
      this.frameStartTime = System.currentTimeMillis();
      // While actionPending is set, presses and releases are thrown away every frame, but the
      // scene still updates and repaints below.
      if (this.actionPending) {
        this.lastKeyCode = 0;
        this.lastKeyReleased = 0;

      } else {
        if (this.lastKeyCode != 0) {
            // While hidden, only soft key 1, soft key 3 or '5' resumes; any other key is dropped.
            // Music restarts only if sound is enabled and musicId is 1.
            if (this.hidden) {
                switch (this.lastKeyCode) {
                case -6:
                case -5:
                case 53:
                    if (this.state.soundEnabled && this.state.musicId == 1) {
                        this.state.playMusic();
                    }

                    this.hidden = false;
                    break;
                default:
                    break;
                }

                this.lastKeyCode = 0;
            } else {
                // One branch per screen id. Each branch reads lastKeyCode, and the code is cleared
                // after the switch whichever branch ran.
                switch (GameMain.lastAction) {
                    case 0:
                        // Soft keys only answer when inputCode is 3. Soft key 1 enables sound and
                        // starts track 1, soft key 2 disables it. Both then go to screen 1 via
                        // setPhase(6, true).
                        if (this.state.inputCode == 3) {

                            switch (this.lastKeyCode) {
                                case -6:
                                    this.state.soundEnabled = true;
                                    this.state.loadMusic((byte) 1);
                                    this.state.playMusic();
                                    this.changeState((byte) 1);
                                    this.setPhase(6, true);
                                    break;
                                case -7:
                                    this.state.soundEnabled = false;
                                    this.changeState((byte) 1);
                                    this.setPhase(6, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        // Any key leaves screen 1, but only once keyHold is above 68; earlier
                        // presses are dropped.
                        if (this.state.keyHold > 68) {
                            this.changeState((byte) 2);
                        }
                        break;
                    case 2:
                        // Main menu with six entries, 0 to 5, wrapping in both directions.
                        switch (this.lastKeyCode) {
                            case -4:
                            case 54:
                                if (this.state.inputCode < 5) {
                                    ++this.state.inputCode;
                                } else {
                                    this.state.inputCode = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                } else {
                                    this.state.inputCode = 5;
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Saved so screens 9, 10, 11 and 13 can put the cursor back on
                                // this entry when they close with soft key 2.
                                this.state.spare = this.state.inputCode;
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.changeState((byte) 4);
                                        break;
                                    case 3:
                                        this.changeState((byte) 10);
                                        break;
                                    case 5:
                                        _Project.instance.shutdown();
                                        break;
                                    case 1:
                                        // Screen 13 returns through lastChoice rather than
                                        // prevAction, so the main menu records itself as 2 here.
                                        this.state.lastChoice = 2;
                                        this.changeState((byte) 13);
                                        break;
                                    case 2:
                                        this.changeState((byte) 9);
                                        break;
                                    case 4:
                                        this.changeState((byte) 11);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // Game screen. The first active layer takes the key: paused, then an open
                        // dialog, then the skill menu, then busy, then the board itself.
                        if (this.paused) {
                            switch (this.lastKeyCode) {
                                case -6:
                                    this.changeState((byte) 8);
                                    break;
                                case -5:
                                case 53:
                                    if (this.state.skillPending) {
                                        this.state.handleSelect();
                                    }
                                    break;
                                default:
                                    break;
                            }

                        } else if (this.state.dialogOpen) {
                            switch (this.lastKeyCode) {
                                case -6:
                                    this.changeState((byte) 8);
                                    break;
                                case -5:
                                case 53:
                                    // Kinds 0 and 1 scroll with cursorIndex2, kind 2 with
                                    // cursorX3. Both are pixel offsets into the current entry's
                                    // lines.
                                    if (this.state.dialogKinds[this.state.pendingSkill] == 0 || this.state.dialogKinds[this.state.pendingSkill] == 1) {
                                        // Each press moves down one page of lineHeight lines.
                                        // Example: lineHeight 3 and fontHeight 16 give a 48-pixel
                                        // page. A 7-line entry is 112 pixels, so offsets 0, 48 and
                                        // 96 are shown, and the press at 96 moves on because 96 +
                                        // 48 is not below 112.
                                        if (this.cursorIndex2 + this.state.lineHeight * FontSize.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * FontSize.fontHeight) {
                                            this.cursorIndex2 += this.state.lineHeight * FontSize.fontHeight;
                                        } else {
                                            boolean reachedEnd = false;
                                            // Moves to the next entry only if one exists and its
                                            // dialogFlags value is false. A set flag stops the
                                            // chain, and this counts as the end of the dialog.
                                            if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                ++this.state.pendingSkill;
                                                // Only the offset used by the new entry's kind is
                                                // reset; the other offset keeps its old value.
                                                if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                    this.cursorIndex2 = 0;
                                                } else {
                                                    this.cursorX3 = 0;
                                                }
                                            } else {
                                                reachedEnd = true;
                                            }

                                            if (reachedEnd) {
                                                // End of a dialog shown at phase 1 in state 7,
                                                // either at level 1 or after the round is over. This
                                                // returns to scene 5; any other dialog end goes back
                                                // to the game through setConfirmed(true).
                                                if (this.state.phase == 1 && this.state.state == 7 && (this.state.level == 1 || this.state.roundOver)) {
                                                    this.changeScene((byte) 5);
                                                    // A win at level 4 only clears inBattle and leaves
                                                    // pendingSkill as it is. Every other case restarts
                                                    // or advances, then rewinds the dialog index to 0.
                                                    if (this.state.level == 4 && this.state.playerWon) {
                                                        this.state.inBattle = false;
                                                    } else {
                                                        // phase is always 1 here, so this test reduces to a
                                                        // loss at any level other than 1. That replays the
                                                        // round; a win, or any result at level 1, advances
                                                        // the level.
                                                        if (!this.state.playerWon && (this.state.phase != 1 || this.state.level != 1)) {
                                                            this.state.resetRound();
                                                        } else {
                                                            this.state.advanceLevel();
                                                        }

                                                        this.state.pendingSkill = 0;
                                                    }
                                                } else {
                                                    this.state.setConfirmed(true);
                                                }
                                            }
                                        }
                                    } else if (this.state.dialogKinds[this.state.pendingSkill] == 2) {
                                        // Same paging and ending as the kinds 0 and 1 branch
                                        // above, but driven by cursorX3. The two branches must be
                                        // changed together.
                                        if (this.cursorX3 + this.state.lineHeight * FontSize.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * FontSize.fontHeight) {
                                            this.cursorX3 += this.state.lineHeight * FontSize.fontHeight;
                                        } else {
                                            boolean reachedEnd = false;
                                            if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                ++this.state.pendingSkill;
                                                if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                    this.cursorIndex2 = 0;
                                                } else {
                                                    this.cursorX3 = 0;
                                                }
                                            } else {
                                                reachedEnd = true;
                                            }

                                            if (reachedEnd) {
                                                if (this.state.phase == 1 && this.state.state == 7 && (this.state.level == 1 || this.state.roundOver)) {
                                                    this.changeScene((byte) 5);
                                                    if (this.state.level == 4 && this.state.playerWon) {
                                                        this.state.inBattle = false;
                                                    } else {
                                                        if (!this.state.playerWon && (this.state.phase != 1 || this.state.level != 1)) {
                                                            this.state.resetRound();
                                                        } else {
                                                            this.state.advanceLevel();
                                                        }

                                                        this.state.pendingSkill = 0;
                                                    }
                                                } else {
                                                    this.state.setConfirmed(true);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            boolean helpChanged;
                            // Skill menu. Soft key 1 picks the entry at once, while the select
                            // keys first page through its help text and only pick at the end.
                            if (this.state.inSkillMenu) {
                                helpChanged = false;
                                boolean confirm = false;
                                switch (this.lastKeyCode) {
                                    case -7:
                                        // With no skill waiting, soft key 2 closes the menu; with
                                        // one waiting, it only clears that skill.
                                        if (!this.state.skillPending) {
                                            this.state.endSkillPick();
                                        } else {
                                            this.state.clearSkill();
                                        }
                                        break;
                                    case -6:
                                        if (!this.state.skillPending) {
                                            confirm = true;
                                        } else {
                                            this.state.handleSelect();
                                        }
                                        break;
                                    case -5:
                                    case 53:
                                        if (!this.state.skillPending) {
                                            if (this.scrollPos + this.state.helpLineH * FontSize.fontHeight < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight) {
                                                this.scrollPos += this.state.helpLineH * FontSize.fontHeight;
                                            } else {
                                                confirm = true;
                                            }
                                        } else {
                                            this.state.handleSelect();
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (!this.state.skillPending) {
                                            // The cursor wraps over the entries of
                                            // fighters[0].dataA. skillStep, used while a skill is
                                            // pending, stops at 0 and at skillTargets - 1 instead
                                            // of wrapping.
                                            if (this.state.cursorIndex < this.state.fighters[0].dataA.length - 1) {
                                                ++this.state.cursorIndex;
                                            } else {
                                                this.state.cursorIndex = 0;
                                            }

                                            helpChanged = true;
                                        } else if (this.state.skillStep < this.state.skillTargets - 1) {
                                            ++this.state.skillStep;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (!this.state.skillPending) {
                                            if (this.state.cursorIndex > 0) {
                                                --this.state.cursorIndex;
                                            } else {
                                                this.state.cursorIndex = (byte) (this.state.fighters[0].dataA.length - 1);
                                            }

                                            helpChanged = true;
                                        } else if (this.state.skillStep > 0) {
                                            --this.state.skillStep;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Moving the cursor shows the new entry's help page from the top.
                                if (helpChanged) {
                                    this.state.helpScroll = this.state.cursorIndex;
                                    this.scrollPos = 0;
                                }

                                // Nothing happens unless addDamage succeeds. Entry values 2 and 15
                                // lead to skill 7, and 5 to skill 8. Any other value shows its
                                // text when unlockedItems[2] is set, or else opens screen 14 with
                                // selectedMenu 2 and attackType 3.
                                if (confirm && this.state.addDamage((byte) 0, this.state.cursorIndex)) {
                                    if (this.state.fighters[0].dataA[this.state.cursorIndex] == 2 || this.state.fighters[0].dataA[this.state.cursorIndex] == 15) {
                                        this.state.setSkill((byte) 7);
                                    } else if (this.state.fighters[0].dataA[this.state.cursorIndex] == 5) {
                                        this.state.setSkill((byte) 8);
                                    } else if (this.state.unlockedItems[2]) {
                                        this.state.endSkillPick();
                                        this.state.showText((byte) 0, this.state.cursorIndex);
                                    } else {
                                        this.state.clearInfoText();
                                        this.state.selectedMenu = 2;
                                        this.state.attackType = 3;
                                        this.changeState((byte) 14);
                                    }
                                }
                            } else if (this.state.busy) {
                                // menuStep stays within 0 to 3 without wrapping. With turnFlag 0,
                                // select opens screen 14 for pack menuStep + 1, so packs 1 to 4;
                                // any other turnFlag just closes the menu.
                                switch (this.lastKeyCode) {
                                    case -7:
                                        this.state.busy = false;
                                        break;
                                    case -5:
                                    case 53:
                                        if (this.state.turnFlag == 0) {
                                            this.state.selectedMenu = 4;
                                            this.state.currentPack = (byte) (this.state.menuStep + 1);
                                            this.state.attackType = 3;
                                            this.changeState((byte) 14);
                                        } else {
                                            this.state.busy = false;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (this.state.menuStep < 3) {
                                            ++this.state.menuStep;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (this.state.menuStep > 0) {
                                            --this.state.menuStep;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (this.lastKeyCode) {
                                    case -7:
                                        if (!this.state.skillPending) {
                                            // Soft key 2 only acts with no skill pending. In state
                                            // 7 the inner state != 7 test is always false, so the
                                            // first branch needs the round still running and the
                                            // game not at phase 1, level 1.
                                            if (this.state.state == 7) {
                                                if (!this.state.roundOver && (this.state.phase != 1 || this.state.level != 1 || this.state.state != 7)) {
                                                    this.state.changeState((byte) 0);
                                                } else if (this.state.phase == 1) {
                                                    if (this.state.isCurrentHeroUnlocked()) {
                                                        if (!this.state.playerWon) {
                                                            this.state.resetRound();
                                                        }

                                                        this.changeScene((byte) 5);
                                                    } else {
                                                        if (this.state.playerWon) {
                                                            this.state.pendingSkill = this.state.dialogSpanA;
                                                        } else {
                                                            this.state.pendingSkill = this.state.dialogSpanB;
                                                        }

                                                        this.state.setConfirmed(false);
                                                    }
                                                } else if (this.state.playerWon) {
                                                    this.state.changeState((byte) 0);
                                                } else {
                                                    this.changeScene((byte) 6);
                                                }
                                            } else if (this.state.ready && !this.state.inSkillMenu && !this.state.targeting && this.state.state != 0 && this.state.state != 1) {
                                                if (this.state.hudDirty) {
                                                    this.state.hideHud();
                                                }

                                                this.state.beginSkillPick();
                                            }
                                        }
                                        break;
                                    case -6:
                                        this.changeState((byte) 8);
                                        break;
                                    case -5:
                                    case 53:
                                        if (!this.state.skillPending) {
                                            this.state.updateTurn();
                                        } else {
                                            this.state.handleSelect();
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        switch (this.state.state) {
                                            case 3: {
                                                // In state 3, left and right skip indices 1 to
                                                // rankBonus, so only 0 and indices above rankBonus
                                                // can be chosen, and the index never leaves 0 to 3.
                                                // Example: with rankBonus 2, right from 0 lands on 3
                                                // and left from 3 lands on 0.
                                                int next = this.state.selectedIndex + 1;

                                                while (next < 4) {
                                                    if (next == 0 || next > this.state.rankBonus) {
                                                        break;
                                                    }

                                                    ++next;
                                                }

                                                // When no index fits, the selection stays where it
                                                // was.
                                                if (next < 4) {
                                                    this.state.selectedIndex = next;
                                                }
                                                break;
                                            }
                                            case 5:
                                                // lastCard records the direction for moveSelection:
                                                // 4 for right, 3 for left. A key release on this
                                                // screen sets it back to 0.
                                                this.state.lastCard = 4;
                                                this.moveSelection();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        switch (this.state.state) {
                                            case 3: {
                                                int previous = this.state.selectedIndex - 1;

                                                while (previous >= 0) {
                                                    if (previous == 0 || previous > this.state.rankBonus) {
                                                        break;
                                                    }

                                                    --previous;
                                                }

                                                if (previous >= 0) {
                                                    this.state.selectedIndex = previous;
                                                }
                                                break;
                                            }
                                            case 5:
                                                this.state.lastCard = 3;
                                                this.moveSelection();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (!this.state.skillPending) {
                                            // In state 5, -2 or '8' clears the selected card's
                                            // flag and -1 or '2' sets it. While a skill is
                                            // pending, these keys move skillStep instead, stopping
                                            // at both ends.
                                            if (this.state.state == 5) {
                                                this.state.selectedCards[this.state.selectedIndex] = false;
                                            }
                                        } else if (this.state.skillStep < this.state.skillTargets - 1) {
                                            ++this.state.skillStep;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (!this.state.skillPending) {
                                            if (this.state.state == 5) {
                                                this.state.selectedCards[this.state.selectedIndex] = true;
                                            }
                                        } else if (this.state.skillStep > 0) {
                                            --this.state.skillStep;
                                        }
                                        break;
                                    case 48:
                                        // Only works while the soundOn setting, toggled on screen
                                        // 9, is on.
                                        if (this.state.soundOn) {
                                            this.state.markTargetCard();
                                        }
                                        break;
                                    case 49:
                                        if (!this.state.hudDirty) {
                                            // Showing the HUD also resets cursorY to 10; pressing
                                            // again hides it.
                                            this.state.showHud();
                                            this.cursorY = 10;
                                        } else {
                                            this.state.hideHud();
                                        }
                                        break;
                                    case 55:
                                        // Opens the store and puts the selection back on index 0.
                                        this.state.openStore(null);
                                        this.state.selectedIndex = 0;
                                        break;
                                    case 57:
                                        this.state.toggleSide();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 4: {
                        // Setup screen. With inMenu false, rows 0 and 1 choose difficulty and
                        // phase. With inMenu true, entries 0 and 1 start the game or open the info
                        // text.
                        boolean helpChanged = false;
                        boolean confirm = false;
                        switch (this.lastKeyCode) {
                            case -7:
                                // Soft key 2 backs out one level at a time: it closes the info
                                // text, then leaves the menu, then moves up a row. Only from row 0
                                // does it return to screen 2.
                                if (this.state.infoOpen) {
                                    this.state.infoOpen = false;
                                    this.state.clearInfoText();
                                    this.state.loadInfoText((byte) 5);
                                    helpChanged = true;
                                } else if (!this.state.inMenu) {
                                    if (this.state.inputCode > 0) {
                                        --this.state.inputCode;
                                        helpChanged = true;
                                    } else {
                                        this.changeState((byte) 2);
                                    }
                                } else {
                                    this.state.inMenu = false;
                                    helpChanged = true;
                                }
                                break;
                            case -6:
                                // With the info text open, soft key 1 starts the game through
                                // initGameData; the confirm path below uses loadData instead.
                                if (this.state.infoOpen) {
                                    if (this.state.phase == 1) {
                                        this.state.initGameData((byte) 2);
                                        this.changeScene((byte) 5);
                                    } else if (this.state.phase == 2) {
                                        this.state.initGameData((byte) 3);
                                        this.changeScene((byte) 6);
                                    }

                                    this.state.infoOpen = false;
                                } else if (!this.state.inMenu) {
                                    this.state.inMenu = true;
                                    this.state.inputCode = 0;
                                    helpChanged = true;
                                } else {
                                    confirm = true;
                                }
                                break;
                            case -5:
                            case 53:
                                // Select first pages the help text, then moves to the next row,
                                // then enters the menu, and only then confirms.
                                if (this.scrollPos + this.state.helpLineH * FontSize.fontHeight < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight) {
                                    this.scrollPos += this.state.helpLineH * FontSize.fontHeight;
                                } else if (!this.state.inMenu) {
                                    if (this.state.inputCode < 1) {
                                        ++this.state.inputCode;
                                    } else {
                                        this.state.inMenu = true;
                                        this.state.inputCode = 0;
                                    }

                                    helpChanged = true;
                                } else {
                                    confirm = true;
                                }
                                break;
                            case -2:
                            case 56:
                                if (this.state.inputCode < 1) {
                                    ++this.state.inputCode;
                                }

                                helpChanged = true;
                                break;
                            case -1:
                            case 50:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                }

                                helpChanged = true;
                                break;
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                // Left and right toggle the same way, since each row has exactly
                                // two values. A difficulty or phase other than 1 or 2 is left
                                // unchanged.
                                if (!this.state.inMenu) {
                                    if (this.state.inputCode == 0) {
                                        if (this.state.difficulty == 1) {
                                            this.state.difficulty = 2;
                                        } else if (this.state.difficulty == 2) {
                                            this.state.difficulty = 1;
                                        }
                                    } else if (this.state.inputCode == 1) {
                                        if (this.state.phase == 1) {
                                            this.state.phase = 2;
                                        } else if (this.state.phase == 2) {
                                            this.state.phase = 1;
                                        }
                                    }
                                }

                                helpChanged = true;
                                break;
                            default:
                                break;
                        }

                        // Help page per row: difficulty 1 or 2 shows page 0 or 1, phase 1 or 2
                        // shows page 2 or 3, and the two menu entries show pages 4 and 5.
                        if (helpChanged) {
                            if (!this.state.inMenu) {
                                if (this.state.inputCode == 0) {
                                    this.state.helpScroll = this.state.difficulty - 1;
                                } else if (this.state.inputCode == 1) {
                                    this.state.helpScroll = this.state.phase + 1;
                                }
                            } else if (this.state.inputCode == 0) {
                                this.state.helpScroll = 4;
                            } else if (this.state.inputCode == 1) {
                                this.state.helpScroll = 5;
                            }

                            this.scrollPos = 0;
                        }

                        if (confirm) {
                            // Phase 1 goes to scene 5 and phase 2 to scene 6; any other phase does
                            // nothing.
                            if (this.state.inputCode == 0) {
                                if (this.state.phase == 1) {
                                    this.state.loadData((byte) 2);
                                    this.changeScene((byte) 5);
                                } else if (this.state.phase == 2) {
                                    this.state.loadData((byte) 3);
                                    this.changeScene((byte) 6);
                                }
                            } else if (this.state.inputCode == 1) {
                                this.state.infoOpen = true;
                                this.state.clearInfoText();
                                this.state.loadInfoText((byte) 9);
                            }
                        }
                        break;
                    }
                    case 5:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.changeScene((byte) 2);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // With menuCommand 2, the select keys page the help text. At its
                                // end, a level below 9 continues through handleKey, while level 9
                                // or above returns to scene 4 and resets level to 0.
                                switch (this.state.menuCommand) {
                                    case 2:
                                        if (this.scrollPos + this.state.helpLineH * FontSize.fontHeight < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight) {
                                            this.scrollPos += this.state.helpLineH * FontSize.fontHeight;
                                        } else {
                                            if (this.state.level < 9) {
                                                this.state.handleKey();
                                            } else {
                                                this.changeScene((byte) 4);
                                                this.state.level = 0;
                                            }

                                            this.scrollPos = 0;
                                            this.state.clearSkill();
                                        }
                                        break;
                                    case 4:
                                        if (this.state.dialogOpen) {
                                            if (this.state.dialogKinds[this.state.pendingSkill] == 0 || this.state.dialogKinds[this.state.pendingSkill] == 1) {
                                                if (this.cursorIndex2 + this.state.lineHeight * FontSize.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * FontSize.fontHeight) {
                                                    this.cursorIndex2 += this.state.lineHeight * FontSize.fontHeight;
                                                } else {
                                                    boolean reachedEnd = false;
                                                    if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                        ++this.state.pendingSkill;
                                                        if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                            this.cursorIndex2 = 0;
                                                        } else {
                                                            this.cursorX3 = 0;
                                                        }
                                                    } else {
                                                        reachedEnd = true;
                                                    }

                                                    if (reachedEnd) {
                                                        // Only levels 4, 5 and 7 react when this dialog
                                                        // ends; at any other level a press at the end does
                                                        // nothing. Levels 4 and 5 release two role bodies
                                                        // and enter the next level. Level 7 ends the battle
                                                        // and opens scene 12 with pendingSkill set to bonus.
                                                        if (this.state.level == 4) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(7);
                                                            this.state.advanceLevel();
                                                            this.state.enterLevel();
                                                        } else if (this.state.level == 5) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.advanceLevel();
                                                            this.state.enterLevel();
                                                        } else if (this.state.level == 7) {
                                                            this.state.pendingSkill = this.state.bonus;
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.endBattle();
                                                            this.changeScene((byte) 12);
                                                        }
                                                    }
                                                }
                                            } else if (this.state.dialogKinds[this.state.pendingSkill] == 2) {
                                                // Same paging and ending as the kinds 0 and 1 branch
                                                // above, but driven by cursorX3. The two branches
                                                // must be changed together.
                                                if (this.cursorX3 + this.state.lineHeight * FontSize.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * FontSize.fontHeight) {
                                                    this.cursorX3 += this.state.lineHeight * FontSize.fontHeight;
                                                } else {
                                                    boolean reachedEnd = false;
                                                    if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                        ++this.state.pendingSkill;
                                                        if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                            this.cursorIndex2 = 0;
                                                        } else {
                                                            this.cursorX3 = 0;
                                                        }
                                                    } else {
                                                        reachedEnd = true;
                                                    }

                                                    if (reachedEnd) {
                                                        if (this.state.level == 4) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(7);
                                                            this.state.advanceLevel();
                                                            this.state.enterLevel();
                                                        } else if (this.state.level == 5) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.advanceLevel();
                                                            this.state.enterLevel();
                                                        } else if (this.state.level == 7) {
                                                            this.state.pendingSkill = this.state.bonus;
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.endBattle();
                                                            this.changeScene((byte) 12);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (this.state.stages[this.state.stageIndex].enabled) {
                                            if (this.state.stageIndex + 1 == 2) {
                                                if (this.state.unlockedItems[1]) {
                                                    this.changeScene((byte) 12);
                                                } else {
                                                    this.state.selectedMenu = 1;
                                                    this.state.attackType = 5;
                                                    this.changeState((byte) 14);
                                                }
                                            } else if (this.state.stageIndex + 1 == 3) {
                                                if (!this.state.isCurrentHeroUnlocked()) {
                                                    this.state.sendSms();
                                                }
                                            } else if (this.state.stageIndex + 1 == 7) {
                                                if (!this.state.isCurrentHeroUnlocked()) {
                                                    this.state.sendSms();
                                                } else {
                                                    this.changeScene((byte) 12);
                                                }
                                            } else {
                                                this.changeScene((byte) 12);
                                            }
                                        } else {
                                            this.state.setSkill((byte) 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case 54:
                                if (!this.state.dialogOpen && this.state.menuCommand == 4 && this.state.menuCommand == 4) {
                                    // Left and right move between two rows of four, indices 0 to 3
                                    // and 4 to 7, with 3 and 4 linked to each other. Right maps 0
                                    // to 7 onto 5, 6, 7, 4, 0, 1, 2, 3, and left reverses each of
                                    // those steps.
                                    if (this.state.stageIndex > 3) {
                                        this.state.stageIndex -= 4;
                                    } else if (this.state.stageIndex == 3) {
                                        this.state.stageIndex = 4;
                                    } else {
                                        this.state.stageIndex += 5;
                                    }
                                }
                                break;
                            case -3:
                            case 52:
                                if (!this.state.dialogOpen && this.state.menuCommand == 4 && this.state.menuCommand == 4) {
                                    if (this.state.stageIndex < 4) {
                                        this.state.stageIndex += 4;
                                    } else if (this.state.stageIndex == 4) {
                                        this.state.stageIndex = 3;
                                    } else {
                                        this.state.stageIndex -= 5;
                                    }
                                }
                                break;
                            case -2:
                            case 56:
                                if (!this.state.dialogOpen && this.state.menuCommand == 4 && this.state.menuCommand == 4) {
                                    // Up and down step through 0 to 7 and wrap.
                                    if (this.state.stageIndex < 7) {
                                        ++this.state.stageIndex;
                                    } else {
                                        this.state.stageIndex = 0;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                if (!this.state.dialogOpen && this.state.menuCommand == 4 && this.state.menuCommand == 4) {
                                    if (this.state.stageIndex > 0) {
                                        --this.state.stageIndex;
                                    } else {
                                        this.state.stageIndex = 7;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6: {
                        boolean helpChanged = false;
                        boolean confirm = false;
                        switch (this.lastKeyCode) {
                            case -7:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                    this.state.helpScroll = this.state.firstPick;
                                    this.scrollPos = 0;
                                } else {
                                    this.changeScene((byte) 4);
                                }
                                break;
                            case -6:
                                confirm = true;
                                break;
                            case -5:
                            case 53:
                                if (this.scrollPos + this.state.helpLineH * FontSize.fontHeight < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight) {
                                    this.scrollPos += this.state.helpLineH * FontSize.fontHeight;
                                } else if (this.state.inputCode < 1) {
                                    ++this.state.inputCode;
                                    helpChanged = true;
                                } else {
                                    confirm = true;
                                }
                                break;
                            case -4:
                            case 54:
                                // Right is latched by leftActive and left by flipped. While a
                                // latch is set, that key is ignored and confirm is blocked. Each
                                // accepted press restarts holdTicks at 0.
                                if (!this.leftActive) {
                                    if (this.state.inputCode == 0) {
                                        // firstPick wraps over 0 to 8.
                                        if (this.state.firstPick < 8) {
                                            ++this.state.firstPick;
                                        } else {
                                            this.state.firstPick = 0;
                                        }

                                        helpChanged = true;
                                    } else if (this.state.inputCode == 1) {
                                        if (this.state.stageIndex < 8) {
                                            ++this.state.stageIndex;
                                        } else {
                                            this.state.stageIndex = 0;
                                        }

                                        // stageIndex wraps over 0 to 8 but skips 3 in both
                                        // directions. Example: right from 2 lands on 4, and left
                                        // from 4 lands on 2.
                                        if (this.state.stageIndex == 3) {
                                            ++this.state.stageIndex;
                                        }

                                        helpChanged = true;
                                    }

                                    this.leftActive = true;
                                    this.holdTicks = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                if (!this.flipped) {
                                    if (this.state.inputCode == 0) {
                                        if (this.state.firstPick > 0) {
                                            --this.state.firstPick;
                                        } else {
                                            this.state.firstPick = 8;
                                        }

                                        helpChanged = true;
                                    } else if (this.state.inputCode == 1) {
                                        if (this.state.stageIndex > 0) {
                                            --this.state.stageIndex;
                                        } else {
                                            this.state.stageIndex = 8;
                                        }

                                        if (this.state.stageIndex == 3) {
                                            --this.state.stageIndex;
                                        }

                                        helpChanged = true;
                                    }

                                    this.flipped = true;
                                    this.holdTicks = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        if (helpChanged) {
                            if (this.state.inputCode == 0) {
                                // firstPick 0 to 8 shows help pages 0 to 8. stageIndex shows page
                                // 9 + stageIndex, so pages 9 to 17, with 12 never reached.
                                this.state.helpScroll = this.state.firstPick;
                            } else if (this.state.inputCode == 1) {
                                this.state.helpScroll = 9 + this.state.stageIndex;
                            }

                            this.scrollPos = 0;
                        }

                        if (confirm && !this.flipped && !this.leftActive) {
                            // Opens scene 12 when unlockedItems[1] is set; otherwise goes through
                            // screen 14 with selectedMenu 1 and attackType 6.
                            if (this.state.unlockedItems[1]) {
                                this.changeScene((byte) 12);
                            } else {
                                this.state.selectedMenu = 1;
                                this.state.attackType = 6;
                                this.changeState((byte) 14);
                            }
                        }
                        break;
                    }
                    case 8:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.changeState((byte) 3);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Pause menu. Like the main menu, it remembers its cursor in
                                // spare, and records 8 as lastChoice for screen 13.
                                this.state.spare = this.state.inputCode;
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.state.lastChoice = 8;
                                        this.changeState((byte) 13);
                                        break;
                                    case 1:
                                        this.changeState((byte) 3);
                                        break;
                                    case 4:
                                        // Entry 4 resets the canvas, returns to screen 2 and
                                        // restarts track 1 if sound is enabled.
                                        this.reset();
                                        this.changeScene((byte) 2);
                                        if (this.state.soundEnabled) {
                                            this.state.loadMusic((byte) 1);
                                            this.state.playMusic();
                                        }
                                        break;
                                    case 2:
                                        this.changeState((byte) 9);
                                        break;
                                    case 3:
                                        this.changeState((byte) 10);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case 56:
                                // The cursor wraps over pauseMenuItems.
                                if (this.state.inputCode < this.state.pauseMenuItems.length - 1) {
                                    ++this.state.inputCode;
                                } else {
                                    this.state.inputCode = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                } else {
                                    this.state.inputCode = (byte) (this.state.pauseMenuItems.length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch (this.lastKeyCode) {
                            case -7:
                                // Back saves the settings with saveData(1), returns to the screen
                                // in prevAction and restores that screen's cursor.
                                this.state.saveData((byte) 1);
                                this.loadMapImages(GameMain.prevAction);
                                this.state.inputCode = this.state.spare;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.state.soundEnabled = !this.state.soundEnabled;
                                        // The sound toggle starts or stops music at once only when
                                        // this screen was opened from the main menu (prevAction
                                        // 2). Otherwise the new setting is only stored.
                                        if (GameMain.prevAction == 2) {
                                            if (this.state.soundEnabled) {
                                                this.state.loadMusic((byte) 1);
                                                this.state.playMusic();
                                            } else {
                                                this.state.closeMusic();
                                            }
                                        }
                                        break;
                                    case 1:
                                        this.state.musicOn = !this.state.musicOn;
                                        break;
                                    case 2:
                                        this.state.soundOn = !this.state.soundOn;
                                        break;
                                    case 3:
                                        this.state.ready = !this.state.ready;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case 56:
                                // Four setting rows, 0 to 3, wrapping.
                                if (this.state.inputCode < 3) {
                                    ++this.state.inputCode;
                                } else {
                                    this.state.inputCode = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                } else {
                                    this.state.inputCode = 3;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.loadMapImages(GameMain.prevAction);
                                this.state.inputCode = this.state.spare;
                                break;
                            case -4:
                            case 54:
                                // Left and right change the help page within 0 to helpCount - 1
                                // without wrapping, and start the new page at the top.
                                if (this.state.helpScroll < this.state.helpCount - 1) {
                                    ++this.state.helpScroll;
                                    this.scrollPos = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.state.helpScroll > 0) {
                                    --this.state.helpScroll;
                                    this.scrollPos = 0;
                                }
                                break;
                            case -2:
                            case 56:
                                // Up and down scroll by helpHeight - fontHeight, so one line of
                                // the previous view stays visible. Example: helpHeight 160 and
                                // fontHeight 16 give 144-pixel steps. scrollPos starts at 0 on
                                // each page and moves in whole steps, so scrolling up lands on 0
                                // exactly. The last step down may go past the end of the text.
                                if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight - this.state.helpHeight) {
                                    this.scrollPos += this.state.helpHeight - FontSize.fontHeight;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.scrollPos > 0) {
                                    this.scrollPos -= this.state.helpHeight - FontSize.fontHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (this.lastKeyCode) {
                            case -7:
                                // Same help handling as screen 10.
                                this.loadMapImages(GameMain.prevAction);
                                this.state.inputCode = this.state.spare;
                                break;
                            case -4:
                            case 54:
                                if (this.state.helpScroll < this.state.helpCount - 1) {
                                    ++this.state.helpScroll;
                                    this.scrollPos = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.state.helpScroll > 0) {
                                    --this.state.helpScroll;
                                    this.scrollPos = 0;
                                }
                                break;
                            case -2:
                            case 56:
                                if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight - this.state.helpHeight) {
                                    this.scrollPos += this.state.helpHeight - FontSize.fontHeight;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.scrollPos > 0) {
                                    this.scrollPos -= this.state.helpHeight - FontSize.fontHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (this.lastKeyCode) {
                            case -7:
                                // Returns through lastChoice (2 from the main menu, 8 from the
                                // pause menu) rather than prevAction.
                                this.loadMapImages(this.state.lastChoice);
                                this.state.inputCode = this.state.spare;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Only a locked item opens screen 14; choosing an unlocked one
                                // does nothing.
                                this.state.selectedMenu = this.state.inputCode;
                                if (!this.state.unlockedItems[this.state.selectedMenu]) {
                                    this.state.attackType = 13;
                                    this.changeState((byte) 14);
                                }
                                break;
                            case -2:
                            case 56:
                                // The cursor covers 0 to itemCount - 2 and wraps, so index
                                // itemCount - 1 is never reached from this screen.
                                if (this.state.inputCode < this.state.itemCount - 1 - 1) {
                                    ++this.state.inputCode;
                                } else {
                                    this.state.inputCode = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.state.inputCode > 0) {
                                    --this.state.inputCode;
                                } else {
                                    this.state.inputCode = (byte) (this.state.itemCount - 1 - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        // BackgroundTask.result 4 ignores all keys. With 0 the prompt is shown and
                        // can be started, closed or scrolled; any other value is an outcome
                        // waiting to be acknowledged.
                        if (BackgroundTask.result != 4) {
                            if (BackgroundTask.result == 0) {
                                switch (this.lastKeyCode) {
                                    case -7:
                                        this.state.closeRequest();
                                        break;
                                    case -6:
                                        this.state.startRequest();
                                        break;
                                    case -2:
                                    case 56:
                                        if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * FontSize.fontHeight - this.state.helpHeight) {
                                            this.scrollPos += this.state.helpHeight - FontSize.fontHeight;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (this.scrollPos > 0) {
                                            this.scrollPos -= this.state.helpHeight - FontSize.fontHeight;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (this.lastKeyCode) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Result 1 finishes the request and any other outcome
                                        // closes it. result then goes back to 0, so the next press
                                        // sees the prompt again.
                                        if (BackgroundTask.result == 1) {
                                            this.state.finishRequest();
                                        } else {
                                            this.state.closeRequest();
                                        }

                                        BackgroundTask.result = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                this.lastKeyCode = 0;
            }
        }

        if (this.lastKeyReleased != 0) {
            // A key release on screen 3 stops any card movement and its delay.
            if (GameMain.lastAction == 3 && this.state.lastCard != 0) {
                this.state.lastCard = 0;
                this.cardSelectDelay = 0;
            }

            this.lastKeyReleased = 0;
        }
      }

      // Runs every frame, even while key input is being discarded or the canvas is hidden.
      this.updateScene();
      this.repaint(0, 0, 240, 320);
      this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
      // Pads each pass to 100 ms. Example: 35 ms of work sleeps 65 ms, while a 120 ms pass does
      // not sleep at all. An interrupted sleep just ends early.
      if (this.frameElapsed < 100L) {
          try {
              Thread.sleep(100L - this.frameElapsed);
          } catch (Exception ignored) {
          }
      }
    }
  }
}
