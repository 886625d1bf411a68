/*
 * Drives the in-game menu through Resume, Save, Help and Quit. menu(entry) opens the menu with -7
 * and waits in runMenu. It presses 8 once per entry to move down, then 5 to choose. Quit needs -6
 * at the confirm prompt and ends on the logo, from which 5 returns to the title.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The in-game menu's entries: Resume, Save, Help, Quit. */
public class MenuTest {

  static void menu(int entry) {
    Host.press(-7);
    Host.waitIn("runMenu");
    for(int i = 0; i < entry; i++) {
      Host.press(Canvas.KEY_NUM8);
    }
    Host.press(Canvas.KEY_NUM5);
  }

  @Test
  public void resumeSaveHelpAndQuit() {
    Host.newGame();
    menu(0);
    Host.waitFor("play", new Host.Condition() { public boolean holds() { return !Host.in("runMenu"); } });
    assertTrue(Host.midlet.inGame);
    // No save exists yet, so a record afterwards proves Save wrote one.
    assertFalse(Host.midlet.hasRecords());
    menu(1);
    Host.waitFor("the save", new Host.Condition() { public boolean holds() { return Host.midlet.hasRecords(); } });
    menu(2);
    Host.waitIn("showTextScreen");
    Host.press(Canvas.KEY_NUM5);
    Host.waitFor("the menu", new Host.Condition() { public boolean holds() { return !Host.in("showTextScreen"); } });
    // Still on Help: the next entry is Quit.
    assertTrue(Host.in("runMenu"));
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitIn("showConfirmPrompt");
    Host.press(-6);
    Host.waitIn("showLogo");
    Host.press(Canvas.KEY_NUM5);
    Host.title();
  }
}
