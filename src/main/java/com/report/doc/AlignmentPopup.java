/*
 * Lets a button pick a docking position and an optional margin from one popup shared by every
 * instance. The static block builds a grid of named toggle buttons, a clear button and a vertical
 * slider once. showPopup records the opening instance in current, syncs the buttons and slider to
 * its value, and shows the popup under it. Both the button listener and the slider listener write
 * the result back to current as "name" or "name,margin" and fire a change event, so showPopup must
 * run before either listener is used.
 */
package com.report.doc;

import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlignmentPopup extends PopupButton {
	/**
	 * The instance whose popup is open; every static listener writes into it, so it only has
	 * meaning after showPopup has set it.
	 */
	private static AlignmentPopup current;
	private static JPopupMenu popup;
	private static ButtonGroup buttonGroup;
	private static JSlider slider;
	
	static {
		// Builds the value from the clicked button's name: "left" with the slider at 20 gives
		// "left,20", while "center", the clear button's empty name, or a slider at 0 give just the
		// name.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				String position = button.getName();
				if (position.length() > 0 && !position.equals("center")
					&& slider.getValue() > 0) {
					position += "," + slider.getValue();
				}
				current.setValue(position);
				current.fireValueChanged();
				popup.setVisible(false);
			}
		};
		
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(gridbag);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		buttonGroup = new ButtonGroup();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.weighty = 100;
		// The grid is five columns by five rows: corners take one cell, "top" and "bottom" span
		// columns 2 to 4, "left" and "right" span rows 2 to 4, and the inner cells hold the center
		// cross.
		c.gridy = 0; // line 1
		c.gridx = 0; // column 1
		c.gridwidth = 1;
		JToggleButton button;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("lefttop");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 1; // column 2
		c.gridwidth = 3;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("top");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 4; // column 5
		c.gridwidth = 1;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("righttop");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridy = 1; // line 2
		c.gridx = 0;
		// gridheight stays 3 only for this button; it is reset to 1 before the next button, then
		// set to 3 again for "right".
		c.gridheight = 3;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("left");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("topcenter");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 4;
		c.gridheight = 3;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("right");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridy = 2; // line 3
		c.gridx = 1;
		c.gridheight = 1;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("leftcenter");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 2;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("center");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 3;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("rightcenter");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridy = 3; // line 4
		c.gridx = 2;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("bottomcenter");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridy = 4; // line 5
		c.gridx = 0; // column 1
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("leftbottom");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 1; // column 2
		c.gridwidth = 3;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("bottom");
		button.addActionListener(listener);
		panel.add(button, c);
		
		c.gridx = 4; // column 5
		c.gridwidth = 1;
		button = new JToggleButton();
		buttonGroup.add(button);
		button.setName("rightbottom");
		button.addActionListener(listener);
		panel.add(button, c);
		
		// The clear button shares the group but sits below the grid; its empty name makes the
		// value "".
		JToggleButton clearButton = new JToggleButton(Resource
			.getIcon("clear"));
		buttonGroup.add(clearButton);
		clearButton.setName("");
		clearButton.addActionListener(listener);
		
		popup.add(panel, BorderLayout.CENTER);
		
		slider = new JSlider(SwingConstants.VERTICAL);
		slider.setMaximum(100);
		slider.setMinimum(0);
		slider.setValue(0);
		// Moving the slider rewrites the current value in place and keeps the name before the
		// first comma: "top,10" with the slider at 35 becomes "top,35", and 0 gives "top". An
		// empty value is left untouched, and "center" never gets a margin.
		slider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				if (current != null) {
					String position = current.getValue();
					if (position.length() > 0) {
						int value = slider.getValue();
						String pos = position.split(",")[0];
						if (value > 0 && !pos.equals("center")) {
							position = pos + "," + value;
						}
						else {
							position = pos;
						}
						current.setValue(position);
						current.fireValueChanged();
					}
				}
			}
		});
		slider.setToolTipText(Messages.get("doc.DockMargin")); //$NON-NLS-1$
		
		popup.add(slider, BorderLayout.EAST);
		popup.add(clearButton, BorderLayout.SOUTH);
		popup.setPopupSize(160, 160);
	}
	
	public void setValue(String position) {
		super.setValue(position);
	}
	
	protected void showPopup() {
		current = this;
		// Java's split keeps one "" for an empty value but drops every part of a value made only
		// of commas, so the empty array is padded back to one empty name.
		String[] positions = getValue().split(",");
		if (positions.length == 0) {
			positions = new String[] { "" };
		}
		
		// Selects the button whose name matches the position; if none matches, the group keeps its
		// previous selection.
		for (Enumeration e = buttonGroup.getElements(); e.hasMoreElements();) {
			JToggleButton button = (JToggleButton) e.nextElement();
			if (button.getName().equals(positions[0])) {
				button.setSelected(true);
				break;
			}
		}
		// The slider moves only when a margin is present, so a value without one leaves it where
		// the last popup left it. Moving it here can trigger the slider listener, which rewrites
		// the same value.
		if (positions.length > 1) {
			slider.setValue(NumberUtil.parseInt(positions[1]));
		}
		popup.show(this, 0, getHeight());
	}
}
