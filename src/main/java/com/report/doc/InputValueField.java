package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Dialogs;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

import java.awt.Color;

import javax.swing.JColorChooser;

	class InputValueField extends ButtonField {
		final FilterFactory this$0;

		InputValueField(FilterFactory this$0) {
			this.this$0 = this$0;
		}

		/**
		 * Fills the value property by the type property. Date, time and datetime get a placeholder
		 * token and no dialog.
		 */
		protected void onButtonClick() {
			String t = this$0.getValue("type");
			if (t.equals("image") || t.equals("sign")) {
				// image or signature
				String r = this$0.designer.chooseImage();
				if (r != null) this$0.applyValue("value", r);
			}
			else if (t.equals("stat")) {
				// statistics
				ListChoiceDialog dlg = new ListChoiceDialog(new String[] {
						"sum", "avg", "count", "max", "min"
				}, Messages.get("doc.StatType"));
				dlg.setSize(200, 200);
				dlg.setLocationRelativeTo(this);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					this$0.applyValue("value", dlg.getSelectedItem());
				}
			}
			else if (t.equals("date")) {
				// date
				this$0.applyValue("value", "%date%");
			}
			else if (t.equals("time")) {
				// time
				this$0.applyValue("value", "%time%");
			}
			else if (t.equals("datetime")) {
				// datetime
				this$0.applyValue("value", "%datetime%");
			}
			else if (t.equals("color")) {
				// color
				Color color = JColorChooser.showDialog(this$0.designer, Messages.get("doc.Select", Messages.get("doc.Color")), ColorUtil.parseColor(this$0.getValue("value"), Color.BLACK));
				if (color != null) this$0.applyValue("value", ColorUtil.toHex(color));
			}
			else if (t.equals("xlabel")) {
				XmlLabelDialog dlg = new XmlLabelDialog(this$0.designer);
				dlg.setText(this$0.getValue("value"));
				
				
				
				dlg.showDialog();
				if (dlg.confirmed) this$0.applyValue("value", dlg.getText());
			}
			else if (t.length() > 0 && "combo,select,list,radio,check,pcheck".indexOf(t) >= 0) {
				// options
				String s = this$0.getValue("option");
				// An empty option list is replaced by a default and stored first, so the chooser
				// always has entries.
				if (s.length() == 0) {
					s = Messages.get("doc.a.Option");
					this$0.applyValue("option", s);
				}
				// Options are one per line, and only the text before the first comma becomes the
				// label: "1,True" shows as "1".
				String[] labels = s.split("\n");
				for (int i = 0; i < labels.length; i++) {
					if (labels[i].indexOf(",") >= 0) {
						labels[i] = labels[i].substring(0, labels[i].indexOf(","));
					}
				}
				if ("combo,select,radio".indexOf(t) >= 0) {
					// single
					int col = Dialogs.selectOne(this$0.designer, Messages.get("swing.Select"), labels, 0);
					if (col >= 0) {
						this$0.applyValue("value", labels[col]);
					}
				}
				else {
					// multiple
					int[] rows = Dialogs.selectMany(this$0.designer, Messages.get("swing.Select"), labels);
					if (rows != null) {
						StringBuffer buff = new StringBuffer();
						for (int i=0; i<rows.length; i++) {
							if (i > 0) buff.append(",");
							buff.append(labels[rows[i]]);
						}
						this$0.applyValue("value", buff.toString());
					}
				}
			}
		}
	}
