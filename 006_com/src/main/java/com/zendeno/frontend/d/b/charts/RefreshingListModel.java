/*
 * List model whose interval-added and interval-removed events are suppressed, so listeners see
 * changes only through fireContentsChangedLater. That method hands a ContentsChangeNotifier to
 * FrontendUtil.invokeSafely, which fires one contents-changed event over the whole list.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.DefaultListModel;

public class RefreshingListModel extends DefaultListModel {

    public void fireContentsChangedLater() {
        FrontendUtil.invokeSafely(new ContentsChangeNotifier(this));
    }

    // redeclared so that ContentsChangeNotifier in this package may call it
    @Override
    protected void fireContentsChanged(Object source, int index0, int index1) {
        super.fireContentsChanged(source, index0, index1);
    }

    /**
     * Deliberately empty: single insertions fire no event; changes are reported in bulk.
     */
    @Override
    protected void fireIntervalAdded(Object source, int index0, int index1) {
    }

    @Override
    protected void fireIntervalRemoved(Object source, int index0, int index1) {
    }

}
