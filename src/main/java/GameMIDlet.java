import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once and shows it.
 */
public class GameMIDlet extends MIDlet {
  private Game game;

  protected void startApp() {
    // startApp can run again after a pause, so the same Game is kept along with its state.
    if (game == null) {
      game = new Game(this);
    }
    Display.getDisplay(this).setCurrent(game);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(final boolean unconditional) {
  }
}
