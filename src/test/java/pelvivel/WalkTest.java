/*
 * Checks walking on level 0. Pressing a new direction only turns the hero: after 300 ms his pixel
 * position is unchanged. Walking up along ty 26 to (8,26) moves scrollX, because the camera
 * re-centres once he would leave the screen. Holding -4 for two seconds turns him to facing 3 and
 * leaves him stopped on ty 28 by the wall at ty 29.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Arrows: up walks toward tx-1, left ty-1, down tx+1, right ty+1. */
public class WalkTest {

  @Test
  public void aNewDirectionTurnsTheSameStepsWallsStopAndTheCameraFollows() {
    Host.newGame();
    final InvisibleManCanvas canvas = Host.canvas;
    int x = canvas.hero.posX;
    int y = canvas.hero.posY;
    Host.key(true, -3);
    Host.waitFor("a turn", new Host.Condition() { public boolean holds() { return canvas.hero.facing == 1; } });
    Host.key(false, -3);
    Host.sleep(300);
    assertEquals(x, canvas.hero.posX);
    assertEquals(y, canvas.hero.posY);
    // Up along ty 26: past the screen's edge the camera centres on him again.
    int scrollX = canvas.scrollX;
    Host.walkTo(-1, 8, 26);
    assertNotEquals(scrollX, canvas.scrollX);
    // isHeroOffscreen is false, so the camera has caught up with him.
    assertFalse(canvas.isHeroOffscreen());
    // Right: the wall at ty 29 stops him on ty 28.
    Host.key(true, -4);
    Host.sleep(2000);
    Host.key(false, -4);
    assertEquals(28, Host.heroY());
    assertEquals(3, canvas.hero.facing);
  }
}
