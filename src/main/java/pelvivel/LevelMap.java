/*
 * Loads a level's text map and parses it into tile codes kept on the canvas. It then answers what
 * the game asks of the map: what lies on a tile, whether a step is open, and where a tile sits in
 * map pixels and back. updateView works out from the canvas's scroll the range of tiles the screen
 * covers. draw and drawActors paint only that range: tiles first, then the item, the pieces, the
 * mark and the actors. parse must run before initTiles, the view and any coordinate call, because
 * they all use tileCols, tileRows and mapWidth.
 */
package pelvivel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level's map on an isometric diamond grid. Tile (tx,ty) is levelTiles[level][tx][ty];
 * direction 0 is tx-1 (screen up-right), 1 is ty-1 (up-left), 2 is tx+1 (down-left) and 3 is
 * ty+1 (down-right).
 *
 * The map file is text, one line a ty (each ending with LF), one character a tx:
 * '.' floor (0), '#' wall (1), 'O' pit (2), 'C' change tile (3), 'I' the level's item (4),
 * 'E' level 1's exit (13), 'D' door (127), '0'..'3' watcher markers (80..83), '4'..'7' walker
 * markers (90..93), and 't', 'b', 'c', 'h' the four pieces lying on the floor. Any other
 * character is floor.
 */
public class LevelMap {

  public LevelMap(InvisibleManCanvas canvas, String path, int[] tileIds) {
    this.canvas = canvas;
    this.tileIds = tileIds;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The whole resource is read into mapData byte by byte, and parse is handed it later.
    try {
      InputStream in = getClass().getResourceAsStream(path);
      for(int b = in.read(); b != -1; b = in.read()) {
        bytes.write(b);
      }
      in.close();
    } catch(IOException e) {
    }
    mapData = bytes.toByteArray();
  }

  /**
   * Fills levelTiles[levelIndex] and the map's size. A piece that is not taken lies where this
   * map puts it, or nowhere when the map has none.
   */
  void parse(byte[] data) {
    tileCols = 0;
    tileRows = 0;
    int len = 0;
    // Rows are counted by LF, so a last line without one is not part of the map. tileCols is the
    // longest line with CRs left out, and shorter lines keep floor (0) at their end.
    for(int i = 0; i < data.length; i++) {
      if(data[i] == '\n') {
        tileRows++;
        tileCols = Math.max(tileCols, len);
        len = 0;
      } else if(data[i] != '\r') {
        len++;
      }
    }
    // Every piece not carried is cleared first, so a piece this map does not show lies nowhere.
    for(int i = 0; i < canvas.pieceCount; i++) {
      if(!canvas.pieceCarried[i]) {
        canvas.pieceTileX[i] = -1;
        canvas.pieceTileY[i] = -1;
      }
    }
    byte tiles[][] = new byte[tileCols][tileRows];
    int tx = 0;
    int ty = 0;
    for(int i = 0; i < data.length && ty < tileRows; i++) {
      if(data[i] == '\n') {
        tx = 0;
        ty++;
      } else if(data[i] != '\r') {
        // Piece letters are not in LEGEND, so the tile under a piece is floor.
        int piece = PIECES.indexOf(data[i]);
        if(piece >= 0 && !canvas.pieceCarried[piece]) {
          canvas.pieceTileX[piece] = tx;
          canvas.pieceTileY[piece] = ty;
        }
        int code = LEGEND.indexOf(data[i]);
        tiles[tx++][ty] = code >= 0 ? CODES[code] : 0;
      }
    }
    canvas.levelTiles[canvas.levelIndex] = tiles;
    // Each tile adds half its width and half its height along both axes: 20 columns and 12 rows
    // give a 512 by 256 map.
    mapWidth = (tileCols + tileRows) * tileWidth / 2;
    mapHeight = (tileCols + tileRows) * tileHeight / 2;
  }

