/*
 * A clickable More/Less label that shows or hides a target component and swaps its own text and
 * arrow icon. It then notifies an optional listener and asks an enclosing StackedDialog, if there
 * is one, to relocate. The width measured once in the collapsed state is kept for both states.
 */
package com.welneria.framework.gui;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MoreLessLabel extends ActionButton {
	public static final String MORE_LABEL_NAME = "moreLabel";
	private static final Icon DOWN_ICON = JideIconsFactory.getImageIcon("jide/direction_down.gif");
	private static final Icon UP_ICON = JideIconsFactory.getImageIcon("jide/direction_up.gif");
	
	private boolean expanded = false;
	private JComponent target;
	private ActionListener listener;
	private int preferredWidth;
	
	public MoreLessLabel(JComponent target) {
		this(target, null);
	}
	
	public MoreLessLabel(JComponent target, ActionListener listener) {
		this.target = target;
		this.listener = listener;
		
		setName(MORE_LABEL_NAME);
		setHorizontalTextPosition(SwingConstants.LEADING);
		setClickAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				toggle();
			}
		});
		updateAppearance();
		// Until this line preferredWidth is 0, so getPreferredSize returns the natural size of the
		// collapsed "More" state. From then on that width is fixed, and getMinimumSize returns the
		// same size, so the label's width stays the same when its text changes.
		preferredWidth = getPreferredSize().width;
	}
	
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if(preferredWidth > 0) {
			d.width = preferredWidth;
		}
		return d;
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	public void toggle() {
		expanded = !expanded;
		updateAppearance();
		if(listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, null));
		}

		StackedDialog dlg = (StackedDialog)SwingUtilities.getAncestorOfClass(StackedDialog.class, this);
		if(dlg != null) {
			dlg.relocate();
		}
	}
	private void updateAppearance() {
		target.setVisible(expanded);
		setText(expanded ? "Less" : "More");
		setIcon(expanded ? UP_ICON : DOWN_ICON);
	}
}
