/*
 * Edits a link value through a dialog opened from a button field. The stored value holds up to
 * three newline-separated parts (address, target window, request method); onButtonClick splits it
 * into a HrefEditorPanel, shows it in an OK/Cancel dialog and, on OK, joins the parts again,
 * stores the result and fires a value change.
 */
package com.report.doc;

import com.hg.swing.PropertyPanel;
import com.hg.swing.Resource;
import com.hg.swing.ButtonField;
import com.hg.util.Messages;

import javax.swing.JOptionPane;

public class HrefAction extends ButtonField
{
    public HrefAction(Application editor)
    {
        super();
        setIcon(Resource.getIcon("href"));
    }

    protected void onButtonClick()
    {
        String current = getValue();
        if (!current.startsWith("mailto:") && current.indexOf('@') > 0 && current.indexOf('.') > current.indexOf('@'))
        {
            current = "mailto:" + current; // E-MAIL
        }

        PropertyPanel panel = newHrefPanel();
        panel.setValue("href", current);

        // The first line is the address, the second the target window and the third the request
        // method; missing parts leave those panel fields as the panel set them.
        String[] parts = current.split("\n");
        panel.setValue("href", parts[0]); // 显示地址
        if (parts.length > 1)
        {
            panel.setValue("target", parts[1]); // 显示打开窗口
        }
        if (parts.length > 2)
        {
            panel.setValue("method", parts[2]); // 显示请求方式
        }

        int c = JOptionPane.showConfirmDialog(this, new Object[] { panel }, Messages.get("doc.Href"),
                JOptionPane.OK_CANCEL_OPTION);
        if (c == JOptionPane.OK_OPTION)
        {
            String href = panel.getValue("href");
            StringBuffer buf = new StringBuffer();
            buf.append(href);
            // Addresses starting with "act:" or "js:" are stored alone; all others also store the
            // target and method lines.
            if (!href.startsWith("act:") && !href.startsWith("js:"))
            {
                buf.append("\n").append(panel.getValue("target"));
                buf.append("\n").append(panel.getValue("method"));
            }
            setValue(buf.toString().trim());
            // Listeners are notified only on OK; Cancel leaves the value and fires nothing.
            fireValueChanged();
        }
    }

    /**
     * Returns a HrefEditorPanel typed as PropertyPanel, so onButtonClick reads and writes it only
     * through the "href", "target" and "method" keys.
     */
    public static PropertyPanel newHrefPanel()
    {
        HrefEditorPanel panel = new HrefEditorPanel();
        return panel;
    }

}
