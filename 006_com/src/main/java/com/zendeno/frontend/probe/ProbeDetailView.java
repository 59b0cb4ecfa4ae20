package com.zendeno.frontend.probe;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.frontend.probetracker.ProbeTrackerView;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.d.b.panels.BasePanel;
import com.zendeno.frontend.events.ThreadPanel;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.i.f.actions.ProbeListTab;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * The detail card of one probe: the probe's tab bar on top and one view per tab below it. The views
 * are created by the tabs of the probe settings on the first call of initialize().
 */
public class ProbeDetailView extends BasePanel {

  private ProbeSettings node;
  private BaseViewPanel session;
  private ProbeListModel header;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  private List views = new ArrayList();
  private Map viewsByName = new HashMap();
  private BaseViewPanel currentView;
  private String currentName;
  private boolean initialized;
  private boolean paused;

  public ProbeDetailView(ProbeSettings node, BaseViewPanel session) {
    super(session);
    this.node = node;
    this.session = session;
    setLayout(new BorderLayout());
    header = new ProbeListModel(this);
    cardPanel = new JPanel(cardLayout = new CardLayout());
    add(header, BorderLayout.NORTH);
    add(cardPanel, BorderLayout.CENTER);
  }

  public ProbeSettings getNode() {
    return node;
  }

  /**
   * The view panel that holds this card.
   */
  public BaseViewPanel getSession() {
    return session;
  }

  /**
   * The container the views of the tabs are created in.
   */
  public SectionContainer getConfig() {
    return session.getParentContainer();
  }

