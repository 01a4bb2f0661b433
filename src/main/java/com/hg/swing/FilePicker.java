package com.hg.swing;

/**
 * A path value editor whose button opens a file chooser, as an open or a save dialog
 * (JFileChooser.OPEN_DIALOG or SAVE_DIALOG).
 */
public class FilePicker extends ButtonField {
	private final int dialogType;

	public FilePicker(int dialogType) {
		super();
		this.dialogType = dialogType;
		setIcon(Resource.getIcon("open"));
	}

	protected void onButtonClick() {
		FileChooser chooser = new FileChooser();
		chooser.setDialogType(dialogType);
		chooser.setSelectedPath(getValue());
		if (chooser.showDialog(this, null) == FileChooser.APPROVE_OPTION) {
			setValue(chooser.getSelectedPath());
			fireValueChanged();
		}
	}
}
