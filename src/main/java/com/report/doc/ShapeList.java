/*
 * A horizontally wrapping JList of icons, drawn by a renderer built from the given Applyable, that
 * can show the name of the item under the mouse as its tooltip. The selection mode follows the
 * multiSelect flag live, and setEditable switches an existing drop target on or off. The
 * drag-source, gesture and mouseDragged callbacks do nothing.
 */
package com.report.doc;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;

/**
 * 以图标方式横向排列显示列表项，鼠标移过时提示项目名称。
 *
 */
public class ShapeList extends JList implements DragSourceListener,
												DragGestureListener,
													MouseMotionListener {

	//鼠标移过时是否显示提示文字。
	public boolean showTooltips = true;

	//是否可多选；否时只能选一项。
	public boolean multiSelect = true;

	//是否接受拖入的项目。
	public boolean editable = true;

	private ListIconRenderer renderer;
	/**
	 * 构造方法
	 */
	public ShapeList(Applyable k) {
		this(true, k);
	}
	public ShapeList(boolean showInitName, Applyable k) {
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 lets items fill the available width
		// before wrapping.
		setVisibleRowCount(-1);
		// -1 lets the renderer decide each cell's height.
		setFixedCellHeight(-1);
		///设置列表显示
		renderer = new ListIconRenderer(showInitName, k);
		setCellRenderer(renderer);
		addMouseMotionListener(this);
		// The mode is read from multiSelect on each call, so changing the flag takes effect
		// without replacing the model.
		setSelectionModel(new DefaultListSelectionModel() {
			public int getSelectionMode() {
				return multiSelect ? MULTIPLE_INTERVAL_SELECTION : SINGLE_SELECTION;
			}
		});
	}

	/**
	 * 设置是否接受拖入的项目。
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Without a drop target, only the flag changes.
		if (getDropTarget() != null) {
			getDropTarget().setActive(editable);
		}
	}

	public void setThumbnailSize(int size){
		renderer.setThumbnailSize(size);	
	}
	
	public void setCellSize(int thumbWidth, int height){
		renderer.setCellSize(thumbWidth, height);
	}

	/**
	 * 重设是否显示标题。
	 */
	public void setShowCaption(boolean show){
		((ListIconRenderer)getCellRenderer()).setShowCaption(show);
	}

	/**
	 * 拖动进入的事件
	 * @param dsde DragSourceDragEvent
	 */
	public void dragEnter(DragSourceDragEvent dsde) {
	}

	/**
	 * 拖动经过时的事件
	 */
	public void dragOver(DragSourceDragEvent dsde) {
	}

	/**
	 * 拖动的动作发生变化时的事件
	 */
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	/**
	 * 拖动离开时的事件
	 */
	public void dragExit(DragSourceEvent dse) {
	}

	/**
	 * 拖动放下时的事件
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
	}

	/**
	 * 识别到拖动手势时的事件，不做处理。
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
	}

	/**
	 * 鼠标移动,tip
	 */
	public void mouseMoved(MouseEvent e) {
      // getFirstVisibleIndex returns -1 when nothing is visible, and then the loop does not run.
      // If the cursor is over no item, the tooltip keeps its last text.
      if(showTooltips){
		    for (int i = getFirstVisibleIndex();
			             i >= 0 && i <= getLastVisibleIndex(); i++)
		       {
			       if (getCellBounds(i, i).contains(e.getX(), e.getY()))
			       {
			          setToolTipText(
			          		getModel().getElementAt(i).toString());
			         return;
			       }
		       }
        }
	}
	
	public void mouseDragged(MouseEvent e) {
		
	}
	/**
	 * Delegates to the renderer created in the constructor.
	 */
	public Applyable getSource() {
		return renderer.getSource();
	}
}
