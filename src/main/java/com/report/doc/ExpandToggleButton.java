/*
 * Toggle button that shows or hides a set of components. Each action flips the expanded state,
 * swaps the icon and tooltip, and sets the visibility of every target to match. setSelected forces
 * a given state through the same path.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ExpandToggleButton extends JButton implements ActionListener {
	private String docKey;
	private JComponent[] targets;
	private boolean expanded=false,alternateIcons;
	
	public ExpandToggleButton (String docKey,JComponent[] targets,boolean alternateIcons) {
		super();
		this.docKey=docKey;
		this.targets=targets;
		this.alternateIcons=alternateIcons;
		addActionListener(this);
	}
	
	public void setSelected(boolean selected) {
		// The value is stored inverted because actionPerformed flips it back. So setSelected(true)
		// ends expanded with the targets visible, and the icon and tooltip are refreshed too.
		expanded=!selected;
		actionPerformed(null);
	}

	public boolean isSelected() {
		return expanded;
	}
	
	public void actionPerformed(ActionEvent e) {
		expanded=!expanded;
		// alternateIcons selects a second pair of icon names, and expanded picks one name within
		// the pair.
		setIcon(Resource.getIcon(alternateIcons?(expanded?"a4":"a3"):(expanded?"a2":"a1")));
		setToolTipText(expanded?
				Messages.get("doc.ECCollect",docKey):Messages.get("doc.ECExpand",docKey));
		for(int i=0;i<targets.length;i++)
			targets[i].setVisible(expanded);
	}
}
