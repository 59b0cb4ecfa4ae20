/*
 * Shows the profiler frontend's status bar as a row of labels: overhead hot spots, tracking and
 * trigger toggles, recordings, auto-update or snapshot time, VM number, connection time and attach
 * state. Callers push state in through setters such as setViewState, setRecordings,
 * setTrackingConfig and setHotSpotCount, and each setter rewrites its label's text, icon,
 * visibility and tooltip. Tooltips for recordings and tracking are built on demand by small
 * factory classes that call back into the bar's build methods. Clicks on labels run actions,
 * refresh the view or open a chooser that adds request tracking types to the session
 * configuration.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tooltip.ToolTipFactory;
import com.welneria.framework.gui.tooltip.TooltipInstaller;
import com.welneria.framework.gui.FrameworkIcon;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.DisabledIcons;
import com.welneria.framework.gui.AcceleratorText;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.model.settings.TrackingConfig;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.frontend.actions.TriggerSource;
import com.zendeno.frontend.actions.TrackingSource;
import com.zendeno.frontend.panel.BaseViewPanel;
import com.zendeno.frontend.panel.view.GraphContainer;
import com.zendeno.frontend.views.HotSpotIgnoreAction;
import com.zendeno.frontend.views.common.actions.ProfilerAction;
import com.zendeno.frontend.views.common.format.TimeFormat;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The status bar of the frontend.
 */
public class ProfilerStatusBar extends BaseViewPanel<FrontendContext> implements PropertyChangeListener {
    /**
     * Component names given to the labels with setName in createComponents.
     */
    public static final String RECORDING_STATUS_LABEL_NAME = "recordingStatusLabel";
    public static final String OVERHEAD_HOTSPOTS_LABEL_NAME = "overheadHotspots";
    public static final String TRIGGERS_LABEL_NAME = "triggersLabel";
    public static final String TRACKING_LABEL_NAME = "trackingLabel";
    public static final String POSSIBLE_TRACKING_LABEL_NAME = "possibleTrackingLabel";
    public static final String VM_LABEL_NAME = "vmLabel";
    public static final String CONNECTION_TIME_LABEL_NAME = "connectionTimeLabel";
    public static final String STATUS_LABEL_NAME = "statusLabel";

    // high-level states for the profile view

    public static final int STATE_PROFILING = 1;
    public static final int STATE_DETACHED = 2;
    public static final int STATE_SNAPSHOT = 4;

    /**
     * Not read anywhere in this class.
     */
    public static final int SHORT_DELAY_MS = 5000;
    public static final int LONG_DELAY_MS = 10000;
    public static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
    public static final Icon ERROR_ICON = DialogUtil.loadIcon("error_16.png");
    private static final Icon EXCESSIVE_OVERHEAD_ICON = DialogUtil.loadIcon("excessive_overhead_16.png");
    private static final Icon
            ATTACHED_ICON = DialogUtil.loadIcon("attached_16.png"),
            DETACHED_ICON = DialogUtil.loadIcon("detached_16.png"),
            FREEZE_ICON = DialogUtil.loadIcon("freeze_16.png"),
            SAVE_ICON = DialogUtil.loadIcon("save_16.png"),
            RELOAD_ICON = DialogUtil.loadIcon("reload_16.png"),
            ACTIVE_ICON = DialogUtil.loadIcon("active_16.png"),
            INACTIVE_ICON = DialogUtil.loadIcon("inactive_16.png");

    /**
     * Holds one of the STATE_* values; it picks the status label text and icon and decides whether
     * auto-update settings apply.
     */
    private int viewState;

    private JLabel hotSpotsLabel, triggersLabel, trackingLabel, possibleTrackingLabel, recordingsLabel, updateLabel, vmLabel, connectionTimeLabel, statusLabel;

    /**
     * A positive value is an auto-update interval in seconds, a negative value means the view is
     * frozen, and zero means nothing is shown. It is forced to zero unless the state is
     * STATE_PROFILING.
     */
    private int autoUpdateSeconds;