  /**
   * The map draws three layers: its tiles (the images of tileIds, loaded here into slots 50 on),
   * the sprites lying on them (the item, image 40, and the pieces, image 26) and the mark of
   * image 19 on targetTileX/Y. Each flag turns its layer on.
   */
  void loadLayers(boolean tiles, boolean sprites, boolean mark) {
    drawTiles = tiles;
    drawSprites = sprites;
    drawMark = mark;
    for(int i = 0; tiles && i < tileIds.length; i++) {
      // Tile images take slots 50 on, each named by its id as a string.
      canvas.loadImage(TILE_SLOT + i, String.valueOf(tileIds[i]));
    }
  }

  /**
   * Which of tileIds draws each tile: a code below tileIds.length its own, the door the last,
   * any other code (markers, the exit on a short list) the floor's.
   */
  void initTiles() {
    byte tiles[][] = canvas.levelTiles[canvas.levelIndex];
    tileImage = new byte[tileCols][tileRows];
    for(int tx = 0; tx < tileCols; tx++) {
      for(int ty = 0; ty < tileRows; ty++) {
        int code = tiles[tx][ty];
        // Example with six tileIds: the door (127) draws with image 5, code 3 with image 3, and
        // the exit (13) and the markers (80..93) with image 0.
        if(code == 127) {
          code = tileIds.length - 1;
        } else if(code < 0 || code >= tileIds.length) {
          code = 0;
        }
        tileImage[tx][ty] = (byte)code;
      }
    }
  }

  void refresh() {
    initTiles();
  }

  void initView() {
    updateView();
  }

  /**
   * Tile coordinates are linear in the pixel's, so the screen's four corners bound the tiles in
   * view.
   */
  void updateView() {
    int left = canvas.scrollX;
    int top = canvas.scrollY;
    int right = left + canvas.canvasWidth;
    int bottom = top + canvas.canvasHeight;
    // tx grows down and to the left and ty down and to the right. So the top-right corner gives
    // the least tx, the bottom-left the greatest, the top-left the least ty and the bottom-right
    // the greatest. clamp keeps each one on the map.
    firstRow = clamp(toTileX(right, top), tileCols);
    lastRow = clamp(toTileX(left, bottom), tileCols);
    firstCol = clamp(toTileY(left, top), tileRows);
    lastCol = clamp(toTileY(right, bottom), tileRows);
  }

  void unload(boolean releaseTiles, boolean releaseSprites) {
    for(int i = 0; releaseTiles && i < tileIds.length; i++) {
      canvas.images[TILE_SLOT + i] = null;
    }
    // Releasing a layer also stops it being drawn; a layer that is not released keeps its flag.
    drawTiles &= !releaseTiles;
    drawSprites &= !releaseSprites;
    System.gc();
  }

  /**
   * Paints the tiles in view into the back buffer, then the item and pieces lying on them and the
   * mark. The caller has set the clip.
   */
  void draw(Graphics g) {
    // Painted tx by tx with ty inside. The fields named row hold tx and those named col hold ty.
    for(int tx = firstRow; drawTiles && tx <= lastRow; tx++) {
      for(int ty = firstCol; ty <= lastCol; ty++) {
        drawOnTile(g, canvas.images[TILE_SLOT + tileImage[tx][ty]], 0, 1, tx, ty, false);
      }
    }
    for(int tx = firstRow; drawSprites && tx <= lastRow; tx++) {
      for(int ty = firstCol; ty <= lastCol; ty++) {
        if(isItemTile(tx, ty)) {
          drawOnTile(g, canvas.images[40], 0, 1, tx, ty, true);
        }
      }
    }
    // Piece i draws cell i of image 26, which is cut into pieceCount cells.
    for(int i = 0; drawSprites && i < canvas.pieceCount; i++) {
      if(canvas.pieceTileX[i] >= 0) {
        drawOnTile(g, canvas.images[26], i, canvas.pieceCount, canvas.pieceTileX[i], canvas.pieceTileY[i], true);
      }
    }
    // A negative targetTileX means there is no mark.
    if(drawMark && canvas.targetTileX >= 0) {
      drawOnTile(g, canvas.images[19], 0, 1, canvas.targetTileX, canvas.targetTileY, true);
    }
  }

