/*
 * Builds a menu, titled with the combo's tooltip, that mirrors a combo box as a group of radio
 * items, so choosing an item selects the same index in the combo. Each item's name holds its index
 * as text, which the shared listener parses back. Editable combos also get a text editor entry.
 */
package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import com.hg.swing.ComboBox;
import com.hg.swing.TextArea;

//以单选菜单项列出下拉框选项的菜单
class OverflowButtonItem extends JMenu {
	public ComboBox combo;
    public OverflowButtonItem(final ComboBox combo) {
	    super(combo.getToolTipText());
	    this.combo = combo;

		ActionListener l = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			    OverflowButtonItem.this.combo.setSelectedIndex(
			    		Integer.parseInt(
			    				((JMenuItem) e.getSource()).getName()));
		    }
	    };

	    // The group keeps at most one item checked. An item starts checked when it equals the
	    // combo's current selection.
	    ButtonGroup buttonGroup = new ButtonGroup();
		JMenuItem item;
		// A ComboBox shows labels, while other combos show each item's toString.
		boolean useTexts = this.combo instanceof ComboBox;
	    for (int i = 0; i < this.combo.getItemCount(); i++) {
	    	if (useTexts) {
		        item = add(new JRadioButtonMenuItem(
		        		((ComboBox) this.combo).getLabel(this.combo.getItemAt(i))));
	    	} else {
		        item = add(new JRadioButtonMenuItem(
		        		this.combo.getItemAt(i).toString()));
	    	}
	        item.setSelected(this.combo.getItemAt(i).equals(this.combo.getSelectedItem()));
	        buttonGroup.add(item);
	        // For example, the third item is named "2", so choosing it calls setSelectedIndex(2).
	        item.setName(String.valueOf(i));
	        item.addActionListener(l);
	    }
	    if (this.combo.isEditable()) {
	    	TextArea editor = new TextArea();
			editor.addActionListener(new ActionListener() {
	
				public void actionPerformed(ActionEvent e) {
					TextArea ef = (TextArea) e.getSource();
					OverflowButtonItem.this.combo.setSelectedItem(ef.getText());
					// Entering text sets it as the combo's selected item and hides the editor's
					// parent.
					ef.getParent().setVisible(false);
				}
			});
			add(editor);
	    }
	    // Visibility is copied from the combo once, here.
	    setVisible(combo.isVisible());
    }
}
