package com.hg.swing;

import javax.swing.JComboBox;

/**
 * A combo box over strings and value items. Its value is the selected item's value (a ValueItem's
 * value, or the string itself); in an editable combo it is the typed text when that matches no
 * item's label.
 */
public class ComboBox extends JComboBox {

	/**
	 * An editable combo offering the given strings, with selected as its value.
	 */
	public static ComboBox create(String[] items, String selected) {
		ComboBox combo = new ComboBox();
		for (int i = 0; i < items.length; i++) {
			combo.addItem(items[i]);
		}
		combo.setEditable(true);
		combo.setValue(selected);
		return combo;
	}

	public String getValue() {
		Object item = getSelectedItem();
		if (item == null) return "";
		if (item instanceof ValueItem) return ((ValueItem) item).value;
		String text = item.toString();
		// A typed label stands for its item.
		for (int i = 0; i < getItemCount(); i++) {
			Object o = getItemAt(i);
			if (o instanceof ValueItem && text.equals(((ValueItem) o).label)) return ((ValueItem) o).value;
		}
		return text;
	}

	/**
	 * Selects the item whose value is value; an editable combo shows any other value as text, and
	 * a fixed one is left without a selection.
	 */
	public void setValue(String value) {
		if (value == null) value = "";
		for (int i = 0; i < getItemCount(); i++) {
			Object o = getItemAt(i);
			String v = o instanceof ValueItem ? ((ValueItem) o).value : String.valueOf(o);
			if (value.equals(v)) {
				setSelectedIndex(i);
				return;
			}
		}
		if (isEditable()) {
			setSelectedItem(value);
		} else {
			setSelectedIndex(-1);
		}
	}

	/**
	 * The text shown for an item of this combo.
	 */
	public String getLabel(Object item) {
		if (item instanceof ValueItem) return ((ValueItem) item).label;
		return String.valueOf(item);
	}
}
