package com.hg.swing;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with a label and an icon; the label is also its tooltip. A subclass does the work in
 * actionPerformed. The owner, when given, is the component the action works for.
 */
public abstract class BaseAction extends AbstractAction {
	protected Component owner;

	public BaseAction(Object label) {
		super(String.valueOf(label));
		putValue(SHORT_DESCRIPTION, String.valueOf(label));
	}

	public BaseAction(String label, Icon icon) {
		this(label);
		putValue(SMALL_ICON, icon);
	}

	public BaseAction(String label, Icon icon, Component owner) {
		this(label, icon);
		this.owner = owner;
	}
}
