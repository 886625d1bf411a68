/*
 * Runs a tile-based game on a fixed-size back buffer. It holds key state, sound players, images,
 * the current LevelMap, the hero and up to actorSlots actors, plus the pieces the hero can carry
 * or wear and the energy they drain or restore. gameLoop drives each frame in this order: alert
 * and sound timers, blinking, handleInput turning keys into pendingAction, updateTick for tile
 * events, energy and life loss, focus selection and actor updates, then flushPending, which moves
 * the hero and repaints, with throttle pacing each pass at 150 ms. Everything is drawn into
 * backBuffer through bufferGraphics, and paint copies that to the screen, adding actors and HUD
 * only while midlet.inGame is true. Modal screens such as showPrompt, runInventory and
 * showTwoLineMessage take over the loop, clear inGame, and set needsRedraw when they exit;
 * setupBuffers must run before any drawing or setFont, and hero must be assigned before loadLevel.
 */
package pelvivel;

import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class InvisibleManCanvas extends FullCn {

  /**
   * Sets every table and flag to its starting value. The back buffer and fonts are not created
   * here but in setupBuffers, and hero and level are left null, so loadLevel and the game loop
   * cannot run until they are assigned.
   */
  public InvisibleManCanvas(PelviVel midlet) {
    level = null;
    mainActorFactory = null;
    maxLives = 3;
    lives = maxLives;
    modeNormal = 0;
    modePause = 1;
    mode = modeNormal;
    // Arrow and soft-key codes are negative, so isKeyDown looks them up in softKeyDown by
    // magnitude; keyLeftSoft -6, for example, reads softKeyDown[6].
    keyArrowUp = -1;
    keyArrowDown = -2;
    keyArrowLeft = -3;
    keyArrowRight = -4;
    keyLeftSoft = -6;
    keyRightSoft = -7;
    // getKeyCode(FIRE) asks the device for the key code bound to the fire game action.
    keyFire = getKeyCode(FIRE);
    // Codes 21 and 22 are positive and go to keyDown, giving each soft key a second code that
    // every soft-key check tests alongside keyLeftSoft and keyRightSoft.
    keyGameLeftSoft = 21;
    keyGameRightSoft = 22;
    // The game-action constants UP, DOWN, LEFT and RIGHT are used directly as keyDown indices, so
    // a key whose code equals one of them also counts as that direction.
    keyActionUp = UP;
    keyActionDown = DOWN;
    keyActionLeft = LEFT;
    keyActionRight = RIGHT;
    sized = true;
    messageVisible = false;
    levelIndex = 0;
    // Tile lists that loadLevel passes to LevelMap, one per level index 0 to 3.
    tilesLevel0 = new int[] {8, 13, 14, 1, 5, 11, 15, 31, 32};
    tilesLevel1 = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 31, 32};
    tilesLevel2 = new int[] {16, 17, 18, 19, 20, 21, 22, 23, 24};
    tilesLevel3 = new int[] {25, 26, 30, 27, 28, 29};
    needsRedraw = false;
    attached = false;
    // Milliseconds with no focus actor before updateFocusSelection drops attached.
    hideTimeout = 10000L;
    followPlayer = true;
    scrolling = false;
    // Minimum gap in ms between restarts of sound slot 1 in playPeriodicSound.
    soundInterval = 700L;
    pendingRefresh = false;
    blinkLimit = 4;
    blinkCount = 0;
    blinkDelay = 250L;
    blinking = false;
    quitRequested = false;
    alertDelay = 3000L;
    alertStepDelay = 200L;
    lastAlertMillis = 0L;
    alerted = false;
    freezeHud = false;
    alertLimit = 4;
    alertCount = alertLimit;
    // 10000 is the resting value that slideHero restores after a slide.
    slideDistance = 10000;
    forceEscape = false;
    pendingCatchCheck = true;
    onPiece = false;
    onSwitch = false;
    invisibleMode = false;
    onItem = false;
    endingShown = false;
    pieceCount = 4;
    // Both arrays are sized from pieceCount, so it must be set above.
    pieceWorn = new boolean[pieceCount];
    pieceCarried = new boolean[pieceCount];
    baseIdleMillis = 5000L;
    // Extra drain time per worn piece, indexed like pieceWorn and summed in totalIdleMillis.
    pieceDelays = new long[] {10000L, 10000L, 20000L, 4000L};
    energyRegenDelay = 5000L;
    hero = null;
    pieceTileX = new int[pieceCount];
    pieceTileY = new int[pieceCount];
    frameCounts = new int[] {3, 3, 3, 1};
    animSteps = 4;
    // Each row maps animStep 0..3 to a sprite frame for one piece, and piece 3 always uses frame
    // 0. animSteps must equal the row length.
    spriteSequences = new int[][] {{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 0, 0, 0}};
    animStep = 1;
    spriteFrameOffsets = new int[][] {{0, 11, 20, 28, 40, 49, 56, 63, 72, 84, 92, 100, 112},
        {0, 8, 18, 32, 41, 52, 67, 82, 93, 102, 116, 126, 134},
        {0, 14, 27, 40, 54, 68, 82, 96, 110, 123, 137, 150, 164}, {0, 9, 18, 27, 36}};
    restFrame = 1;
    frameWidths = new int[][] {{0, 0, 0, 0, 0, 0}, {9, 10, 10, 9, 10, 10}, {3, 4, 3, 4, 4, 4}, {22, 23, 22, 23, 24, 23}};
    directionDeltas = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, -1, -1, 0, -1, -1, -1, 1, 1, 0, 1, 1},
        {1, -2, -1, -1, -2, 0, -1, 2, 1, 1, 2, 0}, {1, -1, 0, -2, 0, 0, -1, 1, 0, 2, 0, 0}};
    // Read through columnSpan, which returns the gap between neighbouring entries: columnSpan(1) =
    // 26 - 10 = 16.
    columnOffsets = new int[] {0, 10, 26, 40};
    itemCursor = 0;
    itemSlots = new int[4];
    targetTileX = -1;
    targetTileY = -1;
    ghostOffsets = new int[] {0, 8, 16};
    levelCount = 4;
    // Per-level tile grids. The inner arrays are null here and must be filled before isSwitchTile,
    // assignActor or updateTick read levelTiles[levelIndex].
    levelTiles = new byte[levelCount][][];
    // Both arrays have actorSlots (4) entries. actorActive[i] says whether actors[i] takes part in
    // updates, spawning checks and focus selection.
    actors = new Actor[actorSlots];
    actorActive = new boolean[actorSlots];
    // Capacity 100 matches the limit checked in queueActor.
    actorQueue = new Actor[100];
    queueSortIndex = 0;
    blockSize = 3;
    focus = null;
    // 3 x 3 pattern read by probeDirection, rotated to the focus actor's facing. Its size must
    // equal blockSize.
    shapeMask = new int[][] {{1, 1, 1}, {1, 1, 1}, {0, 1, 0}};
    needsLevelLoad = false;
    // One flag per level, stored in reverse order: level L sets index levelCount - 1 - L.
    itemCollected = new boolean[levelCount];
    // noAction (-4500) marks that no movement key was seen this frame.
    pendingAction = noAction;
    resetRequested = false;
    heroHidden = false;
    dirty = false;
    // With maxEnergy 10 and 4 px per segment, the energy bar is 40 px wide and 6 px high.
    barSegmentWidth = 4;
    maxEnergy = 10;
    barHeight = 6;
    energy = maxEnergy;
    repaintPending = true;
    // Set 0 holds A-Z; set 1 holds A-Z in cells 0..25, "!?." in 26..28 and 0-9 in 29..38.
    glyphX = new int[][] {{0, 10, 20, 29, 39, 48, 57, 67, 77, 82, 92, 102, 111, 123, 135, 145, 154, 164, 174, 182, 191,
        202, 212, 228, 238, 248, 257},
        {0, 6, 11, 16, 22, 27, 32, 38, 44, 46, 50, 55, 59, 67, 73, 79, 84, 90, 95, 99, 105, 111, 117, 125, 131,
        137, 143, 145, 150, 152, 157, 162, 167, 172, 177, 182, 187, 192, 197, 202}};
    // Both arrays limit key codes to -149..149, as KEYPRESSED and KEYRELEASED do.
    keyDown = new boolean[150];
    softKeyDown = new boolean[150];
    // Image slots are fixed by index: 3 and 21 are the glyph strips for sets 1 and 0, 20 is the
    // life icon, 22 to 25 are the piece icons, 28 sizes the invisible-mode box, 29 holds the
    // button pair and 41 the title tile.
    images = new Image[100];
    // Ten sound slots. Slot 0 also means no active sound in activeSoundSlot, and all priorities
    // start at 0, so equal-priority requests preempt each other.
    soundPriorities = new int[10];
    soundStreams = new InputStream[10];
    activeSoundSlot = 0;
    volumeControls = new VolumeControl[10];
    players = new Player[10];
    soundVolume = 80;
    soundLoops = 1;
    // mainActorFactory is built with this canvas and later loads sprites in loadActorAssets.
    this.midlet = midlet;
    mainActorFactory = new Actor(this);
  }

  /**
   * Narrows the height to short. A slot that was never loaded, or was freed, throws
   * NullPointerException; imageWidth behaves the same way.
   */
  short imageHeight(int index) {
    return (short)images[index].getHeight();
  }

  short imageWidth(int index) {
    return (short)images[index].getWidth();
  }

  /**
   * Blanks the whole buffer, but only on frames that throttle marked ready, so a late frame skips
   * this work.
   */
  void clearBuffer() {
    if(frameReady == false) {
      return;
    } else {
      bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
      bufferGraphics.setColor(0, 0, 0);
      bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
      return;
    }
  }

  /**
   * Draws s from a bitmap font strip and returns its width. Set 0 uses image 21 and set 1 uses
   * image 3; each glyph is a clip window over the strip, with the strip shifted left by the
   * glyph's glyphX start. anchor < 0 draws from ax, 0 centres on ax, and > 0 ends at ax. Example:
   * "AB" in set 1 has widths 6 and 5, so advance = {0, 6, 11}; with spacing 1 the width is 11 +
   * 1*3 = 14, and centring shifts the text by -7.
   */
  int drawGlyphString(Graphics graphics, int ax, int ay, String s, int anchor, int spacing, int set) {
    int leading = 21;
    if(set == 1) {
      leading = 3;
    }
    // Upper-casing lets lower-case letters use the A-Z cells.
    String s2 = s.toUpperCase();
    int leadingOffset = 0;
    // advance[n] is the summed width of the first n characters, which is where character n starts
    // before spacing is added.
    int advance[] = new int[s2.length() + 1];
    advance[0] = 0;
    for(int n = 1; n <= s2.length(); n++) {
      char gi = s2.charAt(n - 1);
      if(gi >= 48 && gi <= 57) {
        advance[n] = advance[n - 1] + glyphWidths[set][29 + (gi - 48)];
      } else if(gi >= 65 && gi <= 90) {
        advance[n] = advance[n - 1] + glyphWidths[set][gi - 65];
      } else if(gi == 33) {
        advance[n] = advance[n - 1] + glyphWidths[set][26];
      } else if(gi == 63) {
        advance[n] = advance[n - 1] + glyphWidths[set][27];
      } else if(gi == 46) {
        advance[n] = advance[n - 1] + glyphWidths[set][28];
      } else {
        // Any other character, such as a space, advances 3 px, and the drawing loop below draws
        // nothing for it.
        advance[n] = advance[n - 1] + 3;
      }
    }

    for(int n = 0; n < s2.length(); n++) {
      if(anchor < 0) {
        leadingOffset = 0;
      }
      if(anchor == 0) {
        // Spacing is counted advance.length times, one more than the character count, both here
        // and in the returned width.
        leadingOffset = -((advance[advance.length - 1] + spacing * advance.length) >> 1);
      }
      if(anchor > 0) {
        leadingOffset = -(advance[advance.length - 1] + spacing * advance.length);
      }
      char gi = s2.charAt(n);
      if(gi >= '0' & gi <= '9') {
        // The clip limits drawing to this glyph's width, and the strip is offset so that the
        // glyph's cell lines up with the clip. Anchor 4 | 0x10 is LEFT | TOP.
        graphics.setClip((ax + advance[n]) + spacing * n + leadingOffset, ay, glyphWidths[set][29 + ((gi - 48) + 0)], images[leading].getHeight());
        graphics.drawImage(images[leading], (ax - glyphX[set][29 + (gi - 48)]) + advance[n] + spacing * n + leadingOffset, ay, 4 | 0x10);
      } else if(gi >= 'A' & gi <= 'Z') {
        graphics.setClip((ax + advance[n]) + spacing * n + leadingOffset, ay, glyphWidths[set][gi - 65], images[leading].getHeight());
        graphics.drawImage(images[leading], (ax - glyphX[set][gi - 65]) + advance[n] + spacing * n + leadingOffset, ay, 4 | 0x10);
      } else if(gi == 33) {
        graphics.setClip((ax + advance[n]) + spacing * n + leadingOffset, ay, glyphWidths[set][26], images[leading].getHeight());
        graphics.drawImage(images[leading], (ax - glyphX[set][26]) + advance[n] + spacing * n + leadingOffset, ay, 4 | 0x10);
      } else if(gi == 63) {
        graphics.setClip((ax + advance[n]) + spacing * n + leadingOffset, ay, glyphWidths[set][27], images[leading].getHeight());
        graphics.drawImage(images[leading], (ax - glyphX[set][27]) + advance[n] + spacing * n + leadingOffset, ay, 4 | 0x10);
      } else if(gi == 46) {
        graphics.setClip((ax + advance[n]) + spacing * n + leadingOffset, ay, glyphWidths[set][28], images[leading].getHeight());
        graphics.drawImage(images[leading], (ax - glyphX[set][28]) + advance[n] + spacing * n + leadingOffset, ay, 4 | 0x10);
      }
      // Restores the full-canvas clip so that later drawing is not confined to the last glyph.
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    return advance[advance.length - 1] + spacing * advance.length;
  }

  /**
   * Draws s in the system font, vertically centred on sy, and returns its pixel width whether or
   * not it was drawn. align 1, 0 and -1 select LEFT, HCENTER and RIGHT, each with TOP; any other
   * value keeps the previous textAnchor. The string is skipped unless -15 < sy < canvasHeight.
   */
  int drawLabel(Graphics graphics, int color, int sx, int sy, String s, int align) {
    if(align == 1) {
      textAnchor = 4 | 0x10;
    }
    if(align == 0) {
      textAnchor = 1 | 0x10;
    }
    if(align == -1) {
      textAnchor = 8 | 0x10;
    }
    if((sy < canvasHeight & sy > -15) != false) {
      graphics.getColor();
      // Colour 0 first draws a copy offset one pixel down and right, then the main string.
      if(color == 0) {
        graphics.setColor(0);
        graphics.drawString(s, sx + 1, (sy - fontHalfHeight) + 1, textAnchor);
      }
      graphics.setColor(0);
      graphics.drawString(s, sx, sy - fontHalfHeight, textAnchor);
    }
    return menuFont.stringWidth(s);
  }

  /**
   * Creates a back buffer no larger than the real canvas, sets the fonts and centre point, and
   * derives the glyph widths. It must run before setFont, any drawing and drawGlyphString, since
   * all of them read what it builds. Example: asking for 128 x 160 on a 176 x 208 screen gives
   * offsetX 24 and offsetY 24, while asking for more than the screen clamps to it and gives
   * offsets of 0.
   */
  void setupBuffers(int w, int h) {
    if(w > getWidth()) {
      canvasWidth = getWidth();
    } else {
      canvasWidth = w;
    }
    if(h > getHeight()) {
      canvasHeight = getHeight();
    } else {
      canvasHeight = h;
    }
    backBuffer = null;
    backBuffer = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = backBuffer.getGraphics();
    // 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL. setFont needs bufferGraphics,
    // which is created just above.
    setFont(64, 0, 8);
    centerX = canvasWidth >> 1;
    centerY = canvasHeight >> 1;
    repaintPending = true;
    menuFont = Font.getFont(64, 0, 8);
    fontHalfHeight = menuFont.getHeight() / 2;
    bufferGraphics.setFont(menuFont);
    // Each glyph width is the gap between neighbouring glyphX entries, so each set has one width
    // fewer than it has entries: 26 for set 0 and 39 for set 1.
    glyphWidths = new int[2][];
    glyphWidths[0] = new int[glyphX[0].length - 1];
    glyphWidths[1] = new int[glyphX[1].length - 1];
    for(int f = 0; f < 2; f++) {
      for(int g = 0; g < glyphWidths[f].length; g++) {
        glyphWidths[f][g] = glyphX[f][g + 1] - glyphX[f][g];
      }

    }

    // These offsets centre the buffer on the real screen; paint and flushFrame use them.
    offsetX = (getWidth() - canvasWidth) / 2;
    offsetY = (getHeight() - canvasHeight) / 2;
  }

  /**
   * Starts frame pacing afresh: the slack is zeroed and the next frame is drawable. Each timed
   * loop calls this first, so time spent before the loop is not counted as lag.
   */
  void resetFrameClock() {
    lastFrameMillis = System.currentTimeMillis();
    frameSlack = 0L;
    frameReady = true;
  }

  /**
   * Non-negative codes index keyDown, and negative codes index softKeyDown by magnitude. Codes
   * beyond ±149 fall outside both arrays.
   */
  boolean isKeyDown(int keyCode) {
    if(keyCode >= 0) {
      return keyDown[keyCode];
    }
    return softKeyDown[-keyCode];
  }

  /**
   * Stops, deallocates and closes the slot's player, then closes its stream; it does nothing when
   * the slot has no stream. An IOException from a close is ignored, and the stream slot then stays
   * set.
   */
  void releaseSound(int soundSlot) {
    if(soundStreams[soundSlot] == null) {
      return;
    }
    try {
      stopSound(soundSlot);
      if(players[soundSlot] != null) {
        players[soundSlot].deallocate();
        players[soundSlot].close();
        players[soundSlot] = null;
      }
      soundStreams[soundSlot].close();
      soundStreams[soundSlot] = null;
    } catch(IOException e) {
    }
  }

  /**
   * Loads "/res/png/<path>.png" into images[index]. On an IOException the slot keeps its old image
   * and the method returns false.
   */
  boolean loadImage(int index, String path) {
    String s1 = (new StringBuffer()).append("/res/png/").append(path).append(".png").toString();
    try {
      images[index] = Image.createImage(s1);
      return true;
    } catch(IOException e) {
      return false;
    }
  }

  /**
   * Replaces the slot's player with one built from the resource s1 (lower-cased) and content type
   * s2, then realizes it, takes its VolumeControl and prefetches it. The sound is started at
   * volume 1 and stopped at once. Any failure is printed and can leave the slot with a stream but
   * no usable player.
   */
  void loadSound(int soundSlot, String s1, String s2) {
    if(soundStreams[soundSlot] != null) {
      releaseSound(soundSlot);
    }
    try {
      soundStreams[soundSlot] = getClass().getResourceAsStream(s1.toLowerCase());
      players[soundSlot] = Manager.createPlayer(soundStreams[soundSlot], s2);
      players[soundSlot].realize();
      volumeControls[soundSlot] = (VolumeControl)players[soundSlot].getControl("VolumeControl");
      players[soundSlot].prefetch();
      playSound(soundSlot, 1, 1, 1);
      stopSound(soundSlot);
    } catch(Exception e) {
      System.out.println((new StringBuffer()).append("NoSound ").append(s1).append(" ").append(e.toString()).append(" >> ").append(players[soundSlot]).toString());
    }
  }

  /**
   * Starts the slot and makes it the active one, returning true on success. It refuses when the
   * master soundVolume is 0, when the slot has no player, or when another slot is playing at a
   * higher priority. Example: slot 2 playing at priority 3 blocks a request for slot 1 at priority
   * 1, whereas at equal priority slot 2 is stopped and slot 1 starts.
   */
  boolean playSound(int soundSlot, int priority, int volume, int loops) {
    if(soundVolume == 0) {
      return false;
    }
    if(players[soundSlot] == null) {
      return false;
    }
    if(soundVolume == 0) {
      if(activeSoundSlot != 0 && players[activeSoundSlot] != null && isSoundPlaying(activeSoundSlot)) {
        stopSound(activeSoundSlot);
      }
      stopSound(soundSlot);
      activeSoundSlot = 0;
      soundLoops = 1;
      return false;
    }
    // Only one slot is tracked as playing. activeSoundSlot 0 means none, so slot 0 is never
    // stopped through this check.
    if(activeSoundSlot > 0 && activeSoundSlot != soundSlot && players[activeSoundSlot] != null && isSoundPlaying(activeSoundSlot)) {
      if(soundPriorities[activeSoundSlot] > soundPriorities[soundSlot]) {
        return false;
      }
      stopSound(activeSoundSlot);
      activeSoundSlot = 0;
    }
    try {
      if(soundSlot == activeSoundSlot && players[soundSlot] != null) {
        stopSound(soundSlot);
      }
      setSoundVolume(soundSlot, volume);
      players[soundSlot].setLoopCount(loops);
      players[soundSlot].start();
      soundLoops = loops;
      activeSoundSlot = soundSlot;
      return true;
    } catch(Exception e) {
      System.out.println("Error playSound!");
    }
    activeSoundSlot = 0;
    return false;
  }

  /**
   * True only while the slot's player is STARTED and it is the active slot, so a slot that was
   * superseded reads false.
   */
  boolean isSoundPlaying(int soundSlot) {
    if(players[soundSlot] == null) {
      return false;
    } else {
      return players[soundSlot].getState() == Player.STARTED & soundSlot == activeSoundSlot;
    }
  }

  /**
   * Skipped on frames that throttle marked not ready. Any exception from drawImage, such as one
   * for an empty slot, is ignored.
   */
  void drawImageAt(int index, int x, int y, int anchor) {
    if(frameReady == false) {
      return;
    }
    try {
      bufferGraphics.drawImage(images[index], x, y, anchor);
    } catch(Exception e) {
    }
  }

  /**
   * Spins until any key flag from -149 to 149 is set, returns the highest pressed code, then
   * clears all flags. It ends only if KEYPRESSED sets a flag meanwhile, and the loop never sleeps.
   */
  int waitForKey() {
    int keyCode = 0;
    while(keyCode == 0)  {
      // Starting at -149 makes softKeyDown[149] the lowest slot touched.
      for(int i = -softKeyDown.length + 1; i < keyDown.length; i++) {
        if(isKeyDown(i)) {
          keyCode = i;
        }
      }

    }
    clearAllKeys();
    return keyCode;
  }

  void clearKey(int keyCode) {
    if(keyCode >= 0) {
      keyDown[keyCode] = false;
    } else {
      softKeyDown[-keyCode] = false;
    }
  }

  void clearAllKeys() {
    for(int i = 0; i < keyDown.length; i++) {
      keyDown[i] = false;
    }

    for(int i = 0; i < softKeyDown.length; i++) {
      softKeyDown[i] = false;
    }

  }

  /**
   * VolumeControl levels run from 0 to 100. A slot without a player is ignored, and a failure is
   * only printed.
   */
  void setSoundVolume(int soundSlot, int volume) {
    if(players[soundSlot] == null) {
      return;
    }
    try {
      volumeControls[soundSlot].setLevel(volume);
    } catch(Exception e) {
      System.out.println((new StringBuffer()).append("NoVolume ").append(soundSlot).toString());
    }
  }

  /**
   * Stops the slot's player and, if it was the active slot, resets activeSoundSlot and soundLoops.
   * A MediaException is ignored.
   */
  void stopSound(int soundSlot) {
    if(players[soundSlot] != null) {
      if(activeSoundSlot == soundSlot) {
        activeSoundSlot = 0;
        soundLoops = 1;
      }
      try {
        players[soundSlot].stop();
        players[soundSlot].realize();
      } catch(MediaException e) {
      }
    }
  }

  /**
   * Paces loops to frameTime ms by tracking frameSlack, the running difference between the budget
   * and the actual frame time. Positive slack is spent busy-waiting, and negative slack marks the
   * next frame not ready so that drawing is skipped until the loop catches up. Example at 150 ms:
   * a 100 ms frame adds 50 and waits about 50 ms; a 300 ms frame leaves -150 and skips drawing;
   * below -1200 (8 frames behind) the slack resets and drawing resumes.
   */
  void throttle(int frameTime) {
    long currentTime = System.currentTimeMillis();
    long frameDuration = currentTime - lastFrameMillis;
    frameSlack += frameTime - frameDuration;
    if(frameSlack > 0L) {
      // The wait happens only if the previous frame was drawable; after a skipped frame, throttle
      // just turns drawing back on.
      if(frameReady) {
        long elapsedTime;
        // busy-wait until the remaining slack has passed
        for(elapsedTime = 0L; frameSlack - elapsedTime > 0L; elapsedTime = System.currentTimeMillis() - currentTime)  {
        }
        frameSlack -= elapsedTime;
      }
      frameReady = true;
    } else {
      frameReady = false;
      if(frameSlack < -(frameTime << 3)) {
        frameReady = true;
        frameSlack = 0L;
      }
    }
    // Taken after the wait, so the wait does not count against the next frame.
    lastFrameMillis = System.currentTimeMillis();
  }

  /**
   * Requests a repaint of the buffer's screen area and blocks in serviceRepaints until paint has
   * run. Skipped on frames that are not ready.
   */
  void flushFrame() {
    if(frameReady == false) {
      return;
    } else {
      repaintPending = true;
      repaint(offsetX, offsetY, canvasWidth, canvasHeight);
      serviceRepaints();
      return;
    }
  }

  /**
   * While messageVisible is set, paint covers the screen with the message, and pumpMidlet defers
   * to the midlet.
   */
  void showMessage() {
    if(messageVisible != true) {
      messageVisible = true;
    }
  }

  /**
   * Appends to the draw queue, dropping entries past 100 without notice. queueSortIndex is reset
   * so that the next sort finds the background boundary again.
   */
  void queueActor(Actor entry) {
    if(actorQueueCount == 100) {
      return;
    }
    actorQueue[actorQueueCount] = entry;
    actorQueueCount++;
    queueSortIndex = 0;
  }

  /**
   * Modal yes/no box for messages[27], with messages[1] on the left button and messages[2] on the
   * right. It redraws on every pass without throttling, and returns true for a left soft key and
   * false for a right one. The keys are cleared so they do not carry over into play.
   */
  boolean showConfirmPrompt() {
    boolean done = false;
    int boxHalfW = 56;
    int boxHalfH = 15;
    int panelHalfW = 54;
    int panelHalfH = 13;
    fontHalfHeight = menuFont.getHeight() / 2;
    int buttonWidth = menuFont.stringWidth(messages[1]);
    if(menuFont.stringWidth(messages[2]) > buttonWidth) {
      buttonWidth = menuFont.stringWidth(messages[2]);
    }
    // Each button is 6 px wider than the wider of the two labels, and the inner outline sits 2 px
    // inside it.
    buttonWidth += 6;
    boolean confirmed = false;
    while(!done)  {
      pumpMidlet();
      bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
      bufferGraphics.setColor(0xe2d5c3);
      bufferGraphics.fillRect(centerX - boxHalfW, centerY - boxHalfH, 2 * boxHalfW, 2 * boxHalfH);
      bufferGraphics.fillRect(0, canvasHeight - 2 * fontHalfHeight - 6, buttonWidth, 2 * fontHalfHeight + 6);
      bufferGraphics.fillRect(canvasWidth - buttonWidth, canvasHeight - 2 * fontHalfHeight - 6, buttonWidth, 2 * fontHalfHeight + 6);
      bufferGraphics.setColor(0x652d00);
      bufferGraphics.drawRect(centerX - panelHalfW, centerY - panelHalfH, 2 * panelHalfW, 2 * panelHalfH);
      bufferGraphics.drawRect(2, canvasHeight - 2 * fontHalfHeight - 4, buttonWidth - 4, 2 * fontHalfHeight + 2);
      bufferGraphics.drawRect(canvasWidth - buttonWidth + 2, canvasHeight - 2 * fontHalfHeight - 4, buttonWidth - 4, 2 * fontHalfHeight + 2);
      // Forced to true so that flushFrame is not skipped by the game's frame pacing.
      frameReady = true;
      drawGlyphString(bufferGraphics, centerX, centerY - imageHeight(21) / 2 + 2, messages[27], 0, 0, 1);
      drawGlyphString(bufferGraphics, buttonWidth / 2, canvasHeight - imageHeight(3) - 6, messages[1], 0, 0, 1);
      drawGlyphString(bufferGraphics, canvasWidth - buttonWidth / 2, canvasHeight - imageHeight(3) - 6, messages[2], 0, 0, 1);
      flushFrame();
      if(isKeyDown(keyLeftSoft) || isKeyDown(keyGameLeftSoft)) {
        clearKey(keyLeftSoft);
        clearKey(keyGameLeftSoft);
        confirmed = true;
        done = true;
      } else if(isKeyDown(keyRightSoft) || isKeyDown(keyGameRightSoft)) {
        clearKey(keyRightSoft);
        clearKey(keyGameRightSoft);
        done = true;
      }
    }
    flushFrame();
    return confirmed;
  }

  /**
   * Sets state 1 on every active actor; inactive slots keep their state.
   */
  void alertAllActors() {
    for(int i = 0; i < actorSlots; i++) {
      if(actorActive[i]) {
        actors[i].state = 1;
      }
    }

  }

  /**
   * Tests the tile under Actor's static probe point. Those fields are read as they stand, so
   * updateFocus calls focus.probe first.
   */
  boolean isProbeSolid() {
    int tx = level.toTileX(Actor.probeX, Actor.probeY + Actor.probeOffsetY);
    int ty = level.toTileY(Actor.probeX, Actor.probeY + Actor.probeOffsetY);
    if(level.isSolid(tx, ty)) {
      return true;
    }
    return false;
  }

  /**
   * Hands control to midlet.waitForInput only while a message is shown; modal loops call this on
   * every pass.
   */
  void pumpMidlet() {
    if(messageVisible) {
      midlet.waitForInput();
    }
  }

  /**
   * Drain interval for energy: 5000 ms plus the delay of each worn piece. Pieces 0 and 2 worn
   * give 5000 + 10000 + 20000 = 35000 ms.
   */
  long totalIdleMillis() {
    long total = baseIdleMillis;
    for(int i = 0; i < pieceCount; i++) {
      if(pieceWorn[i]) {
        total += pieceDelays[i];
      }
    }

    return total;
  }

  /**
   * Refills the queue with hero first, then each active actor in slot order. sortActorQueue
   * reorders it before drawing and needs hero to be set.
   */
  void rebuildActorQueue() {
    actorQueueCount = 0;
    queueActor(hero);
    for(int i = 0; i < actorSlots; i++) {
      if(actorActive[i]) {
        queueActor(actors[i]);
      }
    }

  }

  /**
   * Frees the current level: freeTiles drops its tile grid, and the other two flags go to
   * LevelMap.unload with the tile flag first. Level 1 also frees the actor frames and images 30 to
   * 32. Every actor is deactivated and focus cleared, so the next spawnActors fills all slots
   * again.
   */
  void unloadLevel(boolean releaseSprites, boolean releaseTiles, boolean freeTiles) {
    if(freeTiles) {
      levelTiles[levelIndex] = null;
      System.gc();
    }
    level.unload(releaseTiles, releaseSprites);
    if(levelIndex == 1) {
      Actor.frames[0] = null;
      Actor.frames[2] = null;
      Actor.frames[1] = null;
      images[30] = null;
      images[31] = null;
      images[32] = null;
      System.gc();
    }
    for(int i = 0; i < actorSlots; i++) {
      actorActive[i] = false;
    }

    focus = null;
  }

  /**
   * Modal yes/no box like showConfirmPrompt, but for messages[messageIndex] and with 10 px of
   * button padding. It first redraws the level into the buffer, stops sound slot 1 and clears
   * inGame so that paint shows only the buffer. On exit it restores inGame and sets needsRedraw so
   * the next frame repaints the level over the box.
   */
  boolean showPrompt(int messageIndex) {
    redrawAll();
    if(isSoundPlaying(1)) {
      stopSound(1);
    }
    midlet.inGame = false;
    boolean done = false;
    int boxHalfW = 54;
    int boxHalfH = 15;
    int panelHalfW = 52;
    int panelHalfH = 13;
    fontHalfHeight = menuFont.getHeight() / 2;
    int buttonWidth = menuFont.stringWidth(messages[1]);
    if(menuFont.stringWidth(messages[2]) > buttonWidth) {
      buttonWidth = menuFont.stringWidth(messages[2]);
    }
    buttonWidth += 10;
    boolean confirmed = false;
    while(!done)  {
      pumpMidlet();
      bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
      bufferGraphics.setColor(0xe2d5c3);
      bufferGraphics.fillRect(centerX - boxHalfW, centerY - boxHalfH, 2 * boxHalfW, 2 * boxHalfH);
      bufferGraphics.fillRect(0, canvasHeight - 2 * fontHalfHeight - 6, buttonWidth, 2 * fontHalfHeight + 6);
      bufferGraphics.fillRect(canvasWidth - buttonWidth, canvasHeight - 2 * fontHalfHeight - 6, buttonWidth, 2 * fontHalfHeight + 6);
      bufferGraphics.setColor(0x652d00);
      bufferGraphics.drawRect(centerX - panelHalfW, centerY - panelHalfH, 2 * panelHalfW, 2 * panelHalfH);
      bufferGraphics.drawRect(2, canvasHeight - 2 * fontHalfHeight - 4, buttonWidth - 4, 2 * fontHalfHeight + 2);
      bufferGraphics.drawRect(canvasWidth - buttonWidth + 2, canvasHeight - 2 * fontHalfHeight - 4, buttonWidth - 4, 2 * fontHalfHeight + 2);
      frameReady = true;
      drawGlyphString(bufferGraphics, centerX, centerY - imageHeight(21) / 2 + 2, messages[messageIndex], 0, 0, 1);
      drawGlyphString(bufferGraphics, buttonWidth / 2, canvasHeight - imageHeight(3) - 6, messages[1], 0, 0, 1);
      drawGlyphString(bufferGraphics, canvasWidth - buttonWidth / 2, canvasHeight - imageHeight(3) - 6, messages[2], 0, 0, 1);
      flushFrame();
      if(isKeyDown(keyLeftSoft) || isKeyDown(keyGameLeftSoft)) {
        clearKey(keyLeftSoft);
        clearKey(keyGameLeftSoft);
        confirmed = true;
        done = true;
      } else if(isKeyDown(keyRightSoft) || isKeyDown(keyGameRightSoft)) {
        clearKey(keyRightSoft);
        clearKey(keyGameRightSoft);
        done = true;
      }
    }
    midlet.inGame = true;
    needsRedraw = true;
    return confirmed;
  }

  /**
   * Marks the whole canvas dirty and redraws the level into the buffer. With repaint true, the
   * screen is updated before the method returns.
   */
  void redrawScreen(boolean repaint) {
    dirtyLeft = 0;
    dirtyTop = 0;
    dirtyRight = canvasWidth;
    dirtyBottom = canvasHeight;
    paintDirty();
    if(repaint) {
      repaint(offsetX, offsetY, canvasWidth, canvasHeight);
      serviceRepaints();
    }
  }

  /**
   * Image 29 holds two button halves side by side. The clip shows only the right half, placed at x
   * = 2 with its top at top.
   */
  void drawLeftButton(Graphics g, int top) {
    frameReady = true;
    int imageHalfWidth = imageWidth(29) >> 1;
    g.setClip(2, top, imageHalfWidth, imageHeight(29));
    g.drawImage(images[29], 2 - imageHalfWidth, top, 4 | 0x10);
  }

  /**
   * Shows the left half of image 29 in the bottom-left corner, 1 px from the edges.
   */
  void drawRightButton(Graphics g) {
    frameReady = true;
    int imageHalfWidth = imageWidth(29) >> 1;
    int imageHeightShort = imageHeight(29);
    g.setClip(1, (canvasHeight - imageHeightShort) - 1, imageHalfWidth, imageHeightShort);
    g.drawImage(images[29], 1, (canvasHeight - imageHeightShort) - 1, 4 | 0x10);
  }

  /**
   * Draws a black 40 x 6 box (for maxEnergy 10) and four coloured rows whose length follows
   * energy; energy 5 draws from x 2 to x 19.
   */
  void drawEnergyBar(Graphics g) {
    g.setClip(1, 1, maxEnergy * barSegmentWidth + 1, barHeight + 1);
    g.setColor(0);
    g.fillRect(1, 1, maxEnergy * barSegmentWidth, barHeight);
    g.setColor(0x27aaf1);
    g.drawLine(2, 2, (2 + energy * barSegmentWidth) - 3, 2);
    g.setColor(0xabdefa);
    g.drawLine(2, 3, (2 + energy * barSegmentWidth) - 3, 3);
    g.setColor(0x0fa0ef);
    g.drawLine(2, 4, (2 + energy * barSegmentWidth) - 3, 4);
    g.setColor(0x0d88cb);
    g.drawLine(2, 5, (2 + energy * barSegmentWidth) - 3, 5);
  }

  /**
   * Sorts first so that LevelMap receives the queue in tile order. queueSortIndex tells it where
   * the background actors end.
   */
  void drawActors(Graphics g) {
    sortActorQueue();
    if(level == null) {
      return;
    } else {
      level.drawActors(g, actorQueue, queueSortIndex);
      return;
    }
  }

  /**
   * Draws one icon per spare life, right to left from the top-right corner, so lives 3 shows 2
   * icons. Anchor 24 is RIGHT | TOP.
   */
  void drawLives(Graphics g) {
    g.setClip(0, 0, canvasWidth, 2 + imageHeight(20));
    for(int i = 0; i < lives - 1; i++) {
      g.drawImage(images[20], canvasWidth - 2 - i * (imageWidth(20) + 2), 2, 24);
    }

  }

  /**
   * Clamps the dirty rectangle to the canvas, fills it black, then lets the level draw into the
   * buffer. Does nothing before a level exists.
   */
  void paintDirty() {
    if(level == null) {
      return;
    }
    dirty = true;
    dirtyLeft = Math.max(dirtyLeft, 0);
    dirtyTop = Math.max(dirtyTop, 0);
    dirtyRight = Math.min(dirtyRight, canvasWidth);
    dirtyBottom = Math.min(dirtyBottom, canvasHeight);
    if(dirty) {
      bufferGraphics.setColor(0);
      bufferGraphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
      bufferGraphics.fillRect(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
      dirty = false;
    }
    level.draw(bufferGraphics);
  }

  /**
   * The energy bar and lives are always drawn; the button half appears only in normal mode with
   * invisible mode on.
   */
  void drawHud(Graphics g) {
    drawEnergyBar(g);
    drawLives(g);
    if(mode == modeNormal) {
      if(invisibleMode) {
        drawRightButton(g);
      }
    }
  }

  /**
   * Covers the screen in white and draws messages[29] and [30] centred, the second one font height
   * lower. With no messages it just clears messageVisible.
   */
  void drawMessage(Graphics g) {
    if(messages == null) {
      messageVisible = false;
      return;
    }
    g.setColor(0xffffff);
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    drawLabel(g, 0, centerX, centerY, messages[29], 0);
    drawLabel(g, 0, centerX, centerY + menuFont.getHeight(), messages[30], 0);
  }

  /**
   * Records the hero's tile as the target and leaves invisible mode. onSwitch is set so that the
   * change tile under the hero does not prompt until he steps off it.
   */
  void markTarget() {
    int tx = level.toTileX(hero.posX, hero.posY);
    int ty = level.toTileY(hero.posX, hero.posY);
    targetTileX = tx;
    targetTileY = ty;
    invisibleMode = false;
    onSwitch = true;
    needsRedraw = true;
  }

  /**
   * Turns at most one key per frame into an effect, in this order: left soft, right soft, 5/fire,
   * 9, 7, then the four directions. Command keys are cleared once handled but direction keys are
   * not, so holding one sets pendingAction every frame. Up, down, left and right become 1, 6, 2
   * and 5, which applyAction translates.
   */
  void handleInput() {
    pendingAction = noAction;
    if(isKeyDown(keyLeftSoft) || isKeyDown(keyGameLeftSoft)) {
      clearKey(keyLeftSoft);
      clearKey(keyGameLeftSoft);
      // The left soft key opens the inventory only in invisible mode; otherwise it is cleared with
      // no effect.
      if(invisibleMode) {
        runInventory();
      }
      return;
    }
    if(isKeyDown(keyRightSoft) || isKeyDown(keyGameRightSoft)) {
      clearKey(keyRightSoft);
      clearKey(keyGameRightSoft);
      // Only a flag is set here; gameLoop opens the menu later in the same pass.
      resetRequested = true;
      return;
    }
    // Key '5' and the device's fire key are consumed here and do nothing.
    if(isKeyDown(KEY_NUM5) || isKeyDown(keyFire)) {
      clearKey(KEY_NUM5);
      clearKey(keyFire);
      clearKey(-5);
      return;
    }
    if(isKeyDown(KEY_NUM9)) {
      clearKey(KEY_NUM9);
      if(invisibleMode) {
        markTarget();
      }
      // markTarget has just cleared invisible mode, so canHide now depends on worn pieces alone.
      // With nothing worn, and the hero attached or on level 2, every actor is alerted.
      if(!canHide() && (attached || levelIndex == 2)) {
        alertAllActors();
      }
      return;
    }
    if(isKeyDown(KEY_NUM7)) {
      clearKey(KEY_NUM7);
      // Sampled before takeOffAll or dropPieces changes the flags. The drain timer restarts only if
      // every piece was worn beforehand.
      boolean wasDressed = allPiecesWorn();
      if(invisibleMode) {
        takeOffAll();
      } else {
        dropPieces();
      }
      if(wasDressed) {
        lastDrainMillis = System.currentTimeMillis();
      }
      // Restarting this timer delays checkAlert by another alertDelay.
      lastAlertMillis = System.currentTimeMillis();
      if(!invisibleMode && (attached || levelIndex == 2)) {
        alertAllActors();
      }
      return;
    }
    // keyArrowUp is negative and keyActionUp positive, so this one test covers both arrays; the
    // other directions work the same way.
    if(isKeyDown(KEY_NUM2) || isKeyDown(keyArrowUp) || isKeyDown(keyActionUp)) {
      pendingAction = 1;
      return;
    }
    if(isKeyDown(KEY_NUM8) || isKeyDown(keyArrowDown) || isKeyDown(keyActionDown)) {
      pendingAction = 6;
      return;
    }
    if(isKeyDown(KEY_NUM4) || isKeyDown(keyArrowLeft) || isKeyDown(keyActionLeft)) {
      pendingAction = 2;
      return;
    }
    if(isKeyDown(KEY_NUM6) || isKeyDown(keyArrowRight) || isKeyDown(keyActionRight)) {
      pendingAction = 5;
    }
  }

  /**
   * Animates a fall into a pit. Each frame moves the hero and its box down by heroHeight / energy
   * and takes one energy, until the hero is more than heroHeight below its start. Example:
   * heroHeight 20 and energy 5 give steps of 4 and six frames, since 24 is the first total above
   * 20. slideDistance holds the starting gap during the slide and returns to 10000 afterwards.
   */
  void slideHero() {
    resetFrameClock();
    int step = level.heroHeight() / energy;
    int cameraStart = hero.posY;
    int heroHeight = level.heroHeight();
    int slide = (hero.posY - scrollY) - heroHeight;
    boolean done = false;
    slideDistance = slide;
    while(!done)  {
      frameTime = System.currentTimeMillis();
      Thread.yield();
      pumpMidlet();
      hero.posY += step;
      heroScreenY += step;
      done = hero.posY - heroHeight > cameraStart;
      energy--;
      repaint();
      serviceRepaints();
      // Frames are paced at 125 ms, a little faster than the 150 ms game loop.
      throttle(125);
    }
    slideDistance = 10000;
  }

  /**
   * Next slot after current whose piece is carried and not worn, with wraparound. Passing -1
   * starts at slot 0. It may return current itself, and returns -1 when no slot qualifies. The
   * pre-check ensures the search loop terminates.
   */
  int nextCarriedPiece(int current) {
    boolean hasNext = false;
    for(int i = 0; i < pieceCount; i++) {
      if(pieceCarried[i] && !pieceWorn[i]) {
        hasNext = true;
      }
    }
    if(hasNext == false) {
      return -1;
    }
    int idx;
    for(idx = (current + 1) % pieceCount; !pieceCarried[idx] || pieceWorn[idx]; idx = (idx + 1) % pieceCount) {
    }
    return idx;
  }

  /**
   * Same search as nextCarriedPiece, but moving backwards.
   */
  int prevCarriedPiece(int current) {
    boolean hasNext = false;
    for(int i = 0; i < pieceCount; i++) {
      if(pieceCarried[i] && !pieceWorn[i]) {
        hasNext = true;
      }
    }
    if(hasNext == false) {
      return -1;
    }
    int idx;
    // Moving back from current 0 starts at (0 + 4 - 1) % 4 = 3; adding pieceCount keeps the index
    // non-negative.
    for(idx = (current + pieceCount - 1) % pieceCount; !pieceCarried[idx] || pieceWorn[idx]; idx = (idx + pieceCount - 1) % pieceCount) {
    }
    return idx;
  }

  void onIdle() {
  }

  /**
   * Adds 3 when the hero faces direction 2 or 3.
   */
  int offsetForFacing(int offset) {
    if(hero.facing == 3 || hero.facing == 2) {
      offset += 3;
    }
    return offset;
  }

  /**
   * Left edge of the worn pieces. It uses the fields facing, spriteIndex, frameHalfWidth and
   * edgeX as scratch, which overwrites them.
   */
  int computeLeftBound() {
    // The start value lies far to the right of the screen, so with no worn piece the left bound
    // stays there.
    int limit = 2 * canvasWidth;
    facing = hero.facing;
    for(int i = 0; i < pieceCount; i++) {
      if(pieceWorn[i]) {
        spriteIndex = spriteSequences[i][animStep];
        frameHalfWidth = level.frameWidth(facing, spriteIndex, i) >> 1;
        edgeX = (hero.posX - frameHalfWidth + level.frameOffsetX(facing, i, spriteIndex)) - scrollX;
        if(edgeX < limit) {
          limit = edgeX;
        }
      }
    }

    return limit;
  }

  /**
   * Right edge of the worn pieces. An odd width rounds the right half up, so a 9-pixel frame
   * spans 4 pixels left of centre and 5 to the right.
   */
  int computeRightBound() {
    int limit = -2 * canvasWidth;
    facing = hero.facing;
    for(int i = 0; i < pieceCount; i++) {
      if(pieceWorn[i]) {
        spriteIndex = spriteSequences[i][animStep];
        tmpWidth = level.frameWidth(facing, spriteIndex, i);
        frameHalfWidth = tmpWidth >> 1;
        if(!isEvenFrame(tmpWidth)) {
          frameHalfWidth++;
        }
        tmpRight = (hero.posX + frameHalfWidth + level.frameOffsetX(facing, i, spriteIndex)) - scrollX;
        if(tmpRight > limit) {
          limit = tmpRight;
        }
      }
    }

    return limit;
  }

  /**
   * Returns 1 when tile (px, py) inside the block at originX, originY is marked in shapeMask and
   * no solid tile lies between it and the block's far edge in direction dir; otherwise returns 0.
   * The mask is read rotated or mirrored for each direction. Example for dir 0 with origin (5, 7):
   * tile (6, 9) checks (6, 9) and (7, 9) for solids, then returns shapeMask[1][2], which is 1.
   */
  int probeDirection(int px, int py, int dir) {
    switch(dir) {
    case 0:
      for(int i = px; i < originX + blockSize; i++) {
        if(level.inBounds(i, py) && level.isSolid(i, py)) {
          return 0;
        }
      }

      return shapeMask[px - originX][py - originY];

    case 1:
      for(int j = py; j < originY + blockSize; j++) {
        if(level.inBounds(px, j) && level.isSolid(px, j)) {
          return 0;
        }
      }

      return shapeMask[py - originY][px - originX];

    // Directions 2 and 3 scan back towards the origin and flip the mask's first index, so the row
    // next to the origin reads mask row blockSize - 1.
    case 2:
      for(int k = px; k >= originX; k--) {
        if(level.inBounds(k, py) && level.isSolid(k, py)) {
          return 0;
        }
      }

      return shapeMask[(blockSize - 1 - px) + originX][py - originY];

    case 3:
      for(int l = py; l >= originY; l--) {
        if(level.inBounds(px, l) && level.isSolid(px, l)) {
          return 0;
        }
      }

      return shapeMask[(blockSize - 1 - py) + originY][px - originX];
    }
    // Any dir outside 0 to 3 counts as blocked.
    return 0;
  }

  int probeFocusDirection(int px, int py) {
    return probeDirection(px, py, focus.facing);
  }

  /**
   * Difference between neighbouring columnOffsets entries; idx must be 0 to 2.
   */
  int columnSpan(int idx) {
    return columnOffsets[idx + 1] - columnOffsets[idx];
  }

  /**
   * heroTopY, heroBottomY, heroLeftX and heroRightX give the screen bounds of the invisible-mode
   * box anchored at targetLeft and heroScreenY. Its size comes from image 28, and the right edge
   * uses only half that image's width.
   */
  int heroBottomY() {
    return heroScreenY + imageHeight(28) - scrollY;
  }

  int heroLeftX() {
    return targetLeft - scrollX;
  }

  int heroRightX() {
    int w = imageWidth(28) >> 1;
    return targetLeft + w - scrollX;
  }

  int heroTopY() {
    return heroScreenY - scrollY;
  }

  /**
   * Losing visibility raises the message screen; while it is up, pumpMidlet defers to the midlet
   * on every loop pass.
   */
  protected void hideNotify() {
    showMessage();
  }

  protected void showNotify() {
  }

  /**
   * Clears sized and prints the new size. The buffers keep their old dimensions.
   */
  protected void sizeChanged(int width, int height) {
    sized = false;
    System.out.println((new StringBuffer()).append("w=").append(width).append(" h=").append(height).toString());
  }

  /**
   * Shows two centred lines of text for about 2 s with no key handling, then returns to play. The
   * box is drawn once over a fresh level redraw, and the busy wait blocks the calling loop the
   * whole time.
   */
  void showTwoLineMessage(int tagA, int tagB) {
    redrawAll();
    if(isSoundPlaying(1)) {
      stopSound(1);
    }
    midlet.inGame = false;
    int boxHalfW = 54;
    int boxHalfH = 18;
    int panelHalfW = 52;
    int panelHalfH = 16;
    fontHalfHeight = menuFont.getHeight() / 2;
    int maxWidth = menuFont.stringWidth(messages[1]);
    if(menuFont.stringWidth(messages[2]) > maxWidth) {
      maxWidth = menuFont.stringWidth(messages[2]);
    }
    maxWidth += 6;
    bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    bufferGraphics.setColor(0xe2d5c3);
    bufferGraphics.fillRect(centerX - boxHalfW, centerY - boxHalfH, boxHalfW * 2, boxHalfH * 2);
    bufferGraphics.setColor(0x652d00);
    bufferGraphics.drawRect(centerX - panelHalfW, centerY - panelHalfH, panelHalfW * 2, panelHalfH * 2);
    // Forced on so that flushFrame is not skipped by frame pacing.
    frameReady = true;
    drawGlyphString(bufferGraphics, centerX, (centerY - imageHeight(21)) + 2, messages[tagA], 0, 0, 1);
    drawGlyphString(bufferGraphics, centerX, centerY + 2, messages[tagB], 0, 0, 1);
    flushFrame();
    busyWait(2000);
    needsRedraw = true;
    midlet.inGame = true;
  }

  /**
   * Builds the LevelMap for indices 0 to 3 and prepares it in a fixed order: parse, layers, tiles,
   * view. Step sizes, the hero's start and the actors come after because they read the map, and
   * hero must already exist. needsLevelLoad makes the game loop respawn actors and rebuild the
   * draw queue on its next pass.
   */
  void loadLevel(int level) {
    levelIndex = level;
    if(levelIndex == 0) {
      this.level = new LevelMap(this, "/res/0.map", tilesLevel0);
    } else if(levelIndex == 1) {
      this.level = new LevelMap(this, "/res/1.map", tilesLevel1);
    } else if(levelIndex == 2) {
      this.level = new LevelMap(this, "/res/2.map", tilesLevel2);
    } else if(levelIndex == 3) {
      this.level = new LevelMap(this, "/res/3.map", tilesLevel3);
    }
    this.level.parse(this.level.mapData);
    this.level.loadLayers(true, true, true);
    this.level.initTiles();
    this.level.initView();
    midlet.showMemory(bufferGraphics);
    // With argument 2, each step moves the hero by 2 * stepUnitX and 2 * stepUnitY pixels.
    setStepSize(2);
    resetLevel(level);
    dirty = true;
    needsRedraw = true;
    needsLevelLoad = true;
  }

  /**
   * Overlap test between the focus rectangle and the hero's box. The horizontal extent comes only
   * from worn pieces. With none worn the bounds stay at ±2×canvasWidth, so any on-screen
   * focus rectangle fails the horizontal test.
   */
  boolean focusOverlapsHero() {
    if(focus.bottom() < (hero.posY - scrollY) - level.heroHeight()) {
      return false;
    }
    if(focus.top() > hero.posY - scrollY) {
      return false;
    }
    if(focus.left() > computeRightBound()) {
      return false;
    }
    if(focus.right() < computeLeftBound()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds the hero's screen box (heroWidth wide, heroHeight tall, feet at posY), widened in
   * invisible mode to include the box from syncHeroScreen. Touching or crossing any canvas edge
   * counts as off-screen, which makes applyAction recentre the camera.
   */
  boolean isHeroOffscreen() {
    int halfW = level.heroWidth() >> 1;
    cameraLeft = (hero.posX - scrollX) - halfW;
    cameraTop = (hero.posY - scrollY) - level.heroHeight();
    cameraRight = (hero.posX - scrollX) + halfW;
    cameraBottom = hero.posY - scrollY;
    if(invisibleMode) {
      cameraLeft = Math.min(cameraLeft, heroLeftX());
      cameraTop = Math.min(cameraTop, heroTopY());
      cameraRight = Math.max(cameraRight, heroRightX());
      cameraBottom = Math.max(cameraBottom, heroBottomY());
    }
    if(cameraLeft <= 0) {
      return true;
    }
    if(cameraRight >= canvasWidth) {
      return true;
    }
    if(cameraTop <= 0) {
      return true;
    }
    if(cameraBottom >= canvasHeight) {
      return true;
    } else {
      return false;
    }
  }

  boolean isEvenFrame(int frameData) {
    return (frameData & 1) == 0;
  }

  /**
   * True when the hero may leave the level, which requires invisible mode and this level's item,
   * stored at index levelCount - 1 - levelIndex. Levels 0 and 3 test the tile one row up (ty - 1)
   * for 127 while facing 1. Level 2 tests the hero's own tile for 127 while facing 0, and level 1
   * tests its own tile for 13 in any facing.
   */
  boolean isSwitchTile(int tx, int ty) {
    if(!invisibleMode) {
      return false;
    }
    if(!itemCollected[levelCount - 1 - levelIndex]) {
      return false;
    }
    if(levelIndex == 0) {
      return levelTiles[0][tx][ty - 1] == 127 && hero.facing == 1;
    }
    if(levelIndex == 1) {
      return levelTiles[1][tx][ty] == 13;
    }
    if(levelIndex == 2) {
      return levelTiles[2][tx][ty] == 127 && hero.facing == 0;
    }
    if(levelIndex == 3) {
      return levelTiles[3][tx][ty - 1] == 127 && hero.facing == 1;
    } else {
      return false;
    }
  }

  /**
   * True for a tile inside the focus block [originX, endX) x [originY, endY) that
   * probeFocusDirection accepts, and false with no focus. The bounds come from the most recent
   * updateFocusBounds call.
   */
  boolean isFocusTile(int px, int py) {
    if(focus == null) {
      return false;
    }
    if(px < originX) {
      return false;
    }
    if(px >= endX) {
      return false;
    }
    if(py < originY) {
      return false;
    }
    if(py >= endY) {
      return false;
    } else {
      return probeFocusDirection(px, py) == 1;
    }
  }

  boolean allPiecesWorn() {
    for(int i = 0; i < pieceCount; i++) {
      if(!pieceWorn[i]) {
        return false;
      }
    }

    return true;
  }

  boolean nothingWorn() {
    for(int i = 0; i < pieceCount; i++) {
      if(pieceWorn[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * True when the worn flags are mixed, or when all are clear while invisible mode is on.
   */
  boolean isChainBroken() {
    boolean consistent = true;
    for(int i = 1; consistent && i < pieceCount; i++) {
      consistent = pieceWorn[i - 1] == pieceWorn[i];
    }

    if(consistent == false) {
      return true;
    }
    if(!pieceWorn[0] && consistent && invisibleMode) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Hiding is possible in invisible mode, or when at least one piece is worn.
   */
  boolean canHide() {
    if(invisibleMode) {
      return true;
    }
    boolean wearing = !nothingWorn();
    if(wearing) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Key callback that records a press. Codes above 149 are ignored, and negative codes go to
   * softKeyDown by magnitude.
   */
  public void KEYPRESSED(int key) {
    if(key > 149) {
      return;
    }
    if(key >= 0) {
      keyDown[key] = true;
    } else {
      softKeyDown[-key] = true;
    }
  }

  public void KEYRELEASED(int key) {
    if(key > 149) {
      return;
    }
    if(key >= 0) {
      keyDown[key] = false;
    } else {
      softKeyDown[-key] = false;
    }
  }

  /**
   * Loads the images used on every level. A failed load leaves its slot null, and imageHeight or
   * imageWidth on that slot then throws.
   */
  void loadCoreImages() {
    loadImage(3, "fontsmall");
    loadImage(19, "o");
    loadImage(20, "l0");
    loadImage(21, "i0");
    loadImage(22, "t");
    loadImage(23, "b");
    loadImage(24, "c");
    loadImage(25, "h");
    loadImage(26, "s");
    loadImage(27, "s0");
    loadImage(28, "v");
    loadImage(29, "a");
  }

  /**
   * Prepares actor sprites for a level. Image 40 is loaded once; levels 0 and 1 load three sprite
   * sets with their frame delays, level 2 loads one set with 250 ms frames, and level 3 loads one
   * set. Any missing actor objects are then created, and all are left inactive for spawnActors.
   */
  void loadActorAssets(int levelIndex) {
    if(images[40] == null) {
      loadImage(40, "c0");
    }
    if(levelIndex < 2) {
      mainActorFactory.loadSprite("p0", 2, 1, 32);
      mainActorFactory.loadSprite("p", 2, 0, 30);
      mainActorFactory.loadSprite("l", 2, 2, 31);
      mainActorFactory.setFrameDelay(1, 3000L);
      mainActorFactory.setFrameDelay(0, 1000L);
      mainActorFactory.setFrameDelay(2, 1000L);
    } else if(levelIndex == 2) {
      mainActorFactory.loadSprite("m", 4, 4, 30);
      mainActorFactory.setFrameDelay(4, 250L);
    } else if(levelIndex == 3) {
      mainActorFactory.loadSprite("p0", 2, 1, 32);
      mainActorFactory.setFrameDelay(1, 3000L);
    }
    for(int i = 0; i < actorSlots; i++) {
      if(actors[i] == null) {
        actors[i] = new Actor(this);
      }
      actorActive[i] = false;
    }

  }

  void redrawAll() {
    paintDirty();
    drawActors(bufferGraphics);
  }

  /**
   * Clamped only at maxEnergy. Negative amounts can take energy to 0 or below, which updateTick
   * treats as a lost life.
   */
  void addEnergy(int amount) {
    energy += amount;
    if(energy > maxEnergy) {
      energy = maxEnergy;
    }
  }

  /**
   * Maps pendingAction codes to directions (1 to 0, 6 to 2, 2 to 1, 5 to 3) and moves only if the
   * level allows it. If the hero then touches a screen edge, the camera recentres on him.
   */
  void applyAction(int action) {
    int direction = noAction;
    boolean canMove = true;
    if(action == 1) {
      direction = 0;
      canMove = level.canMove(0);
    } else if(action == 6) {
      direction = 2;
      canMove = level.canMove(2);
    } else if(action == 2) {
      direction = 1;
      canMove = level.canMove(1);
    } else if(action == 5) {
      direction = 3;
      canMove = level.canMove(3);
    }
    if(canMove) {
      moveAndStep(direction);
      if(isHeroOffscreen()) {
        placeHeroOnTile();
      }
    }
  }

  /**
   * LevelMap is told after every move, including a turn on the spot.
   */
  void moveAndStep(int direction) {
    moveHero(direction);
    level.onHeroMoved();
  }

  /**
   * Tile neighbour for a direction: 1 and 3 change y by -1 and +1. stepXByDir does the same for x
   * with directions 0 and 2.
   */
  int stepYByDir(int value, int direction) {
    if(direction == 1) {
      return value - 1;
    }
    if(direction == 3) {
      return value + 1;
    } else {
      return value;
    }
  }

  int stepXByDir(int value, int direction) {
    if(direction == 0) {
      return value - 1;
    }
    if(direction == 2) {
      return value + 1;
    } else {
      return value;
    }
  }

  /**
   * Copies the buffer at the centring offset, then draws actors and HUD straight onto the screen
   * while in game, with the message on top when one is shown. showPrompt, runInventory and the
   * message screens clear inGame, so only their buffer contents appear.
   */
  protected void paint(Graphics g) {
    g.translate(offsetX, offsetY);
    g.setFont(currentFont);
    g.drawImage(backBuffer, 0, 0, 4 | 0x10);
    if(midlet.inGame == true) {
      drawActors(g);
      drawHud(g);
    }
    if(messageVisible == true) {
      drawMessage(g);
    }
  }

  /**
   * Places the invisible-mode box relative to the hero, with its top image 28's height plus 5 px
   * above posY. Facings 2 and 3 shift it left by heroWidth - 7, and facing 2 also raises it 2 px.
   */
  void syncHeroScreen() {
    targetLeft = hero.posX;
    heroScreenY = hero.posY - imageHeight(28) - 5;
    if(hero.facing == 2) {
      targetLeft -= level.heroWidth() - 7;
      heroScreenY -= 2;
    } else if(hero.facing == 3) {
      targetLeft -= level.heroWidth() - 7;
    }
  }

  /**
   * Restarts sound slot 1 once more than soundInterval (700 ms) has passed, measured with the
   * frame's timestamp. gameLoop calls this only while attached.
   */
  void playPeriodicSound() {
    if(frameTime - lastSoundMillis > soundInterval) {
      if(isSoundPlaying(1)) {
        stopSound(1);
      }
      playSound(1, 1, soundVolume, 1);
      lastSoundMillis = frameTime;
    }
  }

  /**
   * Main loop. It returns when updateTick reports a lost life or the end, or when quitRequested
   * forces lives to 0. Order matters: input sets pendingAction before updateTick checks the tiles,
   * actors update after focus selection, and flushPending applies the move and repaints last.
   */
  void gameLoop() {
    resetFrameClock();
    boolean quit = false;
    // Both energy timers start now, so the first drain or regen waits a full interval.
    lastRegenMillis = lastDrainMillis = System.currentTimeMillis();
    if(invisibleMode) {
      syncHeroScreen();
    }
    while(!quit)  {
      frameTime = System.currentTimeMillis();
      // Snapshot of followPlayer at the start of the frame, compared later in updateActor.
      followLatch = followPlayer;
      checkAlert();
      if(attached) {
        playPeriodicSound();
      } else if(isSoundPlaying(1)) {
        stopSound(1);
      }
      if(blinking) {
        tickBlink();
      }
      Thread.yield();
      pumpMidlet();
      handleInput();
      if(resetRequested) {
        if(isSoundPlaying(1)) {
          stopSound(1);
        }
        resetRequested = false;
        midlet.runMenu();
      }
      if(quitRequested) {
        lives = 0;
        quit = true;
      }
      quit |= updateTick();
      if(quit) {
        if(isSoundPlaying(1)) {
          stopSound(1);
        }
        break;
      }
      updateFocusSelection();
      for(int i = 0; i < actorSlots; i++) {
        updateActor(i);
      }

      if(focus != null && pendingRefresh) {
        updateFocus();
        pendingRefresh = false;
      }
      flushPending();
      // After a level load or recentre, actors are respawned for the new view and the draw queue
      // is rebuilt once.
      if(needsLevelLoad) {
        spawnActors();
        rebuildActorQueue();
        needsLevelLoad = false;
      }
      throttle(150);
    }
  }

  /**
   * Clears every worn flag but keeps the pieces carried, so they reappear in the inventory, and
   * plays sound slot 2.
   */
  void takeOffAll() {
    for(int i = 0; i < pieceCount; i++) {
      pieceWorn[i] = false;
    }

    needsRedraw = true;
    midlet.selectSound(2);
    playSound(2, 1, soundVolume, 1);
    midlet.selectSound(1);
  }

  /**
   * Recentres the camera one tile up and left of the hero's tile and schedules a full redraw and
   * respawn.
   */
  void placeHeroOnTile() {
    tileX = level.toTileX(hero.posX, hero.posY);
    tileY = level.toTileY(hero.posX, hero.posY);
    dirty = true;
    centerCamera(tileX - 1, tileY - 1);
    needsLevelLoad = true;
    needsRedraw = true;
  }

  void loadHudImages() {
    loadImage(20, "l0");
    loadImage(21, "i0");
    loadImage(22, "t");
  }

  /**
   * New-game reset: full lives and energy, visible mode, no pieces carried or worn, and no items
   * collected.
   */
  void resetState() {
    quitRequested = false;
    lives = maxLives;
    energy = maxEnergy;
    invisibleMode = false;
    for(int i = 0; i < pieceCount; i++) {
      pieceWorn[i] = false;
      pieceCarried[i] = false;
    }

    for(int i = 0; i < levelCount; i++) {
      itemCollected[i] = false;
    }

  }

  /**
   * After a lost life, refills energy, returns the hero to the level start, detaches him, ends any
   * blink and resets the focus actor.
   */
  void restartLevel() {
    energy = maxEnergy;
    resetLevel(levelIndex);
    attached = false;
    dirty = true;
    needsRedraw = true;
    needsLevelLoad = true;
    blinking = false;
    heroHidden = false;
    if(focus != null) {
      focus.reset();
    }
  }

  /**
   * Keeps each active actor only while LevelMap still reports it visible, and fills empty slots
   * from marker tiles. The scan starts at the view's first row and column and carries over between
   * assignActor calls, so consecutive slots take consecutive markers.
   */
  void spawnActors() {
    scanStartRow = level.firstRow;
    scanStartCol = level.firstCol;
    for(int i = 0; i < actorSlots; i++) {
      if(actorActive[i]) {
        actorActive[i] = level.isActorVisible(actors[i]);
      }
      if(!actorActive[i]) {
        assignActor(i);
      }
    }

  }

  void setFont(int typeface, int style, int size) {
    currentFont = Font.getFont(typeface, style, size);
    bufferGraphics.setFont(currentFont);
  }

  void setStepSize(int levelIndex) {
    // The parameter is a multiplier on the level's step units.
    stepDx = levelIndex * level.stepUnitX;
    stepDy = levelIndex * level.stepUnitY;
  }

  /**
   * Scrolls so that the given tile's pixel position lands on the canvas centre, then lets the
   * level update its view.
   */
  void centerCamera(int tileX, int tileY) {
    scrollX = level.pixelX(level.mapWidth, tileX, tileY) - centerX;
    scrollY = level.pixelY(tileX, tileY) - centerY;
    level.updateView();
  }

  /**
   * Start tiles per level are fixed for levels 0 and 3, and for level 2 are the map's last column
   * and second-last row. For level 1 the start is the tile under a point 30 px up and left of the
   * map centre, two rows further down. The camera centres one tile up and left of the start, then
   * actors are spawned.
   */
  void resetLevel(int levelIndex) {
    int heroTileX = 0;
    int heroTileY = 0;
    if(levelIndex == 0) {
      heroTileX = 14;
      heroTileY = 26;
    } else if(levelIndex == 1) {
      hero.posX = level.mapWidth / 2 - 30;
      hero.posY = level.mapHeight / 2 - 30;
      heroTileX = level.toTileX(hero.posX, hero.posY);
      heroTileY = level.toTileY(hero.posX, hero.posY) + 2;
    } else if(levelIndex == 2) {
      heroTileX = level.tileCols - 1;
      heroTileY = level.tileRows - 2;
    } else if(levelIndex == 3) {
      heroTileX = 19;
      heroTileY = 10;
    }
    hero.placeAt(level.mapWidth, heroTileX, heroTileY);
    centerCamera(heroTileX - 1, heroTileY - 1);
    spawnActors();
    rebuildActorQueue();
  }

  /**
   * Inventory panel that slides up 7 px per 150 ms frame until 28 px show (four frames), lists the
   * four piece slots and the level items, and slides down after a left soft key. Left and right
   * move the red selection among carried, unworn pieces; 5 or fire wears the selected piece; 7
   * takes everything off; right soft opens the menu. On exit it restores normal mode and inGame
   * and sets needsRedraw.
   */
  void runInventory() {
    redrawAll();
    if(isSoundPlaying(1)) {
      stopSound(1);
    }
    mode = modePause;
    midlet.inGame = false;
    boolean exitLoop = false;
    boolean opening = true;
    boolean wasSelected = false;
    int panelTop = canvasHeight;
    int selectedSlot = nextCarriedPiece(-1);
    int labelWidth = 16;
    int labelHeight = 21;
    int iconWidth = 11;
    int iconHeight = 19;
    int colors[] = {
      0xf8cdcd, 0xc9e9f6, 0xffe6cb, 0xb5ecc7
    };
    while(!exitLoop)  {
      pumpMidlet();
      // While closing, the 10 px strip above the panel is redrawn from the level, erasing the edge
      // left at the previous position.
      if(wasSelected) {
        dirtyLeft = 0;
        dirtyTop = panelTop - 10;
        dirtyRight = canvasWidth;
        dirtyBottom = panelTop;
        paintDirty();
      }
      bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
      bufferGraphics.setColor(0x652d00);
      bufferGraphics.drawLine(0, panelTop, canvasWidth, panelTop);
      bufferGraphics.drawLine(0, panelTop + 1, canvasWidth, panelTop + 1);
      bufferGraphics.drawLine(0, panelTop + 3, canvasWidth, panelTop + 3);
      bufferGraphics.setColor(0xe2d5c3);
      bufferGraphics.drawLine(0, panelTop + 2, canvasWidth, panelTop + 2);
      bufferGraphics.fillRect(0, panelTop + 4, canvasWidth, canvasHeight - panelTop + 4);
      drawLeftButton(bufferGraphics, panelTop - 3);
      for(int i = 0; i < pieceCount; i++) {
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(0x652d00);
        // Piece boxes are spaced 18 px apart, so slot 2 starts at x = 1 + 2*18 = 37.
        bufferGraphics.drawRect(1 + i * (2 + labelWidth), panelTop + 5, labelWidth, labelHeight);
        bufferGraphics.setColor(0xf4f0ea);
        bufferGraphics.fillRect(2 + i * (2 + labelWidth), panelTop + 6, labelWidth - 1, labelHeight - 1);
        // Only carried pieces that are not worn get an icon, drawn with frame 1 of facing 2 from
        // the level's geometry and centred in the box.
        if(pieceCarried[i] && !pieceWorn[i]) {
          int tileIndex = 1;
          int hs = level.frameWidth(2, tileIndex, i) >> 1;
          int vs = imageHeight(22 + i) >> 1;
          int rx = (2 + i * (2 + labelWidth) + (labelWidth / 2)) - hs;
          int ry = (panelTop + 6 + (labelHeight / 2)) - vs;
          bufferGraphics.setClip(rx, ry, 2 * hs, 2 * vs);
          bufferGraphics.drawImage(images[22 + i], rx - level.frameSourceX(2, tileIndex, i), ry, 4 | 0x10);
        }
      }

      if(selectedSlot >= 0) {
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawRect(1 + selectedSlot * (2 + labelWidth), panelTop + 5, labelWidth, labelHeight);
      }
      // Item boxes run right to left, 13 px apart, with j = 0 starting at canvasWidth - 13. Icon j
      // shows frame levelCount - 1 - j of image 21, matching the reversed itemCollected index, so
      // level 0's item appears in the leftmost box.
      for(int j = 0; j < levelCount; j++) {
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(0x652d00);
        bufferGraphics.drawRect((canvasWidth - (j + 1) * (2 + iconWidth)), panelTop + 6, iconWidth, iconHeight);
        bufferGraphics.setColor(colors[j]);
        bufferGraphics.fillRect(((canvasWidth + 1) - (j + 1) * (2 + iconWidth)), panelTop + 7, iconWidth - 1, iconHeight - 1);
        if(!itemCollected[j]) {
          continue;
        }
        // ih is a quarter of image 21's width, one item frame, and ihw is that image's height.
        int ih = imageWidth(21) >> 2;
        int ihw = imageHeight(21);
        int ix = (canvasWidth - (j + 1) * (2 + iconWidth)) + ((iconWidth - ih) / 2);
        int iy = panelTop + 9;
        int itemIndex = levelCount - 1 - j;
        bufferGraphics.setClip(ix, iy, ih, ihw);
        bufferGraphics.drawImage(images[21], ix - itemIndex * ih, iy, 4 | 0x10);
      }

      flushFrame();
      throttle(150);
      // Keys are read even while the panel is still opening.
      if(opening) {
        panelTop -= 7;
        if(panelTop <= canvasHeight - 28) {
          opening = false;
        }
      } else if(wasSelected) {
        panelTop += 7;
        // The loop ends only once the panel is fully off-screen after a left soft key.
        if(panelTop >= canvasHeight) {
          wasSelected = false;
          exitLoop = true;
        }
      }
      if(isKeyDown(keyLeftSoft) || isKeyDown(keyGameLeftSoft)) {
        clearKey(keyLeftSoft);
        clearKey(keyGameLeftSoft);
        wasSelected = true;
        continue;
      }
      if(isKeyDown(keyRightSoft) || isKeyDown(keyGameRightSoft)) {
        clearKey(keyRightSoft);
        clearKey(keyGameRightSoft);
        midlet.runMenu();
        redrawScreen(false);
        continue;
      }
      if(isKeyDown(KEY_NUM4) || isKeyDown(keyArrowLeft) || isKeyDown(keyActionLeft)) {
        // clearAllKeys also drops any other held key, so one press moves the selection exactly one
        // step.
        clearAllKeys();
        selectedSlot = prevCarriedPiece(selectedSlot);
        continue;
      }
      if(isKeyDown(KEY_NUM6) || isKeyDown(keyArrowRight) || isKeyDown(keyActionRight)) {
        clearAllKeys();
        selectedSlot = nextCarriedPiece(selectedSlot);
        continue;
      }
      // Wears the selected piece and moves the selection to the next eligible slot.
      if(isKeyDown(KEY_NUM5) || isKeyDown(keyFire)) {
        clearAllKeys();
        if(selectedSlot >= 0) {
          pieceWorn[selectedSlot] = true;
          syncHeroScreen();
          selectedSlot = nextCarriedPiece(selectedSlot);
          frameReady = true;
          redrawScreen(true);
        }
        continue;
      }
      if(isKeyDown(KEY_NUM7)) {
        clearKey(KEY_NUM7);
        takeOffAll();
        selectedSlot = nextCarriedPiece(selectedSlot);
        frameReady = true;
        redrawScreen(true);
      }
    }
    midlet.inGame = true;
    mode = modeNormal;
    needsRedraw = true;
  }

  /**
   * Covers a 4 x 8 tile area with image 41, writes messages[messageIndex] centred (HCENTER|TOP),
   * then frees the image.
   */
  void showLevelTitle(int messageIndex) {
    // inGame is cleared so that paint shows only the title buffer during flushFrame.
    midlet.inGame = false;
    loadImage(41, "r");
    bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    for(int i = 0; i < 4; i++) {
      for(int j = 0; j < 8; j++) {
        bufferGraphics.drawImage(images[41], i * imageWidth(41), j * imageHeight(41), 4 | 0x10);
      }

    }

    bufferGraphics.setColor(0);
    bufferGraphics.drawString(messages[messageIndex], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
    frameReady = true;
    flushFrame();
    images[41] = null;
    System.gc();
    midlet.inGame = true;
  }

  /**
   * Spins on the clock for more than duration ms, with no key handling, sound service or repaint.
   */
  void busyWait(int duration) {
    long start = System.currentTimeMillis();
    do {
      if((System.currentTimeMillis() - start) > duration) {
        return;
      }
    } while(true);
  }

  /**
   * Orders the queue by tile x, then tile y, then pixel y, swapping the smallest remaining entry
   * into place i. ti and tj follow the swapped-in entry, so later comparisons use the new minimum.
   * queueSortIndex ends one past the last background actor found. Example: tiles (3, 5) then (2,
   * 7) are swapped, putting (2, 7) first.
   */
  void sortActorQueue() {
    for(int i = 0; i < actorQueueCount; i++) {
      int ti = level.toTileX(actorQueue[i].posX, actorQueue[i].posY);
      int tj = level.toTileY(actorQueue[i].posX, actorQueue[i].posY);
      for(int k = i; k < actorQueueCount; k++) {
        int tk = level.toTileX(actorQueue[k].posX, actorQueue[k].posY);
        int tl = level.toTileY(actorQueue[k].posX, actorQueue[k].posY);
        if(tk < ti || (tk == ti && tl < tj) || (tk == ti && tl == tj && actorQueue[k].posY < actorQueue[i].posY)) {
          Actor temp = actorQueue[k];
          actorQueue[k] = actorQueue[i];
          actorQueue[i] = temp;
          ti = tk;
          tj = tl;
        }
      }

      if(actorQueue[i].isBackground()) {
        queueSortIndex = i + 1;
      }
    }

  }

  void resetFrame() {
    animStep = restFrame;
  }

  /**
   * Pressing a new direction only turns the hero and resets the walk frame; the next press in the
   * same direction moves him. Steps are diagonal: 0 is +x/-y, 2 is -x/+y, 3 is +x/+y and 1 is
   * -x/-y. Example with stepDx 4 and stepDy 2: direction 0 moves (100, 100) to (104, 98).
   */
  void moveHero(int direction) {
    if(hero.facing != direction) {
      resetFrame();
      hero.facing = direction;
      if(invisibleMode) {
        syncHeroScreen();
      }
    } else {
      advanceAnimFrame();
      if(invisibleMode) {
        moveHeroScreen(direction);
      }
      if(direction == 0) {
        hero.posX += stepDx;
        hero.posY -= stepDy;
      } else if(direction == 2) {
        hero.posX -= stepDx;
        hero.posY += stepDy;
      } else if(direction == 3) {
        hero.posX += stepDx;
        hero.posY += stepDy;
      } else if(direction == 1) {
        hero.posX -= stepDx;
        hero.posY -= stepDy;
      }
    }
  }

  /**
   * Moves the invisible-mode box by the same deltas as moveHero.
   */
  void moveHeroScreen(int direction) {
    if(direction == 0) {
      targetLeft += stepDx;
      heroScreenY -= stepDy;
    } else if(direction == 2) {
      targetLeft -= stepDx;
      heroScreenY += stepDy;
    } else if(direction == 3) {
      targetLeft += stepDx;
      heroScreenY += stepDy;
    } else if(direction == 1) {
      targetLeft -= stepDx;
      heroScreenY -= stepDy;
    }
  }

  /**
   * Scans marker tiles from the saved row and column up to the view's last row and column, and
   * spawns actor actorIndex on the first free marker. Codes 90 to 93 and 80 to 83 choose the kind
   * passed to spawn and the facing, and level 2 forces kind 4. A marker already holding an active
   * actor is skipped.
   */
  void assignActor(int actorIndex) {
    boolean found = false;
    int guardIndex = -1;
    int parentIndex = -1;
    int row = scanStartRow;
    int col = scanStartCol;
    int direction = -1;
    for(; row <= level.lastRow && !found; row++) {
      for(; col <= level.lastCol && !found; col++) {
        if(levelTiles[levelIndex][row][col] == 90) {
          guardIndex = 2;
          direction = 3;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 91) {
          guardIndex = 0;
          direction = 0;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 92) {
          guardIndex = 2;
          direction = 1;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 93) {
          guardIndex = 0;
          direction = 2;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 80) {
          guardIndex = 1;
          direction = 3;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 81) {
          guardIndex = 1;
          direction = 0;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 82) {
          guardIndex = 1;
          direction = 1;
          found = actorIndex < actorSlots;
        } else if(levelTiles[levelIndex][row][col] == 83) {
          guardIndex = 1;
          direction = 2;
          found = actorIndex < actorSlots;
        }
        if(levelIndex == 2) {
          guardIndex = 4;
        }
        for(int other = 0; other < actorSlots; other++) {
          if(actorActive[other] && actors[other].tileRow == row && actors[other].tileCol == col) {
            found = false;
          }
        }

        if(found) {
          actors[actorIndex].spawn(guardIndex, parentIndex, row, col, direction);
          actorActive[actorIndex] = true;
        }
      }

      // A row scanned without a hit restarts the next row at the view's first column.
      if(!found) {
        col = level.firstCol;
      }
    }

    // Both loop increments run once more after a hit, so row - 1 is the marker's row and col
    // points just past it; the next call resumes there.
    scanStartRow = row - 1;
    scanStartCol = col;
  }

  void unloadAllImages() {
    for(int i = 0; i < images.length; i++) {
      images[i] = null;
    }

    System.gc();
  }

  void unloadHudImages() {
    images[20] = null;
    images[21] = null;
    images[22] = null;
    System.gc();
  }

  /**
   * Each worn piece is dropped on a random open neighbour of the hero's tile and is neither worn
   * nor carried any more. At least one in-bounds, non-solid, non-pit neighbour must exist or the
   * retry loop does not end.
   */
  void dropPieces() {
    boolean finished = false;
    int hx = level.toTileX(hero.posX, hero.posY);
    int hy = level.toTileY(hero.posX, hero.posY);
    int idx = 0;
    // The outer loop walks idx over every piece, and the inner loop repeats for a worn piece until
    // it is placed.
    while(!finished)  {
      while(pieceWorn[idx]) {
        Random rng = new Random(System.currentTimeMillis());
        // The generator is reseeded from the clock on each try. Adding idx makes pieces dropped in
        // the same millisecond start from different directions.
        int direction = (Math.abs(rng.nextInt()) + idx) % 4;
        int nx = stepXByDir(hx, direction);
        int ny = stepYByDir(hy, direction);
        // An out-of-bounds neighbour is rejected, and the inner loop draws again.
        if(!level.inBounds(nx, ny)) {
          int altDirection = (direction + 1) % 4;
          stepXByDir(hx, altDirection);
          stepYByDir(hy, altDirection);
          continue;
        }
        // Placing the piece clears its worn flag, which ends the inner loop for this idx. A solid
        // or pit neighbour falls through and is retried.
        if(!level.isSolid(nx, ny) && !level.isPit(nx, ny)) {
          pieceTileX[idx] = nx;
          pieceTileY[idx] = ny;
          pieceWorn[idx] = false;
          pieceCarried[idx] = false;
          continue;
        }
        stepXByDir(nx, direction);
        stepYByDir(ny, direction);
      }

      idx++;
      if(idx == pieceCount) {
        finished = true;
      }
    }
    // Setting onPiece stops the tile under the hero from prompting right away.
    onPiece = true;
    needsRedraw = true;
    midlet.selectSound(2);
    playSound(2, 1, soundVolume, 1);
    midlet.selectSound(1);
  }

  /**
   * Probes ahead of the focus actor and alerts it when the probe point is on a solid tile.
   */
  void updateFocus() {
    focus.probe();
    if(isProbeSolid()) {
      focus.alert();
    }
  }

  /**
   * Places the blockSize square of tiles ahead of the focus actor in its facing and converts the
   * corners to a screen rectangle in focusLeft to focusBottom. Example for facing 0 at tile (10,
   * 6): originX 8, originY 5, endX 11, endY 8. Facing 2 puts originX at 10 instead.
   */
  void updateFocusBounds() {
    int tx = level.toTileX(focus.posX, focus.posY);
    int ty = level.toTileY(focus.posX, focus.posY);
    // hs centres the block across the facing: 1 for a 3-tile block.
    int hs = blockSize >> 1;
    switch(focus.facing) {
    case 0:
      originX = tx - blockSize + 1;
      originY = ty - hs;
      break;

    case 1:
      originX = tx - hs;
      originY = ty - blockSize + 1;
      break;

    case 2:
      originX = tx;
      originY = ty - hs;
      break;

    case 3:
      originX = tx - hs;
      originY = ty;
      break;
    }
    endX = originX + blockSize;
    endY = originY + blockSize;
    focusLeft = level.screenX(this, level.mapWidth, endX, originY);
    int gy = level.screenY(originX, originY);
    focusTop = (gy - LevelMap.tileHeight) - scrollY;
    int gx = level.screenX(this, level.mapWidth, originX, endY);
    focusRight = gx + LevelMap.tileWidth;
    focusBottom = level.screenY(endX, endY) - scrollY;
  }

  /**
   * Starts the alert countdown once nothing is worn and 3 s have passed since the last alert.
   */
  void checkAlert() {
    if(nothingWorn() && !alerted && frameTime - lastAlertMillis > alertDelay) {
      alerted = true;
      lastAlertMillis = frameTime;
    }
  }

  /**
   * Picks the nearest active kind-1 actor, by squared pixel distance, as focus; offsets of 30 and
   * 40, for example, give distSq 2500. A changed focus sets state 4 on the old actor and, if the
   * hero is attached, state 3 and an alert on the new one. With the same focus, an unattached hero
   * who can hide attaches when standing on a focus-block tile that isFocusTile accepts.
   */
  void updateFocusSelection() {
    Actor prevFocus = focus;
    focus = null;
    // Start value 10,000,000, so an actor more than about 3162 px away is never chosen.
    nearestDistSq = 10000000;
    for(int i = 0; i < actorSlots; i++) {
      if(actorActive[i] && actors[i].kind == 1 && actors[i] != focus) {
        deltaX = actors[i].posX - hero.posX;
        deltaY = actors[i].posY - hero.posY;
        distSq = deltaX * deltaX + deltaY * deltaY;
        if(distSq < nearestDistSq) {
          focus = actors[i];
          nearestDistSq = distSq;
        }
      }
    }

    boolean focusChanged = focus != prevFocus;
    // With no focus, attached lasts hideTimeout (10 s) after lastHideMillis.
    if(focus == null && frameTime - lastHideMillis > hideTimeout) {
      attached = false;
    }
    if(focusChanged) {
      if(prevFocus != null) {
        prevFocus.state = 4;
      }
      if(focus != null && attached) {
        focus.state = 3;
        focus.alert();
      }
      needsRedraw = true;
    } else if(focus != null) {
      if(attached) {
        if(focus.phase == 1) {
          focus.state = 3;
        }
      } else if(canHide()) {
        int origin = level.toTileX(hero.posX, hero.posY);
        int center = level.toTileY(hero.posX, hero.posY);
        if(isFocusTile(origin, center)) {
          attached = true;
          lastHideMillis = frameTime;
          focus.state = 0;
        }
      }
    }
  }

  /**
   * Applies this frame's move, redraws the buffer if something flagged it, then always repaints
   * the screen.
   */
  void flushPending() {
    if(pendingAction != noAction) {
      applyAction(pendingAction);
    }
    if(needsRedraw) {
      redrawScreen(false);
      needsRedraw = false;
    }
    repaint();
    serviceRepaints();
  }

  /**
   * The blink count advances every 250 ms. After 4 counts (about 1 s) the blink stops.
   */
  void tickBlink() {
    if(frameTime - lastBlinkMillis > blinkDelay) {
      blinkCount++;
      if(blinkCount == blinkLimit) {
        blinkCount = 0;
        blinking = false;
        heroHidden = false;
      }
      lastBlinkMillis = frameTime;
    }
  }

  /**
   * Cycles animStep through 0, 1, 2, 3 and back to 0; resetFrame puts it back at restFrame 1.
   */
  void advanceAnimFrame() {
    animStep++;
    if(animStep == animSteps) {
      animStep = 0;
    }
  }

  /**
   * Handles tile events under the hero and the energy timers once per frame. It returns true when
   * play must stop: the last switch tile ends the game, and a pit or energy at 0 or below costs a
   * life. On earlier levels a switch tile loads the next level, and piece, item and change tiles
   * each react once per arrival.
   */
  boolean updateTick() {
    if(alerted) {
      tickAlert();
    }
    int tx = level.toTileX(hero.posX, hero.posY);
    int ty = level.toTileY(hero.posX, hero.posY);
    if(isSwitchTile(tx, ty)) {
      // A level change runs the title, the unload, the assets for the next index and then the
      // load. The tile is computed again because the hero now stands at the new start.
      if(levelIndex >= 3) {
        endGame();
        return true;
      } else {
        showLevelTitle(0);
        unloadLevel(true, true, true);
        loadActorAssets(levelIndex + 1);
        loadLevel(levelIndex + 1);
        if(invisibleMode) {
          syncHeroScreen();
        }
        tx = level.toTileX(hero.posX, hero.posY);
        ty = level.toTileY(hero.posX, hero.posY);
      }
    }
    // The hero snaps to the pit tile's pixel position before the slide animation, then loses a
    // life.
    if(level.isPit(tx, ty)) {
      hero.posX = level.pixelX(level.mapWidth, tx, ty);
      hero.posY = level.pixelY(tx, ty);
      redrawScreen(true);
      slideHero();
      lives--;
      return true;
    }
    // onPiece latches after one prompt and clears only once the hero leaves every piece tile.
    // This keeps the prompt from reappearing every frame.
    if(!onPiece) {
      int piece = level.pieceAt(tx, ty);
      if(piece >= 0) {
        onPiece = true;
        boolean confirmed = showPrompt(8 + piece);
        // A confirmed prompt also wears the piece. A declined one still picks it up in invisible
        // mode but leaves it in visible mode, and either pick-up moves the hero onto the piece's
        // stored tile.
        if(confirmed || (!confirmed && invisibleMode)) {
          pieceCarried[piece] = true;
          hero.posX = level.pixelX(level.mapWidth, pieceTileX[piece], pieceTileY[piece]);
          hero.posY = level.pixelY(pieceTileX[piece], pieceTileY[piece]);
          // The piece's tile is used once and then reset to -1.
          pieceTileY[piece] = -1;
          pieceTileX[piece] = -1;
          if(confirmed) {
            pieceWorn[piece] = true;
            if(invisibleMode) {
              syncHeroScreen();
            }
            placeHeroOnTile();
          }
        }
      }
    } else if(level.pieceAt(tx, ty) == -1) {
      onPiece = false;
    }
    // onItem works like onPiece. The item reacts once per arrival, not once per frame spent
    // on the tile.
    if(!onItem) {
      if(level.isItemTile(tx, ty)) {
        onItem = true;
        if(invisibleMode) {
          // In invisible mode the item is taken: sound slot 1 plays, the flag is set at the
          // reversed index, the tile becomes 0 and two message pairs are shown. In visible mode
          // only messages 4 and 5 appear.
          playSound(1, 1, soundVolume, 1);
          itemCollected[levelCount - 1 - levelIndex] = true;
          levelTiles[levelIndex][tx][ty] = 0;
          showTwoLineMessage(6, 7);
          showTwoLineMessage(12, 13 + levelIndex);
          if(levelIndex == 1) {
            level.refresh();
            needsRedraw = true;
          }
        } else {
          showTwoLineMessage(4, 5);
        }
      }
    } else if(!level.isItemTile(tx, ty)) {
      onItem = false;
    }
    if(!onSwitch) {
      if(level.isChangeTile(tx, ty)) {
        onSwitch = true;
        // Accepting messages[3] enters invisible mode, places the box and clears the marked
        // target.
        if(showPrompt(3)) {
          invisibleMode = true;
          syncHeroScreen();
          targetTileY = -1;
          targetTileX = -1;
        }
      }
    } else if(!level.isChangeTile(tx, ty)) {
      onSwitch = false;
    }
    // With every piece worn, energy regenerates 1 per 5 s. Otherwise it drains 1 per
    // totalIdleMillis.
    if(allPiecesWorn()) {
      if(frameTime - lastRegenMillis > energyRegenDelay) {
        addEnergy(1);
        lastRegenMillis = frameTime;
      }
    } else if(frameTime - lastDrainMillis > totalIdleMillis()) {
      addEnergy(-1);
      lastDrainMillis = frameTime;
    }
    if(pendingCatchCheck) {
      // The check runs once and is then cleared. A catch, meaning the focus in phase 0 overlapping
      // the hero, or forceEscape starts a blink if none is running, alerts the focus and costs 1
      // energy.
      if((focus != null && focus.phase == 0 && focusOverlapsHero()) || forceEscape) {
        if(!blinking) {
          blinkCount = 0;
          lastBlinkMillis = frameTime;
          blinking = true;
        }
        if(focus != null) {
          focus.alert();
        }
        addEnergy(-1);
      }
      pendingCatchCheck = false;
    }
    if(blinking) {
      // During the blink, the hero is hidden at counts 0 and 2 and shown at 1 and 3.
      heroHidden = blinkCount == 0 || blinkCount == 2;
      if(pendingAction == noAction) {
        onIdle();
      }
    } else {
      heroHidden = false;
    }
    if(energy <= 0) {
      lives--;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Updates and animates one active actor. For the focus actor, its rectangle before the update is
   * kept in cameraLeft to cameraBottom. After a move the block is recomputed and the dirty
   * rectangle becomes the union of old and new, so old left 40 and new left 44 give dirtyLeft 40.
   */
  void updateActor(int index) {
    if(!actorActive[index]) {
      return;
    }
    if(actors[index] == focus && (followPlayer || prevFollowPlayer)) {
      cameraLeft = focusLeft;
      cameraTop = focusTop;
      cameraRight = focusRight;
      cameraBottom = focusBottom;
    }
    actors[index].update();
    actors[index].animate();
    if(actors[index].moved) {
      if(actors[index] == focus && actors[index].phase != 0) {
        updateFocusBounds();
        // followLatch was copied from followPlayer at the start of the frame. If followPlayer is
        // off now, prevFollowPlayer is raised so this move's union is still done.
        if(followLatch && !followPlayer) {
          prevFollowPlayer = true;
          followLatch = false;
        }
      }
      if(actors[index] == focus && (followPlayer || prevFollowPlayer)) {
        newFocusLeft = focusLeft;
        newFocusTop = focusTop;
        newFocusRight = focusRight;
        newFocusBottom = focusBottom;
        // dirty area spans the previous and the new focus area
        dirtyLeft = Math.min(cameraLeft, newFocusLeft);
        dirtyTop = Math.min(cameraTop, newFocusTop);
        dirtyRight = Math.max(cameraRight, newFocusRight);
        dirtyBottom = Math.max(cameraBottom, newFocusBottom);
      }
      if(actors[index] == focus && actors[index].phase != 0) {
        prevFollowPlayer = false;
      }
      actors[index].moved = false;
    }
  }

  /**
   * Counts alertCount from 4 down to 0, one step per interval of more than 200 ms, then on the
   * next call resets it and clears alerted.
   */
  void tickAlert() {
    if(alertCount > 0) {
      if(frameTime - lastAlertMillis > alertStepDelay) {
        lastAlertMillis = frameTime;
        alertCount--;
      }
    } else {
      alertCount = alertLimit;
      alerted = false;
    }
  }

  /**
   * Ends the game. markTarget leaves invisible mode before dropPieces. lives 0 and quitRequested
   * make gameLoop stop.
   */
  void endGame() {
    showTwoLineMessage(31, 32);
    markTarget();
    dropPieces();
    loadImage(19, "d");
    endingShown = true;
    redrawScreen(true);
    busyWait(3000);
    lives = 0;
    quitRequested = true;
  }

  PelviVel midlet = null;
  /**
   * Camera scroll in pixels; screen positions are map positions minus these values.
   */
  int scrollX;
  int scrollY;
  /**
   * Dirty rectangle that paintDirty clamps and clears before the level draws.
   */
  int dirtyLeft;
  int dirtyRight;
  int dirtyTop;
  int dirtyBottom;
  boolean followPlayer;
  boolean followLatch;
  int modeNormal;
  int modePause;
  int mode;
  boolean pendingRefresh;
  boolean pendingCatchCheck;
  boolean heroHidden;
  int facing;
  /**
   * Top-left of the invisible-mode box in map pixels, kept in step with the hero by syncHeroScreen
   * and moveHeroScreen.
   */
  int targetLeft;
  int heroScreenY;
  /**
   * Set while the hero hides at a focus actor. It enables the periodic sound and the attached
   * branches of input and focus handling.
   */
  boolean attached;
  /**
   * Invisible mode, which enables the inventory, the box around the hero, item pickup and switch
   * tiles.
   */
  boolean invisibleMode;
  int frameHalfWidth;
  int edgeX;
  int maxEnergy;
  int energy;
  int barSegmentWidth;
  int barHeight;
  boolean prevFollowPlayer;
  /**
   * Frame timestamps for the energy drain, energy regen, blink, alert and attach timers.
   */
  long lastDrainMillis;
  long lastRegenMillis;
  long lastBlinkMillis;
  long lastAlertMillis;
  long lastHideMillis;
  long hideTimeout;
  long alertDelay;
  long alertStepDelay;
  long blinkDelay;
  long energyRegenDelay;
  long baseIdleMillis;
  long pieceDelays[];
  int tmpWidth;
  int spriteIndex;
  int tmpRight;
  int lives;
  int maxLives;
  boolean alerted;
  /**
   * Countdown that tickAlert runs while alerted is set.
   */
  int alertCount;
  int alertLimit;
  int targetTileX;
  int targetTileY;
  /**
   * Pixels per hero step, set by setStepSize.
   */
  int stepDx;
  int stepDy;
  int levelIndex;
  int levelCount;
  byte levelTiles[][][];
  Image images[];
  boolean needsLevelLoad;
  LevelMap level;
  boolean scrolling;
  boolean freezeHud;
  boolean itemCollected[];
  int pieceCount;
  /**
   * A worn piece counts toward drain time, hiding and the overlap bounds. Wearing leaves
   * pieceCarried set, and dropPieces clears both flags.
   */
  boolean pieceWorn[];
  int animSteps;
  boolean quitRequested;
  boolean endingShown;
  Actor actors[];
  Actor mainActorFactory;
  Actor hero;
  boolean actorActive[];
  int actorQueueCount;
  Actor actorQueue[];
  /**
   * One past the last background actor in actorQueue after sorting; queueActor resets it to 0.
   */
  int queueSortIndex;
  int blockSize;
  /**
   * The nearest kind-1 actor, chosen each frame by updateFocusSelection, or null when there is
   * none.
   */
  Actor focus;
  int deltaX;
  int deltaY;
  int distSq;
  int nearestDistSq;
  /**
   * Tile origin of the focus block; endX and endY are one past its far corner.
   */
  int originX;
  int originY;
  /**
   * Sentinel outside every real action code.
   */
  static int noAction = -4500;
  /**
   * Fixed slot count shared by every per-actor array.
   */
  static int actorSlots = 4;
  int pendingAction;
  /**
   * These three latches make each tile type react once per arrival, and each clears when the hero
   * stands off that tile type.
   */
  boolean onItem;
  boolean onSwitch;
  boolean onPiece;
  int shapeMask[][];
  int endX;
  int endY;
  /**
   * Screen rectangle of the focus block, set by updateFocusBounds.
   */
  int focusLeft;
  int focusTop;
  int focusRight;
  int focusBottom;
  /**
   * Shared scratch: isHeroOffscreen stores the hero's screen box here, and updateActor stores the
   * focus rectangle from before a move.
   */
  int cameraLeft;
  int cameraTop;
  int cameraRight;
  int cameraBottom;
  int newFocusLeft;
  int newFocusTop;
  int newFocusRight;
  int newFocusBottom;
  int tileX;
  int tileY;
  /**
   * Size of the back buffer, at most the real canvas size.
   */
  int canvasWidth;
  int canvasHeight;
  int centerX;
  int centerY;
  int fontHalfHeight;
  Image backBuffer;
  Graphics bufferGraphics;
  boolean repaintPending;
  boolean needsRedraw;
  boolean dirty;
  Font currentFont;
  Font menuFont;
  boolean messageVisible;
  /**
   * Text table read by index: 1 and 2 label the buttons, 3 is the change prompt, 8 + piece are the
   * piece prompts, 27 is the confirm box, and 29 and 30 fill the message screen.
   */
  String messages[];
  int glyphX[][];
  int glyphWidths[][];
  int offsetX;
  int offsetY;
  int textAnchor;
  int slideDistance;
  boolean blinking;
  int blinkCount;
  int blinkLimit;
  boolean forceEscape;
  int tilesLevel0[];
  int tilesLevel1[];
  int tilesLevel2[];
  int tilesLevel3[];
  int spriteSequences[][];
  int animStep;
  int restFrame;
  int spriteFrameOffsets[][];
  int frameWidths[][];
  int frameCounts[];
  int directionDeltas[][];
  int columnOffsets[];
  int itemCursor;
  int itemSlots[];
  int scanStartRow;
  int scanStartCol;
  int pieceTileX[];
  int pieceTileY[];
  boolean pieceCarried[];
  int ghostOffsets[];
  long frameTime;
  int keyArrowDown;
  int keyArrowLeft;
  int keyActionDown;
  int keyActionLeft;
  int keyActionRight;
  int keyActionUp;
  int keyFire;
  int keyArrowRight;
  int keyLeftSoft;
  int keyRightSoft;
  int keyGameLeftSoft;
  int keyGameRightSoft;
  int keyArrowUp;
  /**
   * Pressed flags for codes 0 to 149, and in softKeyDown for negative codes by magnitude.
   * KEYPRESSED and KEYRELEASED write them, and handlers clear them once consumed.
   */
  boolean keyDown[];
  boolean softKeyDown[];
  InputStream soundStreams[];
  int soundPriorities[];
  /**
   * Slot currently playing, or 0 when none is.
   */
  int activeSoundSlot;
  VolumeControl volumeControls[];
  Player players[];
  /**
   * Master volume; 0 blocks every playSound call.
   */
  int soundVolume;
  int soundLoops;
  long lastSoundMillis;
  long soundInterval;
  boolean resetRequested;
  volatile boolean sized;
  long lastFrameMillis;
  /**
   * Accumulated milliseconds ahead (positive) or behind (negative) of the frame budget in
   * throttle.
   */
  long frameSlack;
  /**
   * False on frames that throttle found late; the drawing helpers skip their work until it is set
   * again.
   */
  boolean frameReady;
}
