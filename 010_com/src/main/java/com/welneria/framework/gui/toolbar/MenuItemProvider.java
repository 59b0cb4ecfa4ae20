package com.welneria.framework.gui.toolbar;

/**
 * What a view or panel hands to its window for the window's menu: the menu items of a
 * {@link MenuItemSource}.
 */
public interface MenuItemProvider extends MenuItemSource {
}
