/*
 * Shows a one-line summary of the blocking and waiting recording thresholds in microseconds,
 * followed by a [Change] link to the frame's recording threshold action. The text is updated from
 * ThresholdData events, which the constructor subscribes to, or by refresh from the session's
 * stored monitor settings.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.event.ProfilingEvent;
import com.zendeno.core.comm.event.ProfilingListener;
import com.zendeno.core.comm.snapshot.ThresholdData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.MonitorHistorySettings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdPanel extends JPanel implements ProfilingListener {
    public static final String CHANGE_LABEL_NAME = "changeRecordingThresholdLabel";

    private JLabel prefixLabel;
    private StyledLabel thresholdText;
    private ActionButton changeLink;
    private SessionFrame frontend;

    public RecordingThresholdPanel(final SessionFrame frontend) {
        this.frontend = frontend;
        setOpaque(false);

        frontend.getController().addCommandListener(ThresholdData.class, this);

        this.prefixLabel = new JLabel("Recording thresholds: ");
        prefixLabel.setOpaque(false);
        thresholdText = new StyledLabel();
        // The frame's action is looked up on each click, not at construction.
        changeLink = new ActionButton("[Change]", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frontend.getRecordingThresholdAction().actionPerformed(e);
            }
        });
        changeLink.setName(CHANGE_LABEL_NAME);

        // One column per component added below, with no outer insets.
        setLayout(new MigLayout("insets 0",
                "[][][]"));


        add(prefixLabel);
        add(thresholdText);
        add(changeLink);


    }

    @Override
    public void profilingDataAvailable(final ProfilingEvent event) {
        // Posted with invokeLater so the label changes on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            ThresholdData data = (ThresholdData) event.getData();
            updateText(data.getBlockingThreshold(), data.getWaitingThreshold());
        });
    }

    /**
     * Does nothing while the frame has no session config.
     */
    public void refresh() {
        SessionConfig conf = frontend.getSessionConf();
        if (conf != null) {
            MonitorHistorySettings historySettings = conf.getLocksView();
            updateText(historySettings.getBlockingThreshold(), historySettings.getWaitingThreshold());
        }
    }

    /**
     * Builds StyledLabelBuilder markup in which {text:b} is bold: "{B µs:b} blocking / {W µs:b}
     * waiting ", where B and W are formatted by formatNumber.
     */
    private void updateText(int blockingThreshold, int waitingThreshold) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(FrontendApplication.formatNumber(blockingThreshold));
        sb.append(" \u00b5s:b} blocking / ");
        sb.append("{");
        sb.append(FrontendApplication.formatNumber(waitingThreshold));
        sb.append(" \u00b5s:b} waiting ");
        StyledLabelBuilder.setStyledText(thresholdText, sb.toString());
    }

    /**
     * Uses the prefix label's baseline, so the panel lines up with neighbouring text in
     * baseline-aligned layouts.
     */
    @Override
    public int getBaseline(int width, int height) {
        return SwingLafUtils.getBaselineSafe(prefixLabel, width, height);
    }

}
