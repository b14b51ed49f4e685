/*
 * Runs an abstract full-screen game canvas with a language picker, a logo and splash, a menu,
 * help, sound, about and game screens, switching between them through the shared screenState
 * number. Every screen is drawn into a landscape off-screen image whose width is the screen
 * height. That image is then copied to the display turned a quarter turn with Sprite.TRANS_ROT90,
 * so code drawing into it uses height for x and width for y. A thread started by the constructor
 * drives the timed screens and the game loop, while keyPressed changes screenState, the pause
 * flags, the language, the volume and the menu selection. Subclasses supply the game through
 * abstract hooks such as startGame, reset, render, update, handleKey and pauseGame, and texts come
 * from per-language resources read into a static table by fixed position.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * When a menu entry is chosen, its position becomes the new screenState, so entries 0 to 5 lead to
 * continue (0), game (1), help (2), sound (3), about (4) and leave (5); states 8, 10 and 11 are
 * the logo, splash and language screens.
 */
public abstract class Ticker extends GameCanvas implements Runnable {
  /**
   * Taken from the canvas size; in the rotated buffers height is the horizontal extent and width
   * the vertical one.
   */
  int width, height;
  /**
   * Filled by loadTexts in file order; each position has a fixed use, for example 1 is the help
   * title, 4 the sound title, 5 the about title, 10 and 11 the help and about bodies and 15 the
   * language prompt.
   */
  protected static final String[] texts = new String[24];
  private static String[] langPaths =
                                    { "/lan/lang.en", "/lan/lang.de", "/lan/lang.es", "/lan/lang.pt", "/lan/lang.fr",
                                      "/lan/lang.it" };
  /**
   * Compact list of langPaths indices whose resource could be read; only the first langCount
   * entries are valid and the rest stay -1.
   */
  private int[] langAvailable = { -1, -1, -1, -1, -1, -1 };
  private int langCount = 0;
  
  // State-Screen-Images
  private Image volumeOnIcon;
  private Image volumeOffIcon;
  Image spareImage;
  Image backBuffer;
  private Image pageBuffer;
  Sprite sprite;

  // Graphics
  Graphics screenGraphics;
  Graphics backGraphics;
  private Graphics pageGraphics;

  // Classes
  public GameLogic logic;

  // Arrays
  Vector items;

  // Audio
  Player music = null;
  private Player gameOverMusic = null;

  // Timer
  Timer timer;
  TimerTask timerTask;

  // Counter
  int menuIndex = 1;
  int menuBaseY = 140;
  int menuSpacing = 26;
  /**
   * Set back to 0 after each game frame in run.
   */
  int frameTick;
  int level;
  int levelLimit = 30;
  int savedLevel;
  /**
   * Volume step from 0 to 5; players get level volumeStep * 20, so step 3 gives 60 and step 5
   * gives 100.
   */
  private int volumeStep = 5;
  /**
   * Set to menuLabels.length only when the menu is painted, and read by the menu key handling for
   * wrap-around.
   */
  private int menuCount = 0;

  // State
  int redrawPending;
  /**
   * Written from key handling and from paint, which run on different threads from the run loop, so
   * it is volatile.
   */
  int dirtyFlag;
  /**
   * Written from key handling and from paint, which run on different threads from the run loop, so
   * it is volatile.
   */
  volatile int screenState;
  /**
   * When 1, menu entry 0 is hidden by making menuStart 1; starting a game sets it to 0 so the
   * entry appears.
   */
  int menuFlag = 1;
  int menuStart = 1;
  private int levelMode = 1;

  // Bool
  boolean musicOn = true;
  boolean paused = false;
  /**
   * While true the run loop does no work for any state.
   */
  volatile boolean suspended;
  /**
   * Set by hideNotify during a game; while set, keyPressed handles only star to resume and pound
   * to leave.
   */
  boolean hidden;
  boolean locked;
  /**
   * Cleared by leave; the run loop exits when it next checks the flag.
   */
  private volatile boolean running = true;
  boolean resetRequested = false;
  boolean wrapLevels = false;

  // Font
  public Font smallFont = Font.getFont(Font.FACE_SYSTEM,   // face
                                       Font.STYLE_BOLD,    // style
                                       Font.SIZE_MEDIUM    // size
                  );
  private Font tinyFont = Font.getFont(Font.FACE_SYSTEM,   // face
                                       Font.STYLE_BOLD,    // style
                                       Font.SIZE_SMALL     // size
                  );

  public boolean unusedFlagH = false;
  public boolean unusedFlagI = false;

  public int unusedCounterJ = 0;
  private VolumeControl musicVolume;
  private VolumeControl gameOverVolume;
  /**
   * Position within langAvailable, not within langPaths.
   */
  private int langIndex;
  private String[] lines;
  private int lineCount;
  /**
   * Number of lines scrolled past on help and about; set back to 0 whenever a menu entry is
   * chosen.
   */
  private int scrollOffset;
  /**
   * Computed by drawWrappedText and used with lineCount to bound scrolling.
   */
  private int linesPerPage;

