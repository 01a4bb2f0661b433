package com.report.doc;

import com.hg.swing.BaseAction;

import java.awt.event.ActionEvent;

	class PropertyPanel$5 extends BaseAction {
		final FilterFactory this$0;

		PropertyPanel$5(FilterFactory this$0, Object label) {
			super(label);
			this.this$0 = this$0;
		}

		/**
		 * Edits the target in the view: a cell widget or grid through its own editor, a lone cell
		 * of a text view first wrapped in a one-cell grid, and any other widget through its own
		 * editor (code, formulas).
		 */
		public void actionPerformed(ActionEvent evt) {
			if (this$0.target instanceof CellWidget) {
				this$0.designer.getEditor().edit((CellWidget)this$0.target);
			}
			else if (this$0.target instanceof Cell2) {
				if (this$0.designer.getSelection() instanceof SheetPanel) {
					SheetPanel sp = (SheetPanel)this$0.designer.getSelection();
					this$0.designer.getEditor().edit(new CellWidget(this$0.designer, (Cell2)this$0.target));
					sp.refresh();
				}
				else if (this$0.designer.getSelection() instanceof DocumentView) {
					// wrap the cell in a new one-cell sheet inserted into the document
					DocumentView d = (DocumentView)this$0.designer.getSelection();
					Cell2 c = (Cell2)this$0.target;
					Group g = new Group(d.getDocument());
					c.row = 0;
					c.col = 0;
					g.children.add(c);
					g.prepare();
					SheetPanel sp = new SheetPanel(this$0.designer, g);
					d.addWidget(sp);
					d.edit(sp);
					d.repaint();
				}
			}
			else if (this$0.target instanceof Widget) {
				this$0.designer.getEditor().edit((Widget)this$0.target);
			}
		}
	}
