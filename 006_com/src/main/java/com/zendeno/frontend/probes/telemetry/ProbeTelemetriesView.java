/*
 * Hosts one card per telemetry group of a probe, each wrapping its own TelemetryView, with a
 * TelemetryGroupSelector combo in a header that picks the visible card. createCards builds the
 * view list and key map before the selector, because the selector's constructor calls back into
 * addTelemetryGroup for every group and then selectProbe. Selection runs through activateView,
 * which stores selectedView; export, menu and settings calls then delegate to that view. Saved
 * results are matched to the views by position, and a zoom change in one tab is pushed to all
 * others by syncOtherViews under a reentrancy flag.
 */
package com.zendeno.frontend.probes.telemetry;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.session.ItemEvent;
import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.data.stats.ProbeStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.HasFileChooser;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.panels.CardContainerView;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probe.SelectableView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeTelemetriesView extends CardContainerView implements HasFileChooser, SelectableView, ViewKeys {

  /**
   * Supplies the config, the probe node whose key and agent probe locate data, and the session
   * that activateView refreshes.
   */
  private ProbeDetailView probeView;
  private TelemetryGroupSelector groupSelector;
  /**
   * Holds the views in the order addTelemetryGroup created them; applyResults and loadResults pair
   * feeds with views by this position.
   */
  private List                   telemetryViews;
  /**
   * Maps probeKey strings to views; a repeated key replaces the earlier map entry, while the list
   * keeps both views.
   */
  private Map                    viewsByKey;
  /**
   * Stays null until the first activateView; getMenuBuilder checks for null before delegating.
   */
  private TelemetryView          selectedView;
  /**
   * Set only while syncOtherViews walks the views, so a nested call made through a tab's zoom
   * change returns at once.
   */
  private boolean                propagating;

  public static final String VIEW_NAME = "zendeno.views.probes.telemetries";

  
  public ProbeTelemetriesView(ProbeDetailView probeView) {
    super(probeView.getConfig());
    this.probeView = probeView;
    setPanelName("Probe Telemetries");
    ((FrontendFrame)getSession()).getSessionControl().addTriggerListener(this);
  }

  @Override
  public String getPanelTitle() {
    return VIEW_NAME;
  }

  @Override
  protected BaseViewPanel getDelegate() {
    return probeView.getSession();
  }

  @Override
  public boolean isViewEnabled(String viewKey) {
    // Enabled only for the "probeTelemetries" key, while the probe node records events and this
    // panel is showing; each TelemetryView asks here for its own answer.
    return viewKey.equals("probeTelemetries") && getProbeView().getNode().isRecordingEvents() && isShowing();
  }

  @Override
  public void repaintView() {
    if (((FrontendFrame)getSession()).getSessionControl().isRecording()) {
      ((FrontendFrame)getSession()).getSessionControl().stopRecording();
    }
  }

  @Override
  public void setHighlighted(boolean highlighted) {
    // Highlighting calls update on the feed of every group, not only the selected one;
    // un-highlighting does nothing.
    if (highlighted) {
      for (Iterator it = telemetryViews.iterator(); it.hasNext(); ) {
        TelemetryView view = (TelemetryView)it.next();
        view.getFeed().update();
      }
    }
  }

  @Override
  public void applyResults(ProfileData profileData) {
    List feeds = collectFeeds(profileData);
    // The probe's stored metric list is emptied and refilled with the views' feeds in list order,
    // so the saved list holds the same feed objects the views use.
    feeds.clear();

    for (Iterator it = telemetryViews.iterator(); it.hasNext(); ) {
      TelemetryView view = (TelemetryView)it.next();
      feeds.add(view.getFeed());
    }
  }

  @Override
  public void loadResults(ProfileData profileData) {
    List feeds = collectFeeds(profileData);
    int count = feeds.size();

    // An empty saved list skips the loop; otherwise there must be one feed per view, so 2 saved
    // feeds against 3 views throw here.
    if (count > 0 && count != telemetryViews.size()) {
      throw new IllegalStateException("Telemetry feed count (" + count + ") and view count (" + telemetryViews.size() + ") do not match");
    }

    for (int i = 0; i < count; i++) {
      TelemetryView view = (TelemetryView)telemetryViews.get(i);
      AbstractOverheadPage tmp = (AbstractOverheadPage)feeds.get(i);
      // Saved data is copied into the view's existing feed rather than replacing it, so the view
      // keeps its own store.
      view.getFeed().copyFrom(tmp);
    }
  }

  @Override
  public ExportView getFileChooser() {
    return selectedView;
  }

  @Override
  public boolean applyProperties(Properties props) {
    String groupIndexStr = props.getProperty(TelemetryView.GROUP_PROPERTY);

    if (groupIndexStr != null) {
      try {
        // The property is one-based while the combo is zero-based: "2" selects item 1, and "0"
        // becomes -1, which selectIndex rejects.
        int groupIndex = Integer.parseInt(groupIndexStr) - 1;

        if (groupSelector.selectIndex(groupIndex)) {
          return true;
        }
        else {
          System.err.println("The telemetry group index \"" + groupIndexStr + "\" " +
                             "is not available for the selected probe.");
          return false;
        }
      }
      catch (NumberFormatException e) {
        System.err.println("The telemetry group index \"" + groupIndexStr + "\" is not a valid numeric index");
        return false;
      }
    }

    // Without the property the current group is kept and the call counts as a success.
    return true;
  }

  /**
   * Finds this probe's data in the profile by the node's key and its agent probe, then returns
   * that data's metric list.
   */
  private List collectFeeds(ProfileData profileData) {
    ProbeSettings probeNode = getProbeView().getNode();
    return profileData.getProbeData(probeNode.getKey(), probeNode.getAgentProbe()).getMetrics();
  }

  public ProbeDetailView getProbeView() {
    return probeView;
  }
  
  @Override
  protected TextButtonPanel createEmptyPanel() {
    return null;
  }

  @Override
  protected void createCards() {
    super.createCards();
    telemetryViews = new ArrayList();
    viewsByKey = new HashMap();
    // Must come after the list and map exist, because building the selector already adds every
    // group and activates the first one.
    groupSelector = new TelemetryGroupSelector(this);
  }

  @Override
  protected void layoutPanel() {
    super.layoutPanel();
    getContentPanel().add(createHeaderPanel(), BorderLayout.NORTH);
    setBackground(Color.WHITE);
  }

  private JPanel createHeaderPanel() {
    // Two columns, with the label at natural width and the selector taking the remaining width.
    JPanel panel = new JPanel(new MigLayout(SwingUtils.mediumInsetsSpec(Edge.CENTER) + ", wrap", "[][grow]"));
    panel.setBackground(Color.WHITE);
    JLabel label = new JLabel("Available probe telemetries:");
    panel.add(label);
    panel.add(groupSelector, "growx");

    return panel;
  }

  public void addTelemetryGroup(TelemetryDescriptor group, List members, int startIndex, boolean hasMarker) {
    // Each group gets its own ProbeStatistic built from its member descriptors; startIndex is the
    // offset of the group's first series in the probe's data vectors.
    TelemetryView telemetryView = new TelemetryView(this, new ProbeStatistic(members, hasMarker, ((FrontendFrame)getSession()).getSessionControl()), startIndex);
    telemetryViews.add(telemetryView);
    String key = probeKey(group);
    viewsByKey.put(key, telemetryView);
    // The card is registered under the same key that activateView later passes to showCard.
    addCard(new NestedTelemetryView(this, this, telemetryView), key);
  }

  public void selectProbe(TelemetryDescriptor probe) {
    activateView(probeKey(probe));
  }
  
  private void activateView(String key) {
    selectedView = (TelemetryView)viewsByKey.get(key);
    showCard(key);
    // The canvas is a ProbeTelemetryTab because TelemetryView.createCanvas always builds one.
    ProbeTelemetryTab telemetryTab = (ProbeTelemetryTab)selectedView.getCanvas();
    telemetryTab.refreshView();
    // The surrounding session view is refreshed only when this panel is on screen.
    if (isShowing()) {
      getProbeView().getSession().refreshView();
    }
  }

  private String probeKey(TelemetryDescriptor probe) {
    // Joins id and index with an underscore, so id 5 with index 2 gives "5_2", keeping groups with
    // the same id apart.
    return String.valueOf(probe.getId() + "_" + probe.getIndex());
  }

  @Override
  public void registerView() {
    super.registerView();
    ((FrontendFrame)getSession()).getSessionControl().removeTriggerListener(this);
    // Each group view registers as well, which in TelemetryView adds it as a trigger listener.
    for (Iterator it = telemetryViews.iterator(); it.hasNext(); ) {
      TelemetryView view = (TelemetryView)it.next();
      view.registerView();
    }

    removeUnusedCards();
  }
  
  @Override
  public MenuBuilder getMenuBuilder() {
    if (selectedView == null) return null; else
    return selectedView.getMenuBuilder();
  }

  public void addGroupInfo(List list) {
    TelemetryDescriptor selectedGroup = groupSelector.getSelectedGroup();
    // Adds the selected group's id under "Telemetry group" to the export info list.
    list.add(new SelectableItem("Telemetry group", selectedGroup.getId()));
  }

  @Override
  public int getPriority() {
    return ((FrontendFrame)getSession()).getProfiledMethodCount();
  }

  @Override
  public ViewSettingsDialogBase createDataModel() {
    return selectedView.createDataModel();
  }

  @Override
  public void onItemAdded(ItemEvent event) {
    // Item events are forwarded to every group view, selected or not.
    for (Iterator it = telemetryViews.iterator(); it.hasNext(); ) {
      TelemetryView view = (TelemetryView)it.next();
      view.onItemAdded(event);
    }
  }

  protected String getViewTypeName() {
    return "nestedView";
  }

  public void syncOtherViews(int level, TelemetryView changedView) {
    // setZoomLevel on another tab can lead back here through that view's onUpdate; the flag makes
    // the nested call return so each change passes over the list once.
    if (propagating) return;
    propagating = true;
    try {
      for (Iterator it = telemetryViews.iterator(); it.hasNext(); ) {
        TelemetryView telemetryView = (TelemetryView)it.next();
        // The view that reported the change already has the level and is skipped.
        if (telemetryView != changedView) {
          ProbeTelemetryTab telemetryTab = (ProbeTelemetryTab)telemetryView.getCanvas();
          telemetryTab.setZoomLevel(level); // may result in recursive call via onZoomChanged()
        }
      }
    }
    finally {
      // Reset in finally so a failure in one tab does not leave syncing switched off.
      propagating = false;
    }
  }
}
