package com.report.doc;

import com.hg.util.SysMgr;

import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

/**
 * The designer's start: sets the look and feel and the system settings up, then opens the
 * designer's window with the document named on the command line, or a new one. The program ends
 * when the window closes.
 */
public class Designer {
    public static final String TITLE = "Designer";

    public static void main(final String[] args) throws Exception {
        // The look and feel must be set before SysMgr.init() reads it.
        SysMgr.setProperty("userLookAndFeel", AppSettings.getString("lookAndFeel", "cross"));
        SysMgr.init();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PathProvider.openWindow(TITLE, args.length > 0 ? args[0] : "");
                Frame[] frames = Frame.getFrames();
                // openWindow only hides its frame once the close is confirmed.
                frames[frames.length - 1].addComponentListener(new ComponentAdapter() {
                    public void componentHidden(ComponentEvent e) {
                        System.exit(0);
                    }
                });
            }
        });
    }
}
