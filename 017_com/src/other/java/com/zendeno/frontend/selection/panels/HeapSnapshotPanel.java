/*
 * Shows a centred WaitingPanel while a heap snapshot is being created and feeds its progress
 * indicator from ProgressInfo updates. showProgressUpdate passes each update to
 * FrontendApplication.runOnEventThread as a Runnable, and applyProgress then sets the value,
 * indeterminate mode and texts. An update with no status falls back to showCreatingMessage.
 */
package com.zendeno.frontend.selection.panels;

import com.uikit.core.components.ProgressView;
import com.zendeno.core.comm.progress.HeapInfo;
import com.zendeno.core.comm.progress.ProgressInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.panels.WaitingPanel;
import com.zendeno.frontend.heap.DumpContext;
import com.zendeno.frontend.heap.HeapPanel;

import net.miginfocom.swing.MigLayout;

public class HeapSnapshotPanel extends HeapPanel
{
    private WaitingPanel heapView;

    public HeapSnapshotPanel(DumpContext dumpContext)
    {
        super(dumpContext);
        createHeapView();
        layoutView();
    }

    private void createHeapView()
    {
        heapView = new WaitingPanel();
    }

    private void layoutView()
    {
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
        add(heapView);
    }

    public void showProgressUpdate(final ProgressInfo info)
    {
        FrontendApplication.runOnEventThread(new Runnable()
        {
            public void run()
            {
                applyProgress(info);
            }
        });
    }

    private void applyProgress(ProgressInfo info)
    {
        HeapInfo heapInfo = info.getStatus();
        if (heapInfo == null)
            showCreatingMessage();
        else
        {
            ProgressView view = heapView.getIndicator();
            // A progress of -1 switches the indicator to indeterminate mode with the value reset
            // to 0; any other value is shown as it is.
            if (info.getProgress() == -1)
            {
                view.setValue(0);
                view.setIndeterminate(true);
            }
            else
            {
                view.setIndeterminate(false);
                view.setValue(info.getProgress());
            }

            // For a nested status, the parent's text becomes the main line and this status's own
            // text becomes the detail line.
            if (heapInfo.getParent() == null)
                view.setText(heapInfo.getText());
            else
            {
                view.setText(heapInfo.getParent().getText());
                view.setDetailText(heapInfo.getText());
            }
        }
    }

    public void showCreatingMessage()
    {
        ProgressView view = heapView.getIndicator();
        view.setValue(0);
        view.setIndeterminate(true);
        view.setText("Creating a snapshot of the heap");
    }
}
