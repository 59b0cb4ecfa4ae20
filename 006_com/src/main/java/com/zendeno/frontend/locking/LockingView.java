/*
 * Base panel for the locking graph views. The constructor registers the panel with the session
 * controller as the handler for the subclass's message class, and each response goes to the
 * model's updateMonitors. The subclass creates the model in onInit before the base initialisation
 * runs. When the panel is selected on a running session that is not frozen, it requests thread
 * descriptions and lets the subclass request its graph data.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.HostProvider;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;

public abstract class LockingView extends BaseViewPanel implements ResponseListener, HostProvider, ViewKeys
{
  /**
   * Null until onInit; it has package visibility so ViewEventSource can read the selected monitor.
   */
  MonitorGraph model;
  private ViewMouseHelper viewHelper;

  protected abstract MonitorGraph createModel();
  
  public abstract String getTitle();
  
  protected abstract String getTabName();
  
  protected abstract Class getMessageClass();
  
  protected abstract void activateGraph(ProfilingSessionController controller);
  
  protected abstract FreezeViewAction getSelectionModel();

  /**
   * Starts from host.getDataSource().copy(), always requires contention, and restricts attach mode
   * only for dynamic graphs.
   */
  private static IconResources createContext(MonitorsView host, boolean dynamicGraph)
  {
    ViewAvailability context = (ViewAvailability)host.getDataSource().copy();
    context.setContentionRequired(true);
    context.setAttachModeRestricted(dynamicGraph);
    
    return context;
  }
  
  public LockingView(MonitorsView host, boolean dynamicGraph) {
    super(host, createContext(host, dynamicGraph));
    viewHelper = new ViewMouseHelper(this);
    // getTitle is abstract and is called from this constructor, so subclass overrides run before
    // the subclass's own fields are initialised.
    setPanelName(getTitle());
    ((FrontendFrame)host.getSession()).getSessionControl().addMessageHandler(getMessageClass(), this);
  }
  
  public MonitorGraph getModel() {
    return model;
  }
  
  @Override
  public void onSelected()
  {
    super.onSelected();
    addAction(model.getExportAction());
    
    ProfilingSessionController controller = ((FrontendFrame)getSession()).getSessionControl();
    // Requests are sent only when the session is running, getDefaultAction is false and the view
    // is not frozen.
    if ((controller.isRunning()) && (!controller.getDefaultAction()) && (!getSelectionModel().isFrozen())) {
      controller.requestThreadDescriptions();
      activateGraph(controller);
    }
  }

  @Override
  public void onResponse(ResponseEvent responseevent)
  {
    // The cast assumes that responses for the registered message class are MonitorCollections.
    model.updateMonitors((MonitorCollection)responseevent.getResponse());
  }
  
  public int getDisplayedCount() {
    return getSelectionModel().filterRow(((FrontendFrame)getSession()).getProfiledMethodCount());
  }
  
  @Override
  protected void configureMenu(MenuBuilder builder) {
    super.configureMenu(builder);
    builder.addAction(getSelectionModel(), MenuBuilder.PRIORITY_HIGH);
    builder.addAction(viewHelper, MenuBuilder.PRIORITY_LOW);
    builder.addSeparator(MenuBuilder.PRIORITY_LOW);
    builder.addAction(model.getExportAction(), MenuBuilder.PRIORITY_LOW);
  }
  
  @Override
  protected void configureToolbar(ButtonBarBuilder builder) {
    super.configureToolbar(builder);
    builder.addAction(getSelectionModel(), ButtonBarBuilder.PRIORITY_HIGH);
    builder.addAction(viewHelper, ButtonBarBuilder.PRIORITY_NORMAL);
  }
  
  @Override
  protected void layoutPanel() {
    super.layoutPanel();
    getContentPanel().add(model, "Center");
    revalidate();
  }
  
  @Override
  public boolean isViewEnabled(String id) {
    // The view is enabled only while it is not frozen and is showing, and only for the id
    // "threads" or this view's tab name.
    return (!getSelectionModel().isFrozen()) && ((id.equals("threads")) || (id.equals(getTabName()))) && (isShowing());
  }
  
  @Override
  public void onClear() {
    super.onClear();
    model.reset();
  }
  
  @Override
  public void onSessionStop()
  {
    super.onSessionStop();
    viewHelper.setEnabled(false);
  }
  
  public ViewMouseHelper getViewHelper()
  {
    return viewHelper;
  }
  
  @Override
  public AggregationHost getHostView() {
    return new ViewEventSource(this);
  }
  
  @Override
  protected void onInit() {
    // The model is created before super.onInit, so anything the base initialisation calls sees a
    // model.
    model = createModel();
    super.onInit();
  }
  
  /**
   * Casts the parent container, so the parent must be a MonitorsView.
   */
  public MonitorsView getFrame() {
    return (MonitorsView)super.getParentContainer();
  }
  
  @Override
  public SectionContainer getParentContainer() {
    return getFrame();
  }
}
