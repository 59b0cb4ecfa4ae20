/*
 * Renders class tracker entries in lists and combo boxes by name, with a class icon or a package
 * icon.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.list.DefaultListRenderer;
import com.zendeno.config.ClassTrackerConfig;
import com.zendeno.frontend.base.view.icons.Icons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

/**
 * List cell renderer that displays class tracker entries with icons for
 * classes and packages.
 */
public class TrackedClassRenderer extends DefaultListRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
    {
        // The base call runs first, so the text and icon set below replace what it set. An entry
        // of any other kind gets no icon.
        super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
        ClassTrackerConfig.Entry entry = (ClassTrackerConfig.Entry)value;
        setText(entry.getName());
        Icon icon = null;
        if (entry instanceof ClassTrackerConfig.ClassEntry) {
            icon =  Icons.CLASS;
        } else if (entry instanceof ClassTrackerConfig.PackageEntry) {
            icon = Icons.PACKAGE;
        }
        setIcon(icon);
        return this;
    }
}
