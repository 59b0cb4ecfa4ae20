/*
 * Set of flags for one analysis run plus the action class that made it; the setters chain and,
 * once freeze has been called, each one throws IllegalStateException, so the options stay fixed
 * while an analysis holds them.
 */
package com.zendeno.frontend.analysis.actions;

public class AnalysisOptions
{
    private boolean includeRoot;
    private boolean expandAll;
    private boolean keepSelection;
    private boolean showDetails;

    private Class<? extends AnalysisAction> analysisClass;

    /**
     * Set only by freeze and never reset.
     */
    private boolean frozen;

    public AnalysisOptions(Class<? extends AnalysisAction> analysisClass)
    {
        this.analysisClass = analysisClass;
    }

    public AnalysisOptions setIncludeRoot(boolean includeRoot)
    {
        checkNotFrozen();
        this.includeRoot = includeRoot;
        return this;
    }

    public AnalysisOptions setExpandAll(boolean expandAll)
    {
        checkNotFrozen();
        this.expandAll = expandAll;
        return this;
    }

    public AnalysisOptions setKeepSelection(boolean keepSelection)
    {
        checkNotFrozen();
        this.keepSelection = keepSelection;
        return this;
    }

    public AnalysisOptions setShowDetails(boolean showDetails)
    {
        checkNotFrozen();
        this.showDetails = showDetails;
        return this;
    }

    public AnalysisOptions freeze()
    {
        frozen = true;
        return this;
    }

    public Class<? extends AnalysisAction> getAnalysisClass()
    {
        return analysisClass;
    }

    public boolean isIncludeRoot()
    {
        return includeRoot;
    }

    public boolean isExpandAll()
    {
        return expandAll;
    }

    public boolean isKeepSelection()
    {
        return keepSelection;
    }

    public boolean isShowDetails()
    {
        return showDetails;
    }

    private void checkNotFrozen()
    {
        if (frozen)
            throw new IllegalStateException();
    }
}
