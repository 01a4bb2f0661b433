package com.hg.swing;

/**
 * A list or combo entry: the stored value and the label shown for it. Two items are equal when
 * their values are equal, so a combo can be searched with an item made from a stored value.
 */
public class ValueItem {
	public String value;
	public String label;

	public ValueItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public boolean equals(Object o) {
		return o instanceof ValueItem && String.valueOf(value).equals(String.valueOf(((ValueItem) o).value));
	}

	public int hashCode() {
		return String.valueOf(value).hashCode();
	}

	public String toString() {
		return label;
	}
}
