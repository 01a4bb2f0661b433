/*
 * Builds a modal dialog around a ShapeEditor canvas. A group of toggle buttons picks the drawing
 * tool, and plain buttons send point, edit, clipboard and zoom commands straight to the editor. A
 * snap-to-grid checkbox mirrors its state into AppSettings. A caller loads shape text with
 * setContent, which shows the dialog and returns only after the modal dialog closes; getContent
 * then reads the edited text back. The editor writes status messages into a read-only text area
 * below the canvas.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.swing.TextArea;
import com.hg.swing.ToolBarPanel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class EditShapeDialog extends BaseDialog {
	
	/**
	 * Created near the end of the constructor. The toolbar listeners read this field only when
	 * clicked, and by then it is already set.
	 */
	private ShapeEditor shapeEditor;

	
	/**
	 * Reads the editor's content, which after setContent returns includes the user's edits.
	 */
	public String getContent() {
		return shapeEditor.getContent();
	}
	
	/**
	 * Content is loaded before setVisible because the modal dialog blocks inside setVisible until
	 * it is closed.
	 */
	public void setContent(String content) {
		shapeEditor.setContent(content);
		setVisible(true);
	}
	
	public EditShapeDialog(Application control) {
	    super(control);
	    setTitle(Messages.get("doc.EditShape")); //$NON-NLS-1$
        
        JPanel mainPanel = new JPanel(new BorderLayout());
	    ToolBar toolbar = new ToolBar();
        toolbar.setRollover(true);
        
        // The group keeps exactly one tool button pressed, and the select button starts pressed.
        ButtonGroup group = new ButtonGroup();
	    
	    // Each toggle passes a fixed index to selectTool: 0 select, 1 line, 2 ellipse, 3
	    // rectangle, 4 polygon, 5 text, 6 path and 7 image. These indices must stay in step with
	    // what ShapeEditor.setTool expects.
	    JToggleButton selectBtn = new JToggleButton(Resource.getIcon("select"), true); //$NON-NLS-1$
	    selectBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(0);
	    	}
	    });
	    selectBtn.setToolTipText(Messages.get("doc.CompSelect")); //$NON-NLS-1$
	    group.add(selectBtn);
        toolbar.add(selectBtn);
	    JToggleButton lineBtn = new JToggleButton(Resource.getIcon("line")); //$NON-NLS-1$
	    lineBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(1);
	    	}
	    });
	    lineBtn.setToolTipText(Messages.get("doc.CompLine")); //$NON-NLS-1$
	    group.add(lineBtn);
        toolbar.add(lineBtn);
	    JToggleButton ellipseBtn = new JToggleButton(Resource.getIcon("ellipse")); //$NON-NLS-1$
	    ellipseBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(2);
	    	}
	    });
	    ellipseBtn.setToolTipText(Messages.get("doc.CompEllipse")); //$NON-NLS-1$
	    group.add(ellipseBtn);
        toolbar.add(ellipseBtn);
	    JToggleButton shapeBtn = new JToggleButton(Resource.getIcon("rectangle")); //$NON-NLS-1$
	    shapeBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(3);
	    	}
	    });
	    shapeBtn.setToolTipText(Messages.get("doc.CompRect")); //$NON-NLS-1$
	    group.add(shapeBtn);
        toolbar.add(shapeBtn);
	    JToggleButton polygonBtn = new JToggleButton(Resource.getIcon("polygon")); //$NON-NLS-1$
	    polygonBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(4);
	    	}
	    });
	    polygonBtn.setToolTipText(Messages.get("doc.CompPolygon")); //$NON-NLS-1$
	    group.add(polygonBtn);
        toolbar.add(polygonBtn);
	    JToggleButton textBtn = new JToggleButton(Resource.getIcon("stext")); //$NON-NLS-1$
	    textBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(5);
	    	}
	    });
	    textBtn.setToolTipText(Messages.get("doc.CompSText")); //$NON-NLS-1$
	    group.add(textBtn);
        toolbar.add(textBtn);
	    JToggleButton pathBtn = new JToggleButton(Resource.getIcon("path")); //$NON-NLS-1$
	    pathBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		selectTool(6);
	    	}
	    });
	    pathBtn.setToolTipText(Messages.get("doc.CompPath")); //$NON-NLS-1$
	    group.add(pathBtn);
        toolbar.add(pathBtn);
	    // The tool with index 7 gets a button only when the image feature is enabled; otherwise no
	    // button can select it.
	    if (FeatureFlags.isImageEnabled()) {
	    	JToggleButton objectTool = new JToggleButton(Resource.getIcon("img")); //$NON-NLS-1$
	    	objectTool.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			selectTool(7);
	    		}
	    	});
	    	objectTool.setToolTipText(Messages.get("doc.CompImage")); //$NON-NLS-1$
	    	group.add(objectTool);
        toolbar.add(objectTool);
	    }
        com.hg.swing.ToolBarUtil.addSeparator(toolbar);
	    // setPointType(true) here and setPointType(false) on the next button switch the kind of
	    // point the editor uses.
	    JButton arcBtn = new JButton(Resource.getIcon("apoint")); //$NON-NLS-1$
	    arcBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.setPointType(true);
	    	}
	    });
	    arcBtn.setToolTipText(Messages.get("doc.toArcPoint")); //$NON-NLS-1$
        toolbar.add(arcBtn);
	    JButton lineBtn2 = new JButton(Resource.getIcon("lpoint")); //$NON-NLS-1$
	    lineBtn2.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.setPointType(false);
	    	}
	    });
	    lineBtn2.setToolTipText(Messages.get("doc.toArrowPoint")); //$NON-NLS-1$
        toolbar.add(lineBtn2);
	    JButton rotateBtn = new JButton(Resource.getIcon("rotate")); //$NON-NLS-1$
	    rotateBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.reverseDirection();
	    	}
	    });
	    rotateBtn.setToolTipText(Messages.get("doc.ChangeDirection")); //$NON-NLS-1$
        toolbar.add(rotateBtn);
	    JButton mergeBtn = new JButton(Resource.getIcon("smerge")); //$NON-NLS-1$
	    mergeBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.mergeShapes();
	    	}
	    });
        toolbar.add(mergeBtn);
        com.hg.swing.ToolBarUtil.addSeparator(toolbar);
	    // The undo, redo, copy, paste, delete, select-all and zoom buttons each forward one call
	    // to the editor. The dialog keeps no state of its own for them.
	    JButton undoBtn = new JButton(Resource.getIcon("undo")); //$NON-NLS-1$
	    undoBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.undo();
	    	}
	    });
	    undoBtn.setToolTipText(Messages.get("swing.Undo")); //$NON-NLS-1$
        toolbar.add(undoBtn);
	    JButton redoBtn = new JButton(Resource.getIcon("redo")); //$NON-NLS-1$
	    redoBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.redo();
	    	}
	    });
	    redoBtn.setToolTipText(Messages.get("swing.Redo")); //$NON-NLS-1$
        toolbar.add(redoBtn);
	    JButton copyBtn = new JButton(Resource.getIcon("copy")); //$NON-NLS-1$
	    copyBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.copy();
	    	}
	    });
	    copyBtn.setToolTipText(Messages.get("swing.Copy")); //$NON-NLS-1$
        toolbar.add(copyBtn);
	    JButton pasteBtn = new JButton(Resource.getIcon("paste")); //$NON-NLS-1$
	    pasteBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.paste();
	    	}
	    });
	    pasteBtn.setToolTipText(Messages.get("swing.Paste")); //$NON-NLS-1$
        toolbar.add(pasteBtn);
	    JButton delBtn = new JButton(Resource.getIcon("delete")); //$NON-NLS-1$
	    delBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.deleteSelected();
	    	}
	    });
	    delBtn.setToolTipText(Messages.get("swing.Delete")); //$NON-NLS-1$
        toolbar.add(delBtn);
	    JButton selAllBtn = new JButton(Resource.getIcon("selectall")); //$NON-NLS-1$
	    selAllBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.selectAll();
	    	}
	    });
	    selAllBtn.setToolTipText(Messages.get("swing.SelectAll")); //$NON-NLS-1$
        toolbar.add(selAllBtn);
        com.hg.swing.ToolBarUtil.addSeparator(toolbar);
	    JButton zoomInBtn = new JButton(Resource.getIcon("zoomin")); //$NON-NLS-1$
	    zoomInBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.zoomIn();
	    	}
	    });
	    zoomInBtn.setToolTipText(Messages.get("doc.ZoomIn")); //$NON-NLS-1$
        toolbar.add(zoomInBtn);
	    JButton zoomOutBtn = new JButton(Resource.getIcon("zoomout")); //$NON-NLS-1$
	    zoomOutBtn.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.zoomOut();
	    	}
	    });
	    zoomOutBtn.setToolTipText(Messages.get("doc.ZoomOut")); //$NON-NLS-1$
        toolbar.add(zoomOutBtn);

        com.hg.swing.ToolBarUtil.addSeparator(toolbar);
        // The initial checked state comes from the alignGrid setting and defaults to false when
        // the setting is absent.
        JCheckBox checkBox = new JCheckBox(Messages.get("doc.SnapToGrid"), AppSettings.getBoolean("alignGrid", false)); //$NON-NLS-1$ //$NON-NLS-2$
	    checkBox.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		shapeEditor.setSnapToGrid(((JCheckBox)e.getSource()).isSelected());
	    		// Stores the new state as the string true or false in memory only. It reaches disk
	    		// when AppSettings.save runs.
	    		AppSettings.putString("alignGrid", String.valueOf(((JCheckBox)e.getSource()).isSelected())); //$NON-NLS-1$
	    	}
	    });
	    toolbar.add(checkBox);
	    
	    shapeEditor = new ShapeEditor(control);
	    // Applies the restored snap state to the new editor, because the checkbox listener fires
	    // only on later clicks.
	    shapeEditor.setSnapToGrid(checkBox.isSelected());
	    mainPanel.add(new JScrollPane(shapeEditor), BorderLayout.CENTER);
	    
        TextArea statusArea = new TextArea();
	    statusArea.setEditable(false);
	    // Hands the status area to the editor through a public field, so the editor can write
	    // messages into it.
	    shapeEditor.statusArea = statusArea;
	    
	    ToolBarPanel toolbarPanel = new ToolBarPanel(toolbar);
        mainPanel.add(toolbarPanel, BorderLayout.NORTH);
	    mainPanel.add(statusArea, BorderLayout.SOUTH);
	    getContentPane().add(mainPanel, BorderLayout.CENTER);
	    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	    // Modal, so setVisible in setContent blocks until the user closes the dialog.
	    setModal(true);
	    setSize(760, 580);
	    centerWindow();
	    toolbarPanel.setDialog(this);
	}
	
	/**
	 * Every tool button routes through here, so an override sees each tool change.
	 */
	protected void selectTool(int tool) {
		shapeEditor.setTool(tool);
	}
}
