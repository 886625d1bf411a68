/*
 * Checks that a saved game comes back through the title menu with its level, lives and energy, and
 * that saving again replaces the single record instead of adding one.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {

  @Test
  public void continueStartsTheSavedLevelWithTheSavedLivesAndEnergy() throws Exception {
    Host.start();
    InvisibleManCanvas canvas = Host.canvas;
    Host.midlet.saveGame();
    canvas.levelIndex = 2;
    canvas.lives = 2;
    canvas.energy = 7;
    Host.midlet.saveGame();
    // The second save takes the first one's place.
    RecordStore store = RecordStore.openRecordStore("a", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    canvas.levelIndex = 0;
    canvas.lives = 3;
    canvas.energy = 10;
    Host.title();
    // Key 8 then key 5 pick continue from the title menu.
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitIn("InvisibleManCanvas.gameLoop");
    assertEquals(2, canvas.levelIndex);
    assertEquals(2, canvas.lives);
    assertEquals(7, canvas.energy);
    // Twelve rows show that level 2's map was loaded, not only that its index was set.
    assertEquals(12, canvas.level.tileRows);
  }
}
