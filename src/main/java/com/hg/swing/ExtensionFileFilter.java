/*
 * Lets a file dialog show folders and files with one of the given extensions. The description is
 * built from the extensions, or is the given text followed by the pattern.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose names end with "." and one of the extensions, in any case.
 */
public class ExtensionFileFilter extends FileFilter {
	private final String[] extensions;
	private final String description;

	public ExtensionFileFilter(String[] extensions) {
		this.extensions = extensions;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < extensions.length; i++) {
			// For {"png", "jpg"} this builds "*.png;*.jpg".
			buf.append(i == 0 ? "*." : ";*.").append(extensions[i]);
		}
		this.description = buf.toString();
	}

	public ExtensionFileFilter(String extension, String description) {
		this.extensions = new String[] {extension};
		this.description = description + " (*." + extension + ")";
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// Both sides are lowercased and the dot is required, so "PHOTO.PNG" passes for "png"
			// but "apng" does not.
			if (name.endsWith("." + extensions[i].toLowerCase())) return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