    private GraphContainer viewRefresher;
    /**
     * Null means no recording information has been set; an empty list still shows "0 ...
     * recordings" with the inactive icon.
     */
    private List<ProfilerAction> recordingList;
    private TriggerSource triggerSource;
    private TrackingSource trackingSource;
    private TrackingConfig trackingConfig;
    /**
     * Tracking types that occurred but are neither in the session config nor active; recomputed on
     * each setTrackingConfig and trimmed in place by activatePossibleTracking.
     */
    private Collection<TrackingType> possibleTrackers;

    public ProfilerStatusBar(FrontendContext frontendContext) {
        super(frontendContext);
        // setViewState writes to statusLabel and updateLabel, so those labels must already exist
        // by the time the constructor reaches this call.
        setViewState(STATE_DETACHED);
        setName("statusBar");
    }

    @Override
    protected JComponent getAlignmentComponent() {
        // align with the status label unless it sits at the right edge
        if (statusLabel.getX() < getWidth() - 50) {
            return statusLabel;
        } else {
            return super.getAlignmentComponent();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        // Only the trigger source's "recording" and "enabled" properties change what the trigger
        // label shows; events from other sources or for other properties are ignored.
        if ((propertyName.equals("recording") || propertyName.equals("enabled")) && e.getSource() == triggerSource) {
            updateTriggerLabel();
        }
    }


    @Override
    public void refreshMessages() {
        // Messages are left untouched while the main window reports a running progress operation.
        if (!getContext().getMainWindow().getProgressState().isRunning()) {
            super.refreshMessages();
        }
    }

    public void resetStatus() {
        setRecordings(null);
        // -1 is the value setConnectionTime treats as "no connection" and turns into a blank
        // label.
        setConnectionTime(-1);
        vmLabel.setText("");
    }

    public void refreshView() {
        // Clicking the update label ends here, so a frozen view (negative seconds) or a state
        // other than profiling does not trigger an update.
        if (autoUpdateSeconds > 0 && viewRefresher != null) {
            viewRefresher.updateNow();
        }
    }

    public void setViewRefresher(GraphContainer viewRefresher) {
        this.viewRefresher = viewRefresher;
        updateAutoUpdateLabel();
    }

    public void setHotSpotCount(final int hotSpotCount) {
        // A count of zero hides the label and clears its icon, which the mouse listener checks to
        // tell whether hover and click should react.
        if (hotSpotCount == 0) {
            hotSpotsLabel.setVisible(false);
            hotSpotsLabel.setIcon(null);
            hotSpotsLabel.setText("");
            TooltipInstaller.removeTooltip(hotSpotsLabel);
        } else {
            hotSpotsLabel.setVisible(true);
            // The icon is set only when absent, so an update that arrives while the pointer hovers
            // keeps the rollover icon set by mouseEntered.
            if (hotSpotsLabel.getIcon() == null) {
                hotSpotsLabel.setIcon(EXCESSIVE_OVERHEAD_ICON);
            }
            // Example: 1 gives "1 overhead hot spot" and 3 gives "3 overhead hot spots".
            hotSpotsLabel.setText(hotSpotCount + " overhead hot spot" + (hotSpotCount == 1 ? "" : "s"));
            TooltipInstaller.setTooltip(hotSpotsLabel, "Click to add detected methods with excessive overhead the list of ignored methods");
        }
    }

    private void showIgnoredMethods() {
        getContext().getMainWindow().getAction(HotSpotIgnoreAction.class).invoke(true);
    }

    public void setRecordings(final List<ProfilerAction> obtainedList) {
        // Records whether a list was already set, so that the tooltip factory is installed only
        // once and later calls just refresh it.
        final boolean hasBeenSet = recordingList != null;
        recordingList = obtainedList;
        if (obtainedList != null) {
            final int size = obtainedList.size();
            // In a snapshot the word "active" is left out: 2 recordings while live read "2 active
            // recordings", and 1 in a snapshot reads "1 recording".
            final boolean recording = getContext().getActionHost().isSnapshot();
            recordingsLabel.setText(size + (recording ? "" : " active") + " recording" + (size == 1 ? "" : "s"));
            recordingsLabel.setIcon(size == 0 ? INACTIVE_ICON : ACTIVE_ICON);
            if (hasBeenSet) {
                TooltipInstaller.refreshTooltip(recordingsLabel);
            } else {
                TooltipInstaller.setTooltipFactory(recordingsLabel, new RecordingTooltip(this));
            }
        } else {
            // A null list clears the label and its tooltip, which is how resetStatus blanks it.
            recordingsLabel.setIcon(null);
            recordingsLabel.setText("");
            TooltipInstaller.removeTooltip(recordingsLabel);
            recordingList = null;
        }
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        this.triggerSource = triggerSource;
        // Registers this bar so propertyChange can keep the trigger label in step with the source;
        // the label is also updated once right away.
        triggerSource.addPropertyChangeListener(this);
        updateTriggerLabel();
        triggersLabel.addMouseListener(new ActionMouseListener(triggerSource, triggersLabel));
    }

    public void setTrackingSource(TrackingSource trackingSource) {
        this.trackingSource = trackingSource;
        // Unlike the trigger source, no property listener is added here; the tracking label is
        // updated through setTrackingConfig.
        trackingLabel.addMouseListener(new ActionMouseListener(trackingSource, trackingLabel));
    }

    private void updateTriggerLabel() {
        applyLabelState(triggersLabel, triggerSource, "Triggers and custom probes are", "enabled", "disabled");
    }

    public void setSessionConfig(final SessionConfig sessionConfig) {
        final EnumSet<TrackingType> trackingTypes = sessionConfig.getTrackingTypes();
        final boolean showMessage = sessionConfig.isShowMessage();
        final boolean setOfContexts = sessionConfig.isSetOfContexts();
        // When a config already exists, withSettings derives the new one from it; otherwise a
        // fresh TrackingConfig is built from the session settings.
        setTrackingConfig(trackingConfig == null ? new TrackingConfig(trackingTypes, showMessage, setOfContexts) : trackingConfig.withSettings(trackingTypes, showMessage, setOfContexts));
    }

    public TrackingConfig getTrackingConfig() {
        return trackingConfig;
    }

    public void setTrackingConfig(final TrackingConfig todisplay) {
        // All three change flags compare the old state with the new one, so they must be computed
        // before the fields below are overwritten.
        final boolean needsTopRefresh = !Objects.equals(trackingConfig, todisplay);
        // The middle flag covers only the set of active types, which decides whether the tracking
        // label is enabled.
        final boolean needsMiddleRefresh = !Objects.equals(trackingConfig != null ? trackingConfig.getActiveTypes() : null, todisplay != null ? todisplay.getActiveTypes() : null);
        // The bottom flag compares the stored possible trackers with those the new config would
        // yield, which decides the possible-tracking label's visibility.
        final boolean needsBottomRefresh = !Objects.equals(possibleTrackers, todisplay != null ? computePossibleTrackers(todisplay) : null);
        trackingConfig = todisplay;
        possibleTrackers = (todisplay == null) ? null : computePossibleTrackers(todisplay);
        if (needsMiddleRefresh) {
            // UI changes are posted through runOnEdt, so setTrackingConfig can be called off the
            // Swing event thread while the fields are still updated at once.
            SwingLafUtils.runOnEdt(() -> {
                trackingLabel.setEnabled(todisplay != null && !todisplay.getActiveTypes().isEmpty());
                TooltipInstaller.refreshTooltip(trackingLabel);
            });
        }
        if (needsBottomRefresh) {
            SwingLafUtils.runOnEdt(() -> {
                // The lambda reads the possibleTrackers field when it runs, not the value current
                // when it was queued.
                possibleTrackingLabel.setVisible(possibleTrackers != null && !possibleTrackers.isEmpty());
                TooltipInstaller.refreshTooltip(possibleTrackingLabel);
            });
        }
        // Only a change in the whole config is pushed on to the tracking source; with a null
        // config the source receives null.
        if (needsTopRefresh) {
            SwingLafUtils.runOnEdt(() -> {
                trackingSource.setTrackingConfig(todisplay);
            });
        }
    }

    /**
     * Tracking types that occurred but are neither configured in the session nor active.
     */
    private Collection<TrackingType> computePossibleTrackers(final TrackingConfig trackingConf) {
        // Example: occurred {A, B, C}, session types {A} and active types {B} leave {C}. The
        // result is a new mutable list, which activatePossibleTracking later trims in place.
        final ArrayList<TrackingType> possibleTypes = new ArrayList<>(trackingConf.getOccurredTypes());
        possibleTypes.removeAll(getContext().getSessionConf().getTrackingTypes());
        possibleTypes.removeAll(trackingConf.getActiveTypes());
        return possibleTypes;
    }

    /**
     * Supply label text and styling according to the state of the given action. Active, but disabled actions lead to grayed labels.
     */
    private void applyLabelState(final JLabel label, final ProfilerAction action, final String textStart, final String trueWord, final String falseWord) {
        final boolean enabled = action.isEnabled();
        // A selected action that is disabled counts as inactive, so its label is grayed and its
        // tooltip removed.
        final boolean active = action.isSelected() && enabled;
        label.setEnabled(active);
        if (enabled) {
            final StringBuilder buffer = new StringBuilder();
            // The fixed text and the hint are escaped, while the state word stays inside the {…:b}
            // markup so it shows in bold. Example: a selected, enabled trigger source gives
            // "Triggers and custom probes are {enabled:b}. " followed by the toggle hint.
            buffer.append(StyledLabelUtil.escape(textStart));
            buffer.append(" {");
            buffer.append(active ? trueWord : falseWord);
            buffer.append(":b}. ");
            buffer.append(StyledLabelUtil.escape(getToggleHint(action)));
            TooltipInstaller.setTooltip(label, buffer.toString());
        } else {
            TooltipInstaller.removeTooltip(label);
        }
    }

    private String getToggleHint(final ProfilerAction action) {
        // The accelerator text of the action is appended to the hint, which is shared by the
        // trigger tooltip and the tracking tooltips.
        return "Click to toggle or press" + AcceleratorText.format(action);
    }

    public void updateAutoUpdateLabel() {
        // The interval is taken from the refresher only while profiling; detached and snapshot
        // states always end up in the zero branch.
        if (viewRefresher != null && viewState == STATE_PROFILING) {
            autoUpdateSeconds = viewRefresher.getAutoUpdateSeconds();
        } else {
            autoUpdateSeconds = 0;
        }
        if (autoUpdateSeconds > 0) {
            updateLabel.setText("Auto-update " + autoUpdateSeconds + " s");
            updateLabel.setIcon(RELOAD_ICON);
            // This component name is set only in the auto-update branch.
            updateLabel.setName("updateTrigger");
            TooltipInstaller.setTooltip(updateLabel, "Click to update now");
        } else if (autoUpdateSeconds < 0) {
            updateLabel.setText("View is frozen");
            updateLabel.setIcon(FREEZE_ICON);
            TooltipInstaller.removeTooltip(updateLabel);
        } else {
            // A single space is used rather than an empty string when there is no auto-update to
            // show.
            updateLabel.setText(" ");
            updateLabel.setIcon(null);
            TooltipInstaller.removeTooltip(updateLabel);
        }

        // In a snapshot the label shows the snapshot time, which replaces the blank text from the
        // zero branch. The stored time is in seconds, so it is multiplied by 1000 to get the
        // milliseconds DateFormat expects.
        if (viewState == STATE_SNAPSHOT && getContext().getActionHost().hasSnapshotTime()) {
            final long time = getContext().getActionHost().getSnapshotTime();
            if (time > 0) {
                updateLabel.setText(DateFormat.getDateTimeInstance().format(time * 1000));
            }
        }
    }

    public String getConnectionTimeText() {
        return connectionTimeLabel.getText();
    }

    public void setVmNumber(long vmNumber) {
        int vmId = FrontendApplication.getInstance().getVmIndex(vmNumber);
        // In presentation mode with exactly one VM the label always reads "VM #1", whatever index
        // the application returns.
        vmLabel.setText("VM #" + (FrontendApplication.isPresentationMode() && FrontendApplication.getInstance().getVms().size() == 1 ? 1 : vmId));
    }

    public void setConnectionTime(int timeInSeconds) {
        // -1 blanks the label; in presentation mode any other value leaves the label as it was.
        if (timeInSeconds == -1) {
            connectionTimeLabel.setText(" ");
        } else if (!FrontendApplication.isPresentationMode()) {
            final StringBuilder buffer = new StringBuilder();
            // Formats as mm:ss with zero padding. Example: 754 s gives minutes 12 and seconds 34,
            // so "12:34"; 65 s gives "01:05"; 6000 s gives "100:00", since minutes are not capped.
            final int minutes = timeInSeconds / 60;
            final int seconds = timeInSeconds - minutes * 60;
            if (minutes < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            connectionTimeLabel.setText(buffer.toString());
        }
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
        // A value other than the three STATE_* constants is still stored but leaves the status
        // label's icon and text unchanged.
        if (viewState == STATE_PROFILING) {
            statusLabel.setIcon(ATTACHED_ICON);
            statusLabel.setText("Profiling");
        } else if (viewState == STATE_DETACHED) {
            statusLabel.setIcon(DETACHED_ICON);
            statusLabel.setText("Detached");
        } else if (viewState == STATE_SNAPSHOT) {
            statusLabel.setIcon(SAVE_ICON);
            statusLabel.setText("Snapshot");
        }
        // The auto-update label depends on viewState, so it is recomputed on every state change.
        updateAutoUpdateLabel();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        triggersLabel = new JLabel(TriggerSource.ICON);
        triggersLabel.setName(TRIGGERS_LABEL_NAME);
        trackingLabel = new JLabel(TrackingSource.ICON);
        trackingLabel.setName(TRACKING_LABEL_NAME);
        // The tracking label starts disabled and hidden from use until setTrackingConfig supplies
        // active types.
        trackingLabel.setEnabled(false);
        TooltipInstaller.setTooltipFactory(trackingLabel, new TrackingTooltip(this));
        possibleTrackingLabel = new JLabel(DialogUtil.POSSIBLE_TRACKING_ICON);
        possibleTrackingLabel.setName(POSSIBLE_TRACKING_LABEL_NAME);
        possibleTrackingLabel.setVisible(false);
        TooltipInstaller.setTooltipFactory(possibleTrackingLabel, new PossibleTrackingTooltip(this));
        // Clicking the possible-tracking label opens the chooser that adds the occurred types to
        // the session.
        possibleTrackingLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                activatePossibleTracking();
            }
        });

