/*
 * The parser splits path data into letters and numbers, then walks them keeping the current
 * command, the current point, the start of the subpath and the last control point, and builds a
 * GeneralPath from them. The formatter walks a shape's PathIterator and writes each segment with
 * coordinates rounded to two decimals, so its output uses only commands that the parser reads.
 */
package com.report.doc;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between shapes and SVG path data ("M 0 0 L 10 0 Q ... C ... Z").
 */
public class ShapeConverter {
	/**
	 * Each match is one command letter or one number with optional sign, fraction and exponent;
	 * commas and spaces fall between matches, so "10,-5" gives "10" and "-5".
	 */
	private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

	/**
	 * Parses SVG path data with the commands M, L, H, V, C, S, Q, T and Z, absolute or relative.
	 * Unknown characters are skipped.
	 */
	public static Shape parse(String data) {
		GeneralPath path = new GeneralPath();
		if (data == null) return path;
		Matcher m = TOKEN.matcher(data);
		java.util.ArrayList tokens = new java.util.ArrayList();
		while (m.find()) tokens.add(m.group());
		// Numbers before any letter are read as an absolute moveto.
		char cmd = 'M';
		double x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
		boolean open = false;
		int i = 0;
		while (i < tokens.size()) {
			String t = (String) tokens.get(i);
			if (Character.isLetter(t.charAt(0))) {
				cmd = t.charAt(0);
				i++;
				if (cmd == 'Z' || cmd == 'z') {
					// Z also moves back to the subpath start, which a following relative command
					// measures from.
					if (open) path.closePath();
					x = sx; y = sy; cx = x; cy = y;
					continue;
				}
			}
			boolean rel = Character.isLowerCase(cmd);
			double ox = rel ? x : 0, oy = rel ? y : 0;
			// Numbers each command takes: 1 for H and V, 6 for C, 4 for S and Q, 2 for M, L and T.
			int n = "Hh".indexOf(cmd) >= 0 || "Vv".indexOf(cmd) >= 0 ? 1 : "Cc".indexOf(cmd) >= 0 ? 6 : "SsQq".indexOf(cmd) >= 0 ? 4 : 2;
			// Too few numbers left, or a letter where a number belongs, stops parsing and keeps
			// what is drawn so far.
			if (i + n > tokens.size() || Character.isLetter(((String) tokens.get(i)).charAt(0))) break;
			double[] v = new double[n];
			for (int k = 0; k < n; k++) v[k] = Double.parseDouble((String) tokens.get(i + k));
			i += n;
			switch (Character.toUpperCase(cmd)) {
			case 'M':
				x = v[0] + ox; y = v[1] + oy; sx = x; sy = y;
				path.moveTo((float) x, (float) y);
				open = true;
				// further pairs after a moveto are linetos
				cmd = rel ? 'l' : 'L';
				// With the control point at the current point, a following S or T reflects to that
				// point itself.
				cx = x; cy = y;
				continue;
			case 'L':
				x = v[0] + ox; y = v[1] + oy;
				break;
			case 'H':
				x = v[0] + ox;
				break;
			case 'V':
				y = v[0] + oy;
				break;
			case 'C':
				cx = v[2] + ox; cy = v[3] + oy; x = v[4] + ox; y = v[5] + oy;
				path.curveTo((float) (v[0] + ox), (float) (v[1] + oy), (float) cx, (float) cy, (float) x, (float) y);
				continue;
			case 'S': {
				// S mirrors the last control point through the current point: at (10,0) with
				// control (5,5) the first control is (15,-5).
				double c1x = 2 * x - cx, c1y = 2 * y - cy;
				cx = v[0] + ox; cy = v[1] + oy; x = v[2] + ox; y = v[3] + oy;
				path.curveTo((float) c1x, (float) c1y, (float) cx, (float) cy, (float) x, (float) y);
				continue;
			}
			case 'Q':
				cx = v[0] + ox; cy = v[1] + oy; x = v[2] + ox; y = v[3] + oy;
				path.quadTo((float) cx, (float) cy, (float) x, (float) y);
				continue;
			case 'T':
				cx = 2 * x - cx; cy = 2 * y - cy; x = v[0] + ox; y = v[1] + oy;
				path.quadTo((float) cx, (float) cy, (float) x, (float) y);
				continue;
			}
			if (!open) {
				Point2D p = path.getCurrentPoint();
				// A line with no moveto before it starts at the origin.
				if (p == null) path.moveTo(0f, 0f);
				open = true;
			}
			path.lineTo((float) x, (float) y);
			cx = x; cy = y;
		}
		return path;
	}

	/**
	 * Writes a shape as path data with absolute M, L, Q, C and Z commands.
	 */
	public static String format(Shape shape) {
		StringBuffer sb = new StringBuffer();
		if (shape == null) return "";
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (sb.length() > 0) sb.append(' ');
			switch (type) {
			case PathIterator.SEG_MOVETO: sb.append('M'); append(sb, c, 2); break;
			case PathIterator.SEG_LINETO: sb.append('L'); append(sb, c, 2); break;
			case PathIterator.SEG_QUADTO: sb.append('Q'); append(sb, c, 4); break;
			case PathIterator.SEG_CUBICTO: sb.append('C'); append(sb, c, 6); break;
			// SEG_CLOSE is the only other segment type.
			default: sb.append('Z');
			}
		}
		return sb.toString();
	}

	private static void append(StringBuffer sb, double[] c, int n) {
		for (int i = 0; i < n; i++) {
			// Two decimals, and whole values without ".0": 3.14159 gives 3.14 and 2.0 gives 2.
			double v = Math.round(c[i] * 100) / 100.0;
			sb.append(' ');
			if (v == (long) v) sb.append((long) v);
			else sb.append(v);
		}
	}
}
