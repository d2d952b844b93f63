import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws into a 240x320 off-screen image and loads and frees image sets as
 * the game moves between screens. start2 runs it on its own thread. Several image fields are
 * shared by more than one screen or set, so nulling one set can clear images that another set
 * still expects.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Display display;
    /**
     * Fixed 240x320 back buffer, created once and kept for the canvas's lifetime.
     */
    private Image buffer = Image.createImage(240, 320);
    private Graphics bufferGraphics = buffer.getGraphics();
    private GameMain state;
    public ResourceReader controller;
    private GameBoard cardDeck;
    private PlayerCharacter[] actors;
    /**
     * Fields such as background, arrowIcon, arrowImage2, bannerImage, cursorImage3, backdropImage,
     * bottomBarImage, cardBack and mapCloud are written by more than one loader. The last load or
     * unload wins.
     */
    private Image logoC, logoMain, logoSmall, arrowIcon, cursorImage3, backdropImage, scoreBoard, scoreWord, bottomBarImage, bannerImage, elseLoading, elseTable, coverArrow, background, coverClew, coverCloud, coverText, arrowImage, boxImage, modeWord, cursorImage, panelBackground, footerBar, mapCloud, iconSheet, freeArrow, background2, buttonImage, cardBack, elseDialogBoard, arrowImage2, backgroundImage, mapDesk, bottomHandImage, avatarImage, cardBack2, blankImage, cardDeal, cardFaceB, buttonImage2, boardImage1, boardImage2, arrowBadge, cardFaceG, cardFaceH, cardFaceI, dialogImage, effectSheet, cardEffectBomb, cardEffectKing, levelDigits, cursorImage2, costIcon, panelImage, handImage, skillWordDark, iconImage, characterPortraits[], cardImages[], emptyCell, frameEdgeImage, badgeImage;
    public Image bannerImages[];
    private Image slotFrame;
    private int animOffsetX, animOffsetY, frameWidths[], rowTileStride[], heights[], baseX[], baseY[], colorRampA[], colorRampB[], cumulativeOffsetA[], cumulativeOffsetB[];
    private int offsetX[], offsetY[];
    private boolean leftActive;
    private boolean flipped;
    private byte actionQueue[], dirCyclesB[];
    private int holdTicks;
    private int activeSeats[], blockedSlots[], segmentStartX[], chainLengths[], lengthsA[], dialogLines[], rowGroups[], segmentEndY[], labelYStart[], labelYStep[], deltaX[], deltaY[], fxOffsetX2[], fxOffsetY2[], effectSrcX[], dirIndexA[], colorA[], colorB[], effectDX[], effectDY[];
    private byte phase;
    private boolean actionPending;
    private boolean cancelPending;
    private int nextScreen;
    private int horizontalStripeSize, phaseLength3, horizontalStep, phaseLength5, currentIndex, dialogOpen, lastKeyCode, lastKeyReleased;
    private boolean paused;
    private byte cardSelectDelay;
    public int cursorX, directionIndex;
    public byte cursorIndex, phase2;
    public int cursorX2, cursorY;
    public int focusIndex;
    private int idleTimer;
    public int animTick;
    public byte difficulty;
    private byte blinkTimer;
    public int cursorX3, cursorIndex2, scrollPos;
    private long startTime, endTime;
    private boolean running;

    /**
     * Text drawn into the back buffer uses GraphicsUtil.font from the start.
     */
    public GameCanvas() {
        bufferGraphics.setFont(GraphicsUtil.font);
        controller = new ResourceReader();
    }
    /**
     * Needs state to be assigned already. Entering screen 0 here calls into state, so start2 must
     * run before init.
     */
    public final void init() {
        cardDeck = new GameBoard();
        // The next four arrays are indexed from 1 by their loaders, which subtract one. Roles and
        // role bodies use codes 1..8, skill icons 1..15 and text names 1..4.
        actors = new PlayerCharacter[8];
        bannerImages = new Image[8];
        characterPortraits = new Image[15];
        cardImages = new Image[4];
        changeState((byte) 0);
        state.inputCode = 1;
    }
    /**
     * The canvas is made current before the thread starts, and state is assigned before either, so
     * the thread never sees a null state.
     */
    public final void start2(GameMain state, Display display) {
        this.state = state;
        this.display = display;
        this.display.setCurrent(this);
        new Thread(this).start();
    }
    /**
     * Reads the entry "<name>.png" from an archive stream the caller has already opened. The
     * caller closes the stream, which lets several images share one open.
     */
    private Image loadImage(DataInputStream stream, String name) {
        Object placeholder = null;
        byte[] bytes;
        Image image;
        return image = Image.createImage(bytes = controller.readEntry(stream, new StringBuffer(String.valueOf(name)).append(".png").toString()), 0, bytes.length);
    }

    /**
     * Opens the archive named by name for a single entry "<suffix>.png". This is used when only
     * one image is needed from that archive.
     */
    private Image loadImage(String name, String suffix) {
        byte[] bytes;
        Image image;
        return image = Image.createImage(bytes = controller.loadEntry(name, new StringBuffer(String.valueOf(suffix)).append(".png").toString()), 0, bytes.length);
    }

    /**
     * Tears down a battle. It releases every fighter and its role body, then the board, card and
     * effect images, then stops text, music and sound and clears the battle, level and skill data
     * in state. gc runs between groups so memory is returned step by step rather than all at the
     * end.
     */
    private void reset() {
        unloadMapImages();
        if (state.fighters != null) {
            for (int i = 0; i < state.fighterCount; i++) {
                state.fighters[i].release();
                // The fighter's type is a 1-based role-body index, the same as loadRoleBody uses.
                unloadRoleBody((int) state.fighters[i].type);
                state.fighters[i] = null;
            }
            state.fighters = null;
        }
        GameCanvas self = this;
        badgeImage = null;
        self.frameEdgeImage = null;
        self.emptyCell = null;
        System.gc();
        GameCanvas self1 = this;
        blankImage = null;
        self1.cardDeal = null;
        self1.cardFaceB = null;
        self1.buttonImage2 = null;
        self1.boardImage1 = null;
        self1.boardImage2 = null;
        self1.arrowBadge = null;
        self1.cardFaceG = null;
        self1.cardFaceH = null;
        self1.cardFaceI = null;
        self1.avatarImage = null;
        self1.bottomHandImage = null;
        self1.arrowIcon = null;
        System.gc();
        unloadCardImages();
        unloadCardEffect((byte) 1);
        unloadCardEffect((byte) 2);
        GameCanvas self2 = this;
        dialogImage = null;
        self2.effectSheet = null;
        System.gc();
        state.hideText();
        state.targeting = false;
        state.closeMusic();
        state.stopSfx();
        // Score images are only unloaded when hudDirty is set, which is assumed to mean they were
        // loaded.
        if (state.hudDirty) {
            unloadScoreImages();
        }
        state.endBattle();
        state.clearLevelData();
        state.clearSkill();
    }
    /**
     * Records the target scene and starts a transition phase. The random value is offset by one,
     * so a result of 0 selects phase 1.
     */
    private void changeScene(byte scene) {
        GameMain.nextAction = scene;
        setPhase(GraphicsUtil.nextRandom(5) + 1, false);
    }

    /**
     * Switches from GameMain.lastAction to screen code. The order is: release the old screen's
     * text, release its images, run gc, load the new text and images, then dispatch. Freeing
     * before loading keeps both image sets from being in memory at once.
     */
    public final void changeState(byte code) {
        int unload = 1;
        int load = 1;
        switch (GameMain.lastAction) {
            case 0:
                state.clearInfoText();
                break;
            case 1:
                // Screens 1 and 2 use the same image set. Going from 1 to 2 keeps everything
                // loaded, and the matching check below skips the load.
                if (code == 2) {
                    unload = 0;
                }
                break;
            case 3:
                // Leaving battle (3) for screen 8 frees only the map and card effects. Entering 3
                // from 8 reloads them, so the rest of the battle survives the round trip.
                if (code == 8) {
                    unloadMapImages();
                    unloadCardEffect((byte) 1);
                    unloadCardEffect((byte) 2);
                    break;
                }
                // Leaving battle for screen 5 tears the whole battle down.
                if (code == 5) {
                    reset();
                }
                break;
            case 4:
                state.clearInfoText();
                break;
            case 6:
                state.clearInfoText();
                break;
            case 10:
                state.clearInfoText();
                break;
            case 11:
                state.clearInfoText();
                break;
            case 12:
                state.clearInfoText();
                break;
            case 14:
                state.clearInfoText();
                break;
            default:
                break;
        }
        // release the images of the screen being left
        if (unload != 0) {
            byte previous = GameMain.lastAction;
            GameCanvas self = this;
            switch (previous) {
                case 0:
                    self.logoMain = null;
                    self.logoSmall = null;
                    self.logoC = null;
                    break;
                case 1:
                case 2:
                    {
                        self.coverArrow = null;
                        self.background = null;
                        self.coverClew = null;
                        self.coverCloud = null;
                        self.coverText = null;
                        self.arrowImage = null;
                        self.cardBack = null;
                        self.mapCloud = null;
                        byte kind = previous;
                        GameCanvas self1 = self;
                        switch (kind) {
                            case 1:
                            case 2:
                                self1.unloadRole((byte) 1);
                                self1.unloadRole((byte) 5);
                                self1.unloadRole((byte) 6);
                                self1.unloadRole((byte) 7);
                                self1.unloadRole((byte) 8);
                                break;
                            default:
                                break;
                        }
                        // The role actors are freed before the table images so gc can reclaim them
                        // first.
                        System.gc();
                        self.unloadTables(previous);
                        break;
                    }
                case 3:
                    self.unloadTables(previous);
                    break;
                case 4:
                    self.background = null;
                    self.arrowIcon = null;
                    self.cursorImage3 = null;
                    self.backdropImage = null;
                    self.bottomBarImage = null;
                    self.arrowImage2 = null;
                    self.bannerImage = null;
                    self.boxImage = null;
                    self.modeWord = null;
                    self.unloadRoleBody(1);
                    self.unloadRoleBody(5);
                    self.unloadTables(previous);
                    break;
                case 5:
                    self.cursorImage = null;
                    self.panelBackground = null;
                    self.footerBar = null;
                    self.mapCloud = null;
                    self.iconSheet = null;
                    self.unloadTextName(1);
                    self.unloadTextName(2);
                    self.unloadDialogImages();
                    break;
                case 6:
                    self.arrowImage2 = null;
                    self.freeArrow = null;
                    self.background2 = null;
                    self.buttonImage = null;
                    self.cardBack = null;
                    for (int index = 0; index < 8; index++) {
                        self.unloadRoleBody(index + 1);
                    }
                    self.unloadTables(previous);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    self.elseTable = null;
                    break;
                case 12:
                    self.elseLoading = null;
                    break;
                default:
                    break;
            }
            System.gc();
        }
        switch (code) {
            // The info-text id differs from the screen code, for example screen 0 loads text 8 and
            // screen 4 loads text 5. These must stay paired with the clearInfoText cases above.
            case 0:
                state.loadInfoText((byte) 8);
                break;
            case 2:
                if (GameMain.lastAction == 1) {
                    load = 0;
                }
                break;
            case 3:
                if (GameMain.lastAction == 8) {
                    // Map archives are numbered from 1, so stageIndex 0 loads "map_background1"
                    // and "map_desk1".
                    loadMapImages(state.stageIndex + 1);
                    loadCardEffect((byte) 1);
                    loadCardEffect((byte) 2);
                }
                break;
            case 4:
                state.loadInfoText((byte) 5);
                break;
            case 6:
                state.loadInfoText((byte) 6);
                break;
            case 10:
                state.loadInfoText((byte) 1);
                break;
            case 11:
                state.loadInfoText((byte) 2);
                break;
            case 12:
                state.loadInfoText((byte) 7);
                break;
            case 14:
                state.loadInfoText((byte) 10);
                break;
            default:
                break;
        }
        // load the images of the screen being entered
        if (load != 0) {
            byte kind = code;
            GameCanvas self = this;
            System.gc();
            switch (kind) {
                case 0:
                    self.logoMain = GraphicsUtil.loadImage("logo_m");
                    self.logoSmall = GraphicsUtil.loadImage("logo_s");
                    self.logoC = GraphicsUtil.loadImage("logo_c");
                    break;
                case 1:
                case 2:
                    {
                        // Each archive is opened once, all its images are read, and it is closed
                        // before the next archive is opened.
                        DataInputStream stream = self.controller.open("res_cover.bmi");
                        self.coverArrow = self.loadImage(stream, "cover_arrow");
                        self.background = self.loadImage(stream, "cover_background");
                        self.coverClew = self.loadImage(stream, "cover_clew");
                        self.coverCloud = self.loadImage(stream, "cover_cloud");
                        self.coverText = self.loadImage(stream, "cover_text");
                        self.arrowImage = self.loadImage(stream, "cover_title");
                        self.controller.close(stream);
                        DataInputStream stream1 = self.controller.open("res_select.bmi");
                        self.cardBack = self.loadImage(stream1, "select_free_role");
                        self.mapCloud = self.loadImage(stream1, "select_map_cloud");
                        self.controller.close(stream1);
                        byte kind1 = kind;
                        GameCanvas self1 = self;
                        System.gc();
                        switch (kind1) {
                            case 1:
                            case 2:
                                self1.loadRole((byte) 1);
                                self1.loadRole((byte) 5);
                                self1.loadRole((byte) 6);
                                self1.loadRole((byte) 7);
                                self1.loadRole((byte) 8);
                                break;
                            default:
                                break;
                        }
                        self.loadTables(kind);
                        break;
                    }
                case 3:
                    self.loadTables(kind);
                    break;
                // cover_background is loaded again here into the same field the cover screen uses,
                // because leaving 1 or 2 cleared it.
                case 4:
                    {
                        self.background = self.loadImage("res_cover.bmi", "cover_background");
                        DataInputStream stream = self.controller.open("res_else.bmi");
                        self.arrowIcon = self.loadImage(stream, "else_arrow");
                        self.cursorImage3 = self.loadImage(stream, "else_board_bottom");
                        self.backdropImage = self.loadImage(stream, "else_board_top");
                        self.bottomBarImage = self.loadImage(stream, "else_cloud");
                        self.arrowImage2 = self.loadImage(stream, "else_dialog_button");
                        self.bannerImage = self.loadImage(stream, "else_dialog_card");
                        self.controller.close(stream);
                        DataInputStream stream1 = self.controller.open("res_select.bmi");
                        self.boxImage = self.loadImage(stream1, "select_mode_board");
                        self.modeWord = self.loadImage(stream1, "select_mode_word");
                        self.controller.close(stream1);
                        self.loadRoleBody(1);
                        self.loadRoleBody(5);
                        self.loadTables(kind);
                        break;
                    }
                case 5:
                    {
                        DataInputStream stream = self.controller.open("res_select.bmi");
                        self.cursorImage = self.loadImage(stream, "select_map_arrow");
                        self.panelBackground = self.loadImage(stream, "select_map_background");
                        self.footerBar = self.loadImage(stream, "select_map_board");
                        self.mapCloud = self.loadImage(stream, "select_map_cloud");
                        self.iconSheet = self.loadImage(stream, "select_map_title");
                        self.controller.close(stream);
                        self.loadTextName(1);
                        self.loadTextName(2);
                        self.loadDialogImages();
                        break;
                    }
                case 6:
                    {
                        // else_dialog_button goes into arrowImage2, which is shared with the
                        // dialog and skill sets.
                        self.arrowImage2 = self.loadImage("res_else.bmi", "else_dialog_button");
                        DataInputStream stream = self.controller.open("res_select.bmi");
                        self.freeArrow = self.loadImage(stream, "select_free_arrow");
                        self.background2 = self.loadImage(stream, "select_free_background");
                        self.buttonImage = self.loadImage(stream, "select_free_map");
                        self.cardBack = self.loadImage(stream, "select_free_role");
                        self.controller.close(stream);
                        // Loads role bodies 1..8, filling every slot of bannerImages.
                        for (int index = 0; index < 8; index++) {
                            self.loadRoleBody(index + 1);
                        }
                        self.loadTables(kind);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    self.elseTable = self.loadImage("res_else.bmi", "else_table");
                    break;
                case 12:
                    self.elseLoading = self.loadImage("res_else.bmi", "else_loading");
                    break;
                default:
                    break;
            }
        }
        // Dispatched last, so the new screen's images and text are in place before state acts on
        // the code.
        state.dispatchAction(code);
    }

    /**
     * These fields are shared with the skill set and screen 4. unloadDialogImages clears them for
     * those users too.
     */
    public final void loadDialogImages() {
        System.gc();
        DataInputStream stream = controller.open("res_else.bmi");
        elseDialogBoard = loadImage(stream, "else_dialog_board");
        arrowImage2 = loadImage(stream, "else_dialog_button");
        bannerImage = loadImage(stream, "else_dialog_card");
        controller.close(stream);
    }

    public final void unloadDialogImages() {
        elseDialogBoard = null;
        arrowImage2 = null;
        bannerImage = null;
        System.gc();
    }

    /**
     * index is the 1-based map number appended to the entry names.
     */
    public final void loadMapImages(int index) {
        System.gc();
        DataInputStream stream = controller.open("res_map.bmi");
        backgroundImage = loadImage(stream, new StringBuffer("map_background").append(index).toString());
        mapDesk = loadImage(stream, new StringBuffer("map_desk").append(index).toString());
        controller.close(stream);
    }

    public final void unloadMapImages() {
        backgroundImage = null;
        mapDesk = null;
        System.gc();
    }

    /**
     * index runs from 1 to 8. It is stored at index - 1.
     */
    public final void loadRoleBody(int index) {
        System.gc();
        bannerImages[index - 1] = loadImage("res_role.bmi", new StringBuffer("role_body").append(index).toString());
    }

    private void unloadRoleBody(int index) {
        bannerImages[index - 1] = null;
        System.gc();
    }

    public final void loadTextName(int index) {
        System.gc();
        cardImages[index - 1] = loadImage("res_else.bmi", new StringBuffer("text_name").append(index).toString());
    }

    public final void unloadTextName(int index) {
        cardImages[index - 1] = null;
        System.gc();
    }

    /**
     * slotFrame and levelDigits come from the same ui archive as the card images and are freed
     * together with them.
     */
    public final void loadCardImages() {
        System.gc();
        DataInputStream stream = controller.open("res_ui.bmi");
        cardBack2 = loadImage(stream, "card_back");
        cardDeal = loadImage(stream, "card_deal");
        slotFrame = loadImage(stream, "ui_board3");
        levelDigits = loadImage(stream, "ui_word2");
        controller.close(stream);
    }

    public final void unloadCardImages() {
        cardBack2 = null;
        cardDeal = null;
        slotFrame = null;
        levelDigits = null;
        System.gc();
    }

    /**
     * Only codes 1 (bomb) and 2 (king) load anything. Other codes only trigger gc.
     */
    private void loadCardEffect(byte code) {
        System.gc();
        switch (code) {
            case 1:
                cardEffectBomb = loadImage("res_ui.bmi", "card_effect_bomb");
                return;
            case 2:
                cardEffectKing = loadImage("res_ui.bmi", "card_effect_king");
                break;
            default:
                break;
        }
    }

    private void unloadCardEffect(byte code) {
        switch (code) {
            case 1:
                cardEffectBomb = null;
                break;
            case 2:
                cardEffectKing = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * The else_* images here reuse the fields that screen 4 and the dialog set load.
     * unloadSkillImages nulls them for those users as well.
     */
    public final void loadSkillImages() {
        System.gc();
        DataInputStream stream = controller.open("res_skill.bmi");
        cursorImage2 = loadImage(stream, "skill_ui_board");
        costIcon = loadImage(stream, "skill_ui_point");
        panelImage = loadImage(stream, "skill_ui_side");
        handImage = loadImage(stream, "skill_ui_table");
        skillWordDark = loadImage(stream, "skill_ui_word_drak");
        iconImage = loadImage(stream, "skill_ui_word_light");
        controller.close(stream);
        DataInputStream stream1 = controller.open("res_else.bmi");
        cursorImage3 = loadImage(stream1, "else_board_bottom");
        backdropImage = loadImage(stream1, "else_board_top");
        bottomBarImage = loadImage(stream1, "else_cloud");
        arrowImage2 = loadImage(stream1, "else_dialog_button");
        bannerImage = loadImage(stream1, "else_dialog_card");
        controller.close(stream1);
    }

    public final void unloadSkillImages() {
        cursorImage2 = null;
        costIcon = null;
        panelImage = null;
        handImage = null;
        skillWordDark = null;
        iconImage = null;
        cursorImage3 = null;
        backdropImage = null;
        bottomBarImage = null;
        arrowImage2 = null;
        bannerImage = null;
        System.gc();
    }

    /**
     * code runs from 1 to 15 and selects entry "skill_icon<code>".
     */
    public final void loadSkillIcon(byte code) {
        System.gc();
        characterPortraits[code - 1] = loadImage("res_skill.bmi", new StringBuffer("skill_icon").append(code).toString());
    }

    public final void unloadSkillIcon(byte code) {
        System.gc();
        characterPortraits[code - 1] = null;
    }

    /**
     * Text name 3 is tied to the score set and freed with it.
     */
    public final void loadScoreImages() {
        System.gc();
        DataInputStream stream = controller.open("res_ui.bmi");
        scoreBoard = loadImage(stream, "score_board");
        scoreWord = loadImage(stream, "score_word");
        controller.close(stream);
        loadTextName(3);
    }

    public final void unloadScoreImages() {
        scoreBoard = null;
        scoreWord = null;
        unloadTextName(3);
        System.gc();
    }

    /**
     * Loads the role body first, because the new actor is handed that image. Codes 1..8 map to
     * actors and bannerImages slot code - 1.
     */
    private void loadRole(byte code) {
        System.gc();
        loadRoleBody((int) code);
        actors[code - 1] = new PlayerCharacter();
        actors[code - 1].setType(code, bannerImages[code - 1]);
    }

    /**
     * The role must have been loaded. Otherwise actors[code - 1] is null and release throws.
     */
    private void unloadRole(byte code) {
        unloadRoleBody((int) code);
        actors[code - 1].release();
        actors[code - 1] = null;
        System.gc();
    }

}
