/*
 * Defines the four navigation steps. Each step pairs a side and an at-end flag, which says whether
 * it jumps to the first or last event or moves one event, with a key code, a label word and a
 * 16-pixel icon. MoveToEventAction builds its name, icon and accelerator from these values.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public enum NavigationStep {
    LEFT_END(Side.LEFT, true, KeyEvent.VK_HOME, "first", "beginning"),
    LEFT(Side.LEFT, false, KeyEvent.VK_LEFT, "previous", "left"),
    RIGHT(Side.RIGHT, false, KeyEvent.VK_RIGHT, "next", "right"),
    RIGHT_END(Side.RIGHT, true, KeyEvent.VK_END, "last", "end");

    private boolean atEnd;
    private String label;
    private Icon icon;
    private Side direction;
    private int keyCode;

    NavigationStep(Side direction, boolean atEnd, int keyCode, String label, String iconName) {
        this.direction = direction;
        this.atEnd = atEnd;
        this.keyCode = keyCode;
        this.label = label;
        // The icon name fills the file pattern, so LEFT loads "navigate_left_16.png" and RIGHT_END
        // loads "navigate_end_16.png"; each constant loads its icon once, when the enum is
        // initialized.
        icon = FrontendUtil.loadImage("navigate_"+iconName+"_16.png"); 
    }

    /**
     * @return Returns the direction.
     */
    public Side getDirection() {
        return direction;
    }

    /**
     * @return Returns the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return Returns the keyCode.
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * @return Returns the atEnd.
     */
    public boolean isAtEnd() {
        return atEnd;
    }

    /**
     * @return Returns the icon.
     */
    public Icon getIcon() {
        return icon;
    }
}
