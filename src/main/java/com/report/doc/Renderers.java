package com.report.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List renderers of the stroke combos: each entry shows a sample line beside its value.
 */
public class Renderers {
	/** A sample line 40 pixels long drawn with the stroke. */
	static ImageIcon lineIcon(Stroke stroke) {
		BufferedImage img = new BufferedImage(40, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.setStroke(stroke);
		g.drawLine(0, 6, 40, 6);
		g.dispose();
		return new ImageIcon(img);
	}

	/** A stroke width: the line drawn that wide; "0" draws none. */
	public static class LineWidthRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
			float width = 0;
			try {
				width = Float.parseFloat(String.valueOf(value));
			} catch (NumberFormatException e) {
				// an expression has no sample
			}
			label.setIcon(width > 0 ? lineIcon(new BasicStroke(Math.min(width, 10))) : null);
			return label;
		}
	}

	/** A dash style: "5,2" is 5 drawn and 2 left out; a style of another kind shows its name. */
	public static class DashStyleRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
			label.setIcon(null);
			String[] parts = String.valueOf(value).split(",");
			float[] dash = new float[parts.length];
			try {
				for (int i = 0; i < parts.length; i++)
					dash[i] = Float.parseFloat(parts[i]);
				boolean solid = dash.length == 1 && dash[0] == 0;
				label.setIcon(lineIcon(solid ? new BasicStroke(1) : new BasicStroke(1, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_MITER, 10, dash.length == 1 ? new float[] {dash[0], dash[0]} : dash, 0)));
			} catch (RuntimeException e) {
				// a shape or pattern style keeps its name only
			}
			return label;
		}
	}
}
