import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The concrete Ticker: objects fall down the board and the player catches them with a catcher
 * moved along its bottom. GameLogic holds the rules.
 */
public class Game extends Ticker {
  /** Milliseconds between two ticks. */
  private static final int TICK_MILLIS = 50;
  /** How long the loading screen shows before the next level. */
  private static final int LOADING_MILLIS = 1000;

  private final GameMIDlet midlet;

  /**
   * The MIDlet is kept so that onLeave can end it.
   */
  public Game(final GameMIDlet midlet) {
    this.midlet = midlet;
  }

  // ---------------------------------------------------------------------------------------
  public void loadResources() {
    try {
      // If the image cannot be loaded, the stack trace is printed and sprite keeps its previous
      // value.
      sprite = new Sprite(Image.createImage("/bg.png"));
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  // ---------------------------------------------------------------------------------------
  // Runs before each game and on each resume: plays the game's music when music is on and none
  // plays, and counts ticks again when no timer runs.
  void reset() {
    // The null check stops a second reset from starting a second player over the first.
    if (musicOn && music == null) {
      playMusic("music.mid");
      try {
        // A loop count of -1 repeats the music without end. MMAPI accepts this only before start,
        // so the order matters.
        music.setLoopCount(-1);
        music.start();
      } catch (final Exception ex) {
        ex.printStackTrace();
      }
    }
    // Only one timer may count ticks. releaseResources cancels it and sets it to null, and a
    // cancelled Timer cannot schedule again, so a new one is made here.
    if (timer == null) {
      timer = new Timer();
      timerTask = new TickTask(this);
      timer.schedule(timerTask, TICK_MILLIS, TICK_MILLIS);
    }
  }

  // ---------------------------------------------------------------------------------------
  public void startGame() {
    // Objects left over from the previous game are cleared before the rules start again.
    items.removeAllElements();
    logic.start();
    reset();
  }

  // ---------------------------------------------------------------------------------------
  void pauseGame() {
    stopMusic();
  }

  // ---------------------------------------------------------------------------------------
  public void releaseResources() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    stopMusic();
    stopGameOverMusic();
  }

  // ---------------------------------------------------------------------------------------
  void onLeave() {
    midlet.notifyDestroyed();
  }

  // ---------------------------------------------------------------------------------------
  // On the turned display UP or '2' moves the catcher left and DOWN or '8' right.
  void handleKey(final int key) {
    final int gameAction = getGameAction(key);
    // While suspended, keys do not move the catcher.
    if (suspended) {
      return;
    }
    // The screen is drawn turned by 90 degrees, so the board's left is the device's up.
    if (gameAction == UP || key == KEY_NUM2) {
      logic.moveCatcher(-1);
    } else if (gameAction == DOWN || key == KEY_NUM8) {
      logic.moveCatcher(1);
    }
  }

  // ---------------------------------------------------------------------------------------
  // Moves the objects by the ticks counted since the last frame, then draws the board, or the
  // loading screen once the level is cleared, or the game-over text once the game has ended.
  synchronized void render(final Graphics g) {
    // The loop stops at the first clear or game over, so ticks after that point add no further
    // catches or misses.
    for (; frameTick > 0 && !logic.levelCleared() && !logic.gameOver(); frameTick--) {
      logic.tick(items, level);
    }
    // This check must come before levelCleared: clearing the last level counts as ended and must
    // not show the loading screen.
    if (ended()) {
      drawGameOverScreen(g);
      return;
    }
    if (logic.levelCleared()) {
      drawLoadingScreen(g);
      return;
    }
    // The back buffer is height wide and width tall. On a 640 by 360 canvas, column is 80, size is
    // 40 and bottom is 340.
    final int column = height / GameLogic.COLUMNS;
    final int size = column / 2;
    final int bottom = width - 20;
    backGraphics.setColor(0x000030);
    backGraphics.fillRect(0, 0, height, width);
    backGraphics.setColor(0xffae01);
    for (int i = 0; i < items.size(); i++) {
      final int[] item = (int[]) items.elementAt(i);
      // A circle sits centred in its column. The fall 0..300 maps to y 0..300, so at the bottom it
      // touches the catcher at y 340.
      backGraphics.fillArc(item[0] * column + size / 2, item[1] * (bottom - size) / GameLogic.BOTTOM, size, size, 0, 360);
    }
    backGraphics.setColor(0x00ff00);
    backGraphics.fillRect(logic.catcher * column, bottom, column, 10);
    backGraphics.setColor(0xffffff);
    backGraphics.setFont(smallFont);
    backGraphics.drawString(texts[2] + " " + level + "   " + texts[3] + " " + logic.caught + "/" + GameLogic.CATCHES_PER_LEVEL, 4, 4,
        Graphics.TOP | Graphics.LEFT);
    if (suspended) {
      backGraphics.drawString(texts[9], height / 2, width / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
    // The region is taken height by width and turned by 90 degrees to fill the canvas.
    g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // ---------------------------------------------------------------------------------------
  // Runs after the frame is on screen. An ended game plays the game-over music and goes to the
  // score screen (state 6); clearing the last level also turns on wrapping. A cleared level
  // starts the next one once the loading screen has shown. Then waits for the next tick.
  void update() {
    if (ended()) {
      if (!logic.gameOver()) {
        // Ended without a game over means the last level was cleared.
        wrapLevels = true;
      }
      // The timer and music stop before the game-over music plays.
      releaseResources();
      playGameOverMusic();
      screenState = 6;
    } else if (logic.levelCleared()) {
      // This wait keeps the loading screen on show.
      sleepMillis(LOADING_MILLIS);
      items.removeAllElements();
      // Resetting caught ends levelCleared. Setting frameTick to 0 drops the ticks counted during
      // the wait, so objects do not jump ahead.
      logic.caught = 0;
      frameTick = 0;
      level++;
      // savedLevel is the level that Continue resumes.
      savedLevel = level;
    }
    sleepMillis(TICK_MILLIS);
  }

  private boolean ended() {
    return logic.gameOver() || (logic.levelCleared() && level >= levelLimit);
  }
}
