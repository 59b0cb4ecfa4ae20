/*
 * Shows a titled performance panel with an overhead progress bar and a caption supplied by the
 * subclass, and refills the bar from a new estimate on request.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.WrappingLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.general.ProfileOptions;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public abstract class OverheadPanel extends JPanel {

    private JProgressBar overheadBar;

    protected OverheadPanel() {
        // layoutComponents calls the abstract getCaption from this constructor, before a
        // subclass's own fields are initialized, so getCaption must not rely on them.
        createBar();
        layoutComponents();
    }

    protected abstract String getCaption();

    private void createBar() {
        overheadBar = new JProgressBar();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("wrap, insets 0", "[]unrel[grow]", "[]unrel[]"));
        EditorUiUtils.setTitledBorder(this, "Performance");
        add(new JLabel("Overhead:"));
        add(overheadBar, "growx");
        add(new WrappingLabel(getCaption()).getComponent(), "skip, growx");
    }

    public void updateOverhead(SessionConfig settings, ProfileOptions profile) {
        OverheadEstimate overhead = OverheadEstimate.create(settings, profile);
        // Each call builds a new estimate from the session and the profile options; profile may be
        // null.
        overheadBar.setValue(overhead.getPercentage());
    }
}
