/*
 * Plays the game end to end inside headless MicroEmulator, as a player would. Each key is routed
 * through the emulator's display on its event thread, and the test then waits until that key has
 * been handled. Game state is checked and sometimes set up directly through FootballzCanvas
 * statics: positions go through the game's own private box setters, and opponents are cleared so
 * nothing interferes. Record stores are read back to check settings, the saved game and the
 * high-score table. All tests share one MIDlet and one canvas, so each starts by returning to the
 * main menu, and the name-ordered job prefixes fix the order in which they run.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Drives the game as a player would: one FootballzMidlet in MicroEmulator, keys pressed on the
 * current screen, and the game's public statics and record stores checked. Tests run in name
 * order, so exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FootballzGameTest {
    /**
     * Key codes the emulated device sends for its soft keys. These go to the game without any
     * game-action lookup.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Value that marks a free slot in the game's position arrays. clearOpponents fills with it and
     * used counts the other slots.
     */
    static final int EMPTY = -1979;
    /**
     * Game-action key codes are asked of the canvas once. Sending the canvas's own codes makes
     * getGameAction map them back to the same actions.
     */
    static FootballzCanvas canvas;
    static int up;
    static int down;
    static int left;
    static int right;
    static int fire;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A 240 by 320 device, the width MenuScreen centres on. The MIDlet is loaded with the
        // system class loader that the test uses, so the FootballzCanvas statics read here are the
        // ones the running game uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "FootballzMidlet"});
        // Startup is finished once the canvas is shown and the game has reached the state the
        // sound prompt uses.
        waitFor(() -> current() instanceof FootballzCanvas && FootballzCanvas.state == 19);
        canvas = (FootballzCanvas) current();
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    /** Every test starts on the main menu; the first one answers the sound prompt with "no". */
    @Before
    public void toMainMenu() throws Exception {
        // Only the first test sees the prompt; the right soft key answers it, which job01 shows
        // stores sound and music off.
        if (FootballzCanvas.state == 19) {
            press(RIGHT_SOFT);
        }
        skipSplashes();
        // Any leftover screen or state, such as a table or a paused game, is put back to the main
        // menu on the event thread, the thread that would run a key handler doing the same.
        if (FootballzCanvas.state != 3 || current() != canvas) {
            onEventThread(canvas::returnToMenu);
        }
    }

    static Displayable current() {
        // Null until the MIDlet has been constructed, so waitFor can poll this before startup.
        return FootballzMidlet.instance == null ? null : Display.getDisplay(FootballzMidlet.instance).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The failure message shows the game state at timeout, which shows where a flow
            // stopped.
            assertTrue("timed out in state " + FootballzCanvas.state, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static void waitState(int state) throws InterruptedException {
        waitFor(() -> FootballzCanvas.state == state);
    }

    /** Runs on the emulator's event thread, as key events and paints do, and waits for it. */
    static void onEventThread(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the action on the emulator's event thread. The finally counts down
        // even when the action throws, so the test fails on the assertion rather than waiting out
        // the full 10 seconds.
        Display.getDisplay(FootballzMidlet.instance).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Sends a key through the emulator's own event queue, then waits until it is handled. It is
     * sent from the event thread, so the current screen cannot change while the emulator routes it.
     */
    static void key(int keyCode, boolean down) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(FootballzMidlet.instance).getDisplayAccess();
        onEventThread(() -> {
            if (down) {
                display.keyPressed(keyCode);
            } else {
                display.keyReleased(keyCode);
            }
        });
        // An empty serial call queued after the key can run only once the event thread has served
        // what came before it, so effects that the key handling queued have been handled too.
        onEventThread(() -> { });
    }

    static void hold(int keyCode) throws InterruptedException {
        key(keyCode, true);
    }

    static void release(int keyCode) throws InterruptedException {
        key(keyCode, false);
    }

    static void press(int keyCode) throws InterruptedException {
        hold(keyCode);
        release(keyCode);
    }

    /** Fire skips each splash; without it each one lasts 3 seconds. */
    static void skipSplashes() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The three splash states. Each pass presses fire once and waits for the state to change,
        // so one press skips one splash and no extra press reaches the menu.
        while (FootballzCanvas.state == 1 || FootballzCanvas.state == 2 || FootballzCanvas.state == 16) {
            int splash = FootballzCanvas.state;
            press(fire);
            waitFor(() -> FootballzCanvas.state != splash);
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /** Waits until the game loop has run the given number of play ticks. */
    static void waitTicks(int ticks) throws InterruptedException {
        long start = canvas.elapsedTime;
        // The play loop adds 40 to elapsedTime per tick, so waiting for 5 ticks means waiting for
        // 200 more.
        waitFor(() -> canvas.elapsedTime >= start + 40L * ticks);
    }

    static void chooseMenuEntry(int entry) throws InterruptedException {
        // Sets the selection directly instead of stepping there, then fire chooses it.
        FootballzCanvas.menuSelection = entry;
        press(fire);
    }

    /** Main menu "new game", leaving the stage frozen on "get ready" with no opponents. */
    static void newGame() throws Exception {
        chooseMenuEntry(1);
        assertEquals(13, FootballzCanvas.state);
        // With no opponents, only what a test places can touch the player.
        clearOpponents();
    }

    static void clearOpponents() {
        Arrays.fill(FootballzCanvas.enemyXs, EMPTY);
    }

    /** How many slots of a position array are taken. */
    static int used(int[] xs) {
        return (int) Arrays.stream(xs).filter(x -> x != EMPTY).count();
    }

    // Positions are set with the game's own box setters, as its placement code does.
    static void setBox(String setter, int x, int y) throws Exception {
        // The box setters are private static, so they are looked up by name and called through
        // reflection with a null target.
        Method method = FootballzCanvas.class.getDeclaredMethod(setter, int.class, int.class);
        method.setAccessible(true);
        method.invoke(null, x, y);
    }

    static void placePlayer(int x, int y) throws Exception {
        // Position and collision box are set together, so moves and hits start from the same
        // place.
        FootballzCanvas.playerX = x;
        FootballzCanvas.playerY = y;
        setBox("setPlayerBox", x, y);
    }

    static void placeBall(int x, int y) throws Exception {
        FootballzCanvas.ballX = x;
        FootballzCanvas.ballY = y;
        setBox("setBallBox", x, y);
    }

    /** Player at (120, 200) with the ball at its feet, so the next play tick kicks. */
    static void setUpKick(long sinceLastKick) throws Exception {
        clearOpponents();
        placePlayer(120, 200);
        // The ball sits 5 pixels below the player's y. elapsedTime stands for the time since the
        // last kick, which sets the points: 0 gives 40, 3000 gives 10, and 6000 or 7000 give 5.
        placeBall(120, 205);
        canvas.elapsedTime = sinceLastKick;
    }

    /** From a frozen state (get ready or pause), plays until one kick has counted, then pauses. */
    static int kick(long sinceLastKick) throws Exception {
        setUpKick(sinceLastKick);
        int kicks = FootballzCanvas.kickLimit;
        int score = FootballzCanvas.score;
        resume();
        // A counted kick lowers kickLimit by one. Waiting on that rather than on time ends the
        // wait right after the first kick.
        waitFor(() -> FootballzCanvas.kickLimit < kicks);
        // Pausing at once stops further ticks, so the score difference returned holds only this
        // kick.
        press(LEFT_SOFT);
        return FootballzCanvas.score - score;
    }

    static void resume() throws InterruptedException {
        // The pause menu resumes through entry 0; the other frozen state takes fire.
        if (FootballzCanvas.state == 17) {
            chooseMenuEntry(0);
        } else {
            press(fire);
        }
        assertEquals(5, FootballzCanvas.state);
    }

    /** An opponent standing still on the player, so the next play tick is a contact. */
    static void opponentOnPlayer() throws Exception {
        clearOpponents();
        placePlayer(120, 200);
        // The ball is far off, so the contact is not a kick.
        placeBall(30, 60);
        // The opponent stands 4 pixels right of the player, and speed 0 keeps it there until the
        // contact.
        FootballzCanvas.enemyXs[0] = 124;
        FootballzCanvas.enemyYs[0] = 200;
        FootballzCanvas.enemyDirs[0] = 0;
        FootballzCanvas.enemySpeeds[0] = 0;
    }

    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Reads the first record the store lists instead of assuming an id.
        byte[] record = records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
        records.closeRecordStore();
        return record;
    }

    static boolean storeExists(String store) {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores at all.
        return stores != null && Arrays.asList(stores).contains(store);
    }

    static void deleteStore(String store) throws Exception {
        if (storeExists(store)) {
            RecordStore.deleteRecordStore(store);
        }
    }

    /** Pause menu "main menu": saves the game to store "C". */
    static void saveFromPause() throws InterruptedException {
        // The left soft key pauses, and pause entry 3 goes to the main menu, saving the game on
        // the way.
        press(LEFT_SOFT);
        assertEquals(17, FootballzCanvas.state);
        chooseMenuEntry(3);
        assertEquals(3, FootballzCanvas.state);
    }

    @Test
    public void job01SoundPromptStoresChoiceAndSplashesLeadToMenu() throws Exception {
        // Loading must be finished with every image present; loadIndex stops on the last image.
        assertTrue(FootballzCanvas.assetsLoaded);
        for (Image image : canvas.images) {
            assertNotNull(image);
        }
        assertEquals(FootballzCanvas.imageCount - 1, FootballzCanvas.loadIndex);
        Thread firstLoop = canvas.gameThread;
        // Forces the sound prompt again; the left soft key answers yes, and bytes 0 and 2 of
        // settings store "A" become 1.
        FootballzCanvas.state = 19;
        press(LEFT_SOFT);
        byte[] settings = record("A");
        assertEquals(1, settings[0]);
        assertEquals(1, settings[2]);
        // Answering the prompt replaces the game loop, so the old thread must end within 2
        // seconds.
        firstLoop.join(2000);
        assertFalse("the prompt starts a single game loop", firstLoop.isAlive());
        waitState(2);
        long start = System.currentTimeMillis();
        press(fire);
        waitState(16);
        press(fire);
        waitState(3);
        // Two splashes left alone would take 6 seconds, so ending under 2 proves fire skipped
        // both.
        assertTrue("fire skips the 3 second splashes", System.currentTimeMillis() - start < 2000);
        FootballzCanvas.state = 19;
        // The right soft key answers no: both bytes become 0 and sound and music are off.
        press(RIGHT_SOFT);
        settings = record("A");
        assertEquals(0, settings[0]);
        assertEquals(0, settings[2]);
        assertFalse(FootballzCanvas.soundEnabled || FootballzCanvas.musicEnabled);
        skipSplashes();
        assertEquals(3, FootballzCanvas.state);
    }

    @Test
    public void job02MainMenuWrapsAndShowsContinueOnlyWithSave() throws Exception {
        // With no save store the continue entry 0 is hidden.
        deleteStore("C");
        onEventThread(canvas::returnToMenu);
        assertFalse(FootballzCanvas.hasSave);
        // Down from the selection after returnToMenu gives 5, and down again wraps to 1, skipping
        // the hidden 0.
        press(down);
        assertEquals(5, FootballzCanvas.menuSelection);
        press(down);
        assertEquals("wraps past the hidden continue", 1, FootballzCanvas.menuSelection);
        press(up);
        assertEquals(5, FootballzCanvas.menuSelection);
        newGame();
        press(fire);
        saveFromPause();
        assertTrue(FootballzCanvas.hasSave);
        // After saving, the menu opens on continue, and wrapping both ways now includes 0.
        assertEquals(0, FootballzCanvas.menuSelection);
        press(up);
        assertEquals(5, FootballzCanvas.menuSelection);
        press(down);
        assertEquals(0, FootballzCanvas.menuSelection);
    }

    @Test
    public void job03InstructionsArePagedAndReturnToMenu() throws Exception {
        chooseMenuEntry(2);
        assertEquals(11, FootballzCanvas.state);
        String text;
        // The same text the game pages, read from its resource, so words can be counted on both
        // sides.
        try (InputStream in = FootballzCanvas.class.getResourceAsStream("/ins.d")) {
            text = new String(in.readAllBytes(), "US-ASCII");
        }
        StringBuilder joined = new StringBuilder();
        for (Object line : canvas.messageLines) {
            // Each wrapped line must be narrower than 214 pixels.
            assertTrue(FootballzCanvas.font.stringWidth((String) line) < 214);
            joined.append(line).append(' ');
        }
        // Wrapping may split lines but must keep every word: the counts on both sides match.
        assertEquals(text.trim().split("\\s+").length, joined.toString().trim().split("\\s+").length);
        int lines = canvas.messageLines.size();
        // The page count rounds up: 23 lines at 10 per page gives (23 + 9) / 10 = 3 pages.
        assertEquals((lines + canvas.linesPerPage - 1) / canvas.linesPerPage, canvas.pageCount);
        assertTrue(canvas.pageCount > 1);
        for (int page = 1; page <= canvas.pageCount; page++) {
            // One press more than needed reaches the end, so the last page holds rather than
            // wrapping; the same is checked going up.
            press(down);
        }
        assertEquals(canvas.pageCount - 1, canvas.pageIndex);
        for (int page = 1; page <= canvas.pageCount; page++) {
            press(up);
        }
        assertEquals(0, canvas.pageIndex);
        press(fire);
        assertEquals(3, FootballzCanvas.state);
        // Leaving the instructions keeps the menu on the entry that opened them.
        assertEquals(2, FootballzCanvas.menuSelection);
        chooseMenuEntry(2);
        // The left soft key also leaves the instructions.
        press(LEFT_SOFT);
        assertEquals(3, FootballzCanvas.state);
    }

    @Test
    public void job04OptionsStepVolumesAndSaveOrDiscard() throws Exception {
        chooseMenuEntry(3);
        // Option rows run 0 to 3 and wrap: up from 0 gives 3.
        assertEquals(8, FootballzCanvas.state);
        FootballzCanvas.optionSelection = 0;
        press(up);
        assertEquals(3, FootballzCanvas.optionSelection);
        press(down);
        assertEquals(0, FootballzCanvas.optionSelection);
        // Row 1 is music volume, which moves in steps of 5.
        press(down);
        int volume = FootballzCanvas.musicVolume;
        press(right);
        assertEquals(volume + 5, FootballzCanvas.musicVolume);
        // 25 steps are more than enough to cover 0 to 100 either way, so the volume stops at both
        // ends.
        for (int i = 0; i < 25; i++) {
            press(right);
        }
        assertEquals(100, FootballzCanvas.musicVolume);
        for (int i = 0; i < 25; i++) {
            press(left);
        }
        assertEquals(0, FootballzCanvas.musicVolume);
        press(down);
        // Row 2 toggles sound with fire; row 3 is the effects volume.
        press(fire);
        assertTrue(FootballzCanvas.soundEnabled);
        press(down);
        int sfx = FootballzCanvas.sfxVolume;
        press(left);
        assertEquals(sfx - 5, FootballzCanvas.sfxVolume);
        // The right soft key keeps the changes and writes all four settings bytes to store "A".
        press(RIGHT_SOFT);
        assertEquals(3, FootballzCanvas.state);
        assertArrayEquals(new byte[] {1, (byte) (sfx - 5), 0, 0}, record("A"));
        chooseMenuEntry(3);
        press(right);
        press(up);
        press(left);
        assertFalse(FootballzCanvas.soundEnabled);
        // The left soft key throws away the changes made on this visit, so sound and volume
        // revert.
        press(LEFT_SOFT);
        assertEquals(3, FootballzCanvas.state);
        assertEquals("left soft key throws changes away", sfx - 5, FootballzCanvas.sfxVolume);
        assertTrue(FootballzCanvas.soundEnabled);
        chooseMenuEntry(3);
        FootballzCanvas.optionSelection = 2;
        // Fire turns sound off again, and the right soft key keeps it.
        press(fire);
        press(RIGHT_SOFT);
        assertFalse(FootballzCanvas.soundEnabled);
    }

    @Test
    public void job05NewGameGetReadyThenKeysMoveThePlayer() throws Exception {
        newGame();
        // A new game starts at stage 0 with 3 lives, no score and 5 kicks to make.
        assertEquals(0, FootballzCanvas.stage);
        assertEquals(3, FootballzCanvas.lives);
        assertEquals(0, FootballzCanvas.score);
        assertEquals(5, FootballzCanvas.kickLimit);
        placePlayer(120, 200);
        placeBall(30, 60);
        press(fire);
        assertEquals(5, FootballzCanvas.state);
        hold(right);
        // Holding right moves 3 pixels per tick, so after the release x stays a multiple of 3 from
        // 120.
        waitFor(() -> FootballzCanvas.playerX >= 129);
        release(right);
        waitTicks(2);
        int x = FootballzCanvas.playerX;
        assertEquals(0, (x - 120) % 3);
        assertEquals(200, FootballzCanvas.playerY);
        // Key code 57 is Canvas.KEY_NUM9; it moves the player equally right and down.
        hold(57);
        waitFor(() -> FootballzCanvas.playerY >= 209);
        release(57);
        waitTicks(2);
        assertEquals(FootballzCanvas.playerY - 200, FootballzCanvas.playerX - x);
        press(LEFT_SOFT);
    }

    @Test
    public void job05WallsAndFieldEdgeStopThePlayer() throws Exception {
        newGame();
        FootballzCanvas.stage = 1;
        // Setting that state and pressing fire builds the stage held in stage, here layout 1.
        FootballzCanvas.state = 6;
        press(fire);
        clearOpponents();
        placeBall(30, 300);
        // Layout 1 is a row of walls whose boxes end at y 170; the player's box starts 4 below y.
        placePlayer(120, 166);
        // Fire leaves "get ready" and starts play.
        press(fire);
        hold(up);
        waitTicks(5);
        release(up);
        press(LEFT_SOFT);
        // Five ticks of up would move 15 pixels, but the wall keeps the player at 166.
        assertEquals(166, FootballzCanvas.playerY);
        // Steps of 3 from x 7 reach 1; the next would put the box past the left edge.
        placePlayer(7, 250);
        resume();
        hold(left);
        waitTicks(5);
        release(left);
        press(LEFT_SOFT);
        assertEquals(1, FootballzCanvas.playerX);
    }

    @Test
    public void job05KickCountsDownScoresMovesBallAndAddsOpponent() throws Exception {
        newGame();
        // A kick at time 0 since the last gives 40 points, lowers the count to 4 and brings one
        // opponent.
        assertEquals(40, kick(0));
        assertEquals(4, FootballzCanvas.kickLimit);
        assertEquals(40, FootballzCanvas.score);
        assertEquals(1, used(FootballzCanvas.enemyXs));
        // After the kick the ball has left the player's box.
        assertFalse(FootballzCanvas.ballBox.intersects(FootballzCanvas.playerBox));
    }

    @Test
    public void job05KickPointsFallWithTimeSinceLastKick() throws Exception {
        newGame();
        // Points fall with time: 3000 gives 10 and 6000 gives 5.
        assertEquals(10, kick(3000));
        assertEquals(5, kick(6000));
    }

    @Test
    public void job06OpponentTakesLifeAndLastLifeEndsGame() throws Exception {
        newGame();
        // Score and kick count are set, then checked after the lost life to see what the stage
        // restart keeps.
        FootballzCanvas.score = 70;
        FootballzCanvas.kickLimit = 2;
        opponentOnPlayer();
        press(fire);
        // The contact moves the game to state 12 with one life gone.
        waitState(12);
        assertEquals(2, FootballzCanvas.lives);
        press(fire);
        press(LEFT_SOFT);
        assertEquals(2, FootballzCanvas.lives);
        assertEquals(70, FootballzCanvas.score);
        // Score and lives are kept, but the stage starts over with its full kick count.
        assertEquals("the stage is rebuilt", 5, FootballzCanvas.kickLimit);
        saveFromPause();
        assertTrue(storeExists("C"));
        // Continue loads the save; with one life left the next contact ends the game.
        chooseMenuEntry(0);
        FootballzCanvas.lives = 1;
        opponentOnPlayer();
        press(fire);
        waitState(15);
        assertEquals(0, FootballzCanvas.lives);
        // Ending the game removes the save store, so continue is hidden again.
        assertFalse("game over deletes the save", storeExists("C"));
    }

    @Test
    public void job07LastKickClearsStageAndNextStageFollows() throws Exception {
        newGame();
        FootballzCanvas.kickLimit = 1;
        // The single remaining kick clears the stage, which moves to the next stage number.
        setUpKick(0);
        press(fire);
        waitState(6);
        assertEquals(1, FootballzCanvas.stage);
        // The right soft key builds the next stage: 5 kicks and the 5 walls of layout 1.
        press(RIGHT_SOFT);
        assertEquals(13, FootballzCanvas.state);
        assertEquals(5, FootballzCanvas.kickLimit);
        assertEquals(5, used(FootballzCanvas.wallXs));
    }

    @Test
    public void job07KickCountAndWallsFollowTheStage() throws Exception {
        newGame();
        int[] kicks = {5, 5, 8, 8, 12, 12, 15, 15};
        int[] walls = {0, 5, 10, 7, 12, 13, 22, 9};
        for (int stage = 0; stage < 17; stage++) {
            FootballzCanvas.stage = stage;
            FootballzCanvas.state = 6;
            press(fire);
            assertEquals(13, FootballzCanvas.state);
            // Kicks and walls repeat every 8 stages, and each round of 8 adds 2 kicks; stage 10
            // needs 8 + 2 = 10 kicks.
            assertEquals("stage " + stage, kicks[stage % 8] + 2 * (stage / 8), FootballzCanvas.kickLimit);
            assertEquals("stage " + stage, walls[stage % 8], used(FootballzCanvas.wallXs));
        }
        // With a 9-pixel wall tile (5 deep) the arms of layout 6 would be 11 and 26 tiles long;
        // they are held to the 30 wall slots.
        FootballzCanvas.tileWidth = 9;
        FootballzCanvas.tileHeight = 5;
        try {
            FootballzCanvas.stage = 6;
            FootballzCanvas.state = 6;
            press(fire);
            assertEquals(13, FootballzCanvas.state);
            assertEquals(30, used(FootballzCanvas.wallXs));
            // With the smaller tile the walls fill all 30 slots at the asserted positions.
            assertEquals(18, FootballzCanvas.wallXs[0]);
            assertEquals(10, FootballzCanvas.wallYs[10]);
        } finally {
            FootballzCanvas.tileWidth = 16;
            FootballzCanvas.tileHeight = 13;
        }
    }

    @Test
    public void job07EveryThirdClearGivesLifeBackBelowThree() throws Exception {
        newGame();
        // Each row is stage cleared, lives before, lives after: clearing stage 1 with 2 lives
        // gives 3, stage 0 gives none, and stage 4 cannot go above 3.
        int[][] clears = {{0, 2, 2}, {1, 2, 3}, {4, 3, 3}};
        for (int[] clear : clears) {
            FootballzCanvas.stage = clear[0];
            FootballzCanvas.lives = clear[1];
            FootballzCanvas.kickLimit = 1;
            setUpKick(0);
            press(fire);
            waitState(6);
            assertEquals("clear of stage " + clear[0], clear[2], FootballzCanvas.lives);
            // bonusLife is true only when the clear added a life.
            assertEquals(clear[2] > clear[1], FootballzCanvas.bonusLife);
            press(fire);
            clearOpponents();
        }
    }

    @Test
    public void job08PowerUpAppearsAfterKicksAndPickupScores() throws Exception {
        newGame();
        // A high kick count keeps the stage from ending during five kicks.
        FootballzCanvas.kickLimit = 20;
        for (int i = 0; i < 4; i++) {
            kick(7000);
            assertEquals(EMPTY, FootballzCanvas.powerUpX);
        }
        kick(7000);
        // No power-up through four kicks; the fifth makes one appear.
        assertNotEquals("the fifth kick brings a power-up", EMPTY, FootballzCanvas.powerUpX);
        int score = FootballzCanvas.score;
        clearOpponents();
        // Sets kind 2 before the pickup, so the result below is that of kind 2.
        FootballzCanvas.powerUpKind = 2;
        placeBall(30, 300);
        // The player stands so its box, which starts 4 below its y, overlaps the power-up's box.
        placePlayer(FootballzCanvas.powerUpBox.x + 1, FootballzCanvas.powerUpBox.y - 4);
        resume();
        waitFor(() -> FootballzCanvas.powerUpTimer > 0);
        press(LEFT_SOFT);
        assertEquals(score + 30, FootballzCanvas.score);
        assertEquals(2, FootballzCanvas.powerUpType);
        assertEquals(EMPTY, FootballzCanvas.powerUpX);
        // Picking up kind 2 gives 30 points and starts a timer from 200 that counts down each
        // tick, so a few ticks later it is between 150 and 200.
        assertTrue(FootballzCanvas.powerUpTimer <= 200 && FootballzCanvas.powerUpTimer > 150);
    }

    @Test
    public void job08PowerUpEffects() throws Exception {
        newGame();
        // Fire then left soft leaves the game paused, so power-up values can be set before play
        // goes on.
        press(fire);
        press(LEFT_SOFT);
        FootballzCanvas.powerUpTimer = 200;
        FootballzCanvas.powerUpType = 2;
        // Type 2 doubles points: a kick worth 5 after 7000 gives 10.
        assertEquals("double points", 10, kick(7000));

        FootballzCanvas.powerUpType = 3;
        FootballzCanvas.powerUpTimer = 200;
        clearOpponents();
        placeBall(30, 300);
        placePlayer(12, 200);
        resume();
        hold(left);
        waitTicks(5);
        release(left);
        press(LEFT_SOFT);
        // Type 3 moves the player 5 per step: from 12 to 7 to 2, and one more would pass the edge.
        assertEquals("faster player: steps of 5 stop at x 2", 2, FootballzCanvas.playerX);

        FootballzCanvas.powerUpType = 0;
        FootballzCanvas.powerUpTimer = 200;
        clearOpponents();
        FootballzCanvas.enemyXs[0] = 120;
        FootballzCanvas.enemyYs[0] = 100;
        // This opponent moves down at speed 4. Ten ticks at full speed would move it 40, but the
        // slowdown keeps it to at most 6.
        FootballzCanvas.enemyDirs[0] = 3;
        FootballzCanvas.enemySpeeds[0] = 4;
        placePlayer(200, 300);
        resume();
        waitTicks(10);
        press(LEFT_SOFT);
        int moved = FootballzCanvas.enemyYs[0] - 100;
        assertTrue("slower opponents moved " + moved, moved > 0 && moved <= 6);

        FootballzCanvas.powerUpType = 1;
        FootballzCanvas.powerUpTimer = 200;
        int score = FootballzCanvas.score;
        int lives = FootballzCanvas.lives;
        opponentOnPlayer();
        resume();
        // Type 1 removes the opponent on contact, adding 40 points and costing no life.
        waitFor(() -> FootballzCanvas.enemyXs[0] == EMPTY);
        press(LEFT_SOFT);
        assertEquals("knock-out", score + 40, FootballzCanvas.score);
        assertEquals(lives, FootballzCanvas.lives);
    }

    @Test
    public void job09PauseMenuResumeRestartOptionsAndSave() throws Exception {
        deleteStore("C");
        newGame();
        press(fire);
        press(RIGHT_SOFT);
        assertEquals(17, FootballzCanvas.state);
        chooseMenuEntry(0);
        assertEquals(5, FootballzCanvas.state);
        // Another screen taking the display pauses the game into the pause menu state.
        Display.getDisplay(FootballzMidlet.instance).setCurrent(new Form(""));
        waitState(17);
        Display.getDisplay(FootballzMidlet.instance).setCurrent(canvas);
        waitFor(() -> current() == canvas);
        FootballzCanvas.stage = 3;
        FootballzCanvas.score = 100;
        FootballzCanvas.lives = 1;
        press(down);
        // Pause entry 1 restarts from stage 0 with 0 score and 3 lives.
        press(fire);
        assertEquals(13, FootballzCanvas.state);
        assertEquals(0, FootballzCanvas.stage);
        assertEquals(0, FootballzCanvas.score);
        assertEquals(3, FootballzCanvas.lives);
        press(fire);
        press(LEFT_SOFT);
        chooseMenuEntry(2);
        // Pause entry 2 opens the options in their own state, and the left soft key returns to the
        // pause menu.
        assertEquals(18, FootballzCanvas.state);
        press(LEFT_SOFT);
        assertEquals(17, FootballzCanvas.state);
        press(down);
        press(down);
        press(down);
        // Entry 3 saves and goes to the main menu, which then opens on continue.
        press(fire);
        assertEquals(3, FootballzCanvas.state);
        assertTrue(storeExists("C"));
        assertEquals(0, FootballzCanvas.menuSelection);
    }

    @Test
    public void job10ContinueBringsBackTheSavedGame() throws Exception {
        newGame();
        press(fire);
        press(LEFT_SOFT);
        clearOpponents();
        FootballzCanvas.stage = 2;
        FootballzCanvas.score = 123;
        FootballzCanvas.lives = 2;
        FootballzCanvas.kickLimit = 3;
        placePlayer(30, 150);
        placeBall(180, 250);
        // Slot 40 is a late slot; after loading, the opponent comes back in slot 0, so only taken
        // slots are stored.
        FootballzCanvas.enemyXs[40] = 200;
        FootballzCanvas.enemyYs[40] = 280;
        FootballzCanvas.enemyDirs[40] = 2;
        FootballzCanvas.enemySpeeds[40] = 3;
        saveFromPause();
        // These are changed after saving, so the values checked next can only have come from the
        // save.
        FootballzCanvas.score = 0;
        FootballzCanvas.lives = 3;
        chooseMenuEntry(0);
        assertEquals(13, FootballzCanvas.state);
        assertEquals(2, FootballzCanvas.stage);
        assertEquals(123, FootballzCanvas.score);
        assertEquals(2, FootballzCanvas.lives);
        assertEquals(3, FootballzCanvas.kickLimit);
        // Stage 2 rebuilds its 10 walls rather than having them saved.
        assertEquals(10, used(FootballzCanvas.wallXs));
        assertEquals(30, FootballzCanvas.playerX);
        assertEquals(150, FootballzCanvas.playerY);
        assertEquals(180, FootballzCanvas.ballX);
        assertEquals(250, FootballzCanvas.ballY);
        assertEquals(1, used(FootballzCanvas.enemyXs));
        assertEquals(200, FootballzCanvas.enemyXs[0]);
        assertEquals(280, FootballzCanvas.enemyYs[0]);
        assertEquals(2, FootballzCanvas.enemyDirs[0]);
        assertEquals(3, FootballzCanvas.enemySpeeds[0]);
    }

    static void gameOverWithScore(int score) throws Exception {
        newGame();
        FootballzCanvas.score = score;
        FootballzCanvas.lives = 1;
        opponentOnPlayer();
        press(fire);
        waitState(15);
        press(RIGHT_SOFT);
        // A qualifying score opens the name entry screen as canvas.menu; otherwise the canvas
        // itself comes back.
        waitFor(() -> current() == (canvas.menu == null ? canvas : canvas.menu));
    }

    /** The high-score table as stored: "name score" rows. */
    static List<String> table() throws Exception {
        // Reads the record layout MenuScreen writes: a count, then a name and a score per row.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("Footballz")));
        List<String> rows = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            rows.add(in.readUTF() + " " + in.readInt());
        }
        return rows;
    }

    static int highlightTop(MenuScreen menu) throws InterruptedException {
        Image image = Image.createImage(240, 320);
        // Paints the screen into an offscreen image on the event thread, like a real paint.
        onEventThread(() -> menu.paint(image.getGraphics()));
        int[] pixel = new int[1];
        for (int y = 0; y < 320; y++) {
            image.getRGB(pixel, 0, 1, menu.listX + 1, y, 1, 1);
            // The alpha byte is masked off, and the first matching pixel in the column just inside
            // the list is the top of the highlight, one pixel above the row's text.
            if ((pixel[0] & 0xFFFFFF) == menu.highlightColor) {
                return y;
            }
        }
        return -1;
    }

    static void writeTable(int... scores) throws Exception {
        deleteStore("Footballz");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(scores.length);
        for (int score : scores) {
            // Each row is named "P" plus its score, so rows can be told apart in table().
            out.writeUTF("P" + score);
            out.writeInt(score);
        }
        RecordStore store = RecordStore.openRecordStore("Footballz", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void job11GameOverNameEntryStoresScoreInOrder() throws Exception {
        deleteStore("Footballz");
        gameOverWithScore(300);
        MenuScreen menu = (MenuScreen) current();
        // Up turns 'A' into 'B', right adds a new 'A', and down wraps it to '9', giving "B9"; the
        // right soft key confirms.
        press(up);
        press(right);
        press(down);
        press(RIGHT_SOFT);
        int firstRow = highlightTop(menu);
        assertTrue(firstRow > 0);
        assertEquals(Arrays.asList("B9 300"), table());
        press(LEFT_SOFT);
        waitFor(() -> current() == canvas);
        assertEquals(3, FootballzCanvas.state);

        gameOverWithScore(200);
        menu = (MenuScreen) current();
        // Deleting the only letter leaves an empty name, which fire cannot confirm.
        press(LEFT_SOFT);
        press(fire);
        assertEquals("an empty name is refused", menu, current());
        assertEquals(Arrays.asList("B9 300"), table());
        // Right on an empty name adds one 'A' again.
        press(right);
        press(fire);
        // 200 ranks below 300, so the highlight sits one row lower: a font height plus a menu gap.
        assertEquals(firstRow + FootballzCanvas.font.getHeight() + canvas.getMenuGap(), highlightTop(menu));
        assertEquals(Arrays.asList("B9 300", "A 200"), table());
        press(fire);
        waitFor(() -> current() == canvas);
    }

    @Test
    public void job11OnlyQualifyingScoresOpenNameEntryAndTableKeepsFive() throws Exception {
        writeTable(500, 400, 300, 200, 100);
        // 100 does not beat the lowest stored 100, so no name entry opens and the menu stays null.
        gameOverWithScore(100);
        assertEquals("a score that does not beat the lowest", canvas, current());
        assertEquals(3, FootballzCanvas.state);
        assertNull(canvas.menu);
        gameOverWithScore(0);
        assertEquals(canvas, current());
        gameOverWithScore(250);
        press(RIGHT_SOFT);
        // 250 goes in ahead of 200, and the sixth row, 100, drops out.
        assertEquals(Arrays.asList("P500 500", "P400 400", "P300 300", "A 250", "P200 200"), table());
    }

    @Test
    public void job12HighScoresShowsStoredTableAndBackReturnsToMenu() throws Exception {
        writeTable(500, 400, 300, 200, 100);
        chooseMenuEntry(4);
        waitFor(() -> current() instanceof MenuScreen);
        MenuScreen menu = (MenuScreen) current();
        // The viewed table answers isHighScore at the boundary: 100 fails and 101 passes.
        assertFalse(menu.isHighScore(100));
        assertTrue(menu.isHighScore(101));
        // Opened only to view, the table highlights no row.
        assertEquals("no row is highlighted", -1, highlightTop(menu));
        press(LEFT_SOFT);
        waitFor(() -> current() == canvas);
        assertEquals(3, FootballzCanvas.state);
        // Back leaves the menu on the high-score entry.
        assertEquals(4, FootballzCanvas.menuSelection);
    }

    @Test
    public void job13ExitEndsTheMidlet() throws Exception {
        Thread loop = canvas.gameThread;
        FootballzCanvas.menuSelection = 5;
        // Exit takes the event queue down with the MIDlet, so the key is sent without waiting.
        DisplayAccess display = MIDletBridge.getMIDletAccess(FootballzMidlet.instance).getDisplayAccess();
        onEventThread(() -> display.keyPressed(fire));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != FootballzMidlet.instance);
        loop.join(2000);
        // Exit clears gameThread, so the game loop must end within 2 seconds.
        assertFalse(loop.isAlive());
    }
}
