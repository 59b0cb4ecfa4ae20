/*
 * Adds a hidden notice to a probe panel saying Kafka Streams were detected but are not recorded,
 * with a link that enables their recording. add() builds the notice row and stores it as a client
 * property of the parent panel. refreshComponents() shows the row only in a live session whose
 * Kafka probe settings do not record streams yet. After the user confirms, the link sets the
 * record-streams flag, marks the context out of date, refreshes the view and has the frame apply
 * the settings for this view.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.PanelSection;
import com.zendeno.agent.probe.kafka.KafkaConfigBase;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.ProfilerFrame;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class KafkaStreamsSection implements PanelSection {

    /**
     * Client-property key under which the notice row is stored on the parent panel.
     */
    private static final String STREAMS_PANEL_KEY = "streamsPanel";

    private final SessionContext context;

    public KafkaStreamsSection(SessionContext context) {
        this.context = context;
    }

    @Override
    public void add(JPanel parentPanel) {
        JLabel label = new JLabel(ProbeMessages.getString("kafka.streams.detected.label"));
        label.setIcon(GuiHelper.INFO_ICON);
        HyperlinkButton enableLink = new HyperlinkButton(ProbeMessages.getString("enable.kafka.streams.label"), event -> onEnableClicked());
        // The row is non-opaque so the parent panel's background shows through it.
        JPanel p = new JPanel(new MigLayout("insets rel 0 0 0"));
        p.setOpaque(false);
        p.add(label);
        p.add(new HelpLabel(ProbeMessages.text("kafka.streams.enable.tooltip",
                "Kafka streams can produce a lot of secondary messages, so they are not recorded by default.\n<p>\nIf your business logic is implemented inside Kafka Streams, you can enable recording in the probe settings.\nNote that due to the asynchronous nature of Kafka Streams, the call tree splits may not contain all associated code that is\ntriggered by stream operations.\n</p>"), new JComponent[] {enableLink}));
        p.add(enableLink);
        parentPanel.add(p, "newline");
        parentPanel.putClientProperty(STREAMS_PANEL_KEY, p);
        // The row starts hidden; refreshComponents decides whether it appears.
        p.setVisible(false);
    }

    private void onEnableClicked() {
        // Nothing changes unless the confirmation dialog returns confirmed.
        if (GuiHelper.showConfirmDialog(context, "", ProbeMessages.getString("enable.kafka.stream.recording.alert"), DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed()) {
            KafkaConfigBase probeSettings = currentProbeSettings();
            probeSettings.setRecordStreams(true);

            // The context is marked out of date before the refresh and before the frame applies
            // the settings for this view's key.
            context.setUpToDate(false);
            context.getContentView().refresh();

            ProfilerFrame profilerFrame = (ProfilerFrame) context.getFrame();
            profilerFrame.applySettings(context.getViewKey(), true);
        }
    }

    private KafkaConfigBase currentProbeSettings() {
        // The configuration key comes from the probe node's metadata, so one section class serves
        // both Kafka producer and consumer probes.
        String configKey = context.getProbeController().getProbeNode().getMetaData().getConfigKey();
        ProfilerFrame profilerFrame = (ProfilerFrame) context.getFrame();
        // The cast assumes the entry's settings extend KafkaConfigBase.
        return (KafkaConfigBase) profilerFrame.getSessionConf().getProbeEntry(configKey).getSettings();
    }

    @Override
    public void refreshComponents(JPanel parentPanel) {
        // The row is visible only when both conditions hold; once record streams is on, the next
        // refresh hides it.
        streamsPanelOf(parentPanel).setVisible(context.isLiveSession() && !currentProbeSettings().isRecordStreams());
    }

    /**
     * Throws a RuntimeException if add() did not store a JPanel on this parent panel.
     */
    private JPanel streamsPanelOf(JPanel parentPanel) {
        Object property = parentPanel.getClientProperty(STREAMS_PANEL_KEY);
        if (property instanceof JPanel) {
            return (JPanel) property;
        }
        else {
            throw new RuntimeException("No streams panel found in " + parentPanel);
        }
    }
}
