/*
 * Swing status bar for the main frame, showing in this order: overhead hotspots, a panel with the
 * tracking, possible-tracking and trigger labels, recordings, the update state, the VM count, the
 * connection time and the session mode. Callers push state in through setters such as setMode,
 * setView, setRecordings, setTriggers, setTracking and setTrackingConf, and each setter rewrites
 * its label's text, icon and tooltip. The recordings and tracking tooltips are built only when
 * shown, by small provider classes that hold the bar weakly and call back into its build methods.
 * Clicks on the labels refresh the view, run toggle actions, activate a view, or let the user add
 * tracking types to the session configuration.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ActionTexts;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.HoverIcons;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tooltip.ToolTipSource;
import com.welneria.framework.gui.tooltip.TooltipSupport;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.connection.data.TrackingConfig;
import com.zendeno.core.data.tracking.TrackedType;
import com.zendeno.frontend.actions.TrackingToggle;
import com.zendeno.frontend.actions.TriggerToggle;
import com.zendeno.frontend.ui.BasePanel;
import com.zendeno.frontend.filter.ViewRefresher;
import com.zendeno.frontend.view.ViewHandle;
import com.zendeno.frontend.view.common.action.Action2;
import com.zendeno.frontend.time.TimeCellRenderer;
import com.zendeno.session.Session;
import com.zendeno.session.SessionRegistry;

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
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class StatusBar extends BasePanel<MainFrame> implements PropertyChangeListener {
   public static final String RECORDING_STATUS_LABEL = "recordingStatusLabel";
   public static final String OVERHEAD_HOTSPOTS_LABEL = "overheadHotspots";
   public static final String TRIGGERS_LABEL = "triggersLabel";
   public static final String TRACKING_LABEL = "trackingLabel";
   public static final String POSSIBLE_TRACKING_LABEL = "possibleTrackingLabel";
   public static final String VM_LABEL = "vmLabel";
   public static final String CONNECTION_TIME_LABEL = "connectionTimeLabel";
   public static final String STATUS_LABEL = "statusLabel";
   /**
    * Mode values are compared with == in setMode and updateStatus, so a caller passes exactly one
    * of them.
    */
   public static final int MODE_PROFILING = 1;
   public static final int MODE_DETACHED = 2;
   public static final int MODE_SNAPSHOT = 4;
   public static final int FIVE_SECOND_DELAY_MS = 5000;
   public static final int MAX_OVERHEAD_PLACEHOLDER = 10000;
   public static final Icon WARNING_ICON;
   public static final Icon ERROR_ICON;
   public static final KeyStroke REFRESH_KEY_STROKE;
   private static final Icon EXCESSIVE_OVERHEAD_ICON;
   private static final Icon ATTACHED_ICON;
   private static final Icon DETACHED_ICON;
   private static final Icon FREEZE_ICON;
   private static final Icon SAVE_ICON;
   private static final Icon RELOAD_ICON;
   private static final Icon ACTIVE_ICON;
   private static final Icon INACTIVE_ICON;
   private static final String SECONDS_SUFFIX = " s";
   /**
    * Holds the mode last passed to setMode; only 1 lets updateStatus take an interval from the
    * view, and only 4 shows the snapshot time.
    */
   private int mode;
   private JLabel overheadLabel;
   private JLabel triggersLabel;
   private JLabel trackingLabel;
   private JLabel possibleTrackingLabel;
   private JLabel recordingsLabel;
   private JLabel updateLabel;
   private JLabel vmLabel;
   private JLabel connectionTimeLabel;
   private JLabel modeLabel;
   /**
    * Positive means auto update every n seconds, negative means a frozen view and 0 means neither;
    * set by updateStatus and read by refreshView and the update label's hover handlers.
    */
   private int updateIntervalSeconds;
   private ViewRefresher view;
   private List<Action2> recordings;
   private TriggerToggle triggers;
   private TrackingToggle trackingTarget;
   private TrackingConfig trackingConf;
   /**
    * Possible types that are neither enabled in the frame's session conf nor already active; null
    * while there is no config.
    */
   private Collection<TrackedType> trackedTypes;

   /**
    * Starts in detached mode (2, MODE_DETACHED), which also runs updateStatus and leaves the
    * update label blank.
    */
   public StatusBar(MainFrame mainFrame) {
      super(mainFrame);
      this.setMode(2);
      this.setName("statusBar");
   }

   @Override
   protected JComponent getToolTip() {
      // The mode label serves as the tooltip component only while its x position is more than 50
      // pixels left of the bar's right edge; otherwise the superclass decides.
      return this.modeLabel.getX() < this.getWidth() - 50 ? this.modeLabel : super.getToolTip();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      String pn = event.getPropertyName();
      // Only recording or enabled changes from the current trigger toggle relabel it; events from
      // any other source are ignored.
      if ((pn.equals("recording") || pn.equals("enabled")) && event.getSource() == this.triggers) {
         this.updateTriggersLabel();
      }

   }

   @Override
   public void updateVisibility() {
      // While the view manager's current state is active, the bar skips the superclass update and
      // keeps its present visibility.
      if (!this.getFrame().getViewManager().getCurrentState().isActive()) {
         super.updateVisibility();
      }
   }

   public void clearStatus() {
      // Null recordings clear the label and its tooltip, and -1 blanks the connection time.
      this.setRecordings((List)null);
      this.setConnectionTime(-1);
      this.vmLabel.setText("");
   }

   public void refreshView() {
      // Does nothing without a view or when the interval is 0 or negative, so a click on the
      // update label refreshes only while auto update is shown.
      if (this.updateIntervalSeconds > 0 && this.view != null) {
         this.view.refresh();
      }

   }

   public void setView(ViewRefresher view) {
      this.view = view;
      this.updateStatus();
   }

   public void setOverheadHotspots(int count) {
      // A count of 0 hides the label and drops its icon; the mouse handlers test for a null icon
      // to ignore clicks and hover while the label is hidden.
      if (count == 0) {
         this.overheadLabel.setVisible(false);
         this.overheadLabel.setIcon((Icon)null);
         this.overheadLabel.setText("");
         TooltipSupport.clearTooltip(this.overheadLabel);
      } else {
         this.overheadLabel.setVisible(true);
         // The icon is set only when missing, so a hover icon already in place survives an update
         // until mouseExited restores the plain one.
         if (this.overheadLabel.getIcon() == null) {
            this.overheadLabel.setIcon(EXCESSIVE_OVERHEAD_ICON);
         }

         this.overheadLabel.setText(Messages.get("status.bar.0.overhead.hotspots", new Object[]{count}));
         TooltipSupport.setTooltip(this.overheadLabel, Messages.get("click.to.ignore.overhead.methods.description"));
      }

   }

   private void ignoreOverheadMethods() {
      this.getFrame().getViewManager().getView(ViewHandle.class).setActive(true);
   }

   public void setRecordings(List<Action2> recordings) {
      // Checked before overwriting, so the tooltip provider is created only on the first non-null
      // list and later lists only refresh it.
      boolean recordingsPreviouslySet = this.recordings != null;
      this.recordings = recordings;
      if (recordings != null) {
         int count = recordings.size();
         boolean snapshotOpen = this.getFrame().getSessionManager().isSnapshotOpen();
         // With a snapshot open the text counts recordings, otherwise active recordings. An empty
         // list still shows the label, with the inactive icon, while null clears it completely.
         this.recordingsLabel.setText(snapshotOpen ? Messages.get("status.bar.0.recordings", new Object[]{count}) : Messages.get("status.bar.0.active.recordings", new Object[]{count}));
         this.recordingsLabel.setIcon(count == 0 ? INACTIVE_ICON : ACTIVE_ICON);
         if (recordingsPreviouslySet) {
            TooltipSupport.refreshTooltip(this.recordingsLabel);
         } else {
            TooltipSupport.setTooltip(this.recordingsLabel, new RecordingsTooltip(this));
         }
      } else {
         this.recordingsLabel.setIcon((Icon)null);
         this.recordingsLabel.setText("");
         TooltipSupport.clearTooltip(this.recordingsLabel);
         this.recordings = null;
      }

   }

   public void setTriggers(TriggerToggle triggers) {
      this.triggers = triggers;
      // triggers must not be null; once registered, propertyChange relabels the triggers label
      // whenever the toggle's recording or enabled state changes.
      triggers.addPropertyChangeListener(this);
      this.updateTriggersLabel();
      this.triggersLabel.addMouseListener(new ActionLabelMouseAdapter(triggers, this.triggersLabel));
   }

   public void setTracking(TrackingToggle tracking) {
      this.trackingTarget = tracking;
      // Only wires the click handler; the label's enabled state and tooltip follow setTrackingConf
      // instead.
      this.trackingLabel.addMouseListener(new ActionLabelMouseAdapter(tracking, this.trackingLabel));
   }

   private void updateTriggersLabel() {
      this.updateActionLabel(this.triggersLabel, this.triggers, Messages.get("triggers.enabled.description"), Messages.get("triggers.disabled.description"));
   }

   public void applySessionConf(Session session) {
      EnumSet typeSettings = session.getEnabledTypes();
      boolean asyncTrackingEnabled = session.isAsyncTrackingEnabled();
      boolean requestTrackingEnabled = session.isRequestTrackingEnabled();
      // The first call builds a TrackingConfig and later calls derive one from the current config
      // with withSettings; either result goes through setTrackingConf so that change detection
      // runs.
      this.setTrackingConf(this.trackingConf == null ? new TrackingConfig(typeSettings, asyncTrackingEnabled, requestTrackingEnabled) : this.trackingConf.withSettings(typeSettings, asyncTrackingEnabled, requestTrackingEnabled));
   }

   public TrackingConfig getTrackingConf() {
      return this.trackingConf;
   }

   public void setTrackingConf(TrackingConfig trackingConf) {
      // All three change flags are computed before the fields are overwritten, since each compares
      // the old state with the new one.
      boolean confChanged = !Objects.equals(this.trackingConf, trackingConf);
      boolean activeTypesChanged = !Objects.equals(this.trackingConf != null ? this.trackingConf.getActiveTypes() : null, trackingConf != null ? trackingConf.getActiveTypes() : null);
      // Compares the cached list with a freshly collected ArrayList, so the result depends on
      // element order as well as content.
      boolean possibleTypesChanged = !Objects.equals(this.trackedTypes, trackingConf != null ? this.collectTrackedTypes(trackingConf) : null);
      this.trackingConf = trackingConf;
      this.trackedTypes = trackingConf == null ? null : this.collectTrackedTypes(trackingConf);
      if (activeTypesChanged) {
         // Label updates are posted through ComponentBinder.runLater; the tracking label is
         // enabled only when the new config has active types.
         ComponentBinder.runLater(() -> {
            this.trackingLabel.setEnabled(trackingConf != null && !trackingConf.getActiveTypes().isEmpty());
            TooltipSupport.refreshTooltip(this.trackingLabel);
         });
      }

      if (possibleTypesChanged) {
         ComponentBinder.runLater(() -> {
            // Reads the trackedTypes field when the task runs, not when it is posted.
            this.possibleTrackingLabel.setVisible(this.trackedTypes != null && !this.trackedTypes.isEmpty());
            TooltipSupport.refreshTooltip(this.possibleTrackingLabel);
         });
      }

      // The toggle receives the config only when it differs by equals, which includes the first
      // non-null config; setTracking must have been called by then, since the posted task uses
      // trackingTarget.
      if (confChanged) {
         ComponentBinder.runLater(() -> {
            this.trackingTarget.setConfig(trackingConf);
         });
      }

   }

   private Collection<TrackedType> collectTrackedTypes(TrackingConfig trackingConf) {
      // Possible types, minus those enabled in the frame's session conf, minus those already
      // active. For example, possible {A, B, C} with A enabled and B active leaves [C], which
      // makes the possible-tracking label visible.
      ArrayList<TrackedType> trackedTypes = new ArrayList(trackingConf.getPossibleTypes());
      trackedTypes.removeAll(this.getFrame().getSessionConf().getEnabledTypes());
      trackedTypes.removeAll(trackingConf.getActiveTypes());
      return trackedTypes;
   }

   private void updateActionLabel(JLabel label, Action2 action, String tooltip, String inactiveTooltip) {
      // The label looks enabled only when the action is both enabled and active. A disabled action
      // loses its tooltip, while an enabled but inactive one shows inactiveTooltip.
      boolean actionEnabled = action.isEnabled();
      boolean active = action.isActive() && actionEnabled;
      label.setEnabled(active);
      if (actionEnabled) {
         StringBuilder tipBuilder = new StringBuilder();
         // [text] in the message becomes bold styled-label markup
         tipBuilder.append((active ? tooltip : inactiveTooltip).replaceAll("\\[([^]]+)]", "{$1:b}"));
         tipBuilder.append(" ");
         // Only the hint is escaped, so the bold markup from the message stays in effect while the
         // shortcut text cannot be read as markup.
         tipBuilder.append(StyledLabelUtil.escape(this.actionHint(action)));
         TooltipSupport.setTooltip(label, tipBuilder.toString());
      } else {
         TooltipSupport.clearTooltip(label);
      }

   }

   private String actionHint(Action2 action) {
      return Messages.get("click.to.toggle.or.press.0.description", new Object[]{ActionTexts.shortcutOf(action).trim()});
   }

   public void updateStatus() {
      // Only profiling mode with a view takes the interval from the view; every other case forces
      // 0, which blanks the label.
      if (this.view != null && this.mode == 1) {
         this.updateIntervalSeconds = this.view.getUpdateIntervalSeconds();
      } else {
         this.updateIntervalSeconds = 0;
      }

      if (this.updateIntervalSeconds > 0) {
         // A positive interval shows text such as "5 s" with the reload icon and a clickable
         // tooltip that ends with the refresh shortcut.
         this.updateLabel.setText(Messages.get("status.bar.auto.update.0.label", new Object[]{this.updateIntervalSeconds + " s"}));
         this.updateLabel.setIcon(RELOAD_ICON);
         // The name is set only in this branch; the other branches leave it unchanged.
         this.updateLabel.setName("updateTrigger");
         TooltipSupport.setTooltip(this.updateLabel, Messages.get("click.to.update.description") + KeyBindings.shortcutSuffix(REFRESH_KEY_STROKE));
      } else if (this.updateIntervalSeconds < 0) {
         this.updateLabel.setText(Messages.get("status.bar.frozen.view.label"));
         this.updateLabel.setIcon(FREEZE_ICON);
         TooltipSupport.clearTooltip(this.updateLabel);
      } else {
         this.updateLabel.setText(" ");
         this.updateLabel.setIcon((Icon)null);
         TooltipSupport.clearTooltip(this.updateLabel);
      }

      // In snapshot mode the timestamp replaces the text set above, but only when there is session
      // data, the application is not embedded and the timestamp is positive; it is multiplied by
      // 1000 to turn seconds into milliseconds for DateFormat.
      if (this.mode == 4) {
         if (this.getFrame().getSessionManager().hasData() && !FrontendApplication.isEmbedded()) {
            long timestamp = this.getFrame().getSnapshotInfo().getTimestamp();
            if (timestamp > 0L) {
               this.updateLabel.setText(DateFormat.getDateTimeInstance().format(timestamp * 1000L));
            }
         }
      }

   }

   public String getConnectionTime() {
      return this.connectionTimeLabel.getText();
   }

   public void updateVmLabel(long id) {
      int count = FrontendApplication.getApplication().countVmsWith(id);
      // Embedded with exactly one VM, the label always shows "1"; otherwise it shows how many VMs
      // match id.
      this.vmLabel.setText(Messages.get("status.bar.vm.0", new Object[]{FrontendApplication.isEmbedded() && FrontendApplication.getApplication().getVms().size() == 1 ? "1" : count}));
   }

   public void setConnectionTime(int seconds) {
      // -1 blanks the label with a space; in embedded mode any other value leaves the text as it
      // was.
      if (seconds == -1) {
         this.connectionTimeLabel.setText(" ");
      } else if (!FrontendApplication.isEmbedded()) {
         this.connectionTimeLabel.setText(this.formatTime(seconds));
      }

   }

   private String formatTime(int seconds) {
      // Minutes are not capped at 60 and each part below 10 gets a leading zero: 3725 seconds
      // gives 62:05, and 65 gives 01:05.
      StringBuilder buff = new StringBuilder();
      int minutes = seconds / 60;
      seconds -= minutes * 60;
      if (minutes < 10) {
         buff.append('0');
      }

      buff.append(minutes);
      buff.append(':');
      if (seconds < 10) {
         buff.append('0');
      }

      buff.append(seconds);
      return buff.toString();
   }

   public void setMode(int mode) {
      // Values other than 1, 2 and 4 are stored but leave the mode label unchanged; updateStatus
      // runs in every case so that the update label follows the new mode.
      this.mode = mode;
      if (mode == 1) {
         this.modeLabel.setIcon(ATTACHED_ICON);
         this.modeLabel.setText(Messages.get("status.bar.mode.profiling"));
      } else if (mode == 2) {
         this.modeLabel.setIcon(DETACHED_ICON);
         this.modeLabel.setText(Messages.get("status.bar.mode.detached"));
      } else if (mode == 4) {
         this.modeLabel.setIcon(SAVE_ICON);
         this.modeLabel.setText(Messages.get("status.bar.mode.snapshot"));
      }

      this.updateStatus();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.triggersLabel = new JLabel(TriggerToggle.ICON);
      this.triggersLabel.setName("triggersLabel");
      this.trackingLabel = new JLabel(TrackingToggle.ICON);
      this.trackingLabel.setName("trackingLabel");
      // Starts disabled, and the possible-tracking label below starts hidden, until
      // setTrackingConf reports active or possible types.
      this.trackingLabel.setEnabled(false);
      // Tooltips are given as providers, so their content is built from the current state each
      // time one is shown.
      TooltipSupport.setTooltip(this.trackingLabel, new TrackingTooltip(this));
      this.possibleTrackingLabel = new JLabel(Icons.POSSIBLE_TRACKING);
      this.possibleTrackingLabel.setName("possibleTrackingLabel");
      this.possibleTrackingLabel.setVisible(false);
      TooltipSupport.setTooltip(this.possibleTrackingLabel, new PossibleTrackingTooltip(this));
      this.possibleTrackingLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            StatusBar.this.activateTrackingTypes();
         }
      });
      // Labels are created with sample texts holding large numbers; the setters put in the real
      // values later.
      this.overheadLabel = this.createLabel(Messages.get("status.bar.0.overhead.hotspots", new Object[]{10000}), true);
      this.overheadLabel.setVisible(false);
      this.overheadLabel.setName("overheadHotspots");
      this.recordingsLabel = this.createLabel(Messages.get("status.bar.0.active.recordings", new Object[]{99}), true);
      this.recordingsLabel.setName("recordingStatusLabel");
      this.updateLabel = this.createLabel(TimeCellRenderer.format.format(new Date()), true);
      this.vmLabel = this.createLabel(Messages.get("status.bar.vm.0", new Object[]{999}), false);
      this.vmLabel.setName("vmLabel");
      this.connectionTimeLabel = this.createLabel("99999:99", false);
      this.connectionTimeLabel.setName("connectionTimeLabel");
      // All three mode texts are handed to createLabel, and setMode later shows one of them.
      this.modeLabel = this.createLabel(List.of(Messages.get("status.bar.mode.detached"), Messages.get("status.bar.mode.profiling"), Messages.get("status.bar.mode.snapshot")), true, 5);
      this.modeLabel.setName("statusLabel");
   }

   @Override
   protected void layoutComponents() {
      this.addItem(this.overheadLabel);
      // The tracking and trigger labels share one panel whose height is capped at 2 pixels below
      // the tracking label's preferred height; hidemode 3 makes the hidden possible-tracking label
      // take no space.
      JPanel p = new JPanel(new MigLayout("insets 0 5 0 5, nogrid, hidemode 3, hmax " + (this.trackingLabel.getPreferredSize().height - 2)));
      p.add(this.trackingLabel);
      p.add(this.possibleTrackingLabel);
      p.add(this.triggersLabel);
      this.addItem(p);
      this.addItem(this.recordingsLabel);
      this.addItem(this.updateLabel);
      this.addItem(this.vmLabel);
      this.addItem(this.connectionTimeLabel);
      this.addItem(this.modeLabel);
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.overheadLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // The icon is non-null only while hotspots are shown, so it also serves as the
            // visible-state check here and in the hover handlers.
            if (StatusBar.this.overheadLabel.getIcon() != null) {
               StatusBar.this.ignoreOverheadMethods();
            }

         }

         @Override
         public void mouseEntered(MouseEvent e) {
            if (StatusBar.this.overheadLabel.getIcon() != null) {
               StatusBar.this.overheadLabel.setIcon(HoverIcons.hoverIcon(StatusBar.EXCESSIVE_OVERHEAD_ICON, StatusBar.this));
            }

         }

         @Override
         public void mouseExited(MouseEvent e) {
            if (StatusBar.this.overheadLabel.getIcon() != null) {
               StatusBar.this.overheadLabel.setIcon(StatusBar.EXCESSIVE_OVERHEAD_ICON);
            }

         }
      });
      this.updateLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            StatusBar.this.refreshView();
         }

         @Override
         public void mouseEntered(MouseEvent e) {
            // Hover feedback appears only while auto update is on, matching the reload icon set in
            // updateStatus.
            if (StatusBar.this.updateIntervalSeconds > 0) {
               StatusBar.this.updateLabel.setIcon(HoverIcons.hoverIcon(StatusBar.RELOAD_ICON, StatusBar.this));
            }

         }

         @Override
         public void mouseExited(MouseEvent e) {
            if (StatusBar.this.updateIntervalSeconds > 0) {
               StatusBar.this.updateLabel.setIcon(StatusBar.RELOAD_ICON);
            }

         }
      });
      this.recordingsLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseEntered(MouseEvent e) {
            // Hover applies only to a non-empty list, since an empty list shows INACTIVE_ICON,
            // which must not be swapped for the active one.
            if (StatusBar.this.recordings != null && !StatusBar.this.recordings.isEmpty()) {
               StatusBar.this.recordingsLabel.setIcon(HoverIcons.hoverIcon(StatusBar.ACTIVE_ICON, StatusBar.this));
            }

         }

         @Override
         public void mouseExited(MouseEvent e) {
            if (StatusBar.this.recordings != null && !StatusBar.this.recordings.isEmpty()) {
               StatusBar.this.recordingsLabel.setIcon(StatusBar.ACTIVE_ICON);
            }

         }
      });
   }

   private JComponent buildRecordingsTooltip() {
      // Returns null, meaning no tooltip, when there are no recordings. Otherwise it adds a
      // header, one list item per action built from its commonIcon and commonName values, and a
      // closing hint.
      if (this.recordings != null && !this.recordings.isEmpty()) {
         JPanel p = new JPanel(new MigLayout("insets 0"));
         p.setOpaque(false);
         boolean snapshotOpen = this.getFrame().getSessionManager().isSnapshotOpen();
         String recordingText = snapshotOpen ? Messages.get("following.data.was.recorded.description") : Messages.get("following.data.is.recorded.description");
         p.add(new JLabel(recordingText), "spanx, wrap para");

         for (Action2 recordingAction : this.recordings) {
            Icon icon = (Icon)recordingAction.getValue("commonIcon");
            String name = (String)recordingAction.getValue("commonName");
            JLabel li = new JLabel(name, icon, 10);
            li.setIconTextGap(10);
            p.add(ComponentBinder.asListItem(li), "wrap");
         }

         if (snapshotOpen) {
            addTooltipLine(Messages.get("views.related.recordings.available.description"), true, p);
         } else {
            // The hint is split on newlines, and only the first line gets paragraph spacing above
            // it.
            String[] tooltip = Messages.getOrDefault("start.stop.recording.description", "You can start and stop recording with view-specific\ntool bar buttons or recording profiles.").split("\n");

            for(int i = 0; i < tooltip.length; ++i) {
               addTooltipLine(tooltip[i], i == 0, p);
            }
         }

         return p;
      } else {
         return null;
      }
   }

   private static void addTooltipLine(String s, boolean prependPara, JPanel p) {
      // "newline para" starts a row with a paragraph gap, while "newline 0" starts one with no
      // gap.
      p.add(ComponentBinder.asTextLine(new JLabel(s)), "newline " + (prependPara ? "para" : "0"));
   }

   private JComponent buildTrackingTooltip() {
      // No tooltip without a config or without session data.
      if (this.trackingConf == null) {
         return null;
      } else if (!this.getFrame().getSessionManager().hasData()) {
         return null;
      } else {
         JPanel p = new JPanel(new MigLayout("insets 0, wrap"));
         p.setOpaque(false);
         boolean snapshotOpen = this.getFrame().getSessionManager().isSnapshotOpen();
         boolean activeTrackingTypes = !this.trackingConf.getActiveTypes().isEmpty();
         if (activeTrackingTypes) {
            Collection<TrackedType> asyncTypes = this.trackingConf.getAsyncTypes();
            Collection<TrackedType> reqTypes = this.trackingConf.getRequestTypes();
            this.addTrackingSection(asyncTypes, p, Messages.get("async.tracking.active.for.label"), Messages.get("async.tracking.active.for.snapshot.label"), "");
            // The request section gets a paragraph gap only when an async section was added before
            // it.
            this.addTrackingSection(reqTypes, p, Messages.get("request.tracking.active.for.label"), Messages.get("request.tracking.active.for.snapshot.label"), asyncTypes.isEmpty() ? "" : "newline para");
            if (!snapshotOpen) {
               // The click hint is left out while a snapshot is open.
               p.add(new JLabel(this.actionHint(this.trackingTarget)), "newline para");
            }
         } else {
            p.add(StyledLabelBuilder.createStyledLabel(this.snapshotInactiveText(snapshotOpen)));
         }

         return p;
      }
   }

   private String snapshotInactiveText(boolean snapshotOpen) {
      String snapshotInactiveText;
      // Outside a snapshot the text gets the click hint appended; with a snapshot open only the
      // plain text is shown.
      if (!snapshotOpen) {
         snapshotInactiveText = Messages.get("async.tracking.inactive.snapshot.label") + " " + this.actionHint(this.trackingTarget);
      } else {
         snapshotInactiveText = Messages.get("async.tracking.inactive.label");
      }

      return snapshotInactiveText;
   }

   private void addTrackingSection(Collection<TrackedType> ownTypes, JPanel p, String text, String snapshotText, String spec) {
      if (!ownTypes.isEmpty()) {
         String thisTrackingText = this.isSnapshot() ? snapshotText : text;
         p.add(StyledLabelBuilder.createStyledLabel(thisTrackingText), spec);
         this.addTrackedTypes(ownTypes, p);
      }

   }

   private boolean isSnapshot() {
      return this.getFrame().getSessionManager().isSnapshotOpen();
   }

   private JComponent buildPossibleTrackingTooltip() {
      if (this.trackingConf == null) {
         return null;
      } else {
         JPanel p = new JPanel(new MigLayout("insets 0, wrap"));
         p.setOpaque(false);
         p.add(new JLabel(Messages.get("status.bar.tracking.async.info.label")));
         p.add(new JLabel(Messages.get("status.bar.tracking.types.label")));
         // Recomputed from the current config instead of read from the trackedTypes field, so it
         // reflects the frame's session conf at display time.
         Collection<TrackedType> ownTypes = this.collectTrackedTypes(this.trackingConf);
         this.addTrackedTypes(ownTypes, p);
         if (!this.isSnapshot()) {
            p.add(new JLabel(Messages.get("status.bar.tracking.activate.info.label")), "newline para");
         }

         return p;
      }
   }

   private void addTrackedTypes(Collection<TrackedType> ownTypes, JPanel p) {
      // Only the first bullet gets paragraph spacing, which sets the list apart from the text
      // above it.
      boolean firstOwn = true;

      for (TrackedType type : ownTypes) {
         p.add(ComponentBinder.asListItem(new JLabel("• " + type.toString())), firstOwn ? "newline para" : "");
         firstOwn = false;
      }

   }

   private void activateTrackingTypes() {
      SessionManager sessionManager = this.getFrame().getSessionManager();
      Collection<TrackedType> trackedTypes = this.trackedTypes;
      // Does nothing before any config has set trackedTypes, or while a snapshot is open.
      if (trackedTypes != null) {
         if (!sessionManager.isSnapshotOpen()) {
            TooltipSupport.hideTooltip(this.possibleTrackingLabel);
            // The tooltip is hidden before the chooser opens; a null result means the user
            // cancelled, and nothing is changed.
            Collection<TrackedType> chosenTypes = TrackingTypeChooser.choose(trackedTypes, this.getFrame());
            if (chosenTypes == null) {
               return;
            }

            // The view manager commits first; then the chosen types are added to the session's
            // enabled types, the registry is saved and call tree tracking is refreshed.
            this.getFrame().getViewManager().commit();
            Session sessionConf = this.getFrame().getSessionConf();
            ArrayList<TrackedType> newEnabledTypes = new ArrayList(sessionConf.getEnabledTypes());
            newEnabledTypes.addAll(chosenTypes);
            sessionConf.setEnabledTypes(newEnabledTypes);
            SessionRegistry.getInstance().save();
            sessionManager.refreshCallTreeTracking();
            int typesActivated = chosenTypes.size();
            // Removes the chosen types from the field's own list, so later setTrackingConf
            // comparisons see the reduced list. For example, 3 possible with 2 chosen leaves 1,
            // and the message reports 2 activated.
            trackedTypes.removeAll(chosenTypes);
            if (trackedTypes.isEmpty()) {
               this.possibleTrackingLabel.setVisible(false);
            }

            this.setTrackingMessage(Messages.format("0.tracking.types.activated.label", new Object[]{typesActivated}));
         }
      }

   }

   public void setTrackingMessage(String message) {
      this.showMessage(message, TrackingToggle.ICON, this.trackingLabel);
   }

   public void hidePossibleTracking() {
      this.possibleTrackingLabel.setVisible(false);
   }

   static {
      WARNING_ICON = Icons.load("warning_triangle_16.png");
      ERROR_ICON = Icons.load("error_16.png");
      REFRESH_KEY_STROKE = KeyStroke.getKeyStroke((int)116, 0);
      EXCESSIVE_OVERHEAD_ICON = Icons.load("excessive_overhead_16.png");
      ATTACHED_ICON = Icons.load("attached_16.png");
      DETACHED_ICON = Icons.load("detached_16.png");
      FREEZE_ICON = Icons.load("freeze_16.png");
      SAVE_ICON = Icons.load("save_16.png");
      RELOAD_ICON = Icons.load("reload_16.png");
      ACTIVE_ICON = Icons.load("active_16.png");
      INACTIVE_ICON = Icons.load("inactive_16.png");
   }

   /**
    * Keeps the label's icon from construction and restores it on exit. A click fires the action
    * with the status bar as source, but only while the action is enabled.
    */
   private class ActionLabelMouseAdapter extends MouseAdapter {
      private Action2 action;
      private JLabel label;
      private Icon icon;

      public ActionLabelMouseAdapter(Action2 action, JLabel label) {
         this.action = action;
         this.label = label;
         this.icon = label.getIcon();
      }

      @Override
      public void mouseClicked(MouseEvent e) {
         if (this.action.isEnabled()) {
            this.action.actionPerformed(new ActionEvent(StatusBar.this, 0, (String)null));
         }

      }

      @Override
      public void mouseEntered(MouseEvent e) {
         // Unlike the other labels' handlers, this one shows the hover icon with no state check.
         this.label.setIcon(HoverIcons.hoverIcon(this.icon, StatusBar.this));
      }

      @Override
      public void mouseExited(MouseEvent e) {
         this.label.setIcon(this.icon);
      }
   }

   // holds the status bar weakly so a registered tooltip does not keep it alive
   private abstract static class TooltipProvider implements ToolTipSource {
      /**
       * Weak, so a registered tooltip does not keep the bar reachable.
       */
      WeakReference<StatusBar> ownerRef;

      public TooltipProvider(StatusBar owner) {
         this.ownerRef = new WeakReference(owner);
      }

      public abstract JComponent buildTooltip(StatusBar owner);

      @Override
      public final JComponent createToolTip() {
         // Once the bar has been collected the provider returns null and no tooltip appears; each
         // subclass only routes to one build method on the owner.
         StatusBar owner = (StatusBar)this.ownerRef.get();
         if (owner != null) {
            return this.buildTooltip(owner);
         } else {
            return null;
         }
      }
   }

   private static class RecordingsTooltip extends TooltipProvider {
      public RecordingsTooltip(StatusBar owner) {
         super(owner);
      }

      @Override
      public JComponent buildTooltip(StatusBar owner) {
         return owner.buildRecordingsTooltip();
      }
   }

   private static class TrackingTooltip extends TooltipProvider {
      public TrackingTooltip(StatusBar owner) {
         super(owner);
      }

      @Override
      public JComponent buildTooltip(StatusBar owner) {
         return owner.buildTrackingTooltip();
      }
   }

   private static class PossibleTrackingTooltip extends TooltipProvider {
      public PossibleTrackingTooltip(StatusBar owner) {
         super(owner);
      }

      @Override
      public JComponent buildTooltip(StatusBar owner) {
         return owner.buildPossibleTrackingTooltip();
      }
   }
}
