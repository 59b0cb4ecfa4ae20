/*
 * Turns a label into a clickable link that runs a Swing Action on a left-button click. Setting an
 * action calls setLinkStyle, registers the label as its own mouse listener, and sets the normal
 * colour and a hand cursor; clearing it undoes each step and restores the foreground captured at
 * construction. While the left button is held, the text shows the pressed colour. A separate
 * optional height cap limits the preferred, minimum and maximum sizes.
 */
package com.welneria.framework.gui;

import com.app.ui.BaseTreeCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;

public class ActionLabel extends BaseTreeCellRenderer implements MouseListener {
	
	private final static Color normalColor = ColorPalette.normalColor;
	private final static Color pressedColor = ColorPalette.pressedColor;
	
	private Action action;
	/**
	 * Read during field initialisation, so it is the foreground set by the label constructor,
	 * restored when the action is cleared.
	 */
	private Color defaultForeground = this.getForeground();
	private int maxHeight;
	
	public ActionLabel(String text) {
		super(text);
	}
	
	public void setAction(Action action) {
		this.action = action;
		this.updateCursorState();
	}
	
	public Action getAction() {
		return this.action;
	}
	
	/**
	 * Keeps the listener, colour and cursor in step with whether an action is set, so the mouse
	 * handlers below only run while an action exists.
	 */
	private void updateCursorState() {
		boolean b = (this.action != null);		
		this.setLinkStyle(b);
		if (b) {
			this.addMouseListener(this);
			this.setForeground(normalColor);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else {
			this.removeMouseListener(this);
			this.setForeground(defaultForeground);
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	public void mousePressed(MouseEvent e) {
		// Only the left button changes the colour; presses of other buttons leave the foreground
		// as it is.
		if( (e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0 )
			return;
		this.setForeground(pressedColor);
	}

	public void mouseReleased(MouseEvent e) {
		if( (e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0 )
			return;
		this.setForeground(normalColor);
	}
	
	public void mouseClicked(MouseEvent e) {
		if( (e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0 )
			return;
		// A disabled action is skipped silently; the event passes this label as its source, id 0
		// and no command string.
		if (this.action != null && this.action.isEnabled()) {
			action.actionPerformed(new ActionEvent(this, 0, null));
		}
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public Dimension getPreferredSize() {
		return limitHeight(super.getPreferredSize());
	}
	
	public Dimension getMinimumSize() {
		return limitHeight(super.getMinimumSize());
	}
	
	public Dimension getMaximumSize() {
		return limitHeight(super.getMaximumSize());
	}

	/**
	 * Changes and returns the dimension from the superclass; a maxHeight of zero or less leaves it
	 * unchanged, otherwise a height of 30 with maxHeight 20 becomes 20.
	 */
	private Dimension limitHeight(Dimension d) {
		if (this.maxHeight > 0)
			d.height = Math.min(d.height, this.maxHeight);
		return d;
	}
}
