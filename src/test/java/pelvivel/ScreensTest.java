/*
 * Walks the title menu's About and Help screens. About must show the text of /res/c.txt, whose
 * sixth line is "VERSION ". About closes on 5 and Help closes on -5. Pound toggles soundVolume
 * between 0 and 80 with the title music loaded. The last test measures the width that
 * drawGlyphString returns for the ten digits in the small-letter font (glyph set 1). It checks
 * that the digits start at cell 29.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title menu's text screens and its music key, and the small letters of the prompts. */
public class ScreensTest {

  @Test
  public void aboutShowsTheVersionOnItsSixthLineAndCloses() {
    Host.title();
    // Down skips Continue while there is no save: About.
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitIn("showTextScreen");
    String lines[] = Host.midlet.readLines(Host.midlet.readResource("/res/c.txt", -1L, -1L));
    // lines[5] is the sixth line, the label that the MIDlet-Version property follows.
    assertEquals("VERSION ", lines[5]);
    assertEquals("1.0.0", Host.midlet.getAppProperty("MIDlet-Version"));
    Host.press(Canvas.KEY_NUM5);
    Host.waitFor("the title menu", new Host.Condition() { public boolean holds() { return !Host.in("showTextScreen"); } });
    // Help, the next entry, closes on Enter.
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitIn("showTextScreen");
    Host.press(-5);
    Host.waitFor("the title menu", new Host.Condition() { public boolean holds() { return !Host.in("showTextScreen"); } });
    assertFalse(Host.in("showTextScreen"));
  }

  @Test
  public void poundMutesAndUnmutesTheMusic() {
    Host.title();
    assertNotNull("the title music", Host.canvas.soundStreams[3]);
    Host.press(Canvas.KEY_POUND);
    assertEquals(0, Host.canvas.soundVolume);
    Host.press(Canvas.KEY_POUND);
    // Unmuting restores 80, not some other level.
    assertEquals(80, Host.canvas.soundVolume);
  }

  @Test
  public void theSmallLettersDrawDigitsInTheCellsAfterThePunctuation() {
    // The letters as play loads them.
    Host.level(0);
    InvisibleManCanvas canvas = Host.canvas;
    int x[] = canvas.glyphX[1];
    // Cells 26..28 hold "!?.", 29..38 the digits.
    assertEquals(x[x.length - 1] - x[29], canvas.drawGlyphString(Image.createImage(176, 20).getGraphics(), 0, 0, "0123456789", -1, 0, 1));
  }
}
