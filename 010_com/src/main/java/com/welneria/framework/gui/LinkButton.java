/*
 * Label styled as an underlined hyperlink that runs an Action on a left click. Its enabled state
 * follows the action's "enabled" property until setEnabled is called, and restoreActionState hands
 * control back to the action. Its visibility follows the action's "visible" property. Press and
 * release switch the text color, and the mouse listener is attached only while the label is
 * enabled.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LinkButton extends UnderlineLabel implements MouseListener {
	public static final Color LINK_COLOR = new LightOrDarkColor(new Color(0, 77, 145), new Color(88, 157, 246));
	public static final Color PRESSED_COLOR = new LightOrDarkColor(new Color(225, 9, 21), new Color(186, 51, 36));
	public static final String VISIBLE_PROPERTY = "visible";

	private Action action;
	/**
	 * Once setEnabled has been called, changes to the action's "enabled" property are ignored
	 * until restoreActionState.
	 */
	private boolean userEnabled;
	private boolean underlineWhenDisabled = false;

	public LinkButton(Action action) {
		// The action's NAME value becomes the link text.
		this((String)action.getValue(AbstractAction.NAME), action);
	}
	public LinkButton(String text, Action action) {
		super(text);
		setAction(action);
	}
	public LinkButton(String text, ActionListener l) {
		super(text);
		setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				l.actionPerformed(e);
			}
		});
	}
	/**
	 * Leaves action null; subclasses must call setAction before the enabled and restore methods
	 * are used.
	 */
	protected LinkButton() {
	}

	public void setText(String text) {
		super.setText(text);
	}

	protected void setAction(Action action) {
		this.action = action;
		// Style and listener are set up before the enabled state is applied, so applyEnabled can
		// override the underline at once.
		initStyle();
		bindAction();
		applyEnabled(action.isEnabled());
	}
	public void setEnabled(boolean b) {
		userEnabled = true;
		applyEnabled(b);
	}
	
	public void restoreActionState() {
	    userEnabled = false;
        applyEnabled(action.isEnabled());
	}

	public boolean isUnderlineWhenDisabled() {
		return underlineWhenDisabled;
	}
	public void setUnderlineWhenDisabled(boolean b) {
		// The new value takes effect at the next enabled change, not immediately.
		underlineWhenDisabled = b;
	}
	public Action getAction() {
		return action;
	}

	private void initStyle() {
		setUnderlined(true);
		setForeground(LINK_COLOR);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	private void bindAction() {
		action.addPropertyChangeListener(e->{
			String propName = e.getPropertyName();
			if (propName.equals("enabled") && !userEnabled) {
				applyEnabled(((Boolean)e.getNewValue()).booleanValue());
			} else if (propName.equals(VISIBLE_PROPERTY)) {
				setVisible((Boolean)e.getNewValue());
			}
		});
	}
	private void applyEnabled(boolean b) {
		// A disabled link loses its underline unless underlineWhenDisabled is set.
		setUnderlined(b || underlineWhenDisabled);
		if (b) {
			// Only an enabled link listens to the mouse, so a disabled one shows no press color
			// and ignores clicks.
			addMouseListener(this);
		} else {
			removeMouseListener(this);
		}
		super.setEnabled(b);
	}

	public void mousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			setForeground(PRESSED_COLOR);
		}
	}
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			setForeground(LINK_COLOR);
		}
	}
	public void mouseClicked(MouseEvent e) {
		// The action's own enabled flag is checked again, so a link enabled through setEnabled
		// still does not run a disabled action.
		if (e.getButton() == MouseEvent.BUTTON1 && action != null && action.isEnabled()) {
			action.actionPerformed(new ActionEvent(this, 0, null));
		}
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
}
