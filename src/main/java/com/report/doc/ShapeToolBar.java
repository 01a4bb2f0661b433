/*
 * Provides a form field for editing path text that replaces its single button with a vertical
 * toolbar: choose a shape, edit the path text in a dialog, mirror it, or rotate it by a preset or
 * typed angle. Each action computes new path text from getValue and passes it to applyShape, which
 * stores it and notifies listeners. rotate and distort are static string-to-string transforms that
 * parse the path with ShapeConverter and write new path text.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.ActionHandler;
import com.hg.swing.ButtonField;
import com.hg.swing.MenuButton;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ShapeToolBar extends ButtonField {
	/**
	 * Read by the select and edit handlers when clicked, not when built, so setting it after the
	 * toolbar is constructed still takes effect.
	 */
	Application editor;

	/**
	 * Delegates to the toolbar-building constructor first, then sets the editor the button
	 * handlers will use.
	 */
	public ShapeToolBar(final Application ed) {
		this("");
		this.editor = ed;
	}

	/**
	 * Always uses a vertical toolbar.
	 */
	public ShapeToolBar(String constraints) {
		super(constraints);

		JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		toolBar.setBorder(null);

		JButton btn = new JButton(Resource.getIcon("path"));
		btn.setToolTipText(Messages.get("swing.Select"));
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result from the chooser leaves the current value unchanged.
				String path = editor.chooseShape(getValue());
				if (path != null)
					applyShape(path);
			}
		});
		toolBar.add(btn);

		btn = new JButton("", Resource.getIcon("edit"));
		btn.setToolTipText(Messages.get("swing.Edit"));
		btn.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				// display form to edit shape as text
				EditShapeDialog csp = new EditShapeDialog(editor);
				csp.setContent(getValue());
				// Only a confirmed dialog replaces the value.
				if (csp.confirmed)
					applyShape(csp.getContent());
			}
		});
		toolBar.add(btn);

		MenuButton menuButton = new MenuButton(Messages.get("doc.ShapeRotate"), "rotate");
		JPopupMenu popup = menuButton.getPopupMenu();
		
		// Shared by all preset items: the angle is parsed back from the item's own label, so a
		// label change would change the rotation.
		ActionListener rotLs = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyShape(rotate(getValue(), NumberUtil.parseInt(((JMenuItem) e.getSource())
						.getText())));
			}
		};

		JMenuItem mi = new JMenuItem(Messages.get("doc.DistortInvertX"), Resource.getIcon("invertx"));
		mi.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				applyShape(distort(getValue(), true));
			}
		});
		popup.add(mi);

		mi = new JMenuItem(Messages.get("doc.DistortInvertY"), Resource.getIcon("inverty"));
		mi.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				applyShape(distort(getValue(), false));
			}
		});
		popup.add(mi);

		popup.addSeparator();

		JMenuItem mib;
		// Adds seven presets, 45 to 315 degrees in 45-degree steps, each with a pie icon showing
		// that angle.
		for (int a = 1; a < 8; a++) {
			mib = new JMenuItem(String.valueOf(a*45), createIcon(a*45));
			popup.add(mib).addActionListener(rotLs);
		}

		mi = new JMenuItem("...", createIcon(360));
		popup.add(mi);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int a = Dialogs.askInt(ShapeToolBar.this,
						Messages.get("doc.ShapeRotate"), 0);
				// A result of Integer.MIN_VALUE leaves the shape unchanged.
				if (a > Integer.MIN_VALUE)
					applyShape(rotate(getValue(), a));
			}
		});

		toolBar.add(menuButton);

		// The inherited single button is swapped for the toolbar on the east side.
		remove(button);
		add(toolBar, "East");
	}

	/**
	 * Draws a 16×16 circle and fills a wedge from 12 o'clock clockwise by angle; 90 fills the
	 * quarter up to 3 o'clock, and 360 fills the whole disc.
	 */
	private Icon createIcon(int angle) {
		BufferedImage shp = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D wg = (Graphics2D) shp.getGraphics();
		GraphicsUtil.setRenderingHints(wg);

		wg.setColor(Color.black);
		wg.drawArc(1, 1, 14, 14, 0, 360);
		wg.fillArc(1, 1, 14, 14, 90-angle, angle);
		wg.dispose();

		return new ImageIcon(shp);
	}

	/**
	 * A shape rotated at the angle.
	 */
	protected static String rotate(String shapeData, int angle) {
		// Angle 0 returns the input text without parsing or reformatting it.
		if (angle != 0) {
			Shape ms = ShapeConverter.parse(shapeData);

			AffineTransform trans = new AffineTransform();

			// The centre of the integer bounding box is the pivot, so the shape turns in place; in
			// screen coordinates with y down, positive angles turn clockwise.
			java.awt.geom.Rectangle2D bounds = ms.getBounds();
			trans.rotate(angle*Math.PI/180, bounds.getCenterX(), bounds.getCenterY());

			return ShapeConverter.format(trans.createTransformedShape(ms));
		}
		
		return shapeData;
	}

	/**
	 * Stores the value before firing, so listeners read the new path text.
	 */
	protected void applyShape(String s) {
		setValue(s);
		fireValueChanged();
	}

	/**
	 * Returns the path of the shape with each x or y coordinate negated.
	 */
	public static String distort(String shapeData, boolean xZ) {
	 	// Mirrors the shape about the y axis when xZ is true, else about the x axis, through the
	 	// origin rather than the shape's centre, so coordinates change sign; a segment point (1,
	 	// 2) with xZ true becomes (-1.0, 2.0).
	 	java.awt.Shape m = ShapeConverter.parse(shapeData);

		// create return value in a StringBuffer
		StringBuffer s = new StringBuffer();

		// iterate through all shapes
		java.awt.geom.PathIterator pi = m.getPathIterator(null);
		while (!pi.isDone()) {
			if (s.length() > 0)
				s.append(" ");

			// read coords of actual shape type and negate them
			double[] ar = new double[6];
	    	int cml = pi.currentSegment(ar); 
	    	// All six slots are negated; only those used by the segment type are written out
	    	// below.
	    	for (int a = 0; a < ar.length; a++)
	    		if ((a % 2 == 0 && xZ) || (a % 2 == 1 && !xZ))
	    			ar[a] = -ar[a];
		    
	    	// append new path
			switch (cml) {
				// Output uses single-letter commands separated by spaces, for example "M -1.0 2.0
				// L -3.0 4.0 Z".
				case java.awt.geom.PathIterator.SEG_MOVETO:
					s.append(new StringBuffer("M ").append(ar[0]).append(" ").append(ar[1]));
					break;

				case java.awt.geom.PathIterator.SEG_LINETO:
					s.append(new StringBuffer("L ").append(ar[0]).append(" ").append(ar[1]));
					break;

				case java.awt.geom.PathIterator.SEG_QUADTO:
					s.append(new StringBuffer("Q ").append(ar[0]).append(" ").append(ar[1]).append(" ").append(ar[2]).append(" ").append(ar[3]));
					break;

				case java.awt.geom.PathIterator.SEG_CUBICTO:
					s.append(new StringBuffer("C ").append(ar[0]).append(" ").append(ar[1]).append(" ").append(ar[2]).append(" ").append(ar[3])
							.append(" ").append(ar[4]).append(" ").append(ar[5]));
					break;

				case java.awt.geom.PathIterator.SEG_CLOSE:
					s.append("Z");
					break;
			}

			// continue
			pi.next();
		}
		
		// An empty path gives an empty string.
		return s.toString();
	}
}
