/*
 * Runs a bidding-and-shedding card game in which seat 0 follows the player's input and the other
 * seats are played by the computer, together with a story campaign, a free mode, saved progress
 * and unlocks paid by SMS. startGame seats the fighters, then enterState moves each round through
 * reset, deal, bidding, kitty pickup, play, a hand running out and settlement, while nextTurn, two
 * tick-counted delays and runAi pass the turn between seats. comboTypeOf, comboRankOf and
 * beatsLastCombo judge every play against the shared table fields lastCombo, comboType, comboRank
 * and comboOwner, and analyzeHand splits each hand into chains and groups that aiPlay and its find
 * helpers search. Skills run through checkSkills, castSkill and finishSkill, purchases through
 * sendPaymentSms and onSmsResult, and four record stores keep settings, story progress, free-mode
 * statistics and purchases.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameMain {
    private GameCanvas canvas;
    public int screenTicks;
    public byte inputCode;
    public byte savedInputCode;
    /**
     * lastAction holds the id given to the latest setScreen and prevAction the one before it;
     * setScreen compares prevAction to keep the music running when coming back from screen 4. -1
     * means no screen has been set yet.
     */
    public static byte lastAction = -1;
    public static byte prevAction;
    public static byte nextAction;
    public static boolean actionHandled;
    /**
     * Selects one deck (1) or two decks (2). Besides the seat and card counts set in startGame,
     * cardRank, comboTypeOf, sortCards, the bomb multiplier and the AI all branch on it.
     * resetData(1) sets it back to 1.
     */
    public byte deckCount = 1;
    /**
     * 1 is story mode and 2 free mode; after each round enterState(7) saves part 2 for story
     * progress or part 3 for free-mode statistics depending on it.
     */
    public byte gameMode = 1;
    public boolean inMenu;
    public boolean busy;
    boolean inBattle;
    public byte menuCommand;
    /**
     * Story chapter, saved in part 2. beginLevel maps it to a stage and completeLevel marks it
     * cleared and adds one; levelCleared has nine entries, for levels 0 to 8.
     */
    public byte level;
    private byte levelStage;
    public byte storyStepDelay;
    public boolean dialogOpen;
    public String[][] dialogLines;
    public int layoutTop;
    public int layoutWidth;
    public int layoutX;
    public int layoutRight;
    public int marginLeft;
    public int marginTop;
    public int cellX;
    public int cellY;
    public int cellW;
    public int cellH;
    public int buttonX;
    public int buttonW;
    public int scoreX;
    public int scoreY;
    public int scoreW;
    public int scoreH;
    public byte lineHeight;
    /**
     * One entry per dialog line, filled by loadDialogScript. Kind 0, 1 or 2 picks the width
     * loadDialogText wraps the line to: cellW, buttonW or scoreW.
     */
    public byte[] dialogKinds;
    public boolean[] dialogFlags;
    public byte dialogCount;
    public byte pendingSkill;
    private byte skillSlot;
    public byte bonus;
    public byte winDialogStart;
    public byte loseDialogStart;
    /**
     * One flag per story level, saved in part 2. completeLevel sets a level's flag; isStageCleared
     * reads it so a stage already won skips its opening dialog, and setScreen stops reloading that
     * level's script.
     */
    private boolean[] levelCleared;
    public boolean confirmed;
    public boolean cancelled;
    /**
     * Index into stages and mapNames during play. In free mode startGame treats a nonzero value as
     * 1-based and subtracts one, and treats 0 as a request for a random stage; closeSkillMenu
     * loads map images for stageIndex + 1.
     */
    public byte stageIndex;
    /**
     * Stage names, indexed like stages by stageIndex.
     */
    public String[] mapNames = {"\u65b9\u5bf8\u5c71", "\u82b1\u679c\u5c71", "\u4e94\u6307\u5c71", "\u4e1c\u6d77\u9f99\u5bab",
            "\u5929\u5bab", "\u96f7\u97f3\u5bfa", "\u706b\u7130\u5c71", "\u76d8\u4e1d\u6d1e"};
    /**
     * Eight stage records built by resetData(2). Only enabled is saved in part 2; the other fields
     * are rebuilt from constants at every start.
     */
    public StateData[] stages;
    /**
     * Indexed by hero number minus 1, the same numbering as usedHeroes and the canvas role bodies.
     */
    public String[] heroNames = {"\u5b59\u609f\u7a7a", "\u83e9\u63d0\u8001\u7956", "\u4e1c\u6d77\u9f99\u738b",
            "\u4e8c\u90ce\u795e", "\u7d2b\u971e\u4ed9\u5b50", "\u94c1\u6247\u516c\u4e3b", "\u5982\u6765\u4f5b\u7956",
            "\u5510\u50e7"};
    /**
     * One PlayerCharacter per seat, rebuilt by every startGame; index 0 is the player's seat and
     * turns follow nextPlayer.
     */
    public PlayerCharacter[] fighters;
    private byte[] opponentHeroes;
    public byte firstPick;
    /**
     * Index hero - 1 becomes true once that hero has a seat this match, so the random pickers
     * never seat a hero twice.
     */
    private boolean[] usedHeroes;
    public byte lastCard;
    /**
     * Parallel to seat 0's handCards: entry i is true while hand card i is selected. It is rebuilt
     * whenever the hand is replaced, by dealCards and by enterState(4) when seat 0 takes the
     * kitty.
     */
    public boolean[] selectedCards;
    public int selectedIndex;
    public boolean soundOn;
    public boolean skillPending;
    public byte skillId;
    public byte skillTargets;
    public byte skillStep;
    /**
     * Indexed by skill id minus 1; showSpeech uses it to name chosenSkill.
     */
    public String[] skillNames = {"\u4e03\u5341\u4e8c\u53d8", "\u91d1\u7b8d\u68d2", "\u7b4b\u6597\u4e91",
            "\u706b\u773c\u91d1\u775b", "\u5929\u5e08\u4ee4", "\u547c\u98ce\u5524\u96e8", "\u795e\u9f99\u6446\u5c3e",
            "\u5b9d\u5854", "\u5341\u9762\u57cb\u4f0f", "\u6444\u9b42\u94c3", "\u6708\u5149\u5b9d\u76d2",
            "\u82ad\u8549\u6247", "\u79fb\u9b42\u5927\u6cd5", "\u4f5b\u6cd5\u65e0\u8fb9", "\u7d27\u7b8d\u5492"};
    /**
     * Master switch for skills: while false, canUseSkill always refuses and addSkillPoints adds
     * nothing. Saved in part 1 and true by default.
     */
    public boolean ready;
    /**
     * One flag per skill slot of hero 1; canUseSkill consults it only for fighters of type 1, so
     * other heroes' skills need no unlock. beginLevel sets slots as the story advances, free mode
     * sets all four, and part 2 saves them.
     */
    public boolean[] unlockedSkills;
    private boolean needsAction;
    public boolean inSkillMenu;
    public byte cursorIndex;
    public boolean targeting;
    public byte targetMode;
    public byte chosenSkill;
    private byte targetIndex;
    public byte activeFighter;
    public byte targetFighter;
    public boolean trapped;
    private boolean skipTurn;
    private boolean swapPending;
    /**
     * Set by skill 8 with boundFighter as the caster: while set, computer seats other than
     * boundFighter pass in aiPlay and seat 0 cannot play unless it is boundFighter. passTurn lifts
     * it after fighterCount - 1 passes, two with three seats and three with four; passes by a
     * frozen seat do not count.
     */
    public boolean bound;
    public byte boundFighter;
    public byte lastMove;
    private byte boundCount;
    private boolean actionPending;
    /**
     * Cards a skill moved, kept for display: moveCards holds cards taken away (skills 2, 6, 7) or
     * handed to other seats (skills 9, 14), and swapCards the cards the caster receives in return
     * (skills 9, 10, 14).
     */
    public byte[] moveCards;
    public byte[] swapCards;
    public byte lastSkillId;
    public boolean damageShown;
    public byte lastDamage;
    public byte damageTimer;
    public byte bonusType;
    public boolean bonusActive;
    public byte bonusTimer;
    public boolean musicOn;
    public boolean textShown;
    public byte textFighter;
    private String[] playLines;
    private String[] beatenLines;
    private String[] hurryLines;
    public String[] textLines;
    public byte state;
    public static byte cardMax;
    public static byte groupSize;
    public boolean roundOver;
    public boolean playerWon;
    private byte[] deck;
    private int deckLeft;
    private byte handSize;
    public byte fighterCount;
    public byte[] kittyCards;
    public int turnsLeft;
    private byte pendingFighter;
    private boolean allDone;
    public boolean changed;
    public byte leader;
    public byte partner;
    public int actionCount;
    public byte[] lastCombo;
    private byte comboType;
    private byte comboRank;
    public byte comboOwner;
    private byte[] playedRankCounts;
    private byte highestSingle;
    public byte nextFighter;
    public boolean waitingNext;
    private int aiDelayTicks;
    public boolean countingDown;
    private int countdownTicks;
    public byte currentFighter;
    private byte prevFighter;
    public byte rankBonus;
    public byte multiplier;
    public boolean hudDirty;
    private int bestScore;
    private byte turnSide;
    private byte teamSize;
    public boolean aiPending;
    private int cardCursor;
    public String[][] helpText;
    public byte helpCount;
    public int helpLeft;
    public int helpTop;
    public int helpBoxX;
    public int helpBoxY;
    public int helpWidth;
    public int helpHeight;
    public byte helpLineH;
    public int helpScroll;
    public String[] menuItems = {"\u79d8\u7c4d\u6cd5\u5b9d", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    public byte musicId;
    public boolean soundEnabled;
    private Player musicPlayer;
    private Player sfxPlayer;
    private int savedEnergy;
    private byte savedActor;
    private int savedCount;
    public int[] scoreByHero;
    public int[] winsByHero;
    public int[] lossesByHero;
    private boolean resumeAvailable;
    private RecordStore store;
    public byte selectedMenu;
    public byte menuStep;
    public byte lastChoice;
    public byte attackType;
    public boolean[] unlockedItems;
    private byte priceUnit;
    public byte itemCount;
    private byte[] itemPrices;
    public byte[] itemSmsCounts;
    private String[] itemDescs;
    private String[] packDescs;
    private String serviceInfo;
    public byte currentPack;
    public boolean paidOk;
    public boolean purchased;
    public byte[] randomHand;
    public byte pendingTurns;
    public byte turnFlag;
    public String[] menuLabels;
    private byte[] packCharges;
    private String[] smsCodes;
    public byte[] itemPaid;
    private byte smsIndex;

    public GameMain() {
        String[] rankingLabels = {"\u4e0a\u4f20\u79ef\u5206", "\u67e5\u8be2\u6392\u540d"};
    }

    public final void init() {
        this.canvas = new GameCanvas();
        this.canvas.start(this, Display.getDisplay(_Project.instance));
        this.canvas.init();
        this.resetData((byte)1);
        this.resetData((byte)2);
        this.resetData((byte)3);
        this.resetData((byte)4);
        this.loadData((byte)1);
        this.loadData((byte)2);
        this.loadData((byte)3);
        this.purchased = false;
        this.currentPack = 0;
        this.selectedMenu = 0;
        this.menuStep = 0;
        this.itemCount = 5;
        this.unlockedItems = new boolean[this.itemCount - 1];
        this.itemPrices = new byte[this.itemCount];
        this.itemSmsCounts = new byte[this.itemCount];
        this.itemDescs = new String[this.itemCount - 1];
        this.packDescs = new String[4];
        this.menuLabels = new String[5];
        for (int i = 0; i < this.unlockedItems.length; ++i) {
            this.unlockedItems[i] = false;
        }
        this.packCharges = new byte[4];
        this.priceUnit = 1;
        this.itemPrices[0] = 3;
        this.itemPrices[1] = 2;
        this.itemPrices[2] = 1;
        this.itemPrices[3] = 1;
        this.itemPrices[4] = 1;
        this.itemSmsCounts[0] = (byte)(this.itemPrices[0] / this.priceUnit);
        this.itemSmsCounts[1] = (byte)(this.itemPrices[1] / this.priceUnit);
        this.itemSmsCounts[2] = (byte)(this.itemPrices[2] / this.priceUnit);
        this.itemSmsCounts[3] = (byte)(this.itemPrices[3] / this.priceUnit);
        this.itemSmsCounts[4] = (byte)(this.itemPrices[4] / this.priceUnit);
        this.packCharges[0] = 4;
        this.packCharges[1] = 8;
        this.packCharges[2] = 6;
        this.packCharges[3] = 10;
        this.itemDescs[0] = "正版优惠套餐，优惠价格一次性开启剧情模式全部关卡、自由模式限制、技能使用功能与牌技增强功能，并赠送青龙牌型。需" + this.itemPrices[0] + "元，发送" + this.itemSmsCounts[0] + "条短信，" + this.priceUnit + "元";
        this.itemDescs[1] = "开启剧情模式全部关卡与自由模式，自由模式可以任意选择人物与场景，赠送白虎牌型。需" + this.itemPrices[1] + "元，发送" + this.itemSmsCounts[1] + "条短信，" + this.priceUnit + "元";
        this.itemDescs[2] = "开启技能使用，可在任何模式下使用各有特色的技能，赠送朱雀牌型。需" + this.itemPrices[2] + "元，发送" + this.itemSmsCounts[2] + "条短信，" + this.priceUnit + "元";
        this.itemDescs[3] = "开启牌技增强，每局开始时技能点自动充满，同时胜利后得分翻倍，赠送玄武牌型。需" + this.itemPrices[3] + "元，发送" + this.itemSmsCounts[3] + "条短信，" + this.priceUnit + "元";
        this.packDescs[0] = "青龙牌型，每局必抽1个天王炸弹，持续4局。需" + this.itemPrices[4] + "元，发送" + this.itemSmsCounts[4] + "条短信，" + this.priceUnit + "元";
        this.packDescs[1] = "白虎牌型，每局必抽1个随机三龙，持续8局。需" + this.itemPrices[4] + "元，发送" + this.itemSmsCounts[4] + "条短信，" + this.priceUnit + "元";
        this.packDescs[2] = "朱雀牌型，每局必抽1个随机炸弹，持续6局。需" + this.itemPrices[4] + "元，发送" + this.itemSmsCounts[4] + "条短信，" + this.priceUnit + "元";
        this.packDescs[3] = "玄武牌型，每局必抽1个随机双龙，持续10局。需" + this.itemPrices[4] + "元，发送" + this.itemSmsCounts[4] + "条短信，" + this.priceUnit + "元";
        this.serviceInfo = "/条（不含通信费）。客服电话：010-55501234";
        this.menuLabels[0] = "选择牌型";
        this.menuLabels[1] = "青龙牌型";
        this.menuLabels[2] = "白虎牌型";
        this.menuLabels[3] = "朱雀牌型";
        this.menuLabels[4] = "玄武牌型";
        this.smsCodes = new String[this.itemCount];
        this.smsCodes[0] = "03";
        this.smsCodes[1] = "05";
        this.smsCodes[2] = "01";
        this.smsCodes[3] = "01";
        this.smsCodes[4] = "99";
        this.itemPaid = new byte[this.itemCount];
        for (int i = 0; i < this.itemPaid.length; ++i) {
            this.itemPaid[i] = 0;
        }
        this.loadData((byte)4);
    }

    public final void setScreen(byte screen) {
        GameMain.prevAction = GameMain.lastAction;
        GameMain.nextAction = -1;
        switch (screen) {
            case 3: {
                this.endSkillPrompt();
                break;
            }
            case 4: {
                this.inMenu = false;
                break;
            }
            case 5: {
                if (this.inBattle) {
                    this.beginLevel();
                } else {
                    this.setMenuCommand((byte)4);
                    if (!this.playerWon && this.gameMode == 1 && this.level != 1) {
                        this.startSkillPrompt((byte)5);
                    }
                    if (!this.levelCleared[this.level] && !this.dialogOpen) {
                        this.closeDialog();
                        this.clearDialog();
                        this.loadDialogScript(this.level);
                        if (this.level == 4 && this.playerWon) {
                            this.canvas.loadRoleBody(1);
                            this.canvas.loadRoleBody(7);
                            this.pendingSkill = this.skillSlot;
                            this.openDialog();
                        }
                    }
                }
                if (this.soundEnabled && GameMain.prevAction != 4) {
                    this.releaseMusic();
                    this.loadMusic((byte)1);
                    this.playMusic();
                }
                break;
            }
            case 6: {
                this.firstPick = 0;
                this.stageIndex = 0;
                break;
            }
            case 12: {
                if (this.soundEnabled) {
                    this.releaseMusic();
                }
                this.startSkillPrompt((byte)2);
                break;
            }
            default:
                break;
        }
        this.canvas.scrollPos = 0;
        this.inputCode = 0;
        this.screenTicks = 0;
        GameMain.lastAction = screen;
        GameMain.actionHandled = false;
    }

    /**
     * Starts a match in mode 1 (story) or mode 2 (free). deckCount 1 is the one-deck game with
     * three seats and deckCount 2 the two-deck game with four; any other value leaves the arrays
     * null.
     */
    public final void startGame(byte mode) {
        this.usedHeroes = new boolean[8];
        for (int i = 0; i < this.usedHeroes.length; ++i) {
            this.usedHeroes[i] = false;
        }
        this.deck = null;
        this.kittyCards = null;
        this.fighters = null;
        if (this.deckCount == 1) {
            this.deck = new byte[54];
            this.kittyCards = new byte[3];
            this.fighterCount = 3;
            this.handSize = 17;
            GameMain.cardMax = 53;
            GameMain.groupSize = 4;
            this.teamSize = 3;
        } else if (this.deckCount == 2) {
            this.deck = new byte[108];
            this.kittyCards = new byte[8];
            this.fighterCount = 4;
            this.handSize = 25;
            GameMain.cardMax = 105;
            GameMain.groupSize = 8;
            this.teamSize = 8;
        }
        this.fighters = new PlayerCharacter[this.fighterCount];
        for (int i = 0; i < this.fighterCount; ++i) {
            this.fighters[i] = new PlayerCharacter();
        }
        this.fighters[1].setActive(true);
        // opponentHeroes holds the heroes for seats 1 onward, one fewer than fighterCount.
        this.opponentHeroes = new byte[this.fighterCount - 1];
        for (int i = 0; i < this.opponentHeroes.length; ++i) {
            this.opponentHeroes[i] = -1;
        }
        this.playedRankCounts = new byte[15];
        switch (mode) {
            case 1: {
                this.usedHeroes[0] = true;
                if (this.stages[this.stageIndex].kind != -1) {
                    this.opponentHeroes[0] = this.stages[this.stageIndex].kind;
                    this.usedHeroes[this.stages[this.stageIndex].kind - 1] = true;
                } else {
                    this.opponentHeroes[0] = this.pickRandomOpponent((byte)7);
                }
                this.opponentHeroes[1] = this.pickRandomOpponent((byte)7);
                if (this.deckCount == 2) {
                    this.opponentHeroes[2] = this.pickRandomOpponent((byte)7);
                }
                this.setupFighter((byte)0, (byte)1);
                for (byte idx = 1; idx < this.fighterCount; ++idx) {
                    this.setupFighter(idx, this.opponentHeroes[idx - 1]);
                }
                if (this.savedActor == this.stageIndex) {
                    for (int i = 1; i < this.fighterCount; ++i) {
                        this.fighters[i].totalScore = this.savedCount;
                    }
                } else {
                    for (int i = 1; i < this.fighterCount; ++i) {
                        this.fighters[i].totalScore = this.stages[this.stageIndex].value;
                    }
                }
                this.multiplier = this.stages[this.stageIndex].level;
                for (int i = 0; i < this.fighterCount; ++i) {
                    this.fighters[i].fillSkillCharges(3, 0);
                }
                if (this.isStageCleared()) {
                    this.closeDialog();
                    this.inBattle = false;
                } else {
                    this.loadDialogText();
                    this.openDialog();
                    this.inBattle = true;
                }
                // Seat 0 carries its totalScore from one story battle to the next through
                // savedEnergy.
                this.fighters[0].totalScore = this.savedEnergy;
                break;
            }
            case 2: {
                for (int i = 0; i < this.unlockedSkills.length; ++i) {
                    this.unlockedSkills[i] = true;
                }
                if (this.stageIndex == 0) {
                    do {
                        this.stageIndex = (byte)GraphicsUtil.nextRandom(8);
                    } while (this.stageIndex == 2);
                } else {
                    --this.stageIndex;
                }
                if (this.firstPick == 0) {
                    this.firstPick = this.pickRandomHero();
                } else {
                    this.usedHeroes[this.firstPick - 1] = true;
                }
                this.opponentHeroes[0] = this.pickRandomHero();
                this.opponentHeroes[1] = this.pickRandomHero();
                if (this.deckCount == 2) {
                    this.opponentHeroes[2] = this.pickRandomHero();
                }
                this.setupFighter((byte)0, this.firstPick);
                for (byte idx = 1; idx < this.fighterCount; ++idx) {
                    this.setupFighter(idx, this.opponentHeroes[idx - 1]);
                }
                this.fighters[0].totalScore = this.scoreByHero[this.fighters[0].type - 1];
                for (int i = 1; i < this.fighterCount; ++i) {
                    this.fighters[i].totalScore = this.stages[this.stageIndex].value;
                }
                this.multiplier = this.stages[this.stageIndex].level;
                for (int i = 0; i < this.fighterCount; ++i) {
                    this.fighters[i].fillSkillCharges(3, 0);
                }
                break;
            }
            default:
                break;
        }
        String text = this.canvas.resourceReader.readTextFile("info_speak.bmt");
        this.playLines = new String[5];
        for (int i = 0; i < this.playLines.length; ++i) {
            this.playLines[i] = GraphicsUtil.extractBetween(text, "[0-" + (i + 1) + "]", "\n", 1);
        }
        this.beatenLines = new String[5];
        for (int i = 0; i < this.beatenLines.length; ++i) {
            this.beatenLines[i] = GraphicsUtil.extractBetween(text, "[0-" + (i + 6) + "]", "\n", 1);
        }
        this.hurryLines = new String[2];
        for (int i = 0; i < this.hurryLines.length; ++i) {
            this.hurryLines[i] = GraphicsUtil.extractBetween(text, "[0-" + (i + 11) + "]", "\n", 1);
        }
        for (byte idx = 0; idx < this.fighterCount; ++idx) {
            for (byte idx2 = 0; idx2 < 2; ++idx2) {
                this.fighters[idx].messages[idx2] = GraphicsUtil.extractBetween(text,
                        "[" + this.fighters[idx].type + "-" + (idx2 + 1) + "]", "\n", 1);
            }
        }
        this.leader = -1;
        this.currentFighter = -1;
        this.enterState((byte)0);
    }

    public final void beginLevel() {
        this.clearInfoText();
        switch (this.level) {
            case 0: {
                this.loadInfoText((byte)3);
                this.stageIndex = 0;
                break;
            }
            case 1: {
                this.stageIndex = 0;
                this.stages[0].enabled = true;
                break;
            }
            case 2: {
                this.loadInfoText((byte)3);
                this.stageIndex = 1;
                this.stages[1].enabled = true;
                this.unlockedSkills[0] = true;
                this.unlockedSkills[2] = true;
                break;
            }
            case 3: {
                this.stageIndex = 3;
                this.stages[3].enabled = true;
                this.unlockedSkills[1] = true;
                break;
            }
            case 4: {
                this.stageIndex = 4;
                this.stages[4].enabled = true;
                this.unlockedSkills[3] = true;
                break;
            }
            case 5: {
                this.loadInfoText((byte)3);
                this.stageIndex = 2;
                this.stages[2].enabled = true;
                this.canvas.loadRoleBody(1);
                this.canvas.loadRoleBody(8);
                break;
            }
            case 6: {
                this.stageIndex = 7;
                this.stages[7].enabled = true;
                break;
            }
            case 7: {
                this.stageIndex = 6;
                this.stages[6].enabled = true;
                this.canvas.loadRoleBody(1);
                this.canvas.loadRoleBody(8);
                break;
            }
            case 8: {
                this.stageIndex = 5;
                this.stages[5].enabled = true;
                break;
            }
            case 9: {
                this.loadInfoText((byte)3);
                this.stageIndex = 5;
                break;
            }
            default:
                break;
        }
        this.loadDialogScript(this.level);
        this.setMenuCommand((byte)0);
        this.canvas.bannerFrame = 0;
        this.storyStepDelay = 25;
        // levelStage marks the stage this level is fought on; settlement stores the opponents'
        // totalScore only when fighting there.
        this.levelStage = this.stageIndex;
        this.saveData((byte)2);
    }

    public final void completeLevel() {
        this.stageIndex = 0;
        this.canvas.bannerFrame = 0;
        this.storyStepDelay = 0;
        this.setMenuCommand((byte)0);
        this.closeDialog();
        this.levelCleared[this.level] = true;
        this.inBattle = true;
        ++this.level;
        int effect = GraphicsUtil.nextRandom(5) + 1;
        this.canvas.startTransition(effect, false);
        this.resumeAvailable = false;
    }

    public final void handleStoryCommand() {
        if (this.resumeAvailable) {
            this.setMenuCommand((byte)4);
            return;
        }
        switch (this.level) {
            case 0: {
                switch (this.menuCommand) {
                    case 1: {
                        this.setMenuCommand((byte)2);
                        return;
                    }
                    case 2: {
                        this.completeLevel();
                        this.beginLevel();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8: {
                switch (this.menuCommand) {
                    case 1: {
                        this.setMenuCommand((byte)4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2:
            case 5: {
                switch (this.menuCommand) {
                    case 1: {
                        this.setMenuCommand((byte)2);
                        return;
                    }
                    case 2: {
                        this.setMenuCommand((byte)4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 9: {
                switch (this.menuCommand) {
                    case 1: {
                        this.setMenuCommand((byte)2);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public final boolean isStageCleared() {
        boolean unlocked = false;
        switch (this.stageIndex + 1) {
            case 1: {
                if (this.levelCleared[1]) {
                    unlocked = true;
                }
                break;
            }
            case 2: {
                if (this.levelCleared[2]) {
                    unlocked = true;
                }
                break;
            }
            case 3: {
                if (this.levelCleared[5]) {
                    unlocked = true;
                }
                break;
            }
            case 4: {
                if (this.levelCleared[3]) {
                    unlocked = true;
                }
                break;
            }
            case 5: {
                if (this.levelCleared[4]) {
                    unlocked = true;
                }
                break;
            }
            case 6: {
                if (this.levelCleared[8]) {
                    unlocked = true;
                }
                break;
            }
            case 7: {
                if (this.levelCleared[7]) {
                    unlocked = true;
                }
                break;
            }
            case 8: {
                if (this.levelCleared[6]) {
                    unlocked = true;
                }
                break;
            }
            default:
                break;
        }
        return unlocked;
    }

    public final void resetStoryProgress() {
        this.closeDialog();
        this.inBattle = false;
        this.stageIndex = 1;
        this.savedEnergy = 30;
    }

    /**
     * Command 2 always opens prompt 3, and screenTicks restarts from 0.
     */
    public final void setMenuCommand(byte menu) {
        this.menuCommand = menu;
        this.screenTicks = 0;
        if (this.menuCommand == 2) {
            this.startSkillPrompt((byte)3);
        }
    }

    private void loadDialogScript(byte levelValue) {
        boolean hasDialog = false;
        switch (levelValue) {
            case 1: {
                this.dialogCount = 8;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 0;
                this.dialogKinds[1] = 2;
                this.dialogKinds[2] = 1;
                this.dialogKinds[3] = 2;
                this.dialogKinds[4] = 1;
                this.dialogKinds[5] = 2;
                this.dialogKinds[6] = 1;
                this.dialogKinds[7] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = true;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = false;
                this.winDialogStart = 3;
                this.loseDialogStart = 3;
                hasDialog = true;
                break;
            }
            case 2: {
                this.dialogCount = 7;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 2;
                this.dialogKinds[1] = 1;
                this.dialogKinds[2] = 2;
                this.dialogKinds[3] = 1;
                this.dialogKinds[4] = 2;
                this.dialogKinds[5] = 1;
                this.dialogKinds[6] = 2;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = true;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = true;
                this.winDialogStart = 2;
                this.loseDialogStart = 6;
                hasDialog = true;
                break;
            }
            case 3: {
                this.dialogCount = 13;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 2;
                this.dialogKinds[1] = 1;
                this.dialogKinds[2] = 2;
                this.dialogKinds[3] = 1;
                this.dialogKinds[4] = 2;
                this.dialogKinds[5] = 2;
                this.dialogKinds[6] = 1;
                this.dialogKinds[7] = 2;
                this.dialogKinds[8] = 1;
                this.dialogKinds[9] = 0;
                this.dialogKinds[10] = 2;
                this.dialogKinds[11] = 1;
                this.dialogKinds[12] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = true;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = false;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.dialogFlags[10] = true;
                this.dialogFlags[11] = false;
                this.dialogFlags[12] = false;
                this.winDialogStart = 5;
                this.loseDialogStart = 10;
                hasDialog = true;
                break;
            }
            case 4: {
                this.dialogCount = 16;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 1;
                this.dialogKinds[1] = 2;
                this.dialogKinds[2] = 1;
                this.dialogKinds[3] = 2;
                this.dialogKinds[4] = 1;
                this.dialogKinds[5] = 0;
                this.dialogKinds[6] = 2;
                this.dialogKinds[7] = 2;
                this.dialogKinds[8] = 0;
                this.dialogKinds[9] = 1;
                this.dialogKinds[10] = 2;
                this.dialogKinds[11] = 1;
                this.dialogKinds[12] = 0;
                this.dialogKinds[13] = 2;
                this.dialogKinds[14] = 1;
                this.dialogKinds[15] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = true;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = true;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.dialogFlags[10] = false;
                this.dialogFlags[11] = false;
                this.dialogFlags[12] = false;
                this.dialogFlags[13] = true;
                this.dialogFlags[14] = false;
                this.dialogFlags[15] = false;
                this.skillSlot = 7;
                this.winDialogStart = 5;
                this.loseDialogStart = 13;
                hasDialog = true;
                break;
            }
            case 5: {
                this.dialogCount = 18;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 2;
                this.dialogKinds[1] = 1;
                this.dialogKinds[2] = 2;
                this.dialogKinds[3] = 1;
                this.dialogKinds[4] = 2;
                this.dialogKinds[5] = 1;
                this.dialogKinds[6] = 2;
                this.dialogKinds[7] = 0;
                this.dialogKinds[8] = 2;
                this.dialogKinds[9] = 1;
                this.dialogKinds[10] = 2;
                this.dialogKinds[11] = 1;
                this.dialogKinds[12] = 2;
                this.dialogKinds[13] = 1;
                this.dialogKinds[14] = 2;
                this.dialogKinds[15] = 1;
                this.dialogKinds[16] = 2;
                this.dialogKinds[17] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = false;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.dialogFlags[10] = false;
                this.dialogFlags[11] = false;
                this.dialogFlags[12] = false;
                this.dialogFlags[13] = false;
                this.dialogFlags[14] = false;
                this.dialogFlags[15] = false;
                this.dialogFlags[16] = false;
                this.dialogFlags[17] = false;
                this.winDialogStart = 0;
                this.loseDialogStart = 0;
                hasDialog = true;
                break;
            }
            case 6: {
                this.dialogCount = 20;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 1;
                this.dialogKinds[1] = 2;
                this.dialogKinds[2] = 2;
                this.dialogKinds[3] = 1;
                this.dialogKinds[4] = 2;
                this.dialogKinds[5] = 1;
                this.dialogKinds[6] = 2;
                this.dialogKinds[7] = 2;
                this.dialogKinds[8] = 1;
                this.dialogKinds[9] = 2;
                this.dialogKinds[10] = 1;
                this.dialogKinds[11] = 2;
                this.dialogKinds[12] = 1;
                this.dialogKinds[13] = 2;
                this.dialogKinds[14] = 1;
                this.dialogKinds[15] = 2;
                this.dialogKinds[16] = 1;
                this.dialogKinds[17] = 2;
                this.dialogKinds[18] = 1;
                this.dialogKinds[19] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = false;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = true;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.dialogFlags[10] = false;
                this.dialogFlags[11] = false;
                this.dialogFlags[12] = false;
                this.dialogFlags[13] = true;
                this.dialogFlags[14] = false;
                this.dialogFlags[15] = false;
                this.dialogFlags[16] = false;
                this.dialogFlags[17] = false;
                this.dialogFlags[18] = false;
                this.dialogFlags[19] = false;
                this.winDialogStart = 7;
                this.loseDialogStart = 13;
                hasDialog = true;
                break;
            }
            case 7: {
                this.dialogCount = 13;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 1;
                this.dialogKinds[1] = 2;
                this.dialogKinds[2] = 1;
                this.dialogKinds[3] = 2;
                this.dialogKinds[4] = 1;
                this.dialogKinds[5] = 2;
                this.dialogKinds[6] = 2;
                this.dialogKinds[7] = 1;
                this.dialogKinds[8] = 1;
                this.dialogKinds[9] = 0;
                this.dialogKinds[10] = 2;
                this.dialogKinds[11] = 1;
                this.dialogKinds[12] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = true;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = true;
                this.dialogFlags[7] = false;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.dialogFlags[10] = true;
                this.dialogFlags[11] = false;
                this.dialogFlags[12] = false;
                this.bonus = 4;
                this.winDialogStart = 6;
                this.loseDialogStart = 10;
                hasDialog = true;
                break;
            }
            case 8: {
                this.dialogCount = 10;
                this.dialogKinds = new byte[this.dialogCount];
                this.dialogKinds[0] = 2;
                this.dialogKinds[1] = 1;
                this.dialogKinds[2] = 2;
                this.dialogKinds[3] = 1;
                this.dialogKinds[4] = 2;
                this.dialogKinds[5] = 1;
                this.dialogKinds[6] = 0;
                this.dialogKinds[7] = 2;
                this.dialogKinds[8] = 1;
                this.dialogKinds[9] = 0;
                this.dialogFlags = new boolean[this.dialogCount];
                this.dialogFlags[0] = true;
                this.dialogFlags[1] = false;
                this.dialogFlags[2] = false;
                this.dialogFlags[3] = false;
                this.dialogFlags[4] = true;
                this.dialogFlags[5] = false;
                this.dialogFlags[6] = false;
                this.dialogFlags[7] = true;
                this.dialogFlags[8] = false;
                this.dialogFlags[9] = false;
                this.winDialogStart = 4;
                this.loseDialogStart = 7;
                hasDialog = true;
                break;
            }
            default:
                break;
        }
        if (hasDialog) {
            this.loadDialogText();
            this.pendingSkill = 0;
        }
    }

    private void loadDialogText() {
        this.canvas.loadDialogImages();
        this.layoutTop = 36;
        this.layoutWidth = 280;
        this.cellX = 35;
        this.cellY = 254;
        this.cellW = 170;
        this.layoutX = 74;
        this.layoutRight = 280;
        this.cellH = 73;
        this.buttonX = 254;
        this.buttonW = 138;
        this.marginLeft = 23;
        this.marginTop = 40;
        this.scoreX = 22;
        this.scoreY = 14;
        this.scoreW = 138;
        this.scoreH = 50;
        this.lineHeight = (byte)(this.scoreH / GraphicsUtil.fontHeight);
        String text = this.canvas.resourceReader.readTextFile("info_dialog" + this.level + ".bmt");
        this.dialogLines = new String[this.dialogCount][];
        for (int i = 0; i < this.dialogCount; ++i) {
            switch (this.dialogKinds[i]) {
                case 0: {
                    this.dialogLines[i] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[" + i + "]", "\n", 0), GraphicsUtil.font, this.cellW);
                    break;
                }
                case 1: {
                    this.dialogLines[i] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[" + i + "]", "\n", 0), GraphicsUtil.font, this.buttonW);
                    break;
                }
                case 2: {
                    this.dialogLines[i] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[" + i + "]", "\n", 0), GraphicsUtil.font, this.scoreW);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void clearDialog() {
        this.canvas.unloadDialogImages();
        this.dialogKinds = null;
        this.dialogFlags = null;
        this.dialogCount = 0;
        this.skillSlot = 0;
        this.bonus = 0;
        this.winDialogStart = 0;
        this.loseDialogStart = 0;
        this.layoutTop = 0;
        this.layoutWidth = 0;
        this.cellX = 0;
        this.cellY = 0;
        this.cellW = 0;
        this.layoutX = 0;
        this.layoutRight = 0;
        this.cellH = 0;
        this.buttonX = 0;
        this.buttonW = 0;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.scoreX = 0;
        this.scoreY = 0;
        this.scoreW = 0;
        this.scoreH = 0;
        this.lineHeight = 0;
    }

    public final void openDialog() {
        this.dialogOpen = true;
        this.canvas.upperTextScroll = 0;
        this.canvas.lowerTextScroll = 0;
        this.cancelled = false;
    }

    public final void closeDialog() {
        this.dialogOpen = false;
        this.canvas.upperTextScroll = 0;
        this.canvas.lowerTextScroll = 0;
        this.confirmed = false;
    }

    public final void answerDialog(boolean yes) {
        if (yes) {
            this.confirmed = true;
            this.cancelled = false;
        } else {
            this.confirmed = false;
            this.cancelled = true;
        }
        int effect = GraphicsUtil.nextRandom(5) + 1;
        this.canvas.startTransition(effect, false);
    }

    private byte pickRandomHero() {
        int pick;
        do {
            pick = GraphicsUtil.nextRandom(7);
        } while (this.usedHeroes[pick]);
        int hero = pick + 1;
        this.usedHeroes[pick] = true;
        return (byte)hero;
    }

    private byte pickRandomOpponent(byte range) {
        int pick;
        do {
            pick = GraphicsUtil.nextRandom(7);
        } while (this.usedHeroes[pick] || pick == 6);
        int hero = pick + 1;
        this.usedHeroes[pick] = true;
        return (byte)hero;
    }

    private void setupFighter(byte slot, byte hero) {
        this.canvas.loadRoleBody(hero);
        this.fighters[slot].setType(hero, this.canvas.roleBodies[hero - 1]);
        int baseX = 0;
        int baseY = 0;
        int offsetX = 0;
        int offsetY = 0;
        byte[] skillList = null;
        byte[] costList = null;
        switch (slot) {
            case 0: {
                baseX = 95;
                baseY = 195;
                break;
            }
            case 1: {
                baseX = 187;
                baseY = 88;
                break;
            }
            case 2: {
                baseX = 53;
                baseY = 88;
                break;
            }
            case 3: {
                baseX = 150;
                baseY = 67;
                break;
            }
            default:
                break;
        }
        switch (hero) {
            case 1: {
                offsetX -= 73;
                offsetY += 4;
                skillList = new byte[]{1, 2, 3, 4};
                costList = new byte[]{1, 2, 2, 1};
                break;
            }
            case 2: {
                offsetX -= 68;
                offsetY += 10;
                skillList = new byte[]{5};
                costList = new byte[]{1};
                break;
            }
            case 3: {
                offsetX -= 77;
                offsetY -= 6;
                skillList = new byte[]{6, 7};
                costList = new byte[]{1, 2};
                break;
            }
            case 4: {
                offsetX -= 68;
                offsetY += 3;
                skillList = new byte[]{8, 9};
                costList = new byte[]{2, 3};
                break;
            }
            case 5: {
                offsetX -= 55;
                offsetY += 6;
                skillList = new byte[]{10, 11};
                costList = new byte[]{2, 2};
                break;
            }
            case 6: {
                offsetX -= 68;
                offsetY += 3;
                skillList = new byte[]{12, 13};
                costList = new byte[]{1, 2};
                break;
            }
            case 7: {
                offsetX -= 81;
                offsetY += 5;
                skillList = new byte[]{14};
                costList = new byte[]{3};
                break;
            }
            case 8: {
                offsetX -= 65;
                offsetY -= 7;
                skillList = new byte[]{15};
                costList = new byte[]{2};
                break;
            }
            default:
                break;
        }
        // Seat 1 is drawn mirrored, so its offset is mirrored about the anchor: the new offset is
        // -frameW - offset. An offset of -73 with frameW 100 becomes -27. frameW is read
        // after setType has run.
        if (slot == 1) {
            offsetX += -(this.fighters[slot].frameW + offsetX) - offsetX;
        }
        this.fighters[slot].posX = baseX + offsetX;
        this.fighters[slot].posY = baseY + offsetY;
        PlayerCharacter fighter = this.fighters[slot];
        // chainRanks rows are 12 wide, for ranks 3..A. rankCounts is 15 wide, for ranks 3..17.
        // cardGroups holds singles, pairs, triples and fours at indices 0..3.
        fighter.messages = new String[2];
        fighter.rankCounts = new byte[15];
        fighter.chainRanks = new byte[3][];
        for (int i = 0; i < fighter.chainRanks.length; ++i) {
            fighter.chainRanks[i] = new byte[12];
        }
        fighter.cardGroups = new byte[4][];
        fighter.chainSpares = new byte[2][];
        fighter.chainCounts = new byte[3];
        this.fighters[slot].skillIds = skillList;
        this.fighters[slot].skillCosts = costList;
        this.fighters[slot].setMode((byte)3);
    }

    public final void startSkillPrompt(byte id) {
        this.skillPending = true;
        this.skillId = id;
        this.skillStep = 0;
        switch (this.skillId) {
            case 1:
            case 6:
            case 8: {
                this.skillTargets = 2;
                return;
            }
            case 7: {
                this.skillTargets = (byte)(this.fighterCount - 1);
                return;
            }
            default: {
                this.skillTargets = 1;
                return;
            }
        }
    }

    public final void endSkillPrompt() {
        this.skillPending = false;
        this.skillTargets = 0;
    }

    public final void confirmSkillPrompt() {
        switch (this.skillId) {
            case 1: {
                if (this.skillStep == 0) {
                    this.passTurn((byte)0);
                    this.startTurnDelay();
                }
                break;
            }
            case 6: {
                if (this.skillStep == 0) {
                    this.openSkillMenu();
                    this.cursorIndex = this.targetIndex;
                    this.helpScroll = this.targetIndex;
                }
                break;
            }
            case 7: {
                if (this.chooseSkillTarget(this.fighters[0].skillIds[this.cursorIndex], (byte)(this.skillStep + 1))) {
                    if (this.unlockedItems[2]) {
                        this.closeSkillMenu();
                        this.castSkill((byte)0, this.cursorIndex);
                        break;
                    }
                    this.clearInfoText();
                    this.selectedMenu = 2;
                    this.attackType = 3;
                    this.canvas.changeState((byte)14);
                }
                break;
            }
            case 8: {
                if (this.unlockedItems[2]) {
                    this.closeSkillMenu();
                    this.castSkill((byte)0, this.cursorIndex);
                    break;
                }
                this.clearInfoText();
                this.selectedMenu = 2;
                this.attackType = 3;
                this.canvas.changeState((byte)14);
                break;
            }
            default:
                break;
        }
        this.endSkillPrompt();
    }

    public final void selectCards(byte[] cards) {
        for (int i = 0; i < this.fighters[0].handCount; ++i) {
            this.selectedCards[i] = false;
        }
        if (cards != null) {
            for (int i = 0; i < cards.length; ++i) {
                for (int j = 0; j < this.fighters[0].handCount; ++j) {
                    if (cards[i] == this.fighters[0].handCards[j]) {
                        this.selectedCards[j] = true;
                        break;
                    }
                }
            }
        }
    }

    public final void onPlayerConfirm() {
        if (this.targeting) {
            return;
        }
        switch (this.state) {
            case 1: {
                this.enterState((byte)2);
                return;
            }
            case 3: {
                this.placeBid((byte)0, this.selectedIndex);
                if (this.allDone) {
                    if (this.rankBonus == 0) {
                        this.enterState((byte)1);
                        return;
                    }
                    this.enterState((byte)4);
                    return;
                }
                this.nextTurn();
                return;
            }
            case 5: {
                if (this.currentFighter == 0) {
                    boolean anySelected = false;
                    for (int i = 0; i < this.fighters[0].handCount; ++i) {
                        if (this.selectedCards[i]) {
                            anySelected = true;
                        }
                    }
                    if (anySelected) {
                        if ((!this.bound || this.boundFighter == 0) && !this.fighters[0].frozen) {
                            int count = 0;
                            for (int i = 0; i < this.fighters[0].handCount; ++i) {
                                if (this.selectedCards[i]) {
                                    ++count;
                                }
                            }
                            byte[] cards = new byte[count];
                            int slot = 0;
                            for (int i = 0; i < this.fighters[0].handCount; ++i) {
                                if (this.selectedCards[i]) {
                                    cards[slot] = this.fighters[0].handCards[i];
                                    ++slot;
                                }
                            }
                            byte type;
                            if ((type = this.comboTypeOf(cards)) != 0 && this.beatsLastCombo(cards, type)) {
                                this.playCards((byte)0, cards, type);
                                this.cardCursor = 0;
                                this.selectedIndex = 0;
                                this.selectCards(null);
                                this.startTurnDelay();
                            }
                        }
                    } else if (this.comboOwner != 0 && this.comboOwner != -1) {
                        this.startSkillPrompt((byte)1);
                    }
                    this.canvas.playerIdleTimer = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void onPlayerHint() {
        if (this.state == 5) {
            this.aiPlay((byte)0);
            ++this.cardCursor;
            for (int i = 0; i < this.fighters[0].handCount; ++i) {
                if (this.selectedCards[i]) {
                    this.selectedIndex = i;
                    return;
                }
            }
        }
    }

    public final void openSkillMenu() {
        this.inSkillMenu = true;
        this.cursorIndex = 0;
        this.canvas.unloadMapImages();
        this.canvas.loadSkillImages();
        for (int i = 0; i < this.fighters[0].skillIds.length; ++i) {
            this.canvas.loadSkillIcon(this.fighters[0].skillIds[i]);
        }
        this.canvas.unloadTextName(3);
        this.canvas.unloadTextName(4);
        this.loadInfoText((byte)4);
        this.canvas.scrollPos = 0;
    }

    public final void closeSkillMenu() {
        this.inSkillMenu = false;
        this.canvas.unloadSkillImages();
        for (int i = 0; i < this.fighters[0].skillIds.length; ++i) {
            this.canvas.unloadSkillIcon(this.fighters[0].skillIds[i]);
        }
        this.canvas.loadTextName(3);
        this.canvas.loadTextName(4);
        this.canvas.loadMapImages(this.stageIndex + 1);
        this.clearInfoText();
    }

    public final void castSkill(byte attacker, byte slot) {
        this.activeFighter = attacker;
        this.targetIndex = slot;
        this.chosenSkill = this.fighters[attacker].skillIds[slot];
        this.targeting = true;
        this.canvas.skillUseFrame = 0;
        this.targetMode = 17;
        this.canvas.loadSkillIcon(this.chosenSkill);
        this.showSpeech(this.activeFighter, 5);
    }

    public final void finishSkill() {
        this.targeting = false;
        this.canvas.skillUseFrame = 0;
        this.targetMode = 0;
        this.canvas.unloadSkillIcon(this.chosenSkill);
        boolean restart = false;
        switch (this.chosenSkill) {
            case 1: {
                this.swapPending = true;
                break;
            }
            case 2: {
                this.moveCards = null;
                this.moveCards = new byte[1];
                this.moveCards[0] = this.fighters[this.targetFighter].handCards[0];
                this.fighters[this.targetFighter].removeFromHand(this.moveCards);
                break;
            }
            case 3: {
                this.skipTurn = true;
                break;
            }
            case 4: {
                this.trapped = true;
                break;
            }
            case 5: {
                if (this.skillStep == 0) {
                    this.multiplier <<= 1;
                    break;
                }
                if (this.skillStep == 1) {
                    this.multiplier = 1;
                }
                break;
            }
            case 6: {
                this.moveCards = null;
                this.moveCards = new byte[1];
                this.moveCards[0] = this.fighters[this.activeFighter].handCards[this.fighters[this.activeFighter].handCount - 1];
                this.fighters[this.activeFighter].removeFromHand(this.moveCards);
                break;
            }
            case 7: {
                this.moveCards = null;
                this.moveCards = new byte[3];
                int[] picks = new int[3];
                for (int i = 0; i < this.moveCards.length; ++i) {
                    picks[i] = GraphicsUtil.nextRandom(this.fighters[this.activeFighter].handCount);
                    // re-roll until the pick differs from every earlier one
                    for (int j = 0; j < i; ++j) {
                        for (; picks[i] == picks[j]; j = 0) {
                            picks[i] = GraphicsUtil.nextRandom(this.fighters[this.activeFighter].handCount);
                        }
                    }
                    this.moveCards[i] = this.fighters[this.activeFighter].handCards[picks[i]];
                }
                this.fighters[this.activeFighter].removeFromHand(this.moveCards);
                break;
            }
            case 8: {
                this.bound = true;
                this.boundFighter = this.activeFighter;
                this.boundCount = 0;
                break;
            }
            case 9: {
                this.moveCards = null;
                this.swapCards = null;
                this.moveCards = new byte[this.fighterCount - 1];
                this.swapCards = new byte[this.fighterCount - 1];
                int slot = 0;
                for (int i = 0; i < this.fighterCount; ++i) {
                    if (i != this.activeFighter) {
                        int pick = GraphicsUtil.nextRandom(this.fighters[i].handCount);
                        this.swapCards[slot] = this.fighters[i].handCards[pick];
                        this.fighters[i].handCards[pick] = this.fighters[this.activeFighter].handCards[this.fighters[this.activeFighter].handCount - 1 - slot];
                        this.moveCards[slot] = this.fighters[i].handCards[pick];
                        this.fighters[this.activeFighter].handCards[this.fighters[this.activeFighter].handCount - 1 - slot] = this.swapCards[slot];
                        ++slot;
                    }
                }
                break;
            }
            case 10: {
                // Skill 10 swaps the kitty cards now in the leader's hand for the caster's lowest
                // cards. kittyCards is rewritten to show the cards the leader got in their place.
                this.targetFighter = this.leader;
                this.swapCards = null;
                this.swapCards = new byte[this.kittyCards.length];
                for (int i = 0; i < this.kittyCards.length; ++i) {
                    int j = 0;
                    while (j < this.fighters[this.targetFighter].handCards.length) {
                        if (this.fighters[this.targetFighter].handCards[j] != this.kittyCards[i]) {
                            ++j;
                            continue;
                        }
                        byte temp = this.fighters[this.targetFighter].handCards[j];
                        this.fighters[this.targetFighter].handCards[j] = this.fighters[this.activeFighter].handCards[this.fighters[this.activeFighter].handCount - 1 - i];
                        this.fighters[this.activeFighter].handCards[this.fighters[this.activeFighter].handCount - 1 - i] = temp;
                        this.kittyCards[i] = this.fighters[this.targetFighter].handCards[j];
                        this.swapCards[i] = temp;
                        break;
                    }
                }
                break;
            }
            case 11: {
                restart = true;
                break;
            }
            case 12: {
                this.dealCards();
                break;
            }
            case 13: {
                this.comboOwner = this.activeFighter;
                this.currentFighter = this.activeFighter;
                if (this.activeFighter == 0) {
                    this.startTurnDelay();
                    break;
                }
                this.aiPending = false;
                break;
            }
            case 14: {
                this.moveCards = null;
                this.swapCards = null;
                this.moveCards = new byte[this.fighterCount - 1];
                this.swapCards = new byte[this.fighterCount - 1];
                int[] picks = new int[this.moveCards.length];
                int slot = 0;
                for (int i = 0; i < this.moveCards.length; ++i) {
                    picks[i] = GraphicsUtil.nextRandom(this.fighters[this.activeFighter].handCount);
                    for (int j = 0; j < i; ++j) {
                        for (; picks[i] == picks[j]; j = 0) {
                            picks[i] = GraphicsUtil.nextRandom(this.fighters[this.activeFighter].handCount);
                        }
                    }
                    this.moveCards[i] = this.fighters[this.activeFighter].handCards[picks[i]];
                }
                for (int i = 0; i < this.fighterCount; ++i) {
                    if (i != this.activeFighter) {
                        byte temp = this.fighters[i].handCards[0];
                        this.fighters[i].handCards[0] = this.moveCards[slot];
                        this.fighters[this.activeFighter].handCards[picks[slot]] = temp;
                        this.swapCards[slot] = temp;
                        ++slot;
                    }
                }
                this.lastMove = 14;
                this.startSkillPrompt((byte)9);
                break;
            }
            case 15: {
                this.fighters[this.targetFighter].frozen = true;
                this.fighters[this.targetFighter].freezePasses = 0;
                break;
            }
            default:
                break;
        }
        for (byte k = 0; k < this.fighterCount; ++k) {
            this.countRanks(k);
            this.analyzeHand(k);
        }
        PlayerCharacter fighter = this.fighters[this.activeFighter];
        // The cost is taken from skillCharges, the charge count, and floored at 0.
        byte cost = this.fighters[this.activeFighter].skillCosts[this.targetIndex];
        fighter.skillCharges -= cost;
        if (fighter.skillCharges < 0) {
            fighter.skillCharges = 0;
        }
        if (restart) {
            switch (this.chosenSkill) {
                case 11: {
                    this.leader = -1;
                    this.enterState((byte)0);
                    break;
                }
                default:
                    break;
            }
        }
        this.lastMove = this.chosenSkill;
        this.startSkillPrompt((byte)9);
    }

    public final boolean canUseSkill(byte who, byte slot) {
        if (this.ready && (this.fighters[who].type != 1 || this.unlockedSkills[slot])
                && this.fighters[who].skillCharges >= this.fighters[who].skillCosts[slot]) {
            boolean usable = false;
            switch (this.fighters[who].skillIds[slot]) {
                case 1: {
                    if (this.state == 2) {
                        this.lastSkillId = this.fighters[who].skillIds[slot];
                        usable = true;
                    }
                    break;
                }
                case 2: {
                    if (this.state == 5) {
                        usable = true;
                    }
                    break;
                }
                case 3: {
                    if (this.state == 6 && this.partner != who && !this.isTeammate(who, this.partner)) {
                        this.lastSkillId = this.fighters[who].skillIds[slot];
                        usable = true;
                    }
                    break;
                }
                case 4: {
                    if (this.state == 3 && who == 0) {
                        this.lastSkillId = this.fighters[who].skillIds[slot];
                        usable = true;
                    }
                    break;
                }
                case 5: {
                    if (this.state == 5) {
                        usable = true;
                    }
                    break;
                }
                case 6: {
                    if (this.state == 5 && this.fighters[who].handCount > 1) {
                        usable = true;
                    }
                    break;
                }
                case 7: {
                    if (this.state == 5 && this.fighters[who].handCount > 3) {
                        usable = true;
                    }
                    break;
                }
                case 8: {
                    if (this.state == 5 && this.comboOwner == -1 && this.fighters[who].playsNeeded > 1) {
                        usable = true;
                    }
                    break;
                }
                case 9: {
                    if (this.state == 5 && this.fighters[who].handCount > this.fighterCount - 1) {
                        usable = true;
                    }
                    break;
                }
                case 10: {
                    if (this.state == 4 && who != this.leader) {
                        this.lastSkillId = this.fighters[who].skillIds[slot];
                        usable = true;
                    }
                    break;
                }
                case 11: {
                    if (this.state == 5) {
                        usable = true;
                    }
                    break;
                }
                case 12: {
                    if (this.state == 3) {
                        this.lastSkillId = this.fighters[who].skillIds[slot];
                        usable = true;
                    }
                    break;
                }
                case 13: {
                    if (this.state == 5 && this.comboOwner != -1 && !this.bound) {
                        usable = true;
                    }
                    break;
                }
                case 14: {
                    if (this.state == 5 && this.fighters[who].handCount > this.fighterCount - 1) {
                        usable = true;
                    }
                    break;
                }
                case 15: {
                    if (this.state == 5) {
                        usable = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // computer players only use a skill when it looks worthwhile
            if (usable && who != 0) {
                boolean worthwhile = false;
                PlayerCharacter fighter = this.fighters[who];
                switch (fighter.skillIds[slot]) {
                    case 1: {
                        if (fighter.strength > 8) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 2: {
                        if (who != this.leader) {
                            this.targetFighter = this.leader;
                        } else {
                            this.targetFighter = fighter.opponents[GraphicsUtil.nextRandom(fighter.opponents.length)];
                        }
                        if (this.highestSingle > 13 && (fighter.playsNeeded < 3 && this.fighters[this.targetFighter].handCount > 1
                                || GraphicsUtil.nextRandom(3) == 0 && this.fighters[this.targetFighter].handCount > 10)) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.partner != who && !this.isTeammate(who, this.partner)) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 5: {
                        if (this.comboOwner == -1) {
                            if (fighter.playsNeeded == 1) {
                                worthwhile = true;
                                this.skillStep = 0;
                            }
                            break;
                        }
                        // With a combo on the table, a computer seat resets a raised multiplier
                        // (step 1) only in one case. It needs playsNeeded above 2, no teammate
                        // under 3 cards, and an opponent under 3 cards. With a free lead it doubles
                        // (step 0) only when one play is left.
                        if (this.multiplier > 1 && fighter.playsNeeded > 2 && !this.teammateHasFewer(who, 3) && this.opponentHasFewer(who, 3)) {
                            worthwhile = true;
                            this.skillStep = 1;
                        }
                        break;
                    }
                    case 6: {
                        if (GraphicsUtil.nextRandom(3) == 0 && fighter.cardGroups[0] != null
                                && fighter.lowRank == this.cardRank(fighter.cardGroups[0][fighter.cardGroups[0].length - 1])) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 7: {
                        if (this.comboOwner == -1 && fighter.handCount == 4
                                || fighter.cardGroups[0] != null && fighter.cardGroups[0].length > 3 && fighter.handCount > 3 && fighter.handCount < 6) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 8: {
                        if (GraphicsUtil.nextRandom(3) == 0 && fighter.playsNeeded < 5 || fighter.playsNeeded == 2) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 9: {
                        if (GraphicsUtil.nextRandom(5) == 0 && fighter.lowRank < 7 && !this.opponentHasFewer(who, 10)) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 10: {
                        for (int i = 0; i < this.kittyCards.length; ++i) {
                            if (this.cardRank(this.kittyCards[i]) > 13) {
                                worthwhile = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (fighter.playsNeeded > 2 && !this.teammateHasFewer(who, 3) && this.opponentHasFewer(who, 3)) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 12: {
                        if (fighter.strength < 6) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 13: {
                        if (this.isOpponent(who, this.comboOwner) && (this.comboRankOf(this.lastCombo, this.comboType) > 14 || this.comboType > 6)) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 14: {
                        if (!this.opponentHasFewer(who, 6) && this.highestSingle > 14 && !fighter.hasRocket && fighter.rankCounts[12] < 2) {
                            worthwhile = true;
                        }
                        break;
                    }
                    case 15: {
                        if (who != this.leader) {
                            this.targetFighter = this.leader;
                        } else {
                            this.targetFighter = fighter.opponents[GraphicsUtil.nextRandom(fighter.opponents.length)];
                        }
                        if (this.targetFighter != this.comboOwner) {
                            worthwhile = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (!worthwhile) {
                    usable = false;
                }
            }
            return usable;
        }
        return false;
    }

    public final boolean chooseSkillTarget(byte skill, byte target) {
        boolean allowed = false;
        switch (skill) {
            case 2: {
                this.targetFighter = target;
                if (this.fighters[this.targetFighter].handCount > 1) {
                    break;
                }
                return allowed;
            }
            case 15: {
                this.targetFighter = target;
                if (this.targetFighter != this.comboOwner) {
                    break;
                }
                return allowed;
            }
            default:
                break;
        }
        allowed = true;
        return allowed;
    }

    public final void checkSkills() {
        if (this.actionPending) {
            byte slot = 0;
            while (slot < this.fighters[this.currentFighter].skillIds.length) {
                if (!this.canUseSkill(this.currentFighter, slot)) {
                    ++slot;
                    continue;
                }
                if (this.currentFighter == 0) {
                    if (this.fighters[0].skillIds[slot] == 1 && this.unlockedSkills[0] || this.fighters[0].skillIds[slot] == 3 && this.unlockedSkills[2]
                            || this.fighters[0].skillIds[slot] == 10 || this.fighters[0].skillIds[slot] == 12) {
                        this.needsAction = true;
                        this.targetIndex = slot;
                    }
                } else {
                    this.castSkill(this.currentFighter, slot);
                }
                break;
            }
            this.actionPending = false;
        }
        if (this.needsAction) {
            this.startSkillPrompt((byte)6);
            this.needsAction = false;
        }
    }

    /**
     * Adds points toward skill charges; every 10 points become one charge in skillCharges, capped
     * at 3. With skillCharges 1 and skillPoints 7, adding 5 gives skillCharges 2 and skillPoints 2.
     * It also arms the floating points display. Does nothing unless ready is set.
     */
    private void addSkillPoints(byte who, int points) {
        if (!this.ready) {
            return;
        }
        PlayerCharacter fighter = this.fighters[who];
        fighter.skillPoints += points;
        if (fighter.skillCharges < 3 && fighter.skillPoints > 9) {
            fighter.skillCharges += fighter.skillPoints / 10;
            fighter.skillPoints %= 10;
            if (fighter.skillCharges > 3) {
                fighter.skillCharges = 3;
            }
        }
        if (fighter.skillCharges == 3) {
            fighter.skillPoints = 0;
        }
        this.damageShown = true;
        this.damageTimer = 0;
        this.lastDamage = (byte)points;
    }

    public final void endBonusEffect() {
        this.bonusActive = false;
        this.canvas.bonusFrame = 0;
        this.bonusTimer = 0;
    }

    public final void showSpeech(byte who, int category) {
        if (this.musicOn && !this.textShown && who != 0) {
            this.textShown = true;
            this.textFighter = who;
            this.canvas.speechTimer = 0;
            switch (category) {
                case 1: {
                    int idx = GraphicsUtil.nextRandom(5);
                    this.textLines = GraphicsUtil.wrapText(this.playLines[idx], GraphicsUtil.font, 72);
                    return;
                }
                case 2: {
                    int idx = GraphicsUtil.nextRandom(5);
                    this.textLines = GraphicsUtil.wrapText(this.beatenLines[idx], GraphicsUtil.font, 72);
                    return;
                }
                case 3: {
                    int idx = GraphicsUtil.nextRandom(2);
                    this.textLines = GraphicsUtil.wrapText(this.hurryLines[idx], GraphicsUtil.font, 72);
                    return;
                }
                case 4: {
                    int idx = GraphicsUtil.nextRandom(2);
                    this.textLines = GraphicsUtil.wrapText(this.fighters[this.textFighter].messages[idx], GraphicsUtil.font, 72);
                    return;
                }
                case 5: {
                    this.textLines = GraphicsUtil.wrapText("看我的" + this.skillNames[this.chosenSkill - 1], GraphicsUtil.font, 72);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void hideSpeech() {
        this.textShown = false;
        this.textFighter = -1;
        this.canvas.speechTimer = 0;
        if (this.textLines != null) {
            for (int i = 0; i < this.textLines.length; ++i) {
                this.textLines[i] = null;
            }
            this.textLines = null;
        }
    }

    public final void enterState(byte newState) {
        this.hideHud();
        this.canvas.setPaused(false);
        this.actionPending = true;
        switch (newState) {
            case 0: {
                this.aiPending = false;
                this.countingDown = false;
                this.waitingNext = false;
                for (int i = 0; i < this.kittyCards.length; ++i) {
                    this.kittyCards[i] = 0;
                }
                for (int i = 0; i < this.playedRankCounts.length; ++i) {
                    this.playedRankCounts[i] = 0;
                }
                this.highestSingle = 17;
                this.lastCombo = null;
                this.comboType = 0;
                this.comboOwner = -1;
                this.nextFighter = -1;
                this.partner = -1;
                this.rankBonus = 0;
                this.multiplier = this.stages[this.stageIndex].level;
                this.selectedIndex = 0;
                this.turnSide = 1;
                this.cardCursor = 0;
                if (this.leader == -1) {
                    this.currentFighter = (byte)GraphicsUtil.nextRandom(this.fighterCount);
                } else {
                    this.currentFighter = this.nextPlayer(this.currentFighter);
                    this.leader = -1;
                }
                this.targetIndex = 0;
                this.activeFighter = 0;
                this.targetFighter = 0;
                this.trapped = false;
                this.skipTurn = false;
                this.bound = false;
                this.boundFighter = 0;
                this.boundCount = 0;
                this.swapPending = false;
                this.actionPending = false;
                this.lastMove = 0;
                this.moveCards = null;
                this.swapCards = null;
                this.lastSkillId = 0;
                for (int i = 0; i < this.fighterCount; ++i) {
                    this.fighters[i].frozen = false;
                    this.fighters[i].freezePasses = 0;
                }
                if (this.unlockedItems[3]) {
                    this.fighters[0].fillSkillCharges(3, 0);
                }
                if (this.purchased) {
                    --this.pendingTurns;
                    if (this.pendingTurns == 0) {
                        this.purchased = false;
                        break;
                    }
                    this.buildBonusHand();
                    this.paidOk = true;
                    this.turnFlag = 1;
                    break;
                }
                this.paidOk = true;
                this.turnFlag = 0;
                break;
            }
            case 1: {
                this.canvas.loadCardImages();
                this.canvas.cardsToDeal = this.deck.length - this.kittyCards.length;
                this.canvas.dealSeat = 0;
                this.dealCards();
                break;
            }
            case 2:
            case 4:
            case 6: {
                for (byte b = 0; b < this.fighterCount; ++b) {
                    this.countRanks(b);
                    this.analyzeHand(b);
                }
                this.actionCount = 0;
                if (newState == 4) {
                    byte bidder = this.pendingFighter;
                    this.changed = false;
                    this.pendingFighter = -1;
                    this.turnsLeft = 0;
                    this.leader = bidder;
                    this.currentFighter = bidder;
                    byte[] merged = new byte[this.fighters[bidder].handCards.length + this.kittyCards.length];
                    System.arraycopy(this.fighters[bidder].handCards, 0, merged, 0, this.fighters[bidder].handCards.length);
                    for (int k = this.fighters[bidder].handCards.length; k < merged.length; ++k) {
                        merged[k] = this.kittyCards[k - this.fighters[bidder].handCards.length];
                    }
                    this.fighters[bidder].load(merged);
                    this.countRanks(bidder);
                    for (byte b = 0; b < this.fighterCount; ++b) {
                        this.analyzeHand(b);
                        this.fighters[b].opponents = null;
                        this.fighters[b].teammates = null;
                        byte[] opponentList;
                        if (b == this.leader) {
                            int count = 0;
                            opponentList = new byte[this.fighterCount - 1];
                            for (byte other = 0; other < this.fighterCount; ++other) {
                                if (other != this.leader) {
                                    opponentList[count] = other;
                                    ++count;
                                }
                            }
                        } else {
                            opponentList = new byte[1];
                            opponentList[0] = this.leader;
                        }
                        this.fighters[b].opponents = opponentList;
                        byte[] teammateList;
                        if (b != this.leader) {
                            int count = 0;
                            teammateList = new byte[this.fighterCount - 1];
                            for (byte other = 0; other < this.fighterCount; ++other) {
                                if (other != this.leader) {
                                    teammateList[count] = other;
                                    ++count;
                                }
                            }
                        } else {
                            teammateList = null;
                        }
                        this.fighters[b].teammates = teammateList;
                    }
                    if (bidder == 0) {
                        this.selectedCards = null;
                        this.selectedCards = new boolean[this.fighters[0].handCards.length];
                        this.selectedIndex = 0;
                    } else {
                        this.startAiDelay();
                    }
                    this.fighters[bidder].setMode((byte)1);
                }
                break;
            }
            case 3: {
                if (this.swapPending) {
                    switch (this.chosenSkill) {
                        case 1: {
                            this.currentFighter = this.activeFighter;
                            break;
                        }
                        default:
                            break;
                    }
                    this.activeFighter = -1;
                    this.swapPending = false;
                }
                this.allDone = false;
                this.turnsLeft = 4;
                if (this.currentFighter != 0) {
                    this.startAiDelay();
                }
                break;
            }
            case 5: {
                this.canvas.unloadCardImages();
                break;
            }
            case 7: {
                if (this.skipTurn) {
                    for (byte b = 1; b < this.fighterCount; ++b) {
                        if (b != this.partner && !this.isTeammate(b, this.partner)) {
                            this.fighters[b].setMode((byte)1);
                        } else {
                            this.fighters[b].setMode((byte)2);
                        }
                    }
                    this.skipTurn = false;
                } else {
                    if (this.partner == this.leader) {
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (this.partner == i) {
                                this.fighters[i].setMode((byte)1);
                            } else {
                                this.fighters[i].setMode((byte)2);
                            }
                        }
                    } else {
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (i != this.leader) {
                                this.fighters[i].setMode((byte)1);
                            } else {
                                this.fighters[i].setMode((byte)2);
                            }
                        }
                    }
                    byte winner = this.partner;
                    int stake = this.rankBonus * this.multiplier;
                    if (winner == 0 && this.unlockedItems[3]) {
                        stake <<= 1;
                    }
                    int total = stake * (this.fighterCount - 1);
                    // totalScore and roundScore always move together by the same amounts.
                    if (winner == this.leader) {
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (i != this.leader) {
                                this.fighters[i].totalScore -= stake;
                                this.fighters[i].roundScore -= stake;
                            }
                        }
                        this.fighters[this.leader].totalScore += total;
                        this.fighters[this.leader].roundScore += total;
                    } else {
                        this.fighters[this.leader].totalScore -= total;
                        this.fighters[this.leader].roundScore -= total;
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (i != this.leader) {
                                this.fighters[i].totalScore += stake;
                                this.fighters[i].roundScore += stake;
                            }
                        }
                    }
                    int cardsLeft = 0;
                    if (this.partner == this.leader) {
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (i != this.leader) {
                                cardsLeft += this.fighters[i].handCount;
                            }
                        }
                    } else {
                        cardsLeft = 0 + this.fighters[this.leader].handCount;
                    }
                    this.addSkillPoints(this.partner, 3 + (cardsLeft >> 1));
                }
                this.showHud();
                this.roundOver = false;
                // While seat 0 is at zero or above, the match ends as soon as any opponent's
                // totalScore reaches 0 or below. A negative seat 0 ends the match only in story
                // mode (gameMode 1); in gameMode 2 play continues.
                if (this.fighters[0].totalScore >= 0) {
                    for (int i = 1; i < this.fighterCount; ++i) {
                        if (this.fighters[i].totalScore <= 0) {
                            this.playerWon = true;
                            this.roundOver = true;
                            break;
                        }
                    }
                } else {
                    this.playerWon = false;
                    if (this.gameMode == 1) {
                        this.roundOver = true;
                    }
                }
                // Story mode saves after every round so the battle can be resumed. Only seat 1's
                // totalScore is stored, and startGame gives that value to every opponent on resume.
                if (this.gameMode == 1) {
                    this.savedEnergy = this.fighters[0].totalScore;
                    if (this.levelStage == this.stageIndex) {
                        this.savedActor = this.levelStage;
                        this.savedCount = this.fighters[1].totalScore;
                    }
                    this.resumeAvailable = true;
                    this.saveData((byte)2);
                    break;
                }
                if (this.gameMode == 2) {
                    boolean won;
                    if (this.partner == this.leader) {
                        won = this.partner == 0;
                    } else {
                        won = this.leader != 0;
                    }
                    if (won) {
                        this.winsByHero[this.fighters[0].type - 1]++;
                    } else {
                        this.lossesByHero[this.fighters[0].type - 1]++;
                    }
                    // In free mode the hero's score becomes its current totalScore, and startGame
                    // uses it as that hero's starting totalScore next time.
                    this.scoreByHero[this.fighters[0].type - 1] = this.fighters[0].totalScore;
                    if (this.fighters[0].totalScore > this.bestScore) {
                        this.bestScore = this.fighters[0].totalScore;
                    }
                    this.saveData((byte)3);
                }
                break;
            }
            default:
                break;
        }
        this.state = newState;
    }

    private void dealCards() {
        for (byte card = 1; card < this.deck.length + 1; ++card) {
            this.deck[card - 1] = card;
        }
        this.deckLeft = this.deck.length;
        byte[][] hands = new byte[this.fighterCount][this.handSize];
        int firstDealt = 0;
        if (this.purchased) {
            for (int k = 0; k < this.randomHand.length; ++k) {
                hands[0][k] = this.deck[this.randomHand[k] - 1];
                this.deck[this.randomHand[k] - 1] = this.deck[this.deckLeft - 1];
                --this.deckLeft;
            }
            for (int k = this.randomHand.length; k < this.handSize; ++k) {
                int pick = GraphicsUtil.nextRandom(this.deckLeft);
                hands[0][k] = this.deck[pick];
                this.deck[pick] = this.deck[this.deckLeft - 1];
                --this.deckLeft;
            }
            firstDealt = 1;
        }
        for (int k = 0; k < this.handSize; ++k) {
            for (int p = firstDealt; p < this.fighterCount; ++p) {
                int pick = GraphicsUtil.nextRandom(this.deckLeft);
                hands[p][k] = this.deck[pick];
                this.deck[pick] = this.deck[this.deckLeft - 1];
                --this.deckLeft;
            }
        }
        for (byte b = 0; b < this.fighterCount; ++b) {
            this.fighters[b].load(hands[b]);
        }
        // After the deal, deckLeft equals kittyCards.length (3 or 8). The undrawn cards are
        // therefore exactly the first slots of deck, and they are copied out as the kitty.
        for (int k = 0; k < this.kittyCards.length; ++k) {
            this.kittyCards[k] = this.deck[k];
            --this.deckLeft;
        }
        this.selectedCards = new boolean[this.fighters[0].handCards.length];
        this.sortCards((byte)1, this.kittyCards, 0, this.kittyCards.length);
    }

    private void placeBid(byte who, int bid) {
        this.fighters[who].bid = (byte)bid;
        if (bid > 0) {
            this.rankBonus = (byte)bid;
            this.pendingFighter = who;
            this.turnsLeft = 4 - this.rankBonus;
        }
        if (bid == 3) {
            this.allDone = true;
        }
        if (!this.allDone && this.actionCount == this.fighterCount - 1) {
            this.allDone = true;
        }
        ++this.actionCount;
        this.changed = true;
    }

    private void startTurnDelay() {
        this.canvas.setPaused(true);
        this.countingDown = true;
        this.countdownTicks = 0;
    }

    public final void updateTurnDelay() {
        if (this.countingDown) {
            if (this.countdownTicks > 10) {
                this.countingDown = false;
                this.nextFighter = -1;
                this.nextTurn();
            }
            ++this.countdownTicks;
        }
    }

    public final void nextTurn() {
        this.actionPending = true;
        this.prevFighter = this.currentFighter;
        this.currentFighter = this.nextPlayer(this.currentFighter);
        if (this.state != 2 && this.state != 4 && this.state != 6) {
            if (this.currentFighter == this.comboOwner) {
                this.setLastCombo(null);
            }
            if (this.currentFighter != 0) {
                this.canvas.setPaused(true);
                this.startAiDelay();
            } else {
                this.canvas.setPaused(false);
                this.cardCursor = 0;
            }
        }
        if (this.state == 3) {
            this.changed = false;
        }
    }

    private void startAiDelay() {
        this.waitingNext = true;
        this.aiPending = true;
        this.aiDelayTicks = 0;
    }

    private void endAiDelay() {
        this.waitingNext = false;
        this.nextFighter = -1;
        if (this.currentFighter != 0) {
            this.nextTurn();
        }
    }

    public final void updateAiDelay() {
        if (this.waitingNext) {
            if (this.aiDelayTicks > 10) {
                if (this.state == 3) {
                    if (this.allDone) {
                        if (this.rankBonus == 0) {
                            this.enterState((byte)1);
                        } else {
                            this.enterState((byte)4);
                        }
                    } else {
                        this.endAiDelay();
                    }
                } else {
                    this.endAiDelay();
                }
            }
            ++this.aiDelayTicks;
        }
    }

    public final byte nextPlayer(int seat) {
        int next = 0;
        switch (seat) {
            case 0:
                next = 1;
                break;
            case 1:
                if (this.deckCount != 1) {
                    next = 3;
                    break;
                }
                // with three players seat 1 is followed by seat 2
            case 3:
                next = 2;
                break;
            case 2:
                next = 0;
                break;
            default:
                break;
        }
        return (byte)next;
    }

    private boolean isTeammate(byte who, byte other) {
        boolean result = false;
        if (this.fighters[who].teammates != null) {
            for (int i = 0; i < this.fighters[who].teammates.length; ++i) {
                if (other == this.fighters[who].teammates[i]) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    private boolean teammateHasFewer(byte who, int count) {
        boolean result = false;
        if (this.fighters[who].teammates != null) {
            for (int i = 0; i < this.fighters[who].teammates.length; ++i) {
                if (this.fighters[this.fighters[who].teammates[i]].handCount < count) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    private boolean isOpponent(byte who, byte other) {
        boolean result = false;
        if (this.fighters[who].opponents != null) {
            for (int i = 0; i < this.fighters[who].opponents.length; ++i) {
                if (other == this.fighters[who].opponents[i]) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    private boolean opponentHasFewer(byte who, int count) {
        boolean result = false;
        if (this.fighters[who].opponents != null) {
            for (int i = 0; i < this.fighters[who].opponents.length; ++i) {
                if (this.fighters[this.fighters[who].opponents[i]].handCount < count) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    private void passTurn(byte who) {
        this.nextFighter = who;
        this.fighters[who].passedType = this.comboType;
        this.fighters[who].passedRank = this.comboRank;
        // A seat frozen by skill 15 passes twice. The first pass sets freezePasses to 2 and keeps
        // frozen set; the second pass clears it.
        if (this.fighters[who].frozen) {
            if (this.fighters[who].freezePasses < 1) {
                this.fighters[who].freezePasses++;
                this.fighters[who].freezePasses++;
                return;
            }
            this.fighters[who].frozen = false;
            return;
        }
        if (this.bound) {
            if (this.boundCount < this.fighterCount - 2) {
                ++this.boundCount;
                return;
            }
            this.boundCount = 0;
            this.boundFighter = 0;
            this.bound = false;
        }
    }

    private void playCards(byte who, byte[] cards, byte type) {
        if (this.comboOwner != -1 && !this.isTeammate(who, this.comboOwner)) {
            byte previousOwner = this.comboOwner;
            this.comboRankOf(this.lastCombo, this.comboType);
            if (GraphicsUtil.nextRandom(2) == 0) {
                this.fighters[previousOwner].setMode((byte)2);
                this.showSpeech(previousOwner, 2);
            }
        }
        this.comboOwner = who;
        this.comboType = type;
        this.setLastCombo(cards);
        this.fighters[who].removeFromHand(cards);
        this.fighters[who].passedType = 0;
        this.fighters[who].passedRank = 17;
        for (byte k = 0; k < cards.length; ++k) {
            if (this.fighters[who].rankCounts[this.cardRank(cards[k]) - 3] > 0) {
                this.fighters[who].rankCounts[this.cardRank(cards[k]) - 3]--;
            }
        }
        if (this.comboType == 13 || this.comboType == 14) {
            this.fighters[who].bombCount++;
            if (this.deckCount == 1) {
                this.multiplier <<= 1;
            } else if (this.lastCombo.length > 5 && this.lastCombo.length < 8) {
                this.multiplier <<= 1;
            } else if (this.lastCombo.length == 8 || this.comboType == 14) {
                this.multiplier *= 3;
            }
        }
        if (this.fighters[who].handCount > 0) {
            if (who == 0) {
                this.sortHand(who, this.turnSide);
            } else {
                this.sortHand((int)who, (byte)1);
            }
            this.analyzeHand(who);
        } else {
            this.partner = who;
            this.enterState((byte)6);
        }
        // playedRankCounts tracks how many cards of each rank have been played this round, indexed
        // by rank minus 3.
        for (int k = 0; k < cards.length; ++k) {
            this.playedRankCounts[this.cardRank(cards[k]) - 3]++;
        }
        if (this.playedRankCounts[this.playedRankCounts.length - 1] == 1) {
            if (this.playedRankCounts[this.playedRankCounts.length - 2] == 1) {
                for (int k = this.playedRankCounts.length - 3; k >= 0; --k) {
                    if (this.playedRankCounts[k] != 4) {
                        this.highestSingle = (byte)(k + 3);
                        break;
                    }
                }
            } else {
                this.highestSingle = 16;
            }
        } else {
            this.highestSingle = 17;
        }
        boolean bombPlayed = false;
        if (this.comboType == 14 || this.comboType == 13) {
            byte kind = (byte)(this.comboType - 12);
            this.bonusActive = true;
            this.bonusType = kind;
            this.canvas.bonusFrame = 0;
            switch (kind) {
                case 1:
                    this.bonusTimer = 5;
                    break;
                case 2:
                    this.bonusTimer = 15;
                    break;
                default:
                    break;
            }
            if (who == this.leader) {
                for (int i = 0; i < this.fighterCount; ++i) {
                    if (who != i) {
                        this.fighters[i].setMode((byte)2);
                    }
                }
            } else {
                for (int i = 0; i < this.fighterCount; ++i) {
                    if (i != this.leader) {
                        this.fighters[i].setMode((byte)1);
                    } else {
                        this.fighters[i].setMode((byte)2);
                    }
                }
            }
            bombPlayed = true;
        }
        if (!bombPlayed) {
            this.playMusic();
        }
        byte playedType = this.comboType;
        this.comboRankOf(cards, this.comboType);
        switch (playedType) {
            case 4:
            case 5:
            case 6:
                this.addSkillPoints(who, 2);
                break;
            case 7:
                this.addSkillPoints(who, 3);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                this.addSkillPoints(who, 4);
                break;
            case 13:
            case 14:
                this.addSkillPoints(who, 5);
                break;
            default:
                break;
        }
        this.comboRankOf(cards, this.comboType);
        if (this.lastCombo != null) {
            if (GraphicsUtil.nextRandom(3) == 0) {
                this.fighters[who].setMode((byte)1);
                this.showSpeech(who, 1);
                return;
            }
        } else {
            if (GraphicsUtil.nextRandom(2) == 0) {
                this.fighters[who].setMode((byte)1);
                this.showSpeech(who, 1);
            }
        }
    }

    private void setLastCombo(byte[] cards) {
        this.lastCombo = null;
        if (cards != null) {
            this.lastCombo = new byte[cards.length];
            System.arraycopy(cards, 0, this.lastCombo, 0, cards.length);
            this.comboRank = this.comboRankOf(this.lastCombo, this.comboType);
            this.sortCards((byte)2, this.lastCombo, 0, this.lastCombo.length);
            return;
        }
        this.comboOwner = -1;
        this.comboType = 0;
        this.comboRank = 0;
    }

    private byte comboRankOf(byte[] cards, byte type) {
        this.sortCards((byte)1, cards, 0, cards.length);
        int start = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 13: {
                start = 0;
                break;
            }
            case 4:
            case 5:
            case 9:
            case 10: {
                for (int i = 0; i < cards.length - 2; ++i) {
                    if (this.cardRank(cards[i]) == this.cardRank(cards[i + 2])) {
                        start = i;
                        break;
                    }
                }
                break;
            }
            case 11:
            case 12: {
                for (int i = 0; i < cards.length - 3; ++i) {
                    if (this.cardRank(cards[i]) == this.cardRank(cards[i + 3])) {
                        start = i;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        return this.cardRank(cards[start]);
    }

    private boolean beatsLastCombo(byte[] combo, byte newType) {
        if (this.comboType == 14) {
            return false;
        }
        if (this.comboType != 0 && (newType != 13 || this.comboType == 13) && newType != 14) {
            if (newType == this.comboType && this.comboType == 13 && (combo.length > this.lastCombo.length
                    || combo.length == this.lastCombo.length && this.comboRankOf(combo, newType) > this.comboRank)) {
                return true;
            }
            if (newType == this.comboType && this.comboType != 13 && combo.length == this.lastCombo.length && this.comboRankOf(combo, newType) > this.comboRank) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final void showHud() {
        this.canvas.loadScoreImages();
        this.hudDirty = true;
        this.canvas.scoreDelay = 0;
        this.canvas.scoreSlideX = 0;
    }

    public final void hideHud() {
        this.canvas.unloadScoreImages();
        this.hudDirty = false;
        this.canvas.scoreDelay = 0;
        this.canvas.scoreSlideX = 0;
    }

    private void sortCards(byte mode, byte[] cards, int start, int length) {
        GraphicsUtil.sortDescendingRange(cards, 0, length);
        // mode 2 moves cards of equal rank together, biggest groups first
        if (mode == 2) {
            byte[] grouped = new byte[length];
            boolean[] used = new boolean[grouped.length];
            int out = 0;
            int maxGroup;
            if (this.deckCount == 1) {
                maxGroup = 4;
            } else {
                maxGroup = 8;
            }
            for (int span = maxGroup - 1; span > 0; --span) {
                for (int k = 0; k < length - span; ++k) {
                    if (!used[k] && this.cardRank(cards[k]) == this.cardRank(cards[k + span])) {
                        for (int m = 0; m < span + 1; ++m) {
                            grouped[out] = cards[m + k];
                            used[m + k] = true;
                            ++out;
                        }
                    }
                }
            }
            for (int k = 0; k < length; ++k) {
                if (!used[k]) {
                    grouped[out] = cards[k];
                    ++out;
                }
            }
            for (int k = 0; k < length; ++k) {
                cards[k] = grouped[k];
            }
        }
    }

    private void sortHand(int who, byte mode) {
        this.sortCards(mode, this.fighters[who].handCards, 0, this.fighters[who].handCount);
    }

    public final void toggleSortMode() {
        if (this.turnSide == 1) {
            this.turnSide = 2;
        } else {
            this.turnSide = 1;
        }
        int count = 0;
        for (int i = 0; i < this.fighters[0].handCount; ++i) {
            if (this.selectedCards[i]) {
                ++count;
            }
        }
        byte[] cards = new byte[count];
        int slot = 0;
        for (int i = 0; i < this.fighters[0].handCount; ++i) {
            if (this.selectedCards[i]) {
                cards[slot] = this.fighters[0].handCards[i];
                ++slot;
            }
        }
        this.sortHand(0, this.turnSide);
        this.selectCards(cards);
    }

    private byte cardRank(int card) {
        int rank;
        if (card < GameMain.cardMax) {
            if (card % GameMain.groupSize == 0) {
                rank = card / GameMain.groupSize + 2;
            } else {
                rank = card / GameMain.groupSize + 3;
            }
        } else if (this.deckCount == 1) {
            if (card == GameMain.cardMax) {
                rank = 16;
            } else {
                rank = 17;
            }
        } else if (card < GameMain.cardMax + 2) {
            rank = 16;
        } else {
            rank = 17;
        }
        return (byte)rank;
    }

    private byte findCardOfRank(byte who, int rank, int occurrence) {
        byte none = 0;
        int seen = 0;
        for (int i = 0; i < this.fighters[who].handCount; ++i) {
            if (this.cardRank(this.fighters[who].handCards[i]) == rank) {
                if (seen == occurrence) {
                    return this.fighters[who].handCards[i];
                }
                ++seen;
            }
        }
        return none;
    }

    private boolean isChain(byte[] cards, byte type) {
        if (this.cardRank(cards[0]) <= 14 && cards.length >= 5) {
            int width = type - 5;
            for (int i = 0; i < cards.length - width; i += width) {
                if (this.cardRank(cards[i]) != this.cardRank(cards[i + width]) + 1
                        || this.cardRank(cards[i + (width - 1)]) != this.cardRank(cards[i + width + (width - 1)]) + 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isTripleChain(byte[] cards, int triples) {
        int start = -1;
        for (int i = 0; i < cards.length - 2; ++i) {
            if (this.cardRank(cards[i]) == this.cardRank(cards[i + 2])) {
                start = i;
                break;
            }
        }
        if (start != -1 && this.cardRank(cards[start]) <= 14) {
            for (int i = 0; i < triples - 1; ++i) {
                if (this.cardRank(cards[start + i * 3]) != this.cardRank(cards[start + 3 + i * 3]) + 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private byte comboTypeOf(byte[] cards) {
        if (cards == null) {
            return 0;
        }
        this.sortCards((byte)1, cards, 0, cards.length);
        int type = 0;
        int groups = 1;
        int run = 1;
        int slot = 0;
        for (int i = 0; i < cards.length - 1; ++i) {
            if (this.cardRank(cards[i]) != this.cardRank(cards[i + 1])) {
                ++groups;
            }
        }
        int[] sizes = new int[groups];
        for (int i = 0; i < cards.length - 1; ++i) {
            if (this.cardRank(cards[i]) == this.cardRank(cards[i + 1])) {
                ++run;
            } else {
                sizes[slot] = run;
                run = 1;
                ++slot;
            }
        }
        sizes[slot] = run;
        GraphicsUtil.sortDescending(sizes);
        switch (cards.length) {
            case 1:
                type = 1;
                break;
            case 2:
                if (sizes.length == 1) {
                    type = 2;
                    break;
                }
                if (cards[0] == GameMain.cardMax + 1 && cards[1] == GameMain.cardMax) {
                    type = 14;
                }
                break;
            case 3:
                if (sizes.length == 1) {
                    type = 3;
                }
                break;
            case 4:
                if (sizes.length == 1) {
                    type = 13;
                    break;
                }
                if (sizes.length == 2) {
                    if (sizes[0] == 3) {
                        type = 4;
                        break;
                    }
                    if (cards[0] == GameMain.cardMax + 3 && cards[1] == GameMain.cardMax + 2 && cards[2] == GameMain.cardMax + 1 && cards[3] == GameMain.cardMax) {
                        type = 14;
                    }
                }
                break;
            case 5:
                if (sizes.length == 1) {
                    type = 13;
                    break;
                }
                if (sizes.length == 2) {
                    if (sizes[0] == 3) {
                        type = 5;
                    }
                    break;
                }
                if (sizes.length == 5 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 6:
                if (sizes.length == 1) {
                    type = 13;
                    break;
                }
                if (sizes.length == 2) {
                    if (this.isChain(cards, (byte)8)) {
                        type = 8;
                        break;
                    }
                    if (sizes[0] == 4) {
                        type = 11;
                    }
                    break;
                }
                if (sizes.length == 3) {
                    if (this.isChain(cards, (byte)7)) {
                        type = 7;
                        break;
                    }
                    if (sizes[0] == 4) {
                        type = 11;
                    }
                    break;
                }
                if (sizes.length == 6 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 7:
                if (sizes.length == 1) {
                    type = 13;
                    break;
                }
                if (sizes.length == cards.length && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 8:
                if (sizes.length == 1) {
                    type = 13;
                    break;
                }
                if (sizes.length == 3) {
                    if (sizes[0] == 4 && sizes[1] == 2) {
                        type = 12;
                        break;
                    }
                    if (sizes[0] == 3 && this.isTripleChain(cards, 2)) {
                        type = 9;
                    }
                    break;
                }
                if (sizes.length == 4) {
                    if (this.isChain(cards, (byte)7)) {
                        type = 7;
                        break;
                    }
                    if (sizes[0] == 3 && sizes[1] == 3 && this.isTripleChain(cards, 2)) {
                        type = 9;
                    }
                    break;
                }
                if (sizes.length == 8 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 9:
                if (sizes.length == 3) {
                    if (this.isChain(cards, (byte)8)) {
                        type = 8;
                    }
                    break;
                }
                if (sizes.length == 9 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 10:
                if (sizes.length == 4) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 2 && this.isTripleChain(cards, 2)) {
                        type = 10;
                    }
                    break;
                }
                if (sizes.length == 5) {
                    if (this.isChain(cards, (byte)7)) {
                        type = 7;
                    }
                    break;
                }
                if (sizes.length == 10 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 11:
                if (sizes.length == cards.length && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 12:
                if (sizes.length == 4) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3) {
                        if (this.isChain(cards, (byte)8)) {
                            type = 8;
                            break;
                        }
                        if (this.isTripleChain(cards, 3)) {
                            type = 9;
                        }
                    }
                    break;
                }
                if (sizes.length == 5) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && this.isTripleChain(cards, 3)) {
                        type = 9;
                    }
                    break;
                }
                if (sizes.length == 6) {
                    if (this.isChain(cards, (byte)7)) {
                        type = 7;
                        break;
                    }
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && this.isTripleChain(cards, 3)) {
                        type = 9;
                    }
                    break;
                }
                if (sizes.length == 12 && this.isChain(cards, (byte)6)) {
                    type = 6;
                }
                break;
            case 14:
                if (sizes.length == 7 && this.isChain(cards, (byte)7)) {
                    type = 7;
                }
                break;
            case 15:
                if (sizes.length == 5) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && this.isChain(cards, (byte)8)) {
                        type = 8;
                    }
                    break;
                }
                if (sizes.length == 6 && sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 2 && this.isTripleChain(cards, 3)) {
                    type = 10;
                }
                break;
            case 16:
                if (sizes.length == 6) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && this.isTripleChain(cards, 4)) {
                        type = 9;
                    }
                    break;
                }
                if (sizes.length == 8) {
                    if (this.isChain(cards, (byte)7)) {
                        type = 7;
                        break;
                    }
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 1 && this.isTripleChain(cards, 4)) {
                        type = 9;
                    }
                }
                break;
            case 18:
                if (sizes.length == 6) {
                    if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 3 && this.isChain(cards, (byte)8)) {
                        type = 8;
                    }
                    break;
                }
                if (sizes.length == 9 && this.isChain(cards, (byte)7)) {
                    type = 7;
                }
                break;
            case 20:
                if (sizes.length != 7 && sizes.length != 9) {
                    if (sizes.length == 8) {
                        if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 2) {
                            if (this.isTripleChain(cards, 4)) {
                                type = 10;
                            }
                            break;
                        }
                        if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 3 && this.isTripleChain(cards, 5)) {
                            type = 9;
                        }
                        break;
                    }
                    if (sizes.length == 10) {
                        if (this.isChain(cards, (byte)7)) {
                            type = 7;
                            break;
                        }
                        if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 3 && this.isTripleChain(cards, 5)) {
                            type = 9;
                        }
                    }
                    break;
                }
                if (sizes[0] == 3 && sizes[1] == 3 && sizes[2] == 3 && sizes[3] == 3 && sizes[4] == 3 && this.isTripleChain(cards, 5)) {
                    type = 9;
                }
                break;
            default:
                break;
        }
        if (this.deckCount == 2) {
            switch (type) {
                case 4:
                case 9:
                case 11:
                case 12:
                    type = 0;
                    break;
                default:
                    break;
            }
        }
        return (byte)type;
    }

    public final void runAi() {
        if (this.aiPending) {
            switch (this.state) {
                case 3: {
                    byte who = this.currentFighter;
                    byte strength = this.fighters[who].strength;
                    int bid = 0;
                    if (strength > 4 && strength < 7) {
                        bid = 1;
                    } else if (strength > 6 && strength < 9) {
                        bid = 2;
                    } else if (strength > 8) {
                        bid = 3;
                    }
                    if (bid != 0) {
                        if (bid == this.rankBonus && bid < 3) {
                            bid = this.rankBonus + 1;
                        } else if (bid < this.rankBonus) {
                            bid = 0;
                        }
                    }
                    this.placeBid(who, bid);
                    break;
                }
                case 5: {
                    this.aiPlay(this.currentFighter);
                    break;
                }
                default:
                    break;
            }
            this.aiPending = false;
        }
    }

    /**
     * Decides whether a computer seat should act. It returns false to leave a teammate's play
     * standing and true to contest. pushing is set when the seat should push with its highest
     * cards.
     */
    private boolean shouldPlay(byte who) {
        boolean play = false;
        if (this.comboOwner == -1) {
            if (this.fighters[who].playsNeeded < 3) {
                this.fighters[who].pushing = true;
            }
            play = true;
        } else {
            if (this.fighters[who].playsNeeded == 1) {
                this.fighters[who].pushing = true;
                return true;
            }
            if (this.isTeammate(who, this.comboOwner) && !this.opponentHasFewer(who, this.teamSize)
                    && (this.comboType > 5 || (this.comboType == 5 || this.comboType == 4) && this.comboRank > 9
                    || this.fighters[this.comboOwner].handCount < this.teamSize)) {
                return false;
            }
            if (this.comboOwner == this.leader && this.isTeammate(who, this.nextPlayer(who)) && this.teammateHasFewer(who, this.teamSize)
                    && this.fighters[this.comboOwner].handCount >= this.teamSize && this.comboRank < 13
                    && this.fighters[this.nextPlayer(who)].passedType == this.comboType
                    && this.fighters[this.nextPlayer(who)].passedRank < this.comboRank) {
                return false;
            }
            if (this.isOpponent(who, this.comboOwner) && this.opponentHasFewer(who, this.teamSize)) {
                this.fighters[who].pushing = true;
                return true;
            }
            if (this.fighters[who].playsNeeded < 3 && (this.isOpponent(who, this.comboOwner) || !this.teammateHasFewer(who, this.teamSize))) {
                this.fighters[who].pushing = true;
                return true;
            }
            if (this.isTeammate(who, this.comboOwner) && this.isOpponent(who, this.nextPlayer(who))
                    && this.fighters[this.nextPlayer(who)].handCount < this.teamSize && this.isTeammate(who, this.comboOwner)
                    && this.comboRank < 13 && (this.comboType != 1 || this.comboType == 1 && this.fighters[who].highRank != 17)) {
                this.fighters[who].pushing = true;
                return true;
            }
            if (this.isTeammate(who, this.comboOwner) && this.prevFighter == this.leader
                    && (this.fighters[this.comboOwner].handCount < this.teamSize || this.comboRank > 9)) {
                return false;
            }
            if (this.isOpponent(who, this.comboOwner)) {
                play = true;
            } else if (this.fighters[who].playsNeeded < 3) {
                this.fighters[who].pushing = true;
                play = true;
            } else if (this.comboRank < 13) {
                play = true;
            }
        }
        return play;
    }

    private void countRanks(byte who) {
        for (int i = 0; i < this.fighters[who].rankCounts.length; ++i) {
            this.fighters[who].rankCounts[i] = 0;
        }
        for (int i = 0; i < this.fighters[who].handCount; ++i) {
            this.fighters[who].rankCounts[this.cardRank(this.fighters[who].handCards[i]) - 3]++;
        }
    }

    private void analyzeHand(byte who) {
        this.sortHand((int)who, (byte)1);
        PlayerCharacter fighter = this.fighters[who];
        byte[] counts = fighter.rankCounts;
        // overall hand strength, used for bidding
        if (this.deckCount == 1) {
            fighter.hasRocket = false;
            int score = 0;
            for (int i = 0; i < counts.length; ++i) {
                if (counts[i] == 4) {
                    score += 4;
                } else if (counts[i] == 3) {
                    score += 2;
                }
            }
            if (counts[14] > 0) {
                score += 4;
            }
            if (counts[13] > 0) {
                score += 3;
            }
            if (counts[12] > 0 && counts[12] < 4) {
                score += counts[12] << 1;
            }
            int total = score + 2 * fighter.chainCounts[0] + 3 * fighter.chainCounts[1];
            fighter.strength = (byte)total;
            if (counts[14] == 1 && counts[13] == 1) {
                fighter.hasRocket = true;
            }
        } else {
            fighter.hasRocket = false;
            int score = 0;
            for (int i = 0; i < counts.length; ++i) {
                if (counts[i] > 4) {
                    score += 4;
                } else if (counts[i] == 4) {
                    score += 3;
                }
            }
            if (counts[14] > 0) {
                score += 3 * counts[14];
            }
            if (counts[13] > 0) {
                score += 2 * counts[13];
            }
            if (counts[12] > 0 && counts[12] < 4) {
                score += counts[12];
            }
            int total = score + fighter.chainCounts[0] + 2 * fighter.chainCounts[1];
            fighter.strength = (byte)total;
            if (counts[14] == 2 && counts[13] == 2) {
                fighter.hasRocket = true;
            }
        }
        for (int row = 0; row < fighter.chainRanks.length; ++row) {
            for (int col = 0; col < fighter.chainRanks[row].length; ++col) {
                fighter.chainRanks[row][col] = 0;
            }
        }
        // row 2: runs of triples
        for (int i = 0; i < 12; ++i) {
            if (counts[i] == 3) {
                int start = i;
                int end = i;
                for (int k = i + 1; k < 12; ++k) {
                    if (counts[k] != 3) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 0) {
                    for (int k = start; k <= end; ++k) {
                        fighter.chainRanks[2][k] = counts[k];
                    }
                    i = end + 1;
                }
            }
        }
        // row 1: runs of pairs
        for (int i = 0; i < 12; ++i) {
            if ((counts[i] == 2 || counts[i] == 3) && fighter.chainRanks[2][i] == 0) {
                int start = i;
                int end = i;
                int trimStart = 0;
                int trimEnd = 0;
                for (int k = i + 1; k < 12; ++k) {
                    if (counts[k] < 2 || counts[k] == 4 || fighter.chainRanks[2][k] > 0
                            || counts[k] > 2 && (k - start > 2 || k + 3 > 10)) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 1) {
                    if (i == start && counts[start] > 2 && end - start - 2 > 0) {
                        ++trimStart;
                    }
                    if (i == end && counts[end] > 2 && end - (start + trimStart) - 2 > 0) {
                        ++trimEnd;
                    }
                    for (int k = start + trimStart; k <= end - trimEnd; ++k) {
                        fighter.chainRanks[1][k] = counts[k];
                    }
                    i = end - trimEnd + 1;
                }
            }
        }
        // row 0: straights
        for (int i = 0; i < 12; ++i) {
            if (counts[i] > 0 && fighter.chainRanks[1][i] == 0 && fighter.chainRanks[2][i] == 0) {
                int start = i;
                int end = i;
                int singles = 0;
                int trimStart = 0;
                int trimEnd = 0;
                if (counts[i] == 1) {
                    ++singles;
                }
                for (int k = i + 1; k < 12; ++k) {
                    if (counts[k] == 1) {
                        ++singles;
                    }
                    if (counts[k] == 0 || fighter.chainRanks[2][k] > 0 || fighter.chainRanks[1][k] > 0
                            || counts[k] > 2 && k - start > 4) {
                        end = k - 1;
                        break;
                    }
                    if (k == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 3 && singles > end - start >> 1) {
                    if (counts[start] > 1 && end - start - 4 > 0) {
                        ++trimStart;
                    }
                    if (counts[end] > 1 && end - (start + trimStart) - 4 > 0) {
                        ++trimEnd;
                    }
                    for (int k = start + trimStart; k <= end - trimEnd; ++k) {
                        fighter.chainRanks[0][k] = counts[k];
                    }
                    i = end - trimEnd + 1;
                }
            }
        }
        for (int row = 0; row < 3; ++row) {
            fighter.chainCounts[row] = 0;
            for (int k = 1; k <= 12; ++k) {
                if ((k == 12 || fighter.chainRanks[row][k] == 0) && fighter.chainRanks[row][k - 1] > 0) {
                    fighter.chainCounts[row]++;
                }
            }
        }
        // cards left over beside the chains
        int singleExtras = 0;
        // Cards beside chains: a straight rank with 2 or 4 cards, or a pair-chain rank with 3,
        // leaves one spare card. A straight rank with 3 leaves a spare pair. The spares go into
        // chainSpares and later join the singles and pairs.
        int pairExtras = 0;
        for (int k = 0; k < 12; ++k) {
            if (fighter.chainRanks[0][k] == 2 || fighter.chainRanks[0][k] == 4 || fighter.chainRanks[1][k] == 3) {
                ++singleExtras;
            }
            if (fighter.chainRanks[0][k] == 3) {
                pairExtras += 2;
            }
        }
        fighter.chainSpares[0] = null;
        fighter.chainSpares[1] = null;
        if (singleExtras != 0 || pairExtras != 0) {
            if (singleExtras > 0) {
                fighter.chainSpares[0] = new byte[singleExtras];
            }
            if (pairExtras > 0) {
                fighter.chainSpares[1] = new byte[pairExtras];
            }
            int singleIdx = 0;
            int pairIdx = 0;
            for (int k = 0; k < 12; ++k) {
                if (fighter.chainRanks[0][k] == 2 || fighter.chainRanks[0][k] == 4 || fighter.chainRanks[1][k] == 3) {
                    fighter.chainSpares[0][singleIdx] = this.findCardOfRank(who, k + 3, 0);
                    ++singleIdx;
                }
                if (fighter.chainRanks[0][k] == 3) {
                    fighter.chainSpares[1][pairIdx] = this.findCardOfRank(who, k + 3, 0);
                    fighter.chainSpares[1][pairIdx + 1] = this.findCardOfRank(who, k + 3, 1);
                    pairIdx += 2;
                }
            }
        }
        // group the remaining cards into quads, triples, pairs and singles
        int count = fighter.handCount;
        // The remaining cards are grouped largest first: cardGroups[3] fours, [2] triples, [1]
        // pairs, [0] singles. Ranks used by a chain are skipped, and so are ranks with more than
        // four cards; those two-deck bombs are left to findBomb.
        byte[] buffer = new byte[count];
        boolean[] taken = new boolean[count];
        int filled = 0;
        int groupStart = 0;
        for (int k = 0; k < fighter.cardGroups.length; ++k) {
            fighter.cardGroups[k] = null;
        }
        for (int span = 3; span > 0; --span) {
            for (int k = 0; k < count - span; ++k) {
                if (!taken[k]) {
                    boolean free = true;
                    int rankIdx;
                    if ((rankIdx = this.cardRank(fighter.handCards[k]) - 3) < 12
                            && (fighter.chainRanks[0][rankIdx] > 0 || fighter.chainRanks[1][rankIdx] > 0 || fighter.chainRanks[2][rankIdx] > 0)) {
                        free = false;
                    }
                    if (free && this.cardRank(fighter.handCards[k]) != this.cardRank(fighter.handCards[k + span])) {
                        free = false;
                    }
                    if (free && counts[rankIdx] > 4) {
                        free = false;
                    }
                    if (free) {
                        for (int m = 0; m < span + 1; ++m) {
                            buffer[filled] = fighter.handCards[m + k];
                            taken[m + k] = true;
                            ++filled;
                        }
                    }
                }
            }
            if (filled - groupStart != 0) {
                fighter.cardGroups[span] = new byte[filled - groupStart];
                System.arraycopy(buffer, groupStart, fighter.cardGroups[span], 0, filled - groupStart);
            }
            groupStart = filled;
        }
        for (int k = 0; k < count; ++k) {
            if (!taken[k]) {
                boolean free = true;
                int rankIdx;
                if ((rankIdx = this.cardRank(fighter.handCards[k]) - 3) < 12
                        && (fighter.chainRanks[0][rankIdx] > 0 || fighter.chainRanks[1][rankIdx] > 0 || fighter.chainRanks[2][rankIdx] > 0)) {
                    free = false;
                }
                if (free && counts[rankIdx] > 4) {
                    free = false;
                }
                if (free) {
                    buffer[filled] = fighter.handCards[k];
                    ++filled;
                }
            }
        }
        if (filled - groupStart != 0) {
            fighter.cardGroups[0] = new byte[filled - groupStart];
            System.arraycopy(buffer, groupStart, fighter.cardGroups[0], 0, filled - groupStart);
        }
        for (int k = 0; k < fighter.chainSpares.length; ++k) {
            if (fighter.chainSpares[k] != null) {
                if (fighter.cardGroups[k] != null) {
                    byte[] merged = new byte[fighter.cardGroups[k].length + fighter.chainSpares[k].length];
                    System.arraycopy(fighter.cardGroups[k], 0, merged, 0, fighter.cardGroups[k].length);
                    for (int m = fighter.cardGroups[k].length; m < merged.length; ++m) {
                        merged[m] = fighter.chainSpares[k][m - fighter.cardGroups[k].length];
                    }
                    fighter.cardGroups[k] = null;
                    fighter.cardGroups[k] = new byte[merged.length];
                    System.arraycopy(merged, 0, fighter.cardGroups[k], 0, merged.length);
                    this.sortCards((byte)1, fighter.cardGroups[k], 0, fighter.cardGroups[k].length);
                    continue;
                }
                fighter.cardGroups[k] = null;
                fighter.cardGroups[k] = new byte[fighter.chainSpares[k].length];
                System.arraycopy(fighter.chainSpares[k], 0, fighter.cardGroups[k], 0, fighter.chainSpares[k].length);
                this.sortCards((byte)1, fighter.cardGroups[k], 0, fighter.cardGroups[k].length);
            }
        }
        // estimated number of plays needed to empty the hand
        int singles = 0;
        // playsNeeded estimates how many plays empty the hand. It is one per group, plus one per
        // straight and per pair chain, minus flags[2]. Each triple can then carry a kicker, so
        // triples are subtracted up to the number of kickers available. 3 singles, 2 pairs, 1
        // triple and one straight give 7 - 1 = 6.
        int pairs = 0;
        int triples = 0;
        int quads = 0;
        if (fighter.cardGroups[0] != null) {
            singles = fighter.cardGroups[0].length;
        }
        if (fighter.cardGroups[1] != null) {
            pairs = fighter.cardGroups[1].length / 2;
        }
        if (fighter.cardGroups[2] != null) {
            triples = fighter.cardGroups[2].length / 3;
        }
        if (fighter.cardGroups[3] != null) {
            quads = fighter.cardGroups[3].length / 4;
        }
        if (this.deckCount != 1) {
            int fives = 0;
            int sixes = 0;
            int sevens = 0;
            int eights = 0;
            for (int k = 0; k < counts.length; ++k) {
                if (counts[k] > 4) {
                    if (counts[k] == 5) {
                        ++fives;
                    }
                    if (counts[k] == 6) {
                        ++sixes;
                    }
                    if (counts[k] == 7) {
                        ++sevens;
                    }
                    if (counts[k] == 8) {
                        ++eights;
                    }
                }
            }
            fighter.playsNeeded = eights + sevens + sixes + fives + quads + triples + pairs + singles + fighter.chainCounts[0] + fighter.chainCounts[1]
                    - fighter.chainCounts[2];
            if (!fighter.hasRocket && pairs > 0) {
                if (pairs >= triples) {
                    fighter.playsNeeded -= triples;
                } else {
                    fighter.playsNeeded -= pairs;
                }
            }
        } else {
            fighter.playsNeeded = quads + triples + pairs + singles + fighter.chainCounts[0] + fighter.chainCounts[1] - fighter.chainCounts[2];
            if (!fighter.hasRocket && singles + pairs > 0) {
                if (singles + pairs >= triples) {
                    fighter.playsNeeded -= triples;
                } else {
                    fighter.playsNeeded -= singles + pairs;
                }
            }
        }
        if (fighter.hasRocket) {
            fighter.playsNeeded--;
        }
        fighter.highRank = 0;
        fighter.lowRank = 0;
        fighter.lowGroup = 0;
        fighter.highGroup = 0;
        fighter.singleCount = 0;
        fighter.pairCount = 0;
        byte lowestSingle = 0;
        byte topSingle = 0;
        byte lowestPair = 0;
        byte topPair = 0;
        // cardGroups lists sort highest first, so the first entry gives the top rank and the last
        // gives the lowest.
        if (fighter.cardGroups[0] != null) {
            lowestSingle = this.cardRank(fighter.cardGroups[0][fighter.cardGroups[0].length - 1]);
            topSingle = this.cardRank(fighter.cardGroups[0][0]);
        }
        if (fighter.cardGroups[1] != null) {
            lowestPair = this.cardRank(fighter.cardGroups[1][fighter.cardGroups[1].length - 1]);
            topPair = this.cardRank(fighter.cardGroups[1][0]);
        }
        if (topSingle >= topPair) {
            fighter.highRank = topSingle;
            fighter.highGroup = 1;
        } else {
            fighter.highRank = topPair;
            fighter.highGroup = 2;
        }
        if (lowestSingle <= lowestPair) {
            fighter.lowRank = lowestSingle;
            fighter.lowGroup = 1;
        } else {
            fighter.lowRank = lowestPair;
            fighter.lowGroup = 2;
        }
        if (who == 0) {
            for (int k = 0; k <= 10; ++k) {
                if (counts[k] == 1) {
                    fighter.singleCount++;
                } else if (counts[k] == 2) {
                    fighter.pairCount++;
                }
            }
        }
    }

    private void aiPlay(byte who) {
        PlayerCharacter fighter = this.fighters[who];
        // pushing is cleared here and may then be set by shouldPlay and the lead logic. Once it is
        // set, searches take the highest group instead of the lowest one that beats.
        fighter.pushing = false;
        byte[] play = null;
        byte type;
        if ((type = this.comboType) != 0) {
            switch (this.comboType) {
                case 1:
                case 2:
                case 3:
                    play = this.findSame(who, this.comboType);
                    break;
                case 4:
                case 5:
                    play = this.findTripleWith(who, this.comboType);
                    break;
                case 6:
                case 7:
                case 8:
                    play = this.findStraight(who, this.comboType);
                    break;
                case 9:
                case 10:
                    play = this.findPlane(who, this.comboType);
                    break;
                case 11:
                case 12:
                    play = this.findQuadWith(who, this.comboType);
                    break;
                default:
                    break;
            }
            if (play == null && !this.isTeammate(who, this.comboOwner) && this.comboType != 14) {
                if (fighter.pushing || fighter.playsNeeded < 3 || fighter.chainCounts[0] + fighter.chainCounts[1] >= fighter.playsNeeded - 1) {
                    if (play == null) {
                        play = this.findBomb(who);
                        type = this.comboTypeOf(play);
                    }
                    if (play == null) {
                        play = this.findRocket(who);
                        type = this.comboTypeOf(play);
                    }
                }
                if (play == null && fighter.pushing) {
                    // break up a larger group to answer a single or a pair
                    byte needed = this.comboType;
                    byte[] split = null;
                    switch (needed) {
                        case 1:
                        case 2:
                            for (int i = fighter.rankCounts.length - 1; i > 0; --i) {
                                if (fighter.rankCounts[i] > needed && i + 3 > this.comboRank
                                        && (fighter.singleCount + fighter.pairCount >= fighter.playsNeeded >> 1
                                        || fighter.chainCounts[0] + fighter.chainCounts[1] >= fighter.playsNeeded - 1 || fighter.pushing)) {
                                    split = new byte[needed];
                                    for (int k = 0; k < split.length; ++k) {
                                        split[k] = this.findCardOfRank(who, i + 3, k);
                                    }
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    play = split;
                }
            }
        } else {
            byte[] lead = null;
            this.cardCursor = 0;
            search: {
                if (fighter.playsNeeded > 1) {
                    if (fighter.playsNeeded == 2) {
                        if (fighter.hasRocket) {
                            lead = this.findRocket(who);
                            break search;
                        }
                        if (fighter.highRank == this.highestSingle) {
                            fighter.pushing = true;
                        }
                    }
                    if (who != this.leader && this.teammateHasFewer(who, this.teamSize)) {
                        byte next = this.nextPlayer(who);
                        if (this.isTeammate(who, next) && fighter.lowRank < 13) {
                            if (this.fighters[next].handCount == 1) {
                                if ((this.fighters[next].passedType != 1 || this.fighters[next].passedRank > fighter.lowRank)
                                        && this.fighters[next].passedRank > this.cardRank(fighter.handCards[fighter.handCount - 1])) {
                                    lead = new byte[1];
                                    lead[0] = fighter.handCards[fighter.handCount - 1];
                                    break search;
                                }
                            } else if (this.fighters[next].handCount == 2 && (this.fighters[next].passedType != 2 || this.fighters[next].passedRank > fighter.lowRank)
                                    && (lead = this.findTripleWith(who, (byte)0)) != null) {
                                break search;
                            }
                        }
                    }
                    if (who == this.leader) {
                        for (int i = 0; i < this.fighterCount; ++i) {
                            if (i != who && this.fighters[i].handCount < this.teamSize) {
                                if (this.fighters[i].handCount == 1) {
                                    if ((lead = this.findSame(who, (byte)2)) == null) {
                                        fighter.pushing = true;
                                        break;
                                    }
                                    break search;
                                }
                                if (this.fighters[i].handCount == 2) {
                                    if ((lead = this.findSame(who, (byte)1)) == null) {
                                        fighter.pushing = true;
                                        break;
                                    }
                                    break search;
                                }
                                break;
                            }
                        }
                    } else if (this.fighters[this.leader].handCount < this.teamSize) {
                        if (this.fighters[this.leader].handCount == 1) {
                            if ((lead = this.findSame(who, (byte)2)) != null) {
                                break search;
                            }
                            fighter.pushing = true;
                        } else if (this.fighters[this.leader].handCount == 2) {
                            if ((lead = this.findSame(who, (byte)1)) != null) {
                                break search;
                            }
                            fighter.pushing = true;
                        }
                    }
                    if (fighter.chainCounts[0] + fighter.chainCounts[1] > 0 && fighter.chainCounts[0] + fighter.chainCounts[1] >= fighter.playsNeeded - 1) {
                        if ((lead = this.findStraight(who, (byte)7)) == null) {
                            lead = this.findStraight(who, (byte)6);
                        }
                        if (lead != null) {
                            break search;
                        }
                    }
                    if (!fighter.pushing && fighter.playsNeeded > 3 && fighter.lowRank <= 9) {
                        switch (fighter.lowGroup) {
                            case 1:
                            case 2: {
                                byte[] triple;
                                if ((triple = this.findSame(who, (byte)3)) != null) {
                                    if (this.comboRankOf(triple, (byte)3) >= 13) {
                                        lead = this.findSame(who, fighter.lowGroup);
                                    }
                                } else if (fighter.highGroup == fighter.lowGroup && fighter.highRank > 13) {
                                    lead = this.findSame(who, fighter.lowGroup);
                                }
                                if (lead == null) {
                                    break;
                                }
                                break search;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (lead == null) {
                    lead = this.findStraight(who, (byte)6);
                }
                if (this.deckCount == 1) {
                    if (lead == null) {
                        lead = this.findPlane(who, (byte)0);
                    }
                    if (lead == null) {
                        lead = this.findTripleWith(who, (byte)0);
                    }
                } else {
                    if (lead == null) {
                        lead = this.findPlane(who, (byte)10);
                    }
                    if (lead == null) {
                        lead = this.findTripleWith(who, (byte)5);
                    }
                }
                if (lead == null) {
                    lead = this.findStraight(who, (byte)7);
                }
                if (lead == null) {
                    lead = this.findStraight(who, (byte)8);
                }
                if (lead == null) {
                    lead = this.findSame(who, (byte)2);
                }
                if (lead == null) {
                    lead = this.findSame(who, (byte)3);
                }
                if (lead == null) {
                    lead = this.findSame(who, (byte)1);
                }
                if (this.deckCount == 1 && lead == null) {
                    lead = this.findQuadWith(who, (byte)0);
                }
                if (lead == null) {
                    lead = this.findRocket(who);
                }
                if (lead == null) {
                    lead = this.findBomb(who);
                }
            }
            play = lead;
            type = this.comboTypeOf(play);
        }
        if (play != null) {
            if (who == 0) {
                this.selectCards(play);
                return;
            }
            if (this.bound && this.boundFighter != who || this.fighters[who].frozen) {
                this.passTurn(who);
                return;
            }
            if (this.beatsLastCombo(play, type)) {
                this.playCards(who, play, type);
                return;
            }
            this.passTurn(who);
            return;
        }
        if (who != 0) {
            this.passTurn(who);
        }
    }

    /**
     * Takes size cards of one rank from cardGroups[size-1] with a rank above `above`. Normally it
     * takes the lowest group that beats; with takeHighest it tries only the top group. minLength-1
     * is the lowest index a group can end at, so k-m never drops below zero.
     */
    private byte[] findGroup(byte who, int size, int minLength, int above, boolean takeHighest) {
        byte[] result = null;
        int last = minLength - 1;
        if (this.fighters[who].cardGroups[size - 1] != null) {
            if (!takeHighest) {
                int skip = 0;
                int top = this.fighters[who].cardGroups[size - 1].length - 1;
                for (int k = top; k >= last; k -= size) {
                    if (this.cardRank(this.fighters[who].cardGroups[size - 1][k]) > above) {
                        top = k;
                        break;
                    }
                }
                // the player's hint cycles through the candidates
                if (who == 0) {
                    if (this.cardCursor * size + last > top) {
                        this.cardCursor = 0;
                    }
                    skip = this.cardCursor;
                }
                for (int k = top - skip * size; k >= last; k -= size) {
                    if (this.cardRank(this.fighters[who].cardGroups[size - 1][k]) > above) {
                        result = new byte[size];
                        for (int m = 0; m < result.length; ++m) {
                            result[m] = this.fighters[who].cardGroups[size - 1][k - m];
                        }
                        return result;
                    }
                }
                return result;
            }
            if (this.cardRank(this.fighters[who].cardGroups[size - 1][0]) > above) {
                result = new byte[size];
                for (int m = 0; m < result.length; ++m) {
                    result[m] = this.fighters[who].cardGroups[size - 1][m];
                }
                return result;
            }
        }
        return result;
    }

    private byte[] findChain(byte who, int width, int length, int above) {
        byte[] result = null;
        if (length == 0) {
            int start = 0;
            int run = 0;
            int minRun = 0;
            if (width == 1) {
                minRun = 4;
            } else if (width == 2) {
                minRun = 2;
            } else if (width == 3) {
                minRun = 1;
            }
            for (int k = 0; k < 12; ++k) {
                if (this.fighters[who].chainRanks[width - 1][k] > 0) {
                    if (run == 0) {
                        start = k;
                    }
                    ++run;
                } else {
                    if (run > minRun) {
                        break;
                    }
                    start = 0;
                    run = 0;
                }
            }
            if (run > 1) {
                result = new byte[run * width];
                for (int k = start; k < start + run; ++k) {
                    for (int m = 0; m < width; ++m) {
                        result[(k - start) * width + m] = this.findCardOfRank(who, k + 3, m);
                    }
                }
                return result;
            }
            return result;
        }
        int top = 0;
        boolean found = false;
        if (above < 14) {
            for (int k = above - 3 + 1; k < 12; ++k) {
                int run = 0;
                if (this.fighters[who].chainRanks[width - 1][k] > 0) {
                    top = k;
                    ++run;
                    for (int m = length / width - 1; m > 0; --m) {
                        if (this.fighters[who].chainRanks[width - 1][k - m] > 0) {
                            ++run;
                        }
                    }
                    if (run * width == length) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                result = new byte[length];
                for (int k = 0; k < length / width; ++k) {
                    for (int m = 0; m < width; ++m) {
                        result[k * width + m] = this.findCardOfRank(who, top + 3 - k, m);
                    }
                }
                return result;
            }
            return result;
        }
        return result;
    }

    /**
     * Finds a single, pair or triple. shouldPlay runs first and may set pushing, which findGroup
     * then reads.
     */
    private byte[] findSame(byte who, byte size) {
        byte[] result = null;
        if (this.shouldPlay(who) && this.fighters[who].cardGroups[size - 1] != null) {
            if (this.comboOwner == -1) {
                result = this.findGroup(who, size, size, 0, this.fighters[who].pushing);
            } else {
                result = this.findGroup(who, size, size, this.comboRank, this.fighters[who].pushing);
                if (!this.fighters[who].pushing || this.fighters[who].playsNeeded < 3) {
                    if (this.fighters[who].hasRocket && size == 1 && result != null
                            && (this.cardRank(result[0]) == 16 || this.cardRank(result[0]) == 17)) {
                        result = null;
                    }
                    if (result != null && size == 2 && this.cardRank(result[0]) == 15 && this.comboRank < 13
                            && this.fighters[who].singleCount > this.fighters[who].playsNeeded >> 1) {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    private byte[] findStraight(byte who, byte type) {
        byte[] result = null;
        if (this.shouldPlay(who)) {
            int width = type - 5;
            if (this.comboOwner == -1) {
                result = this.findChain(who, width, 0, 0);
            } else {
                result = this.findChain(who, width, this.lastCombo.length, this.comboRank);
            }
        }
        return result;
    }

    private byte[] findTripleWith(byte who, byte type) {
        byte[] result = null;
        if (this.shouldPlay(who)) {
            this.cardCursor = 0;
            byte[] kicker = null;
            byte[] triple;
            if (this.comboOwner == -1) {
                if ((triple = this.findGroup(who, 3, 3, 0, false)) != null) {
                    byte[] single = this.findGroup(who, 1, 1, 0, false);
                    byte[] pair = this.findGroup(who, 2, 2, 0, false);
                    if (single != null && pair != null) {
                        if (this.comboRankOf(single, (byte)1) <= this.comboRankOf(pair, (byte)2)) {
                            kicker = single;
                        } else {
                            kicker = pair;
                        }
                    } else if (single != null) {
                        kicker = single;
                    } else if (pair != null) {
                        kicker = pair;
                    }
                }
            } else if ((triple = this.findGroup(who, 3, 3, this.comboRank, this.fighters[who].pushing)) != null) {
                int size = type - 3;
                kicker = this.findGroup(who, size, size, 0, false);
            }
            if (kicker != null) {
                result = new byte[triple.length + kicker.length];
                for (int i = 0; i < result.length; ++i) {
                    if (i < triple.length) {
                        result[i] = triple[i];
                    } else {
                        result[i] = kicker[i - triple.length];
                    }
                }
                if (!this.fighters[who].pushing && this.comboRank < 13) {
                    if (this.cardRank(result[0]) >= 15) {
                        result = null;
                    } else if (this.cardRank(result[0]) >= 14 && this.comboRank < 9) {
                        result = null;
                    }
                }
            }
        }
        byte checked;
        if (this.deckCount == 2 && ((checked = this.comboTypeOf(result)) == 0 || checked == 4)) {
            result = null;
        }
        return result;
    }

    private byte[] findPlane(byte who, byte type) {
        byte[] result = null;
        if (this.shouldPlay(who)) {
            this.cardCursor = 0;
            byte[] wings = null;
            byte[] body;
            if (this.comboOwner != -1) {
                int wingSize = type - 8;
                int triples = 0;
                for (int i = 0; i < this.lastCombo.length - 2; ++i) {
                    if (this.cardRank(this.lastCombo[i]) == this.cardRank(this.lastCombo[i + 2])) {
                        ++triples;
                    }
                }
                if ((body = this.findChain(who, 3, this.lastCombo.length - triples * wingSize, this.comboRank)) != null) {
                    int bodyCount = body.length / 3;
                    if (this.fighters[who].cardGroups[wingSize - 1] != null && this.fighters[who].cardGroups[wingSize - 1].length >= bodyCount * wingSize) {
                        wings = new byte[bodyCount * wingSize];
                        for (int k = 0; k < wings.length; ++k) {
                            int src = this.fighters[who].cardGroups[wingSize - 1].length - bodyCount * wingSize + k;
                            wings[k] = this.fighters[who].cardGroups[wingSize - 1][src];
                        }
                    }
                }
            } else if ((body = this.findChain(who, 3, 0, 0)) != null) {
                int bodyCount = body.length / 3;
                byte[][] options = new byte[2][];
                for (int g = 0; g < 2; ++g) {
                    if (this.fighters[who].cardGroups[g] != null && this.fighters[who].cardGroups[g].length >= bodyCount * (g + 1)) {
                        options[g] = new byte[bodyCount * (g + 1)];
                        for (int k = 0; k < options[g].length; ++k) {
                            int src = this.fighters[who].cardGroups[g].length - bodyCount * (g + 1) + k;
                            options[g][k] = this.fighters[who].cardGroups[g][src];
                        }
                    }
                }
                if (options[0] != null && options[1] != null) {
                    if (this.comboRankOf(options[0], (byte)0) <= this.comboRankOf(options[1], (byte)0)) {
                        wings = options[0];
                    } else {
                        wings = options[1];
                    }
                } else if (options[0] != null) {
                    wings = options[0];
                } else if (options[1] != null) {
                    wings = options[1];
                }
            }
            if (wings != null) {
                result = new byte[body.length + wings.length];
                for (int i = 0; i < result.length; ++i) {
                    if (i < body.length) {
                        result[i] = body[i];
                    } else {
                        result[i] = wings[i - body.length];
                    }
                }
            }
        }
        byte checked;
        if (this.deckCount == 2 && ((checked = this.comboTypeOf(result)) == 0 || checked == 9)) {
            result = null;
        }
        return result;
    }

    private byte[] findQuadWith(byte who, byte type) {
        if (this.deckCount == 2) {
            return null;
        }
        byte[] result = null;
        if (this.shouldPlay(who)) {
            this.cardCursor = 0;
            byte[] kicker = null;
            byte[] quad;
            if (this.comboOwner == -1) {
                if ((quad = this.findGroup(who, 4, 4, 0, false)) != null) {
                    byte[][] options = new byte[2][];
                    for (int g = 0; g < 2; ++g) {
                        if (this.fighters[who].cardGroups[g] != null && this.fighters[who].cardGroups[g].length >= g + 1 << 1) {
                            options[g] = new byte[g + 1 << 1];
                            for (int k = 0; k < options[g].length; ++k) {
                                int src = this.fighters[who].cardGroups[g].length - 1 - k;
                                options[g][k] = this.fighters[who].cardGroups[g][src];
                            }
                        }
                    }
                    if (options[0] != null && options[1] != null) {
                        if (options[0][0] + options[0][1] <= options[1][0] + options[1][2]) {
                            kicker = options[0];
                        } else {
                            kicker = options[1];
                        }
                    } else if (options[0] != null) {
                        kicker = options[0];
                    } else if (options[1] != null) {
                        kicker = options[1];
                    }
                }
            } else if ((quad = this.findGroup(who, 4, 4, this.comboRank, this.fighters[who].pushing)) != null) {
                int size = type - 10;
                if (this.fighters[who].cardGroups[size - 1] != null && this.fighters[who].cardGroups[size - 1].length >= size << 1) {
                    kicker = new byte[size << 1];
                    for (int k = 0; k < kicker.length; ++k) {
                        int src = this.fighters[who].cardGroups[size - 1].length - 1 - k;
                        kicker[k] = this.fighters[who].cardGroups[size - 1][src];
                    }
                }
            }
            if (kicker != null) {
                result = new byte[quad.length + kicker.length];
                for (int i = 0; i < result.length; ++i) {
                    if (i < quad.length) {
                        result[i] = quad[i];
                    } else {
                        result[i] = kicker[i - quad.length];
                    }
                }
                if (!this.fighters[who].pushing && this.comboRank < 13) {
                    if (this.cardRank(result[0]) >= 15) {
                        return null;
                    }
                    if (this.cardRank(result[0]) >= 14 && this.comboRank < 9) {
                        return null;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Answers a bomb on the table with a higher one, or otherwise takes the lowest four. Two-deck
     * ranks holding 5..8 cards are searched in rankCounts, because analyzeHand leaves them out of
     * cardGroups.
     */
    private byte[] findBomb(byte who) {
        byte[] result;
        if (this.comboOwner != -1 && this.comboType == 13) {
            result = this.findGroup(who, 4, 4, this.comboRank, this.fighters[who].pushing);
        } else {
            result = this.findGroup(who, 4, 4, 0, false);
        }
        if (this.deckCount == 2) {
            if (result != null && this.lastCombo != null && this.comboType == 13 && result.length < this.lastCombo.length) {
                result = null;
            }
            if (result == null) {
                int bombRank = -1;
                for (int size = 5; size <= 8; ++size) {
                    if (this.comboOwner == -1 || this.lastCombo != null && this.comboType != 14) {
                        for (int k = 0; k < this.fighters[who].rankCounts.length; ++k) {
                            if (this.fighters[who].rankCounts[k] == size && (this.comboType != 13 || size > this.lastCombo.length
                                    || size == this.lastCombo.length && k + 3 > this.comboRank)) {
                                bombRank = k;
                                result = new byte[size];
                                break;
                            }
                        }
                    }
                }
                if (result != null && bombRank != -1) {
                    for (int k = 0; k < result.length; ++k) {
                        result[k] = this.findCardOfRank(who, bombRank + 3, k);
                    }
                    return result;
                }
                return result;
            }
        }
        return result;
    }

    private byte[] findRocket(byte who) {
        byte[] quad = null;
        if (this.fighters[who].hasRocket) {
            if (this.deckCount == 1) {
                quad = new byte[2];
            } else {
                quad = new byte[4];
            }
            for (int i = 0; i < quad.length; ++i) {
                quad[i] = this.fighters[who].handCards[i];
            }
            return quad;
        }
        return quad;
    }

    public final void loadInfoText(byte kind) {
        switch (kind) {
            case 1: {
                this.helpLeft = 14;
                this.helpTop = 63;
                this.helpBoxX = 14;
                this.helpBoxY = 63;
                this.helpWidth = 212;
                this.helpHeight = 224;
                this.helpCount = 5;
                String text = this.canvas.resourceReader.readTextFile("info_help.bmt");
                this.helpText = new String[this.helpCount][];
                this.helpText[0] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Control]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[1] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Explain]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[2] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Rules]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[3] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Else]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[4] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Skill]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                return;
            }
            case 2: {
                this.helpLeft = 14;
                this.helpTop = 63;
                this.helpBoxX = 14;
                this.helpBoxY = 63;
                this.helpWidth = 212;
                this.helpHeight = 224;
                this.helpCount = 1;
                this.helpText = new String[this.helpCount][];
                this.helpText[0] = GraphicsUtil.wrapText(this.canvas.resourceReader.readTextFile("info_about.bmt"), GraphicsUtil.font, this.helpWidth);
                return;
            }
            case 3: {
                this.helpLeft = 31;
                this.helpTop = 125;
                this.helpBoxX = 30;
                this.helpBoxY = 90;
                this.helpWidth = 180;
                this.helpHeight = 70;
                this.helpCount = 1;
                this.helpLineH = (byte)(this.helpHeight / GraphicsUtil.fontHeight);
                String text = this.canvas.resourceReader.readTextFile("info_story.bmt");
                this.helpText = new String[this.helpCount][];
                this.helpText[0] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[" + this.level + "]", "!!", 0), GraphicsUtil.font, this.helpWidth);
                return;
            }
            case 4: {
                this.helpLeft = 74;
                this.helpTop = 270;
                this.helpBoxX = 73;
                this.helpBoxY = 240;
                this.helpWidth = 136;
                this.helpHeight = 60;
                this.helpCount = (byte)this.fighters[0].skillIds.length;
                this.helpLineH = (byte)(this.helpHeight / GraphicsUtil.fontHeight);
                this.helpText = new String[this.helpCount][];
                for (int i = 0; i < this.helpCount; ++i) {
                    this.helpText[i] = GraphicsUtil.wrapText(this.canvas.resourceReader.readLine("info_skill.bmt", this.fighters[0].skillIds[i] - 1), GraphicsUtil.font, this.helpWidth);
                }
                return;
            }
            case 5: {
                this.helpLeft = 26;
                this.helpTop = 270;
                this.helpBoxX = 25;
                this.helpBoxY = 242;
                this.helpWidth = 180;
                this.helpHeight = 55;
                this.helpCount = 6;
                this.helpLineH = (byte)(this.helpHeight / GraphicsUtil.fontHeight);
                String text = this.canvas.resourceReader.readTextFile("info_mode.bmt");
                this.helpText = new String[this.helpCount][];
                this.helpText[0] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Card1]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[1] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Card2]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[2] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Game1]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[3] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Game2]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[4] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Save1]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                this.helpText[5] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[Save2]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                return;
            }
            case 6: {
                this.helpLeft = 26;
                this.helpTop = 270;
                this.helpBoxX = 25;
                this.helpBoxY = 242;
                this.helpWidth = 180;
                this.helpHeight = 55;
                this.helpCount = 18;
                this.helpLineH = (byte)(this.helpHeight / GraphicsUtil.fontHeight);
                String text = this.canvas.resourceReader.readTextFile("info_free.bmt");
                this.helpText = new String[this.helpCount][];
                for (int i = 0; i < this.helpCount; ++i) {
                    this.helpText[i] = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(text, "[" + i + "]", "\n", 0), GraphicsUtil.font, this.helpWidth);
                }
                return;
            }
            case 7: {
                this.helpLeft = 0;
                this.helpTop = 0;
                this.helpBoxX = 0;
                this.helpBoxY = 0;
                this.helpWidth = 200;
                this.helpHeight = 0;
                this.helpCount = 1;
                this.helpText = new String[this.helpCount][];
                for (int i = 0; i < this.helpCount; ++i) {
                    this.helpText[i] = GraphicsUtil.wrapText(this.canvas.resourceReader.readLine("info_clew.bmt", GraphicsUtil.nextRandom(11)), GraphicsUtil.font, this.helpWidth);
                }
                return;
            }
            case 8: {
                this.helpText = new String[1][];
                this.helpText[0] = GraphicsUtil.wrapText("关闭声音运行将更加流畅", GraphicsUtil.font, 220);
                return;
            }
            case 9: {
                this.helpText = new String[1][];
                this.helpText[0] = GraphicsUtil.wrapText("将覆盖原有记录，是否继续？", GraphicsUtil.font, 220);
                return;
            }
            case 10: {
                this.helpLeft = 14;
                this.helpTop = 63;
                this.helpBoxX = 14;
                this.helpBoxY = 63;
                this.helpWidth = 212;
                this.helpHeight = 224;
                this.helpCount = 1;
                this.helpText = new String[this.helpCount][];
                if (this.selectedMenu != 4) {
                    this.helpText[0] = GraphicsUtil.wrapText(this.itemDescs[this.selectedMenu] + this.serviceInfo, GraphicsUtil.font, this.helpWidth);
                    return;
                }
                this.helpText[0] = GraphicsUtil.wrapText(this.packDescs[this.currentPack - 1] + this.serviceInfo, GraphicsUtil.font, this.helpWidth);
                break;
            }
            default:
                break;
        }
    }

    public final void clearInfoText() {
        this.helpLeft = 0;
        this.helpTop = 0;
        this.helpWidth = 0;
        this.helpHeight = 0;
        this.helpCount = 0;
        this.helpScroll = 0;
        this.helpLineH = 0;
        if (this.helpText != null) {
            for (int i = 0; i < this.helpText.length; ++i) {
                if (this.helpText[i] != null) {
                    for (int j = 0; j < this.helpText[i].length; ++j) {
                        this.helpText[i][j] = null;
                    }
                }
            }
            this.helpText = null;
        }
    }

    public final void loadBombSound() {
        try {
            if (this.sfxPlayer != null) {
                return;
            }
            this.sfxPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_bomb.wav"), "audio/x-wav");
            this.sfxPlayer.prefetch();
            this.sfxPlayer.setLoopCount(1);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void playBombSound() {
        if (this.soundEnabled && this.sfxPlayer != null) {
            try {
                this.sfxPlayer.start();
                return;
            }
            catch (MediaException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public final void releaseBombSound() {
        if (this.sfxPlayer != null) {
            this.sfxPlayer.close();
            this.sfxPlayer = null;
        }
    }

    public final void loadMusic(byte id) {
        this.musicId = id;
        try {
            if (this.musicPlayer != null) {
                return;
            }
            String path = null;
            String contentType = null;
            int repeat = 0;
            switch (id) {
                case 1: {
                    path = "/music_main.mid";
                    contentType = "audio/midi";
                    repeat = -1;
                    break;
                }
                case 2: {
                    path = "/sound_attack.wav";
                    contentType = "audio/x-wav";
                    repeat = 1;
                    break;
                }
                default:
                    break;
            }
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType);
            this.musicPlayer.prefetch();
            this.musicPlayer.setLoopCount(repeat);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void playMusic() {
        if (this.soundEnabled && this.musicPlayer != null) {
            try {
                this.musicPlayer.start();
                return;
            }
            catch (MediaException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public final void stopMusic() {
        try {
            this.musicPlayer.stop();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void releaseMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
        }
        this.musicId = 0;
    }

    public final void resetData(byte part) {
        switch (part) {
            case 1: {
                this.soundEnabled = false;
                this.musicOn = true;
                this.soundOn = false;
                this.ready = true;
                this.deckCount = 1;
                this.gameMode = 1;
                return;
            }
            case 2: {
                this.inBattle = true;
                this.levelCleared = new boolean[9];
                this.unlockedSkills = new boolean[4];
                for (int i = 0; i < this.levelCleared.length; ++i) {
                    this.levelCleared[i] = false;
                }
                // Each stage sets value (opponents' starting totalScore), level (starting
                // multiplier) and kind (fixed opponent hero, or -1 for random).
                this.stages = new StateData[8];
                for (int i = 0; i < this.stages.length; ++i) {
                    this.stages[i] = new StateData();
                    StateData stage = this.stages[i];
                    switch (i + 1) {
                        case 1: {
                            stage.count = 165;
                            stage.limit = 20;
                            stage.value = 30;
                            stage.level = 1;
                            stage.kind = 2;
                            break;
                        }
                        case 2: {
                            stage.count = 176;
                            stage.limit = 91;
                            stage.value = 50;
                            stage.level = 1;
                            stage.kind = -1;
                            break;
                        }
                        case 3: {
                            stage.count = 104;
                            stage.limit = 156;
                            // StateData index 2 has value 0 and multiplier 0; free mode never picks it
                            // at random.
                            stage.value = 0;
                            stage.level = 0;
                            stage.kind = -1;
                            break;
                        }
                        case 4: {
                            stage.count = 186;
                            stage.limit = 224;
                            stage.value = 75;
                            stage.level = 1;
                            stage.kind = 3;
                            break;
                        }
                        case 5: {
                            stage.count = 1;
                            stage.limit = 35;
                            stage.value = 200;
                            stage.level = 2;
                            stage.kind = 4;
                            break;
                        }
                        case 6: {
                            stage.count = 11;
                            stage.limit = 96;
                            stage.value = 600;
                            stage.level = 3;
                            stage.kind = 7;
                            break;
                        }
                        case 7: {
                            stage.count = 15;
                            stage.limit = 170;
                            stage.value = 150;
                            stage.level = 1;
                            stage.kind = 6;
                            break;
                        }
                        case 8: {
                            stage.count = 71;
                            stage.limit = 231;
                            stage.value = 150;
                            stage.level = 1;
                            stage.kind = 5;
                            break;
                        }
                        default:
                            break;
                    }
                    stage.enabled = false;
                }
                this.level = 0;
                this.savedEnergy = 30;
                this.savedActor = 0;
                this.savedCount = this.stages[0].value;
                this.resumeAvailable = false;
                return;
            }
            case 3: {
                this.scoreByHero = new int[8];
                this.winsByHero = new int[8];
                this.lossesByHero = new int[8];
                for (int i = 0; i < this.scoreByHero.length; ++i) {
                    this.scoreByHero[i] = 0;
                    this.winsByHero[i] = 0;
                    this.lossesByHero[i] = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private static RecordStore openStore(String name) {
        if (name.length() > 32) {
            return null;
        }
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                byte[] rec = {-1};
                rs.addRecord(rec, 0, rec.length);
            }
            return rs;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public final void saveData(byte part) {
        switch (part) {
            case 1: {
                this.store = GameMain.openStore("dataAlways");
                if (this.store != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    try {
                        out.writeBoolean(this.musicOn);
                        out.writeBoolean(this.soundOn);
                        out.writeBoolean(this.ready);
                        out.close();
                        byte[] record = bytes.toByteArray();
                        this.store.setRecord(1, record, 0, record.length);
                        this.store.closeRecordStore();
                        return;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 2: {
                this.store = GameMain.openStore("dataMap");
                if (this.store != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    try {
                        for (int i = 0; i < this.levelCleared.length; ++i) {
                            out.writeBoolean(this.levelCleared[i]);
                        }
                        for (int i = 0; i < this.unlockedSkills.length; ++i) {
                            out.writeBoolean(this.unlockedSkills[i]);
                        }
                        out.writeInt(this.savedEnergy);
                        out.writeByte(this.savedActor);
                        out.writeInt(this.savedCount);
                        out.writeByte(this.level);
                        for (int i = 0; i < this.stages.length; ++i) {
                            out.writeBoolean(this.stages[i].enabled);
                        }
                        out.writeBoolean(this.resumeAvailable);
                        out.close();
                        byte[] record = bytes.toByteArray();
                        this.store.setRecord(1, record, 0, record.length);
                        this.store.closeRecordStore();
                        return;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 3: {
                this.store = GameMain.openStore("dataFree");
                if (this.store != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    try {
                        for (int i = 0; i < this.scoreByHero.length; ++i) {
                            out.writeInt(this.scoreByHero[i]);
                            out.writeInt(this.winsByHero[i]);
                            out.writeInt(this.lossesByHero[i]);
                        }
                        out.writeInt(this.bestScore);
                        out.close();
                        byte[] record = bytes.toByteArray();
                        this.store.setRecord(1, record, 0, record.length);
                        this.store.closeRecordStore();
                        return;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 4: {
                this.store = GameMain.openStore("dataPay");
                if (this.store != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    try {
                        for (int i = 0; i < this.unlockedItems.length; ++i) {
                            out.writeBoolean(this.unlockedItems[i]);
                        }
                        out.writeBoolean(this.purchased);
                        out.writeByte(this.currentPack);
                        out.writeByte(this.pendingTurns);
                        for (int i = 0; i < this.itemPaid.length; ++i) {
                            out.writeByte(this.itemPaid[i]);
                        }
                        out.close();
                        byte[] record = bytes.toByteArray();
                        this.store.setRecord(1, record, 0, record.length);
                        this.store.closeRecordStore();
                        return;
                    }
                    catch (Exception e) {}
                }
                break;
            }
            default:
                break;
        }
    }

    public final void loadData(byte part) {
        switch (part) {
            case 1: {
                this.store = GameMain.openStore("dataAlways");
                if (this.store != null) {
                    try {
                        byte[] record;
                        if ((record = this.store.getRecord(1))[0] == -1) {
                            this.store.closeRecordStore();
                            break;
                        }
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                        this.musicOn = in.readBoolean();
                        this.soundOn = in.readBoolean();
                        this.ready = in.readBoolean();
                        in.close();
                        this.store.closeRecordStore();
                        return;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 2: {
                this.store = GameMain.openStore("dataMap");
                if (this.store != null) {
                    try {
                        byte[] record;
                        if ((record = this.store.getRecord(1))[0] != -1) {
                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                            for (int i = 0; i < this.levelCleared.length; ++i) {
                                this.levelCleared[i] = in.readBoolean();
                            }
                            for (int i = 0; i < this.unlockedSkills.length; ++i) {
                                this.unlockedSkills[i] = in.readBoolean();
                            }
                            this.savedEnergy = in.readInt();
                            this.savedActor = in.readByte();
                            this.savedCount = in.readInt();
                            this.level = in.readByte();
                            for (int i = 0; i < this.stages.length; ++i) {
                                this.stages[i].enabled = in.readBoolean();
                            }
                            this.resumeAvailable = in.readBoolean();
                            in.close();
                            this.store.closeRecordStore();
                            return;
                        }
                        this.store.closeRecordStore();
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 3: {
                this.store = GameMain.openStore("dataFree");
                if (this.store != null) {
                    try {
                        byte[] record;
                        if ((record = this.store.getRecord(1))[0] != -1) {
                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                            for (int i = 0; i < this.scoreByHero.length; ++i) {
                                this.scoreByHero[i] = in.readInt();
                                this.winsByHero[i] = in.readInt();
                                this.lossesByHero[i] = in.readInt();
                            }
                            this.bestScore = in.readInt();
                            in.close();
                            this.store.closeRecordStore();
                            return;
                        }
                        this.store.closeRecordStore();
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 4: {
                this.store = GameMain.openStore("dataPay");
                if (this.store != null) {
                    try {
                        byte[] record;
                        if ((record = this.store.getRecord(1))[0] != -1) {
                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                            for (int i = 0; i < this.unlockedItems.length; ++i) {
                                this.unlockedItems[i] = in.readBoolean();
                            }
                            this.purchased = in.readBoolean();
                            this.currentPack = in.readByte();
                            this.pendingTurns = in.readByte();
                            for (int i = 0; i < this.itemPaid.length; ++i) {
                                this.itemPaid[i] = in.readByte();
                            }
                            in.close();
                            this.store.closeRecordStore();
                            return;
                        }
                    }
                    catch (Exception e) {}
                }
                break;
            }
            default:
                break;
        }
    }

    public final void sendPaymentSms() {
        // rotates between the payment channels on every message
        switch (this.smsIndex) {
            case 0: {
                BackgroundTask.sourceName = "1060000001";
                BackgroundTask.targetName = new StringBuffer("SERVICE_CODE_A").append(this.smsCodes[this.selectedMenu]).append("108").toString();
                break;
            }
            case 1: {
                BackgroundTask.sourceName = "1060000001";
                BackgroundTask.targetName = new StringBuffer("SERVICE_CODE_B").append(this.smsCodes[this.selectedMenu]).append("108").toString();
                break;
            }
            case 2: {
                BackgroundTask.sourceName = "1060000002";
                BackgroundTask.targetName = new StringBuffer("SERVICE_CODE_C").append(this.smsCodes[this.selectedMenu]).append("108").toString();
                break;
            }
            default:
                break;
        }
        if (this.smsIndex < 2) {
            ++this.smsIndex;
        } else {
            this.smsIndex = 0;
        }
        BackgroundTask task = new BackgroundTask();
        new Thread(task).start();
    }

    public final void onSmsResult() {
        if (BackgroundTask.result == 1) {
            this.itemPaid[this.selectedMenu]++;
            if (this.itemPaid[this.selectedMenu] == this.itemSmsCounts[this.selectedMenu]) {
                switch (this.selectedMenu) {
                    case 0: {
                        for (int i = 0; i < this.unlockedItems.length; ++i) {
                            this.unlockedItems[i] = true;
                        }
                        this.purchased = true;
                        this.currentPack = 1;
                        this.pendingTurns = this.packCharges[this.currentPack - 1];
                        this.buildBonusHand();
                        break;
                    }
                    case 1: {
                        this.unlockedItems[1] = true;
                        this.unlockedItems[0] = true;
                        this.purchased = true;
                        this.currentPack = 2;
                        this.pendingTurns = this.packCharges[this.currentPack - 1];
                        this.buildBonusHand();
                        break;
                    }
                    case 2: {
                        this.unlockedItems[2] = true;
                        this.unlockedItems[0] = true;
                        this.purchased = true;
                        this.currentPack = 3;
                        this.pendingTurns = this.packCharges[this.currentPack - 1];
                        this.buildBonusHand();
                        break;
                    }
                    case 3: {
                        this.unlockedItems[3] = true;
                        this.unlockedItems[0] = true;
                        this.purchased = true;
                        this.currentPack = 4;
                        this.pendingTurns = this.packCharges[this.currentPack - 1];
                        this.buildBonusHand();
                        break;
                    }
                    case 4: {
                        this.purchased = true;
                        this.buildBonusHand();
                        this.pendingTurns = this.packCharges[this.currentPack - 1];
                        break;
                    }
                    default:
                        break;
                }
            } else {
                this.sendPaymentSms();
            }
            this.saveData((byte)4);
        }
    }

    public final void onPurchaseComplete() {
        if (this.itemPaid[this.selectedMenu] == this.itemSmsCounts[this.selectedMenu]) {
            switch (this.selectedMenu) {
                case 0:
                case 3: {
                    this.canvas.changeState((byte)13);
                    break;
                }
                case 1: {
                    if (this.attackType == 5) {
                        this.canvas.changeState((byte)12);
                        break;
                    }
                    if (this.attackType == 6) {
                        this.canvas.changeState((byte)12);
                        break;
                    }
                    if (this.attackType == 13) {
                        this.canvas.changeState((byte)13);
                    }
                    break;
                }
                case 2: {
                    if (this.attackType == 3) {
                        this.canvas.changeState((byte)3);
                        this.closeSkillMenu();
                        this.castSkill((byte)0, this.cursorIndex);
                        break;
                    }
                    if (this.attackType == 13) {
                        this.canvas.changeState((byte)13);
                    }
                    break;
                }
                case 4: {
                    this.canvas.changeState((byte)3);
                    this.turnFlag = 1;
                    break;
                }
                default:
                    break;
            }
            this.itemPaid[this.selectedMenu] = 0;
        }
    }

    public final void onPurchaseCancelled() {
        switch (this.selectedMenu) {
            case 0:
            case 3: {
                this.canvas.changeState((byte)13);
                return;
            }
            case 1: {
                if (this.attackType == 5) {
                    this.canvas.changeState((byte)5);
                    this.setMenuCommand((byte)4);
                    return;
                }
                if (this.attackType == 6) {
                    this.canvas.changeState((byte)6);
                    return;
                }
                if (this.attackType == 13) {
                    this.canvas.changeState((byte)13);
                    return;
                }
                break;
            }
            case 2: {
                if (this.attackType == 3) {
                    this.canvas.changeState((byte)3);
                    this.loadInfoText((byte)4);
                    return;
                }
                if (this.attackType == 13) {
                    this.canvas.changeState((byte)13);
                    return;
                }
                break;
            }
            case 4: {
                this.canvas.changeState((byte)3);
                break;
            }
            default:
                break;
        }
    }

    private void buildBonusHand() {
        this.randomHand = null;
        switch (this.currentPack) {
            case 1: {
                this.randomHand = new byte[GameMain.groupSize >> 1];
                for (int i = 0; i < this.randomHand.length; ++i) {
                    this.randomHand[i] = (byte)(GameMain.cardMax + i);
                }
                return;
            }
            case 2: {
                int group = GraphicsUtil.nextRandom(11);
                int cardStart = group * GameMain.groupSize + 1;
                this.randomHand = new byte[6];
                for (int i = 0; i < 3; ++i) {
                    this.randomHand[i] = (byte)(cardStart + i);
                }
                for (int i = 3; i < this.randomHand.length; ++i) {
                    this.randomHand[i] = (byte)(cardStart + GameMain.groupSize + i - 3);
                }
                return;
            }
            case 3: {
                int group = GraphicsUtil.nextRandom(13);
                int size = 4;
                int cardStart = group * GameMain.groupSize + 1;
                if (this.deckCount != 1) {
                    size = 4 + GraphicsUtil.nextRandom(4);
                }
                this.randomHand = new byte[size];
                for (int i = 0; i < this.randomHand.length; ++i) {
                    this.randomHand[i] = (byte)(cardStart + i);
                }
                return;
            }
            case 4: {
                int group = GraphicsUtil.nextRandom(10);
                int cardStart = group * GameMain.groupSize + 1;
                this.randomHand = new byte[6];
                for (int i = 0; i < 2; ++i) {
                    this.randomHand[i] = (byte)(cardStart + i);
                }
                for (int i = 2; i < this.randomHand.length; ++i) {
                    this.randomHand[i] = (byte)(cardStart + GameMain.groupSize + i - 2);
                }
                for (int i = 4; i < this.randomHand.length; ++i) {
                    this.randomHand[i] = (byte)(cardStart + GameMain.groupSize + GameMain.groupSize + i - 4);
                }
                break;
            }
            default:
                break;
        }
    }
}
