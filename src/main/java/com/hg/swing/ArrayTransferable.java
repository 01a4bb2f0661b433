package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfer data offered in several flavors: data[i] is the data of flavors[i], and the flavors
 * are offered in that order.
 */
public class ArrayTransferable implements Transferable {
	private final Object[] data;
	private final DataFlavor[] flavors;

	public ArrayTransferable(Object[] data, DataFlavor[] flavors) {
		this.data = data;
		this.flavors = flavors;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[]) flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return indexOf(flavor) >= 0;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		int i = indexOf(flavor);
		if (i < 0) throw new UnsupportedFlavorException(flavor);
		return data[i];
	}

	private int indexOf(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) return i;
		}
		return -1;
	}
}
