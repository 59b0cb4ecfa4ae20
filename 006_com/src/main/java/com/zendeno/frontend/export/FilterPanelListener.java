/*
 * Removal callback bound to the filter combo box. After any entry is removed, it hands the panel's
 * remaining filter list to applyFilters again.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.RemovalListener;

class FilterPanelListener implements RemovalListener {
    final ViewFilterPanel panel;

    FilterPanelListener(ViewFilterPanel p) {
        panel = p;
    }

    @Override
    public void onRemoved(int removedIndex) {
        panel.applyFilterList();
    }
}
