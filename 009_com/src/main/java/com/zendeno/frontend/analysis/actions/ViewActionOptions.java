/*
 * Collects view settings for one action class through chainable setters that each return the same
 * instance. Once lock is called, as ResultViewAction.createOptions does after configure, every
 * setter throws IllegalStateException while the getters keep working; nothing unlocks it again.
 */
package com.zendeno.frontend.analysis.actions;

public class ViewActionOptions {
    private boolean sortable;
    private boolean showsTotals;
    private boolean treeVisible;
    private boolean showsSelf;
    private boolean reloadable;

    /**
     * Class of the action these options were made for.
     */
    private Class<? extends ResultViewAction> targetClass;
    private boolean locked;

    public ViewActionOptions(Class<? extends ResultViewAction> targetClass) {
        this.targetClass = targetClass;
    }

    public ViewActionOptions setSortable(boolean b) {
        checkNotLocked();
        sortable = b;
        return this;
    }

    public ViewActionOptions setShowsTotals(boolean b) {
        checkNotLocked();
        showsTotals = b;
        return this;
    }

    public ViewActionOptions setTreeVisible(boolean b) {
        checkNotLocked();
        treeVisible = b;
        return this;
    }

    public ViewActionOptions setShowsSelf(boolean b) {
        checkNotLocked();
        showsSelf = b;
        return this;
    }

    public ViewActionOptions setReloadable(boolean b) {
        checkNotLocked();
        reloadable = b;
        return this;
    }

    public ViewActionOptions lock() {
        locked = true;
        return this;
    }

    public Class<? extends ResultViewAction> getTargetClass() {
        return targetClass;
    }

    public boolean getSortable() {
        return sortable;
    }

    public boolean getShowsTotals() {
        return showsTotals;
    }

    public boolean getTreeVisible() {
        return treeVisible;
    }

    public boolean getShowsSelf() {
        return showsSelf;
    }

    public boolean isReloadable() {
        return reloadable;
    }

    private void checkNotLocked() {
        // Throws without a message, so only the stack trace shows which setter ran after locking.
        if (locked) throw new IllegalStateException();
    }
}
