/*
 * Edits a text stroke string made of a layout character, an optional font in parentheses, and the
 * text. loadFromSelection splits the selected widget's text, or the selected sheet cell's text,
 * into the layout, font and text items and then shows the modal dialog. onOk joins the current
 * values back into textStroke before the base dialog's OK handling.
 */
package com.report.doc;

import java.awt.BorderLayout;
import java.awt.Point;

import com.hg.swing.PropertyItem;
import com.hg.swing.ValueItem;
import com.hg.swing.ComboBox;
import com.hg.swing.TextArea;
import com.hg.util.Messages;

/**
 * 文本标记编辑
 */
public class TextStrokeDialog extends BaseDialog {
	private FontChooser fontChooser;
	private Application document;
	
	/**
	 * Set by onOk: a layout character, an optional font in parentheses, then the text,
	 * e.g. "@(Arial)abc".
	 */
	public String textStroke = "";

	public TextStrokeDialog(Application parent) {
        super(parent);
        this.document = parent;
		buildUI();
		setModal(true);
		setTitle(Messages.get("doc.TextStroke"));
	}

	public void buildUI() {
		fontChooser = new FontChooser();
		fontChooser.setPreviewDoc(document.getEditor().getDocument());
		
		TextArea edit2 = new TextArea("XDOC");
		edit2.addKeyListener(KeyListeners.create(document));
		items.add(new PropertyItem("text", Messages.get("swing.Text"), edit2));
		items.add(new PropertyItem("font", Messages.get("doc.Font"), fontChooser));
		
		ComboBox box = new ComboBox();
		// Each choice's value is the first character of the stroke string.
		box.addItem(new ValueItem("@", Messages.get("doc.TSRepeat")));
		box.addItem(new ValueItem("#", Messages.get("doc.TSNotRepeat")));
		box.addItem(new ValueItem("$", Messages.get("doc.TSDistribute")));
		items.add(new PropertyItem("layout", Messages.get("doc.TSLayout"), box));
		
		getContentPane().add(createItemPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(280, 160);
		centerWindow();
	}

	/**
	 * 装载当前选定内容
	 */
	public void loadFromSelection() {
		// Any other selection leaves the items unchanged before the dialog is shown.
		if (document.getSelection() instanceof Widget) {
			Widget widget = (Widget) document.getSelection();
			String t = widget.getText();
			if (widget instanceof SheetPanel) {
				Point p = ((SheetPanel)widget).selStart;
				t = ((SheetPanel)widget).cells[p.y][p.x].text;
			}
			// Strings of one character or fewer are not parsed; e.g. "#(Arial)abc" gives layout #,
			// font Arial and text abc, while "$abc" gives an empty font.
			if (t.length() > 1) {
				char c = t.charAt(0);
				if (c == '@'
						|| c == '#'
						|| c == '$') {
					setItemValue("layout", String.valueOf(c));
					String txt = t.substring(1);
					String font = "";
					if (txt.startsWith("(") && txt.indexOf(")") > 0) {
						font = txt.substring(1, txt.indexOf(")"));
						txt = txt.substring(txt.indexOf(")") + 1);
					}
					setItemValue("font", font);
					setItemValue("text", txt);
					
					setItemValue("size", widget.element.getAttribute("fontSize"));
				}
			}
		}
		// The dialog is modal, so setVisible blocks here and callers can read textStroke once it
		// returns.
		setVisible(true);
	}
	
	public String getEscapedValue(String s) {
		return com.hg.sql.SqlUtil.escape(getItemValue(s));
	}

	public void onOk() {
		StringBuffer sb = new StringBuffer();
		sb.append(getItemValue("layout"));
		if (getItemValue("font").length() > 0) {
			sb.append("(").append(getItemValue("font")).append(")");
		}
		sb.append(getItemValue("text"));
		
		textStroke = sb.toString();
		super.onOk();
	}
}
