package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Dialogs;
import com.hg.util.Messages;
import com.hg.util.TextUtils;

	class InputOptionField extends ButtonField {
		final FilterFactory this$0;

		InputOptionField(FilterFactory this$0) {
			this.this$0 = this$0;
		}

		/**
		 * Offers preset option lists for choice types, an option dialog for xselect, and the
		 * button editor for button widgets.
		 */
		protected void onButtonClick() {
			String t = this$0.getValue("type");
			if (t.length() > 0 && "combo,select,list,radio,check,pcheck".indexOf(t) >= 0) {
				int col = Dialogs.selectOne(this, Messages.get("doc.Example"), new String[] {
				 Messages.get("doc.TrueFalse"),
				 Messages.get("doc.TrueFalseWithCode"),
				}, 0);
				// Preset 0 stores two plain lines. Preset 1 prefixes codes, giving
				// "1,<True>\n2,<False>" with the localized words.
				if (col == 0) {
					this$0.applyValue("option",
							new StringBuffer(String.valueOf(Messages.get("swing.True"))).append("\n")
							.append(Messages.get("swing.False")).toString());
				}
				else if (col == 1) {
					this$0.applyValue("option",
							new StringBuffer("1,").append(Messages.get("swing.True")).append("\n2,")
							.append(Messages.get("swing.False")).toString());
				}
			}
			else if (t.equals("xselect")) {
				XSelectOptionDialog dlg = new XSelectOptionDialog(this$0);
				dlg.setLocationRelativeTo(this$0);
				dlg.setOptions(TextUtils.parsePairs(this$0.getValue("option"), "\n", ","));
				if (dlg.confirmed) {
					this$0.applyValue("option", dlg.getOptions());
				}
			}
			else if (t.equals("button")) {
				ButtonItem img = (ButtonItem)this$0.target;
				PathProvider.editButton(this$0.designer, (ColumnFormat)img.element, this);
				// After editing, the widget is refreshed and passed back to the application so the
				// change is shown.
				img.refresh();
				this$0.designer.updateWidget(img, true);
			}
		}
	}
