/*
 * Titled Performance panel that shows the estimated profiling overhead as a progress bar, above an
 * explanatory text supplied by the subclass. updateOverhead recomputes the estimate from the
 * session and feature set and sets the bar to it.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.session.Session;
import com.zendeno.settings.FeatureSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public abstract class OverheadPanel extends JPanel {
    private JProgressBar progressBar;

    protected abstract String getTitle();

    protected OverheadPanel() {
        // The bar must exist before layout adds it. Layout runs inside this constructor and calls
        // getTitle, so subclass fields are not yet assigned when getTitle runs.
        createProgressBar();
        layoutComponents();
    }

    private void createProgressBar() {
        progressBar = new JProgressBar();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("wrap", "[]unrel[grow]", "[]unrel[]"));
        setBorder(BorderFactory.createTitledBorder("Performance"));
        add(new JLabel("Overhead:"));
        add(progressBar, "growx");
        add(new WrappingTextLabel(getTitle()).useSmallerFont(), "skip, growx");
    }

    public void updateOverhead(Session sessionConfig, FeatureSet loader) {
        ProfilingOverheadEstimator estimator = ProfilingOverheadEstimator.estimate(sessionConfig, loader);
        progressBar.setValue(estimator.getEstimatedOverhead());
    }
}
