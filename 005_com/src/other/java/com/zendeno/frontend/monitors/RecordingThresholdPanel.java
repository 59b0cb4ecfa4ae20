/*
 * Shows the current blocking and waiting recording thresholds in microseconds, with a change link
 * that runs the frontend's threshold action. Values come from two paths: snapshot headers
 * delivered to onData after the constructor registers the panel as a listener, and the session
 * configuration read by refresh. Both paths end in setThresholdText. The registration lasts until
 * unregisterListener is called, so an owner that drops the panel should call it.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.InfoPanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.NumberFormatter;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdPanel extends InfoPanel implements DataListener {

    /**
     * Component name given to the change link, so the link can be found by name in the component
     * tree.
     */
    public static final String CHANGE_THRESHOLD_LABEL_NAME = "changeRecordingThresholdLabel";

    private JLabel thresholdsLabel;
    private StyledLabel valueLabel;
    private HyperlinkButton changeButton;
    private FrontendContext controller;

    public RecordingThresholdPanel(final FrontendContext frontend) {
        super();
        this.controller = frontend;
        setOpaque(false);
        // Registering here means data can arrive before the panel is shown. onData therefore
        // defers all of its work to the event thread.
        frontend.getDataProvider().addListener(SnapshotHeader.class, this);
        thresholdsLabel = new JLabel(MonitorMessages.getString("recording.thresholds.label"));
        thresholdsLabel.setOpaque(false);
        valueLabel = new StyledLabel();
        changeButton = new HyperlinkButton("[" + Messages2.getString("change.link.label") + "]",
            new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The threshold action is fetched from the frontend on each click, not
                    // captured at construction.
                    frontend.getThresholdAction().actionPerformed(e);
                }
            });
        changeButton.setName(CHANGE_THRESHOLD_LABEL_NAME);
        // hidemode 3 lets the change link drop out of the layout when refresh hides it.
        setLayout(new MigLayout("insets 0, hidemode 3", "[]"));
        add(thresholdsLabel);
        add(valueLabel);
        add(changeButton);
    }

    @Override
    protected JComponent getContentComponent() {
        return thresholdsLabel;
    }

    @Override
    public void onData(DataEvent event) {
        SwingUtilities.invokeLater(() -> {
            SnapshotHeader snapshot = (SnapshotHeader) event.getData();
            // The header's blocking and waiting counts are shown as the two threshold values.
            setThresholdText(snapshot.getBlockingCount(), snapshot.getWaitingCount());
        });
    }

    public void refresh() {
        SessionConfig2 sessionConf = controller.getSessionConf();
        // Without a session configuration the text is left unchanged, but the link's visibility is
        // still updated.
        if (sessionConf != null) {
            int blockingThreshold = sessionConf.getBlockingThreshold();
            int waitingThreshold = sessionConf.getWaitingThreshold();
            setThresholdText(blockingThreshold, waitingThreshold);
        }
        // The change link is hidden whenever monitoring is disabled.
        changeButton.setVisible(controller.getDataProvider().isMonitoringDisabled() == false);
    }

    private void setThresholdText(int blocking, int waiting) {
        StyledLabelBuilder.setStyledText(valueLabel,
            Messages2.getFormatted("0.blocking.1.waiting.label", formatMicros(blocking),
                formatMicros(waiting)));
    }

    private String formatMicros(int micros) {
        // For example, 1500 becomes the formatted number followed by a space and the micro sign.
        return NumberFormatter.formatLong(micros) + " \u00b5s";
    }

    @Override
    public int getBaseline(int width, int height) {
        // Uses the leading label's baseline, so the panel lines up with text placed beside it.
        return SwingUtils.getBaselineSafe(thresholdsLabel, width, height);
    }

    public void unregisterListener() {
        controller.getDataProvider().removeListener(this);
    }
}
