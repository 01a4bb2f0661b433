/*
 * A 1-by-20 block that blinks: its Timer queues run on the event thread every blinkInterval
 * milliseconds, and each repaint flips the block between black and white.
 */
package com.report.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Timer;

import javax.swing.JComponent;

public class BlinkingCursor extends JComponent implements Runnable {
  private Timer blinkTimer;
  /**
   * Read only when a cursor is constructed, so a change affects later cursors.
   */
  public static int blinkInterval = 500;
  boolean visible = false;

  public BlinkingCursor() {
    this.setBounds(0, 0, 1, 20);

    BlinkingCursor.this.blinkTimer = new Timer();
    BlinkingCursor.this.blinkTimer.schedule(new BlinkTask(this),
                                            0, // start immediately
                                            blinkInterval);
  }

  public void paintComponent(Graphics g) {
    g.setColor(this.visible ? Color.BLACK : Color.WHITE);
    // The flip happens on every paint, so repaints from any other cause also advance the blink.
    this.visible = !this.visible;

    g.fillRect(0, 0, this.getWidth(), this.getHeight());
  }

  protected void finalize() throws Throwable {
    super.finalize();
    this.stop();
  }

  public void run() {
    this.repaint();
  }

  public void stop() {
    BlinkingCursor.this.blinkTimer.cancel();
  }
}
