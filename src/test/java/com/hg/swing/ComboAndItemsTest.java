/*
 * Checks how stored values and shown labels map to each other. Items compare by value alone. A
 * combo reports its selected item's value, or the plain string it holds. Choice fields take and
 * return comma-joined values.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * The value and label mapping of value items, combos and choice fields.
 */
public class ComboAndItemsTest {

	@Test
	public void itemsAreEqualByValueAndShowTheirLabel() {
		// The two items share only the value "QRCode" and their labels differ, so equality and
		// hash code must rest on the value alone, while toString gives the label.
		ValueItem plain = new ValueItem("QRCode", "QR");
		IconItem icon = new IconItem("QRCode", "Quick response", new ImageIcon());
		assertEquals(plain, icon);
		assertEquals(plain.hashCode(), icon.hashCode());
		assertEquals("Quick response", icon.toString());
	}

	@Test
	public void comboValueIsTheSelectedItemsValue() {
		ComboBox combo = new ComboBox();
		combo.addItem(new ValueItem("left", "Left"));
		combo.addItem(new ValueItem("center", "Centre"));
		combo.addItem("plain");
		// setValue finds the item by its value, not by its label, so "center" selects index 1.
		combo.setValue("center");
		assertEquals(1, combo.getSelectedIndex());
		assertEquals("center", combo.getValue());
		combo.setValue("plain");
		assertEquals("plain", combo.getValue());
		assertEquals("Centre", combo.getLabel(combo.getItemAt(1)));
		// a fixed combo has no entry for an unknown value
		combo.setValue("right");
		// When the value is unknown, nothing is selected and getValue returns an empty string
		// rather than null.
		assertEquals(-1, combo.getSelectedIndex());
		assertEquals("", combo.getValue());
	}

	@Test
	public void editableComboKeepsTypedTextAndMapsTypedLabels() {
		// create with a preset list gives an editable combo, so typed text such as "15", which
		// matches no item, still becomes the value.
		ComboBox combo = ComboBox.create(new String[] {"0", "10", "20"}, "10");
		assertTrue(combo.isEditable());
		assertEquals("10", combo.getValue());
		combo.setValue("15");
		assertEquals("15", combo.getValue());
		combo.addItem(new ValueItem("_self", "This window"));
		// Selecting by the label text "This window" maps back to the item's value "_self".
		combo.setSelectedItem("This window");
		assertEquals("_self", combo.getValue());
		// a stored value selects the item whose value it is
		combo.setSelectedItem(new ValueItem("_self", "_self"));
		assertEquals(3, combo.getSelectedIndex());
	}

	@Test
	public void choiceFieldsJoinTheChosenValues() {
		// Options are "value,label" lines, and "three" has no label. For CHECK the chosen values
		// come back in option order, so "three,1" is returned as "1,three".
		ChoiceField check = new ChoiceField(ChoiceField.CHECK, "1,One\n2,Two\nthree");
		check.setValue("three,1");
		assertEquals("1,three", check.getValue());
		ChoiceField list = new ChoiceField(ChoiceField.LIST, "a\nb\nc");
		list.setValue("b,c");
		assertEquals("b,c", list.getValue());
		ChoiceField combo = new ChoiceField(ChoiceField.COMBO, "1,One\n2,Two");
		combo.setValue("2");
		assertEquals("2", combo.getValue());
	}
}
