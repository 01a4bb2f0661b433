/*
 * Modal editor for a flex layout spec of the form flex:dir,wrap,halign,valign,ialign. edit loads
 * the spec's fields into five combo box rows, then waits in setVisible until the dialog is hidden.
 * It returns the result field: the spec rebuilt by buildFlexSpec on OK, an empty string from the
 * clear button, or null if neither ran. Every combo change re-renders a sample layout from
 * conf/rectLayout.xdoc with the current spec into the preview on the right. buildUi must create
 * that preview before its first refreshPreview call.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.ActionHandler;
import com.hg.swing.ValueItem;
import com.hg.swing.PropertyItem;
import com.hg.swing.Resource;
import com.hg.swing.ComboBox;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A property editor for a flex Layout Spec
 */
public class FlexDialog extends BaseDialog {

	/**
	 * Value that edit returns; it is reset to null before each showing and set only by onOk or the
	 * clear button.
	 */
	String result;
	/**
	 * Right-hand pane showing the rendered sample; refreshPreview writes each new image into it.
	 */
	private ImagePreview preview;
	
	public String edit(String layoutSpec) {
		// A spec without the flex: prefix, such as an empty string, is replaced by the default;
		// layoutSpec must not be null, since startsWith is called on it, and substring(5) drops
		// the five-character prefix.
		if (!layoutSpec.startsWith("flex:")) 
			layoutSpec = "flex:h,,stretch,stretch,stretch";
		// flex:dir,wrap,halign,valign,ialign
		String[] specs = layoutSpec.substring(5).split(",");
		// Fields are assigned in order while they last; String.split drops trailing empty fields,
		// so "flex:v,w" sets only dir and wrap and the other three rows keep the values they
		// already held, while "flex:h,,stretch" still yields an empty wrap.
		int i = 0;
		if (specs.length > i)
			setItemValue("dir", specs[i++]);
		if (specs.length > i)
			setItemValue("wrap", specs[i++]);
		if (specs.length > i)
			setItemValue("halign", specs[i++]);
		if (specs.length > i)
			setItemValue("valign", specs[i++]);
		if (specs.length > i)
			setItemValue("ialign", specs[i++]);
		// The dialog is modal, so setVisible blocks until it is hidden; clearing result first
		// makes a dialog closed without OK or clear return null even after an earlier edit.
		result = null;
		this.setVisible(true);
		return result;
	}
	
	public FlexDialog(Application owner) {
		super(owner);
		// The rows are built before the modal flag is set; edit relies on that flag to wait for
		// the user.
		buildUi();
		this.setModal(true);
	}
	
