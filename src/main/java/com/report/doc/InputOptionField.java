/*
 * Offers a helper for the option property that depends on the element's type. List-like types get
 * a choice of true/false examples. The xselect type opens an option dialog seeded with the current
 * pairs. The button type hands editing to PathProvider and then refreshes the widget.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Dialogs;
import com.hg.util.Messages;
import com.hg.util.TextUtils;

	class InputOptionField extends ButtonField {
		final FilterFactory propertyPanel;

		InputOptionField(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		protected void onButtonClick() {
			String t = propertyPanel.getValue("type");
			// The type must be non-empty and occur in the comma list. Without the length check an
			// empty type would match, since indexOf("") returns 0.
			if (t.length() > 0 && "combo,select,list,radio,check,pcheck".indexOf(t) >= 0) {
				int col = Dialogs.selectOne(this, Messages.get("doc.Example"), new String[] {
				 Messages.get("doc.TrueFalse"),
				 Messages.get("doc.TrueFalseWithCode"),
				}, 0);
				if (col == 0) {
					propertyPanel.applyValue("option",
							new StringBuffer(String.valueOf(Messages.get("swing.True"))).append("\n")
							.append(Messages.get("swing.False")).toString());
				}
				else if (col == 1) {
					// Each line is in code,label form, e.g. 1 with the True text and 2 with the
					// False text. This matches the newline and comma pairs that the xselect branch
					// parses.
					propertyPanel.applyValue("option",
							new StringBuffer("1,").append(Messages.get("swing.True")).append("\n2,")
							.append(Messages.get("swing.False")).toString());
				}
			}
			else if (t.equals("xselect")) {
				XSelectOptionDialog dlg = new XSelectOptionDialog(propertyPanel);
				dlg.setLocationRelativeTo(propertyPanel);
				dlg.setOptions(TextUtils.parsePairs(propertyPanel.getValue("option"), "\n", ","));
				if (dlg.confirmed) {
					propertyPanel.applyValue("option", dlg.getOptions());
				}
			}
			else if (t.equals("button")) {
				ButtonItem img = (ButtonItem)propertyPanel.target;
				PathProvider.editButton(propertyPanel.designer, (ColumnFormat)img.element, this);
				// The element may have changed, so the widget is refreshed and the designer is
				// told to update it.
				img.refresh();
				propertyPanel.designer.updateWidget(img, true);
			}
		}
	}
