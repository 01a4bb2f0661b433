package com.report.doc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The property panel's guide button: lays the selected data widget out from its fields; a sheet
 * gets its columns filled.
 */
public class GuideAction implements ActionListener {
	private final FilterFactory panel;
	private final Component owner;

	public GuideAction(FilterFactory panel, Component owner) {
		this.panel = panel;
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		if (!(panel.target instanceof Widget))
			return;
		Widget widget = (Widget) panel.target;
		LayoutGuideDialog dlg = new LayoutGuideDialog(panel.designer, widget instanceof SheetPanel
				? LayoutGuideDialog.MODE_COMPONENT : LayoutGuideDialog.MODE_LAYOUT_CARD);
		dlg.setLocationRelativeTo(owner);
		dlg.showDialog(widget);
	}
}
