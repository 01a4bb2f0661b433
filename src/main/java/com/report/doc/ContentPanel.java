/*
 * Panel that holds one component at a time in its BorderLayout centre; setContent swaps it in and
 * redraws, while the caption is always empty and cannot be set.
 */
package com.report.doc;

import com.hg.swing.ContentHost;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContentPanel extends JPanel implements ContentHost {
	
	public ContentPanel() {
		super();
		super.setLayout(new BorderLayout());
	}
	
	public void setContent(JComponent part) {
		this.removeAll();
		this.add(part, BorderLayout.CENTER);
		this.revalidate();
		this.repaint();
	}
	
	public String getCaption() {
		return "";
	}
	
	public void setCaption(String target) {
	}
}
