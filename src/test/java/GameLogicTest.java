/*
 * Unit tests of GameLogic alone, without the emulator. Each test starts from a fresh logic whose
 * start() put the catcher in column 4. The tests drive tick with a hand-built Vector of {column,
 * fallen} arrays to check catching, missing, falling speed, new objects falling in and the
 * catcher's bounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class GameLogicTest {
  private final GameLogic logic = new GameLogic();
  private final Vector items = new Vector();

  @Before
  public void start() {
    logic.start();
  }

  @Test
  public void anObjectAtTheBottomIsCaughtInTheCatchersColumnAndMissedElsewhere() {
    items.addElement(new int[] { logic.catcher, GameLogic.BOTTOM - 1 });
    items.addElement(new int[] { logic.catcher + 1, GameLogic.BOTTOM - 1 });
    // At level 1 each object falls 6 a tick. The two at 299 reach 305 and leave the board, one
    // caught and one missed. This one goes from 293 to exactly 299 and stays.
    items.addElement(new int[] { logic.catcher, GameLogic.BOTTOM - 7 });
    logic.tick(items, 1);
    assertEquals(1, logic.caught);
    assertEquals(1, logic.missed);
    assertEquals(2, items.size()); // the one still falling and a new one
    assertArrayEquals(new int[] { logic.catcher, GameLogic.BOTTOM - 1 }, (int[]) items.elementAt(0));
  }

  @Test
  public void objectsFallFasterAtHigherLevelsAndTheNextFallsInAfterTheSpacing() {
    // On an empty board the first tick only adds a new object at 0. The next tick moves it 6 at
    // level 1, then 7 at level 2, from 6 to 13, so the second step (7) exceeds the first (6).
    logic.tick(items, 1);
    assertEquals(1, items.size());
    assertEquals(0, ((int[]) items.elementAt(0))[1]);
    logic.tick(items, 1);
    final int slow = ((int[]) items.elementAt(0))[1];
    logic.tick(items, 2);
    assertTrue(((int[]) items.elementAt(0))[1] - slow > slow);
    ((int[]) items.elementAt(0))[1] = GameLogic.SPACING - 1;
    // At 149 one tick at level 1 takes the object to 155, past SPACING, so a second object falls
    // in.
    logic.tick(items, 1);
    assertEquals(2, items.size());
  }

  @Test
  public void tenCatchesClearTheLevelAndThreeMissesEndTheGame() {
    logic.caught = GameLogic.CATCHES_PER_LEVEL - 1;
    logic.missed = GameLogic.MISSES_ALLOWED - 1;
    assertFalse(logic.levelCleared());
    assertFalse(logic.gameOver());
    logic.caught++;
    logic.missed++;
    assertTrue(logic.levelCleared());
    assertTrue(logic.gameOver());
  }

  @Test
  public void theCatcherStaysOnTheBoard() {
    for (int i = 0; i < GameLogic.COLUMNS; i++) {
      logic.moveCatcher(-1);
    }
    assertEquals(0, logic.catcher);
    for (int i = 0; i < GameLogic.COLUMNS; i++) {
      logic.moveCatcher(1);
    }
    assertEquals(GameLogic.COLUMNS - 1, logic.catcher);
  }
}
