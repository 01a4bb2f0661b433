package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A value editor: a text field holding the value and a side button that runs onButtonClick.
 * fireValueChanged tells the listener, with this field as the event source, that the value has
 * changed; pressing Enter in the text field does the same.
 */
public class ButtonField extends JPanel {
	public TextArea textField;
	/** The text field, for callers that handle any text component. */
	public JTextComponent textComponent;
	public JButton button;
	public ActionListener listener;

	public ButtonField() {
		this("");
	}

	public ButtonField(String text) {
		super(new BorderLayout());
		textField = new TextArea();
		textComponent = textField;
		button = new JButton("...");
		button.setMargin(new java.awt.Insets(0, 2, 0, 2));
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onButtonClick();
			}
		});
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireValueChanged();
			}
		});
		add(textField, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		setText(text);
	}

	/**
	 * What the side button does; a subclass fills it in.
	 */
	protected void onButtonClick() {
	}

	public TextArea getTextField() {
		return textField;
	}

	public String getValue() {
		return getText();
	}

	public void setValue(String value) {
		setText(value == null ? "" : value);
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	/**
	 * Shows the icon on the side button instead of its text.
	 */
	public void setIcon(Icon icon) {
		button.setText(null);
		button.setIcon(icon);
		button.setPreferredSize(new Dimension(icon.getIconWidth() + 8, button.getPreferredSize().height));
	}

	public void fireValueChanged() {
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getValue()));
		}
	}
}
