/*
 * Shows a session's overhead score as a progress bar in a titled Performance section, with a
 * subtitle from the subclass beneath it. update recomputes an OverheadCalculator and pushes its
 * log score into the bar.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.export.RecordingProfile;
import com.zendeno.settings.SessionConfig;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * A super-class for panels that show an overhead score.
 */
abstract public class OverheadPanel extends JPanel {
    private JProgressBar progressBar;


    protected OverheadPanel() {
        createProgressBar();
        // Must follow createProgressBar because buildLayout adds the bar; buildLayout also calls
        // getSubtitle while subclass fields are still uninitialized.
        buildLayout();
    }

    protected abstract String getSubtitle();


    private void createProgressBar() {
        progressBar = new JProgressBar();
    }


    private void buildLayout() {
        setLayout(new MigLayout("wrap, insets 0", "[]unrel[grow]", "[]unrel[]"));

        SwingLafUtils.setTitledBorder(this, "Performance");

        add(new JLabel("Overhead:"));
        add(progressBar, "growx");

        // skip leaves the first column empty, so the subtitle sits under the bar in the growing
        // column.
        add(new PlainTextArea(getSubtitle()), "skip, growx");
    }

    public void update(SessionConfig sessionConf, RecordingProfile settings) {
        OverheadCalculator calculator = OverheadCalculator.create(sessionConf, settings);
        // JProgressBar clamps the value to its default 0 to 100 range.
        progressBar.setValue(calculator.getLogScore());
    }
}
