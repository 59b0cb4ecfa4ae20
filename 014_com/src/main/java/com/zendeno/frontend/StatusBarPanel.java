/*
 * Drives the status bar along the bottom of a session window, whose labels show overhead hot
 * spots, request tracking, triggers, active recordings, auto-update state, the VM number,
 * connection time and the attach state. createComponents builds the labels, layoutComponents
 * places them in a fixed order, and addListeners adds the click and hover handlers. After that,
 * setters called from outside push new state into the labels. viewState and autoUpdateSeconds are
 * shared between updateUpdateLabel, the update label's mouse handler and triggerAutoUpdate. The
 * triggers and tracking actions report changes back through propertyChange, which refreshes their
 * tooltips.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.FrameworkIcon;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.tooltip.ToolTipFactory;
import com.welneria.framework.gui.tooltip.TooltipInstaller;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.TriggersAction;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.viewselector.ui.format.DateFormats;
import com.zendeno.frontend.viewselector.toolbar.RecordToggleAction;
import com.zendeno.frontend.views.FrontendPanel;
import com.zendeno.frontend.widgets.AutoUpdatable;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The lower bar of the main window.
 */
public class StatusBarPanel extends FrontendPanel<SessionFrame> implements PropertyChangeListener {
    public static final String RECORDING_STATUS_LABEL_NAME = "recordingStatusLabel";
    public static final String OVERHEAD_HOTSPOTS_NAME = "overheadHotspots";
    public static final String TRIGGERS_LABEL_NAME = "triggersLabel";
    public static final String TRACKING_LABEL_NAME = "trackingLabel";
    public static final String VM_LABEL_NAME = "vmLabel";
    public static final String CONNECTION_TIME_LABEL_NAME = "connectionTimeLabel";
    public static final String STATUS_LABEL_NAME = "statusLabel";

    /**
     * The three states are distinct bits, but every check below uses ==, so a combined value such
     * as 0x03 matches no branch: the status label keeps its old text and no auto-update interval
     * is read.
     */
    public static final int PROFILING_STATE = 0x01;
    public static final int DETACHED_STATE = 0x02;
    public static final int SNAPSHOT_STATE = 0x04;

    public static final int SIZE_SAMPLE_SMALL = 5000;
    public static final int SIZE_SAMPLE_LARGE = 10000;

    public static final Icon WARNING_ICON = IconLoader.load("warning_triangle_16.png");
    public static final Icon ERROR_ICON = IconLoader.load("error_16.png");

    private static final Icon EXCESSIVE_OVERHEAD_ICON = IconLoader.load("excessive_overhead_16.png");
    private static final Icon ATTACHED_ICON = IconLoader.load("attached_16.png");
    private static final Icon DETACHED_ICON = IconLoader.load("detached_16.png");
    private static final Icon FREEZE_ICON = IconLoader.load("freeze_16.png");
    private static final Icon SAVE_ICON = IconLoader.load("save_16.png");
    private static final Icon RELOAD_ICON = IconLoader.load("reload_16.png");
    private static final Icon ACTIVE_ICON = IconLoader.load("active_16.png");
    private static final Icon INACTIVE_ICON = IconLoader.load("inactive_16.png");

    /**
     * Holds one of the *_STATE constants and is read by updateUpdateLabel to decide between the
     * auto-update interval and the snapshot timestamp.
     */
    private int viewState;
    private JLabel overheadLabel;
    private JLabel triggersLabel;
    private JLabel trackingLabel;
    private JLabel recordingLabel;
    private JLabel updateLabel;
    private JLabel vmLabel;
    private JLabel connectionTimeLabel;
    private JLabel statusLabel;
    /**
     * Zero means no auto-update, a negative value means the view is frozen, and a positive value
     * is the interval in seconds; it is recomputed on every updateUpdateLabel call.
     */
    private int autoUpdateSeconds;
    private AutoUpdatable view;
    /**
     * Null means nothing is shown in the recording label; an empty list still shows "0 ...
     * recordings" with the inactive icon.
     */
    private List<RecordToggleAction> recordings;
    private TriggersAction triggers;
    private RequestTrackingAction requestTracking;

