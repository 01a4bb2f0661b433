package com.report.doc;

import java.awt.event.MouseEvent;

/**
 * Special extension of MarginFrame which intercepts clicks for special
 * processing by DocumentView
 */
class BackPageView extends MarginFrame {
  final DocumentView owner;

  BackPageView(DocumentView documentView, Application a, DocElement l) {
    super(a, l);
    owner = documentView;
  }
  
  /**
   * Any click on the back layer goes through the view's back button instead of the frame's own
   * handling, so the toggle state, page geometry and focus change together.
   */
  protected void mouseClicked(MouseEvent e) {
    owner.backButton.doClick();
    owner.requestFocus();
  }
}
