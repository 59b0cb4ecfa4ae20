/*
 * Builds JMenus for a menu action and records each one, so that setEnabled and refreshMenus reach
 * every menu built so far; subclasses supply the title, icon and items.
 */
package com.welneria.framework.gui;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * Base class for an action that builds and keeps track of {@link JMenu}s.
 */
public abstract class AbstractMenuBuilder extends MenuAction {
    private ArrayList<JMenu> menus = new ArrayList<>();
    
    protected AbstractMenuBuilder() {
        this(true);
    }
    
    /**
     * With createMenu true, the subclass overrides of the abstract methods run here, before the
     * subclass's own fields are initialized.
     */
    protected AbstractMenuBuilder(boolean createMenu) {
        if(createMenu) {
            isRunning();
        }
    }
    
    protected void isRunning() {
        initMenu(getButtonSize(), 0 );
    }
    
    /**
     * Each call builds a new menu and records it; the enabled state is copied from the action only
     * at creation time.
     */
    public JMenu getButtonSize() {
        String title = getMenuTitle();
        JMenu menu = new MenuButton(title);
        menu.setIcon(getMenuIcon());
        populateMenu(menu);
        menu.setEnabled(isEnabled());
        menus.add(menu);
        return menu;
    }

    public abstract String getMenuTitle();
    
    protected abstract Icon getMenuIcon();
    
    protected abstract void populateMenu(JMenu menuBuilder);
    
    @Override
    protected boolean shouldCopyIcons() {
        return false;
    }
    
    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        
        for(JMenu menu : menus) {
            menu.setEnabled(value);
        }
    }
    
    /**
     * Clears and refills every recorded menu through populateMenu, keeping the same JMenu objects.
     */
    public void refreshMenus() {
        for(JMenu menu : menus) {
            menu.removeAll();
            populateMenu(menu);
        }
    }
}
