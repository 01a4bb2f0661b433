/*
 * Modal Swing dialog owned by the frame that contains the given component, with a public idle/busy
 * state flag that starts idle.
 */
package com.report.doc;

import java.awt.Component;

import javax.swing.JOptionPane;

import com.hg.swing.SwingDialog;
import com.hg.swing.ToolBarUtil;

public class BaseDialog extends SwingDialog {
    public final static int STATE_IDLE = 0;
    public final static int STATE_BUSY = 1;
    public int state = STATE_IDLE;

    public BaseDialog(Component parent) {
        super(JOptionPane.getFrameForComponent(parent));
        ToolBarUtil.install((Object) this);
        setModal(true);
    }
}
