/*
 * Builds a property panel with three combo-box fields keyed href, target and method. Each field is
 * registered through addProperty with a localized label before build() lays the panel out.
 */
package com.report.doc;

import com.hg.swing.ComboBox;
import com.hg.swing.ValueItem;
import com.hg.swing.PropertyItem;
import com.hg.swing.PropertyPanel;
import com.hg.util.Messages;

class HrefEditorPanel extends PropertyPanel{
	private ComboBox hrefField = new ComboBox();
	private ComboBox targetField;
	private ComboBox methodField;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HrefEditorPanel(){
		// The URL box is editable so any address can be typed; the two preset entries only seed
		// the list.
		hrefField.setEditable(true);
		hrefField.addItem("");
		hrefField.addItem("http://");
		
		addProperty(new PropertyItem("href", Messages.get("doc.HrefURL"), hrefField));
		
		targetField = new ComboBox();
		targetField.setEditable(true);
		
		// Target entries pair a stored value with a localized label; the empty value is shown with
		// the blank-target label.
		targetField.addItem(new ValueItem("",Messages.get("doc.HrefTargetBlank")));
		targetField.addItem(new ValueItem("_self",Messages.get("doc.HrefTargetSelf")));
		targetField.addItem(new ValueItem("_parent",Messages.get("doc.HrefTargetParent")));
		targetField.addItem(new ValueItem("_top",Messages.get("doc.HrefTargetTop")));
		targetField.addItem(new ValueItem("_alert",Messages.get("doc.HrefTargetAlert")));

		addProperty(new PropertyItem("target", Messages.get("doc.HrefTarget"), targetField));
		
		methodField = new ComboBox();
		methodField.addItem("_xdata");
		methodField.addItem("xml");
		methodField.addItem("json");
		methodField.addItem("csv");
		methodField.addItem("post");
		methodField.addItem("get");
		
		addProperty(new PropertyItem("method", Messages.get("doc.HrefMethod"), methodField));
			
		build();
	}
	
}
