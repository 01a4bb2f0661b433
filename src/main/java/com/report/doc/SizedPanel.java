/*
 * Text panel with a preferred and minimum size of zero width and 80 height, whose text area uses
 * the application's key listener.
 */
package com.report.doc;

import com.hg.swing.TextPanel;

import java.awt.Dimension;

/**
 * 首选大小为 (0, 80) 的面板
 */

public class SizedPanel extends TextPanel
{
    public SizedPanel(Application _app)
    {
        super();
        this.setPreferredSize(new Dimension(0, 80));
        this.setMinimumSize(new Dimension(0, 80));
        this.textArea.addKeyListener(KeyListeners.create(_app));
    }
}
