/*
 * Walks the hero onto the change tile at (14,22) and answers -6, which leaves him invisible with
 * targetTileX at -1. Then, from (14,23), key 9 makes him visible again and stores that tile as the
 * target.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InvisibleTest {

  @Test
  public void theChangeTileMakesHimInvisibleAndNineMarksWhereHeLeftIt() {
    Host.newGame();
    InvisibleManCanvas canvas = Host.canvas;
    Host.walkTo(-3, 14, 22);
    Host.answer(-6);
    assertTrue(canvas.invisibleMode);
    assertEquals(-1, canvas.targetTileX);
    Host.walkTo(-4, 14, 23);
    Host.press(Canvas.KEY_NUM9);
    assertFalse(canvas.invisibleMode);
    assertEquals(14, canvas.targetTileX);
    assertEquals(23, canvas.targetTileY);
  }
}
