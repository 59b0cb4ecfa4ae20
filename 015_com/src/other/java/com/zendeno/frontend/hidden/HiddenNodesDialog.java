/*
 * Shows the currently hidden elements of a thread tree view in a list that cannot be reordered and
 * has no filter field. Several entries can be selected at once to be shown again, and each is
 * drawn by the hidden-node renderer.
 */
package com.zendeno.frontend.hidden;

import com.welneria.framework.gui.ListDialog;
import com.welneria.framework.gui.ListUtils;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class HiddenNodesDialog extends ListDialog<HiddenNodeFilter> {
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;
    private ThreadTreeView view;

    public HiddenNodesDialog(ResourceStrings strings, ThreadTreeView view) {
        super(strings, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", WIDTH, HEIGHT);
        this.view = view;
    }

    public ThreadTreeView getView() {
        return view;
    }

    @Override
    protected boolean isReorderable() {
        return false;
    }

    @Override
    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void createComponents() {
        // The list exists only after the superclass has created its components, so the renderer is
        // installed afterwards.
        super.createComponents();
        ListUtils.installRenderer(getList(), new HiddenNodeRenderer());
    }

    @Override
    protected boolean isFilterVisible() {
        return false;
    }
}
