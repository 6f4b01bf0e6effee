/*
 * Runs one level of a tile platformer: loadLevel reads a map and seeds objects, update advances
 * one tick and paint draws the matching view. Entities sit in fixed-size slot arrays whose column
 * 0 holds a type number, 0 meaning free, and they are filled from the map as scrolling nears them.
 * The map is drawn into a wrap-around back image; the scroll methods redraw only the column or row
 * that enters it, and drawBackground stitches the ring back together. Update steps through
 * early-returning modes such as pause, intro, level-complete panels and death before normal play,
 * and worker threads reload player sprites or the next level alongside it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    /**
     * Scratch text shared by every draw routine: each caller clears it with setLength(0) and
     * refills it, and drawOutlinedText and drawOutlinedWrappedText draw whatever it holds, so it
     * must be filled right before those calls.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] menuItems = new StringBuffer[4];
    private StringBuffer[] hudLabels = new StringBuffer[5];
    /**
     * White and black size-8 fonts; only the floating score popups use them, as fill and outline.
     */
    private TextFont lightFont;
    private TextFont darkFont;
    /**
     * Two byte layers indexed [layer][row][column]: layer 0 is the background drawn from
     * tileImages[1], layer 1 holds solid tiles, items and object markers drawn from tileImages[0].
     * Stored values are one above the tile-sheet index, so raw 0 and 1 draw nothing on layer 1,
     * and negative bytes mark objects that spawnObject turns into entities.
     */
    private MapLoader levelMap = new MapLoader();
    /**
     * paused freezes update inside the pause menu; pauseStartTime and pausedTotalTime measure how
     * long, and the span is added on resume.
     */
    private boolean paused;
    private long pauseStartTime;
    private long pausedTotalTime;
    private int menuIndex;
    private boolean helpOpen;
    /**
     * Furthest help scroll in lines, recomputed by drawPauseMenu after each draw from the wrapped
     * line count; updatePauseMenu compares textScroll with it times lineHeight.
     */
    private int helpMaxScroll;
    /**
     * Shared by the intro dialog, where it counts lines, and the pause help page, where it counts
     * pixels (12 per held tick); paint clamps it for the intro, updatePauseMenu for help.
     */
    private int textScroll = 0;
    /**
     * True while a story dialog is shown instead of play; loadLevel sets it for levels 0, 20 and
     * 21 and clears it when it takes the full-load path.
     */
    private boolean inIntro;
    /**
     * Selects the dialog set: 0 for level 0, 2 for level 21, 1 otherwise. Page
     * stageOffsets[stageKind] + introStep indexes introTexts and introPageStyles, and the intro
     * ends when introStep reaches stepLimits[stageKind]; for stage 1 that covers pages 2 through
     * 5.
     */
    private byte stageKind;
    private byte introStep;
    private byte[] stageOffsets = {0, 2, 6};
    private byte[] stepLimits = {2, 4, 3};
    /**
     * Per-page box style for the intro dialog; paint maps 0, 1 and anything else to one of three
     * box colours and tail frames 15, 16 and 17.
     */
    private byte[] introPageStyles = {2, 0, 0, 1, 2, 1, 1, 2, 0, 0, 0};
    private StringBuffer[] introTexts = new StringBuffer[5];
    /**
     * Slide counter for the opening dialog: starts at introSlideDistances[stageKind], falls by 4
     * per update once the first page is accepted, then becomes -1 and -2 so the player's animation
     * is reset exactly once. paint shifts the player left by it and the first enemy sprite right
     * by the distance already covered.
     */
    private byte introCountdown;
    /**
     * Only stage 0 slides; its 80 gives 80 / 4 = 20 updates of movement.
     */
    private byte[] introSlideDistances = {80, 0, 0};
    /**
     * World pixel position of the player's top-left corner; the feet are at playerY +
     * playerHeight. The prev values hold the start of the current update so collision can undo a
     * step and scrolling can measure it.
     */
    private short playerX = 0;
    private short playerY = 0;
    private short prevPlayerX = 0;
    private short prevPlayerY = 0;
    private byte velX = 0;
    /**
     * Pixels trimmed from the top of the player's box in overlapsPlayer, so a contact must reach
     * below the head.
     */
    private byte collisionHeadroom = 8;
    /**
     * Vertical speed in pixels per update, positive upward because movePlayer does playerY -=
     * velY. prevVelY and prevPrevVelY hold the last two final values; three zeros in a row count
     * as standing for jumping and landing.
     */
    private byte velY = 0;
    private byte prevVelY = 0;
    private byte prevPrevVelY = 0;
    private boolean dying;
    /**
     * 0 while the death animation plays, 1 once the player starts the fall off the screen.
     */
    private byte deathPhase;
    private long deathTime;
    /**
     * Set during loadLevel's warm-up so damagePlayer ignores every hit the simulated ticks cause.
     */
    private boolean preloading;
    /**
     * Countdown in updates, reset to 3267 per level and lowered by one each play update; dropping
     * below zero kills the player. The HUD shows timeLeft / 33 + 1, so a fresh level shows 3267 /
     * 33 + 1 = 100.
     */
    private long timeLeft;
    private long blinkTime;
    private boolean blinkOn;
    /**
     * Time figure last computed by paint; update copies it into bonusCountdown when a level ends.
     */
    private int timeBonus;
    private short coinsTotal;
    private short gemsTotal;
    private short coinsCollected;
    private short gemsCollected;
    /**
     * totalCoins as it stood when the current level finished loading; lets the completion panel
     * tell coins held for the first time apart from earlier ones.
     */
    private short coinsAtLevelStart;
    private boolean levelComplete;
    /**
     * Remaining time-bonus ticks on the completion panel; each tick of playState 1 moves 50 points
     * into score.
     */
    private int bonusCountdown;
    /**
     * Whole time units used in the level, (3267 - timeLeft) / 33, stored when the level ends or
     * the player dies.
     */
    private int elapsedTime;
    private long stateTime;
    /**
     * Completion panel stage: 0 short pause, 1 bonus count, 2 stats with prompt, 3 message after
     * saveCheckpoint, 4 message when coins are held for the first time, 5 a two-option choice.
     */
    private byte playState;
    private byte menuRowSpacing = 5;
    /**
     * False while loadLevel rebuilds a level; spawnBoss only accepts bosses while it is false, and
     * playState 1 waits for it to turn true.
     */
    private boolean levelReady;
    private boolean gameOver;
    private long gameOverTime;
    /**
     * Pose chosen in handleInput: even values face negative x, odd values positive x, in pairs 0/1
     * walking, 2/3 standing, 4/5 jumping, 6/7 crouching and 8/9 firing.
     */
    private byte playerAnimState = 0;
    private AnimatedSprite playerSprite = new AnimatedSprite();
    private SpriteSet playerSpriteSet;
    private AnimatedSprite companionSprite = new AnimatedSprite();
    private SpriteSet companionSpriteSet;
    /**
     * Draw offsets for the companion sprite: companionOffsetY in the final dialog,
     * companionBoxOffsetY above the dialog box on level 20.
     */
    private byte companionOffsetY = 48;
    private byte companionBoxOffsetY = 50;
    private boolean companionVisible;
    private short companionX;
    private short companionY;
    /**
     * Fall speed cap: velY never drops below -gravity, so nothing falls more than 8 pixels per
     * update; falling platforms use gravity * 4 in quarter pixels for the same cap.
     */
    private byte gravity = 8;
    /**
     * Initial upward velY of a jump: 12, or 14 while powered up.
     */
    private byte jumpVelocity = 12;
    /**
     * landed allows a jump even when the velocity history is not all zero; landedTimer counts down
     * while landed and clears it at zero. movePlayer sets 8 when the feet lose support at rest, a
     * falling platform sets 16.
     */
    private boolean landed;
    private byte landedTimer;
    private short playerWidth = 26;
    private short playerHeight = 47;
    /**
     * 18 while crouching, else 0; lowers the head row used for wall and ceiling tests and shrinks
     * the box overlapsPlayer checks.
     */
    private short crouchOffset = 0;
    private boolean crouching = false;
    /**
     * Power change bookkeeping: transitionStart and transitionDuration (33 updates) bound the wait
     * in reloadPlayerSprites, transitioning stays true until that thread finishes, inTransition
     * freezes play until transitionStep completes, and hurtCooldown is reset to transitionDelay
     * afterwards.
     */
    private long transitionStart;
    private byte transitionDuration = 33;
    private boolean transitioning;
    private byte transitionStep;
    private boolean inTransition;
    private byte hurtCooldown;
    private byte transitionDelay = 30;
    private AnimatedSprite transformSprite = new AnimatedSprite();
    private SpriteSet transformSpriteSet;
    /**
     * 1 while the fire key is held in powered-up state, 2 after release; while it is 1, walking
     * and crouch input are ignored.
     */
    private byte fireState;
    private long lastShotTime;
    /**
     * bossLevel routes update and paint to the boss slots instead of enemies; bossDefeated is set
     * once the last boss starts falling and then limits update to updateBosses.
     */
    private boolean bossLevel;
    private boolean bossDefeated;
    /**
     * Fill of the level 20 health bar in percent: 25, 50 or 75 at boss health 150, 100 and 50, and
     * 100 once any boss dies.
     */
    private byte bossDamage;
    /**
     * Up to four bosses; each row holds type (0 free), spawn column and row, x, bottom y, health,
     * direction (0 up, 1 right, 2 down, 3 left), fire mode, draw-skip flag, fall speed, move
     * speed, cooldown or hop counter, hit-immunity timer, phase flag and fire interval. Slot i is
     * animated by enemySprites[i].
     */
    private int[][] bosses = new int[4][15];
    /**
     * Per boss type, at type - 1: sprite prefix at 0, starting direction at 1, starting health at
     * 3, width at 4, height at 5, score at 6, ledge flag at 7, fire mode at 8, draw-skip at 9 and
     * stomp flag at 11.
     */
    private static final short[][] bossPresets = {{0, 1, 2, 200, 24, 14, 5000, 1, 1, 0, 1, 1},
            {0, 1, 2, 100, 30, 30, 1000, 1, 1, 0, 1, 1}, {2, 1, 2, 50, 24, 30, 500, 0, 2, 0, 1, 1},
            {1, 1, 2, 50, 24, 30, 500, 0, 2, 0, 1, 1}, {0, 1, 3, 100, 24, 24, 500, 0, 0, 0, 1, 1}};
    /**
     * Projectile slots: type (0 free, else projectileFrames index plus one), owner slot, x at 3, y
     * at 4, sideways speed at 5, downward speed at 6. loadLevel replaces this with a 24-row array.
     */
    private short[][] projectiles = new short[12][8];
    /**
     * Downward starting speed per projectile type.
     */
    private byte[] projectileStartVelY = {1, 2, 0, 0, 0, 2};
    /**
     * Trigger distance in pixels per enemy attack mode, indexed by the mode.
     */
    private byte[] attackRanges = {10, 20, 10, 30, 30};
    /**
     * hudSprite frame per projectile type, indexed by type - 1.
     */
    private byte[] projectileFrames = {6, 13, 12, 18, 19};
    /**
     * Offset from the shooter's top at which each projectile type starts.
     */
    private byte[] projectileOffsetsY = {0, 0, 8, 8, 10, 0};
    /**
     * Score popup slots: value (0 free), x, y, updates left; y rises one pixel per update for 30
     * updates.
     */
    private int[][] scorePopups = new int[10][4];
    /**
     * Particles as [group][particle][field]: preset type (0 free), x and y in 16.16 fixed point, x
     * speed, upward y speed, red, green, blue, updates to live, diameter. A burst claims one whole
     * group of 30 slots.
     */
    private int[][][] particleSystem = new int[30][30][10];
    /**
     * Per particle type: x speed max and min, y speed max and min, damping numerator and
     * denominator, gravity per update, tile-collision flag, enemy-damage flag, life max and min,
     * red base and spread, green base and spread, blue base and spread, fallback green, size min
     * and max, particle count. Speeds and gravity are 16.16 fixed point.
     */
    private int[][] particlePresets = {{327680, 294912, 262144, 196608, 40, 41, 13107, 1, 1, 40, 15, 244, 10, 244, 10, 150, 100, 0,
            4, 5, 5},
            {327680, 294912, 229376, 196608, 40, 41, 13107, 1, 1, 40, 15, 244, 10, 244, 10, 150, 100, 0, 4, 5, 5},
            {-327680, -294912, 229376, 196608, 40, 41, 13107, 1, 1, 40, 15, 244, 10, 244, 10, 150, 100, 0, 4, 5, 5},
            {131072, -131072, 262144, 65536, 40, 41, 13107, 1, 0, 60, 10, 102, 57, 71, 21, 15, 25, 0, 4, 6, 30},
            {131072, -131072, 131072, -131072, 20, 21, 0, 0, 0, 20, 10, 2, 50, 200, 50, 50, 5, 0, 4, 6, 30},
            {262144, -262144, 262144, -262144, 20, 21, 0, 0, 0, 40, 10, 200, 50, 20, 50, 25, 1, 0, 4, 6, 30},
            {262144, -262144, 262144, -262144, 20, 21, 0, 0, 0, 40, 10, 200, 50, 200, 50, 25, 1, 0, 4, 6, 30},
            {65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 190, 10, 160, 30, 25, 5, 0, 2, 4, 10},
            {65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 190, 20, 110, 40, 10, 20, 0, 2, 4, 10},
            {65536, -65536, 65536, -65536, 20, 21, 0, 0, 0, 15, 5, 200, 50, 110, 50, 110, 50, 0, 2, 4, 10}};
    /**
     * Map size in tiles, copied from the loaded map.
     */
    private short levelColumns;
    private short levelRows;
    /**
     * Scratch values reused by drawColumn and drawRow for the tile in hand, its sheet position and
     * its buffer target.
     */
    private int currentTile = 0;
    private int srcX = 0;
    private int srcY = 0;
    private int dstX = 0;
    private int dstY = 0;
    private int bgTile = 0;
    private int bgSrcX = 0;
    private int bgSrcY = 0;
    /**
     * Scratch for drawBackground: the sub-tile scroll and the sizes of the ring's two pieces on
     * each axis.
     */
    private int scrollOffsetX;
    private int scrollOffsetY;
    private int tailWidth;
    private int headWidth;
    private int tailHeight;
    private int headHeight;
    /**
     * Distances from the view edges at which the camera starts following; show sets the horizontal
     * one to half the view minus half the player width minus 1, e.g. 176 / 2 - 26 / 2 - 1 = 74 for
     * a 176-pixel view.
     */
    private short scrollMarginX;
    private short scrollMarginY;
    /**
     * Index 0 is the foreground sheet for layer 1 and object tiles, index 1 the background sheet
     * for layer 0; every lookup assumes rows of 8 tiles of 16 pixels through % 8 and / 8.
     */
    private Image[] tileImages = new Image[2];
    // x, y, active flag, blink frame
    private int[] powerUp = {0, 0, 1, 0};
    /**
     * Per-update rise of the floating power-up, read in a cycle; the 42 values sum to zero, so
     * each cycle ends at the starting height.
     */
    private byte[] floatOffsets = {1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, -1, 0, 0, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, 0,
            0, -1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1};
    private byte floatIndex;
    private long powerUpBlinkTime;
    private long sparkleTime;
    private byte sparkleInterval;
    /**
     * Sparkle on the power-up: x and y inside frame 0, then the animation step, which stops at 4,
     * where paint no longer draws it.
     */
    private byte[] sparkle = {0, 0, 0};
    private byte fallingPlatformCapacity = 10;
    /**
     * Falling platform slots: type (0 free), spawn column and row, x, top y, falling flag, fall
     * speed in quarter pixels.
     */
    private short[][] fallingPlatforms = new short[fallingPlatformCapacity][7];
    /**
     * Per falling type: style (1 shifts the drawn tiles by 3) and length in tiles.
     */
    private static final byte[][] fallingPlatformPresets = {{0, 4}, {0, 3}, {1, 4}, {1, 3}};
    private byte movingPlatformCapacity = 10;
    /**
     * Moving platform slots: type (0 free), spawn column and row, x, top y, direction (0 up, 1
     * right, 2 down, 3 left).
     */
    private short[][] movingPlatforms = new short[movingPlatformCapacity][7];
    /**
     * Per moving type: style, starting direction, speed in pixels per update, length in tiles.
     */
    private static final byte[][] movingPlatformPresets = {{0, 0, 1, 4, 0}, {0, 1, 1, 4, 0}, {0, 2, 1, 4, 0}, {0, 3, 1, 4, 0},
            {0, 0, 2, 4, 0}, {0, 1, 2, 4, 0}, {0, 2, 2, 4, 0}, {0, 3, 2, 4, 0}, {0, 0, 1, 3, 0}, {0, 1, 1, 3, 0},
            {0, 2, 1, 3, 0}, {0, 3, 1, 3, 0}, {0, 0, 2, 3, 0}, {0, 1, 2, 3, 0}, {0, 2, 2, 3, 0}, {0, 3, 2, 3, 0},
            {1, 0, 1, 4, 0}, {1, 1, 1, 4, 0}, {1, 2, 1, 4, 0}, {1, 3, 1, 4, 0}, {1, 0, 1, 3, 0}, {1, 1, 1, 3, 0},
            {1, 2, 1, 3, 0}, {1, 3, 1, 3, 0}};
    private byte enemyCapacity = 14;
    /**
     * Enemy slots: type (0 free), spawn column and row, x, bottom y, health (-100 dying, -101
     * falling), direction (0 forward, 1 back), attack mode, wake state (1 asleep, 2 waking, 0
     * active), fall speed.
     */
    private short[][] enemies = new short[enemyCapacity][10];
    /**
     * Per enemy type, at type - 1: sprite prefix, axis (1 horizontal, else vertical), speed,
     * health, width, height, score, ledge flag (0 turns at gaps), attack mode, starts-asleep flag,
     * and at 11 a stomp flag where anything other than 1 makes every touch harmful.
     */
    private static final short[][] enemyPresets = {{0, 1, 2, 50, 24, 30, 50, 0, 0, 0, 1, 1},
            {1, 2, 2, 50, 24, 14, 100, 1, 0, 0, 1, 1}, {1, 1, 2, 50, 24, 14, 200, 1, 2, 0, 1, 1},
            {0, 1, 2, 50, 24, 30, 50, 0, 0, 1, 1, 1}, {2, 1, 2, 50, 24, 30, 100, 0, 0, 0, 1, 1},
            {3, 2, 3, 50, 15, 14, 100, 1, 0, 0, 1, 0}, {3, 1, 3, 50, 15, 14, 100, 1, 0, 0, 1, 0},
            {4, 1, 3, 50, 15, 14, 100, 0, 0, 0, 1, 0}, {0, 1, 2, 50, 24, 30, 100, 0, 3, 0, 1, 1},
            {1, 1, 2, 50, 24, 14, 100, 1, 0, 0, 1, 1}, {5, 2, 2, 50, 24, 14, 100, 1, 0, 0, 1, 1},
            {5, 1, 2, 50, 24, 14, 200, 1, 2, 0, 1, 1}, {5, 1, 2, 50, 24, 14, 100, 1, 0, 0, 1, 1}};
    /**
     * One sprite per slot, used by enemies[i] or bosses[i] of the same index; loadLevel rebuilds
     * them over the level's sprite set.
     */
    private AnimatedSprite[] enemySprites = new AnimatedSprite[enemyCapacity];
    private SpriteSet enemySpriteSet;
    /**
     * switchesOn[i] becomes true when the player touches switch i and makes switchPlatforms[i]
     * move. switches rows hold type, spawn column and row, an x one tile left of the switch, and
     * y.
     */
    private boolean[] switchesOn = new boolean[16];
    private short[][] switches = new short[16][5];
    /**
     * Switch platform slots use the moving platform layout, indexed by their id rather than
     * pooled.
     */
    private short[][] switchPlatforms = new short[8][7];
    private static final byte[][] switchPlatformPresets = {{0, 0, 1, 3, 0}, {0, 1, 1, 3, 0}, {0, 2, 1, 3, 0}, {0, 3, 1, 3, 0},
            {1, 0, 1, 3, 0}, {1, 1, 1, 3, 0}, {1, 2, 1, 3, 0}, {1, 3, 1, 3, 0}};
    /**
     * Wrap-around image of the map near the camera; bufferOffsetX/Y mark where the camera's
     * top-left tile currently sits in it.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private int bufferWidth;
    private int bufferHeight;
    private int score;
    private int levelStartScore;
    /**
     * Stomps since the player last stood on ground; the nth stomp scores the preset score times n.
     */
    private int stompCombo;
    /**
     * Points for item types 74 to 79 in collectItem, indexed by type - 74.
     */
    private static final int[] itemScores = {50, 100, 200, 1000, 0, 2000};
    private boolean bonusAwarded;
    /**
     * cameraX/Y are the world pixel at the view's top-left; bufferOffsetX/Y the ring position of
     * tile cameraX / 16 and cameraY / 16; bufferColumns/Rows the ring size in tiles.
     */
    private int cameraX;
    private int bufferOffsetX;
    private int cameraY;
    private int bufferOffsetY;
    private int bufferColumns;
    private int bufferRows;
    /**
     * Flips every 5 updates to alternate the blinking map tiles.
     */
    private boolean blinkState = false;
    private long blinkToggleTime;
    /**
     * Tile set of the current level, used to name the sheet images and enemy sprite set.
     */
    private byte tileSetIndex = 0;
    /**
     * True only inside show, so only that loadLevel call runs the warm-up pass.
     */
    private boolean warmUpRequested;
    /**
     * Which option of playState 5 is highlighted; the upper one (true) spends a coin and restarts
     * through app.startGame.
     */
    private boolean continueSelected;

    /**
     * Shows the splash, then builds everything a level needs except the map. Any exception
     * silently skips the remaining steps, and the gc, yield, gc sequence asks the VM to reclaim
     * splash and loader garbage before play.
     */
    public final void load() {
        try {
            splashImage = Image.createImage("/cs.png");
            drawSplash();
            splashImage = null;
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            screenX = 0;
            screenY = 0;
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            KeyRepeat.rate = 7;
            KeyRepeat.count = 0;
            LoadingScreen.step();
            // Back buffer is the view rounded up to whole 16-pixel tiles plus one spare tile, so a
            // part-scrolled view never runs out of drawn cells: 130 pixels round to 144, then 160.
            bufferWidth = screenWidth - screenWidth % 16;
            if (bufferWidth < screenWidth) {
                bufferWidth += 16;
            }
            bufferWidth += 16;
            int height = screenHeight;
            bufferHeight = height - height % 16;
            if (bufferHeight < height) {
                bufferHeight += 16;
            }
            bufferHeight += 16;
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferColumns = backBuffer.getWidth() / 16;
            bufferRows = backBuffer.getHeight() / 16;
            // The player sheet matches the current power state; reloadPlayerSprites swaps it
            // later.
            if (poweredUp) {
                playerSpriteSet = new SpriteSet("/sc.csa2", true);
            } else {
                playerSpriteSet = new SpriteSet("/c.csa2", true);
            }
            playerSprite.setSpriteSet(playerSpriteSet);
            playerSprite.setAnimation(1);
            LoadingScreen.step();
            transformSpriteSet = new SpriteSet("/ct.csa2", true);
            transformSprite.setSpriteSet(transformSpriteSet);
            transformSprite.setAnimation(1);
            LoadingScreen.step();
            hudSprite = new SpritePack("/m.csp", true);
            LoadingScreen.step();
            bigFont = new TextFont("9", 0xFFFFFF);
            smallFont = new TextFont("9", 0);
            lightFont = new TextFont("8", 0xFFFFFF);
            darkFont = new TextFont("8", 0);
            // Help, pause menu, HUD and intro texts all come from the loaded string tables,
            // replacing the empty arrays created with the fields.
            helpText = loadString("h", 1);
            menuItems = loadStrings("m", 3);
            hudLabels = loadStrings("m", 8);
            introTexts = loadStrings("m", 10);
            MidiPlayer.setTexts(loadStrings("m", 7));
        } catch (Exception exception) {}
        System.gc();
        Thread.yield();
        System.gc();
    }

    /**
     * Releases sprite sets, images and fonts. Needs a prior load and at least one loadLevel, since
     * it disposes enemySpriteSet without checking it.
     */
    public final void unload() {
        tileImages = null;
        playerSpriteSet.dispose();
        playerSpriteSet = null;
        transformSpriteSet.dispose();
        transformSpriteSet = null;
        backBuffer = null;
        backGraphics = null;
        enemySpriteSet.dispose();
        enemySpriteSet = null;
        enemySprites = null;
        playerSprite = null;
        transformSprite = null;
        hudSprite = null;
        lightFont = null;
        darkFont = null;
        hudLabels = null;
        menuItems = null;
        System.gc();
        Thread.yield();
        System.gc();
    }

    /**
     * Prepares the screen each time it appears: takes the carried-over score, flags boss levels,
     * loads the level with warm-up, counts collectibles and clears key state. warmUpRequested
     * brackets loadLevel alone so only this load runs the simulated ticks.
     */
    public final void show() {
        bigFont.resetLayout();
        score = totalScore;
        // This loop only sets the flag; playState 0 of the completion panel is where it is cleared
        // and recomputed for the next level.
        for (int i = 0; i < bossLevels.length; i++) {
            if (levelIndex == bossLevels[i]) {
                bossLevel = true;
            }
        }
        warmUpRequested = true;
        LoadingScreen.step();
        loadLevel(false);
        resetLevelStats();
        LoadingScreen.step();
        warmUpRequested = false;
        // scrollMarginY keeps the head and feet this far from the view's top and bottom, e.g. 208
        // / 2 - 47 - 1 = 56 for a 208-pixel view.
        scrollMarginX = (short) (viewWidth / 2 - playerWidth / 2 - 1);
        scrollMarginY = (short) (viewHeight / 2 - playerHeight - 1);
        if (poweredUp) {
            jumpVelocity = 14;
        } else {
            jumpVelocity = 12;
        }
        LoadingScreen.step();
        beginLevel();
        // Drops keys pressed during loading so they do not act on the first tick.
        canvas.keyState = 0;
        canvas.keyHeld = false;
        canvas.dirty = false;
    }

    /**
     * Moves the camera by delta pixels, clamps it to the map and, when it crosses a tile column,
     * moves the ring origin and draws only the column that entered. It then scans the cells 4 to 7
     * columns beyond that edge over the buffered rows plus 8 above and below, spawning object
     * markers; spawnObject's cell check stops repeated scans from adding a second copy of a live
     * entity.
     */
    private void scrollHorizontal(int delta) {
        int oldColumn = cameraX / 16;
        cameraX += delta;
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The right clamp keeps cameraX + bufferWidth within the last tile: with 100 columns and a
        // 192-pixel buffer cameraX stops at 1600 - 192 + 15 = 1423, where (1423 + 192) / 16 = 100.
        if ((cameraX + bufferWidth) / 16 > levelColumns) {
            cameraX = levelColumns * 16 - bufferWidth;
            cameraX += 15;
        }
        int columnDelta = cameraX / 16 - oldColumn;
        if (columnDelta != 0) {
            // The origin moves one tile and wraps to the opposite end, which matches the ring only
            // for single-column steps, so callers move the camera by less than 16 pixels per call.
            bufferOffsetX += columnDelta * 16;
            if (bufferOffsetX < 0) {
                bufferOffsetX = bufferWidth - 16;
            } else if (bufferOffsetX >= bufferWidth) {
                bufferOffsetX = 0;
            }
            if (columnDelta > 0) {
                // Camera moved right: the entering column is the last one in the buffer, and its
                // slot is one tile behind the new origin in the ring.
                int column = (cameraX + bufferWidth - 16) / 16;
                int drawX;
                if ((drawX = bufferOffsetX + bufferWidth - 16) >= bufferWidth) {
                    drawX -= bufferWidth;
                }
                drawColumn(drawX, column);
                int row = cameraY / 16;
                // spawn objects a few columns ahead of the newly revealed one
                for (int i = 4; i < 8; i++) {
                    for (int j = 0; j < bufferRows + 16; j++) {
                        // Skips map rows and columns 0 and 1 and the last of each, which also
                        // keeps every index in range.
                        if (row + j - 8 > 1 && row + j - 8 < levelRows - 1 && column + i > 1 && column + i < levelColumns - 1) {
                            currentTile = levelMap.layers[1][row + j - 8][column + i] - 1;
                            // Layer 1 bytes are read one lower here, so a result below -1 means
                            // the stored byte was negative, an object marker.
                            if (currentTile < -1) {
                                spawnObject(currentTile, column + i, row + j - 8);
                            }
                        }
                    }
                }
                return;
            }
            // Camera moved left: the entering column is cameraX / 16 and goes into the new origin
            // slot; markers are looked for 4 to 7 columns to its left.
            int column = cameraX / 16;
            drawColumn(bufferOffsetX, column);
            int row = cameraY / 16;
            for (int i = 4; i < 8; i++) {
                for (int j = 0; j < bufferRows + 16; j++) {
                    if (row + j - 8 > 1 && row + j - 8 < levelRows - 1 && column - i > 1 && column - i < levelColumns - 1) {
                        currentTile = levelMap.layers[1][row + j - 8][column - i] - 1;
                        if (currentTile < -1) {
                            spawnObject(currentTile, column - i, row + j - 8);
                        }
                    }
                }
            }
        }
    }

    /**
     * Vertical twin of scrollHorizontal: clamps cameraY, moves bufferOffsetY one tile when a row
     * boundary is crossed, draws the entering row, then spawns markers in the 8 rows beyond that
     * edge across the buffer width plus 8 columns each side.
     */
    private void scrollVertical(int delta) {
        int oldRow = cameraY / 16;
        cameraY += delta;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if ((cameraY + bufferHeight) / 16 > levelRows) {
            cameraY = levelRows * 16 - bufferHeight;
            cameraY += 15;
        }
        int rowDelta = cameraY / 16 - oldRow;
        if (rowDelta != 0) {
            bufferOffsetY += rowDelta * 16;
            if (bufferOffsetY < 0) {
                bufferOffsetY = bufferHeight - 16;
            } else if (bufferOffsetY >= bufferHeight) {
                bufferOffsetY = 0;
            }
            // Moving down: the entering row is the buffer's last, and spawning covers it and the 7
            // rows below.
            if (rowDelta > 0) {
                int row = (cameraY + bufferHeight - 16) / 16;
                int drawY;
                if ((drawY = bufferOffsetY + bufferHeight - 16) >= bufferHeight) {
                    drawY -= bufferHeight;
                }
                drawRow(drawY, row);
                int column = cameraX / 16;
                for (int i = 0; i < bufferColumns + 16; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (row + j > 1 && row + j < levelRows - 1 && column + i - 8 > 1 && column + i - 8 < levelColumns - 1) {
                            currentTile = levelMap.layers[1][row + j][column + i - 8] - 1;
                            if (currentTile < -1) {
                                spawnObject(currentTile, column + i - 8, row + j);
                            }
                        }
                    }
                }
                return;
            }
            // Moving up: the entering row is cameraY / 16 at the new origin, and spawning covers
            // it and the 7 rows above.
            int row = cameraY / 16;
            drawRow(bufferOffsetY, row);
            int column = cameraX / 16;
            for (int i = 0; i < bufferColumns + 16; i++) {
                for (int j = 0; j < 8; j++) {
                    if (row - j > 1 && row - j < levelRows - 1 && column + i - 8 > 1 && column + i - 8 < levelColumns - 1) {
                        currentTile = levelMap.layers[1][row - j][column + i - 8] - 1;
                        if (currentTile < -1) {
                            spawnObject(currentTile, column + i - 8, row - j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances one tick. Modes are checked in a fixed order and most return early: pause menu,
     * intro dialog, game over, power change, completion panel, boss fall, death. Only then does
     * normal play run the timer, blinking tiles, power-up, enemies or bosses, projectiles,
     * platforms, input, movement and camera, in that order. Particles and popups animate in every
     * mode after pause and intro.
     */
    public final void update() {
        boolean upPressed = wasPressed(2);
        boolean downPressed = wasPressed(64);
        // Either of two key masks confirms in menus, dialogs and panels.
        boolean select = wasPressed(256) || wasPressed(65536);
        // playMusic(0, -1) is requested on every unpaused tick, so music is asked for again after
        // pause() stopped it.
        if (!paused) {
            TextFont.playMusic(0, -1);
        }
        if (paused) {
            updatePauseMenu(select);
            return;
        }
        // The pause key only works in normal play, not on panels, game over, a power change or
        // while dying.
        if (wasPressed(131072) && !levelComplete && !gameOver && !inTransition && !dying) {
            pause();
        }
        // Intro: held up or down scrolls the text by one line per tick; paint clamps the result.
        if (inIntro && !levelComplete) {
            if (isHeld(2)) {
                textScroll--;
            } else if (isHeld(64)) {
                textScroll++;
            }
            // During the slide input is ignored: 80 falls by 4 to 0 over 20 ticks and then turns
            // into -1.
            if (introCountdown > 0 && introStep > 0) {
                introCountdown -= 4;
                if (introCountdown <= 0) {
                    introCountdown = -1;
                }
                return;
            }
            // One tick after the slide ends the player animation is reset, and -2 records that it
            // has happened.
            if (introCountdown == -1 && introStep > 0) {
                playerSprite.setAnimation(1);
                introCountdown = -2;
                return;
            }
            // The first accept on the sliding page starts the slide and walking animations; every
            // accept advances a page and resets text scroll and layout.
            if (select) {
                if (introCountdown > 0 && introStep == 0) {
                    enemySprites[0].setSequence("1r");
                    playerSprite.setAnimation(3);
                }
                introStep++;
                textScroll = 0;
                bigFont.resetLayout();
                // Last page reached: level 21's ending returns to screen 0 with levelExit set, any
                // other intro loads the real level, taking the full-load path because inIntro is
                // still true, and counts its collectibles.
                if (introStep == stepLimits[stageKind]) {
                    if (levelIndex == 21) {
                        levelExit = true;
                        app.showScreen(0);
                        return;
                    }
                    loadLevel(false);
                    resetLevelStats();
                }
            }
            return;
        }
        updateParticles();
        updateScorePopups();
        // Game over waits 99 ticks after loadLevel set gameOverTime, then returns to screen 0.
        if (gameOver) {
            if (gameOverTime < frameTime - 99L) {
                app.showScreen(0);
            }
            return;
        }
        // Power change: step 0 waits for the first transform animation, step 1 holds the middle
        // animation until reloadPlayerSprites clears transitioning, step 2 plays the closing one
        // and then flips poweredUp and jump height. Nothing else moves meanwhile. Animations 0, 2
        // and 3 are used when gaining power, 1, 4 and 5 when losing it.
        if (inTransition) {
            transformSprite.update();
            switch (transitionStep) {
                case 0:
                    if (transformSprite.isFinished()) {
                        if (!poweredUp) {
                            transformSprite.setAnimation(2);
                        } else {
                            transformSprite.setAnimation(4);
                        }
                        transitionStep = 1;
                        return;
                    }
                    break;
                case 1:
                    if (!transitioning) {
                        if (!poweredUp) {
                            transformSprite.playAnimation(3);
                        } else {
                            transformSprite.playAnimation(5);
                        }
                        transitionStep = 2;
                        return;
                    }
                    break;
                case 2:
                    if (transformSprite.isFinished()) {
                        if (poweredUp) {
                            jumpVelocity = 12;
                            poweredUp = false;
                            inTransition = false;
                        } else {
                            jumpVelocity = 14;
                            poweredUp = true;
                            inTransition = false;
                        }
                        // For transitionDelay ticks afterwards a stompable enemy's contact takes
                        // the stomp branch of checkEnemyHit instead of hurting.
                        hurtCooldown = transitionDelay;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (hurtCooldown > 0) {
            hurtCooldown--;
        }
        // Completion panel state machine; levelIndex already points at the next level here.
        if (levelComplete) {
            switch (playState) {
                case 0:
                    // After 33 ticks: recompute bossLevel for the next level, add the 5000
                    // all-collected bonus and, for any level but 21, load the next map on a worker
                    // thread while the bonus counts down.
                    if (stateTime < frameTime - 33L) {
                        playState = 1;
                        levelReady = false;
                        bossLevel = false;
                        for (int i = 0; i < bossLevels.length; i++) {
                            if (levelIndex == bossLevels[i]) {
                                bossLevel = true;
                            }
                        }
                        // All gems and all coins collected, e.g. 3/3 and 10/10; a level holding
                        // none of either also qualifies since 0 == 0. bonusAwarded adds the bonus
                        // line to the panel.
                        if (gemsTotal == gemsCollected && coinsTotal == coinsCollected) {
                            score += 5000;
                            bonusAwarded = true;
                        }
                        if (levelIndex != 21) {
                            // the next level loads beside this thread: no particle is left to read its map meanwhile
                            particleSystem = new int[30][30][10];
                            new Thread() {
                                public final void run() {
                                    loadLevel(false);
                                }
                            }.start();
                            return;
                        }
                    }
                    break;
                case 1:
                    // Moves the time bonus into score at 50 per tick: a bonus of 40 counts 39 down
                    // to 0, adding 50 forty times for 2000 points, and the final -1 is reset to 0.
                    bonusCountdown--;
                    if (bonusCountdown >= 0) {
                        score += 50;
                    }
                    if (bonusCountdown < 0) {
                        bonusCountdown = 0;
                    }
                    // Waits for the background load to set levelReady, except at level 21 where
                    // nothing is loaded.
                    if (bonusCountdown <= 0 && levelReady || bonusCountdown <= 0 && levelIndex == 21) {
                        playState = 2;
                        bonusCountdown = 0;
                        blinkOn = false;
                        blinkTime = frameTime;
                        return;
                    }
                    break;
                case 2:
                    // The prompt blinks every 10 ticks from here on.
                    if (blinkTime < frameTime - 10L) {
                        blinkOn = !blinkOn;
                        blinkTime = frameTime;
                    }
                    // Accept: stores the level's records; at level 21 it saves and calls
                    // loadLevel, which shows the ending dialog because inIntro is false.
                    if (select) {
                        recordLevelStats();
                        if (levelIndex == 21) {
                            saveCheckpoint();
                            saveProgress();
                            levelComplete = false;
                            loadLevel(false);
                            return;
                        }
                        // Index values 3 to 18 in steps of 3 are checked after the increment, so
                        // the finished level was 2, 5, ... 17; these save a checkpoint and show
                        // playState 3 first.
                        if (levelIndex != 3 && levelIndex != 6 && levelIndex != 9 && levelIndex != 12 && levelIndex != 15
                                && levelIndex != 18) {
                            // coinsAtLevelStart came from the background load, taken before
                            // recordLevelStats added this level's coins, so this picks out coins
                            // held now but none before; it shows playState 4 before the choice in
                            // 5. With no coins, resetLevelStats clears levelComplete and the next
                            // level starts at once.
                            if (coinsAtLevelStart < 1 && totalCoins >= 1) {
                                playState = 4;
                                return;
                            }
                            if (totalCoins >= 1) {
                                playState = 5;
                                return;
                            }
                            resetLevelStats();
                            return;
                        }
                        saveCheckpoint();
                        saveProgress();
                        playState = 3;
                        return;
                    }
                    break;
                case 3:
                    if (blinkTime < frameTime - 10L) {
                        blinkOn = !blinkOn;
                        blinkTime = frameTime;
                    }
                    if (select) {
                        if (coinsAtLevelStart < 1 && totalCoins >= 1) {
                            playState = 4;
                            return;
                        }
                        if (totalCoins >= 1) {
                            playState = 5;
                            return;
                        }
                        resetLevelStats();
                        return;
                    }
                    break;
                case 4:
                    if (blinkTime < frameTime - 10L) {
                        blinkOn = !blinkOn;
                        blinkTime = frameTime;
                    }
                    if (select) {
                        continueSelected = false;
                        playState = 5;
                        return;
                    }
                    break;
                // Up highlights the upper option, down the lower. Accepting the upper one records
                // levelIndex, spends a coin and restarts through app.startGame; accepting the
                // lower one or pressing the pause key goes on to the next level.
                case 5:
                    if (upPressed) {
                        continueSelected = true;
                    } else if (downPressed) {
                        continueSelected = false;
                    }
                    if (select && continueSelected) {
                        lastLevelIndex = levelIndex;
                        levelDone = true;
                        totalCoins--;
                        app.startGame();
                    }
                    if (!wasPressed(131072) && (!select || continueSelected)) {
                        break;
                    }
                    resetLevelStats();
                    break;
                default:
                    break;
            }
            return;
        }
        // While the last boss falls off screen only the bosses move; updateBosses then ends the
        // level.
        if (bossDefeated) {
            updateBosses();
            return;
        }
        // Level timer; running out calls damagePlayer(true), which kills even a powered-up player.
        timeLeft -= 1L;
        if (timeLeft < 0L && !dying) {
            damagePlayer(true);
        }
        // The time display blinks every 5 ticks in the last 330 ticks, which is when it shows 10
        // or less (329 / 33 + 1 = 10).
        if (timeLeft < 330L) {
            if (blinkTime < frameTime - 5L) {
                blinkOn = !blinkOn;
                blinkTime = frameTime;
            }
        } else {
            blinkOn = false;
        }
        // Death: the death animation plays; once it ends or 20 ticks pass the fall animation
        // starts with upward speed 10, which drops by one per tick down to -gravity. When the
        // player is below the view the level reloads with a life spent.
        if (dying) {
            playerSprite.update();
            if (playerSprite.isFinished() || deathTime < frameTime - 20L && deathPhase != 1) {
                playerSprite.setAnimation(11);
                velY = 10;
                deathPhase = 1;
            }
            if (deathPhase != 1) {
                return;
            }
            playerY -= velY;
            if (velY > -gravity) {
                velY--;
            }
            if (playerY - cameraY > viewHeight) {
                loadLevel(true);
                resetLevelStats();
            }
            return;
        }
        if (blinkToggleTime < frameTime - 5L) {
            blinkToggleTime = frameTime;
            blinkState = !blinkState;
        }
        // Blinking tiles: cells whose raw value is 71, 84 or 79 are redrawn every tick over the
        // background with foreground frame 70/71, 83/84 or 78/79 chosen by blinkState. Only the
        // buffer-sized window from the camera is visited.
        int firstRow = cameraY / 16;
        int firstColumn = cameraX / 16;
        // animate blinking tiles in view
        for (int row = 0; row < bufferRows; row++) {
            if (row <= levelRows) {
                for (int column = 0; column < bufferColumns; column++) {
                    if (column <= levelColumns) {
                        byte tile;
                        if ((tile = levelMap.layers[1][firstRow + row][firstColumn + column]) == 71) {
                            if (blinkState) {
                                redrawTile(firstColumn + column, firstRow + row, true, 70);
                            } else {
                                redrawTile(firstColumn + column, firstRow + row, true, 71);
                            }
                        } else if (tile == 84) {
                            if (blinkState) {
                                redrawTile(firstColumn + column, firstRow + row, true, 83);
                            } else {
                                redrawTile(firstColumn + column, firstRow + row, true, 84);
                            }
                        } else if (tile == 79) {
                            if (blinkState) {
                                redrawTile(firstColumn + column, firstRow + row, true, 78);
                            } else {
                                redrawTile(firstColumn + column, firstRow + row, true, 79);
                            }
                        }
                    }
                }
            }
        }
        // Power-up float: the blink frame flips every 10 ticks, a sparkle is re-rolled every
        // randomInt(2) + 5 ticks at a random spot inside frame 0, and the item moves up by
        // floatOffsets[floatIndex] pixels per tick.
        if (powerUp[2] == 1) {
            if (powerUpBlinkTime < frameTime - 10L) {
                powerUpBlinkTime = frameTime;
                if (powerUp[3] == 0) {
                    powerUp[3] = 1;
                } else {
                    powerUp[3] = 0;
                }
            }
            if (sparkle[2] < 4) {
                sparkle[2]++;
            }
            if (sparkleTime < frameTime - sparkleInterval) {
                sparkleTime = frameTime;
                sparkleInterval = (byte) (randomInt(2) + 5);
                sparkle[0] = (byte) randomInt(hudSprite.frameWidth(0));
                sparkle[1] = (byte) randomInt(hudSprite.frameHeight(0));
                sparkle[2] = 0;
            }
            powerUp[1] -= floatOffsets[floatIndex];
            floatIndex++;
            if (floatIndex > floatOffsets.length - 1) {
                floatIndex = 0;
            }
            int powerUpX = powerUp[0];
            int powerUpY = powerUp[1];
            // Touching it without power starts the transform sequence and loads the matching
            // player sheet on a worker thread; with power already on it is worth 2000 points
            // instead.
            if (overlapsPlayer(powerUpX, powerUpY, hudSprite.frameWidth(0), hudSprite.frameHeight(0))) {
                powerUp[2] = 0;
                if (!poweredUp) {
                    transitioning = true;
                    inTransition = true;
                    transitionStep = 0;
                    transitionStart = frameTime;
                    hurtCooldown = transitionDelay;
                    if (!poweredUp) {
                        transformSprite.playAnimation(0);
                    } else {
                        transformSprite.playAnimation(1);
                    }
                    new Thread() {
                        public final void run() {
                            reloadPlayerSprites();
                        }
                    }.start();
                } else {
                    score += 2000;
                    addScorePopup(2000, powerUpX, powerUpY);
                }
            }
        }
        // A pickup that just started the transform ends this tick here.
        if (inTransition) {
            return;
        }
        playerSprite.update();
        if (bossLevel) {
            updateBosses();
        } else {
            updateEnemies();
        }
        updateProjectiles();
        // The velocity history shifts before input and movement, so prevVelY and prevPrevVelY hold
        // the last two ticks' final speeds while this tick changes velY.
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        prevPrevVelY = prevVelY;
        prevVelY = velY;
        // Three ticks at zero vertical speed mean standing; landed then permits jumping until
        // landedTimer, if set, runs out.
        if (velY == 0 && prevVelY == 0 && prevPrevVelY == 0 && !landed) {
            landed = true;
        }
        if (landed && landedTimer != 0) {
            landedTimer--;
            if (landedTimer == 0) {
                landed = false;
            }
        }
        // Platforms move before input and collision so landOn* can place and carry the player
        // first.
        updatePlatforms();
        if (playerSpriteSet != null) {
            handleInput();
        }
        // movePlayer returns false when the player fell out of the map or reached the exit; the
        // camera then stays put.
        if (!movePlayer()) {
            return;
        }
        // The camera follows by exactly the player's vertical step when the feet pass below
        // viewHeight - scrollMarginY while falling, or the head above scrollMarginY while rising.
        if (playerY - cameraY + playerHeight > viewHeight - scrollMarginY && playerY - prevPlayerY > 0) {
            scrollVertical(playerY - prevPlayerY);
        } else if (playerY - cameraY < scrollMarginY && playerY - prevPlayerY < 0) {
            scrollVertical(playerY - prevPlayerY);
        }
        // Horizontally the camera follows by the player's step and, if the player is still inside
        // the margin, by 2 more pixels so it catches up over a few ticks. The right-hand test adds
        // twice the player width, giving the right side a wider margin than the left.
        if (playerX < prevPlayerX) {
            if (playerX - cameraX - playerWidth < scrollMarginX) {
                scrollHorizontal(playerX - prevPlayerX);
            }
            if (playerX - cameraX - playerWidth < scrollMarginX) {
                scrollHorizontal(-2);
            }
        } else if (playerX > prevPlayerX) {
            if (playerX - cameraX + playerWidth * 2 > viewWidth - scrollMarginX && playerX - prevPlayerX > 0) {
                scrollHorizontal(playerX - prevPlayerX);
            }
            if (playerX - cameraX + playerWidth * 2 > viewWidth - scrollMarginX && playerX - prevPlayerX > 0) {
                scrollHorizontal(2);
            }
        }
    }

    /**
     * Runs on a worker thread during a power change: frees the player sheet and loads the other
     * one, testing poweredUp inverted because update flips it only at the end. It then sleeps in
     * 10 ms steps until transitionDuration ticks have passed since transitionStart and only then
     * clears transitioning, letting step 1 finish. A load failure is swallowed and still releases
     * the wait.
     */
    private void reloadPlayerSprites() {
        try {
            playerSpriteSet.dispose();
            playerSpriteSet = null;
            System.gc();
            Thread.yield();
            System.gc();
            if (poweredUp) {
                playerSpriteSet = new SpriteSet("/c.csa2", true);
            } else {
                playerSpriteSet = new SpriteSet("/sc.csa2", true);
            }
            playerSprite.setSpriteSet(playerSpriteSet);
            playerSprite.setAnimation(1);
        } catch (Exception exception) {}
        while (transitionStart > frameTime - transitionDuration) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {}
        }
        transitioning = false;
    }

    /**
     * Steps every live enemy slot: sleeping ones wake as the player nears, waking ones start
     * patrolling when their wake animation ends, far ones are freed, dying ones hop and fall, and
     * active ones check player contact, move, may fire once and turn at walls or ledges.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][0] != 0) {
                enemySprites[i].update();
                if (enemies[i][8] == 1) {
                    // Wakes when the player's box comes within 80 pixels of the enemy's left edge,
                    // with a type 3 dust burst at its centre and the Active sequence.
                    if (playerX + playerWidth > enemies[i][3] - 80 && playerX < enemies[i][3] + 80) {
                        enemies[i][8] = 2;
                        spawnParticles(enemies[i][3] + enemyPresets[enemies[i][0] - 1][4] / 2, enemies[i][4], 3, 0, 0);
                        enemySprites[i].playSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "Active");
                    }
                } else if (enemies[i][8] == 2) {
                    // Wake animation done: active, moving back (direction 1) with the matching
                    // move sequence.
                    if (enemySprites[i].isFinished()) {
                        enemies[i][8] = 0;
                        enemies[i][6] = 1;
                        if (enemyPresets[enemies[i][0] - 1][1] == 1) {
                            enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "l");
                        } else {
                            enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "d");
                        }
                    }
                } else if (enemies[i][3] < cameraX - 128) {
                    // Freed beyond 128 pixels outside the buffer, above the camera by 128, or
                    // below the map bottom plus a tile; scrolling may spawn it again from its cell
                    // later.
                    removeEnemy(i);
                } else if (enemies[i][3] > cameraX + bufferWidth + 128) {
                    removeEnemy(i);
                } else if (enemies[i][4] >= cameraY - 128 && enemies[i][4] <= (levelRows + 1) * 16) {
                    if (enemies[i][4] > cameraY + bufferHeight + 128) {
                        removeEnemy(i);
                    } else if (enemies[i][5] == -100) {
                        // -100: waits for the death animation, then switches to the Dead sequence
                        // with a hop speed of -5.
                        if (enemySprites[i].isFinished()) {
                            enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "Dead");
                            enemies[i][5] = -101;
                            enemies[i][9] = -5;
                        }
                    } else if (enemies[i][5] == -101) {
                        // -101: the speed rises by one before it is added, so y moves -4, -3, -2,
                        // -1, 0, 1, ...: a 10-pixel hop, then an ever faster fall until culled.
                        enemies[i][9]++;
                        enemies[i][4] += enemies[i][9];
                    } else if (!checkEnemyHit(i)) {
                        // checkEnemyHit returns true on any player contact, and the enemy then
                        // stays still this tick. Otherwise direction 0 moves along +x or +y at the
                        // preset speed and direction 1 the other way.
                        if (enemyPresets[enemies[i][0] - 1][1] == 1) {
                            if (enemies[i][6] == 0) {
                                enemies[i][3] += enemyPresets[enemies[i][0] - 1][2];
                            } else {
                                enemies[i][3] -= enemyPresets[enemies[i][0] - 1][2];
                            }
                        } else if (enemies[i][6] == 0) {
                            enemies[i][4] += enemyPresets[enemies[i][0] - 1][2];
                        } else {
                            enemies[i][4] -= enemyPresets[enemies[i][0] - 1][2];
                        }
                        // Each attack mode fires at most once per spawn, since firing sets the
                        // mode to 0. Mode 2 fires when the player is within attackRanges[2] = 20
                        // pixels either side; mode 3 fires type 2 at speed 3 or type 3 at -3 once
                        // the player is beyond the range on the side the enemy heads toward.
                        if (enemies[i][7] == 1) {
                            if (enemies[i][6] == 0) {
                                if (playerY > enemies[i][3] + attackRanges[enemies[i][7]]) {
                                    enemies[i][7] = 0;
                                    fireProjectile(i, enemyPresets[enemies[i][0] - 1][2], 0);
                                }
                            } else if (playerY < enemies[i][3] - attackRanges[enemies[i][7]]) {
                                enemies[i][7] = 0;
                                fireProjectile(i, 0, 0);
                            }
                        } else if (enemies[i][7] == 2) {
                            if (playerX > enemies[i][3] - attackRanges[enemies[i][7]]
                                    && playerX < enemies[i][3] + attackRanges[enemies[i][7]]) {
                                enemies[i][7] = 0;
                                fireProjectile(i, 0, 1);
                            }
                        } else if (enemies[i][7] == 3) {
                            if (enemies[i][6] == 0) {
                                if (playerX > enemies[i][3] + attackRanges[enemies[i][7]]) {
                                    enemies[i][7] = 0;
                                    fireProjectile(i, 3, 2);
                                }
                            } else if (playerX < enemies[i][3] - attackRanges[enemies[i][7]]) {
                                enemies[i][7] = 0;
                                fireProjectile(i, -3, 3);
                            }
                        }
                        // Probe cells: horizontal walkers test a row 8 pixels above and one 8
                        // below their bottom, vertical movers one row. The column ahead is the
                        // right edge moving forward and 5 pixels left of x moving back.
                        int upperRow;
                        int lowerRow;
                        if (enemyPresets[enemies[i][0] - 1][1] == 2) {
                            upperRow = enemies[i][4] / 16;
                            lowerRow = enemies[i][4] / 16;
                        } else {
                            upperRow = (enemies[i][4] - 8) / 16;
                            lowerRow = (enemies[i][4] + 8) / 16;
                        }
                        int leftColumn = (enemies[i][3] - 5) / 16;
                        int rightColumn = (enemies[i][3] + enemyPresets[enemies[i][0] - 1][4]) / 16;
                        // Turns around on a raw 2 to 62 tile in the upper row, a raw -1 marker,
                        // or, when the ledge flag is 0, an empty raw 0 cell in the lower row
                        // ahead.
                        if (enemies[i][6] == 0) {
                            if (levelMap.layers[1][upperRow][rightColumn] > 1 && levelMap.layers[1][upperRow][rightColumn] < 63
                                    || levelMap.layers[1][upperRow][rightColumn] == -1
                                    || (levelMap.layers[1][lowerRow][rightColumn] == 0
                                            || levelMap.layers[1][lowerRow][rightColumn] == 0)
                                            && enemyPresets[enemies[i][0] - 1][7] == 0) {
                                enemies[i][6] = 1;
                                if (enemyPresets[enemies[i][0] - 1][1] == 1) {
                                    enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "l");
                                } else {
                                    enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "d");
                                }
                            }
                        } else if (levelMap.layers[1][upperRow][leftColumn] > 1 && levelMap.layers[1][upperRow][leftColumn] < 63
                                || levelMap.layers[1][upperRow][leftColumn] == -1
                                || levelMap.layers[1][lowerRow][leftColumn] == 0 && enemyPresets[enemies[i][0] - 1][7] == 0) {
                            enemies[i][6] = 0;
                            if (enemyPresets[enemies[i][0] - 1][1] == 1) {
                                enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "r");
                            } else {
                                enemySprites[i].setSequence((enemyPresets[enemies[i][0] - 1][0] + 1) + "u");
                            }
                        }
                    }
                } else {
                    removeEnemy(i);
                }
            }
        }
    }

    /**
     * Puts a boss of the given type into the first free slot unless one from the same cell is
     * already live, copying health, direction, fire mode and draw-skip from bossPresets with
     * starting speed 2. Ignored while levelReady is true, so only loadLevel's rebuild adds bosses.
     */
    private void spawnBoss(int column, int row, int type) {
        if (levelReady) {
            return;
        }
        boolean exists = false;
        byte slot = -1;
        for (int i = 0; i < bosses.length; i++) {
            if (slot == -1 && bosses[i][0] == 0) {
                slot = (byte) i;
            }
            if (bosses[i][1] == column && bosses[i][2] == row) {
                exists = true;
            }
        }
        if (slot != -1 && !exists) {
            bosses[slot][0] = type;
            bosses[slot][1] = column;
            bosses[slot][2] = row;
            bosses[slot][3] = column * 16;
            // Type 5 starts 28 pixels higher; its first seven hop ticks in updateBosses lower it 1
            // + 2 + ... + 7 = 28 pixels onto the floor.
            if (type == 5) {
                bosses[slot][4] = (row + 1) * 16 - 28;
            } else {
                bosses[slot][4] = (row + 1) * 16;
            }
            bosses[slot][5] = bossPresets[bosses[slot][0] - 1][3];
            bosses[slot][6] = bossPresets[bosses[slot][0] - 1][1];
            bosses[slot][7] = bossPresets[bosses[slot][0] - 1][8];
            bosses[slot][8] = bossPresets[bosses[slot][0] - 1][9];
            bosses[slot][9] = 0;
            bosses[slot][10] = 2;
            bosses[slot][11] = 0;
            bosses[slot][12] = 0;
            bosses[slot][13] = 0;
            // Fire interval: 55 for type 1, 15 for types 3 and 4, 60 for the others.
            if (type == 1) {
                bosses[slot][14] = 55;
            } else if (type != 4 && type != 3) {
                bosses[slot][14] = 60;
            } else {
                bosses[slot][14] = 15;
            }
            enemySprites[slot].setSequence((bossPresets[bosses[slot][0] - 1][0] + 1) + "r");
        }
    }

    /**
     * Steps every live boss: dying and falling first, then player contact with 60 ticks of
     * immunity after a touch, then movement and firing per kind, and finally a wall and ledge turn
     * test for kinds other than 4. When the last boss has fallen out of view the level ends as at
     * the exit tile.
     */
    private void updateBosses() {
        for (int i = 0; i < bosses.length; i++) {
            if (bosses[i][0] != 0) {
                enemySprites[i].update();
                // -100: the bar shows full while the death animation plays; then the boss falls,
                // and if no other slot is live bossDefeated freezes the rest of play.
                if (bosses[i][5] == -100) {
                    bossDamage = 100;
                    if (enemySprites[i].isFinished()) {
                        enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "Dead");
                        bosses[i][5] = -101;
                        bosses[i][9] = -2;
                        boolean lastBoss = true;
                        for (int j = 0; j < bosses.length; j++) {
                            if (j != i && bosses[j][0] != 0) {
                                lastBoss = false;
                            }
                        }
                        if (lastBoss) {
                            bossDefeated = true;
                        }
                    }
                } else if (bosses[i][5] == -101) {
                    // -101: fall speed climbs from -2 to a cap of 5; past 128 pixels below the
                    // buffer the level ends if this was the last boss, else its slot is freed.
                    bossDamage = 100;
                    if (bosses[i][9] < 5) {
                        bosses[i][9]++;
                    }
                    bosses[i][4] += bosses[i][9];
                    if (bosses[i][4] > cameraY + bufferHeight + 128) {
                        boolean lastBoss = true;
                        for (int j = 0; j < bosses.length; j++) {
                            if (bosses[j][0] != 0 && j != i) {
                                lastBoss = false;
                            }
                        }
                        if (lastBoss) {
                            elapsedTime = (int) (3267L - timeLeft) / 33;
                            levelIndex++;
                            if (levelIndex > 21) {
                                levelIndex = 0;
                            }
                            levelComplete = true;
                            bonusCountdown = timeBonus;
                            stateTime = frameTime;
                        } else {
                            bosses[i][0] = 0;
                            bossDefeated = false;
                        }
                    }
                } else {
                    if (bosses[i][12] > 0) {
                        bosses[i][12]--;
                    }
                    // A touch, stomp or hurt, makes the boss immune for 60 ticks and skips its
                    // movement this tick.
                    if (bosses[i][12] <= 0 && checkBossHit(i)) {
                        bosses[i][12] = 60;
                    } else {
                        int kind = bosses[i][0] - 1;
                        switch (kind) {
                            case 0:
                            case 1:
                                // Phase 1 moves diagonally: direction 1 up-right, 3 down-left, 2
                                // down-right, 0 up-left; otherwise along one axis.
                                if (bosses[i][13] == 1) {
                                    if (bosses[i][6] == 1) {
                                        bosses[i][4] -= bosses[i][10];
                                        bosses[i][3] += bosses[i][10];
                                    } else if (bosses[i][6] == 3) {
                                        bosses[i][4] += bosses[i][10];
                                        bosses[i][3] -= bosses[i][10];
                                    } else if (bosses[i][6] == 2) {
                                        bosses[i][4] += bosses[i][10];
                                        bosses[i][3] += bosses[i][10];
                                    } else if (bosses[i][6] == 0) {
                                        bosses[i][4] -= bosses[i][10];
                                        bosses[i][3] -= bosses[i][10];
                                    }
                                } else if (bosses[i][6] == 1) {
                                    bosses[i][3] += bosses[i][10];
                                } else if (bosses[i][6] == 3) {
                                    bosses[i][3] -= bosses[i][10];
                                } else if (bosses[i][6] == 2) {
                                    bosses[i][4] += bosses[i][10];
                                } else if (bosses[i][6] == 0) {
                                    bosses[i][4] -= bosses[i][10];
                                }
                                // Kind 0 speeds up once hurt: speed 3 and interval 40, then at
                                // half health interval 30 and the diagonal phase, at a third speed
                                // 4. From 200 health: the first hit gives 150, 100 turns diagonal,
                                // 50 (below 66) gives speed 4.
                                if (kind == 0) {
                                    if (bosses[i][5] < bossPresets[bosses[i][0] - 1][3]) {
                                        bosses[i][10] = 3;
                                        bosses[i][14] = 40;
                                        if (bosses[i][5] <= bossPresets[bosses[i][0] - 1][3] / 2) {
                                            bosses[i][14] = 30;
                                            bosses[i][13] = 1;
                                        }
                                        if (bosses[i][5] <= bossPresets[bosses[i][0] - 1][3] / 3) {
                                            bosses[i][10] = 4;
                                        }
                                    }
                                    // The bar fills in quarters because each touch takes exactly
                                    // 50 from 200.
                                    if (bosses[i][5] == 150) {
                                        bossDamage = 25;
                                    } else if (bosses[i][5] == 100) {
                                        bossDamage = 50;
                                    } else if (bosses[i][5] == 50) {
                                        bossDamage = 75;
                                    }
                                }
                                // Field 11 is the fire cooldown; while positive it only counts
                                // down.
                                if (bosses[i][11] > 0) {
                                    bosses[i][11]--;
                                    break;
                                }
                                // Mode 1: kind 1 fires a type 5 shot at speed -3, plays 1Fire and
                                // switches to mode 2; kind 0 fires type 1 with no sideways speed
                                // and restarts the cooldown.
                                if (bosses[i][7] == 1) {
                                    if (kind == 1) {
                                        if (bosses[i][6] == 1) {
                                            fireProjectile(i, -3, 5);
                                        } else {
                                            fireProjectile(i, -3, 5);
                                        }
                                        enemySprites[i].playSequence("1Fire");
                                        bosses[i][7] = 2;
                                        break;
                                    }
                                    if (bosses[i][6] == 0) {
                                        bosses[i][11] = bosses[i][14];
                                        fireProjectile(i, 0, 1);
                                        break;
                                    }
                                    bosses[i][11] = bosses[i][14];
                                    fireProjectile(i, 0, 1);
                                    break;
                                }
                                // Mode 2 waits until the fire animation ends or the counter drops
                                // below -10, then returns to mode 1 with a fresh cooldown.
                                if (bosses[i][7] == 2) {
                                    bosses[i][11]--;
                                    if (!enemySprites[i].isFinished() && bosses[i][11] >= -10) {
                                        break;
                                    }
                                    enemySprites[i].setSequence("1r");
                                    bosses[i][7] = 1;
                                    bosses[i][11] = bosses[i][14];
                                }
                                break;
                            case 2:
                            case 3:
                                // Kinds 2 and 3 move along one axis and in mode 2 fire a type 4
                                // shot each cooldown: kind 2 at speed 4 while heading left
                                // (direction 3), kind 3 at -4 while heading right (direction 1).
                                if (bosses[i][6] == 1) {
                                    bosses[i][3] += bosses[i][10];
                                } else if (bosses[i][6] == 3) {
                                    bosses[i][3] -= bosses[i][10];
                                } else if (bosses[i][6] == 2) {
                                    bosses[i][4] += bosses[i][10];
                                } else if (bosses[i][6] == 0) {
                                    bosses[i][4] -= bosses[i][10];
                                }
                                if (bosses[i][11] > 0) {
                                    bosses[i][11]--;
                                    break;
                                }
                                if (bosses[i][7] == 2) {
                                    if (kind == 2 && bosses[i][6] == 3) {
                                        bosses[i][11] = bosses[i][14];
                                        fireProjectile(i, 4, 4);
                                        break;
                                    }
                                    if (kind == 3 && bosses[i][6] == 1) {
                                        bosses[i][11] = bosses[i][14];
                                        fireProjectile(i, -4, 4);
                                    }
                                }
                                break;
                            case 4: {
                                // jumping boss: rises while the counter is above -7, then walks
                                if (bosses[i][11] > -7) {
                                    // The counter drops by one per tick and is subtracted from y:
                                    // from 8 the boss rises 7 + 6 + ... + 1 = 28 pixels and drops
                                    // the same 28 by -7, moving 2 pixels sideways each tick.
                                    bosses[i][11]--;
                                    if (bosses[i][6] == 1) {
                                        bosses[i][3] += 2;
                                    } else if (bosses[i][6] == 3) {
                                        bosses[i][3] -= 2;
                                    }
                                    bosses[i][4] -= bosses[i][11];
                                    break;
                                }
                                // Once hurt (phase 1) the landing switches to the 1rl or 1rr
                                // sequence a single time and parks the counter at -8; otherwise
                                // the boss walks at its speed.
                                if (bosses[i][11] == -7 && bosses[i][13] == 1) {
                                    bosses[i][11] = -8;
                                    if (bosses[i][6] == 1) {
                                        enemySprites[i].setSequence("1rl");
                                    } else if (bosses[i][6] == 3) {
                                        enemySprites[i].setSequence("1rr");
                                    }
                                } else if (bosses[i][6] == 1) {
                                    bosses[i][3] += bosses[i][10];
                                } else if (bosses[i][6] == 3) {
                                    bosses[i][3] -= bosses[i][10];
                                }
                                // Once hurt: speed 6 and phase 1; at half health speed 9.
                                if (bosses[i][5] < bossPresets[bosses[i][0] - 1][3]) {
                                    bosses[i][10] = 6;
                                    bosses[i][13] = 1;
                                    if (bosses[i][5] <= bossPresets[bosses[i][0] - 1][3] / 2) {
                                        bosses[i][10] = 9;
                                    }
                                }
                                // A raw -1 marker at the right-edge probe reverses the boss with a
                                // new hop of 8; off-map probes skip the rest of this boss's tick.
                                int row = (bosses[i][4] - 8) / 16;
                                int column = (bosses[i][3] + bossPresets[bosses[i][0] - 1][4]) / 16;
                                if (row < levelRows && column < levelColumns) {
                                    if (bosses[i][6] == 1) {
                                        if (levelMap.layers[1][row][column] == -1) {
                                            bosses[i][11] = 8;
                                            bosses[i][6] = 3;
                                            enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "l");
                                        }
                                        break;
                                    }
                                    if (bosses[i][6] == 3 && levelMap.layers[1][row][column] == -1) {
                                        bosses[i][11] = 8;
                                        bosses[i][6] = 1;
                                        enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "r");
                                    }
                                    break;
                                }
                                continue;
                            }
                            default:
                                break;
                        }
                        // Same wall and ledge test as for enemies, probing at the boss's right
                        // edge. Without phase 1 a blocked boss reverses along its axis, 0 and 2
                        // swapping, 1 and 3 swapping; with phase 1 it turns a quarter: 0 to 3, 3
                        // to 2, 2 to 1, 1 to 0.
                        if (kind != 4) {
                            int upperRow = (bosses[i][4] - 8) / 16;
                            int lowerRow = (bosses[i][4] + 8) / 16;
                            int column = (bosses[i][3] + bossPresets[bosses[i][0] - 1][4]) / 16;
                            if (bosses[i][6] == 0) {
                                if (levelMap.layers[1][upperRow][column] > 1 && levelMap.layers[1][upperRow][column] < 63
                                        || levelMap.layers[1][upperRow][column] == -1
                                        || (levelMap.layers[1][lowerRow][column] == 0 || levelMap.layers[1][lowerRow][column] == 0)
                                                && bossPresets[bosses[i][0] - 1][7] == 0) {
                                    if (bosses[i][13] == 1) {
                                        bosses[i][6] = 3;
                                    } else {
                                        bosses[i][6] = 2;
                                    }
                                    enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "l");
                                }
                            } else if (bosses[i][6] == 2) {
                                if (levelMap.layers[1][upperRow][column] > 1 && levelMap.layers[1][upperRow][column] < 63
                                        || levelMap.layers[1][upperRow][column] == -1
                                        || (levelMap.layers[1][lowerRow][column] == 0 || levelMap.layers[1][lowerRow][column] == 0)
                                                && bossPresets[bosses[i][0] - 1][7] == 0) {
                                    if (bosses[i][13] == 1) {
                                        bosses[i][6] = 1;
                                    } else {
                                        bosses[i][6] = 0;
                                    }
                                    enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "r");
                                }
                            } else if (bosses[i][6] == 1) {
                                if (levelMap.layers[1][upperRow][column] > 1 && levelMap.layers[1][upperRow][column] < 63
                                        || levelMap.layers[1][upperRow][column] == -1
                                        || (levelMap.layers[1][lowerRow][column] == 0 || levelMap.layers[1][lowerRow][column] == 0)
                                                && bossPresets[bosses[i][0] - 1][7] == 0) {
                                    if (bosses[i][13] == 1) {
                                        bosses[i][6] = 0;
                                    } else {
                                        bosses[i][6] = 3;
                                    }
                                    enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "l");
                                }
                            } else if (bosses[i][6] == 3 && (levelMap.layers[1][upperRow][column] > 1
                                    && levelMap.layers[1][upperRow][column] < 63 || levelMap.layers[1][upperRow][column] == -1
                                    || (levelMap.layers[1][lowerRow][column] == 0 || levelMap.layers[1][lowerRow][column] == 0)
                                            && bossPresets[bosses[i][0] - 1][7] == 0)) {
                                if (bosses[i][13] == 1) {
                                    bosses[i][6] = 2;
                                } else {
                                    bosses[i][6] = 1;
                                }
                                enemySprites[i].setSequence((bossPresets[bosses[i][0] - 1][0] + 1) + "r");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves three kinds of platform and lets each catch or carry the player. Moving ones always
     * travel and change direction on marker tiles, switch platforms travel only after their switch
     * is touched but can be stood on while still, and falling ones drop once stood on. All are
     * freed or skipped beyond 128 pixels from the buffer.
     */
    private void updatePlatforms() {
        for (int i = 0; i < movingPlatforms.length; i++) {
            if (movingPlatforms[i][0] != 0) {
                if (movingPlatforms[i][3] < cameraX - 128) {
                    removeMovingPlatform(i);
                } else if (movingPlatforms[i][3] > cameraX + bufferWidth + 128) {
                    removeMovingPlatform(i);
                } else {
                    // The x change is passed as old minus new because landOn* subtract it, which
                    // moves the player by the platform's own step.
                    short oldX = movingPlatforms[i][3];
                    if (movingPlatforms[i][5] == 0) {
                        movingPlatforms[i][4] -= movingPlatformPresets[movingPlatforms[i][0] - 1][2];
                    } else if (movingPlatforms[i][5] == 2) {
                        movingPlatforms[i][4] += movingPlatformPresets[movingPlatforms[i][0] - 1][2];
                    } else if (movingPlatforms[i][5] == 1) {
                        movingPlatforms[i][3] += movingPlatformPresets[movingPlatforms[i][0] - 1][2];
                    } else if (movingPlatforms[i][5] == 3) {
                        movingPlatforms[i][3] -= movingPlatformPresets[movingPlatforms[i][0] - 1][2];
                    }
                    landOnMovingPlatform(i, oldX - movingPlatforms[i][3]);
                    // Marker probe: the top row when rising, the row at the bottom edge when
                    // sinking, and the row just above the platform at its right or left end when
                    // moving sideways.
                    int topRow = movingPlatforms[i][4] / 16;
                    int bottomRow = (movingPlatforms[i][4] + 16 - 1) / 16;
                    int aboveRow = (movingPlatforms[i][4] - 1) / 16;
                    int leftColumn = (movingPlatforms[i][3] + 1) / 16;
                    int rightColumn = (movingPlatforms[i][3] + 16 - 1) / 16;
                    short tile = 0;
                    if (movingPlatforms[i][5] == 0) {
                        tile = levelMap.layers[1][topRow][leftColumn];
                    } else if (movingPlatforms[i][5] == 2) {
                        tile = levelMap.layers[1][bottomRow][leftColumn];
                    } else if (movingPlatforms[i][5] == 1) {
                        tile = levelMap.layers[1][aboveRow][rightColumn];
                    } else if (movingPlatforms[i][5] == 3) {
                        tile = levelMap.layers[1][aboveRow][leftColumn];
                    }
                    // tiles 32..36 redirect the platform
                    short marker;
                    if ((marker = (short) (tile & 0x7f)) >= 32 && marker <= 36) {
                        // Marker 33 sets direction 0 (up), 34 right, 35 down, 36 left; 32 gives
                        // -1, which matches no move branch and stops the platform.
                        movingPlatforms[i][5] = (short) (marker - 32 - 1);
                    }
                }
            }
        }
        // Switch platform i moves only while switchesOn[i]; outside the range it is skipped, never
        // freed.
        for (int i = 0; i < switchPlatforms.length; i++) {
            if (switchPlatforms[i][3] >= cameraX - 128 && switchPlatforms[i][3] <= cameraX + bufferWidth + 128) {
                if (switchPlatforms[i][0] != 0 && switchesOn[i]) {
                    short oldX = switchPlatforms[i][3];
                    if (switchPlatforms[i][5] == 0) {
                        switchPlatforms[i][4] -= switchPlatformPresets[switchPlatforms[i][0] - 1][2];
                    } else if (switchPlatforms[i][5] == 2) {
                        switchPlatforms[i][4] += switchPlatformPresets[switchPlatforms[i][0] - 1][2];
                    } else if (switchPlatforms[i][5] == 1) {
                        switchPlatforms[i][3] += switchPlatformPresets[switchPlatforms[i][0] - 1][2];
                    } else if (switchPlatforms[i][5] == 3) {
                        switchPlatforms[i][3] -= switchPlatformPresets[switchPlatforms[i][0] - 1][2];
                    }
                    landOnSwitchPlatform(i, oldX - switchPlatforms[i][3]);
                    int topRow = switchPlatforms[i][4] / 16;
                    int bottomRow = (switchPlatforms[i][4] + 16 - 1) / 16;
                    int aboveRow = (switchPlatforms[i][4] - 1) / 16;
                    int leftColumn = (switchPlatforms[i][3] + 1) / 16;
                    int rightColumn = (switchPlatforms[i][3] + 16 - 1) / 16;
                    short tile = 0;
                    if (switchPlatforms[i][5] == 0) {
                        tile = levelMap.layers[1][topRow][leftColumn];
                    } else if (switchPlatforms[i][5] == 2) {
                        tile = levelMap.layers[1][bottomRow][leftColumn];
                    } else if (switchPlatforms[i][5] == 1) {
                        tile = levelMap.layers[1][aboveRow][rightColumn];
                    } else if (switchPlatforms[i][5] == 3) {
                        tile = levelMap.layers[1][aboveRow][leftColumn];
                    }
                    short marker;
                    if ((marker = (short) (tile & 0x7f)) >= 32 && marker <= 36) {
                        switchPlatforms[i][5] = (short) (marker - 32 - 1);
                    }
                } else if (switchPlatforms[i][0] != 0) {
                    // A still switch platform holds the player without carrying.
                    landOnSwitchPlatform(i, 0);
                }
            }
        }
        for (int i = 0; i < fallingPlatforms.length; i++) {
            if (fallingPlatforms[i][0] != 0) {
                if (fallingPlatforms[i][3] < cameraX - 128) {
                    removeFallingPlatform(i);
                } else if (fallingPlatforms[i][3] > cameraX + bufferWidth + 128) {
                    removeFallingPlatform(i);
                } else if (fallingPlatforms[i][4] > cameraY + bufferHeight + 128) {
                    removeFallingPlatform(i);
                } else if (fallingPlatforms[i][4] < cameraY - 128) {
                    removeFallingPlatform(i);
                } else {
                    short oldX = fallingPlatforms[i][3];
                    // Fall speed rises by a quarter pixel per tick to gravity * 4 = 32, so the
                    // drop is 0, 0, 0, 1, 1, ... pixels and tops out at 8 per tick.
                    if (fallingPlatforms[i][5] == 1) {
                        if (fallingPlatforms[i][6] < gravity * 4) {
                            fallingPlatforms[i][6]++;
                        }
                        fallingPlatforms[i][4] += fallingPlatforms[i][6] / 4;
                    }
                    // Standing on it once starts the fall for good.
                    if (landOnFallingPlatform(i, oldX - fallingPlatforms[i][3])) {
                        fallingPlatforms[i][5] = 1;
                    }
                }
            }
        }
    }

    /**
     * Hurts the player. Returns true when the hit is absorbed: ignored during the warm-up, or a
     * non-fatal hit on a powered-up player, which starts the power-down transform and sprite
     * reload. Otherwise it starts dying, stores elapsedTime and returns false. checkEnemyHit and
     * checkBossHit damage the touched foe only on true.
     */
    private boolean damagePlayer(boolean fatal) {
        if (preloading) {
            return true;
        }
        if (poweredUp && !fatal) {
            transitioning = true;
            inTransition = true;
            transitionStep = 0;
            transitionStart = frameTime;
            hurtCooldown = transitionDelay;
            if (!poweredUp) {
                transformSprite.playAnimation(0);
            } else {
                transformSprite.playAnimation(1);
            }
            new Thread() {
                public final void run() {
                    reloadPlayerSprites();
                }
            }.start();
            return true;
        }
        deathTime = frameTime;
        playerSprite.playAnimation(10);
        dying = true;
        elapsedTime = (int) (3267L - timeLeft) / 33;
        return false;
    }

    /**
     * Clearing type and spawn cell frees the slot and lets that map cell spawn again; spawnObject
     * rewrites every field on reuse.
     */
    private void removeEnemy(int index) {
        enemies[index][0] = 0;
        enemies[index][1] = 0;
        enemies[index][2] = 0;
    }

    /**
     * Same as removeEnemy for moving platforms.
     */
    private void removeMovingPlatform(int index) {
        movingPlatforms[index][0] = 0;
        movingPlatforms[index][1] = 0;
        movingPlatforms[index][2] = 0;
    }

    /**
     * Same as removeEnemy for falling platforms.
     */
    private void removeFallingPlatform(int index) {
        fallingPlatforms[index][0] = 0;
        fallingPlatforms[index][1] = 0;
        fallingPlatforms[index][2] = 0;
    }

    /**
     * Only the type is cleared; fireProjectile rewrites the fields it uses.
     */
    private void removeProjectile(int index) {
        projectiles[index][0] = 0;
    }

    /**
     * Reads keys for firing, jumping, standing up, walking and crouching, sets playerAnimState and
     * the sprite animation, and finally applies velX to playerX; movePlayer undoes the step if it
     * runs into a wall.
     */
    private void handleInput() {
        // Firing needs power and no crouch; while held it plays the start then loop fire animation
        // and, at least 2 ticks apart, emits a type 1 or 2 particle burst from the side the player
        // faces, carrying the player's speed.
        if (isHeld(256) && !crouching && poweredUp) {
            fireState = 1;
            if (playerAnimState != 0 && playerAnimState != 2 && playerAnimState != 4 && playerAnimState != 6
                    && playerAnimState != 8) {
                if (playerAnimState == 1 || playerAnimState == 3 || playerAnimState == 5 || playerAnimState == 7
                        || playerAnimState == 9) {
                    if (playerAnimState != 9) {
                        playerSprite.playAnimation(12);
                        playerAnimState = 9;
                    } else if (playerSprite.isFinished()) {
                        playerSprite.playAnimation(14);
                    }
                    if (lastShotTime < frameTime - 1L) {
                        spawnParticles(playerX + 23, playerY + playerHeight - 10, 1, velX, velY / 2);
                        lastShotTime = frameTime;
                    }
                }
            } else {
                if (playerAnimState != 8) {
                    playerSprite.playAnimation(13);
                    playerAnimState = 8;
                } else if (playerSprite.isFinished()) {
                    playerSprite.playAnimation(15);
                }
                if (lastShotTime < frameTime - 1L) {
                    spawnParticles(playerX + 2, playerY + playerHeight - 10, 2, velX, velY / 2);
                    lastShotTime = frameTime;
                }
            }
        } else if (fireState == 1) {
            if (playerAnimState == 8) {
                playerAnimState = 4;
            } else if (playerAnimState == 9) {
                playerAnimState = 5;
            }
            fireState = 2;
        }
        // Up while crouching stands up only if neither cell at the player's top row holds a raw 1
        // to 52 tile; otherwise up jumps when standing (three zero speeds) or while landed is
        // still set.
        if (wasPressed(2)) {
            if (crouching) {
                int leftColumn = playerX / 16;
                int rightColumn = (playerX + playerWidth) / 16;
                int row = playerY / 16;
                byte leftTile = levelMap.layers[1][row][leftColumn];
                byte rightTile = levelMap.layers[1][row][rightColumn];
                if ((leftTile < 1 || leftTile > 52) && (rightTile < 1 || rightTile > 52)) {
                    crouching = false;
                    crouchOffset = 0;
                    if (playerAnimState != 0 && playerAnimState != 2 && playerAnimState != 4 && playerAnimState != 6
                            || velY != 0 || prevPrevVelY == 1) {
                        if ((playerAnimState == 1 || playerAnimState == 3 || playerAnimState == 5 || playerAnimState == 7)
                                && velY == 0 && prevPrevVelY != 1) {
                            playerAnimState = 7;
                            playerSprite.setAnimation(1);
                        }
                    } else {
                        playerAnimState = 6;
                        playerSprite.setAnimation(0);
                    }
                }
            } else if (velY == 0 && prevVelY == 0 && prevPrevVelY == 0 || landed) {
                landed = false;
                landedTimer = 0;
                velY = jumpVelocity;
                if (playerAnimState != 1 && playerAnimState != 3) {
                    if (playerAnimState == 0 || playerAnimState == 2) {
                        playerSprite.setAnimation(4);
                        playerAnimState = 4;
                    }
                } else {
                    playerSprite.setAnimation(5);
                    playerAnimState = 5;
                }
            }
        }
        // Walking: on foot velX jumps straight to 5 either way, while crouching it ramps by one
        // per tick to 4. The animation only changes when velY is 0 and prevPrevVelY is not 1.
        if (isHeld(32) && fireState != 1) {
            if (crouching) {
                if (playerAnimState != 1 && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 1;
                    playerSprite.setAnimation(8);
                }
                velX++;
                if (velX > 4) {
                    velX = 4;
                }
            } else {
                if (playerAnimState != 1 && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 1;
                    playerSprite.setAnimation(3);
                }
                velX += 5;
                if (velX > 5) {
                    velX = 5;
                }
            }
        } else if (isHeld(4) && fireState != 1) {
            if (crouching) {
                if (playerAnimState != 0 && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 0;
                    playerSprite.setAnimation(9);
                }
                velX--;
                if (velX < -4) {
                    velX = -4;
                }
            } else {
                if (playerAnimState != 0 && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 0;
                    playerSprite.setAnimation(2);
                }
                velX -= 5;
                if (velX < -5) {
                    velX = -5;
                }
            }
        } else if (wasPressed(64) && fireState != 1) {
            // Down crouches, lowering the head by crouchOffset 18.
            crouching = true;
            crouchOffset = 18;
            if (playerAnimState != 0 && playerAnimState != 2 && playerAnimState != 4 || velY != 0 || prevPrevVelY == 1) {
                if ((playerAnimState == 1 || playerAnimState == 3 || playerAnimState == 5) && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 7;
                    playerSprite.setAnimation(6);
                }
            } else {
                playerAnimState = 6;
                playerSprite.setAnimation(7);
            }
        } else {
            // No key: velX decays by one per tick toward 0, from 5 to 0 in five ticks, and the
            // standing or crouching idle animation for the facing side is chosen.
            if (velX < 0) {
                velX++;
            } else if (velX > 0) {
                velX--;
            }
            if (playerAnimState != 0 && playerAnimState != 4 && playerAnimState != 6 || velY != 0 || prevPrevVelY == 1) {
                if ((playerAnimState == 1 || playerAnimState == 5 || playerAnimState == 7) && velY == 0 && prevPrevVelY != 1) {
                    playerAnimState = 3;
                    if (crouching) {
                        playerSprite.setAnimation(6);
                    } else {
                        playerSprite.setAnimation(1);
                    }
                }
            } else {
                playerAnimState = 2;
                if (crouching) {
                    playerSprite.setAnimation(7);
                } else {
                    playerSprite.setAnimation(0);
                }
            }
        }
        playerX += velX;
    }

    /**
     * Resolves the player's step against the map: clamps to the edges, kills on reaching the
     * bottom tile row, undoes sideways steps into solid tiles, collects items, ends the level on
     * the exit tile and sets switches, then applies ceiling, ground and gravity and snaps the feet
     * to the grid. Returns false on death or exit so update skips scrolling.
     */
    private boolean movePlayer() {
        if (playerX < 0) {
            playerX = 0;
        }
        // The last map column acts as a wall.
        if (playerX + playerWidth > (levelColumns - 1) * 16) {
            playerX = prevPlayerX;
        }
        // Feet within 16 pixels of the map bottom is a fatal fall.
        if (playerY + playerHeight + 16 > levelRows * 16) {
            damagePlayer(true);
            return false;
        }
        // The wall test uses the cells at the feet (2 pixels above the bottom) and at the head on
        // the leading edge; raw 2 to 53 block sideways.
        int leftColumn = playerX / 16;
        int rightColumn = (playerX + playerWidth) / 16;
        int footRow = (playerY + playerHeight - 2) / 16;
        int headRow = (playerY + crouchOffset + 2) / 16;
        if (prevPlayerX != playerX) {
            int footLeft = levelMap.layers[1][footRow][leftColumn] - 1;
            int footRight = levelMap.layers[1][footRow][rightColumn] - 1;
            int headLeft = levelMap.layers[1][headRow][leftColumn] - 1;
            int headRight = levelMap.layers[1][headRow][rightColumn] - 1;
            if (prevPlayerX < playerX) {
                if (footRight >= 1 && footRight <= 52 || headRight >= 1 && headRight <= 52) {
                    playerX = prevPlayerX;
                }
            } else if (prevPlayerX > playerX && (footLeft >= 1 && footLeft <= 52 || headLeft >= 1 && headLeft <= 52)) {
                playerX = prevPlayerX;
            }
        }
        // Item, exit and switch scan over a 3 by 3 cell block starting 2 pixels inside the
        // top-left of the box.
        int startColumn = (playerX + 2) / 16;
        int startRow = (playerY + crouchOffset + 2) / 16;
        for (int row = startRow; row < 3 + startRow; row++) {
            for (int column = startColumn; column < 3 + startColumn; column++) {
                int tile;
                if ((tile = levelMap.layers[1][row][column] - 1) >= 74 && tile <= 79) {
                    collectItem(tile, row, column);
                }
                // Tile 80 (raw 81) is the exit: the index advances and wraps past 21 to 0 before
                // the panel, which is why the panel and recordLevelStats use levelIndex - 1.
                if (tile == 80) {
                    elapsedTime = (int) (3267L - timeLeft) / 33;
                    levelIndex++;
                    if (levelIndex > 21) {
                        levelIndex = 0;
                    }
                    levelComplete = true;
                    bonusCountdown = timeBonus;
                    stateTime = frameTime;
                    return false;
                }
                // Object markers are masked to 7 bits so switch ids 88 to 103 can be matched;
                // touching one turns on platform slot tile - 88.
                if (tile < -1) {
                    tile &= 0x7f;
                }
                if (tile >= 88 && tile <= 103) {
                    switchesOn[tile - 88] = true;
                }
            }
        }
        // Ground is raw 2 to 64 under either foot, ceiling raw 2 to 53 at either head cell. A
        // ceiling puts the player back at prevPlayerY; standing stops the fall and resets the
        // stomp combo; otherwise velY drops by one per tick to -gravity, so a jump at 12 rises 11
        // + 10 + ... + 1 = 66 pixels and at 14 rises 91.
        int bottomLeftColumn = playerX / 16;
        int bottomRightColumn = (playerX + playerWidth) / 16;
        int bottomRow = (playerY + playerHeight) / 16;
        int bottomLeft = levelMap.layers[1][bottomRow][bottomLeftColumn] - 1;
        int bottomRight = levelMap.layers[1][bottomRow][bottomRightColumn] - 1;
        int topLeft = levelMap.layers[1][headRow][bottomLeftColumn] - 1;
        int topRight = levelMap.layers[1][headRow][bottomRightColumn] - 1;
        if (bottomLeft >= 1 && bottomLeft <= 63 || bottomRight >= 1 && bottomRight <= 63 || velY > 0) {
            if (topLeft >= 1 && topLeft <= 52 || topRight >= 1 && topRight <= 52) {
                playerY = prevPlayerY;
                velY = 0;
            } else if (velY <= 0) {
                stompCombo = 0;
                velY = 0;
            } else if (velY > -gravity) {
                velY--;
            }
        } else {
            // Losing support at rest starts the 8-tick landed timer, still allowing a jump.
            if (velY == 0 && prevVelY != 1) {
                landedTimer = 8;
            }
            if (velY > -gravity) {
                velY--;
            }
        }
        playerY -= velY;
        if (prevVelY != 1 && velY == 0) {
            // snap feet to the tile grid
            int offset;
            // Rounds the feet to the nearer tile boundary: 5 pixels into a tile moves up 5, 12
            // pixels in moves down 4.
            if ((offset = (playerY + playerHeight) % 16) != 0 && offset < 8) {
                playerY -= offset;
            } else if (offset != 0) {
                playerY += 16 - offset;
            }
        }
        // Above the map top the vertical step is undone.
        if (playerY < 0) {
            playerY = prevPlayerY;
            velY = 0;
        }
        return true;
    }

    /**
     * Resolves contact with enemy index. The touch is harmful when the player falls no faster than
     * 1 with the middle at or below the enemy's top and no cooldown runs, or when the type cannot
     * be stomped; the player is hurt and, if that was absorbed, the enemy loses 50. Otherwise it
     * is a stomp: combo score, 50 damage, a bounce of 10 and the player put back to the previous
     * height. Returns true on any contact.
     */
    private boolean checkEnemyHit(int index) {
        short x = enemies[index][3];
        short y = enemies[index][4];
        short width = enemyPresets[enemies[index][0] - 1][4];
        short height = enemyPresets[enemies[index][0] - 1][5];
        if (overlapsPlayer(x, y, width, height)) {
            if (velY >= -1 && playerY + (playerHeight - crouchOffset) / 2 >= y - height && hurtCooldown <= 0
                    || enemyPresets[enemies[index][0] - 1][11] != 1) {
                if (damagePlayer(false)) {
                    enemies[index][5] -= 50;
                    // Health at or below zero starts the death animation for the enemy's
                    // direction; the -100 and -101 checks keep a dying enemy from restarting it.
                    if (enemies[index][5] <= 0 && enemies[index][5] != -100 && enemies[index][5] != -101) {
                        enemies[index][5] = -100;
                        if (enemies[index][6] == 0) {
                            enemySprites[index].playSequence((enemyPresets[enemies[index][0] - 1][0] + 1) + "Diel");
                        } else {
                            enemySprites[index].playSequence((enemyPresets[enemies[index][0] - 1][0] + 1) + "Dier");
                        }
                    }
                }
                return true;
            }
            // Combo example: an enemy worth 100 stomped third in a row scores 100 * 3 = 300.
            score += enemyPresets[enemies[index][0] - 1][6] * (stompCombo + 1);
            addScorePopup(enemyPresets[enemies[index][0] - 1][6] * (stompCombo + 1), playerX + 5, playerY + playerHeight / 2);
            enemies[index][5] -= 50;
            if (enemies[index][5] <= 0 && enemies[index][5] != -100 && enemies[index][5] != -101) {
                enemies[index][5] = -100;
                if (enemies[index][6] == 0) {
                    enemySprites[index].playSequence((enemyPresets[enemies[index][0] - 1][0] + 1) + "Diel");
                } else {
                    enemySprites[index].playSequence((enemyPresets[enemies[index][0] - 1][0] + 1) + "Dier");
                }
            }
            stompCombo++;
            velY = 10;
            playerY = prevPlayerY;
            return true;
        }
        return false;
    }

    /**
     * Same contact rules as checkEnemyHit with bossPresets, except the harmful branch needs velY
     * of 0 or more rather than -1 or more.
     */
    private boolean checkBossHit(int index) {
        int x = bosses[index][3];
        int y = bosses[index][4];
        short width = bossPresets[bosses[index][0] - 1][4];
        short height = bossPresets[bosses[index][0] - 1][5];
        if (overlapsPlayer(x, y, width, height)) {
            if (velY >= 0 && playerY + (playerHeight - crouchOffset) / 2 >= y - height && hurtCooldown <= 0
                    || bossPresets[bosses[index][0] - 1][11] != 1) {
                if (damagePlayer(false)) {
                    bosses[index][5] -= 50;
                    if (bosses[index][5] <= 0 && bosses[index][5] != -100 && bosses[index][5] != -101) {
                        bosses[index][5] = -100;
                        if (bosses[index][6] == 0) {
                            enemySprites[index].playSequence((bossPresets[bosses[index][0] - 1][0] + 1) + "Diel");
                        } else {
                            enemySprites[index].playSequence((bossPresets[bosses[index][0] - 1][0] + 1) + "Dier");
                        }
                    }
                }
                return true;
            }
            score += bossPresets[bosses[index][0] - 1][6] * (stompCombo + 1);
            addScorePopup(bossPresets[bosses[index][0] - 1][6] * (stompCombo + 1), playerX + 5, playerY + playerHeight / 2);
            bosses[index][5] -= 50;
            if (bosses[index][5] <= 0 && bosses[index][5] != -100 && bosses[index][5] != -101) {
                bosses[index][5] = -100;
                if (bosses[index][6] == 0) {
                    enemySprites[index].playSequence((bossPresets[bosses[index][0] - 1][0] + 1) + "Diel");
                } else {
                    enemySprites[index].playSequence((bossPresets[bosses[index][0] - 1][0] + 1) + "Dier");
                }
            }
            stompCombo++;
            velY = 10;
            playerY = prevPlayerY;
            return true;
        }
        return false;
    }

    /**
     * Tests the player's box against a box whose bottom-left is (x, y), width to the right and
     * height upward. The player box runs from playerY + crouchOffset + 8 down to playerY +
     * playerHeight - crouchOffset, and every edge test is strict, so boxes that only touch do not
     * overlap.
     */
    private boolean overlapsPlayer(int x, int y, int width, int height) {
        if (playerY + playerHeight - crouchOffset > y - height && playerY + crouchOffset + collisionHeadroom < y
                && playerX + playerWidth > x && playerX < x + width) {
            return true;
        }
        return false;
    }

    /**
     * Tests one projectile against the player; type 1 is tested with frame 8 placed after frame
     * 7's size. A hit spawns impact particles for types 1 to 3, frees the slot and hurts the
     * player. A freed slot returns false, which matters because updateProjectiles may free it just
     * before this call.
     */
    private boolean checkProjectileHit(int index) {
        if (projectiles[index][0] == 0) {
            return false;
        }
        int x = projectiles[index][3];
        int y = projectiles[index][4];
        int width = hudSprite.frameWidth(projectileFrames[projectiles[index][0] - 1]);
        int height = hudSprite.frameHeight(projectileFrames[projectiles[index][0] - 1]);
        if (projectiles[index][0] == 1) {
            x = projectiles[index][3] + hudSprite.frameWidth(7);
            y = projectiles[index][4] + hudSprite.frameHeight(7);
            width = hudSprite.frameWidth(8);
            height = hudSprite.frameHeight(8);
        }
        if (overlapsPlayer(x, y, width, height)) {
            if (projectiles[index][0] == 1) {
                spawnParticles(projectiles[index][3] + hudSprite.frameWidth(7) + hudSprite.frameWidth(8) / 2,
                        projectiles[index][4] + hudSprite.frameHeight(7) + hudSprite.frameHeight(8) - 3, 3, 0, 0);
            } else if (projectiles[index][0] == 2 || projectiles[index][0] == 3) {
                spawnParticles(projectiles[index][3], projectiles[index][4], 4, 0, 0);
            }
            removeProjectile(index);
            damagePlayer(false);
            return true;
        }
        return false;
    }

    /**
     * Catches the player on a moving platform: a side edge strictly inside its span, not rising,
     * and feet between its top and 8 pixels below. That 9-pixel band covers the largest fall of 8
     * per tick. On success the feet snap to the top, the speed history is zeroed so the next tick
     * counts as standing, and the player moves with the platform.
     */
    private boolean landOnMovingPlatform(int index, int deltaX) {
        short x = movingPlatforms[index][3];
        short y = movingPlatforms[index][4];
        int width = movingPlatformPresets[movingPlatforms[index][0] - 1][3] * 16;
        if ((playerX + playerWidth > x && playerX + playerWidth < x + width || playerX > x && playerX < x + width)
                && velY <= 0 && playerY + playerHeight >= y && playerY + playerHeight <= y + 8) {
            velY = 0;
            prevVelY = 0;
            prevPrevVelY = 0;
            playerY = (short) (y - playerHeight);
            playerX -= deltaX;
            stompCombo = 0;
            return true;
        }
        return false;
    }

    /**
     * As landOnMovingPlatform, plus landed with a 16-tick timer so a jump stays possible while the
     * platform drops away.
     */
    private boolean landOnFallingPlatform(int index, int deltaX) {
        short x = fallingPlatforms[index][3];
        short y = fallingPlatforms[index][4];
        int width = fallingPlatformPresets[fallingPlatforms[index][0] - 1][1] * 16;
        if ((playerX + playerWidth > x && playerX + playerWidth < x + width || playerX > x && playerX < x + width)
                && velY <= 0 && playerY + playerHeight >= y && playerY + playerHeight <= y + 8) {
            velY = 0;
            prevVelY = 0;
            prevPrevVelY = 0;
            playerY = (short) (y - playerHeight);
            playerX -= deltaX;
            landed = true;
            landedTimer = 16;
            stompCombo = 0;
            return true;
        }
        return false;
    }

    /**
     * As landOnMovingPlatform for switch platforms; still ones pass 0, holding the player without
     * moving.
     */
    private boolean landOnSwitchPlatform(int index, int deltaX) {
        short x = switchPlatforms[index][3];
        short y = switchPlatforms[index][4];
        int width = switchPlatformPresets[switchPlatforms[index][0] - 1][3] * 16;
        if ((playerX + playerWidth > x && playerX + playerWidth < x + width || playerX > x && playerX < x + width)
                && velY <= 0 && playerY + playerHeight >= y && playerY + playerHeight <= y + 8) {
            velY = 0;
            prevVelY = 0;
            prevPrevVelY = 0;
            playerY = (short) (y - playerHeight);
            playerX -= deltaX;
            stompCombo = 0;
            return true;
        }
        return false;
    }

    /**
     * Removes an item from the map and the back buffer, adds itemScores[type - 74] and applies its
     * effect: 74 to 76 count as gems, 77 as a coin, 78 adds a life up to 10, 79 powers up and
     * raises the jump. Each spawns a burst at the cell centre, types 7 to 9 for gems and 6
     * otherwise.
     */
    private void collectItem(int type, int row, int column) {
        levelMap.layers[1][row][column] = 0;
        redrawTile(column, row, false, 0);
        score += itemScores[type - 74];
        switch (type) {
            case 74:
                gemsCollected++;
                spawnParticles(column * 16 + 8, row * 16 + 8, 7, 0, 0);
                return;
            case 75:
                gemsCollected++;
                spawnParticles(column * 16 + 8, row * 16 + 8, 8, 0, 0);
                return;
            case 76:
                gemsCollected++;
                spawnParticles(column * 16 + 8, row * 16 + 8, 9, 0, 0);
                return;
            case 77:
                coinsCollected++;
                spawnParticles(column * 16 + 8, row * 16 + 8, 6, 0, 0);
                return;
            case 78:
                lives++;
                if (lives > 10) {
                    lives = 10;
                }
                spawnParticles(column * 16 + 8, row * 16 + 8, 6, 0, 0);
                return;
            case 79:
                jumpVelocity = 14;
                spawnParticles(column * 16 + 8, row * 16 + 8, 6, 0, 0);
                poweredUp = true;
                break;
            default:
                break;
        }
    }

    /**
     * Puts a projectile of the given type into the first free slot, at the shooter's x and its top
     * plus projectileOffsetsY[type], with the given sideways speed and projectileStartVelY[type]
     * downward. The shooter is bosses[owner] on boss levels and enemies[owner] otherwise; with no
     * free slot the shot is dropped.
     */
    private void fireProjectile(int owner, int velocityX, int type) {
        byte slot = -1;
        for (int i = 0; i < projectiles.length; i++) {
            if (slot == -1 && projectiles[i][0] == 0) {
                slot = (byte) i;
            }
        }
        if (slot != -1) {
            if (bossLevel) {
                projectiles[slot][0] = (short) type;
                projectiles[slot][1] = (short) owner;
                projectiles[slot][3] = (short) bosses[owner][3];
                projectiles[slot][4] = (short) (bosses[owner][4] - bossPresets[bosses[owner][0] - 1][5] + projectileOffsetsY[type]);
                projectiles[slot][5] = (short) velocityX;
                projectiles[slot][6] = projectileStartVelY[type];
                return;
            }
            projectiles[slot][0] = (short) type;
            projectiles[slot][1] = (short) owner;
            projectiles[slot][3] = enemies[owner][3];
            projectiles[slot][4] = (short) (enemies[owner][4] - enemyPresets[enemies[owner][0] - 1][5] + projectileOffsetsY[type]);
            projectiles[slot][5] = (short) velocityX;
            projectiles[slot][6] = projectileStartVelY[type];
        }
    }

    /**
     * Frees shots more than 128 pixels outside the buffer, moves the rest, and removes any whose
     * bottom-centre cell is a raw 2 to 64 tile, with impact particles for types 1, 2, 3 and 5;
     * each shot still in range is then tested against the player.
     */
    private void updateProjectiles() {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] != 0) {
                if (projectiles[i][3] < cameraX - 128) {
                    removeProjectile(i);
                } else if (projectiles[i][3] > cameraX + bufferWidth + 128) {
                    removeProjectile(i);
                } else if (projectiles[i][4] < cameraY - 128) {
                    removeProjectile(i);
                } else if (projectiles[i][4] > cameraY + bufferHeight + 128) {
                    removeProjectile(i);
                } else {
                    projectiles[i][3] += projectiles[i][5];
                    projectiles[i][4] += projectiles[i][6];
                    if (projectiles[i][6] < projectiles[i][7]) {
                        projectiles[i][6]++;
                    }
                    int column = (projectiles[i][3] + hudSprite.frameWidth(projectileFrames[projectiles[i][0] - 1]) / 2) / 16;
                    int row = (projectiles[i][4] + hudSprite.frameHeight(projectileFrames[projectiles[i][0] - 1])) / 16;
                    if (column < levelColumns && row < levelRows && column >= 0 && row >= 0) {
                        byte tile;
                        if ((tile = (byte) (levelMap.layers[1][row][column] - 1)) >= 1 && tile <= 63) {
                            if (projectiles[i][0] == 1) {
                                spawnParticles(projectiles[i][3] + hudSprite.frameWidth(7) + hudSprite.frameWidth(8) / 2,
                                        projectiles[i][4] + hudSprite.frameHeight(7) + hudSprite.frameHeight(8) - 3, 3, 0, 0);
                            } else if (projectiles[i][0] != 2 && projectiles[i][0] != 3) {
                                if (projectiles[i][0] == 5) {
                                    spawnParticles(projectiles[i][3], projectiles[i][4], 4, 0, 0);
                                }
                            } else {
                                spawnParticles(projectiles[i][3], projectiles[i][4], 4, 0, 0);
                            }
                            removeProjectile(i);
                        }
                        checkProjectileHit(i);
                    }
                }
            }
        }
    }

    /**
     * Turns a map marker into an entity. The masked type selects the kind: 1 to 14 enemies, 15 to
     * 19 bosses, 36 to 59 moving platforms, 60 to 63 falling platforms, 88 to 103 switches, 104 to
     * 117 switch platforms; other values do nothing. Pooled kinds take the first free slot and
     * skip a cell that already has a live entity. Example: raw byte -126 arrives as -127, and -127
     * & 0x7f = 1, an enemy of type 1.
     */
    private void spawnObject(int tile, int column, int row) {
        int type = tile & 0x7f;
        int category = -1;
        if (type >= 1 && type <= 14) {
            category = 1;
        } else if (type >= 36 && type <= 59) {
            category = 0;
        } else if (type >= 88 && type <= 103) {
            category = 2;
        } else if (type >= 104 && type <= 117) {
            category = 3;
        } else if (type >= 60 && type <= 63) {
            category = 4;
        } else if (type >= 15 && type <= 19) {
            category = 5;
        }
        byte slot = -1;
        switch (category) {
            case 0: {
                boolean exists = false;
                for (int i = 0; i < movingPlatforms.length; i++) {
                    if (slot == -1 && movingPlatforms[i][0] == 0) {
                        slot = (byte) i;
                    }
                    if (movingPlatforms[i][1] == column && movingPlatforms[i][2] == row) {
                        exists = true;
                    }
                }
                if (slot != -1 && !exists) {
                    movingPlatforms[slot][0] = (short) (type - 36 + 1);
                    movingPlatforms[slot][1] = (short) column;
                    movingPlatforms[slot][2] = (short) row;
                    movingPlatforms[slot][3] = (short) (column * 16);
                    movingPlatforms[slot][4] = (short) ((row + 1) * 16);
                    movingPlatforms[slot][5] = movingPlatformPresets[movingPlatforms[slot][0] - 1][1];
                    return;
                }
                break;
            }
            case 1: {
                boolean exists = false;
                for (int i = 0; i < enemies.length - 1; i++) {
                    if (slot == -1 && enemies[i][0] == 0) {
                        slot = (byte) i;
                    }
                    if (enemies[i][1] == column && enemies[i][2] == row) {
                        exists = true;
                    }
                }
                if (slot != -1 && !exists) {
                    enemies[slot][0] = (short) (type - 1 + 1);
                    enemies[slot][1] = (short) column;
                    enemies[slot][2] = (short) row;
                    enemies[slot][3] = (short) (column * 16);
                    enemies[slot][4] = (short) ((row + 1) * 16);
                    enemies[slot][5] = enemyPresets[enemies[slot][0] - 1][3];
                    enemies[slot][6] = 0;
                    enemies[slot][7] = enemyPresets[enemies[slot][0] - 1][8];
                    enemies[slot][8] = enemyPresets[enemies[slot][0] - 1][9];
                    enemies[slot][9] = 0;
                    enemySprites[slot].setSequence((enemyPresets[enemies[slot][0] - 1][0] + 1) + "r");
                    return;
                }
                break;
            }
            case 2: {
                boolean exists = false;
                // Switches and switch platforms use the slot given by their id instead of a free
                // one; switches store x one tile left of the marker and paint adds the tile back.
                for (int i = 0; i < switches.length; i++) {
                    if (switches[i][1] == column && switches[i][2] == row) {
                        exists = true;
                    }
                }
                byte index;
                if ((index = (byte) (type - 88)) != -1 && !exists) {
                    switchesOn[index] = false;
                    switches[index][0] = (short) (type - 88 + 1);
                    switches[index][1] = (short) column;
                    switches[index][2] = (short) row;
                    switches[index][3] = (short) ((column - 1) * 16);
                    switches[index][4] = (short) (row * 16);
                    return;
                }
                break;
            }
            case 3: {
                boolean exists = false;
                for (int i = 0; i < switchPlatforms.length; i++) {
                    if (switchPlatforms[i][1] == column && switchPlatforms[i][2] == row) {
                        exists = true;
                    }
                }
                byte index;
                if ((index = (byte) (type - 104)) != -1 && !exists) {
                    switchPlatforms[index][0] = (short) (type - 104 + 1);
                    switchPlatforms[index][1] = (short) column;
                    switchPlatforms[index][2] = (short) row;
                    switchPlatforms[index][3] = (short) (column * 16);
                    switchPlatforms[index][4] = (short) (row * 16);
                    switchPlatforms[index][5] = switchPlatformPresets[switchPlatforms[index][0] - 1][1];
                    return;
                }
                break;
            }
            case 4: {
                boolean exists = false;
                for (int i = 0; i < fallingPlatforms.length; i++) {
                    if (slot == -1 && fallingPlatforms[i][0] == 0) {
                        slot = (byte) i;
                    }
                    if (fallingPlatforms[i][1] == column && fallingPlatforms[i][2] == row) {
                        exists = true;
                    }
                }
                if (slot != -1 && !exists) {
                    fallingPlatforms[slot][0] = (short) (type - 60 + 1);
                    fallingPlatforms[slot][1] = (short) column;
                    fallingPlatforms[slot][2] = (short) row;
                    fallingPlatforms[slot][3] = (short) (column * 16);
                    fallingPlatforms[slot][4] = (short) (row * 16);
                    fallingPlatforms[slot][5] = 0;
                    fallingPlatforms[slot][6] = 0;
                    return;
                }
                break;
            }
            case 5:
                spawnBoss(column, row, type - 15 + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a burst of particlePresets[type][20] particles, capped at 30, in the first group
     * among 0 to 28 whose first that many slots are all free; with none free the burst is dropped.
     * Each particle gets speed, colour, life and size from the preset ranges, plus the caller's
     * speed shifted into 16.16 fixed point.
     */
    private void spawnParticles(int x, int y, int type, int velocityX, int velocityY) {
        byte group = -1;
        byte count = 30;
        if (particlePresets[type][20] < 30) {
            count = (byte) particlePresets[type][20];
        }
        for (int i = 0; i < 29; i++) {
            if (group == -1) {
                boolean free = true;
                for (int j = 0; j < count; j++) {
                    if (particleSystem[i][j][0] != 0) {
                        free = false;
                    }
                }
                if (free) {
                    group = (byte) i;
                }
            }
        }
        if (group != -1) {
            for (int j = 0; j < count; j++) {
                particleSystem[group][j][0] = type;
                particleSystem[group][j][1] = x << 16;
                particleSystem[group][j][2] = y << 16;
                particleSystem[group][j][3] = particlePresets[type][1] + randomInt(particlePresets[type][0] - particlePresets[type][1]);
                particleSystem[group][j][4] = particlePresets[type][3] + randomInt(particlePresets[type][2] - particlePresets[type][3]);
                particleSystem[group][j][3] += velocityX << 16;
                particleSystem[group][j][4] += velocityY << 16;
                particleSystem[group][j][5] = particlePresets[type][11] + randomInt(particlePresets[type][12]);
                // A red value of -1 takes the preset's fallback green instead of random green and
                // blue.
                if (particleSystem[group][j][5] == -1) {
                    particleSystem[group][j][6] = particlePresets[type][17];
                } else {
                    particleSystem[group][j][6] = particlePresets[type][13] + randomInt(particlePresets[type][14]);
                    particleSystem[group][j][7] = particlePresets[type][15] + randomInt(particlePresets[type][16]);
                }
                particleSystem[group][j][8] = particlePresets[type][10] + randomInt(particlePresets[type][9] - particlePresets[type][10]);
                particleSystem[group][j][9] = particlePresets[type][18] + randomInt(particlePresets[type][19] - particlePresets[type][18]);
            }
        }
    }

    /**
     * Ages, moves and damps every live particle, applies gravity, optionally stops it at solid
     * tiles by undoing the step, and lets damaging types hurt active enemies. A particle whose
     * life reaches 0 is marked free but still finishes this tick's motion.
     */
    private void updateParticles() {
        for (int i = 0; i < particleSystem.length; i++) {
            for (int j = 0; j < 30; j++) {
                if (particleSystem[i][j][0] != 0) {
                    int oldX = particleSystem[i][j][1];
                    int oldY = particleSystem[i][j][2];
                    particleSystem[i][j][8]--;
                    if (particleSystem[i][j][8] <= 0) {
                        particleSystem[i][j][0] = 0;
                    }
                    particleSystem[i][j][1] += particleSystem[i][j][3];
                    // The y speed points up, so it is subtracted.
                    particleSystem[i][j][2] -= particleSystem[i][j][4];
                    // Damping multiplies both speeds by field 4 over field 5 each tick, e.g. 40/41
                    // turns 5.0 into about 4.88.
                    if (particlePresets[particleSystem[i][j][0]][5] != 0) {
                        particleSystem[i][j][3] = particleSystem[i][j][3] * particlePresets[particleSystem[i][j][0]][4]
                                / particlePresets[particleSystem[i][j][0]][5];
                        particleSystem[i][j][4] = particleSystem[i][j][4] * particlePresets[particleSystem[i][j][0]][4]
                                / particlePresets[particleSystem[i][j][0]][5];
                    }
                    particleSystem[i][j][4] -= particlePresets[particleSystem[i][j][0]][6];
                    if (particlePresets[particleSystem[i][j][0]][7] == 1) {
                        int column = ((particleSystem[i][j][1] >> 16) + particleSystem[i][j][9] / 2) / 16;
                        int row = ((particleSystem[i][j][2] >> 16) + particleSystem[i][j][9] / 2) / 16;
                        // Off-map particles skip the tile and enemy tests this tick.
                        if (column >= levelColumns || row >= levelRows || column < 0 || row < 0) {
                            continue;
                        }
                        byte tile;
                        if ((tile = (byte) (levelMap.layers[1][row][column] - 1)) >= 1 && tile <= 63) {
                            particleSystem[i][j][1] = oldX;
                            particleSystem[i][j][2] = oldY;
                        }
                    }
                    // Damaging particles take 2 health from any awake, healthy enemy they overlap
                    // and vanish; a kill scores the plain preset value with no combo. Sleeping and
                    // waking enemies are left alone.
                    if (particlePresets[particleSystem[i][j][0]][8] == 1) {
                        int x = particleSystem[i][j][1] >> 16;
                        int y = particleSystem[i][j][2] >> 16;
                        int size = particleSystem[i][j][9];
                        for (int k = 0; k < enemies.length - 1; k++) {
                            if (enemies[k][0] != 0 && enemies[k][8] != 1 && enemies[k][8] != 2 && enemies[k][5] > 0) {
                                short enemyX = enemies[k][3];
                                short enemyY = enemies[k][4];
                                short enemyWidth = enemyPresets[enemies[k][0] - 1][4];
                                if (y + size > enemyY - enemyPresets[enemies[k][0] - 1][5] && y < enemyY && x + size > enemyX
                                        && x < enemyX + enemyWidth) {
                                    particleSystem[i][j][0] = 0;
                                    enemies[k][5] -= 2;
                                    if (enemies[k][5] <= 0 && enemies[k][5] != -100 && enemies[k][5] != -101) {
                                        score += enemyPresets[enemies[k][0] - 1][6];
                                        addScorePopup(enemyPresets[enemies[k][0] - 1][6], playerX + 5, playerY + playerHeight / 2);
                                        enemies[k][5] = -100;
                                        if (enemies[k][6] == 0) {
                                            enemySprites[k].playSequence((enemyPresets[enemies[k][0] - 1][0] + 1) + "Diel");
                                        } else {
                                            enemySprites[k].playSequence((enemyPresets[enemies[k][0] - 1][0] + 1) + "Dier");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each live particle as a filled circle of its diameter at its whole-pixel position
     * relative to the camera.
     */
    private void drawParticles(Graphics graphics) {
        for (int i = 0; i < particleSystem.length; i++) {
            for (int j = 0; j < 30; j++) {
                if (particleSystem[i][j][0] != 0) {
                    graphics.setColor(particleSystem[i][j][5], particleSystem[i][j][6], particleSystem[i][j][7]);
                    graphics.fillArc(screenX + (particleSystem[i][j][1] >> 16) - cameraX,
                            screenY + (particleSystem[i][j][2] >> 16) - cameraY, particleSystem[i][j][9],
                            particleSystem[i][j][9], 0, 360);
                }
            }
        }
    }

    /**
     * Each popup drifts up one pixel and loses one update of life per tick; it is freed at zero.
     */
    private void updateScorePopups() {
        for (int i = 0; i < scorePopups.length; i++) {
            if (scorePopups[i][0] > 0) {
                if (scorePopups[i][3] > 0) {
                    scorePopups[i][3]--;
                }
                if (scorePopups[i][3] <= 0) {
                    scorePopups[i][0] = 0;
                }
                scorePopups[i][2]--;
            }
        }
    }

    /**
     * Uses the first free slot; when all ten are busy slot 0 is overwritten.
     */
    private void addScorePopup(int value, int x, int y) {
        byte slot = -1;
        for (int i = 0; i < scorePopups.length; i++) {
            if (slot == -1 && scorePopups[i][0] == 0) {
                slot = (byte) i;
            }
        }
        if (slot == -1) {
            slot = 0;
        }
        scorePopups[slot][0] = value;
        scorePopups[slot][1] = x;
        scorePopups[slot][2] = y;
        scorePopups[slot][3] = 30;
    }

    /**
     * Draws each live popup's value outlined at its world position relative to the camera.
     */
    private void drawScorePopups(Graphics graphics) {
        for (int i = 0; i < scorePopups.length; i++) {
            if (scorePopups[i][0] > 0) {
                textBuffer.setLength(0);
                textBuffer.append(scorePopups[i][0]);
                drawOutlinedText(graphics, screenX + scorePopups[i][1] - cameraX, screenY + scorePopups[i][2] - cameraY, 0,
                        lightFont, darkFont);
            }
        }
    }

    /**
     * Repaints one map cell in the back buffer from background layer 0, plus an optional
     * foreground tile, if the cell lies in the buffered window. The position is the cell's offset
     * from the camera tile shifted by the ring origin and wrapped once: 3 columns in with
     * bufferOffsetX 160 in a 192 buffer gives 48 + 160 - 192 = 16.
     */
    private void redrawTile(int column, int row, boolean withOverlay, int overlayTile) {
        int backgroundTile = levelMap.layers[0][row][column] - 1;
        int firstColumn = cameraX / 16;
        int firstRow = cameraY / 16;
        int bufferColumn = column - firstColumn;
        int bufferRow = row - firstRow;
        if (bufferColumn >= 0 && bufferRow >= 0 && bufferColumn < bufferColumns && bufferRow < bufferRows) {
            int x = bufferColumn * 16;
            int y = bufferRow * 16;
            if (bufferOffsetX > 0) {
                x += bufferOffsetX;
            }
            if (x >= backBuffer.getWidth()) {
                x -= backBuffer.getWidth();
            }
            if (bufferOffsetY > 0) {
                y += bufferOffsetY;
            }
            if (y >= backBuffer.getHeight()) {
                y -= backBuffer.getHeight();
            }
            int tileX = backgroundTile % 8 * 16;
            int tileY = backgroundTile / 8 * 16;
            drawRegion(backGraphics, tileImages[1], tileX, tileY, 16, 16, x, y, 0);
            if (withOverlay) {
                int overlayX = overlayTile % 8 * 16;
                int overlayY = overlayTile / 8 * 16;
                if (overlayTile >= 1 && overlayX >= 0 && overlayY >= 0) {
                    drawRegion(backGraphics, tileImages[0], overlayX, overlayY, 16, 16, x, y, 0);
                }
            }
        }
    }

    /**
     * Starts scoring for the level now in the map: remembers the score, returns to normal play and
     * counts the collectibles left in layer 1, raw 75 to 77 as gems and 78 as coins, which
     * collectItem sees as types 74 to 76 and 77.
     */
    private void resetLevelStats() {
        levelStartScore = score;
        playState = 0;
        levelComplete = false;
        bonusAwarded = false;
        gemsTotal = 0;
        coinsTotal = 0;
        gemsCollected = 0;
        coinsCollected = 0;
        bonusCountdown = 0;
        for (int row = 0; row < levelRows; row++) {
            for (int column = 0; column < levelColumns; column++) {
                byte tile;
                if ((tile = levelMap.layers[1][row][column]) >= 74 && tile <= 80) {
                    switch (tile) {
                        case 75:
                            gemsTotal++;
                            break;
                        case 76:
                            gemsTotal++;
                            break;
                        case 77:
                            gemsTotal++;
                            break;
                        case 78:
                            coinsTotal++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Loads levelIndex or shows its dialog. Levels 0, 20 and 21 show a dialog unless inIntro is
     * already set or this is a reload after death; level 21 has no map and only marks ready. A
     * full load handles a lost life, loads sheets, sprites and map, places the player and objects,
     * may warm up, draws the first buffer and restarts the timer. It can run on a worker thread
     * from the completion panel.
     */
    public final void loadLevel(boolean afterDeath) {
        if (levelIndex != 0 && levelIndex != 20 && levelIndex != 21 || inIntro || afterDeath) {
            inIntro = false;
            if (levelIndex == 21) {
                levelReady = true;
                return;
            }
            // Death reload: one life and its time are booked; the last life ends the game with a
            // reset, otherwise the player loses power and gets the normal sheet back.
            if (afterDeath) {
                lives--;
                totalPlayTime += elapsedTime;
                if (lives <= 0) {
                    resetGame();
                    poweredUp = false;
                    lives = 3;
                    saveProgress();
                    gameOver = true;
                    gameOverTime = frameTime;
                    return;
                }
                jumpVelocity = 12;
                poweredUp = false;
                try {
                    playerSpriteSet.dispose();
                    playerSpriteSet = null;
                    System.gc();
                    Thread.yield();
                    System.gc();
                    playerSpriteSet = new SpriteSet("/c.csa2", true);
                    playerSprite.setSpriteSet(playerSpriteSet);
                    playerSprite.setAnimation(1);
                } catch (Exception exception) {}
                companionVisible = false;
                try {
                    if (companionSpriteSet != null) {
                        companionSpriteSet.dispose();
                        companionSpriteSet = null;
                    }
                    System.gc();
                    Thread.yield();
                    System.gc();
                } catch (Exception exception) {}
            }
            // Sheets are named by tileSetIndex + 1, the plain name for layer 1 and the b-prefixed
            // one for the background.
            tileSetIndex = levelTileSets[levelIndex];
            dying = false;
            deathPhase = 0;
            blinkOn = false;
            try {
                System.gc();
                Thread.yield();
                System.gc();
                tileImages[0] = Image.createImage("/" + (tileSetIndex + 1) + ".png");
                tileImages[1] = Image.createImage("/b" + (tileSetIndex + 1) + ".png");
                // Boss levels use the b-numbered sprite set for every slot and, for boss number 0,
                // also show the companion; other levels use the ai set of their tile set.
                if (bossLevel) {
                    if (bossNumbers[levelIndex] == 0) {
                        companionSpriteSet = new SpriteSet("/cc.csa2", true);
                        companionSprite.setSpriteSet(companionSpriteSet);
                        companionSprite.setSequence("cswing");
                        companionVisible = true;
                    }
                    enemySpriteSet = new SpriteSet("/b" + bossNumbers[levelIndex] + ".csa2", true);
                    for (int i = 0; i < enemySprites.length; i++) {
                        enemySprites[i] = null;
                        System.gc();
                        Thread.yield();
                        System.gc();
                        enemySprites[i] = new AnimatedSprite();
                        enemySprites[i].setSpriteSet(enemySpriteSet);
                    }
                } else {
                    enemySpriteSet = new SpriteSet("/ai" + (tileSetIndex + 1) + ".csa2", true);
                    for (int i = 0; i < enemySprites.length; i++) {
                        enemySprites[i] = null;
                        System.gc();
                        Thread.yield();
                        System.gc();
                        enemySprites[i] = new AnimatedSprite();
                        enemySprites[i].setSpriteSet(enemySpriteSet);
                    }
                }
                System.gc();
                Thread.yield();
                System.gc();
            } catch (Exception exception) {}
            try {
                levelMap = null;
                levelMap = new MapLoader();
                levelMap.load("/" + levelIndex + ".ctm");
                System.gc();
                Thread.yield();
                System.gc();
            } catch (Exception exception) {}
            // Everything positional restarts at the map's top-left before markers are read.
            levelColumns = levelMap.columns;
            levelRows = levelMap.rows;
            cameraX = 0;
            cameraY = 0;
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            playerX = 0;
            playerY = 0;
            velX = 0;
            velY = 0;
            prevVelY = 0;
            prevPrevVelY = 0;
            prevPlayerX = 0;
            prevPlayerY = 0;
            playerAnimState = 5;
            powerUp[2] = 0;
            // Fresh, empty entity arrays for the new map.
            movingPlatforms = new short[movingPlatformCapacity][7];
            fallingPlatforms = new short[fallingPlatformCapacity][7];
            enemies = new short[enemyCapacity][10];
            switchesOn = new boolean[8];
            switches = new short[8][8];
            switchPlatforms = new short[8][7];
            particleSystem = new int[30][30][10];
            projectiles = new short[24][8];
            bosses = new int[4][15];
            for (int row = 0; row < levelRows; row++) {
                for (int column = 0; column < levelColumns; column++) {
                    byte tile;
                    if ((tile = levelMap.layers[1][row][column]) == -127) {
                        // player start position
                        playerX = (short) (column * 16);
                        playerY = (short) ((row + 1) * 16 - playerHeight);
                        levelMap.layers[1][row][column] = 0;
                    } else if (tile >= 74 && tile <= 80) {
                        // Raw 80 is the floating power-up; moving it into powerUp keeps
                        // movePlayer's item scan from treating it as a type 79 pickup.
                        switch (tile) {
                            case 80:
                                powerUp[0] = column * 16;
                                powerUp[1] = (row + 1) * 16;
                                powerUp[2] = 1;
                                levelMap.layers[1][row][column] = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (tile < -1) {
                        // Other markers spawn at once; raw -2 also records where the companion is
                        // drawn.
                        if (tile == -2) {
                            companionX = (short) (column * 16);
                            companionY = (short) (row * 16 - 4);
                        }
                        try {
                            spawnObject(tile - 1, column, row);
                        } catch (Exception exception) {}
                    }
                }
            }
            if (warmUpRequested) {
                // run the game loop offscreen once so the first real frames don't stall; the score and the tile it changes are put back
                int warmUpScore = score;
                byte warmUpTile = levelMap.layers[1][1][1];
                // preloading makes damagePlayer ignore hits from the simulated ticks; the two
                // loops run 20 ticks each, scrolling 15 pixels right per tick and then back.
                preloading = true;
                try {
                    for (int i = 0; i < 20; i++) {
                        spawnParticles(0, 0, 1, 0, 0);
                        addScorePopup(100, 0, 0);
                        fireProjectile(1, 0, 1);
                        collectItem(74, 1, 1);
                        scrollHorizontal(15);
                        update();
                        paint(canvas.graphics);
                    }
                } catch (Exception exception) {}
                try {
                    for (int i = 0; i < 20; i++) {
                        scrollHorizontal(-15);
                        update();
                        paint(canvas.graphics);
                    }
                } catch (Exception exception) {}
                preloading = false;
                score = warmUpScore;
                levelMap.layers[1][1][1] = warmUpTile;
            }
            // Wipes whatever the warm-up spawned so play starts from the map alone.
            for (int i = 0; i < enemyCapacity; i++) {
                for (int j = 0; j < 10; j++) {
                    enemies[i][j] = 0;
                }
            }
            for (int i = 0; i < movingPlatformCapacity; i++) {
                for (int j = 0; j < 7; j++) {
                    movingPlatforms[i][j] = 0;
                }
            }
            for (int i = 0; i < fallingPlatformCapacity; i++) {
                for (int j = 0; j < 7; j++) {
                    fallingPlatforms[i][j] = 0;
                }
            }
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    for (int k = 0; k < 10; k++) {
                        particleSystem[i][j][k] = 0;
                    }
                }
            }
            switchesOn = new boolean[8];
            switches = new short[8][8];
            switchPlatforms = new short[8][7];
            projectiles = new short[24][8];
            System.gc();
            Thread.yield();
            System.gc();
            // Scrolls down one pixel at a time toward the start, so each row crossed is drawn and
            // its markers spawned; the step count is playerY minus half the buffer height, none if
            // the player starts high.
            try {
                for (int i = 0; i < playerY - bufferHeight / 2; i++) {
                    scrollVertical(1);
                }
            } catch (Exception exception) {}
            // Fills every buffer column so the first frame shows a complete map.
            for (int column = 0; column < bufferWidth / 16; column++) {
                try {
                    drawColumn(column * 16, column);
                } catch (Exception exception) {}
            }
            levelReady = false;
            // Boss levels spawn every marker in the map now, while levelReady is false so
            // spawnBoss accepts them; other levels spawn the first screen plus 4 columns.
            if (bossLevel) {
                System.out.println("bossLevel");
                for (int column = 0; column < levelColumns - 1; column++) {
                    for (int row = 0; row < levelRows - 1; row++) {
                        try {
                            byte tile;
                            if ((tile = levelMap.layers[1][row][column]) < -1) {
                                spawnObject(tile - 1, column, row);
                            }
                        } catch (Exception exception) {}
                    }
                }
            } else {
                for (int column = 0; column < bufferColumns + 4; column++) {
                    for (int row = 0; row < bufferRows; row++) {
                        try {
                            byte tile;
                            if ((tile = levelMap.layers[1][row][column]) < -1) {
                                spawnObject(tile - 1, column, row);
                            }
                        } catch (Exception exception) {}
                    }
                }
            }
            // timeLeft 3267 shows as 100 on the HUD.
            timeLeft = 3267L;
            levelReady = true;
            bossDefeated = false;
            bossDamage = 0;
            coinsAtLevelStart = totalCoins;
            return;
        }
        // Dialog setup: camera at the origin, player near the view's bottom-left, enemy slots and
        // the companion loaded from their dialog sprite sets; level 21 keeps the current tile
        // sheets.
        cameraX = 0;
        cameraY = 0;
        inIntro = true;
        if (levelIndex == 0) {
            stageKind = 0;
        } else if (levelIndex == 21) {
            stageKind = 2;
        } else {
            stageKind = 1;
        }
        introStep = 0;
        introCountdown = introSlideDistances[stageKind];
        playerX = 16;
        playerY = (short) (viewHeight - 16 - playerHeight);
        bigFont.resetLayout();
        try {
            enemySpriteSet = new SpriteSet("/b0.csa2", true);
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i] = null;
                System.gc();
                Thread.yield();
                System.gc();
                enemySprites[i] = new AnimatedSprite();
                enemySprites[i].setSpriteSet(enemySpriteSet);
                enemySprites[i].setSequence("1l");
            }
            System.gc();
            Thread.yield();
            System.gc();
            companionSpriteSet = new SpriteSet("/cc.csa2", true);
            companionSprite.setSpriteSet(companionSpriteSet);
            if (levelIndex == 21) {
                companionSprite.setSequence("c");
            } else {
                companionSprite.setSequence("cswing");
            }
            System.gc();
            Thread.yield();
            System.gc();
            if (levelIndex != 21) {
                tileSetIndex = levelTileSets[levelIndex];
                tileImages[0] = Image.createImage("/" + (tileSetIndex + 1) + ".png");
                tileImages[1] = Image.createImage("/b" + (tileSetIndex + 1) + ".png");
            }
            playerSprite.setAnimation(1);
        } catch (Exception exception) {}
        levelReady = true;
    }

    /**
     * Stores the finished level's results under levelIndex - 1, since the index already moved on:
     * bests for score gained, coins, gems and time, the item totals, and a percent that is half
     * gems and half coins from the best counts. Example: 3 of 4 gems and 10 of 10 coins gives 75 /
     * 2 + 100 / 2 = 37 + 50 = 87. A level shows 100 only when both parts are 100, the overall
     * average only when every level does.
     */
    private void recordLevelStats() {
        totalScore = score;
        // Coins carry across levels, up to 99.
        totalCoins += coinsCollected;
        if (totalCoins > 99) {
            totalCoins = 99;
        }
        levelsCompleted[levelIndex] = true;
        if (score - levelStartScore > bestScores[levelIndex - 1]) {
            bestScores[levelIndex - 1] = score - levelStartScore;
        }
        if (coinsCollected > bestCoins[levelIndex - 1]) {
            bestCoins[levelIndex - 1] = (byte) coinsCollected;
        }
        if (gemsCollected > bestGems[levelIndex - 1]) {
            bestGems[levelIndex - 1] = gemsCollected;
        }
        if (elapsedTime < bestTimes[levelIndex - 1]) {
            bestTimes[levelIndex - 1] = (byte) elapsedTime;
        }
        gemTotals[levelIndex - 1] = gemsTotal;
        coinTotals[levelIndex - 1] = (byte) coinsTotal;
        int gemPercent = gemsTotal == 0 ? 100 : bestGems[levelIndex - 1] * 100 / gemsTotal;
        int coinPercent = coinsTotal == 0 ? 100 : bestCoins[levelIndex - 1] * 100 / coinsTotal;
        int percent;
        if ((percent = gemPercent / 2 + coinPercent / 2) >= 100 && (gemPercent != 100 || coinPercent != 100)) {
            percent = 99;
        }
        if (percent > completion[levelIndex - 1]) {
            completion[levelIndex - 1] = (byte) percent;
        }
        int sum = 0;
        boolean allComplete = true;
        for (int i = 0; i < completion.length; i++) {
            sum += completion[i];
            if (completion[i] != 100) {
                allComplete = false;
            }
        }
        int overall;
        if ((overall = sum / completion.length) >= 100 && !allComplete) {
            overall = 99;
        } else if (overall > 100) {
            overall = 100;
        }
        overallCompletion = (byte) overall;
        totalPlayTime += elapsedTime;
    }

    /**
     * Fills the screen and centres the splash image; load calls it before anything else exists.
     */
    private static void drawSplash() {
        canvas.graphics.setColor(backgroundColor);
        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
        canvas.graphics.drawImage(splashImage, screenX + viewWidth / 2, screenY + viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the frame for the current mode, mirroring update's order: loading bar, intro dialog,
     * completion panel, game over box, then play. Play draws the buffered map, companion,
     * power-up, platforms, switches, shots, enemies or bosses, player, particles and popups back
     * to front, then the HUD and the pause menu on top.
     */
    public final void paint(Graphics graphics) {
        // While loading is part way, only the progress bar is drawn.
        if (loadStep < loadSteps && loadStep > 0) {
            drawLoadingBar(graphics, loadStep * 100 / loadSteps);
            return;
        }
        graphics.setClip(screenX, screenY, viewWidth, viewHeight);
        if (inIntro && !paused && !levelComplete) {
            // Dialog backdrop: the last buffer row uses foreground tile 2, the row above tile 1,
            // the rest a fixed background tile at (48, 0); offsetY lifts the grid to line up with
            // the view bottom, e.g. a 220-pixel view gives 16 - 12 = 4.
            for (int row = 0; row < bufferRows; row++) {
                for (int column = 0; column < bufferColumns; column++) {
                    if (row >= bufferRows - 1) {
                        currentTile = 2;
                    } else if (row == bufferRows - 2) {
                        currentTile = 1;
                    } else {
                        currentTile = 0;
                    }
                    int offsetY;
                    if ((offsetY = 16 - viewHeight % 16) == 16) {
                        offsetY = 0;
                    }
                    if (currentTile == 0) {
                        srcX = 48;
                        srcY = 0;
                        drawRegion(graphics, tileImages[1], srcX, srcY, 16, 16, column * 16, row * 16 - offsetY, 0);
                    } else {
                        srcX = currentTile % 8 * 16;
                        srcY = currentTile / 8 * 16;
                        drawRegion(graphics, tileImages[0], srcX, srcY, 16, 16, column * 16, row * 16 - offsetY, 0);
                    }
                }
            }
            // The dialog box is inset an eighth of the view on each side and about half the view
            // tall, in whole text lines.
            int boxX = screenX + viewWidth / 8;
            int boxY = screenY + viewHeight / 8;
            int boxWidth = viewWidth - viewWidth / 4;
            int lineHeight = bigFont.lineHeight;
            int lines = viewHeight / 2 / bigFont.lineHeight;
            if (levelIndex == 20) {
                try {
                    companionSprite.update();
                    companionSprite.draw(graphics, screenX + playerX + 20 + playerWidth,
                            boxY + lineHeight * lines + 2 - companionBoxOffsetY);
                } catch (Exception exception) {}
            }
            // The page style picks the box colour and the frame and position of its speech tail.
            if (introPageStyles[stageOffsets[stageKind] + introStep] == 0) {
                graphics.setColor(0xFFF08D);
                graphics.fillRect(boxX - 5, boxY - 7, boxWidth + 10, lineHeight * lines + 10);
                graphics.setColor(0);
                graphics.drawRect(boxX - 6, boxY - 8, boxWidth + 11, lineHeight * lines + 11);
                hudSprite.drawFrame(graphics, 15, boxX + 30, boxY + lineHeight * lines + 2);
            } else if (introPageStyles[stageOffsets[stageKind] + introStep] == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(boxX - 5, boxY - 7, boxWidth + 10, lineHeight * lines + 10);
                graphics.setColor(0);
                graphics.drawRect(boxX - 6, boxY - 8, boxWidth + 11, lineHeight * lines + 11);
                hudSprite.drawFrame(graphics, 16, boxX + 40, boxY + lineHeight * lines + 2);
            } else {
                graphics.setColor(0xF15C2B);
                graphics.fillRect(boxX - 5, boxY - 7, boxWidth + 10, lineHeight * lines + 10);
                graphics.setColor(0);
                graphics.drawRect(boxX - 6, boxY - 8, boxWidth + 11, lineHeight * lines + 11);
                hudSprite.drawFrame(graphics, 17, boxX + boxWidth - 20, boxY + lineHeight * lines + 2);
            }
            graphics.setColor(panelColor);
            graphics.fillRect(boxX, boxY - 2, boxWidth, lineHeight * lines);
            graphics.setColor(0xFFFFFF);
            // The scroll arrows double as clamps: textScroll below 1 becomes 0, and past lineCount
            // - lines + 3 it is pulled back.
            if (textScroll > 0) {
                graphics.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 + 3, boxY + 3);
                graphics.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 - 3, boxY + 3);
            } else {
                textScroll = 0;
            }
            if (textScroll < bigFont.lineCount - lines + 3) {
                graphics.drawLine(boxX + boxWidth / 2, boxY + lineHeight * lines - 4, boxX + boxWidth / 2 + 3,
                        boxY + lineHeight * lines - 4 - 3);
                graphics.drawLine(boxX + boxWidth / 2, boxY + lineHeight * lines - 4, boxX + boxWidth / 2 - 3,
                        boxY + lineHeight * lines - 4 - 3);
            } else {
                textScroll = (byte) (bigFont.lineCount - lines + 3);
            }
            textBuffer.setLength(0);
            textBuffer.append(introTexts[stageOffsets[stageKind] + introStep]);
            bigFont.drawWrapped(graphics, textBuffer, boxX + 1,
                    screenY + (boxY + 4) - textScroll * bigFont.lineHeight + bigFont.lineHeight, boxWidth - 2,
                    textScroll, lines - 3);
            playerSprite.update();
            // The player slides in from introCountdown pixels left while the enemy sprite moves
            // right by the distance already covered.
            playerSprite.draw(graphics, screenX + playerX - cameraX - introCountdown, screenY + playerY - cameraY + playerHeight);
            enemySprites[0].update();
            enemySprites[0].draw(graphics, viewWidth - 16 - playerX - 20 + (introSlideDistances[stageKind] - introCountdown),
                    playerY + 35);
            if (levelIndex == 21) {
                companionSprite.update();
                companionSprite.draw(graphics, screenX + playerX + 15 + playerWidth, playerY + companionOffsetY);
            }
            textBuffer.setLength(0);
            textBuffer.append(softkeyLabels[3]);
            bigFont.draw(graphics, textBuffer, screenX + 5, screenY + viewHeight - 3 - bigFont.lineHeight, 0);
            textBuffer.setLength(0);
            textBuffer.append(softkeyLabels[5]);
            bigFont.draw(graphics, textBuffer, screenX + viewWidth - 5 - bigFont.stringWidth(textBuffer),
                    screenY + viewHeight - 3 - bigFont.lineHeight, 0);
            return;
        }
        // Completion panel: a framed box 147 pixels wide centred in the view, titled with the
        // finished level's name, a boss name for boss levels.
        if (levelComplete) {
            int panelHeight = bigFont.lineHeight * 7 + menuRowSpacing * 9 + 10;
            int panelY = screenY + viewHeight / 2 - panelHeight / 2;
            int panelX = screenX + viewWidth / 2 - 74;
            graphics.setColor(panelColor);
            graphics.drawRect(panelX, panelY, 146, panelHeight - 1);
            graphics.setColor(0xFAC81B);
            graphics.fillRect(panelX + 1, panelY + 1, 145, panelHeight - 2);
            graphics.setColor(panelColor);
            graphics.fillRect(panelX + 4, panelY + 4, 139, panelHeight - 8);
            int titleY = panelY + 4 + menuRowSpacing;
            textBuffer.setLength(0);
            boolean bossStage = false;
            int bossIndex = 0;
            for (int i = 0; i < bossLevels.length; i++) {
                if (levelIndex - 1 == bossLevels[i]) {
                    bossStage = true;
                    bossIndex = i;
                }
            }
            // The finished level is levelIndex - 1 because the index already advanced.
            if (bossStage) {
                textBuffer.append(levelNames[bossIndex + 3]);
            } else {
                textBuffer.append(levelNames[levelTileSets[levelIndex - 1]]).append(bossNumbers[levelIndex - 1]);
            }
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, titleY, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, titleY, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, titleY - 1, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, titleY + 1, 1);
            bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, titleY, 1);
            int lineY = titleY + (bigFont.lineHeight + menuRowSpacing);
            graphics.setColor(0xFAC81B);
            graphics.drawLine(panelX + 10, lineY, panelX + 147 - 10, lineY);
            int contentY = lineY + (2 + menuRowSpacing);
            int promptY;
            // States 3 to 5 replace the stats with a message, the coin message with its icon, or
            // the two options with the chosen one highlighted.
            if (playState == 3) {
                int textY = contentY + (bigFont.lineHeight + menuRowSpacing) * 2;
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[5]);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, textY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, textY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, textY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, textY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, textY, 1);
                promptY = textY + (bigFont.lineHeight + menuRowSpacing) * 3;
            } else if (playState == 4) {
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[7]);
                drawOutlinedWrappedText(graphics, screenX + viewWidth / 2, contentY, bigFont, smallFont, 11, '*');
                promptY = contentY + (bigFont.lineHeight + menuRowSpacing) * 5;
            } else if (playState == 5) {
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[8]);
                drawOutlinedWrappedText(graphics, screenX + viewWidth / 2, contentY, bigFont, smallFont, 11, '*');
                int yesY = contentY + (bigFont.lineHeight + menuRowSpacing) * 4;
                if (continueSelected) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(panelX + 10, yesY - 2, 127, bigFont.lineHeight + menuRowSpacing);
                }
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[9]);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, yesY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, yesY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, yesY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, yesY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, yesY, 1);
                promptY = yesY + (bigFont.lineHeight + menuRowSpacing);
                if (!continueSelected) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(panelX + 10, promptY - 2, 127, bigFont.lineHeight + menuRowSpacing);
                }
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[10]);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, promptY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, promptY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY, 1);
            } else {
                // States 0 to 2 show gems, coins, the counting time bonus, score and, when
                // awarded, the 5000 bonus line.
                textBuffer.setLength(0);
                textBuffer.append(gemsCollected + "/" + gemsTotal);
                int gemHalfWidth = (hudSprite.frameWidth(14) + 5 + bigFont.stringWidth(textBuffer)) / 2;
                int gemIconOffset = (hudSprite.frameHeight(14) - bigFont.lineHeight) / 2;
                hudSprite.drawFrame(graphics, 14, screenX + viewWidth / 2 - gemHalfWidth - 2, contentY - gemIconOffset - 2);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - gemHalfWidth + 16 + 6, contentY, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - gemHalfWidth + 16 + 4, contentY, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - gemHalfWidth + 16 + 5, contentY + 1, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - gemHalfWidth + 16 + 5, contentY - 1, 0);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - gemHalfWidth + 16 + 5, contentY, 0);
                int coinY = contentY + (bigFont.lineHeight + menuRowSpacing);
                textBuffer.setLength(0);
                textBuffer.append(coinsCollected + "/" + coinsTotal);
                int coinHalfWidth = (hudSprite.frameWidth(11) + 5 + bigFont.stringWidth(textBuffer)) / 2;
                int coinIconOffset = (hudSprite.frameWidth(11) - bigFont.lineHeight) / 2;
                hudSprite.drawFrame(graphics, 11, screenX + viewWidth / 2 - coinHalfWidth, coinY + coinIconOffset - 2);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - coinHalfWidth + 16 + 6, coinY, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - coinHalfWidth + 16 + 4, coinY, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - coinHalfWidth + 16 + 5, coinY + 1, 0);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - coinHalfWidth + 16 + 5, coinY - 1, 0);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - coinHalfWidth + 16 + 5, coinY, 0);
                int timeY = coinY + (bigFont.lineHeight + menuRowSpacing);
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[2]).append(bonusCountdown);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, timeY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, timeY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, timeY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, timeY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, timeY, 1);
                int scoreY = timeY + (bigFont.lineHeight + menuRowSpacing);
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[0]).append(score);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, scoreY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, scoreY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, scoreY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, scoreY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, scoreY, 1);
                int bonusY = scoreY + (bigFont.lineHeight + menuRowSpacing);
                if (bonusAwarded) {
                    textBuffer.setLength(0);
                    textBuffer.append(hudLabels[6]).append(" - 5000");
                    smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, bonusY, 1);
                    smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, bonusY, 1);
                    smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, bonusY + 1, 1);
                    smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, bonusY - 1, 1);
                    bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, bonusY, 1);
                }
                promptY = bonusY + (bigFont.lineHeight + menuRowSpacing);
            }
            // The prompt blinks in states 2 to 4; state 5 shows its options instead.
            if (playState >= 2 && !blinkOn && playState != 5) {
                textBuffer.setLength(0);
                textBuffer.append(hudLabels[3]);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, promptY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, promptY, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY + 1, 1);
                smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY - 1, 1);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, promptY, 1);
            }
            return;
        }
        // Game over shows one framed, outlined message in the view centre.
        if (gameOver) {
            textBuffer.setLength(0);
            textBuffer.append(hudLabels[4]);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(screenX + viewWidth / 2 - bigFont.stringWidth(textBuffer) / 2 - 5,
                    screenY + viewHeight / 2 - bigFont.lineHeight / 2 - 4, bigFont.stringWidth(textBuffer) + 9,
                    bigFont.lineHeight + 7);
            graphics.setColor(0x9A5BA4);
            graphics.fillRect(screenX + viewWidth / 2 - bigFont.stringWidth(textBuffer) / 2 - 4,
                    screenY + viewHeight / 2 - bigFont.lineHeight / 2 - 3, bigFont.stringWidth(textBuffer) + 8,
                    bigFont.lineHeight + 6);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 + 1, screenY + viewHeight / 2 - bigFont.lineHeight / 2, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2 - 1, screenY + viewHeight / 2 - bigFont.lineHeight / 2, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, screenY + viewHeight / 2 - bigFont.lineHeight / 2 + 1, 1);
            smallFont.draw(graphics, textBuffer, screenX + viewWidth / 2, screenY + viewHeight / 2 - bigFont.lineHeight / 2 - 1, 1);
            bigFont.draw(graphics, textBuffer, screenX + viewWidth / 2, screenY + viewHeight / 2 - bigFont.lineHeight / 2, 1);
            return;
        }
        // An exception while drawing the buffered map skips the rest of the frame.
        try {
            drawBackground(graphics);
        } catch (Exception exception) {
            return;
        }
        if (companionVisible) {
            companionSprite.update();
            companionSprite.draw(graphics, companionX - cameraX, companionY - cameraY);
        }
        // The power-up is centred on its tile with its bottom at powerUp[1], using frame 0 or 1
        // and shifting up-left by one pixel on frame 1; the sparkle uses frames 2 to 5.
        if (powerUp[2] == 1) {
            hudSprite.drawFrame(graphics, powerUp[3],
                    screenX + powerUp[0] - cameraX - (hudSprite.frameWidth(0) / 2 - 8) - powerUp[3],
                    screenY + powerUp[1] - cameraY - hudSprite.frameHeight(0) - powerUp[3]);
            if (sparkle[2] < 4) {
                hudSprite.drawFrame(graphics, 2 + sparkle[2],
                        screenX + powerUp[0] - cameraX - (hudSprite.frameWidth(0) / 2 - 8) + sparkle[0],
                        screenY + powerUp[1] - cameraY - hudSprite.frameHeight(0) + sparkle[1]);
            }
        }
        // Platforms are drawn from foreground tiles: 60 for the first piece, 58 for the last, 59
        // between, each 3 higher for style 1; a one-tile platform uses 60.
        for (int i = 0; i < movingPlatforms.length; i++) {
            if (movingPlatforms[i][0] != 0) {
                byte length = movingPlatformPresets[movingPlatforms[i][0] - 1][3];
                for (int part = 0; part < length; part++) {
                    int tile = 59;
                    if (part == 0) {
                        tile = 60;
                    } else if (part == length - 1) {
                        tile = 58;
                    }
                    if (movingPlatformPresets[movingPlatforms[i][0] - 1][0] == 1) {
                        tile += 3;
                    }
                    int tileX = tile % 8 * 16;
                    int tileY = tile / 8 * 16;
                    drawRegion(graphics, tileImages[0], tileX, tileY, 16, 16, screenX + movingPlatforms[i][3] - cameraX + 16 * part,
                            screenY + movingPlatforms[i][4] - cameraY, 0);
                }
            }
        }
        for (int i = 0; i < fallingPlatforms.length; i++) {
            if (fallingPlatforms[i][0] != 0) {
                byte length = fallingPlatformPresets[fallingPlatforms[i][0] - 1][1];
                for (int part = 0; part < length; part++) {
                    int tile = 59;
                    if (part == 0) {
                        tile = 60;
                    } else if (part == length - 1) {
                        tile = 58;
                    }
                    if (fallingPlatformPresets[fallingPlatforms[i][0] - 1][0] == 1) {
                        tile += 3;
                    }
                    int tileX = tile % 8 * 16;
                    int tileY = tile / 8 * 16;
                    drawRegion(graphics, tileImages[0], tileX, tileY, 16, 16,
                            screenX + fallingPlatforms[i][3] - cameraX + 16 * part, screenY + fallingPlatforms[i][4] - cameraY, 0);
                }
            }
        }
        for (int i = 0; i < switchPlatforms.length; i++) {
            if (switchPlatforms[i][0] != 0) {
                byte length = switchPlatformPresets[switchPlatforms[i][0] - 1][3];
                for (int part = 0; part < length; part++) {
                    int tile = 59;
                    if (part == 0) {
                        tile = 60;
                    } else if (part == length - 1) {
                        tile = 58;
                    }
                    if (switchPlatformPresets[switchPlatforms[i][0] - 1][0] == 1) {
                        tile += 3;
                    }
                    int tileX = tile % 8 * 16;
                    int tileY = tile / 8 * 16;
                    drawRegion(graphics, tileImages[0], tileX, tileY, 16, 16, screenX + switchPlatforms[i][3] - cameraX + 16 * part,
                            screenY + switchPlatforms[i][4] - cameraY, 0);
                }
            }
        }
        // Switches use tile 72 off and 73 on, drawn one tile right of their stored x; slots with x
        // 0, such as empty ones, are skipped.
        for (int i = 0; i < switchesOn.length; i++) {
            if (switches[i][3] != 0) {
                int tile;
                if (!switchesOn[i]) {
                    tile = 72;
                } else {
                    tile = 73;
                }
                int tileX = tile % 8 * 16;
                int tileY = tile / 8 * 16;
                drawRegion(graphics, tileImages[0], tileX, tileY, 16, 16, screenX + switches[i][3] - cameraX + 16,
                        screenY + switches[i][4] - cameraY, 0);
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] != 0) {
                hudSprite.drawFrame(graphics, projectileFrames[projectiles[i][0] - 1], screenX + projectiles[i][3] - cameraX,
                        screenY + projectiles[i][4] - cameraY);
            }
        }
        if (bossLevel) {
            for (int i = 0; i < bosses.length; i++) {
                // Slots whose field 8 is 1 are not drawn, which hides sleeping enemies.
                if (bosses[i][0] != 0 && bosses[i][8] != 1) {
                    enemySprites[i].draw(graphics, screenX + bosses[i][3] - cameraX, screenY + bosses[i][4] - cameraY);
                }
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i][0] != 0 && enemies[i][8] != 1) {
                    enemySprites[i].draw(graphics, screenX + enemies[i][3] - cameraX, screenY + enemies[i][4] - cameraY);
                }
            }
        }
        drawPlayer(graphics);
        drawParticles(graphics);
        drawScorePopups(graphics);
        // Level 20's boss bar: a red track filled to bossDamage percent, green above 50 and yellow
        // at or below.
        if (levelIndex == 20) {
            textBuffer.setLength(0);
            textBuffer.append(levelNames[3]);
            drawOutlinedText(graphics, screenX + viewWidth / 2, screenY + bigFont.lineHeight + 6, 1, bigFont, smallFont);
            graphics.setColor(0);
            graphics.fillRect(screenX + viewWidth / 4, screenY + bigFont.lineHeight * 2 + 6, viewWidth / 2, 7);
            graphics.setColor(0xDD0000);
            graphics.fillRect(screenX + viewWidth / 4 + 1, screenY + bigFont.lineHeight * 2 + 7, viewWidth / 2 - 2, 5);
            // E.g. a 176-pixel view at bossDamage 25 fills (88 - 2) * 25 / 100 = 21 pixels.
            int barWidth = (viewWidth / 2 - 2) * bossDamage / 100;
            if (bossDamage > 50) {
                graphics.setColor(0x00FF00);
            } else {
                graphics.setColor(0xFFFF00);
            }
            graphics.fillRect(screenX + viewWidth / 4 + 1, screenY + bigFont.lineHeight * 2 + 7, barWidth, 5);
        }
        textBuffer.setLength(0);
        textBuffer.append(hudLabels[0]).append(score);
        drawOutlinedText(graphics, screenX + 5, screenY + 3, 0, bigFont, smallFont);
        textBuffer.setLength(0);
        // Lives are shown one lower, never below 0.
        int livesShown;
        if ((livesShown = lives - 1) < 0) {
            livesShown = 0;
        }
        textBuffer.append(hudLabels[1]).append(livesShown);
        drawOutlinedText(graphics, screenX + viewWidth - 5 - bigFont.stringWidth(textBuffer), screenY + 3, 0, bigFont, smallFont);
        hudSprite.drawFrame(graphics, 9, screenX + viewWidth - 5 - bigFont.stringWidth(textBuffer) - 2 - hudSprite.frameWidth(9),
                screenY + 2);
        if (paused) {
            if (!helpOpen) {
                textBuffer.setLength(0);
                textBuffer.append(softkeyLabels[0]);
                bigFont.draw(graphics, textBuffer, screenX + 5, screenY + viewHeight - 3 - bigFont.lineHeight, 0);
            } else {
                textBuffer.setLength(0);
                textBuffer.append(softkeyLabels[2]);
                bigFont.draw(graphics, textBuffer, screenX + viewWidth - 5 - bigFont.stringWidth(textBuffer),
                        screenY + viewHeight - 3 - bigFont.lineHeight, 0);
            }
        } else {
            // The time is recomputed here only in play, so it freezes while dying, on the panel
            // and while paused, and it is hidden on blink frames.
            if (!blinkOn) {
                textBuffer.setLength(0);
                if (!dying && !levelComplete && !paused) {
                    // E.g. timeLeft 1000 shows 1000 / 33 + 1 = 31.
                    timeBonus = (short) (timeLeft / 33L + 1L);
                }
                if (timeBonus < 0) {
                    timeBonus = 0;
                }
                textBuffer.append(hudLabels[2]).append(timeBonus);
                drawOutlinedText(graphics, screenX + 5, screenY + viewHeight - 3 - bigFont.lineHeight, 0, bigFont, smallFont);
            }
            textBuffer.setLength(0);
            textBuffer.append(hudLabels[1]).append(coinsCollected);
            drawOutlinedText(graphics, screenX + viewWidth / 2, screenY + viewHeight - 3 - bigFont.lineHeight, 0, bigFont, smallFont);
            hudSprite.drawFrame(graphics, 11, screenX + screenX + viewWidth / 2 - 2 - hudSprite.frameWidth(11),
                    screenY + viewHeight - 5 - bigFont.lineHeight);
            textBuffer.setLength(0);
            textBuffer.append(softkeyLabels[5]);
            drawOutlinedText(graphics, screenX + viewWidth - 5 - bigFont.stringWidth(textBuffer),
                    screenY + viewHeight - 3 - bigFont.lineHeight, 0, bigFont, smallFont);
        }
        if (paused) {
            drawPauseMenu(graphics);
        }
    }

    /**
     * Draws textBuffer with a one-pixel outline: outlineFont four times shifted left, right, down
     * and up, then font on top.
     */
    private void drawOutlinedText(Graphics graphics, int x, int y, int anchor, TextFont font, TextFont outlineFont) {
        outlineFont.draw(graphics, textBuffer, x - 1, y, anchor);
        outlineFont.draw(graphics, textBuffer, x + 1, y, anchor);
        outlineFont.draw(graphics, textBuffer, x, y + 1, anchor);
        outlineFont.draw(graphics, textBuffer, x, y - 1, anchor);
        font.draw(graphics, textBuffer, x, y, anchor);
    }

    /**
     * Wrapped, outlined variant used on the completion panel, three quarters of the view minus 42
     * wide; the icon frame and marker go to drawWrapped for each layer.
     */
    private void drawOutlinedWrappedText(Graphics graphics, int x, int y, TextFont font, TextFont outlineFont, int iconFrame,
            char iconMarker) {
        int width = viewWidth * 3 / 4 - 42;
        outlineFont.drawWrapped(graphics, textBuffer, x - 1, y, width, 1, true, true, 0, 0, true, hudSprite, iconFrame, iconMarker);
        outlineFont.drawWrapped(graphics, textBuffer, x + 1, y, width, 1, true, true, 0, 0, true, hudSprite, iconFrame, iconMarker);
        outlineFont.drawWrapped(graphics, textBuffer, x, y + 1, width, 1, true, true, 0, 0, true, hudSprite, iconFrame, iconMarker);
        outlineFont.drawWrapped(graphics, textBuffer, x, y - 1, width, 1, true, true, 0, 0, true, hudSprite, iconFrame, iconMarker);
        font.drawWrapped(graphics, textBuffer, x, y, width, 1, true, true, 0, 0, true, hudSprite, iconFrame, iconMarker);
    }

    // draws one map column into the wrapping back buffer
    private void drawColumn(int x, int column) {
        // Starts at the camera's top row. The first loop fills slots from the ring origin to the
        // buffer bottom, the second wraps to the top for the rest: 15 rows with bufferOffsetY 48
        // give 12 below and 3 above.
        int row = cameraY / 16;
        int rowsBelow = (backBuffer.getHeight() - bufferOffsetY) / 16;
        for (int i = 0; i < rowsBelow; i++) {
            currentTile = levelMap.layers[1][row][column] - 1;
            srcX = 0;
            srcY = 0;
            if (currentTile >= 1) {
                srcX = currentTile % 8 * 16;
                srcY = currentTile / 8 * 16;
            }
            dstY = i * 16 + bufferOffsetY;
            // The background is always drawn; the foreground only for sheet index 1 or more, so
            // raw 0 and 1 leave the background showing.
            bgTile = levelMap.layers[0][row][column] - 1;
            bgSrcX = bgTile % 8 * 16;
            bgSrcY = bgTile / 8 * 16;
            drawRegion(backGraphics, tileImages[1], bgSrcX, bgSrcY, 16, 16, x, dstY, 0);
            if (currentTile >= 1) {
                drawRegion(backGraphics, tileImages[0], srcX, srcY, 16, 16, x, dstY, 0);
            }
            row++;
        }
        int rowsAbove = bufferRows - rowsBelow;
        for (int i = 0; i < rowsAbove; i++) {
            currentTile = levelMap.layers[1][row][column] - 1;
            srcX = 0;
            srcY = 0;
            if (currentTile >= 1) {
                srcX = currentTile % 8 * 16;
                srcY = currentTile / 8 * 16;
            }
            dstY = i * 16;
            bgTile = levelMap.layers[0][row][column] - 1;
            bgSrcX = bgTile % 8 * 16;
            bgSrcY = bgTile / 8 * 16;
            drawRegion(backGraphics, tileImages[1], bgSrcX, bgSrcY, 16, 16, x, dstY, 0);
            if (currentTile >= 1) {
                drawRegion(backGraphics, tileImages[0], srcX, srcY, 16, 16, x, dstY, 0);
            }
            row++;
        }
    }

    // draws one map row into the wrapping back buffer
    private void drawRow(int y, int row) {
        // Mirror of drawColumn: slots from bufferOffsetX to the right edge first, then wrapping to
        // the left edge.
        int column = cameraX / 16;
        int columnsRight = (backBuffer.getWidth() - bufferOffsetX) / 16;
        for (int i = 0; i < columnsRight; i++) {
            currentTile = levelMap.layers[1][row][column] - 1;
            srcX = 0;
            srcY = 0;
            if (currentTile >= 1) {
                srcX = currentTile % 8 * 16;
                srcY = currentTile / 8 * 16;
            }
            dstX = i * 16 + bufferOffsetX;
            bgTile = levelMap.layers[0][row][column] - 1;
            bgSrcX = bgTile % 8 * 16;
            bgSrcY = bgTile / 8 * 16;
            drawRegion(backGraphics, tileImages[1], bgSrcX, bgSrcY, 16, 16, dstX, y, 0);
            if (currentTile >= 1) {
                drawRegion(backGraphics, tileImages[0], srcX, srcY, 16, 16, dstX, y, 0);
            }
            column++;
        }
        int columnsLeft = bufferColumns - columnsRight;
        for (int i = 0; i < columnsLeft; i++) {
            currentTile = levelMap.layers[1][row][column] - 1;
            srcX = 0;
            srcY = 0;
            if (currentTile >= 1) {
                srcX = currentTile % 8 * 16;
                srcY = currentTile / 8 * 16;
            }
            dstX = i * 16;
            bgTile = levelMap.layers[0][row][column] - 1;
            bgSrcX = bgTile % 8 * 16;
            bgSrcY = bgTile / 8 * 16;
            drawRegion(backGraphics, tileImages[1], bgSrcX, bgSrcY, 16, 16, dstX, y, 0);
            if (currentTile >= 1) {
                drawRegion(backGraphics, tileImages[0], srcX, srcY, 16, 16, dstX, y, 0);
            }
            column++;
        }
    }

    // blits the wrapping back buffer in up to four pieces
    private void drawBackground(Graphics graphics) {
        // The ring piece from the origin to the buffer end goes to the view's top-left, pulled
        // back by the sub-tile scroll; the piece before the origin follows to the right and below.
        // A 192-pixel width with bufferOffsetX 64 draws 128 pixels at -scroll and the first 64
        // after them.
        scrollOffsetX = cameraX % 16;
        scrollOffsetY = cameraY % 16;
        tailWidth = backBuffer.getWidth() - bufferOffsetX;
        tailHeight = backBuffer.getHeight() - bufferOffsetY;
        drawRegion(graphics, backBuffer, bufferOffsetX, bufferOffsetY, tailWidth, tailHeight, -scrollOffsetX, -scrollOffsetY, 0);
        headWidth = backBuffer.getWidth() - tailWidth;
        if (headWidth > 0) {
            drawRegion(graphics, backBuffer, 0, bufferOffsetY, headWidth, tailHeight, -scrollOffsetX + tailWidth, -scrollOffsetY, 0);
        }
        headHeight = backBuffer.getHeight() - tailHeight;
        if (headHeight > 0) {
            drawRegion(graphics, backBuffer, bufferOffsetX, 0, tailWidth, headHeight, -scrollOffsetX, -scrollOffsetY + tailHeight, 0);
        }
        if (headHeight > 0 && headWidth > 0) {
            drawRegion(graphics, backBuffer, 0, 0, headWidth, headHeight, -scrollOffsetX + tailWidth, -scrollOffsetY + tailHeight, 0);
        }
    }

    /**
     * Shows the transform sprite instead of the player during a power change; both are anchored at
     * the feet, playerY + playerHeight.
     */
    private void drawPlayer(Graphics graphics) {
        if (inTransition) {
            transformSprite.draw(graphics, screenX + playerX - cameraX, screenY + playerY - cameraY + playerHeight);
            return;
        }
        playerSprite.draw(graphics, screenX + playerX - cameraX, screenY + playerY - cameraY + playerHeight);
    }

    /**
     * Draws the pause box: a title row and either the menu items with the chosen one highlighted
     * or six rows of scrollable help. The help view also recomputes helpMaxScroll from the wrapped
     * line count and resets the font layout.
     */
    private void drawPauseMenu(Graphics graphics) {
        int rows;
        if (helpOpen) {
            rows = 6;
        } else {
            rows = menuItems.length;
        }
        int rowHeight = bigFont.lineHeight + 2 + 2;
        int menuX = (screenWidth - 100) / 2;
        int centerX = screenWidth / 2;
        // The box is 100 pixels wide and one title row plus rows rows tall, centred vertically;
        // each row is lineHeight + 4.
        int menuY = viewHeight / 2 - rowHeight * (rows + 1) / 2;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(menuX - 1, menuY - 1, 101, rowHeight * (rows + 1) + 1);
        graphics.setColor(panelColor);
        graphics.fillRect(menuX, menuY, 100, rowHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(menuX, menuY + rowHeight, menuX + 100, menuY + rowHeight);
        graphics.setColor(panelColor);
        graphics.fillRect(menuX, menuY + rowHeight + 1, 100, rowHeight * rows - 1);
        int titleY = menuY + 4;
        textBuffer.setLength(0);
        if (helpOpen) {
            textBuffer.append(softkeyLabels[8]);
        } else {
            textBuffer.append(softkeyLabels[9]);
        }
        smallFont.draw(graphics, textBuffer, centerX + 1, titleY - 2, 1);
        smallFont.draw(graphics, textBuffer, centerX - 1, titleY - 2, 1);
        smallFont.draw(graphics, textBuffer, centerX, titleY - 1, 1);
        smallFont.draw(graphics, textBuffer, centerX, titleY - 3, 1);
        bigFont.draw(graphics, textBuffer, centerX, titleY - 2, 1);
        int itemY;
        int textTop = itemY = titleY + (rowHeight - 2);
        if (helpOpen) {
            graphics.setColor(highlightColor);
            graphics.fillRect(menuX, textTop - 1, 100, rowHeight * rows - 1);
            graphics.setColor(panelColor);
            graphics.fillRect(menuX, textTop + 5, 100, rowHeight * rows - 1 - 12);
            graphics.setColor(0);
            if (textScroll != 0) {
                graphics.drawLine(menuX + 50, textTop, menuX + 50 + 3, textTop + 3);
                graphics.drawLine(menuX + 50, textTop, menuX + 50 - 3, textTop + 3);
            }
            if (textScroll != helpMaxScroll * bigFont.lineHeight) {
                graphics.drawLine(menuX + 50, textTop + rowHeight * rows - 4, menuX + 50 + 3, textTop + rowHeight * rows - 4 - 3);
                graphics.drawLine(menuX + 50, textTop + rowHeight * rows - 4, menuX + 50 - 3, textTop + rowHeight * rows - 4 - 3);
            }
            textBuffer.setLength(0);
            textBuffer.append(helpText);
            bigFont.drawWrapped(graphics, textBuffer, menuX + 1, screenY + (textTop + 4) - textScroll + bigFont.lineHeight, 98,
                    textScroll / bigFont.lineHeight, rows);
            // Subtracting the lines that fit in the text area from the total gives the furthest
            // scroll, in lines.
            helpMaxScroll = bigFont.lineCount - (rowHeight * rows - 1 - 16) / bigFont.lineHeight;
            bigFont.resetLayout();
            return;
        }
        for (int i = 0; i < rows; i++) {
            if (menuIndex == i) {
                graphics.setColor(highlightColor);
                graphics.fillRect(menuX + 2, itemY, 96, rowHeight - 4);
            }
            int textY = itemY + 2;
            // Item 1 shows the current music setting after its label.
            if (i == 1) {
                textBuffer.setLength(0);
                textBuffer.append(menuItems[1] + ": ");
                textBuffer.append(TextFont.musicStatusText());
            } else {
                textBuffer.setLength(0);
                textBuffer.append(menuItems[i]);
            }
            smallFont.draw(graphics, textBuffer, centerX + 1, textY - 2, 1);
            smallFont.draw(graphics, textBuffer, centerX - 1, textY - 2, 1);
            smallFont.draw(graphics, textBuffer, centerX, textY - 1, 1);
            smallFont.draw(graphics, textBuffer, centerX, textY - 3, 1);
            bigFont.draw(graphics, textBuffer, centerX, textY - 2, 1);
            itemY = textY + (rowHeight - 2);
        }
    }

    /**
     * Handles pause input. The pause key closes help. With up and down released, select acts on
     * the item: 0 resumes, 1 toggles music (the sideways keys also do), 2 opens help, 3 stops
     * music, saves and leaves for screen 30. With up or down held, help scrolls 12 pixels per
     * tick; otherwise a press moves the selection with wrap-around.
     */
    private void updatePauseMenu(boolean select) {
        boolean resume = false;
        if (isHeld(131072) && helpOpen) {
            helpOpen = false;
        } else if (!isHeld(2) && !isHeld(64)) {
            if (menuIndex == 1) {
                if (wasPressed(4) || wasPressed(32) || wasPressed(65536) || select) {
                    // Music toggles between mode 0, where it is stopped, and mode 3.
                    if (TextFont.musicMode == 0) {
                        TextFont.musicMode = 3;
                    } else {
                        TextFont.musicMode = 0;
                        TextFont.stopMusic(true);
                    }
                    TextFont.playMusic(0, -1);
                }
            } else if (menuIndex == 2) {
                if (!helpOpen && (select || wasPressed(65536))) {
                    textScroll = 0;
                    helpOpen = true;
                }
            } else if (select || wasPressed(65536)) {
                if (menuIndex == 0) {
                    resume = true;
                } else if (menuIndex == 3) {
                    TextFont.stopMusic(true);
                    saveProgress();
                    app.showScreen(30);
                }
            }
        } else if (helpOpen) {
            if (isHeld(2)) {
                if (textScroll > 0) {
                    textScroll -= 12;
                }
            } else if (isHeld(64) && textScroll < helpMaxScroll * bigFont.lineHeight) {
                textScroll += 12;
            }
        } else if (wasPressed(2)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        } else if (wasPressed(64)) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
        }
        // Resuming adds the paused span to pausedTotalTime.
        if (resume) {
            pausedTotalTime += frameTime - pauseStartTime;
            paused = false;
        }
    }

    /**
     * Enters the pause menu unless already paused or on the completion panel: notes the start
     * time, selects item 0 and stops the music.
     */
    public final void pause() {
        if (!paused && !levelComplete) {
            paused = true;
            pauseStartTime = frameTime;
            menuIndex = 0;
            TextFont.stopMusic(true);
        }
    }
}
