/*
 * Titled panel that shows an overhead label, a progress bar and a status line whose text the
 * subclass supplies. update recomputes the session overhead estimate, blended with the recording
 * when one is given, and puts it into the bar.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.StatusLabel;
import com.zendeno.backend.SessionConfig;
import com.zendeno.backend.recording.Recording;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public abstract class PerformancePanel extends JPanel {
    private JProgressBar progressBar;

    protected PerformancePanel() {
        createProgressBar();
        layoutComponents();
    }

    /**
     * Called from the constructor before any subclass fields are initialized, so implementations
     * must not depend on them.
     */
    protected abstract String getStatusText();

    private void createProgressBar() {
        progressBar = new JProgressBar();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("wrap, insets 0", "[]unrel[grow]", "[]unrel[]"));
        GuiUtils.setTitledBorder(this, FrontendMessages.getMessage("performance.title"));
        add(new JLabel(FrontendMessages.getMessage("overhead.label")));
        add(progressBar, "growx");
        add(new StatusLabel(getStatusText()).create(), "skip, growx");
    }

    public void update(SessionConfig session, Recording recording) {
        SessionOverheadEstimator estimate = SessionOverheadEstimator.create(session, recording);
        // The estimate runs from 0 to 100, matching the progress bar's default range.
        progressBar.setValue(estimate.getEstimate());
    }
}
