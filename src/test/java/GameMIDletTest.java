/*
 * Drives the real GameMIDlet inside a headless MicroEmulator at 360 by 640, and checks each screen
 * by its screenState number and the game's fields. Input goes through press and action, which feed
 * key events to the emulator's display and then wait for the event thread; all other waiting polls
 * through waitFor. Tests reach a menu entry with toMenu and openMenu, set up catches and misses
 * with drop, and read private Ticker fields by reflection. After each test, stop leaves the MIDlet
 * if it is still current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Each screen and the game, through the real MIDlet in MicroEmulator without a window. */
public class GameMIDletTest {
  private GameMIDlet midlet;
  private Game game;

  interface Check {
    boolean met() throws Exception;
  }

  @Before
  public void start() throws Exception {
    // Starts the emulator with the MIDlet class name; the game canvas is taken once the display
    // shows one.
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "640", "GameMIDlet" });
    midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
    game = (Game) Display.getDisplay(midlet).getCurrent();
  }

  @After
  public void stop() throws Exception {
    // A test that already ended the MIDlet skips this. Otherwise the leave state is set, a repaint
    // lets the game act on it, and the wait lasts until the MIDlet is no longer current.
    if (MIDletBridge.getCurrentMIDlet() == midlet) {
      game.screenState = 5; // what the menu's Leave opens
      game.repaint();
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
  }

  @Test
  public void startShowsPickerThenLogoAndSplashForTwoSecondsThenMenu() throws Exception {
    assertSame(game, Display.getDisplay(midlet).getCurrent());
    // 11 is the language picker. After FIRE the test expects the logo (8), then the splash (10),
    // then the menu (9), with each of the two timed screens holding for at least 1900 ms.
    assertEquals(11, game.screenState);
    Thread.sleep(2000); // the picker's loop runs on, as while a user reads it
    action(Canvas.FIRE);
    final long chosen = System.currentTimeMillis();
    assertEquals(8, game.screenState);
    waitFor(() -> game.screenState == 10);
    final long splash = System.currentTimeMillis();
    waitFor(() -> game.screenState == 9);
    assertTrue(splash - chosen >= 1900);
    assertTrue(System.currentTimeMillis() - splash >= 1900);
  }

  @Test
  public void pickerMovesWrappingAndTheChoiceHoldsForEveryScreen() throws Exception {
    // LEFT and RIGHT step through the languages in opposite directions. RIGHT from the first
    // language later wraps to the last, Gioca, and pressing 'g' then reaches the menu with the
    // Italian help entry too.
    action(Canvas.LEFT);
    assertEquals("Spielen", Ticker.texts[0]);
    action(Canvas.RIGHT);
    assertEquals("Play", Ticker.texts[0]);
    press(Canvas.KEY_NUM6); // '6' wraps to the last language
    assertEquals("Gioca", Ticker.texts[0]);
    press(Canvas.KEY_NUM4); // '4' wraps to the first
    assertEquals("Play", Ticker.texts[0]);
    assertEquals(0, openLanguageFiles()); // each move reads its language file and closes it
    action(Canvas.RIGHT);
    press('g');
    waitFor(() -> game.screenState == 9);
    assertEquals("Gioca", Ticker.texts[0]);
    assertEquals("Aiuto", Ticker.texts[1]);
  }

  @Test
  public void menuMovesWrappingAndShowsContinueOnceAGameStarted() throws Exception {
    toMenu();
    // Play is index 1 while Continue (0) is hidden. LEFT steps the index up and RIGHT down.
    assertEquals(1, game.menuIndex);
    action(Canvas.LEFT);
    assertEquals(2, game.menuIndex);
    action(Canvas.RIGHT);
    press(Canvas.KEY_NUM6); // '6' from Play wraps to Leave while Continue is hidden
    assertEquals(5, game.menuIndex);
    press(Canvas.KEY_NUM4); // '4' from Leave wraps to Play
    assertEquals(1, game.menuIndex);
    press(Canvas.KEY_NUM5); // '5' opens Play
    assertEquals(1, game.screenState);
    press(Canvas.KEY_POUND);
    // Leaving a game with '#' makes Continue visible, so RIGHT from Play now reaches 0.
    waitFor(() -> game.menuStart == 0);
    action(Canvas.RIGHT);
    assertEquals(0, game.menuIndex);
  }

  @Test
  public void playFallsMovesClearsLevelsAndEndsOnTheScoreScreen() throws Exception {
    toMenu();
    openMenu(1);
    assertEquals(1, game.screenState);
    assertEquals(1, game.level);
    assertObjectsFall();
    final int column = game.logic.catcher;
    action(Canvas.UP);
    assertEquals(column - 1, game.logic.catcher);
    press(Canvas.KEY_NUM8);
    assertEquals(column, game.logic.catcher);
    // With caught one short of CATCHES_PER_LEVEL, an object dropped over the catcher clears level
    // 1. Later, with missed one short of MISSES_ALLOWED, an object in the next column ends the
    // game on the score screen, state 6.
    drop(game.logic.catcher, GameLogic.CATCHES_PER_LEVEL - 1, 0);
    waitFor(() -> game.level == 2);
    assertEquals(2, game.savedLevel);
    drop(game.logic.catcher + 1, 0, GameLogic.MISSES_ALLOWED - 1);
    waitFor(() -> game.screenState == 6);
    action(Canvas.FIRE);
    assertEquals(9, game.screenState);
  }

  @Test
  public void continueResumesTheSavedLevelAndWrapsPastTheLast() throws Exception {
    toMenu();
    openMenu(1);
    drop(game.logic.catcher, GameLogic.CATCHES_PER_LEVEL - 1, 0);
    waitFor(() -> game.level == 2);
    press(Canvas.KEY_POUND);
    openMenu(0);
    assertEquals(1, game.screenState);
    assertEquals(2, game.level);
    // Jumping to levelLimit makes the next cleared level end the game without a game over, which
    // sets wrapLevels. Continue then starts again from level 1.
    game.level = game.savedLevel = game.levelLimit;
    drop(game.logic.catcher, GameLogic.CATCHES_PER_LEVEL - 1, 0);
    waitFor(() -> game.screenState == 6);
    assertTrue(game.wrapLevels);
    press(Canvas.KEY_POUND);
    openMenu(0);
    assertEquals(1, game.level);
    assertEquals(1, game.menuFlag);
  }

  @Test
  public void starPausesAndResumesAndPoundLeavesForAWorkingMenu() throws Exception {
    toMenu();
    openMenu(1);
    assertObjectsFall();
    press(Canvas.KEY_STAR);
    assertTrue(game.paused);
    final int[] item = (int[]) game.items.lastElement();
    final int y = item[1];
    // 300 ms spans six 50 ms ticks, so an unchanged height shows no tick moved the object while
    // paused.
    Thread.sleep(300);
    assertEquals(y, item[1]);
    press(Canvas.KEY_STAR);
    assertFalse(game.paused);
    assertObjectsFall();
    press(Canvas.KEY_STAR);
    // '#' pressed while paused still leaves for the menu, and Continue afterwards is expected to
    // run unpaused.
    press(Canvas.KEY_POUND);
    assertEquals(9, game.screenState);
    waitFor(() -> game.menuStart == 0); // the menu is drawn again
    openMenu(0);
    assertFalse(game.paused);
    assertObjectsFall();
  }

  @Test
  public void helpShowsWrappedTextThatScrolls() throws Exception {
    scrollsAndReturns(2, "In the game:");
  }

  @Test
  public void aboutShowsWrappedTextThatScrolls() throws Exception {
    scrollsAndReturns(4, "Version 1.0");
  }

  @Test
  public void soundStepsTurnMusicOffAndOnAndStopThePlayers() throws Exception {
    toMenu();
    openMenu(3);
    assertEquals(3, game.screenState);
    game.playGameOverMusic();
    for (int i = 0; i < 5; i++) {
      action(Canvas.UP);
    }
    // After these six UP presses the test expects step 0 with music off. The game-over player then
    // stays PREFETCHED instead of starting, and one DOWN turns music back on at step 1.
    action(Canvas.UP);
    assertEquals(0, field("volumeStep"));
    assertFalse(game.musicOn);
    game.playGameOverMusic();
    assertEquals(Player.PREFETCHED, ((Player) field("gameOverMusic")).getState());
    action(Canvas.DOWN);
    assertEquals(1, field("volumeStep"));
    assertTrue(game.musicOn);
    press(Canvas.KEY_POUND);
    assertEquals(9, game.screenState);
  }

  @Test
  public void leaveEndsTheMidlet() throws Exception {
    toMenu();
    openMenu(5);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertFalse((Boolean) field("running"));
  }

  @Test
  public void hiddenGameIsSuspendedThenStarResumesAndPoundEnds() throws Exception {
    toMenu();
    openMenu(1);
    // Showing another screen hides the canvas. The test expects the game to suspend and drop its
    // music player and timer, and expects '*' to rebuild both.
    Display.getDisplay(midlet).setCurrent(new Form("call"));
    waitFor(() -> game.hidden);
    assertTrue(game.suspended);
    assertNull(game.music);
    assertNull(game.timer);
    Display.getDisplay(midlet).setCurrent(game);
    waitFor(() -> game.isShown());
    press(Canvas.KEY_STAR);
    assertFalse(game.suspended);
    assertNotNull(game.timer);
    assertEquals(Player.STARTED, game.music.getState());
    Display.getDisplay(midlet).setCurrent(new Form("call"));
    waitFor(() -> game.hidden);
    Display.getDisplay(midlet).setCurrent(game);
    waitFor(() -> game.isShown());
    // '#' on a suspended game is expected to end the MIDlet, not return to the menu.
    press(Canvas.KEY_POUND);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void musicPlaysInTheGameStopsOnPauseAndLeavingAndGameOverMusicPlays() throws Exception {
    toMenu();
    openMenu(1);
    // The player is kept so its CLOSED state can be checked after '*', when game.music is already
    // null.
    final Player music = game.music;
    assertPlays(music);
    press(Canvas.KEY_STAR);
    assertNull(game.music);
    assertEquals(Player.CLOSED, music.getState());
    press(Canvas.KEY_STAR);
    assertPlays(game.music);
    drop(game.logic.catcher + 1, 0, GameLogic.MISSES_ALLOWED - 1);
    waitFor(() -> game.screenState == 6);
    assertNull(game.music);
    assertPlays((Player) field("gameOverMusic"));
    press(Canvas.KEY_POUND);
    openMenu(1);
    assertPlays(game.music);
    press(Canvas.KEY_POUND);
    assertNull(game.music);
  }

  private void scrollsAndReturns(final int entry, final String line) throws Exception {
    toMenu();
    openMenu(entry);
    waitFor(() -> ((String[]) field("lines")).length > 2); // the picker's prompt was one line
    action(Canvas.RIGHT); // once handled, the paint that set the lines has finished
    assertEquals(0, field("scrollOffset"));
    final String[] lines = (String[]) field("lines");
    assertEquals(line, lines[2]); // '&' breaks the line
    // last is the highest scroll offset. LEFT pressed last + 1 times scrolls down but stops there,
    // and RIGHT scrolls back one line.
    final int last = lines.length - ((Integer) field("linesPerPage")).intValue();
    assertTrue(last > 0);
    for (int i = 0; i <= last; i++) {
      action(Canvas.LEFT);
    }
    assertEquals(last, field("scrollOffset"));
    action(Canvas.RIGHT);
    assertEquals(last - 1, field("scrollOffset"));
    press(Canvas.KEY_POUND);
    assertEquals(9, game.screenState);
  }

  /** Drops an object just above the bottom in the column, with the catches and misses so far. */
  private void drop(final int column, final int caught, final int missed) {
    // Game.render is synchronized on the game too, so these three changes land between two render
    // passes, and tick never sees only some of them.
    synchronized (game) {
      game.logic.caught = caught;
      game.logic.missed = missed;
      // The modulo keeps a column past the right edge on the board: catcher + 1 from column 7
      // becomes 0, which is still not the catcher's column.
      game.items.addElement(new int[] { column % GameLogic.COLUMNS, GameLogic.BOTTOM - 1 });
    }
  }

  /** Waits until an object on the board has fallen further. */
  private void assertObjectsFall() throws Exception {
    waitFor(() -> !game.items.isEmpty());
    // The array itself is kept, not its index, because tick moves an object by changing its array
    // in place.
    final int[] item = (int[]) game.items.lastElement();
    final int y = item[1];
    waitFor(() -> item[1] > y);
  }

  private void assertPlays(final Player player) throws Exception {
    assertEquals(Player.STARTED, player.getState());
    final long time = player.getMediaTime();
    waitFor(() -> player.getMediaTime() > time);
  }

  private void toMenu() throws Exception {
    action(Canvas.FIRE);
    waitFor(() -> game.screenState == 9 && ((Integer) field("menuCount")).intValue() == 6); // drawn
  }

  private void openMenu(final int entry) throws Exception {
    waitFor(() -> game.menuStart == game.menuFlag); // the menu has been drawn since a game
    // LEFT steps the index up and wraps, so the loop ends once the entry is visible.
    while (game.menuIndex != entry) {
      action(Canvas.LEFT);
    }
    action(Canvas.FIRE);
  }

  private void action(final int gameAction) throws Exception {
    press(game.getKeyCode(gameAction));
  }

  /** Presses a key and waits until the event thread has handled it. */
  private void press(final int keyCode) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    final boolean[] done = new boolean[1];
    // The queued flag runs on the event thread after the key events. The second condition lets a
    // key that ends the MIDlet return as well.
    Display.getDisplay(midlet).callSerially(() -> done[0] = true);
    waitFor(() -> done[0] || MIDletBridge.getCurrentMIDlet() != midlet);
  }

  /** How many language files this process holds open. */
  private static int openLanguageFiles() throws Exception {
    int open = 0;
    // Lists the descriptors under /proc/self/fd, so the count only works where the system provides
    // that directory, as on Linux.
    for (final File fd : new File("/proc/self/fd").listFiles()) {
      if (fd.getCanonicalPath().contains("/lan/lang.")) {
        open++;
      }
    }
    return open;
  }

  private Object field(final String name) throws Exception {
    // Looks the name up on Ticker itself, so only fields Ticker declares are found, and a
    // primitive comes back boxed.
    final Field field = Ticker.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(game);
  }

  private static void waitFor(final Check check) throws Exception {
    // Polls every 10 ms and fails the test after 10 seconds.
    final long end = System.currentTimeMillis() + 10000;
    while (!check.met()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }
}
