/*
 * Checks the state after a new game. The hero stands on (14,26) of the 20 by 30 level 0, with 3
 * lives and 10 energy. Every image slot that play draws from has been loaded.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
    // Every image play draws is there: core, actor sprites, the item, the level's tiles.
    int slots[] = {3, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 40};
    for(int i = 0; i < slots.length; i++) {
      assertNotNull("image " + slots[i], canvas.images[slots[i]]);
    }
    // Level tiles fill slots upward from LevelMap.TILE_SLOT, one per entry of tilesLevel0.
    for(int i = 0; i < canvas.tilesLevel0.length; i++) {
      assertNotNull("tile " + i, canvas.images[LevelMap.TILE_SLOT + i]);
    }
  }
}
