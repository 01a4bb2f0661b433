/*
 * Reads the option lines once into value items, then builds one editor for the kind: a ComboBox, a
 * multi-select list in a scroll pane, or one button per item. getValue and setValue depend on the
 * list rows and buttons being in the same order as items, so index i names the same option in
 * each. The combo path hands values straight to ComboBox.
 */
package com.hg.swing;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A choice among options given one a line, each "value,label" or a bare value that is also its
 * label. The kind is COMBO, RADIO, CHECK (several values) or LIST (several values). The value is
 * the chosen option's value; several values are joined with commas.
 */
public class ChoiceField extends JPanel {
	/**
	 * Any kind other than COMBO, LIST or RADIO gets check boxes, so CHECK is the catch-all.
	 */
	public static final int COMBO = 1, RADIO = 2, CHECK = 3, LIST = 4;

	private final int kind;
	private final List items = new ArrayList();
	private ComboBox combo;
	private JList list;
	private final List buttons = new ArrayList();

	public ChoiceField(int kind, String options) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.kind = kind;
		String[] lines = options == null ? new String[0] : options.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) continue;
			int comma = line.indexOf(',');
			// The line is split at its first comma only, and the halves are not trimmed: "a,b,c"
			// gives value "a" and label "b,c", and "1, One" gives label " One".
			items.add(comma < 0 ? new ValueItem(line, line) : new ValueItem(line.substring(0, comma), line.substring(comma + 1)));
		}
		if (kind == COMBO) {
			setLayout(new java.awt.BorderLayout());
			combo = new ComboBox();
			for (int i = 0; i < items.size(); i++) combo.addItem(items.get(i));
			add(combo);
		} else if (kind == LIST) {
			setLayout(new java.awt.BorderLayout());
			list = new JList(items.toArray());
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			add(new JScrollPane(list));
		} else {
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < items.size(); i++) {
				String label = ((ValueItem) items.get(i)).label;
				AbstractButton b = kind == RADIO ? (AbstractButton) new JRadioButton(label) : new JCheckBox(label);
				// Only radio buttons join the group, so at most one of them is on; check boxes
				// stay independent.
				if (kind == RADIO) group.add(b);
				buttons.add(b);
				add(b);
			}
		}
	}

	public String getValue() {
		// Only the combo kind sets combo, and only LIST sets list; otherwise the buttons answer.
		if (combo != null) return combo.getValue();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			// Selected values are joined in item order, not in the order they were picked: with
			// items a, b, c and c then a ticked, the result is "a,c".
			boolean on = list != null ? list.isSelectedIndex(i) : ((AbstractButton) buttons.get(i)).isSelected();
			if (on) {
				if (buf.length() > 0) buf.append(',');
				buf.append(((ValueItem) items.get(i)).value);
			}
		}
		return buf.toString();
	}

	public void setValue(String value) {
		if (combo != null) {
			combo.setValue(value);
			return;
		}
		// An item is on only when its whole value appears among the comma-split parts, so "a,c"
		// turns on a and c and turns every other item off.
		List values = Arrays.asList((value == null ? "" : value).split(","));
		// addSelectionInterval only adds, so the old selection is cleared first; the buttons need
		// no clearing because each is set on or off.
		if (list != null) list.clearSelection();
		for (int i = 0; i < items.size(); i++) {
			boolean on = values.contains(((ValueItem) items.get(i)).value);
			if (list != null) {
				if (on) list.addSelectionInterval(i, i);
			} else {
				((AbstractButton) buttons.get(i)).setSelected(on);
			}
		}
	}
}
