/*
 * Panel for one probe that shows its pages as cards, one view per page, with a page selector and
 * toolbar above them. Nothing is built at construction. onActivated calls initialize once the
 * panel is showing, which creates the views from the descriptor's pages, lays them out, runs
 * initView on each, starts them if a start was requested earlier and loads any profile data the
 * container already holds. Start and stop requests made before then only set started. Every view
 * is cast to SelectableView for repainting, highlighting and results.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.HintPanel;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.comm.status.ProbeStatus;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.ControlObject;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.common.views.ProfilerView;
import com.zendeno.frontend.common.views.panels.ViewPanel;
import com.zendeno.frontend.views.ViewManager;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.views.probe.pages.ControlObjectsPage;
import com.zendeno.frontend.views.probe.pages.PageDescriptor;
import com.zendeno.frontend.views.probe.pages.TimeLinePage;
import com.zendeno.frontend.views.probe.pages.TrackerPage;
import com.zendeno.frontend.views.probe.timeline.TimeLineView;
import com.zendeno.frontend.views.probe.tracker.TrackerView;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class ProbeViewPanel extends ViewPanel
{
  private JPanel cardPanel;
  private CardLayout cardLayout;
  private ProbeDescriptor descriptor;
  private ProbeContainer container;
  private PageSelector pageSelector;
  /**
   * views keeps page order for the lifecycle loops, and viewsByKey maps each page key to the same
   * view for page switching.
   */
  private List views = new ArrayList();
  private Map viewsByKey = new HashMap();
  private ProfilerView currentView;
  private String currentKey;
  /**
   * Set by the first loadResults call, even when the data is empty, so every later call is
   * ignored.
   */
  private boolean resultsLoaded = false;
  private PageToolBar toolBar;
  private boolean initialized;
  private boolean started;

  public ProbeViewPanel(ProbeDescriptor descriptor, ProbeContainer container)
  {
    super(container);
    this.descriptor = descriptor;
    this.container = container;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void initialize()
  {
    if (!initialized) {
      try {
        createViews();
        layoutComponents();
        initViews();
        if (started) {
          // startViews() only records the request while not yet initialized
          for (ProfilerView view : (List<ProfilerView>)views) {
            view.start();
          }
        }
        ProfileData profileData = container.getProfileData();
        // With no profile data nothing is loaded and resultsLoaded stays false, so a later
        // loadResults call still reaches the views.
        if (profileData != null) {
          loadResults(profileData);
        }
      } finally {
        // initialized becomes true even if a step throws, so a failed setup is not retried on the
        // next activation.
        initialized = true;
      }
    }
  }

  public ProbeContainer getContainer()
  {
    return container;
  }

  public PageSelector getPageSelector()
  {
    return pageSelector;
  }

  public ProbeStatus getProbeStatus()
  {
    return container.getProbeStatus();
  }

  public boolean isRecording()
  {
    ProbeStatus status = getProbeStatus();
    // A null status counts as not recording.
    return status != null && status.isRecording();
  }

  private void createViews()
  {
    cardPanel = new JPanel(cardLayout = new CardLayout());
    pageSelector = new PageSelector(this);
    toolBar = new PageToolBar(this);
    List pages = getDescriptor().getPages();
    for (PageDescriptor page : (List<PageDescriptor>)pages) {
      ProfilerView view = page.createView(this);
      views.add(view);
      String key = page.getKey();
      viewsByKey.put(key, view);
      cardPanel.add(view, key);
    }
    // With no pages nothing is selected and currentView stays null.
    if (pages.size() > 0) {
      PageDescriptor page = (PageDescriptor)pages.get(0);
      pageSelector.select(page);
      // refresh is false here, which skips activate, repaint and updateActions; with true they
      // would run before initViews.
      showPage(page.getKey(), false);
    }
  }

  private void layoutComponents()
  {
    setBackground(Color.WHITE);
    // No insets, wrapping after the two defined columns: the selector takes the growing first
    // column and the toolbar the second, then the separator and the card panel span both columns,
    // with the cards in the growing last row.
    setLayout(new MigLayout("insets 0, wrap", "[grow]unrel[]", "[]5[]unrel[grow]"));
    add(pageSelector);
    add(toolBar);
    add(new JSeparator(0), "spanx, growx");
    add(cardPanel, "grow, spanx");
    String hint = getDescriptor().getHintText(getContainer().getProfilingSettings(), getContainer().getAgentInfo());
    // The hint panel is added only when the descriptor returns hint text for these settings and
    // this agent.
    if (hint != null) {
      add(new HintPanel(hint), "dock north, hidemode 3");
    }
  }

  public ProbeDescriptor getDescriptor()
  {
    return descriptor;
  }

  public List getViews()
  {
    return views;
  }

  public ViewManager getViewManager()
  {
    return container.getViewManager();
  }

  public void showPage(String key)
  {
    showPage(key, true);
  }

  /**
   * currentKey and currentView change even for a key with no view; currentView then becomes null
   * and nothing is activated.
   */
  public void showPage(String key, boolean refresh)
  {
    currentKey = key;
    cardLayout.show(cardPanel, key);
    currentView = (ProfilerView)viewsByKey.get(key);
    if (refresh && currentView != null) {
      currentView.activate();
      ((SelectableView)currentView).repaintView();
      container.updateActions();
    }
  }

  public void initViews()
  {
    for (ProfilerView view : (List<ProfilerView>)views) {
      view.initView();
    }
  }

  public void startViews()
  {
    // Before initialization only the flag changes, and initialize starts the views later if it is
    // still true, so a stop before then cancels an earlier start.
    if (!initialized) {
      started = true;
      return;
    }
    for (ProfilerView view : (List<ProfilerView>)views) {
      view.start();
    }
  }

  public void stopViews()
  {
    if (!initialized) {
      started = false;
      return;
    }
    for (ProfilerView view : (List<ProfilerView>)views) {
      view.stop();
    }
  }

  /**
   * These loops check no flag; before initialize runs the list is empty, so they do nothing.
   */
  public void resetViews()
  {
    for (ProfilerView view : (List<ProfilerView>)views) {
      view.reset();
    }
  }

  public void disposeViews()
  {
    for (ProfilerView view : (List<ProfilerView>)views) {
      view.dispose();
    }
  }

  public void repaintCurrentView()
  {
    if (currentView != null) {
      ((SelectableView)currentView).repaintView();
    }
  }

  public ProfilerView getCurrentView()
  {
    return currentView;
  }

  public String getCurrentKey()
  {
    return currentKey;
  }

  @Override
  public void onActivated()
  {
    // Activation while hidden does nothing, so initialization waits until the panel is actually
    // showing.
    if (!isShowing()) {
      return;
    }
    // initialize runs before super.onActivated and before the current view is activated, so both
    // see the built views.
    initialize();
    container.updateActions();
    super.onActivated();
    if (currentView != null) {
      currentView.activate();
      ((SelectableView)currentView).repaintView();
    }
  }

  // the content is created lazily in initialize()
  @Override
  protected void buildContent() {}

  public void setHighlighted(boolean highlighted)
  {
    for (ProfilerView view : (List<ProfilerView>)views) {
      SelectableView selectableView = (SelectableView)view;
      selectableView.setHighlighted(highlighted);
      selectableView.repaintView();
    }
  }

  /**
   * Unlike loadResults, this passes the data to every view on each call.
   */
  public void applyResults(ProfileData profileData)
  {
    for (ProfilerView view : (List<ProfilerView>)views) {
      ((SelectableView)view).applyResults(profileData);
    }
  }

  // results are handed to the views only once
  public void loadResults(ProfileData profileData)
  {
    if (!resultsLoaded) {
      // Empty data is not passed on, yet it still marks the results as loaded.
      if (!profileData.isEmpty()) {
        for (ProfilerView view : (List<ProfilerView>)views) {
          ((SelectableView)view).loadResults(profileData);
        }
      }
      resultsLoaded = true;
    }
  }

  public void showTracking(TrackingInfo info)
  {
    TrackerView view = (TrackerView)selectPage(TrackerPage.class);
    if (view != null) {
      view.showTracking(info);
    }
  }

  public void showInTimeLine(Long id)
  {
    ((TimeLineView)selectPage(TimeLinePage.class)).showControlObject(id);
  }

  public void showControlObject(Long id)
  {
    ControlObjectsView view = (ControlObjectsView)selectPage(ControlObjectsPage.class);
    if (view != null) {
      view.selectControlObject(id);
    }
  }

  public ControlObject getControlObject(Long id)
  {
    // Finds the view without switching pages, so the page being shown stays as it is.
    ControlObjectsView view = (ControlObjectsView)getPageView(ControlObjectsPage.class);
    if (view != null) {
      return view.getControlObject(id);
    }
    return null;
  }

  public List getControlObjects()
  {
    ControlObjectsView view = (ControlObjectsView)getPageView(ControlObjectsPage.class);
    if (view != null) {
      return view.getControlObjects();
    }
    return null;
  }

  private ProfilerView selectPage(Class pageClass)
  {
    // The old view is deactivated before showPage activates the new one, and the selector is
    // updated to match the shown card.
    PageDescriptor page = findPage(pageClass);
    String key = page.getKey();
    if (currentView != null) {
      currentView.deactivate();
    }
    showPage(key);
    pageSelector.select(page);
    return (ProfilerView)viewsByKey.get(key);
  }

  private ProfilerView getPageView(Class pageClass)
  {
    String key = findPage(pageClass).getKey();
    return (ProfilerView)viewsByKey.get(key);
  }

  private PageDescriptor findPage(Class pageClass)
  {
    for (PageDescriptor page : (List<PageDescriptor>)this.descriptor.getPages()) {
      // Exact class comparison: a subclass of pageClass does not match, and the first matching
      // page wins.
      if (page.getClass() == pageClass) {
        return page;
      }
    }
    return null;
  }

  /**
   * Compares the name with each view's export view name; the first match is shown and selected.
   * The keys come in HashMap order, so if two views share a name, which one wins is not fixed.
   */
  public boolean selectView(String name)
  {
    for (Map.Entry entry : (Set<Map.Entry>)viewsByKey.entrySet()) {
      ExportView exportView = ExportView.of((ProfilerView)entry.getValue());
      if (name.equals(exportView.getViewName())) {
        showPage((String)entry.getKey());
        exportView.select();
        return true;
      }
    }
    return false;
  }
}
