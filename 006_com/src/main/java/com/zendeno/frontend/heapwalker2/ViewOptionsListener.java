/*
 * Listener for the grouping and filter-mode combo boxes. Unless ignoreEvents is set, it rebuilds
 * the active sub-view and empties the hidden one, so no view keeps data computed under the old
 * options. It then calls onShow to refresh.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.model.CallNode2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewOptionsListener implements ActionListener {
    final AllocationsView owner;

    ViewOptionsListener(AllocationsView allocationsView) {
        owner = allocationsView;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (!owner.ignoreEvents) {
            if (owner.activeView == owner.treeView) {
                // The next data is shown again (refreshIfChanged requests it).
                owner.treeView.setRefreshEnabled(true);
                owner.treeView.rebuildTree();
            } else {
                owner.treeView.updateTree((CallNode2) null);
            }
            if (owner.activeView == owner.hotspotView) {
                // The hot spot view is only flagged for a pending refresh here, not rebuilt
                // directly.
                owner.hotspotView.setPendingRefresh(true);
                owner.hotspotView.setRefreshEnabled(true);
            } else {
                owner.hotspotView.updateTree((CallNode2) null);
            }

            owner.onShow();
        }
    }
}
