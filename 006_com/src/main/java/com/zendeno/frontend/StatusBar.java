package com.zendeno.frontend;

import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.tooltip.ToolTipFactory;
import com.welneria.framework.gui.tooltip.TooltipInstaller;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.TriggersProbeAction;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.ui.recording.ToggleRecordingAction;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.window.MessagePanel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The lower bar of the main window. The message (or the license state) is on the left; then come
 * the request tracking and trigger toggles, the overhead hot spots, the active recordings, the
 * update state of the current view, the JVM time and the connection state.
 */
public class StatusBar extends MessagePanel implements PropertyChangeListener {
    public static final Icon warningIcon = FrontendUtil.loadImage("warning_triangle_16.png");
    public static final Icon errorIcon = FrontendUtil.loadImage("error_16.png");

    private static final Icon overheadIcon = FrontendUtil.loadImage("excessive_overhead_16.png");
    private static final Icon attachedIcon = FrontendUtil.loadImage("attached_16.png");
    private static final Icon detachedIcon = FrontendUtil.loadImage("detached_16.png");
    private static final Icon snapshotIcon = FrontendUtil.loadImage("save_16.png");
    private static final Icon freezeIcon = FrontendUtil.loadImage("freeze_16.png");
    private static final Icon reloadIcon = FrontendUtil.loadImage("reload_16.png");
    private static final Icon activeIcon = FrontendUtil.loadImage("active_16.png");
    private static final Icon inactiveIcon = FrontendUtil.loadImage("inactive_16.png");

    /** Text of the time label while no JVM time is known. */
    private static final String NO_TIME = "00:00";

    // The labels are created by onLayoutComplete, which MessagePanel runs from its constructor, so
    // these fields must not have initializers.
    private JLabel trackingLabel;
    private JLabel triggersLabel;
    private JLabel overheadLabel;
    private JLabel recordingLabel;
    private JLabel updateLabel;
    private JLabel timeLabel;
    private JLabel stateLabel;

    private TriggersProbeAction triggers;
    private RequestTrackingAction requestTracking;
    private List recordings;
    private BaseViewPanel view;

    public StatusBar(FrontendFrame frame) {
        super(frame);
        setName("statusBar");
        refresh();
    }

    private FrontendFrame getFrame() {
        return (FrontendFrame)getWindow();
    }

