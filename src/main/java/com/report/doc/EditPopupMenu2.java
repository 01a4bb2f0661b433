/*
 * Supplies one shared right-click menu with cut, copy, paste and delete for TextEditor components.
 * install registers the single static instance as a mouse listener on each editor, so all editors
 * share one menu and one target field. A right click on an enabled editor first records that
 * editor as target and sets which items are enabled from the enclosing view. It then shows the
 * menu at the click point, and choosing an item runs the matching action against whichever editor
 * was recorded last.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.swing.edit.text.TextEditor;
import com.hg.util.Messages;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Popup menu that can be hooked into an editor text component
 * and provides cut, copy, paste and delete items.
 */
public class EditPopupMenu2 extends JPopupMenu implements MouseListener, ActionListener {

    private TextEditor target;

    private JMenuItem cutItem = new JMenuItem(Messages.get("swing.Cut"), Resource.getIcon("cut"));
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenuItem deleteItem;

    /**
     * Created once when the class loads; every installed editor gets this same object, so target
     * reflects only the most recent right click.
     */
    private static EditPopupMenu2 instance = new EditPopupMenu2();

    public static void install(TextEditor component) {
        component.addMouseListener(instance);
    }

    // update enable flag 
    private void updateState(TextEditor component) {
      
      
      this.target = component;
      // Walks exactly five parent levels up and casts the result to EditorView, so the editor must
      // sit at that depth inside an EditorView for this to succeed.
      Container pe = target.getParent().getParent().getParent().getParent().getParent();
      
      boolean b = ((EditorView)pe).isEditable();
      // Copy is left enabled in read-only views because it does not change the text.
      cutItem.setEnabled(b);
      pasteItem.setEnabled(b);
      deleteItem.setEnabled(b);
    }

    public EditPopupMenu2() {
        cutItem.addActionListener(this);
        copyItem = new JMenuItem(Messages.get("swing.Copy"), Resource.getIcon("copy"));
        copyItem.addActionListener(this);
        pasteItem = new JMenuItem(Messages.get("swing.Paste"), Resource.getIcon("paste"));
        pasteItem.addActionListener(this);
        deleteItem = new JMenuItem(Messages.get("swing.Delete"), Resource.getIcon("delete"));
        deleteItem.addActionListener(this);

        add(cutItem);
        add(copyItem);
        add(pasteItem);
        add(deleteItem);
        
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,KeyEvent.CTRL_MASK));
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.CTRL_MASK));        
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,KeyEvent.CTRL_MASK));
        deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            TextEditor component = (TextEditor) e.getSource();
            // Disabled editors get no menu; the shared instance is updated and shown, which is the
            // same object as this when reached through install.
            if (component.isEnabled()) {
                instance.updateState(component);
                instance.show(component, e.getX(), e.getY());
            }
        }
    }

    public void mousePressed(MouseEvent e) {
        // yet not used
    }

    public void mouseReleased(MouseEvent e) {
        // yet not used
    }

    public void mouseEntered(MouseEvent e) {
        // yet not used
    }

    public void mouseExited(MouseEvent e) {
        // yet not used
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        Action action = null;
        if (source == cutItem) {
            // TransferHandler actions work on the ActionEvent source, which is why the event below
            // is built with target as its source rather than the menu item.
            action = TransferHandler.getCutAction();
        } else if (source == copyItem) {
            action = TransferHandler.getCopyAction();
        } else if (source == pasteItem) {
            action = TransferHandler.getPasteAction();
        } else if ( source == deleteItem) {
            // Delete uses the editor's own action map entry; if nothing is bound under that key,
            // action stays null and nothing runs.
            action = target.getActionMap().get("delete");
        }
        if (action != null && action.isEnabled()) {
            action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.NAME)));
        }

    }

}
