package com.zendeno.frontend.views.cpu.calltree2;

import com.zendeno.frontend.tree.view.TreeViewMode;

/**
 * Receives the view mode chosen in a thread filter bar; a thread time view hands itself to the bar
 * when it supports more than one view mode.
 */
public interface InitialSelection {

    void setDisplayMode(TreeViewMode mode);
}
