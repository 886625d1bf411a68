/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas that hands key events on to the subclass's KEYPRESSED / KEYRELEASED; nothing more.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }

  public abstract void KEYPRESSED(int key);

  public abstract void KEYRELEASED(int key);
}
