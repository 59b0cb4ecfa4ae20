/*
 * Shows the current blocking and waiting recording thresholds in microseconds, with a change link
 * that runs the main frame's change-thresholds action. Values arrive two ways: refresh reads them
 * from the session configuration, and handleEvent takes them from the SnapshotWriter events the
 * constructor subscribes to. The thresholds label provides the baseline that aligns the panel in
 * layouts. listen also registers the panel for the session's events without a type filter.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.gui.BaselinePanel;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.util.NumberFormatUtil;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.source.events.EventHolder;
import com.zendeno.core.source.events.EventSink;
import com.zendeno.core.source.messages.SnapshotWriter;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.model.SessionConfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdPanel extends BaselinePanel implements
        EventSink {
    public static final String CHANGE_LINK_NAME = "changeRecordingThresholdLabel";

    private JLabel thresholdLabel;
    private StyledLabel thresholdsText;
    private HyperlinkButton changeLink;
    private MainFrame frontend;
    
    public RecordingThresholdPanel(final MainFrame frontend) {
        this.frontend = frontend;
        setOpaque(false);
        
        // Subscribes to SnapshotWriter events as soon as the panel is built, before the labels
        // exist. handleEvent defers its work with invokeLater.
        frontend.getSession().addListener(SnapshotWriter.class, this);

        thresholdLabel = new JLabel(MonitorMessages.getMessage("recording.thresholds.label"));
        thresholdLabel.setOpaque(false);
        thresholdsText = new StyledLabel();
        changeLink = new HyperlinkButton("[" + Messages.getMessage("change.link.label") +
            "]", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Delegates to the frame's shared change-thresholds action and passes the
                    // click event through unchanged.
                    frontend.getChangeThresholdsAction().actionPerformed(e);
                }
        });
        changeLink.setName(CHANGE_LINK_NAME);
        
        // With hidemode 3, the change link takes no space while refresh keeps it hidden.
        setLayout(new MigLayout("insets 0, hidemode 3", "[]"));
        add(thresholdLabel);
        add(thresholdsText);
        add(changeLink);
    }

    @Override
    protected JComponent getBaselineComponent() {
        return thresholdLabel;
    }

    @Override
    public void handleEvent(final EventHolder event) {
        // Deferred to the Swing event thread, where the label text can be changed.
        SwingUtilities.invokeLater(() -> {
            // The data is cast to SnapshotWriter, the class this panel was registered for in the
            // constructor.
            SnapshotWriter writer = (SnapshotWriter) event.getData();
            setBlockingWaitingText(writer.getBlockingThreshold(), writer.getWaitingThreshold());
        });
    }

    public void refresh() {
        SessionConfig config = frontend.getSessionConf();
        // With no config, the current text stays as it is, but the link's visibility is still
        // updated below.
        if (config != null) {
            setBlockingWaitingText(config.getBlockingThreshold(), config.getWaitingThreshold());
        }

        // Read-only sessions hide the change link, so the thresholds cannot be changed from here.
        changeLink.setVisible(!frontend.getSession().isReadOnly());
    }

    private void setBlockingWaitingText(int blockingThreshold, int waitingThreshold) {
        StyledLabelBuilder.setStyledText(thresholdsText,
            Messages.getBoldFormatMessage("0.blocking.1.waiting.label",
                formatMicros(blockingThreshold), formatMicros(waitingThreshold)));
    }

    private String formatMicros(int microsThreshold) {
        // Appends a space and the micro sign to the formatted number. For example, 500 becomes
        // "500 µs", with digit grouping left to NumberFormatUtil.
        return NumberFormatUtil.format(microsThreshold) + " \u00b5s";
    }

    @Override
    public int getBaseline(int width, int height) {
        // Uses the same label as getBaselineComponent, so both baseline paths agree.
        return EdtRunner.getBaseline(thresholdLabel, width, height);
    }

    public void listen() {
        // Adds a registration without a class filter, on top of the SnapshotWriter registration
        // made in the constructor.
        frontend.getSession().addListener(this);
    }
}
