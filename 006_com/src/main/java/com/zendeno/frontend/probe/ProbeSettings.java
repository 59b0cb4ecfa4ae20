/*
 * Frontend state for one agent probe: the agent's Probe3 object, its type id and key, its list of
 * tab actions and its detail view. The agent probe must be attached before bindProbe runs.
 * bindProbe picks tabs from the probe's capability flags, builds the ProbeDetailView and adds it
 * to the ProbeCard under the key. detach drops the view and the agent probe, so isBound turns
 * false, while key and typeId keep their last values. Many display getters return fixed values.
 */
package com.zendeno.frontend.probe;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.i.f.actions.HotSpotViewAction;
import com.zendeno.frontend.i.f.actions.LockingHistoryTab;
import com.zendeno.frontend.i.f.actions.ProbeListTab;
import com.zendeno.frontend.i.f.actions.TelemetryViewAction;
import com.zendeno.frontend.i.f.actions.ThreadTab;
import com.zendeno.frontend.i.f.actions.TimeLineViewAction;
import com.zendeno.frontend.i.f.actions.TrackingTab;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class ProbeSettings {
  /**
   * Icons are loaded once and shared by every instance.
   */
  private static Icon smallIcon = FrontendUtil.loadImage("probes_16.png");
  private static Icon largeIcon = FrontendUtil.loadImage("probes_24.png");

  private List cards = new ArrayList();
  private Probe3 agentProbe;
  private int typeId;
  private String key;

  private ProbeDetailView card;
  private String pendingSelection;

  /**
   * Builds an instance and binds it to the view at once, which also adds its detail card.
   */
  public static ProbeSettings create(Probe3 agentProbe, ProbeCard view) {
    ProbeSettings settings = new ProbeSettings(agentProbe);
    settings.bindProbe(view);
    return settings;
  }

  public ProbeSettings(Probe3 agentProbe) {
    attachAgentProbe(agentProbe);
  }

  public Probe3 getAgentProbe() {
    return agentProbe;
  }

  public Icon getSmallIcon() {
    return smallIcon;
  }

  public Icon getLargeIcon() {
    return largeIcon;
  }

  public ProbeDetailView getCard() {
    return card;
  }

  public void setPendingSelection(String selection) {
    pendingSelection = selection;
  }

  /**
   * The agent probe is stored only the first time a non-null one arrives, and true is returned
   * just then. Any non-null argument still overwrites typeId and key, even when the stored probe
   * is kept. A null argument changes nothing and returns false.
   */
  public boolean attachAgentProbe(Probe3 agentProbe) {
    boolean attached = this.agentProbe == null && agentProbe != null;

    if (attached) {
      this.agentProbe = agentProbe;
    }

    if (agentProbe != null) {
      typeId = agentProbe.getTypeId();
      key = agentProbe.getId();
    }

    return attached;
  }

  public void bindProbe(ProbeCard view) {
    // Clearing first lets a repeated bind rebuild the tabs without duplicates.
    cards.clear();

    // Requires a bound agent probe. Tab order follows these checks, and a probe with no flags set
    // and no trackable objects gets an empty list.
    if (agentProbe.isControlObjectView()) {
      cards.add(new TimeLineViewAction(this));
      cards.add(new LockingHistoryTab(this));
    }
    if (agentProbe.isPayload()) {
      cards.add(new HotSpotViewAction(this));
    }
    if (agentProbe.isTelemetry()) {
      cards.add(new TelemetryViewAction(this));
    }
    if (agentProbe.isRecordEvents()) {
      cards.add(new ThreadTab(this));
    }
    if (agentProbe.getTrackableObjects().size() > 0) {
      cards.add(new TrackingTab(this));
    }

    card = new ProbeDetailView(this, view);
    view.setProbeContent(this);

    // A selection stored before the view existed is applied now, without activating it.
    if (pendingSelection != null) {
      selectItem(pendingSelection, false);
    }
  }

  public void selectItem(String name, boolean activate) {
    // There is no view before bindProbe, so the call is ignored.
    if (card == null) {
      return;
    }

    ProbeListModel header = card.getHeader();
    ProbeListTab action = header.findByName(name);
    // An unknown name falls back to the view's current tab, which is then reselected.
    if (action == null) {
      name = card.getCurrentName();
      action = header.findByName(name);
    }

    if (action != null) {
      header.selectAction(action);
      card.selectView(name, activate);
    }
  }

  public boolean isBound() {
    return agentProbe != null;
  }

  public String getName() {
    return agentProbe != null ? agentProbe.getName() : "<unknown>";
  }

  public String getKind() {
    return "Probe";
  }

  public String getKey() {
    return key;
  }

  public List getCards() {
    return cards;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean isRecordingEvents() {
    // Valid only while bound.
    return agentProbe.isRecordEvents();
  }

  @Override
  public String toString() {
    return agentProbe.getName();
  }

  public int getTypeId() {
    return typeId;
  }

  public String getPluralName() {
    return "Control Objects";
  }

  public String getSingularName() {
    return "Control Object";
  }

  public String getNameLabel() {
    return "Name";
  }

  public String getDescription() {
    return agentProbe.getDescription();
  }

  public boolean isReadOnly() {
    return false;
  }

  public boolean isLocked() {
    return false;
  }

  public String getSecondaryText() {
    return null;
  }

  public boolean hasChildren() {
    return false;
  }

  public boolean supportsEdit() {
    return false;
  }

  public String getLabelFor(boolean plural, AgentInterface vmInfo) {
    return null;
  }

  public boolean hasExtraInfo() {
    return false;
  }

  public String getSubtitle() {
    return null;
  }

  public Icon getIconByName(String stringName) {
    return null;
  }

  public Icon getIconByIndex(int index) {
    return null;
  }

  public String formatLabel(String key) {
    return key;
  }

  public void detach() {
    // After this, ProbeCard ignores state updates for the probe and getName returns the
    // placeholder.
    card = null;
    agentProbe = null;
  }

  public BaseViewPanel createView(ProbeDetailView content) {
    return new ControlObjectsView(content);
  }
}
