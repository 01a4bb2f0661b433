package com.hg.swing;

import javax.swing.JComponent;

/**
 * A panel that shows one content component under a caption.
 */
public interface ContentHost {
	void setContent(JComponent part);

	String getCaption();

	void setCaption(String caption);
}
