package com.report.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * The twenty hatch patterns of fills: five kinds, each in four directions (horizontal, vertical,
 * rising and falling diagonal). Kind 4 gives a grid, a diagonal cross, dots and a checker.
 */
public class PatternPaints {
	private static final int SIZE = 8;

	public static Paint create(Rectangle bound, int shapeIndex, int rotation, Color color, Color altColor) {
		if (shapeIndex < 0 || shapeIndex > 4 || rotation < 0 || rotation > 3) {
			return null;
		}
		BufferedImage tile = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(altColor != null ? altColor : Color.WHITE);
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(color != null ? color : Color.BLACK);
		if (shapeIndex < 4) {
			// kind 0: thin lines, 1: thick lines, 2: dense lines, 3: dashed lines
			int step = shapeIndex == 2 ? SIZE / 2 : SIZE;
			int thick = shapeIndex == 1 ? 3 : 1;
			for (int p = 0; p < SIZE; p += step) {
				for (int q = 0; q < SIZE; q++) {
					if (shapeIndex == 3 && q >= SIZE / 2) continue;
					for (int w = 0; w < thick; w++) {
						int a = (p + w) % SIZE;
						if (rotation == 0) g.fillRect(q, a, 1, 1);
						else if (rotation == 1) g.fillRect(a, q, 1, 1);
						else if (rotation == 2) g.fillRect(q, (a + SIZE - 1 - q) % SIZE, 1, 1);
						else g.fillRect(q, (a + q) % SIZE, 1, 1);
					}
				}
			}
		} else if (rotation == 0) {
			g.fillRect(0, 0, SIZE, 1);
			g.fillRect(0, 0, 1, SIZE);
		} else if (rotation == 1) {
			for (int q = 0; q < SIZE; q++) {
				g.fillRect(q, q, 1, 1);
				g.fillRect(q, SIZE - 1 - q, 1, 1);
			}
		} else if (rotation == 2) {
			g.fillRect(1, 1, 2, 2);
			g.fillRect(5, 5, 2, 2);
		} else {
			g.fillRect(0, 0, SIZE / 2, SIZE / 2);
			g.fillRect(SIZE / 2, SIZE / 2, SIZE / 2, SIZE / 2);
		}
		g.dispose();
		return new TexturePaint(tile, new Rectangle(bound.x, bound.y, SIZE, SIZE));
	}
}
