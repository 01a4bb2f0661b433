/*
 * Fills the item property with a ready-made value mapping picked from three examples: true/false
 * text, check marks or radio marks.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Dialogs;
import com.hg.util.Messages;

	class DictItemField extends ButtonField {
		final FilterFactory propertyPanel;

		DictItemField(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		protected void onButtonClick() {
			int col = Dialogs.selectOne(propertyPanel.designer, Messages.get("doc.Example"), new String[] {
			 Messages.get("doc.TrueFalse"),
			 Messages.get("doc.a.Check"),
			 Messages.get("doc.a.Radio"),
			}, 0);
			// Index 0 writes two lines, 1= with the True text and 2= with the False text, both
			// localized through Messages; any index outside 0 to 2 changes nothing.
			if (col == 0) {
				propertyPanel.applyValue("item",
						new StringBuffer("1=").append(Messages.get("swing.True")).append("\n2=")
						.append(Messages.get("swing.False")).toString());
			}
			else if (col == 1) {
				propertyPanel.applyValue("item", "1=☑\n=☐");
			}
			else if (col == 2) {
				propertyPanel.applyValue("item", "1=●\n=○");
			}
		}
	}
