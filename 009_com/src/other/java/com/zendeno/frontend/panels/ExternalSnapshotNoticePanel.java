/*
 * Notice panel whose text names the current snapshot's file format, or a generic not-available
 * message when the format is null; restoreState refreshes the text so it follows the snapshot
 * being shown.
 */
package com.zendeno.frontend.panels;

import com.zendeno.core.source.FileFormat;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.selection.SelectionState;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;

public class ExternalSnapshotNoticePanel extends NoticePanel {

    public static final String EXTERNAL_SNAPSHOT_NOTICE_KEY = "externalSnapshotNotice";

    public ExternalSnapshotNoticePanel(SelectionContext context) {
        super(context);
    }

    @Override
    protected String getNoticeText() {
        // The application frame is expected to be a FrontendFrame; the text is rebuilt from its
        // snapshot info on each call.
        FileFormat format = ((FrontendFrame)getContext().getModel().getApplicationFrame()).getSnapshotInfo().getFormat();
        return format == null ? HeapWalkerMessages.getString("view.not.available.label")
                : HeapWalkerMessages.getString("view.not.available.when.viewing.0.snapshots.label", format.getName());
    }

    @Override
    public void restoreState(SelectionState state) {
        super.restoreState(state);
        refreshText();
    }

}
