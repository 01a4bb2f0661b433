package com.report.doc;

import java.util.ArrayList;

/**
 * One drawing layer of a widget: the widgets placed on it, bottom first.
 */
public class Layer {
	public ArrayList widgets = new ArrayList();
}
