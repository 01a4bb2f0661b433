package com.hg.swing;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that is set to and read as a path.
 */
public class FileChooser extends JFileChooser {

	/**
	 * Opens at path: a folder becomes the current folder, and a file is selected in its folder.
	 */
	public void setSelectedPath(String path) {
		if (path == null || path.length() == 0) return;
		File f = new File(path);
		if (f.isDirectory()) {
			setCurrentDirectory(f);
		} else {
			setSelectedFile(f);
		}
	}

	/**
	 * The selected file's path, or null when none is selected.
	 */
	public String getSelectedPath() {
		File f = getSelectedFile();
		return f == null ? null : f.getPath();
	}
}
