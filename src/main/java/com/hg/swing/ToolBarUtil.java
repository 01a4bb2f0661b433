package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileView;

/**
 * The common look of tool bars, panels, borders and file icons.
 */
public class ToolBarUtil {
	public static int getButtonHeight() {
		return 24;
	}

	public static int getStatusHeight() {
		return 22;
	}

	public static Color getGuideColor() {
		return new Color(0x33, 0x99, 0xff);
	}

	public static Color getSelectionColor() {
		Color c = UIManager.getColor("List.selectionBackground");
		return c == null ? new Color(0xb8, 0xcf, 0xe5) : c;
	}

	/** The selection colour half transparent, for a fill over content that must still show. */
	public static Color getSelectionTint() {
		return new Color(getSelectionColor().getRGB() & 0xffffff | 0x80000000, true);
	}

	/**
	 * Adds a separator to the bar as a component, so that a bar overriding addSeparator can call
	 * this from there.
	 */
	public static void addSeparator(JToolBar bar) {
		bar.add(new JToolBar.Separator());
	}

	/**
	 * Pushes the components added after it to the far end of the bar.
	 */
	public static void addSpacer(JToolBar bar) {
		bar.add(Box.createHorizontalGlue());
	}

	/**
	 * A fixed bar with rollover buttons.
	 */
	public static void configure(JToolBar bar) {
		bar.setFloatable(false);
		bar.setRollover(true);
	}

	/**
	 * Shows each file with the icon of its type.
	 */
	public static void configure(JFileChooser chooser) {
		chooser.setFileView(new FileView() {
			public Icon getIcon(File f) {
				return f.isDirectory() ? null : iconFor(f.getName());
			}
		});
	}

	/**
	 * The icon of a file name's type: the icon named after its extension, "xdoc" for a name
	 * without one.
	 */
	public static Icon iconFor(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return Resource.getIcon(dot < 0 ? "xdoc" : name.substring(dot + 1).toLowerCase());
	}

	/**
	 * Gives a window the program's icon.
	 */
	public static void install(Object window) {
		if (window instanceof Window) {
			((Window) window).setIconImage(Resource.getIcon("xdoc").getImage());
		}
	}

	public static void decorate(JPanel panel) {
		panel.setBorder(createBorder());
	}

	public static Border createBorder() {
		return BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	public static Border createFieldBorder() {
		Border b = UIManager.getBorder("TextField.border");
		return b == null ? BorderFactory.createLineBorder(Color.GRAY) : b;
	}

	public static Border getStatusBorder() {
		return BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	/**
	 * A panel holding the component with an empty margin of gap pixels.
	 */
	public static JPanel createPanel(Component c, int gap) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));
		panel.add(c, BorderLayout.CENTER);
		return panel;
	}

	public static void setFixedSize(JComponent c, int width, int height) {
		Dimension d = new Dimension(width, height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
		c.setMaximumSize(d);
	}
}
