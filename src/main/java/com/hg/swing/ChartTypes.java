package com.hg.swing;

import java.util.ArrayList;
import java.util.List;

import com.hg.util.Messages;

/**
 * The chart types a chart element draws: bars, horizontal bars, stacked bars, lines, areas, pies,
 * rings and radars.
 */
public class ChartTypes {
	private static final String[] TYPES = {"bar", "hbar", "stack", "hstack", "line", "area", "pie", "ring", "radar"};

	/**
	 * The types as value items of type and label.
	 */
	public static List list() {
		List list = new ArrayList();
		for (int i = 0; i < TYPES.length; i++) {
			list.add(new ValueItem(TYPES[i], Messages.get("swing.chart." + TYPES[i])));
		}
		return list;
	}

	public static ComboBox createCombo() {
		ComboBox combo = new ComboBox();
		List list = list();
		for (int i = 0; i < list.size(); i++) combo.addItem(list.get(i));
		return combo;
	}
}
