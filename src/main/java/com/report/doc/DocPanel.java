/*
 * Swing panel that pairs a toolbar with a DocEditor editing one Widget's text. The OK button
 * writes the editor content back to the widget, and refresh reloads the widget's text into the
 * editor, discarding unsaved edits.
 */
package com.report.doc;

import com.hg.swing.ActionHandler;
import com.hg.swing.EditorPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class DocPanel extends JPanel {
	private EditorPanel view;
	Widget document;
	
	public DocPanel(Application admin) {
		// build toolbar
		JToolBar mainToolbar = new JToolBar(Messages.get("swing.Edit"));
		mainToolbar.setRollover(true);
		JButton newButton = new JButton(Resource.getIcon("ok")); 
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		newButton.setToolTipText(Messages.get("swing.OK"));
		mainToolbar.add(newButton);
		
		JButton refreshButton = new JButton("", Resource.getIcon("refresh"));
		refreshButton.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				if (DocPanel.this.document != null) {
					DocPanel.this.setDocument(DocPanel.this.document);
				}
			}
		});
		refreshButton.setToolTipText(Messages.get("swing.Refresh"));
		mainToolbar.add(refreshButton);
		
		view = new DocEditor(admin);
		setLayout(new BorderLayout());
		add(mainToolbar, BorderLayout.NORTH);
		add(view, BorderLayout.CENTER);
	}
	
	/**
	 * Does nothing until a document has been set.
	 */
	protected void save() {
		if (document != null) {
			document.setText(view.getContent());
		}		
	}

	/**
	 * document must be non-null because its text is read at once; refresh calls this with the
	 * current document.
	 */
	public void setDocument(Widget document) {
		this.document = document;
		view.setContent(document.getText());
	}
}
