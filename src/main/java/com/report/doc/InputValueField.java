/*
 * Fills the value property with a helper chosen by the element's type. The helpers are an image
 * chooser, a statistic picker, fixed date and time placeholders, a color chooser, an XML label
 * dialog, or a pick from the element's options. Each branch writes through applyValue only when
 * its helper produces a result, and any other type does nothing.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Dialogs;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

import java.awt.Color;

import javax.swing.JColorChooser;

	class InputValueField extends ButtonField {
		final FilterFactory propertyPanel;

		InputValueField(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		protected void onButtonClick() {
			String t = propertyPanel.getValue("type");
			if (t.equals("image") || t.equals("sign")) {
				// image or signature
				String r = propertyPanel.designer.chooseImage();
				// A null from the chooser leaves the value unchanged.
				if (r != null) propertyPanel.applyValue("value", r);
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
					propertyPanel.applyValue("value", dlg.getSelectedItem());
				}
			}
			else if (t.equals("date")) {
				// date
				propertyPanel.applyValue("value", "%date%");
			}
			else if (t.equals("time")) {
				// time
				propertyPanel.applyValue("value", "%time%");
			}
			else if (t.equals("datetime")) {
				// datetime
				propertyPanel.applyValue("value", "%datetime%");
			}
			else if (t.equals("color")) {
				// color
				Color color = JColorChooser.showDialog(propertyPanel.designer, Messages.get("doc.Select", Messages.get("doc.Color")), ColorUtil.parseColor(propertyPanel.getValue("value"), Color.BLACK));
				// The current value seeds the chooser, falling back to black when it doesn't
				// parse, and the pick is stored as hex text.
				if (color != null) propertyPanel.applyValue("value", ColorUtil.toHex(color));
			}
			else if (t.equals("xlabel")) {
				XmlLabelDialog dlg = new XmlLabelDialog(propertyPanel.designer);
				dlg.setText(propertyPanel.getValue("value"));
				
				
				
				dlg.showDialog();
				if (dlg.confirmed) propertyPanel.applyValue("value", dlg.getText());
			}
			else if (t.length() > 0 && "combo,select,list,radio,check,pcheck".indexOf(t) >= 0) {
				// options
				String s = propertyPanel.getValue("option");
				// An empty option list is first filled with a default option text and stored, so
				// the pick below always has entries to show.
				if (s.length() == 0) {
					s = Messages.get("doc.a.Option");
					propertyPanel.applyValue("option", s);
				}
				String[] labels = s.split("\n");
				for (int i = 0; i < labels.length; i++) {
					// For options in code,label form only the text before the first comma is kept
					// as the label.
					if (labels[i].indexOf(",") >= 0) {
						labels[i] = labels[i].substring(0, labels[i].indexOf(","));
					}
				}
				// combo, select and radio take a single value; the other list types take several.
				if ("combo,select,radio".indexOf(t) >= 0) {
					// single
					int col = Dialogs.selectOne(propertyPanel.designer, Messages.get("swing.Select"), labels, 0);
					if (col >= 0) {
						propertyPanel.applyValue("value", labels[col]);
					}
				}
				else {
					// multiple
					int[] rows = Dialogs.selectMany(propertyPanel.designer, Messages.get("swing.Select"), labels);
					if (rows != null) {
						StringBuffer buff = new StringBuffer();
						for (int i=0; i<rows.length; i++) {
							if (i > 0) buff.append(",");
							// Picked entries are joined with commas. For example, rows 0 and 2 of
							// labels A, B, C give "A,C".
							buff.append(labels[rows[i]]);
						}
						propertyPanel.applyValue("value", buff.toString());
					}
				}
			}
		}
	}