    public StatusBarPanel(SessionFrame sessionFrame) {
        super(sessionFrame);
        // setViewState writes to statusLabel, so the labels from createComponents must already
        // exist when the superclass constructor returns, or this call throws a
        // NullPointerException.
        setViewState(DETACHED_STATE);
        setName("statusBar");
    }

    @Override
    protected JComponent getStatusComponent() {
        // only use the status label if it does not start within 50 pixels of the right edge
        if (statusLabel.getX() < getWidth() - 50) {
            return statusLabel;
        }
        return super.getStatusComponent();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        // Only "recording" and "enabled" changes from the two registered actions refresh a label;
        // other properties and other sources are ignored.
        if (propertyName.equals("recording") || propertyName.equals("enabled")) {
            Object source = e.getSource();
            if (source == triggers) {
                updateTriggersLabel();
            } else if (source == requestTracking) {
                updateTrackingLabel();
            }
        }
    }

    @Override
    public void refresh() {
        // While the current view suppresses refreshes, the whole bar skips its refresh as well.
        if (!getFrame().getViewManager().getCurrentView().isRefreshSuppressed()) {
            super.refresh();
        }
    }

    public void reset() {
        // Clears the recording label and its tooltip and blanks the connection time, so a later
        // session starts from empty labels.
        setRecordings(null);
        setConnectionTime(-1);
        vmLabel.setText("");
    }

    public void triggerAutoUpdate()
    {
        // A positive autoUpdateSeconds is only possible after updateUpdateLabel saw
        // PROFILING_STATE with a view, so clicks in the detached or snapshot state do nothing.
        if (autoUpdateSeconds > 0 && view != null) {
            view.updateNow();
        }
    }

    /**
     * Set a view that is updated periodically
     */
    public void setView(AutoUpdatable view) {
        this.view = view;
        // The label is recomputed right away so that it shows the new view's interval, or blank if
        // the view is null.
        updateUpdateLabel();
    }

    public void setOverheadCount(int count) {
        // A zero count hides the label and clears its icon; the null icon is what the click and
        // hover handlers check to ignore the label.
        if (count == 0) {
            overheadLabel.setVisible(false);
            overheadLabel.setIcon(null);
            overheadLabel.setText("");
            TooltipInstaller.removeTooltip(overheadLabel);
        } else {
            overheadLabel.setVisible(true);
            // The icon is set only when it is missing, so a rollover icon shown while the mouse is
            // over the label is not swapped back during an update.
            if (overheadLabel.getIcon() == null) {
                overheadLabel.setIcon(EXCESSIVE_OVERHEAD_ICON);
            }
            // Example: 1 gives "1 overhead hot spot" and 3 gives "3 overhead hot spots".
            overheadLabel.setText(count + " overhead hot spot" + (count == 1 ? "" : "s"));
            TooltipInstaller.setTooltip(overheadLabel, "Click to add detected methods with excessive overhead the list of ignored methods");
        }
    }

    /** Open the hotspots to ignore */
    private void openIgnoredMethods(){
        getFrame().getViewManager().getView(CpuView.class).showIgnoredMethods(true);
    }
    
    public void setRecordings(List<RecordToggleAction> actions) {
        // Whether a tooltip factory is already installed depends on whether the previous list was
        // non-null, so the state must be read before the field is overwritten.
        boolean hadRecordings = recordings != null;
        recordings = actions;
        if (actions != null) {
            int count = actions.size();
            boolean isSnapshot = getFrame().getSession().isSnapshot();
            // Example: three recordings in a live session read "3 active recordings", while one in
            // a snapshot reads "1 recording".
            recordingLabel.setText(count + (isSnapshot ? "" : " active") + " recording" + (count == 1 ? "" : "s"));
            recordingLabel.setIcon(count == 0 ? INACTIVE_ICON : ACTIVE_ICON);
            if (hadRecordings) {
                TooltipInstaller.refreshTooltip(recordingLabel);
            } else {
                // The provider builds the tooltip lazily from the current list, so later calls
                // only need to refresh it.
                TooltipInstaller.setTooltipFactory(recordingLabel, new ToolTipProvider(this));
            }
        } else {
            recordingLabel.setIcon(null);
            recordingLabel.setText("");
            TooltipInstaller.removeTooltip(recordingLabel);
            recordings = null;
        }
    }