	public void buildUi() {
		this.setTitle("浮动图形排版");
		// One listener shared by the combo boxes, so a selection change in any row redraws the
		// preview.
		ActionListener l = new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				refreshPreview();
			}
		};
		ComboBox dir = new ComboBox();
		dir.addItem(new ValueItem("h", "水平"));
		dir.addItem(new ValueItem("hr", "水平反向"));
		dir.addItem(new ValueItem("v", "垂直"));
		dir.addItem(new ValueItem("vr", "垂直反向"));
		dir.addActionListener(l);
		ComboBox wrap = new ComboBox();
		// The empty first entry stands for no wrapping and leaves the second spec field empty.
		wrap.addItem(new ValueItem("", ""));
		wrap.addItem(new ValueItem("w", "折行"));
		wrap.addItem(new ValueItem("wr", "反向折行"));
		wrap.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				refreshPreview();
			}
		});
		wrap.addActionListener(l);
		ComboBox horAlign = new ComboBox();
		horAlign.addItem(new ValueItem("left", "左对齐"));
		horAlign.addItem(new ValueItem("center", "居中"));
		horAlign.addItem(new ValueItem("right", "右对齐"));
		horAlign.addItem(new ValueItem("distribute", "分散对齐"));
		horAlign.addItem(new ValueItem("stretch", "拉伸"));
		horAlign.addActionListener(l);
		ComboBox vertAlign = new ComboBox();
		vertAlign.addItem(new ValueItem("top", "上对齐"));
		vertAlign.addItem(new ValueItem("center", "居中"));
		vertAlign.addItem(new ValueItem("bottom", "下对齐"));
		vertAlign.addItem(new ValueItem("distribute", "分散对齐"));
		vertAlign.addItem(new ValueItem("stretch", "拉伸"));
		vertAlign.addActionListener(l);
		ComboBox selfAlign = new ComboBox();
		selfAlign.addItem(new ValueItem("top", "上对齐"));
		selfAlign.addItem(new ValueItem("center", "居中"));
		selfAlign.addItem(new ValueItem("bottom", "下对齐"));
		selfAlign.addItem(new ValueItem("distribute", "分散对齐"));
		selfAlign.addItem(new ValueItem("stretch", "拉伸"));
		selfAlign.addActionListener(l);
		
		JSplitPane split = new JSplitPane();
		
		items.add(new PropertyItem("dir", "方向", dir));
		items.add(new PropertyItem("wrap", "折行", wrap));
		items.add(new PropertyItem("halign", "水平对齐", horAlign));
		items.add(new PropertyItem("valign", "垂直对齐", vertAlign));
		items.add(new PropertyItem("ialign", "元素对齐", selfAlign));
		// An empty row with weight 100, placed after the five property rows.
		PropertyItem field = new PropertyItem("", "", new JLabel("")); 
		field.weight = 100;
		items.add(field);
		
		split.setLeftComponent(this.createItemPanel());
		split.setDividerSize(6);
		split.setDividerLocation(160);
		
		// The preview must exist before refreshPreview runs, because refreshPreview calls
		// preview.setImage.
		this.preview = new ImagePreview();
		split.setRightComponent(preview);
		refreshPreview();
		
		getContentPane().add(split, BorderLayout.CENTER);
		
		getContentPane().add(this.createButtonPanel(), BorderLayout.SOUTH); 

		this.setSize(400, 260);
		centerWindow();		
	}
	
	protected void refreshPreview() {
		try {
			// The sample document is parsed again on each call, so the spec is applied to a fresh
			// element; its first secondary layer must be a DocElement or the cast fails.
			DocElement p = (DocElement) com.report.doc.Converter.parse(Res.getResStream("conf/rectLayout.xdoc")).secondaryLayers.get(0);
			p.layoutSpec = buildFlexSpec();
			preview.setImage(DocElement.renderImage(p));
		} catch (Exception e) {
			// Any exception from parsing, casting or rendering is shown in an error dialog instead
			// of escaping to the combo listener.
			Dialogs.showError(e);
		}
	}
	
	private String buildFlexSpec() {
		// Uses the same field order that edit parses; dir h, an empty wrap and three stretch
		// values give flex:h,,stretch,stretch,stretch.
		StringBuffer sb = new StringBuffer("flex:");
		sb.append(getItemValue("dir")).append(",");
		sb.append(getItemValue("wrap")).append(",");
		sb.append(getItemValue("halign")).append(",");
		sb.append(getItemValue("valign")).append(",");
		sb.append(getItemValue("ialign"));
		return sb.toString();
	}
	
	public void onOk() {
		// result is set before BaseDialog's onOk runs, so edit reads the new spec once the modal
		// wait ends.
		this.result = buildFlexSpec();
		super.onOk();
	}
	
	public BufferedImage shapeToImage(Object shape) {
		// The argument must be a java.awt.Shape; any other object fails the cast with
		// ClassCastException.
		return GraphicsUtil.renderShape((Shape) shape);
	}

	protected JPanel createButtonPanel() {
		JPanel buttonPanel = super.createButtonPanel();
		// Adds a clear button to the base button panel; index 0 puts it first.
		JButton delete = new JButton(Messages.get("swing.Clear"), Resource.getIcon("clear"));
		delete.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				FlexDialog.this.result = "";
				// Calls BaseDialog's onOk directly, skipping this class's override, which would
				// replace the empty string with a rebuilt spec; edit therefore returns an empty
				// string for a cleared spec.
				FlexDialog.super.onOk();
			}
		});
		buttonPanel.add(delete, 0);
		return buttonPanel; 
	}

}
