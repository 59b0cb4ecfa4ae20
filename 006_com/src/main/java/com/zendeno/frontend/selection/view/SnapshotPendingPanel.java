/*
 * Placeholder heap-walker panel shown while a heap snapshot is prepared: a centered progress panel
 * whose bar, status text, hint message and Skip button follow incoming progress events. setResult
 * passes each event to ShowResultTask through FrontendUtil.invokeSafely, and that task calls
 * showResult. An event without a progress state falls back to the showPending display. Skip closes
 * the session stream through UseHeapWalkerTask.
 */
package com.zendeno.frontend.selection.view;

import com.welneria.framework.gui.ProgressPanel;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressCategory;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.heapwalker.HeapWalkerSession;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import net.miginfocom.swing.MigLayout;

public class SnapshotPendingPanel extends HeapWalkerSession {

    private com.zendeno.frontend.ui.ProgressPanel heapView;

    public SnapshotPendingPanel(HeapWalkerView heapWalker) {
        super(heapWalker);
        createComponents();
        layoutPanel();
    }

    private void createComponents() {
        heapView = new com.zendeno.frontend.ui.ProgressPanel();
        heapView.setOnSkip(new UseHeapWalkerTask(this));
    }

    private void layoutPanel() {
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
        add(heapView);
    }

    public void setResult(ProgressAvailableEvent event) {
        FrontendUtil.invokeSafely(new ShowResultTask(this, event));
    }

    final void showResult(ProgressAvailableEvent progressAvailableEvent) {
        ProgressState progressState = progressAvailableEvent.getProgressState();
        if (progressState == null) {
            showPending();
        } else {
            com.welneria.framework.gui.ProgressPanel progressPanel = heapView.getProgress();
            // A progress of -1 means the amount is unknown, so the bar is reset to 0 and made
            // indeterminate.
            if (progressAvailableEvent.getProgress() == -1) {
                progressPanel.setProgressValue(0);
                progressPanel.setIndeterminate(true);
            } else {
                progressPanel.setIndeterminate(false);
                progressPanel.setProgressValue(progressAvailableEvent.getProgress());
            }
            progressPanel.setStatusText(progressState.getDescription());
            ProgressCategory category = progressState.getCategory();
            // The Skip button appears only for interactive categories; the INTERACTIVE hint text
            // refers to it.
            heapView.setSkipVisible(category.isInteractive());
            // The event's own message is joined with a category hint that tells how the step can
            // be avoided.
            heapView.setMessage(ProfilingSessionController.joinMessages(progressAvailableEvent.getMessage(), describeOption(category)));
            revalidate();
        }
    }

    /**
     * Categories other than the three listed give null, so only the event's message is passed on.
     */
    private String describeOption(ProgressCategory category) {
        switch (category) {
            case OPTION:
                return "<small>You can skip this step by adjusting the overhead options in the heap walker options dialog.</small>";

            case GENERAL_SETTING:
                return "<small>You can skip this step by customizing the heap dump analysis type in General Settings -> Snapshots.</small>";

            case INTERACTIVE:
                return "<small>You can skip this step by clicking the <b>Skip</b> button to the right or by adjusting the overhead options in the heap walker options dialog.</small>";
        }
        return null;
    }

    /**
     * Resets to the initial state: an indeterminate bar at 0, a fixed status text, no message and
     * no Skip button.
     */
    public void showPending() {
        ProgressPanel progressPanel = heapView.getProgress();
        progressPanel.setProgressValue(0);
        progressPanel.setIndeterminate(true);
        progressPanel.setStatusText("Creating a snapshot of the heap");
        heapView.setMessage((String) null);
        heapView.setSkipVisible(false);
    }

}
