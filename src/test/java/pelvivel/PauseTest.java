/*
 * Both pauseApp and hideNotify must stop play in waitForInput with the message overlay shown. Only
 * the star key clears it.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

  static void starGoesOn() {
    Host.waitIn("waitForInput");
    assertTrue(Host.canvas.messageVisible);
    Host.press(Canvas.KEY_STAR);
    Host.waitFor("play", new Host.Condition() { public boolean holds() { return !Host.in("waitForInput"); } });
    assertFalse(Host.canvas.messageVisible);
  }

  @Test
  public void pausingOrHidingShowsTheOverlayUntilStar() {
    Host.newGame();
    MIDletBridge.getMIDletAccess().pauseApp();
    starGoesOn();
    Host.canvas.hideNotify();
    starGoesOn();
  }
}
