package com.hg.swing;

/**
 * Supplies a document's title and its name.
 */
public abstract class TitleProvider {
	protected abstract String getDocTitle();

	protected abstract String getDocName();
}
