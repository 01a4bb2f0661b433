package com.hg.swing;

import java.awt.Color;

import javax.swing.JColorChooser;

import com.hg.util.ColorUtil;
import com.hg.util.Messages;

/**
 * A colour value editor: the text is the colour (as ColorUtil formats it), and the button opens a
 * colour chooser starting from that colour, or from the given default when the text is empty.
 */
public class ColorChooser extends ButtonField {
	private final Color defaultColor;

	public ColorChooser(Color defaultColor) {
		this(defaultColor, "color");
	}

	public ColorChooser(Color defaultColor, String iconName) {
		super();
		this.defaultColor = defaultColor;
		setIcon(Resource.getIcon(iconName));
	}

	protected void onButtonClick() {
		Color start = getValue().length() == 0 ? defaultColor : ColorUtil.parseColor(getValue(), defaultColor);
		Color c = JColorChooser.showDialog(this, Messages.get("swing.Color"), start == null ? Color.BLACK : start);
		if (c != null) {
			setValue(ColorUtil.toHex(c));
			fireValueChanged();
		}
	}
}
