package com.report.doc;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Key listeners for text fields outside the designer's window (dialogs, property fields): a key
 * with Ctrl, Alt or Meta held runs the designer's command bound to that key, so its shortcuts work
 * there too; "$", "[" or "." typed opens the completions (AutoCompleteMenu).
 */
public class KeyListeners {

    public static KeyListener create(final Application app) {
        return new KeyAdapter() {
            /** Typing "$", "[" or "." in a text field offers the completions of what it ends with. */
            public void keyTyped(final KeyEvent e) {
                char c = e.getKeyChar();
                if ((c == '$' || c == '[' || c == '.') && e.getSource() instanceof JTextComponent && ((JTextComponent) e.getSource()).isShowing()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JTextComponent field = (JTextComponent) e.getSource();
                            int caret = Math.min(field.getCaretPosition(), field.getText().length());
                            try {
                                Rectangle r = field.modelToView(caret);
                                new AutoCompleteMenu(app).openFor(field, field.getText().substring(0, caret), r.x, r.y + r.height);
                            } catch (BadLocationException ex) {
                                // the text changed meanwhile: nothing to complete
                            }
                        }
                    });
                }
            }

            public void keyPressed(KeyEvent e) {
                if ((e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK
                        | KeyEvent.META_DOWN_MASK)) == 0)
                    return;
                Object key = app.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                        .get(KeyStroke.getKeyStrokeForEvent(e));
                Action action = key == null ? null : app.getActionMap().get(key);
                if (action != null && action.isEnabled()) {
                    action.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, key.toString()));
                    e.consume();
                }
            }
        };
    }
}
