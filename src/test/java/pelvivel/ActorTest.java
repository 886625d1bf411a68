/*
 * Checks the actors' rules on a level set up without the game loop. levelWithActors loads level 0,
 * places the hero and camera, and spawns the markers' actors. frame runs the actor half of one
 * loop iteration. Each test drives frames, sometimes sleeping past a pace shortened through
 * setFrameDelay, and then reads state, facing, position and the canvas's focus.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The actors of level 0, spawned from its markers and run through the canvas's own calls as one
 * frame of gameLoop makes them. Near (8,11): a watcher at (6,10) facing 0, walkers at (10,14)
 * facing 0 and (11,6) facing 3.
 */
public class ActorTest {

  static InvisibleManCanvas canvas;

  static LevelMap levelWithActors() {
    LevelMap map = Host.level(0);
    canvas = Host.canvas;
    // resetState leaves it, as the canvas does between games.
    canvas.attached = false;
    Host.put(8, 11, 0);
    canvas.centerCamera(7, 10);
    canvas.spawnActors();
    canvas.rebuildActorQueue();
    return map;
  }

  static Actor actorAt(int tx, int ty) {
    // Actors are found by their spawn tile, which stays fixed while they walk.
    for(int i = 0; i < InvisibleManCanvas.actorSlots; i++) {
      if(canvas.actorActive[i] && canvas.actors[i].tileRow == tx && canvas.actors[i].tileCol == ty) {
        return canvas.actors[i];
      }
    }
    return null;
  }

  /** One frame of gameLoop's actor part. */
  static void frame() {
    canvas.frameTime = System.currentTimeMillis();
    canvas.updateFocusSelection();
    for(int i = 0; i < InvisibleManCanvas.actorSlots; i++) {
      canvas.updateActor(i);
    }
    // updateFocus runs only when some actor turned or stepped in this frame, because update raises
    // pendingRefresh then.
    if(canvas.focus != null && canvas.pendingRefresh) {
      canvas.updateFocus();
      canvas.pendingRefresh = false;
    }
  }

  @Test
  public void aWalkerTurnsBackAtAWall() {
    LevelMap map = levelWithActors();
    Actor walker = actorAt(10, 14);
    assertNotNull(walker);
    assertEquals(0, walker.kind);
    boolean turned = false;
    // Sixty frames bound the walk, and on every frame the walker must be off any wall.
    for(int i = 0; i < 60 && !turned; i++) {
      frame();
      assertFalse(map.isSolid(map.toTileX(walker.posX, walker.posY), map.toTileY(walker.posX, walker.posY)));
      turned = walker.facing == 2;
    }
    assertTrue(turned);
    // It turned on the last tile before the wall at (0,14).
    assertEquals(1, map.toTileX(walker.posX, walker.posY));
    assertEquals(14, map.toTileY(walker.posX, walker.posY));
  }

  @Test
  public void aWatcherStandsAndTurnsAtItsPace() {
    levelWithActors();
    Actor watcher = actorAt(6, 10);
    assertEquals(1, watcher.kind);
    // Frame delays are static per kind, so this shortens the pace of every watcher.
    canvas.mainActorFactory.setFrameDelay(1, 300L);
    frame();
    // The first frame after the spawn counts as a turn, so the position is read after it.
    int x = watcher.posX;
    frame();
    assertEquals(0, watcher.facing);
    assertEquals(0, watcher.phase);
    // 350 ms passes the 300 ms pace, so the watcher makes one quarter turn, from 0 to 1, without
    // stepping.
    Host.sleep(350);
    frame();
    assertEquals(1, watcher.facing);
    assertEquals(1, watcher.phase);
    assertEquals(x, watcher.posX);
  }

  @Test
  public void aWatcherSeesTheHeroInItsViewBlockAndComesAfterHim() {
    LevelMap map = levelWithActors();
    Actor watcher = actorAt(6, 10);
    canvas.invisibleMode = true;
    // Behind it, he is not seen.
    Host.put(8, 10, 0);
    frame();
    frame();
    assertFalse(canvas.attached);
    // Two tiles ahead, he is.
    Host.put(4, 10, 0);
    frame();
    assertTrue(canvas.attached);
    assertEquals(watcher, canvas.focus);
    assertEquals(0, watcher.state);
    // A pace later it walks toward him, and the canvas has it chase him.
    canvas.mainActorFactory.setFrameDelay(1, 100L);
    Host.sleep(150);
    frame();
    frame();
    assertEquals(3, watcher.state);
    // Facing 0 moves toward larger pixel x, so being past the start tile's centre shows it stepped
    // toward (4,10).
    assertTrue(watcher.posX > map.pixelX(map.mapWidth, 6, 10));
  }

  @Test
  public void aCatchCostsOneEnergyAndStartsTheBlinkOnlyWhenAPieceIsWorn() {
    levelWithActors();
    Actor watcher = actorAt(6, 10);
    Host.put(6, 10, 0);
    // Both energy clocks start now, so only a catch can change the energy.
    canvas.lastDrainMillis = canvas.lastRegenMillis = System.currentTimeMillis();
    frame();
    frame();
    // Nothing worn: nothing to catch.
    canvas.pendingCatchCheck = true;
    canvas.updateTick();
    assertEquals(10, canvas.energy);
    assertFalse(canvas.blinking);
    canvas.pieceCarried[0] = canvas.pieceWorn[0] = true;
    canvas.pendingCatchCheck = true;
    canvas.updateTick();
    assertEquals(9, canvas.energy);
    assertTrue(canvas.blinking);
    assertTrue(canvas.heroHidden);
    // The watcher turns about.
    assertEquals(2, watcher.facing);
  }

  @Test
  public void aLostFocusGoesBackToItsRound() {
    levelWithActors();
    Actor watcher = actorAt(6, 10);
    frame();
    assertEquals(watcher, canvas.focus);
    watcher.state = 3;
    for(int i = 0; i < InvisibleManCanvas.actorSlots; i++) {
      // Clears only the watcher's slot and leaves the others as they are.
      canvas.actorActive[i] &= canvas.actors[i] != watcher;
    }
    frame();
    assertEquals(null, canvas.focus);
    assertEquals(4, watcher.state);
    canvas.mainActorFactory.setFrameDelay(1, 100L);
    Host.sleep(150);
    // Called directly once the pace has passed, the watcher, back on its round, turns a quarter
    // from 0 to 1.
    watcher.update();
    assertEquals(1, watcher.facing);
  }

  @Test
  public void theQueueIsSortedIntoPaintersOrder() {
    LevelMap map = levelWithActors();
    // Tile x 3, 1, 2, 4: after the first swap, the next compares with the entry now in front.
    int tx[] = {3, 1, 2, 4};
    for(int i = 0; i < tx.length; i++) {
      // The first four queue entries are moved onto tiles along ty 12.
      canvas.actorQueue[i].placeAt(map.mapWidth, tx[i], 12);
    }
    canvas.actorQueueCount = tx.length;
    canvas.sortActorQueue();
    for(int i = 0; i < tx.length; i++) {
      assertEquals(i + 1, map.toTileX(canvas.actorQueue[i].posX, canvas.actorQueue[i].posY));
    }
  }
}
