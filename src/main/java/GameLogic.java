import java.util.Random;
import java.util.Vector;

/**
 * The rules: objects fall from the top of the board to the bottom, where the catcher takes those
 * that reach its column. Each object is an int[] of its column and how far it has fallen.
 */
final class GameLogic {
  /** Columns of the board. */
  static final int COLUMNS = 8;
  /** How far an object falls before it is caught or missed. */
  static final int BOTTOM = 300;
  /** How far the newest object falls before the next one falls in. */
  static final int SPACING = 150;
  /** Catches that clear a level. */
  static final int CATCHES_PER_LEVEL = 10;
  /** Misses that end the game. */
  static final int MISSES_ALLOWED = 3;

  int catcher;
  int caught;
  int missed;
  private final Random random = new Random();

  /** A new game: the catcher in the middle, nothing caught or missed. */
  void start() {
    // The catcher starts in column 4 of 0..7.
    catcher = COLUMNS / 2;
    caught = 0;
    missed = 0;
  }

  /** Moves the catcher by step columns, never off the board. */
  void moveCatcher(final int step) {
    catcher = Math.max(0, Math.min(COLUMNS - 1, catcher + step));
  }

  /**
   * One tick: every object falls, the faster the higher the level; one that reaches the bottom is
   * caught in the catcher's column and missed elsewhere, and leaves the board. A new object falls
   * in when the board is empty or the newest one has fallen far enough.
   */
  void tick(final Vector items, final int level) {
    // Walking backwards lets removeElementAt drop an item without skipping the one after it.
    for (int i = items.size() - 1; i >= 0; i--) {
      final int[] item = (int[]) items.elementAt(i);
      // At level 1 an object falls 6 per tick and reaches BOTTOM after 50 ticks, which is 2.5 s at
      // 50 ms ticks.
      item[1] += 5 + level;
      if (item[1] >= BOTTOM) {
        // Only the catcher's column at the tick the object lands counts as a catch.
        if (item[0] == catcher) {
          caught++;
        } else {
          missed++;
        }
        items.removeElementAt(i);
      }
    }
    // New objects are appended, so lastElement is the newest. At level 1 the next one falls in
    // every 25 ticks, one per tick at most.
    if (items.isEmpty() || ((int[]) items.lastElement())[1] >= SPACING) {
      items.addElement(new int[] { random.nextInt(COLUMNS), 0 });
    }
  }

  boolean levelCleared() {
    return caught >= CATCHES_PER_LEVEL;
  }

  boolean gameOver() {
    return missed >= MISSES_ALLOWED;
  }
}
