/*
 * Checks LevelMap on real level maps. Tile-to-pixel and pixel-to-tile conversions must round-trip
 * over each tile's diamond. Walls and the map's edge must stop movement, and each level's exit
 * must need the item, invisibility and a set facing. Taken pieces must stay gone across reloads.
 * centerCamera must keep every on-screen tile inside firstRow..lastRow by firstCol..lastCol.
 * Host.level(n) loads a level and sets Host.canvas, so tests read canvas state only after calling
 * it.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map's rules, on the real maps as the canvas's loadLevel builds them. */
public class LevelMapTest {

  @Test
  public void everyPixelOfATileMapsBackToIt() {
    LevelMap map = Host.level(0);
    for(int tx = 0; tx < map.tileCols; tx++) {
      for(int ty = 0; ty < map.tileRows; ty++) {
        // px,py is the diamond's centre; pixelX needs the map width as well as the tile.
        int px = map.pixelX(map.mapWidth, tx, ty);
        int py = map.pixelY(tx, ty);
        // The diamond: |dx| / 16 + |dy| / 8 < 1 around the centre.
        for(int dx = -15; dx <= 15; dx++) {
          for(int dy = -7; dy <= 7; dy++) {
            // Scaled by 16, the diamond allows dy of 0 only at dx = ±15, and |dx| < 2 at dy = ±7.
            // Strictness keeps out the border pixels shared with neighbours.
            if(Math.abs(dx) + 2 * Math.abs(dy) < 16) {
              assertEquals(tx, map.toTileX(px + dx, py + dy));
              assertEquals(ty, map.toTileY(px + dx, py + dy));
            }
          }
        }
      }
    }
  }

  @Test
  public void wallsAndTheMapsEdgeStopTheHero() {
    LevelMap map = Host.level(0);
    InvisibleManCanvas canvas = Host.canvas;
    // (14,29) is the bottom wall: facing it from (14,28), steps end at its edge.
    Host.put(14, 28, 3);
    for(int i = 0; i < 8; i++) {
      canvas.applyAction(5);
    }
    assertEquals(28, Host.heroY());
    // He has moved past the tile's centre toward the wall but is still counted on ty 28.
    assertTrue(canvas.hero.posY > map.pixelY(14, 28));
    assertFalse(map.canMove(3));
    // A new direction only turns him, wall or not.
    Host.put(14, 28, 0);
    assertTrue(map.canMove(3));
    // Off the map counts as a wall: level 2 starts on its last column.
    map = Host.level(2);
    Host.put(map.tileCols - 1, map.tileRows - 2, 2);
    for(int i = 0; i < 8; i++) {
      canvas.applyAction(6);
    }
    assertEquals(map.tileCols - 1, Host.heroX());
    assertFalse(map.canMove(2));
    // One past the last column and column -1 both read as solid.
    assertTrue(map.isSolid(map.tileCols, 0));
    assertTrue(map.isSolid(-1, 3));
  }

  @Test
  public void pitItemAndChangeTileLieWhereTheMapPutsThem() {
    LevelMap map = Host.level(0);
    assertTrue(map.isPit(10, 22));
    assertTrue(map.isChangeTile(14, 22));
    assertTrue(map.isItemTile(17, 26));
    assertFalse(map.isPit(14, 26) || map.isChangeTile(14, 26) || map.isItemTile(14, 26) || map.isSolid(14, 26));
    assertTrue(map.isSolid(0, 22));
  }

  @Test
  public void eachLevelHasItsExitRule() {
    // Each row is the tile before the exit, then the facing: {tx, ty, dir}.
    int exits[][] = {{10, 2, 1}, {13, 13, 0}, {1, 3, 0}, {4, 2, 1}};
    for(int n = 0; n < 4; n++) {
      Host.level(n);
      InvisibleManCanvas canvas = Host.canvas;
      int tx = exits[n][0];
      int ty = exits[n][1];
      Host.put(tx, ty, exits[n][2]);
      canvas.invisibleMode = true;
      assertFalse("level " + n + " without its item", canvas.isSwitchTile(tx, ty));
      // Level n's item flag sits at index levelCount - 1 - n, so level 0 uses index 3.
      canvas.itemCollected[canvas.levelCount - 1 - n] = true;
      assertTrue("level " + n, canvas.isSwitchTile(tx, ty));
      canvas.invisibleMode = false;
      assertFalse("level " + n + " while visible", canvas.isSwitchTile(tx, ty));
      canvas.invisibleMode = true;
      // Level 1's exit is not checked facing away; 3 - dir turns 0 into 3 and 1 into 2.
      if(n != 1) {
        Host.put(tx, ty, 3 - exits[n][2]);
        assertFalse("level " + n + " facing away", canvas.isSwitchTile(tx, ty));
      }
      assertFalse("level " + n + " elsewhere", canvas.isSwitchTile(tx + 1, ty + 1));
    }
  }

  @Test
  public void piecesLieUntilTakenAndStayTaken() {
    LevelMap map = Host.level(0);
    InvisibleManCanvas canvas = Host.canvas;
    assertEquals(0, map.pieceAt(12, 24));
    assertEquals(1, map.pieceAt(16, 24));
    assertEquals(2, map.pieceAt(12, 28));
    assertEquals(3, map.pieceAt(16, 28));
    assertEquals(-1, map.pieceAt(14, 26));
    // Taken as updateTick takes it.
    canvas.pieceCarried[1] = true;
    canvas.pieceTileX[1] = -1;
    canvas.pieceTileY[1] = -1;
    assertEquals(-1, map.pieceAt(16, 24));
    // pieceCarried outlives loadLevel, so the reloaded level 0 leaves piece 1 off the map.
    canvas.loadLevel(0);
    assertEquals(-1, canvas.level.pieceAt(16, 24));
    assertEquals(0, canvas.level.pieceAt(12, 24));
    // Level 1 has no pieces: what lies on level 0 is not carried over.
    canvas.loadLevel(1);
    assertEquals(-1, canvas.level.pieceAt(12, 24));
  }

  @Test
  public void theViewHoldsEveryTileOnScreenAndStaysOnTheMap() {
    LevelMap map = Host.level(0);
    InvisibleManCanvas canvas = Host.canvas;
    int centres[][] = {{14, 26}, {0, 0}, {10, 10}, {19, 29}};
    for(int c = 0; c < centres.length; c++) {
      canvas.centerCamera(centres[c][0], centres[c][1]);
      // Despite the names, firstRow..lastRow bounds tx against tileCols and firstCol..lastCol
      // bounds ty against tileRows.
      assertTrue(map.firstRow >= 0 && map.lastRow < map.tileCols && map.firstCol >= 0 && map.lastCol < map.tileRows);
      for(int tx = 0; tx < map.tileCols; tx++) {
        for(int ty = 0; ty < map.tileRows; ty++) {
          int sx = map.screenX(canvas, map.mapWidth, tx, ty);
          // screenY is not scrolled, so scrollY is subtracted here.
          int sy = map.screenY(tx, ty) - canvas.scrollY;
          boolean onScreen = sx >= 0 && sx < canvas.canvasWidth && sy >= 0 && sy < canvas.canvasHeight;
          boolean inView = tx >= map.firstRow && tx <= map.lastRow && ty >= map.firstCol && ty <= map.lastCol;
          // Only one direction is checked: a tile in view may still be off screen, but one out of
          // view never may be on it.
          assertTrue(tx + "," + ty, inView || !onScreen);
        }
      }
    }
    // Centred on (19,29), the far corner is out of view.
    assertFalse(map.firstRow == 0 && map.firstCol == 0);
  }
}