    public void setTriggers(TriggersAction triggersAction) {
        triggers = triggersAction;
        // Each call adds another property listener and another mouse listener to the label.
        triggers.addPropertyChangeListener(this);
        updateTriggersLabel();
        triggersLabel.addMouseListener(new ToggleMouseListener(triggersAction, triggersLabel));
    }

    public void setRequestTracking(RequestTrackingAction requestTrackingAction) {
        requestTracking = requestTrackingAction;
        requestTracking.addPropertyChangeListener(this);
        updateTrackingLabel();
        trackingLabel.addMouseListener(new ToggleMouseListener(requestTrackingAction, trackingLabel));
    }

    private void updateTriggersLabel()
    {
        updateStatusLabel(triggersLabel, triggers, "Triggers and custom probes are", "enabled", "disabled");
    }

    private void updateTrackingLabel() {
        updateStatusLabel(trackingLabel, requestTracking, "Request tracking is", "active", "inactive");
    }

    /**
     * The label looks enabled only while the action is both enabled and recording. A tooltip is
     * shown only for enabled actions; for the others it is removed.
     */
    private void updateStatusLabel(JLabel statusLabel, RecordToggleAction recordToggleAction, String text, String trueText, String falseText) {
        boolean enabled = recordToggleAction.isEnabled();
        boolean state = recordToggleAction.isRecording() && enabled;
        statusLabel.setEnabled(state);
        if (enabled) {
            StringBuilder sb = new StringBuilder();
            // The plain parts are escaped so that only the inserted "{word:b}" block is read as
            // markup, which shows the state word in bold, e.g. "Request tracking is {active:b}.
            // Click to toggle or press…".
            sb.append(StyledLabelUtil.escape(text));
            sb.append(" {");
            sb.append(state ? trueText : falseText);
            sb.append(":b}");
            sb.append(StyledLabelUtil.escape(buildHint(recordToggleAction)));
            TooltipInstaller.setTooltip(statusLabel, sb.toString());
        } else {
            TooltipInstaller.removeTooltip(statusLabel);
        }
    }

    private String buildHint(RecordToggleAction toggleAction) {
        return ". Click to toggle or press" + ToolbarAction.getAcceleratorText(toggleAction);
    }

    /**
     * Shows the auto-update interval of the current view, or the snapshot time for snapshots.
     */
    public void updateUpdateLabel() {
        // Reset first, so any state other than profiling, or a missing view, ends in the blank
        // branch below.
        autoUpdateSeconds = 0;
        if (view != null && viewState == PROFILING_STATE) {
            autoUpdateSeconds = view.getAutoUpdateInterval();
        }
        if (autoUpdateSeconds > 0) {
            updateLabel.setText("Auto-update " + autoUpdateSeconds + " s");
            updateLabel.setIcon(RELOAD_ICON);
            // The name is set only in this branch and is not reset in the others.
            updateLabel.setName("updateTrigger");
            TooltipInstaller.setTooltip(updateLabel, "Click to update now");
        } else if (autoUpdateSeconds < 0) {
            updateLabel.setText("View is frozen");
            updateLabel.setIcon(FREEZE_ICON);
            TooltipInstaller.removeTooltip(updateLabel);
        } else {
            // A single space rather than an empty string keeps the label text non-empty when
            // nothing is shown.
            updateLabel.setText(" ");
            updateLabel.setIcon(null);
            TooltipInstaller.removeTooltip(updateLabel);
        }
        // In the snapshot state a positive stored timestamp replaces the label text with a date,
        // while the icon and tooltip set above stay as they are.
        if (viewState == SNAPSHOT_STATE && getFrame().getSession().hasTimestamp()) {
            long t = getFrame().getSession().getTimestamp();
            if (t > 0) {
                // The timestamp is in seconds and Date takes milliseconds, so 1000 s becomes
                // 1,000,000 ms.
                updateLabel.setText(DateFormat.getDateTimeInstance().format(new Date(t * 1000)));
            }
        }
    }

    public String getConnectionTime() {
        return connectionTimeLabel.getText();
    }

