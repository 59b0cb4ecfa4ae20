/*
 * Wraps a HeapWalkerView as this panel's context and hands it back through getSnapshotModel, cast
 * back to HeapWalkerView.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.common.widgets.info.BaseViewPanel;

public class SnapshotView extends BaseViewPanel<SessionFrame> {

    public SnapshotView(HeapWalkerView model) {
        super(model);
    }

    /**
     * The cast holds because the only constructor passes a HeapWalkerView to the base class as the
     * context.
     */
    public HeapWalkerView getSnapshotModel() {
        return (HeapWalkerView) getContext();
    }
}
