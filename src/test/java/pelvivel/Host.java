/*
 * Test harness around one emulated MIDlet. start launches it once, title and newGame bring the
 * game thread to a given screen, and level sets up a level directly for the rule tests. Tests find
 * where the game thread is by matching its stack trace against method names. They wait on such
 * conditions by polling every 10 ms for up to 15 seconds.
 */
package pelvivel;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in this JVM (the host keeps one MIDlet a
 * JVM), and presses keys on its display as a player would. Keys reach the canvas on the host's
 * event thread, and the game thread polls them once a frame.
 */
class Host {

  static PelviVel midlet;
  static InvisibleManCanvas canvas;

  interface Condition {
    boolean holds();
  }

  /** Starts the MIDlet and waits for its splash. */
  static void start() {
    // Only the first call launches the host; later calls reuse its MIDlet and canvas.
    if(midlet == null) {
      // The record store is kept in memory, and the MIDlet's properties come from the source
      // tree's manifest.
      Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/jad/midlet.mf",
          "--appclassloader", "system", "pelvivel.PelviVel"});
      midlet = (PelviVel)MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
      waitIn("loadSplash");
    }
  }

  /** Passes the splash with a key: the title menu runs. */
  static void title() {
    start();
    // Key -5 is pressed only while the splash is up.
    if(in("loadSplash")) {
      press(-5);
    }
    waitFor("the title menu", new Condition() { public boolean holds() {
      // messages is checked too, so the menu's text is known to be loaded.
      return in("runTitleMenu") && canvas.messages != null;
    } });
  }

  /** New game from the title menu, until play runs. */
  static void newGame() {
    title();
    press(Canvas.KEY_NUM5);
    waitIn("InvisibleManCanvas.gameLoop");
  }

  /**
   * Sets level n up as startGame does, without its loop, for the rule tests; the game thread
   * stays in the title menu.
   */
  static LevelMap level(int n) {
    title();
    canvas.resetState();
    canvas.loadCoreImages();
    // Each level set up gets a fresh hero of kind 3.
    canvas.hero = new Actor(canvas, 3);
    canvas.loadActorAssets(n);
    canvas.loadLevel(n);
    return canvas.level;
  }

  /** Puts the hero on a tile's centre, facing dir. */
  static void put(int tx, int ty, int dir) {
    canvas.hero.facing = dir;
    canvas.hero.placeAt(canvas.level.mapWidth, tx, ty);
  }

  static int heroX() {
    return canvas.level.toTileX(canvas.hero.posX, canvas.hero.posY);
  }

  static int heroY() {
    return canvas.level.toTileY(canvas.hero.posX, canvas.hero.posY);
  }

  /** Holds a direction key until the hero stands on the tile (or stops on a prompt). */
  static void walkTo(int key, final int tx, final int ty) {
    key(true, key);
    waitFor("the hero on " + tx + "," + ty, new Condition() { public boolean holds() {
      return heroX() == tx && heroY() == ty;
    } });
    key(false, key);
  }

  /** Answers the prompt the hero has walked into with a soft key, until play goes on. */
  static void answer(int softKey) {
    waitIn("showPrompt");
    press(softKey);
    waitIn("InvisibleManCanvas.gameLoop");
  }

  /** True while the game thread runs inside the named method. */
  static boolean in(String method) {
    for(StackTraceElement e : midlet.gameThread.getStackTrace()) {
      // This is a suffix match, so both "gameLoop" and "InvisibleManCanvas.gameLoop" match a frame
      // of pelvivel.InvisibleManCanvas.gameLoop.
      if((e.getClassName() + "." + e.getMethodName()).endsWith(method)) {
        return true;
      }
    }
    return false;
  }

  static void waitIn(final String method) {
    waitFor(method, new Condition() { public boolean holds() { return in(method); } });
  }

  static void waitFor(String what, Condition condition) {
    long end = System.currentTimeMillis() + 15000;
    while(!condition.holds()) {
      // Fails the test, naming what it waited for, once 15 seconds have passed.
      assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  /** Holds a key until the game has taken it (cleared it), then lets it go. */
  static void press(final int key) {
    key(true, key);
    // 100 ms gives the game thread time to poll the key. The key is let go only after the game has
    // cleared it, so each press is taken exactly once.
    sleep(100);
    waitFor("key " + key + " taken", new Condition() { public boolean holds() { return !canvas.isKeyDown(key); } });
    key(false, key);
  }

  static void key(boolean down, int key) {
    if(down) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    } else {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }
  }

  static void sleep(long millis) {
    try {
      // An interrupt ends the sleep early and is dropped.
      Thread.sleep(millis);
    } catch(InterruptedException e) {
    }
  }
}
