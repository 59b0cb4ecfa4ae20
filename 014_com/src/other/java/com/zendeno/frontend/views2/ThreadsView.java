/*
 * Builds the threads section from an eagerly created thread history panel and thread monitor and
 * dump panels held in lazy values and shown as ViewTab2 tabs. Profiling data goes to the history
 * panel and, once it exists, the dump view; dead-thread commands replace the stored thread set and
 * refresh the history panel.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.comm.listener.ProfilingEvent;
import com.zendeno.core.comm.listener.ProfilingListener;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.data.DataSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.threaddump.ThreadDumpView;
import com.zendeno.frontend.threaddump.ThreadHistoryPanel;
import com.zendeno.frontend.threaddump.ThreadStackPanel;
import com.zendeno.frontend.views2.threaddump.toolbar.ThreadsToolbar;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsView extends CpuViewBase
    implements ProfilingListener
{

  public static final String TITLE    = "Threads";
  private static final String ID      = "zendeno.threads";
  private static final Icon ICON_16 = IconLoader.load("threads_16.png");
  private static final Icon ICON_32 = IconLoader.load("threads_32.png");

  /**
   * Returns a ViewAvailability with detached set, which the constructor passes to the superclass.
   */
  private static ViewColumn<SessionFrame> buildDefaultConfig() {
    ViewAvailability availability = new ViewAvailability();
    availability.setDetached(true);
    return availability;
  }

  private ThreadHistoryPanel                                  threadsPanel;
  private LazyValue<ThreadStackPanel>                   monitorView;
  private LazyValue<ThreadDumpView>                     dumpView;
  private ThreadsToolbar                                      toolbar;

  /**
   * Null until the first DeadThreadData command arrives; each command replaces the whole set.
   */
  private Set<ThreadInfo2> threads;

  public ThreadsView(SessionFrame session) {
    super(session, buildDefaultConfig());
    setTitle(TITLE);
    session.getController().addCommandListener(DeadThreadData.class, this);
  }

  @Override
  public Icon getIcon(boolean large) {
    return large ? ICON_32 : ICON_16;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public synchronized void profilingDataAvailable(ProfilingEvent event) {
    threads = ((DeadThreadData) event.getData()).getDeadThreads();
    threadsPanel.refresh();
    // Acts on the thread monitor only if it has already been created.
    monitorView.ifPresent(ThreadStackPanel::showExportDialog);
  }

  public Set<ThreadInfo2> getThreads() {
    return threads;
  }

  @Override
  public void onProfilingEvent(DataSet data) {
    threadsPanel.onProfilingEvent(data);
    // Dump data goes only to a dump view that already exists.
    dumpView.ifPresent(it -> it.writeThreadDumps(data));
  }

  @Override
  public void onProfilingEventData(DataSet data, LoadConnection conn) {
    threadsPanel.resetData(data);
    // Unlike onProfilingEvent, the data reaches the dump view through a listener on the lazy value
    // rather than through ifPresent.
    dumpView.addListener(it -> it.showThreads(data));
  }

  public ThreadsToolbar getMenu() {
    return toolbar;
  }

  @Override
  protected void initExtras() {
    super.initExtras();
    toolbar = new ThreadsToolbar(this);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    threadsPanel = new ThreadHistoryPanel(this);
    monitorView = new LazyValue<>(() -> {
      return new ThreadStackPanel(ThreadsView.this);
    });
    // The monitor panel's export dialog is also registered as a listener on its lazy value.
    monitorView.addListener(ThreadStackPanel::showExportDialog);
    dumpView = new LazyValue<>(() -> {
      return new ThreadDumpView(ThreadsView.this, toolbar);
    });

    // The history panel also listens to the controller directly, besides getting the calls
    // forwarded here.
    getSession().getController().addProfilingListener(threadsPanel);
  }

  @Override
  protected void layoutPanels() {
    super.layoutPanels();
    addSection(threadsPanel);
    // The tabs are built from the lazy holders, so the monitor and dump panels need not exist yet.
    addSection(new ViewTab2(ViewType.THREAD_MONITOR, monitorView));
    addSection(new ViewTab2(ViewType.THREAD_DUMPS, dumpView));
  }

  @Override
  public void onSessionStarted() {
    super.onSessionStarted();
    toolbar.setEnabled(!getSession().getController().isSnapshotOpen());
  }

  @Override
  public void onActivated() {
    super.onActivated();
    // Activation disables the toolbar, which onSessionStarted enables only when no snapshot is
    // open.
    toolbar.setEnabled(false);
  }

  public void showThreadDumps() {
    // get() builds the dump view if needed, and the view is marked active before its section is
    // added.
    dumpView.get().setThreadDumpActive(true);
    addSection(dumpView.get());
  }
}
