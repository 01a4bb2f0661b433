/*
 * A freehand sketch pad in which mouse drags draw segments, with the PenSettings color and stroke,
 * into an off-screen image. paintComponent then scales that image to fit the component and centers
 * it. The image is created once the component has a size. Each resize builds a white image of the
 * new size and copies the old drawing into its top-left corner. lastPoint links the mouse calls:
 * mousePressed sets it, each drag draws from it to the new point and then moves it, and
 * mouseReleased clears it.
 */
package com.report.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class DrawingCanvas extends JComponent
    implements MouseMotionListener, java.awt.event.MouseListener {
  public BufferedImage buffer;
  private PenSettings pen;
  private java.awt.Point lastPoint = null;

  public DrawingCanvas(PenSettings pen) {
    this.pen = pen;
    // A new component has zero size, so no buffer is made here; setBounds or the first paint
    // creates it.
    this.ensureBuffer();

    this.addMouseMotionListener(this);
    this.addMouseListener(this);
  }

  public void setBounds(int x, int y, int width, int height) {
    if (width > 0 && height > 0) {
      // This check must run before super.setBounds, since afterwards the sizes would always match
      // and no resize would happen. A smaller size crops the drawing, and a zero or negative size
      // leaves the buffer untouched.
      if (width != this.getWidth() || height != this.getHeight()) {
        BufferedImage newBuffer = new BufferedImage(width, height,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) newBuffer.getGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, newBuffer.getWidth(),
                    newBuffer.getHeight());

        if (this.buffer != null) {
          g2.drawImage(this.buffer, 0, 0, null);
        }

        this.buffer = newBuffer;
      }
    }

    super.setBounds(x, y, width, height);
  }

  private void ensureBuffer() {
    if (this.buffer == null) {
      if (this.getWidth() > 0 && this.getHeight() > 0) {
        this.buffer = new BufferedImage(this.getWidth(),
                                        this.getHeight(),
                                        BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = (Graphics2D) this.buffer.getGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, this.buffer.getWidth(),
                    this.buffer.getHeight());
      }
    }
  }

  protected void paintComponent(Graphics g) {
    g.setColor(this.getBackground());
    g.fillRect(0, 0, this.getWidth(), this.getHeight());

    this.ensureBuffer();

    if (this.buffer != null) {

      double scale;

      // Fits the image inside while keeping its aspect ratio. A 400x200 buffer in a 200x200
      // component has ratio 2 > 1, so scale = 0.5 and it is drawn 200x100 at y = 50.
      if ( (double) this.buffer.getWidth() / this.buffer.getHeight() >
          (double) this.getWidth() / this.getHeight()) {
        scale = (double) this.getWidth() /
                this.buffer.getWidth();
      } else {
        scale = (double) this.getHeight() /
                this.buffer.getHeight();
      }

      ( (java.awt.Graphics2D) g).setRenderingHint(
          RenderingHints.KEY_RENDERING,
          RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(this.buffer,
                  (this.getWidth() -
                   (int) (this.buffer.getWidth() * scale)) /
                  2,
                  (this.getHeight() -
                   (int) (this.buffer.getHeight() * scale)) /
                  2,
                  (int) (this.buffer.getWidth() * scale),
                  (int) (this.buffer.getHeight() * scale),
                  null);
    }
  }

  public void mouseDragged(MouseEvent e) {
    // A drag with no preceding press on this component draws nothing.
    if (this.lastPoint != null) {
      this.ensureBuffer();
      Graphics2D g2 = (Graphics2D) this.buffer.getGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(this.pen.getColor());
      g2.setStroke(this.pen.getStroke());
      g2.drawLine(this.lastPoint.x, this.lastPoint.y, e.getPoint().x,
                  e.getPoint().y);
      this.repaint();

      // Advancing lastPoint joins consecutive drag events into one connected stroke.
      this.lastPoint = e.getPoint();
    }
  }

  public void mousePressed(MouseEvent e) {
    this.lastPoint = e.getPoint();
  }

  public void mouseMoved(MouseEvent e) {}

  public void mouseClicked(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {
    this.lastPoint = null;
  }

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void clear() {
    // Requires a buffer, which exists only once the component has had a nonzero size.
    Graphics2D g2 = (Graphics2D) this.buffer.getGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
    this.repaint();
  }
}
