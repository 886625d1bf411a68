/*
 * Plays from level 0 to the ending through each level's exit. The helper exit() sets the current
 * level's item flag and makes the hero invisible. It puts him on the tile before the exit, facing
 * it, then holds the key until the next level is loaded.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Each level's item is taken as its flag, and the hero is put a step from the exit, undressed:
 * the step through it is his own.
 */
public class LevelsTest {

  static InvisibleManCanvas canvas;

  static void exit(int tx, int ty, int dir, int key, final int next) {
    canvas.itemCollected[canvas.levelCount - 1 - canvas.levelIndex] = true;
    canvas.invisibleMode = true;
    Host.put(tx, ty, dir);
    Host.key(true, key);
    Host.waitFor("level " + next, new Host.Condition() { public boolean holds() {
      // Waiting until updateTick has returned keeps the next put from racing the tick that loaded
      // the level.
      return canvas.levelIndex == next && !Host.in("updateTick");
    } });
    Host.key(false, key);
  }

  @Test
  public void theExitsLeadThroughTheFourLevelsToTheEnding() {
    Host.newGame();
    canvas = Host.canvas;
    exit(10, 3, 1, -3, 1);
    assertEquals(16, canvas.level.tileCols);
    exit(13, 14, 1, -3, 2);
    assertEquals(12, canvas.level.tileRows);
    exit(2, 3, 0, -1, 3);
    assertEquals(24, canvas.level.tileCols);
    // itemCollected[0] is level 3's flag. That exit ends the game with a message and then the
    // logo, with endingShown set.
    canvas.itemCollected[0] = true;
    Host.put(4, 3, 1);
    Host.key(true, -3);
    Host.waitIn("showTwoLineMessage");
    Host.key(false, -3);
    Host.waitIn("showLogo");
    assertTrue(canvas.endingShown);
    Host.press(Canvas.KEY_NUM5);
    Host.title();
  }
}
