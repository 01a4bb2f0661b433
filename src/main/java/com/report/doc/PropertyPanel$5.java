package com.report.doc;

import com.hg.swing.BaseAction;

import java.awt.event.ActionEvent;

	class PropertyPanel$5 extends BaseAction {
		final FilterFactory propertyPanel;

		PropertyPanel$5(FilterFactory propertyPanel, Object label) {
			super(label);
			this.propertyPanel = propertyPanel;
		}

		/**
		 * Edits the target in the view: a cell widget or grid through its own editor, a lone cell
		 * of a text view first wrapped in a one-cell grid, and any other widget through its own
		 * editor (code, formulas).
		 */
		public void actionPerformed(ActionEvent evt) {
			if (propertyPanel.target instanceof CellWidget) {
				propertyPanel.designer.getEditor().edit((CellWidget)propertyPanel.target);
			}
			else if (propertyPanel.target instanceof Cell2) {
				if (propertyPanel.designer.getSelection() instanceof SheetPanel) {
					SheetPanel sp = (SheetPanel)propertyPanel.designer.getSelection();
					propertyPanel.designer.getEditor().edit(new CellWidget(propertyPanel.designer, (Cell2)propertyPanel.target));
					sp.refresh();
				}
				else if (propertyPanel.designer.getSelection() instanceof DocumentView) {
					// wrap the cell in a new one-cell sheet inserted into the document
					DocumentView d = (DocumentView)propertyPanel.designer.getSelection();
					Cell2 c = (Cell2)propertyPanel.target;
					Group g = new Group(d.getDocument());
					c.row = 0;
					c.col = 0;
					g.children.add(c);
					g.prepare();
					SheetPanel sp = new SheetPanel(propertyPanel.designer, g);
					d.addWidget(sp);
					d.edit(sp);
					d.repaint();
				}
			}
			else if (propertyPanel.target instanceof Widget) {
				propertyPanel.designer.getEditor().edit((Widget)propertyPanel.target);
			}
		}
	}