  /**
   * Initialised before loadLanguages has read any text, so the menu paint copies the current texts
   * in again; the order must match the screen states that selection jumps to.
   */
  private String[] menuLabels = {
                                texts[20], texts[0], texts[1], texts[4], texts[5],
                                texts[6]
                             };

  public Ticker() {
    super(false);
    setFullScreenMode(true);
    screenGraphics = getGraphics();
    // Width and height are swapped to get a landscape buffer that paint turns onto the screen.
    backBuffer = Image.createImage(getHeight(), getWidth());
    pageBuffer = Image.createImage(getHeight(), getWidth());
    pageGraphics = pageBuffer.getGraphics();
    backGraphics = backBuffer.getGraphics();

    logic = new GameLogic();
    items = new Vector();
    // Any exception from the subclass loader is ignored; width and height are still 0 during this
    // call because they are assigned just after it.
    try {
      loadResources();
    } catch (final Exception ex) {
      ;
    }
    width = getWidth();
    height = getHeight();
    loadLanguages();
    // With a single language the picker is skipped and the logo screen comes first.
    if (langCount == 1) {
      screenState = 8;
    } else {
      screenState = 11;
    }
    loadImages();
    // The thread starts only after all fields are set, and run sets screenState again from
    // langCount.
    final Thread thread = new Thread(this);
    thread.start();
  }

  // ---------------------------------------------------------------------------------------
  private void loadTexts(final String path) {
    // Each language file must hold exactly 24 strings in the DataOutputStream.writeUTF format, in
    // this order. On a missing file or short read the exception is ignored, so entries read so far
    // are replaced and the rest keep their previous values.
    try {
      final InputStream is = getClass().getResourceAsStream(path);
      final DataInputStream dis = new DataInputStream(is);
      texts[0] = dis.readUTF();
      texts[1] = dis.readUTF();
      texts[2] = dis.readUTF();
      texts[3] = dis.readUTF();
      texts[4] = dis.readUTF();
      texts[5] = dis.readUTF();
      texts[6] = dis.readUTF();

      texts[7] = dis.readUTF();
      texts[8] = dis.readUTF();
      texts[9] = dis.readUTF();
      texts[10] = dis.readUTF();
      texts[11] = dis.readUTF();
      texts[12] = dis.readUTF();
      texts[13] = dis.readUTF();

      texts[14] = dis.readUTF();
      texts[15] = dis.readUTF();
      texts[16] = dis.readUTF();
      texts[17] = dis.readUTF();

      texts[18] = dis.readUTF();
      texts[19] = dis.readUTF();
      texts[20] = dis.readUTF();
      texts[21] = dis.readUTF();
      texts[22] = dis.readUTF();
      texts[23] = dis.readUTF();
      dis.close();

    } catch (final Exception exception) {
      ;
    }
  }

