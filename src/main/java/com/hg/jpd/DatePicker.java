/*
 * Opens an OK/Cancel dialog with a date spinner that steps by day and starts at the field's date.
 * On OK it writes the picked date back in the same pattern and reports the change.
 */
package com.hg.jpd;

import com.hg.swing.ButtonField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date as text, "yyyy-MM-dd": typed, or picked in a spinner that the side button shows.
 */
public class DatePicker extends ButtonField {
	private static final String PATTERN = "yyyy-MM-dd";

	protected void onButtonClick() {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN);
		Date date;
		try {
			// Text that does not parse starts the spinner at today.
			date = format.parse(getText());
		} catch (ParseException e) {
			date = new Date();
		}
		// The null bounds leave the range open.
		JSpinner spinner = new JSpinner(new SpinnerDateModel(date, null, null, java.util.Calendar.DAY_OF_MONTH));
		spinner.setEditor(new JSpinner.DateEditor(spinner, PATTERN));
		if (JOptionPane.showConfirmDialog(this, spinner, null, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			setText(format.format((Date) spinner.getValue()));
			// Cancel leaves the text unchanged and fires nothing.
			fireValueChanged();
		}
	}
}