    public void setVm(long vmid) {
        int number = FrontendApplication.getInstance().getVmNumber(vmid);
        // In screencast mode with exactly one VM the label always reads "VM #1", whatever number
        // the application assigned.
        vmLabel.setText("VM #" + (FrontendApplication.isScreencast() && FrontendApplication.getInstance().getVms().size() == 1 ? "1" : number));
    }

    public void setConnectionTime(int n) {
        // -1 is the reset value and blanks the label; in screencast mode other values leave the
        // previous text unchanged.
        if (n == -1) {
            connectionTimeLabel.setText(" ");
        } else if (!FrontendApplication.isScreencast()) {
            StringBuilder sb = new StringBuilder();
            // Example: 125 seconds gives min 2 and sec 5, shown as "02:05"; minutes are not
            // wrapped into hours, so 3725 gives "62:05".
            int min = n / 60;
            int sec = n - min * 60;
            if (min < 10) {
                sb.append('0');
            }
            sb.append(min);
            sb.append(':');
            if (sec < 10) {
                sb.append('0');
            }
            sb.append(sec);
            connectionTimeLabel.setText(sb.toString());
        }
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
        if (viewState == PROFILING_STATE) {
            statusLabel.setIcon(ATTACHED_ICON);
            statusLabel.setText("Profiling");
        } else if (viewState == DETACHED_STATE) {
            statusLabel.setIcon(DETACHED_ICON);
            statusLabel.setText("Detached");
        } else if (viewState == SNAPSHOT_STATE) {
            statusLabel.setIcon(SAVE_ICON);
            statusLabel.setText("Snapshot");
        }
        // The update label depends on viewState, so it is recomputed on every state change,
        // including the first call from the constructor.
        updateUpdateLabel();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // These two labels are built directly with their action icons; ToggleMouseListener later
        // captures those icons for hover restoring.
        triggersLabel = new JLabel(TriggersAction.ICON);
        triggersLabel.setName(TRIGGERS_LABEL_NAME);
        trackingLabel = new JLabel(RequestTrackingAction.ICON);
        trackingLabel.setName(TRACKING_LABEL_NAME);
        // Each label starts with sample text that the setters replace later; the overhead label
        // stays hidden until setOverheadCount gets a non-zero count.
        overheadLabel = createLabel("10000 overhead hot spots", true);
        overheadLabel.setVisible(false);
        overheadLabel.setName(OVERHEAD_HOTSPOTS_NAME);
        recordingLabel = createLabel("99 active recordings", true);
        recordingLabel.setName(RECORDING_STATUS_LABEL_NAME);
        updateLabel = createLabel(DateFormats.DATE_TIME_FORMAT.format(new Date()), true);
        vmLabel = createLabel("VM #999", false);
        vmLabel.setName(VM_LABEL_NAME);
        connectionTimeLabel = createLabel("99999:99", false);
        connectionTimeLabel.setName(CONNECTION_TIME_LABEL_NAME);
        statusLabel = createLabel("Detached state", true);
        statusLabel.setName(STATUS_LABEL_NAME);
    }
    
