/*
 * Menu action that keeps weak references to every JMenu it builds, so that enabling, UI updates
 * and refreshMenus reach all of them. Each menu's items come from the subclass's populateMenu.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.WeakHashSet;

import javax.swing.Icon;
import javax.swing.JMenu;

abstract public class RefreshableMenu extends MenuAction {

	private WeakHashSet<JMenu> menus = new WeakHashSet<>();

	protected RefreshableMenu() {
		this(true);
	}

	/**
	 * Passing false skips initMenu, which leaves the subclass to call it once populateMenu can
	 * run.
	 */
	protected RefreshableMenu(boolean initMenu) {
		if (initMenu) {
			initMenu();
		}
	}

	protected void initMenu() {
		add(createMenu(), 0);

		UiUpdateSupport.addListener(this, p -> {
			for (JMenu m : menus) {
				// Each remaining menu gets updateUI when the UI update support notifies this
				// action; null entries are skipped.
				if (m != null) {
					m.updateUI();
				}
			}
		});
	}

	public JMenu createMenu() {
		JMenu menu = new MenuAction.ActionMenu(getMenuText());
		menu.setIcon(getMenuIcon());
		populateMenu(menu);
		menu.setEnabled(isEnabled());

		menus.add(menu);

		return menu;
	}

	public abstract String getMenuText();

	abstract protected Icon getMenuIcon();

	abstract protected void populateMenu(JMenu menu);

	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (JMenu m : menus) {
			m.setEnabled(enabled);
		}
	}

	public void refreshMenus() {
		for (JMenu m : menus) {
			// Each menu is emptied and rebuilt in place.
			m.removeAll();
			populateMenu(m);
		}
	}
}
