/*
 * Notice panel that tells the user this heap walker view is unavailable, naming the agent type of
 * the session's controller when one is known. startProgress supplies the text, and restoreState
 * rebuilds the box panel after every state restore.
 */
package com.zendeno.frontend.views4;

import com.zendeno.core.session.AgentType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.view.main.HeapWalkerView;

public class ExternalSnapshotNoticePanel extends NoticePanel {

    public static final String externalNoticeName = "externalSnapshotNotice";

    public ExternalSnapshotNoticePanel(HeapWalkerView heapWalkerView) {
        super(heapWalkerView);
    }

    @Override
    protected String startProgress() {
        SessionFrame sessionFrame = (SessionFrame)getHeapWalkerView().getSessionPanel().getOwnerWindow();
        AgentType type = sessionFrame.getController().getAgentType();
        // Without an agent type the message carries no type name.
        if (type == null){
            return "This view is not available";
        } else {
            return "This view is not available when viewing " + type.getDisplayName() + " snapshots";
        }
    }

    @Override
    public void restoreState(HeapSelection state) {
        super.restoreState(state);
        createBoxPanel();
    }
}
