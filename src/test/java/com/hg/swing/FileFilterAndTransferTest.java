/*
 * Checks file filters by extension and a transferable that hands out, for each flavor, the data
 * given at the same position. Filters ignore case, match the whole given suffix and let folders
 * through.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;

import org.junit.Test;

public class FileFilterAndTransferTest {

	@Test
	public void filtersMatchExtensionsInAnyCase() {
		// "png.zip" must match as a whole suffix, so "pages.zip" is refused. A bare "xml" with no
		// dot before it is refused too. The temp directory passes because it is a folder.
		ExtensionFileFilter f = new ExtensionFileFilter(new String[] {"xml", "png.zip"});
		assertTrue(f.accept(new File("data.XML")));
		assertTrue(f.accept(new File("pages.png.zip")));
		assertFalse(f.accept(new File("pages.zip")));
		assertFalse(f.accept(new File("xml")));
		assertTrue(f.accept(new File(System.getProperty("java.io.tmpdir"))));
		assertEquals("*.xml;*.png.zip", f.getDescription());
		ExtensionFileFilter excel = new ExtensionFileFilter("xls", "Excel");
		assertTrue(excel.accept(new File("a.xls")));
		assertFalse(excel.accept(new File("a.xlsx")));
		assertEquals("Excel (*.xls)", excel.getDescription());
	}

	/**
	 * The test passes only if the last call throws UnsupportedFlavorException. A failed assert
	 * before it raises AssertionError instead, so that would still fail the test.
	 */
	@Test(expected = UnsupportedFlavorException.class)
	public void transfersGiveEachFlavorsOwnData() throws Exception {
		DataFlavor elements = new DataFlavor(String[].class, "elements");
		String[] names = {"a", "b"};
		ArrayTransferable t = new ArrayTransferable(new Object[] {names, "a,b"},
				new DataFlavor[] {elements, DataFlavor.stringFlavor});
		// On arrays, assertEquals compares references, so the very same array object must come
		// back.
		assertEquals(names, t.getTransferData(elements));
		assertEquals("a,b", t.getTransferData(DataFlavor.stringFlavor));
		assertFalse(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor));
		t.getTransferData(DataFlavor.javaFileListFlavor);
	}
}