  /**
   * Draws cell of an image cut into count equal cells side by side, centred on the tile's centre
   * or, when stand is set, standing on it.
   */
  void drawOnTile(Graphics g, Image image, int cell, int count, int tx, int ty, boolean stand) {
    if(image == null) {
      return;
    }
    int w = image.getWidth() / count;
    int h = image.getHeight();
    // screenY leaves the scroll in, so it is taken off here. With stand set the image's bottom
    // sits on the tile's centre; otherwise its middle does.
    int x = screenX(canvas, mapWidth, tx, ty) - w / 2;
    int y = screenY(tx, ty) - canvas.scrollY - (stand ? h : h / 2);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The clip narrows to one cell and the image is drawn shifted left by cell widths, so only
    // that cell shows. The caller's clip is then put back.
    g.clipRect(x, y, w, h);
    g.drawImage(image, x - cell * w, y, Graphics.LEFT | Graphics.TOP);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Paints the queued actors: the background ones (all among the first split) first, then the
   * others in the queue's painter's order.
   */
  void drawActors(Graphics g, Actor queue[], int split) {
    for(int i = 0; i < split; i++) {
      if(queue[i].isBackground()) {
        drawActor(g, queue[i]);
      }
    }
    for(int i = 0; i < canvas.actorQueueCount; i++) {
      if(!queue[i].isBackground()) {
        drawActor(g, queue[i]);
      }
    }
    // drawActor leaves the clip on the last actor's frame, so it is reset to the whole canvas.
    g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
  }

  void drawActor(Graphics g, Actor actor) {
    if(actor == canvas.hero) {
      drawHero(g, actor);
      return;
    }
    Image image = Actor.frames[actor.kind];
    if(image == null) {
      return;
    }
    int w = image.getWidth() / Actor.frameCounts[actor.kind];
    // The clip holds one frame, and the strip slides left so that frame falls inside it.
    g.setClip(actor.left(), actor.top(), w, image.getHeight());
    g.drawImage(image, actor.left() - actor.frame * w, actor.top(), Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The hero is his shadow (image 27) and the pieces he wears (images 22..25), each lifted by
   * frameWidths; in invisible mode image 28 as well, its left half facing 0 and 1, its right half
   * facing 2 and 3. He is not drawn during the blink, and a pit slide cuts him at the pit's edge.
   */
  void drawHero(Graphics g, Actor hero) {
    if(canvas.heroHidden) {
      return;
    }
    int x = hero.posX - canvas.scrollX;
    int y = hero.posY - canvas.scrollY;
    // The clip's bottom is the whole canvas, or, while slideDistance is not 10000, slideDistance
    // plus the hero's height.
    int bottom = canvas.canvasHeight;
    if(canvas.slideDistance != 10000) {
      bottom = canvas.slideDistance + heroHeight();
    }
    Image image = canvas.images[27];
    if(image != null) {
      g.setClip(0, 0, canvas.canvasWidth, bottom);
      g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    for(int i = 0; i < canvas.pieceCount; i++) {
      image = canvas.images[22 + i];
      if(canvas.pieceWorn[i] && image != null) {
        // The frame comes from the piece's sequence at the canvas's shared animation step.
        // frameWidths lifts the piece above the feet by the amount offsetForFacing picks.
        int frame = canvas.spriteSequences[i][canvas.animStep];
        int w = frameWidth(hero.facing, frame, i);
        int left = x - (w >> 1) + frameOffsetX(hero.facing, i, frame);
        int top = y - canvas.frameWidths[i][canvas.offsetForFacing(frame)] - image.getHeight();
        // Each piece sets the clip again before narrowing it, because clipRect only intersects
        // with what is already set.
        g.setClip(0, 0, canvas.canvasWidth, bottom);
        g.clipRect(left, top, w, image.getHeight());
        g.drawImage(image, left - frameSourceX(hero.facing, frame, i), top, Graphics.LEFT | Graphics.TOP);
      }
    }
    image = canvas.images[28];
    if(canvas.invisibleMode && image != null) {
      int w = image.getWidth() >> 1;
      int left = canvas.targetLeft - canvas.scrollX;
      int top = canvas.heroScreenY - canvas.scrollY;
      g.setClip(0, 0, canvas.canvasWidth, bottom);
      g.clipRect(left, top, w, image.getHeight());
      // For facing 2 or 3 the image is drawn one half width further left, which brings its right
      // half under the clip.
      g.drawImage(image, hero.facing < 2 ? left : left - w, top, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * A piece's strip holds frameCounts[piece] frames for each facing in turn; a frame past the
   * count (the inventory asks for frame 1 of every piece) wraps.
   */
  int frameIndex(int facing, int frame, int piece) {
    // With three frames a facing, facing 2 and frame 4 give 2*3 + 4 % 3 = 7.
    return facing * canvas.frameCounts[piece] + frame % canvas.frameCounts[piece];
  }

  int frameSourceX(int facing, int frame, int piece) {
    return canvas.spriteFrameOffsets[piece][frameIndex(facing, frame, piece)];
  }

  int frameWidth(int facing, int frame, int piece) {
    int i = frameIndex(facing, frame, piece);
    // spriteFrameOffsets holds a start for each frame plus one end, so frame i spans offsets i to
    // i+1.
    return canvas.spriteFrameOffsets[piece][i + 1] - canvas.spriteFrameOffsets[piece][i];
  }

  /**
   * directionDeltas holds, for each facing in turn, the piece's shift from the hero's centre in
   * each frame.
   */
  int frameOffsetX(int facing, int piece, int frame) {
    // Twelve entries give a stride of 3, so with three frames a facing, facing 1 in frame 2 reads
    // entry 5.
    int stride = canvas.directionDeltas[piece].length / 4;
    return canvas.directionDeltas[piece][facing * stride + frame % canvas.frameCounts[piece]];
  }

  /**
   * columnOffsets splits the hero from his feet up into bands: he is as tall as they reach and as
   * wide as the widest.
   */
  int heroHeight() {
    return canvas.columnOffsets[canvas.columnOffsets.length - 1];
  }

  int heroWidth() {
    int w = 0;
    // The last entry only ends the top band, so the bands run 0..length-2.
    for(int i = 0; i < canvas.columnOffsets.length - 1; i++) {
      w = Math.max(w, canvas.columnSpan(i));
    }
    return w;
  }

  /**
   * Map pixel of a tile's centre, where an actor standing on it has his feet. The map is
   * mapWidth wide; tile (tileCols-1, 0) touches its left edge.
   */
  int pixelX(int mapWidth, int tx, int ty) {
    // A step in tx moves half a tile's width left and a step in ty half a width right. Tile (0,
    // tileRows-1) has its centre half a tile from the map's right edge.
    return mapWidth - (tileRows - ty + tx) * tileWidth / 2;
  }

  int pixelY(int tx, int ty) {
    // Both steps move down half a tile's height, so with 16-pixel tiles tile (0, 0) sits at y 8.
    return (tx + ty + 1) * tileHeight / 2;
  }

  int screenX(InvisibleManCanvas canvas, int mapWidth, int tx, int ty) {
    return pixelX(mapWidth, tx, ty) - canvas.scrollX;
  }

  int screenY(int tx, int ty) {
    return pixelY(tx, ty);
  }

  /**
   * The tile whose diamond holds the pixel: the inverse of pixelX/pixelY, rounded to the nearest
   * tile. Pixels off the map give tiles off it.
   */
  int toTileX(int px, int py) {
    int dx = px - pixelX(mapWidth, 0, 0);
    int dy = py - pixelY(0, 0);
    // With 32x16 tiles, one step toward tx+1 is dx -16, dy +8. That gives 2*(256+256)+512 = 1536,
    // and 1536/1024 = 1. Adding half the divisor rounds to the nearest tile.
    return floorDiv(2 * (dy * tileWidth - dx * tileHeight) + tileWidth * tileHeight, 2 * tileWidth * tileHeight);
  }

  int toTileY(int px, int py) {
    int dx = px - pixelX(mapWidth, 0, 0);
    int dy = py - pixelY(0, 0);
    return floorDiv(2 * (dy * tileWidth + dx * tileHeight) + tileWidth * tileHeight, 2 * tileWidth * tileHeight);
  }

  static int floorDiv(int a, int b) {
    // Rounds toward minus infinity where / rounds toward zero: -1 over 1024 gives -1, not 0.
    // Pixels just off the map therefore give negative tiles rather than tile 0.
    return a >= 0 ? a / b : (a - b + 1) / b;
  }

  static int clamp(int value, int size) {
    // Keeps the value in 0..size-1; with size 0 the result is still 0.
    return Math.max(0, Math.min(value, size - 1));
  }

  boolean inBounds(int tx, int ty) {
    return tx >= 0 && ty >= 0 && tx < tileCols && ty < tileRows;
  }

  int tileAt(int tx, int ty) {
    return inBounds(tx, ty) ? canvas.levelTiles[canvas.levelIndex][tx][ty] : -1;
  }

  /**
   * Off the map counts as solid.
   */
  boolean isSolid(int tx, int ty) {
    return !inBounds(tx, ty) || tileAt(tx, ty) == 1;
  }

  boolean isPit(int tx, int ty) {
    // Off the map tileAt gives -1, so it is not a pit.
    return tileAt(tx, ty) == 2;
  }

  boolean isChangeTile(int tx, int ty) {
    return tileAt(tx, ty) == 3;
  }

  boolean isItemTile(int tx, int ty) {
    return tileAt(tx, ty) == 4;
  }

  /**
   * The piece lying on the tile, else -1. A taken piece lies nowhere (-1, -1).
   */
  int pieceAt(int tx, int ty) {
    for(int i = 0; i < canvas.pieceCount; i++) {
      if(canvas.pieceTileX[i] == tx && canvas.pieceTileY[i] == ty) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A new direction only turns the hero; otherwise his next step must end on the map and off
   * any wall.
   */
  boolean canMove(int dir) {
    Actor hero = canvas.hero;
    if(hero.facing != dir) {
      return true;
    }
    // Unlike an actor's isBlocked, this tests the tile where the step ends rather than the next
    // tile, and it lets the hero onto a pit.
    int x = hero.posX + stepSignX[dir] * canvas.stepDx;
    int y = hero.posY + stepSignY[dir] * canvas.stepDy;
    return !isSolid(toTileX(x, y), toTileY(x, y));
  }

  void onHeroMoved() {
    canvas.pendingCatchCheck = true;
  }

  boolean isActorVisible(Actor actor) {
    // Visible means the actor's tile falls in the range updateView last set, whatever its pixels.
    int tx = toTileX(actor.posX, actor.posY);
    int ty = toTileY(actor.posX, actor.posY);
    return tx >= firstRow && tx <= lastRow && ty >= firstCol && ty <= lastCol;
  }

  static int tileWidth = 32;
  static int tileHeight = 16;
  /**
   * Pixel signs of a step in each direction; a step is stepUnit times the canvas's multiplier.
   */
  static int stepSignX[] = {1, -1, -1, 1};
  static int stepSignY[] = {-1, -1, 1, 1};
  /**
   * LEGEND's characters line up with CODES: '.' is 0, 'D' is 127, '7' is 93.
   */
  static final String LEGEND = ".#OCIED01234567";
  static final byte CODES[] = {0, 1, 2, 3, 4, 13, 127, 80, 81, 82, 83, 90, 91, 92, 93};
  static final String PIECES = "tbch";
  static final int TILE_SLOT = 50;
  InvisibleManCanvas canvas;
  int tileIds[];
  byte mapData[];
  /**
   * Per tile, the index into tileIds that initTiles picked.
   */
  byte tileImage[][];
  boolean drawTiles;
  boolean drawSprites;
  boolean drawMark;
  int tileCols;
  int tileRows;
  int mapWidth;
  int mapHeight;
  /**
   * The view's tx range (firstRow..lastRow) and ty range (firstCol..lastCol), both inclusive.
   */
  int firstRow;
  int lastRow;
  int firstCol;
  int lastCol;
  int stepUnitX = 2;
  int stepUnitY = 1;
}
