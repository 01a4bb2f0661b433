/*
 * Wraps a path field with a second button that either embeds the chosen image into the value as a
 * data URI or saves an embedded data URI out to a PNG file. onButtonClick picks a source and hands
 * it to setValue. setValue shows the second button only for a non-empty value, and picks its icon
 * and tooltip by whether the value begins with "data:image". The button's listener branches on
 * that tooltip, so setValue must run before a click can take the right branch.
 */
package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.Resource;
import com.hg.swing.ButtonField;
import com.hg.util.Messages;
import com.hg.util.StreamUtil;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;

/**
 * 图像选择器
 */
public class ImageChooser extends ButtonField {

	/**
	 * Fixed at construction. With false, no insert button exists and picking goes through
	 * PathProvider instead of the host's image chooser.
	 */
	private boolean showButton;
	private JButton insertButton;
	
	private Application host;
	
	public ImageChooser(Application host) {
		this(host, true);
	}
	public ImageChooser(Application host, boolean showButton) {
		super();
		this.host = host;
		if (showButton) {
			button.setIcon(Resource.getIcon("img"));
			button.setToolTipText(Messages.get("swing.Select"));
		}
		this.showButton = showButton;
		if (showButton) {
			insertButton = new JButton();
			insertButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (insertTip.equals(insertButton.getToolTipText())) {
						// Insert branch: a value ending in ".gif" (case-sensitive) is first read
						// as a data URL. If that throws, it falls through to decoding the image
						// and re-encoding it as PNG.
						String selectedPath = getValue();
						if (selectedPath.endsWith(".gif")) {
							try {
								setValue(StreamUtil.toDataUrl(selectedPath));
								refreshButton();
								fireValueChanged();
								return;
							} catch (Exception e1) {}
						}
						//定位之
						DocumentContext doc = ImageChooser.this.host.getDocument();
						// Relative paths are resolved against the document's path. A null image
						// leaves the source unchanged.
						BufferedImage img = GraphicsUtil.resolveImage(doc, selectedPath);
						if (img != null) {
							setValue(GraphicsUtil.toPngDataUri((Image) img));
							refreshButton();
							fireValueChanged();
						}
					} else {
						// Save branch: only a dialog result of 0 writes. A name without ".png"
						// gets it appended, so "chart" becomes "chart.png", and any write error is
						// shown in a dialog.
						FileChooser chooser = new FileChooser();
						chooser.setSelectedFile(new File("img.png"));
						chooser.setFileFilter(new ExtensionFileFilter("png", "png文档"));
						if (chooser.showSaveDialog(null) == 0) {
							try {
								File file = chooser.getSelectedFile();
								if (!file.getName().toLowerCase().endsWith(".png")) {
									file = new File(file.getPath() + ".png");
								}
								FileOutputStream out = new FileOutputStream(file);
								try {
									ImageIO.write(GraphicsUtil.decodeDataUri(getValue()),
											"PNG", out);
								} finally {
									out.close();
								}
							} catch (Exception ee) {
								Dialogs.showError(null, ee);
							}
						}

					}
				}
			});
			add(insertButton, BorderLayout.WEST);
		}
	}
	/**
	 * These strings are compared in the insert button listener, so setValue must assign exactly
	 * these values.
	 */
	private static final String insertTip = Messages.get("doc.ToInner");
	private static final String saveTip = Messages.get("swing.SaveAs");

	public void setValue(String source) {
		super.setValue(source);
		if (insertButton != null) {
			//有内容时显示
			insertButton.setVisible(source.length() > 0);
			if (source.length() > 0) {
				insertButton.setIcon(Resource.getIcon(
						source.startsWith("data:image") ? "save" : "insert"));
				insertButton.setToolTipText(source.startsWith("data:image") ? saveTip : insertTip);
			}
		}
	}
	@Override
	protected void onButtonClick() {
		// A null result, as on cancel, leaves the value unchanged.
		String chooseSource = null;
		if (showButton) {
			chooseSource = host.chooseImage();
		} else {
			chooseSource = PathProvider.chooseFile(host, 
					ImageLoader.getKnownExtensions(), 
					getValue());
		}
		if (chooseSource != null) {
			setValue(chooseSource);
		}
	}
	protected void refreshButton() {
		if (insertButton != null) {
			insertButton.setVisible(getValue().length() > 0);
		}
	}
}
