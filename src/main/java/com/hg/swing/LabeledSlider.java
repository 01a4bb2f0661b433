/*
 * A tool bar slider flanked by an icon panel and a label that shows the current value. A change
 * listener keeps that label in step with the slider.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider for a tool bar: an icon (in panel, on the left), the slider, and its value as text.
 * The label is the tooltip.
 */
public class LabeledSlider extends JPanel {
	public JPanel panel = new JPanel(new BorderLayout());
	public JSlider slider;
	private final JLabel valueLabel = new JLabel();

	public LabeledSlider(String label, String iconName, int min, int max, int minorTick, int majorTick) {
		super(new BorderLayout());
		// The starting value is 0 clamped into [min, max]: min 10 and max 50 give 10, and min -100
		// and max -20 give -20.
		slider = new JSlider(min, max, Math.max(min, Math.min(max, 0)));
		slider.setMinorTickSpacing(minorTick);
		slider.setMajorTickSpacing(majorTick);
		slider.setToolTipText(label);
		slider.setPreferredSize(new Dimension(100, slider.getPreferredSize().height));
		panel.add(new JLabel(Resource.getIcon(iconName)), BorderLayout.CENTER);
		panel.setToolTipText(label);
		valueLabel.setPreferredSize(new Dimension(28, 16));
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				valueLabel.setText(String.valueOf(slider.getValue()));
			}
		});
		// The listener fires only on later changes, so the starting value is shown here once.
		valueLabel.setText(String.valueOf(slider.getValue()));
		add(panel, BorderLayout.WEST);
		add(slider, BorderLayout.CENTER);
		add(valueLabel, BorderLayout.EAST);
		// The maximum size is pinned to the preferred size, so a layout that honours maximum sizes
		// does not stretch the slider.
		setMaximumSize(getPreferredSize());
	}

	public void setValue(int value) {
		// The slider's change listener updates the value label as well.
		slider.setValue(value);
	}
}
