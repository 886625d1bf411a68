/*
 * Moves and draws one figure on the isometric map. reset puts it on its spawn tile, update runs
 * once a frame to turn, step or chase the hero and tells the canvas when anything changed, and
 * animate cycles its sprite frames. All actors of a kind share a static sprite strip, frame count
 * and delay. That delay paces both the turning in update and the frame cycling in animate, each on
 * its own clock. Positions are the map pixels of the feet, and left, top, right and bottom turn
 * them into screen edges through the canvas's scroll.
 */
package pelvivel;

import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the hero (kind 3) or an actor spawned from a marker. Kinds 0, 2 and 4
 * walk their round, turning back at a wall, a pit or the map's edge; kind 1 stands and turns a
 * quarter every pace. state 4 is that round, 0 it has just seen the hero (it faces him and goes
 * after him a pace later), 3 it chases him, 1 it is alerted (it faces him for a pace, then goes
 * back to its round). It turns only on a tile's centre and walks a hero's step a frame. phase is
 * 1 after an update in which it turned or stepped, 0 while it stands.
 */
public class Actor {

  public Actor(InvisibleManCanvas canvas) {
    this(canvas, 0);
  }

  public Actor(InvisibleManCanvas canvas, int kind) {
    this.canvas = canvas;
    this.kind = kind;
    state = 4;
  }

  /**
   * The sprite of a kind is a strip of frameCount frames side by side.
   */
  void loadSprite(String name, int frameCount, int kind, int imageSlot) {
    canvas.loadImage(imageSlot, name);
    // The strip goes into the static arrays, so one call serves every actor of that kind.
    frames[kind] = canvas.images[imageSlot];
    frameCounts[kind] = frameCount;
  }

  void setFrameDelay(int kind, long millis) {
    frameDelays[kind] = millis;
  }

  void spawn(int kind, int parent, int row, int col, int direction) {
    this.kind = kind;
    tileRow = row;
    tileCol = col;
    spawnFacing = direction;
    reset();
  }

  void placeAt(int mapWidth, int tx, int ty) {
    posX = canvas.level.pixelX(mapWidth, tx, ty);
    posY = canvas.level.pixelY(tx, ty);
  }

  void reset() {
    placeAt(canvas.level.mapWidth, tileRow, tileCol);
    facing = spawnFacing;
    // Being placed counts as a move, so the canvas takes its view block on its first update.
    lastFacing = -1;
    state = 4;
    lastState = state;
    phase = 0;
    frame = 0;
    moved = true;
    // Both clocks restart here, so the first pace and the first frame change each come a full
    // delay after the spawn.
    lastMillis = lastFrameMillis = System.currentTimeMillis();
  }

  void update() {
    long now = System.currentTimeMillis();
    // A state set from outside restarts the pace clock, so an actor that has just been alerted or
    // set chasing waits a full delay from that moment.
    if(state != lastState) {
      lastState = state;
      lastMillis = now;
    }
    LevelMap level = canvas.level;
    // The old position, kept so phase can tell whether this update moved it.
    int x = posX;
    int y = posY;
    int tx = level.toTileX(posX, posY);
    int ty = level.toTileY(posX, posY);
    boolean paced = now - lastMillis >= frameDelays[kind];
    if(posX != level.pixelX(level.mapWidth, tx, ty) || posY != level.pixelY(tx, ty)) {
      // Between two tiles it always goes on to the next centre.
      step();
    } else if(state == 0 || state == 1 || state == 3) {
      // Tile offset to the hero. The larger axis picks the facing and a tie goes to tx, so hx -2,
      // hy 1 gives facing 0 and hx 1, hy -1 gives facing 2. On the hero's own tile it keeps its
      // facing.
      int hx = level.toTileX(canvas.hero.posX, canvas.hero.posY) - tx;
      int hy = level.toTileY(canvas.hero.posX, canvas.hero.posY) - ty;
      if(hx != 0 || hy != 0) {
        if(Math.abs(hx) >= Math.abs(hy)) {
          facing = hx < 0 ? 0 : 2;
        } else {
          facing = hy < 0 ? 1 : 3;
        }
        // It still turns toward him when the next tile is a wall or pit, but it does not step.
        if((state == 3 || (state == 0 && paced)) && !isBlocked(tx, ty)) {
          step();
        }
      }
      if(state == 1 && paced) {
        state = 4;
        // Setting lastState here keeps the next update from restarting the clock for this change.
        lastState = state;
      }
    } else if(kind == 1) {
      if(paced) {
        facing = (facing + 1) % 4;
        // Restarting the clock puts the next quarter turn a full pace later.
        lastMillis = now;
      }
    } else {
      // If the way back is blocked as well, it flips its facing every update and never steps.
      if(isBlocked(tx, ty)) {
        facing = (facing + 2) % 4;
      }
      if(!isBlocked(tx, ty)) {
        step();
      }
    }
    // After reset lastFacing is -1, so the first update always counts as a change.
    phase = facing != lastFacing || posX != x || posY != y ? 1 : 0;
    lastFacing = facing;
    if(phase != 0) {
      moved = true;
      // Any turn or step asks the canvas to refresh and to check for a catch.
      canvas.pendingRefresh = true;
      canvas.pendingCatchCheck = true;
    }
  }

