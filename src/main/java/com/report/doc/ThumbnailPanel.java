/*
 * Edits a document's thumbnail through a toolbar of generate, edit and clear buttons, an
 * ImagePanel holding the thumbnail source as text, and an ImagePreview showing it. The source
 * string in pathField is the shared state. refreshThumbnail copies it into the document's "thumb"
 * attribute and refreshes the application, so the buttons and stateChanged keep the preview and
 * the document in step.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ThumbnailPanel extends JComponent implements ChangeListener {

	private ImagePreview preview;
	private ImagePanel pathField;
	
	private Application model;
	
	public ThumbnailPanel(Application model) {
		
		this.model = model;
		setLayout(new BorderLayout());
		
		preview = new ImagePreview();
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(ToolBarUtil.createBorder());
		panel.add(preview,BorderLayout.CENTER);
		add(panel,BorderLayout.CENTER);
		

		JToolBar bar = new JToolBar();
		bar.setBorder(null);
		bar.setFloatable(false);
		bar.setRollover(true);
		bar.setLayout(new BorderLayout());
		add(bar, BorderLayout.NORTH);
		
		JToolBar bar2 = new JToolBar();
		bar2.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		bar2.setRollover(true);
		bar2.setFloatable(false);
		bar2.setBorder(BorderFactory.createEmptyBorder());
		
		JButton btn2 = new JButton(Resource.getIcon("gen"));
		btn2.setToolTipText(Messages.get("doc.AutoGenerate"));
		btn2.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				autoGenerate();
			}
			
		});
		bar2.add(btn2);

		btn2 = new JButton(Resource.getIcon("edit"));
		btn2.setToolTipText(Messages.get("swing.Edit"));
		btn2.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				editThumbnail();
			}
			
		});
		bar2.add(btn2);

		btn2 = new JButton(Resource.getIcon("clear"));
		btn2.setToolTipText(Messages.get("swing.Clear"));
		btn2.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				// Stores an empty source, then writes it into the document.
				setThumbnailPath("");
				refreshThumbnail(); 
				
			}
			
		});
		bar2.add(btn2);
		
		bar.add(bar2, BorderLayout.WEST);

		pathField = new ImagePanel(model);
		bar.add(pathField, BorderLayout.CENTER);
		pathField.owner = this;

		setPreferredSize(new Dimension(128, 200));
		setMinimumSize(new Dimension(0, 200));
	}
	
	
	/**
	 * Opens the thumbnail as its own editable source: a new DocumentContext holds one element
	 * built from the current source and is attached under the view name "$thumb$". A source
	 * starting with "<" is parsed as shape text; any other non-empty source becomes an image
	 * element.
	 */
	protected void editThumbnail() {

		CdocView view = new CdocView(model.getEditor().getDocument());
		
		DocumentContext context = new DocumentContext();
		DocElement thumbnail = null;
		
		view.document = context;
		
		String path = pathField.getSource();
		if (path.startsWith("<")) {
			thumbnail = ImageLoader.parseShapeText(context, path);
		} else if (path.length() > 0) {
			thumbnail = new ImageElement(context);
			((ImageElement)thumbnail).src = path;
			// One layout in autosize gives the element its natural size, and switching back to
			// normal keeps that size.
			thumbnail.sizeMode = "autosize";
			thumbnail.layout();
			thumbnail.sizeMode = "normal";
		}
		
		// When nothing was built, a 240 by 320 template is used, with centred title and author
		// text elements placed on it.
		if (thumbnail == null) {
			
			ImageElement image = new ImageElement(context);
			thumbnail = image;
			image.effect = "@t80";
			image.width = 240;
			image.height = 320;
			image.borderColor = Color.gray;
			
			DocElement element = new DocElement(context);
			element.page = 0;
			element.x = 16;
			element.y = 48;
			element.width = 208;
			element.height = 120;
			element.borderColor = null;
			element.sizeMode = "autoheight";
			
			DocParagraph p2 = new DocParagraph(context);
			p2.align = "center";
			Block b = p2.getBlock();
			b.text = "$[$m.title]";
			b.fontName = XFont.titleFontName;
			b.fontSize = 36;
			b.color = Color.black;
			b.background = Color.white;
			b.shadow = true;
			element.children.add(p2);
			element.layout();
			image.children.add(element);

			element = new DocElement(context);
			element.page = 0;
			element.x = 16;
			element.y = 232;
			element.width = 208;
			element.height = 48;
			element.borderColor = null;
			element.sizeMode = "autoheight";
			
			p2 = new DocParagraph(context);
			p2.align = "center";
			b = p2.getBlock();
			b.fontSize = 24;
			b.color = Color.black;
			b.background = Color.white;
			b.shadow = true;
			b.text = "$[$m.author]";
			element.children.add(p2);
			element.layout();
			image.children.add(element);

		}
		
		// The element sits at the origin in the new context's secondary layers.
		thumbnail.x = 0;
		thumbnail.y = 0;
		context.secondaryLayers.add(thumbnail);
		
		context.sourceName = "[" + Messages.get("doc.Thumb") + "]";
		view.name = "$thumb$";
		model.attachSource(context, view);
		
	}

	/**
	 * Renders a preview of the current document, stores it as a PNG data URI source and pushes it
	 * into the document.
	 */
	protected void autoGenerate() {
		
		Image image = (Image) ImageLoader.renderPreview(model.getEditor().getDocument());
		setThumbnailPath(GraphicsUtil.toPngDataUri(image));
		refreshThumbnail(); 
		
	}

	private void refreshThumbnail() {
		DocumentContext context = model.getEditor().getDocument();
		context.attributes.put("thumb", getThumbnailPath());
		
		model.refresh();
	}

	/**
	 * Updates the preview, showing no image when the source does not resolve, then stores the
	 * source. It does not write to the document, so callers follow it with refreshThumbnail.
	 */
	public void setThumbnailPath(String s) {
		
		BufferedImage image = GraphicsUtil.resolveImage(model.getEditor().getDocument(), s);
		if (image != null) {
			preview.setImage(image);
		} else {
			preview.setImage((BufferedImage) null);
		}
		
		pathField.setSource(s);
	}

	public String getThumbnailPath() {
		return pathField.getSource();
	}

	/**
	 * Any exception while resolving clears the preview instead of propagating, and the document
	 * attribute is still refreshed.
	 */
	public void stateChanged(ChangeEvent e) {
		
		try {
			BufferedImage image = GraphicsUtil.resolveImage(model.getEditor().getDocument(), pathField.getSource());
			if (image != null) {
				preview.setImage(image);
			} else {
				preview.setImage((BufferedImage) null);
			}
		} catch (Exception ex) {
			preview.setImage((BufferedImage) null);
		}
		
		refreshThumbnail();
		
	}
		
}
