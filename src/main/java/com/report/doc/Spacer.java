/*
 * A document element that paints nothing and only reserves space, one by one by default or of the
 * width and height it is given.
 */
package com.report.doc;

import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * Empty element that only takes up space of a given size.
 */
public class Spacer extends DocElement {
  public Spacer(DocumentContext doc, int w, int h) {
    super(doc);
    this.width = w;
    this.height = h;
  }

  public Spacer(DocumentContext doc, HashMap map) {
    super(doc, map);
  }

  /**
   * A spacer has no name, parent or style.
   */
  protected void setDefaults() {
    super.setDefaults();
    this.type = "space";
    this.name = "";
    this.parent = null;
    this.style = null;
    width = 1;
    height = 1;
  }

  public void paint(Graphics2D g2) {
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
