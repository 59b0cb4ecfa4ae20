/*
 * Hosts a lock graph view in a session panel and feeds it monitor events. Subclasses supply the
 * graph, the root view type, the event type to listen for, and the button spec and title for the
 * record-notice card. createComponents builds the graph, layoutComponents places it in the center
 * beside that card, and registerListeners subscribes the panel so eventReceived hands dump info
 * and each event to the graph. One heap-walker action instance serves both the menu and the
 * toolbar.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.events.data.MonitorEvent;
import com.zendeno.core.events.data.SessionEvent;
import com.zendeno.core.events.dispatch.EventHolder;
import com.zendeno.core.events.dispatch.EventSink;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.views.objects.AbstractObjectViewHost;
import com.zendeno.frontend.liveness2.ObjectViewHost;
import com.zendeno.frontend.liveness2.ObjectViewProvider;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;

import java.awt.event.MouseEvent;

public abstract class AbstractLockGraphPanel<G extends AbstractLockGraphView> extends ViewPanel<FrontendFrame> implements EventSink, ObjectViewProvider {
  /**
   * Card name that layoutComponents uses for recordNoticePanel; subclasses compare
   * getCurrentCard() with the same text.
   */
  protected static final String recordNotice = "recordNotice";
  private G graph;
  /**
   * Built with this panel as owner before graph exists; resetCursor disables it and the graph's
   * selectionChanged re-enables it only when a monitor node is selected while connected.
   */
  private ShowInHeapWalkerAction toolbar = new ShowInHeapWalkerAction(this);
  private CalculatePanel<FrontendFrame> recordNoticePanel;

  protected abstract G createColorFilter();

  protected abstract TopLevelViewType findRootView();

  protected abstract Class<? extends SessionEvent> getRecordType();

  protected abstract ButtonSpec getToolbarActions();

  protected abstract String getTitle();

  /**
   * The factory's product is cast to ViewAvailability, which throws ClassCastException if the
   * tab's factory yields another type; the monitors flag is set before the model reaches the super
   * constructor.
   */
  private static ViewDataProvider<FrontendFrame> createViewModel(EventsTab eventsTab) {
    ViewAvailability availability = (ViewAvailability) eventsTab.getViewFactory().create();
    availability.setMonitorsFlag(true);
    return availability;
  }

  public AbstractLockGraphPanel(EventsTab eventsTab, boolean flag) {
    super(eventsTab, createViewModel(eventsTab));
    // Runs inside the constructor, before subclass field initializers, so findRootView
    // implementations must not depend on subclass fields; CurrentLockingGraphPanel returns a
    // constant.
    this.applyViewState(this.findRootView(), flag);
  }

  public G getGraph() {
    return this.graph;
  }

  /**
   * History always comes from the graph; the mouse event is ignored.
   */
  @Override
  public NavigationHistory getNavigationHistory(MouseEvent event) {
    return this.graph.getHistory();
  }

  @Override
  public void viewActivated() {
    super.viewActivated();
    // The graph's layout action is registered again on every activation, after the base handling.
    this.registerAction(this.graph.getLayoutAction());
  }

  @Override
  public void viewDeactivated() {
    super.viewDeactivated();
    // Only an unpinned, visible popup is hidden, so a pinned edge popup survives deactivation.
    this.graph.hideNodePopup();
  }

  @Override
  public void eventReceived(EventHolder holder) {
    // The unconditional cast relies on registerListeners subscribing only to getRecordType(). Dump
    // info is stored before handleUpdate so work triggered by the update reads the new info.
    MonitorEvent event = (MonitorEvent) holder.getEvent();
    this.graph.setMonitorInfo(event.getDumpInfo());
    this.graph.handleUpdate(event);
  }

  @Override
  protected void buildContextMenu(MenuBuilder builder) {
    super.buildContextMenu(builder);
    // Heap-walker action, separator and layout action share one priority, so they stay together
    // after the base entries.
    builder.add(this.toolbar, MenuBuilder.PRIORITY_NORMAL + 50);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    builder.add(this.graph.getLayoutAction(), MenuBuilder.PRIORITY_NORMAL + 50);
  }

  @Override
  protected void buildToolbar(ToolBarBuilder builder) {
    super.buildToolbar(builder);
    builder.addButton(this.toolbar, ToolBarBuilder.GROUP_VIEW);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Dereferences graph, so createComponents must already have assigned it.
    this.getContentPanel().add(this.graph, "Center");
    this.applyBorder();
    // Registered under the same text as the recordNotice constant, which subclasses pass to
    // showCard.
    this.applyToolbars(this.recordNoticePanel, "recordNotice");
  }

  @Override
  public void attachListener() {
    super.attachListener();
    // Empties every node and edge cache in the graph, so the next dump is laid out from scratch.
    this.graph.resetState();
  }

  @Override
  public void resetCursor() {
    super.resetCursor();
    this.toolbar.setEnabled(false);
  }

  public ShowInHeapWalkerAction getToolbar() {
    return this.toolbar;
  }

  @Override
  public ObjectViewHost createObjectViewHost() {
    // The host reads the graph's selection on each call, so it follows later selection changes; it
    // yields null while no monitor node is selected.
    return new AbstractObjectViewHost() {
      @Override
      public ProfileEvent getMonitorInfo() {
        return AbstractLockGraphPanel.this.graph.getSelectedMonitor();
      }
    };
  }

  @Override
  protected void createComponents() {
    // graph is assigned before super.createComponents() and before recordNoticePanel;
    // layoutComponents and the menu builders dereference it and would throw NullPointerException
    // otherwise.
    this.graph = this.createColorFilter();
    super.createComponents();
    this.recordNoticePanel = new CalculatePanel(this, this.getToolbarActions(), this.getTitle());
  }

  /**
   * Subscribes for the subclass's event type only, which the cast in eventReceived depends on.
   */
  @Override
  protected void registerListeners() {
    super.registerListeners();
    ((FrontendFrame) this.getFrame()).getEventManager().addEventSink(this.getRecordType(), this);
  }

  public EventsTab getLockView() {
    // Narrows the container with a cast; getContainer routes through here, so both methods return
    // the same object.
    return (EventsTab) super.getContainer();
  }

  @Override
  public ViewContext getContainer() {
    return this.getLockView();
  }
}
