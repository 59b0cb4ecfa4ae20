/*
 * Shows a label styled as a link that runs an Action on a left click: setAction switches link
 * styling, link color, hand cursor and this object's own mouse listener on or off, depending on
 * whether an action is present. While the left button is held, the text takes the pressed color,
 * and it returns to the link color on release. Both colors are static and shared by all instances,
 * and an optional maximum height caps all three size hints.
 */
package com.app.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;

/**
 * Like a label, but with web-link appearance.
 */
public class LinkLabel extends BaseTreeCellRenderer implements MouseListener {

    private static final Color DEFAULT_LINK_COLOR = Color.blue;
    private static final Color DEFAULT_PRESSED_COLOR = Color.red;
    /**
     * Shared by every LinkLabel; a change shows on a label only at its next setAction or mouse
     * event.
     */
    private static Color linkColor = DEFAULT_LINK_COLOR;
    private static Color pressedColor = DEFAULT_PRESSED_COLOR;

    private Action action;
    /**
     * Captured once at construction, after the superclass constructor ran, and restored when the
     * action is cleared.
     */
    private Color defaultForeground = getForeground();
    /**
     * Zero or negative means the height is not capped.
     */
    private int maxHeight;

    public static void setLinkColor(Color linkColor) {
        LinkLabel.linkColor = linkColor;
    }

    public static void setPressedColor(Color pressedColor) {
        LinkLabel.pressedColor = pressedColor;
    }

    public LinkLabel(String text) {
        super(text);
    }

    /**
     * Passing null turns the label back into plain text and detaches the mouse listener.
     */
    public void setAction(Action action) {
        this.action = action;
        updateState();
    }

    public Action getAction() {
        return action;
    }

    private void updateState() {
        boolean clickable = (action != null);

        setLinkStyle(clickable);
        if (clickable) {
            addMouseListener(this);
            setForeground(linkColor);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            removeMouseListener(this);
            setForeground(defaultForeground);
            setCursor(Cursor.getDefaultCursor());
        }
    }

    //
    // mouse listener
    //

    // event dispatching
    //
    // only the left mouse button is handled; a click fires the action
    // while pressed the link shows the pressed color, on release the link color again

    public void mousePressed(MouseEvent e) {
        // Events without the left button in their modifiers, such as right or middle clicks, are
        // ignored here and in the other two handlers.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        setForeground(pressedColor);
    }

    public void mouseReleased(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        setForeground(linkColor);
    }

    public void mouseClicked(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        // A disabled action leaves the click without effect, even though the label still looks
        // like a link; the event carries id 0 and a null command.
        if (action != null && action.isEnabled()) {
            action.actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void mouseExited(MouseEvent e) {
        // do nothing
    }

    public void mouseEntered(MouseEvent e) {
        // do nothing
    }

    //
    // sizing
    //

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Dimension getPreferredSize() {
        return clampHeight(super.getPreferredSize());
    }

    public Dimension getMinimumSize() {
        return clampHeight(super.getMinimumSize());
    }

    public Dimension getMaximumSize() {
        return clampHeight(super.getMaximumSize());
    }

    /**
     * Changes and returns the Dimension from the superclass. Example: height 40 with maxHeight 20
     * gives 20.
     */
    private Dimension clampHeight(Dimension size) {
        if (maxHeight > 0) {
            size.height = Math.min(size.height, maxHeight);
        }
        return size;
    }
}
