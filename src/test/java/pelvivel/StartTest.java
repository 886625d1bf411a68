package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
}