  boolean isBlocked(int tx, int ty) {
    int nx = canvas.stepXByDir(tx, facing);
    int ny = canvas.stepYByDir(ty, facing);
    return canvas.level.isSolid(nx, ny) || canvas.level.isPit(nx, ny);
  }

  void step() {
    posX += LevelMap.stepSignX[facing] * canvas.stepDx;
    posY += LevelMap.stepSignY[facing] * canvas.stepDy;
  }

  void animate() {
    long now = System.currentTimeMillis();
    if(now - lastFrameMillis >= frameDelays[kind]) {
      // Wraps over the kind's frame count: with 3 frames, frame 2 goes back to 0.
      frame = (frame + 1) % frameCounts[kind];
      lastFrameMillis = now;
    }
  }

  /**
   * Turns about.
   */
  void alert() {
    facing = (facing + 2) % 4;
  }

  /**
   * The point one tile ahead along its facing: (probeX, probeY + probeOffsetY).
   */
  void probe() {
    // Half a tile's width across and half its height up or down is one tile's step, so facing 0
    // gives (+16, -8) with 32x16 tiles. The fields are static, so each call overwrites the last.
    probeX = posX + LevelMap.stepSignX[facing] * LevelMap.tileWidth / 2;
    probeY = posY;
    probeOffsetY = LevelMap.stepSignY[facing] * LevelMap.tileHeight / 2;
  }

  int frameWidth() {
    // A 96-pixel strip of 3 frames gives frames 32 wide.
    return frames[kind].getWidth() / frameCounts[kind];
  }

  int left() {
    return posX - frameWidth() / 2 - canvas.scrollX;
  }

  int right() {
    return left() + frameWidth();
  }

  int top() {
    // The image stands on the feet point, a full image height above it.
    return bottom() - frames[kind].getHeight();
  }

  int bottom() {
    return posY - canvas.scrollY;
  }

  /**
   * Kind 4 keeps to the floor, under everybody else.
   */
  boolean isBackground() {
    return kind == 4;
  }

  /**
   * Indexed by kind 0..4.
   */
  static Image frames[] = new Image[5];
  static int frameCounts[] = new int[5];
  static long frameDelays[] = new long[5];
  static int probeX;
  static int probeY;
  static int probeOffsetY;
  InvisibleManCanvas canvas;
  int kind;
  int state;
  int lastState;
  int phase;
  int facing;
  int lastFacing;
  int spawnFacing;
  int posX;
  int posY;
  /**
   * Set on every placement, turn and step; this class never clears it.
   */
  boolean moved;
  /**
   * The spawn tile: reset passes tileRow to placeAt as tx and tileCol as ty.
   */
  int tileRow;
  int tileCol;
  int frame;
  /**
   * Pace clock for turning and chasing; lastFrameMillis is the animation's own clock.
   */
  long lastMillis;
  long lastFrameMillis;
}
