/*
 * Runs a three-peak solitaire game on an OpenGL ES 2.0 surface that is its own renderer and draws
 * only on request. onTouchEvent, on the UI thread, marks the hit control as animating or changes
 * the static game state. onDrawFrame, on the render thread, draws the screen
 * GameGlobals.currentLevel selects, runs each button's action in the frame its press animation
 * ends, and requests more frames while anything moves. Deck, tableau, stock and slot geometry live
 * in static arrays where 99 marks an empty entry. layoutCards must run before startNewGame deals,
 * and most methods sharing this state are synchronized on the view.
 */
package com.cyrerel.tripeaks;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Besides rendering, it takes CardAnimator's callbacks for the menu screen: onAllFinished asks for
 * a frame, and the notice, privacy and more-games presses go to the GameListener given to
 * setInterface, which must be set before those buttons are used.
 */
public class TriPeaksView extends GLSurfaceView
        implements GLSurfaceView.Renderer, CardAnimator.AnimationListener {
    /**
     * Selects the single-quad branch of buildTableauQuads, which draws only the card passed as
     * index; resetState clears it.
     */
    public static boolean isLastCard;
    /**
     * Set when a stock tap turns a card. While it is set, drawGame animates that card from the
     * stock to the foundation instead of moving tableau cards, and onTouchEvent tries no tableau
     * slot; resetState clears it.
     */
    public static boolean dealtFromStock;
    /**
     * Settings switches. Each one changes in updateSettingsScreen only when its cell's press
     * animation ends, and Done compares it with the value recorded when the settings screen opened
     * to decide which save to request. resetState turns sound back on.
     */
    public static boolean soundEnabled = true;
    public static boolean clockShown = true;
    public static boolean effectsOn = true;
    /**
     * Result of checkTableCleared. While it is true, stock taps are ignored, the clock stops
     * counting and requesting frames, and drawGame shows the win banner.
     */
    public static boolean tableCleared;
    /**
     * Passed with animDuration to every particle draw in drawGame.
     */
    public static int animSpeed = 20;
    static float dragOffset;
    /**
     * Count of cards drawn so far in the dealing sequence. drawGame draws that many slot quads
     * from cardVertices and passes it as the row to buildTableauQuads; startNewGame and resetState
     * set it to 0.
     */
    public static int dealtCount;
    /**
     * Rank 0-12 of the card on the foundation, or 99 before a deal. tryMoveCard accepts a card one
     * rank above or below it, with rank 12 and rank 0 counted as neighbours, and a stock tap sets
     * it to the new stock card's rank.
     */
    public static int foundationRank = 99;
    public static int cursor;
    /**
     * The two game modes. In faceUpMode every tableau card shows its face; in faceDownMode the
     * freed flag decides between back and face. The title and mode screens set them, and
     * resetState clears both.
     */
    public static boolean faceUpMode;
    public static boolean faceDownMode;
    /**
     * Index in stockCards of the card now on the foundation, 0 to 23. Each stock tap adds one
     * until it reaches 23, and the pile count shows 23 minus it.
     */
    public static int stockIndex;
    static CardSprite lastCardView;
    /**
     * Card id the foundation slot draws, or 99 before a deal.
     */
    public static int stockCard = 99;
    /**
     * Card id 0-51 in each of the 28 tableau slots, 99 when empty. Slots 0-2 are the peak tops,
     * 3-8 the second row, 9-17 the third row and 18-27 the uncovered bottom row.
     */
    public static int[] tableauCards = new int[28];
    /**
     * Copies of the live arrays taken at the start of each table frame under the view's lock;
     * drawGame draws from these instead of the live arrays.
     */
    public static int[] savedTableau = new int[28];
    /**
     * Set to 99 as soon as a slot's card is played; revealPeak and tryMoveCard test this array,
     * not tableauCards. Only shuffleDeck's faceDownMode branch copies the dealt ids in.
     */
    public static int[] tableauIds = new int[28];
    /**
     * True once a slot has no card over it: the bottom row 18-27 from the deal, and slots 0-17
     * through revealPeak. tryMoveCard plays only freed slots.
     */
    public static boolean[] tableauFreed = new boolean[28];
    public static boolean[] savedFreed = new boolean[28];
    /**
     * Rank 0-12 of each tableau card, which is the id modulo 13, or 99 when the slot is empty.
     */
    public static int[] tableauRanks = new int[28];
    /**
     * The 24 cards not dealt to the tableau, in the order the stock turns them. stockRanks holds
     * their ranks the same way tableauRanks does, and takeDealtCard sets a used entry of both to
     * 99.
     */
    public static int[] stockCards = new int[24];
    public static int[] savedStock = new int[24];
    public static int[] stockRanks = new int[24];
    /**
     * Indexed by slot 0-30. An entry holds its own slot number once that slot's card has been sent
     * toward the foundation (30 for a stock card) and 99 otherwise; while cardMoving is set,
     * drawGame moves every slot whose entry is not 99.
     */
    public static int[] pickOrder = new int[31];
    public static int[] savedPickOrder = new int[31];
    /**
     * Set by animateCard. While it is true, stock taps are ignored, buildCardQuads blanks picked
     * slots, and drawGame animates the moving card; startNewGame and resetState clear it.
     */
    public static boolean cardMoving;
    /**
     * Interleaved x, y, z, u, v for six vertices per card quad. That is 5 × 6 = 30 floats per
     * slot, and 30 × 31 slots = 930; buildCardQuads fills it.
     */
    public static float[] cardVertices = new float[930];
    /**
     * The same layout for up to ten quads, 300 floats, filled by buildTableauQuads for the dealing
     * picture; resetState fills it with 99.
     */
    public static float[] quadVertices = new float[300];
    /**
     * Box of each of the 31 slots in world units, set by layoutCards: 0-27 are the tableau, 28 the
     * foundation, 29 and 30 the stock. Touch tests, quad building and move targets all read these.
     */
    public static float[] slotMinX = new float[31];
    public static float[] slotMaxX = new float[31];
    public static float[] slotMaxY = new float[31];
    public static float[] slotMinY = new float[31];
    /**
     * Copies of the slot boxes, refreshed by layoutCards and startNewGame.
     */
    public static float[] savedMinX = new float[31];
    public static float[] savedMaxX = new float[31];
    public static float[] savedMaxY = new float[31];
    public static float[] savedMinY = new float[31];
    /**
     * Start boxes for moving cards. They are copied from the slot boxes on layout and on a new
     * game, then overwritten in each moving frame with the moving sprite's current box.
     */
    public static float[] startMinX = new float[31];
    public static float[] startMaxX = new float[31];
    public static float[] startMaxY = new float[31];
    public static float[] startMinY = new float[31];
    /**
     * Ten copies of the slot 30 box; buildTableauQuads places every dealing quad there.
     */
    public static float[] gridLeftX = new float[10];
    public static float[] gridRightX = new float[10];
    public static float[] gridTopY = new float[10];
    public static float[] gridBottomY = new float[10];
    /**
     * Glyph boxes for the clock's four digits and its colon, set by layoutClockDigits.
     */
    public static float[] clockLeft = new float[5];
    public static float[] clockRight = new float[5];
    public static float[] clockTop = new float[5];
    public static float[] clockBottom = new float[5];
    /**
     * Five clock glyph quads, 5 × 30 = 150 floats, built by buildClockDigits and drawn by
     * scoreLabel.
     */
    public static float[] buttonVertices = new float[150];
    /**
     * While it is true, drawGame shows the dealing sequence in place of the playable table and
     * onTouchEvent ignores taps on the table screen. startNewGame and resetState set it.
     */
    static boolean dealing = true;
    /**
     * Half the world height. initLayout sets it to 0.5625, which is 9/16, so the world spans x
     * from -1 to 1 and y from -0.5625 to 0.5625, matching the 16:9 viewport with square units.
     */
    static float scale;
    /**
     * Card back design 0-2, used as the index into the back texture coordinate arrays; it is
     * chosen with the theme cells in settings.
     */
    static int themeIndex;
    /**
     * uptimeMillis from which the game clock counts. Returning from the settings or mode screen
     * moves it forward by the time spent there, so paused time is not counted.
     */
    static long elapsedMillis;
    /**
     * uptimeMillis when the table was left for the settings or mode screen while the clock was
     * running.
     */
    static long pauseStartMillis;
    /**
     * When set, the next frame makes its own time the clock's start, starts the timer and clears
     * this flag.
     */
    static boolean firstFrame;
    /**
     * Number of quads buildTableauQuads writes in its normal branch; resetState and startNewGame
     * set it to 3.
     */
    static int rowCount = 3;
    static int tableauSize = 28;
    /**
     * One flip sprite for each covered slot 0-17; its done flag starts the flip in faceDownMode.
     */
    static CardSprite[] bottomCards = new CardSprite[18];
    /**
     * One particle burst per tableau slot. layoutCards and startNewGame centre each one on the
     * foundation, and drawGame draws it while its hasVisible flag is set and effects are on.
     */
    static ParticleRenderer[] landingBursts = new ParticleRenderer[28];
    /**
     * Sprites over slots 0-27 that draw a fading glow on a played card when effects are on;
     * tryMoveCard starts one.
     */
    static CardSprite[] tableauSlots = new CardSprite[28];
    /**
     * Whether the background texture has been loaded for the current surface; the title screen
     * loads it when a game starts and then sets this.
     */
    static boolean backgroundLoaded;
    /**
     * Set when the clock starts. While it is true, table frames update the displayed time and
     * leaving the table records when the pause began.
     */
    static boolean timerRunning;
    static long elapsedTime;
    /**
     * Once set, the win banner is drawn at full size instead of scaling in; startNewGame and
     * resetState clear it.
     */
    static boolean winShown;
    /**
     * Height and width of the stock slot box, set by layoutCards: 0.2025 and 0.153 when scale is
     * 0.5625.
     */
    static float buttonHeight;
    static float buttonWidth;
    /**
     * Set by the first title-screen press so no other title button can start until that press's
     * animation ends and updateTitleScreen clears it.
     */
    static boolean touchLocked;
    /**
     * Clock reading worked out in onDrawFrame on each table frame while the clock runs.
     */
    int minutes;
    int seconds;
    public float touchX;
    public float touchY;
    /**
     * Settings values recorded when the settings screen opens, so Done can request a save only for
     * the values that changed.
     */
    boolean savedSound;
    boolean savedClock;
    boolean savedEffects;
    int savedTheme;
    /**
     * uptimeMillis at the start of the current frame.
     */
    long frameTime;
    /**
     * Set when the clock reaches 99:59, after which buildClockDigits draws 99:59. startNewGame
     * clears it.
     */
    boolean timeOver = false;
    /**
     * Set by the first press on the mode screen so no later tap starts another button; Back's
     * finish and startNewGame clear it.
     */
    boolean inputLocked = false;
    /**
     * One sprite per slot that carries a played card from its slot to the foundation; drawGame
     * drives those whose pickOrder entry is set.
     */
    CardSprite[] cardViews = new CardSprite[31];
    /**
     * One slow particle trail per tableau slot, turned on by tryMoveCard when effects are on.
     */
    ParticleRenderer[] moveTrails = new ParticleRenderer[28];
    GameListener listener;
    /**
     * Projection times camera view. The sprites and renderers receive this array in initLayout,
     * and onDrawFrame and onSurfaceChanged recompute it in place.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    boolean surfaceReady = false;
    /**
     * Pixels per sixteenth of the viewport width, set by onSurfaceChanged and used to map touches
     * to world units.
     */
    public int pixelScale = 0;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    boolean layoutDone;
    /**
     * Card half-width and full height before scaling: 0.136 × 0.5625 = 0.0765 half-width, so 0.153
     * wide, and 0.36 × 0.5625 = 0.2025 tall.
     */
    float cardSpacingX;
    float cardSpacingY;
    int vertexCount;
    /**
     * Length of a flip in the units of a sprite's elapsed value: the back shows for the first
     * half, up to 150, and the face from there until 300.
     */
    float animDistance;
    float animDuration;
    /**
     * Depth handed to the next card that starts moving. animateCard raises it by 0.01 each time,
     * so each moving card gets a larger depth than the ones before, and startNewGame puts it back
     * to -1.
     */
    float nextDepth;
    /**
     * Frame step bookkeeping: frameStart holds one frame's time until the next frame turns the gap
     * into frameDelta, the step passed to every animation.
     */
    long frameStart;
    long frameDelta;
    Random random;
    CardSprite backgroundView;
    CardSprite panelView;
    CardSprite faceUpButton;
    CardSprite faceDownButton;
    CardSprite menuButton;
    CardAnimator menuScreen;
    CardSprite newGameButton;
    CardSprite settingsButton;
    SpriteRenderer dealLabel;
    SpriteRenderer scoreLabel;
    DealRenderer dealRenderer;
    CardSprite winBanner;
    CardSprite hintPile;
    CardSprite shufflePile;
    CardSprite panelLeftTop;
    CardSprite optionOneTop;
    CardSprite optionTwoTop;
    CardSprite optionOneMiddle;
    CardSprite optionTwoMiddle;
    CardSprite panelLeftMiddle;
    CardSprite optionOneBottom;
    CardSprite optionTwoBottom;
    CardSprite panelRightMiddle;
    CardSprite panelRightBottom;
    CardSprite panelLeftBottom;
    CardSprite modeOneTop;
    CardSprite modeTwoTop;
    CardSprite modeOneBottom;
    CardSprite modeTwoBottom;
    CardSprite doneButton;
    CardSprite levelButtonTwo;
    CardSprite levelButtonThree;
    CardSprite levelButtonFour;
    CardSprite levelButtonFive;
    CardSprite themeButtonOne;
    CardSprite themeButtonTwo;
    CardSprite themeButtonThree;
    CardSprite restartButton;
    CardSprite backButton;
    CardSprite modeButtonA;
    CardSprite modeButtonB;
    CardSprite modePanel;
    Context context;

    /**
     * Requests a GLES 2 context, asks to keep it across pauses and renders only on request. It
     * then creates every sprite, the menu and the particle renderers without GL resources, which
     * initLayout gives them later on the render thread, and starts on the title screen with an
     * empty, undealt table.
     */
    public TriPeaksView(Context context) {
        super(context);
        this.layoutDone = false;
        this.cardSpacingX = 0.136f;
        this.cardSpacingY = 0.36f;
        this.vertexCount = 0;
        this.animDistance = 300.0f;
        this.animDuration = 500.0f;
        this.nextDepth = -1.0f;
        this.frameStart = 0L;
        this.frameDelta = 0L;
        this.random = new Random();
        this.context = context;
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, which is why each
        // animating branch in the drawing code asks for another frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        backgroundView = new CardSprite();
        panelView = new CardSprite();
        faceUpButton = new CardSprite();
        faceDownButton = new CardSprite();
        menuButton = new CardSprite();
        menuScreen = new CardAnimator();
        // The menu screen reports its presses back through the AnimationListener methods below.
        menuScreen.setListener(this);
        newGameButton = new CardSprite();
        settingsButton = new CardSprite();
        lastCardView = new CardSprite();
        dealLabel = new SpriteRenderer();
        scoreLabel = new SpriteRenderer();

        // cardViews has one sprite for each of the 31 slots, the length of savedMinX.
        for (int i = 0; i < savedMinX.length; i++) {
            cardViews[i] = new CardSprite();
        }

        dealRenderer = new DealRenderer();
        winBanner = new CardSprite();
        hintPile = new CardSprite();
        shufflePile = new CardSprite();

        for (int i = 0; i < bottomCards.length; i++) {
            bottomCards[i] = new CardSprite();
        }

        // tableauSize is 28, so each tableau slot gets one burst, one trail and one glow sprite.
        for (int i = 0; i < tableauSize; i++) {
            landingBursts[i] = new ParticleRenderer();
            moveTrails[i] = new ParticleRenderer();
            tableauSlots[i] = new CardSprite();
        }

        hintPile = new CardSprite();
        shufflePile = new CardSprite();
        panelLeftTop = new CardSprite();
        optionOneTop = new CardSprite();
        optionTwoTop = new CardSprite();
        optionOneMiddle = new CardSprite();
        optionTwoMiddle = new CardSprite();
        panelLeftMiddle = new CardSprite();
        optionOneBottom = new CardSprite();
        optionTwoBottom = new CardSprite();
        panelRightMiddle = new CardSprite();
        panelRightBottom = new CardSprite();
        panelLeftBottom = new CardSprite();
        modeOneTop = new CardSprite();
        modeTwoTop = new CardSprite();
        modeOneBottom = new CardSprite();
        modeTwoBottom = new CardSprite();
        doneButton = new CardSprite();
        levelButtonTwo = new CardSprite();
        levelButtonThree = new CardSprite();
        levelButtonFour = new CardSprite();
        levelButtonFive = new CardSprite();
        themeButtonOne = new CardSprite();
        themeButtonTwo = new CardSprite();
        themeButtonThree = new CardSprite();
        restartButton = new CardSprite();
        backButton = new CardSprite();
        modeButtonA = new CardSprite();
        modeButtonB = new CardSprite();
        modePanel = new CardSprite();

        // Screen 0 is the title screen.
        GameGlobals.currentLevel = 0;
        resetState();
    }

    /**
     * Frees a covered card once both cards over it are gone. Each slot from 0 to 17 lies under two
     * adjacent slots of the next row; for example, slot 0 is under 3 and 4, slot 3 under 9 and 10,
     * and slot 9 under 18 and 19. Only the pairs that contain the played slot are checked, a slot
     * counts as gone when its tableauIds entry is 99, and a freed flag is set at most once.
     */
    public static synchronized void revealPeak(int slot) {
        if (slot == 3 || slot == 4) {
            if (!tableauFreed[0] && tableauIds[3] == 99 && tableauIds[4] == 99) {
                tableauFreed[0] = true;
                // In faceDownMode the freed card starts its face-up flip. In faceUpMode every card is
                // already face up.
                if (faceDownMode)
                    bottomCards[0].done = true;
            }
        }
        if (slot == 5 || slot == 6) {
            if (!tableauFreed[1] && tableauIds[5] == 99 && tableauIds[6] == 99) {
                tableauFreed[1] = true;
                if (faceDownMode)
                    bottomCards[1].done = true;
            }
        }
        if (slot == 7 || slot == 8) {
            if (!tableauFreed[2] && tableauIds[7] == 99 && tableauIds[8] == 99) {
                tableauFreed[2] = true;
                if (faceDownMode)
                    bottomCards[2].done = true;
            }
        }
        // Under each peak the second row has two cards: 3 and 4 lie on 9-11, 5 and 6 on 12-14, and
        // 7 and 8 on 15-17. The middle slot of each group covers both cards.
        if (slot == 9 || slot == 10) {
            if (!tableauFreed[3] && tableauIds[9] == 99 && tableauIds[10] == 99) {
                tableauFreed[3] = true;
                if (faceDownMode)
                    bottomCards[3].done = true;
            }
        }
        // Slot 10 covers both 3 and 4, so these checks are separate ifs rather than else-ifs. When
        // 9 and 11 are already gone, one play of slot 10 frees both.
        if (slot == 10 || slot == 11) {
            if (!tableauFreed[4] && tableauIds[10] == 99 && tableauIds[11] == 99) {
                tableauFreed[4] = true;
                if (faceDownMode)
                    bottomCards[4].done = true;
            }
        }
        if (slot == 12 || slot == 13) {
            if (!tableauFreed[5] && tableauIds[12] == 99 && tableauIds[13] == 99) {
                tableauFreed[5] = true;
                if (faceDownMode)
                    bottomCards[5].done = true;
            }
        }
        if (slot == 13 || slot == 14) {
            if (!tableauFreed[6] && tableauIds[13] == 99 && tableauIds[14] == 99) {
                tableauFreed[6] = true;
                if (faceDownMode)
                    bottomCards[6].done = true;
            }
        }
        if (slot == 15 || slot == 16) {
            if (!tableauFreed[7] && tableauIds[15] == 99 && tableauIds[16] == 99) {
                tableauFreed[7] = true;
                if (faceDownMode)
                    bottomCards[7].done = true;
            }
        }
        if (slot == 16 || slot == 17) {
            if (!tableauFreed[8] && tableauIds[16] == 99 && tableauIds[17] == 99) {
                tableauFreed[8] = true;
                if (faceDownMode)
                    bottomCards[8].done = true;
            }
        }
        // Slots 9-17 lie under the bottom row: slot 9 + n is under 18 + n and 19 + n, so each
        // bottom-row card except the two ends covers two cards.
        if (slot == 18 || slot == 19) {
            if (!tableauFreed[9] && tableauIds[18] == 99 && tableauIds[19] == 99) {
                tableauFreed[9] = true;
                if (faceDownMode)
                    bottomCards[9].done = true;
            }
        }
        if (slot == 19 || slot == 20) {
            if (!tableauFreed[10] && tableauIds[19] == 99 && tableauIds[20] == 99) {
                tableauFreed[10] = true;
                if (faceDownMode)
                    bottomCards[10].done = true;
            }
        }
        if (slot == 20 || slot == 21) {
            if (!tableauFreed[11] && tableauIds[20] == 99 && tableauIds[21] == 99) {
                tableauFreed[11] = true;
                if (faceDownMode)
                    bottomCards[11].done = true;
            }
        }
        if (slot == 21 || slot == 22) {
            if (!tableauFreed[12] && tableauIds[21] == 99 && tableauIds[22] == 99) {
                tableauFreed[12] = true;
                if (faceDownMode)
                    bottomCards[12].done = true;
            }
        }
        if (slot == 22 || slot == 23) {
            if (!tableauFreed[13] && tableauIds[22] == 99 && tableauIds[23] == 99) {
                tableauFreed[13] = true;
                if (faceDownMode)
                    bottomCards[13].done = true;
            }
        }
        if (slot == 23 || slot == 24) {
            if (!tableauFreed[14] && tableauIds[23] == 99 && tableauIds[24] == 99) {
                tableauFreed[14] = true;
                if (faceDownMode)
                    bottomCards[14].done = true;
            }
        }
        if (slot == 24 || slot == 25) {
            if (!tableauFreed[15] && tableauIds[24] == 99 && tableauIds[25] == 99) {
                tableauFreed[15] = true;
                if (faceDownMode)
                    bottomCards[15].done = true;
            }
        }
        if (slot == 25 || slot == 26) {
            if (!tableauFreed[16] && tableauIds[25] == 99 && tableauIds[26] == 99) {
                tableauFreed[16] = true;
                if (faceDownMode)
                    bottomCards[16].done = true;
            }
        }
        if (slot == 26 || slot == 27) {
            if (!tableauFreed[17] && tableauIds[26] == 99 && tableauIds[27] == 99) {
                tableauFreed[17] = true;
                if (faceDownMode)
                    bottomCards[17].done = true;
            }
        }
    }

    /**
     * Turns the stock card at stockIndex into the foundation card: stockCard takes its id, and its
     * stock id and rank become 99. It changes neither foundationRank nor stockIndex, which a stock
     * tap handles.
     */
    public static synchronized void takeDealtCard() {
        stockCard = stockCards[stockIndex];
        stockRanks[stockIndex] = 99;
        stockCards[stockIndex] = 99;
    }

    /**
     * tableCleared ends true only if all 28 tableauCards entries are 99. The first card still present
     * clears it and ends the scan.
     */
    public static synchronized void checkTableCleared() {
        tableCleared = false;
        for (int i = 0; i < tableauCards.length; i++) {
            if (tableauCards[i] == 99) {
                tableCleared = true;
            } else {
                tableCleared = false;
                break;
            }
        }

        // Plays the win sound at full volume on both channels, once per call that finds the table
        // clear, and keeps its stream id on MainActivity.
        if (tableCleared && soundEnabled)
            MainActivity.winStreamId = MainActivity.soundPool.play(MainActivity.winSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Strict box test of the last touch point in world units, where top is the larger y. A sprite
     * that is already animating never counts, so a press cannot restart its own animation. The
     * title and menu screens use this; the other screens test boxes inline without the animating
     * check.
     */
    public boolean isTouched(CardSprite sprite) {
        if (!sprite.animating && touchX > sprite.left && touchX < sprite.right && touchY < sprite.top
                && touchY > sprite.bottom)
            return true;
        return false;
    }

    /**
     * Callback from the menu screen. A frame is requested because this view draws only on request.
     */
    @Override
    public void onAllFinished() {
        requestRender();
    }

    @Override
    public void onMoreGamesPressed() {
        listener.requestStore();
    }

    @Override
    public void onPrivacyPressed() {
        listener.requestPrivacyPolicy();
    }

    @Override
    public void onNoticePressed() {
        listener.requestNotice();
    }

    /**
     * Starts the move of a slot's card to the foundation. It plays the move sound, gives that
     * slot's sprite the next depth and sets cardMoving, which makes drawGame animate the card and
     * blocks further stock taps.
     */
    public synchronized void animateCard(int slot) {
        playSoundEffect();
        nextDepth += 0.01f;
        cardViews[slot].depth = nextDepth;
        cardMoving = true;
    }

    /**
     * Appends two floats, here a texture coordinate pair, at the shared vertexCount cursor. Each
     * builder sets vertexCount to 0 before its first call. Because the builders and these helpers
     * are synchronized on the view, two builds cannot interleave their writes. Writing past the
     * array end throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void putVertex2(float[] array, float a, float b) {
        array[vertexCount++] = a;
        array[vertexCount++] = b;
    }

    /**
     * Appends a position; one putVertex3 and one putVertex2 make the five floats of a vertex.
     */
    public synchronized void putVertex3(float[] array, float a, float b, float c) {
        array[vertexCount++] = a;
        array[vertexCount++] = b;
        array[vertexCount++] = c;
    }

    /**
     * Deals a shuffled deck of ids 0-51. List positions 0-27 fill tableau slots 0-27 in order, and
     * positions 28-51 fill the 24 stock entries. Each rank is the id modulo 13, found by range, so
     * id 27 falls in 26-38 and gets rank 1. The first stock card then becomes the foundation, and
     * the ten bottom-row slots are freed. With neither mode set, nothing is dealt.
     */
    public synchronized void shuffleDeck() {
        int srcPos = 0;
        int srcPos2 = 0;
        // srcPos counts the tableau slots filled so far and srcPos2 the stock entries.
        ArrayList<Integer> shuffledCards = new ArrayList<Integer>();

        for (int i = 0; i < 52; i++)
            shuffledCards.add(i);

        // faceDownMode is tested first, so it wins if faceUpMode is still set.
        if (faceDownMode) {
            // Collections.shuffle with no source argument uses its own random source, not the
            // view's random field.
            Collections.shuffle(shuffledCards);

            for (int i = 0; i < 52; i++) {
                if (i < 28) {
                    tableauCards[srcPos] = shuffledCards.get(i);
                    tableauIds[srcPos] = shuffledCards.get(i);

                    // Suits are blocks of 13 ids: 0-12, 13-25, 26-38 and 39-51. Subtracting the
                    // block start gives a rank of 0-12; for example, id 45 gives 45 - 39 = 6.
                    if (tableauCards[srcPos] < 13)
                        tableauRanks[srcPos] = tableauCards[srcPos];
                    else if (tableauCards[srcPos] > 12 && tableauCards[srcPos] < 26)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 13;
                    else if (tableauCards[srcPos] > 25 && tableauCards[srcPos] < 39)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 26;
                    else if (tableauCards[srcPos] > 38 && tableauCards[srcPos] < 52)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 39;

                    srcPos++;
                } else {
                    stockCards[srcPos2] = shuffledCards.get(i);

                    if (stockCards[srcPos2] < 13)
                        stockRanks[srcPos2] = stockCards[srcPos2];
                    else if (stockCards[srcPos2] > 12 && stockCards[srcPos2] < 26)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 13;
                    else if (stockCards[srcPos2] > 25 && stockCards[srcPos2] < 39)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 26;
                    else if (stockCards[srcPos2] > 38 && stockCards[srcPos2] < 52)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 39;

                    srcPos2++;
                }
            }

            // stockIndex is 0 after a reset, so stock entry 0 starts on the foundation and the
            // first stock tap turns entry 1.
            foundationRank = stockRanks[stockIndex];
            stockCard = stockCards[stockIndex];
            // Nothing covers the bottom row, so all ten of its cards are playable from the start.
            tableauFreed[18] = true;
            tableauFreed[19] = true;
            tableauFreed[20] = true;
            tableauFreed[21] = true;
            tableauFreed[22] = true;
            tableauFreed[23] = true;
            tableauFreed[24] = true;
            tableauFreed[25] = true;
            tableauFreed[26] = true;
            tableauFreed[27] = true;
        } else if (faceUpMode) {
            // The same deal as above, except that tableauIds is not filled; its entries stay at 0
            // from the reset and so count as present.
            Collections.shuffle(shuffledCards);

            for (int i = 0; i < 52; i++) {
                if (i < 28) {
                    tableauCards[srcPos] = shuffledCards.get(i);

                    if (tableauCards[srcPos] < 13)
                        tableauRanks[srcPos] = tableauCards[srcPos];
                    else if (tableauCards[srcPos] > 12 && tableauCards[srcPos] < 26)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 13;
                    else if (tableauCards[srcPos] > 25 && tableauCards[srcPos] < 39)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 26;
                    else if (tableauCards[srcPos] > 38 && tableauCards[srcPos] < 52)
                        tableauRanks[srcPos] = tableauCards[srcPos] - 39;

                    srcPos++;
                } else {
                    stockCards[srcPos2] = shuffledCards.get(i);

                    if (stockCards[srcPos2] < 13)
                        stockRanks[srcPos2] = stockCards[srcPos2];
                    else if (stockCards[srcPos2] > 12 && stockCards[srcPos2] < 26)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 13;
                    else if (stockCards[srcPos2] > 25 && stockCards[srcPos2] < 39)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 26;
                    else if (stockCards[srcPos2] > 38 && stockCards[srcPos2] < 52)
                        stockRanks[srcPos2] = stockCards[srcPos2] - 39;

                    srcPos2++;
                }
            }

            foundationRank = stockRanks[stockIndex];
            stockCard = stockCards[stockIndex];
            tableauFreed[18] = true;
            tableauFreed[19] = true;
            tableauFreed[20] = true;
            tableauFreed[21] = true;
            tableauFreed[22] = true;
            tableauFreed[23] = true;
            tableauFreed[24] = true;
            tableauFreed[25] = true;
            tableauFreed[26] = true;
            tableauFreed[27] = true;
        }
    }

    /**
     * Deletes the card and background textures, one vertex buffer per sprite and the renderers'
     * buffers. GLES20 calls need the context current, so this runs on the render thread;
     * onSurfaceCreated calls it before initLayout builds everything again.
     */
    public void releaseBuffers() {
        GLES20.glDeleteTextures(CardTextureLoader.textureCount, GameGlobals.textureLoader.textureIds, 0);
        GLES20.glDeleteTextures(1, GameGlobals.textureLoader.backgroundTextureIds, 0);
        GLES20.glDeleteBuffers(1, backgroundView.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelView.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, faceUpButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, faceDownButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuScreen.background.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuScreen.backButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuScreen.noticeButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuScreen.moreGamesButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, menuScreen.privacyButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, lastCardView.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, newGameButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, settingsButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelLeftTop.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionOneTop.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionTwoTop.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionOneMiddle.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionTwoMiddle.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelLeftMiddle.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionOneBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, optionTwoBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelRightMiddle.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelRightBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, panelLeftBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeOneTop.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeTwoTop.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeOneBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeTwoBottom.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, levelButtonTwo.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, levelButtonThree.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, levelButtonFour.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, levelButtonFive.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, themeButtonOne.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, themeButtonTwo.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, themeButtonThree.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, doneButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, restartButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, backButton.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeButtonA.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modeButtonB.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, modePanel.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, dealLabel.bufferIds, 0);
        GLES20.glDeleteBuffers(1, scoreLabel.bufferIds, 0);
        for (CardSprite i : cardViews)
            GLES20.glDeleteBuffers(1, i.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, dealRenderer.bufferIds, 0);
        GLES20.glDeleteBuffers(1, winBanner.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, hintPile.vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, shufflePile.vertexBuffer, 0);
        for (CardSprite i : bottomCards)
            GLES20.glDeleteBuffers(1, i.vertexBuffer, 0);
        for (ParticleRenderer i : landingBursts)
            GLES20.glDeleteBuffers(1, i.bufferIds, 0);
        for (ParticleRenderer i : moveTrails)
            GLES20.glDeleteBuffers(1, i.bufferIds, 0);
        for (CardSprite i : tableauSlots)
            GLES20.glDeleteBuffers(1, i.vertexBuffer, 0);
    }

    /**
     * Fills quadVertices for the dealing picture. Normally it writes rowCount quads, all on the
     * slot 30 box through the grid arrays. Quad i shows card draws[row + i] face up in faceUpMode
     * or once slot row is freed in faceDownMode, shows the theme's back otherwise, and uses the
     * tint entries once row passes 27. With isLastCard set, it writes one face quad for card index
     * instead. Vertices go top-left, bottom-left, top-right, then bottom-left, top-right,
     * bottom-right: two triangles per quad.
     */
    public synchronized void buildTableauQuads(int[] draws, boolean[] solved, int index, int row) {
        vertexCount = 0;

        if (!isLastCard) {
            for (int i = 0; i < rowCount; i++) {
                putVertex3(quadVertices, gridLeftX[i], gridTopY[i], -0.6f);

                // row is dealtCount from drawGame, so past 27 the tableau is fully dealt and
                // nothing is left to show.
                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                } else {
                    if (faceUpMode || (faceDownMode && solved[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU0[draws[row + i]], CardTextureLoader.cardV0[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU0[themeIndex], CardTextureLoader.backV0[themeIndex]);
                }

                putVertex3(quadVertices, gridLeftX[i], gridBottomY[i], -0.6f);

                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                } else {
                    if (faceUpMode || (faceDownMode && tableauFreed[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU1[draws[row + i]], CardTextureLoader.cardV1[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);
                }

                putVertex3(quadVertices, gridRightX[i], gridTopY[i], -0.6f);

                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                } else {
                    if (faceUpMode || (faceDownMode && solved[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU2[draws[row + i]], CardTextureLoader.cardV2[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);
                }

                putVertex3(quadVertices, gridLeftX[i], gridBottomY[i], -0.6f);

                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                } else {
                    if (faceUpMode || (faceDownMode && solved[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU1[draws[row + i]], CardTextureLoader.cardV1[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);
                }

                putVertex3(quadVertices, gridRightX[i], gridTopY[i], -0.6f);

                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                } else {
                    if (faceUpMode || (faceDownMode && solved[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU2[draws[row + i]], CardTextureLoader.cardV2[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);
                }

                putVertex3(quadVertices, gridRightX[i], gridBottomY[i], -0.6f);

                if (row > 27) {
                    putVertex2(quadVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                } else {
                    if (faceUpMode || (faceDownMode && solved[row])) {
                        putVertex2(quadVertices, CardTextureLoader.cardU3[draws[row + i]], CardTextureLoader.cardV3[draws[row + i]]);
                    } else if (faceDownMode)
                        putVertex2(quadVertices, CardTextureLoader.backU3[themeIndex], CardTextureLoader.backV3[themeIndex]);
                }
            }
        } else {
            // A single quad showing the card given by index
            quadVertices[vertexCount++] = gridLeftX[0];
            quadVertices[vertexCount++] = gridTopY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU0[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV0[index];
            quadVertices[vertexCount++] = gridLeftX[0];
            quadVertices[vertexCount++] = gridBottomY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU1[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV1[index];
            quadVertices[vertexCount++] = gridRightX[0];
            quadVertices[vertexCount++] = gridTopY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU2[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV2[index];
            quadVertices[vertexCount++] = gridLeftX[0];
            quadVertices[vertexCount++] = gridBottomY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU1[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV1[index];
            quadVertices[vertexCount++] = gridRightX[0];
            quadVertices[vertexCount++] = gridTopY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU2[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV2[index];
            quadVertices[vertexCount++] = gridRightX[0];
            quadVertices[vertexCount++] = gridBottomY[0];
            quadVertices[vertexCount++] = -0.6f;
            quadVertices[vertexCount++] = CardTextureLoader.cardU3[index];
            quadVertices[vertexCount++] = CardTextureLoader.cardV3[index];
        }
    }

    /**
     * Screen 4, the mode choice. When a mode button's press animation ends, it sets the mode flags
     * and asks the listener for a new game. Back returns to the table, unlocks input and, if the
     * clock runs, moves the clock's start forward by the time spent here. While any button
     * animates, another frame is requested.
     */
    public synchronized void updateModeSelect(long duration) {
        backgroundView.drawFrame(GameGlobals.textureLoader.backgroundTexture);
        modePanel.drawStatic(GameGlobals.textureLoader.modePanelTexture);

        boolean animSkip = false;

        if (!modeButtonA.animating) {
            modeButtonA.drawStatic(GameGlobals.textureLoader.modeOneTexture);
        } else {
            modeButtonA.drawFading(GameGlobals.textureLoader.modeOneTexture, 1.1f, 200, 0, duration);
            animSkip = true;

            // drawFading has just cleared animating, so this block runs once, in the frame where
            // the press animation ends.
            if (!modeButtonA.animating) {
                faceUpMode = true;
                faceDownMode = false;
                listener.requestNewGame();
            }
        }

        if (!modeButtonB.animating) {
            modeButtonB.drawStatic(GameGlobals.textureLoader.modeTwoTexture);
        } else {
            modeButtonB.drawFading(GameGlobals.textureLoader.modeTwoTexture, 1.1f, 200, 0, duration);
            animSkip = true;

            if (!modeButtonB.animating) {
                faceUpMode = false;
                faceDownMode = true;
                listener.requestNewGame();
            }
        }

        if (!backButton.animating) {
            backButton.drawStatic(GameGlobals.textureLoader.cancelTexture);
        } else {
            backButton.drawFading(GameGlobals.textureLoader.cancelTexture, 1.1f, 200, 0, duration);
            animSkip = true;

            if (!backButton.animating) {
                GameGlobals.currentLevel = 2;
                inputLocked = false;

                // Example: leaving the table at 20000 ms and coming back at 50000 ms adds 30000 to
                // elapsedMillis, so the clock resumes at the reading it had when it stopped.
                if (timerRunning)
                    elapsedMillis += SystemClock.uptimeMillis() - pauseStartMillis;
            }
        }

        if (animSkip)
            requestRender();
    }

    /**
     * Writes one quad per slot (31 × 30 = 930 floats) into cardVertices. Slots 29-30 show a card
     * back, or the empty tint once index reaches 23. Slot 28 shows stockCard, or the tint while
     * foundationRank is 99. A tableau slot shows the tint when empty and the face in faceUpMode. In
     * faceDownMode it shows the face only once solved (freed), and the theme's back until then.
     */
    public synchronized void buildCardQuads(int[] picks, int[] draws, boolean[] solved, int index) {
        // Each slot's z is 0.01 above the one before, from -2.99 for slot 0 to -2.69 for slot 30,
        // so each later slot is nearer the camera at z = 3. Where boxes overlap, the lower rows
        // have the higher slot numbers.
        float depth = -3.0f;

        // Both branches build the same 31 quads. The moving branch differs only for tableau slots:
        // a slot whose pickOrder entry is its own number gets the tint, because its sprite in
        // cardViews shows that card on its way.
        if (!cardMoving) {
            vertexCount = 0;

            for (int i = 0; i < slotMinX.length; i++) {
                depth += 0.01f;

                // Slots 29 and 30 are the stock pile. index is stockIndex, and at 23 the last
                // stock card has been turned, so the pile is drawn with the tint entries.
                if (i >= 29) {
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU0[themeIndex], CardTextureLoader.backV0[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU3[themeIndex], CardTextureLoader.backV3[themeIndex]);
                } else if (i == 28) {
                    // Slot 28 is the foundation. It shows stockCard's face, or the tint while
                    // foundationRank is 99 before a deal.
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU0[stockCard], CardTextureLoader.cardV0[stockCard]);
                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU1[stockCard], CardTextureLoader.cardV1[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU2[stockCard], CardTextureLoader.cardV2[stockCard]);
                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU1[stockCard], CardTextureLoader.cardV1[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU2[stockCard], CardTextureLoader.cardV2[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU3[stockCard], CardTextureLoader.cardV3[stockCard]);
                } else {
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    // In faceDownMode a slot whose flip has started is blanked, so only the
                    // bottomCards flip sprite shows there.
                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU0[draws[i]], CardTextureLoader.cardV0[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU0[draws[i]], CardTextureLoader.cardV0[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU0[themeIndex], CardTextureLoader.backV0[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (draws[i] == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                    else if (faceUpMode)
                        putVertex2(cardVertices, CardTextureLoader.cardU3[draws[i]], CardTextureLoader.cardV3[draws[i]]);
                    else if (faceDownMode && solved[i])
                        putVertex2(cardVertices, CardTextureLoader.cardU3[draws[i]], CardTextureLoader.cardV3[draws[i]]);
                    else if (faceDownMode && !solved[i])
                        putVertex2(cardVertices, CardTextureLoader.backU3[themeIndex], CardTextureLoader.backV3[themeIndex]);
                }
            }
        } else {
            vertexCount = 0;

            for (int i = 0; i < slotMinX.length; i++) {
                depth += 0.01f;

                if (i >= 29) {
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU0[themeIndex], CardTextureLoader.backV0[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);

                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (index == 23)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                    else
                        putVertex2(cardVertices, CardTextureLoader.backU3[themeIndex], CardTextureLoader.backV3[themeIndex]);
                } else if (i == 28) {
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU0[stockCard], CardTextureLoader.cardV0[stockCard]);
                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU1[stockCard], CardTextureLoader.cardV1[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU2[stockCard], CardTextureLoader.cardV2[stockCard]);
                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU1[stockCard], CardTextureLoader.cardV1[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU2[stockCard], CardTextureLoader.cardV2[stockCard]);
                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (foundationRank == 99)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                    else
                        putVertex2(cardVertices, CardTextureLoader.cardU3[stockCard], CardTextureLoader.cardV3[stockCard]);
                } else {
                    // Apart from the flip case, a tableau slot gets the tint when its card is
                    // moving (picks[i] == i) or gone. Otherwise it shows the back, unless
                    // faceUpMode is on or the slot is freed.
                    putVertex3(cardVertices, slotMinX[i], slotMaxY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && draws[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU0[themeIndex], CardTextureLoader.backV0[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU0[draws[i]], CardTextureLoader.cardV0[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && tableauCards[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && draws[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);

                    putVertex3(cardVertices, slotMinX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && draws[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU1[themeIndex], CardTextureLoader.backV1[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU1[draws[i]], CardTextureLoader.cardV1[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint2, GameGlobals.textureLoader.tint3);

                    putVertex3(cardVertices, slotMaxX[i], slotMaxY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && draws[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU2[themeIndex], CardTextureLoader.backV2[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU2[draws[i]], CardTextureLoader.cardV2[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint4, GameGlobals.textureLoader.tint5);

                    putVertex3(cardVertices, slotMaxX[i], slotMinY[i], depth);

                    if (faceDownMode && i < 18 && draws[i] != 999 && bottomCards[i].done)
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);
                    else if (i != picks[i] && draws[i] != 99) {
                        if (!faceUpMode && (!faceDownMode || !solved[i]))
                            putVertex2(cardVertices, CardTextureLoader.backU3[themeIndex], CardTextureLoader.backV3[themeIndex]);
                        else
                            putVertex2(cardVertices, CardTextureLoader.cardU3[draws[i]], CardTextureLoader.cardV3[draws[i]]);
                    } else
                        putVertex2(cardVertices, GameGlobals.textureLoader.tint6, GameGlobals.textureLoader.tint7);
                }
            }
        }
    }

    /**
     * Screen 3 has three on/off pairs plus three theme cells and Done. The pairs control
     * soundEnabled, clockShown (the clock display and its continuous redraw) and effectsOn (the
     * pulse and particle effects in drawGame). A choice takes effect only when its press animation
     * ends.
     */
    public synchronized void updateSettingsScreen(long duration) {
        backgroundView.drawFrame(GameGlobals.textureLoader.backgroundTexture);
        panelLeftTop.drawStatic(GameGlobals.textureLoader.soundLabelTexture);

        boolean animSkip = false;

        // optionOneMiddle and optionTwoMiddle are the sound On and Off cells. While a cell
        // animates, it keeps the look of the current value, and the setting flips only in the
        // frame the animation ends.
        if (optionOneMiddle.animating) {
            optionOneMiddle.drawFading(soundEnabled ? GameGlobals.textureLoader.selectedTexture : GameGlobals.textureLoader.unselectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!optionOneMiddle.animating)
                soundEnabled = true;
        }

        if (optionTwoMiddle.animating) {
            optionTwoMiddle.drawFading(soundEnabled ? GameGlobals.textureLoader.unselectedTexture : GameGlobals.textureLoader.selectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!optionTwoMiddle.animating)
                soundEnabled = false;
        }

        // The pair is also drawn from the current value every frame, so the selected mark moves as
        // soon as the setting changes.
        if (soundEnabled) {
            optionOneMiddle.drawStatic(GameGlobals.textureLoader.selectedTexture);
            optionTwoMiddle.drawStatic(GameGlobals.textureLoader.unselectedTexture);
        } else {
            optionOneMiddle.drawStatic(GameGlobals.textureLoader.unselectedTexture);
            optionTwoMiddle.drawStatic(GameGlobals.textureLoader.selectedTexture);
        }

        optionOneTop.drawStatic(GameGlobals.textureLoader.onTextTexture);
        optionTwoTop.drawStatic(GameGlobals.textureLoader.offTextTexture);
        panelLeftMiddle.drawStatic(GameGlobals.textureLoader.timerLabelTexture);

        // panelRightMiddle and panelRightBottom are the clock's On and Off cells and work the same
        // way.
        if (panelRightMiddle.animating) {
            panelRightMiddle.drawFading(clockShown ? GameGlobals.textureLoader.selectedTexture : GameGlobals.textureLoader.unselectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!panelRightMiddle.animating)
                clockShown = true;
        }

        if (panelRightBottom.animating) {
            panelRightBottom.drawFading(clockShown ? GameGlobals.textureLoader.unselectedTexture : GameGlobals.textureLoader.selectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!panelRightBottom.animating)
                clockShown = false;
        }

        if (clockShown) {
            panelRightMiddle.drawStatic(GameGlobals.textureLoader.selectedTexture);
            panelRightBottom.drawStatic(GameGlobals.textureLoader.unselectedTexture);
        } else {
            panelRightMiddle.drawStatic(GameGlobals.textureLoader.unselectedTexture);
            panelRightBottom.drawStatic(GameGlobals.textureLoader.selectedTexture);
        }

        optionOneBottom.drawStatic(GameGlobals.textureLoader.onTextTexture);
        optionTwoBottom.drawStatic(GameGlobals.textureLoader.offTextTexture);
        panelLeftBottom.drawStatic(GameGlobals.textureLoader.effectsLabelTexture);

        // modeOneBottom and modeTwoBottom are the effects On and Off cells.
        if (modeOneBottom.animating) {
            modeOneBottom.drawFading(effectsOn ? GameGlobals.textureLoader.selectedTexture : GameGlobals.textureLoader.unselectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!modeOneBottom.animating)
                effectsOn = true;
        }

        if (modeTwoBottom.animating) {
            modeTwoBottom.drawFading(effectsOn ? GameGlobals.textureLoader.unselectedTexture : GameGlobals.textureLoader.selectedTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            if (!modeTwoBottom.animating)
                effectsOn = false;
        }

        if (effectsOn) {
            modeOneBottom.drawStatic(GameGlobals.textureLoader.selectedTexture);
            modeTwoBottom.drawStatic(GameGlobals.textureLoader.unselectedTexture);
        } else {
            modeOneBottom.drawStatic(GameGlobals.textureLoader.unselectedTexture);
            modeTwoBottom.drawStatic(GameGlobals.textureLoader.selectedTexture);
        }

        modeOneTop.drawStatic(GameGlobals.textureLoader.onTextTexture);
        modeTwoTop.drawStatic(GameGlobals.textureLoader.offTextTexture);
        levelButtonTwo.drawStatic(GameGlobals.textureLoader.themeLabelTexture);

        // levelButtonThree, Four and Five are the three theme cells, drawn from atlas cells (2, 0)
        // to (2, 2). While pressed, each draws the matching theme's back scaled up, and it sets
        // themeIndex when its animation ends.
        if (!levelButtonThree.animating)
            levelButtonThree.drawCell(GameGlobals.textureLoader.cardAtlasTexture, 2, 0);
        else {
            levelButtonThree.setU0(CardTextureLoader.backU0[0]);
            levelButtonThree.setU1(CardTextureLoader.backU1[0]);
            levelButtonThree.setU2(CardTextureLoader.backU2[0]);
            levelButtonThree.setU3(CardTextureLoader.backU3[0]);
            levelButtonThree.setV0(CardTextureLoader.backV0[0]);
            levelButtonThree.setV1(CardTextureLoader.backV1[0]);
            levelButtonThree.setV2(CardTextureLoader.backV2[0]);
            levelButtonThree.setV3(CardTextureLoader.backV3[0]);
            levelButtonThree.drawScaled(GameGlobals.textureLoader.cardAtlasTexture, 1.05f, 100, 0, duration);

            if (!levelButtonThree.animating)
                themeIndex = 0;

            animSkip = true;
        }

        if (!levelButtonFour.animating)
            levelButtonFour.drawCell(GameGlobals.textureLoader.cardAtlasTexture, 2, 1);
        else {
            levelButtonFour.setU0(CardTextureLoader.backU0[1]);
            levelButtonFour.setU1(CardTextureLoader.backU1[1]);
            levelButtonFour.setU2(CardTextureLoader.backU2[1]);
            levelButtonFour.setU3(CardTextureLoader.backU3[1]);
            levelButtonFour.setV0(CardTextureLoader.backV0[1]);
            levelButtonFour.setV1(CardTextureLoader.backV1[1]);
            levelButtonFour.setV2(CardTextureLoader.backV2[1]);
            levelButtonFour.setV3(CardTextureLoader.backV3[1]);
            levelButtonFour.drawScaled(GameGlobals.textureLoader.cardAtlasTexture, 1.05f, 100, 0, duration);

            if (!levelButtonFour.animating)
                themeIndex = 1;

            animSkip = true;
        }

        if (!levelButtonFive.animating)
            levelButtonFive.drawCell(GameGlobals.textureLoader.cardAtlasTexture, 2, 2);
        else {
            levelButtonFive.setU0(CardTextureLoader.backU0[2]);
            levelButtonFive.setU1(CardTextureLoader.backU1[2]);
            levelButtonFive.setU2(CardTextureLoader.backU2[2]);
            levelButtonFive.setU3(CardTextureLoader.backU3[2]);
            levelButtonFive.setV0(CardTextureLoader.backV0[2]);
            levelButtonFive.setV1(CardTextureLoader.backV1[2]);
            levelButtonFive.setV2(CardTextureLoader.backV2[2]);
            levelButtonFive.setV3(CardTextureLoader.backV3[2]);
            levelButtonFive.drawScaled(GameGlobals.textureLoader.cardAtlasTexture, 1.05f, 100, 0, duration);

            if (!levelButtonFive.animating)
                themeIndex = 2;

            animSkip = true;
        }

        // The On label sits under the cell of the selected theme.
        if (themeIndex == 0)
            themeButtonOne.drawStatic(GameGlobals.textureLoader.onTextTexture);
        else if (themeIndex == 1)
            themeButtonTwo.drawStatic(GameGlobals.textureLoader.onTextTexture);
        else if (themeIndex == 2)
            themeButtonThree.drawStatic(GameGlobals.textureLoader.onTextTexture);

        if (!doneButton.animating)
            doneButton.drawStatic(GameGlobals.textureLoader.doneTexture);
        else {
            doneButton.drawFading(GameGlobals.textureLoader.doneTexture, 1.1f, 200, 0, duration);

            // Leaving settings returns to the table and asks the listener to save only the values
            // that differ from those recorded when the screen opened.
            if (!doneButton.animating) {
                GameGlobals.currentLevel = 2;

                if (soundEnabled != savedSound)
                    listener.requestSoundSave();

                if (clockShown != savedClock)
                    listener.requestTimeSave();

                if (effectsOn != savedEffects)
                    listener.requestEffectSave();

                if (themeIndex != savedTheme)
                    listener.requestCardBackSave();

                // As on the mode screen, the clock's start moves forward by the time spent in
                // settings.
                if (timerRunning)
                    elapsedMillis += SystemClock.uptimeMillis() - pauseStartMillis;
            }

            animSkip = true;
        }

        if (!restartButton.animating)
            restartButton.drawStatic(GameGlobals.textureLoader.restartTexture);
        else {
            restartButton.drawFading(GameGlobals.textureLoader.restartTexture, 1.05f, 100, 0, duration);
            animSkip = true;

            // Restarting is left to the listener; this view only reports the finished press.
            if (!restartButton.animating)
                listener.requestRestart();
        }

        if (animSkip)
            requestRender();
    }

    /**
     * Places the 28 tableau slots, the foundation and the stock. Each box is centred on a fixed x,
     * with half-width cardSpacingX × scale (0.0765) and height cardSpacingY × scale (0.2025);
     * centre x values are not scaled. Cards in a row sit 0.19 apart, and each upper card is
     * centred halfway between the two below it: for example, slot 9 at -0.76 lies between 18 at
     * -0.855 and 19 at -0.665, matching revealPeak. The boxes are then copied into the sprites,
     * snapshots and particles that depend on them.
     */
    public synchronized void layoutCards() {
        // Top row, the three peak tops. The top is at 0.59 × scale and the bottom at (0.75 - 0.36
        // - 0.16) × scale = 0.23 × scale, so the box is 0.36 × scale tall, like every slot.
        slotMinX[0] = -0.57f - cardSpacingX * scale;
        slotMaxX[0] = -0.57f + cardSpacingX * scale;
        slotMaxY[0] = 0.59f * scale;
        slotMinY[0] = (0.75f - cardSpacingY - 0.1f - 0.06f) * scale;
        slotMinX[1] = 0.0f - cardSpacingX * scale;
        slotMaxX[1] = 0.0f + cardSpacingX * scale;
        slotMaxY[1] = 0.59f * scale;
        slotMinY[1] = (0.75f - cardSpacingY - 0.1f - 0.06f) * scale;
        slotMinX[2] = 0.57f - cardSpacingX * scale;
        slotMaxX[2] = 0.57f + cardSpacingX * scale;
        slotMaxY[2] = 0.59f * scale;
        slotMinY[2] = (0.75f - cardSpacingY - 0.1f - 0.06f) * scale;
        // Second row, two cards under each peak. Tops are 0.13 × scale lower than the peaks, and
        // bottoms are at (0.55 - 0.36 - 0.09) × scale = 0.10 × scale.
        slotMinX[3] = -0.665f - cardSpacingX * scale;
        slotMaxX[3] = -0.665f + cardSpacingX * scale;
        slotMaxY[3] = 0.46f * scale;
        slotMinY[3] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        slotMinX[4] = -0.475f - cardSpacingX * scale;
        slotMaxX[4] = -0.475f + cardSpacingX * scale;
        slotMaxY[4] = 0.46f * scale;
        slotMinY[4] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        slotMinX[5] = -0.09f - cardSpacingX * scale;
        slotMaxX[5] = -0.09f + cardSpacingX * scale;
        slotMaxY[5] = 0.46f * scale;
        slotMinY[5] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        slotMinX[6] = 0.09f - cardSpacingX * scale;
        slotMaxX[6] = 0.09f + cardSpacingX * scale;
        slotMaxY[6] = 0.46f * scale;
        slotMinY[6] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        slotMinX[7] = 0.475f - cardSpacingX * scale;
        slotMaxX[7] = 0.475f + cardSpacingX * scale;
        slotMaxY[7] = 0.46f * scale;
        slotMinY[7] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        slotMinX[8] = 0.665f - cardSpacingX * scale;
        slotMaxX[8] = 0.665f + cardSpacingX * scale;
        slotMaxY[8] = 0.46f * scale;
        slotMinY[8] = (0.55f - cardSpacingY - 0.05f - 0.04f) * scale;
        // Third row, nine cards from -0.76 to 0.76. Tops are at 0.305 × scale, 0.155 × scale below
        // the second row, so each row overlaps the lower part of the row above.
        slotMinX[9] = -0.76f - cardSpacingX * scale;
        slotMaxX[9] = -0.76f + cardSpacingX * scale;
        slotMaxY[9] = 0.30499998f * scale;
        slotMinY[9] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[10] = -0.57f - cardSpacingX * scale;
        slotMaxX[10] = -0.57f + cardSpacingX * scale;
        slotMaxY[10] = 0.30499998f * scale;
        slotMinY[10] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[11] = -0.38f - cardSpacingX * scale;
        slotMaxX[11] = -0.38f + cardSpacingX * scale;
        slotMaxY[11] = 0.30499998f * scale;
        slotMinY[11] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[12] = -0.19f - cardSpacingX * scale;
        slotMaxX[12] = -0.19f + cardSpacingX * scale;
        slotMaxY[12] = 0.30499998f * scale;
        slotMinY[12] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[13] = 0.0f - cardSpacingX * scale;
        slotMaxX[13] = 0.0f + cardSpacingX * scale;
        slotMaxY[13] = 0.30499998f * scale;
        slotMinY[13] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[14] = 0.19f - cardSpacingX * scale;
        slotMaxX[14] = 0.19f + cardSpacingX * scale;
        slotMaxY[14] = 0.30499998f * scale;
        slotMinY[14] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[15] = 0.38f - cardSpacingX * scale;
        slotMaxX[15] = 0.38f + cardSpacingX * scale;
        slotMaxY[15] = 0.30499998f * scale;
        slotMinY[15] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[16] = 0.57f - cardSpacingX * scale;
        slotMaxX[16] = 0.57f + cardSpacingX * scale;
        slotMaxY[16] = 0.30499998f * scale;
        slotMinY[16] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        slotMinX[17] = 0.76f - cardSpacingX * scale;
        slotMaxX[17] = 0.76f + cardSpacingX * scale;
        slotMaxY[17] = 0.30499998f * scale;
        slotMinY[17] = (0.35f - cardSpacingY - 0.025f - 0.02f) * scale;
        // Bottom row, ten cards from -0.855 to 0.855 with tops at 0.15 × scale; shuffleDeck frees
        // these.
        slotMinX[18] = -0.855f - cardSpacingX * scale;
        slotMaxX[18] = -0.855f + cardSpacingX * scale;
        slotMaxY[18] = 0.15f * scale;
        slotMinY[18] = (0.15f - cardSpacingY) * scale;
        slotMinX[19] = -0.665f - cardSpacingX * scale;
        slotMaxX[19] = -0.665f + cardSpacingX * scale;
        slotMaxY[19] = 0.15f * scale;
        slotMinY[19] = (0.15f - cardSpacingY) * scale;
        slotMinX[20] = -0.475f - cardSpacingX * scale;
        slotMaxX[20] = -0.475f + cardSpacingX * scale;
        slotMaxY[20] = 0.15f * scale;
        slotMinY[20] = (0.15f - cardSpacingY) * scale;
        slotMinX[21] = -0.285f - cardSpacingX * scale;
        slotMaxX[21] = -0.285f + cardSpacingX * scale;
        slotMaxY[21] = 0.15f * scale;
        slotMinY[21] = (0.15f - cardSpacingY) * scale;
        slotMinX[22] = -0.095f - cardSpacingX * scale;
        slotMaxX[22] = -0.095f + cardSpacingX * scale;
        slotMaxY[22] = 0.15f * scale;
        slotMinY[22] = (0.15f - cardSpacingY) * scale;
        slotMinX[23] = 0.095f - cardSpacingX * scale;
        slotMaxX[23] = 0.095f + cardSpacingX * scale;
        slotMaxY[23] = 0.15f * scale;
        slotMinY[23] = (0.15f - cardSpacingY) * scale;
        slotMinX[24] = 0.285f - cardSpacingX * scale;
        slotMaxX[24] = 0.285f + cardSpacingX * scale;
        slotMaxY[24] = 0.15f * scale;
        slotMinY[24] = (0.15f - cardSpacingY) * scale;
        slotMinX[25] = 0.475f - cardSpacingX * scale;
        slotMaxX[25] = 0.475f + cardSpacingX * scale;
        slotMaxY[25] = 0.15f * scale;
        slotMinY[25] = (0.15f - cardSpacingY) * scale;
        slotMinX[26] = 0.665f - cardSpacingX * scale;
        slotMaxX[26] = 0.665f + cardSpacingX * scale;
        slotMaxY[26] = 0.15f * scale;
        slotMinY[26] = (0.15f - cardSpacingY) * scale;
        slotMinX[27] = 0.855f - cardSpacingX * scale;
        slotMaxX[27] = 0.855f + cardSpacingX * scale;
        slotMaxY[27] = 0.15f * scale;
        slotMinY[27] = (0.15f - cardSpacingY) * scale;

        // The glow sprites copy the 28 tableau boxes; the loop bound comes from landingBursts,
        // which has 28 entries.
        for (int i = 0; i < landingBursts.length; i++) {
            tableauSlots[i].left = slotMinX[i];
            tableauSlots[i].right = slotMaxX[i];
            tableauSlots[i].top = slotMaxY[i];
            tableauSlots[i].bottom = slotMinY[i];
        }

        // Foundation slot 28, below the bottom row at x -0.095, with its top at -0.4 × scale and
        // its bottom at -0.76 × scale.
        slotMinX[28] = -0.095f - cardSpacingX * scale;
        slotMaxX[28] = -0.095f + cardSpacingX * scale;
        slotMaxY[28] = -0.4f * scale;
        slotMinY[28] = (-0.4f - cardSpacingY) * scale;

        // Every landing burst starts at the centre of the foundation: x is (-0.1715 + -0.0185) / 2
        // = -0.095 and y is (-0.4 - 0.76) / 2 × 0.5625 = -0.32625. Each burst stores the point at
        // its own slot index i.
        for (int i = 0; i < landingBursts.length; i++) {
            landingBursts[i].originX[i] = (slotMinX[28] + slotMaxX[28]) / 2.0f;
            landingBursts[i].originY[i] = (slotMaxY[28] + slotMinY[28]) / 2.0f;

            landingBursts[i].randomizeFastVelocity();
            moveTrails[i].randomizeSlowVelocity();
        }

        // Slots 29 and 30 share the stock box at x 0.095, just right of the foundation.
        slotMinX[29] = 0.095f - cardSpacingX * scale;
        slotMaxX[29] = 0.095f + cardSpacingX * scale;
        slotMaxY[29] = -0.4f * scale;
        slotMinY[29] = (-0.4f - cardSpacingY) * scale;
        slotMinX[30] = 0.095f - cardSpacingX * scale;
        slotMaxX[30] = 0.095f + cardSpacingX * scale;
        slotMaxY[30] = -0.4f * scale;
        slotMinY[30] = (-0.4f - cardSpacingY) * scale;
        buttonHeight = slotMaxY[30] - slotMinY[30];
        buttonWidth = slotMaxX[30] - slotMinX[30];

        // The snapshots and move sprites start on the slot boxes, so a card's first move starts
        // from its own slot.
        for (int i = 0; i < slotMinX.length; i++) {
            savedMinX[i] = slotMinX[i];
            savedMaxX[i] = slotMaxX[i];
            savedMaxY[i] = slotMaxY[i];
            savedMinY[i] = slotMinY[i];
            startMinX[i] = slotMinX[i];
            startMaxX[i] = slotMaxX[i];
            startMaxY[i] = slotMaxY[i];
            startMinY[i] = slotMinY[i];
            cardViews[i].left = slotMinX[i];
            cardViews[i].right = slotMaxX[i];
            cardViews[i].top = slotMaxY[i];
            cardViews[i].bottom = slotMinY[i];
        }

        // All ten grid entries take the stock box, where buildTableauQuads draws the dealing pile.
        for (int i = 0; i < 10; i++) {
            gridLeftX[i] = slotMinX[30];
            gridRightX[i] = slotMaxX[30];
            gridTopY[i] = slotMaxY[30];
            gridBottomY[i] = slotMinY[30];
        }

        // Flip sprites sit on covered slots 0-17, so a flip plays over the card it reveals.
        for (int i = 0; i < bottomCards.length; i++) {
            bottomCards[i].left = slotMinX[i];
            bottomCards[i].right = slotMaxX[i];
            bottomCards[i].top = slotMaxY[i];
            bottomCards[i].bottom = slotMinY[i];
        }

        // Particles 0-19 of each renderer become squares of half-size spreadSize × scale around
        // that renderer's origin. Landing bursts keep a copy in their spare arrays, while trails
        // zero theirs.
        for (int i = 0; i < tableauSize; i++) {
            for (int j = 0; j < 20; j++) {
                landingBursts[i].leftX[j] = landingBursts[i].originX[i] - landingBursts[i].spreadSize * scale;
                landingBursts[i].rightX[j] = landingBursts[i].originX[i] + landingBursts[i].spreadSize * scale;
                landingBursts[i].topY[j] = landingBursts[i].originY[i] + landingBursts[i].spreadSize * scale;
                landingBursts[i].bottomY[j] = landingBursts[i].originY[i] - landingBursts[i].spreadSize * scale;
                landingBursts[i].spareS[j] = landingBursts[i].leftX[j];
                landingBursts[i].spareT[j] = landingBursts[i].rightX[j];
                landingBursts[i].spareU[j] = landingBursts[i].topY[j];
                landingBursts[i].spareV[j] = landingBursts[i].bottomY[j];
                moveTrails[i].leftX[j] = moveTrails[i].originX[i] - moveTrails[i].spreadSize * scale;
                moveTrails[i].rightX[j] = moveTrails[i].originX[i] + moveTrails[i].spreadSize * scale;
                moveTrails[i].topY[j] = moveTrails[i].originY[i] + moveTrails[i].spreadSize * scale;
                moveTrails[i].bottomY[j] = moveTrails[i].originY[i] - moveTrails[i].spreadSize * scale;
                moveTrails[i].spareS[j] = 0;
                moveTrails[i].spareT[j] = 0;
                moveTrails[i].spareU[j] = 0;
                moveTrails[i].spareV[j] = 0;
            }
        }

        // initLayout checks this to put the slot boxes back on the sprites after a context
        // rebuild.
        layoutDone = true;
    }

    /**
     * Runs on the render thread for each requested frame. It measures the frame step, starts the
     * clock when asked, clears colour and depth, and passes control to the current screen's
     * drawing. For the table, it first snapshots the live state and updates the clock reading.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        frameTime = SystemClock.uptimeMillis();
        // The camera sits at z = 3, looks at the origin with y up, and matches the view
        // onSurfaceChanged sets.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        // frameStart alternates. One frame records its time, and the next turns the gap into
        // frameDelta and clears frameStart, so frameDelta changes every second frame and keeps its
        // value in between. The 33 ms cap stops animations jumping after an idle gap: 500 ms
        // between frames becomes a 33 ms step.
        if (frameStart == 0) {
            frameStart = frameTime;
        } else {
            frameDelta = frameTime - frameStart;
            if (frameDelta > 33) frameDelta = 33;
            frameStart = 0;
        }

        // The flag is cleared at once, so the clock's start is taken only once each time
        // firstFrame is set.
        if (firstFrame) {
            elapsedMillis = frameTime;
            firstFrame = false;
            timerRunning = true;
        }

        // Depth is cleared with colour so each frame's depth test starts from scratch.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Screens: 0 title, 1 menu, 2 table, 3 settings, 4 mode choice. Any other value draws only
        // the cleared screen.
        if (GameGlobals.currentLevel == 0)
            updateTitleScreen(frameDelta);
        else if (GameGlobals.currentLevel == 1)
            menuScreen.update(GameGlobals.textureLoader, frameDelta);
        else if (GameGlobals.currentLevel == 2) {
            // drawGame reads these copies, so a touch handled during this frame cannot change what
            // is being drawn. onDrawFrame itself is not synchronized, so the copies are taken under
            // the lock that onTouchEvent holds.
            synchronized (this) {
                savedPickOrder = pickOrder.clone();
                savedTableau = tableauCards.clone();
                savedStock = stockCards.clone();
                savedFreed = tableauFreed.clone();
            }

            // Example: 125400 ms elapsed is 125 whole seconds, shown as 2 minutes 5 seconds; the
            // remaining fraction of a second is dropped.
            if (timerRunning) {
                boolean finished = tableCleared;

                if (!finished) {
                    elapsedTime = frameTime - elapsedMillis;
                    minutes = (int) (elapsedTime / 1000) / 60;
                    seconds = (int) (elapsedTime / 1000) % 60;

                    // Once the count reaches 99:59, timeOver is set and stays set until
                    // startNewGame. While it is set, buildClockDigits draws 99:59 whatever the
                    // count.
                    if (minutes >= 99 && seconds >= 59) {
                        timeOver = true;
                        minutes = 99;
                        seconds = 59;
                    }
                }

                // Frames are requested here only so the clock can tick; with the clock hidden or
                // the table cleared, frames come only from animations and touches.
                if (!finished && clockShown)
                    requestRender();
            }

            // drawGame draws from the snapshots; stockIndex, stockCard and dealtCount are passed
            // as they stand.
            drawGame(savedPickOrder, savedTableau, savedStock, savedFreed, stockIndex, stockCard, dealtCount, frameDelta, minutes, seconds);
        } else if (GameGlobals.currentLevel == 3)
            updateSettingsScreen(frameDelta);
        else if (GameGlobals.currentLevel == 4)
            updateModeSelect(frameDelta);
    }

    /**
     * Defers to GLSurfaceView, which pauses its render thread.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fits the largest 16:9 box of whole pixelScale steps into the surface and centres it.
     * Example: 1920 × 1200 gives pixelScale min(120, 133) = 120, a 1920 × 1080 viewport raised 60
     * pixels from the bottom. The orthographic box spans x -1 to 1 and y ±scale, with near and far
     * at 3 and 20, so with the camera at z = 3 it shows z from 0 down to -17.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Depth testing lets z values, not only draw order, decide what shows where sprites
        // overlap.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        surfaceWidth = width;
        surfaceHeight = height;

        pixelScale = Math.min(width / 16, height / 9);

        GLES20.glViewport(
                (int) (((float) width - pixelScale * 16) / 2f),
                (int) (((float) height - pixelScale * 9) / 2f),
                pixelScale * 16,
                pixelScale * 9);

        // scale must already be set: initLayout sets it in onSurfaceCreated, which GLSurfaceView
        // calls before this method.
        Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -scale, scale, 3.0f, 20.0f);
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * The first call builds everything. A later call means the context was lost, even with
     * preservation on, so everything is built again.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        if (!surfaceReady) {
            initLayout();
            surfaceReady = true;
        } else {
            releaseBuffers();
            initLayout();

            // On screens 2-4 the background is reloaded now and backgroundLoaded keeps its value.
            // Elsewhere, clearing backgroundLoaded makes the title screen load the background when the
            // next game starts.
            if (GameGlobals.currentLevel == 2 || GameGlobals.currentLevel == 3 || GameGlobals.currentLevel == 4) {
                GameGlobals.textureLoader.loadBackgroundTexture(context);
                return;
            }
        }

        backgroundLoaded = false;
    }

    /**
     * Runs on the UI thread under the view's lock. It maps the touch to world units and, on finger
     * down only, starts the press animation of the control hit on the current screen; the render
     * thread performs the action when that animation ends. Stock and tableau taps change the game
     * state here directly. Branches that miss their last check return before the closing
     * requestRender.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        float rawX = event.getX();
        float rawY = event.getY();

        // Both axes work out to pixels / (8 × pixelScale). Example: with pixelScale 120, a tap 240
        // pixels right of centre gives (240 / 540) × 0.5625 = 0.25, and a tap 240 pixels above
        // centre gives 240 / 960 = 0.25.
        touchX = ((rawX - surfaceWidth / 2f) / (pixelScale * 9 / 2f)) * scale;
        touchY = ((surfaceHeight / 2f - rawY) / (pixelScale * 16 / 2f));

        // Only ACTION_DOWN is handled; moves and lifts are consumed with no effect.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // The title screen takes a press only while touchLocked is clear, so one button
            // animates at a time.
            if (GameGlobals.currentLevel == 0 && !touchLocked) {
                if (isTouched(faceUpButton)) {
                    faceUpButton.animating = true;
                    touchLocked = true;
                } else if (isTouched(faceDownButton)) {
                    touchLocked = true;
                    faceDownButton.animating = true;
                } else if (isTouched(menuButton)) {
                    touchLocked = true;
                    menuButton.animating = true;
                } else
                    return true;
            } else if (GameGlobals.currentLevel == 1 && !menuScreen.animating) {
                // Menu taps wait until no menu animation runs. Notice, privacy and more-games each
                // request their own frame; a miss on Back returns early.
                if (isTouched(menuScreen.noticeButton)) {
                    menuScreen.noticeButton.animating = true;
                    menuScreen.animating = true;
                    requestRender();
                }

                if (isTouched(menuScreen.privacyButton)) {
                    menuScreen.privacyButton.animating = true;
                    menuScreen.animating = true;
                    requestRender();
                }

                if (isTouched(menuScreen.moreGamesButton)) {
                    menuScreen.moreGamesButton.animating = true;
                    menuScreen.animating = true;
                    requestRender();
                }

                if (isTouched(menuScreen.backButton)) {
                    menuScreen.backButton.animating = true;
                    menuScreen.animating = true;
                } else
                    return true;
            } else if (GameGlobals.currentLevel == 2 && !dealing) {
                // Neither button can start while the other is animating.
                if (!newGameButton.animating && !settingsButton.animating && touchX > newGameButton.left && touchX < newGameButton.right
                        && touchY < newGameButton.top && touchY > newGameButton.bottom) {
                    newGameButton.animating = true;
                    requestRender();
                }

                if (!newGameButton.animating && !settingsButton.animating && touchX > settingsButton.left && touchX < settingsButton.right
                        && touchY < settingsButton.top && touchY > settingsButton.bottom) {
                    settingsButton.animating = true;
                    requestRender();
                }

                // Tapping the stock deals the next card onto the foundation
                if (!tableCleared && !cardMoving && touchX > slotMinX[30] && touchX < slotMaxX[30] && touchY < slotMaxY[30] && touchY > slotMinY[30] && stockIndex < 23) {
                    // stockIndex stays at most 23, the last of the 24 stock entries.
                    // foundationRank takes the new card's rank at once; stockCard is not changed
                    // here.
                    stockIndex++;
                    // Marks the stock as the slot whose card is moving.
                    pickOrder[30] = 30;
                    foundationRank = stockRanks[stockIndex];
                    dealtFromStock = true;
                    animateCard(30);
                    requestRender();
                }

                // Slots are tested from 0 upward. revealPeak only frees a slot with a lower number
                // than the one played, so a card freed by this tap has already been tested and
                // cannot also be played by it. Boxes in neighbouring rows overlap, but tryMoveCard
                // plays only freed cards, and a freed card has nothing over it.
                if (!dealtFromStock) {
                    // Slots 0-17 are skipped while their flip sprite's done flag is set;
                    // bottom-row slots have no flip sprite, so this block tests them on every tap.
                    if (!bottomCards[0].done && touchX > slotMinX[0] && touchX < slotMaxX[0] && touchY < slotMaxY[0] && touchY > slotMinY[0]) {
                        tryMoveCard(0);
                    }

                    if (!bottomCards[1].done && touchX > slotMinX[1] && touchX < slotMaxX[1] && touchY < slotMaxY[1] && touchY > slotMinY[1]) {
                        tryMoveCard(1);
                    }

                    if (!bottomCards[2].done && touchX > slotMinX[2] && touchX < slotMaxX[2] && touchY < slotMaxY[2] && touchY > slotMinY[2]) {
                        tryMoveCard(2);
                    }

                    if (!bottomCards[3].done && touchX > slotMinX[3] && touchX < slotMaxX[3] && touchY < slotMaxY[3] && touchY > slotMinY[3]) {
                        tryMoveCard(3);
                    }

                    if (!bottomCards[4].done && touchX > slotMinX[4] && touchX < slotMaxX[4] && touchY < slotMaxY[4] && touchY > slotMinY[4]) {
                        tryMoveCard(4);
                    }

                    if (!bottomCards[5].done && touchX > slotMinX[5] && touchX < slotMaxX[5] && touchY < slotMaxY[5] && touchY > slotMinY[5]) {
                        tryMoveCard(5);
                    }

                    if (!bottomCards[6].done && touchX > slotMinX[6] && touchX < slotMaxX[6] && touchY < slotMaxY[6] && touchY > slotMinY[6]) {
                        tryMoveCard(6);
                    }

                    if (!bottomCards[7].done && touchX > slotMinX[7] && touchX < slotMaxX[7] && touchY < slotMaxY[7] && touchY > slotMinY[7]) {
                        tryMoveCard(7);
                    }

                    if (!bottomCards[8].done && touchX > slotMinX[8] && touchX < slotMaxX[8] && touchY < slotMaxY[8] && touchY > slotMinY[8]) {
                        tryMoveCard(8);
                    }

                    if (!bottomCards[9].done && touchX > slotMinX[9] && touchX < slotMaxX[9] && touchY < slotMaxY[9] && touchY > slotMinY[9]) {
                        tryMoveCard(9);
                    }

                    if (!bottomCards[10].done && touchX > slotMinX[10] && touchX < slotMaxX[10] && touchY < slotMaxY[10] && touchY > slotMinY[10]) {
                        tryMoveCard(10);
                    }

                    if (!bottomCards[11].done && touchX > slotMinX[11] && touchX < slotMaxX[11] && touchY < slotMaxY[11] && touchY > slotMinY[11]) {
                        tryMoveCard(11);
                    }

                    if (!bottomCards[12].done && touchX > slotMinX[12] && touchX < slotMaxX[12] && touchY < slotMaxY[12] && touchY > slotMinY[12]) {
                        tryMoveCard(12);
                    }

                    if (!bottomCards[13].done && touchX > slotMinX[13] && touchX < slotMaxX[13] && touchY < slotMaxY[13] && touchY > slotMinY[13]) {
                        tryMoveCard(13);
                    }

                    if (!bottomCards[14].done && touchX > slotMinX[14] && touchX < slotMaxX[14] && touchY < slotMaxY[14] && touchY > slotMinY[14]) {
                        tryMoveCard(14);
                    }

                    if (!bottomCards[15].done && touchX > slotMinX[15] && touchX < slotMaxX[15] && touchY < slotMaxY[15] && touchY > slotMinY[15]) {
                        tryMoveCard(15);
                    }

                    if (!bottomCards[16].done && touchX > slotMinX[16] && touchX < slotMaxX[16] && touchY < slotMaxY[16] && touchY > slotMinY[16]) {
                        tryMoveCard(16);
                    }

                    if (!bottomCards[17].done && touchX > slotMinX[17] && touchX < slotMaxX[17] && touchY < slotMaxY[17] && touchY > slotMinY[17]) {
                        tryMoveCard(17);
                    }

                    if (touchX > slotMinX[18] && touchX < slotMaxX[18] && touchY < slotMaxY[18] && touchY > slotMinY[18]) {
                        tryMoveCard(18);
                    }

                    if (touchX > slotMinX[19] && touchX < slotMaxX[19] && touchY < slotMaxY[19] && touchY > slotMinY[19]) {
                        tryMoveCard(19);
                    }

                    if (touchX > slotMinX[20] && touchX < slotMaxX[20] && touchY < slotMaxY[20] && touchY > slotMinY[20]) {
                        tryMoveCard(20);
                    }

                    if (touchX > slotMinX[21] && touchX < slotMaxX[21] && touchY < slotMaxY[21] && touchY > slotMinY[21]) {
                        tryMoveCard(21);
                    }

                    if (touchX > slotMinX[22] && touchX < slotMaxX[22] && touchY < slotMaxY[22] && touchY > slotMinY[22]) {
                        tryMoveCard(22);
                    }

                    if (touchX > slotMinX[23] && touchX < slotMaxX[23] && touchY < slotMaxY[23] && touchY > slotMinY[23]) {
                        tryMoveCard(23);
                    }

                    if (touchX > slotMinX[24] && touchX < slotMaxX[24] && touchY < slotMaxY[24] && touchY > slotMinY[24]) {
                        tryMoveCard(24);
                    }

                    if (touchX > slotMinX[25] && touchX < slotMaxX[25] && touchY < slotMaxY[25] && touchY > slotMinY[25]) {
                        tryMoveCard(25);
                    }

                    if (touchX > slotMinX[26] && touchX < slotMaxX[26] && touchY < slotMaxY[26] && touchY > slotMinY[26]) {
                        tryMoveCard(26);
                    }

                    if (touchX > slotMinX[27] && touchX < slotMaxX[27] && touchY < slotMaxY[27] && touchY > slotMinY[27]) {
                        tryMoveCard(27);
                    }
                }

                // The table screen returns here, after whatever frames its own branches requested.
                return true;
            } else if (GameGlobals.currentLevel == 3) {
                // Each settings cell that is hit starts its press animation, and the setting
                // itself changes in updateSettingsScreen when the animation ends. This screen has
                // no input lock.
                if (touchX > restartButton.left && touchX < restartButton.right && touchY < restartButton.top && touchY > restartButton.bottom) {
                    restartButton.animating = true;
                    requestRender();
                }

                if (touchX > doneButton.left && touchX < doneButton.right && touchY < doneButton.top && touchY > doneButton.bottom) {
                    doneButton.animating = true;
                    requestRender();
                }

                if (touchX > optionOneMiddle.left && touchX < optionOneMiddle.right && touchY < optionOneMiddle.top && touchY > optionOneMiddle.bottom) {
                    optionOneMiddle.animating = true;
                    requestRender();
                }

                if (touchX > optionTwoMiddle.left && touchX < optionTwoMiddle.right && touchY < optionTwoMiddle.top && touchY > optionTwoMiddle.bottom) {
                    optionTwoMiddle.animating = true;
                    requestRender();
                }

                if (touchX > panelRightMiddle.left && touchX < panelRightMiddle.right && touchY < panelRightMiddle.top && touchY > panelRightMiddle.bottom) {
                    panelRightMiddle.animating = true;
                    requestRender();
                }

                if (touchX > panelRightBottom.left && touchX < panelRightBottom.right && touchY < panelRightBottom.top && touchY > panelRightBottom.bottom) {
                    panelRightBottom.animating = true;
                    requestRender();
                }

                if (touchX > modeOneBottom.left && touchX < modeOneBottom.right && touchY < modeOneBottom.top && touchY > modeOneBottom.bottom) {
                    modeOneBottom.animating = true;
                    requestRender();
                }

                if (touchX > modeTwoBottom.left && touchX < modeTwoBottom.right && touchY < modeTwoBottom.top && touchY > modeTwoBottom.bottom) {
                    modeTwoBottom.animating = true;
                    requestRender();
                }

                if (touchX > levelButtonThree.left && touchX < levelButtonThree.right && touchY < levelButtonThree.top && touchY > levelButtonThree.bottom) {
                    levelButtonThree.animating = true;
                    requestRender();
                }

                if (touchX > levelButtonFour.left && touchX < levelButtonFour.right && touchY < levelButtonFour.top && touchY > levelButtonFour.bottom) {
                    levelButtonFour.animating = true;
                    requestRender();
                }

                // A miss on the last theme cell returns and skips the closing requestRender; the
                // cells above request their own frames.
                if (touchX > levelButtonFive.left && touchX < levelButtonFive.right && touchY < levelButtonFive.top && touchY > levelButtonFive.bottom)
                    levelButtonFive.animating = true;
                else
                    return true;
            } else if (GameGlobals.currentLevel == 4 && !inputLocked) {
                // inputLocked blocks later taps once one of these presses starts; Back's finish or
                // startNewGame clears it.
                if (touchX > modeButtonA.left && touchX < modeButtonA.right && touchY < modeButtonA.top && touchY > modeButtonA.bottom) {
                    inputLocked = true;
                    modeButtonA.animating = true;
                    requestRender();
                }

                if (touchX > modeButtonB.left && touchX < modeButtonB.right && touchY < modeButtonB.top && touchY > modeButtonB.bottom) {
                    inputLocked = true;
                    modeButtonB.animating = true;
                    requestRender();
                }

                if (touchX > backButton.left && touchX < backButton.right && touchY < backButton.top && touchY > backButton.bottom) {
                    inputLocked = true;
                    backButton.animating = true;
                } else
                    return true;
            } else
                return true;

            // Reached after a title button hit, or after a hit on the last-checked control of
            // screens 1, 3 or 4.
            requestRender();
        }

        return true;
    }

    /**
     * Draws the table from snapshot arrays. The stockCards and dealtCount parameters shadow the static
     * fields of the same names. While dealing is set, the dealing sequence is drawn instead of
     * the table.
     */
    public synchronized void drawGame(int[] picks, int[] draws, int[] stockCards, boolean[] solved, int index, int stock, int dealtCount, long duration, int minutes, int seconds) {
        backgroundView.drawFrame(GameGlobals.textureLoader.backgroundTexture);
        boolean animSkip = false;

        // The playable table. Its buttons work as on the other screens: the press starts now, and
        // the action happens when the animation ends.
        if (!dealing) {
            if (clockShown) {
                // The clock's five glyphs are rebuilt each frame from the minutes and seconds
                // passed in.
                buildClockDigits(minutes, seconds);
                scoreLabel.draw(GameGlobals.textureLoader.digitTexture, 5, buttonVertices);
            }

            if (!newGameButton.animating)
                newGameButton.drawStatic(GameGlobals.textureLoader.newGameTexture);
            else {
                newGameButton.drawFading(GameGlobals.textureLoader.newGameTexture, 1.1f, 300, 0, duration);

                // Leaving for the mode screen notes the time, so the pause can be added back to
                // elapsedMillis on return.
                if (!newGameButton.animating) {
                    GameGlobals.currentLevel = 4;

                    if (timerRunning)
                        pauseStartMillis = SystemClock.uptimeMillis();
                }

                animSkip = true;
            }

            if (!settingsButton.animating) {
                settingsButton.drawStatic(GameGlobals.textureLoader.optionsTexture);
            } else {
                settingsButton.drawFading(GameGlobals.textureLoader.optionsTexture, 1.1f, 300, 0, duration);

                // Leaving for settings records the current values, which Done compares against.
                if (!settingsButton.animating) {
                    GameGlobals.currentLevel = 3;
                    savedSound = soundEnabled;
                    savedClock = clockShown;
                    savedEffects = effectsOn;
                    savedTheme = themeIndex;

                    if (timerRunning)
                        pauseStartMillis = SystemClock.uptimeMillis();
                }

                animSkip = true;
            }

            // All 31 slot quads are rebuilt and drawn in one call, in slot order.
            buildCardQuads(picks, draws, solved, index);
            dealLabel.draw(GameGlobals.textureLoader.cardAtlasTexture, 31, cardVertices);

            // Covered cards flip over once both cards above them are gone
            if (faceDownMode) {
                for (int i = 0; i < bottomCards.length; i++) {
                    if (bottomCards[i].done) {
                        float elapsed = bottomCards[i].elapsed;

                        // A flip runs to animDistance, 300. The theme's back shows up to 150, then
                        // the face of the slot's card with its left and right texture corners
                        // swapped, which mirrors it. Past 300 the flip sprite is not drawn.
                        if (elapsed < animDistance / 2.0f) {
                            bottomCards[i].setU0(CardTextureLoader.backU0[themeIndex]).setV0(CardTextureLoader.backV0[themeIndex])
                                    .setU1(CardTextureLoader.backU1[themeIndex]).setV1(CardTextureLoader.backV1[themeIndex])
                                    .setU2(CardTextureLoader.backU2[themeIndex]).setV2(CardTextureLoader.backV2[themeIndex])
                                    .setU3(CardTextureLoader.backU3[themeIndex]).setV3(CardTextureLoader.backV3[themeIndex]);
                            bottomCards[i].drawFlip(GameGlobals.textureLoader.cardAtlasTexture, 180.0f, animDistance, 0.0f, duration);
                        } else if (elapsed < animDistance) {
                            bottomCards[i].setU0(CardTextureLoader.cardU2[draws[i]]).setV0(CardTextureLoader.cardV2[draws[i]])
                                    .setU1(CardTextureLoader.cardU3[draws[i]]).setV1(CardTextureLoader.cardV3[draws[i]])
                                    .setU2(CardTextureLoader.cardU0[draws[i]]).setV2(CardTextureLoader.cardV0[draws[i]])
                                    .setU3(CardTextureLoader.cardU1[draws[i]]).setV3(CardTextureLoader.cardV1[draws[i]]);
                            bottomCards[i].drawFlip(GameGlobals.textureLoader.cardAtlasTexture, 180.0f, animDistance, 0.0f, duration);
                        }
                    }
                }
            }

            if (cardMoving) {
                // A stock card turns over while it moves from the stock box, slot 30, to the
                // foundation, slot 28, switching from back to face at half of animDistance like
                // the flips above. Its face is stockCards[index], the card just turned.
                if (dealtFromStock) {
                    float elapsed = lastCardView.elapsed;

                    if (elapsed < animDistance / 2.0f) {
                        lastCardView.setU0(CardTextureLoader.backU0[themeIndex]).setV0(CardTextureLoader.backV0[themeIndex])
                                .setU1(CardTextureLoader.backU1[themeIndex]).setV1(CardTextureLoader.backV1[themeIndex])
                                .setU2(CardTextureLoader.backU2[themeIndex]).setV2(CardTextureLoader.backV2[themeIndex])
                                .setU3(CardTextureLoader.backU3[themeIndex]).setV3(CardTextureLoader.backV3[themeIndex]);
                        lastCardView.setTargetX(slotMinX[28]).setTargetY(slotMaxY[28]);
                        lastCardView.setStartX(slotMinX[30]).setStartY(slotMaxY[30]);
                        lastCardView.drawFlipMove(30, GameGlobals.textureLoader.cardAtlasTexture, 180.0f, animDistance, duration);
                    } else if (elapsed < animDistance) {
                        lastCardView.setU0(CardTextureLoader.cardU2[stockCards[index]]).setV0(CardTextureLoader.cardV2[stockCards[index]])
                                .setU1(CardTextureLoader.cardU3[stockCards[index]]).setV1(CardTextureLoader.cardV3[stockCards[index]])
                                .setU2(CardTextureLoader.cardU0[stockCards[index]]).setV2(CardTextureLoader.cardV0[stockCards[index]])
                                .setU3(CardTextureLoader.cardU1[stockCards[index]]).setV3(CardTextureLoader.cardV1[stockCards[index]]);
                        lastCardView.setTargetX(slotMinX[28]).setTargetY(slotMaxY[28]);
                        lastCardView.setStartX(slotMinX[30]).setStartY(slotMaxY[30]);
                        lastCardView.drawFlipMove(30, GameGlobals.textureLoader.cardAtlasTexture, 180.0f, animDistance, duration);
                    }
                } else {
                    // For each slot with a pick entry, the sprite's current box is saved as the
                    // start box. The sprite then moves from its slot toward slot 28 through
                    // updateMove and draws cell (0, draws[i]) of the card atlas.
                    for (int i = 0; i < picks.length; i++) {
                        if (picks[i] != 99) {
                            startMinX[i] = cardViews[i].left;
                            startMaxX[i] = cardViews[i].right;
                            startMaxY[i] = cardViews[i].top;
                            startMinY[i] = cardViews[i].bottom;
                            cardViews[i].setTargetX(slotMinX[28]).setTargetY(slotMaxY[28]);
                            cardViews[i].setStartX(slotMinX[picks[i]]).setStartY(slotMaxY[picks[i]]);
                            cardViews[i].updateMove(picks[i], 300, duration);
                            cardViews[i].drawCell(GameGlobals.textureLoader.cardAtlasTexture, 0, draws[i]);
                        }
                    }
                }

                animSkip = true;
            }

            // The win banner fades in over 600 ms until winShown is set, then stays shown.
            if (tableCleared) {
                if (!winShown) {
                    winBanner.drawScaling(GameGlobals.textureLoader.winTexture, 600, duration);
                    animSkip = true;
                } else
                    winBanner.drawStatic(GameGlobals.textureLoader.winTexture);
            }

            // With effects on, each played slot's glow fades over 400, and its landing burst and
            // trail are drawn while visible; any of these keeps frames coming.
            if (effectsOn) {
                for (int i = 0; i < tableauSize; i++) {
                    if (tableauSlots[i].animating) {
                        tableauSlots[i].drawFading(GameGlobals.textureLoader.glowTexture, 1.1f, 400, 0, duration);
                        animSkip = true;
                    }
                }
            }

            if (effectsOn) {
                for (int i = 0; i < tableauSize; i++) {
                    if (landingBursts[i].hasVisible) {
                        landingBursts[i].updateParticles(i);
                        landingBursts[i].draw(GameGlobals.textureLoader.particleTexture, animSpeed, animDuration, i, duration);
                        animSkip = true;
                    }
                }
            }

            if (effectsOn) {
                for (int i = 0; i < tableauSize; i++) {
                    if (moveTrails[i].hasVisible) {
                        moveTrails[i].emitParticles(i);
                        moveTrails[i].draw(GameGlobals.textureLoader.particleTexture, animSpeed, animDuration, i, duration);
                        animSkip = true;
                    }
                }
            }

            // Two digits showing how many cards remain in the stock
            int remaining;
            // Example: stockIndex 5 leaves 23 - 5 = 18, drawn as a 1 by hintPile and an 8 by
            // shufflePile, using digit cells (1, n). The largest count is 23, at the start of a
            // game.
            if (faceDownMode || faceUpMode)
                remaining = 23 - index;
            else
                remaining = 0;

            if (remaining / 10 == 2)
                hintPile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 2);
            else if (remaining / 10 == 1)
                hintPile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 1);
            else
                hintPile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 0);

            if (remaining % 10 == 0)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 0);
            else if (remaining % 10 == 1)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 1);
            else if (remaining % 10 == 2)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 2);
            else if (remaining % 10 == 3)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 3);
            else if (remaining % 10 == 4)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 4);
            else if (remaining % 10 == 5)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 5);
            else if (remaining % 10 == 6)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 6);
            else if (remaining % 10 == 7)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 7);
            else if (remaining % 10 == 8)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 8);
            else if (remaining % 10 == 9)
                shufflePile.drawCell(GameGlobals.textureLoader.digitTexture, 1, 9);
        } else {
            // During the deal, each frame redraws the atlas cell (2, themeIndex) through
            // lastCardView, the first dealtCount slot quads, the dealing pile quads, and
            // dealRenderer animated from the stock box's top-left corner.
            lastCardView.drawCell(GameGlobals.textureLoader.cardAtlasTexture, 2, themeIndex);
            buildCardQuads(picks, draws, solved, index);
            dealLabel.draw(GameGlobals.textureLoader.cardAtlasTexture, dealtCount, cardVertices);
            buildTableauQuads(draws, solved, stock, dealtCount);
            dealRenderer.animate(dealtCount, slotMinX[30], slotMaxY[30], 300, duration);
            dealRenderer.draw(GameGlobals.textureLoader.cardAtlasTexture);
            animSkip = true;
        }

        if (animSkip)
            requestRender();
    }

    /**
     * Plays the move sound when sound is on: full volume on both channels, priority 0, no loop,
     * normal rate. The stream id is kept on MainActivity.
     */
    public void playSoundEffect() {
        if (soundEnabled)
            MainActivity.moveStreamId = MainActivity.effectSoundPool.play(MainActivity.moveSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Returns to an empty, undealt table: no picks, cards, ranks or freed slots, no mode, no win,
     * sound on and dealing set. Unlike startNewGame, it neither shuffles nor touches layout or
     * particles. The constructor calls it before the first frame.
     */
    void resetState() {
        for (int i = 0; i < 31; i++)
            pickOrder[i] = 99;

        for (int i = 0; i < 28; i++) {
            tableauCards[i] = 99;
            tableauRanks[i] = 99;
            tableauFreed[i] = false;
            // tableauIds uses 0 for a slot still holding a card and 99 for a played one, so the
            // reset value is 0.
            tableauIds[i] = 0;
        }

        for (int i = 0; i < stockCards.length; i++) {
            stockCards[i] = 99;
            stockRanks[i] = 99;
        }

        for (int i = 0; i < quadVertices.length; i++)
            quadVertices[i] = 99.0f;

        isLastCard = false;
        dealtCount = 0;
        dealing = true;
        dealtFromStock = false;
        soundEnabled = true;
        faceUpMode = false;
        faceDownMode = false;
        tableCleared = false;
        dragOffset = 0.0f;
        rowCount = 3;
        cardMoving = false;
        foundationRank = 99;
        stockCard = 99;
        stockIndex = 0;
        cursor = 0;
        winShown = false;
    }

    /**
     * Must be set before any listener call: a mode choice, Done with a changed setting, Restart,
     * or a menu button.
     */
    void setInterface(GameListener listener) {
        this.listener = listener;
    }

    /**
     * Five clock glyph boxes, each from clockLeft to clockRight and clockTop down to clockBottom.
     * Left to right the glyphs are 0 and 1 (minutes), 4 (colon), 2 and 3 (seconds). Digits are
     * 0.04 wide and the colon 0.06, between y 0.466875 and 0.534375 at scale 0.5625.
     */
    public synchronized void layoutClockDigits() {
        clockLeft[0] = -0.12f;
        clockRight[0] = -0.08f;
        clockTop[0] = 0.95f * scale;
        clockBottom[0] = 0.83f * scale;
        clockLeft[1] = -0.07f;
        clockRight[1] = -0.030f;
        clockTop[1] = 0.95f * scale;
        clockBottom[1] = 0.83f * scale;
        clockLeft[2] = 0.03f;
        clockRight[2] = 0.07f;
        clockTop[2] = 0.95f * scale;
        clockBottom[2] = 0.83f * scale;
        clockLeft[3] = 0.08f;
        clockRight[3] = 0.120f;
        clockTop[3] = 0.95f * scale;
        clockBottom[3] = 0.83f * scale;
        clockLeft[4] = -0.03f;
        clockRight[4] = 0.03f;
        clockTop[4] = 0.95f * scale;
        clockBottom[4] = 0.83f * scale;
    }

    /**
     * Writes five glyph quads into buttonVertices: boxes 0-3 get the digits and box 4 the colon,
     * glyph 10. Each digit comes from division and remainder by 10; for example, 7 minutes 42
     * seconds gives 0, 7, 4 and 2.
     */
    public synchronized void buildClockDigits(int minutes, int seconds) {
        int tensMin = minutes / 10;
        int onesMin = minutes % 10;
        int tensSec = seconds / 10;
        int onesSec = seconds % 10;
        vertexCount = 0;

        for (int i = 0; i < clockLeft.length; i++) {
            if (i == 4) {
                // Colon between minutes and seconds
                putVertex3(buttonVertices, clockLeft[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU0[10], CardTextureLoader.digitV0[10]);
                putVertex3(buttonVertices, clockLeft[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU1[10], CardTextureLoader.digitV1[10]);
                putVertex3(buttonVertices, clockRight[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU2[10], CardTextureLoader.digitV2[10]);
                putVertex3(buttonVertices, clockLeft[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU1[10], CardTextureLoader.digitV1[10]);
                putVertex3(buttonVertices, clockRight[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU2[10], CardTextureLoader.digitV2[10]);
                putVertex3(buttonVertices, clockRight[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU3[10], CardTextureLoader.digitV3[10]);
            } else {
                int digit = 0;

                // While timeOver is set, the clock shows 99:59 regardless of the values passed in.
                if (timeOver) {
                    digit = 9;

                    if (i == 0 || i == 1)
                        digit = 9;
                    else if (i == 2)
                        digit = 5;
                    else if (i == 3)
                        digit = 9;
                } else {
                    if (i == 0)
                        digit = tensMin;
                    else if (i == 1)
                        digit = onesMin;
                    else if (i == 2)
                        digit = tensSec;
                    else if (i == 3)
                        digit = onesSec;
                }

                putVertex3(buttonVertices, clockLeft[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU0[digit], CardTextureLoader.digitV0[digit]);
                putVertex3(buttonVertices, clockLeft[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU1[digit], CardTextureLoader.digitV1[digit]);
                putVertex3(buttonVertices, clockRight[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU2[digit], CardTextureLoader.digitV2[digit]);
                putVertex3(buttonVertices, clockLeft[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU1[digit], CardTextureLoader.digitV1[digit]);
                putVertex3(buttonVertices, clockRight[i], clockTop[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU2[digit], CardTextureLoader.digitV2[digit]);
                putVertex3(buttonVertices, clockRight[i], clockBottom[i], -0.1f);
                putVertex2(buttonVertices, CardTextureLoader.digitU3[digit], CardTextureLoader.digitV3[digit]);
            }
        }

        vertexCount = 0;
    }

    /**
     * Screen 0. The face-up and face-down buttons each choose a mode, lay out the table and deal;
     * the menu button opens screen 1.
     */
    public synchronized void updateTitleScreen(long duration) {
        backgroundView.drawFrame(GameGlobals.textureLoader.backgroundTexture);
        backgroundView.visible = true;

        boolean animSkip = false;

        panelView.drawStatic(GameGlobals.textureLoader.titleTexture);

        if (!faceUpButton.animating)
            faceUpButton.drawStatic(GameGlobals.textureLoader.modeOneTexture);
        else {
            faceUpButton.drawFading(GameGlobals.textureLoader.modeOneTexture, 1.2f, 300, 100, duration);
            animSkip = true;

            if (!faceUpButton.animating) {
                // Loads the background once per surface; onSurfaceCreated clears backgroundLoaded.
                if (!backgroundLoaded) {
                    GameGlobals.textureLoader.loadBackgroundTexture(context);
                    backgroundLoaded = true;
                }

                faceUpMode = true;
                // layoutCards comes first because startNewGame copies the slot boxes into the move
                // sprites and centres the particles on slot 28.
                layoutCards();
                startNewGame();
                // startNewGame has already chosen screen 2. touchLocked is cleared so the title
                // can take presses when it is shown again.
                GameGlobals.currentLevel = 2;
                touchLocked = false;
            }
        }

        if (!faceDownButton.animating)
            faceDownButton.drawStatic(GameGlobals.textureLoader.modeTwoTexture);
        else {
            faceDownButton.drawFading(GameGlobals.textureLoader.modeTwoTexture, 1.2f, 300, 100, duration);
            animSkip = true;

            // The same steps as the face-up button, with faceDownMode set instead.
            if (!faceDownButton.animating) {
                if (!backgroundLoaded) {
                    GameGlobals.textureLoader.loadBackgroundTexture(context);
                    backgroundLoaded = true;
                }

                // faceUpMode is not cleared here, but shuffleDeck checks faceDownMode first, so the
                // face-down game still applies.
                faceDownMode = true;
                layoutCards();
                startNewGame();
                GameGlobals.currentLevel = 2;
                touchLocked = false;
            }
        }

        if (!menuButton.animating)
            menuButton.drawStatic(GameGlobals.textureLoader.menuTexture);
        else {
            menuButton.drawFading(GameGlobals.textureLoader.menuTexture, 1.2f, 300, 100, duration);
            animSkip = true;

            if (!menuButton.animating) {
                GameGlobals.currentLevel = 1;
                touchLocked = false;
            }
        }

        if (animSkip)
            requestRender();
    }

    /**
     * Plays a slot's card onto the foundation if the slot is freed, still holds a card and has not
     * been played yet. Example: with foundationRank 12, a card of rank 11 or 0 is accepted; with
     * 5, ranks 4 and 6 are. On success, the card becomes the foundation, its tableauIds entry
     * becomes 99, the glow and trail start when effects are on, covered cards may be freed and the
     * move animation begins.
     */
    public synchronized void tryMoveCard(int cursorSlot) {
        // tableauCards is not cleared here, so the tableauIds test is what stops a second tap on
        // the same card from playing it again.
        if (tableauFreed[cursorSlot] && tableauCards[cursorSlot] != 99 && tableauIds[cursorSlot] != 99) {
            int rank = tableauRanks[cursorSlot];

            // A card can go on the foundation when its rank is one higher or lower, wrapping between king and ace
            if (rank == foundationRank + 1 || rank == foundationRank - 1
                    || rank == 0 && foundationRank == 12 || rank == 12 && foundationRank == 0) {
                // The pick entry makes drawGame move this slot's card and makes buildCardQuads
                // blank its slot while it moves.
                pickOrder[cursorSlot] = cursorSlot;
                foundationRank = tableauRanks[cursorSlot];
                tableauIds[cursorSlot] = 99;

                if (effectsOn) {
                    tableauSlots[cursorSlot].animating = true;
                    moveTrails[cursorSlot].hasVisible = true;
                }

                // revealPeak tests tableauIds, so it must run after the entry above is set to 99.
                revealPeak(cursorSlot);
                animateCard(cursorSlot);
                requestRender();
            }
        }
    }

    /**
     * Clears the table and deals a game in the mode already chosen. It picks one of five particle
     * colour schemes, resets the particles to the foundation, empties every card array, puts the
     * move sprites back on their slots, and then shuffles. layoutCards must have run for the boxes
     * to be valid, and faceUpMode or faceDownMode must be set, or shuffleDeck deals nothing. It
     * ends on screen 2 with dealing set.
     */
    public synchronized void startNewGame() {
        timeOver = false;
        nextDepth = -1.0f;

        // One scheme, 0-4, indexes the loader's start and end colour tables for both bursts and
        // trails for the whole game.
        int colorIndex = random.nextInt(5);

        for (int i = 0; i < landingBursts.length; i++) {
            for (int j = 0; j < landingBursts[j].particleCount; j++) {
                landingBursts[i].texU0[j] = GameGlobals.textureLoader.startRed[colorIndex];
                landingBursts[i].texU1[j] = GameGlobals.textureLoader.startGreen[colorIndex];
                landingBursts[i].texU2[j] = GameGlobals.textureLoader.startBlue[colorIndex];
                landingBursts[i].texU3[j] = GameGlobals.textureLoader.startAlpha[colorIndex];
                landingBursts[i].texV0[j] = GameGlobals.textureLoader.endRed[colorIndex];
                landingBursts[i].texV1[j] = GameGlobals.textureLoader.endGreen[colorIndex];
                landingBursts[i].texV2[j] = GameGlobals.textureLoader.endBlue[colorIndex];
                landingBursts[i].texV3[j] = GameGlobals.textureLoader.endAlpha[colorIndex];
                moveTrails[i].texU0[j] = GameGlobals.textureLoader.startRed[colorIndex];
                moveTrails[i].texU1[j] = GameGlobals.textureLoader.startGreen[colorIndex];
                moveTrails[i].texU2[j] = GameGlobals.textureLoader.startBlue[colorIndex];
                moveTrails[i].texU3[j] = GameGlobals.textureLoader.startAlpha[colorIndex];
                moveTrails[i].texV0[j] = GameGlobals.textureLoader.endRed[colorIndex];
                moveTrails[i].texV1[j] = GameGlobals.textureLoader.endGreen[colorIndex];
                moveTrails[i].texV2[j] = GameGlobals.textureLoader.endBlue[colorIndex];
                moveTrails[i].texV3[j] = GameGlobals.textureLoader.endAlpha[colorIndex];
            }
        }

        // Trails are reset here; bursts get fresh alpha, scale and squares below.
        for (ParticleRenderer i : moveTrails)
            i.reset();

        for (int i = 0; i < tableauSize; i++)
            for (int j = 0; j < landingBursts[0].particleCount; j++) {
                landingBursts[i].alpha[j] = 1.0f;
                landingBursts[i].scale[j] = 1.0f;
                moveTrails[i].alpha[j] = 1.0f;
            }

        for (int i = 0; i < tableauSize; i++)
            for (int j = 0; j < landingBursts[i].particleCount; j++) {
                landingBursts[i].leftX[j] = landingBursts[i].originX[i] - landingBursts[i].spreadSize * scale;
                landingBursts[i].rightX[j] = landingBursts[i].originX[i] + landingBursts[i].spreadSize * scale;
                landingBursts[i].topY[j] = landingBursts[i].originY[i] + landingBursts[i].spreadSize * scale;
                landingBursts[i].bottomY[j] = landingBursts[i].originY[i] - landingBursts[i].spreadSize * scale;
                landingBursts[i].spareS[j] = landingBursts[i].leftX[j];
                landingBursts[i].spareT[j] = landingBursts[i].rightX[j];
                landingBursts[i].spareU[j] = landingBursts[i].topY[j];
                landingBursts[i].spareV[j] = landingBursts[i].bottomY[j];
            }

        for (int i = 0; i < landingBursts.length; i++) {
            landingBursts[i].originX[i] = (slotMinX[28] + slotMaxX[28]) / 2.0f;
            landingBursts[i].originY[i] = (slotMaxY[28] + slotMinY[28]) / 2.0f;

            landingBursts[i].randomizeFastVelocity();
            moveTrails[i].randomizeSlowVelocity();
        }

        // drawGame starts with the dealing sequence while dealing is set.
        dealing = true;
        dealtCount = 0;

        // savedMinX has 31 entries, so every slot, including the stock, loses its pick.
        for (int i = 0; i < savedMinX.length; i++)
            pickOrder[i] = 99;

        for (int i = 0; i < 28; i++) {
            tableauCards[i] = 99;
            tableauRanks[i] = 99;
            tableauFreed[i] = false;
            tableauIds[i] = 0;
        }

        for (int i = 0; i < stockCards.length; i++) {
            stockCards[i] = 99;
            stockRanks[i] = 99;
        }

        foundationRank = 99;
        stockCard = 99;
        stockIndex = 0;
        cursor = 0;
        cardMoving = false;

        for (int i = 0; i < slotMinX.length; i++) {
            savedMinX[i] = slotMinX[i];
            savedMaxX[i] = slotMaxX[i];
            savedMaxY[i] = slotMaxY[i];
            savedMinY[i] = slotMinY[i];
            cardViews[i].left = slotMinX[i];
            cardViews[i].right = slotMaxX[i];
            cardViews[i].top = slotMaxY[i];
            cardViews[i].bottom = slotMinY[i];
            cardViews[i].depth = -3.0f;
            startMinX[i] = slotMinX[i];
            startMaxX[i] = slotMaxX[i];
            startMaxY[i] = slotMaxY[i];
            startMinY[i] = slotMinY[i];
        }

        // Shuffling follows the clearing, so every tableau slot and stock entry receives a card.
        shuffleDeck();
        tableCleared = false;
        rowCount = 3;
        winShown = false;
        winBanner.scaleAmount = 0.0f;
        inputLocked = false;
        GameGlobals.currentLevel = 2;
    }

    /**
     * Builds the GL resources and fixed geometry on the render thread. Textures load first; then
     * each sprite gets its box as left, right, top and bottom, with the shared matrix. Card, flip
     * and glow sprites start with empty boxes, and when a layout already exists they receive the
     * slot boxes again, so their boxes match the slots after a rebuild. Clock boxes come last.
     */
    public synchronized void initLayout() {
        GameGlobals.textureLoader.loadTextures(context);

        // 9/16, giving square world units in the 16:9 viewport.
        scale = 0.5625f;

        backgroundView.setBounds(-1.0f, 1.0f, 1.0f * scale, -1.0f * scale, -9f, mvpMatrix);
        panelView.setBounds(-0.6f, 0.6f, 0.9f * scale, 0.5f * scale, -1.0f, mvpMatrix);
        faceUpButton.setBounds(-0.27f, 0.27f, 0.31f * scale, -0.11f * scale, -1.0f, mvpMatrix);
        faceDownButton.setBounds(-0.27f, 0.27f, -0.32f * scale, -0.74f * scale, -1.0f, mvpMatrix);
        menuButton.setBounds(-0.94f, -0.82f, 0.97f * scale, 0.77f * scale, -1.0f, mvpMatrix);
        menuScreen.buildMatrices(scale, mvpMatrix);
        // The same box as stock slot 30: x 0.095 ± 0.0765, y from -0.4 to -0.76 times scale.
        lastCardView.setBounds(0.095f - cardSpacingX * scale, 0.095f + cardSpacingX * scale, -0.4f * scale, -0.76f * scale, -1.0f, mvpMatrix);
        winBanner.setBounds(-0.6f, 0.6f, 0.4f * scale, 0.1f * scale, -1.0f, mvpMatrix);
        dealLabel.initialize(mvpMatrix);
        scoreLabel.initialize(mvpMatrix);

        // Move sprites start with empty boxes; layoutCards or the block below places them.
        for (CardSprite i : cardViews)
            i.setBounds(0.0f, 0.0f, 0.0f, 0.0f, -3f, mvpMatrix);

        dealRenderer.initialize(mvpMatrix);
        newGameButton.setBounds(-0.97f, -0.75f, 0.95f * scale, 0.74f * scale, -1.0f, mvpMatrix);
        settingsButton.setBounds(0.75f, 0.97f, 0.95f * scale, 0.74f * scale, -0.0f, mvpMatrix);
        hintPile.setBounds(0.2f, 0.25f, -0.505f * scale, -0.655f * scale, -0.1f, mvpMatrix);
        shufflePile.setBounds(0.25f, 0.3f, -0.505f * scale, -0.655f * scale, -0.1f, mvpMatrix);

        for (CardSprite i : bottomCards)
            i.setBounds(0.0f, 0.0f, 0.0f, 0.0f, -1.0f, mvpMatrix);

        for (int i = 0; i < landingBursts.length; i++) {
            landingBursts[i].initialize(mvpMatrix);
            moveTrails[i].initialize(mvpMatrix);
            tableauSlots[i].setBounds(0.0f, 0.0f, 0.0f, 0.0f, -1.0f, mvpMatrix);
        }

        // Settings rows: sound at 0.85 to 0.6 × scale, clock at 0.5 to 0.25, effects at 0.15 to
        // -0.1 and themes at -0.2 to -0.45, with Done below. Each row has a label at the left,
        // then On and Off text drawn over selection cells that share the same boxes.
        panelLeftTop.setBounds(-0.7f, -0.20000002f, 0.85f * scale, 0.6f * scale, -0.1f, mvpMatrix);
        optionOneTop.setBounds(-0.15f, 0.11f, 0.85f * scale, 0.6f * scale, -0.05f, mvpMatrix);
        optionTwoTop.setBounds(0.2f, 0.46f, 0.85f * scale, 0.6f * scale, -0.05f, mvpMatrix);
        optionOneMiddle.setBounds(-0.15f, 0.11f, 0.85f * scale, 0.6f * scale, -0.1f, mvpMatrix);
        optionTwoMiddle.setBounds(0.2f, 0.46f, 0.85f * scale, 0.6f * scale, -0.1f, mvpMatrix);
        panelLeftMiddle.setBounds(-0.7f, -0.20000002f, 0.5f * scale, 0.25f * scale, -0.1f, mvpMatrix);
        optionOneBottom.setBounds(-0.15f, 0.11f, 0.5f * scale, 0.25f * scale, -0.05f, mvpMatrix);
        optionTwoBottom.setBounds(0.2f, 0.46f, 0.5f * scale, 0.25f * scale, -0.05f, mvpMatrix);
        panelRightMiddle.setBounds(-0.15f, 0.11f, 0.5f * scale, 0.25f * scale, -0.1f, mvpMatrix);
        panelRightBottom.setBounds(0.2f, 0.46f, 0.5f * scale, 0.25f * scale, -0.1f, mvpMatrix);
        panelLeftBottom.setBounds(-0.7f, -0.20000002f, 0.15f * scale, -0.1f * scale, -0.1f, mvpMatrix);
        modeOneTop.setBounds(-0.15f, 0.11f, 0.15f * scale, -0.1f * scale, -0.05f, mvpMatrix);
        modeTwoTop.setBounds(0.2f, 0.46f, 0.15f * scale, -0.1f * scale, -0.05f, mvpMatrix);
        modeOneBottom.setBounds(-0.15f, 0.11f, 0.15f * scale, -0.1f * scale, -0.1f, mvpMatrix);
        modeTwoBottom.setBounds(0.2f, 0.46f, 0.15f * scale, -0.1f * scale, -0.1f, mvpMatrix);
        levelButtonTwo.setBounds(-0.7f, -0.20000002f, -0.2f * scale, -0.45f * scale, -0.1f, mvpMatrix);
        levelButtonThree.setBounds(-0.1f, 0.0f, -0.2f * scale, -0.45f * scale, -0.1f, mvpMatrix);
        levelButtonFour.setBounds(0.1f, 0.2f, -0.2f * scale, -0.45f * scale, -0.1f, mvpMatrix);
        levelButtonFive.setBounds(0.3f, 0.4f, -0.2f * scale, -0.45f * scale, -0.1f, mvpMatrix);
        themeButtonOne.setBounds(-0.1f, 0.0f, -0.27f * scale, -0.38f * scale, -0.05f, mvpMatrix);
        themeButtonTwo.setBounds(0.1f, 0.2f, -0.27f * scale, -0.38f * scale, -0.05f, mvpMatrix);
        themeButtonThree.setBounds(0.3f, 0.4f, -0.27f * scale, -0.38f * scale, -0.05f, mvpMatrix);
        doneButton.setBounds(-0.16f, 0.16f, -0.62f * scale, -0.93f * scale, -1.0f, mvpMatrix);
        restartButton.setBounds(-0.98f, -0.76f, 0.98f * scale, 0.77f * scale, -1.0f, mvpMatrix);
        modePanel.setBounds(-0.5f, 0.5f, 0.87f * scale, -0.87f * scale, -0.05f, mvpMatrix);
        modeButtonA.setBounds(-0.27f, 0.27f, 0.65f * scale, 0.25f * scale, -0.0f, mvpMatrix);
        modeButtonB.setBounds(-0.27f, 0.27f, 0.1f * scale, -0.3f * scale, -0.0f, mvpMatrix);
        backButton.setBounds(-0.15f, 0.15f, -0.45f * scale, -0.7f * scale, 0.0f, mvpMatrix);

        // Only after layoutCards has run at least once; before that, the slot arrays hold Java's
        // default zeros.
        if (layoutDone) {
            for (int i = 0; i < bottomCards.length; i++) {
                bottomCards[i].left = slotMinX[i];
                bottomCards[i].right = slotMaxX[i];
                bottomCards[i].top = slotMaxY[i];
                bottomCards[i].bottom = slotMinY[i];
            }

            for (int i = 0; i < slotMinX.length; i++) {
                startMinX[i] = slotMinX[i];
                startMaxX[i] = slotMaxX[i];
                startMaxY[i] = slotMaxY[i];
                startMinY[i] = slotMinY[i];
                cardViews[i].left = slotMinX[i];
                cardViews[i].right = slotMaxX[i];
                cardViews[i].top = slotMaxY[i];
                cardViews[i].bottom = slotMinY[i];
            }
        }

        // The clock boxes depend on scale, which is set above.
        layoutClockDigits();
    }

    /**
     * Requests this view passes up for work outside drawing: saving each changed setting, starting
     * or restarting a game, and the menu's notice, store and privacy pages. The calls from
     * updateModeSelect and updateSettingsScreen run on the render thread.
     */
    interface GameListener {
        void requestNotice();

        void requestTimeSave();

        void requestSoundSave();

        void requestNewGame();

        void requestCardBackSave();

        void requestEffectSave();

        void requestStore();

        void requestRestart();

        void requestPrivacyPolicy();
    }
}
