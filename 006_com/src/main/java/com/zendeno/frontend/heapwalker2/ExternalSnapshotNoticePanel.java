/*
 * Notice panel whose text says the view is not available. It names the session's snapshot file
 * format when one is known, and uses a generic sentence when the format is null.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.comm.FileFormat;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.selection.view.ViewHost;

public class ExternalSnapshotNoticePanel extends HeapWalkerNoticePanel {
    public static final String externalNoticeKey = "externalSnapshotNotice";
    private static final String hprofViewKey = "zendeno.views.heapwalker.hprof";

    public ExternalSnapshotNoticePanel(ViewHost view) {
        super(view);
    }

    @Override
    public String getTitle() {
        return hprofViewKey;
    }

    @Override
    protected String startProgress() {
        FileFormat format = ((FrontendFrame) getView().getHeapWalker().getSession()).getSessionControl().getFileFormat();
        if (format == null) {
            return "This view is not available";
        }
        return "This view is not available when viewing " + format.getLabel() + " snapshots";
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState state) {
        super.onSelectionChanged(state);
        // The button panel is rebuilt after the base handling on every selection change.
        createButtonPanel();
    }
}
