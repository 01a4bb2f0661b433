package com.hg.swing;

import javax.swing.Icon;

/**
 * A value item that shows an icon beside its label (see IconItemRenderer).
 */
public class IconItem extends ValueItem {
	public Icon icon;

	public IconItem(String value, String label, Icon icon) {
		super(value, label);
		this.icon = icon;
	}
}
