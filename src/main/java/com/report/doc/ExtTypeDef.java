package com.report.doc;

import java.util.ArrayList;

/**
 * A registered extension type: its name (the element's "type"), its label, and its attributes
 * (TreeItem each).
 */
public class ExtTypeDef {
	public String name = "";
	public String label = "";
	public ArrayList attributes = new ArrayList();
}
