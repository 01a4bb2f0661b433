/*
 * Toolbar that moves components that do not fit into a popup menu shown from an overflow button.
 * setBounds does the work on resize: it returns every overflowed item to the bar, then moves
 * trailing components into the menu until the bar fits. menuActionListener is attached to buttons
 * only while they sit in the menu; it hides the menu on click and reopens it through run for
 * expand toggles.
 */
package com.report.doc;

import com.hg.swing.ComboBox;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ToolBar extends JToolBar implements Runnable {

	private JButton overflowButton;
	private JPopupMenu overflowMenu;
	private ActionListener menuActionListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent e) {
			
			if (overflowMenu != null) {
				overflowMenu.setVisible(false);
				if (e.getSource() instanceof ExpandToggleButton) {
					// Deferred with invokeLater, so the menu reappears after the current event has
					// been handled.
					SwingUtilities.invokeLater(ToolBar.this);
				}
			}
			
		}
		
	};
	
	public ToolBar() { this(HORIZONTAL); }
	
	public ToolBar(int orientation) {
		this(Messages.get("swing.ToolBar"),orientation);
	}
	
	public ToolBar(String name) {
		this(name, HORIZONTAL);
	}
	

	public ToolBar(String name, int orientation) {
		super(name,orientation);
		
		AxisLayout layout;
		if (orientation == VERTICAL)
			layout = new AxisLayout(this, BoxLayout.PAGE_AXIS);
		else
			layout = new AxisLayout(this, BoxLayout.LINE_AXIS);
		
		setLayout(layout);
		setRollover(true);
		overflowMenu = new JPopupMenu();
		overflowButton = new JButton(Resource.getIcon(orientation == VERTICAL ? "pop1" : "pop2"));
		overflowButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				if (getOrientation() == HORIZONTAL) {
					overflowMenu.show(overflowButton, 0, (int)overflowButton.getPreferredSize().getHeight());
				} else {
					overflowMenu.show(overflowButton, (int)overflowButton.getPreferredSize().getWidth(), 0);
				}
				
			}			
			
		});
	}
	
	public void setBounds(int x, int y, int width, int height) {
		
		Dimension size = getSize();
		
		// re-layout only when at least one dimension keeps its size
		boolean oneSideKept = size.width == width || size.height == height;
		try {
			super.setBounds(x, y, width, height);
		} catch (Exception ex) {
			// ignored
		}
		
		if (!oneSideKept)
			return;
		
		// Index 0 is taken each time because adding a component to the bar removes it from the
		// menu, which restores the original order. Combo boxes are unwrapped, and menu separators
		// become bar separators.
		if (overflowMenu.getComponentCount() > 0) {
			remove(overflowButton);
			int count = overflowMenu.getComponentCount();
			for (int i = 0; i < count; i++) {
				Component c = overflowMenu.getComponent(0);
				if (c instanceof OverflowButtonItem) {
					overflowMenu.remove(c);
					add(((OverflowButtonItem)c).combo);
				} else if (c instanceof JPopupMenu.Separator) {
					overflowMenu.remove(c);
					addSeparator();
				} else {
					if (c instanceof AbstractButton) {
						((AbstractButton)c).removeActionListener(menuActionListener);
					}
					add(c);
				}
				
			}
		}

		
		// The overflow button is measured as it stands on the bar, where it takes the bar's border.
		add(overflowButton);
		Dimension buttonSize = overflowButton.getPreferredSize();
		remove(overflowButton);
		int count;
		// Each pass moves the last component to the front of the menu, and the button's size is
		// counted once the menu is non-empty. Example: width 300, preferred 340, button 20,
		// components 30 wide. 340 > 300 moves one, 310+20 > 300 moves another, and 280+20 does not
		// exceed 300, so the loop stops.
		while ((count = getComponentCount()) > 0) {
			int size2, max;
			if (getOrientation() == HORIZONTAL) {
				size2 = (int)getPreferredSize().getWidth() + (overflowMenu.getComponentCount() > 0 ? buttonSize.width : 0);
				max = width;
			} else {
				size2 = (int)getPreferredSize().getHeight() + (overflowMenu.getComponentCount() > 0 ? buttonSize.height : 0);
				max = height;
			}
			
			if (size2 > max) {
				Component c = getComponent(count-1);
				// Combo boxes are wrapped in a OverflowButtonItem inside the menu and unwrapped when
				// they move back.
				if (c instanceof ComboBox) {
					remove(c);
					c = new OverflowButtonItem((ComboBox) c);
				}
				
				if (c instanceof JSeparator) {
					remove(c);
					overflowMenu.add(new JPopupMenu.Separator(), 0);
				} else {
					if (c instanceof AbstractButton) {
						((AbstractButton)c).addActionListener(menuActionListener);
					}
					overflowMenu.add(c, 0);
				}
			} else {
				break;
			}
		}
		
		if (overflowMenu.getComponentCount() > 0) {
			add(overflowButton);
		}
	}
	
	public void run() {
		overflowMenu.setVisible(true);
	}
	
	/**
	 * Index 0 is taken each time because adding a component here removes it from the source
	 * toolbar. The source's name is appended to this bar's name.
	 */
	public void addToolBar(JToolBar toolbar) {	
		addSeparator();
		
		int count = toolbar.getComponentCount();
		for (int i=0; i<count; i++) {
			add(toolbar.getComponent(0));
		}
		
		this.setName(getName() + "\u3001" + toolbar.getName());
		
	}
	
	/**
	 * The size argument is ignored.
	 */
	public void addSeparator(Dimension size) {
		ToolBarUtil.addSeparator(this);
	}
	
	public void setOrientation(int orientation) {
		
		super.setOrientation(orientation);
		
		// overflowButton is assigned only after the superclass constructor returns, so this check
		// covers calls made before then.
		if (overflowButton != null)
			overflowButton.setIcon(Resource.getIcon(orientation == VERTICAL ? "pop1" : "pop2"));
		
		AxisLayout layout;
		if (orientation == VERTICAL)
			layout = new AxisLayout(this, BoxLayout.PAGE_AXIS);
		else
			layout = new AxisLayout(this, BoxLayout.LINE_AXIS);
		
		setLayout(layout);
	}

}
