/*
 * Shared fluent settings for tree builders: each setter returns this cast to T, and the merge
 * filter goes to the builder's own MergedTreeBuilder.
 */
package com.zendeno.core.calltree;

@SuppressWarnings("unchecked")
public abstract class TreeBuilderBase<T extends TreeBuilderBase> extends TreeFilterBase<T>
{
    protected final MergedTreeBuilder merger = new MergedTreeBuilder();
    protected boolean mergeEnabled = true;
    protected boolean collapseEnabled = true;

    /**
     * Puts the mapper on the internal merger, not on this builder itself.
     */
    public T setFilter(CallTreeMapper filter) {
        merger.setTreeFilter(filter);
        return (T)this;
    }

    public T setMergeEnabled(boolean mergeEnabled) {
        this.mergeEnabled = mergeEnabled;
        return (T)this;
    }

    public T setCollapseEnabled(boolean collapseEnabled) {
        this.collapseEnabled = collapseEnabled;
        return (T)this;
    }
}
