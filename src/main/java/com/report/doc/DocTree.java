/*
 * Shows a document's parameter fields as a tree that is both the drag source and the drop target
 * for them. A drag gesture packs the selected TreeItems into a transferable with three payloads:
 * serialized elements or a single ${name} reference, a serialized DocumentContext listing the
 * dragged items, and a plain ${a}${b} string. toDragString builds each element from dragType and
 * the item's type. Dropping those nodes onto another item reorders currentDoc.paramDefaults, while
 * a drop with no internal drag in progress imports referenced fields through the application's
 * fieldTree.addField. draggedNodes is the state shared by the gesture, dragOver, drop and
 * dragDropEnd, and drop and addField both read currentDoc, which setDocument sets.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.data.RowSet;
import com.hg.swing.ArrayTransferable;
import com.hg.util.RowSetConverter;
import com.hg.util.TextUtils;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 字段树，用于字段管理，支持拖动
 */
public class DocTree extends JTree implements DropTargetListener,
		DragSourceListener, DragGestureListener {

	/**
	 * The application supplies the editor's document for new elements and the field tree used when
	 * importing dropped fields.
	 */
	private Application document;
	/**
	 * Document whose paramDefaults list this tree reorders and extends; it stays null until
	 * setDocument runs.
	 */
	private DocumentContext currentDoc;
	/**
	 * TreeItems picked up by the current drag from this tree; an empty list means a drop came from
	 * elsewhere. It is cleared at gesture start, after a drop and in dragDropEnd.
	 */
	private ArrayList draggedNodes = new ArrayList(); // 拖动对象

	/**
	 * 拖动时生成的元素类型
	 */
	public int dragType;

	/**
	 * Installs the renderer and a DocTreeModel over the application, registers this tree as its
	 * own drop target and wires a copy-or-move gesture recognizer, so dragGestureRecognized runs
	 * when the user starts dragging.
	 */
	public DocTree(Application document) {
		super();
		this.document = document;

		setCellRenderer(new TreeItemRenderer());
		setModel(new DocTreeModel(document));
		setDragEnabled(true);

		// The DropTarget constructor attaches itself to this component, so the local variable
		// needs no further use.
		DropTarget dropTarget = new DropTarget(this, this);
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * Swaps the model's document, refreshes the UI, then expands rows; getRowCount is re-read on
	 * each pass and grows as rows open, so children revealed by earlier expansions are expanded
	 * too.
	 */
	public void setDocument(DocumentContext doc) {
		this.currentDoc = doc;
		((DocTreeModel) getModel()).setDocument(doc);
		updateUI();
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		// With nothing selected no drag starts; nodes whose user object is not a TreeItem are
		// skipped and not recorded in draggedNodes.
		TreePath[] paths = getSelectionPaths();
		if (paths == null) {
			return;
		}
		draggedNodes.clear();

		// This context carries the dragged items as paramDefaults and their joined labels as its
		// title in the docFlavor payload.
		DocumentContext contexts = new DocumentContext();
		String reference = null;
		StringBuffer fields = new StringBuffer();
		StringBuffer names = new StringBuffer();
		ArrayList list = new ArrayList();

		for (int i = 0; i < paths.length; i++) {
			DefaultMutableTreeNode node = ((DefaultMutableTreeNode) paths[i]
					.getLastPathComponent());
			Object o = node.getUserObject();
			if (o instanceof TreeItem) {
				TreeItem item = (TreeItem) o;
				draggedNodes.add(item);
				// With dragType -6 only the first TreeItem becomes the reference, e.g. dragging a
				// and b yields ${a}; a reference switches the payload to referenceFlavor.
				if (dragType == -6
						&& reference == null) {
					reference = "${" + item.name + "}";
				}
				contexts.paramDefaults.add(item);
				// Labels are comma-separated for the title, while names are concatenated with no
				// separator, e.g. ${a}${b}.
				if (fields.length() > 0) {
					fields.append(",");
				}
				fields.append(item.getLabel());
				names.append("${" + item.name + "}");
				list.add(toDragString(item));
			}
		}
		contexts.attributes.put("title", fields.toString());
		ArrayTransferable transferable;
		// Without a reference the flavors are elementsFlavor (one serialized element per item),
		// docFlavor and stringFlavor, in the same order as the data array.
		if (reference == null) {
			String ss[] = new String[list.size()];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = (String)list.get(i);
			}
			transferable = new ArrayTransferable(
					new Object[] { ss,
							Converter.toText(contexts), names.toString() },
					new DataFlavor[] { DocTransfer.elementsFlavor,
							DocTransfer.docFlavor, DataFlavor.stringFlavor });
		} else {
			transferable = new ArrayTransferable(
					new Object[] { reference, Converter.toText(contexts),
							names.toString() }, new DataFlavor[] {
							DocTransfer.referenceFlavor, DocTransfer.docFlavor,
							DataFlavor.stringFlavor });
		}

		// This tree is passed as the DragSourceListener, so dragDropEnd clears draggedNodes when
		// the drag ends.
		dge.startDrag(DragSource.DefaultMoveDrop, transferable, this);
	}

	/**
	 * 拖动时，对需要输出的内容之预先处理
	 */
	private String toDragString(Object o) {
		DocElement element;
		if (o instanceof TreeItem) {
			TreeItem item = (TreeItem) o;
			// dragType is the element type code by default; -8 picks it from the field type: data
			// gives 15, image 16, xdoc or file 18, shape 5, and any other type keeps -8.
			int targetNode = dragType;
			// 按字段类型决定生成的元素类型
			if (dragType == -8) {
				if (item.type.equals("data")) {
					targetNode = 15;
				} else if (item.type.equals("image")) {
					targetNode = 16;
				} else if (item.type.equals("xdoc") || item.type.equals("file")) {
					targetNode = 18;
				} else if (item.type.equals("shape")) {
					targetNode = 5;
				}
			}
			// The element is created with ${name} as its content and the bare item name as its
			// name.
			element = DocTransfer.createElement(document, targetNode, "${"
							+ item.name + "}",
							item.name);
			if (element instanceof ColumnFormat) {
				// A data field is replaced by a Group laid out as a header row over an input row.
				if (item.type.equals("data")) { // 数据列
					Group group = new Group(
							document.getEditor().getDocument());
					group.name = item.name;
					group.formula = "${"
							+ item.name + "}";
					group.expanded = true;
					group.headerRows = 1;
					// 14 * 12 = 168, the sum of the two row heights 24 + 144.
					group.height = 14 * 12;
					group.rowHeights = "24,144";
					group.colWidths = "";
					// A non-empty value is parsed as a row set, and each of its fields adds a
					// 96-wide column with a header cell in row 0 and a ColumnFormat input in row
					// 1, e.g. three fields give colWidths "96,96,96" and width 288.
					if (item.value.length() > 0) {
						RowSet rowSet = RowSetConverter
								.parseRowSet(item.value);
						if (rowSet.fieldSize() > 0) {
							for (int n = 0; n < rowSet.fieldSize(); n++) {
								if (n > 0) {
									group.colWidths = group.colWidths + ",";
								}
								group.colWidths = group.colWidths + "96";
								Cell2 cell = new Cell2(
										group.context);
								DocElement.setText(cell, rowSet.fieldAt(n).name);
								cell.row = 0;
								cell.col = n;
								group.children.add(cell);
		
								ColumnFormat input = new ColumnFormat(
										group.context);
								input.name = rowSet.fieldAt(n).name;
								input.row = 1;
								input.col = n;
								group.children.add(new Cell2(input));
							}
							group.width = 96 * rowSet.fieldSize();
						}
					}
					// An empty colWidths means no columns came from the value, either because it
					// was empty or because it had no fields, so a single column named after the
					// item is added.
					if (group.colWidths.length() == 0) {
						group.colWidths = "96";
						Cell2 cell = new Cell2(
								group.context);
						DocElement.setText(cell, item.name);
						cell.row = 0;
						cell.col = 0;
						group.children.add(cell);

						ColumnFormat input = new ColumnFormat(
								group.context);
						input.name = item.name;
						input.row = 1;
						input.col = 0;
						group.children.add(new Cell2(input));
					}
					element = group;
				} else {
					// Other field types configure the created input: the size comes from
					// WidgetSizes, the kind from the type, and a hidden type becomes an invisible
					// text input.
					ColumnFormat input = (ColumnFormat) element;
					Dimension dimension = WidgetSizes
							.sizeOf(item.type);
					input.width = dimension.width;
					input.height = dimension.height;
					if (item.type.equals("hidden")) {
						input.kind = "text";
						input.visible = false;
					} else {
						input.kind = item.type;
					}
					input.options = item.options;
					input.setAttribute("value", item.value);
					// Kinds other than text, password and date get the border string 11110000.
					if (!input.kind.equals("text")
							&& !input.kind.equals("password")
							&& !input.kind.equals("date")) {
						input.border = "11110000";
					}
				}
			} else if (element instanceof DictElement) {
				((DictElement) element).items = item.options.replace(',', '\n');
			}
		} else {
			// A non-TreeItem uses its string form as both content and name, with the raw dragType.
			element = DocTransfer.createElement(document, dragType, o
					.toString(), o.toString());
		}
		// ColumnFormat results are locked; any other element has sizeMode set to adjust.
		if (element instanceof ColumnFormat) {
			((ColumnFormat) element).locked = true;
		} else {
			element.sizeMode = "adjust";
		}
		return Converter.toText(element);
	}

	public void dragEnter(DropTargetDragEvent dtde) {
	}

	/**
	 * Selects the item under the pointer as the prospective drop position, leaving the selection
	 * unchanged when the pointer is over one of the dragged nodes.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		if (draggedNodes != null) {
			TreePath tp = (TreePath) getPathForLocation((int) dtde
					.getLocation().getX(), (int) dtde.getLocation().getY());
			if (tp != null) {
				Object o = tp.getLastPathComponent();
				if (null != o && o instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) o;
					if (dmt.getUserObject() instanceof TreeItem) {
						TreeItem item = (TreeItem) dmt
								.getUserObject();
						for (int i = 0; i < draggedNodes.size(); i++) {
                            // Identity comparison, because draggedNodes holds the same TreeItem
                            // instances as the tree nodes.
                            if (item == draggedNodes.get(i)) {
                                return;
                            }
                        }

						setSelectionPath(tp);
					}
				}
			}
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	/**
	 * Runs at the end of every drag started here, whether dropped or cancelled, so later drops
	 * from outside are not taken as internal.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		draggedNodes.clear();
	}

	public void drop(DropTargetDropEvent dtde) {
		// An empty draggedNodes means the drag did not start in this tree, so only fieldsFlavor
		// data is read; otherwise the dragged items are moved in front of the target item.
		if (draggedNodes.size() <= 0) { // 外部加入的字段
			Transferable transferable = dtde.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				// Flavors are compared by identity, and the first matching one ends the drop
				// whether or not reading it succeeded.
				if (flavors[i] == DocTransfer.fieldsFlavor) {
					try {

						String[] fileNames = (String[]) transferable
								.getTransferData(flavors[i]);
						for (int n = 0; n < fileNames.length; n++) {
							// Each string is resolved against the editor's document and turned
							// into a widget; only a TextWidget whose ColumnFormat has a name
							// registers a field.
							String reference = fileNames[n];
							Widget widget = Widget.create(document,
									DocReferences.resolve(
											document.getEditor().getDocument(),
											reference));
							if (widget instanceof TextWidget) {
								ColumnFormat textElement = (ColumnFormat) widget.element;
								if (textElement.name != null) {
									document.fieldTree.addField(textElement.name);
								}
							}
						}
					} catch (Exception e) {
					}
					return;
				}
			}
			return;
		}
		// 验证放置的位置是否合法，拖动的是否从内部拖动的
		TreePath tp = (TreePath) getPathForLocation((int) dtde
				.getLocation().getX(), (int) dtde.getLocation().getY());
		if (tp != null) {
			Object o = tp.getLastPathComponent();
			if (null != o && o instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) o;
				if (dmt.getUserObject() instanceof TreeItem) {
					TreeItem item = (TreeItem) dmt
							.getUserObject();
					// Dropping onto one of the dragged items changes nothing.
					for (int i = 0; i < draggedNodes.size(); i++) {
                        if (item == draggedNodes.get(i)) {
                            draggedNodes.clear();
                            return;
                        }
                    }

					// The dragged items are removed first, then inserted in drag order at the
					// target's new index, e.g. [a,b,c,d] with a dropped on c becomes [b,c,d], c is
					// at 1, giving [b,a,c,d].
					ArrayList nodes = currentDoc.paramDefaults;
					for (int i = 0; i < draggedNodes.size(); i++) {
						nodes.remove(draggedNodes.get(i));
					}
					int index = nodes.indexOf(item);
					for (int i = 0; i < draggedNodes.size(); i++) {
						nodes.add(index + i, draggedNodes.get(i));
					}
					// reloadValues runs after the reorder; the node rebuilt next is the parent of
					// the selection path, which dragOver moved onto the target.
					currentDoc.reloadValues();
					dtde.getDropTargetContext().dropComplete(true);
					try {
						ParamRootNode rootNode = (ParamRootNode) getSelectionPath()
								.getParentPath().getLastPathComponent();
						rootNode.reload();
					} catch (Exception e) {
						Dialogs.showError(e);
					}
					updateUI();
				}
			}
		}
		// Drag state is cleared on every path through an internal drop, including drops off any
		// item.
		draggedNodes.clear();
	}

	/**
	 * Adds a parameter for a data field that the document does not have yet, and shows it.
	 */
	public void addField(String name) {
		// Names are matched exactly and a duplicate returns with no change; a new entry gets an
		// empty value and goes at the end.
		for (int i = 0; i < currentDoc.paramDefaults.size(); i++) {
			if (((TreeItem) currentDoc.paramDefaults.get(i)).name.equals(name)) {
				return;
			}
		}
		currentDoc.paramDefaults.add(new TreeItem(name, ""));
		refreshTree();
	}

	public void refreshTree() {
		// Clears and reloads the root node, then refreshes the UI so parameter changes appear.
		ParamRootNode rootNode = (ParamRootNode)treeModel.getRoot();
		rootNode.clearChildren();
		rootNode.reload();
		updateUI();
	}
}
