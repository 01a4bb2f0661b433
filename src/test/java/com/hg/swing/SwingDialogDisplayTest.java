package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Test;

/**
 * OK runs onOk, which keeps the dialog open by returning early or closes it as confirmed; Cancel
 * closes it unconfirmed. The form's values are read and written by item name. A dialog needs a
 * display, so this runs under Xvfb.
 */
public class SwingDialogDisplayTest {

	static class NameDialog extends SwingDialog {
		ArrayList buttons;

		NameDialog() {
			items.add(new PropertyItem("name", "Name", new TextArea()));
			items.add(new PropertyItem("check", "Check", new JCheckBox()));
			getContentPane().add(createItemPanel());
			buttons = createButtons();
		}

		protected void onOk() {
			if (isBlank("name")) return;
			super.onOk();
		}
	}

	@Test
	public void okNeedsANameAndCancelLeavesUnconfirmed() {
		NameDialog d = new NameDialog();
		d.setVisible(true);
		JButton ok = (JButton) d.buttons.get(0);
		ok.doClick();
		assertFalse(d.confirmed);
		assertTrue(d.isVisible());
		d.setItemValue("name", "total");
		d.setItemValue("check", "true");
		ok.doClick();
		assertTrue(d.confirmed);
		assertFalse(d.isVisible());
		assertEquals("total", d.getItemValue("name"));
		assertEquals("true", d.getItemValue("check"));

		d.setVisible(true);
		((JButton) d.buttons.get(1)).doClick();
		assertFalse(d.confirmed);
		assertFalse(d.isVisible());
		d.dispose();
	}
}
