/*
 * Chooses Exit on the title menu and checks that the game thread ends and the emulator no longer
 * holds this MIDlet.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  @Test
  public void exitOnTheTitleMenuEndsTheMidlet() throws InterruptedException {
    Host.title();
    // Up from the first entry wraps round to Exit.
    Host.press(Canvas.KEY_NUM2);
    // Held: the MIDlet is gone before the key could be let go.
    Host.key(true, Canvas.KEY_NUM5);
    // Gives the game thread up to five seconds to finish.
    Host.midlet.gameThread.join(5000);
    assertFalse(Host.midlet.gameThread.isAlive());
    assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
