/*
 * Edits the fontStyle property as a comma-separated list of style names through a popup of toggle
 * buttons. The first click builds the popup once and keeps it in pop and bs. Every click then
 * syncs the toggles with the text field and shows the popup under the property editor. Pressing OK
 * calls applyPopup, which rebuilds the text from the selected toggles, hides the popup and
 * notifies listeners.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.swing.ButtonField;
import com.hg.util.Messages;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

	class FontStyleField extends ButtonField {
		// font style buttons
		private JToggleButton[] bs;

		// font style popup
		private JPopupMenu pop;

		final FilterFactory propertyPanel;

		FontStyleField(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		protected void onButtonClick() {
			if (pop == null) {
				// Each row holds the icon key, the message suffix that follows doc.Font for the
				// tooltip, and the style name stored in the property.
				String[][] data = {
					{"bold", "Bold", "bold"},
						{"italic", "Italic", "italic"},
						{"underline", "Underline", "underline"},
						{"through", "Throughline", "throughline"},
						{"aboveline", "Aboveline", "aboveline"},
						{"shadow", "Shadow", "shadow"},
						{"outline", "Outline", "outline"},
						{"stext", "Blank", "blank"},
						{"stress", "Stress", "stress"},
						{"circle", "Circle", "circle"},
						{"rectc", "Rect", "rect"}
				};
				// Eleven style toggles plus the OK button fill 12 cells of the 4x3 grid.
				javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.GridLayout(4, 3));
				bs = new javax.swing.JToggleButton[data.length];
				for (int i=0; i<data.length; i++) {
					bs[i] = new javax.swing.JToggleButton(Resource.getIcon(data[i][0]));
					bs[i].setToolTipText(Messages.get(new StringBuffer("doc.Font").append(data[i][1]).toString()));
					bs[i].setName(data[i][2]);
					p.add(bs[i]);
				}
				javax.swing.JButton b = new javax.swing.JButton(Resource.getIcon("ok"));
				b.setToolTipText(Messages.get("swing.OK"));
				b.addActionListener(new FontStyleApplyAction(this));
				p.add(b);
				pop = new javax.swing.JPopupMenu();
				pop.add(p);
			}
			// show the current styles
			String bst = textField.getText();
			for (int i=0; i<bs.length; i++) {
				// A toggle is selected when its name appears anywhere in the text. For example,
				// "bold,shadow" selects the bold and shadow toggles.
				bs[i].setSelected(bst.indexOf(bs[i].getName()) >= 0);
			}
			javax.swing.JComponent c = propertyPanel.getItem("fontStyle").editor;
			pop.show(c,
					0, c.getHeight()
			);
		}

		// apply the font style and close the popup
		protected void applyPopup() {
			StringBuffer buff = new StringBuffer();
			for (int i=0; i<bs.length; i++) {
				if (bs[i].isSelected()) {
					// Selected names are joined with commas in grid order. With bold and shadow
					// selected the result is "bold,shadow"; with none selected it is an empty
					// string.
					if (buff.length() > 0) buff.append(",");
					buff.append(bs[i].getName());
				}
			}
			textField.setText(buff.toString());
			pop.setVisible(false);
			fireValueChanged();
		}
	}
