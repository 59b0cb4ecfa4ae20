/*
 * Holds five boolean options and a target node type for an analysis action, filled through chained
 * setters and then locked. Each setter checks the lock first, so after freeze any setter throws
 * IllegalStateException, while the getters keep working.
 */
package com.zendeno.frontend.actions3;

public class ActionSettings {
    /**
     * All five flags start false, and only the setters change them.
     */
    private boolean keepRecursions, applyFilter, mergeNodes, showCounts, expandAll;
    private Class<? extends NodeModel> targetType;
    /**
     * Only freeze sets this, and nothing clears it, so the lock cannot be undone.
     */
    private boolean frozen;

    /**
     * targetType has no setter, so the value given here is what getTargetType returns for the
     * object's whole life.
     */
    public ActionSettings(Class<? extends NodeModel> targetType) {
        this.targetType = targetType;
    }

    public ActionSettings setKeepRecursions(boolean keepRecursions) {
        checkNotFrozen();
        this.keepRecursions = keepRecursions;
        return this;
    }

    public ActionSettings setApplyFilter(boolean applyFilter) {
        checkNotFrozen();
        this.applyFilter = applyFilter;
        return this;
    }

    public ActionSettings setMergeNodes(boolean mergeNodes) {
        checkNotFrozen();
        this.mergeNodes = mergeNodes;
        return this;
    }

    public ActionSettings setShowCounts(boolean showCounts) {
        checkNotFrozen();
        this.showCounts = showCounts;
        return this;
    }

    public ActionSettings setExpandAll(boolean expandAll) {
        checkNotFrozen();
        this.expandAll = expandAll;
        return this;
    }

    public ActionSettings freeze() {
        this.frozen = true;
        return this;
    }

    public Class<? extends NodeModel> getTargetType() {
        return targetType;
    }

    public boolean isKeepRecursions() {
        return keepRecursions;
    }

    public boolean isApplyFilter() {
        return applyFilter;
    }

    public boolean isMergeNodes() {
        return mergeNodes;
    }

    public boolean isShowCounts() {
        return showCounts;
    }

    public boolean isExpandAll() {
        return expandAll;
    }

    private void checkNotFrozen() {
        if (frozen) {
            throw new IllegalStateException();
        }
    }
}
