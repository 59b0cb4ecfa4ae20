/*
 * Popup menu whose items all come from a subclass's populate through a MenuBuilder, either once
 * through execute2 or again through rebuild. The initialized flag guards the overridden add
 * methods. Adding items before the first build throws, so content has to be produced inside
 * populate. After building, menus that mix icon and iconless items get placeholder icons.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;

public abstract class InitializableMenu extends DefaultPopupMenu {

	private boolean initialized;

	/**
	 * A second call throws, so later rebuilds must go through rebuild, which skips this check.
	 */
	protected void execute2() {
        if (initialized)
            throw new RuntimeException("already initialized");
		buildMenu();
	}

	protected abstract void populate(MenuBuilder builder);

	public void rebuild() {
		// Existing items are cleared first so that populate's items are not appended a second
		// time.
		removeAll();
		buildMenu();
	}

	private void buildMenu() {
		MenuBuilder builder = new MenuBuilder();
		populate(builder);

		// This is set before the builder fills the menu, so any overridden add call it makes gets
		// past checkInitialized.
		initialized = true;
		builder.populatePopupMenu(this);

		// add dummy icons, to enable partial indent
		boolean hasIcon = false;
		for (Component c : getComponents()) {
			if (c instanceof JMenuItem) {
				if (((JMenuItem) c).getIcon() != null)
					hasIcon = true;
			}
		}

		// Only when at least one item has an icon do the iconless items get EMPTY_ICON. Menus with
		// no icons at all stay unchanged.
		if (hasIcon) {
			for (Component c : getComponents()) {
				if (c instanceof JMenuItem) {
					JMenuItem item = (JMenuItem) c;
					if (item.getIcon() == null) {
						item.setIcon(Resources.EMPTY_ICON);
					}
				}
			}
		}
	}

	@Override
	public JMenuItem add(Action a) {
        checkInitialized();
		return super.add(a);
	}

	@Override
	public JMenuItem add(JMenuItem menuItem) {
        checkInitialized();
		return super.add(menuItem);
	}

	@Override
	public void addSeparator() {
        checkInitialized();
		super.addSeparator();
	}

    private void checkInitialized() {
        // This guard makes direct add calls before the first buildMenu fail with a
        // RuntimeException.
        if (!initialized)
            throw new RuntimeException("not yet initialized");
    }
}
