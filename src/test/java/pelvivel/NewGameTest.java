package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

  @Test
  public void newGameLoadsLevelZeroWithTheHeroOnHisStartTile() {
    Host.newGame();
    InvisibleManCanvas canvas = Host.canvas;
    assertEquals(0, canvas.levelIndex);
    assertEquals(14, Host.heroX());
    assertEquals(26, Host.heroY());
    assertEquals(3, canvas.lives);
    assertEquals(10, canvas.energy);
    assertTrue(Host.midlet.inGame);
    assertTrue(canvas.levelTiles[0] != null && canvas.level.tileCols == 20 && canvas.level.tileRows == 30);
  }
}
