/*
 * Starts the MIDlet and checks that its canvas is the one shown. A key then passes the splash to
 * the title menu, and the canvas holds 35 messages, two of which are menu labels. A plain letter
 * code, 120 for 'x', must register as held and released through isKeyDown while the title menu
 * runs.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

  @Test
  public void theHostStartsTheMidletAndAKeyPassesTheSplashToTheTitleMenu() {
    Host.start();
    assertSame(Host.canvas, Display.getDisplay(Host.midlet).getCurrent());
    Host.title();
    assertEquals(35, Host.canvas.messages.length);
    assertEquals("NEW GAME", Host.canvas.messages[21]);
    assertEquals("EXIT", Host.canvas.messages[25]);
  }

  @Test
  public void aLetterKeyIsHeldAndLetGoLikeAnyOther() {
    Host.title();
    // 'x', as a keyboard phone reports it.
    Host.key(true, 120);
    Host.waitFor("the key held", new Host.Condition() { public boolean holds() { return Host.canvas.isKeyDown(120); } });
    Host.key(false, 120);
    Host.waitFor("the key let go", new Host.Condition() { public boolean holds() { return !Host.canvas.isKeyDown(120); } });
    assertTrue(Host.in("runTitleMenu"));
  }
}
