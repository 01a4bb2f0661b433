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
		 * The editor index depends on the target type: 4 for table cells, 7 for sheets, 0 for code
		 * and formulas.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (this$0.target instanceof TableCellWidget) {
				this$0.designer.getEditor(4).edit((TableCellWidget)this$0.target);
			}
			else if (this$0.target instanceof Cell2) {
				if (this$0.designer.getCurrentView() instanceof SheetPanel) {
					SheetPanel sp = (SheetPanel)this$0.designer.getCurrentView();
					// Editing is wrapped in beginUpdate/endUpdate, and the view is updated
					// afterwards.
					sp.beginUpdate();
					this$0.designer.getEditor(4).edit((TableCellWidget)this$0.target);
					sp.endUpdate();
					this$0.designer.updateView((SheetHost)sp);
				}
				else if (this$0.designer.getCurrentView() instanceof DocumentView) {
					// wrap the cell in a new one-cell sheet inserted into the document
					DocumentView d = (DocumentView)this$0.designer.getCurrentView();
					Cell2 c = (Cell2)this$0.target;
					SheetOption opt = new SheetOption(this$0.designer.getSettings().getSheetSettings());
					opt.flags = 26;
					SheetPanel sp = new SheetPanel(this$0.designer, opt);
					sp.setMode(2);
					sp.setColumnCount(1);
					int tcg = c.row;
					int tcs = c.column;
					c.row = 1;
					c.column = 0;
					// The cell moves to row 1, column 0 of a new one-column sheet. Its old
					// position is kept in tcg/tcs for the selection below.
					sp.cells[1][0] = c;
					c.row = 1;
					c.column = 0;
					TableCellWidget tab = new TableCellWidget(this$0.designer, c);
					sp.add(tab);
					this$0.designer.getEditor(4).edit(tab);
					// For a cell at row 3, row 2 is selected before insertSheet and row 3 after. A
					// cell at row 0 gets no preselection and row 1 after.
					if (tcg > 0) {
						d.getSelection().select(0, new CellRange(tcg - 1, tcs, 1, 1));
					}
					d.insertSheet(sp);
					if (tcg > 0) {
						d.getSelection().select(0, new CellRange(tcg, tcs, 1, 1));
					}
					else {
						d.getSelection().select(0, new CellRange(tcg + 1, tcs, 1, 1));
					}
					d.repaint();
				}
			}
			else if (this$0.target instanceof SheetPanel) {
				this$0.designer.getEditor(7).edit((Widget)this$0.target);
			}
			else if (this$0.target instanceof CodeWidget) {
				this$0.designer.getEditor(0).edit((Widget)this$0.target);
			}
			else if (this$0.target instanceof FormulaWidget) {
				this$0.designer.getEditor(0).edit((FormulaWidget)this$0.target);
			}
		}
	}
