/*
 * A popup menu whose items come from a subclass's populate callback through a MenuBuilder.
 * initialize builds the items once, and rebuild clears the menu and builds them again. After each
 * build, if any menu item has an icon, the items without one get a spacer icon. The add and
 * addSeparator overrides throw until the first build has set the initialized flag.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 *
 * @see MenuBuilder
 */
public abstract class MenuBase extends ActionPopupMenu {
    
    private boolean initialized;
    
    /**
     * Throws on a second call, so it may be called only once; rebuild is the way to repopulate
     * afterwards.
     */
    protected void initialize() {
        if (initialized) {
            throw new RuntimeException("already initialized");
        }
        buildItems();
    }
    
    protected abstract void populate(MenuBuilder builder);
    
    public void rebuild() {
        // Every component is removed first, so populate starts from an empty menu and may produce
        // different items than last time.
        removeAll();
        buildItems();
    }
    
    private void buildItems() {
        MenuBuilder builder = new MenuBuilder();
        populate(builder);
        // Set before populatePopup, so any add or addSeparator call made while populating passes
        // checkInitialized.
        initialized = true;
        builder.populatePopup(this);
        // if any item has an icon, the others get a blank one so that their labels line up
        boolean hasIcon = false;
        for (Component comp : getComponents()) {
            if ((comp instanceof JMenuItem)) {
                JMenuItem mi = (JMenuItem) comp;
                if (mi.getIcon() != null) {
                    hasIcon = true;
                }
            }
        }
        if (hasIcon) {
            // A second pass is needed because an icon on a later item must also give spacers to
            // the items before it.
            for (Component comp : getComponents()) {
                if ((comp instanceof JMenuItem)) {
                    JMenuItem mi = (JMenuItem) comp;
                    if (mi.getIcon() == null) {
                        mi.setIcon(FrontendUtil.spacerIcon);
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

    /**
     * Guards the add methods so that items can't be added before the first build.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new RuntimeException("not yet initialized");
        }
    }
    
}
