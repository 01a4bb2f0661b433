/*
 * Button field for editing a link action, stored as one string of href, target and method joined
 * by newlines. A click opens an editor panel filled from that string. On OK it rebuilds the
 * string, stores it and fires a value change.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.PropertyPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.Dimension;

import javax.swing.JOptionPane;

public class HrefActionDialog extends ButtonField {
	public HrefActionDialog (Application docw) {
		setIcon(Resource.getIcon("href"));
	}
	
	protected void onButtonClick() {
		String href=getValue();
		PropertyPanel href_=new HrefEditorPanel();
		href_.setPreferredSize(new Dimension(360,href_.getPreferredSize().height));
		href_.setValue("href",href);
		// For example, "page.htm\n_blank" sets href "page.htm" and target "_blank", and the method
		// falls back to "post".
		String[] parts=href.split("\n");
		//0=href 1=target 2=method
		href_.setValue("href",parts[0]);
		if(parts.length>1)
			href_.setValue("target",parts[1]);
		if(parts.length>2)
			href_.setValue("method",parts[2]);
		else
			href_.setValue("method","post");
		if(JOptionPane.showConfirmDialog(this,new Object[]{href_},Messages.get("doc.Action"),
				JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
			StringBuffer buff=new StringBuffer();
			buff.append(href_.getValue("href"));
			// Values beginning with "act:" or "js:" are saved as the href alone. Other values get
			// target and method appended. The trim then turns, say, "x\n\n" with empty target and
			// method into "x".
			if(!buff.toString().startsWith("act:") &&
					!buff.toString().startsWith("js:")) {
				buff.append("\n").append(href_.getValue("target"));
				buff.append("\n").append(href_.getValue("method"));
			}
			setValue(buff.toString().trim());
			this.fireValueChanged();
		}
	}
}
