package com.hg.swing;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import com.hg.util.Messages;

/**
 * A dialog with OK and Cancel and a form of named fields (items, a list of PropertyItem). OK runs
 * onOk, which a subclass overrides to check and apply the form: it returns early to keep the
 * dialog open, or calls super.onOk(), which sets confirmed and closes the dialog. Cancel and
 * Escape close it with confirmed false.
 */
public class SwingDialog extends JDialog {
	public boolean confirmed;
	private final PropertyPanel form = new PropertyPanel();
	public ArrayList items = form.propertyItems;

	public SwingDialog() {
		this(null);
	}

	public SwingDialog(Frame owner) {
		super(owner);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	protected void onOk() {
		confirmed = true;
		setVisible(false);
	}

	protected void onCancel() {
		confirmed = false;
		setVisible(false);
	}

	/**
	 * The dialog's buttons, OK first and Cancel second. A subclass may relabel them or add more.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = new ArrayList();
		JButton ok = new JButton(Messages.get("swing.OK"), Resource.getIcon("ok"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		buttons.add(ok);
		JButton cancel = new JButton(Messages.get("swing.Cancel"), Resource.getIcon("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttons.add(cancel);
		return buttons;
	}

	/**
	 * The button row; its first button is the default button.
	 */
	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ArrayList buttons = createButtons();
		for (int i = 0; i < buttons.size(); i++) {
			panel.add((JButton) buttons.get(i));
		}
		if (buttons.size() > 0) getRootPane().setDefaultButton((JButton) buttons.get(0));
		return panel;
	}

	/**
	 * The panel of the items.
	 */
	public PropertyPanel createItemPanel() {
		form.build();
		return form;
	}

	/**
	 * Centres the dialog over its owner, or on the screen.
	 */
	public void centerWindow() {
		setLocationRelativeTo(getOwner());
	}

	public PropertyItem getItem(String name) {
		return form.getItem(name);
	}

	public String getItemValue(String name) {
		return form.getValue(name);
	}

	public void setItemValue(String name, String value) {
		form.setValue(name, value);
	}

	public boolean isBlank(String name) {
		return form.isBlank(name);
	}
}
