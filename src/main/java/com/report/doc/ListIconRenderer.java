/*
 * Paints JList cells as a thumbnail image above a centered caption, using one reused panel stamped
 * for every cell. Images come from the Applyable source for each value, sized by setThumbnailSize
 * or setCellSize, and colors follow the list's selection state. Repaint requests and property
 * change events are dropped, since the panel only serves as a painting stamp.
 */
package com.report.doc;

import com.hg.util.ClsUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

class ListIconRenderer extends JPanel implements ListCellRenderer {

	private final ThumbnailLabel thumbnail;
	private final JLabel captionLabel;
    private Applyable source;
    /**
     * Checked on each render; when false, every caption is blank.
     */
    private boolean showCaption = true;

    /**
     * Create a <code>ListIconRenderer</code> to render items in a
     * <code>JList</code>
     * @param source the object which supplies the image icons
     */
    public ListIconRenderer(boolean big, Applyable source) {

		super(new BorderLayout());
		thumbnail = new ThumbnailLabel(big);
        this.source = source;
		// center icon
    	thumbnail.setHorizontalAlignment(SwingConstants.CENTER );
    	thumbnail.setVerticalAlignment(SwingConstants.CENTER);
		add(thumbnail, BorderLayout.CENTER);
		// southern caption label
		captionLabel = new JLabel();
		captionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(captionLabel, BorderLayout.SOUTH);
		// Default 60-pixel thumbnail; the panel asks for 60 by 80, leaving 20 pixels for the
		// caption.
		setThumbnailSize(60);
		setBorder(BorderFactory.createEtchedBorder());
	}

	public Applyable getSource() {
		return source;
	}

	/**
	 * Set the size of the icon in pixel.
	 * <p>
	 * The supplied size is used for both width and height, the caption is
	 * added below.
	 * @param size the width and height of the icon
	 */
    public void setThumbnailSize(int size) {
		// The 20 extra pixels of height hold the caption row.
		setPreferredSize(new Dimension(size, size + 20));
		thumbnail.setBounds(0, 0, size, size);
		repaint();

	}

    public void setCellSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
		// The caption keeps 20 pixels of the height; e.g. 100 by 120 gives a 100 by 100 thumbnail.
		thumbnail.setBounds(0, 0, width, height - 20);
		repaint();
    }

    public void setShowCaption(boolean value) {
        showCaption = value;
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // A new ImageIcon is built from the source on every call, so any caching is left to the
        // source.
        thumbnail.setIcon(new ImageIcon(source.getImage(value)));
        // A caption is shown only if the value's toString does not contain its simple class name,
        // which hides strings like Object's default one.
        if (showCaption && value.toString().indexOf(ClsUtil.getSimpleName(value)) < 0)
            captionLabel.setText(value.toString());
        else
            captionLabel.setText("");
        captionLabel.setForeground(isSelected ? list
				.getSelectionForeground() : list.getForeground());
		setBackground(isSelected ? list.getSelectionBackground() : list
				.getBackground());
		// The same panel is returned for every cell; the list paints it and then reuses it for the
		// next cell.
		return this;
	}

	/*
	 * The following methods are overridden with empty implementations.
     */
	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void repaint(Rectangle r) {
	}

	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
	}

	public void firePropertyChange(String propertyName, byte oldValue,
			byte newValue) {
	}

	public void firePropertyChange(String propertyName, char oldValue,
			char newValue) {
	}

	public void firePropertyChange(String propertyName, short oldValue,
			short newValue) {
	}

	public void firePropertyChange(String propertyName, int oldValue,
			int newValue) {
	}

	public void firePropertyChange(String propertyName, long oldValue,
			long newValue) {
	}

	public void firePropertyChange(String propertyName, float oldValue,
			float newValue) {
	}

	public void firePropertyChange(String propertyName, double oldValue,
			double newValue) {
	}

	public void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {
	}

}
