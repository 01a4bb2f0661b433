/*
 * Edits one picture source in a text field, with a browse button beside it that fills the field
 * from the application's image chooser. The owner listener, when set, gets a ChangeEvent from this
 * panel after a path is chosen or after Enter in the field; setSource changes the text without
 * notifying.
 */
package com.report.doc;

import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A picture's source (a path, a URL or shape text) with a button that chooses an image; the owner
 * is told of each change.
 */
public class ImagePanel extends JPanel {
	public ChangeListener owner;
	private final JTextField field = new JTextField();

	public ImagePanel(final Application app) {
		super(new BorderLayout());
		add(field, BorderLayout.CENTER);
		JButton browse = new JButton(Resource.getIcon("open"));
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String path = app.chooseImage();
				// A cancelled chooser returns null and leaves both the field and the owner
				// untouched.
				if (path != null) {
					setSource(path);
					changed();
				}
			}
		});
		add(browse, BorderLayout.EAST);
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changed();
			}
		});
	}

	private void changed() {
		if (owner != null) {
			owner.stateChanged(new ChangeEvent(this));
		}
	}

	public String getSource() {
		return field.getText();
	}

	public void setSource(String source) {
		field.setText(source == null ? "" : source);
	}
}