    @Override
    protected void layoutComponents() {
        addComponent(overheadLabel);
        // The insets are 0 top, 5 left, 0 bottom, 5 right, and the panel height is capped two
        // pixels below the tracking label's preferred height, e.g. 16 for an 18 pixel label.
        JPanel p1 = new JPanel(new MigLayout("insets 0 5 0 5, nogrid, hmax " + (trackingLabel.getPreferredSize().height-2)));
        p1.add(trackingLabel);
        p1.add(triggersLabel);
        addComponent(p1);
        addComponent(recordingLabel);
        addComponent(updateLabel);
        addComponent(vmLabel);
        addComponent(connectionTimeLabel);
        addComponent(statusLabel);
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        overheadLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A null icon marks the label as inactive (count zero), so clicks and hovers are
                // ignored then.
                if (overheadLabel.getIcon() != null) {
                    openIgnoredMethods();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (overheadLabel.getIcon() != null) {
                    // The rollover icon is built from the base icon each time the pointer enters,
                    // and mouseExited puts the base icon back.
                    overheadLabel.setIcon(IconUtil.createRolloverIcon(EXCESSIVE_OVERHEAD_ICON, StatusBarPanel.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (overheadLabel.getIcon() != null) {
                    overheadLabel.setIcon(EXCESSIVE_OVERHEAD_ICON);
                }
            }
        });
        updateLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // triggerAutoUpdate itself checks for a positive interval and a view, so clicks on
                // a blank or frozen label do nothing.
                triggerAutoUpdate();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (autoUpdateSeconds > 0) {
                    updateLabel.setIcon(IconUtil.createRolloverIcon(RELOAD_ICON, StatusBarPanel.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (autoUpdateSeconds > 0) {
                    updateLabel.setIcon(RELOAD_ICON);
                }
            }
        });
        recordingLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The hover icon is swapped only when at least one recording exists, matching the
                // ACTIVE_ICON that setRecordings shows for a non-zero count.
                if (recordings != null && recordings.size() > 0) {
                    recordingLabel.setIcon(IconUtil.createRolloverIcon(ACTIVE_ICON, StatusBarPanel.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (recordings != null && recordings.size() > 0) {
                    recordingLabel.setIcon(ACTIVE_ICON);
                }
            }
        });
    }

    private JComponent createRecordingTooltip() {
        // An empty or null list gives a null tooltip component.
        if (recordings != null && recordings.size() > 0) {
            JPanel panel = new JPanel(new MigLayout("insets 0"));
            panel.setOpaque(false);
            boolean isSnapshot = getFrame().getSession().isSnapshot();
            String firstLine = isSnapshot ? "The following data has been recorded:" : "The following data is being recorded:";
            panel.add(new JLabel(firstLine), "spanx, wrap para");
            for (RecordToggleAction record : recordings) {
                // Each action must carry a FrameworkIcon under "commonIcon" and a String under
                // "commonName"; values of other types make these casts throw ClassCastException.
                FrameworkIcon icon = (FrameworkIcon)record.getValue("commonIcon");
                String text = (String)record.getValue("commonName");
                JLabel label = new JLabel(text, icon, JLabel.LEADING);
                label.setIconTextGap(10);
                panel.add(SwingLafUtils.makeTransparentIfStyled(label), "wrap");
            }
            StyledLabelBuilder s = new StyledLabelBuilder();
            // In a snapshot the closing hint explains which views are available; in a live session
            // it says how to start and stop recordings.
            s.add(isSnapshot ? "Only views related to these recordings are available." :
                    "You can start and stop recording with view-specific\ntool bar buttons or recording profiles.");
            panel.add(SwingLafUtils.useSmallFont(s.createLabel()), "newline para");
            return panel;
        } else {
            return null;
        }
    }

    /**
     * Only a weak reference to the panel is held, so the tooltip factory alone does not keep the
     * panel reachable; once the panel has been collected, it returns no tooltip.
     */
    private static class ToolTipProvider implements ToolTipFactory {
        WeakReference<StatusBarPanel> viewRef;

        public ToolTipProvider(StatusBarPanel statusBarPanel) {
            viewRef = new WeakReference<StatusBarPanel>(statusBarPanel);
        }

        @Override
        public JComponent createToolTip() {
            StatusBarPanel statusBarPanel = viewRef.get();
            if (statusBarPanel != null) {
                return statusBarPanel.createRecordingTooltip();
            } else {
                return null;
            }
        }
    }

    /**
     * Handles clicks and hovers for the triggers and tracking labels, calling the wrapped action
     * and swapping in a rollover icon.
     */
    private class ToggleMouseListener extends MouseAdapter {
        private RecordToggleAction recording;
        private JLabel label;
        private Icon normalIcon;

        public ToggleMouseListener(RecordToggleAction recordToggleAction, JLabel label) {
            recording = recordToggleAction;
            this.label = label;
            // The icon is captured once here, so mouseExited always restores the icon the label
            // had when the listener was created.
            normalIcon = label.getIcon();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks on a disabled action are ignored; enabled ones run the action with this panel
            // as source, id 0 and no command string.
            if (recording.isEnabled()) {
                recording.actionPerformed(new ActionEvent(StatusBarPanel.this, 0, null));
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Unlike the click, the rollover is shown whether or not the action is enabled.
            label.setIcon(IconUtil.createRolloverIcon(normalIcon, StatusBarPanel.this));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            label.setIcon(normalIcon);
        }
    }
}
