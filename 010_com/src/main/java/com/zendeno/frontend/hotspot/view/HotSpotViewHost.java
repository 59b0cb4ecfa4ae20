/*
 * Contract for views that can turn a tree selection into a selection filter for their hosting
 * hot-spot view and supply the callback that receives their results.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.frontend.ui.common.calltree.ViewEvents;
import com.zendeno.frontend.ui.common.calltree.ViewSupport;
import com.zendeno.frontend.controlobject.SelectionFilter;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;

public interface HotSpotViewHost extends ViewSupport, ViewEvents {
    HotSpotView getView();
    /**
     * The implementations here return null when the tree has no selection.
     */
    SelectionFilter createSelectionView();
    SelectionFilter getSelectionView();

    ResultCallback createCallback(boolean refresh, HotspotOption hotspotOption);
}
