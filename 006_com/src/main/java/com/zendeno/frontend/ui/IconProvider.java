package com.zendeno.frontend.ui;

import javax.swing.Icon;

/**
 * A list element that brings its own icon; {@link IconListCellRenderer} shows it next to the text.
 */
public interface IconProvider {
    Icon getIcon();
}
