/*
 * Starts a fresh heap dump for the heap walker, optionally after asking whether the current
 * snapshot may be discarded. The question is asked only when confirmDiscard is set and the view
 * panel is visible. Cancelling that question, or cancelling the export options, nulls pendingLoads
 * and stops. Otherwise the chosen options are copied into the view's disabled flags, the primary
 * action is disabled and the dump is requested.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.welneria.framework.gui.OkCancelChoice;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JOptionPane;

public class ReloadSnapshotTask implements Runnable {

    final boolean confirmDiscard;
    final HeapWalkerView view;

    public ReloadSnapshotTask(HeapWalkerView heapWalkerView, boolean confirmDiscard) {
        this.view = heapWalkerView;
        this.confirmDiscard = confirmDiscard;
    }

    @Override
    public void run() {
        if (confirmDiscard) {
            if (view.viewPanel.isVisible() &&
                FrontendUtil.askEnumOption(view.getSession(), "Discard the current snapshot?", OkCancelChoice.OK, OkCancelChoice.CANCEL,
                    JOptionPane.QUESTION_MESSAGE) == OkCancelChoice.CANCEL) {
                view.pendingLoads = null;
                return;
            }
        }

        // The options are shown and wasCancelled is read straight afterwards, so this relies on
        // setShown returning only after the user has answered.
        view.ensureExportOptions();
        view.exportOptions.setShown(true);
        if (view.exportOptions.wasCancelled()) {
            view.pendingLoads = null;
        } else {
            // The flags are stored inverted. For example, an unchecked retained-sizes option sets
            // retainedDisabled to true.
            view.retainedDisabled = !view.exportOptions.isRetainedSizesSelected();
            view.deepDisabled = !view.exportOptions.isRemoveUnreferencedSelected();
            view.primaryAction.setEnabled(false);
            view.requestHeapDump(false, true);
        }
    }
}
