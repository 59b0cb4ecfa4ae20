/*
 * Centred wait view that mirrors request events onto a ProgressPanel with a skip button. Events
 * from any thread are applied on the event thread. An event without a kind shows the snapshot
 * creation state; any other event sets the progress, the status text, the skip visibility and a
 * message joined with a hint chosen by the step's skip reason.
 */
package com.zendeno.frontend.heapwalker.selection;

import com.zendeno.core.comm.progress.CommEventKind;
import com.zendeno.core.comm.progress.RequestEvent;
import com.zendeno.core.comm.progress.SkipReason;
import com.zendeno.frontend.ui.ProgressPanel;
import com.zendeno.frontend.heap.walker.FrontendView;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.SessionController;

import net.miginfocom.swing.MigLayout;

public class SnapshotStepPanel extends FrontendView
{
    private ProgressPanel waitPanel;

    public SnapshotStepPanel(HeapWalkerView owner)
    {
        super(owner);
        initWaitPanel();
        initLayout();
    }

    private void initWaitPanel()
    {
        waitPanel = new ProgressPanel();
        // Skip asks the session controller to skip its current step.
        waitPanel.setOnSkip(new Runnable()
        {
            public void run()
            {
                getHeapWalker().getSession().getController().skipCurrentStep();
            }

        });
    }

    private void initLayout()
    {
        // Centres the single wait panel both horizontally and vertically.
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));

        add(waitPanel);
    }

    public void onEvent(final RequestEvent event)
    {
        GuiHelper.runOnEventThread(new Runnable()
        {
            public void run()
            {
                updateFromEvent(event);
            }
        });
    }

    private void updateFromEvent(RequestEvent e)
    {
        CommEventKind a = e.getKind();

        if (a == null)
        {
            showCreatingSnapshot();
        }
        else
        {
            com.welneria.framework.gui.ProgressPanel progress = waitPanel.getProgress();

            // Only exactly -1 means no estimate, which switches to an indeterminate bar reset to
            // 0. Every other value, including other negatives, is set as the bar value.
            if (e.getProgress() == -1)
            {
                progress.setProgressValue(0);
                progress.setIndeterminate(true);
            }
            else
            {
                progress.setIndeterminate(false);
                progress.setProgressValue(e.getProgress());
            }

            progress.setStatusText(a.getDescription());
            SkipReason skipReason = a.getSkipReason();
            // The Skip button is shown only when the skip reason is skippable, and the hint added
            // to the message matches that reason.
            waitPanel.setSkipVisible(skipReason.isSkippable());
            waitPanel.setMessage(SessionController.joinMessages(e.getMessage(), getSkipHint(skipReason)));
            // Lays the panel out again, since a new message or skip visibility can change its
            // size.
            revalidate();
        }
    }

    private String getSkipHint(SkipReason skipReason)
    {
        // Reasons other than the three listed give no hint, so the event's message is joined with
        // null.
        switch (skipReason)
        {
            case OPTION:
                return "<small>You can skip this step by adjusting the overhead options in the heap walker options dialog.</small>";

            case GENERAL_SETTING:
                return "<small>You can skip this step by customizing the heap dump analysis type in General Settings -> Snapshots.</small>";

            case INTERACTIVE:
                return "<small>You can skip this step by clicking the <b>Skip</b> button to the right or by adjusting the " +
                       "overhead options in the heap walker options dialog.</small>";

            default:
                return null;
        }
    }

    /**
     * Resets to an indeterminate bar at 0 with no message and no skip button; used for events
     * without a kind.
     */
    public void showCreatingSnapshot()
    {
        com.welneria.framework.gui.ProgressPanel progress = waitPanel.getProgress();

        progress.setProgressValue(0);
        progress.setIndeterminate(true);
        progress.setStatusText("Creating a snapshot of the heap");
        waitPanel.setMessage(null);
        waitPanel.setSkipVisible(false);
    }

}
