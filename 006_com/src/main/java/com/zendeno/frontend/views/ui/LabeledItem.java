package com.zendeno.frontend.views.ui;

import com.zendeno.frontend.ui.IconProvider;
import com.zendeno.frontend.ui.StackFrameEntry;

import javax.swing.Icon;

/**
 * An entry of a stack trace list that is not a frame of its own: a text with an icon. The list
 * renderer shows the icon, and the entry leads to a source location only when it is navigable.
 */
public class LabeledItem implements IconProvider, StackFrameEntry {
    private final String text;
    private final Icon icon;
    private final boolean navigable;

    public LabeledItem(String text, Icon icon, boolean navigable) {
        this.text = text;
        this.icon = icon;
        this.navigable = navigable;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean hasLocation() {
        return navigable;
    }

    @Override
    public String getLocation() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
