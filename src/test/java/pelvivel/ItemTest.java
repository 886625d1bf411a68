/*
 * Walks onto level 0's item tile twice, first visible and then after undressing on the change
 * tile. Only the second visit takes the item. Each visit waits for the two-line message and for
 * play to resume before it checks the item tile and itemCollected[3].
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's item lies at (17,26). */
public class ItemTest {

  @Test
  public void theItemStaysWhileHeIsVisibleAndIsTakenWhenHeIsNot() {
    Host.newGame();
    InvisibleManCanvas canvas = Host.canvas;
    Host.walkTo(-2, 17, 26);
    Host.waitIn("showTwoLineMessage");
    Host.waitIn("InvisibleManCanvas.gameLoop");
    assertTrue(canvas.level.isItemTile(17, 26));
    // Index 3 is level 0's flag, since the index is levelCount - 1 - level and there are four
    // levels.
    assertFalse(canvas.itemCollected[3]);
    Host.walkTo(-1, 14, 26);
    Host.walkTo(-3, 14, 22);
    Host.answer(-6);
    Host.walkTo(-4, 14, 26);
    Host.walkTo(-2, 17, 26);
    Host.waitIn("showTwoLineMessage");
    Host.waitIn("InvisibleManCanvas.gameLoop");
    assertTrue(canvas.itemCollected[3]);
    assertFalse(canvas.level.isItemTile(17, 26));
  }
}
