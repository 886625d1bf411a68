/*
 * Takes, wears, swaps and drops level 0's trousers and bandages. Answering -6 to the take prompt
 * means Yes and -7 means No. While visible, No leaves a piece where it lies. After he undresses on
 * the change tile, No still takes it, though he does not wear it. In the inventory, 7 takes all
 * off, 4 and 6 move the selection and 5 wears the selected piece. Back in play, 9 dresses him.
 * Then 7 drops the worn piece onto a tile beside him, where pieceAt finds it again.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The trousers (piece 0) lie at (12,24), the bandages (piece 1) at (16,24). */
public class PiecesTest {

  static InvisibleManCanvas canvas;

  static void wornAre(boolean piece0, boolean piece1) {
    assertEquals(piece0, canvas.pieceWorn[0]);
    assertEquals(piece1, canvas.pieceWorn[1]);
  }

  @Test
  public void piecesAreTakenWornTakenOffAndDropped() {
    Host.newGame();
    canvas = Host.canvas;
    // Yes takes the trousers and puts them on.
    Host.walkTo(-3, 14, 24);
    Host.walkTo(-1, 12, 24);
    Host.answer(-6);
    assertTrue(canvas.pieceCarried[0]);
    wornAre(true, false);
    assertEquals(-1, canvas.level.pieceAt(12, 24));
    // No, while visible, leaves the bandages where they lie.
    Host.walkTo(-2, 16, 24);
    Host.answer(-7);
    assertFalse(canvas.pieceCarried[1]);
    assertEquals(1, canvas.level.pieceAt(16, 24));
    // Undressed on the change tile, even No takes them.
    Host.walkTo(-1, 14, 24);
    Host.walkTo(-3, 14, 22);
    Host.answer(-6);
    Host.walkTo(-4, 14, 24);
    Host.walkTo(-2, 16, 24);
    Host.answer(-7);
    assertTrue(canvas.pieceCarried[1]);
    // The bandages are carried but not worn; the trousers still count as worn.
    wornAre(true, false);
    // The inventory: 7 takes all off, 6 and 4 move the selection, 5 wears the selected piece.
    Host.press(-6);
    Host.waitIn("runInventory");
    Host.press(Canvas.KEY_NUM7);
    wornAre(false, false);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    wornAre(false, true);
    // Piece 1 is worn now, so 4 steps the selection back to piece 0 before 5 wears it.
    Host.press(Canvas.KEY_NUM7);
    Host.press(Canvas.KEY_NUM4);
    Host.press(Canvas.KEY_NUM5);
    wornAre(true, false);
    Host.press(-6);
    Host.waitIn("InvisibleManCanvas.gameLoop");
    // Dressed again, 7 drops what he wears on a tile beside him.
    Host.press(Canvas.KEY_NUM9);
    Host.press(Canvas.KEY_NUM7);
    wornAre(false, false);
    assertFalse(canvas.pieceCarried[0]);
    int dx = canvas.pieceTileX[0] - Host.heroX();
    int dy = canvas.pieceTileY[0] - Host.heroY();
    // Dropped pieces land one tile away in x or y, never diagonally.
    assertEquals(1, Math.abs(dx) + Math.abs(dy));
    assertEquals(0, canvas.level.pieceAt(canvas.pieceTileX[0], canvas.pieceTileY[0]));
  }
}