  public ProbeListModel getHeader() {
    return header;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Creates one view per tab of the probe settings; later calls do nothing. The first tab is shown.
   */
  public void initialize() {
    if (initialized) {
      return;
    }
    initialized = true;
    for (Iterator it = node.getCards().iterator(); it.hasNext();) {
      ProbeListTab tab = (ProbeListTab) it.next();
      BaseViewPanel view = tab.createView(this);
      views.add(view);
      viewsByName.put(tab.getViewKey(), view);
      cardPanel.add(view, tab.getViewKey());
    }
    if (!node.getCards().isEmpty()) {
      ProbeListTab first = (ProbeListTab) node.getCards().get(0);
      header.selectAction(first);
      selectView(first.getViewKey(), false);
    }
  }

  public List getViews() {
    return views;
  }

  public BaseViewPanel getCurrentView() {
    return currentView;
  }

  public String getCurrentName() {
    return currentName;
  }

  /**
   * Called by a tab of the header: shows the view of the tab and refreshes it.
   */
  public void select(String name) {
    selectView(name, true);
  }

  /**
   * An unknown name leaves the shown view unchanged.
   */
  public void selectView(String name, boolean activate) {
    initialize();
    BaseViewPanel view = (BaseViewPanel) viewsByName.get(name);
    if (view == null) {
      return;
    }
    currentName = name;
    currentView = view;
    cardLayout.show(cardPanel, name);
    if (activate) {
      refreshCurrent();
    }
  }

  /**
   * Selects the view whose export name or tab key is the given name (ignoring case).
   */
  public boolean selectByProperty(String viewName) {
    initialize();
    for (Iterator it = node.getCards().iterator(); it.hasNext();) {
      ProbeListTab tab = (ProbeListTab) it.next();
      BaseViewPanel view = (BaseViewPanel) viewsByName.get(tab.getViewKey());
      if (viewName.equalsIgnoreCase(tab.getViewKey())
          || (view != null && viewName.equalsIgnoreCase(view.getPanelTitle()))) {
        header.selectAction(tab);
        selectView(tab.getViewKey(), true);
        return true;
      }
    }
    return false;
  }

  /**
   * Shows the events tab filtered on one control object; does nothing if the probe has no events tab.
   */
  public void showEvents(Long controlObjectId) {
    initialize();
    for (Iterator it = node.getCards().iterator(); it.hasNext();) {
      ProbeListTab tab = (ProbeListTab) it.next();
      Object view = viewsByName.get(tab.getViewKey());
      if (view instanceof ThreadPanel) {
        header.selectAction(tab);
        selectView(tab.getViewKey(), true);
        ((ThreadPanel) view).showEventsFor(controlObjectId);
        return;
      }
    }
  }

  /**
   * Shows the control objects tab filtered on one control object; does nothing if the probe has
   * no control objects tab.
   */
  public void showSelected(Long controlObjectId) {
    initialize();
    for (Iterator it = node.getCards().iterator(); it.hasNext();) {
      ProbeListTab tab = (ProbeListTab) it.next();
      Object view = viewsByName.get(tab.getViewKey());
      if (view instanceof ControlObjectsView) {
        header.selectAction(tab);
        selectView(tab.getViewKey(), true);
        ((ControlObjectsView) view).showObjectDetails(controlObjectId);
        return;
      }
    }
  }

  /**
   * The rows of the probe's control objects view, or null if the probe has no such view.
   */
  public List getControlObjects() {
    for (Iterator it = views.iterator(); it.hasNext();) {
      Object view = it.next();
      if (view instanceof ControlObjectsView) {
        return ((ControlObjectsView) view).getRows();
      }
    }
    return null;
  }

  /**
   * The control object counter with the given id from the probe's control objects view, or null
   * if the probe has no such view or the view has no row with that id.
   */
  public SampleCounter getCounter(Long id) {
    for (Iterator it = views.iterator(); it.hasNext();) {
      Object view = it.next();
      if (view instanceof ControlObjectsView) {
        return ((ControlObjectsView) view).findRowById(id);
      }
    }
    return null;
  }

  /**
   * Shows the tracker tab and starts tracking the given elements there; does nothing if the probe
   * has no tracker tab.
   */
  public void showTracking(TrackingInfo trackingInfo) {
    initialize();
    for (Iterator it = node.getCards().iterator(); it.hasNext();) {
      ProbeListTab tab = (ProbeListTab) it.next();
      Object view = viewsByName.get(tab.getViewKey());
      if (view instanceof ProbeTrackerView) {
        header.selectAction(tab);
        selectView(tab.getViewKey(), true);
        ((ProbeTrackerView) view).startTracking(trackingInfo);
        return;
      }
    }
  }

  /**
   * Hands new results to every view that takes them.
   */
  public void applyResults(ProfileData data) {
    for (Iterator it = views.iterator(); it.hasNext();) {
      Object view = it.next();
      if (view instanceof SelectableView) {
        ((SelectableView) view).applyResults(data);
      }
    }
  }

  /**
   * Hands the data of a loaded snapshot to every view, which reads its rows from it.
   */
  public void loadResults(ProfileData data) {
    for (Iterator it = views.iterator(); it.hasNext();) {
      Object view = it.next();
      if (view instanceof SelectableView) {
        ((SelectableView) view).loadResults(data);
      }
    }
  }

  /**
   * Marks all views as recording (or not) and repaints them.
   */
  public void setHighlight(boolean highlight) {
    for (Iterator it = views.iterator(); it.hasNext();) {
      Object view = it.next();
      if (view instanceof SelectableView) {
        ((SelectableView) view).setHighlighted(highlight);
        ((SelectableView) view).repaintView();
      }
    }
  }

  @Override
  public void refresh() {
    refreshCurrent();
  }

  /**
   * Refreshes the shown view; nothing happens while the card is paused.
   */
  public void refreshCurrent() {
    if (!paused && currentView != null) {
      currentView.refreshView();
    }
  }

  /**
   * Refreshes every view that has been created.
   */
  public void updateAll() {
    for (Iterator it = views.iterator(); it.hasNext();) {
      ((BaseViewPanel) it.next()).refreshView();
    }
  }

  public void resumeAll() {
    paused = false;
    refreshCurrent();
  }

  public void pauseAll() {
    paused = true;
  }

  /**
   * Pauses the card and takes the recording mark off its views.
   */
  public void stopAll() {
    paused = true;
    setHighlight(false);
  }
}
