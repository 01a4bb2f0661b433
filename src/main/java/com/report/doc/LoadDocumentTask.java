/*
 * Loads a document from a URL on a background thread through ImageLoader.openDoc, then hands the
 * result to the host to place at the given point once the task finishes.
 */
package com.report.doc;

import java.awt.Point;

import javax.swing.JComponent;

import com.hg.swing.BackgroundTask;

class LoadDocumentTask extends BackgroundTask {
	final private SheetHost host;
	private DocumentContext document;
	final private String url;
	final private Point point;

	LoadDocumentTask(SheetHost host, JComponent view, String url, Point point) {
		super(view);
		this.host = host;
		this.url = url;
		this.point = point;
	}

	@Override
    public void doInBackground() throws Exception {
		document = ImageLoader.openDoc(url);
	}

	@Override
    public void onFinished() {
		host.placeDocument(document, point);
	}

}
