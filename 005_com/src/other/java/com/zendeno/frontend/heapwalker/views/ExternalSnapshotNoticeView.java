/*
 * A notice tab shown instead of a view that cannot be displayed for the current snapshot. Its
 * message names the snapshot's agent type when one is known and falls back to a generic message
 * when the agent type is null. Each refresh rebuilds the button panel after the base refresh.
 */
package com.zendeno.frontend.heapwalker.views;

import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.view.ProfileView;

public class ExternalSnapshotNoticeView extends NoticeTab {
    public static final String EXTERNAL_SNAPSHOT_NOTICE_NAME = "externalSnapshotNotice";

    public ExternalSnapshotNoticeView(ProfileView profileView) {
        super(profileView);
    }

    protected String showProgress() {
        AgentType agentType = ((FrontendContext) getProfileView().getSection().getContext()).getSnapshotInfo().getAgentType();
        if (agentType == null) {
            return HeapWalkerMessages.getString("view.not.available.label");
        } else {
            return HeapWalkerMessages.getString("view.not.available.when.viewing.0.snapshots.label", new Object[]{agentType.getLabel()});
        }
    }

    public void onRefresh(StepMarker stepMarker) {
        super.onRefresh(stepMarker);
        createButtonPanel();
    }
}
