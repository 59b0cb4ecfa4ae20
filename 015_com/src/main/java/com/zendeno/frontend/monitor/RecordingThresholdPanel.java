/*
 * Shows the blocking and waiting recording thresholds in microseconds, with a link that runs the
 * frontend's threshold action. The text comes either from the session configuration through
 * refresh() or from SnapshotHeader data events. Those events arrive through the data listener
 * registered in the constructor and are applied later on the Swing event thread.
 */
package com.zendeno.frontend.monitor;

import com.welneria.framework.gui.AlignedPanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LinkLabel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class RecordingThresholdPanel extends AlignedPanel implements DataListener {
    /**
     * Matches the literal name given to the change link below, so lookups by this constant find
     * that link.
     */
    public static final String THRESHOLD_LABEL_NAME = "changeRecordingThresholdLabel";
    private FrontendContext frontend;
    private JLabel infoLabel;
    private StyledLabel stateLabel;
    private LinkLabel changeLink;

    public RecordingThresholdPanel(final FrontendContext frontend) {
        this.frontend = frontend;
        this.setOpaque(false);
        // The panel listens for SnapshotHeader events from construction onward; registerListener
        // adds a second registration through a different host method.
        frontend.getActionHost().addDataListener(SnapshotHeader.class, this);
        infoLabel = new JLabel("Recording thresholds: ");
        infoLabel.setOpaque(false);
        stateLabel = new StyledLabel();
        // The link only forwards its event to the frontend's threshold action, so the shared
        // action decides what changing thresholds does.
        changeLink = new LinkLabel("[Change]", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frontend.getThresholdAction().actionPerformed(e);
            }
        });
        changeLink.setName("changeRecordingThresholdLabel");
        // With hidemode 3 a hidden component takes no space, so when refresh hides the change link
        // the row shrinks instead of leaving a gap.
        setLayout(new MigLayout("insets 0, hidemode 3", "[]"));
        add(infoLabel);
        add(stateLabel);
        add(changeLink);
    }

    @Override
    protected JComponent getLabel() {
        return infoLabel;
    }

    @Override
    public void profilingDataAvailable(final DataEvent e) {
        // Swing components must be updated on the event thread, so the text change is queued with
        // invokeLater even when the event arrives on another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SnapshotHeader data = (SnapshotHeader) e.getData();
                // The owned and waiting counts from the header are shown as the blocking and
                // waiting thresholds.
                updateText(data.getOwnedCount(), data.getWaitingCount());
            }
        });
    }

    public void refresh() {
        SessionConfig config = this.frontend.getSessionConf();
        // Without a session configuration the threshold text is left unchanged, but the link
        // visibility is still recomputed.
        if (config != null) {
            this.updateText(config.getBlockingThreshold(), config.getWaitingThreshold());
        }

        // The change link is hidden while the action host is offline.
        this.changeLink.setVisible(!this.frontend.getActionHost().isOffline());
    }

    /**
     * Builds JIDE styled-label markup in which each formatted number plus its µs unit is wrapped
     * as a bold segment; for 500 and 20 the text reads "{500 µs:b} blocking / {20 µs:b} waiting ",
     * with the numbers formatted by FrontendApplication.formatNumber.
     */
    private void updateText(int sampleThreshold, int finishedThreshold) {
        StringBuilder text = new StringBuilder();
        text.append("{");
        text.append(FrontendApplication.formatNumber(sampleThreshold));
        text.append(" µs:b} blocking / ");
        text.append("{");
        text.append(FrontendApplication.formatNumber(finishedThreshold));
        text.append(" µs:b} waiting ");
        StyledLabelBuilder.setStyledText(this.stateLabel, text.toString());
    }

    @Override
    public int getBaseline(int width, int height) {
        // The baseline comes from the info label so that the panel lines up with text in
        // neighboring components.
        return EditorUiUtils.getBaseline(this.infoLabel, width, height);
    }

    public void registerListener() {
        // Registers this panel through the host's registerDataListener, separately from the
        // class-specific registration made in the constructor.
        this.frontend.getActionHost().registerDataListener(this);
    }
}
