/*
 * Plays one game through energy and lives. Energy drains over time and comes back while every
 * piece is worn. A life goes when energy runs out or the hero slides into a pit, and losing the
 * last life shows GAME OVER and returns to the title.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Energy's clocks are wound forward rather than waited for. */
public class EnergyTest {

  static InvisibleManCanvas canvas;

  static void energyBecomes(final int energy) {
    Host.waitFor("energy " + energy, new Host.Condition() { public boolean holds() { return canvas.energy == energy; } });
  }

  /** A lost life: title 34, title 19, and the level again from the start. */
  static void lifeLost(final int lives) {
    Host.waitFor("lives " + lives, new Host.Condition() { public boolean holds() { return canvas.lives == lives; } });
    Host.waitIn("busyWait");
    Host.waitIn("InvisibleManCanvas.gameLoop");
    assertEquals(10, canvas.energy);
    // Every life restarts on (14,26) with full energy.
    assertEquals(14, Host.heroX());
    assertEquals(26, Host.heroY());
  }

  @Test
  public void energyDrainsAndRegeneratesLivesGoAtZeroAndInPitsThenTheGameIsOver() {
    Host.newGame();
    canvas = Host.canvas;
    // Moving the drain clock six seconds back makes the next tick drain at once.
    canvas.lastDrainMillis -= 6000;
    energyBecomes(9);
    // With every piece worn it comes back.
    for(int i = 0; i < 4; i++) {
      canvas.pieceCarried[i] = canvas.pieceWorn[i] = true;
    }
    canvas.lastRegenMillis -= 6000;
    energyBecomes(10);
    for(int i = 0; i < 4; i++) {
      canvas.pieceCarried[i] = canvas.pieceWorn[i] = false;
    }
    canvas.energy = 1;
    canvas.lastDrainMillis -= 6000;
    lifeLost(2);
    // The pit at (10,22).
    Host.walkTo(-1, 10, 26);
    Host.walkTo(-3, 10, 22);
    Host.waitIn("slideHero");
    lifeLost(1);
    canvas.energy = 1;
    canvas.lastDrainMillis -= 6000;
    // With one life left, running out of energy ends the game.
    Host.waitIn("showLogo");
    assertEquals("GAME OVER", canvas.messages[28]);
    Host.press(Canvas.KEY_NUM5);
    Host.title();
  }
}
