/*
 * Runs the game's menus, text screens and save slot around the canvas, which owns the images,
 * sounds, keys and play itself. The constructor starts a thread whose run spins until startApp
 * sets started, then gameLoop shows the splash and repeats the title menu until finished is set,
 * showing the logo and resetting the canvas after each round. Every screen draws into the canvas's
 * buffer graphics and shows it with flushFrame. Text resources pass through the shared buffer:
 * readResource must fill it before readLines splits it. Saves are three little-endian ints (level,
 * lives, energy) that saveGame writes and loadGame reads back through writeInt and readInt.
 */
package pelvivel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PelviVel extends MIDlet implements Runnable {

    InvisibleManCanvas canvas;
    /**
     * Byte length of every save record; only the first 12 bytes carry data.
     */
    int recordSize;
    /**
     * Capacity of buffer, the text area shared by readResource and readLines.
     */
    int bufferSize;
    Display display;
    /**
     * Volatile because startApp sets it on the lifecycle thread while run spins on it in the game
     * thread.
     */
    volatile boolean started;
    /**
     * Refreshed each time the title menu opens; when false, menu navigation skips the continue
     * row.
     */
    boolean hasSave;
    /**
     * Cursor into the record for readInt, which advances it by 4 per call.
     */
    int readPos;
    int recordId;
    boolean inGame;
    /**
     * Set by the title menu's last row; ends gameLoop.
     */
    boolean finished;
    String storeName;
    byte[] buffer;

    Thread gameThread = null;
    
    public PelviVel() {
        started = false;
        inGame = false;
        finished = false;
        bufferSize = 6000;
        buffer = new byte[bufferSize];
        storeName = "a";
        recordSize = 2048;
        readPos = 0;
        hasSave = false;
        display = Display.getDisplay(this);
        canvas = new InvisibleManCanvas(this);
        // Starts with 128x128 buffers; gameLoop resizes them to 200x300 after its startup pause.
        canvas.setupBuffers(128, 128);
        // The thread runs before startApp is called, so run must wait on started.
        gameThread = new Thread(this);
        gameThread.start();
    }

    void gameLoop() {
        // Pauses about one second in ten 100 ms sleeps, yielding each time, before the buffers are
        // resized and the splash is drawn.
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
        canvas.setupBuffers(200, 300);
        loadSplash();
        // The logo and canvas reset follow only a title menu that returned without the exit row.
        while (!finished)  {
            runTitleMenu();
            if (!finished) {
                showLogo();
                canvas.unloadAllImages();
                canvas.resetState();
            }
        }
        destroyApp(false);
    }

    void selectSound(int i) {
        // Releases sounds 1 to 3 first, so only the selected sound stays loaded; an id outside
        // 1..3 leaves none loaded.
        for (int j = 1; j <= 3; j++) {
            canvas.releaseSound(j);
        }
        switch (i) {
            case 1:
                canvas.loadSound(1, "/res/b.mid", "audio/midi");
                break;
            case 2:
                canvas.loadSound(2, "/res/n.mid", "audio/midi");
                break;
            case 3:
                canvas.loadSound(3, "/res/m.mid", "audio/midi");
                break;
            default:
                System.out.println("SoundSwitch error: no such id");
                break;
        }
    }

    /**
     * Stores value low byte first and returns offset + 4 so calls chain; 258 written at 0 gives
     * bytes 2, 1, 0, 0 and returns 4.
     */
    int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 24);
        return offset;
    }

    /**
     * Splits the first i lines of buffer, each ending at a CR followed by one more byte. Expects
     * buffer as readResource fills it, whose LF count gives i. Returns null when i is zero or
     * less.
     */
    String[] readLines(int i) {
        if (i <= 0) {
            return null;
        }
        String lines[] = new String[i];
        int j = 0;
        for (int k = 0; k < i; k++) {
            lines[k] = "";
            while (buffer[j] != '\r') {
                // Each byte is appended as one char, one StringBuffer per byte.
                lines[k] = (new StringBuffer()).append(lines[k]).append((char) buffer[j++]).toString();
            }
            // skip the CR LF line ending
            j += 2;
        }
        return lines;
    }

    public void destroyApp(boolean flag) {
       notifyDestroyed();
    }

    /**
     * True only when the store opens without creation and holds at least one record; a missing
     * store throws and leaves the count at 0.
     */
    boolean hasRecords() {
        RecordStore recordstore = null;
        int i = 0;
        try {
            recordstore = RecordStore.openRecordStore(storeName, false);
            i = recordstore.getNumRecords();
        } catch (Exception exception) {
        }
        // The store is closed whenever it was opened, empty or not.
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
        return i > 0;
    }

    // draws the corner image, mirrored horizontally and/or vertically column by column
    void drawBorderPiece(int left, int top, boolean mirrorX, boolean mirrorY) {
        // Image 20 is the corner piece loaded by loadImages as "c1"; its size sets every border
        // offset in drawFrame.
        short w = canvas.imageWidth(20);
        short h = canvas.imageHeight(20);
        // The unmirrored case draws the image once inside its own clip.
        if (!mirrorX && !mirrorY) {
            canvas.bufferGraphics.setClip(left, top, w, h);
            canvas.drawImageAt(20, left, top, 20);
        } else if (mirrorX && !mirrorY) {
            for (int col = 0; col < w; col++) {
                canvas.bufferGraphics.setClip(left + col, top, 1, h);
                // Each pass clips to one column and shifts the image so source column w-1-col
                // lands at x=left+col, mirroring it; with w=10, col=0 shows source column 9.
                canvas.bufferGraphics.drawImage(canvas.images[20], left + (col * 2 - (w - 1)), top, 20);
            }

        } else if (mirrorX && mirrorY) {
            // Mirroring both ways needs one draw per pixel, so a 10x10 corner costs 100 drawImage
            // calls.
            for (int col = 0; col < w; col++) {
                for (int row = 0; row < h; row++) {
                    canvas.bufferGraphics.setClip(left + col, top + row, 1, 1);
                    canvas.bufferGraphics.drawImage(canvas.images[20], left + (col * 2 - (w - 1)), top + (row * 2 - (h - 1)), 20);
                }

            }

        } else if (!mirrorX && mirrorY) {
            // Mirrored vertically only.
            for (int row = 0; row < h; row++) {
                canvas.bufferGraphics.setClip(left, top + row, w, 1);
                // Row version of the mirror: screen row top+row shows source row h-1-row.
                canvas.bufferGraphics.drawImage(canvas.images[20], left, top + (row * 2 - (h - 1)), 20);
            }

        }
    }

    /**
     * Index 0 scrolls "/res/c.txt" with the MIDlet-Version property appended to its sixth line;
     * index 1 scrolls "/res/h.txt".
     */
    void showTextScreen(int i) {
        int j = 2;
        int k = 5;
        int l = j;
        int i1 = 0;
        boolean flag = false;
        String lines[] = null;
        if (i == 0) {
            lines = readLines(readResource("/res/c.txt", -1L, -1L));
            lines[5] = (new StringBuffer()).append(lines[5]).append(getAppProperty("MIDlet-Version")).toString();
        } else if (i == 1) {
            lines = readLines(readResource("/res/h.txt", -1L, -1L));
        }
        // k1 is the y of the first line; it starts one pixel above the bottom corner strip and
        // drops by the speed l each frame, so the text rises.
        int k1 = (canvas.canvasHeight - 2 * canvas.imageHeight(20)) - 1;
        // Lines stay visible until their y drops below minus one font height.
        int l1 = -canvas.currentFont.getHeight();
        // Only half of image 22 is shown at a time: the top header shows its left half, and the
        // bottom one is drawn i2 pixels further left so its right half falls inside the clip.
        int i2 = canvas.imageWidth(22) / 2;
        short headerHeight = canvas.imageHeight(22);
        int j2 = (canvas.canvasWidth - i2) / 2;
        int k2 = 7;
        canvas.bufferGraphics.setClip(j2, k2, i2, headerHeight);
        canvas.drawImageAt(22, j2, k2, 20);
        // The bottom header sits 7 px above the screen edge, matching the top one at y = 7.
        int l2 = canvas.canvasHeight - 7 - headerHeight;
        canvas.bufferGraphics.setClip(j2, l2, i2, headerHeight);
        canvas.drawImageAt(22, j2 - i2, l2, 20);
        boolean done=false;
        while (done==false) {
            canvas.pumpMidlet();
            fillBackground(canvas.imageHeight(20), canvas.canvasHeight - 2 * canvas.imageHeight(20) + 1);
            canvas.bufferGraphics.setColor(0x652d00);
            for (int i3 = 0; i3 < lines.length; i3++) {
                int j3 = k1 + i3 * 20;
                // Anchor 17 is HCENTER | TOP, so each line is centred on centerX.
                if (j3 >= l1 &&j3 < canvas.canvasHeight) canvas.bufferGraphics.drawString(lines[i3], canvas.centerX, j3, 17);
                // Scrolling ends once the last line has passed above l1.
                if (i3 == lines.length - 1 && j3 < l1) {
                    done = true;
                }
            }
            k1 -= l;
            // Fire or 5 ends the screen at once.
            if (canvas.isKeyDown(Canvas.KEY_NUM5) || canvas.isKeyDown(canvas.keyFire)) {
                done = true;
                canvas.clearAllKeys();
            } else if (canvas.isKeyDown(Canvas.KEY_NUM2) || canvas.isKeyDown(canvas.keyArrowUp) || canvas.isKeyDown(canvas.keyActionUp)) {
                flag = true;
            } else if (canvas.isKeyDown(Canvas.KEY_NUM8) || canvas.isKeyDown(canvas.keyArrowDown) || canvas.isKeyDown(canvas.keyActionDown)) {
                i1 = 1;
            } else {
                // With no key held, keys are cleared and the speed returns to 2.
                canvas.clearAllKeys();
                i1 = 0;
                flag = false;
                l = j;
            }
            // Speed l starts at 2 and stays within -5..5. Keys 8, keyArrowDown and keyActionDown
            // raise it; 2, keyArrowUp and keyActionUp lower it; no key pressed resets it to 2.
            if (i1 != 0) {
                if (l < k) {
                    l++;
                }
            } else if (flag && l > -k) {
                l--;
            }
            canvas.flushFrame();
            // Aims for a 150 ms frame.
            canvas.throttle(150);
        }
        // Dropping the lines before gc frees their strings; the frame is then redrawn so the
        // calling menu resumes on a clean border.
        lines = null;
        System.gc();
        canvas.clearBuffer();
        drawFrame();
        canvas.flushFrame();
    }

    /**
     * Opens during play. Row 0 resumes, row 1 saves and resumes, row 2 shows text screen 1, and
     * row 3 asks for confirmation and, if granted, sets quitRequested and leaves.
     */
    void runMenu() {
        selectSound(3);
        canvas.playSound(3, 1, canvas.soundVolume, 100);
        inGame = false;
        boolean done=false;
        canvas.unloadHudImages();
        loadImages(true);
        int i = 4;
        int rowY[] = new int[i];
        // Four rows share the height left after three corner heights; with height 300 and a 20 px
        // corner, k = 60 and rows sit at y = 32, 94, 156, 218.
        int k = (canvas.canvasHeight - 3 * canvas.imageHeight(20)) / i;
        for (int l = 0; l < i; l++) {
            rowY[l] = 12 + canvas.imageHeight(20) + l * (k + 2);
        }

        // i1 is the selected row; i2 is the x of the marks, sweeping between j1 = -90 and k1 =
        // canvasWidth at j2 = 5 px per frame, starting from l1 = centerX / 2.
        int i1 = 0;
        int j1 = -90;
        int k1 = canvas.canvasWidth;
        int l1 = canvas.centerX >> 1;
        int i2 = l1;
        int j2 = 5;
        boolean flag = true;
        // Message indices for the four rows, top to bottom.
        int rowMessages[] = {20, 26, 24, 25};
        canvas.clearBuffer();
        boolean redraw_bkgr=true;
        canvas.resetFrameClock();
        while (done==false) {
            canvas.pumpMidlet();
            // The full frame is redrawn only on the first pass and after a declined quit prompt;
            // the rows and marks are redrawn each frame.
            if (redraw_bkgr) {
                redraw_bkgr=false;drawFrame();
            }
            for (int j3 = 0; j3 < i; j3++) {
                canvas.drawGlyphString(canvas.bufferGraphics, canvas.centerX, rowY[j3], canvas.messages[rowMessages[j3]], 0, 1, 0);
            }
            drawMarks(i2, rowY[i1]);
            canvas.flushFrame();
            canvas.throttle(100);
            if (canvas.isKeyDown(Canvas.KEY_NUM5) || canvas.isKeyDown(canvas.keyFire)) {
                canvas.clearAllKeys();
                if (i1 == 0) {
                    // Both canvas timestamps restart from now before play resumes.
                    canvas.lastDrainMillis = canvas.lastRegenMillis = System.currentTimeMillis();
                    done=true;
                } else if (i1 == 1) {
                    saveGame();
                    done = true;
                } else if (i1 == 2) {
                    showTextScreen(1);
                } else if (i1 == 3) {
                    // A declined prompt keeps the menu open and requests a frame redraw, since the
                    // prompt has drawn over it.
                    done = canvas.quitRequested = canvas.showConfirmPrompt();
                    redraw_bkgr=!done;
                }
            } else if (canvas.isKeyDown(Canvas.KEY_NUM8) || canvas.isKeyDown(canvas.keyArrowDown) || canvas.isKeyDown(canvas.keyActionDown)) {
                canvas.clearKey(Canvas.KEY_NUM8);
                canvas.clearKey(canvas.keyArrowDown);
                canvas.clearKey(canvas.keyActionDown);
                // Wraps around: from row 3 down goes to 0, and up from 0 gives (0 - 1 + 4) % 4 =
                // 3.
                i1 = (i1 + 1) % i;
                // Each move restarts the marks at l1, heading right.
                i2 = l1;
                flag = true;
            } else if (canvas.isKeyDown(Canvas.KEY_NUM2) || canvas.isKeyDown(canvas.keyArrowUp) || canvas.isKeyDown(canvas.keyActionUp)) {
                canvas.clearKey(Canvas.KEY_NUM2);
                canvas.clearKey(canvas.keyArrowUp);
                canvas.clearKey(canvas.keyActionUp);
                i1 = (i1 - 1 + i) % i;
                i2 = l1;
                flag = true;
            }
            
            // The marks bounce at the ends: with width 200, i2 reaching 205 steps back to 195 and
            // turns left; below -90 they turn right the same way.
            if (flag) {
                i2 += j2;
                if (i2 > k1) {
                    i2 -= 2 * j2;
                    flag = false;
                }
            } else {
                i2 -= j2;
                if (i2 < j1) {
                    i2 += 2 * j2;
                    flag = true;
                }
            }
        }
        // Hands the HUD images and sound 1 back to play and forces a full redraw.
        releaseImages(true);
        canvas.loadHudImages();
        canvas.needsRedraw = true;
        inGame = true;
        canvas.stopSound(3);
        selectSound(1);
    }

    /**
     * Main menu: row 0 starts at level 0, row 1 continues the save, rows 2 and 3 show text screens
     * 0 and 1, and row 4 sets finished. It returns after a game ends or on exit.
     */
    void runTitleMenu() {
        selectSound(3);
        canvas.playSound(3, 1, canvas.soundVolume, 100);
        boolean done=false;
        // Checked once per entry, so the continue row reflects the store as it was when the menu
        // opened.
        hasSave = hasRecords();
        canvas.resetFrameClock();
        // Reloads the message table; the rows show messages 21 to 25.
        canvas.messages = readLines(readResource("/res/m.txt", -1L, -1L));
        loadImages(true);
        showMemory(canvas.bufferGraphics);
        int i = 5;
        int rowY[] = new int[i];
        int j = 2;
        // Five rows share the height between the corner strips; with height 300 and a 20 px
        // corner, k = 52 and rows sit at y = 22, 76, 130, 184, 238.
        int k = (canvas.canvasHeight - 2 * canvas.imageHeight(20)) / i;
        for (int l = 0; l < i; l++) {
            rowY[l] = j + canvas.imageHeight(20) + l * (k + 2);
        }

        int i1 = 0;
        int j1 = -90;
        int k1 = canvas.canvasWidth;
        int l1 = canvas.centerX >> 1;
        int i2 = l1;
        int j2 = 5;
        boolean flag = true;
        canvas.clearBuffer();
        drawFrame();
        canvas.flushFrame();
        while (done==false) {
            canvas.pumpMidlet();
            for (int j3 = 0; j3 < i; j3++) canvas.drawGlyphString(canvas.bufferGraphics, canvas.centerX, rowY[j3], canvas.messages[21 + j3], 0, 1, 0);
            drawMarks(i2, rowY[i1]);
            canvas.flushFrame();
            canvas.throttle(100);
            if (canvas.isKeyDown(Canvas.KEY_NUM5) || canvas.isKeyDown(canvas.keyFire)) {
                canvas.clearAllKeys();
                if (i1 == 0) {
                    canvas.stopSound(3);
                    selectSound(1);
                    canvas.showLevelTitle(0);
                    releaseImages(true);
                    // startGame returns only after the lives run out, and it sets quitRequested,
                    // so done becomes true below and the menu hands control back to gameLoop.
                    startGame(0);
                    selectSound(3);
                    canvas.playSound(3, 1, canvas.soundVolume, 100);
                    done = canvas.quitRequested;
                } else if (i1 == 1) {
                    canvas.stopSound(3);
                    selectSound(1);
                    // loadGame also runs startGame, so this row ends the menu the same way as row
                    // 0.
                    loadGame();
                    selectSound(3);
                    canvas.playSound(3, 1, canvas.soundVolume, 100);
                    done = canvas.quitRequested;
                } else if (i1 == 2) {
                    showTextScreen(0);
                } else if (i1 == 3) {
                    showTextScreen(1);
                } else if (i1 == 4) {
                    done = finished=true;
                }
            } else if (canvas.isKeyDown(Canvas.KEY_NUM8) || canvas.isKeyDown(canvas.keyArrowDown) || canvas.isKeyDown(canvas.keyActionDown)) {
                canvas.clearKey(Canvas.KEY_NUM8);
                canvas.clearKey(canvas.keyArrowDown);
                canvas.clearKey(canvas.keyActionDown);
                i1 = (i1 + 1) % i;
                // skip "continue" when there is no saved game
                if (i1 == 1 && !hasSave) {
                    // With no save, moving down from row 0 lands on row 2, and moving up from row
                    // 2 lands on row 0.
                    i1 = (i1 + 1) % i;
                }
                i2 = l1;
                flag = true;
            } else if (canvas.isKeyDown(Canvas.KEY_NUM2) || canvas.isKeyDown(canvas.keyArrowUp) || canvas.isKeyDown(canvas.keyActionUp)) {
                canvas.clearKey(Canvas.KEY_NUM2);
                canvas.clearKey(canvas.keyArrowUp);
                canvas.clearKey(canvas.keyActionUp);
                i1 = (i1 - 1 + i) % i;
                if (i1 == 1 && !hasSave) {
                    i1 = (i1 - 1 + i) % i;
                }
                i2 = l1;
                flag = true;
            } else if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.clearKey(Canvas.KEY_POUND);
                // # toggles the volume between 0 and 80 and stops or restarts the music to match.
                canvas.soundVolume = canvas.soundVolume <= 0 ? 80 : 0;
                if (canvas.soundVolume == 0) {
                    canvas.stopSound(3);
                } else {
                    canvas.playSound(3, 1, canvas.soundVolume, 100);
                }
            }
            if (flag) {
                i2 += j2;
                if (i2 > k1) {
                    i2 -= 2 * j2;
                    flag = false;
                }
            } else {
                i2 -= j2;
                if (i2 < j1) {
                    i2 += 2 * j2;
                    flag = true;
                }
            }
        }
        canvas.stopSound(3);
    }

    /**
     * Fills the whole buffer, places the corner piece in each corner, fills the space between
     * corners with the lighter colour, then draws three dark lines along each edge, 0, 1 and 3 px
     * in from the outer edge.
     */
    void drawFrame() {
        canvas.bufferGraphics.setColor(0xc2b098);
        canvas.bufferGraphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.bufferGraphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        // Top-left is drawn plain, top-right mirrored across x, bottom-left across y, bottom-right
        // both ways.
        drawBorderPiece(0, 0, false, false);
        drawBorderPiece(canvas.canvasWidth - canvas.imageWidth(20), 0, true, false);
        drawBorderPiece(0, canvas.canvasHeight - canvas.imageHeight(20), false, true);
        drawBorderPiece(canvas.canvasWidth - canvas.imageWidth(20), canvas.canvasHeight - canvas.imageHeight(20), true, true);
        canvas.bufferGraphics.setColor(0xeeddcc);
        canvas.bufferGraphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.bufferGraphics.fillRect(canvas.imageWidth(20), 0, canvas.canvasWidth - 2 * canvas.imageWidth(20), canvas.imageHeight(20));
        canvas.bufferGraphics.fillRect(canvas.imageWidth(20), canvas.imageHeight(20), canvas.canvasWidth - 2 * canvas.imageWidth(20), (canvas.canvasHeight - 2 * canvas.imageHeight(20)));
        canvas.bufferGraphics.fillRect(canvas.imageWidth(20), (canvas.canvasHeight - canvas.imageHeight(20)), canvas.canvasWidth - 2 * canvas.imageWidth(20), canvas.imageHeight(20));
        canvas.bufferGraphics.fillRect(0, canvas.imageHeight(20), canvas.imageWidth(20), (canvas.canvasHeight - 2 * canvas.imageHeight(20)));
        canvas.bufferGraphics.fillRect(canvas.canvasWidth - canvas.imageWidth(20), canvas.imageHeight(20), canvas.imageWidth(20), (canvas.canvasHeight - 2 * canvas.imageHeight(20)));
        canvas.bufferGraphics.setColor(0x652d00);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), 0, canvas.canvasWidth - canvas.imageWidth(20), 0);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), 1, canvas.canvasWidth - canvas.imageWidth(20), 1);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), 3, canvas.canvasWidth - canvas.imageWidth(20), 3);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), canvas.canvasHeight - 1, canvas.canvasWidth -  canvas.imageWidth(20), canvas.canvasHeight - 1);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), canvas.canvasHeight - 2, canvas.canvasWidth - canvas.imageWidth(20), canvas.canvasHeight - 2);
        canvas.bufferGraphics.drawLine(canvas.imageWidth(20), canvas.canvasHeight - 4, canvas.canvasWidth - canvas.imageWidth(20), canvas.canvasHeight - 4);
        canvas.bufferGraphics.drawLine(0, canvas.imageHeight(20), 0, canvas.canvasHeight - canvas.imageHeight(20));
        canvas.bufferGraphics.drawLine(1, canvas.imageHeight(20), 1, canvas.canvasHeight - canvas.imageHeight(20));
        canvas.bufferGraphics.drawLine(3, canvas.imageHeight(20), 3, canvas.canvasHeight - canvas.imageHeight(20));
        canvas.bufferGraphics.drawLine(canvas.canvasWidth - 1, canvas.imageHeight(20), canvas.canvasWidth - 1, canvas.canvasHeight - canvas.imageHeight(20));
        canvas.bufferGraphics.drawLine(canvas.canvasWidth - 2, canvas.imageHeight(20), canvas.canvasWidth - 2, canvas.canvasHeight - canvas.imageHeight(20));
        canvas.bufferGraphics.drawLine(canvas.canvasWidth - 4, canvas.imageHeight(20), canvas.canvasWidth - 4, canvas.canvasHeight - canvas.imageHeight(20));
    }

    /**
     * Clears a band from y = i of height j between the 10 px side margins.
     */
    void fillBackground(int i, int j) {
        canvas.bufferGraphics.setClip(10, i, canvas.canvasWidth - 20, j);
        canvas.bufferGraphics.setColor(0xeeddcc);
        canvas.bufferGraphics.fillRect(10, i, canvas.canvasWidth - 20, j);
    }

    /**
     * Clears bars 1, 2, 4, 8, 40, 8, 4, 2 and 1 px wide between x and x+99, clipped to the row
     * and the 10 px side margins.
     */
    void drawMarks(int x, int y) {
        // Bars take the height of image 21, the same height the rows use.
        short h = canvas.imageHeight(21);
        // The clip keeps bars inside the row and off the side borders while x sweeps from -90 to
        // the right edge.
        canvas.bufferGraphics.setClip(10, y, canvas.canvasWidth - 20, h);
        canvas.bufferGraphics.setColor(0xeeddcc);
        canvas.bufferGraphics.fillRect(x, y, 1, h);
        canvas.bufferGraphics.fillRect(x + 3, y, 2, h);
        canvas.bufferGraphics.fillRect(x + 7, y, 4, h);
        canvas.bufferGraphics.fillRect(x + 14, y, 8, h);
        canvas.bufferGraphics.fillRect(x + 30, y, 40, h);
        canvas.bufferGraphics.fillRect(x + 78, y, 8, h);
        canvas.bufferGraphics.fillRect(x + 89, y, 4, h);
        canvas.bufferGraphics.fillRect(x + 94, y, 2, h);
        canvas.bufferGraphics.fillRect(x + 99, y, 1, h);
    }

    // reads a little-endian int at readPos and advances it
    int readInt(byte data[]) {
        // Each byte is mapped to 0..255 before shifting, so -1 counts as 255; bytes 2, 1, 0, 0
        // give 258.
        int i = (data[readPos + 3] >= 0 ? data[readPos + 3] : data[readPos + 3] + 256) << 8;
        i += data[readPos + 2] >= 0 ? data[readPos + 2] : data[readPos + 2] + 256;
        i <<= 8;
        i += data[readPos + 1] >= 0 ? data[readPos + 1] : data[readPos + 1] + 256;
        i <<= 8;
        i += data[readPos] >= 0 ? data[readPos] : data[readPos] + 256;
        readPos += 4;
        return i;
    }

    void loadGame() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(storeName, false);
        } catch (Exception exception) {
        }
        try {
            // The newest record is read as the save; saveGame rewrites it in place.
            recordId = recordstore.getNextRecordID() - 1;
            byte[] record = recordstore.getRecord(recordId);
            // Fields are read from offset 0 in the order saveGame writes them: level, lives,
            // energy.
            readPos = 0;
            canvas.levelIndex = readInt(record);
            canvas.lives = readInt(record);
            canvas.energy = readInt(record);
        } catch (Exception exception1) {
        }
        try {
            recordstore.closeRecordStore();
        } catch (Exception exception2) {
        }
        // Play then starts from the loaded level, as a new game does from level 0.
        canvas.showLevelTitle(0);
        releaseImages(true);
        startGame(canvas.levelIndex);
    }

    void loadImages(boolean flag) {
        
        // Image 20 is the corner piece, 21 sets the menu row height, and 22, loaded only when flag
        // is set, is the header used by the text screens.
        canvas.loadImage(20, "c1");
        canvas.loadImage(21, "f");
        if (flag) {
            canvas.loadImage(22, "a");
        }
    }

    // reads a resource into buffer and returns the number of lines read
    int readResource(String s, long l, long l1) {
        // Prefilling with LF means any tail not overwritten by the resource reads as empty line
        // endings.
        for (int i = 0; i < bufferSize; i++) {
            buffer[i] = '\n';
        }
        // Bounds of -1, -1 give a difference of 0, so whole resources pass this check.
        if ((l1 - l) > bufferSize) {
            return 0;
        }
        int j = 0;
        InputStream inputstream = getClass().getResourceAsStream(s);
        int k = 0;
        try {
            // l is the start offset to skip to; -1 reads from the beginning.
            if (l != -1L && inputstream.skip(l) != l) {
            }
            byte b = (byte) inputstream.read();
            // Stops at end of stream, or after l1 - l bytes when both bounds are given.
            for (; b != -1 && (l == -1L || l1 == -1L || k < l1 - l); b = (byte) inputstream.read()) {
                buffer[k++] = b;
                // Counting LF bytes makes the result the number of complete lines for readLines.
                if (b == '\n') {
                    j++;
                }
            }

            inputstream.close();
        } catch (IOException ioexception) {
        }
        return j;
    }

    protected void pauseApp() {
        // The canvas shows its message before the MIDlet reports itself paused.
        canvas.showMessage();
        notifyPaused();
    }

    public void run() {
         while (!started) {};
         canvas.setFullScreenMode(true);
        while (canvas.sized) {};
        gameLoop();
    }

    void saveGame() {
        RecordStore recordstore = null;
        byte record[] = new byte[recordSize];
        try {
            recordstore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception exception) {
        }
        // Offsets chain 0, 4, 8: level, lives, energy.
        int i = writeInt(canvas.levelIndex, record, 0);
        i = writeInt(canvas.lives, record, i);
        i = writeInt(canvas.energy, record, i);
        try {
            // Only the first 12 bytes carry data; the rest of the 2048-byte record stays zero.
            // The record is added by the first save; later saves rewrite the newest one.
            recordId = recordstore.getNextRecordID() - 1;
            if (recordstore.getNumRecords() == 0) {
                recordId = recordstore.addRecord(record, 0, recordSize);
            }
            recordstore.setRecord(recordId, record, 0, recordSize);
        } catch (Exception exception1) {
        }
        try {
            recordstore.closeRecordStore();
        } catch (Exception exception2) {
        }
    }

    /**
     * Shows message 28, or 33 once the canvas has shown its ending, over the border frame until a
     * key is pressed, with sound 3 playing.
     */
    void showLogo() {
        int i = 3;
        int j = 28;
        if (canvas.endingShown) {
            j = 33;
        }
        canvas.unloadHudImages();
        loadImages(false);
        canvas.playSound(i, 0, 0, 100);
        canvas.clearBuffer();
        drawFrame();
        canvas.drawGlyphString(canvas.bufferGraphics, canvas.centerX, canvas.centerY - canvas.imageHeight(21) / 2, canvas.messages[j], 0, 1, 0);
        canvas.flushFrame();
        canvas.waitForKey();
        canvas.stopSound(i);
    }

    void showMemory(Graphics g) {
        g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        // Font 64, 1, 0 is proportional, bold, medium.
        g.setFont(Font.getFont(64, 1, 0));
        g.setColor(0xffcc00);
        System.gc();
        // Heap in use after gc, printed in thousands of bytes.
        int j = (int) Runtime.getRuntime().totalMemory() - (int) Runtime.getRuntime().freeMemory();
        String mem = new StringBuffer().append("").append(j / 1000).toString();
        System.out.println(new StringBuffer().append("Heap: ").append(mem).toString());
    }

    /**
     * Draws the splash on a plain background, image 0 centred (anchor 3, HCENTER | VCENTER) and
     * image 1 centred 5 px above the bottom (anchor 33, HCENTER | BOTTOM), waits for a key, then
     * drops both images.
     */
    void loadSplash() {
        canvas.loadImage(0, "s1");
        canvas.loadImage(1, "l1");
        canvas.frameReady=true;
        canvas.clearBuffer();
        canvas.bufferGraphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.bufferGraphics.setColor(0xdeceb5);
        canvas.bufferGraphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.drawImageAt(0, canvas.centerX, canvas.centerY, 3);
        canvas.drawImageAt(1, canvas.centerX, canvas.canvasHeight - 5, 33);
        canvas.flushFrame();
        canvas.waitForKey();
        canvas.stopSound(3);
        canvas.images[0] = null;
        canvas.images[1] = null;
        System.gc();
    }

    public void startApp() {
        try {
          display.setCurrent(canvas);
        } catch (Exception exception) {
        }
        // Setting started releases the spin in run.
        started = true;
        canvas.clearAllKeys();
    }

    /**
     * Runs play from level i until lives reach 0, restarting the level after each canvas.gameLoop
     * return while lives remain.
     */
    void startGame(int i) {
        
        canvas.loadCoreImages();
        canvas.hero = new Actor(canvas, 3);
        canvas.loadActorAssets(i);
        canvas.loadLevel(i);
        // Starting past level 0 marks the last i items collected and turns on invisibleMode; with
        // i = 2 and levelCount 5, indices 4 and 3 are set.
        if (i > 0) {
            canvas.invisibleMode = true;
            for (int j = 0; j < i; j++) {
                canvas.itemCollected[canvas.levelCount - 1 - j] = true;
            }

        }
        inGame = true;
        while (canvas.lives > 0) {
            canvas.gameLoop();
            // Title 34 shows for 1.5 s after each round unless quit was requested.
            if (!canvas.quitRequested) {
                canvas.showLevelTitle(34);
                canvas.busyWait(1500);
            }
            if (canvas.lives > 0) {
                canvas.restartLevel();
                canvas.showLevelTitle(19);
                canvas.busyWait(1500);
            }
        }
        inGame = false;
        // Setting quitRequested here is what ends the title menu after a game.
        canvas.quitRequested = true;
    }

   
    /**
     * Clearing the menu images lets gc reclaim them; image 22 is dropped only when flag is set,
     * matching loadImages.
     */
    void releaseImages(boolean flag) {
        canvas.images[20] = null;
        canvas.images[21] = null;
        if (flag) {
            canvas.images[22] = null;
        }
        System.gc();
    }

    /**
     * Repaints, then polls every 100 ms until * is held, clears keys, hides the message and
     * redraws the screen.
     */
    void waitForInput() {
        canvas.repaint();
        canvas.serviceRepaints();
        for (boolean flag = false; !flag; flag = canvas.isKeyDown(Canvas.KEY_STAR)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }

        canvas.clearAllKeys();
        canvas.messageVisible = false;
        canvas.redrawScreen(true);
    }
}
