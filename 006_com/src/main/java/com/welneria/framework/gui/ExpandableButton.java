/*
 * Control that shows or hides a detail component: collapsed, it reads More with a down arrow, and
 * expanded it reads Less with an up arrow. Its action calls toggle, which flips the state, updates
 * the detail and the label, notifies the optional listener, and recentres an enclosing AppDialog
 * on its owner.
 */
package com.welneria.framework.gui;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ExpandableButton extends ColorPalette {

	private final static Icon moreIcon = JideIconsFactory.getImageIcon("jide/direction_down.gif");
	private final static Icon lessIcon = JideIconsFactory.getImageIcon("jide/direction_up.gif");

	private boolean expanded = false;
	private JComponent detailComponent;
	private ActionListener toggleListener;
	private int preferredWidth;

	public ExpandableButton(JComponent detail) {
		this(detail, null);
	}

	public ExpandableButton(JComponent detail, ActionListener l) {
		detailComponent = detail;
		toggleListener = l;
		this.setHorizontalTextPosition(SwingConstants.LEADING);
		this.setAction(new ExpandAction(this));
		updateState();
		// The width is captured once, in the collapsed state, and getPreferredSize keeps using it,
		// so switching between More and Less never resizes the control; during construction, while
		// it is still zero, the superclass width applies.
		preferredWidth = getPreferredSize().width;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (preferredWidth > 0)
			d.width = preferredWidth;
		return d;
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void toggle() {
		expanded = ! expanded;
		updateState();

		if (toggleListener != null)
			toggleListener.actionPerformed(new ActionEvent(this, 0, null));

		// An ancestor that is not an AppDialog yields null, and then no recentring happens.
		AppDialog ancestor = (AppDialog)SwingUtilities.getAncestorOfClass(AppDialog.class, ExpandableButton.this);
		if (ancestor != null)
			ancestor.centerOnOwner();
	}

	private void updateState() {
		detailComponent.setVisible(expanded);
		setText(expanded ? "Less" : "More");
		setIcon(expanded ? lessIcon : moreIcon);
	}
}
