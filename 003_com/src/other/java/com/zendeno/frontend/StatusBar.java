/*
 * Drives a profiler status bar whose labels show overhead hotspots, tracking and trigger state,
 * active recordings, auto-update or snapshot time, VM count, connection time and attach mode. The
 * superclass builds the labels through createComponents, lays them out and installs listeners, and
 * then the session pushes state in through the public setters, which rewrite label text, icons and
 * tooltips. Tracking state flows from setSessionConf into setTrackingConfig, which compares the
 * new TrackingConfig with the old one and queues only the label updates and request events that
 * changed. Tooltips for recordings and tracking are built on demand by small provider classes that
 * reach back into this bar through weak references. Clicks on labels call back into actions, the
 * view manager or the session configuration.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ActionUtil;
import com.welneria.framework.gui.DecoratedIcon;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.IconOverlay;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.KeyStrokeUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tooltip.TooltipProvider;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.tracking.model.TrackingConfig;
import com.zendeno.core.tracking.types.TrackingType;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.TriggersAction;
import com.zendeno.frontend.views.OverheadHotspotsView;
import com.zendeno.frontend.views.common.actions.ViewAction;
import com.zendeno.frontend.windows.ViewPanel;
import com.zendeno.frontend.export.ViewComponent;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class StatusBar extends ViewPanel<FrontendSession> implements PropertyChangeListener {
  public static final String recordingStatusLabelName = "recordingStatusLabel";
  public static final String overheadHotspotsName = "overheadHotspots";
  public static final String triggersLabelName = "triggersLabel";
  public static final String trackingLabelName = "trackingLabel";
  public static final String possibleTrackingLabelName = "possibleTrackingLabel";
  public static final String vmLabelName = "vmLabel";
  public static final String connectionTimeLabelName = "connectionTimeLabel";
  public static final String statusLabelName = "statusLabel";

  /**
   * Modes are compared with ==, not used as bit flags; setMode shows an icon and text only for
   * profiling and detached, and clears the label for any other value.
   */
  public static final int MODE_PROFILING = 1, MODE_DETACHED = 2, MODE_SNAPSHOT = 4;

  public static final int refreshIntervalMillis = 5000, maxHotspotCount = 10000;

  public static final DecoratedIcon WARNING_ICON = Dialogs.loadIcon("warning.svg").withOverlay(IconOverlay.WARNING);
  public static final KeyStroke REFRESH_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
  private static final Icon overheadIcon = Dialogs.loadIcon("excessive_overhead.svg").withOverlay(IconOverlay.WARNING);
  private static final DecoratedIcon attachedIcon = Dialogs.loadIcon("attached.svg").withOverlay(IconOverlay.ACTIVE);
  private static final DecoratedIcon detachedIcon = Dialogs.loadIcon("detached.svg").withOverlay(IconOverlay.INACTIVE);
  private static final DecoratedIcon freezeIcon = Dialogs.loadIcon("freeze.svg");
  private static final DecoratedIcon reloadIcon = Dialogs.loadIcon("reload.svg");
  private static final DecoratedIcon statusIcon = Dialogs.loadIcon("status.svg");
  private static final DecoratedIcon noRecordingsIcon = statusIcon.withOverlay(IconOverlay.IDLE);
  private static final DecoratedIcon recordingsIcon = noRecordingsIcon.withOverlay(IconOverlay.ACTIVE);

  private static final String SECONDS_SUFFIX = " s";

  private int mode;
  private JLabel overheadLabel, triggersLabel, trackingLabel, possibleTrackingLabel, recordingStatusLabel, updateLabel, vmLabel,
      connectionTimeLabel, modeLabel;
  private int pendingUpdates;
  private ViewComponent currentView;
  private List<ViewAction> recordings;
  private TriggersAction triggers;
  private RequestTrackingAction tracking;
  private TrackingConfig trackingConfig;
  private Collection<TrackingType> trackedItems;

  public StatusBar(FrontendSession session) {
    super(session);
    // setMode writes to modeLabel, so the labels must already exist once super(session) returns.
    setMode(MODE_DETACHED);
    setName("statusBar");
  }

  @Override
  protected JComponent getCustomComponent() {
    // Picks modeLabel only while its left edge lies more than two gaps inside the bar's width, and
    // otherwise defers to the superclass choice.
    if (modeLabel.getX() < getWidth() - gap * 2) return modeLabel;
    else return super.getCustomComponent();
  }

  @Override
  public void propertyChange(PropertyChangeEvent ev) {
    String name = ev.getPropertyName();

    // Only trigger-action changes to "recording" or "enabled" matter here; other sources and
    // property names are ignored.
    if (name.equals("recording") || name.equals("enabled")) {
      if (ev.getSource() == triggers) {
        updateTriggersLabel();
      }
    }
  }

  @Override
  public void refresh() {
    // A refresh is skipped entirely while the active view reports busy, rather than being queued.
    if (!(getFrame().getViewManager().getActiveView().isBusy())) {
      super.refresh();
    }
  }

  public void resetStatus() {
    // A null list clears the recordings label and its tooltip, and -1 makes setConnectionTime
    // blank the connection time.
    setRecordings((List<ViewAction>) null);
    setConnectionTime(-1);
    vmLabel.setText("");
  }

  public void triggerUpdate() {
    // Only acts while updateStatusLabels has found a positive auto-update interval for a current
    // view; frozen (negative) and idle (zero) states are ignored.
    if (pendingUpdates > 0 && currentView != null) currentView.updateNow();
  }

  public void setCurrentView(ViewComponent currentView) {
    this.currentView = currentView;
    updateStatusLabels();
  }

  public void setOverheadHotspots(int count) {
    // Zero hides the label and also clears its icon; the mouse listeners treat a null icon as
    // meaning there is nothing to click.
    if (count == 0) {
      overheadLabel.setVisible(false);
      overheadLabel.setIcon(null);
      overheadLabel.setText("");
      com.welneria.framework.gui.tooltip.TooltipSupport.removeTooltip(overheadLabel);
    } else {
      overheadLabel.setVisible(true);
      // The icon is set only when none is present, so a rollover icon shown under the cursor is
      // not replaced by a count update.
      if (overheadLabel.getIcon() == null) overheadLabel.setIcon(overheadIcon);
      overheadLabel.setText(FrontendMessages.getMessage("status.bar.0.overhead.hotspots", count));
      com.welneria.framework.gui.tooltip.TooltipSupport.setTooltip(overheadLabel, FrontendMessages.getMessage("click.to.ignore.overhead.methods.description"));
    }
  }

  private void ignoreOverheadMethods() {
    getFrame().getViewManager().getView(OverheadHotspotsView.class).ignoreOverheadHotspots(true);
  }

  public void setRecordings(List<ViewAction> recordings) {
    // Whether a list was already present decides the tooltip step below: a refresh when one was
    // set, a new provider when none was.
    boolean update = this.recordings != null;

    this.recordings = recordings;

    if (recordings != null) {
      int count = recordings.size();

      // In a snapshot the count reads as recordings that were made, and in a live session as
      // active recordings; zero recordings gets the idle icon.
      boolean recorded = getFrame().getSessionController().isSnapshot();

      recordingStatusLabel.setText(
          recorded ? FrontendMessages.getMessage("status.bar.0.recordings", count) : FrontendMessages.getMessage("status.bar.0.active.recordings", count));
      recordingStatusLabel.setIcon(count == 0 ? noRecordingsIcon : recordingsIcon);
      if (update) com.welneria.framework.gui.tooltip.TooltipSupport.refreshTooltip(recordingStatusLabel);
      else com.welneria.framework.gui.tooltip.TooltipSupport.setTooltipProvider(recordingStatusLabel, new RecordingsToolTip(this));
    } else {
      recordingStatusLabel.setIcon(null);
      recordingStatusLabel.setText("");
      com.welneria.framework.gui.tooltip.TooltipSupport.removeTooltip(recordingStatusLabel);
      this.recordings = null;
    }
  }

  public void setTriggers(TriggersAction triggers) {
    this.triggers = triggers;
    // Every call adds a listener to the action and a mouse listener to the label, and none of the
    // earlier ones are removed.
    triggers.addPropertyChangeListener(this);
    updateTriggersLabel();
    triggersLabel.addMouseListener(new ActionLabelMouseListener(triggers, triggersLabel));
  }

  public void setTracking(RequestTrackingAction tracking) {
    this.tracking = tracking;
    trackingLabel.addMouseListener(new ActionLabelMouseListener(tracking, trackingLabel));
  }

  private void updateTriggersLabel() {
    applyTriggerLabel(triggersLabel, triggers, FrontendMessages.getMessage("triggers.enabled.description"), FrontendMessages.getMessage("triggers.disabled.description"));
  }

  public void setSessionConf(AgentConfig config) {
    EnumSet<TrackingType> items = config.getTrackingTypes();
    // The legacy-tracking and queue-filtering flags are passed along with the tracking types; an
    // existing config is updated rather than replaced.
    boolean old = config.isLegacyTracking(), iqf = config.isQueueFiltering();

    setTrackingConfig(trackingConfig == null ? new TrackingConfig(items, old, iqf) : trackingConfig.update(items, old, iqf));
  }

  public TrackingConfig getTrackingConfig() {
    return trackingConfig;
  }

  public void setTrackingConfig(TrackingConfig config) {
    // All three change flags are computed against the old state before the fields are overwritten,
    // and each one gates its own deferred UI update below.
    boolean reconfigured = !Objects.equals(this.trackingConfig, config);
    // Only the active types decide whether the tracking label's enabled state changes; going from
    // a config to null also counts as a change and disables the label.
    boolean enabled = !Objects.equals(this.trackingConfig == null ? null : this.trackingConfig.getActiveTypes(),
        config == null ? null : config.getActiveTypes());
    // Compares freshly computed untracked types with the stored ones, so the hint label is shown
    // again only when that set really changes.
    boolean tracked = !Objects.equals(this.trackedItems, config == null ? null : computeTrackedItems(config));

    this.trackingConfig = config;
    this.trackedItems = config == null ? null : computeTrackedItems(config);

    if (enabled) {
      SwingLafUtils.invokeLater(() -> {
        trackingLabel.setEnabled(config != null && !config.getActiveTypes().isEmpty());
        com.welneria.framework.gui.tooltip.TooltipSupport.refreshTooltip(trackingLabel);
      });
    }

    if (tracked) {
      SwingLafUtils.invokeLater(() -> {
        // Reads the field when the task runs, so it sees whatever trackedItems holds at that time,
        // which may be a later value than when the task was queued.
        possibleTrackingLabel.setVisible(trackedItems != null && !trackedItems.isEmpty());
        com.welneria.framework.gui.tooltip.TooltipSupport.refreshTooltip(possibleTrackingLabel);
      });
    }

    if (reconfigured) {
      SwingLafUtils.invokeLater(() -> {
        // Needs setTracking to have supplied the action before any config change reaches this
        // point, because the deferred call dereferences it.
        tracking.fireRequestEvent(config);
      });
    }
  }

  // Types that could be tracked but are neither configured in the session nor active
  private Collection<TrackingType> computeTrackedItems(TrackingConfig config) {
    // Works on a copy so the config's own list is not changed. Example: with types A, B, C
    // available, B set in the session and C active, the result is [A].
    List<TrackingType> trackedItems = new ArrayList<>(config.getAvailableTypes());

    trackedItems.removeAll(getFrame().getSessionConf().getTrackingTypes());
    trackedItems.removeAll(config.getActiveTypes());
    return trackedItems;
  }

  private void applyTriggerLabel(JLabel label, ViewAction action, String enabledTooltip, String disabledTooltip) {
    // A trigger counts as active only when it is both enabled and active, so a disabled action
    // always shows a disabled label.
    boolean enabled = action.isEnabled(), active = action.isActive() && enabled;

    label.setEnabled(active);
    if (enabled) {
      StringBuilder tooltip = new StringBuilder();

      // turn [text] into bold styled label markup
      tooltip.append((active ? enabledTooltip : disabledTooltip).replaceAll("\\[([^]]+)]", "{$1:b}"));
      tooltip.append(" ");
      // The key hint is escaped so that characters in the accelerator text are not read as
      // styled-label markup.
      tooltip.append(StyledLabelUtil.escape(describeTrigger(action)));
      com.welneria.framework.gui.tooltip.TooltipSupport.setTooltip(label, tooltip.toString());
    } else com.welneria.framework.gui.tooltip.TooltipSupport.removeTooltip(label);
  }

  private String describeTrigger(ViewAction action) {
    // Trims the accelerator text before putting it into the "click to toggle or press" message.
    return FrontendMessages.getMessage("click.to.toggle.or.press.0.description", ActionUtil.getAcceleratorText(action).trim());
  }

  public void updateStatusLabels() {
    // Only profiling mode with a current view reads its auto-update seconds; a positive value
    // means auto update, a negative one means frozen, and zero means neither.
    if (currentView != null && mode == MODE_PROFILING) pendingUpdates = currentView.getAutoUpdateSeconds();
    else pendingUpdates = 0;

    if (pendingUpdates > 0) {
      // Example: 10 seconds becomes "10 s" in the auto-update message, and the tooltip names the
      // F5 key stroke.
      updateLabel.setText(autoUpdateText(pendingUpdates));
      updateLabel.setIcon(reloadIcon);

      updateLabel.setName("updateTrigger");
      com.welneria.framework.gui.tooltip.TooltipSupport.setTooltip(updateLabel,
          FrontendMessages.getMessage("click.to.update.description") + KeyStrokeUtil.toDisplayString(REFRESH_KEY));
    } else if (pendingUpdates < 0) {
      updateLabel.setText(FrontendMessages.getMessage("status.bar.frozen.view.label"));
      updateLabel.setIcon(freezeIcon);
      com.welneria.framework.gui.tooltip.TooltipSupport.removeTooltip(updateLabel);
    } else {
      // Uses a single space instead of an empty string for the idle state.
      updateLabel.setText(" ");
      updateLabel.setIcon(null);
      com.welneria.framework.gui.tooltip.TooltipSupport.removeTooltip(updateLabel);
    }

    // In snapshot mode with data, the capture time replaces the update text, but not in screenshot
    // or test mode and not when the timestamp is zero or negative.
    if (mode == MODE_SNAPSHOT && (getFrame().getSessionController().hasData())
        && !(FrontendApplication.isScreenshotMode() || FrontendApplication.isTestMode())) {
      long capturedTimestamp = getFrame().getSnapshotInfo().getTimestamp();

      if (capturedTimestamp > 0) updateLabel.setText(formatDateTime(capturedTimestamp));
    }
  }

  private static String formatDateTime(long time) {
    // Treats the argument as seconds and multiplies it by 1000 to get the milliseconds that
    // DateFormat expects.
    return DateFormat.getDateTimeInstance().format(time * 1000);
  }

  private String autoUpdateText(int secs) {
    return FrontendMessages.getMessage("status.bar.auto.update.0.label", secs + SECONDS_SUFFIX);
  }

  public String getConnectionTimeText() {
    return connectionTimeLabel.getText();
  }

  public void setVmCount(long timeoutMs) {
    int vmCount = FrontendApplication.getVmManager().countVms(timeoutMs);

    vmLabel.setText(FrontendMessages.getMessage("status.bar.vm.0",
        FrontendApplication.isScreenshotMode() && (FrontendApplication.getVmManager().getVms().size() == 1) ? "1" : vmCount));
  }

  public void setConnectionTime(int seconds) {
    // In screenshot or test mode the text is left unchanged, so any earlier value stays on screen.
    if (seconds == -1 || (getFrame().getSessionController().isSnapshot())) connectionTimeLabel.setText(" ");
    else if (FrontendApplication.isScreenshotMode() || FrontendApplication.isTestMode()) {
    } else {
      connectionTimeLabel.setText(formatTime(seconds));
    }
  }

  private String formatTime(int seconds) {
    StringBuilder result = new StringBuilder();
    // Minutes are not capped, and there is no hours field. Example: 125 gives "02:05", and 3725
    // gives "62:05".
    int min = seconds / 60, sec = seconds - min * 60;

    if (min < 10) result.append('0');
    result.append(min);
    result.append(':');
    if (sec < 10) result.append('0');
    result.append(sec);
    return result.toString();
  }

  public void setMode(int mode) {
    this.mode = mode;

    if (mode == MODE_PROFILING) {
      modeLabel.setIcon(attachedIcon);
      modeLabel.setText(FrontendMessages.getMessage("status.bar.mode.profiling"));
    } else if (mode == MODE_DETACHED) {
      modeLabel.setIcon(detachedIcon);
      modeLabel.setText(FrontendMessages.getMessage("status.bar.mode.detached"));
    } else {
      modeLabel.setIcon(null);
      modeLabel.setText("");
    }

    // The update label depends on mode, so it is recomputed on every mode change.
    updateStatusLabels();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    triggersLabel = new JLabel(TriggersAction.icon.get());
    triggersLabel.setName(triggersLabelName);

    trackingLabel = new JLabel(RequestTrackingAction.icon.get());
    trackingLabel.setName(trackingLabelName);
    // Starts disabled until setTrackingConfig sees a config with active types.
    trackingLabel.setEnabled(false);
    com.welneria.framework.gui.tooltip.TooltipSupport.setTooltipProvider(trackingLabel, new TrackingToolTip(this));

    possibleTrackingLabel = new JLabel(Dialogs.hintIcon);
    possibleTrackingLabel.setName(possibleTrackingLabelName);
    // Stays hidden until there are types that could be tracked but are not yet configured.
    possibleTrackingLabel.setVisible(false);
    com.welneria.framework.gui.tooltip.TooltipSupport.setTooltipProvider(possibleTrackingLabel, new TrackingInfoToolTip(this));
    possibleTrackingLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        activateTracking();
      }
    });

    // The labels are built from sample texts (the maximum hotspot count, 99 recordings, 999 VMs,
    // "99999:99"), and the setters replace those texts later.
    overheadLabel = createLabel(FrontendMessages.getMessage("status.bar.0.overhead.hotspots", maxHotspotCount), true).makeClickable();
    overheadLabel.setVisible(false);
    overheadLabel.setName(overheadHotspotsName);

    recordingStatusLabel = createLabel(FrontendMessages.getMessage("status.bar.0.active.recordings", 99), true);
    recordingStatusLabel.setName(recordingStatusLabelName);

    // The update label is given both an auto-update sample and a formatted date, so it is prepared
    // for either of the texts it can show.
    updateLabel = createLabelForTexts(List.of(autoUpdateText(10), formatDateTime(getSampleTimestamp())), true, 4).makeClickable();

    vmLabel = createLabel(FrontendMessages.getMessage("status.bar.vm.0", 999), false);
    vmLabel.setName(vmLabelName);

    connectionTimeLabel = createLabel("99999" + ":" + "99", false);
    connectionTimeLabel.setName(connectionTimeLabelName);

    // The mode label gets the texts for all three modes, although setMode writes only the
    // profiling and detached ones.
    modeLabel = createLabelForTexts(List.of(FrontendMessages.getMessage("status.bar.mode.detached"), FrontendMessages.getMessage("status.bar.mode.profiling"),
        FrontendMessages.getMessage("status.bar.mode.snapshot")), true, 5);
    modeLabel.setName(statusLabelName);
  }

  // Fixed date used only to size the update label
  private long getSampleTimestamp() {
    Calendar cal = Calendar.getInstance();

    // Only time of day, month and day are fixed; the year stays at the current one.
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MONTH, 10);
    cal.set(Calendar.DAY_OF_MONTH, 22);

    return cal.getTime().getTime();
  }

  @Override
  protected void layoutComponents() {
    addStatusItem(overheadLabel);
    // hidemode 3 makes hidden members such as possibleTrackingLabel take no space, and hmax caps
    // the panel just below the tracking label's preferred height.
    JPanel trackingPanel = new JPanel(new MigLayout("insets 0 5 0 5, nogrid, hidemode 3, hmax " + (trackingLabel.getPreferredSize().height - 2)));
    trackingPanel.setOpaque(false);
    trackingPanel.add(trackingLabel);
    trackingPanel.add(possibleTrackingLabel);
    trackingPanel.add(triggersLabel);
    addStatusItem(trackingPanel);
    addStatusItem(recordingStatusLabel);
    addStatusItem(updateLabel);
    addStatusItem(vmLabel);
    addStatusItem(connectionTimeLabel);
    addStatusItem(modeLabel);
  }

  @Override
  protected void installListeners() {
    super.installListeners();
    overheadLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A null icon marks the label as idle (count zero), so clicks and rollovers do nothing
        // then.
        if (overheadLabel.getIcon() != null) ignoreOverheadMethods();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        if (overheadLabel.getIcon() != null) overheadLabel.setIcon(IconUtil.createRolloverIcon(overheadIcon, StatusBar.this));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (overheadLabel.getIcon() != null) overheadLabel.setIcon(overheadIcon);
      }
    });
    // Rollover feedback appears only while auto update is active; a click goes through
    // triggerUpdate, which makes the same check.
    updateLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        triggerUpdate();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        if (pendingUpdates > 0) updateLabel.setIcon(IconUtil.createRolloverIcon(reloadIcon, StatusBar.this));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (pendingUpdates > 0) updateLabel.setIcon(reloadIcon);
      }
    });
    recordingStatusLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // No rollover when there are no recordings, because then the label shows no icon or the
        // idle icon.
        if (recordings != null && !recordings.isEmpty()) {
          recordingStatusLabel.setIcon(IconUtil.createRolloverIcon(recordingsIcon, StatusBar.this));
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (recordings != null && !recordings.isEmpty()) {
          recordingStatusLabel.setIcon(recordingsIcon);
        }
      }
    });
  }

  private JComponent createRecordingsTooltip() {
    // Returns null when there is nothing to list, the same case in which setRecordings removed the
    // tooltip.
    if (recordings == null || recordings.isEmpty()) {
      return null;
    } else {
      JPanel tooltip = new JPanel(new MigLayout("insets 0"));

      tooltip.setOpaque(false);

      boolean recorded = getFrame().getSessionController().isSnapshot();
      String desc = recorded ? FrontendMessages.getMessage("following.data.was.recorded.description") : FrontendMessages.getMessage("following.data.is.recorded.description");

      tooltip.add(new JLabel(desc), "spanx, wrap para");

      for (ViewAction action : recordings) {
        // Each action supplies its display icon and name through the "commonIcon" and "commonName"
        // action values.
        Icon icon = (Icon) action.getValue("commonIcon");
        String name = (String) action.getValue("commonName");
        JLabel label = new JLabel(name, icon, SwingConstants.LEADING);

        label.setIconTextGap(10);
        tooltip.add(SwingLafUtils.indent(label), "wrap");
      }

      if (recorded) {
        addTooltipLine(FrontendMessages.getMessage("views.related.recordings.available.description"), true, tooltip);
      } else {
        // Falls back to the built-in text when the message key is missing, and each
        // newline-separated line becomes its own hint label.
        String[] lines = FrontendMessages.getText("start.stop.recording.description",
            "You can start and stop recording with view-specific\ntoolbar buttons or recording profiles.").split("\n");

        for (int i = 0; i < lines.length; i++) {
          boolean first = i == 0;

          addTooltipLine(lines[i], first, tooltip);
        }
      }

      return tooltip;
    }
  }

  private static void addTooltipLine(String line, boolean first, JPanel tooltip) {
    // Only the first line gets a paragraph gap, and later lines follow with no gap.
    tooltip.add(SwingLafUtils.hint(new JLabel(line)), "newline " + (first ? "para" : "0"));
  }

  private JComponent createTrackingTooltip() {
    // No tooltip until a tracking config exists and the session has data.
    if (trackingConfig == null || !(getFrame().getSessionController().hasData())) {
      return null;
    } else {
      JPanel tooltip = new JPanel(new MigLayout("insets 0, wrap"));

      tooltip.setOpaque(false);

      boolean recorded = getFrame().getSessionController().isSnapshot();
      boolean tracked = !trackingConfig.getActiveTypes().isEmpty();

      if (tracked) {
        Collection<TrackingType> asyncItems = trackingConfig.getAsyncTypes();
        Collection<TrackingType> requestItems = trackingConfig.getRequestTypes();

        addTrackingSection(asyncItems, tooltip, FrontendMessages.getMessage("async.tracking.active.for.label"),
            FrontendMessages.getMessage("async.tracking.active.for.snapshot.label"), "");
        // The request section starts on a new paragraph only when an async section was added above
        // it.
        addTrackingSection(requestItems, tooltip, FrontendMessages.getMessage("request.tracking.active.for.label"),
            FrontendMessages.getMessage("request.tracking.active.for.snapshot.label"), asyncItems.isEmpty() ? "" : "newline para");
        // The keyboard hint for the tracking action is added only in a live session, not for
        // snapshots.
        if (!recorded) tooltip.add(new JLabel(describeTrigger(tracking)), "newline para");
      } else tooltip.add(StyledLabelBuilder.createStyledLabel(describeInactiveTracking(recorded)));

      return tooltip;
    }
  }

  private String describeInactiveTracking(boolean recorded) {
    if (!recorded) return FrontendMessages.getMessage("async.tracking.inactive.snapshot.label") + " " + describeTrigger(tracking);
    else return FrontendMessages.getMessage("async.tracking.inactive.label");
  }

  private void addTrackingSection(Collection<TrackingType> items, JPanel tooptip, String msg, String msgSnapshot,
      String horizontalSpace) {
    if (!items.isEmpty()) {
      // Uses the snapshot wording whenever the session is a snapshot.
      tooptip.add(StyledLabelBuilder.createStyledLabel(isRecording() ? msgSnapshot : msg), horizontalSpace);
      addTrackedItems(items, tooptip);
    }
  }

  private boolean isRecording() {
    return getFrame().getSessionController().isSnapshot();
  }

  private JComponent createTrackingInfoTooltip() {
    // The untracked types are recomputed for each tooltip instead of being read from the cached
    // field.
    if (trackingConfig == null) return null;
    else {
      JPanel tooltip = new JPanel(new MigLayout("insets 0, wrap"));

      tooltip.setOpaque(false);
      tooltip.add(new JLabel(FrontendMessages.getMessage("status.bar.tracking.async.info.label")));
      tooltip.add(new JLabel(FrontendMessages.getMessage("status.bar.tracking.types.label")));
      addTrackedItems(computeTrackedItems(trackingConfig), tooltip);
      if (!isRecording()) tooltip.add(new JLabel(FrontendMessages.getMessage("status.bar.tracking.activate.info.label")), "newline para");
      return tooltip;
    }
  }

  private void addTrackedItems(Collection<TrackingType> items, JPanel tooptip) {
    // Only the first bullet starts a new paragraph, and the rest go directly below it.
    boolean first = true;

    for (TrackingType item : items) {
      tooptip.add(SwingLafUtils.indent(new JLabel("\u2022 " + item.toString())), first ? "newline para" : "");
      first = false;
    }
  }

  private void activateTracking() {
    SessionController session = getFrame().getSessionController();
    Collection<TrackingType> trackedItems = this.trackedItems;

    // Activating types is offered only in a live session and only after a config has produced
    // untracked types.
    if (trackedItems != null && !(session.isSnapshot())) {
      com.welneria.framework.gui.tooltip.TooltipSupport.hideTooltip(possibleTrackingLabel);

      // A null result means the dialog was dismissed, and nothing is changed in that case.
      Collection<TrackingType> items = TrackingActivationDialog.selectTypes(trackedItems, getFrame());

      if (items == null) return;

      // The view manager is prepared before the session config changes and is saved, and the
      // session is reconfigured only after that.
      getFrame().getViewManager().prepareReconfiguration();

      AgentConfig conf = getFrame().getSessionConf();
      // Appends to a copy of the configured types and then stores the whole list back in the
      // session config.
      List<TrackingType> trackedItemList = new ArrayList<>(conf.getTrackingTypes());

      trackedItemList.addAll(items);
      conf.setTrackingTypes(trackedItemList);
      ConfigManager.getInstance().save();

      session.reconfigure();

      int count = items.size();

      // Removes the chosen types from the list the trackedItems field refers to, so the cached
      // state matches, and hides the hint once nothing is left.
      trackedItems.removeAll(items);
      if (trackedItems.isEmpty()) possibleTrackingLabel.setVisible(false);
      // The notification reports how many types the dialog returned.
      showTrackingMessage(FrontendMessages.getMessage("0.tracking.types.activated.label", count));
    }
  }

  public void showTrackingMessage(String msg) {
    showNotification(msg, RequestTrackingAction.icon.get(), trackingLabel);
  }

  public void hidePossibleTracking() {
    possibleTrackingLabel.setVisible(false);
  }

  private abstract static class ToolTipSupplier implements TooltipProvider {
    /**
     * A weak reference, so a registered provider does not keep the status bar reachable.
     */
    WeakReference<StatusBar> ownerRef;

    public ToolTipSupplier(StatusBar owner) {
      this.ownerRef = new WeakReference<>(owner);
    }

    public abstract JComponent buildTooltip(StatusBar owner);

    @Override
    public final JComponent createToolTip() {
      StatusBar owner = ownerRef.get();

      // If the status bar has already been collected, the provider returns null and no tooltip is
      // built.
      if (owner != null) return buildTooltip(owner);
      else return null;
    }
  }

  private static class RecordingsToolTip extends ToolTipSupplier {
    public RecordingsToolTip(StatusBar owner) {
      super(owner);
    }

    @Override
    public JComponent buildTooltip(StatusBar owner) {
      return owner.createRecordingsTooltip();
    }
  }

  private static class TrackingToolTip extends ToolTipSupplier {
    public TrackingToolTip(StatusBar owner) {
      super(owner);
    }

    @Override
    public JComponent buildTooltip(StatusBar owner) {
      return owner.createTrackingTooltip();
    }
  }

  private static class TrackingInfoToolTip extends ToolTipSupplier {
    public TrackingInfoToolTip(StatusBar owner) {
      super(owner);
    }

    @Override
    public JComponent buildTooltip(StatusBar owner) {
      return owner.createTrackingInfoTooltip();
    }
  }

  private class ActionLabelMouseListener extends MouseAdapter {
    private ViewAction action;
    private JLabel label;
    private Icon normalIcon;

    public ActionLabelMouseListener(ViewAction action, JLabel label) {
      this.action = action;
      this.label = label;
      // The icon is captured once here, and icons set on the label later are replaced by this one
      // on mouse exit.
      this.normalIcon = label.getIcon();
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
      // A click fires the action with this status bar as source, but only while the action is
      // enabled; the rollover icon appears regardless.
      if (action.isEnabled()) action.actionPerformed(new ActionEvent(StatusBar.this, 0, null));
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
      label.setIcon(IconUtil.createRolloverIcon(normalIcon, StatusBar.this));
    }

    @Override
    public void mouseExited(MouseEvent ev) {
      label.setIcon(normalIcon);
    }
  }
}