        // Each label starts with sample text, such as "10000 overhead hot spots", that the setters
        // replace later; the hot spot label stays hidden until a nonzero count arrives.
        hotSpotsLabel = createLabel("10000 overhead hot spots", true);
        hotSpotsLabel.setVisible(false);
        hotSpotsLabel.setName(OVERHEAD_HOTSPOTS_LABEL_NAME);
        recordingsLabel = createLabel("99 active recordings", true);
        recordingsLabel.setName(RECORDING_STATUS_LABEL_NAME);
        updateLabel = createLabel(TimeFormat.DATE_FORMAT.format(new Date()), true);
        vmLabel = createLabel("VM #999", false);
        vmLabel.setName(VM_LABEL_NAME);
        connectionTimeLabel = createLabel("99999:99", false);
        connectionTimeLabel.setName(CONNECTION_TIME_LABEL_NAME);
        statusLabel = createLabel("Detached state", true);
        statusLabel.setName(STATUS_LABEL_NAME);
    }

    @Override
    protected void layoutComponents() {
        addComponent(hotSpotsLabel);

        // The tracking, possible-tracking and trigger labels share one panel with 5 px left and
        // right insets. hidemode 3 makes the hidden possible-tracking label take no space, and
        // hmax caps the panel at two pixels below the tracking label's preferred height.
        final JPanel triggersPanel = new JPanel(new MigLayout("insets 0 5 0 5, nogrid, hidemode 3, hmax " + (trackingLabel.getPreferredSize().height - 2)));
        triggersPanel.add(trackingLabel);
        triggersPanel.add(possibleTrackingLabel);
        triggersPanel.add(triggersLabel);
        addComponent(triggersPanel);

        addComponent(recordingsLabel);
        addComponent(updateLabel);
        addComponent(vmLabel);
        addComponent(connectionTimeLabel);
        addComponent(statusLabel);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        hotSpotsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A null icon means the count is zero and the label is hidden, so hover and click
                // do nothing in that case.
                if (hotSpotsLabel.getIcon() != null) {
                    showIgnoredMethods();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (hotSpotsLabel.getIcon() != null) {
                    hotSpotsLabel.setIcon(DisabledIcons.createRolloverIcon(EXCESSIVE_OVERHEAD_ICON, ProfilerStatusBar.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (hotSpotsLabel.getIcon() != null) {
                    hotSpotsLabel.setIcon(EXCESSIVE_OVERHEAD_ICON);
                }
            }
        });
        updateLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                refreshView();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Rollover applies only to the reload icon; the freeze icon and the empty state
                // are left alone.
                if (autoUpdateSeconds > 0) {
                    updateLabel.setIcon(DisabledIcons.createRolloverIcon(RELOAD_ICON, ProfilerStatusBar.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (autoUpdateSeconds > 0) {
                    updateLabel.setIcon(RELOAD_ICON);
                }
            }
        });

        recordingsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // An empty or null list shows the inactive icon or none at all, so the active
                // rollover is applied only when there are recordings.
                if (recordingList != null && recordingList.size() > 0) {
                    recordingsLabel.setIcon(DisabledIcons.createRolloverIcon(ACTIVE_ICON, ProfilerStatusBar.this));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (recordingList != null && recordingList.size() > 0) {
                    recordingsLabel.setIcon(ACTIVE_ICON);
                }
            }
        });
    }

    private JComponent buildRecordingTooltip() {
        final JComponent component;
        // Returns null when there are no recordings.
        if (recordingList != null && recordingList.size() > 0) {
            final JPanel panel = new JPanel(new MigLayout("insets 0"));
            panel.setOpaque(false);
            String startText;
            final boolean recording = getContext().getActionHost().isSnapshot();
            if (recording) {
                startText = "The following data has been recorded:";
            } else {
                startText = "The following data is being recorded:";
            }
            panel.add(new JLabel(startText), "spanx, wrap para");
            for (ProfilerAction profilerAction : recordingList) {
                // Each action must carry a FrameworkIcon under "commonIcon" and a String under
                // "commonName", or these casts fail.
                final FrameworkIcon commonIcon = (FrameworkIcon) profilerAction.getValue("commonIcon");
                final String commonName = (String) profilerAction.getValue("commonName");
                final JLabel label = new JLabel(commonName, commonIcon, SwingConstants.LEADING);
                label.setIconTextGap(10);
                panel.add(SwingLafUtils.prepareLabel(label), "wrap");
            }
            final StyledLabelBuilder builder = new StyledLabelBuilder();
            if (recording) {
                builder.add("Only views related to these recordings are available.");
            } else {
                builder.add("You can start and stop recording with view-specific\ntool bar buttons or recording profiles.");
            }
            panel.add(SwingLafUtils.prepareStyledLabel(builder.createLabel()), "newline para");
            component = panel;
        } else {
            component = null;
        }

        return component;
    }

    private JComponent buildTrackingTooltip() {
        final JComponent component;
        if (trackingConfig == null) {
            component = null;
        } else {
            final JPanel panel = new JPanel(new MigLayout("insets 0, wrap"));
            panel.setOpaque(false);

            final boolean recording = getContext().getActionHost().isSnapshot();
            // With active types, one section is added per nonempty category; otherwise a single
            // "inactive" line is shown.
            final boolean active = !trackingConfig.getActiveTypes().isEmpty();
            if (active) {
                final Collection<TrackingType> asyncTypes = trackingConfig.getAsyncTypes(), nrsTypes = trackingConfig.getRemoteTypes();
                addTrackingSection(asyncTypes, panel, "Async tracking", "");
                // The remote section starts a new paragraph only when an async section was added
                // above it.
                addTrackingSection(nrsTypes, panel, "Remote request tracking", asyncTypes.isEmpty() ? "" : "newline para");
                // In a snapshot no toggle hint is shown, since activatePossibleTracking and the
                // tooltips treat snapshots as read-only.
                if (!recording) {
                    panel.add(new JLabel(getToggleHint(trackingSource)), "newline para");
                }
            } else {
                final StringBuilder buffer = new StringBuilder();
                buffer.append("Async and remote request tracking ");
                buffer.append(recording ? "was" : "is");
                buffer.append(" {inactive:b}");
                if (!recording) {
                    buffer.append(". ");
                    buffer.append(getToggleHint(trackingSource));
                }
                panel.add(StyledLabelBuilder.createStyledLabel(buffer.toString()));
            }
            component = panel;
        }
        return component;
    }

    private void addTrackingSection(final Collection<TrackingType> trackingTypes, final JPanel panel, final String title, final String constraints) {
        // An empty collection adds nothing, neither a heading nor bullets.
        if (!trackingTypes.isEmpty()) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(title);
            buffer.append(" ");
            buffer.append(isRecording() ? "was" : "is");
            buffer.append(" active for:");
            panel.add(StyledLabelBuilder.createStyledLabel(buffer.toString()), constraints);
            addTypeLabels(trackingTypes, panel);
        }
    }

    private boolean isRecording() {
        return getContext().getActionHost().isSnapshot();
    }

    private JComponent buildPossibleTrackingTooltip() {
        final JComponent component;
        if (trackingConfig == null) {
            component = null;
        } else {
            final JPanel panel = new JPanel(new MigLayout("insets 0, wrap"));
            panel.setOpaque(false);

            panel.add(new JLabel("With request tracking, local async executions can be shown inline."));
            panel.add(new JLabel("The following request tracking types have occurred in the profiled JVM:"));
            // The list is recomputed from the current config rather than taken from the
            // possibleTrackers field.
            addTypeLabels(computePossibleTrackers(trackingConfig), panel);
            if (!isRecording()) {
                panel.add(new JLabel("Click to activate request tracking for the above tracking types."), "newline para");
            }
            component = panel;
        }
        return component;
    }

    private void addTypeLabels(final Collection<TrackingType> orderedTypes, final JPanel panel) {
        boolean first = true;
        for (TrackingType trackingType : orderedTypes) {
            // The first bullet starts a new paragraph to separate the list from the heading above
            // it; later bullets just wrap.
            panel.add(SwingLafUtils.prepareLabel(new JLabel("\u2022 " + trackingType.toString())), first ? "newline para" : "");
            first = false;
        }
    }

    private void activatePossibleTracking() {
        final ActionHost actionHost = getContext().getActionHost();
        final Collection<TrackingType> tracking = possibleTrackers;
        // Does nothing in a snapshot or before any tracking config has been set.
        if (tracking != null && !actionHost.isSnapshot()) {
            // The tooltip is hidden before the chooser opens so it does not stay over the dialog.
            TooltipInstaller.hideTooltip(possibleTrackingLabel);

            final Collection<TrackingType> choosenTypes = TrackingTypeChooser.choose(tracking, getContext());
            // A null choice ends the method with the session left unchanged.
            if (choosenTypes == null) {
                return;
            }
            final int newTypeCount;
            // The main window is told of the session change before the tracking types are written,
            // saved and applied, in that order.
            getContext().getMainWindow().prepareSessionChange();

            final SessionConfig sessionConfig = getContext().getSessionConf();
            final ArrayList<TrackingType> allTypes = new ArrayList<>(sessionConfig.getTrackingTypes());
            allTypes.addAll(choosenTypes);

            sessionConfig.setTrackingTypes(allTypes);

            ConfigManager.getInstance().save();
            actionHost.applySessionConfig();

            newTypeCount = choosenTypes.size();
            // Removes the chosen types from the same list object held in possibleTrackers, so the
            // field and the label visibility reflect the activation without waiting for the next
            // setTrackingConfig.
            tracking.removeAll(choosenTypes);
            if (tracking.isEmpty()) {
                possibleTrackingLabel.setVisible(false);
            }
            // Example: 1 chosen type reads "1 new request tracking type has been activated"; 3
            // read "3 new request tracking types have been activated".
            showMessage("<html><b>" + newTypeCount + "</b> new request tracking " + (newTypeCount == 1 ? "type has" : "types have") + " been activated");
        }
    }

    public void showMessage(final String text) {
        // Notifications from this bar are anchored at the tracking label and use the tracking
        // icon.
        showNotification(text, TrackingSource.ICON, trackingLabel);
    }

    /**
     * Mouse listener that triggers an action and highlights the label icon on hover.
     */
    private class ActionMouseListener extends MouseAdapter {
        private ProfilerAction action;
        private JLabel label;
        /**
         * Captured when the listener is built, so hovering always shows a rollover of this icon
         * and leaving restores it.
         */
        private Icon originalIcon;

        public ActionMouseListener(final ProfilerAction action, final JLabel label) {
            this.action = action;
            this.label = label;
            originalIcon = label.getIcon();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks on a disabled action are ignored; enabled ones receive an event with the
            // status bar as source, id 0 and no command.
            if (action.isEnabled()) {
                action.actionPerformed(new ActionEvent(ProfilerStatusBar.this, 0, null));
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            label.setIcon(DisabledIcons.createRolloverIcon(originalIcon, ProfilerStatusBar.this));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            label.setIcon(originalIcon);
        }
    }

    /**
     * Base class for status bar tooltips.
     */
    private static abstract class TooltipSupplier implements ToolTipFactory {
        /**
         * Holds the status bar only weakly; once it has been collected, createToolTip returns
         * null.
         */
        WeakReference<ProfilerStatusBar> panelRef;

        public TooltipSupplier(final ProfilerStatusBar panel) {
            panelRef = new WeakReference<>(panel);
        }

        /**
         * Called only from createToolTip, and only with a status bar that is still reachable.
         */
        public abstract JComponent buildTooltip(final ProfilerStatusBar panel);

        @Override
        public final JComponent createToolTip() {
            final ProfilerStatusBar panel = panelRef.get();
            JComponent toolTip;
            if (panel != null) {
                toolTip = buildTooltip(panel);
            } else {
                toolTip = null;
            }
            return toolTip;
        }
    }

    /**
     * Tooltip for recording labels.
     */
    private static class RecordingTooltip extends TooltipSupplier {
        public RecordingTooltip(ProfilerStatusBar panel) {
            super(panel);
        }

        @Override
        public JComponent buildTooltip(final ProfilerStatusBar panel) {
            // Returns null when there are no recordings to list.
            return panel.buildRecordingTooltip();
        }
    }

    /**
     * Tooltip for active tracking types.
     */
    private static class TrackingTooltip extends TooltipSupplier {
        public TrackingTooltip(ProfilerStatusBar panel) {
            super(panel);
        }

        @Override
        public JComponent buildTooltip(final ProfilerStatusBar panel) {
            // Returns null until a tracking config has been set.
            return panel.buildTrackingTooltip();
        }
    }

    /**
     * Tooltip for potential tracking types.
     */
    private static class PossibleTrackingTooltip extends TooltipSupplier {
        public PossibleTrackingTooltip(ProfilerStatusBar panel) {
            super(panel);
        }

        @Override
        public JComponent buildTooltip(final ProfilerStatusBar panel) {
            // Returns null until a tracking config has been set.
            return panel.buildPossibleTrackingTooltip();
        }
    }
}
