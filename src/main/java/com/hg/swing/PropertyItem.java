package com.hg.swing;

import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

/**
 * One row of a form or property panel: the property name, its label and the editor component.
 * The row's value is read from and written to the editor as text: a check box gives "true" or
 * "false", a combo its selected value, a text component its text, and any other editor its
 * getValue() and setValue(String).
 */
public class PropertyItem {
	public String name;
	public String label;
	public JComponent editor;
	/** Row height in pixels; 0 keeps the editor's preferred height. */
	public int height;
	/** Share of the spare height that the row takes. */
	public int weight;
	public String tip;

	public PropertyItem(String name, String label, JComponent editor) {
		this(name, label, editor, null);
	}

	public PropertyItem(String name, String label, JComponent editor, String tip) {
		this.name = name;
		this.label = label;
		this.editor = editor;
		this.tip = tip;
	}

	public String getValue() {
		JComponent c = view(editor);
		if (c instanceof ButtonField) return ((ButtonField) c).getValue();
		if (c instanceof ComboBox) return ((ComboBox) c).getValue();
		if (c instanceof JTextComponent) return ((JTextComponent) c).getText();
		if (c instanceof AbstractButton) return String.valueOf(((AbstractButton) c).isSelected());
		if (c instanceof JSlider) return String.valueOf(((JSlider) c).getValue());
		if (c instanceof JLabel) return "";
		try {
			Object v = c.getClass().getMethod("getValue").invoke(c);
			return v == null ? "" : v.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public void setValue(String value) {
		if (value == null) value = "";
		JComponent c = view(editor);
		if (c instanceof ButtonField) ((ButtonField) c).setValue(value);
		else if (c instanceof ComboBox) ((ComboBox) c).setValue(value);
		else if (c instanceof JTextComponent) ((JTextComponent) c).setText(value);
		else if (c instanceof AbstractButton) ((AbstractButton) c).setSelected("true".equals(value));
		else if (c instanceof JSlider) {
			try {
				((JSlider) c).setValue(Integer.parseInt(value.trim()));
			} catch (NumberFormatException e) {
				// a value that is no number leaves the slider where it is
			}
		} else if (!(c instanceof JLabel)) {
			try {
				Method m = c.getClass().getMethod("setValue", String.class);
				m.invoke(c, value);
			} catch (Exception e) {
				// an editor without a text value keeps its state
			}
		}
	}

	private static JComponent view(JComponent c) {
		if (c instanceof JScrollPane) return (JComponent) ((JScrollPane) c).getViewport().getView();
		return c;
	}
}