    @Override
    protected void onLayoutComplete() {
        trackingLabel = new JLabel(RequestTrackingAction.requestTrackingIcon);
        trackingLabel.setName("trackingLabel");
        triggersLabel = new JLabel(TriggersProbeAction.triggerIcon);
        triggersLabel.setName("triggersLabel");
        overheadLabel = new JLabel();
        overheadLabel.setName("overheadHotspots");
        overheadLabel.setVisible(false);
        recordingLabel = new JLabel(" ");
        recordingLabel.setName("recordingStatusLabel");
        updateLabel = new JLabel(" ");
        timeLabel = new JLabel(NO_TIME);
        timeLabel.setName("connectionTimeLabel");
        stateLabel = new JLabel(" ");
        stateLabel.setName("statusLabel");

        addContent(overheadLabel);
        // The two toggle icons share one cell; its height is kept to the icons' height.
        JPanel togglePanel = new JPanel(new MigLayout("insets 0 5 0 5, nogrid, hmax " + (trackingLabel.getPreferredSize().height - 2)));
        togglePanel.add(trackingLabel);
        togglePanel.add(triggersLabel);
        addContent(togglePanel);
        addContent(recordingLabel);
        addContent(updateLabel);
        addContent(timeLabel);
        addContent(stateLabel);

        overheadLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Without hot spots the label has no icon and clicks are ignored.
                if (overheadLabel.getIcon() != null) {
                    openOverheadHotSpots();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (overheadLabel.getIcon() != null) {
                    overheadLabel.setIcon(IconUtil.createRolloverIcon(overheadIcon, StatusBar.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (overheadLabel.getIcon() != null) {
                    overheadLabel.setIcon(overheadIcon);
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        if (propertyName.equals(ToggleRecordingAction.RECORDING_PROPERTY) || propertyName.equals("enabled")) {
            if (e.getSource() == triggers) {
                updateToggleLabel(triggersLabel, triggers, "Triggers and custom probes are", "enabled", "disabled");
            } else if (e.getSource() == requestTracking) {
                updateToggleLabel(trackingLabel, requestTracking, "Request tracking is", "active", "inactive");
            }
        }
    }

    /**
     * Each call adds a property listener and a mouse listener, so it is called once per action.
     */
    public void setTriggers(TriggersProbeAction action) {
        triggers = action;
        action.addPropertyChangeListener(this);
        updateToggleLabel(triggersLabel, triggers, "Triggers and custom probes are", "enabled", "disabled");
        triggersLabel.addMouseListener(new ToggleMouseListener(action, triggersLabel));
    }

    public void setRequestTracking(RequestTrackingAction action) {
        requestTracking = action;
        action.addPropertyChangeListener(this);
        updateToggleLabel(trackingLabel, requestTracking, "Request tracking is", "active", "inactive");
        trackingLabel.addMouseListener(new ToggleMouseListener(action, trackingLabel));
    }

    /**
     * The label looks enabled only while the action is enabled and recording. A disabled action has
     * no tooltip, and clicks on its label do nothing.
     */
    private void updateToggleLabel(JLabel label, ToggleRecordingAction action, String text, String onText, String offText) {
        boolean enabled = action.isEnabled();
        boolean on = enabled && action.isRecording();
        label.setEnabled(on);
        if (enabled) {
            // the state word is bold in the styled tooltip
            TooltipInstaller.setTooltip(label, StyledLabelUtil.escape(text) + " {" + (on ? onText : offText) + ":b}"
                    + StyledLabelUtil.escape(". Click to toggle or press" + ToolbarAction.acceleratorText(action)));
        } else {
            TooltipInstaller.removeTooltip(label);
        }
    }

    /**
     * Shows the number of methods with excessive overhead that were reported and not yet ignored.
     * Zero hides the label.
     */
    public void setItemCount(int count) {
        if (count == 0) {
            overheadLabel.setVisible(false);
            overheadLabel.setIcon(null);
            overheadLabel.setText("");
            TooltipInstaller.removeTooltip(overheadLabel);
        } else {
            overheadLabel.setVisible(true);
            // keep the rollover icon while the mouse is over the label
            if (overheadLabel.getIcon() == null) {
                overheadLabel.setIcon(overheadIcon);
            }
            overheadLabel.setText(count + " overhead hot spot" + (count == 1 ? "" : "s"));
            TooltipInstaller.setTooltip(overheadLabel, "Click to add detected methods with excessive overhead to the list of ignored methods");
        }
    }

    private void openOverheadHotSpots() {
        CpuView cpuView = (CpuView)getFrame().getSessionView().findSection(CpuView.class);
        if (cpuView != null) {
            cpuView.openFilterDialog();
        }
    }

    /**
     * Shows the given recording actions; null clears the label.
     */
    public void setRecordingActions(List actions) {
        // The tooltip factory is installed once; later lists only refresh the tooltip.
        boolean hadRecordings = recordings != null;
        recordings = actions;
        if (actions != null) {
            int count = actions.size();
            boolean snapshot = getFrame().getSessionControl().getDefaultAction();
            // recordings in a snapshot are finished, so "active" is left out
            recordingLabel.setText(count + (snapshot ? "" : " active") + " recording" + (count == 1 ? "" : "s"));
            recordingLabel.setIcon(count == 0 ? inactiveIcon : activeIcon);
            if (hadRecordings) {
                TooltipInstaller.refreshTooltip(recordingLabel);
            } else {
                TooltipInstaller.setTooltipFactory(recordingLabel, new RecordingsToolTip(this));
            }
        } else {
            recordingLabel.setIcon(null);
            recordingLabel.setText(" ");
            TooltipInstaller.removeTooltip(recordingLabel);
        }
    }

    private JComponent createRecordingsTooltip() {
        if (recordings == null || recordings.size() == 0) {
            return null;
        }
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setOpaque(false);
        boolean snapshot = getFrame().getSessionControl().getDefaultAction();
        panel.add(new JLabel(snapshot ? "The following data has been recorded:" : "The following data is being recorded:"), "spanx, wrap para");
        for (Iterator it = recordings.iterator(); it.hasNext();) {
            ToggleRecordingAction action = (ToggleRecordingAction)it.next();
            JLabel label = new JLabel((String)action.getValue(ToggleRecordingAction.COMMON_NAME_KEY),
                    (Icon)action.getValue(ToggleRecordingAction.COMMON_ICON_KEY), JLabel.LEADING);
            label.setIconTextGap(10);
            panel.add(label, "wrap");
        }
        return panel;
    }

    /**
     * Sets the view whose update state is shown.
     */
    public void setView(BaseViewPanel view) {
        this.view = view;
        updateViewState();
    }

    /**
     * The view's priority is its auto-update interval in seconds; a negative value means that the
     * view is frozen. Views update only while profiling.
     */
    private void updateViewState() {
        int interval = 0;
        if (view != null && getFrame().getSessionControl().isLive()) {
            interval = view.getPriority();
        }
        if (interval > 0) {
            updateLabel.setText("Auto-update " + interval + " s");
            updateLabel.setIcon(reloadIcon);
        } else if (interval < 0) {
            updateLabel.setText("View is frozen");
            updateLabel.setIcon(freezeIcon);
        } else {
            updateLabel.setText(" ");
            updateLabel.setIcon(null);
        }
    }

    /**
     * Reads the connection state from the session control and the update state from the current
     * view.
     */
    public void refresh() {
        ProfilingSessionController control = getFrame().getSessionControl();
        if (control == null || !control.isRunning()) {
            stateLabel.setIcon(detachedIcon);
            stateLabel.setText("Detached");
        } else if (control.getDefaultAction()) {
            stateLabel.setIcon(snapshotIcon);
            stateLabel.setText("Snapshot");
        } else {
            stateLabel.setIcon(attachedIcon);
            stateLabel.setText("Profiling");
        }
        if (control != null) {
            updateViewState();
        }
    }

    /**
     * Clears the recordings and the JVM time when the session ends.
     */
    public void resetStatus() {
        setRecordingActions(null);
        setElapsedTime(0);
        refresh();
    }

    /**
     * Shows the JVM time as minutes and seconds, each with two digits; minutes are not wrapped
     * into hours (6000 seconds give "100:00").
     */
    public void setElapsedTime(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds - minutes * 60;
        StringBuilder text = new StringBuilder();
        if (minutes < 10) {
            text.append('0');
        }
        text.append(minutes).append(':');
        if (rest < 10) {
            text.append('0');
        }
        text.append(rest);
        timeLabel.setText(text.toString());
    }

    /**
     * @return the JVM time shown, "00:00" while none is known
     */
    public String getTimeText() {
        return timeLabel.getText();
    }

    private static class RecordingsToolTip implements ToolTipFactory {
        // weak, so the installed tooltip does not keep the status bar reachable
        private final WeakReference<StatusBar> owner;

        RecordingsToolTip(StatusBar statusBar) {
            owner = new WeakReference<StatusBar>(statusBar);
        }

        @Override
        public JComponent createToolTip() {
            StatusBar statusBar = owner.get();
            return statusBar == null ? null : statusBar.createRecordingsTooltip();
        }
    }

    private class ToggleMouseListener extends MouseAdapter {
        private final ToggleRecordingAction action;
        private final JLabel label;
        private final Icon normalIcon;

        ToggleMouseListener(ToggleRecordingAction action, JLabel label) {
            this.action = action;
            this.label = label;
            normalIcon = label.getIcon();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (action.isEnabled()) {
                action.actionPerformed(new ActionEvent(StatusBar.this, 0, null));
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            label.setIcon(IconUtil.createRolloverIcon(normalIcon, StatusBar.this));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            label.setIcon(normalIcon);
        }
    }
}
