/*
 * Presents an Action as a clickable link-styled label. It takes the Action's name as text, shows a
 * hand cursor, turns from blue to red while the left button is held, and runs the Action on a left
 * click. Its enabled state follows the Action through an EnabledListener until setEnabled is
 * called. setEnabled sets settingFromAction so later Action changes are ignored; syncEnabled
 * clears the flag and copies the Action's current state again.
 */
package com.welneria.framework.gui;

import com.app.ui.BaseTreeCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;

public class ColorPalette extends BaseTreeCellRenderer implements MouseListener {

    private Action action;
    public static final Color normalColor = new Color(0x00, 0x4D, 0x91);
    public static final Color pressedColor = new Color(0xE1, 0x09, 0x15);
    /**
     * Read by EnabledListener; true means the label's own enabled state overrides the Action's.
     */
    boolean settingFromAction;

    public ColorPalette(Action action) {
        this((String) action.getValue(Action.NAME), action);
    }

    public ColorPalette(String text, Action action) {
        super(text);
        setAction(action);
    }

    protected ColorPalette() {
    }

    protected void setAction(final Action action) {
        this.action = action;
        configure();
        bindAction();
        // The label starts in the Action's current enabled state.
        applyEnabled(action.isEnabled());
    }

    public void setEnabled(final boolean enabled) {
        settingFromAction = true;
        applyEnabled(enabled);
    }

    public void syncEnabled() {
        settingFromAction = false;
        applyEnabled(action.isEnabled());
    }

    public Action getAction() {
        return action;
    }

    private void configure() {
        setLinkStyle(true);
        setForeground(normalColor);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void bindAction() {
        action.addPropertyChangeListener(new EnabledListener(this));
    }

    /**
     * The label listens for the mouse only while enabled, so a disabled label neither changes
     * colour nor fires the Action.
     */
    final void applyEnabled(final boolean enabled) {
        setLinkStyle(enabled);
        if (enabled) {
            addMouseListener(this);
        } else {
            removeMouseListener(this);
        }
        super.setEnabled(enabled);
    }

    public void mousePressed(final MouseEvent e) {
        // Right and middle button events are ignored here and in the other handlers.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        setForeground(pressedColor);
    }

    public void mouseReleased(final MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        setForeground(normalColor);
    }

    public void mouseClicked(final MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        if (action != null && action.isEnabled()) {
            // The event uses id 0 and a null command; the Action is checked again because it can
            // be disabled while the label is not.
            action.actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void mouseExited(final MouseEvent e) {  // required by interface.
    }

    public void mouseEntered(final MouseEvent e) {  // required by interface.
    }
}
