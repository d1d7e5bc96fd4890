/*
 * Runs a one-screen football game on a 240 by 320 full-screen GameCanvas: the player steers around
 * walls, touches the ball to kick it, avoids or removes roaming opponents and picks up timed
 * power-ups. A static integer state drives everything. The constructor starts at a sound prompt,
 * keyReleased starts the game thread, and run then advances the splash and loading screens and
 * calls updateFrame at most once per 40 ms during play. Key callbacks turn key codes into static
 * flags and a GameCanvas-style key bitmask, which the menu handlers and movePlayer read. paint
 * layers the gameplay, menu and full-screen overlays by state, and two record stores hold the
 * settings and one saved game.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class FootballzCanvas extends GameCanvas implements Runnable {
    /**
     * Indexed by resource number, since loadImages stores the image from "/n.png" in slot n. As
     * used here, 0 is a strip of ten digit glyphs, 1 the player, 2 the opponent, 3 the ball, 4 the
     * power-up, 5 the ground tile, 6 the wall, 7 the marker drawn once per life and 8 the icon
     * beside the kick counter. A failed load leaves its slot null.
     */
    public Image[] images = new Image[9];
    /**
     * imageCount and loadIndex feed the loading bar drawn in state 16. assetsLoaded makes state 16
     * call startGame only once.
     */
    public static int imageCount = 0;
    public static int loadIndex = 0;
    public static boolean assetsLoaded = false;
    /**
     * Per-frame draw lists of 50 parallel slots, cleared and refilled by drawGameplay on each
     * paint. spriteTypes holds each entry's depth key, the object's bottom y, which sortSprites
     * orders before painting. Empty slots are null or -1979.
     */
    public Sprite[] sprites = null;
    public int[] spriteXs = null;
    public int[] spriteYs = null;
    public int[] spriteTypes = null;
    public int[] spriteFrames = null;
    /**
     * Shared Sprite instances, one per kind of object. Each is repositioned and repainted once per
     * draw entry, so one opponent Sprite serves all opponents. The cached half sizes turn stored
     * centre coordinates into top-left draw positions.
     */
    public static Sprite player;
    public static int playerHalfWidth;
    public static int playerHalfHeight;
    /**
     * A third of the player frame height. setPlayerBox sizes the player's hit box with it, and
     * drawGameplay uses it for the player's depth key.
     */
    public static int playerStep;
    public static Sprite opponent;
    public static int opponentHalfWidth;
    public static int opponentHeight;
    public static int opponentHalfHeight;
    public static Sprite ball;
    public static int ballWidth;
    public static int ballHalfWidth;
    public static int ballHalfHeight;
    public static Sprite powerUp;
    public static int powerUpHalfWidth;
    public static int powerUpHalfHeight;
    public static Sprite wall;
    /**
     * Shared scratch buffer for HUD digits, headers, page numbers and loaded text. Each user
     * resets it with setLength(0) first, and loadTextResource leaves the decoded file in it for
     * applyMenuChoice to read.
     */
    public static final StringBuffer textBuffer;
    public static Image backdrop;
    /**
     * Filled only by getString. Most paint code calls loadString directly, which scans the string
     * resource again on each call.
     */
    public Hashtable stringCache = new Hashtable();
    public static Font font;
    /**
     * Row height for menus and bars: the font baseline plus 2, set in the static initializer. The
     * layouts add 1 more per row as lineH.
     */
    public static int lineHeight;
    /**
     * Screen-state machine shared by run, paint and the key handlers. Values used here: 19 sound
     * prompt, 1 and 2 timed splash screens, 16 loading, 3 main menu, 8 options, 11 text pages, 0
     * another Displayable or exit, 13 waiting for fire before play, 5 play, 17 pause, 18 options
     * over the game, 12 after losing a life, 6 stage cleared, 15 game over.
     */
    public static int state;
    /**
     * Milliseconds left on the timed screens 1, 2 and 16. run subtracts 40 per frame, and
     * releasing fire on those screens sets it to 0 to skip the wait.
     */
    public static int stateTimer;
    private static long lastFrameTime;
    public Thread gameThread;
    /**
     * Key flags rebuilt by updateKeyStates from the latest key code and game action. Each is true
     * only while keyDown is set, so after a release they read false.
     */
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean key1Pressed;
    public static boolean key3Pressed;
    public static boolean key7Pressed;
    public static boolean key9Pressed;
    /**
     * Menu box geometry. drawBackground sets menuLeft to 48 and menuMargin to 96, which makes the
     * boxes 240 - 96 = 144 pixels wide and centred. The pause and pause-options screens skip
     * drawBackground and keep the last values.
     */
    public int menuLeft = 0;
    public int menuMargin = 0;
    public int menuWidth = 240;
    /**
     * Store "A" holds one settings record and store "C" one saved game. Each access method opens
     * its store and closes it again.
     */
    public static RecordStore settingsStore;
    public static RecordStore saveStore;
    /**
     * Only the save and load code reads or writes it here.
     */
    public static String savedName;
    /**
     * Particle pool of 40 parallel slots. A slot is free while particleXs holds -1979. Velocities
     * are in tenths of a pixel per update, and the accelerations are added to them on each update.
     */
    public static int[] particleXs;
    public static int[] particleYs;
    public static int[] particleVxs;
    public static int[] particleVys;
    public static int[] particleAxs;
    public static int[] particleAys;
    public static int[] particleColors;
    public static int[] particleSizes;
    public static int[] particleLives;
    public static final Random random;
    /**
     * Sound settings kept in store "A". The options screen moves the volumes between 0 and 100 in
     * steps of 5.
     */
    public static boolean soundEnabled;
    public static byte sfxVolume;
    /**
     * At most one effect and one music player exist at a time, because playSfx and playMusic
     * release the previous one before creating the next.
     */
    private Sound sound;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private Player musicPlayer;
    public MenuScreen menu;
    /**
     * Tone data that playSfx hands to Sound with format 1. getSfxData picks the first for index 0
     * and the second for index 1.
     */
    private static final byte[] kickSoundData;
    private static final byte[] whistleSoundData;
    /**
     * Refreshed by enterMenu from hasSaveGame. When it is false, main-menu entry 0 is hidden and
     * the selection starts at 1.
     */
    public static boolean hasSave;
    /**
     * Height of the top status bar, markerWidth + 4, set in setupStage. Objects may not overlap
     * it, and the ground tiles are drawn only below it.
     */
    public static int hudHeight;
    public static int stage;
    /**
     * Direction flags that movePlayer decodes from keyMask.
     */
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean moveUp;
    public static boolean moveDown;
    /**
     * Walking animation phase from 0 to 2, added to a direction's base frame.
     */
    public static int animFrame;
    /**
     * Kicks still needed to clear the stage; the stage ends when it reaches 0. The HUD shows it as
     * two digits.
     */
    public static int kickLimit;
    public static int tileStep;
    public static int markerWidth;
    public static int cursorWidth;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Player centre; drawGameplay subtracts the half sizes to get the top-left corner.
     */
    public static int playerX;
    public static int playerY;
    public static int playerWidth;
    /**
     * Lives start at 3 in startNewLevel, and a bonus life is granted only while lives are below 3.
     */
    public static int lives;
    public static int score;
    /**
     * Active effect and the updates it has left. A pickup copies powerUpKind here and sets the
     * timer to 200. Type 0 slows the opponents, 1 lets the player remove an opponent by touching
     * it for 40 points, 2 doubles the base kick points and 3 raises the player's step from 3 to 5.
     */
    public static int powerUpType;
    public static int powerUpTimer;
    /**
     * Ball centre; setBallBox keeps ballBox in step with it.
     */
    public static int ballX;
    public static int ballY;
    /**
     * Ping-pong counter running -2 to 2. Its absolute value gives the ball frames 0, 1, 2, 2, 1,
     * 0.
     */
    public static int ballAnimCounter;
    /**
     * Power-up centre; powerUpX of -1979 means none is on the field. powerUpKind is rolled when
     * the power-up is placed and becomes powerUpType when it is picked up.
     */
    public static int powerUpX;
    public static int powerUpY;
    public static int powerUpKind;
    /**
     * Only writeGameState and readGameState touch it here.
     */
    public static int bonusCounter;
    /**
     * Kicks left before updatePowerUp places the next power-up; setupStage starts it at 4.
     */
    public static int powerUpCooldown;
    public static int powerUpFrame;
    public static int shadowWidth;
    /**
     * Wall tile width, taken from the wall image. tileHeight is the colliding lower part of a
     * tile, looked up from the width in initSprites.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Reusable hit boxes. playerBox, ballBox and powerUpBox follow their objects, while wallBox
     * and enemyBox are overwritten for each test, so a test result holds only until the next set
     * call.
     */
    public static HitBox playerBox;
    public static HitBox ballBox;
    public static HitBox powerUpBox;
    /**
     * Up to 30 wall tiles stored as top-left corners; unused slots have wallXs set to -1979.
     * layoutWalls rebuilds them for each stage.
     */
    public static int[] wallXs;
    public static int[] wallYs;
    public static HitBox wallBox;
    /**
     * Opponent pool of 100 parallel slots holding a centre, a direction (0 left, 1 right, 2 up, 3
     * down) and a speed in pixels per update. A slot is empty while enemyXs holds -1979.
     */
    public static int[] enemyXs;
    public static int[] enemyYs;
    public static int[] enemyDirs;
    public static int[] enemySpeeds;
    public static HitBox enemyBox;
    /**
     * Points gained since the stage was set up; setupStage and startNewLevel reset it to 0.
     */
    public static int scoreDelta;
    /**
     * Game action of the last key, or 9999 for none; 9999 matches none of the action constants it
     * is compared with.
     */
    private int lastAction;
    /**
     * Bitmask in GameCanvas key-state form, kept up to date by keyPressed and keyReleased.
     */
    private int keyMask;
    /**
     * True between a press and its release; updateKeyStates reports no key while it is false.
     */
    private boolean keyDown;
    /**
     * Wrapped lines of the text screen and its paging: linesPerPage rows per page, pageCount
     * pages, and pageIndex the page shown.
     */
    public Vector messageLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Highlighted entry, shared by the main menu, where it indexes mainMenuItems, and the pause
     * menu. optionSelection picks one of the four option rows.
     */
    public static int menuSelection;
    public static int optionSelection;
    /**
     * Menu labels built in the constructor from the string resource. Their order fixes the indices
     * that applyMenuChoice and applyPauseChoice act on.
     */
    private Vector mainMenuItems;
    private Vector pauseMenuItems;
    /**
     * Milliseconds of play since the last kick, raised by 40 in each updateBall; short intervals
     * multiply the kick points.
     */
    public long elapsedTime;
    /**
     * Set when clearing a stage granted a life, so drawStageClear shows the extra line.
     */
    public static boolean bonusLife;
    /**
     * The HUD is redrawn only while this is set. Score and kick changes set it, and so does
     * setupStage for each new stage.
     */
    public static boolean hudDirty;

    /**
     * Loads each listed image from "/<id>.png" into images[id]. Before each load it records the
     * index and forces a repaint so the state 16 loading bar advances, then runs the garbage
     * collector to make room. A failed load is ignored and leaves its slot null.
     */
    private void loadImages(byte[] ids) {
        imageCount = ids.length;
        for (int i = 0; i < imageCount; i++) {
            loadIndex = i;
            repaint();
            serviceRepaints();
            System.gc();
            try {
                images[ids[i]] = Image.createImage(new StringBuffer().append("/").append(ids[i]).append(".png").toString());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs once from state 16 on the game thread: it makes sure menu music is playing, loads all
     * nine images and builds the sprites. initSprites has to come after loadImages because it
     * reads the image sizes.
     */
    private void startGame() {
        playMenuMusic();
        loadImages(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        assetsLoaded = true;
        initSprites();
    }

    /**
     * Creates the shared sprites and caches their sizes. Frame sizes come from the grid passed to
     * createSprite; for example the player image holds 8 by 3 = 24 frames, which movePlayer picks
     * by direction. digitWidth is a tenth of the digit strip's width.
     */
    private void initSprites() {
        sprites = new Sprite[50];
        spriteXs = new int[50];
        spriteYs = new int[50];
        spriteTypes = new int[50];
        spriteFrames = new int[50];
        player = createSprite(images[1], 8, 3);
        playerHalfWidth = player.getWidth() / 2;
        playerHalfHeight = player.getHeight() / 2;
        playerStep = player.getHeight() / 3;
        opponent = createSprite(images[2], 3, 1);
        opponentHalfWidth = opponent.getWidth() / 2;
        opponentHeight = opponent.getHeight();
        opponentHalfHeight = opponent.getHeight() / 2;
        ball = createSprite(images[3], 3, 1);
        ballWidth = ball.getWidth();
        ballHalfWidth = ball.getWidth() / 2;
        ballHalfHeight = ball.getHeight() / 2;
        powerUp = createSprite(images[4], 3, 1);
        powerUpHalfWidth = powerUp.getWidth() / 2;
        powerUpHalfHeight = powerUp.getHeight() / 2;
        wall = createSprite(images[6], 1, 1);
        tileWidth = wall.getWidth();
        // tileHeight is the colliding part of a wall tile, chosen by tile width. For a 16 pixel
        // tile it is 13, so placeWall starts the box 16 - 13 = 3 pixels down. Any other width gets
        // 8.
        switch (tileWidth) {
            case 9:
                tileHeight = 5;
                break;
            case 11:
                tileHeight = 8;
                break;
            case 16:
                tileHeight = 13;
                break;
            case 27:
                tileHeight = 20;
                break;
            default:
                tileHeight = 8;
                break;
        }
        playerWidth = player.getWidth();
        powerUpTimer = 0;
        tileStep = images[5].getWidth();
        markerWidth = images[7].getWidth();
        cursorWidth = images[8].getWidth();
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();
    }

    /**
     * Scans the string resource "/s.b", which holds an int count followed by that many pairs of
     * UTF strings, key then value. Returns the trimmed value of the first matching key, or null
     * when the key is absent or reading fails. The file is reopened and read from the start on
     * every call.
     */
    private String loadString(String key) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            DataInputStream data = new DataInputStream(stream);
            int count = data.readInt();
            while (count > 0) {
                String candidateKey = data.readUTF();
                String value = data.readUTF();
                if (candidateKey.equals(key)) {
                    return value.trim();
                }
                count--;
            }
            return null;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Caches loadString results by key so repeated lookups skip the file scan.
     */
    private String getString(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        } else {
            String value = loadString(key);
            stringCache.put(key, value);
            return value;
        }
    }

    /**
     * Centres text within the current clip rectangle, so callers first set the clip to the area
     * the text should be centred in. Anchor 20 is TOP | LEFT.
     */
    private static void drawCenteredText(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
    }

    /**
     * Centres with (clipX + canvas width - text width) / 2. That is the screen centre when the
     * clip starts at x 0, as in the loading bar, where the clip is narrowed only on its right
     * edge.
     */
    private static void drawCenteredOnCanvas(String text, int y, Graphics graphics, Canvas canvas) {
        graphics.drawString(text, (graphics.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2, y, 20);
    }

    /**
     * Left-aligns the text 3 pixels inside the clip's left edge.
     */
    private static void drawLeftText(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, 20);
    }

    /**
     * Right-aligns the text 3 pixels inside the clip's right edge.
     */
    private static void drawRightText(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, 20);
    }

    /**
     * Draws digit characters from the ten-glyph strip in images[0]. For each digit the clip is
     * narrowed to one cell and the whole strip is drawn shifted left, so only that glyph shows;
     * with 6 pixel glyphs, digit 7 draws the strip at x - 42. Any other character just advances 3
     * pixels. The clip is left on the last cell, so callers reset it afterwards.
     */
    private void drawDigits(String text, int x, int y, Graphics graphics) {
        Image image = images[0];
        int charWidth = images[0].getWidth() / 10;
        int charHeight = images[0].getHeight();
        int index = 0;
        while (index < text.length()) {
            int digit = "0123456789".indexOf(text.charAt(index));
            if (digit < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, charWidth, charHeight);
                graphics.drawImage(image, x - charWidth * digit, y, 20);
                x += charWidth + 1;
            }
            index++;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. The pair 0xC3 0xA9 gives (3 <<
     * 6) | 41 = 233, and the triple 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 44 = 8364. The
     * char array is sized to the byte count, which is enough because each decoded char uses at
     * least one byte.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        for (int i = 0; i < length; ++i) {
            int value = bytes[i] & 0xFF;
            if (value < 128) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                i++;
                value = (value & 31) << 6 | bytes[i] & 63;
                chars[count++] = (char) value;
            } else {
                i++;
                int partial = (value & 15) << 12 | (bytes[i] & 63) << 6;
                i++;
                value = partial | bytes[i] & 63;
                // skip the byte order mark
                if (value != 65279) {
                    chars[count++] = (char) value;
                }
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Game loop on gameThread; it ends once that field refers to another thread. It spins with
     * Thread.yield and acts only when 40 ms have passed since the last frame and this canvas is
     * the current Displayable, so play freezes while another screen is shown. The timed screens
     * count stateTimer down by 40 per frame, and state 5 runs one updateFrame per frame.
     */
    public final void run() {
        while (gameThread == Thread.currentThread()) {
            Thread.yield();
            if (lastFrameTime == 0L) {
                lastFrameTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastFrameTime >= 40L && Display.getDisplay(FootballzMidlet.instance).getCurrent() == this) {
                switch (state) {
                    case 1:
                        if (stateTimer > 0) {
                            stateTimer -= 40;
                            break;
                        }
                        // The old picture is released and the garbage collector run before the
                        // next full-screen picture loads, so both need not be held at once.
                        backdrop = null;
                        System.gc();
                        backdrop = loadImage("/l.png");
                        state = 2;
                        stateTimer = 3000;
                        requestRepaint();
                        break;
                    case 2:
                        if (stateTimer > 0) {
                            stateTimer -= 40;
                        } else {
                            backdrop = null;
                            System.gc();
                            backdrop = loadImage("/s.png");
                            // State 16 shows /s.png while startGame loads the game images, then
                            // waits out its own 3000 ms.
                            state = 16;
                            stateTimer = 3000;
                            requestRepaint();
                        }
                        break;
                    case 5:
                        updateFrame();
                        requestRepaint();
                        break;
                    case 13:
                        requestRepaint();
                        break;
                    case 16:
                        // Assets load here on the first state 16 frame and block this thread;
                        // loadImages repaints between images so the progress bar moves.
                        if (!assetsLoaded) {
                            playMenuMusic();
                            startGame();
                        }
                        if (stateTimer > 0) {
                            stateTimer -= 40;
                            break;
                        }
                        // continue skips the lastFrameTime update, so the next pass handles the
                        // menu state without waiting.
                        enterMenu();
                        continue;
                    default:
                        break;
                }
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Rebuilds every key flag from one key code. Soft keys are matched by magnitude against -6 and
     * -7, while movement and fire match either the number key or the game action saved in
     * lastAction, so both the keypad and the direction keys work.
     */
    private void updateKeyStates(int keyCode) {
        softLeftPressed = keyDown && Math.abs(keyCode) == Math.abs(-6);
        softRightPressed = keyDown && Math.abs(keyCode) == Math.abs(-7);
        firePressed = keyDown && (keyCode == KEY_NUM5 || lastAction == FIRE);
        leftPressed = keyDown && (keyCode == KEY_NUM4 || lastAction == LEFT);
        rightPressed = keyDown && (keyCode == KEY_NUM6 || lastAction == RIGHT);
        upPressed = keyDown && (keyCode == KEY_NUM2 || lastAction == UP);
        downPressed = keyDown && (keyCode == KEY_NUM8 || lastAction == DOWN);
        key1Pressed = keyDown && keyCode == KEY_NUM1;
        key3Pressed = keyDown && keyCode == KEY_NUM3;
        key7Pressed = keyDown && keyCode == KEY_NUM7;
        key9Pressed = keyDown && keyCode == KEY_NUM9;
    }

    /**
     * Forgets the last key so a held key is not acted on twice; with code and action both 9999,
     * nothing matches and every flag becomes false.
     */
    private void resetKeyState() {
        lastAction = 9999;
        updateKeyStates(9999);
    }

    /**
     * Used after each handled menu or screen key: it clears the flags, then asks for a repaint.
     */
    private void refreshInput() {
        resetKeyState();
        requestRepaint();
    }

    /**
     * Screen changes on a key press in the play-related states. During play either soft key
     * pauses. On the stage-cleared screen fire or key -7 sets up the next stage and waits in state
     * 13. After a lost life fire rebuilds the same stage, including its kick count, and resumes
     * play. From state 13 fire starts play.
     */
    private void handleGameKey(int keyCode) {
        updateKeyStates(keyCode);
        switch (state) {
            case 5:
                if (softLeftPressed || softRightPressed) {
                    enterPauseMenu();
                    return;
                }
                break;
            case 6:
                if (softRightPressed || firePressed) {
                    enterPlayState();
                    requestRepaint();
                    return;
                }
                break;
            case 12:
                if (firePressed) {
                    setupStage();
                    state = 5;
                    refreshInput();
                    return;
                }
                break;
            case 13:
                if (firePressed) {
                    state = 5;
                    refreshInput();
                    return;
                }
                break;
            case 15:
                if (softRightPressed) {
                    // On game over, key -7 builds a MenuScreen. If menu.isHighScore(score) is
                    // true, the screen gets the score and is shown; otherwise it is dropped. The
                    // main menu state is set in both cases, so it is waiting when the display
                    // returns to this canvas.
                    collectGarbageNow();
                    createMenu();
                    if (menu.isHighScore(score)) {
                        menu.setNewScore(score);
                        Display.getDisplay(FootballzMidlet.instance).setCurrent(menu);
                        menu.activate();
                        Thread.yield();
                    } else {
                        menu = null;
                        collectGarbage();
                    }
                    enterMenu();
                    // Entry 0 when a save exists, otherwise entry 1, the first entry shown.
                    menuSelection = hasSave ? 0 : 1;
                    return;
                }
                break;
        }
    }

    private void refreshKeyStates(int keyCode) {
        updateKeyStates(keyCode);
    }

    /**
     * Records a press. It saves the game action for every key except the -6 and -7 soft keys,
     * updates keyMask, then lets the menu handler and the game handler each react to the same key.
     */
    public final void keyPressed(int keyCode) {
        keyDown = true;
        lastAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastAction = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            // Corner keys set both of their directions and clear the opposite pair. Example: 9
            // sets down and right and clears up and left.
            keyMask = keyMask | DOWN_PRESSED | RIGHT_PRESSED;
            keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyMask = keyMask | UP_PRESSED | RIGHT_PRESSED;
            keyMask &= ~(DOWN_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyMask = keyMask | DOWN_PRESSED | LEFT_PRESSED;
            keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyMask = keyMask | UP_PRESSED | LEFT_PRESSED;
            keyMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode != KEY_NUM8 && lastAction != DOWN) {
            if (keyCode != KEY_NUM2 && lastAction != UP) {
                if (keyCode != KEY_NUM4 && lastAction != LEFT) {
                    if (keyCode != KEY_NUM6 && lastAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || lastAction == FIRE) {
                            keyMask += FIRE_PRESSED;
                        }
                    } else {
                        keyMask |= RIGHT_PRESSED;
                        keyMask &= ~LEFT_PRESSED;
                    }
                } else {
                    keyMask |= LEFT_PRESSED;
                    keyMask &= ~RIGHT_PRESSED;
                }
            } else {
                keyMask |= UP_PRESSED;
            }
        } else {
            keyMask |= DOWN_PRESSED;
        }
        keyDown = true;
        // handleMenuInput runs first. If it changes state, handleGameKey then sees the key in the
        // new state, after rebuilding the flags that refreshInput cleared.
        handleMenuInput(keyCode);
        handleGameKey(keyCode);
    }

    /**
     * Actions on key release. On the splash and loading screens, releasing fire sets stateTimer to
     * 0 to skip the wait. On the sound prompt, key -7 turns music and sound off and key -6 turns
     * them on; either choice is saved and starts the game thread, which is created only here.
     */
    private void handleKeyRelease(int keyCode) {
        switch (state) {
            case 1:
            case 2:
            case 16:
                keyDown = true;
                updateKeyStates(keyCode);
                if (firePressed) {
                    stateTimer = 0;
                    return;
                }
                break;
            case 19:
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    musicEnabled = false;
                    soundEnabled = false;
                    saveSettings();
                    state = 1;
                }
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    musicEnabled = true;
                    soundEnabled = true;
                    saveSettings();
                    state = 1;
                }
                refreshInput();
                if (state == 1) {
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                }
                break;
        }
    }

    /**
     * Acts on the highlighted main-menu entry. 0 stops music and restores the saved game, ending
     * in state 13; 1 starts a new game from stage 0; 2 loads "/ins.d" and splits it into pages; 3
     * opens options; 4 shows the MenuScreen; 5 sets state 0 and asks the midlet to exit.
     */
    private void applyMenuChoice() {
        if (menuSelection == 0) {
            stopMusic();
            loadGameState();
        }
        if (menuSelection == 1) {
            stopMusic();
            resetStage();
            return;
        }
        if (menuSelection == 2) {
            messageLines = null;
            System.gc();
            loadTextResource("/ins.d");
            // Each page leaves room for a header row and the bottom bar: with lineHeight 14, lineH
            // is 15 and (320 - 30) / 15 - 1 = 18 lines. pageCount rounds up, so 40 lines make 2
            // full pages plus 1 for the remaining 4. The text wraps at 214 pixels to fit the 220
            // pixel box.
            int lineH = lineHeight + 1;
            linesPerPage = (320 - 2 * lineH) / lineH - 1;
            messageLines = wrapText(textBuffer.toString(), 214);
            pageCount = messageLines.size() / linesPerPage + (messageLines.size() % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            state = 11;
            return;
        }
        if (menuSelection == 3) {
            state = 8;
            return;
        }
        if (menuSelection == 4) {
            // In state 0 run has nothing to do, and this canvas is no longer current while the
            // MenuScreen holds the display; returnToMenu brings it back.
            state = 0;
            createMenu();
            Display.getDisplay(FootballzMidlet.instance).setCurrent(menu);
            menu.activate();
            Thread.yield();
            return;
        }
        if (menuSelection == 5) {
            state = 0;
            FootballzMidlet.exitGame();
        }
    }

    /**
     * Acts on the pause menu. 0 resumes play, 1 restarts from stage 0 with a new score and lives,
     * 2 opens options over the game in state 18, and 3 saves the game, stops music and returns to
     * the main menu.
     */
    private void applyPauseChoice() {
        if (menuSelection == 0) {
            state = 5;
            requestRepaint();
        }
        if (menuSelection == 1) {
            collectGarbageNow();
            stage = 0;
            startNewLevel();
            requestRepaint();
        }
        if (menuSelection == 2) {
            state = 18;
            requestRepaint();
        }
        if (menuSelection == 3) {
            saveGameState();
            collectGarbageNow();
            stopMusic();
            enterMenu();
            menuSelection = hasSave ? 0 : 1;
        }
    }

    /**
     * Menu navigation for states 3, 8 and 18, 11 and 17. Up and down wrap around; in the main menu
     * the lowest index is 1 when no save exists, so the hidden entry 0 is skipped. Option rows are
     * 0 music on or off, 1 music volume, 2 sound on or off and 3 effect volume. Right and left
     * toggle a switch or step a volume by 5 within 0 to 100.
     */
    private void handleMenuInput(int keyCode) {
        updateKeyStates(keyCode);
        switch (state) {
            case 3:
                if (upPressed) {
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        menuSelection--;
                    } else {
                        menuSelection = mainMenuItems.size() - 1;
                    }
                    refreshInput();
                    return;
                }
                if (downPressed) {
                    menuSelection = menuSelection < mainMenuItems.size() - 1 ? menuSelection + 1 : hasSave ? 0 : 1;
                    refreshInput();
                    return;
                }
                if (firePressed) {
                    applyMenuChoice();
                    // State 0 means the display has moved to the MenuScreen or the game is
                    // exiting, so there is nothing to repaint.
                    if (state != 0) {
                        refreshInput();
                        return;
                    }
                }
                break;
            case 8:
            case 18:
                if (upPressed) {
                    if (optionSelection > 0) {
                        optionSelection--;
                    } else {
                        optionSelection = 3;
                    }
                    refreshInput();
                }
                if (downPressed) {
                    if (optionSelection < 3) {
                        optionSelection++;
                    } else {
                        optionSelection = 0;
                    }
                    refreshInput();
                }
                if (rightPressed) {
                    if (optionSelection == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state != 18) {
                            playMenuMusic();
                        }
                    }
                    if (optionSelection == 1) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        // Applies the new level at once to a track that is playing; with no
                        // player, nothing changes.
                        setMusicVolume(musicVolume);
                    }
                    if (optionSelection == 2) {
                        soundEnabled = !soundEnabled;
                        // Plays the whistle as a sample of the new setting; playSfx stays silent
                        // if sound is now off. playWhistle also stops any music.
                        playGoalSfx();
                    }
                    if (optionSelection == 3) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        playGoalSfx();
                    }
                    refreshInput();
                }
                if (leftPressed) {
                    if (optionSelection == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state != 18) {
                            playMenuMusic();
                        }
                    }
                    if (optionSelection == 1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionSelection == 2) {
                        soundEnabled = !soundEnabled;
                    }
                    if (optionSelection == 3) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        playGoalSfx();
                    }
                    refreshInput();
                }
                if (firePressed) {
                    if (optionSelection == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state != 18) {
                            playMenuMusic();
                        }
                    }
                    if (optionSelection == 2) {
                        soundEnabled = !soundEnabled;
                    }
                    refreshInput();
                }
                // Key -6 drops the changes: music stops and the stored settings are reloaded. It
                // then returns to where options were opened, the main menu on entry 3 (the entry
                // that opens options) or the pause menu.
                if (softLeftPressed) {
                    stopMusic();
                    loadSettings();
                    if (state == 8) {
                        menuSelection = 3;
                        enterMenu();
                    }
                    if (state == 18) {
                        enterPauseMenu();
                    }
                    refreshInput();
                }
                // Key -7 keeps the changes by writing them to store "A", then returns the same
                // way.
                if (softRightPressed) {
                    saveSettings();
                    if (state == 8) {
                        menuSelection = 3;
                        enterMenu();
                    }
                    if (state == 18) {
                        enterPauseMenu();
                    }
                }
                break;
            case 11:
                // Text pages: down and up turn the page while another exists, and fire or key -6
                // returns to the main menu on entry 2.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        refreshInput();
                        return;
                    }
                } else if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        refreshInput();
                        return;
                    }
                } else if (firePressed || softLeftPressed) {
                    menuSelection = 2;
                    enterMenu();
                    refreshInput();
                    return;
                }
                break;
            case 17:
                if (upPressed) {
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        menuSelection = pauseMenuItems.size() - 1;
                    }
                    refreshInput();
                }
                if (downPressed) {
                    if (menuSelection < pauseMenuItems.size() - 1) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                    refreshInput();
                }
                if (firePressed) {
                    applyPauseChoice();
                    refreshInput();
                    return;
                }
                break;
        }
    }

    /**
     * Clears the released key's bits from keyMask, both directions for a corner key, then runs the
     * release handler.
     */
    public final void keyReleased(int keyCode) {
        lastAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastAction = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            keyMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyMask &= ~(DOWN_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode != KEY_NUM8 && lastAction != DOWN) {
            if (keyCode != KEY_NUM2 && lastAction != UP) {
                if (keyCode != KEY_NUM4 && lastAction != LEFT) {
                    if (keyCode != KEY_NUM6 && lastAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || lastAction == FIRE) {
                            keyMask &= ~FIRE_PRESSED;
                        }
                    } else {
                        keyMask &= ~RIGHT_PRESSED;
                    }
                } else {
                    keyMask &= ~LEFT_PRESSED;
                }
            } else {
                keyMask &= ~UP_PRESSED;
            }
        } else {
            keyMask &= ~DOWN_PRESSED;
        }
        keyDown = false;
        // handleKeyRelease sets keyDown again for the splash states so that releasing fire can
        // skip them. It must run before refreshKeyStates, which clears the flags once more.
        handleKeyRelease(keyCode);
        refreshKeyStates(keyCode);
    }

    // Quicksort of the draw lists by depth, keeping all parallel arrays aligned
    private static void sortSprites(Sprite[] spriteArray, int[] xArray, int[] yArray, int[] typeArray, int[] frameArray, int start, int end) {
        int left = start;
        int right = end;
        if (end > start) {
            // Hoare-style partition around the middle key; the left < end and right > start guards
            // keep the scans inside the range. With keys 50, 20, 40 the pivot is 20, slots 0 and 1
            // swap to give 20, 50, 40, and sorting the right part gives 20, 40, 50. Larger keys
            // lie lower on screen and are painted later, so they appear in front.
            int pivot = typeArray[(start + end) / 2];
            while (left <= right) {
                while (left < end && typeArray[left] < pivot) {
                    ++left;
                }
                while (right > start && typeArray[right] > pivot) {
                    --right;
                }
                if (left <= right) {
                    Sprite temp = spriteArray[left];
                    spriteArray[left] = spriteArray[right];
                    spriteArray[right] = temp;
                    int itmp = xArray[left];
                    xArray[left] = xArray[right];
                    xArray[right] = itmp;
                    itmp = yArray[left];
                    yArray[left] = yArray[right];
                    yArray[right] = itmp;
                    itmp = typeArray[left];
                    typeArray[left] = typeArray[right];
                    typeArray[right] = itmp;
                    itmp = frameArray[left];
                    frameArray[left] = frameArray[right];
                    frameArray[right] = itmp;
                    ++left;
                    --right;
                }
            }
            if (start < right) {
                sortSprites(spriteArray, xArray, yArray, typeArray, frameArray, start, right);
            }
            if (left < end) {
                sortSprites(spriteArray, xArray, yArray, typeArray, frameArray, left, end);
            }
        }
    }

    /**
     * Only schedules a repaint; callers that need the frame drawn at once call serviceRepaints
     * after it.
     */
    private void requestRepaint() {
        repaint();
    }

    /**
     * Full-screen overlays painted last: the splash pictures, the loading screen with its progress
     * bar and label, and the sound prompt with its centred question and two corner labels.
     */
    private void drawOverlay(Graphics graphics) {
        switch (state) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (backdrop != null) {
                    graphics.drawImage(backdrop, 120, 160, 3);
                    return;
                }
                break;
            case 16:
                graphics.setColor(6488113);
                graphics.fillRect(0, 0, 240, 320);
                if (backdrop != null) {
                    graphics.drawImage(backdrop, 120, 160, 3);
                }
                // The bar shows while loading and is hidden once loadIndex reaches imageCount - 1.
                // Width example: with 9 images and loadIndex 4, (4 << 16) / (8 << 8) = 128, which
                // is one half in 8.8 fixed point, and 128 * 61440 >> 16 = 120, half of 240 since
                // 61440 is 240 << 8.
                if (imageCount > 0 && loadIndex < imageCount - 1) {
                    graphics.setColor(2056969);
                    graphics.fillRect(0, 320 - lineHeight - 2, 240, lineHeight + 2);
                    // fixed-point fraction of the 240 pixel width
                    int progressWidth = (loadIndex << 8 << 8) / (imageCount - 1 << 8) * 61440 >> 8 >> 8;
                    graphics.setColor(16730112);
                    graphics.fillRect(0, 320 - lineHeight - 2, progressWidth, lineHeight + 2);
                    graphics.setColor(16777215);
                    drawCenteredOnCanvas(loadString("1"), 320 - lineHeight - 1, graphics, this);
                    // The label is drawn a second time, clipped to the filled width of the bar.
                    graphics.setClip(0, 0, progressWidth, 320);
                    graphics.setColor(16777215);
                    drawCenteredOnCanvas(loadString("1"), 320 - lineHeight - 1, graphics, this);
                    graphics.setColor(0);
                    graphics.drawRect(0, 320 - lineHeight - 2, 240, lineHeight + 2);
                    return;
                }
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                drawCenteredText(loadString("25"), (320 - lineHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(loadString("26"));
                drawLeftText(textBuffer.toString(), 320 - lineHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(loadString("27"));
                drawRightText(textBuffer.toString(), 320 - lineHeight - 1, graphics);
                return;
        }
    }

    /**
     * Menu screens drawn over whatever drawCurrentScreen painted. The main menu, options and text
     * pages get the backdrop, while the pause menu and pause options draw straight over the game.
     */
    private void drawMenuLayer(Graphics graphics) {
        switch (state) {
            case 3:
                drawBackground(graphics);
                drawMainMenu(graphics);
                return;
            case 8:
                drawBackground(graphics);
                drawOptionsMenu(graphics);
                return;
            case 11:
                drawBackground(graphics);
                drawMessageScreen(graphics);
                return;
            case 17:
                drawPauseMenu(graphics);
                return;
            case 18:
                drawOptionsMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws a 96 pixel key-label box at the bottom left (x 0) or bottom right (x 144 = 240 - 96).
     * The clip is narrowed to the box so that drawCenteredText centres the lowercased text inside
     * it.
     */
    private void drawBottomBar(Graphics graphics, String text, boolean left) {
        int barHeight = lineHeight + 2;
        int barX = left ? 0 : 144;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16730112);
        graphics.fillRect(barX, 320 - barHeight, 96, barHeight);
        graphics.setClip(barX, 320 - barHeight, 96, barHeight);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 320 - barHeight + 1, graphics);
        graphics.setColor(0);
        graphics.drawRect(barX, 320 - barHeight, 95, barHeight - 1);
    }

    private void drawBackButton(Graphics graphics) {
        drawBottomBar(graphics, loadString("15"), true);
    }

    /**
     * Full-width band across the vertical centre with centred lowercased text, used for the
     * messages in states 6, 12, 13 and 15.
     */
    private void drawTitleBar(Graphics graphics, String text) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16730112);
        graphics.fillRect(0, (320 - lineHeight) / 2 - 1, 240, lineHeight + 2);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), (320 - lineHeight) / 2, graphics);
        graphics.setColor(0);
        graphics.drawRect(0, (320 - lineHeight) / 2 - 1, 239, lineHeight + 2);
    }

    /**
     * Fills the screen and centres the backdrop if one is loaded. It also sets menuLeft and
     * menuMargin for the menu boxes drawn after it.
     */
    private void drawBackground(Graphics graphics) {
        menuLeft = 48;
        menuMargin = menuLeft * 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2056969);
        graphics.fillRect(0, 0, 240, 320);
        if (backdrop != null) {
            graphics.drawImage(backdrop, 120, 160, 3);
        }
    }

    /**
     * Draws ':' plus the uppercased text followed by 48 more colons, left-aligned in a clip of the
     * given x and width, so the colons run to the box edge and are cut off there.
     */
    private void drawHeader(Graphics graphics, String text, int y, int x, int width) {
        graphics.setClip(x, 0, width, 320);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(text.toUpperCase());
        int index = 0;
        while (index < 48) {
            textBuffer.append(":");
            ++index;
        }
        graphics.setColor(7325243);
        graphics.setFont(font);
        drawLeftText(textBuffer.toString(), y + 1, graphics);
    }

    private void drawMenuHeader(Graphics graphics, String text, int y) {
        drawHeader(graphics, text, y, menuLeft, 240 - menuMargin);
    }

    /**
     * One menu row filled across the box; the selected row differs only in its fill colour. The
     * text is centred in the clip set by the caller.
     */
    private void drawMenuItem(Graphics graphics, String text, int y, boolean selected) {
        if (selected) {
            graphics.setColor(16730112);
            graphics.fillRect(menuLeft, y - 1, 240 - menuMargin, lineHeight + 1);
            graphics.setColor(16777215);
        } else {
            graphics.setColor(7325243);
            graphics.fillRect(menuLeft, y - 1, 240 - menuMargin, lineHeight + 1);
            graphics.setColor(16777215);
        }
        drawCenteredText(text.toLowerCase(), y, graphics);
        graphics.setColor(2056969);
        graphics.drawRect(menuLeft, y - 1, 240 - menuMargin, lineHeight + 1);
    }

    /**
     * Option row with the label on the left and the value on the right inside the menu box; only
     * the selected row is filled.
     */
    private void drawOptionItem(Graphics graphics, String label, String value, int y, boolean selected) {
        graphics.setClip(menuLeft, 0, 240 - menuMargin, 320);
        graphics.setColor(16777215);
        if (selected) {
            graphics.setColor(16730112);
            graphics.fillRect(menuLeft, y - 1, 240 - menuMargin, lineHeight + 1);
            graphics.setColor(16777215);
        }
        drawLeftText(label.toLowerCase(), y, graphics);
        graphics.setClip(menuLeft, 0, 240 - menuMargin, 320);
        drawRightText(value.toLowerCase(), y, graphics);
        graphics.setColor(2056969);
        graphics.drawRect(menuLeft, y - 1, 240 - menuMargin, lineHeight + 1);
        graphics.setColor(16777215);
    }

    /**
     * The box height counts a header row plus one row per shown entry: with 6 entries and lineH 15
     * that is 105 pixels, or 90 without a save. The box is centred vertically, and a black
     * rectangle 4 pixels larger behind it shows as a border on the right and bottom.
     */
    private void drawMainMenu(Graphics graphics) {
        int size = mainMenuItems.size();
        int lineH = lineHeight + 1;
        // the first entry (continue) is hidden without a saved game
        int height = size * lineH + lineH - (hasSave ? 0 : lineH);
        int top = (320 - height) / 2;
        int y = top;
        graphics.setColor(0);
        graphics.fillRect(menuLeft, y, 240 - menuMargin + 4, height + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, height);
        graphics.setColor(2056969);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, lineH);
        drawMenuHeader(graphics, "MENU", y);
        y += lineH;
        graphics.setClip(0, 0, 240, 320);
        int index = 0;
        while (index < size) {
            // Without a save entry 0 is skipped, matching the height computed above.
            if (index >= (hasSave ? 0 : 1)) {
                drawMenuItem(graphics, mainMenuItems.elementAt(index).toString(), y + 1, index == menuSelection);
                y += lineH;
            }
            ++index;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(menuLeft, top, 240 - menuMargin + 4, height + 4);
    }

    /**
     * Shows one page of messageLines, from firstIndex up to firstIndex + linesPerPage, under a
     * header. On a last, partial page the box shrinks to the lines left. A page counter such as
     * "2/3" appears on the right bar only when there is more than one page.
     */
    private void drawMessageScreen(Graphics graphics) {
        int firstIndex = pageIndex * linesPerPage;
        int lineH = lineHeight + 1;
        int boxHeight = (linesPerPage + 1) * lineH + 2;
        int remaining = messageLines.size() - firstIndex;
        if (remaining < linesPerPage) {
            boxHeight = (remaining + 1) * lineH;
        }
        int lineCount = messageLines.size();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(10, 5, 224, boxHeight + 4);
        graphics.setColor(7325243);
        graphics.fillRect(10, 5, 220, boxHeight);
        graphics.setColor(2056969);
        graphics.fillRect(10, 5, 220, lineH);
        drawHeader(graphics, loadString("4"), 5, 10, 220);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        for (int index = firstIndex; index < lineCount && index < firstIndex + linesPerPage; ++index) {
            drawCenteredText((String) messageLines.elementAt(index), 5 + lineH + (index - firstIndex) * lineH, graphics);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(10, 5, 224, boxHeight + 4);
        drawBackButton(graphics);
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawBottomBar(graphics, textBuffer.toString(), false);
        }
    }

    /**
     * Four option rows in a centred box five rows tall including the header, with the key labels
     * at the bottom. A row is highlighted when its y lies within one row below selectedTop; row k
     * passes when k * lineH is between sel * lineH - 1 and sel * lineH + lineH - 1, which holds
     * only for k equal to optionSelection.
     */
    private void drawOptionsMenu(Graphics graphics) {
        int lineH = lineHeight + 1;
        drawBackButton(graphics);
        drawBottomBar(graphics, loadString("14"), false);
        graphics.setClip(menuLeft, 0, 240 - menuLeft, 320);
        int boxHeight = lineH + lineH + lineH + lineH + lineH;
        int y = (320 - boxHeight) / 2;
        graphics.setColor(0);
        graphics.fillRect(menuLeft, y, 240 - menuMargin + 4, boxHeight + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, boxHeight);
        graphics.setColor(2056969);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, lineH);
        drawMenuHeader(graphics, loadString("3"), y);
        int itemY = y + lineH;
        int selectedTop = itemY + optionSelection * lineH - 1;
        graphics.setColor(16777215);
        drawOptionItem(graphics, loadString("10"), musicEnabled ? loadString("16") : loadString("17"), itemY, itemY >= selectedTop && itemY <= selectedTop + lineH);
        itemY += lineH;
        drawOptionItem(graphics, loadString("11"), new StringBuffer().append(musicVolume).append("%").toString(), itemY, itemY >= selectedTop && itemY <= selectedTop + lineH);
        itemY += lineH;
        drawOptionItem(graphics, loadString("12"), soundEnabled ? loadString("16") : loadString("17"), itemY, itemY >= selectedTop && itemY <= selectedTop + lineH);
        itemY += lineH;
        drawOptionItem(graphics, loadString("13"), new StringBuffer().append(sfxVolume).append("%").toString(), itemY, itemY >= selectedTop && itemY <= selectedTop + lineH);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(menuLeft, y, 240 - menuMargin + 4, boxHeight + 4);
    }

    /**
     * Pause box: one header row plus a row per pause entry, centred vertically over the game.
     */
    private void drawPauseMenu(Graphics graphics) {
        int size = pauseMenuItems.size() + 1;
        int lineH = lineHeight + 1;
        int top = (320 - size * lineH) / 2;
        int y = top;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(menuLeft, y, 240 - menuMargin + 4, size * lineH + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, size * lineH);
        graphics.setColor(2056969);
        graphics.fillRect(menuLeft, y, 240 - menuMargin, lineH);
        drawMenuHeader(graphics, "PAUSED", y);
        y += lineH;
        int index = 0;
        while (index < size - 1) {
            drawMenuItem(graphics, pauseMenuItems.elementAt(index).toString(), y, index == menuSelection);
            y += lineH;
            ++index;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(menuLeft, top, 240 - menuMargin + 4, size * lineH + 4);
    }

    /**
     * Gameplay layer. The field is drawn in every play-related state, followed by the message band
     * in the states that have one.
     */
    private void drawCurrentScreen(Graphics graphics) {
        switch (state) {
            case 5:
            case 17:
            case 18:
                drawGameplay(graphics);
                return;
            case 6:
                drawGameplay(graphics);
                drawStageClear(graphics);
                return;
            case 12:
                drawGameplay(graphics);
                drawTitleBar(graphics, loadString("29"));
                return;
            case 13:
                drawGameplay(graphics);
                drawTitleBar(graphics, loadString("21"));
                return;
            case 15:
                drawGameplay(graphics);
                drawGameOverScreen(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Appends one draw entry across all five lists. Each add fills the first empty slot, so the
     * lists stay aligned as long as none of them is full.
     */
    private void addSprite(Sprite sprite, int x, int y, int type, int frame) {
        addToArray(sprites, sprite);
        addToIntArray(spriteXs, x);
        addToIntArray(spriteYs, y);
        addToIntArray(spriteTypes, type);
        addToIntArray(spriteFrames, frame);
    }

    /**
     * Draws one game frame: the HUD when dirty, the power-up timer line, the ground tiles and the
     * particles, then the walls, power-up, ball, player and opponents sorted by bottom edge so
     * nearer objects cover farther ones, and last the pickup text.
     */
    private void drawGameplay(Graphics graphics) {
        clearArray(sprites);
        fillInvalid(spriteXs);
        fillInvalid(spriteYs);
        fillInvalid(spriteTypes);
        fillInvalid(spriteFrames);
        // Digits are centred vertically in the HUD bar.
        int textY = (hudHeight - digitHeight) / 2;
        if (hudDirty) {
            graphics.setClip(0, 0, 240, hudHeight);
            graphics.setColor(9825372);
            graphics.fillRect(0, 0, 240, hudHeight);
            graphics.setColor(12345092);
            graphics.fillRect(0, 0, 240, 1);
            graphics.fillRect(0, hudHeight - 1, 240, 1);
            graphics.setColor(217964405);
            graphics.fillRect(0, 1, 240, 1);
            int index = 0;
            while (index < lives) {
                // One marker per life, each markerWidth + 1 pixels after the last.
                graphics.drawImage(images[7], markerWidth / 2 + index * (markerWidth + 1), hudHeight / 2, 3);
                ++index;
            }
            // The kick counter starts nine digit widths from the right edge, with its icon centred
            // just left of it. The score starts (digits + 1) digit widths from the right edge.
            int kickX = 240 - 9 * digitWidth;
            graphics.drawImage(images[8], kickX - cursorWidth, hudHeight / 2, 3);
            textBuffer.setLength(0);
            textBuffer.append(kickLimit);
            int length = textBuffer.length();
            // Pads the count to two digits, so a kick count of 5 is drawn as "05".
            if (length < 2) {
                int pad = 2 - length;
                --pad;
                while (pad >= 0) {
                    textBuffer.insert(0, 0);
                    --pad;
                }
            }
            drawDigits(textBuffer.toString(), kickX, textY, graphics);
            textBuffer.setLength(0);
            textBuffer.append(score);
            int scoreX = 240 - (textBuffer.length() + 1) * digitWidth;
            drawDigits(textBuffer.toString(), scoreX, textY, graphics);
            hudDirty = false;
        }
        // One-pixel line along the top edge showing the effect time left. For powerUpTimer 100,
        // (100 << 16) / 51200 = 128, half of 200 in 8.8 fixed point since 51200 is 200 << 8, and
        // 128 * 61440 >> 16 = 120 pixels.
        if (powerUpTimer > 0) {
            graphics.setColor(3026478);
            graphics.fillRect(0, 0, 240, 1);
            graphics.setColor(4259648);
            graphics.fillRect(0, 0, (powerUpTimer << 8 << 8) / 51200 * 61440 >> 8 >> 8, 1);
        }
        // Ground tiles cover everything below the HUD; the clip keeps them off it.
        graphics.setClip(0, hudHeight, 240, 320);
        int col = 0;
        while (col < 240) {
            int row = 0;
            while (row < 320) {
                graphics.drawImage(images[5], col, row, 20);
                row += tileStep;
            }
            col += tileStep;
        }
        // The depth key for a wall is its top y plus tileWidth.
        int last = 29;
        while (last >= 0) {
            if (wallXs[last] != -1979) {
                addSprite(wall, wallXs[last], wallYs[last], wallYs[last] + tileWidth, 0);
            }
            --last;
        }
        // Particles are painted before the sprites, so objects cover them.
        drawParticles(graphics);
        if (powerUpX != -1979) {
            addSprite(powerUp, powerUpX - powerUpHalfWidth, powerUpY - powerUpHalfHeight, powerUpY + powerUpHalfHeight, powerUp.getFrame());
        }
        addSprite(ball, ballX - ballHalfWidth, ballY - ballHalfHeight, ballY + ballHalfHeight, ball.getFrame());
        addSprite(player, playerX - playerHalfWidth, playerY - playerHalfHeight, playerY + playerStep * 2, player.getFrame());
        last = enemyXs.length - 1;
        // The opponent frame shows the active effect: type 1 uses frame 1 and type 2 frame 2.
        // During the last 50 updates the frame alternates with 0 on each update, so the opponents
        // blink.
        int opponentFrame = 0;
        if (powerUpTimer > 0) {
            if (powerUpType == 1) {
                opponentFrame = 1;
                if (powerUpTimer <= 50) {
                    opponentFrame = powerUpTimer % 2;
                }
            }
            if (powerUpType == 2) {
                opponentFrame = 2;
                if (powerUpTimer <= 50) {
                    opponentFrame = powerUpTimer % 2 == 1 ? 2 : 0;
                }
            }
        }
        int index = last;
        for (; index >= 0; index--) {
            if (enemyXs[index] != -1979) {
                addSprite(opponent, enemyXs[index] - opponentHalfWidth, enemyYs[index] - opponentHalfHeight, enemyYs[index] + opponentHeight, opponentFrame);
            }
        }
        // The draw lists fill from slot 0 with no gaps, so the n-th non-null entry is slot n.
        sortSprites(sprites, spriteXs, spriteYs, spriteTypes, spriteFrames, 0, countNonNull(sprites) - 1);
        int count = countNonNull(sprites);
        index = 0;
        while (index < count) {
            Sprite sprite = (Sprite) getNonNullAt(sprites, index);
            sprite.setPosition(getValidAt(spriteXs, index), getValidAt(spriteYs, index));
            sprite.setFrame(getValidAt(spriteFrames, index));
            sprite.paint(graphics);
            ++index;
        }

        // The effect's label floats over the pickup spot while the timer is 160 or more.
        // textOffset is 0 at timer 200 and 20 at timer 160, so the text rises 20 pixels. Its
        // position comes from powerUpBox, last set where the power-up was placed.
        if (powerUpTimer > 0 && powerUpTimer >= 160) {
            graphics.setClip(0, 10, 240, 320);
            int textOffset = (40 - (powerUpTimer - 160)) / 2;
            if (powerUpType == 0) {
                graphics.setColor(4259648);
                graphics.drawString(loadString("30"), powerUpBox.x - 5, powerUpBox.y - textOffset, 20);
            }
            if (powerUpType == 1) {
                graphics.setColor(4259648);
                graphics.drawString(loadString("31"), powerUpBox.x - 5, powerUpBox.y - textOffset, 20);
            }
            if (powerUpType == 2) {
                graphics.setColor(16711680);
                graphics.drawString(loadString("32"), powerUpBox.x - 5, powerUpBox.y - textOffset, 20);
            }
            if (powerUpType == 3) {
                graphics.setColor(16711680);
                graphics.drawString(loadString("33"), powerUpBox.x - 5, powerUpBox.y - textOffset, 20);
            }
        }
    }

    /**
     * Stage-cleared band, with a second line when a bonus life was granted.
     */
    private void drawStageClear(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(7829367);
        graphics.fillRect(0, (320 - lineHeight) / 2 - 1, 240, lineHeight + 2);
        graphics.setColor(16777215);
        drawTitleBar(graphics, loadString("22"));
        if (bonusLife) {
            drawMenuItem(graphics, loadString("34"), 160 + lineHeight + 5, false);
        }
        graphics.setColor(16777215);
    }

    /**
     * Game-over band plus the right-hand key label; handleGameKey leaves this screen on key -7.
     */
    private void drawGameOverScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawTitleBar(graphics, loadString("23"));
        textBuffer.setLength(0);
        textBuffer.append(loadString("2"));
        drawBottomBar(graphics, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Paints in three layers by state: gameplay, then menus, then full-screen overlays. Each layer
     * draws nothing for the states it does not handle.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        drawCurrentScreen(graphics);
        drawMenuLayer(graphics);
        drawOverlay(graphics);
    }

    /**
     * Defaults used on the first run or when the settings record cannot be read.
     */
    private static void setDefaultSettings() {
        soundEnabled = true;
        sfxVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
    }

    /**
     * Creates store "A" and, when it is empty, writes one record holding the sound flag, the
     * effect volume byte, the music flag and the music volume byte. Errors are ignored.
     */
    private static void initSettingsStore() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(soundEnabled);
                out.writeByte(sfxVolume);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the first record of store "A" in the layout written by initSettingsStore. Any failure,
     * such as a missing store, resets to the defaults and creates the store.
     */
    private void loadSettings() {
        boolean loaded = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            int id = settingsStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = settingsStore.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            soundEnabled = in.readBoolean();
            sfxVolume = in.readByte();
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            loaded = false;
        }
        if (!loaded) {
            setDefaultSettings();
            initSettingsStore();
        }
    }

    /**
     * Overwrites record 1, the ID a record store gives the first record added to it, with the
     * current settings in the same four-field layout. Errors are ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundEnabled);
            out.writeByte(sfxVolume);
            out.writeBoolean(musicEnabled);
            out.writeByte(musicVolume);
            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the game in a fixed order that readGameState must mirror: fifteen ints, the name,
     * then the opponent count and four ints for each occupied slot. Walls are not stored because
     * layoutWalls rebuilds them from the stage.
     */
    private static void writeGameState(DataOutputStream output) throws IOException {
        output.writeInt(stage);
        output.writeInt(kickLimit);
        output.writeInt(playerX);
        output.writeInt(playerY);
        output.writeInt(lives);
        output.writeInt(score);
        output.writeInt(powerUpType);
        output.writeInt(powerUpTimer);
        output.writeInt(ballX);
        output.writeInt(ballY);
        output.writeInt(powerUpX);
        output.writeInt(powerUpY);
        output.writeInt(powerUpKind);
        output.writeInt(bonusCounter);
        output.writeInt(powerUpCooldown);
        output.writeUTF(savedName);
        output.writeInt(countValid(enemyXs));
        int index = 0;
        while (index < 100) {
            if (enemyXs[index] != -1979) {
                output.writeInt(enemyXs[index]);
                output.writeInt(enemyYs[index]);
                output.writeInt(enemyDirs[index]);
                output.writeInt(enemySpeeds[index]);
            }
            ++index;
        }
    }

    /**
     * Replaces any save by deleting store "C" and writing one new record. If writing fails, the
     * store is deleted again so no partial save is left. The finally block closes the store once
     * more; a second close throws and is ignored.
     */
    private void saveGameState() {
        deleteSaveGame();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeGameState(new DataOutputStream(bytes));
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
        }
    }

    /**
     * Restores a save. enterPlayState runs right after the stage is read: it lays out that stage's
     * walls, randomizes everything and sets state 13, and the reads after it overwrite those
     * random values. Reading the stage later would lay out the wrong walls, and calling
     * enterPlayState last would discard the restored positions. Saved opponents are packed into
     * the slots from 0 up.
     */
    private void readGameState(DataInputStream input) throws IOException {
        stage = input.readInt();
        enterPlayState();
        kickLimit = input.readInt();
        playerX = input.readInt();
        playerY = input.readInt();
        lives = input.readInt();
        score = input.readInt();
        powerUpType = input.readInt();
        powerUpTimer = input.readInt();
        ballX = input.readInt();
        ballY = input.readInt();
        setBallBox(ballX, ballY);
        powerUpX = input.readInt();
        powerUpY = input.readInt();
        powerUpKind = input.readInt();
        bonusCounter = input.readInt();
        powerUpCooldown = input.readInt();
        setPowerUpBox(powerUpX, powerUpY);
        savedName = input.readUTF();
        fillInvalid(enemyXs);
        int count = input.readInt();
        int index = 0;
        while (index < count) {
            enemyXs[index] = input.readInt();
            enemyYs[index] = input.readInt();
            enemyDirs[index] = input.readInt();
            enemySpeeds[index] = input.readInt();
            ++index;
        }
    }

    /**
     * Opens store "C", reads its first record and restores it. An error stops the restore where it
     * happens.
     */
    private void loadGameState() {
        collectGarbageNow();
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            int id = saveStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = saveStore.getRecord(id);
            readGameState(new DataInputStream(new ByteArrayInputStream(record)));
            saveStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reports whether store "C" exists and holds at least one record, closing it and dropping the
     * reference afterwards.
     */
    private static boolean hasSaveGame() {
        boolean found;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            found = saveStore.enumerateRecords(null, null, false).numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ex) {
            found = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveStore = null;
        System.gc();
        return found;
    }

    private static void resetParticles() {
        fillInvalid(particleXs);
    }

    /**
     * Claims the first free slot and gives the particle a life of 5 to 9 updates (5 plus 0 to 4).
     * Returns the slot, or -1 when all 40 slots are taken and the particle is dropped.
     */
    private static int addParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        int index = 0;
        while (index < particleXs.length) {
            if (particleXs[index] == -1979) {
                particleXs[index] = x;
                particleYs[index] = y;
                particleVxs[index] = vx;
                particleVys[index] = vy;
                particleAxs[index] = ax;
                particleAys[index] = ay;
                particleSizes[index] = size;
                particleColors[index] = color;
                particleLives[index] = 5 + randomPositive(5);
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Moves each live particle by a tenth of its velocity, then adds the acceleration to the
     * velocity; a particle whose life has reached 0 is freed on the following update. Example:
     * velocity 16 with acceleration 1 moves 1 pixel, and the velocity becomes 17.
     */
    private static void updateParticles() {
        int index = 0;
        while (index < particleXs.length) {
            if (particleXs[index] != -1979) {
                if (particleLives[index] <= 0) {
                    particleXs[index] = -1979;
                } else {
                    particleLives[index]--;
                    particleXs[index] += particleVxs[index] / 10;
                    particleYs[index] += particleVys[index] / 10;
                    particleVxs[index] += particleAxs[index];
                    particleVys[index] += particleAys[index];
                }
            }
            index++;
        }
    }

    /**
     * Draws each live particle as a square of its size centred on its position.
     */
    private static void drawParticles(Graphics graphics) {
        int index = 0;
        while (index < particleXs.length) {
            if (particleXs[index] != -1979) {
                graphics.setColor(particleColors[index]);
                int half = particleSizes[index] / 2;
                graphics.fillRect(particleXs[index] - half, particleYs[index] - half, particleSizes[index], particleSizes[index]);
            }
            index++;
        }
    }

    /**
     * Emits count particles of size 2 from one point. Each velocity component is a multiple of 8
     * from -24 to 24, since randomMod(4) yields -3 to 3, and each acceleration has the velocity's
     * sign (-1 for zero), so the particles speed up as they fly out.
     */
    private static void spawnBurst(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int vx = randomMod(4) * 8;
            int vy = randomMod(4) * 8;
            addParticle(x, y, vx, vy, (vx <= 0) ? (-1) : 1, (vy <= 0) ? (-1) : 1, 2, color);
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Loads an image, running the garbage collector before and after, and returns null on any
     * failure.
     */
    private static Image loadImage(String path) {
        Image image = null;
        collectGarbage();
        try {
            image = Image.createImage(path);
        } catch (Throwable ex) {
        }
        collectGarbage();
        return image;
    }

    /**
     * Splits the image into a cols by rows grid of frames. Returns null when the image is null or
     * Sprite rejects the frame size.
     */
    private static Sprite createSprite(Image image, int cols, int rows) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / cols;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception ex) {
            sprite = null;
        }
        return sprite;
    }

    // Breaks text into lines narrower than maxWidth at spaces and newlines
    private static Vector wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int length = chars.length;
        int lineStart = 0;
        int lastSpace = 0;
        for (int index = 0; index < length; index++) {
            if ((chars[index] == ' ') || (chars[index] == '\n')) {
                // Each space or newline checks the width from lineStart up to here. If it fits, a
                // newline ends the line and a space becomes the latest break point. If it does not
                // fit, the line ends at the previous break; for a newline the index steps back so
                // that newline is checked again against the new line start.
                if (font.charsWidth(chars, lineStart, index - lineStart) < maxWidth) {
                    if (chars[index] == '\n') {
                        lines.addElement(new String(chars, lineStart, index - lineStart));
                        lineStart = index + 1;
                        lastSpace = lineStart;
                    } else {
                        lastSpace = index;
                    }
                } else {
                    lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                    lineStart = lastSpace + 1;
                    lastSpace = index;
                    if (chars[index] == '\n') {
                        index--;
                    }
                }
            }
        }
        // The tail is added whole if it fits, otherwise it is split once at the last break point.
        if (lineStart < length) {
            if (font.charsWidth(chars, lineStart, chars.length - lineStart) < maxWidth) {
                lines.addElement(new String(chars, lineStart, length - lineStart));
            } else {
                lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                lines.addElement(new String(chars, lastSpace + 1, (chars.length - lastSpace) - 1));
            }
        }
        collectGarbage();
        return lines;
    }

    // Reads a resource into textBuffer, decoded as UTF-8
    private boolean loadTextResource(String path) {
        boolean loaded = false;
        textBuffer.setLength(0);
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = getClass().getResourceAsStream(path);
            // The stream is read as chars in the default encoding, then getBytes re-encodes them
            // and decodeUtf8 decodes those bytes. If reading fails, textBuffer stays cleared and
            // false is returned.
            InputStreamReader reader = new InputStreamReader(resourceAsStream);
            int read = reader.read();
            while (read != -1) {
                textBuffer.append((char) read);
                read = reader.read();
            }
            loaded = true;
            collectGarbage();
        } catch (Exception ex) {
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (Exception ex) {
                }
            }
        }
        String text = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(text);
        collectGarbage();
        return loaded;
    }

    /**
     * The result lies between -(bound - 1) and bound - 1, because Java's % keeps the sign of the
     * dividend.
     */
    private static int randomMod(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * The result lies between 0 and bound - 1.
     */
    private static int randomPositive(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Plays effect 0 or 1 once while sound is on, releasing any previous Sound first. Gain is
     * (sfxVolume / 10) * 25 with integer division: volume 25 gives 2 * 25 = 50 and volume 35 gives
     * 75. Errors are ignored.
     */
    private void playSfx(int index) {
        if (!soundEnabled) {
            return;
        }
        byte[] data = getSfxData(index);
        try {
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
            }
            sound = new Sound(data, 1);
            sound.init(data, 1);
            sound.setGain((sfxVolume / 10) * 25);
            sound.play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the current track with a MIDI resource played loops times, -1 meaning endlessly, at
     * musicVolume. Does nothing while music is off, and failures are ignored.
     */
    private void playMusic(String resource, int loops) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the level on the current player's VolumeControl, whose scale runs from 0 to 100.
     */
    private void setMusicVolume(int level) {
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * True only when a player exists and reports the STARTED state.
     */
    private boolean isMusicPlaying() {
        if (musicPlayer == null) {
            return false;
        } else if ((musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the music player and frees all of its resources; does nothing when there is no player.
     */
    public final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                collectGarbage();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the MenuScreen and hands it this canvas. The height is rounded down to whole lines:
     * with lineHeight 14, 230 / 14 * 14 = 224, placed at (320 - 224) / 2 = 48. Positions and
     * colours are then adjusted through its public fields.
     */
    private void createMenu() {
        int menuHeight = 230 / lineHeight * lineHeight;
        menu = new MenuScreen("Footballz", this, font, -6, -7, 1, 5, (320 - menuHeight) / 2, 230, menuHeight);
        menu.setHeaderHeight(3 * font.getHeight());
        menu.listX += 5;
        menu.listWidth -= 10;
        menu.entryX += 5;
        menu.entryWidth -= 10;
        menu.setListTop(menu.headerHeight + (getMenuGap() << 1) + font.getHeight());
        menu.textColor = 16777215;
        menu.entryTextColor = 16777215;
        menu.footerX = 10;
        menu.footerY = 160 + 2 * font.getHeight();
        menu.footerWidth = 220;
        menu.highlightColor = 4304667;
    }


    /**
     * Draws the backdrop plus a framed box with a header row above menu.boxY, sized from the
     * MenuScreen's box fields in the same style as the game's own menus.
     */
    public final void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        int lineH = lineHeight + 1;
        int y = menu.boxY - lineH;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(menu.boxX, y, menu.boxWidth + 4, menu.boxHeight + lineH + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menu.boxX, y, menu.boxWidth, menu.boxHeight + lineH);
        graphics.setColor(2056969);
        graphics.fillRect(menu.boxX, y, menu.boxWidth, lineH);
        drawHeader(graphics, getString("5"), y, menu.boxX, menu.boxWidth);
        graphics.setColor(16777215);
    }

    /**
     * Filled box inset by 2 pixels with a white outline inset by 1 pixel.
     */
    public final void drawMenuBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(4304667);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(16777215);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16777215);
    }

    public final void drawMenuTitle(Graphics graphics, String text) {
        drawBottomBar(graphics, text, true);
    }

    public final void drawMenuText(Graphics graphics, String text) {
        drawBottomBar(graphics, text, false);
    }

    /**
     * Button fill chosen in the order pressed, focused, plain, with a black line along the bottom
     * edge. White is left set for the label.
     */
    public final void drawMenuButton(Graphics graphics, int x, int y, int width, int height, boolean focused, boolean pressed) {
        if (pressed) {
            graphics.setColor(16730112);
        } else if (focused) {
            graphics.setColor(4304667);
        } else {
            graphics.setColor(7325243);
        }
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y + height - 1, width, 1);
        graphics.setColor(16777215);
    }

    public final int getMenuGap() {
        return 3;
    }

    public final int getMenuIndent() {
        return 3;
    }

    public final int getMenuDepth() {
        return 2;
    }

    /**
     * Maps indices 0 to 12 to string resource keys; any other index gives null.
     */
    public final String getMenuLabel(int index) {
        switch (index) {
            case 0:
                return getString("37");
            case 1:
                return getString("36");
            case 2:
                return getString("38");
            case 3:
                return getString("39");
            case 4:
                return getString("35");
            case 5:
                return getString("40");
            case 6:
                return getString("41");
            case 7:
                return getString("42");
            case 8:
                return getString("43");
            case 9:
                return getString("44");
            case 10:
                return getString("15");
            case 11:
                return getString("45");
            case 12:
                return getString("46");
            default:
                return null;
        }
    }

    /**
     * Takes the display back from the MenuScreen, frees it and reopens the main menu on entry 4,
     * the entry that opened it.
     */
    public final void returnToMenu() {
        Display.getDisplay(FootballzMidlet.instance).setCurrent(this);
        menu = null;
        collectGarbage();
        menuSelection = 4;
        enterMenu();
    }

    /**
     * Returns the effect data for index 0 or 1, and null for any other index.
     */
    private static byte[] getSfxData(int index) {
        if (index == 0) {
            return kickSoundData;
        }
        if (index == 1) {
            return whistleSoundData;
        }
        return null;
    }

    /**
     * Stops any music before the effect; music comes back through playMenuMusic or playStageMusic.
     */
    private void playWhistle() {
        stopMusic();
        playSfx(1);
    }

    private void playKickSfx() {
        stopMusic();
        playSfx(0);
    }

    private void playGoalSfx() {
        playWhistle();
    }

    /**
     * Stage-clear tune, played once.
     */
    private void playStageMusic() {
        playMusic("/mlc.mid", 1);
    }

    /**
     * Starts looping menu music unless a track is already playing, so repeated calls do not
     * restart it.
     */
    private void playMenuMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Turns on full-screen mode, reads the stored settings over the defaults and builds the labels
     * of both menus. It starts in state 19, the sound prompt; the game thread is created later,
     * when handleKeyRelease receives the answer.
     */
    public FootballzCanvas() {
        super(false);
        sound = null;
        musicPlayer = null;
        menu = null;
        lastAction = 9999;
        keyMask = 0;
        keyDown = false;
        mainMenuItems = null;
        pauseMenuItems = null;
        elapsedTime = 0L;
        setFullScreenMode(true);
        menuSelection = 1;
        optionSelection = 0;
        setDefaultSettings();
        loadSettings();
        mainMenuItems = new Vector();
        mainMenuItems.addElement(loadString("2"));
        mainMenuItems.addElement(loadString("0"));
        mainMenuItems.addElement(loadString("4"));
        mainMenuItems.addElement(loadString("3"));
        mainMenuItems.addElement(loadString("5"));
        mainMenuItems.addElement(loadString("6"));
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(loadString("2"));
        pauseMenuItems.addElement(loadString("7"));
        pauseMenuItems.addElement(loadString("3"));
        pauseMenuItems.addElement(loadString("8"));
        state = 19;
    }

    public final void showNotify() {
        requestRepaint();
        serviceRepaints();
    }

    /**
     * Leaving the screen during play opens the pause menu and marks the HUD for redrawing.
     */
    public final void hideNotify() {
        if (state == 5) {
            hudDirty = true;
            enterPauseMenu();
        }
    }

    private static void collectGarbageNow() {
        System.gc();
    }

    private void resetStage() {
        stage = 0;
        startNewLevel();
    }

    /**
     * Starts a game at the current stage with score 0 and 3 lives.
     */
    private void startNewLevel() {
        stopMusic();
        score = 0;
        scoreDelta = 0;
        lives = 3;
        hudDirty = true;
        enterPlayState();
    }

    /**
     * Builds the stage, then waits in state 13 for fire before play begins.
     */
    private void enterPlayState() {
        System.gc();
        setupStage();
        state = 13;
        requestRepaint();
    }

    /**
     * Places the wall tiles for the stage's layout, which repeats every 8 stages; layout 0 has
     * none. Layout 1 is a centred row of 5, 2 two columns of 5, 3 two corner groups and a centre
     * tile, 4 four corner groups, 5 the same plus a centre tile, 6 a cross with an open centre,
     * and 7 nine tiles around and at the centre.
     */
    private static void layoutWalls() {
        int layout = stage % 8;
        fillInvalid(wallXs);
        if (layout == 1) {
            // The row is centred, so with 16 pixel tiles startX = (240 - 80) / 2 = 80. rowY sits
            // one tileHeight above the middle of the area below the HUD.
            int startX = (240 - 5 * tileWidth) / 2;
            int rowY = (320 - hudHeight) / 2 + hudHeight;
            rowY -= tileHeight;
            for (int i = 0; i < 5; i++) {
                wallXs[i] = startX + i * tileWidth;
                wallYs[i] = rowY;
            }
        }
        if (layout == 2) {
            int x = (240 / 3) - tileWidth;
            int y = (320 - hudHeight - 5 * tileHeight) / 2 + hudHeight;
            for (int i = 0; i < 5; i++) {
                wallXs[i] = x;
                wallYs[i] = y + i * tileHeight;
                wallXs[i + 5] = x + (240 / 3) + tileWidth;
                wallYs[i + 5] = wallYs[i];
            }
        }
        if (layout == 3) {
            wallXs[0] = tileWidth * 2;
            wallYs[0] = tileHeight * 2 + hudHeight;
            wallXs[1] = tileWidth * 3;
            wallYs[1] = tileHeight * 2 + hudHeight;
            wallXs[2] = tileWidth * 2;
            wallYs[2] = tileHeight * 3 + hudHeight;
            wallXs[3] = 240 - tileWidth * 3;
            wallYs[3] = 320 - tileHeight * 3;
            wallXs[4] = 240 - tileWidth * 4;
            wallYs[4] = 320 - tileHeight * 3;
            wallXs[5] = 240 - tileWidth * 3;
            wallYs[5] = 320 - tileHeight * 4;
            wallXs[6] = (240 - tileWidth) / 2;
            wallYs[6] = (320 - tileHeight - hudHeight) / 2 + hudHeight;
        }
        if (layout == 4 || layout == 5) {
            wallXs[0] = tileWidth * 3;
            wallYs[0] = tileHeight * 2 + hudHeight;
            wallXs[1] = tileWidth * 2;
            wallYs[1] = tileHeight * 3 + hudHeight;
            wallXs[2] = tileWidth * 3;
            wallYs[2] = tileHeight * 3 + hudHeight;
            wallXs[3] = 240 - tileWidth * 4;
            wallYs[3] = 320 - tileHeight * 3;
            wallXs[4] = 240 - tileWidth * 3;
            wallYs[4] = 320 - tileHeight * 4;
            wallXs[5] = 240 - tileWidth * 4;
            wallYs[5] = 320 - tileHeight * 4;
            wallXs[6] = 240 - tileWidth * 4;
            wallYs[6] = tileHeight * 2 + hudHeight;
            wallXs[7] = 240 - tileWidth * 3;
            wallYs[7] = tileHeight * 3 + hudHeight;
            wallXs[8] = 240 - tileWidth * 4;
            wallYs[8] = tileHeight * 3 + hudHeight;
            wallXs[9] = tileWidth * 3;
            wallYs[9] = 320 - tileHeight * 4;
            wallXs[10] = tileWidth * 2;
            wallYs[10] = 320 - tileHeight * 4;
            wallXs[11] = tileWidth * 3;
            wallYs[11] = 320 - tileHeight * 3;
        }
        if (layout == 5) {
            wallXs[12] = (240 - tileWidth) / 2;
            wallYs[12] = (320 - tileHeight - hudHeight) / 2 + hudHeight;
        }
        if (layout == 6) {
            // The first loop fills slots 0 to 2*countX - 1 and the second starts at slot 10, so
            // countX is held to 5 and countY to 10 to keep within the 30 slots. With 16 by 13
            // tiles, countX = 120/16 - 2 = 5 and countY = 160/13 - 6 = 6, using slots 0-9 and
            // 10-21; 9- and 11-pixel tiles fill all 30.
            int countX = Math.min((240 / 2) / tileWidth - 2, 5);
            int countY = Math.min((320 / 2) / tileHeight - 6, 10);
            int startX = 2 * tileWidth;
            int rowY = (320 - hudHeight) / 2 + hudHeight;
            rowY -= tileHeight;
            for (int i = 0; i < countX; i++) {
                wallXs[i] = startX + i * tileWidth;
                wallYs[i] = rowY;
                // Mirror of slot i: slot i + countX sits as far from the right edge as slot i sits
                // from the left edge.
                wallXs[i + countX] = 240 - startX - i * tileWidth - tileWidth;
                wallYs[i + countX] = rowY;
            }
            int colX = (240 - tileWidth) / 2;
            int startY = 2 * tileHeight;
            for (int i = 0; i < countY; i++) {
                wallXs[10 + i] = colX;
                wallYs[10 + i] = startY + i * tileHeight;
                wallXs[10 + i + countY] = colX;
                // Mirror of slot 10 + i: it sits as far from the bottom edge as that tile sits
                // from the top.
                wallYs[10 + i + countY] = 320 - startY - i * tileHeight - tileHeight;
            }
        }
        if (layout == 7) {
            wallXs[0] = tileWidth * 2;
            wallYs[0] = (320 - hudHeight) / 2 + hudHeight - tileHeight;
            wallXs[1] = 240 - tileWidth * 3;
            wallYs[1] = (320 - hudHeight) / 2 + hudHeight - tileHeight;
            wallXs[2] = (240 - tileWidth) / 2;
            wallYs[2] = tileHeight * 3;
            wallXs[3] = (240 - tileWidth) / 2;
            wallYs[3] = 320 - tileHeight * 4;
            wallXs[4] = tileWidth * 2;
            wallYs[4] = tileHeight * 3;
            wallXs[5] = 240 - tileWidth * 3;
            wallYs[5] = 320 - tileHeight * 4;
            wallXs[6] = 240 - tileWidth * 3;
            wallYs[6] = tileHeight * 3;
            wallXs[7] = tileWidth * 2;
            wallYs[7] = 320 - tileHeight * 4;
            wallXs[8] = (240 - tileWidth) / 2;
            wallYs[8] = (320 - hudHeight) / 2 + hudHeight - tileHeight;
        }
    }

    /**
     * Picks random centres, with y from hudHeight + ballHalfHeight up to 319, until the ball's box
     * clears the walls and the screen edges.
     */
    private void placeBall() {
        int minY = hudHeight + ballHalfHeight;
        do {
            ballX = randomPositive(240);
            ballY = randomPositive(320 - minY) + minY;
            setBallBox(ballX, ballY);
        } while (overlapsObstacle(ballBox));
    }

    /**
     * Counts the non-null entries. With getNonNullAt it gives a packed view of an array with gaps.
     */
    private static int countNonNull(Object[] objects) {
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the index-th non-null entry, or null when there are fewer.
     */
    private static Object getNonNullAt(Object[] objects, int index) {
        int seen = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                if (seen == index) {
                    return objects[i];
                }
                seen++;
            }
        }
        return null;
    }

    private static void clearArray(Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
    }

    /**
     * Stores the value in the first null slot; when none is left the value is dropped.
     */
    private static void addToArray(Object[] objects, Object value) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = value;
                return;
            }
        }
    }

    // -1979 marks an empty slot
    private static void fillInvalid(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Stores the value in the first slot holding -1979; when none is left the value is dropped.
     */
    private static void addToIntArray(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1979) {
                values[i] = value;
                return;
            }
        }
    }

    /**
     * Returns the index-th value that is not -1979, or -1979 when there are fewer.
     */
    private static int getValidAt(int[] values, int index) {
        int seen = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1979) {
                if (seen == index) {
                    return values[i];
                }
                seen++;
            }
        }
        return -1979;
    }

    /**
     * Number of occupied slots; writeGameState stores it as the opponent count.
     */
    private static int countValid(int[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1979) {
                count++;
            }
        }
        return count;
    }

    /**
     * Prepares a stage: kick target, HUD height, walls, and random places for the player, the ball
     * and three opponents. The kick target comes from stage % 8 plus 2 for each full cycle of 8
     * stages, so stage 10 gives 8 + 2 = 10. The player's position, like the ball's, is retried
     * until it clears the walls and edges.
     */
    private void setupStage() {
        scoreDelta = 0;
        switch (stage % 8) {
            case 0:
            case 1:
                kickLimit = 5;
                break;
            case 2:
            case 3:
                kickLimit = 8;
                break;
            case 4:
            case 5:
                kickLimit = 12;
                break;
            case 6:
            case 7:
                kickLimit = 15;
                break;
        }
        int cycles = stage / 8;
        for (int i = 0; i < cycles; i++) {
            kickLimit += 2;
        }
        // markerWidth is set by initSprites, so this needs the assets loaded first.
        hudHeight = markerWidth + 4;
        powerUpX = -1979;
        powerUpCooldown = 4;
        shadowWidth = images[4].getWidth();
        layoutWalls();
        do {
            playerX = randomPositive(240);
            playerY = randomPositive(320);
            setPlayerBox(playerX, playerY);
        } while (overlapsObstacle(playerBox));
        resetParticles();
        fillInvalid(enemyXs);
        fillInvalid(enemyYs);
        fillInvalid(enemyDirs);
        fillInvalid(enemySpeeds);
        placeBall();
        for (int i = 0; i < 3; i++) {
            placeEnemy();
        }
        hudDirty = true;
        powerUpTimer = 0;
    }

    /**
     * Opens the main menu: refreshes hasSave, moves the highlight off the hidden entry 0 when
     * there is no save, resumes menu music and paints at once.
     */
    private void enterMenu() {
        hasSave = hasSaveGame();
        if (menuSelection == 0 && !hasSave) {
            menuSelection = 1;
        }
        playMenuMusic();
        state = 3;
        requestRepaint();
        serviceRepaints();
    }

    private void enterPauseMenu() {
        menuSelection = 0;
        state = 17;
        requestRepaint();
    }

    /**
     * score is the running total, and hudDirty makes the next paint redraw it.
     */
    private static void addScore(int amount) {
        score += amount;
        scoreDelta += amount;
        hudDirty = true;
    }

    /**
     * Called on each kick that does not end the stage. It counts powerUpCooldown down and, once it
     * reaches 0, places a power-up of random kind 0 to 3 at a free spot, replacing any still on
     * the field, and sets the next wait to 4 to 6 kicks. Starting from setupStage's 4, the first
     * appears on the fifth such kick.
     */
    private void updatePowerUp() {
        if (powerUpCooldown > 0) {
            powerUpCooldown--;
            return;
        }
        int minY = hudHeight + ballHalfHeight;
        do {
            powerUpX = randomPositive(240);
            powerUpY = randomPositive(320 - minY) + minY;
            setPowerUpBox(powerUpX, powerUpY);
        } while (overlapsObstacle(powerUpBox));
        powerUpKind = randomPositive(4);
        powerUpCooldown = 4 + randomPositive(3);
    }

    /**
     * Fills the highest-numbered free slot with an opponent at least 10 pixels from the player on
     * each axis, at least 10 pixels below the HUD and clear of walls, together with a particle
     * burst, a random direction and a speed of 2 to 4. Does nothing when all 100 slots are taken.
     */
    private void placeEnemy() {
        for (int i = enemyXs.length - 1; i >= 0; i--) {
            if (enemyXs[i] == -1979) {
                // retry until the first free slot gets a valid position
                while (true) {
                    enemyXs[i] = randomPositive(240);
                    if (Math.abs(enemyXs[i] - playerX) >= 10) {
                        do {
                            enemyYs[i] = randomPositive(320 - (hudHeight + 10)) + (hudHeight + 10);
                        } while (Math.abs(enemyYs[i] - playerY) < 10);
                        setEnemyBox(enemyXs[i], enemyYs[i]);
                        if (!overlapsObstacle(enemyBox)) {
                            spawnBurst(enemyXs[i], enemyYs[i], 15541002, 12);
                            enemyDirs[i] = randomPositive(3);
                            enemySpeeds[i] = randomPositive(3) + 2;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the box touches any wall tile or leaves the play area: left of 0, right of 240,
     * above the HUD or below 320. Each wall is tested by loading it into the shared wallBox.
     */
    private boolean overlapsObstacle(HitBox obstacle) {
        int length = wallXs.length;
        for (int i = 0; i < length; i++) {
            if (wallXs[i] != -1979) {
                placeWall(wallXs[i], wallYs[i]);
                if (obstacle.intersects(wallBox)) {
                    return true;
                }
            }
        }
        if (obstacle.x < 0) {
            return true;
        }
        if (obstacle.right() > 240) {
            return true;
        }
        if (obstacle.y < hudHeight) {
            return true;
        }
        if (obstacle.bottom() > 320) {
            return true;
        }
        return false;
    }

    /**
     * The box starts tileWidth - tileHeight below the tile's top and is tileHeight tall, so it
     * ends tileWidth below the top, where the wall's depth key also sits.
     */
    private static void placeWall(int x, int y) {
        wallBox.set(x, y + (tileWidth - tileHeight), tileWidth, tileHeight);
    }

    private static void setPowerUpBox(int x, int y) {
        int halfHeight = powerUpHalfHeight;
        int left = x - powerUpHalfWidth;
        int top = y - powerUpHalfHeight;
        powerUpBox.set(left, top + halfHeight, ballWidth, halfHeight);
    }

    /**
     * Ball box: the lower half of the ball across its full width.
     */
    private static void setBallBox(int x, int y) {
        int halfHeight = ballHalfHeight;
        int left = x - ballHalfWidth;
        int top = y - ballHalfHeight;
        ballBox.set(left, top + halfHeight, ballWidth, halfHeight);
    }

    /**
     * Opponent box: a square half the sprite's height on a side, covering its lower half from its
     * left edge.
     */
    private static void setEnemyBox(int x, int y) {
        int halfHeight = opponentHalfHeight;
        int left = x - opponentHalfWidth;
        int top = y - opponentHalfHeight;
        enemyBox.set(left, top + halfHeight, halfHeight, halfHeight);
    }

    /**
     * Player box: a square one playerStep on a side, one step in from the left edge and two steps
     * down from the top.
     */
    private static void setPlayerBox(int x, int y) {
        int step = playerStep;
        int left = x - playerHalfWidth;
        int top = y - playerHalfHeight;
        playerBox.set(left + step, top + (2 * step), step, step);
    }

    /**
     * Moves each opponent speed pixels in its direction. A move that would hit a wall or an edge
     * is cancelled and the direction reversed, so opponents bounce. Under effect 0 the speed is 1
     * on odd timer values and 0 on even ones. On touching the player, effect 1 removes the
     * opponent for 40 points; otherwise a life is lost and the game enters state 12, or at 0 lives
     * deletes the save and enters state 15, and the loop stops.
     */
    private void moveEnemies() {
        int length = enemyXs.length;
        for (int i = 0; i < length; i++) {
            if (enemyXs[i] != -1979) {
                int speed = enemySpeeds[i];
                if (powerUpTimer > 0 && powerUpType == 0) {
                    speed = 0;
                    if (powerUpTimer % 2 == 1) {
                        speed = 1;
                    }
                }
                int x = enemyXs[i];
                int y = enemyYs[i];
                switch (enemyDirs[i]) {
                    case 0:
                        x -= speed;
                        break;
                    case 1:
                        x += speed;
                        break;
                    case 2:
                        y -= speed;
                        break;
                    case 3:
                        y += speed;
                        break;
                }
                setEnemyBox(x, y);
                if (overlapsObstacle(enemyBox)) {
                    switch (enemyDirs[i]) {
                        case 0:
                            enemyDirs[i] = 1;
                            break;
                        case 1:
                            enemyDirs[i] = 0;
                            break;
                        case 2:
                            enemyDirs[i] = 3;
                            break;
                        case 3:
                            enemyDirs[i] = 2;
                            break;
                    }
                } else {
                    enemyXs[i] = x;
                    enemyYs[i] = y;
                }
                setEnemyBox(enemyXs[i], enemyYs[i]);
                if (enemyBox.intersects(playerBox)) {
                    if (powerUpTimer > 0 && powerUpType == 1) {
                        addScore(40);
                        enemyXs[i] = -1979;
                    } else {
                        lives--;
                        if (lives > 0) {
                            state = 12;
                        } else {
                            deleteSaveGame();
                            state = 15;
                        }
                        return;
                    }
                }
            }
        }
    }

    private void movePlayer() {
        if (state != 5) {
            return;
        }
        // keyMask holds GameCanvas's key-state bits. keyPressed and keyReleased keep them current,
        // so holding two direction keys moves diagonally.
        moveLeft = (keyMask & LEFT_PRESSED) != 0;
        moveRight = (keyMask & RIGHT_PRESSED) != 0;
        moveUp = (keyMask & UP_PRESSED) != 0;
        moveDown = (keyMask & DOWN_PRESSED) != 0;
        // The step is 3 pixels, or 5 under effect 3. Diagonals are checked first, so two held
        // directions win over one, and the corner keys also count through their own flags. Base
        // frames are 0 left, 3 up-left, 6 up, 9 up-right, 12 right, 15 down, 18 down-left and 21
        // down-right, plus animFrame. A blocked move keeps the old position but still changes the
        // frame.
        int step = 3;
        if (powerUpTimer > 0 && powerUpType == 3) {
            step += 2;
        }
        int newX = playerX;
        int newY = playerY;
        if (animFrame < 2) {
            ++animFrame;
        } else {
            animFrame = 0;
        }
        if (moveLeft && moveUp || key1Pressed) {
            newX -= step;
            newY -= step;
            player.setFrame(3 + animFrame);
        } else if (moveLeft && moveDown || key7Pressed) {
            newX -= step;
            newY += step;
            player.setFrame(18 + animFrame);
        } else if (moveDown && moveRight || key9Pressed) {
            newX += step;
            newY += step;
            player.setFrame(21 + animFrame);
        } else if (moveRight && moveUp || key3Pressed) {
            newX += step;
            newY -= step;
            player.setFrame(9 + animFrame);
        } else if (moveLeft) {
            newX -= step;
            player.setFrame(0 + animFrame);
        } else if (moveDown) {
            newY += step;
            player.setFrame(15 + animFrame);
        } else if (moveRight) {
            newX += step;
            player.setFrame(12 + animFrame);
        } else if (moveUp) {
            newY -= step;
            player.setFrame(6 + animFrame);
        }
        setPlayerBox(newX, newY);
        if (!overlapsObstacle(playerBox)) {
            playerX = newX;
            playerY = newY;
        }
    }

    /**
     * Animates the power-up. When the player's box touches it, the power-up is removed, its effect
     * starts for 200 updates, the whistle plays and 30 points are added.
     */
    private void updatePowerUpPickup() {
        if (state != 5) {
            return;
        }
        if (powerUpX != -1979) {
            if (powerUpFrame < 2) {
                ++powerUpFrame;
            } else {
                powerUpFrame = -2;
            }
            powerUp.setFrame(Math.abs(powerUpFrame));
            if (powerUpBox.intersects(playerBox)) {
                spawnBurst(powerUpX, powerUpY, 6531552, 12);
                powerUpX = -1979;
                powerUpType = powerUpKind;
                powerUpTimer = 200;
                playWhistle();
                addScore(30);
            }
        }
    }

    /**
     * Handles kicks. Each touch of the ball uses one kick; at 0 the stage advances and the game
     * enters state 6, with a life added when the new stage + 1 is a multiple of 3 and lives are
     * below 3 (going from stage 1 to 2 qualifies). Otherwise points are 5, or 10 under effect 2,
     * times 4 within 3000 ms and times 2 within 6000 ms, so a quick kick scores 5 * 4 * 2 = 40.
     * The ball then moves, an opponent is added and the power-up cooldown advances.
     */
    private void updateBall() {
        if (state != 5) {
            return;
        }
        elapsedTime += 40L;
        if (ballAnimCounter < 2) {
            ballAnimCounter++;
        } else {
            ballAnimCounter = -2;
        }
        ball.setFrame(Math.abs(ballAnimCounter));
        if (ballBox.intersects(playerBox)) {
            spawnBurst(ballX, ballY, 16777215, 12);
            kickLimit--;
            hudDirty = true;
            if (kickLimit == 0) {
                collectGarbageNow();
                stage++;
                state = 6;
                bonusLife = false;
                if ((stage + 1) % 3 == 0 && lives < 3) {
                    lives++;
                    bonusLife = true;
                }
                playStageMusic();
                elapsedTime = 0L;
                requestRepaint();
                return;
            }
            int points = 5;
            if (powerUpTimer > 0 && powerUpType == 2) {
                points = 10;
            }
            if (elapsedTime <= 3000L) {
                points *= 4;
            }
            if (elapsedTime <= 6000L) {
                points *= 2;
            }
            elapsedTime = 0L;
            addScore(points);
            playKickSfx();
            placeBall();
            placeEnemy();
            updatePowerUp();
        }
    }

    /**
     * Counts the active effect down once per play update.
     */
    private static void tickPowerUpTimer() {
        if (state != 5) {
            return;
        }
        if (powerUpTimer > 0) {
            powerUpTimer--;
        }
    }

    /**
     * One play update. moveEnemies may leave state 5 after a collision, so the later steps each
     * check state and skip; particles still update.
     */
    private void updateFrame() {
        moveEnemies();
        movePlayer();
        updatePowerUpPickup();
        updateBall();
        tickPowerUpTimer();
        updateParticles();
    }

    static {
        // Sets up the shared statics once, when the class loads, including the pools: 40
        // particles, 30 walls and 100 opponents.
        imageCount = 0;
        loadIndex = 0;
        assetsLoaded = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getBaselinePosition() + 2;
        stateTimer = 3000;
        lastFrameTime = 0L;
        settingsStore = null;
        saveStore = null;
        savedName = "";
        particleXs = new int[40];
        particleYs = new int[40];
        particleVxs = new int[40];
        particleVys = new int[40];
        particleAxs = new int[40];
        particleAys = new int[40];
        particleColors = new int[40];
        particleSizes = new int[40];
        particleLives = new int[40];
        random = new Random();
        kickSoundData = new byte[]{2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
        byte[] spareSoundData = new byte[]{2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};
        whistleSoundData = new byte[]{2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
        playerBox = new HitBox();
        ballBox = new HitBox();
        powerUpBox = new HitBox();
        wallXs = new int[30];
        wallYs = new int[30];
        wallBox = new HitBox();
        enemyXs = new int[100];
        enemyYs = new int[100];
        enemyDirs = new int[100];
        enemySpeeds = new int[100];
        enemyBox = new HitBox();
        textBuffer = new StringBuffer();
    }
}
