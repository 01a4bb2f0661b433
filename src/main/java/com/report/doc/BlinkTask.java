/*
 * Timer task that hands the cursor to the Swing event thread on each tick.
 */
package com.report.doc;

class BlinkTask extends java.util.TimerTask {
  final BlinkingCursor cursor;

  BlinkTask(BlinkingCursor cursor) {
    this.cursor = cursor;
  }

  public void run() {
    javax.swing.SwingUtilities.invokeLater(this.cursor);
  }
}
