package com.report.doc;

import com.hg.swing.TextPanel;

import com.hg.swing.PropertyItem;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarPanel;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

/**
 * A modal dialog for editing a text.
 */
public class EditTextDialog extends BaseDialog implements ActionListener {

    protected JToolBar toolBar;

    /**
     * The panel holding the text area being edited.
     */
    public TextPanel editor;

    /**
     * The target (usually a text field) to put the text into.
     */
    public PropertyItem target;

    /**
     * Constructs and initializes this object.
     * @param application the application
     */
    public EditTextDialog(Application application) {
        super(application);

        editor = new TextPanel();
        getContentPane().add(ToolBarUtil.createPanel(editor, 4), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(320, 240);
        centerWindow();

        toolBar = new JToolBar();
        toolBar.setRollover(true);
        JButton cutButton = new JButton(Resource.getIcon("cut"));
        // The name is the command that actionPerformed compares against, so it must match the
        // strings tested there.
        cutButton.setName("cut");
        cutButton.setToolTipText(Messages.get("swing.Cut"));
        cutButton.addActionListener(this);
        // This keeps keyboard focus in the text area when a button is pressed, so the selection
        // the button acts on stays with the editor.
        cutButton.setFocusable(false);
        toolBar.add(cutButton);
        JButton copyButton = new JButton(Resource.getIcon("copy"));
        copyButton.setName("copy");
        copyButton.setToolTipText(Messages.get("swing.Copy"));
        copyButton.addActionListener(this);
        copyButton.setFocusable(false);
        toolBar.add(copyButton);
        JButton pasteButton = new JButton(Resource.getIcon("paste"));
        pasteButton.setName("paste");
        pasteButton.setToolTipText(Messages.get("swing.Paste"));
        pasteButton.addActionListener(this);
        pasteButton.setFocusable(false);
        toolBar.add(pasteButton);
        JButton selectAllButton = new JButton(Resource.getIcon("selectall"));
        selectAllButton.setName("selectall");
        selectAllButton.setToolTipText(Messages.get("swing.SelectAll"));
        selectAllButton.addActionListener(this);
        selectAllButton.setFocusable(false);
        toolBar.add(selectAllButton);
        getContentPane().add(new ToolBarPanel(toolBar, this), BorderLayout.NORTH);

        setTitle(Messages.get("doc.EditText"));
        setModal(true);
    }

    /**
     * Writes the edited text to the target, unless the target's component
     * is a {@link javax.swing.text.JTextComponent} that is not editable.
     * Finally, calls the superclass.
     */
    protected void onOk() {
        if(target != null) {
            // A text component that is read-only never has its value overwritten. Any other kind
            // of component always receives the edited text.
            if(target.editor instanceof JTextComponent) {
                if(((JTextComponent)target.editor).isEditable()) {
                    target.setValue(editor.getText());
                }
            }
            else {
                target.setValue(editor.getText());
            }
        }
        super.onOk();
    }

    /**
     * Opens this dialog, using a target.
     * The text content from the target object
     * is passed as the input text to the editor.
     * The {@link #editText} method is not able
     * to use such a target.
     * @param target the target (usually a text field) to put the text into
     */
    public void open(PropertyItem target) {
        this.target = target;
        // The target must not be null here, since its value and component are read directly.
        editor.setText(target.getValue());
        editor.textArea.setCaretPosition(0);
        setLocationRelativeTo(target.editor);
        editor.textArea.requestFocus();

        // The editor follows the editability of the target, so a read-only field opens a read-only
        // editor.
        if(target.editor instanceof JTextComponent && !((JTextComponent)target.editor).isEditable()) {
            editor.textArea.setEditable(false);
        }
        else {
            editor.textArea.setEditable(true);
        }

        setVisible(true);
    }

    /**
     * The {@link #open} method and this method both display the dialog,
     * but while the method above has a target
     * and different input and output sources, this method
     * just lets the user edit a given text
     * and returns the modified text upon confirmation.
     * @param text the original text
     * @return the edited text or null if abandoned
     */
    public String editText(String text) {
        centerWindow();

        // Clearing the target makes onOk write nowhere, and the result is returned only through
        // the return value.
        target = null;
        editor.setText(text);
        editor.textArea.setCaretPosition(0);
        editor.textArea.requestFocus();

        // The dialog is modal, so this call returns only after the dialog closes, and confirmed
        // then reflects the user's choice.
        setVisible(true);

        return confirmed
             ? editor.getText()
             : null;
    }

    /**
     * Called when a button on the tool bar is pressed.
     */
    public void actionPerformed(ActionEvent e) {
        // Only the four tool bar buttons register this listener, so the source is always a named
        // JButton.
        String command = ((JButton)e.getSource()).getName();

        if(command.equals("cut")) {
            // With no selection, cut acts on the whole text rather than doing nothing.
            if(editor.textArea.getSelectedText() == null) {
                editor.textArea.selectAll();
            }
            editor.textArea.cut();
        }
        else if(command.equals("copy")) {
            // With no selection, copy takes the whole text.
            if(editor.textArea.getSelectedText() == null) {
                editor.textArea.selectAll();
            }
            editor.textArea.copy();
        }
        else if(command.equals("paste")) {
            editor.textArea.paste();
        }
        else if(command.equals("selectall")) {
            editor.textArea.selectAll();
        }
    }

}
