package com.report.doc;

import com.hg.swing.FormPanel;
import com.hg.swing.Resource;
import com.hg.swing.ValueButton;
import com.hg.util.Messages;

import javax.swing.JOptionPane;

public class HrefAction extends ValueButton
{
    public HrefAction(Application editor)
    {
        super();
        initIcon(Resource.getIcon("href"));
    }

    protected void onActivate()
    {
        String current = getEditValue();
        if (!current.startsWith("mailto:") && current.indexOf('@') > 0 && current.indexOf('.') > current.indexOf('@'))
        {
            current = "mailto:" + current; // E-MAIL
        }

        FormPanel panel = newHrefPanel();
        panel.setField("href", current);

        // The stored value has up to three newline-separated lines: the address, the target window
        // and the method.
        String[] parts = current.split("\n");
        panel.setField("href", parts[0]); // 显示地址
        if (parts.length > 1)
        {
            panel.setField("target", parts[1]); // 显示打开窗口
        }
        if (parts.length > 2)
        {
            panel.setField("method", parts[2]); // 显示请求方式
        }

        int c = JOptionPane.showConfirmDialog(this, new Object[] { panel }, Messages.get("doc.Href"),
                JOptionPane.OK_CANCEL_OPTION);
        if (c == JOptionPane.OK_OPTION)
        {
            String href = panel.getField("href");
            StringBuffer buf = new StringBuffer();
            buf.append(href);
            // act: and js: links store only the address. trim drops the trailing newlines when the
            // target and method are blank.
            if (!href.startsWith("act:") && !href.startsWith("js:"))
            {
                buf.append("\n").append(panel.getField("target"));
                buf.append("\n").append(panel.getField("method"));
            }
            setEditValue(buf.toString().trim());
            fireValueChanged();
        }
    }

    public static FormPanel newHrefPanel()
    {
        HrefPanel panel = new HrefPanel();
        return panel;
    }

}
