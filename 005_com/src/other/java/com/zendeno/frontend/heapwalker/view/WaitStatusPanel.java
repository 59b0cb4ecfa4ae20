/*
 * Shows a centered wait indicator with a progress bar while the heap walker is busy, updated from
 * progress events. setProgress moves each update onto the event thread; a null phase falls back to
 * a generic indeterminate state, a percentage of -1 makes the bar indeterminate, and any other
 * percentage is shown as given along with the phase's status and option text. The skip action asks
 * the frontend settings to skip the wait.
 */
package com.zendeno.frontend.heapwalker.view;

import com.welneria.framework.gui.ProgressPanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.events.ProgressOption;
import com.zendeno.core.events.ProgressState;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.WaitPanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.HeapWalkerView;

import net.miginfocom.swing.MigLayout;

public class WaitStatusPanel
        extends HeapWalkerView {
    private WaitPanel waitIndicator;

    public WaitStatusPanel(DescriptionContext walker) {
        super(walker);
        initIndicator();
        layoutPanel();
    }

    private void initIndicator() {
        waitIndicator = new WaitPanel();
        // The skip action reads the frontend from the walker at click time and calls skipWait on
        // its settings.
        waitIndicator.setSkipAction(
                () -> ((FrontendContext) getWalker().getFrontend()).
                        getSettings().skipWait());
    }

    private void layoutPanel() {
        // Centers the single indicator both horizontally and vertically in the panel.
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
        add(waitIndicator);
    }

    public void setProgress(final ProgressInfo progress) {
        SwingUtils.runLater(() -> applyProgress(progress));
    }

    private void applyProgress(ProgressInfo progress) {
        ProgressState state = progress.getPhase();
        if (state == null) {
            showWaitStatus();
        } else {
            ProgressPanel pbar = waitIndicator.getProgressBar();
            // -1 means the percentage is unknown: the bar is reset to zero and set to
            // indeterminate.
            if (progress.getPercent() == -1) {
                pbar.setProgressValue(0);
                pbar.setIndeterminate(true);
            } else {
                pbar.setIndeterminate(false);
                pbar.setProgressValue(progress.getPercent());
            }
            pbar.setStatusText(state.getMessageKey());
            ProgressOption op = state.getOption();
            waitIndicator.setMessage(op.getText());
            waitIndicator.setMessage(EventBus.formatOption(op));
            revalidate();
        }
    }

    public void showWaitStatus() {
        ProgressPanel pbar = waitIndicator.getProgressBar();
        pbar.setProgressValue(0);
        pbar.setIndeterminate(true);
        pbar.setStatusText(HeapWalkerMessages.getString("heap.walker.wait.status.label"));
        // The message is cleared and the skip control hidden, leaving only the generic status text
        // on an indeterminate bar.
        waitIndicator.setMessage((String) null);
        waitIndicator.setSkipVisible(false);
    }
}