  private void loadImages() {
    try {
      // volumeOnIcon is drawn whole on the sound screen and volumeOffIcon is drawn over it through
      // a clip sized by the volume.
      volumeOnIcon = Image.createImage("/vol0.png");
      volumeOffIcon = Image.createImage("/vol1.png");
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  // ---------------------------------------------------------------------------------------
  // ------detect language present or not
  private void loadLanguages() {
    // Probes each language by reading one byte; a missing resource gives a null stream, so read
    // throws and that index is skipped. With only the en and fr files present, langAvailable
    // becomes {0, 4, -1, ...} and langCount becomes 2.
    for (int index = 0; index < 6; index++) {
      try {
        final InputStream is = getClass().getResourceAsStream(langPaths[index]);
        is.read();
        is.close();
      } catch (final Exception ex) {
        continue;
      }
      langAvailable[langCount] = index;
      langCount++;
    }
    // English is loaded first whatever was found, so the picker prompt has text before any choice
    // is made.
    loadTexts(langPaths[0]);
  }

  // ---------------------------------------------------------------------------------------
  public final void playMusic(final String resourceName) {
    // Only creates and realizes the player at the current volume; starting it is left to other
    // code, since this method never calls start.
    final InputStream is = getClass().getResourceAsStream("/sound/" + resourceName);
    try {
      music = Manager.createPlayer(is, "audio/midi");
      music.realize();
      musicVolume = (VolumeControl) music.getControl("VolumeControl");
      musicVolume.setLevel(volumeStep * 20);
    } catch (MediaException mediaError) {
      mediaError.printStackTrace();
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  // ---------------------------------------------------------------------------------------
  public final void drawWrappedText(final Graphics g, final String source, final Font font, final int x, final int y, final int rightMargin,
                                    final int color, final int anchor) {
    // simple text wrapping, '&' forces a line break
    int nextWordEnd = 0;
    String[] buffer;
    // Measured against height because text is laid out across the rotated buffer, where height is
    // the horizontal extent.
    final int availableWidth = height - rightMargin;
    final int textLength = source.length();
    // Rough first guess at the line count, at least 5, which the doubling below corrects; a
    // 600-pixel string in 200 available pixels gives 9 slots.
    final int slots = font.stringWidth(source) / availableWidth * 3;
    buffer = new String[slots < 5 ? 5 : slots];

    boolean forcedBreak = false;

    int i = 0;
    int lineStart = i;
    int filled = 0;
    // nextBreak always holds the next '&' index, or the text length when none is left.
    int nextBreak = source.indexOf('&');
    if (-1 == nextBreak) {
      nextBreak = textLength;
    }

    // Each pass moves i to the next space and checks whether the line from lineStart through the
    // following word still fits; one line is stored when it does not, or when an '&' is reached.
    do {
      i = source.indexOf(' ', i + 1);
      if (-1 == i) {
        i = textLength;
      } else {
        // nextWordEnd is the end index of the word after i, used to test whether that word still
        // fits.
        nextWordEnd = source.indexOf(' ', i + 1);
        if (-1 == nextWordEnd) {
          nextWordEnd = textLength;
        }

        if (nextBreak != textLength) {
          final int ampersand = source.indexOf('&', i + 1);
          if (ampersand < nextWordEnd) {
            nextWordEnd = ampersand;
          }
        }
      }

      // A forced break at or before the next space closes the line at the '&'. nextBreak then moves
      // on to the following '&', or to the text end if there is none.
      if (nextBreak <= i) {
        forcedBreak = true;
        i = nextBreak;
        nextBreak = source.indexOf('&', nextBreak + 1);
        if (-1 == nextBreak) {
          nextBreak = textLength;
        }
      }

      // close the current line on a forced break or when the next word does not fit
      if (forcedBreak || availableWidth < font.substringWidth(source, lineStart, nextWordEnd - lineStart)) {
        forcedBreak = false;
        // A single piece wider than the line is cut character by character until it fits 10 pixels
        // inside the limit, which leaves room for the added hyphen.
        if (availableWidth < font.substringWidth(source, lineStart, i - lineStart)) {
          do {
            i--;
          } while (availableWidth - 10 < font.substringWidth(source, lineStart, i - lineStart));
          buffer[filled] = source.substring(lineStart, i) + "-";
          // Stepping back here means the i++ below leaves i on the first character not yet output,
          // so the next line starts there.
          i--;
        } else {
          buffer[filled] = source.substring(lineStart, i);
        }
        filled++;
        // The array doubles when full, so there is always a free slot for the next line.
        if (filled >= buffer.length) {
          final String[] newBuf = new String[buffer.length * 2];
          System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
          buffer = newBuf;
        }
        // On the plain path i sits on the space or '&' that ended the line, and this skips it.
        i++;
        lineStart = i;
      }
    } while (i < textLength);

    // Trimmed to the lines actually filled and kept in lines, because the scroll checks in
    // keyPressed and drawScrollArrows read lineCount.
    final String[] newBuf = new String[filled];
    System.arraycopy(buffer, 0, newBuf, 0, filled);
    lines = newBuf;

    lineCount = lines.length;
    // Lines that fit between y and a 50-pixel bottom margin of the rotated buffer; with width 240,
    // y 60 and a 12-pixel font this is 130 / 12 = 10.
    linesPerPage = (width - y - 50) / font.getHeight();
    final int fontTotalHeight = (font.getHeight() + 1) * scrollOffset;

    g.setFont(font);
    g.setColor(color);
    drawLines(g, y, width - 50, font, lines, x, y - fontTotalHeight, anchor);
  }

  /**
   * Draws only lines whose y lies in [minY, maxY) but advances y for every line, so hidden lines
   * still take their place; returns the y below the last line.
   */
  private static int drawLines(final Graphics g, final int minY, final int maxY, final Font font, final String[] lines, final int x, int y,
                               final int anch) {
    final int lineHeight = font.getHeight() + 1;
    g.setFont(font);
    int i;
    for (i = 0; i < lines.length; i++) {

      if (minY <= y && y < maxY) {
        g.drawString(lines[i], x, y, anch);
      }

      y += lineHeight;
    }

    return y;
  }

  /**
   * Shows an up arrow while scrolled down and a down arrow while lines remain below the page,
   * centred on the rotated buffer at y 50 and at its bottom edge. The images are loaded on each
   * call, and a load failure just leaves the arrow out.
   */
  private void drawScrollArrows(final Graphics g, final int left, final int top, final int right, final int bottom) {
    Image arrow;
    try {

      if (scrollOffset > 0) {
        arrow = Image.createImage("/up.png");
        g.drawImage(arrow, height / 2, 50, 0x21);
      }

      if (scrollOffset < lineCount - linesPerPage) {
        arrow = Image.createImage("/down.png");
        g.drawImage(arrow, height / 2, width, 0x21);
      }
    } catch (final Exception ex) {
      ;
    }
  }

  // ---------------------------------------------------------------------------------------
  public final void playGameOverMusic() {
    // The player is built once and reused until stopGameOverMusic drops it; with musicOn false an
    // existing player is stopped instead of started.
    try {
      if (gameOverMusic == null) {
        final InputStream is = getClass().getResourceAsStream("/sound/" + "gameover.mid");
        try {
          gameOverMusic = Manager.createPlayer(is, "audio/midi");
          gameOverMusic.realize();
          gameOverVolume = (VolumeControl) gameOverMusic.getControl("VolumeControl");
          gameOverVolume.setLevel(volumeStep * 20);
        } catch (MediaException mediaError) {
          mediaError.printStackTrace();
        } catch (final Exception ex) {
          ex.printStackTrace();
        }
      }
      if (musicOn) {
        // A creation failure above is only logged, so the player can still be null here.
        if (gameOverMusic == null) {
          return;
        }
        gameOverMusic.start();
      } else {
        if (gameOverMusic != null) {
          gameOverMusic.stop();
        }
      }

    } catch (MediaException mediaError) {
      System.out.println("************2**************" + mediaError);
      mediaError.printStackTrace();
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  // ---------------------------------------------------------------------------------------
  public final void stopMusic() {
    // Releases the player fully and clears the field, so playMusic has to build a new one;
    // redrawPending is cleared even if stopping throws.
    try {
      if (music != null) {
        music.stop();
        music.deallocate();
        music.close();
        music = null;
      }
    } catch (MediaException mediaError) {
      mediaError.printStackTrace();
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
    redrawPending = 0;
  }

  // ---------------------------------------------------------------------------------------
  public final void stopGameOverMusic() {
    try {
      if (gameOverMusic != null) {
        gameOverMusic.stop();
        gameOverMusic.deallocate();
        gameOverMusic.close();
        gameOverMusic = null;
      }
    } catch (MediaException mediaError) {
      mediaError.printStackTrace();
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
    redrawPending = 0;
  }

  // ---------------------------------------------------------------------------------------
  public abstract void startGame();

  // ---------------------------------------------------------------------------------------
  public abstract void releaseResources();

  // ---------------------------------------------------------------------------------------
  public abstract void loadResources();

  // ---------------------------------------------------------------------------------------
  public void paint(final Graphics g) {
    // Each case draws one screen into an off-screen buffer and copies it rotated onto g; state 1
    // is drawn by the subclass render, and state 6 draws nothing.
    switch (screenState) {
    case 1: // drawGame
      render(g);
      break;
    case 2: // help
      final Graphics externalG = g;
      final Ticker self = this;
      self.backGraphics.setColor(0, 0, 0);

      self.backGraphics.fillRect(0, 0, self.height, self.width);

      self.backGraphics.setFont(self.tinyFont);

      self.backGraphics.setColor(0);

      // The sprite may not be set; any exception here is ignored so the rest of the screen still
      // draws.
      try {
        self.sprite.paint(self.backGraphics);
      } catch (final Exception ex1) {
      }

      // Body text is centred, starts a quarter of the way down the rotated buffer and loses 30
      // pixels of line width to the margin.
      self.drawWrappedText(self.backGraphics, texts[10], self.tinyFont, self.height / 2, self.width / 4, 30, 0xffff,
          Graphics.BASELINE | Graphics.HCENTER);
      self.drawScrollArrows(self.backGraphics, self.width - 100, self.linesPerPage * self.scrollOffset, self.linesPerPage * self.scrollOffset
          + self.linesPerPage - 1, self.lineCount);
      self.backGraphics.setColor(255, 0, 0);

      self.backGraphics.drawString(texts[1], self.height / 2, 20, 0x11);

      // TRANS_ROT90 turns the landscape buffer a quarter turn clockwise so that it fills the
      // portrait screen.
      externalG.drawRegion(self.backBuffer, 0, 0, self.getHeight(), self.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP
          | Graphics.LEFT);
      break;
    case 3: // sound
      final Graphics g1 = g;
      final Ticker t_ = this;

      // The sound screen uses its own pageBuffer rather than backBuffer.
      t_.pageGraphics.setColor(0x8b8b);
      t_.pageGraphics.fillRect(0, 0, t_.getHeight(), t_.getWidth());
      try {
        t_.pageGraphics.setColor(255, 255, 255);

        t_.pageGraphics.setFont(t_.smallFont);

        t_.pageGraphics.setColor(0x00ffffff);
        final Image mainScr = Image.createImage("/bg.png");
        t_.pageGraphics.drawImage(mainScr, t_.height / 2, t_.width / 2, 3);
        t_.pageGraphics.setColor(255, 0, 0);
        t_.pageGraphics.drawString(texts[4] + "", t_.height / 2, 10, 0x11);

        t_.pageGraphics.drawImage(Image.createImage("/vol.png"), t_.getHeight() / 2 - t_.volumeOnIcon.getWidth() / 2, t_.getWidth() / 2, 3);
        t_.pageGraphics.drawImage(t_.volumeOnIcon, t_.getHeight() / 2 + t_.volumeOnIcon.getWidth() / 3, t_.getWidth() / 2, 3);
        // the clip width follows the volume level
        t_.pageGraphics.setClip(t_.getHeight() / 2 - t_.volumeOnIcon.getWidth() / 5, t_.getWidth() / 2 - 25, t_.volumeStep * (11 + 5), 55);
        t_.pageGraphics.drawImage(t_.volumeOffIcon, t_.getHeight() / 2 + t_.volumeOnIcon.getWidth() / 3, t_.getWidth() / 2, 3);
        t_.repaint();
      } catch (final Exception ex2) {
        ex2.printStackTrace();
      }
      g1.drawRegion(t_.pageBuffer, 0, 0, t_.getHeight(), t_.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

      break;
    case 4: // about
      final Graphics g3 = g;
      final Ticker tu = this;

      tu.backGraphics.setColor(0, 0, 0);
      tu.backGraphics.fillRect(0, 0, tu.height, tu.width);

      tu.backGraphics.setColor(0);

      tu.backGraphics.setFont(tu.smallFont);
      tu.backGraphics.setColor(0);
      try {
        tu.sprite.paint(tu.backGraphics);
      } catch (final Exception ex1) {
      }

      tu.backGraphics.setColor(255, 0, 0);

      tu.backGraphics.drawString(texts[5] + "", tu.height / 2, 20, 0x11);
      tu.backGraphics.setFont(tu.tinyFont);

      tu.drawWrappedText(tu.backGraphics, texts[11], tu.tinyFont, tu.height / 2, tu.width / 4, 30, 0xffff, Graphics.BASELINE | Graphics.HCENTER);
      tu.drawScrollArrows(tu.backGraphics, tu.width - 100, tu.linesPerPage * tu.scrollOffset, tu.linesPerPage * tu.scrollOffset + tu.linesPerPage
          - 1, tu.lineCount);
      g3.drawRegion(tu.backBuffer, 0, 0, tu.getHeight(), tu.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
      tu.repaint();

      break;

    case 5:
      // Choosing menu entry 5 leads here and ends the run loop.
      leave();
      break;
    case 6: // hscore

      break;
    case 8:
      final Graphics g41 = g;
      final Ticker tu1 = this;

      tu1.backGraphics.setColor(0xffffff);

      tu1.backGraphics.fillRect(0, 0, tu1.getHeight(), tu1.getWidth());

      try {
        final Image backGr = Image.createImage("/logo.png");
        tu1.backGraphics.drawImage(backGr, tu1.getHeight() / 2, tu1.getWidth() / 2, 3);
      } catch (final Exception ex1) {
        ex1.printStackTrace();
      }

      g41.drawRegion(tu1.backBuffer, 0, 0, tu1.getHeight(), tu1.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
      break;
    case 9: // menu
      final Graphics g4 = g;
      final Ticker t = this;

      try {
        t.backGraphics.setColor(0x000000);

        t.backGraphics.fillRect(0, 0, t.height, t.width);

        try {
          // Refreshed on every menu paint so that a language picked after construction shows up.
          t.menuLabels[0] = texts[20];
          t.menuLabels[1] = texts[0];
          t.menuLabels[2] = texts[1];
          t.menuLabels[3] = texts[4];
          t.menuLabels[4] = texts[5];
          t.menuLabels[5] = texts[6];
        } catch (final Exception ex1) {
        }

        try {
          t.sprite.paint(t.backGraphics);
        } catch (final Exception ex1) {
        }

        // Either resetRequested or menuFlag 1 hides entry 0, so the selectable range starts at 1.
        if (t.resetRequested) {
          t.menuFlag = 1;
        }

        if (t.menuFlag == 1) {
          t.menuStart = 1;
        } else {
          t.menuStart = 0;
        }

        // This is the only place menuCount is set, so menu key handling depends on the menu having
        // been painted at least once.
        t.menuCount = t.menuLabels.length;

        // Drawing title
        t.backGraphics.drawImage(Image.createImage("/title.png"), t.height / 2, 8, 0x11);

        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        t.backGraphics.setFont(f);

        // Drawing main menu
        int y = t.menuBaseY = 150;

        t.menuSpacing = 22;

        for (int i = t.menuStart; i < t.menuLabels.length; i++) {
          t.backGraphics.setColor(255, 0, 0);
          t.backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
          t.backGraphics.drawString(t.menuLabels[i], t.height / 2, y + t.menuSpacing * i, 0x11);
        }

        // Finally highlighting the selected menu item
        t.backGraphics.setColor(0xffae01);
        t.backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The chosen label is drawn again in orange on top of its red copy.
        t.backGraphics.drawString(t.menuLabels[t.menuIndex] + "", t.height / 2, y + t.menuSpacing * t.menuIndex, 0x11);

        t.backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

      } catch (final Exception ex1) {
        ex1.printStackTrace();
      }

      g4
          .drawRegion(t.backBuffer, 0, 0, t.height, t.width, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

      // The menu paint is the only place that sets this to 1; most other transitions clear it.
      if (redrawPending == 0) {
        redrawPending = 1;
      }
      break;
    case 10: // splash
      final Graphics g2 = g;
      final Ticker tj = this;

      tj.backGraphics.setColor(0xffffff);

      tj.backGraphics.fillRect(0, 0, tj.getHeight(), tj.getWidth());
      try {
        final Image backgroundImage = Image.createImage("/splash.png");
        tj.backGraphics.drawImage(backgroundImage, 0, 0, 0);
        final Image logo1 = Image.createImage("/title.png");
        tj.backGraphics.drawImage(logo1, tj.height / 2, 0, 0x11);
        tj.backGraphics.setFont(tj.smallFont);
      } catch (final Exception ex1) {
        ex1.printStackTrace();
      }

      g2
          .drawRegion(tj.backBuffer, 0, 0, tj.getHeight(), tj.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
      redrawPending = 0;
      break;
    case 11: // language
      final Graphics g42 = g;
      final Ticker tu11 = this;
      try {
        // Labels follow the langPaths order.
        final String[] langStr = { "English", "Deutsch",
            "Español",
            "português",
            "Français", "Italiano" };

        tu11.backGraphics.setColor(0);
        tu11.backGraphics.fillRect(0, 0, tu11.height, tu11.width);
        tu11.backGraphics.setFont(tu11.tinyFont);
        tu11.backGraphics.setColor(0xffffff);
        tu11.drawWrappedText(tu11.backGraphics, texts[15], tu11.smallFont, tu11.height / 2, tu11.width / 12, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);

        tu11.backGraphics.setColor(0xffffff);
        for (int u11 = 0; u11 < tu11.langCount; u11++) {
          tu11.backGraphics.setColor(0xa62606);
          // A dark frame 3 pixels wider on each side is drawn under each entry, then the entry
          // fill, lighter for the current langIndex.
          tu11.backGraphics.fillRect(tu11.height / 4 - 3, tu11.width / 4 + u11 * tu11.menuSpacing - 2, tu11.height / 2 + 6, tu11.menuSpacing - 1);
          if (u11 == tu11.langIndex) {
            tu11.backGraphics.setColor(0xffd4aa);
          } else {
            tu11.backGraphics.setColor(0xf8a190);
          }
          tu11.backGraphics.fillRect(tu11.height / 4, tu11.width / 4 + u11 * tu11.menuSpacing, tu11.height / 2, tu11.menuSpacing - 5);
          tu11.backGraphics.setColor(8, 25, 80);

          tu11.backGraphics.drawString(langStr[u11], tu11.height / 2, tu11.width / 4 + u11 * tu11.menuSpacing, 0x11);
        }
      } catch (final Exception ex1) {
        ;
      }
      g42.drawRegion(tu11.backBuffer, 0, 0, tu11.getHeight(), tu11.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
      tu11.repaint();
      break;
    } // switch
  }

  // ---------------------------------------------------------------------------------------
  abstract void reset();

  // ---------------------------------------------------------------------------------------
  public final void drawGameOverScreen(final Graphics g) {
    // Draws the background image and texts 7, 12 and 13 over whatever backBuffer holds, with 12
    // anchored bottom right and 13 bottom left of the rotated buffer, then copies the buffer
    // rotated to g.
    try {
      this.backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.backGraphics.setColor(0x00ffffff);
      final Image mainScr = Image.createImage("/bg.png");
      this.backGraphics.drawImage(mainScr, this.height / 2, this.width / 2, 3);
      this.backGraphics.setColor(255, 0, 0);
      this.backGraphics.drawString(texts[7] + "", this.height / 2, this.width / 2 - smallFont.getHeight() / 2, 0x11);
      this.backGraphics.drawString(texts[12] + "", this.height, this.width, 0x28);
      this.backGraphics.drawString(texts[13] + "", 0, this.width, 0x24);

    } catch (final Exception ex1) {
      ex1.printStackTrace();
    }

    g.drawRegion(backBuffer, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // ---------------------------------------------------------------------------------------
  public final void drawLoadingScreen(final Graphics g) {
    // Any failure, including a sprite that is not set, is ignored, and the buffer is still copied
    // out.
    try {

      this.sprite.paint(this.backGraphics);
      this.backGraphics.setColor(255, 255, 255);
      this.backGraphics.setFont(smallFont);
      this.backGraphics.drawString(texts[8], this.height / 2, this.width / 2, Graphics.HCENTER | Graphics.BASELINE);
    } catch (final Exception ex) {
    }
    g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // ---------------------------------------------------------------------------------------
  abstract void pauseGame();

  // ---------------------------------------------------------------------------------------
  abstract void render(Graphics g);

  // ---------------------------------------------------------------------------------------
  // used by screen state 5 and by '#' while hidden; stops the main loop
  private void leave() {
    // If pauseGame throws, running stays true but onLeave is still called.
    try {
      pauseGame();
      running = false;
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
    onLeave();
  }

  // ---------------------------------------------------------------------------------------
  abstract void onLeave();

  // ---------------------------------------------------------------------------------------
  public void hideNotify() {
    // Resources are released on every screen, but only a running game is marked suspended and
    // hidden; the run loop then idles until star resumes it in keyPressed.
    try {
      releaseResources();

      if (this.screenState == 1) {
        this.suspended = true;
        this.hidden = true;
        stopGameOverMusic();

        pauseGame();

      }
      this.redrawPending = 0;
    } catch (final Exception ex) {
      ex.printStackTrace();
    }

  }

  // ---------------------------------------------------------------------------------------
  public void keyPressed(final int keyCode) {
    // After the quarter turn, buffer y grows towards the screen's left, so LEFT moves to the next
    // list item and RIGHT to the previous one.
    final int gameAction = super.getGameAction(keyCode);
    try {
      if (screenState == 11) {
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
          System.out.println("count:::" + langIndex);
          // Wraps forward: with langCount 3 and langIndex 2, the check 2 > 1 sends it back to 0.
          if (langIndex > langCount - 2) {
            langIndex = 0;
          } else {
            langIndex++;
          }
          // Texts are reloaded at once so the prompt shows in the highlighted language.
          loadTexts(langPaths[langAvailable[langIndex]]);

        }
        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
          langIndex--;
          if (langIndex < 0) {
            langIndex = langCount - 1;
          }
          loadTexts(langPaths[langAvailable[langIndex]]);

        }
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || (char) keyCode == 'g') {
          loadTexts(langPaths[langAvailable[langIndex]]);
          // Goes to the logo screen, from which run moves on by itself.
          screenState = 8;
        }

        repaint();
      }

      // While hidden, only star in a suspended game and pound are handled; other keys are dropped.
      if (hidden) {
        if (screenState == 1 && keyCode == Canvas.KEY_STAR && suspended) {
          reset();

          redrawPending = 0;
          suspended = false;
          paused = false;
          hidden = false;

          return;
        } else if (keyCode == Canvas.KEY_POUND) {
          System.out.println(".....state hide bool...");
          releaseResources();
          leave();
        }
      } else {

        // Star pauses a running game once; locked blocks pausing, resuming and leaving to the menu
        // alike.
        if (!suspended && !paused && screenState == 1 && keyCode == Canvas.KEY_STAR && !locked) {
          paused = true;
          suspended = true;
          stopGameOverMusic();
          pauseGame();

          repaint();
        } else if (paused && keyCode == Canvas.KEY_STAR && screenState == 1 && !locked) {
          // Resuming calls the subclass reset before clearing the pause flags.
          reset();
          paused = false;
          suspended = false;
          redrawPending = 0;
          repaint();
        } else if (keyCode == Canvas.KEY_POUND && screenState == 1 && !locked) {
          try {
            System.out.println(".....state hide bool1...");
            if (screenState == 1) {
              pauseGame();
              stopGameOverMusic();
              releaseResources();
            }
            paused = false;
            suspended = false;
            redrawPending = 0;
            screenState = 9;
          } catch (final Exception ex1) {
          }
        }
        switch (screenState) {
        case 9: // (sub) menu
          if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            // Wraps forward to menuStart: with 6 labels, menuStart 1 and menuIndex 5, the check 5
            // > 4 gives 1.
            if (menuIndex > menuCount - 2) {
              if (menuStart == 1) {
                menuIndex = 1;
              } else {
                menuIndex = 0;
              }
            } else {
              menuIndex++;
            }
          }

          if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            menuIndex--;
            if (menuIndex < menuStart) {
              menuIndex = menuCount - 1;
            }
          }
          if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || (char) keyCode == 'g') {
            scrollOffset = 0;
            // The menu position becomes the screen state directly.
            screenState = menuIndex;
            if (screenState == 1 || screenState == 0) { // from play and continue

              if (suspended) {
                suspended = false;
              }

              if (screenState == 1) {
                levelMode = 1;
              } else if (screenState == 0) {
                levelMode = 0;
              }
              // A new game starts at level 1 and records it in savedLevel; continue resumes
              // savedLevel.
              if (levelMode == 1) {
                level = 1;
                savedLevel = level;
              } else if (levelMode == 0) {
                level = savedLevel;
              }

              // reset and startGame run while screenState still holds the menu position, and state
              // 1 is set only afterwards, so the run loop starts rendering once both have
              // returned.
              reset();
              startGame();
              redrawPending = 0;
              screenState = 1;
              // Clearing menuFlag makes entry 0 selectable the next time the menu is drawn.
              menuFlag = 0;

              // With wrapLevels set, reaching levelLimit restarts from level 1 and hides entry 0
              // again.
              if (level >= levelLimit && wrapLevels) {
                menuFlag = 1;
                level = 1;
              }

            }
          }
          repaint();
          break;

        case 1: // in game
          handleKey(keyCode);
          break;

        case 3: // sound

          if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_POUND || (char) keyCode == 'g') {
            System.out.println(".....state sound...");
            screenState = 9;
            redrawPending = 0;

          }

          if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {

            // UP lowers the volume one step at a time, down to 0, where music is switched off; any
            // live player follows at once.
            if (volumeStep > 0) {
              volumeStep--;
              if (music != null) {
                musicVolume.setLevel(volumeStep * 20);
              }
              if (gameOverMusic != null) {
                gameOverVolume.setLevel(volumeStep * 20);
              }

            }
            if (volumeStep == 0) {
              musicOn = false;

            }
            screenState = 3;
            redrawPending = 0;

          } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {

            // DOWN raises the volume up to 5 and turns music back on.
            if (volumeStep < 5) {
              musicOn = true;
              volumeStep++;
              if (music != null) {
                musicVolume.setLevel(volumeStep * 20);
              }
              if (gameOverMusic != null) {
                gameOverVolume.setLevel(volumeStep * 20);
              }

            }
            screenState = 3;
          }
          repaint();
          break;

        case 4: // about

          if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || (char) keyCode == 'g' || keyCode == Canvas.KEY_POUND) {
            System.out.println(".....state about...");
            screenState = 9;
            redrawPending = 0;

          }

          // The bounds come from the last drawWrappedText call in paint: back while scrollOffset *
          // linesPerPage is positive, forward while unseen lines remain.
          if (gameAction == Canvas.RIGHT && scrollOffset * linesPerPage > 0) {
            scrollOffset--;
          } else if (gameAction == Canvas.LEFT && scrollOffset < lineCount - linesPerPage) {

            scrollOffset++;
          }
          repaint();
          break;

        case 2: // help

          if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || (char) keyCode == 'g' || keyCode == Canvas.KEY_POUND) {
            System.out.println(".....state help...");
            screenState = 9;
            redrawPending = 0;

          }

          // Same scroll bounds as the about screen, from the help text's last layout.
          if (gameAction == Canvas.RIGHT && scrollOffset * linesPerPage > 0) {
            scrollOffset--;
          } else if (gameAction == Canvas.LEFT && scrollOffset < lineCount - linesPerPage) {

            scrollOffset++;
          }
          repaint();
          break;

        case 6: // hscore

          if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || (char) keyCode == 'g' || keyCode == Canvas.KEY_POUND) {
            System.out.println(".....state hscore...");
            screenState = 9;
            redrawPending = 0;
            repaint();
          }
          break;

        default:
          break;
        }

      }
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  abstract void handleKey(int key);

  // ---------------------------------------------------------------------------------------
  static void sleepMillis(final int millis) {
    // An interrupt ends the wait early and is only logged.
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException e) {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------------------------------
  public void run() {

    // Game frames are drawn on the canvas's own graphics and shown with flushGraphics, not through
    // paint.
    final Graphics g = getGraphics();
    if (langCount == 1) {
      screenState = 8;
    } else {
      screenState = 11;
    }

    while (running) {
      if (!suspended) {
        // The logo and then the splash each stay for 2 seconds, moving from state 8 to 10 to 9.
        if (screenState == 8) {
          sleepMillis(2000);
          screenState = 10;
          repaint();
          continue;
        }

        if (screenState == 10) {
          sleepMillis(2000);
          screenState = 9;
          repaint();
          continue;
        }

        // The menu and state 12 only ask for repaints; their changes come from keyPressed.
        if (screenState == 9) {
          repaint();
          continue;
        }
        if (screenState == 12) {
          repaint();
          continue;
        }
        if (screenState == 1) {
          render(g);
          this.frameTick = 0;
          flushGraphics();
          // Frames keep rendering while paused or locked, but update advances the game only when
          // neither is set.
          if (!paused) {
            if (!locked) {
              update();
            }
          }
        }
      }
    }
  } // run

  // ---------------------------------------------------------------------------------------
  abstract void update();

  protected void keyReleased(final int keyCode) {
  }

  protected void keyRepeated(final int keyCode) {
  }
}
