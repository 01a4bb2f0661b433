package com.report.doc;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class DotMatrix {

	
	
	
	
	/**
	 * Create a gray matrix from an image. 
	 * 
	 * @param uri  image URI
	 * @param pattern  preferred pattern
	 * @param preferredWidth  preferred image matrix width
	 * @param preferredHeight  preferred image matrix height
	 * 
	 * @return the gray matrix or null if the URI is empty or the image could not be loaded 
	 */
	public static int[][] grayMatrix(String uri, String pattern, int preferredWidth, int preferredHeight) {
		// uri must be non-null. An empty uri returns null without loading anything.
		if (uri.length() > 0) {
			BufferedImage image = GraphicsUtil.createPatternImage(uri, pattern, preferredWidth, preferredHeight);
			if (image != null) {
				// Indexed [x][y], width first, unlike the [row][column] grid point arrays below.
				int[][] m = new int[image.getWidth()][image.getHeight()];
				int rgb;
				int gray;
				for (int i = 0; i < image.getWidth(); i++) {		// scan horizontal
					for (int j = 0; j < image.getHeight(); j++) {		// scan vertical
						rgb = image.getRGB(i, j);
						// use weight to build the gray value
						gray = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
						// 0..255 / 32 gives levels 0..7, where 255 becomes 7.
						gray = gray / 32;		// define 8 gray values
						m[i][j] = gray;
					}
				}
				return m;
			}
		}
		return null;
	}
	
	
	/**
	 * Create a binary matrix from an image. 
	 * 
	 * @param uri  image URI
	 * @param pattern  preferred pattern
	 * @param preferredWidth  preferred image matrix width
	 * @param preferredHeight  preferred image matrix height
	 * 
	 * @return the binary matrix or null if the URI is empty or the image could not be loaded 
	 */
	public static boolean[][] binaryMatrix(String uri, String pattern, int preferredWidth, int preferredHeight) {
		if (uri.length() > 0) {
			BufferedImage image = GraphicsUtil.createPatternImage(uri, pattern, preferredWidth, preferredHeight);
			if (image != null) {
				boolean[][] m = new boolean[image.getWidth()][image.getHeight()];
				int rgb;
				int gray;
				for (int i = 0; i < image.getWidth(); i++) {		// scan horizontal
					for (int j = 0; j < image.getHeight(); j++) {		// scan vertical
						rgb = image.getRGB(i, j);
						// use weight to build the gray value
						gray = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
						// true marks a dark pixel: gray below the midpoint 128.
						m[i][j] = gray < 128;
					}
				}
				return m;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Create the standard grid points for paths. 
	 */
	public static Point[][] gridPoints(int width, int height) {
		// The doubles keep the fraction for ceil. Width 20 and height 10 give 2 rows and 3
		// columns, with points at x 0, 8, 16 and y 0, 8.
		Point[][]  points = new Point[(int) Math.ceil(height / 8.0)][(int) Math.ceil(width / 8.0)];
		for (int j = 0; j < points.length; j++) {
			for (int k = 0; k < points[j].length; k++) {
				points[j][k] = new Point(k * 8, j * 8);
			}
		}
		return points;
	}
	
	
	/**
	 * Create the standard grid path for paths. 
	 */
	public static GeneralPath gridPath(Point[][] points, int type) {
		// An empty array or an unknown type yields an empty path. Types 2 to 4 assume every row
		// has the length of row 0.
		GeneralPath  gp = new GeneralPath();
		if (points.length > 0) {
			// Type 1 draws one line per row, and type 2 one line per column.
			if (type == 1) {
				for (int j = 0; j < points.length; j++) {		// scan vertical
					gp.moveTo(points[j][0].x, points[j][0].y);
					for (int k = 1; k < points[j].length; k++) {		// scan horizontal
						gp.lineTo(points[j][k].x, points[j][k].y);
					}
				}
			} else if (type == 2) {
				for (int k = 0; k < points[0].length; k++) {		// scan horizontal
					gp.moveTo(points[0][k].x, points[0][k].y);
					for (int j = 1; j < points.length; j++) {		// scan vertical
						gp.lineTo(points[j][k].x, points[j][k].y);
					}
				}
			} else if (type == 3) {
				for (int j = points.length - 1; j >= 0; j--) {		// counting down the vertical line of matrix
					gp.moveTo(points[j][0].x, points[j][0].y);
					for (int k = 0; k < points[0].length; k++) {		// scan horizontal
						if (k < points.length - j) {
							gp.lineTo(points[j + k][k].x, points[j + k][k].y);
						}
					}
				}
				for (int k = 1; k < points[0].length; k++) {		// scan horizontal
					gp.moveTo(points[0][k].x, points[0][k].y);
					for (int j = 0; j < points.length; j++) {		// scan vertical
						if (j < points[0].length - k) {
							gp.lineTo(points[j][j + k].x, points[j][j + k].y);
						}
					}
				}
			} else if (type == 4) {
				for (int k = 0; k < points[0].length; k++) {		// scan horizontal
					gp.moveTo(points[0][k].x, points[0][k].y);
					for (int j = 0; j < points.length; j++) {		// scan vertical
						if (k - j >= 0) {
							gp.lineTo(points[j][k - j].x, points[j][k - j].y);
						}
					}
				}
				for (int j = 0; j < points.length; j++) {		// scan vertical of matrix
					for (int k = 1; j + k < points.length; k++) {		// counting down the vertical line of matrix
						if (k < points[j].length) {
							if (k == 1) {
								gp.moveTo(points[j + k][points[j].length - k].x, points[j + k][points[j].length - k].y);
							} else {
								gp.lineTo(points[j + k][points[j].length - k].x, points[j + k][points[j].length - k].y);
							}
						}
					}
				}
			}
		}
		return gp;
		
	}

	
	
	
	/**
	 * Create the grid points for paths. 
	 * 
	 * @param width  container width
	 * @param height  container height
	 * @param distance  grid point distance
	 */
	public static Point[][] gridPointsBySize(int width, int height, int distance) {
		// Raising 0 or 1 to 2 keeps the array sizes finite; 0 would divide by zero and give
		// Infinity.
		if (distance < 2) {
			distance = 2;
		}
		// Width 10 with distance 3 gives ceil(3.33) = 4 columns at x 0, 3, 6, 9. Integer division
		// would give only 3.
		Point[][]  points = new Point[(int) Math.ceil(((double) height) / distance)][(int) Math.ceil(((double) width) / distance)];
		for (int j = 0; j < points.length; j++) {
			for (int k = 0; k < points[j].length; k++) {
				points[j][k] = new Point(k * distance, j * distance);
			}
		}
		return points;
	}
	
	
	
	
	
	
	
	
	
	
}
