package com.welneria.framework.gui;

import javax.swing.Icon;

/**
 * Supplies the icon a popup button shows next to its text.
 */
public interface MenuSourceProvider {

    Icon getIcon();
}
