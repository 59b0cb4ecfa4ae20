/*
 * A context menu whose items are built once through an ImportContext. A subclass supplies build,
 * and initialize runs it and fills this popup from the builder. Until initialize has run, add and
 * addSeparator throw, and a second call to initialize throws as well.
 */
package com.zendeno.frontend.detail;

import com.app.ui.ContextMenu;
import com.zendeno.frontend.ui.components.ImportContext;

import javax.swing.Action;
import javax.swing.JMenuItem;

public abstract class InitializableMenu extends ContextMenu {
    // --- FIELDS ---------------------------------------

    private ImportContext menuBuilder = new ImportContext();
    private boolean initialized;

    // --- PROTECTED METHODS ---------------------------------------

    protected ImportContext getMenuBuilder() {
        return menuBuilder;
    }

    protected void initialize() {
        if (initialized) {
            throw new RuntimeException("already initialized");
        }
        // build runs while the flag is still false, so it cannot add to this menu directly. The
        // flag is set before populatePopup so that any adds made on this menu while populating
        // pass checkInitialized.
        build(menuBuilder);
        initialized = true;
        menuBuilder.populatePopup(this);
    }

    protected abstract void build(ImportContext menuBuilder);

    // --- PUBLIC METHODS ---------------------------------------

    public JMenuItem add(Action action) {
        checkInitialized();
        return super.add(action);
    }

    public JMenuItem add(JMenuItem menuItem) {
        checkInitialized();
        return super.add(menuItem);
    }

    public void addSeparator() {
        checkInitialized();
        super.addSeparator();
    }

    // --- PRIVATE METHODS ---------------------------------------

    private void checkInitialized() {
        if (!initialized) {
            throw new RuntimeException("not yet initialized");
        }
    }
}
