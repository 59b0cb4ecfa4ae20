/*
 * Notice panel shown in place of a heap walker view when retained size calculation is disabled.
 * The notice text is the same for every view; only the title key varies with viewName.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.selection.view.ViewHost;

public class RetainedSizeNoticeView
        extends HeapWalkerNoticePanel
{
    public static final String VIEW_ID = "retainedSizeNotice";
    private static final String KEY_PREFIX = "zendeno.views.heapwalker.";
    private static final String DEPENDENCY_SUFFIX = ".retainedSizeDependency";
    private String viewName;

    /**
     * viewName is assigned after super returns, so anything the superclass constructor reaches
     * that reads it sees null; getTitle would then give
     * "zendeno.views.heapwalker.null.retainedSizeDependency".
     */
    public RetainedSizeNoticeView(ViewHost host, String viewName) {
        super(host);
        this.viewName = viewName;
    }

    /**
     * A key built from the view name: viewName "x" gives
     * "zendeno.views.heapwalker.x.retainedSizeDependency".
     */
    @Override
    public String getTitle() {
        return KEY_PREFIX + viewName + DEPENDENCY_SUFFIX;
    }

    @Override
    protected String startProgress() {
        return "This view is not available when retained size calculation has been disabled";
    }
}
