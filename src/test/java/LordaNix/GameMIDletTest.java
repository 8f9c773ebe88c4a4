/*
 * Plays the running MIDlet through the Phone helpers: each test presses keys or game actions,
 * draws frames by hand and then checks the screen state in core, static fields such as
 * GameWorld.score, or private GameWorld fields read and set by reflection. All tests share one
 * host, so their order matters. Names sort ascending, so job01 runs first while the splash still
 * shows, and lastJob07, which quits, sorts after every name that starts with "job". Tests that
 * change the record stores, the options or the sound setting reset them themselves, because later
 * tests read those values.
 */
package LordaNix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static LordaNix.Phone.core;
import static LordaNix.Phone.frame;
import static LordaNix.Phone.frames;
import static LordaNix.Phone.press;
import static LordaNix.Phone.pressAction;
import static LordaNix.Phone.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job of shared/JOBS.md, played through the MIDlet in the host. Start runs
 * first, while the splash still shows; the numbers are those of the jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

    /**
     * The santaAnim value that crash() waits for.
     */
    private static final int ANIM_DEAD = 6;

    @BeforeClass
    public static void startHost() throws Exception {
        // Phone.start returns at once if the host is already running, so other test classes in the
        // same JVM reuse this host.
        Phone.start();
    }

    @Test
    public void job01StartShowsSplashThenMainMenu() {
        assertEquals(core.STATE_SPLASH, core.currentState);
        frame();
        // The splash may already have moved past stage 0 on its own by the first frame; pressing
        // only when it has not keeps the test at stage 1 either way.
        if (core.splashStage == 0) {
            press(Canvas.KEY_NUM1);
        }
        assertEquals(1, core.splashStage);
        assertEquals(Player.STARTED, core.soundPlayer.players[SoundManager.SFX_CAROL].getState());
        // The second key leaves the splash.
        press(Canvas.KEY_NUM1);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    @Test
    public void job02MainMenuMovesAndOpens() {
        Phone.mainMenu();
        pressAction(Canvas.DOWN);
        pressAction(Canvas.DOWN);
        assertEquals(2, core.menuCursor);
        // The cursor wraps: from 2, three Ups go 1, 0 and then the last item, and a Down from the
        // last item goes back to 0.
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        assertEquals(GameStrings.MAIN_MENU_ITEMS.length - 1, core.menuCursor);
        pressAction(Canvas.DOWN);
        assertEquals(0, core.menuCursor);
        // Fire on item 0 opens the load menu.
        pressAction(Canvas.FIRE);
        assertEquals(core.STATE_LOAD_MENU, core.currentState);
    }

    @Test
    public void job03OptionsAreSavedAndReadBack() {
        Phone.open(1);
        assertEquals(core.STATE_OPTIONS, core.currentState);
        // Fire, Down and Fire are expected to set difficulty to 1 and sound to 0, so both values
        // differ from the defaults that the next block writes into memory.
        pressAction(Canvas.FIRE);
        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        assertEquals(1, core.difficulty);
        assertEquals(0, GameScreens.soundSetting);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);

        // The in-memory values are overwritten before loadOptions, so the asserts can only pass if
        // the values come back from the "LordaNix" store.
        core.difficulty = 0;
        GameScreens.soundSetting = 1;
        PauseMenu fresh = new PauseMenu(core);
        fresh.setRecordName("LordaNix");
        fresh.loadOptions();
        assertEquals(1, core.difficulty);
        assertEquals(0, GameScreens.soundSetting);

        // Writes the defaults back to the store, because later tests expect difficulty 0 and sound
        // on, as job12 does.
        core.difficulty = 0;
        GameScreens.soundSetting = 1;
        fresh.saveOptions();
    }

    @Test
    public void job04ManualPagesAndReturns() {
        Phone.open(2);
        assertEquals(core.STATE_HELP, core.currentState);
        // The manual must have at least 25 lines, starting with its story heading.
        assertTrue(core.helpLines.length >= 25);
        assertEquals("THE STORY", core.helpLines[0]);
        pressAction(Canvas.DOWN);
        assertTrue(core.menuCursor > 0);
        pressAction(Canvas.UP);
        assertEquals(0, core.menuCursor);
        // Left leaves the manual.
        pressAction(Canvas.LEFT);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    @Test
    public void job05HiScoreShowsBuiltInTableAndReturns() {
        // With the store emptied, the screen must show the built-in table, headed by Max with
        // 1000.
        new HighScores().clearRecords();
        Phone.open(3);
        assertEquals(core.STATE_HIGH_SCORES, core.currentState);
        assertEquals("Max", core.highScores.names[0]);
        assertEquals(1000, core.highScores.scores[0]);
        press(Canvas.KEY_NUM1);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    @Test
    public void job06CreditsShowNextGroupAfterAWhile() throws Exception {
        Phone.open(4);
        assertEquals(core.STATE_CREDITS, core.currentState);
        assertEquals(0, core.creditLine);
        // Credits advance by wall time, not by frames, so the test sleeps 1.6 s before it draws
        // the one frame that shows the next group.
        Thread.sleep(1600);
        frame();
        assertEquals(1, core.creditLine);
        press(Canvas.KEY_NUM1);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    @Test
    public void lastJob07QuitDestroysTheMidlet() {
        // Named to sort after every job test, since quitting ends the MIDlet that those tests
        // need.
        Phone.mainMenu();
        pressAction(Canvas.UP);
        assertEquals(GameStrings.MAIN_MENU_ITEMS.length - 1, core.menuCursor);
        pressAction(Canvas.FIRE);
        // After the quit item, the host's current MIDlet is no longer the game.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job08NewGameScrollsAndScores() throws Exception {
        Phone.newGame();
        int scrollY = core.gameWorld.scrollY;
        frames(3);
        assertTrue(core.gameWorld.scrollY > scrollY);
        int score = GameWorld.score;
        // Score grows with wall time, so just over a second is waited before the next frame.
        Thread.sleep(1100);
        frame();
        assertTrue(GameWorld.score > score);
    }

    @Test
    public void job08IntroScrollsUpThenPlays() {
        Phone.mainMenu();
        // Play and then New Game, with no skip key, so the intro must end by itself within 400
        // frames.
        pressAction(Canvas.FIRE);
        pressAction(Canvas.FIRE);
        for (int i = 0; i < 400 && world("gameState") != 2; i++) {
            frame();
        }
        assertEquals(2, world("gameState"));
    }

    @Test
    public void job08ControlsSteerChangeSpeedAndUseTheBomb() {
        Phone.newGame();
        // Santa starts in lane 2: Star moves one lane left and Pound one lane right, so two Pounds
        // from 1 give 3.
        assertEquals(2, world("santaLane"));
        press(Canvas.KEY_STAR);
        assertEquals(1, world("santaLane"));
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_POUND);
        assertEquals(3, world("santaLane"));

        // The speed starts at 4: key 0 raises it to 5 and Up lowers it back.
        assertEquals(4, world("scrollSpeed"));
        press(Canvas.KEY_NUM0);
        assertEquals(5, world("scrollSpeed"));
        pressAction(Canvas.UP);
        assertEquals(4, world("scrollSpeed"));

        // The bomb is armed by reflection, so the test does not have to wait for it to be earned;
        // Fire must then use it up and start santaAnim 2.
        Phone.setWorld("bombReady", Boolean.TRUE);
        pressAction(Canvas.FIRE);
        assertEquals(2, world("santaAnim"));
        assertEquals(Boolean.FALSE, Phone.worldField("bombReady"));
    }

    @Test
    public void job08TrickJumpsAndScoresWhenItEnds() {
        Phone.newGame();
        Phone.setWorld("bombReady", Boolean.TRUE);
        pressAction(Canvas.FIRE);
        int score = GameWorld.score;
        // Left during the bomb starts the trick, santaAnim 4. With difficulty 0, as job03 left it,
        // the trick is worth at least 25 + 25 * 2 + 20 = 95 points once it has ended within 20
        // frames.
        pressAction(Canvas.LEFT);
        assertEquals(4, world("santaAnim"));
        frames(20);
        assertNotEquals(4, world("santaAnim"));
        assertTrue(GameWorld.score - score >= 25 + 25 * (2 - core.difficulty) + 20);
    }

    @Test
    public void job08LevelEndTalliesBonusAndReturnsToPlay() {
        Phone.newGame();
        // Reflection hands back the world's own array, so writing into it changes the counts the
        // level end tallies.
        int[] counted = (int[]) Phone.worldField("bonusCounts");
        counted[0] = 2;
        counted[1] = 3;
        // Forces the level-end state. After 80 frames, 2 items at 5 and 3 at 15 must have added
        // exactly 55 points.
        Phone.setWorld("gameState", Integer.valueOf(9));
        int score = GameWorld.score;
        frames(80);
        assertEquals(score + 2 * 5 + 3 * 15, GameWorld.score);
        press(Canvas.KEY_NUM1);
        assertEquals(2, world("gameState"));
    }

    @Test
    public void job09PauseSavesAndExits() throws Exception {
        // Deleting the store first makes hasSaveData prove that this pause saved.
        Phone.deleteStore("LordaNix");
        Phone.newGame();
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertTrue(core.paused);
        pressAction(Canvas.FIRE);
        frame();
        assertTrue(core.saveManager.hasSaveData());
        // Waits up to about 6 s while the saved notice's counter is above zero, before moving to
        // the third pause item, which exits to the main menu.
        for (int i = 0; i < 60 && core.saveManager.framesItStaysSaved > 0; i++) {
            Thread.sleep(100);
            frame();
        }
        pressAction(Canvas.DOWN);
        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    @Test
    public void job09HiddenCanvasPausesPlay() {
        Phone.newGame();
        // Hiding the canvas, as the phone does when it covers the screen, must pause play by the
        // next frame.
        Phone.canvas.hideNotify();
        frame();
        assertTrue(core.paused);
    }

    @Test
    public void job10LoadGameSkippedUntilSavedThenRestores() throws Exception {
        Phone.deleteStore("LordaNix");
        Phone.open(0);
        // With no save, Down from 0 skips item 1 and lands on 2, and Up skips it back to 0.
        pressAction(Canvas.DOWN);
        assertEquals(2, core.menuCursor);
        pressAction(Canvas.UP);
        assertEquals(0, core.menuCursor);

        pressAction(Canvas.FIRE);
        frame();
        // Key 1 ends the intro, Star moves Santa to lane 1 and key 0 raises the speed to 5. These
        // and score 1234 are the values the save must restore.
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM0);
        GameWorld.score = 1234;
        assertEquals(0, core.saveManager.saveGame());

        Phone.open(0);
        // Now that a save exists, Down stops on item 1, Load Game.
        pressAction(Canvas.DOWN);
        assertEquals(1, core.menuCursor);
        pressAction(Canvas.FIRE);
        assertEquals(core.STATE_GAME, core.currentState);
        assertEquals(1234, GameWorld.score);
        assertEquals(1, world("santaLane"));
        assertEquals(5, world("scrollSpeed"));
    }

    @Test
    public void job11GameOverAsksANameOnlyAboveTheLowestScore() {
        new HighScores().clearRecords();
        Phone.newGame();
        // An empty table makes the built-in 200 the lowest score, which 5000 beats, so a name is
        // asked for.
        GameWorld.score = 5000;
        playToGameOver();
        assertEquals(core.STATE_NAME_ENTRY, core.currentState);
        assertEquals(0, core.editRow);
        // Two Ups, a Left and Fire must leave a name of B followed by seven spaces at the top of
        // the table.
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        pressAction(Canvas.LEFT);
        pressAction(Canvas.FIRE);
        assertEquals(core.STATE_HIGH_SCORES, core.currentState);
        assertEquals("B       ", core.highScores.names[0]);
        assertEquals(core.score, core.highScores.scores[0]);

        HighScores table = new HighScores();
        // Five entries of 1,000,000 fill the table, so the next game's end is expected to skip
        // name entry.
        for (int i = 0; i < 5; i++) {
            table.submit(1000000, "TOP");
        }
        Phone.newGame();
        playToGameOver();
        assertEquals(core.STATE_HIGH_SCORES, core.currentState);
    }

    @Test
    public void job12SoundPlaysOnlyWhileOn() {
        Phone.newGame();
        crash();
        assertEquals(Player.STARTED, crashPlayer().getState());

        // With sound off, a crash must not start the crash player. The setting is put back before
        // the assert, so a failure cannot leave sound off for later tests.
        GameScreens.soundSetting = 0;
        Phone.newGame();
        crash();
        GameScreens.soundSetting = 1;
        assertNotEquals(Player.STARTED, crashPlayer().getState());
    }

    private static Player crashPlayer() {
        return core.gameWorld.soundPlayer.players[SoundManager.SFX_CRASH];
    }

    /** Plays on, with no key, until Santa has crashed. */
    private static void crash() {
        // Santa is never steered, so he is expected to crash; the 20000-frame cap makes the test
        // fail instead of hang if he does not.
        for (int i = 0; i < 20000 && world("santaAnim") != ANIM_DEAD; i++) {
            frame();
        }
        assertEquals(ANIM_DEAD, world("santaAnim"));
    }

    /** Plays on, pressing a key that only skips screens, until the game has ended. */
    private static void playToGameOver() {
        for (int i = 0; i < 20000 && core.currentState == core.STATE_GAME; i++) {
            // Each press draws two frames. Key 1 skips screens such as the level end, so play goes
            // on until the state leaves the game.
            press(Canvas.KEY_NUM1);
        }
        // One more frame lets the state after the game draw once before the caller checks it.
        frame();
    }
}
