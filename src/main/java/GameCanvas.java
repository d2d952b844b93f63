/*
 * Drives the game's screens on a Nokia FullCanvas. A loop thread reads the last key and routes it
 * by the current screen number in GameMain.lastAction, then advances timers and transitions in
 * updateScene and repaints, at most ten frames a second. paint puts the image built on its
 * previous call on screen, then clears the 240x320 buffer and redraws every layer into it, so the
 * display always runs one paint behind the buffer. changeState frees the images and tables of the
 * screen being left, loads those of the next and calls state.setScreen. changeScene instead
 * records a target and lets a black mask transition call changeState once the screen is covered.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws into a 240x320 off-screen image and loads and frees image sets as
 * the game moves between screens. start runs it on its own thread. Several image fields are
 * shared by more than one screen or set, so nulling one set can clear images that another set
 * still expects.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Display display;
    /**
     * Every drawing call in this class goes into this image. paint copies it to the display before
     * clearing it, so whatever a frame draws is shown by the following paint.
     */
    private Image buffer = Image.createImage(240, 320);
    /**
     * Kept for the object's whole life. Methods that change its clip restore the full 240x320
     * rectangle afterwards, because every later draw in the frame uses the same Graphics.
     */
    private Graphics bufferGraphics = buffer.getGraphics();
    /**
     * Set only by start. Nearly every method reads GameMain fields through it, so no drawing, key
     * handling or screen change may happen before start has run.
     */
    private GameMain state;
    public ResourceReader resourceReader;
    /**
     * Particle pool for the rising bubbles. drawScene reads and moves its grid rows and places new
     * particles, but only while stageIndex is 3.
     */
    private GameBoard bubbles;
    /**
     * Intro figures indexed by role code minus one. loadRole fills only codes 1 and 5 to 8, that
     * is slots 0 and 4 to 7, so slots 1 to 3 stay null and the screen 1 and 2 code never reads
     * them.
     */
    private PlayerCharacter[] actors;
    /**
     * Fields such as coverBackground, elseArrow, elseDialogButton, elseDialogCard, elseBoardBottom,
     * elseBoardTop, elseCloud, freeRole and mapCloud are written by more than one loader. The last
     * load or unload wins.
     */
    private Image logoC, logoMain, logoSmall, elseArrow, elseBoardBottom, elseBoardTop, scoreBoard, scoreWord, elseCloud, elseDialogCard, elseLoading, elseTable, coverArrow, coverBackground, coverClew, coverCloud, coverText, coverTitle, modeBoard, modeWord, selectMapArrow, selectMapBackground, selectMapBoard, mapCloud, selectMapTitle, freeArrow, freeBackground, freeMap, freeRole, elseDialogBoard, elseDialogButton, mapBackground, mapDesk, skillUiText, uiWord1, cardBack, cardBody, cardDeal, cardNpc, cardValue, boardImage1, boardImage2, uiLord, uiNumber, uiSkillPoint, uiSkillBan, skillUseBoard, skillUseSmoke, cardEffectBomb, cardEffectKing, levelDigits, skillUiBoard, skillUiPoint, skillUiSide, skillUiTable, skillWordDark, skillWordLight, skillIcons[], textNames[], speakTop, speakBottom, speakArrow;
    /**
     * Role body images indexed by role number minus one. loadRoleBody and unloadRoleBody write it
     * here, and loadRole hands the entry for its code to the new PlayerCharacter.
     */
    public Image roleBodies[];
    private Image uiBoard3;
    /**
     * upperCloudX and lowerCloudX are pixel offsets for the two drifting clouds on screen 5, moved
     * in updateScene. The arrays are layout tables that loadTables builds for screens 1, 2, 4 and
     * 6 and that unloadTables sets to null.
     */
    private int upperCloudX, lowerCloudX, frameWidths[], roleFrameHeights[], mapFrameWidths[], baseX[], baseY[], mapBaseX[], mapBaseY[], roleSrcX[], mapSrcX[];
    private int offsetX[], offsetY[];
    /**
     * Latched by a right press on screen 6 and cleared by updateScene one tick after slideStep
     * reaches 3. paintSelection draws the in-between positions while it is set.
     */
    private boolean slidingNext;
    /**
     * The left-press counterpart of slidingNext. It is tested in a separate if in paintSelection,
     * so both flags can be set together.
     */
    private boolean slidingPrev;
    /**
     * Five-entry queues of role and map slot numbers around the current pick, each in 0..8. Index
     * 2 is the centre item, and indices 0 and 4 are the ones that slide in.
     */
    private byte visibleRoles[], visibleMaps[];
    /**
     * Slide animation step on screen 6. It is restarted at 0 by each accepted key press and
     * stepped 1, 2, 3 by updateScene.
     */
    private int slideStep;
    /**
     * Frame tables for the skill icons and for the bomb, king and smoke effects. loadTables(3)
     * builds them for the battle screen and unloadTables(3) drops them.
     */
    private int skillIconDX[], skillIconDY[], bombSrcX[], bombSrcY[], kingSrcX[], kingSrcY[], bombW[], bombH[], kingW[], kingH[], bombDX[], bombDY[], kingDX[], kingDY[], effectSrcX[], effectSrcY[], effectW[], effectH[], effectDX[], effectDY[];
    /**
     * Selects one of the six mask shapes drawn at the end of paint. It is set by startTransition.
     */
    private byte transitionType;
    /**
     * While set, run drops key presses and updateScene skips the screen logic, and only the mask
     * timer advances.
     */
    private boolean transitionActive;
    /**
     * False for the closing half, which covers the screen and then dispatches the pending change.
     * True for the opening half, which uncovers the screen and then clears every mask field.
     */
    private boolean transitionOpening;
    /**
     * Number of mask steps. updateScene lets elapsed count to one past this before it finishes the
     * half.
     */
    private int transitionSteps;
    /**
     * Stripe sizes and steps for the mask shapes, and elapsed as the current mask step.
     * lastKeyCode and lastKeyReleased hold the newest key events, with 0 meaning none is waiting.
     */
    private int horizontalStripeSize, verticalStripeSize, horizontalStep, verticalStep, currentIndex, elapsed, lastKeyCode, lastKeyReleased;
    /**
     * Set from outside through setPaused. On screen 3 it sends keys to the paused handler before
     * any dialog or menu gets them.
     */
    private boolean paused;
    /**
     * Counts ticks while a card direction key is held. The cursor repeats only after it passes 4,
     * and a key release puts it back to 0.
     */
    private byte cardSelectDelay;
    /**
     * cardsToDeal is spent one unit per tick in round state 1. dealSeat is the seat that received
     * the last card, and drawScene places the extra pile copy by it.
     */
    public int cardsToDeal, dealSeat;
    /**
     * bonusFrame counts the frames of the active bonus effect from 1, and skillUseFrame counts the
     * steps of the skill-use banner. drawScene indexes its frame tables with both.
     */
    public byte bonusFrame, skillUseFrame;
    /**
     * scoreSlideX is how far the score panel has slid in from the right edge, and scoreDelay
     * counts the ticks before it starts moving.
     */
    public int scoreSlideX, scoreDelay;
    /**
     * Ticks that the current speech box has been shown. updateScene hides the box after about 22
     * ticks.
     */
    public int speechTimer;
    /**
     * Ticks since the last chance of random table talk during the player's turn.
     */
    private int chatterTimer;
    /**
     * Ticks the player has been idle on their own turn in state 5. When it passes 100 an opponent
     * line is triggered.
     */
    public int playerIdleTimer;
    /**
     * Frame counter for the stage banner on screen 5. It is advanced and reset in updateScene and
     * turned into a y position in paint.
     */
    public byte bannerFrame;
    /**
     * Ticks a skill 4 or 5 prompt has stayed up on screen 5 before endSkillPrompt clears it.
     */
    private byte skillPromptTimer;
    /**
     * Pixel scroll offsets. upperTextScroll and lowerTextScroll belong to the two dialog panels,
     * and scrollPos belongs to the help area that drawItemList draws.
     */
    public int upperTextScroll, lowerTextScroll, scrollPos;
    /**
     * Wall-clock start and length of the current loop pass, used to sleep out the rest of a 100 ms
     * frame.
     */
    private long frameStartTime, frameElapsed;
    private boolean running;
    /**
     * Set by hideNotify when the canvas leaves the display. While it is set paint shows only the
     * pause text, updateScene does nothing, and run accepts only the resume keys.
     */
    private boolean hidden;

    /**
     * Sets up only the font and the archive reader. start and then init must follow before any
     * screen can be drawn or entered.
     */
    public GameCanvas() {
        // Nothing in this class sets another font on the buffer's Graphics, so every text draw,
        // including the width measurements, uses GraphicsUtil.font.
        bufferGraphics.setFont(GraphicsUtil.font);
        resourceReader = new ResourceReader();
    }
    /**
     * Needs state to be assigned already. Entering screen 0 here calls into state, so start must
     * run before init.
     */
    public final void init() {
        // Creates the particle pool and sizes the image arrays. The 8 role slots, 15 skill icon
        // slots and 4 name strip slots are the largest indices the loaders below can write.
        bubbles = new GameBoard();
        actors = new PlayerCharacter[8];
        roleBodies = new Image[8];
        skillIcons = new Image[15];
        textNames = new Image[4];
        // The first screen change runs the same unload pass as any other. Whatever
        // GameMain.lastAction holds at this point therefore decides what is released before screen
        // 0 loads its three logos.
        changeState((byte) 0);
        // Starting at 1 skips the inputCode 0 frame, the one that draws logoMain. updateScene then
        // steps through logoSmall and logoC every 25 ticks and stops at the sound prompt,
        // inputCode 3.
        state.inputCode = 1;
    }
    public final void start(GameMain state, Display display) {
        this.state = state;
        this.display = display;
        this.display.setCurrent(this);
        // run reads state and display-related fields at once, so both fields are stored before the
        // loop thread starts.
        new Thread(this).start();
    }
    /**
     * Reads the entry name plus ".png" from an archive stream that the caller opened and will
     * close, and decodes it. The loaders below read several entries through one stream before
     * closing it.
     */
    private Image loadImage(DataInputStream stream, String name) {
        byte[] bytes = resourceReader.readEntry(stream, name + ".png");
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Single-image form: the reader looks the entry up in the named archive itself. It is used
     * where a loader needs only one image from an archive.
     */
    private Image loadImage(String name, String suffix) {
        byte[] bytes = resourceReader.loadEntry(name, suffix + ".png");
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Releases what battle screen 3 and loading screen 12 put in memory: the map images, every
     * fighter and its role body, the speech box parts, the card and HUD images, both card effects
     * and the skill-use strip. It then clears the matching GameMain dialog, speech, targeting and
     * sound state. It is called when leaving 3 for screen 5 and from entry 4 of the pause menu.
     */
    private void reset() {
        unloadMapImages();
        // fighters is null before any game has started, and then the loop is skipped. Only the
        // first fighterCount entries are released and nulled.
        if (state.fighters != null) {
            for (int i = 0; i < state.fighterCount; i++) {
                state.fighters[i].release();
                // A fighter's type is its 1-based role number, so this clears roleBodies[type -
                // 1], the slot the fighter's body was loaded into.
                unloadRoleBody(state.fighters[i].type);
                state.fighters[i] = null;
            }
            state.fighters = null;
        }
        speakArrow = null;
        speakBottom = null;
        speakTop = null;
        // The VM is asked to collect after each group of nulls, so one group of images can be
        // reclaimed before the next group is dropped.
        System.gc();
        cardBody = null;
        cardDeal = null;
        cardNpc = null;
        cardValue = null;
        boardImage1 = null;
        boardImage2 = null;
        uiLord = null;
        uiNumber = null;
        uiSkillPoint = null;
        uiSkillBan = null;
        uiWord1 = null;
        skillUiText = null;
        elseArrow = null;
        System.gc();
        unloadCardImages();
        unloadCardEffect((byte) 1);
        unloadCardEffect((byte) 2);
        skillUseBoard = null;
        skillUseSmoke = null;
        System.gc();
        state.hideSpeech();
        state.targeting = false;
        state.releaseMusic();
        state.releaseBombSound();
        // scoreBoard, scoreWord and textNames[2] are released only while hudDirty is set. With the
        // flag clear they are left as they are.
        if (state.hudDirty) {
            unloadScoreImages();
        }
        state.closeDialog();
        state.clearDialog();
        state.endSkillPrompt();
    }
    /**
     * Records the target scene and starts a transition. The random value is offset by one,
     * so a result of 0 selects transitionType 1.
     */
    private void changeScene(byte scene) {
        // updateScene reads nextAction when the closing half of the transition completes, and that
        // is where changeState actually runs. The scene switch is therefore delayed by the whole
        // closing animation.
        GameMain.nextAction = scene;
        // Passing false makes this the closing half. updateScene arms the opening half itself
        // after dispatching, so callers never start it.
        startTransition(GraphicsUtil.nextRandom(5) + 1, false);
    }

    /**
     * Switches screens synchronously in four passes: text cleanup for the screen being left,
     * release of its images and tables, text and image loading for code, and finally
     * state.setScreen(code). GameMain.lastAction is read as the old screen in every pass. The two
     * flags let the move from screen 1 to screen 2 skip both the unload and the reload, because
     * both screens draw the same cover set.
     */
    public final void changeState(byte code) {
        // A nonzero value means the unload block or the load block below runs. Each flag is
        // cleared only for the 1 to 2 move.
        int unload = 1;
        int load = 1;
        // First pass, keyed by the screen being left. Info text is cleared for exactly the screens
        // that load it in the text pass below: 0, 4, 6, 10, 11, 12 and 14.
        switch (GameMain.lastAction) {
            case 0:
                state.clearInfoText();
                break;
            case 1:
                // Going from the intro to the main menu keeps every cover image and both layout
                // table sets in memory, since screen 2 draws the same pictures.
                if (code == 2) {
                    unload = 0;
                }
                break;
            case 3:
                // Battle to pause menu 8 drops only the map and card effect images, and the rest
                // of the battle stays loaded. The text pass reloads these exact images when screen
                // 3 is entered again from 8.
                if (code == 8) {
                    unloadMapImages();
                    unloadCardEffect((byte) 1);
                    unloadCardEffect((byte) 2);
                    break;
                }
                // Battle to screen 5 releases everything the battle loaded, through reset.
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
            // Copied before the switch so the nested switch below can test the same screen number.
            byte previous = GameMain.lastAction;
            switch (previous) {
                case 0:
                    logoMain = null;
                    logoSmall = null;
                    logoC = null;
                    break;
                case 1:
                case 2:
                    {
                        coverArrow = null;
                        coverBackground = null;
                        coverClew = null;
                        coverCloud = null;
                        coverText = null;
                        coverTitle = null;
                        freeRole = null;
                        mapCloud = null;
                        // Inside this branch previous is always 1 or 2, so the five intro roles
                        // are always unloaded here.
                        switch (previous) {
                            case 1:
                            case 2:
                                // unloadRole also releases and nulls the matching actor, the
                                // counterpart of loadRole in the load pass. The codes here are the
                                // same five the load pass uses.
                                unloadRole((byte) 1);
                                unloadRole((byte) 5);
                                unloadRole((byte) 6);
                                unloadRole((byte) 7);
                                unloadRole((byte) 8);
                                break;
                            default:
                                break;
                        }
                        System.gc();
                        // Screens 1 and 2 read the role layout tables in the intro timeline, so
                        // the tables go with them.
                        unloadTables(previous);
                        break;
                    }
                case 3:
                    // Battle keeps only the skill and effect frame tables, which unloadTables(3)
                    // drops.
                    unloadTables(previous);
                    break;
                case 4:
                    // Mirrors the screen 4 loader: the cover background, the six else archive
                    // parts, the two mode strips, then role bodies 1 and 5 and the shared layout
                    // tables.
                    coverBackground = null;
                    elseArrow = null;
                    elseBoardBottom = null;
                    elseBoardTop = null;
                    elseCloud = null;
                    elseDialogButton = null;
                    elseDialogCard = null;
                    modeBoard = null;
                    modeWord = null;
                    unloadRoleBody(1);
                    unloadRoleBody(5);
                    unloadTables(previous);
                    break;
                case 5:
                    // Mirrors the screen 5 loader: the map select images, name strips 1 and 2, and
                    // the three dialog parts.
                    selectMapArrow = null;
                    selectMapBackground = null;
                    selectMapBoard = null;
                    mapCloud = null;
                    selectMapTitle = null;
                    unloadTextName(1);
                    unloadTextName(2);
                    unloadDialogImages();
                    break;
                case 6:
                    elseDialogButton = null;
                    freeArrow = null;
                    freeBackground = null;
                    freeMap = null;
                    freeRole = null;
                    // Screen 6 loaded all eight role bodies, so all eight slots are cleared.
                    for (int index = 0; index < 8; index++) {
                        unloadRoleBody(index + 1);
                    }
                    unloadTables(previous);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    // Screens 8 to 11, 13 and 14 draw the same table background and nothing else
                    // from the archives.
                    elseTable = null;
                    break;
                case 12:
                    elseLoading = null;
                    break;
                default:
                    break;
            }
            System.gc();
        }
        // Text pass for the screen being entered. The set number passed to loadInfoText is not the
        // screen code, for example screen 10 loads set 1 and screen 0 loads set 8.
        switch (code) {
            case 0:
                state.loadInfoText((byte) 8);
                break;
            case 2:
                // lastAction still names the screen being left here, so a move from 1 to 2 skips
                // the image reload.
                if (GameMain.lastAction == 1) {
                    load = 0;
                }
                break;
            case 3:
                // Only a return from the pause menu brings the map and card effects back here.
                // Entering 3 from loading screen 12 loads nothing extra, because updateScene
                // already loaded the map at tick 12.
                if (GameMain.lastAction == 8) {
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
            System.gc();
            switch (code) {
                case 0:
                    logoMain = GraphicsUtil.loadImage("logo_m");
                    logoSmall = GraphicsUtil.loadImage("logo_s");
                    logoC = GraphicsUtil.loadImage("logo_c");
                    break;
                case 1:
                case 2:
                    {
                        // The cover archive is read and closed before the select archive is
                        // opened, so at most one archive stream is open at a time.
                        DataInputStream stream = resourceReader.open("res_cover.bmi");
                        coverArrow = loadImage(stream, "cover_arrow");
                        coverBackground = loadImage(stream, "cover_background");
                        coverClew = loadImage(stream, "cover_clew");
                        coverCloud = loadImage(stream, "cover_cloud");
                        coverText = loadImage(stream, "cover_text");
                        coverTitle = loadImage(stream, "cover_title");
                        resourceReader.close(stream);
                        DataInputStream stream1 = resourceReader.open("res_select.bmi");
                        freeRole = loadImage(stream1, "select_free_role");
                        mapCloud = loadImage(stream1, "select_map_cloud");
                        resourceReader.close(stream1);
                        System.gc();
                        // Like the unload side, this inner test always holds in the 1 and 2
                        // branch.
                        switch (code) {
                            case 1:
                            case 2:
                                // Creates actors for role codes 1, 5, 6, 7 and 8, the only actors
                                // the screen 1 timeline and the screen 2 menu draw.
                                loadRole((byte) 1);
                                loadRole((byte) 5);
                                loadRole((byte) 6);
                                loadRole((byte) 7);
                                loadRole((byte) 8);
                                break;
                            default:
                                break;
                        }
                        // The intro reads roleSrcX and frameWidths from these tables at ticks 55
                        // to 61, so they must exist before the timeline reaches those ticks.
                        loadTables(code);
                        break;
                    }
                case 3:
                    loadTables(code);
                    break;
                case 4:
                    {
                        // Only the background comes from the cover archive, through the
                        // single-entry loader. The other images are read from the else and select
                        // archives with one stream each.
                        coverBackground = loadImage("res_cover.bmi", "cover_background");
                        DataInputStream stream = resourceReader.open("res_else.bmi");
                        elseArrow = loadImage(stream, "else_arrow");
                        elseBoardBottom = loadImage(stream, "else_board_bottom");
                        elseBoardTop = loadImage(stream, "else_board_top");
                        elseCloud = loadImage(stream, "else_cloud");
                        elseDialogButton = loadImage(stream, "else_dialog_button");
                        elseDialogCard = loadImage(stream, "else_dialog_card");
                        resourceReader.close(stream);
                        DataInputStream stream1 = resourceReader.open("res_select.bmi");
                        modeBoard = loadImage(stream1, "select_mode_board");
                        modeWord = loadImage(stream1, "select_mode_word");
                        resourceReader.close(stream1);
                        // Bodies 1 and 5 are the two portraits beside the mode boards in paint
                        // case 4. That code crops them with frameWidths[1] and frameWidths[5].
                        loadRoleBody(1);
                        loadRoleBody(5);
                        // Fills frameWidths, which screen 4 needs for its portrait crops.
                        loadTables(code);
                        break;
                    }
                case 5:
                    {
                        DataInputStream stream = resourceReader.open("res_select.bmi");
                        selectMapArrow = loadImage(stream, "select_map_arrow");
                        selectMapBackground = loadImage(stream, "select_map_background");
                        selectMapBoard = loadImage(stream, "select_map_board");
                        mapCloud = loadImage(stream, "select_map_cloud");
                        selectMapTitle = loadImage(stream, "select_map_title");
                        resourceReader.close(stream);
                        // Loads slots 0 and 1 of textNames, the two stage name strips that paint
                        // case 5 chooses between.
                        loadTextName(1);
                        loadTextName(2);
                        // Screen 5 also draws the scroll panels and the stage dialogs, which use
                        // the dialog board, button and card.
                        loadDialogImages();
                        break;
                    }
                case 6:
                    {
                        // else_dialog_button goes into elseDialogButton, which is shared with the
                        // dialog and skill sets.
                        elseDialogButton = loadImage("res_else.bmi", "else_dialog_button");
                        DataInputStream stream = resourceReader.open("res_select.bmi");
                        freeArrow = loadImage(stream, "select_free_arrow");
                        freeBackground = loadImage(stream, "select_free_background");
                        freeMap = loadImage(stream, "select_free_map");
                        freeRole = loadImage(stream, "select_free_role");
                        resourceReader.close(stream);
                        // Loads role bodies 1..8, filling every slot of roleBodies.
                        for (int index = 0; index < 8; index++) {
                            // paintSelection shows a centre role other than 0 from roleBodies[role
                            // - 1], so every slot from 0 to 7 must be filled.
                            loadRoleBody(index + 1);
                        }
                        // Screen 6 draws its carousel entirely from these tables, so they are
                        // built on entry.
                        loadTables(code);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                    // Menu-style screens use one full-screen background and take the rest of their
                    // content from GameMain text.
                    elseTable = loadImage("res_else.bmi", "else_table");
                    break;
                case 12:
                    elseLoading = loadImage("res_else.bmi", "else_loading");
                    break;
                default:
                    break;
            }
        }
        // Reached after every pass, whatever the screen code, including codes that none of the
        // switches list.
        state.setScreen(code);
    }

    public final void loadDialogImages() {
        // Reads the board, button and card from the else archive in one stream. elseDialogButton
        // and elseDialogCard are also written by other loaders.
        System.gc();
        DataInputStream stream = resourceReader.open("res_else.bmi");
        elseDialogBoard = loadImage(stream, "else_dialog_board");
        elseDialogButton = loadImage(stream, "else_dialog_button");
        elseDialogCard = loadImage(stream, "else_dialog_card");
        resourceReader.close(stream);
    }

    public final void unloadDialogImages() {
        // Also clears the two shared fields, so any other image set that expects elseDialogButton
        // or elseDialogCard finds them null afterwards.
        elseDialogBoard = null;
        elseDialogButton = null;
        elseDialogCard = null;
        System.gc();
    }

    /**
     * index is 1-based. The entry names append it directly, so stageIndex 2 loads map_background3
     * and map_desk3.
     */
    public final void loadMapImages(int index) {
        System.gc();
        DataInputStream stream = resourceReader.open("res_map.bmi");
        mapBackground = loadImage(stream, "map_background" + index);
        mapDesk = loadImage(stream, "map_desk" + index);
        resourceReader.close(stream);
    }

    public final void unloadMapImages() {
        mapBackground = null;
        mapDesk = null;
        System.gc();
    }

    /**
     * index must be 1 to 8, since it addresses slot index - 1. The slot is overwritten, and the
     * previous image in it is not freed first.
     */
    public final void loadRoleBody(int index) {
        System.gc();
        roleBodies[index - 1] = loadImage("res_role.bmi", "role_body" + index);
    }

    private void unloadRoleBody(int index) {
        roleBodies[index - 1] = null;
        System.gc();
    }

    /**
     * index 1 to 4 addresses textNames slot index - 1 and the archive entry text_name followed by
     * the index.
     */
    public final void loadTextName(int index) {
        System.gc();
        textNames[index - 1] = loadImage("res_else.bmi", "text_name" + index);
    }

    public final void unloadTextName(int index) {
        textNames[index - 1] = null;
        System.gc();
    }

    /**
     * uiBoard3 and levelDigits come from the same ui archive as the card images and are freed
     * together with them.
     */
    public final void loadCardImages() {
        System.gc();
        DataInputStream stream = resourceReader.open("res_ui.bmi");
        cardBack = loadImage(stream, "card_back");
        cardDeal = loadImage(stream, "card_deal");
        uiBoard3 = loadImage(stream, "ui_board3");
        levelDigits = loadImage(stream, "ui_word2");
        resourceReader.close(stream);
    }

    /**
     * Clears cardBack, cardDeal, uiBoard3 and levelDigits together, matching the four entries
     * loadCardImages reads.
     */
    public final void unloadCardImages() {
        cardBack = null;
        cardDeal = null;
        uiBoard3 = null;
        levelDigits = null;
        System.gc();
    }

    /**
     * Code 1 loads the bomb strip and code 2 the king strip, both from the ui archive. Any other
     * code loads nothing.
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

    /**
     * Uses the same code numbering as loadCardEffect. Collection is requested even when the code
     * matches nothing.
     */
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
     * Loads everything the skill menu in drawScene draws except the icons, uiNumber and the role
     * body. The five else-archive parts are the same images the screen 4 loader reads.
     */
    public final void loadSkillImages() {
        System.gc();
        DataInputStream stream = resourceReader.open("res_skill.bmi");
        skillUiBoard = loadImage(stream, "skill_ui_board");
        skillUiPoint = loadImage(stream, "skill_ui_point");
        skillUiSide = loadImage(stream, "skill_ui_side");
        skillUiTable = loadImage(stream, "skill_ui_table");
        skillWordDark = loadImage(stream, "skill_ui_word_drak");
        skillWordLight = loadImage(stream, "skill_ui_word_light");
        resourceReader.close(stream);
        DataInputStream stream1 = resourceReader.open("res_else.bmi");
        elseBoardBottom = loadImage(stream1, "else_board_bottom");
        elseBoardTop = loadImage(stream1, "else_board_top");
        elseCloud = loadImage(stream1, "else_cloud");
        elseDialogButton = loadImage(stream1, "else_dialog_button");
        elseDialogCard = loadImage(stream1, "else_dialog_card");
        resourceReader.close(stream1);
    }

    public final void unloadSkillImages() {
        skillUiBoard = null;
        skillUiPoint = null;
        skillUiSide = null;
        skillUiTable = null;
        skillWordDark = null;
        skillWordLight = null;
        elseBoardBottom = null;
        elseBoardTop = null;
        elseCloud = null;
        elseDialogButton = null;
        elseDialogCard = null;
        System.gc();
    }

    /**
     * code is a 1-based skill id from 1 to 15 and fills skillIcons[code - 1]. drawScene reads the
     * same slot with a skill id minus one.
     */
    public final void loadSkillIcon(byte code) {
        System.gc();
        skillIcons[code - 1] = loadImage("res_skill.bmi", "skill_icon" + code);
    }

    public final void unloadSkillIcon(byte code) {
        System.gc();
        skillIcons[code - 1] = null;
    }

    /**
     * Loads the score panel and its word strip, plus textNames[2], the name strip that the score
     * rows crop one row per fighter.
     */
    public final void loadScoreImages() {
        System.gc();
        DataInputStream stream = resourceReader.open("res_ui.bmi");
        scoreBoard = loadImage(stream, "score_board");
        scoreWord = loadImage(stream, "score_word");
        resourceReader.close(stream);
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
     * actors and roleBodies slot code - 1.
     */
    private void loadRole(byte code) {
        System.gc();
        loadRoleBody(code);
        // Each call creates a new PlayerCharacter, so calls must be paired with unloadRole for the
        // same code, which releases the actor.
        actors[code - 1] = new PlayerCharacter();
        actors[code - 1].setType(code, roleBodies[code - 1]);
    }

    /**
     * Precondition: loadRole(code) ran earlier, because actors[code - 1] is dereferenced.
     */
    private void unloadRole(byte code) {
        unloadRoleBody(code);
        actors[code - 1].release();
        actors[code - 1] = null;
        System.gc();
    }

    // Fills the layout tables used by the given screen.
    private void loadTables(byte t) {
        // Screens 1, 2, 4 and 6 get the same role and map tables, and screen 3 gets the skill icon
        // and effect tables. Other codes leave every table as it is.
        switch (t) {
            case 6:
            case 4:
            case 2:
            case 1:
                // Pixel widths of the nine role pieces in the freeRole strip, one per role slot 0
                // to 8.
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

                roleFrameHeights = new int[9];
                roleFrameHeights[0] = 34;
                roleFrameHeights[1] = 89;
                roleFrameHeights[2] = 86;
                roleFrameHeights[3] = 110;
                roleFrameHeights[4] = 96;
                roleFrameHeights[5] = 100;
                roleFrameHeights[6] = 102;
                roleFrameHeights[7] = 102;
                roleFrameHeights[8] = 103;

                // paintSelection adds baseX[role] and baseY[role] to the slot position from
                // offsetX and offsetY to get the draw point of each role piece.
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

                // Each entry is the sum of the frameWidths entries before it, in the same way as
                // mapSrcX, for example 107 = 34 + 73 and 515 = 433 + 82. Change the two tables
                // together.
                roleSrcX = new int[9];
                roleSrcX[0] = 0;
                roleSrcX[1] = 34;
                roleSrcX[2] = 107;
                roleSrcX[3] = 171;
                roleSrcX[4] = 242;
                roleSrcX[5] = 312;
                roleSrcX[6] = 371;
                roleSrcX[7] = 433;
                roleSrcX[8] = 515;

                // Pixel widths of the nine map pieces in freeMap.
                mapFrameWidths = new int[9];
                mapFrameWidths[0] = 34;
                mapFrameWidths[1] = 66;
                mapFrameWidths[2] = 101;
                mapFrameWidths[3] = 81;
                mapFrameWidths[4] = 63;
                mapFrameWidths[5] = 80;
                mapFrameWidths[6] = 63;
                mapFrameWidths[7] = 92;
                mapFrameWidths[8] = 74;

                // paintSelection subtracts offsetX from these instead of adding it, so the map row
                // bends the opposite way from the role row.
                mapBaseX = new int[9];
                mapBaseX[0] = 201;
                mapBaseX[1] = 182;
                mapBaseX[2] = 168;
                mapBaseX[3] = 178;
                mapBaseX[4] = 184;
                mapBaseX[5] = 175;
                mapBaseX[6] = 185;
                mapBaseX[7] = 169;
                mapBaseX[8] = 175;

                mapBaseY = new int[9];
                mapBaseY[0] = 30;
                mapBaseY[1] = 40;
                mapBaseY[2] = 33;
                mapBaseY[3] = 36;
                mapBaseY[4] = 39;
                mapBaseY[5] = 38;
                mapBaseY[6] = 37;
                mapBaseY[7] = 31;
                mapBaseY[8] = 34;

                // Each entry is the sum of the mapFrameWidths entries before it, e.g. 100 = 34 + 66
                // and 580 = 488 + 92; change both tables together.
                mapSrcX = new int[9];
                mapSrcX[0] = 0;
                mapSrcX[1] = 34;
                mapSrcX[2] = 100;
                mapSrcX[3] = 201;
                mapSrcX[4] = 282;
                mapSrcX[5] = 345;
                mapSrcX[6] = 425;
                mapSrcX[7] = 488;
                mapSrcX[8] = 580;

                // Eleven positions along the carousel path. Indices 2, 5 and 8 are the rest
                // positions of the three visible items, and the others are in-between frames. x
                // rises to 35 at index 5 and falls back symmetrically, and y never decreases,
                // going from -8 to 130.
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

                // Initial queue for pick 0: pick + 2, pick + 1, pick, pick - 1 and pick - 2,
                // wrapped into 0..8. This is the layout updateScene rebuilds, so 2, 1, 0, -1 and
                // -2 become 2, 1, 0, 8 and 7.
                visibleRoles = new byte[5];
                visibleRoles[0] = 2;
                visibleRoles[1] = 1;
                visibleRoles[2] = 0;
                visibleRoles[3] = 8;
                visibleRoles[4] = 7;
                for (int k = 0; k < visibleRoles.length; k++) {
                    if (visibleRoles[k] < 0) {
                        visibleRoles[k] += 9;
                    } else if (visibleRoles[k] > 8) {
                        visibleRoles[k] -= 9;
                    }
                }
                // The same start for stage 0. No entry is 3, so the skip rule in the loop below
                // does not change anything for these literal values.
                visibleMaps = new byte[5];
                visibleMaps[0] = 2;
                visibleMaps[1] = 1;
                visibleMaps[2] = 0;
                visibleMaps[3] = 8;
                visibleMaps[4] = 7;
                // Same wrap as above; direction 3 is also moved one step towards the middle entry.
                for (int k = 0; k < visibleMaps.length; k++) {
                    if (visibleMaps[k] < 0) {
                        visibleMaps[k] += 9;
                    } else if (visibleMaps[k] > 8) {
                        visibleMaps[k] -= 9;
                    } else if (visibleMaps[k] == 3) {
                        if (k < 2) {
                            visibleMaps[k]++;
                        } else if (k > 2) {
                            visibleMaps[k]--;
                        }
                    }
                }
                break;
            case 3:
                // Per-icon nudges for the 15 skill icons, indexed by skill id minus one. They are
                // added wherever an icon is drawn, both in the skill menu and on the skill-use
                // banner.
                skillIconDX = new int[15];
                skillIconDX[0] = 0;
                skillIconDX[1] = 9;
                skillIconDX[2] = 2;
                skillIconDX[3] = 3;
                skillIconDX[4] = 16;
                skillIconDX[5] = 15;
                skillIconDX[6] = 2;
                skillIconDX[7] = 12;
                skillIconDX[8] = 15;
                skillIconDX[9] = 10;
                skillIconDX[10] = 17;
                skillIconDX[11] = 9;
                skillIconDX[12] = 24;
                skillIconDX[13] = 15;
                skillIconDX[14] = 12;

                skillIconDY = new int[15];
                skillIconDY[0] = 0;
                skillIconDY[1] = -14;
                skillIconDY[2] = 9;
                skillIconDY[3] = -9;
                skillIconDY[4] = -4;
                skillIconDY[5] = 2;
                skillIconDY[6] = 4;
                skillIconDY[7] = -8;
                skillIconDY[8] = 2;
                skillIconDY[9] = -12;
                skillIconDY[10] = -2;
                skillIconDY[11] = 9;
                skillIconDY[12] = -5;
                skillIconDY[13] = -6;
                skillIconDY[14] = 0;

                // From index 2 on, each entry is the previous one plus the bombW entry at the
                // previous index: 79 + 74 = 153, 153 + 51 = 204. Entry 1 stays 0 and does not
                // follow bombW[0].
                bombSrcX = new int[5];
                bombSrcX[0] = 0;
                bombSrcX[1] = 0;
                bombSrcX[2] = 79;
                bombSrcX[3] = 153;
                bombSrcX[4] = 204;

                bombSrcY = new int[5];
                bombSrcY[0] = 0;
                bombSrcY[1] = 29;
                bombSrcY[2] = 0;
                bombSrcY[3] = 0;
                bombSrcY[4] = 0;

                // Bonus frames 1 to 5 use indices 0 to 4. Frame 0 is a 61x29 piece at row 0, and
                // frame 1 a 79x42 piece directly below it, which is why bombSrcY[1] equals
                // bombH[0].
                bombW = new int[5];
                bombW[0] = 61;
                bombW[1] = 79;
                bombW[2] = 74;
                bombW[3] = 51;
                bombW[4] = 47;

                bombH = new int[5];
                bombH[0] = 29;
                bombH[1] = 42;
                bombH[2] = 84;
                bombH[3] = 94;
                bombH[4] = 69;

                bombDX = new int[5];
                bombDX[0] = 0;
                bombDX[1] = -9;
                bombDX[2] = -7;
                bombDX[3] = 1;
                bombDX[4] = 2;

                bombDY = new int[5];
                bombDY[0] = 0;
                bombDY[1] = -4;
                bombDY[2] = -49;
                bombDY[3] = -63;
                bombDY[4] = -69;

                // Two crown frames that alternate on odd and even bonusFrame during bonus type 2.
                // Both start 62 pixels into the strip, right of the 62x70 base piece drawn from
                // source 0, and are stacked at rows 0 and 12, so kingSrcY[1] equals kingH[0].
                kingSrcX = new int[2];
                kingSrcX[0] = 62;
                kingSrcX[1] = 62;

                kingSrcY = new int[2];
                kingSrcY[0] = 0;
                kingSrcY[1] = 12;

                kingW = new int[2];
                kingW[0] = 11;
                kingW[1] = 15;

                kingH = new int[2];
                kingH[0] = 12;
                kingH[1] = 13;

                kingDX = new int[2];
                kingDX[0] = 56;
                kingDX[1] = 53;

                kingDY = new int[2];
                kingDY[0] = 65;
                kingDY[1] = 62;

                // Each entry is the sum of the effectW entries before it: 43, then 43 + 83 = 126,
                // then 126 + 79 = 205.
                effectSrcX = new int[4];
                effectSrcX[0] = 0;
                effectSrcX[1] = 43;
                effectSrcX[2] = 126;
                effectSrcX[3] = 205;

                effectSrcY = new int[4];
                effectSrcY[0] = 13;
                effectSrcY[1] = 6;
                effectSrcY[2] = 0;
                effectSrcY[3] = 0;

                // Four smoke frames, shown for skillUseFrame 11 to 14, placed relative to the
                // banner's x.
                effectW = new int[4];
                effectW[0] = 43;
                effectW[1] = 83;
                effectW[2] = 79;
                effectW[3] = 77;

                effectH = new int[4];
                effectH[0] = 29;
                effectH[1] = 46;
                effectH[2] = 56;
                effectH[3] = 56;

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
        switch (t) {
            case 6:
            case 4:
            case 2:
            case 1:
                frameWidths = null;
                roleFrameHeights = null;
                baseX = null;
                baseY = null;
                roleSrcX = null;
                mapFrameWidths = null;
                mapBaseX = null;
                mapBaseY = null;
                mapSrcX = null;
                offsetX = null;
                offsetY = null;
                visibleRoles = null;
                visibleMaps = null;
                break;
            case 3:
                skillIconDX = null;
                skillIconDY = null;
                bombSrcX = null;
                bombSrcY = null;
                bombW = null;
                bombH = null;
                bombDX = null;
                bombDY = null;
                kingSrcX = null;
                kingSrcY = null;
                kingW = null;
                kingH = null;
                kingDX = null;
                kingDY = null;
                effectSrcX = null;
                effectSrcY = null;
                effectW = null;
                effectH = null;
                effectDX = null;
                effectDY = null;
                break;
        }
    }

    // Draws the soft-key labels for the current screen; screens that break out of the
    // switch also get the right-hand back label.
    private void drawSoftKeys() {
        // Labels are escaped text drawn at the bottom corners. The left one is anchored at x 2 or
        // 5 with anchor 0, which MIDP treats as TOP | LEFT. The right one is at x 235 or 238 with
        // anchor 24, which equals Graphics.RIGHT | Graphics.TOP.
        switch (GameMain.lastAction) {
            case 0:
                // y is fontHeight + 2 above the 320-pixel bottom edge, so a label one font high
                // ends 2 pixels above the edge.
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5f00\u542f",
                        2,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5173\u95ed",
                        238,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 24);
                // return skips the shared label after the switch, because case 0 has just drawn
                // its own right-hand label.
                return;
            case 3:
                // In battle the labels depend on the top layer: first the skill menu, then the
                // round state.
                if (state.inSkillMenu) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u4f7f\u7528",
                            2,
                            320 - GraphicsUtil.fontHeight - 2,
                            15856442, 8599592, 0);
                    // break reaches the shared right-hand label, so the skill menu shows both
                    // labels.
                    break;
                }
                // Round state 0 shows only a right-hand label, and only while the pack offer is up
                // with turnFlag 0. It uses the in-battle colours and sits 5 pixels above the
                // bottom instead of 2.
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
                // States other than 0, 1 and 7 show the left menu label, and show the right label
                // only while ready is set. State 1 shows no labels at all.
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
                // Screen 5 returns in both branches, so it never gets the shared label. Its right
                // label is drawn here, and the left one appears only for menuCommand 4.
                GraphicsUtil.drawOutlinedText(bufferGraphics, "\u56de\u4e3b\u83dc\u5355",
                        238,
                        320 - GraphicsUtil.fontHeight - 2,
                        15856442, 8599592, 24);
                if (state.menuCommand == 4) {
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
                // Help and about show the page number over the page count, so helpScroll 1 with
                // helpCount 5 shows 2/5.
                GraphicsUtil.drawOutlinedText(bufferGraphics,
                        (state.helpScroll + 1) + "/" + state.helpCount,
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
                // result 1 returns after the left label. result 0 also reaches the shared
                // right-hand label, and any other result shows only the right-hand one.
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
                // Screens with no case, such as 1, 2, 6 and 12, get no labels from here.
                return;
        }
        // Shared right-hand label for every case that leaves the switch with break.
        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8fd4\u56de",
                238,
                320 - GraphicsUtil.fontHeight - 2,
                15856442, 8599592, 24);
    }

    // Draws the current help page, clipped to the help area and scrolled by scrollPos;
    // kinds 1 and 2 are drawn plain and not centred vertically.
    private void drawItemList(int kind) {
        bufferGraphics.setClip(0 + state.helpBoxX, 0 + state.helpBoxY,
                state.helpWidth, state.helpHeight);

        // Kinds other than 1 and 2 centre the block on helpTop. count is half the block height,
        // capped at helpLineH rows, and is subtracted from every row. With fontHeight 16 and three
        // rows, count is 24, so the first row starts 24 pixels above helpTop.
        if (kind != 1 && kind != 2) {
            int count;
            if (state.helpText[state.helpScroll].length > state.helpLineH) {
                count = GraphicsUtil.fontHeight * state.helpLineH >> 1;
            } else {
                count = GraphicsUtil.fontHeight * state.helpText[state.helpScroll].length >> 1;
            }

            for (int k = 0; k < state.helpText[state.helpScroll].length; k++) {
                int rowY;
                // A row is drawn only if it lies wholly inside the box, top at or below helpBoxY
                // and bottom at or above the box bottom; rows scrolled partly out are skipped
                // rather than cut.
                if ((rowY = state.helpTop + GraphicsUtil.fontHeight * k - scrollPos - count)
                        >= state.helpBoxY
                        && rowY
                        <= state.helpBoxY + state.helpHeight - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics,
                            state.helpText[state.helpScroll][k], state.helpLeft, rowY,
                            15856442, 8599592, 0);
                }
            }
        } else {
            // Plain kinds start at helpTop itself and draw with colour 0 and anchor 0, without the
            // outline.
            for (int k = 0; k < state.helpText[state.helpScroll].length; k++) {
                int rowY;
                if ((rowY = state.helpTop + GraphicsUtil.fontHeight * k
                        - scrollPos)
                        >= state.helpBoxY
                        && rowY
                        <= state.helpBoxY + state.helpHeight - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawText(bufferGraphics,
                            state.helpText[state.helpScroll][k], state.helpLeft, rowY,
                            0, 0);
                }
            }
        }

        // Restores the full-buffer clip that every later draw in the frame relies on.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    // Draws the upper and lower dialog panels with their scrolled text and the
    // blinking arrow next to the active one.
    private void drawScrollPanels() {

        // A flagged entry shows only its own panel, the upper one for kind 2 and the lower one for
        // any other kind. An unflagged entry shows both panels, each with the newest entry that
        // belongs to it.
        boolean top = false;
        boolean bottom = false;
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
            // The upper panel is the dialog board mirrored at the top left, with its card frame
            // mirrored at (170, 21).
            GraphicsUtil.drawImageDirect(bufferGraphics, elseDialogBoard, 0, 0,
                    DirectGraphics.FLIP_HORIZONTAL);
            GraphicsUtil.drawImageDirect(bufferGraphics, elseDialogCard, 170, 21,
                    DirectGraphics.FLIP_HORIZONTAL);

            bufferGraphics.setClip(0 + state.scoreX, 0 + state.scoreY,
                    state.scoreW, state.scoreH);

            int count = 0;

            // Latest entry that belongs to the upper panel.
            int entry = 0;
            // The search stops at k 1, so entry 0 is never matched by it. Entry 0 is also the
            // fallback when no earlier kind 2 entry exists.
            if (state.dialogKinds[state.pendingSkill] != 2) {
                for (int k = state.pendingSkill - 1; k > 0; k--) {
                    if (state.dialogKinds[k] == 2) {
                        entry = k;
                        break;
                    }
                }
            } else {
                entry = state.pendingSkill;
            }

            // Centring works as in drawItemList. The block is capped at lineHeight rows, halved,
            // and subtracted from marginTop.
            if (state.dialogLines[entry].length > state.lineHeight) {
                count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
            } else {
                count = GraphicsUtil.fontHeight * state.dialogLines[entry].length
                        >> 1;
            }

            for (int k = 0; k < state.dialogLines[entry].length; k++) {

                int rowY;
                if ((rowY = state.marginTop + GraphicsUtil.fontHeight * k - upperTextScroll
                        - count) >= state.scoreY
                        && rowY
                        <= state.scoreY + state.scoreH - GraphicsUtil.fontHeight) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics,
                            state.dialogLines[entry][k], state.marginLeft, rowY,
                            15856442, 8599592, 0);
                }

            }

            // On battle screen 3 the portrait is fighters[1], mirrored, drawn 15 left of and 91
            // above its board position. On screen 5 it is a fixed crop of a role body chosen by
            // level.
            if (GameMain.lastAction == 3) {
                state.fighters[1].drawAt(bufferGraphics,
                        state.fighters[1].posX - 15, state.fighters[1].posY - 91,
                        true);
            } else if (GameMain.lastAction == 5) {
                if (state.level == 4) {
                    // The 82 by 102 source piece has the sizes of frameWidths[7] and
                    // roleFrameHeights[7]; the 53 by 103 piece below matches index 8.
                    GraphicsUtil.drawImageDirectClipped(bufferGraphics,
                            roleBodies[6], 168, -1, 28, 0, 82, 102, DirectGraphics.FLIP_HORIZONTAL);
                } else if (state.level == 5 || state.level == 7) {
                    GraphicsUtil.drawImageDirectClipped(bufferGraphics,
                            roleBodies[7], 181, 0, 30, 0, 53, 103, DirectGraphics.FLIP_HORIZONTAL);
                }
            }

            bufferGraphics.setClip(0, 0, 240, 320);
        }

        // Lower panel.
        if (bottom == true) {
            // The lower board is drawn unflipped with its top at y 241, and the two kinds below
            // add their own text box.
            GraphicsUtil.drawImage(bufferGraphics, elseDialogBoard, 0, 241);

            int count = 0;

            // Latest entry that belongs to the lower panel.
            int entry = 0;
            // Mirror of the upper search. It finds the newest entry before pendingSkill that is
            // not kind 2, also stopping at 1.
            if (state.dialogKinds[state.pendingSkill] == 2) {
                for (int k = state.pendingSkill - 1; k > 0; k--) {
                    if (state.dialogKinds[k] != 2) {
                        entry = k;
                        break;
                    }
                }
            } else {
                entry = state.pendingSkill;
            }

            // Kind 0 is text only, clipped to the cell box. Kind 1 adds the card frame at y 228
            // and a portrait, and clips its text to a second box.
            if (state.dialogKinds[entry] == 0) {
                bufferGraphics.setClip(0 + state.cellX, 0 + state.cellY,
                        state.cellW, state.scoreH);

                if (state.dialogLines[entry].length > state.lineHeight) {
                    count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
                } else {
                    count = GraphicsUtil.fontHeight * state.dialogLines[entry].length
                            >> 1;
                }

                for (int k = 0; k < state.dialogLines[entry].length; k++) {

                    int rowY;
                    if ((rowY = state.layoutTop + GraphicsUtil.fontHeight * k - lowerTextScroll
                            - count) >= state.cellY
                            && rowY
                            <= state.cellY + state.scoreH
                            - GraphicsUtil.fontHeight) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics,
                                state.dialogLines[entry][k], state.layoutX, rowY,
                                15856442, 8599592, 0);
                    }

                }
            } else if (state.dialogKinds[entry] == 1) {
                GraphicsUtil.drawImage(bufferGraphics, elseDialogCard, 0, 228);

                // In this kind, cellH and buttonX give the clip's left and top and buttonW its
                // width, and rows are tested against buttonX.
                bufferGraphics.setClip(0 + state.cellH, 0 + state.buttonX,
                        state.buttonW, state.scoreH);

                if (state.dialogLines[entry].length > state.lineHeight) {
                    count = GraphicsUtil.fontHeight * state.lineHeight >> 1;
                } else {
                    count = GraphicsUtil.fontHeight * state.dialogLines[entry].length
                            >> 1;
                }

                for (int k = 0; k < state.dialogLines[entry].length; k++) {

                    int rowY;
                    if ((rowY = state.layoutWidth + GraphicsUtil.fontHeight * k - lowerTextScroll
                            - count) >= state.buttonX
                            && rowY
                            <= state.buttonX + state.scoreH
                            - GraphicsUtil.fontHeight) {
                        GraphicsUtil.drawOutlinedText(bufferGraphics,
                                state.dialogLines[entry][k], state.layoutRight, rowY,
                                15856442, 8599592, 0);
                    }

                }

                // On battle screen 3 the lower portrait is fighters[0] unmirrored, 30 left of and
                // 5 below its board position. On screen 5 it is a fixed crop of roleBodies[0].
                if (GameMain.lastAction == 3) {
                    state.fighters[0].drawAt(bufferGraphics,
                            state.fighters[0].posX - 30, state.fighters[0].posY + 5,
                            false);
                } else if (GameMain.lastAction == 5) {
                    // The 73 by 89 piece has the sizes of frameWidths[1] and roleFrameHeights[1].
                    GraphicsUtil.drawImageClipped(bufferGraphics, roleBodies[0], -8,
                            204, 0, 0, 73, 89);
                }
            }
        }

        bufferGraphics.setClip(0, 0, 240, 320);

        // The arrow sits by the upper panel at (157, 53) for a kind 2 entry, and by the lower
        // panel at (205, 292) otherwise.
        int x, y;
        if (state.dialogKinds[state.pendingSkill] == 2) {
            x = 157;
            y = 53;
        } else {
            x = 205;
            y = 292;
        }
        // Every fifth tick shows the second arrow frame.
        int adjw = 0;
        // screenTicks 0, 5, 10 and so on pick source x 14, the second 14-pixel frame of the arrow
        // strip; other ticks show the first.
        if (state.screenTicks % 5 == 0) {
            adjw = 14;
        }
        GraphicsUtil.drawImageClipped(bufferGraphics, elseDialogButton, x, y, adjw, 0, 14,
                14);
    }

    // Draws one cell and, for indices below cardMax, its small overlay.
    private void drawCell(int idx, int x, int y) {

        int column = 0;
        int group = 0;
        int parity = 0;
        if (idx < GameMain.cardMax) {
            // Card indices start at 1, so idx - 1 is split into a column within its group, a group
            // number and a parity. With a group size of 13, idx 15 gives column 1, group 1, parity
            // 0.
            column = (idx - 1) % GameMain.groupSize;
            group = (idx - 1) / GameMain.groupSize;
            parity = (idx - 1) % 2;
        } else {
            // Indices from cardMax on are extra cells whose column is counted from cardMax -
            // groupSize. If cardMax were 53 and groupSize 13, idx 53 would give column 13.
            column = idx - (GameMain.cardMax - GameMain.groupSize);
        }

        // With deckCount 2 the card columns fold into four, so columns 0 and 4 share one picture;
        // other cells use every second column, e.g. 5 >> 1 = 2.
        if (state.deckCount == 2) {
            if (idx < GameMain.cardMax) {
                column %= 4;
            } else {
                column >>= 1;
            }
        }

        // Every cell is a 26x37 piece of cardBody, so column 2 starts at source x 52.
        GraphicsUtil.drawImageClipped(bufferGraphics, cardBody, x, y, column * 26, 0,
                26, 37);

        if (idx < GameMain.cardMax) {
            // The overlay is an 8 by 16 piece chosen by group (x = group * 8) and parity (y = parity
            // * 16), inset 2 pixels into the cell.
            GraphicsUtil.drawImageClipped(bufferGraphics, cardValue, x + 2,
                    y + 2, group << 3, parity << 4, 8, 16);
        }

    }

	/**
	 * Draws the skill or message box only while skillPending is set. The first switch sizes the
	 * box from skillId, and for skillId 9 from lastMove. The frame is then drawn, and a second
	 * switch paints the contents at the same top. Message boxes are 16 pixels wider than their
	 * text and centred by (240 - width) >> 1, so a 100-pixel message gives width 116 and left 62.
	 */
	private void drawDialog(int top) {
		if (this.state.skillPending) {
			int width = 0;
			int height = 0;
			int left = 0;
			String message = "";
			switch (this.state.skillId) {
				case 1:
					message = "是否过牌？";
					width = GraphicsUtil.font.stringWidth(message) + 16;
					// Height is a 6-pixel top margin, one title row, one row of fontHeight + 6 per
					// target, then 6 more. With fontHeight 16 and two targets that is 6 + 16 + 44
					// + 6 = 72.
					height = 6 + GraphicsUtil.fontHeight + (4 + GraphicsUtil.fontHeight + 2) * this.state.skillTargets + 6;
					left = (240 - width >> 1);
					break;
				case 2:
					width = this.state.helpWidth + 16;
					// Sized from the first help page: 12 pixels of margin plus one fontHeight per
					// line.
					height = 12 + this.state.helpText[0].length * GraphicsUtil.fontHeight;
					left = (240 - width >> 1);
					break;
				case 3:
					// Fixed box. Its contents come from drawItemList(3), so the help box fields
					// decide what shows inside it.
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
					// lastSkillId is 1-based and selects the skill name placed into the message.
					message = "使用技能" + this.state.skillNames[this.state.lastSkillId - 1] + "？";
					width = GraphicsUtil.font.stringWidth(message) + 16;
					height = 6 + GraphicsUtil.fontHeight + (4 + GraphicsUtil.fontHeight + 2) * this.state.skillTargets + 6;
					left = (240 - width >> 1);
					break;
				case 7:
					width = 71;
					// One 17-pixel row for each fighter except seat 0. With four fighters the box
					// is 12 + 3 * 17 = 63 high.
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
							// The fighter's type is 1-based; type 1 uses heroNames[0].
							message = this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1] + "抢先叫分";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 2:
						case 6:
						case 7:
							// Fixed box for one label row and one row of cards, such as the moved
							// cards for lastMove 2.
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
							message = this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1] + "查看底牌";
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
							message = this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1] + "的对手必须过牌";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 9:
						case 14:
							// Taller fixed box for two card rows, at top + 20 and top + 83, each
							// with a label above it.
							width = 96;
							height = 125;
							left = 72;
							break;
						case 10:
							// Only deckCount 1 and 2 are sized; the wider box for 2 holds the
							// overlapped card row drawn below.
							if (this.state.deckCount == 1) {
								width = 96;
								height = 128;
								left = 72;
							} else if (this.state.deckCount == 2) {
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
							message = this.state.heroNames[this.state.fighters[this.state.activeFighter].type - 1] + "获得桌面上的牌";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
						case 15:
							message = this.state.heroNames[this.state.fighters[this.state.targetFighter].type - 1] + "必需过牌两次";
							width = GraphicsUtil.font.stringWidth(message) + 16;
							height = 12 + GraphicsUtil.fontHeight;
							left = (240 - width >> 1);
							break;
					}
			}

			// Every dialog kind gets the same four-layer frame: outer outline, fill, inner
			// outline, inner fill. The content switch below paints over it, so this must run
			// first. An unlisted skillId, lastMove or deckCount leaves left, width and height at
			// 0.
			GraphicsUtil.drawRect(this.bufferGraphics, left, top, width, height, 4668981);
			GraphicsUtil.fillRect(this.bufferGraphics, left + 1, top + 1, width - 1, height - 1, 15650671);
			GraphicsUtil.drawRect(this.bufferGraphics, left + 3, top + 3, width - 6, height - 6, 11687213);
			GraphicsUtil.fillRect(this.bufferGraphics, left + 4, top + 4, width - 7, height - 7, 13856585);
			int value;
			switch (this.state.skillId) {
				case 1:
				case 6:
					// Anchor 17 equals Graphics.HCENTER | Graphics.TOP, so text is centred on x
					// 120, the middle of the buffer.
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, message, 120, top + 6, 15856442, 8599592, 17);
					value = GraphicsUtil.font.stringWidth("是");
					// The highlight is the width of the first option text plus 10, centred on it.
					// skillStep moves it down one row of fontHeight + 6 per step, the same pitch
					// as the two option lines.
					int optionX = (240 - value >> 1) - 5;
					int optionY = top + 6 + GraphicsUtil.fontHeight + 2;
					int cursorOffset = this.state.skillStep * (2 + GraphicsUtil.fontHeight + 2 + 2);
					GraphicsUtil.drawRect(this.bufferGraphics, optionX, optionY + cursorOffset, value + 10, GraphicsUtil.fontHeight + 4, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, optionX + 1, optionY + 1 + cursorOffset, value + 10 - 1, GraphicsUtil.fontHeight + 4 - 1, 8599592);
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, "是", 120, optionY + 2, 16777215, 8599592, 17);
					GraphicsUtil.drawOutlinedText(this.bufferGraphics, "否", 120, optionY + 2 + GraphicsUtil.fontHeight + 2 + 2 + 2, 16777215, 8599592, 17);
					break;
				case 2:
					// Each helpText[0] line is drawn centred, one fontHeight apart, starting 6
					// below top.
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
					// The highlight marks row skillStep, 17 pixels per row, at the same pitch as
					// the name rows below.
					GraphicsUtil.drawRect(this.bufferGraphics, left + 6 + 3, top + 6 + this.state.skillStep * 17, 53, 17, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, left + 6 + 3 + 1, top + 6 + this.state.skillStep * 17 + 1, 52, 16, 8599592);

					// Seat 0 is not listed, so seat s sits on row s - 1. chooseSkillTarget chooses which
					// of two image strips the row is cut from.
					for (byte seat = 1; seat < this.state.fighterCount; ++seat) {
						if (this.state.chooseSkillTarget(this.state.fighters[0].skillIds[this.state.cursorIndex], seat)) {
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.textNames[2], left + 8 + 3, top + 6 + 2 + (seat - 1) * 17, 0, (this.state.fighters[seat].type - 1) * 13, 49, 13);
						} else {
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.textNames[3], left + 8 + 3, top + 6 + 2 + (seat - 1) * 17, 0, (this.state.fighters[seat].type - 1) * 13, 49, 13);
						}
					}
					break;
				case 8:
					GraphicsUtil.drawRect(this.bufferGraphics, left + 6 + 3, top + 6 + this.state.skillStep * 17, 53, 17, 15650671);
					GraphicsUtil.fillRect(this.bufferGraphics, left + 6 + 3 + 1, top + 6 + this.state.skillStep * 17 + 1, 52, 16, 8599592);
					value = 0;
					// Two fixed rows, rows 0 and 1 of skillUiText, at the 17-pixel row pitch.
					for (; value < 2; ++value) {
						GraphicsUtil.drawImageClipped(this.bufferGraphics, this.skillUiText, left + 8 + 3, top + 6 + 2 + value * 17, 0, value * 13, 49, 13);
					}
					break;
				case 9:
					// First a label row from skillUiText, then a second switch draws the message
					// or the cards for the same lastMove.
					switch (this.state.lastMove) {
						case 2:
							value = 0;
							if (this.state.targetFighter == 0) {
								value = 4;
							} else {
								value = 2;
							}
							// Both branches pick a 13-pixel row from skillUiText. The row
							// depends on whether seat 0 is involved.
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.skillUiText, 95, top + 5, 0, value * 13, 49, 13);
							break;
						case 6:
						case 7:
							value = 0;
							if (this.state.activeFighter == 0) {
								value = 4;
							} else {
								value = 2;
							}
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.skillUiText, 95, top + 5, 0, value * 13, 49, 13);
							break;
						case 9:
						case 10:
						case 14:
							value = 0;
							int upperRow = 0;
							int lowerRow = 0;
							// Two labels, one above each card row, at top + 5 and top + 68. The
							// pair of rows depends on whether seat 0 is acting.
							if (this.state.activeFighter == 0) {
								upperRow = 3;
								lowerRow = 4;
							} else {
								upperRow = 5;
								lowerRow = 2;
							}
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.skillUiText, 95, top + 5, 0, upperRow * 13, 49, 13);
							GraphicsUtil.drawImageClipped(this.bufferGraphics, this.skillUiText, 95, top + 68, 0, lowerRow * 13, 49, 13);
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
							// Cards are 26 wide with a 3-pixel gap, so n cards span 29n - 3. Three
							// cards span 84 and start at x 78.
							value = this.state.moveCards.length * 26 + (this.state.moveCards.length - 1) * 3;

							for (int card = 0; card < this.state.moveCards.length; ++card) {
								this.drawCell(this.state.moveCards[card], (240 - value >> 1) + card * 29, top + 28);
							}
							break;
						case 9:
						case 14:
							value = this.state.swapCards.length * 26 + (this.state.swapCards.length - 1) * 3;

							// swapCards sets the loop length and moveCards is read at the same
							// indices, so moveCards must be at least as long.
							for (int card = 0; card < this.state.swapCards.length; ++card) {
								this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 29, top + 20);
								this.drawCell(this.state.moveCards[card], (240 - value >> 1) + card * 29, top + 83);
							}
							break;
						case 10:
							if (this.state.deckCount == 1) {
								value = this.state.kittyCards.length * 26 + (this.state.kittyCards.length - 1) * 3;

								// The loop is bounded by kittyCards but also reads swapCards.
								// swapCards must be at least as long.
								for (int card = 0; card < this.state.kittyCards.length; ++card) {
									this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 29, top + 20);
									this.drawCell(this.state.kittyCards[card], (240 - value >> 1) + card * 29, top + 83);
								}
							} else if (this.state.deckCount == 2) {
								// Cards overlap at 11 pixels each, plus 15 for the last card's
								// visible part, so 8 cards span 103.
								value = this.state.kittyCards.length * 11 + 15;

								for (int card = 0; card < this.state.kittyCards.length; ++card) {
									this.drawCell(this.state.swapCards[card], (240 - value >> 1) + card * 11, top + 20);
									this.drawCell(this.state.kittyCards[card], (240 - value >> 1) + card * 11, top + 83);
								}
							}
					}
			}
		}

	}

	/**
	 * Draws a bid badge beside one seat while waitingNext or countingDown is set. mode 0 shows a
	 * fixed uiWord1 piece. Otherwise the currentFighter's bid picks a 13-pixel digit from
	 * levelDigits, followed by the fixed piece at x 65, and a bid of 0 or less shows the 26-pixel
	 * piece at x 39.
	 */
	private void drawPlayerSlot(int seat, int mode) {
		if (this.state.waitingNext || this.state.countingDown) {
			int boxX = 0;
			int boxY = 0;
			int badgeX = 0;
			int badgeTransform = 0;
			// An unlisted seat leaves the box at (0, 0) and the badge at x 0.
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
					// The flip mirrors the badge for the seat on the right side of the table.
					badgeTransform = DirectGraphics.FLIP_HORIZONTAL;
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
			if (mode == 0) {
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.uiWord1, boxX + 18, boxY + 12, 66, 0, 12, 13);
			} else if (this.state.fighters[this.state.currentFighter].bid > 0) {
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 10, boxY + 11, (this.state.fighters[this.state.currentFighter].bid - 1) * 13, 0, 13, 13);
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 24, boxY + 11, 65, 0, 13, 13);
			} else {
				GraphicsUtil.drawImageClipped(this.bufferGraphics, this.levelDigits, boxX + 11, boxY + 11, 39, 0, 26, 13);
			}

			// The tail arrow sits 6 pixels above the bottom of the 35-pixel box, at boxY + 29.
			GraphicsUtil.drawImageDirect(this.bufferGraphics, this.speakArrow, badgeX, boxY + 35 - 6, badgeTransform);
		}

	}

	/**
	 * Builds a box of any size from 12x12 corner images: speakTop and speakBottom on the left,
	 * mirrored on the right, two-pixel edge lines between them, and fills for the middle and the
	 * edge strips. width and height must be at least 24 because the middle spans width - 24 by
	 * height - 24, so a 48x35 box has a 24x11 middle.
	 */
	private void drawBorderedBox(int x, int y, int width, int height) {
		int innerWidth = width - 24;
		int innerHeight = height - 24;
		GraphicsUtil.drawImage(this.bufferGraphics, this.speakTop, x, y);
		GraphicsUtil.drawImage(this.bufferGraphics, this.speakBottom, x, y + 12 + innerHeight);
		GraphicsUtil.drawImageDirect(this.bufferGraphics, this.speakTop, x + 12 + innerWidth, y, DirectGraphics.FLIP_HORIZONTAL);
		GraphicsUtil.drawImageDirect(this.bufferGraphics, this.speakBottom, x + 12 + innerWidth, y + 12 + innerHeight, DirectGraphics.FLIP_HORIZONTAL);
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
	 * Draws a rounded panel in layers: two fills, an outline of eight lines with cut corners, then
	 * a shade along the bottom and highlight lines just inside the edges.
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

	/**
	 * With turnFlag 0 it shows the pack menu: menuLabels[0] as the title and the other labels as
	 * options. The box is sized from the title width plus 30 and centred on the screen. Otherwise
	 * it shows a fixed panel holding randomHand as overlapped cards.
	 */
	private void drawMessageBox() {
		if (this.state.turnFlag == 0) {
			int lineHeight = GraphicsUtil.fontHeight + 2;
			int boxWidth = GraphicsUtil.font.stringWidth(this.state.menuLabels[0]) + 30;
			int boxHeight = lineHeight * this.state.menuLabels.length + 10;
			int boxX = 240 - boxWidth >> 1;
			int boxY = 320 - boxHeight >> 1;
			this.drawPanel(boxX, boxY, boxWidth, boxHeight);
			GraphicsUtil.drawText(this.bufferGraphics, this.state.menuLabels[0], 120, boxY + 5, 0, 17);

			for (int row = 1; row < this.state.menuLabels.length; ++row) {
				GraphicsUtil.drawText(this.bufferGraphics, this.state.menuLabels[row], 120, boxY + 5 + lineHeight * row, 15856442, 17);
			}

			// Row 0 is the title, so the highlight sits one lineHeight lower and menuStep 0
			// selects the first option.
			GraphicsUtil.drawRect(this.bufferGraphics, boxX + 10, boxY + 4 + lineHeight + this.state.menuStep * lineHeight, boxWidth - 21, GraphicsUtil.fontHeight + 1, 9437184);
		} else {
			// Outside step 0 the panel is fixed in place. Cards use the same 11-pixel overlap as
			// the deckCount 2 dialog, so n cards span n * 11 + 15.
			this.drawPanel(60, 134, 120, 51);
			int totalWidth = this.state.randomHand.length * 11 + 15;

			for (int card = 0; card < this.state.randomHand.length; ++card) {
				this.drawCell(this.state.randomHand[card], (240 - totalWidth >> 1) + card * 11, 140);
			}
		}

	}

	/**
	 * Draws the battle screen in back-to-front layers. An open dialog shows only the map, the desk
	 * and the scroll panels, then returns before the soft keys. The skill menu replaces the board
	 * with its own page. Otherwise the board is built from the map, opponents, top bar, piles,
	 * particles, hand, markers, combo, speech, dialog, effects and score panel, and the soft keys
	 * go on last.
	 */
	private void drawScene() {
		if (state.dialogOpen) {
			// 显示载入界面
			GraphicsUtil.drawImage( bufferGraphics, mapBackground, 0, 0 );
			GraphicsUtil.drawImage( bufferGraphics, mapDesk, 240 - mapDesk.getWidth() >> 1, 138 );
		} 

		if ( state.dialogOpen ) { 
			
			drawScrollPanels(); 
			return;
			
		}

		if ( state.inSkillMenu ) {
			// 显示技能选择
			GraphicsUtil.fillRect( bufferGraphics, 0, 0, 240, 320, 0x00054827 );

			GraphicsUtil.drawImage( bufferGraphics, skillUiSide, 0, 198 );
			GraphicsUtil.drawImage( bufferGraphics, elseBoardTop, 0, 0 );
			GraphicsUtil.drawImage( bufferGraphics, elseBoardBottom, 0, 225 );
			GraphicsUtil.drawImage( bufferGraphics, elseDialogCard, 0, 228 );
			GraphicsUtil.drawImage( bufferGraphics, elseCloud, 0, 303 );
			GraphicsUtil.drawImageDirect( bufferGraphics, elseCloud, 179, 303, DirectGraphics.FLIP_HORIZONTAL );

			GraphicsUtil.drawOutlinedText( bufferGraphics, "请选择技能", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17 );


			// skillIds holds 1-based skill ids. id - 1 indexes the portrait and offset tables and
			// picks the 13-px row in the icon strips.
			int posY = 0, skillIndex = state.fighters[0].skillIds[state.cursorIndex] - 1;

			// The table frame sits at (5, 47). The highlighted skill's icon, its skill point bar
			// and its charge marks go on top of it.
			GraphicsUtil.drawImage( bufferGraphics, skillUiTable, 5, 47 );


			// skillIcons[skillIndex] must have been loaded with loadSkillIcon for the highlighted
			// skill's id.
			GraphicsUtil.drawImage( bufferGraphics, skillIcons[skillIndex], 12 + skillIconDX[skillIndex], 71 + skillIconDY[skillIndex] );

			// The bar width scales skillPoints by 7.6: 10 gives 76 px and 5 gives 38.
			GraphicsUtil.fillRect( bufferGraphics, 13, 169, state.fighters[0].skillPoints * 76 / 10, 9, 0x00ade8ff );
													   
			for ( int i = 0 ; i < state.fighters[0].skillCharges ; ++ i ) {
				// Charge marks are 16 pixels apart, starting at x 49.
				GraphicsUtil.drawImage( bufferGraphics, skillUiPoint, 49 + (i << 4), 182 );
			}
			
			// 技能选择光标
			GraphicsUtil.drawImage( bufferGraphics, skillUiBoard, 113, 63 + state.cursorIndex * 22 );

			for ( byte i = 0 ; i < state.fighters[0].skillIds.length ; ++ i ) {
				// 显示技能图标
				if ( state.canUseSkill( (byte) 0, i ) ) {
					// canUseSkill decides between the light and the dark name strip. Both are cut
					// in 13-pixel rows by skill id.
					GraphicsUtil.drawImageClipped( bufferGraphics, skillWordLight, 120, 69 + i * 22, 0, (state.fighters[0].skillIds[i] - 1) * 13, 49, 13 );
				} else {					
					GraphicsUtil.drawImageClipped( bufferGraphics, skillWordDark, 120, 69 + i * 22, 0, (state.fighters[0].skillIds[i] - 1) * 13, 49, 13 );
				}
				
				// 显示技能参数
				GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[0].skillCosts[i], 215, 71 + i * 22, 7, 9, 0, false, 2 );
			}

			//显示角色
			GraphicsUtil.drawImageClipped( bufferGraphics, roleBodies[state.fighters[0].type - 1], state.fighters[0].posX - 30, state.fighters[0].posY + 5, 0, 0, state.fighters[0].frameW, state.fighters[0].frameH );

			
			// unlockedSkills is indexed by cursor row, not by skill id.
			if ( !state.unlockedSkills[state.cursorIndex] ) {
				GraphicsUtil.drawOutlinedText( bufferGraphics, "尚未获得此技能", state.helpLeft, state.helpTop - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 0 );
			} else {

				// The down arrow shows only while text remains below the visible lines. It switches
				// to its second 14-px frame when screenTicks % 5 is 0, which makes it blink.
				if ( scrollPos + state.helpLineH * GraphicsUtil.fontHeight < state.helpText[state.helpScroll].length * GraphicsUtil.fontHeight ) {
					int ax = 0;
					if ( state.screenTicks % 5 == 0 ) { ax = 14; }
					GraphicsUtil.drawImageClipped( bufferGraphics, elseDialogButton, 209, 286, ax, 0, 14, 14 );
				}

				//显示技能描述
				drawItemList( 4 );
			}

			// Any skill prompt is drawn over the menu at top 150.
			drawDialog( 150 );

		} else {
		
			// Without the skill menu or a dialog, the board starts from the plain map background.
			GraphicsUtil.drawImage( bufferGraphics, mapBackground, 0, 0 );
			

			/* 显示对手 */
			for ( int i = 1 ; i < state.fighterCount ; ++ i ) { state.fighters[i].draw( bufferGraphics ); }


			// 显示层数
			int stageY = 0;
			int stageHeight = 11;

			
			// With one deck the top bar moves 20 pixels right and the kitty cards spread 25 apart.
			// With two decks the cards overlap at 11.
			if ( state.deckCount == 1 ) {
				stageY = 26;
				stageHeight = 25;
			} else {
				stageY = 6;
				stageHeight = 11;
			}

			// The bar image goes at x stageY. Its two labels and the multiplier and rankBonus
			// numbers follow at fixed offsets from it.
			GraphicsUtil.drawImage( bufferGraphics, boardImage1, stageY, 0 );
			GraphicsUtil.drawImageClipped( bufferGraphics, uiWord1, stageY + 25, 7, 0, 0, 26, 13 );
			GraphicsUtil.drawImageClipped( bufferGraphics, uiWord1, stageY + 75, 7, 26, 0, 26, 13 );

			GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.multiplier, stageY + 53, 9, 7, 9, 1, false, 0 );
			GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.rankBonus, stageY + 103, 9, 7, 9, 1, false, 0 );


			// 显示对手的牌
			switch ( state.state ) {
			 case 1:
			 case 2:
			 case 3: {
				
				if ( state.trapped ) {
					for ( int j = 0 ; j < state.kittyCards.length ; ++ j ) {
						drawCell( state.kittyCards[j], stageY + 125 + j * stageHeight, 0 );
					}
				} else {
					// 牌背
					for ( int j = 0 ; j < state.kittyCards.length ; ++ j ) {
						GraphicsUtil.drawImage( bufferGraphics, cardBack, stageY + 125 + j * stageHeight, 0 );
					}
				}
				

			} break;
			case 4:
			case 5:
			case 6:
			case 7: {
				for ( int i = 0 ; i < state.kittyCards.length ; ++ i ) {
					drawCell( state.kittyCards[i], stageY + 125 + i * stageHeight, 0 );
				}
			} break; }

			//  对手信息面板
			int counter0 = 0, counter1 = 0, counter2 = 0, counter3 = 0;

			// In state 1 the fighters' dealtCount is shown instead of handCount. fighters[1] and
			// [2] are always read, so at least three fighters must exist; fighters[3] is read only
			// with deckCount 2.
			if ( state.state == 1 ) {
				counter0 = state.fighters[0].dealtCount;
				counter1 = state.fighters[1].dealtCount;
				counter2 = state.fighters[2].dealtCount;
				if ( state.deckCount == 2 ) { counter3 = state.fighters[3].dealtCount; }

			} else {
				counter0 = state.fighters[0].handCount;
				counter1 = state.fighters[1].handCount;
				counter2 = state.fighters[2].handCount;
				if ( state.deckCount == 2 ) { counter3 = state.fighters[3].handCount; }
			}


			// Seat 1's board is mirrored at the right edge and seat 2's board drawn plain at the
			// left edge, each with its card count and a label piece.
			GraphicsUtil.drawImageDirect( bufferGraphics, boardImage2, 203, 70, DirectGraphics.FLIP_HORIZONTAL );
			GraphicsUtil.drawNumber( bufferGraphics, uiNumber, counter1, 220, 78, 7, 9, 1, false, 1 );
			GraphicsUtil.drawImageClipped( bufferGraphics, uiWord1, 228, 78, 53, 2, 10, 9 );

			GraphicsUtil.drawImage( bufferGraphics, boardImage2, 0, 70 );
			GraphicsUtil.drawNumber( bufferGraphics, uiNumber, counter2, 9, 78, 7, 9, 1, false, 1 );
			GraphicsUtil.drawImageClipped( bufferGraphics, uiWord1, 17, 78, 53, 2, 10, 9 );

			if ( state.deckCount == 2 ) {
				GraphicsUtil.drawImageDirect( bufferGraphics, boardImage2, 91, 49, DirectGraphics.FLIP_HORIZONTAL );
				
				GraphicsUtil.drawImage( bufferGraphics, boardImage2, 102, 49 );
				
				GraphicsUtil.drawNumber( bufferGraphics, uiNumber, counter3, 110, 57, 7, 9, 1, false, 1 );
				GraphicsUtil.drawImageClipped( bufferGraphics, uiWord1, 118, 57, 53, 2, 10, 9 );

				// With two decks, seat 3's charge marks go under its board, 9 pixels apart.
				if ( state.ready ) {
					for ( int i = 0 ; i < state.fighters[3].skillCharges ; ++ i ) {
						GraphicsUtil.drawImage( bufferGraphics, uiSkillPoint, 102 + i * 9, 74 );
					}
				}
				
			}

			if ( state.ready ) {		
				for ( int j = 0 ; j < state.fighters[1].skillCharges ; ++ j ) {
					// Seat 1's charge marks grow leftwards from the right edge, and seat 2's grow
					// rightwards from x 1, both 9 pixels apart.
					GraphicsUtil.drawImage( bufferGraphics, uiSkillPoint, 239 - uiSkillPoint.getWidth() - j * 9, 95 );
				}
				
				for ( int j = 0 ; j < state.fighters[2].skillCharges ; ++ j ) {
					GraphicsUtil.drawImage( bufferGraphics, uiSkillPoint, 1 + j * 9, 95 );
				}
			}

			/* 绘制轧台 */
			GraphicsUtil.drawImage( bufferGraphics, mapDesk, 240 - mapDesk.getWidth() >> 1, 138 );
			
			// 绘制对手的轧台
			if ( counter1 > 20 ) { counter1 = 20; }
			if ( counter2 > 20 ) { counter2 = 20; }
			
			if ( counter1 > 0 ) {
				if ( counter1 > 20 ) { counter1 = 20; }
				// pileHeight is 2n + 5, the same as the drawn height cy, so y = 165 - pileHeight /
				// 2 centres the pile on y 165.
				int pileHeight = ( counter1 << 1 ) + 5, cx, cy;

				cy = counter1 - 1;

				cx = 24 + ( cy << 1 );
				cy = 7 + ( cy << 1 );
				
				if ( counter1 < 11 ) {
					// Up to 10 cards crop a growing corner of cardNpc, mirrored. Source x and y
					// are both (10 - n) * 2.
					GraphicsUtil.drawImageDirectClipped( bufferGraphics, cardNpc, 168 - counter1, 165 - ( pileHeight >> 1 ), 10 - counter1 << 1, 10 - counter1 << 1, cx, cy, DirectGraphics.FLIP_HORIZONTAL );
				} else if ( counter1 < 21 ) {
					// 11 to 20 cards draw two whole images. For 15 cards the first copy goes to x
					// 168 - 10 - 20 + 15 = 153, y 148, and the second to x 163, y 158.
					GraphicsUtil.drawImageDirect( bufferGraphics, cardNpc, 168 - ( counter1 - 10 << 1 ) - 20 + counter1, 165 - ( pileHeight >> 1 ), DirectGraphics.FLIP_HORIZONTAL );
					GraphicsUtil.drawImageDirect( bufferGraphics, cardNpc, 168 - ( 20 - counter1 ), 165 - ( ( ( 20 - counter1 ) << 1 ) + 5 >> 1 ), DirectGraphics.FLIP_HORIZONTAL );
				}
			}

			
			if ( counter2 > 0 ) {
				if ( counter2 > 20 ) { counter2 = 20; }
				int pileHeight = ( counter2 << 1 ) + 5, cx, cy;

				cy = counter2 - 1;

				cx = 24 + ( cy << 1 );
				cy = 7 + ( cy << 1 );
				
				if ( counter2 < 11 ) {
					// For up to 10 cards a growing part of cardNpc is cut out: 22 + 2n by 5 + 2n
					// pixels, starting at row (10 - n) * 2. One card shows 24x7 from row 18, and
					// ten cards show 42x25 from row 0.
					GraphicsUtil.drawImageClipped( bufferGraphics, cardNpc, 30 + 20 - counter2, 165 - ( pileHeight >> 1 ), 0, 10 - counter2 << 1, cx, cy );
				} else if ( counter2 < 21 ) {
					// For 15 cards the upper copy goes to x 30 + 10 + 5 = 45 and the lower one to
					// x 30 + 5 = 35.
					GraphicsUtil.drawImage( bufferGraphics, cardNpc, 30 + ( counter2 - 10 << 1 ) + ( 20 - counter2 ), 165 - ( pileHeight >> 1 ) );
					GraphicsUtil.drawImage( bufferGraphics, cardNpc, 30 + ( 20 - counter2 ), 165 - ( ( ( 20 - counter2 ) << 1 ) + 5 >> 1 ) );
				}
			}


			// The particle layer exists only on stage index 3. It is drawn over the piles and
			// under the player's hand.
			if (state.stageIndex == 3) {

				// bubbles.grid rows hold an active flag, x, y and type. All 19 rows are drawn and moved
				// each frame, but new particles are only placed in rows 0 to 12 below.
				for (int k = 0; k <= 18; k++) {
					if (bubbles.grid[k][3] == 0) {
						if (bubbles.grid[k][0] == 1) {
							// setClip plus an offset draw cuts one sprite out of bubbles.image: type 0
							// is the 19x19 cell at (0,0), type 1 the 10x10 cell at (19,0), type 2
							// the 7x7 cell at (20,10). Anchor 20 is Graphics.TOP | Graphics.LEFT.
							bufferGraphics.setClip(bubbles.grid[k][1], bubbles.grid[k][2], 19, 19);
							bufferGraphics.drawImage(bubbles.image, bubbles.grid[k][1], bubbles.grid[k][2], 20);
						}
					} else if (bubbles.grid[k][3] == 1) {
						if (bubbles.grid[k][0] == 1) {
							bufferGraphics.setClip(bubbles.grid[k][1], bubbles.grid[k][2], 10, 10);
							bufferGraphics.drawImage(bubbles.image, bubbles.grid[k][1] - 19, bubbles.grid[k][2], 20);
						}
					} else if (bubbles.grid[k][3] == 2) {
						if (bubbles.grid[k][0] == 1) {
							bufferGraphics.setClip(bubbles.grid[k][1], bubbles.grid[k][2], 7, 7);
							bufferGraphics.drawImage(bubbles.image, bubbles.grid[k][1] - 20, bubbles.grid[k][2] - 10, 20);
						}
					}
				}

				// cursorRow is reused as this frame's roll. Its value mod 5 sets the rise speed
				// for every particle of a type in this frame.
				bubbles.cursorRow = GraphicsUtil.nextRandom(100);

				for (int k = 0; k <= 18; k++) {
					if (bubbles.grid[k][3] == 1) {
						// Bigger types rise faster: type 0 adds 5 to the roll mod 5, type 1 adds 3
						// and type 2 adds 1. A particle that moves above the top edge is switched
						// off.
						bubbles.grid[k][2] -= bubbles.cursorRow % 5 + 3;
						if (GraphicsUtil.nextRandom(2) == 0)
							bubbles.grid[k][1] += GraphicsUtil.nextRandom(5);
						else
							bubbles.grid[k][1] -= GraphicsUtil.nextRandom(5);
						if (bubbles.grid[k][2] < 0)
							bubbles.grid[k][0] = 0;
					}
					else if (bubbles.grid[k][3] == 2) {
						bubbles.grid[k][2] -= bubbles.cursorRow % 5 + 1;
						if (GraphicsUtil.nextRandom(2) == 0)
							bubbles.grid[k][1] += GraphicsUtil.nextRandom(3);
						else
							bubbles.grid[k][1] -= GraphicsUtil.nextRandom(3);
						if (bubbles.grid[k][2] < 0)
							bubbles.grid[k][0] = 0;
					} else {
						bubbles.grid[k][2] -= bubbles.cursorRow % 5 + 5;
						if (GraphicsUtil.nextRandom(2) == 0)
							bubbles.grid[k][1] += GraphicsUtil.nextRandom(8);
						else
							bubbles.grid[k][1] -= GraphicsUtil.nextRandom(8);
						if (bubbles.grid[k][2] < 0)
							bubbles.grid[k][0] = 0;
					}
				}

				// 随机生成新的粒子
				if (GraphicsUtil.nextRandom(10) < 1) {
					// Math.abs keeps the roll non-negative for the % 10 tests: 0 to 2 give type 2,
					// 3 and 4 type 1, and 5 to 9 type 0.
					bubbles.cursorRow = Math.abs(GraphicsUtil.nextRandom(100));

					if (bubbles.cursorRow % 10 < 3)
						bubbles.cursorCol = 2;
					else if (bubbles.cursorRow % 10 < 5)
						bubbles.cursorCol = 1;
					else if (bubbles.cursorRow % 10 < 10)
						bubbles.cursorCol = 0;

					// A new particle starts at y 370, 50 pixels below the buffer, in the first
					// free row from 0 to 12. If no row is free, nothing is spawned.
					int spawnX = GraphicsUtil.nextRandom(240);
					int spawnType = bubbles.cursorCol;

					for (int k = 0; k <= 12; k++)
						if (bubbles.grid[k][0] == 0) {
							bubbles.grid[k][0] = 1;
							bubbles.grid[k][1] = spawnX;
							bubbles.grid[k][2] = 370;
							bubbles.grid[k][3] = spawnType;
							break;
						}
				}
				// Restores the full clip after the per-particle clips.
				bufferGraphics.setClip(0,0,240,320);
			}

			// 显示我方自己的牌
			state.fighters[0].draw( bufferGraphics );

			// 显示自己的轧台
			switch ( state.state ) {
			 case 1: {
				int length, dealOffsetX = 0, dealOffsetY = 0;

				if ( state.deckCount == 1 ) {
					// The pile has cardsToDeal / 10 + 1 copies (cardsToDeal / 20 + 1 outside
					// deckCount 1), each 2 px higher than the last. cardsToDeal 55 with deckCount 1
					// gives 6 copies. One extra copy is offset by dealSeat.
					length = cardsToDeal / 10;
				} else {
					length = cardsToDeal / 20;
				}

				// The extra copy is offset towards dealSeat: 30 down for seat 0, 45 right for seat
				// 1, 45 left for seat 2 and 25 up for seat 3.
				switch ( dealSeat ) {
				 case 0: { dealOffsetY = 30; } break;
				 case 1: { dealOffsetX = 45; } break;
				 case 2: { dealOffsetX = -45; } break;
				 case 3: { dealOffsetY = -25; } break;
				}

				GraphicsUtil.drawImage( bufferGraphics, cardDeal, 104 + dealOffsetX, 166 + dealOffsetY );
				for ( int j = 0 ; j < length+1 ; j ++ ) {
					GraphicsUtil.drawImage( bufferGraphics, cardDeal, 104, 166 - ( j << 1 ) );
				}
			} break;

			 case 3: {
				if ( !state.targeting ) { 
					if ( !state.aiPending && state.currentFighter == 0 ) {
						// Bid slots are 38 wide and 37 apart, so length is 37 * turnsLeft + 1,
						// which is 112 for three slots. The row is centred on x 158.
						int length = ( state.turnsLeft * 38 ) + -( state.turnsLeft - 1 );
						int nextItemNo = 0;

						for ( int i = 0 ; i < 4 ; ++ i ) {
							// Slot 0 is always shown, and bids 1 to 3 only above rankBonus. With
							// rankBonus 1 the row shows 0, 2 and 3.
							if ( i != 0 && i <= state.rankBonus ) { continue; }
							
							int slotX = 158 - ( length >> 1 ) + nextItemNo * 37;

							GraphicsUtil.drawImage( bufferGraphics, uiBoard3, slotX, 214 );

							if ( i > 0 ) {

								// Bid i uses digit piece (i - 1) * 13 plus the fixed piece at x
								// 65. Slot 0 uses the 26-pixel piece at x 39, the same pieces
								// drawPlayerSlot uses.
								GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, slotX + 6, 220, (i-1) * 13, 0, 13, 13 );
								GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, slotX + 20, 220, 65, 0, 13, 13 );
							} else {
								GraphicsUtil.drawImageClipped( bufferGraphics, levelDigits, slotX + 6, 220, 39, 0, 26, 13 );
							}
							
							if ( state.selectedIndex == i ) {
								GraphicsUtil.drawImage( bufferGraphics, elseArrow, slotX + 10, 198 );
							}
							
							
							++ nextItemNo;
						}
						// break leaves case 3, so the bid badge below is drawn only while the bid
						// row is not.
						break;
					}

					if ( state.changed ) { drawPlayerSlot( state.currentFighter, 1 ); }
				}
			 } break;
			
			 case 5: {
				// nextFighter -1 means no seat is waiting, and then no badge is drawn.
				if ( state.nextFighter != -1 ) { drawPlayerSlot( state.nextFighter, 0 ); }
			 } break;
			}


			int ax, ay, length;
			// 显示牌
			if ( counter0 > 20 ) {
				// Hands over 20 cards use two rows. Cards from 20 up go on a row 18 higher,
				// aligned right at x 237, and cards 0 to 19 go below from x 2. Cards step 11
				// pixels, so 23 cards give length 15 + 33 = 48.
				length = 15 + ( ( counter0 - 20 ) << 3 ) + ( ( counter0 - 20 ) << 1 ) + ( counter0 - 20 );

				for ( int i = 20 ; i < counter0 ; ++i ) {
					ax = 0;

					// Selected cards are raised 5 pixels, to y 260 instead of 265.
					if ( state.selectedCards != null && state.selectedCards[i] ) { ax = 260; } else { ax = 265; }
					

					drawCell( state.fighters[0].handCards[i], 237 - length + ( (i-20) << 3 ) + ((i-20) << 1) + (i - 20), ax - 18 );
				}

				for ( int i = 0 ; i < 20 ; ++ i ) {
					ax = 0;
					
					if ( state.selectedCards != null && state.selectedCards[i] ) { ax = 260; } else { ax = 265; }
					
					drawCell( state.fighters[0].handCards[i], 2 + (i<<3) + (i<<1) + i, ax );
				}

				ax = 0;
				if ( state.selectedCards != null && state.selectedCards[state.selectedIndex] ) { ax = -5; }
				
				// The pointer arrow shows only on the player's own turn in state 5, with no
				// countdown and the score panel hidden. It rises 5 more over a selected card.
				if ( !state.countingDown && state.currentFighter == 0 && state.state == 5 && !state.hudDirty ) {
					if ( state.selectedIndex > 19 ) {
						GraphicsUtil.drawImage( bufferGraphics, elseArrow, 237 - length + ( (state.selectedIndex-20) << 3 ) + ((state.selectedIndex-20) << 1) + (state.selectedIndex-20) - 2, ax + 265 - 33 );
					} else {
						GraphicsUtil.drawImage( bufferGraphics, elseArrow, 2 + (state.selectedIndex<<3) + (state.selectedIndex<<1) + state.selectedIndex - 2, ax + 265 - 15 );
					}
				}
			} else {

				// A single row is centred, so 10 cards give length 125 and start at x 57.
				length = 15 + ( counter0<<3 ) + ( counter0<<1 ) + counter0;

				for ( int j = 0 ; j < counter0 ; j ++ ) {
					ay = 265;

					if ( state.selectedCards != null && state.selectedCards[j] ) { ay = 260; }
					
					
					drawCell( state.fighters[0].handCards[j], ( 240 - length >> 1 ) + (j<<3) + (j<<1) + j, ay );

				}

				ay = 0;

				if ( state.selectedCards != null && state.selectedCards[state.selectedIndex] ) { ay = -5; }
				
				if ( !state.countingDown && state.currentFighter == 0 && state.state == 5 && !state.hudDirty ) {	
					GraphicsUtil.drawImage( bufferGraphics, elseArrow, ( 240 - length >> 1 ) + (state.selectedIndex<<3) + (state.selectedIndex<<1) + state.selectedIndex - 2, ay + 265 - 15 );
				}
			}

			// 显示轧台箭头
			switch ( state.leader ) {
			 // Seats map to screen positions: 0 bottom, 1 right, 2 left, 3 top. The combo, the
			 // frozen marks and the speech box follow the same mapping.
			 case 0:
				GraphicsUtil.drawImage( bufferGraphics, uiLord, 110, 303 );

				break;
			 case 1: GraphicsUtil.drawImage( bufferGraphics, uiLord, 221, 53 ); break;
			 case 2: GraphicsUtil.drawImage( bufferGraphics, uiLord, 0, 53 ); break;
			 case 3: GraphicsUtil.drawImage( bufferGraphics, uiLord, 106, 32 ); break;
			}
			

			// 显示アガリ的提示
			if ( state.ready ) {
				// A seat gets the ban mark when it is frozen, or while bound is set, when it is
				// not boundFighter.
				if ( state.fighters[0].frozen || ( state.bound && state.boundFighter != 0 ) ) { GraphicsUtil.drawImage( bufferGraphics, uiSkillBan, 112, 220 ); }
				if ( state.fighters[1].frozen || ( state.bound && state.boundFighter != 1 ) ) { GraphicsUtil.drawImage( bufferGraphics, uiSkillBan, 195, 150 ); }
				if ( state.fighters[2].frozen || ( state.bound && state.boundFighter != 2 ) ) { GraphicsUtil.drawImage( bufferGraphics, uiSkillBan, 30, 150 ); }

				if ( state.deckCount == 2 ) {
					if ( state.fighters[3].frozen || ( state.bound && state.boundFighter != 3 ) ) { GraphicsUtil.drawImage( bufferGraphics, uiSkillBan, 112, 130 ); }
				}
			}


			if ( state.comboOwner != -1 && state.lastCombo != null ) {
				int x0 = 0, y0 = 0;
				// The combo row uses the same 11-pixel step and 15-pixel end as the hand.
				length = 15 + ( state.lastCombo.length<<3 ) + ( state.lastCombo.length<<1 ) + state.lastCombo.length;

				switch ( state.comboOwner ) {
				case 0: x0 = (240 - length>>1); y0 = 195; break; 
				// Seat 1's combo ends 30 pixels from the right edge and seat 2's starts 30 from
				// the left. Seats 0 and 3 are centred.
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
					// The number rises half a pixel per damageTimer tick. updateScene counts that
					// timer to 10, so it climbs 5 pixels in all.
					GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.lastDamage, x1, y0 - (state.damageTimer>>1), 7, 9, 0, true, imageIndex );
				}
			}

			// The speech box is one fontHeight per line plus 20 high and grows upwards from the
			// seat's 35-pixel anchor. Two lines at fontHeight 16 make it 52 high, starting 17
			// above posY.
			if ( state.musicOn && state.textShown ) {
				String[] text = state.textLines;
				int fighter = state.textFighter, posX = 0, posY = 0, boxH = text.length * GraphicsUtil.fontHeight + 20, cIndex = 0, trans = 0;

				switch ( fighter ) {
				 case 0: { posX = 95; posY = 195; cIndex = 82; } break;
				 // Seat 1's tail arrow is mirrored at x 177.
				 case 1: { posX = 95; posY = 88; cIndex = 95+82; trans = DirectGraphics.FLIP_HORIZONTAL; } break;
				 case 2: { posX = 53; posY = 88; cIndex = 40; } break;
				 case 3: { posX = 150; posY = 67; cIndex = 137; } break;
				}
				drawBorderedBox( posX, posY - ( boxH - 35), 92, boxH );
				for ( int j = 0 ; j < text.length ; j ++ ) {
					GraphicsUtil.drawText( bufferGraphics, text[j], posX + 10, posY + 10 - (boxH - 35) + GraphicsUtil.fontHeight * j, 0, 0 );
				}

				GraphicsUtil.drawImageDirect( bufferGraphics, speakArrow, cIndex, posY - ( boxH - 35 ) + boxH - 6, trans );
			}

			// skillId 9 boxes are drawn at top 100, and all others at top 150.
			if ( state.skillId == 9 ) { drawDialog( 100 ); } else { drawDialog( 150 ); }

			int skillIndex;

			if ( state.bonusActive ) {
				
				switch ( state.bonusType ) {
					case 1: {
						// bonusFrame counts from 1 here, so frame n uses index n - 1 of the
						// five-entry bomb tables.
						skillIndex = bonusFrame-1;

						GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectBomb, 90 + bombDX[skillIndex], 155 + bombDY[skillIndex], bombSrcX[skillIndex], bombSrcY[skillIndex], bombW[skillIndex], bombH[skillIndex] );
					} break;

					case 2:
					{
						int cY;
						// Frames 1 to 5 drop the king from y -20 in 30-pixel steps to 100. Frames
						// 6 to 10 hold it at 130 while the crown piece alternates. From frame 11
						// three bombs burst around y 175, using index bonusFrame - 11.
						if ( bonusFrame <= 5 ) {
							cY = -20 + 30 * ( bonusFrame-1 );
						} else if ( bonusFrame <= 10 ) {
							cY = 130;
						} else {
							cY = 175;
						}
						
						if ( bonusFrame <= 10 ) {
							skillIndex = (bonusFrame-1)%2;

							GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectKing, 90, cY, 0, 0, 62, 70 );
							GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectKing, 90 + kingDX[skillIndex], cY + kingDY[skillIndex], kingSrcX[skillIndex], kingSrcY[skillIndex], kingW[skillIndex], kingH[skillIndex] );
						} else {
							skillIndex = bonusFrame-10-1;

							GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectBomb, 90 + bombDX[skillIndex] + 40, cY + bombDY[skillIndex] - 35, bombSrcX[skillIndex], bombSrcY[skillIndex], bombW[skillIndex], bombH[skillIndex] );
							GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectBomb, 90 + bombDX[skillIndex] - 40, cY + bombDY[skillIndex] - 35, bombSrcX[skillIndex], bombSrcY[skillIndex], bombW[skillIndex], bombH[skillIndex] );
							GraphicsUtil.drawImageClipped( bufferGraphics, cardEffectBomb, 90 + bombDX[skillIndex], cY + bombDY[skillIndex], bombSrcX[skillIndex], bombSrcY[skillIndex], bombW[skillIndex], bombH[skillIndex] );
						}
						
					} break;
				}
				

			}

			if ( state.targeting ) {
				int backLayerX = 0;
				
				// skillUseFrame drives the banner. Steps 1 to 7 slide it left from 213 by 24 px a
				// step (69 at step 7), steps 8 to 14 hold it at 45, and from step 15 it slides out
				// left 50 px a step. The back layer at ax + backLayerX is drawn first, and
				// backLayerX stays 0 for steps 10 to 14.
				if ( skillUseFrame <= 7 ) {
					ax = 213 - ( skillUseFrame - 1 ) * 24; backLayerX = 18;
				} else if ( skillUseFrame == 8 ) {
					ax = 45; backLayerX = 18;
				} else if ( skillUseFrame == 9 ) {
					ax = 45; backLayerX = 9;
				} else if ( skillUseFrame <= 14 ) {
					ax = 45;
				} else {
					ax = 40 - ( skillUseFrame - 14 ) * 50; backLayerX = 30;
				}

				GraphicsUtil.drawImageClipped( bufferGraphics, skillUseBoard, ax + backLayerX, 130, 0, 43, 149, 43 );
				GraphicsUtil.drawImageClipped( bufferGraphics, skillUseBoard, ax, 130, 0, 0, 149, 43 );

				// The skill icon rides on the banner until step 10. Steps 11 to 14 show smoke
				// frames 0 to 3 instead.
				if ( skillUseFrame < 11 ) {
					// chosenSkill is 1-based, like the skill ids used for the icon slots.
					GraphicsUtil.drawImage( bufferGraphics, skillIcons[state.chosenSkill-1], ax + 32 + skillIconDX[state.chosenSkill-1], 125 + skillIconDY[state.chosenSkill-1] );
				}

				if ( skillUseFrame > 10 && skillUseFrame < 15 ) {
					skillIndex = skillUseFrame -11;

					// 扇子的效果
					GraphicsUtil.drawImageClipped( bufferGraphics, skillUseSmoke, ax + 55 + effectDX[skillIndex], 132 + effectDY[skillIndex], effectSrcX[skillIndex], effectSrcY[skillIndex], effectW[skillIndex], effectH[skillIndex] );
				}
			}

			// 显示信息栏
			ax = 240 - scoreSlideX;

			// ax = 240 - scoreSlideX slides the panel in from the right; with scoreSlideX at 0 it
			// starts just off screen.
			if ( state.hudDirty ) {
				GraphicsUtil.drawImage( bufferGraphics, scoreBoard, ax, 80 );
				if ( state.state == 7 ) {
					// In state 7 the panel adds a result word: row 32 of scoreWord when partner is
					// nonzero and either equals leader or leader is 0, and row 0 otherwise.
					if ( state.partner != 0 && ( state.partner == state.leader || state.leader == 0 ) ) {
						GraphicsUtil.drawImageClipped( bufferGraphics, scoreWord, ax + 75, 68, 0, 32, 91, 32 );
					} else {
						GraphicsUtil.drawImageClipped( bufferGraphics, scoreWord, ax + 75, 68, 0, 0, 91, 32 );
					}
				}

				// There is one row per fighter, 23 px apart. The name row in textNames[2] is
				// picked by type, 13 px per row.
				for ( int i = 0 ; i < state.fighterCount ; ++ i ) {
					GraphicsUtil.drawImageClipped( bufferGraphics, textNames[2], ax + 16, 125 + 23 * i, 0, (state.fighters[i].type-1) * 13, 49, 13 );
					GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[i].bombCount, ax + 92, 128 + 23 * i, 7, 9, 0, false, 1 );

					// The true flag goes to drawNumber only for a nonzero roundScore or a negative
					// balance.
					if ( state.fighters[i].roundScore != 0 ) {
						GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[i].roundScore, ax + 144, 128 + 23 * i, 7, 9, 0, true, 1 );
					} else {
						GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[i].roundScore, ax + 144, 128 + 23 * i, 7, 9, 0, false, 1 );
					}

					if ( state.fighters[i].totalScore < 0 ) {
						GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[i].totalScore, ax + 195, 128 + 23 * i, 7, 9, 0, true, 1 );
					} else {
						GraphicsUtil.drawNumber( bufferGraphics, uiNumber, state.fighters[i].totalScore, ax + 195, 128 + 23 * i, 7, 9, 0, false, 1 );
					}
				}
			}

			if ( state.purchased ) {
				if ( state.deckCount == 1 ) {
					// The 20 px difference between the two branches matches the top bar shift in
					// deckCount 1.
					GraphicsUtil.drawOutlinedText( bufferGraphics, String.valueOf( state.menuLabels[state.currentPack] ) + "x" + state.pendingTurns, 93, 30, 0xffffff, 0, 17 );
				} else {
					GraphicsUtil.drawOutlinedText( bufferGraphics, String.valueOf( state.menuLabels[state.currentPack] ) + "x" + state.pendingTurns, 73, 30, 0xffffff, 0, 17 );
				}
			}

			// The pack menu box is drawn last on the board, over every other layer, in state 0
			// while paidOk is set.
			if ( state.state == 0 && state.paidOk ) {
				drawMessageBox();
			}
		}


		/* 功能键 */
		drawSoftKeys();
	}

    /**
     * Draws the selection screen into the off-screen buffer. inputCode 0 animates the upper row
     * (visibleRoles entries, cut from freeRole) and leaves the lower row (visibleMaps entries, cut
     * from freeMap) at rest. inputCode 1 does the reverse. Each row is painted in full before
     * the next, so the row painted later overlaps the earlier one.
     */
    private void paintSelection()
    {
        // 背景图绘制到画布 (0,0).
        GraphicsUtil.drawImage(bufferGraphics, this.freeBackground, 0, 0);
        // role holds the queue value being drawn. j is the x shift of the side arrows: 0 under the
        // role row and 124 under the map row.
        byte role = 0;
        int j = 0;
        if(state.inputCode == 0)
        {
            j = 0;
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8BF7\u9009\u62E9\u89D2\u8272", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17);
            // At rest the sides are drawn first and the centre last, so the centre item overlaps
            // its neighbours.
            if(!slidingNext && !slidingPrev)
            {
                role = visibleRoles[1];
                // Every table is indexed by the queue value, not by slot. Each value must be a
                // valid index into baseX, baseY, roleSrcX and frameWidths.
                // roleSrcX gives the item's x in the strip and frameWidths gives its
                // width.
                GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[2], baseY[role] + offsetY[2], roleSrcX[role], 0, frameWidths[role], 110);
                role = visibleRoles[3];
                GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[8], baseY[role] + offsetY[8], roleSrcX[role], 0, frameWidths[role], 110);
                // At rest, a centre value of 0 is drawn as a 71-pixel-high piece of freeMap.
                // Any other value k shows the whole of roleBodies[k - 1] from source x 0. While
                // animating, the centre always comes from freeRole.
                if((role = visibleRoles[2]) == 0)
                    GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, baseX[role] + offsetX[5], baseY[role] + offsetY[5], roleSrcX[role], 0, frameWidths[role], 71);
                else
                    GraphicsUtil.drawImageClipped(bufferGraphics, roleBodies[role - 1], baseX[role] + offsetX[5], baseY[role] + offsetY[5], 0, 0, frameWidths[role], 110);
            } else
            {
                // Offsets 2, 5 and 8 are the rest positions. While slidingNext, slideStep 1 uses
                // the set 0, 3, 6, 9 and slideStep 2 uses 1, 4, 7, 10. slideStep 3 lands back on
                // the rest positions. A slideStep outside 1 to 3 draws nothing for this row.
                if(slidingNext)
                {
                    if(slideStep == 1)
                    {
                        role = visibleRoles[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[0], baseY[role] + offsetY[0], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[3], baseY[role] + offsetY[3], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[9], baseY[role] + offsetY[9], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[6], baseY[role] + offsetY[6], roleSrcX[role], 0, frameWidths[role], 110);
                    } else
                    if(slideStep == 2)
                    {
                        role = visibleRoles[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[1], baseY[role] + offsetY[1], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[4], baseY[role] + offsetY[4], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[10], baseY[role] + offsetY[10], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[7], baseY[role] + offsetY[7], roleSrcX[role], 0, frameWidths[role], 110);
                    } else
                    if(slideStep == 3)
                    {
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[2], baseY[role] + offsetY[2], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[8], baseY[role] + offsetY[8], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[5], baseY[role] + offsetY[5], roleSrcX[role], 0, frameWidths[role], 110);
                    }
                }
                // slidingPrev runs the same in-between offsets in reverse order (1-set first, then
                // 0-set). It reads queue slots 1 to 4 instead of 0 to 3, so the queue needs at
                // least five entries. This is a separate if, so if both flags are set, both frame
                // sets are drawn.
                if(slidingPrev)
                {
                    if(slideStep == 1)
                    {
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[1], baseY[role] + offsetY[1], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[4], baseY[role] + offsetY[4], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[10], baseY[role] + offsetY[10], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[7], baseY[role] + offsetY[7], roleSrcX[role], 0, frameWidths[role], 110);
                    } else
                    if(slideStep == 2)
                    {
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[0], baseY[role] + offsetY[0], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[3], baseY[role] + offsetY[3], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[9], baseY[role] + offsetY[9], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[6], baseY[role] + offsetY[6], roleSrcX[role], 0, frameWidths[role], 110);
                    } else
                    if(slideStep == 3)
                    {
                        role = visibleRoles[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[2], baseY[role] + offsetY[2], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[8], baseY[role] + offsetY[8], roleSrcX[role], 0, frameWidths[role], 110);
                        role = visibleRoles[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[5], baseY[role] + offsetY[5], roleSrcX[role], 0, frameWidths[role], 110);
                    }
                }
            }
            // While roles are being picked, the map row stays at rest. The centre map uses the top
            // 71-pixel row of freeMap, at source y 0, and the side maps use the row at source y
            // 71.
            role = visibleMaps[1];
            GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[2], mapBaseY[role] + offsetY[2], mapSrcX[role], 71, mapFrameWidths[role], 71);
            role = visibleMaps[3];
            GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[8], mapBaseY[role] + offsetY[8], mapSrcX[role], 71, mapFrameWidths[role], 71);
            role = visibleMaps[2];
            GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[5], mapBaseY[role] + offsetY[5], mapSrcX[role], 0, mapFrameWidths[role], 71);
            // firstPick 0 shows no stats line. Any other value uses entry firstPick - 1 of the
            // hero arrays for the name, wins, losses and score.
            if(state.firstPick != 0)
                GraphicsUtil.drawOutlinedText(bufferGraphics, state.heroNames[state.firstPick - 1] + "  " + state.winsByHero[state.firstPick - 1] + "\u80DC  " + state.lossesByHero[state.firstPick - 1] + "\u8D1F  " + state.scoreByHero[state.firstPick - 1] + "\u5206", 120, 228 - GraphicsUtil.fontHeight, 0xf1f33a, 0x833828, 17);
        } else
        if(state.inputCode == 1)
        {
            j = 124;
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8BF7\u9009\u62E9\u573A\u666F", 120, 19 - (GraphicsUtil.fontHeight >> 1), 0xf1f33a, 0x833828, 17);
            if(!slidingNext && !slidingPrev)
            {
                role = visibleMaps[1];
                GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[2], mapBaseY[role] + offsetY[2], mapSrcX[role], 71, mapFrameWidths[role], 71);
                role = visibleMaps[3];
                GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[8], mapBaseY[role] + offsetY[8], mapSrcX[role], 71, mapFrameWidths[role], 71);
                role = visibleMaps[2];
                GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[5], mapBaseY[role] + offsetY[5], mapSrcX[role], 0, mapFrameWidths[role], 71);
            } else
            {
                if(slidingNext)
                {
                    if(slideStep == 1)
                    {
                        role = visibleMaps[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[0], mapBaseY[role] + offsetY[0], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[3], mapBaseY[role] + offsetY[3], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[9], mapBaseY[role] + offsetY[9], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[6], mapBaseY[role] + offsetY[6], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    } else
                    if(slideStep == 2)
                    {
                        role = visibleMaps[0];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[1], mapBaseY[role] + offsetY[1], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[4], mapBaseY[role] + offsetY[4], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[10], mapBaseY[role] + offsetY[10], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[7], mapBaseY[role] + offsetY[7], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    } else
                    if(slideStep == 3)
                    {
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[2], mapBaseY[role] + offsetY[2], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[8], mapBaseY[role] + offsetY[8], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        // While sliding, even the centre map uses the side row at source y 71.
                        // Only the rest case draws it from row 0.
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[5], mapBaseY[role] + offsetY[5], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    }
                }
                if(slidingPrev)
                {
                    if(slideStep == 1)
                    {
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[1], mapBaseY[role] + offsetY[1], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[4], mapBaseY[role] + offsetY[4], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[10], mapBaseY[role] + offsetY[10], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[7], mapBaseY[role] + offsetY[7], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    } else
                    if(slideStep == 2)
                    {
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[0], mapBaseY[role] + offsetY[0], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[3], mapBaseY[role] + offsetY[3], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[4];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[9], mapBaseY[role] + offsetY[9], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[6], mapBaseY[role] + offsetY[6], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    } else
                    if(slideStep == 3)
                    {
                        role = visibleMaps[1];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[2], mapBaseY[role] + offsetY[2], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[3];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[8], mapBaseY[role] + offsetY[8], mapSrcX[role], 71, mapFrameWidths[role], 71);
                        role = visibleMaps[2];
                        GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, mapBaseX[role] - offsetX[5], mapBaseY[role] + offsetY[5], mapSrcX[role], 71, mapFrameWidths[role], 71);
                    }
                }
            }
            // While maps are being picked, the role row is drawn at rest in the same way as the
            // role branch.
            role = visibleRoles[1];
            GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[2], baseY[role] + offsetY[2], roleSrcX[role], 0, frameWidths[role], 110);
            role = visibleRoles[3];
            GraphicsUtil.drawImageClipped(bufferGraphics, freeRole, baseX[role] + offsetX[8], baseY[role] + offsetY[8], roleSrcX[role], 0, frameWidths[role], 110);
            if((role = visibleRoles[2]) == 0)
                GraphicsUtil.drawImageClipped(bufferGraphics, freeMap, baseX[role] + offsetX[5], baseY[role] + offsetY[5], roleSrcX[role], 0, frameWidths[role], 71);
            else
                GraphicsUtil.drawImageClipped(bufferGraphics, roleBodies[role - 1], baseX[role] + offsetX[5], baseY[role] + offsetY[5], 0, 0, frameWidths[role], 110);
            // stageIndex is 1-based here like firstPick, and 0 hides the map name.
            if(state.stageIndex != 0)
                GraphicsUtil.drawOutlinedText(bufferGraphics, state.mapNames[state.stageIndex - 1], 120, 228 - GraphicsUtil.fontHeight, 0xf1f33a, 0x833828, 17);
        }
        int k = 0;
        // On every fifth screenTicks tick k = 2 pushes both arrows 2 pixels outward. For example,
        // at screenTicks 10 with j = 0 the left arrow goes to x 4 and the right one to x 94.
        if(state.screenTicks % 5 == 0)
            k = 2;
        // The left arrow is a mirrored copy of the image drawn unflipped on the right.
        GraphicsUtil.drawImageDirect(bufferGraphics, freeArrow, j + 6 - k, 122, DirectGraphics.FLIP_HORIZONTAL);
        GraphicsUtil.drawImage(bufferGraphics, freeArrow, j + 92 + k, 122);
        if(scrollPos + state.helpLineH * GraphicsUtil.fontHeight < state.helpText[state.helpScroll].length * GraphicsUtil.fontHeight)
        {
            int l = 0;
            // Switches between two 14x14 frames side by side in elseDialogButton, at source x 0 or
            // 14, on the same five-tick rhythm as the side arrows.
            if(state.screenTicks % 5 == 0)
                l = 14;
            GraphicsUtil.drawImageClipped(bufferGraphics, elseDialogButton, 207, 284, l, 0, 14, 14);
        }
        drawItemList(6);
        drawSoftKeys();
    }

	/**
	 * Puts the frame built on the previous call on screen, then clears the buffer and builds the
	 * next frame. The display therefore always lags the buffer by one paint. While hidden only the
	 * pause text is drawn, and the transition mask is skipped.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(buffer, 0, 0, 0);
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, 240, 320);


		// 暂停画面
		if (this.hidden) {
			GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 0);
			// Centred at x 120 and y (320 - fontHeight) / 2.
			GraphicsUtil.drawTextWithBackdrop(bufferGraphics, "暂停中，5键继续", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0, 0, 0xF1F33A, 0x833828, 17);
			
			
			return;
		}

		switch (GameMain.lastAction) {
		case 0: {
			final int W = 240, H = 320;

			switch (this.state.inputCode) {
			case 0:
				GraphicsUtil.fillRect(bufferGraphics, 0, 0, W, H, 0xFFFFFF);
				// Each logo is centred, and the first one is lifted 20 pixels.
				GraphicsUtil.drawImage(bufferGraphics, this.logoMain, W - this.logoMain.getWidth() >> 1,
						(H - this.logoMain.getHeight() >> 1) - 20);
				break;

			case 1:
				GraphicsUtil.fillRect(bufferGraphics, 0, 0, W, H, 0xFFFFFF);
				GraphicsUtil.drawImage(bufferGraphics, this.logoSmall, W - this.logoSmall.getWidth() >> 1,
						H - this.logoSmall.getHeight() >> 1);
				break;

			case 2:
				GraphicsUtil.fillRect(bufferGraphics, 0, 0, W, H, 0xFFFFFF);
				GraphicsUtil.drawImage(bufferGraphics, this.logoC, W - this.logoC.getWidth() >> 1,
						H - this.logoC.getHeight() >> 1);
				break;

			case 3:
				// The lines end fontHeight + 10 above the centred prompt row. With fontHeight 16
				// and three lines they start at y 78.
				for (int i = 0; i < this.state.helpText[0].length; i++) {
					GraphicsUtil.drawText(bufferGraphics, this.state.helpText[0][i], W >> 1,
							(H - GraphicsUtil.fontHeight >> 1) - 10 - GraphicsUtil.fontHeight
									- this.state.helpText[0].length * GraphicsUtil.fontHeight
									+ i * GraphicsUtil.fontHeight,
							0xC1C30A, 17);
				}

				GraphicsUtil.drawOutlinedText(bufferGraphics, "开启声音？", W >> 1, H - GraphicsUtil.fontHeight >> 1, 0xF1F33A,
						0x833828, 17);
				drawSoftKeys();
				break;
			}
			break;
		}
		case 1: {
			// screenTicks works as the intro frame counter here. On frames 63 and 66 the whole
			// scene is replaced by white. The break leaves only case 1, so the transition overlay
			// below still draws.
			boolean whiteFrame = this.state.screenTicks == 63 || this.state.screenTicks == 66;
			if (whiteFrame) {
				GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 0xFFFFFF);
				break;
			}
			// The intro is a timeline keyed to exact screenTicks values. Each tick draws the
			// background, then whatever that tick places.
			GraphicsUtil.drawImage(bufferGraphics, this.coverBackground, 0, 0);

			// The lower cloud row appears from tick 52. Tick 51 draws the upper row once.
			if (this.state.screenTicks > 51) {
				GraphicsUtil.drawImageClipped(bufferGraphics, this.coverCloud, 0, 66, 0, 137, 232, 136);
			}

			// On each tick a figure is drawn with separator lines that start a fixed distance
			// ahead of it: 68 pixels for actors[0], 47 for actors[4], 62 for actors[5] and 44 for
			// actors[7].
			switch (this.state.screenTicks) {
			case 8:
				drawSeparator(bufferGraphics, 256, 184, true);
				this.actors[0].drawAt(bufferGraphics, 188, 106, false);
				break;
			case 9:
				drawSeparator(bufferGraphics, 226, 184, true);
				this.actors[0].drawAt(bufferGraphics, 158, 106, false);
				break;
			case 10:
				drawSeparator(bufferGraphics, 166, 184, true);
				this.actors[0].drawAt(bufferGraphics, 98, 106, false);
				break;
			case 11:
				drawSeparator(bufferGraphics, 155, 184, true);
				this.actors[0].drawAt(bufferGraphics, 87, 106, false);
				break;
			case 12:
				drawSeparator(bufferGraphics, 157, 184, true);
				this.actors[0].drawAt(bufferGraphics, 89, 106, false);
				break;
			case 13:
				drawSeparator(bufferGraphics, 156, 184, true);
				this.actors[0].drawAt(bufferGraphics, 88, 106, false);
				break;
			case 14:
				drawSeparator(bufferGraphics, 156, 184, true);
				this.actors[0].drawAt(bufferGraphics, 88, 106, false);
				break;
			case 15:
				drawSeparator(bufferGraphics, 116, 184, true);
				this.actors[0].drawAt(bufferGraphics, 48, 106, false);
				break;
			case 16:
				drawSeparator(bufferGraphics, 46, 184, true);
				this.actors[0].drawAt(bufferGraphics, -22, 106, false);
				break;
			case 17:
				drawSeparator(bufferGraphics, 6, 184, true);
				this.actors[0].drawAt(bufferGraphics, -62, 106, false);
				break;
			case 18:
			
				drawSeparator(bufferGraphics, 0, 184, false);

				break;
			case 20:

				drawSeparator(bufferGraphics, 239, 184, true);
				this.actors[4].drawAt(bufferGraphics, 192, 94, false);
				break;

			case 21:

				drawSeparator(bufferGraphics, 191, 184, true);
				this.actors[4].drawAt(bufferGraphics, 144, 94, false);
				break;

			case 22:

				drawSeparator(bufferGraphics, 141, 184, true);
				this.actors[4].drawAt(bufferGraphics, 94, 94, false);
				break;

			case 23:

				drawSeparator(bufferGraphics, 132, 184, true);
				this.actors[4].drawAt(bufferGraphics, 85, 94, false);
				break;

			case 24:

				drawSeparator(bufferGraphics, 136, 184, true);
				this.actors[4].drawAt(bufferGraphics, 89, 94, false);
				break;

			case 25:

				drawSeparator(bufferGraphics, 135, 184, true);
				this.actors[4].drawAt(bufferGraphics, 88, 94, false);
				break;

			case 26:

				drawSeparator(bufferGraphics, 95, 184, true);
				this.actors[4].drawAt(bufferGraphics, 48, 94, false);
				break;

			case 27:

				drawSeparator(bufferGraphics, 48, 184, true);
				this.actors[4].drawAt(bufferGraphics, 1, 94, false);
				break;

			case 28:
	
				drawSeparator(bufferGraphics, 0, 184, false);

				break;
			case 31:
				drawSeparator(bufferGraphics, 281, 226, true);
				this.actors[5].drawAt(bufferGraphics, 219, 140, false);
				drawSeparator(bufferGraphics, 3, 161, true);
				this.actors[7].drawAt(bufferGraphics, -41, 69, true);
				break;
			case 32:
				drawSeparator(bufferGraphics, 231, 206, true);
				this.actors[5].drawAt(bufferGraphics, 169, 120, false);
				drawSeparator(bufferGraphics, 47, 181, true);
				this.actors[7].drawAt(bufferGraphics, 3, 89, true);
				break;
			case 33:
				drawSeparator(bufferGraphics, 170, 186, true);
				this.actors[5].drawAt(bufferGraphics, 108, 100, false);
				drawSeparator(bufferGraphics, 92, 201, true);
				this.actors[7].drawAt(bufferGraphics, 48, 109, true);
				break;
			case 34:
				drawSeparator(bufferGraphics, 141, 176, true);
				this.actors[5].drawAt(bufferGraphics, 79, 90, false);
				drawSeparator(bufferGraphics, 142, 211, true);
				this.actors[7].drawAt(bufferGraphics, 98, 119, true);
				break;
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				// Ticks 35 to 39 drift one pixel per tick, actors[5] to the left and actors[7] to
				// the right. Tick 37 puts actors[5] at x 37.
				drawSeparator(bufferGraphics, 101 - (this.state.screenTicks - 35), 166, true);
				this.actors[5].drawAt(bufferGraphics, 39 - (this.state.screenTicks - 35), 80, false);
				drawSeparator(bufferGraphics, 190 + (this.state.screenTicks - 35), 233, true);
				this.actors[7].drawAt(bufferGraphics, 146 + (this.state.screenTicks - 35), 141, true);
				break;
			case 40:
				drawSeparator(bufferGraphics, 84, 166, true);
				this.actors[5].drawAt(bufferGraphics, 22, 80, false);
				drawSeparator(bufferGraphics, 197, 233, true);
				this.actors[7].drawAt(bufferGraphics, 153, 141, true);
				break;
			case 41:
				drawSeparator(bufferGraphics, 62, 166, true);
				this.actors[5].drawAt(bufferGraphics, 0, 80, false);
				drawSeparator(bufferGraphics, 218, 233, true);
				this.actors[7].drawAt(bufferGraphics, 174, 141, true);
				break;
			case 42:
				drawSeparator(bufferGraphics, 28, 166, true);
				this.actors[5].drawAt(bufferGraphics, -34, 80, false);
				drawSeparator(bufferGraphics, 263, 233, true);
				this.actors[7].drawAt(bufferGraphics, 219, 141, true);
				break;
			case 43:
				drawSeparator(bufferGraphics, 0, 166, false);
				break;
			case 46:
				// actors[6] drops in from above: y -71, -11 and 49, then eases to 66, 76 and 78.
				this.actors[6].drawAt(bufferGraphics, 72, -71, false);
				break;
			case 47:
				this.actors[6].drawAt(bufferGraphics, 72, -11, false);
				break;
			case 48:
				this.actors[6].drawAt(bufferGraphics, 72, 49, false);
				break;
			case 49:
				this.actors[6].drawAt(bufferGraphics, 72, 66, false);
				break;
			case 50:
				this.actors[6].drawAt(bufferGraphics, 72, 76, false);
				break;
			case 51:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.coverCloud, 0, 66, 0, 0, 232, 137);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 52:
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 53:
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 54:
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			// Each figure first appears for one tick as a still piece of freeRole at the spot it
			// will hold, then as its actor from the next tick, at ticks 55, 57, 59 and 61.
			case 55:
				// The source x is counted back from the right end of freeRole by
				// roleSrcX[6] + frameWidths[6], because this draw is flipped.
				GraphicsUtil.drawImageDirectClipped(bufferGraphics, this.freeRole, 35, 54,
						this.freeRole.getWidth() - (this.roleSrcX[6] + this.frameWidths[6]), 0,
						this.frameWidths[6], 110, DirectGraphics.FLIP_HORIZONTAL);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 56:
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 57:

				GraphicsUtil.drawImageDirectClipped(bufferGraphics, this.freeRole, 81, 13,
						this.freeRole.getWidth() - (this.roleSrcX[8] + this.frameWidths[8]), 0,
						this.frameWidths[8], 110, DirectGraphics.FLIP_HORIZONTAL);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 58:
				this.actors[7].drawAt(bufferGraphics, 81, 13, true);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 59:
				this.actors[7].drawAt(bufferGraphics, 81, 13, true);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.freeRole, 153, 22, this.roleSrcX[5], 0,
						this.frameWidths[5], 110);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 60:
				this.actors[7].drawAt(bufferGraphics, 81, 13, true);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[4].drawAt(bufferGraphics, 153, 22, false);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			case 61:
				this.actors[7].drawAt(bufferGraphics, 81, 13, true);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[4].drawAt(bufferGraphics, 153, 22, false);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.freeRole, 122, 62, this.roleSrcX[1], 0,
						this.frameWidths[1], 110);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
				break;
			}

			// From tick 62 all five figures are drawn in a fixed back-to-front order, with
			// actors[6] last.
			if (this.state.screenTicks > 61) {
				this.actors[7].drawAt(bufferGraphics, 81, 13, true);
				this.actors[5].drawAt(bufferGraphics, 35, 54, true);
				this.actors[4].drawAt(bufferGraphics, 153, 22, false);
				this.actors[0].drawAt(bufferGraphics, 122, 62, false);
				this.actors[6].drawAt(bufferGraphics, 72, 78, false);
			}

			// The coverTitle sheet has two 134-px rows. The top row shows on frames 64 and 65, the
			// bottom row after 65.
			boolean titleTopRow = this.state.screenTicks == 64 || this.state.screenTicks == 65;
			if (titleTopRow) {
				GraphicsUtil.drawImageClipped(bufferGraphics, this.coverTitle, 5, 120, 0, 0, 201, 134);
			} else if (this.state.screenTicks > 65) {
				GraphicsUtil.drawImageClipped(bufferGraphics, this.coverTitle, 5, 120, 0, 134, 201, 134);
			}

			if (this.state.screenTicks > 68) {
				// Blinks with a period of 6 frames: drawn when screenTicks % 6 is 3, 4 or 5.
				if (this.state.screenTicks % 6 > 2) {
					GraphicsUtil.drawImage(bufferGraphics, this.coverClew, 43, 276);
				}
			}

			// Ticks 9 to 55 cycle an arrow and two cloud pieces through eight x offsets, one per
			// tick. Tick 12 gives (12 - 9) % 8 = 3 and an offset of 25.
			if (this.state.screenTicks > 8 && this.state.screenTicks < 56) {
				int frameTick = this.state.screenTicks - 9;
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

				GraphicsUtil.drawImage(bufferGraphics, this.coverArrow, 69 + dialogX, 191);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.mapCloud, 119 + dialogX, 95, 0, 0, 45, 17);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.mapCloud, 0 + dialogX, 147, 0, 34, 49, 25);
			}
			break;
		}
		case 2: {
			// The main menu is the intro's final picture, with the entry text and pulsing arrows
			// added.
			GraphicsUtil.drawImage(bufferGraphics, this.coverBackground, 0, 0);
			GraphicsUtil.drawImageClipped(bufferGraphics, this.coverCloud, 0, 66, 0, 137, 232, 136);
			this.actors[7].drawAt(bufferGraphics, 81, 13, true);
			this.actors[4].drawAt(bufferGraphics, 153, 22, false);
			this.actors[5].drawAt(bufferGraphics, 35, 54, true);
			this.actors[6].drawAt(bufferGraphics, 72, 78, false);
			this.actors[0].drawAt(bufferGraphics, 122, 62, false);

			GraphicsUtil.drawImageClipped(bufferGraphics, this.coverTitle, 5, 120, 0, 134, 201, 134);
			// coverText holds one 19-px row per choice, picked by inputCode. inputCode 1 reads
			// rows 19 to 37.
			GraphicsUtil.drawImageClipped(bufferGraphics, this.coverText, 87, 275, 0, 19 * this.state.inputCode, 67, 19);

			int arrowPulseIntensity = 0;

			if (this.state.screenTicks % 5 == 0) {
				arrowPulseIntensity = 2;
			}

			// The left arrow is the right one flipped. Its x moves by
			// minus the pulse, the right one's by plus.
			GraphicsUtil.drawImageDirect(bufferGraphics, this.coverArrow, 65 - arrowPulseIntensity, 279, DirectGraphics.FLIP_HORIZONTAL);

			GraphicsUtil.drawImage(bufferGraphics, this.coverArrow, 156 + arrowPulseIntensity, 279);
			break;
		}
		case 3:
			drawScene();
			break;

		case 4: {

			// While busy only the info text and the soft keys are drawn.
			if (this.state.busy) {
				for (int i = 0; i < this.state.helpText[0].length; i++) {
					GraphicsUtil.drawText(bufferGraphics, this.state.helpText[0][i], 240 >> 1,
							(320 - GraphicsUtil.fontHeight >> 1) - 10 - GraphicsUtil.fontHeight
									- this.state.helpText[0].length * GraphicsUtil.fontHeight
									+ i * GraphicsUtil.fontHeight,
							0xC1C30A, 17);
				}

				drawSoftKeys();
				break;
			}

			GraphicsUtil.drawImage(bufferGraphics, this.coverBackground, 0, 0);
			GraphicsUtil.drawImage(bufferGraphics, this.elseBoardTop, 0, 0);
			GraphicsUtil.drawImage(bufferGraphics, this.elseBoardBottom, 0, 225);
			GraphicsUtil.drawImage(bufferGraphics, this.elseCloud, 0, 303);
			GraphicsUtil.drawImageDirect(bufferGraphics, this.elseCloud, 179, 303, DirectGraphics.FLIP_HORIZONTAL);
			GraphicsUtil.drawOutlinedText(bufferGraphics, "选择模式", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			int firstX;
			int secondX;
			int firstSrcY;
			int secondSrcY;
			int dirL;
			int dirR;

			// Entering the menu swaps the sides of the two boards and the flips of the two
			// portraits. Outside the menu the rows show the level and mode values, and inside it
			// the two fixed entries at rows 52 and 65.
			if (!this.state.inMenu) {
				firstX = 88;
				secondX = 27;
				// level and gameMode are read as 1-based: level 1 gives row 0 and gameMode 1 gives
				// row 26. modeWord rows are 13 px, so a value of 0 would reach a negative source y.
				firstSrcY = 0 + (this.state.level - 1) * 13;
				secondSrcY = 26 + (this.state.gameMode - 1) * 13;
				// 270 and 90 match DirectGraphics.ROTATE_270 and ROTATE_90, so the two arrows
				// point opposite ways and swap when the boards swap.
				dirL = 270;
				dirR = 90;

				GraphicsUtil.drawImage(bufferGraphics, this.elseDialogCard, 8, 71);
				GraphicsUtil.drawImageDirect(bufferGraphics, this.elseDialogCard, 165, 147, DirectGraphics.FLIP_HORIZONTAL);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.roleBodies[0], 4, 46, 0, 0,
						this.frameWidths[1], 89);
				GraphicsUtil.drawImageDirectClipped(bufferGraphics, this.roleBodies[4], 167, 127, 22, 0,
						this.frameWidths[5], 100, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				firstX = 27;
				secondX = 88;
				firstSrcY = 52;
				secondSrcY = 65;
				dirL = 90;
				dirR = 270;

				GraphicsUtil.drawImageDirect(bufferGraphics, this.elseDialogCard, 165, 71, DirectGraphics.FLIP_HORIZONTAL);
				GraphicsUtil.drawImage(bufferGraphics, this.elseDialogCard, 8, 147);
				GraphicsUtil.drawImageDirectClipped(bufferGraphics, this.roleBodies[0], 166, 46, 24, 0,
						this.frameWidths[1], 89, DirectGraphics.FLIP_HORIZONTAL);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.roleBodies[4], 19, 127, 0, 0,
						this.frameWidths[5], 100);
			}

			GraphicsUtil.drawImage(bufferGraphics, this.modeBoard, firstX, 77);
			GraphicsUtil.drawImageClipped(bufferGraphics, this.modeWord, firstX + 43, 93, 0, firstSrcY, 49, 13);
			GraphicsUtil.drawImage(bufferGraphics, this.modeBoard, secondX, 157);
			GraphicsUtil.drawImageClipped(bufferGraphics, this.modeWord, secondX + 43, 173, 0, secondSrcY, 49, 13);

			int selX = 0, selY = 0;

			// inputCode 0 or 1 selects a board. Any other value leaves both arrows at the origin
			// offsets.
			if (this.state.inputCode == 0) {
				selX = firstX;
				selY = 77;
			} else if (this.state.inputCode == 1) {
				selX = secondX;
				selY = 157;
			}

			int pulse = 0;

			if (this.state.screenTicks % 5 == 0) {
				pulse = 2;
			}

			// The arrows sit 24 and 97 pixels into the selected board and pulse 2 pixels outward
			// every fifth tick.
			GraphicsUtil.drawImageDirect(bufferGraphics, this.elseArrow, selX + 24 - pulse, selY + 12, dirL);

			GraphicsUtil.drawImageDirect(bufferGraphics, this.elseArrow, selX + 97 + pulse, selY + 12, dirR);

			// 还有未显示的文字时闪烁翻页箭头
			if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
				int arrowSrcX = 0;

				if (this.state.screenTicks % 5 == 0) {
					arrowSrcX = 14;
				}

				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseDialogButton, 207, 284, arrowSrcX, 0, 14, 14);
			}

			drawItemList(5);
			drawSoftKeys();
			break;
		}
		case 5: {
			GraphicsUtil.drawImage(bufferGraphics, this.selectMapBackground, 0, 0);
			GraphicsUtil.drawImage(bufferGraphics, this.selectMapBoard, 55, 280);

			// textNames[0] or [1] is chosen by whether the stage is enabled. Both are indexed by
			// stageIndex in 13-px rows.
			if (this.state.stages[this.state.stageIndex].enabled) {
				GraphicsUtil.drawImageClipped(bufferGraphics, this.textNames[0], 98, 292, 0,
						this.state.stageIndex * 13, 49, 13);
			} else {
				GraphicsUtil.drawImageClipped(bufferGraphics, this.textNames[1], 98, 292, 0,
						this.state.stageIndex * 13, 49, 13);
			}

			// The clouds drift by the offsets that updateScene advances.
			GraphicsUtil.drawImageClipped(bufferGraphics, this.mapCloud, 58 + this.upperCloudX, 119, 0, 0, 45, 34);
			GraphicsUtil.drawImageClipped(bufferGraphics, this.mapCloud, 3 + this.lowerCloudX, 219, 0, 34, 49, 50);

			switch (this.state.menuCommand) {
			case 1: {
				int dialogX = 0;
				int dialogY = -79;

				// 横幅先滑入、停留，再滑出
				if (bannerFrame <= 4) {
					// bannerFrame is the banner's frame counter. Frames 0 to 4 move it down 40 px
					// per frame, from -79 to 81.
					dialogY = -79 + bannerFrame * 40;
				} else if (bannerFrame <= 17) {
					// Frames 5 to 17 bob the banner: 81 at the two ends and 90 in between. After
					// frame 21 it stays at -79, above the screen.
					if (bannerFrame == 5 || bannerFrame == 17) {
						dialogY = 81;
					} else {
						dialogY = 90;
					}
				} else if (bannerFrame <= 21) {
					dialogY = 81 - (bannerFrame - 18) * 40;
				}

				GraphicsUtil.drawImage(bufferGraphics, this.elseDialogBoard, dialogX, dialogY);
				// selectMapTitle holds one 27-px row per level, selected by state.level.
				GraphicsUtil.drawImageClipped(bufferGraphics, this.selectMapTitle, dialogX + 26, dialogY + 27, 0,
						this.state.level * 27, 188, 27);
				break;
			}

			case 2: {
				drawDialog(80);
				int arrowSrcX = 0;
				if (this.state.screenTicks % 5 == 0) {
					arrowSrcX = 14;
				}
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseDialogButton, 197, 162, arrowSrcX, 0,
						14, 14);
				break;
			}

			case 4:
				// The current stage's count and limit are used as the cursor's x and y.
				int x = this.state.stages[this.state.stageIndex].count;
				int y = this.state.stages[this.state.stageIndex].limit;
				// screenTicks % 4 of 0 or 1 shows the plain cursor. 2 or 3 shows it shifted with
				// the 10 x 10 piece from x 22 added, giving a two-frame flicker each way.
				if (this.state.screenTicks % 4 == 0 || this.state.screenTicks % 4 == 1) {
					GraphicsUtil.drawImageClipped(bufferGraphics, this.selectMapArrow, x, y, 0, 0, 22, 21);
				} else {
					GraphicsUtil.drawImageClipped(bufferGraphics, this.selectMapArrow, x + 18, y - 3, 22, 0, 10, 10);
					GraphicsUtil.drawImageClipped(bufferGraphics, this.selectMapArrow, x + 3, y - 2, 0, 0, 22, 21);
				}
				drawDialog(90);
				break;
			}

			// When dialogOpen is set, drawScrollPanels takes the place of the soft keys for this
			// screen.
			if (this.state.dialogOpen) {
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
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "主菜单", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);
			// Menu rows are fontHeight + 10 apart and the block is centred, then moved 13 down.
			// Five items at fontHeight 16 put the first row at 108.
			int y = (320 - (GraphicsUtil.fontHeight + 10) * this.state.menuItems.length >> 1) + 13;
			int fg = 0, bg = 0;

			for (int i = 0; i < this.state.menuItems.length; i++) {
				fg = 0xF1F33A;
				bg = 0x833828;

				// The row at inputCode is drawn in the highlight colours.
				if (this.state.inputCode == i) {
					fg = 0xFFFFFF;
					bg = 0x000000;
				}

				GraphicsUtil.drawOutlinedText(bufferGraphics, this.state.menuItems[i], 240 >> 1,
						y + i * (GraphicsUtil.fontHeight + 10), fg, bg, 17);
			}

			break;
		}
		case 9: {
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "游戏设置", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			// Each setting name is right-aligned at x 100 with anchor 24, and its state
			// left-aligned at x 140. A state shows the second string only while its flag is set.
			String[] kinds = new String[] { "声音", "发言", "提示", "技能" };
			String[] states = new String[] { "关闭", "关闭", "关闭", "关闭" };

			int y = (320 - (GraphicsUtil.fontHeight + 10) * kinds.length >> 1) + 13;
			int fg = 0, bg = 0;

			// soundEnabled, musicOn, soundOn and ready back rows 0 to 3 in that order, the same
			// order the screen 9 key handler toggles.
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

				GraphicsUtil.drawOutlinedText(bufferGraphics, kinds[i], 100, y + i * (GraphicsUtil.fontHeight + 10),
						fg, bg, 24);
				GraphicsUtil.drawOutlinedText(bufferGraphics, states[i], 140, y + i * (GraphicsUtil.fontHeight + 10),
						fg, bg, 0);
			}

			break;
		}
		case 10: {
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "游戏帮助", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);
			drawItemList(1);
			break;
		}
		case 11: {
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "游戏关于", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);
			drawItemList(2);
			break;
		}
		case 12: {
			String txt = "";

			drawDialog(100);

			// The loading text cycles through three strings, one per tick.
			switch (this.state.screenTicks % 3) {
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

			GraphicsUtil.drawOutlinedText(bufferGraphics, txt, 150, 260, 0xF1F33A, 0x833828, 0);
			GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 150, 204, 0, 0, 41, 49);

			// Ticks 1 to 20 add pieces to the loading picture. updateScene stops the counter at
			// 20, so tick 20's picture stays until the scene changes.
			switch (this.state.screenTicks) {
			case 1:
			case 5:
			case 9:
			case 13:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 164, 193, 41, 20, 8, 11);
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 164, 193, 41, 20, 8, 11);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 178, 196, 49, 20, 7, 11);
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 164, 193, 41, 20, 8, 11);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 178, 196, 49, 20, 7, 11);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 186, 203, 56, 20, 10, 11);
				break;
			case 18:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 166, 212, 41, 0, 21, 20);
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 180, 212, 41, 43, 8, 13);
				break;
			case 19:
			case 20:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 166, 212, 41, 0, 21, 20);
				break;
			case 16:
				GraphicsUtil.drawImageClipped(bufferGraphics, this.elseLoading, 180, 212, 41, 43, 8, 13);
				break;
			}

			break;
		}
		case 13: {
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "秘籍法宝", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1),
					0xF1F33A, 0x833828, 17);

			String[] items = new String[] { "优惠套餐", "模式限制", "技能使用", "牌技增强" };
			String[] prices = new String[] { "尚未购买", "尚未购买", "尚未购买", "尚未购买" };
			int y = (320 - (GraphicsUtil.fontHeight + 10) * items.length >> 1) + 13;
			int fg = 0, bg = 0;

			// Only the first itemCount - 1 entries are checked. Entry 0 shows a different status
			// string from the others when unlocked.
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

				// An unselected row 0 keeps its own outline colour.
				if (this.state.inputCode == i) {
					fg = 0xFFFFFF;
					bg = 0x000000;
				} else if (i == 0) {
					fg = 0xF1F33A;
					bg = 0xFF0000;
				}

				GraphicsUtil.drawOutlinedText(bufferGraphics, items[i] + "    " + prices[i], 240 >> 1,
						y + i * (GraphicsUtil.fontHeight + 10), fg, bg, 17);
			}
			break;
		}
		case 14: {
			GraphicsUtil.drawImage(bufferGraphics, this.elseTable, 0, 0);
			drawSoftKeys();
			GraphicsUtil.drawOutlinedText(bufferGraphics, "购买确认", 240 >> 1, 19 - (GraphicsUtil.fontHeight >> 1), 0xF1F33A,
					0x833828, 17);

			// result 0 shows the offer text, 1 the success line and 2 and 3 the same failure line.
			// Result 4 shows progress, counting from itemPaid + 1 up to itemSmsCounts for the
			// selected item.
			switch (BackgroundTask.result) {
			case 0:
				drawItemList(2);
				break;

			case 1:
				GraphicsUtil.drawText(bufferGraphics, "购买成功", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 2:
				GraphicsUtil.drawText(bufferGraphics, "购买失败", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 3:
				GraphicsUtil.drawText(bufferGraphics, "购买失败", 240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0,
						17);
				break;

			case 4:
				GraphicsUtil.drawText(bufferGraphics, "第" + (this.state.itemPaid[this.state.selectedMenu] + 1)
						+ "条短信，共" + this.state.itemSmsCounts[this.state.selectedMenu] + "条",
						240 >> 1, 320 - GraphicsUtil.fontHeight >> 1, 0, 17);
				break;
			}

			break;
		}
		}

		// 场景切换遮罩效果
		if (this.transitionActive) {
			// Drawn after the scene, so the mask covers whatever the screen above produced.
			// elapsed is the step count, and transitionOpening runs the shape in reverse, shrinking
			// instead of growing.

			int x = this.elapsed;
			// The opening flag runs every shape in reverse.
			boolean b_fading = this.transitionOpening;

			switch (this.transitionType) {

			case 1: {
				// verticalStripeSize and horizontalStripeSize divide the screen here, so they must
				// be nonzero or this throws ArithmeticException. Leftover pixels past count * size
				// get no stripe.
				int count = 320 / this.verticalStripeSize;
				int stripeH;

				// Type 1: each stripe of verticalStripeSize rows is covered from its top by x *
				// verticalStep rows while closing, or left with size - x * step rows while
				// opening. Size 16 and step 2 cover a stripe at step 8.
				if (b_fading) {
					stripeH = this.verticalStripeSize - x * this.verticalStep;
				} else {
					stripeH = x * this.verticalStep;
				}
				for (int j = 0; j < count; j++) {
					GraphicsUtil.fillRect(bufferGraphics, 0, j * this.verticalStripeSize, 240, stripeH, 0x000000);
				}
				break;
			}

			case 2: {
				// Type 2 works like type 1 with columns: 16-pixel stripes widen by 2 pixels per
				// step.
				int count = 240 / this.horizontalStripeSize;
				int stripeW;

				if (b_fading) {
					stripeW = this.horizontalStripeSize - x * this.horizontalStep;
				} else {
					stripeW = x * this.horizontalStep;
				}
				for (int j = 0; j < count; j++) {
					GraphicsUtil.fillRect(bufferGraphics, j * this.horizontalStripeSize, 0, stripeW, 320, 0x000000);
				}
				break;
			}

			case 3: {
				int count = 320 / this.verticalStripeSize;

				// Type 3 staggers the stripes. Stripe j starts j steps late, so its height is (x -
				// j) * step, centred on its middle line. Closing runs from the bottom up and
				// opening from the top down. With size 32 and step 8, stripe 9 fills at step 13,
				// matching transitionSteps.
				if (b_fading) {
					int start = this.verticalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeH = this.verticalStripeSize - (x - j) * this.verticalStep;
						GraphicsUtil.fillRect(bufferGraphics, 0, start + j * this.verticalStripeSize - stripeH / 2, 240,
								stripeH, 0x000000);
					}
				} else {
					int start = 320 - this.verticalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeH = (x - j) * this.verticalStep;
						GraphicsUtil.fillRect(bufferGraphics, 0, start - j * this.verticalStripeSize - stripeH / 2, 240,
								stripeH, 0x000000);
					}
				}
				break;
			}

			case 4: {
				int count = 240 / this.horizontalStripeSize;

				// Type 4 staggers columns the same way. With size 30 and step 6, column 7 fills at
				// step 12, matching transitionSteps.
				if (b_fading) {
					int start = this.horizontalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeW = this.horizontalStripeSize - (x - j) * this.horizontalStep;
						GraphicsUtil.fillRect(bufferGraphics, start + j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
								320, 0x000000);
					}
				} else {
					int start = 240 - this.horizontalStripeSize / 2;
					for (int j = 0; j < count; j++) {
						int stripeW = (x - j) * this.horizontalStep;
						GraphicsUtil.fillRect(bufferGraphics, start - j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
								320, 0x000000);
					}
				}
				break;
			}

			case 5: {
				int columns = 240 / this.horizontalStripeSize;
				int rows = 320 / this.verticalStripeSize;
				int stripeW;
				int stripeH;

				if (b_fading) {
					stripeW = this.horizontalStripeSize - x * this.horizontalStep;
					stripeH = this.verticalStripeSize - x * this.verticalStep;
				} else {
					stripeW = x * this.horizontalStep;
					stripeH = x * this.verticalStep;
				}

				// Type 5 draws columns + 1 and rows + 1 bars centred on the grid lines, so the
				// edges are covered too. At step 8 the bars are 24 wide and 32 high, enough to
				// close every cell.
				for (int j = 0; j < columns + 1; j++) {
					GraphicsUtil.fillRect(bufferGraphics, -1 + j * this.horizontalStripeSize - stripeW / 2, 0, stripeW,
							320, 0x000000);
				}

				for (int n = 0; n < rows + 1; n++) {
					GraphicsUtil.fillRect(bufferGraphics, 0, -1 + n * this.verticalStripeSize - stripeH / 2, 240,
							stripeH, 0x000000);
				}

				break;
			}

			case 6: {
				int alpha;

				if (b_fading) {
					// The step uses integer division, so the full value may fall short of 255. With
					// transitionSteps 10 each step adds 25, reaching 250. transitionSteps 0 throws.
					alpha = (this.transitionSteps - x) * (255 / this.transitionSteps);
				} else {
					// Closing raises alpha with x. The clamps keep it in 0..255 once elapsed
					// passes transitionSteps.
					alpha = x * (255 / this.transitionSteps);
				}
				if (alpha < 0) {
					alpha = 0;
				}

				if (alpha > 255) {
					alpha = 255;
				}

				// Packs alpha into the top byte of a colour whose other bits are zero.
				GraphicsUtil.fillBackground(bufferGraphics, 0, 0, 240, 320, 0 | alpha << 24);
				break;
			}
			}
		}
	}

	/**
	 * This arms a transition. Types 1 and 3 set only the vertical pair
	 * (verticalStripeSize/verticalStep), 2 and 4 only the horizontal pair, 5 sets both, and 6 sets
	 * neither. For any other value only the flags and elapsed are reset, and transitionSteps and
	 * currentIndex keep their previous values.
	 */
	public final void startTransition(int type, boolean opening) {
		this.transitionType = (byte) type;
		this.transitionActive = true;
		this.transitionOpening = opening;
		// updateScene counts elapsed up from 0, and paint reads it as the mask's progress.
		this.elapsed = 0;
		switch (type) {
			default :
				return;
			case 1 :
				// Eight steps of 2 rows fill a 16-row stripe exactly.
				this.transitionSteps = 8;
				this.currentIndex = 0;
				this.verticalStripeSize = 16;
				this.verticalStep = 2;
				return;
			case 2 :
				this.transitionSteps = 8;
				this.currentIndex = 0;
				this.horizontalStripeSize = 16;
				this.horizontalStep = 2;
				return;
			case 3 :
				this.transitionSteps = 13;
				this.currentIndex = 0;
				this.verticalStripeSize = 32;
				this.verticalStep = 8;
				return;
			case 4 :
				this.transitionSteps = 12;
				this.currentIndex = 0;
				this.horizontalStripeSize = 30;
				this.horizontalStep = 6;
				return;
			case 5 :
				this.currentIndex = 0;
				this.transitionSteps = 10;
				this.verticalStripeSize = 32;
				this.verticalStep = 4;
				this.horizontalStripeSize = 24;
				this.horizontalStep = 3;
				return;
			case 6 :
				// Type 6 uses only the step count. 15 steps of 255 / 15 = 17 reach exactly 255.
				break;
		}
		this.currentIndex = 0;
		this.transitionSteps = 15;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Records the last pressed / released key code. */
    protected final void keyPressed(int k) { this.lastKeyCode = k; }
    /**
     * Like presses, only the newest release is kept. run uses it only to end a held card movement
     * on screen 3, whatever the code.
     */
    protected final void keyReleased(int k) { this.lastKeyReleased = k; }

    private void moveSelection() {
        // In state 5, command 3 moves the hand cursor to the previous card and command 4
        // to the next one, wrapping around at both ends.
        if (state.state == 5) {
            // lastCard holds the held direction. Any value other than 3 or 4 does nothing.
            switch (state.lastCard) {
                default:
                    return;
                case 4:
                    // The index wraps within fighters[0].handCount. With a length of 1, both
                    // commands leave it at 0.
                    if (state.selectedIndex < state.fighters[0].handCount - 1) {
                        state.selectedIndex++;
                    } else {
                        state.selectedIndex = 0;
                    }
                    return;
                case 3:
                    if (state.selectedIndex > 0) {
                        state.selectedIndex--;
                    } else {
                        state.selectedIndex = state.fighters[0].handCount - 1;
                    }
                    return;
            }
        }
    }

    /**
     * Advances one frame of the current screen's logic, then the transition timer. Nothing runs
     * while hidden is set. The screen logic also waits while a transition is active, and during
     * that time only elapsed moves.
     */
    private final void updateScene() {
        if (GameMain.actionHandled) {
            if (!hidden) {
                if (!transitionActive) {
                    switch (GameMain.lastAction) {
                        default:
                            break;
                        case 1: {
                            // screenTicks is the intro clock. paint reads the same value to pick
                            // each tick's picture.
                            state.screenTicks++;
                            // This is a timeline keyed to exact screenTicks values, so each step
                            // fires once as the counter passes it. On ticks 36 to 39, actors 5 and
                            // 7 alternate between modes 0 and 3 on every tick.
                            switch (state.screenTicks) {
                                case 14:
                                    actors[0].setMode((byte) 1);
                                    break;
                                case 25:
                                    actors[4].setMode((byte) 1);
                                    break;
                                case 36:
                                    actors[5].setMode((byte) 0);
                                    actors[7].setMode((byte) 0);
                                    break;
                                case 37:
                                    actors[5].setMode((byte) 3);
                                    actors[7].setMode((byte) 3);
                                    break;
                                case 38:
                                    actors[5].setMode((byte) 0);
                                    actors[7].setMode((byte) 0);
                                    break;
                                case 39:
                                    actors[5].setMode((byte) 3);
                                    actors[7].setMode((byte) 3);
                                    break;
                                case 54:
                                    actors[6].setMode((byte) 1);
                                    break;
                                case 60:
                                    actors[0].setMode((byte) 3);
                                    actors[4].setMode((byte) 3);
                                    break;
                                case 68:
                                    actors[6].setMode((byte) 3);
                                    break;
                            }
                            break;
                        }
                        case 5: {
                            state.screenTicks++;
                            int ticks = state.screenTicks;
                            // The X offset moves one pixel every tick and the Y offset one pixel on
                            // ticks with even screenTicks. After passing 240, the width of the back
                            // buffer, they restart off-screen at -100 and -50.
                            upperCloudX++;
                            if (ticks % 2 == 0) {
                                lowerCloudX++;
                            }
                            if (upperCloudX > 240)
                                upperCloudX = -100;
                            if (lowerCloudX > 240)
                                lowerCloudX = -50;

                            switch (state.menuCommand) {
                                default:
                                    break;
                                case 0:
                                    // menuCommand 0 waits until screenTicks passes 10, then moves
                                    // to 1 through setMenuCommand.
                                    if (state.screenTicks > 10) {
                                        state.setMenuCommand((byte) 1);
                                    }
                                    break;
                                case 1:
                                    // handleStoryCommand fires once every storyStepDelay + 1 ticks,
                                    // because bannerFrame counts up from 0 to storyStepDelay first.
                                    // With storyStepDelay 5 it fires on every sixth tick.
                                    if (bannerFrame < state.storyStepDelay) {
                                        bannerFrame++;
                                    } else {
                                        state.handleStoryCommand();
                                        bannerFrame = 0;
                                    }
                                    break;
                                case 4:
                                    if ((state.skillPending == true && state.skillId == 4)
                                            || state.skillId == 5) {
                                        // This runs only for skill 5, or for skill 4 while a skill
                                        // is pending. skillPromptTimer counts 0 to 10, and on the
                                        // twelfth tick the skill is cleared.
                                        if (skillPromptTimer <= 10) {
                                            skillPromptTimer++;
                                        } else {
                                            skillPromptTimer = 0;
                                            state.endSkillPrompt();
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // Battle logic runs only while neither paidOk nor busy is set.
                            // Otherwise only screenTicks advances.
                            if (!state.paidOk && !state.busy) {
                                // Every fighter's animation mode is updated once per tick before
                                // the AI runs.
                                for (int i = 0; i < state.fighterCount; i++) {
                                    state.fighters[i].updateMode();
                                }
                                state.runAi();
                                switch (state.state) {
                                    default:
                                        break;
                                    case 3:
                                    case 5:
                                    case 7:
                                        // States 3, 5 and 7 run the skill, AI and turn checks only
                                        // while no skill prompt or skill use is in progress.
                                        if (!state.skillPending && !state.targeting) {
                                            state.checkSkills();
                                            state.updateAiDelay();
                                            state.updateTurnDelay();
                                        }
                                        break;
                                    case 0:
                                        if (!state.aiPending && !transitionActive && !state.skillPending) {
                                            state.enterState((byte) 1);
                                        }
                                        break;
                                    case 1:
                                        // Each tick spends one unit of cardsToDeal. It advances the
                                        // mapped fighter's dealtCount by one, but no further than
                                        // its handCount. When cardsToDeal is used up, the game
                                        // moves to state 2.
                                        if (cardsToDeal > 0) {
                                            cardsToDeal--;
                                            // dealSeat advances before the unit is spent, so the
                                            // first card goes to the seat after the starting one.
                                            dealSeat = state.nextPlayer(dealSeat);
                                            if (state.fighters[dealSeat].dealtCount < state.fighters[dealSeat].handCount) {
                                                state.fighters[dealSeat].dealtCount++;
                                            }
                                        } else {
                                            state.enterState((byte) 2);
                                        }
                                        break;
                                    case 2:
                                    case 4:
                                    case 6:
                                        // Each seat's window holds while its offer, its cast or
                                        // seat 0's skill menu is open.
                                        if (!state.skillPending && !state.targeting && !state.inSkillMenu) {
                                            state.checkSkills();
                                        }
                                        if (!state.skillPending && !state.targeting && !state.inSkillMenu) {
                                            state.nextTurn();
                                            // actionCount counts turns in this state. After
                                            // fighterCount turns the state moves from 2 to 3, 4 to
                                            // 5 or 6 to 7, and the count restarts at 0.
                                            if (state.actionCount < state.fighterCount - 1) {
                                                state.actionCount++;
                                            } else {
                                                if (state.state == 2) {
                                                    state.enterState((byte) 3);
                                                } else if (state.state == 4) {
                                                    state.enterState((byte) 5);
                                                } else if (state.state == 6) {
                                                    state.enterState((byte) 7);
                                                }
                                                state.actionCount = 0;
                                            }
                                        }
                                        break;
                                }
                                // A held direction repeats moveSelection every tick after a
                                // five-tick delay. run puts the delay back to 0 on key release.
                                if (state.lastCard != 0) {
                                    if (cardSelectDelay > 4) {
                                        moveSelection();
                                    } else {
                                        cardSelectDelay++;
                                    }
                                }
                                if (state.state == 5 && state.nextFighter == -1) {
                                    if (state.currentFighter == 0) {
                                        // After about 100 idle ticks on the player's turn, seat 1
                                        // + nextRandom(fighterCount - 1) says a line from group 3.
                                        if (playerIdleTimer <= 100) {
                                            playerIdleTimer++;
                                        } else {
                                            state.showSpeech((byte) (1 + GraphicsUtil.nextRandom(state.fighterCount - 1)), 3);
                                            playerIdleTimer = 0;
                                        }
                                    }
                                    if (chatterTimer <= 50) {
                                        chatterTimer++;
                                    } else {
                                        // Every 52 ticks, a line from group 4 is triggered for a
                                        // random seat when nextRandom(10) is below 5.
                                        int roll = GraphicsUtil.nextRandom(10);
                                        if (roll < 5) {
                                            state.showSpeech((byte) GraphicsUtil.nextRandom(state.fighterCount), 4);
                                        }
                                        chatterTimer = 0;
                                    }
                                }
                                if (state.textShown) {
                                    // The speech box is hidden on the 22nd tick after speechTimer
                                    // starts at 0.
                                    if (speechTimer <= 20) {
                                        speechTimer++;
                                    } else {
                                        state.hideSpeech();
                                        speechTimer = 0;
                                    }
                                }
                                if (state.bonusActive) {
                                    // bonusFrame counts up to bonusTimer. Bonus type 1 plays its
                                    // sound on the first tick and type 2 on the eleventh. Once the
                                    // timer is reached, the bonus is reset.
                                    if (bonusFrame < state.bonusTimer) {
                                        bonusFrame++;
                                        switch (state.bonusType) {
                                            default:
                                                break;
                                            case 1:
                                                if (bonusFrame == 1) {
                                                    state.playBombSound();
                                                }
                                                break;
                                            case 2:
                                                if (bonusFrame == 11) {
                                                    state.playBombSound();
                                                }
                                                break;
                                        }
                                    } else {
                                        state.endBonusEffect();
                                    }
                                }
                                if (state.damageShown) {
                                    // The damage number is shown for ten ticks of damageTimer,
                                    // then cleared.
                                    if (state.damageTimer < 10) {
                                        state.damageTimer++;
                                    } else {
                                        state.damageShown = false;
                                    }
                                }
                                if (state.targeting) {
                                    // skillUseFrame counts up to targetMode before the skill use is
                                    // finished.
                                    if (skillUseFrame < state.targetMode) {
                                        skillUseFrame++;
                                    } else {
                                        state.finishSkill();
                                    }
                                }
                                if (state.hudDirty) {
                                    // After a ten-tick delay scoreSlideX slides right by 24 per
                                    // tick, so going from 0 to 240 takes ten steps. A value that
                                    // would step past 240 is set back to exactly 240.
                                    if (scoreDelay < 10) {
                                        scoreDelay++;
                                    } else if (scoreSlideX < 240) {
                                        scoreSlideX += 24;
                                    } else {
                                        scoreSlideX = 240;
                                    }
                                }
                            } else {
                                state.screenTicks++;
                            }
                            break;
                        }
                        case 2: {
                            state.screenTicks++;
                            // On the main menu only the two visible actors animate.
                            actors[5].updateMode();
                            actors[0].updateMode();
                            break;
                        }
                        case 6: {
                            state.screenTicks++;
                            if (state.inputCode == 0) {
                                if (slidingNext || slidingPrev) {
                                    // slideStep runs 1, 2, 3 and the queue is filled on the tick
                                    // it reaches 3. The following tick clears both direction flags
                                    // and the counter, so one step lasts four ticks.
                                    if (slideStep < 3) {
                                        slideStep++;
                                        if (slideStep == 3) {
                                            // Five slots around the pick, wrapped into 0..8
                                            visibleRoles[0] = (byte) (state.firstPick + 2);
                                            visibleRoles[1] = (byte) (state.firstPick + 1);
                                            visibleRoles[2] = state.firstPick;
                                            visibleRoles[3] = (byte) (state.firstPick - 1);
                                            visibleRoles[4] = (byte) (state.firstPick - 2);
                                            // Worked example: firstPick 8 gives 10, 9, 8, 7, 6,
                                            // and the wrap turns this into 1, 0, 8, 7, 6.
                                            for (int i = 0; i < visibleRoles.length; i++) {
                                                if (visibleRoles[i] < 0) {
                                                    visibleRoles[i] += 9;
                                                } else if (visibleRoles[i] > 8) {
                                                    visibleRoles[i] -= 9;
                                                }
                                            }
                                        }
                                    } else {
                                        slidingNext = false;
                                        slidingPrev = false;
                                        slideStep = 0;
                                    }
                                }
                            } else if (state.inputCode == 1
                                    && (slidingNext || slidingPrev)) {
                                // This matches the first-pick branch, but it fills visibleMaps
                                // from stageIndex and adds the rule that moves the value 3.
                                if (slideStep < 3) {
                                    slideStep++;
                                    if (slideStep == 3) {
                                        visibleMaps[0] = (byte) (state.stageIndex + 2);
                                        visibleMaps[1] = (byte) (state.stageIndex + 1);
                                        visibleMaps[2] = state.stageIndex;
                                        visibleMaps[3] = (byte) (state.stageIndex - 1);
                                        visibleMaps[4] = (byte) (state.stageIndex - 2);
                                        for (int i = 0; i < visibleMaps.length; i++) {
                                            if (visibleMaps[i] < 0) {
                                                visibleMaps[i] += 9;
                                            } else if (visibleMaps[i] > 8) {
                                                visibleMaps[i] -= 9;
                                            } else if (visibleMaps[i] == 3) {
                                                if (i < 2) {
                                                    visibleMaps[i]++;
                                                } else if (i > 2) {
                                                    visibleMaps[i]--;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    slidingNext = false;
                                    slidingPrev = false;
                                    slideStep = 0;
                                }
                            }
                            break;
                        }
                        case 0: {
                            // inputCode advances every 25 ticks, restarting screenTicks each time,
                            // and stops changing once it reaches 3.
                            if (state.inputCode < 3) {
                                state.screenTicks++;
                                if (state.screenTicks == 25) {
                                    state.inputCode++;
                                    state.screenTicks = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            state.screenTicks++;
                            break;
                        }
                        case 14: {
                            if (BackgroundTask.done) {
                                int result = BackgroundTask.result;
                                // result 4 is left pending with done still set, so it is checked
                                // again on the next tick.
                                if (result != 4) {
                                    BackgroundTask.done = false;
                                    state.onSmsResult();
                                }
                            }
                            break;
                        }
                        case 12: {
                            // Resource loading is spread over ticks, one batch each at screenTicks
                            // 4, 8, 12 and 16. Each value is hit exactly once while screenTicks
                            // climbs, so every batch runs once. After screenTicks reaches 20 the
                            // scene waits for any transition to finish before changing to scene 3.
                            if (state.screenTicks < 20) {
                                switch (state.screenTicks) {
                                    case 4:
                                        // The first batch, at tick 4, starts the game for the
                                        // chosen mode. The images and the map follow at ticks 8
                                        // and 12.
                                        state.startGame(state.gameMode);
                                        break;
                                    case 8: {
                                        System.gc();
                                        DataInputStream dataInputStream = resourceReader.open("res_ui.bmi");
                                        speakArrow = loadImage(dataInputStream, "speak_arrow");
                                        speakBottom = loadImage(dataInputStream, "speak_bottom");
                                        speakTop = loadImage(dataInputStream, "speak_top");
                                        resourceReader.close(dataInputStream);
                                        System.gc();
                                        DataInputStream dataInputStream2 = resourceReader.open("res_ui.bmi");
                                        cardBody = loadImage(dataInputStream2, "card_body");
                                        cardDeal = loadImage(dataInputStream2, "card_deal");
                                        cardNpc = loadImage(dataInputStream2, "card_npc");
                                        cardValue = loadImage(dataInputStream2, "card_value");
                                        boardImage1 = loadImage(dataInputStream2, "ui_board1");
                                        boardImage2 = loadImage(dataInputStream2, "ui_board2");
                                        uiLord = loadImage(dataInputStream2, "ui_lord");
                                        uiNumber = loadImage(dataInputStream2, "ui_number");
                                        uiSkillBan = loadImage(dataInputStream2, "ui_skill_ban");
                                        uiSkillPoint = loadImage(dataInputStream2, "ui_skill_point");
                                        uiWord1 = loadImage(dataInputStream2, "ui_word1");
                                        resourceReader.close(dataInputStream2);
                                        // Two more single images come from other archives after
                                        // the ui stream is closed.
                                        skillUiText = loadImage("res_skill.bmi", "skill_ui_text");
                                        elseArrow = loadImage("res_else.bmi", "else_arrow");
                                        loadCardImages();
                                        loadCardEffect((byte) 1);
                                        loadCardEffect((byte) 2);
                                        System.gc();
                                        DataInputStream dataInputStream3 = resourceReader.open("res_skill.bmi");
                                        skillUseBoard = loadImage(dataInputStream3, "skill_use_board");
                                        skillUseSmoke = loadImage(dataInputStream3, "skill_use_smoke");
                                        resourceReader.close(dataInputStream3);
                                        break;
                                    }
                                    case 12:
                                        // The map index is one more than stageIndex.
                                        loadMapImages(state.stageIndex + 1);
                                        break;
                                    case 16:
                                        state.loadMusic((byte) 2);
                                        state.loadBombSound();
                                        break;
                                }
                                // screenTicks rises by one per tick while it is below 20, so tick
                                // 4's batch runs on the fifth update.
                                state.screenTicks++;
                            } else if (!transitionActive) {
                                // changeScene arms a new transition, which keeps this branch from
                                // running again until the transition completes.
                                changeScene((byte) 3);
                            }
                            break;
                        }
                    }
                }
                // transitionActive == 1 时进入时间锁
                if (transitionActive) {
                    // elapsed counts from 0 up to and including transitionSteps before the
                    // transition completes. With transitionSteps 8 the wait covers nine ticks and
                    // the tenth tick runs the completion code below.
                    if (elapsed <= transitionSteps) {
                        elapsed++;
                        return;
                    }
                    // 本次转场到点了，按需恢复状态
                    if (transitionOpening) {
                        // The opening half is done. The mask and every size and step field are
                        // cleared, so paint stops drawing it.
                        transitionActive = false;
                        elapsed = 0;
                        transitionSteps = 0;
                        currentIndex = 0;
                        verticalStripeSize = 0;
                        horizontalStripeSize = 0;
                        verticalStep = 0;
                        horizontalStep = 0;
                        return;
                    }
                    // 分发到下一张
                    if (GameMain.nextAction != -1) {
                        // The screen changes while the closing mask covers the display. With no
                        // nextAction pending, confirmed closes the dialog and cancelled reopens
                        // it.
                        changeState(GameMain.nextAction);
                    } else if (state.confirmed == true) {
                        state.closeDialog();
                    } else if (state.cancelled == true) {
                        state.openDialog();
                    }
                    // This re-arms the same transitionType with transitionOpening set, so the next
                    // completion takes the reset branch above instead of dispatching again. A
                    // transition started without cancel therefore runs two equal waits: one before
                    // the dispatch and one before the timing fields are cleared.
                    startTransition(transitionType, true);
                    return;
                }
                return;
                }
        }
        // When the flag is cleared, this call only sets it again.
        GameMain.actionHandled = true;
    }

    /**
     * The platform calls this when the canvas leaves the display. Screen 14 is exempt, so neither
     * the music nor hidden changes there.
     */
    protected final void hideNotify() {
        // Outside scene 14, stop the music and mark the canvas as hidden.
        if (GameMain.lastAction != 14) {
            System.gc();
            this.state.stopMusic();
            // With hidden set, paint draws the pause text and run waits for a resume key.
            this.hidden = true;
        }
    }

  // Game loop: handles the last key press for the current screen, then updates and repaints at about 10 frames per second.
  @Override
  public final void run() {
    // The loop runs until _Project.running is cleared. Each pass handles at most one press and one
    // release.
    while (_Project.running) {
      this.frameStartTime = System.currentTimeMillis();
      // While transitionActive is set, presses and releases are thrown away every frame, but the
      // scene still updates and repaints below. A hidden game still takes its resume key, since
      // the transition waits while the game is hidden.
      if (this.transitionActive && !this.hidden) {
        this.lastKeyCode = 0;
        this.lastKeyReleased = 0;

      } else {
        if (this.lastKeyCode != 0) {
            if (this.hidden) {
                // Soft key 1, the select key or 5 resumes. Music restarts only if sound is enabled
                // and track 1 is the current one.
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

                // Any other key is dropped while hidden.
                this.lastKeyCode = 0;
            } else {
                // -6 and -7 are FullCanvas soft keys 1 and 2, -5 is select, -1 to -4 are up, down,
                // left and right, and 48 to 57 are the digit keys 0 to 9.
                switch (GameMain.lastAction) {
                    case 0:
                        // Soft keys only answer when inputCode is 3. Soft key 1 enables sound and
                        // starts track 1, soft key 2 disables it. Both then go to screen 1 via
                        // startTransition(6, true).
                        if (this.state.inputCode == 3) {

                            switch (this.lastKeyCode) {
                                case -6:
                                    this.state.soundEnabled = true;
                                    this.state.loadMusic((byte) 1);
                                    this.state.playMusic();
                                    this.changeState((byte) 1);
                                    this.startTransition(6, true);
                                    break;
                                case -7:
                                    this.state.soundEnabled = false;
                                    this.changeState((byte) 1);
                                    this.startTransition(6, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        // Any key leaves screen 1, but only once screenTicks is above 68; earlier
                        // presses are dropped.
                        if (this.state.screenTicks > 68) {
                            this.changeState((byte) 2);
                        }
                        break;
                    case 2:
                        // Right and 6 step the cursor down the six entries 0 to 5, and left and 4
                        // step it up, wrapping at both ends.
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
                                // savedInputCode lets the settings, help and about screens restore
                                // this cursor on return.
                                this.state.savedInputCode = this.state.inputCode;
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.changeState((byte) 4);
                                        break;
                                    case 3:
                                        this.changeState((byte) 10);
                                        break;
                                    case 5:
                                        // Entry 5 ends the program through
                                        // _Project.instance.shutdown.
                                        _Project.instance.shutdown();
                                        break;
                                    case 1:
                                        // lastChoice is the screen that screen 13 returns to on
                                        // soft key 2.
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
                        // dialog, then the skill menu, then the pack menu (paidOk), then the board itself.
                        if (this.paused) {
                            // While paused only soft key 1, which opens the pause menu, and
                            // confirming a pending skill prompt are handled.
                            switch (this.lastKeyCode) {
                                case -6:
                                    this.changeState((byte) 8);
                                    break;
                                case -5:
                                case 53:
                                    if (this.state.skillPending) {
                                        this.state.confirmSkillPrompt();
                                    }
                                    break;
                                default:
                                    break;
                            }

                        } else if (this.state.dialogOpen) {
                            // An open dialog takes the key before the skill menu and the board.
                            // Soft key 1 still opens the pause menu.
                            switch (this.lastKeyCode) {
                                case -6:
                                    this.changeState((byte) 8);
                                    break;
                                case -5:
                                case 53:
                                    // Kinds 0 and 1 scroll with lowerTextScroll, kind 2 with
                                    // upperTextScroll. Both are pixel offsets into the current
                                    // entry's lines.
                                    if (this.state.dialogKinds[this.state.pendingSkill] == 0 || this.state.dialogKinds[this.state.pendingSkill] == 1) {
                                        // Pages lineHeight rows at a time. With lineHeight 3 and
                                        // fontHeight 16 each press moves 48 pixels, until the
                                        // remaining lines fit.
                                        if (this.lowerTextScroll + this.state.lineHeight * GraphicsUtil.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * GraphicsUtil.fontHeight) {
                                            this.lowerTextScroll += this.state.lineHeight * GraphicsUtil.fontHeight;
                                        } else {
                                            boolean reachedEnd = false;
                                            // The next entry is taken only if it exists and is not
                                            // flagged. A flagged next entry ends the dialog here.
                                            if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                ++this.state.pendingSkill;
                                                // Only the panel the new entry uses has its scroll
                                                // reset.
                                                if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                    this.lowerTextScroll = 0;
                                                } else {
                                                    this.upperTextScroll = 0;
                                                }
                                            } else {
                                                reachedEnd = true;
                                            }

                                            if (reachedEnd) {
                                                // End of a dialog shown in gameMode 1 in state 7,
                                                // either at level 1 or after the round is over. This
                                                // returns to scene 5; any other dialog end goes back
                                                // to the game through answerDialog(true).
                                                if (this.state.gameMode == 1 && this.state.state == 7 && (this.state.level == 1 || this.state.roundOver)) {
                                                    this.changeScene((byte) 5);
                                                    // Winning level 4 only clears inBattle, and
                                                    // pendingSkill is left as it is in that case.
                                                    if (this.state.level == 4 && this.state.playerWon) {
                                                        this.state.inBattle = false;
                                                    } else {
                                                        // gameMode is always 1 here, so this test
                                                        // reduces to a loss at any level other than
                                                        // 1. That replays the round; a win, or any
                                                        // result at level 1, advances the level.
                                                        if (!this.state.playerWon && (this.state.gameMode != 1 || this.state.level != 1)) {
                                                            this.state.resetStoryProgress();
                                                        } else {
                                                            this.state.completeLevel();
                                                        }

                                                        this.state.pendingSkill = 0;
                                                    }
                                                } else {
                                                    this.state.answerDialog(true);
                                                }
                                            }
                                        }
                                    } else if (this.state.dialogKinds[this.state.pendingSkill] == 2) {
                                        // Same paging and ending as the kinds 0 and 1 branch above,
                                        // but driven by upperTextScroll. The two branches must be
                                        // changed together.
                                        if (this.upperTextScroll + this.state.lineHeight * GraphicsUtil.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * GraphicsUtil.fontHeight) {
                                            this.upperTextScroll += this.state.lineHeight * GraphicsUtil.fontHeight;
                                        } else {
                                            boolean reachedEnd = false;
                                            if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                ++this.state.pendingSkill;
                                                if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                    this.lowerTextScroll = 0;
                                                } else {
                                                    this.upperTextScroll = 0;
                                                }
                                            } else {
                                                reachedEnd = true;
                                            }

                                            if (reachedEnd) {
                                                if (this.state.gameMode == 1 && this.state.state == 7 && (this.state.level == 1 || this.state.roundOver)) {
                                                    this.changeScene((byte) 5);
                                                    if (this.state.level == 4 && this.state.playerWon) {
                                                        this.state.inBattle = false;
                                                    } else {
                                                        if (!this.state.playerWon && (this.state.gameMode != 1 || this.state.level != 1)) {
                                                            this.state.resetStoryProgress();
                                                        } else {
                                                            this.state.completeLevel();
                                                        }

                                                        this.state.pendingSkill = 0;
                                                    }
                                                } else {
                                                    this.state.answerDialog(true);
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
                            // In the skill menu, the vertical keys move the skill cursor, or the
                            // prompt's option while a prompt is up.
                            if (this.state.inSkillMenu) {
                                helpChanged = false;
                                boolean confirm = false;
                                switch (this.lastKeyCode) {
                                    case -7:
                                        // Soft key 2 closes the menu, or cancels the prompt if one
                                        // is pending.
                                        if (!this.state.skillPending) {
                                            this.state.closeSkillMenu();
                                        } else {
                                            this.state.endSkillPrompt();
                                        }
                                        break;
                                    case -6:
                                        if (!this.state.skillPending) {
                                            confirm = true;
                                        } else {
                                            this.state.confirmSkillPrompt();
                                        }
                                        break;
                                    case -5:
                                    case 53:
                                        if (!this.state.skillPending) {
                                            // Select pages the description first and confirms only
                                            // once its end is visible.
                                            if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
                                                this.scrollPos += this.state.helpLineH * GraphicsUtil.fontHeight;
                                            } else {
                                                confirm = true;
                                            }
                                        } else {
                                            this.state.confirmSkillPrompt();
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (!this.state.skillPending) {
                                            // The cursor wraps over the entries of
                                            // fighters[0].skillIds. skillStep, used while a skill
                                            // is pending, stops at 0 and at skillTargets - 1
                                            // instead of wrapping.
                                            if (this.state.cursorIndex < this.state.fighters[0].skillIds.length - 1) {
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
                                                this.state.cursorIndex = (byte) (this.state.fighters[0].skillIds.length - 1);
                                            }

                                            helpChanged = true;
                                        } else if (this.state.skillStep > 0) {
                                            --this.state.skillStep;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (helpChanged) {
                                    // helpScroll follows cursorIndex, so help page n describes
                                    // skill row n.
                                    this.state.helpScroll = this.state.cursorIndex;
                                    this.scrollPos = 0;
                                }

                                // Nothing happens unless canUseSkill succeeds. Entry values 2 and 15
                                // lead to skill 7, and 5 to skill 8. Any other value shows its
                                // text when unlockedItems[2] is set, or else opens screen 14 with
                                // selectedMenu 2 and attackType 3.
                                if (confirm && this.state.canUseSkill((byte) 0, this.state.cursorIndex)) {
                                    if (this.state.fighters[0].skillIds[this.state.cursorIndex] == 2 || this.state.fighters[0].skillIds[this.state.cursorIndex] == 15) {
                                        this.state.startSkillPrompt((byte) 7);
                                    } else if (this.state.fighters[0].skillIds[this.state.cursorIndex] == 5) {
                                        this.state.startSkillPrompt((byte) 8);
                                    } else if (this.state.unlockedItems[2]) {
                                        this.state.closeSkillMenu();
                                        this.state.castSkill((byte) 0, this.state.cursorIndex);
                                    } else {
                                        this.state.clearInfoText();
                                        this.state.selectedMenu = 2;
                                        this.state.attackType = 3;
                                        this.changeState((byte) 14);
                                    }
                                }
                            } else if (this.state.paidOk) {
                                // The pack menu takes keys before the board while paidOk is set.
                                switch (this.lastKeyCode) {
                                    case -7:
                                        this.state.paidOk = false;
                                        break;
                                    case -5:
                                    case 53:
                                        if (this.state.turnFlag == 0) {
                                            this.state.selectedMenu = 4;
                                            // menuLabels[0] is the title, so menuStep + 1 is the
                                            // chosen option's own label, which drawScene shows
                                            // later through currentPack.
                                            this.state.currentPack = (byte) (this.state.menuStep + 1);
                                            this.state.attackType = 3;
                                            this.changeState((byte) 14);
                                        } else {
                                            this.state.paidOk = false;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        // menuStep stops at 0 and 3 instead of wrapping.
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
                                // The board handles keys when no other layer is active.
                                switch (this.lastKeyCode) {
                                    case -7:
                                        if (!this.state.skillPending) {
                                            // Soft key 2 only acts with no skill pending. In state
                                            // 7 the inner state != 7 test is always false, so the
                                            // first branch needs the round still running and the
                                            // game not in gameMode 1, level 1.
                                            if (this.state.state == 7) {
                                                if (!this.state.roundOver && (this.state.gameMode != 1 || this.state.level != 1 || this.state.state != 7)) {
                                                    this.state.enterState((byte) 0);
                                                } else if (this.state.gameMode == 1) {
                                                    if (this.state.isStageCleared()) {
                                                        if (!this.state.playerWon) {
                                                            this.state.resetStoryProgress();
                                                        }

                                                        this.changeScene((byte) 5);
                                                    } else {
                                                        if (this.state.playerWon) {
                                                            this.state.pendingSkill = this.state.winDialogStart;
                                                        } else {
                                                            this.state.pendingSkill = this.state.loseDialogStart;
                                                        }

                                                        this.state.answerDialog(false);
                                                    }
                                                } else if (this.state.playerWon) {
                                                    this.state.enterState((byte) 0);
                                                } else {
                                                    this.changeScene((byte) 6);
                                                }
                                            } else if (this.state.ready && !this.state.inSkillMenu && !this.state.targeting && this.state.state != 0 && this.state.state != 1) {
                                                if (this.state.hudDirty) {
                                                    this.state.hideHud();
                                                }

                                                this.state.openSkillMenu();
                                            }
                                        }
                                        break;
                                    case -6:
                                        // Soft key 1 always opens the pause menu from the board.
                                        this.changeState((byte) 8);
                                        break;
                                    case -5:
                                    case 53:
                                        if (!this.state.skillPending) {
                                            this.state.onPlayerConfirm();
                                        } else {
                                            this.state.confirmSkillPrompt();
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        switch (this.state.state) {
                                            case 3: {
                                                // Moves right to the next visible bid slot, which is
                                                // slot 0 or any slot above rankBonus. With rankBonus
                                                // 2 and selectedIndex 0, next goes 1, 2, then stops
                                                // at 3.
                                                int next = this.state.selectedIndex + 1;

                                                while (next < 4) {
                                                    if (next == 0 || next > this.state.rankBonus) {
                                                        break;
                                                    }

                                                    ++next;
                                                }

                                                if (next < 4) {
                                                    this.state.selectedIndex = next;
                                                }
                                                break;
                                            }
                                            case 5:
                                                // Sets the held direction so that updateScene
                                                // repeats it after its delay, then moves once now.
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
                                                // With rankBonus 2 and selectedIndex 3, previous
                                                // steps through 2 and 1 and stops at slot 0.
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
                                            if (this.state.state == 5) {
                                                // In state 5, down unselects and up selects the card
                                                // under the cursor.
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
                                        // Key 0 asks for a hint only while soundOn is set.
                                        if (this.state.soundOn) {
                                            this.state.onPlayerHint();
                                        }
                                        break;
                                    case 49:
                                        if (!this.state.hudDirty) {
                                            // Showing the HUD also resets scoreDelay to 10;
                                            // pressing again hides it.
                                            this.state.showHud();
                                            this.scoreDelay = 10;
                                        } else {
                                            this.state.hideHud();
                                        }
                                        break;
                                    case 55:
                                        // Clears the selection and puts the cursor back on index 0.
                                        this.state.selectCards(null);
                                        this.state.selectedIndex = 0;
                                        break;
                                    case 57:
                                        // Key 9 switches the hand's sort mode.
                                        this.state.toggleSortMode();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 4: {
                        // Setup screen. With inMenu false, rows 0 and 1 choose deckCount and
                        // gameMode. With inMenu true, entries 0 and 1 start the game or open the
                        // info text.
                        boolean helpChanged = false;
                        boolean confirm = false;
                        switch (this.lastKeyCode) {
                            case -7:
                                // Back first closes the info text and reloads set 5. Without it,
                                // back steps the row up, leaves for screen 2 from row 0, or leaves
                                // the menu.
                                if (this.state.busy) {
                                    this.state.busy = false;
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
                                // resetData; the confirm path below uses loadData instead.
                                if (this.state.busy) {
                                    if (this.state.gameMode == 1) {
                                        this.state.resetData((byte) 2);
                                        this.changeScene((byte) 5);
                                    } else if (this.state.gameMode == 2) {
                                        this.state.resetData((byte) 3);
                                        this.changeScene((byte) 6);
                                    }

                                    this.state.busy = false;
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
                                // Select pages the description first. Then it steps from row 0 to
                                // row 1, from row 1 into the menu, and in the menu it confirms.
                                if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
                                    this.scrollPos += this.state.helpLineH * GraphicsUtil.fontHeight;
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
                                // two values. A deckCount or gameMode other than 1 or 2 is left
                                // unchanged.
                                if (!this.state.inMenu) {
                                    if (this.state.inputCode == 0) {
                                        if (this.state.deckCount == 1) {
                                            this.state.deckCount = 2;
                                        } else if (this.state.deckCount == 2) {
                                            this.state.deckCount = 1;
                                        }
                                    } else if (this.state.inputCode == 1) {
                                        if (this.state.gameMode == 1) {
                                            this.state.gameMode = 2;
                                        } else if (this.state.gameMode == 2) {
                                            this.state.gameMode = 1;
                                        }
                                    }
                                }

                                helpChanged = true;
                                break;
                            default:
                                break;
                        }

                        // Help page per row: deckCount 1 or 2 shows page 0 or 1, gameMode 1 or 2
                        // shows page 2 or 3, and the two menu entries show pages 4 and 5.
                        if (helpChanged) {
                            if (!this.state.inMenu) {
                                if (this.state.inputCode == 0) {
                                    this.state.helpScroll = this.state.deckCount - 1;
                                } else if (this.state.inputCode == 1) {
                                    this.state.helpScroll = this.state.gameMode + 1;
                                }
                            } else if (this.state.inputCode == 0) {
                                this.state.helpScroll = 4;
                            } else if (this.state.inputCode == 1) {
                                this.state.helpScroll = 5;
                            }

                            this.scrollPos = 0;
                        }

                        if (confirm) {
                            // gameMode 1 goes to scene 5 and gameMode 2 to scene 6; any other
                            // gameMode does nothing.
                            if (this.state.inputCode == 0) {
                                if (this.state.gameMode == 1) {
                                    this.state.loadData((byte) 2);
                                    this.changeScene((byte) 5);
                                } else if (this.state.gameMode == 2) {
                                    this.state.loadData((byte) 3);
                                    this.changeScene((byte) 6);
                                }
                            } else if (this.state.inputCode == 1) {
                                this.state.busy = true;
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
                                // end, a level below 9 continues through handleStoryCommand, while level 9
                                // or above returns to scene 4 and resets level to 0.
                                switch (this.state.menuCommand) {
                                    case 2:
                                        if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
                                            this.scrollPos += this.state.helpLineH * GraphicsUtil.fontHeight;
                                        } else {
                                            if (this.state.level < 9) {
                                                this.state.handleStoryCommand();
                                            } else {
                                                this.changeScene((byte) 4);
                                                this.state.level = 0;
                                            }

                                            this.scrollPos = 0;
                                            this.state.endSkillPrompt();
                                        }
                                        break;
                                    case 4:
                                        if (this.state.dialogOpen) {
                                            if (this.state.dialogKinds[this.state.pendingSkill] == 0 || this.state.dialogKinds[this.state.pendingSkill] == 1) {
                                                if (this.lowerTextScroll + this.state.lineHeight * GraphicsUtil.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * GraphicsUtil.fontHeight) {
                                                    this.lowerTextScroll += this.state.lineHeight * GraphicsUtil.fontHeight;
                                                } else {
                                                    boolean reachedEnd = false;
                                                    if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                        ++this.state.pendingSkill;
                                                        if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                            this.lowerTextScroll = 0;
                                                        } else {
                                                            this.upperTextScroll = 0;
                                                        }
                                                    } else {
                                                        reachedEnd = true;
                                                    }

                                                    if (reachedEnd) {
                                                        // Each ending drops the two role bodies the panels
                                                        // used: body 7 for level 4 and body 8 for levels 5
                                                        // and 7, matching drawScrollPanels' crops of
                                                        // roleBodies[6] and [7], plus body 1 for the lower
                                                        // panel.
                                                        if (this.state.level == 4) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(7);
                                                            this.state.completeLevel();
                                                            this.state.beginLevel();
                                                        } else if (this.state.level == 5) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.completeLevel();
                                                            this.state.beginLevel();
                                                        } else if (this.state.level == 7) {
                                                            this.state.pendingSkill = this.state.bonus;
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.closeDialog();
                                                            this.changeScene((byte) 12);
                                                        }
                                                    }
                                                }
                                            } else if (this.state.dialogKinds[this.state.pendingSkill] == 2) {
                                                // Same paging and ending as the kinds 0 and 1
                                                // branch above, but driven by upperTextScroll. The
                                                // two branches must be changed together.
                                                if (this.upperTextScroll + this.state.lineHeight * GraphicsUtil.fontHeight < this.state.dialogLines[this.state.pendingSkill].length * GraphicsUtil.fontHeight) {
                                                    this.upperTextScroll += this.state.lineHeight * GraphicsUtil.fontHeight;
                                                } else {
                                                    boolean reachedEnd = false;
                                                    if (this.state.pendingSkill < this.state.dialogCount - 1 && !this.state.dialogFlags[this.state.pendingSkill + 1]) {
                                                        ++this.state.pendingSkill;
                                                        if (this.state.dialogKinds[this.state.pendingSkill] != 2) {
                                                            this.lowerTextScroll = 0;
                                                        } else {
                                                            this.upperTextScroll = 0;
                                                        }
                                                    } else {
                                                        reachedEnd = true;
                                                    }

                                                    if (reachedEnd) {
                                                        if (this.state.level == 4) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(7);
                                                            this.state.completeLevel();
                                                            this.state.beginLevel();
                                                        } else if (this.state.level == 5) {
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.completeLevel();
                                                            this.state.beginLevel();
                                                        } else if (this.state.level == 7) {
                                                            this.state.pendingSkill = this.state.bonus;
                                                            this.unloadRoleBody(1);
                                                            this.unloadRoleBody(8);
                                                            this.state.closeDialog();
                                                            this.changeScene((byte) 12);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (this.state.stages[this.state.stageIndex].enabled) {
                                            // stageIndex + 1 is the 1-based stage number. Stage 2
                                            // needs unlockedItems[1], and without it opens
                                            // purchase screen 14 with selectedMenu 1.
                                            if (this.state.stageIndex + 1 == 2) {
                                                if (this.state.unlockedItems[1]) {
                                                    this.changeScene((byte) 12);
                                                } else {
                                                    this.state.selectedMenu = 1;
                                                    this.state.attackType = 5;
                                                    this.changeState((byte) 14);
                                                }
                                            } else if (this.state.stageIndex + 1 == 3) {
                                                if (!this.state.isStageCleared()) {
                                                    this.state.openDialog();
                                                }
                                            } else if (this.state.stageIndex + 1 == 7) {
                                                if (!this.state.isStageCleared()) {
                                                    this.state.openDialog();
                                                } else {
                                                    this.changeScene((byte) 12);
                                                }
                                            } else {
                                                this.changeScene((byte) 12);
                                            }
                                        } else {
                                            // A disabled stage opens prompt 4, which updateScene
                                            // clears after a short delay.
                                            this.state.startSkillPrompt((byte) 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case 54:
                                // Right maps indices 0 to 2 to 5 to 7, 3 to 4, and 4 to 7 to 0 to
                                // 3. Left undoes it, so right from 1 gives 6 and left from 6 gives
                                // 1.
                                if (!this.state.dialogOpen && this.state.menuCommand == 4 && this.state.menuCommand == 4) {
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
                                    // Down and up step through 0 to 7 and wrap.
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
                                if (this.scrollPos + this.state.helpLineH * GraphicsUtil.fontHeight < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight) {
                                    this.scrollPos += this.state.helpLineH * GraphicsUtil.fontHeight;
                                } else if (this.state.inputCode < 1) {
                                    ++this.state.inputCode;
                                    helpChanged = true;
                                } else {
                                    confirm = true;
                                }
                                break;
                            case -4:
                            case 54:
                                // Right is latched by slidingNext and left by slidingPrev. While a
                                // latch is set, that key is ignored and confirm is blocked. Each
                                // accepted press restarts slideStep at 0.
                                if (!this.slidingNext) {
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

                                        // Stage 3 is skipped in both directions, so right from 2
                                        // lands on 4.
                                        if (this.state.stageIndex == 3) {
                                            ++this.state.stageIndex;
                                        }

                                        helpChanged = true;
                                    }

                                    this.slidingNext = true;
                                    this.slideStep = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                if (!this.slidingPrev) {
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

                                    this.slidingPrev = true;
                                    this.slideStep = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        if (helpChanged) {
                            if (this.state.inputCode == 0) {
                                this.state.helpScroll = this.state.firstPick;
                            } else if (this.state.inputCode == 1) {
                                // Map help pages follow the nine role pages, so stage k shows page
                                // 9 + k.
                                this.state.helpScroll = 9 + this.state.stageIndex;
                            }

                            this.scrollPos = 0;
                        }

                        if (confirm && !this.slidingPrev && !this.slidingNext) {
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
                                // savedInputCode, and records 8 as lastChoice for screen 13.
                                this.state.savedInputCode = this.state.inputCode;
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.state.lastChoice = 8;
                                        this.changeState((byte) 13);
                                        break;
                                    case 1:
                                        this.changeState((byte) 3);
                                        break;
                                    case 4:
                                        // Entry 4 tears the battle down with reset and returns to
                                        // screen 2 through a transition, restarting track 1 when
                                        // sound is on.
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
                                // The cursor wraps over menuItems.
                                if (this.state.inputCode < this.state.menuItems.length - 1) {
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
                                    this.state.inputCode = (byte) (this.state.menuItems.length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.state.saveData((byte) 1);
                                // Leaving settings saves them first, then returns to prevAction
                                // and its cursor.
                                this.changeState(GameMain.prevAction);
                                this.state.inputCode = this.state.savedInputCode;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                switch (this.state.inputCode) {
                                    case 0:
                                        this.state.soundEnabled = !this.state.soundEnabled;
                                        // Only on the main menu, prevAction 2, does the music
                                        // follow the sound toggle at once.
                                        if (GameMain.prevAction == 2) {
                                            if (this.state.soundEnabled) {
                                                this.state.loadMusic((byte) 1);
                                                this.state.playMusic();
                                            } else {
                                                this.state.releaseMusic();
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
                                this.changeState(GameMain.prevAction);
                                this.state.inputCode = this.state.savedInputCode;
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
                                // Help pages scroll by helpHeight - fontHeight, keeping one row of
                                // overlap. helpHeight 160 and fontHeight 16 step 144.
                                if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight - this.state.helpHeight) {
                                    this.scrollPos += this.state.helpHeight - GraphicsUtil.fontHeight;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.scrollPos > 0) {
                                    this.scrollPos -= this.state.helpHeight - GraphicsUtil.fontHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.changeState(GameMain.prevAction);
                                this.state.inputCode = this.state.savedInputCode;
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
                                if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight - this.state.helpHeight) {
                                    this.scrollPos += this.state.helpHeight - GraphicsUtil.fontHeight;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.scrollPos > 0) {
                                    this.scrollPos -= this.state.helpHeight - GraphicsUtil.fontHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (this.lastKeyCode) {
                            case -7:
                                this.changeState(this.state.lastChoice);
                                this.state.inputCode = this.state.savedInputCode;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                this.state.selectedMenu = this.state.inputCode;
                                // An unlocked item does nothing. A locked one opens screen 14 with
                                // attackType 13.
                                if (!this.state.unlockedItems[this.state.selectedMenu]) {
                                    this.state.attackType = 13;
                                    this.changeState((byte) 14);
                                }
                                break;
                            case -2:
                            case 56:
                                // The cursor covers rows 0 to itemCount - 2, the same rows screen
                                // 13's status loop checks.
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
                        // While result is 4 no key is handled.
                        if (BackgroundTask.result != 4) {
                            if (BackgroundTask.result == 0) {
                                switch (this.lastKeyCode) {
                                    case -7:
                                        this.state.onPurchaseCancelled();
                                        break;
                                    case -6:
                                        this.state.sendPaymentSms();
                                        break;
                                    case -2:
                                    case 56:
                                        if (this.scrollPos < this.state.helpText[this.state.helpScroll].length * GraphicsUtil.fontHeight - this.state.helpHeight) {
                                            this.scrollPos += this.state.helpHeight - GraphicsUtil.fontHeight;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (this.scrollPos > 0) {
                                            this.scrollPos -= this.state.helpHeight - GraphicsUtil.fontHeight;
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
                                        if (BackgroundTask.result == 1) {
                                            this.state.onPurchaseComplete();
                                        } else {
                                            this.state.onPurchaseCancelled();
                                        }

                                        // result goes back to 0 after the outcome key, so screen
                                        // 14 shows its offer text the next time it is drawn.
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
            // A release ends the held card movement on screen 3 and restarts the repeat delay.
            if (GameMain.lastAction == 3 && this.state.lastCard != 0) {
                this.state.lastCard = 0;
                this.cardSelectDelay = 0;
            }

            this.lastKeyReleased = 0;
        }
      }

      // Screen logic runs after the key for this pass. The repaint then shows the frame that the
      // previous paint built.
      this.updateScene();
      this.repaint(0, 0, 240, 320);
      this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
      // Sleeps out the rest of a 100 ms frame. A pass that took longer starts the next one at
      // once.
      if (this.frameElapsed < 100L) {
          try {
              Thread.sleep(100L - this.frameElapsed);
          } catch (Exception ignored) {
          }
      }
    }
  }
}
