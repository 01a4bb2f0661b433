package com.hg.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyListener;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import com.hg.util.HgException;
import com.hg.util.Messages;

/**
 * The standard message, question and input dialogs.
 */
public class Dialogs {

	/**
	 * The text an error shows: the message of an HgException, else the message of its innermost cause.
	 */
	private static String errorText(Throwable e) {
		if (e instanceof HgException && e.getMessage() != null) return e.getMessage();
		return HgException.getMessage(e);
	}

	public static void showError(Throwable e) {
		showError(null, e);
	}

	public static void showError(Component parent, Throwable e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(parent, errorText(e), Messages.get("swing.Error"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(String message) {
		showMessage(null, message);
	}

	public static void showMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, Messages.get("swing.Message"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarning(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, Messages.get("swing.Warning"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Asks whether to delete the selection; true for yes.
	 */
	public static boolean confirmDelete(Component parent) {
		return JOptionPane.showConfirmDialog(parent, Messages.get("swing.ConfirmDelete"), Messages.get("swing.Delete"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Lets the user pick one of the options; the index picked, or -1 on cancel.
	 */
	public static int selectOne(Component parent, String title, String[] options, int selected) {
		JList list = new JList(options);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (selected >= 0 && selected < options.length) list.setSelectedIndex(selected);
		if (!showList(parent, title, list)) return -1;
		return list.getSelectedIndex();
	}

	/**
	 * Lets the user pick any of the options; the indexes picked in order, or null on cancel.
	 */
	public static int[] selectMany(Component parent, String title, String[] options) {
		JList list = new JList(options);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (!showList(parent, title, list)) return null;
		return list.getSelectedIndices();
	}

	private static boolean showList(Component parent, String title, JList list) {
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(240, 160));
		return JOptionPane.showConfirmDialog(parent, sp, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Asks for a line of text; null on cancel.
	 */
	public static String prompt(Component parent, String label, String value) {
		Object s = JOptionPane.showInputDialog(parent, label, Messages.get("swing.Input"), JOptionPane.PLAIN_MESSAGE,
				null, null, value);
		return s == null ? null : s.toString();
	}

	/**
	 * Asks for a whole number; Integer.MIN_VALUE on cancel or when the text is no number.
	 */
	public static int askInt(Component parent, String label, int value) {
		String s = prompt(parent, label, String.valueOf(value));
		if (s == null) return Integer.MIN_VALUE;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Edits a text of several lines; the new text, or null on cancel. keys, if not null, listens
	 * to the text area's keys.
	 */
	public static String showEditor(Component parent, String title, String text, KeyListener keys) {
		JTextArea area = new JTextArea(text, 12, 40);
		if (keys != null) area.addKeyListener(keys);
		if (JOptionPane.showConfirmDialog(parent, new JScrollPane(area), title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null;
		return area.getText();
	}
}
