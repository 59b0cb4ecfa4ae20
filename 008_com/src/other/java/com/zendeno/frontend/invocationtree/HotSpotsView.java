/*
 * Implements the CPU "Hot Spots" view on top of HotSpotView, using the host CpuView for thread
 * selection, selected range, monitor and chart refreshes. setSamplingActive builds a
 * ProfilingRequest from the CPU model, the selected range and the class filter box, sends it, and
 * records the returned request id and whether it was a reset. The constructor registers the view
 * for CpuHotspotsData messages. handleMessage receives them, drops them while the session is
 * suspended and passes them to the event thread. There showResult draws only the response whose id
 * matches the latest request. The filter box is switched with pause, resume and stop, and it also
 * feeds validation, the command-line options and the summary table.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.ui.options.Graph2DView;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.request.FilterSpec;
import com.zendeno.core.comm.request.ProfilingRequest;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.frontend.settings.model.DefaultSettingsModel;
import com.zendeno.frontend.settings.model.SettingsModel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.common.ui.SessionListener;
import com.zendeno.frontend.common.ui.state.ExpansionState;
import com.zendeno.frontend.common.ui.treeview.ClassFilterBox;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.hotspots.HotSpotView;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.views.CpuView;
import com.sylanex.ui.widgets.MessageHandler;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HotSpotsView extends HotSpotView implements MessageHandler, SessionListener {
  private static final String VIEW_ID = "zendeno.views.cpu.hotspots";

  private ClassFilterBox filteredClassesBox;
  /**
   * Id of the latest hot-spot request; -1 means none is pending, so any response id that differs
   * from it is ignored in showResult.
   */
  private int pendingRequestId3 = -1;
  /**
   * Remembers the reset flag of the latest request so showResult can pass it to updateWithTime as
   * the reload-everything flag.
   */
  private boolean reloadAll = false;

  public HotSpotsView(CpuView hostView) {
    super(hostView);
    setTitle("Hot Spots");
    // Subscribes before any request can be sent, so no CpuHotspotsData response is missed; other
    // result types reach handleMessage through the base class.
    getSession().getCommunicator().addListener(CpuHotspotsData.class, this);
  }

  @Override
  public String getId() {
    return VIEW_ID;
  }

  @Override
  public boolean isRelevantTo(String key) {
    // The view stops reacting to setting keys while the session settings are suspended, whatever
    // the base class decides.
    return super.isRelevantTo(key) && !getSession().getSettingsModel().isSuspended();
  }

  @Override
  protected boolean isThreadsKey(String key) {
    // The "cpu" key counts as a thread key here in addition to those the base class accepts.
    return super.isThreadsKey(key) || key.equals("cpu");
  }

  @Override
  protected ThreadSelector getSettings() {
    return getCpuView().getCpuModel();
  }

  @Override
  protected boolean validateProperties(Properties p) {
    // A missing "filteredclasses" property is passed on as null, and the filter box alone decides
    // whether that is valid.
    String filteredClasses = p.getProperty("filteredclasses", null);
    if (!filteredClassesBox.isValidFilter(filteredClasses)) return false;
    return true;
  }

  @Override
  public Graph2DView getProfileSettings() {
    return getSession().getSettingsModel().getProfileSettings();
  }

  @Override
  protected ExpansionState getSampleSettings() {
    return getCpuView().getSelectedRange();
  }

  @Override
  protected void applyOptions(boolean reset, boolean backgroundOk) {
    getCpuView().refreshCharts(false, false);
  }

  @Override
  protected TargetRecordAction getTreeSettings() {
    return getCpuView().getCpuMonitor();
  }

  @Override
  public void clearRequest() {
    super.clearRequest();
    // Resetting the id to -1 makes showResult drop any hot-spot response that is still in flight.
    pendingRequestId3 = -1;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The filter box is usable only while the view is running; pause and stop disable it and
    // resume enables it again.
    filteredClassesBox.setEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    filteredClassesBox.setEnabled(true);
  }

  @Override
  public void onStop() {
    super.onStop();
    filteredClassesBox.setEnabled(false);
  }

  @Override
  public synchronized void handleMessage(Message msg) {
    final CommResult result = msg.getResult();
    // Results that arrive while the settings are suspended are dropped outright and are not queued
    // for later.
    if (getSession().getSettingsModel().isSuspended()) return;
    if (result instanceof CpuHotspotsData) {
      // handleMessage is synchronized and may run off the event thread, so the Swing update is
      // posted to the event thread instead of running here.
      GuiHelper.runOnEventThread(new Runnable() {
        @Override
        public void run(){
          showResult((CpuHotspotsData)result);
        }
      });
    }
    else {
      // Result types other than hot-spot data go to the base handler.
      super.handleMessage(msg);
    }
  }

  @Override
  public synchronized void setSamplingActive(boolean reset) {
    // No request is sent while isNavigatorReady returns true.
    if (isNavigatorReady()) return;

    CpuView cpuView = getCpuView();
    ThreadSelector cpuModel = cpuView.getCpuModel();
    ExpansionState selectedRange = cpuView.getSelectedRange();
    FilterSpec f = filteredClassesBox.getFilterSpec();
    ProfilingRequest r = new ProfilingRequest(true,
                                              cpuModel.getAggregation(),
                                              selectedRange.getMode(),
                                              reset ? null : buildSelectionData(),
                                              cpuModel.getStatus(),
                                              f,
                                              true,
                                              false);
    // The returned id replaces any earlier pending id, which makes older responses stale;
    // reloadAll is set in the same synchronized call.
    pendingRequestId3 = getSession().getCommunicator().sendRequest(r);
    reloadAll = reset;
  }

  private void showResult(CpuHotspotsData result) {
    // Example: with request 7 sent after request 6, a late response with id 6 fails this check and
    // is ignored.
    if (result.getRequestId() != pendingRequestId3) return;
    // The refresh state is taken from the selected range before the tree is replaced, and the view
    // is repainted afterwards.
    applyRefreshState(getCpuView().getSelectedRange());
    updateWithTime(result.getCallTree(), result.getTotalTime(), reloadAll);
    refreshView();
  }

  @Override
  public void addFilterControls(JComponent component) {
    component.add(new JLabel("Filtered classes: "));
    component.add(filteredClassesBox);
  }

  @Override
  protected SettingsModel createModel() {
    return new DefaultSettingsModel(getSession());
  }

  @Override
  protected MessageHandler asListener() {
    return this;
  }

  @Override
  protected void createComponents() {
    // The box is created before the base components; onPause, onResume, onStop, validateProperties
    // and setSamplingActive all use it without a null check.
    filteredClassesBox = SwingLafUtils.wrap(new ClassFilterBox());
    super.createComponents();
  }

  @Override
  protected void addActions(List<CliOption> optionList) {
    super.addActions(optionList);
    optionList.add(ClassFilterBox.FILTER_OPTION);
  }


  @Override
  protected void onDetach() {
    super.onDetach();
    // Changing the class filter shows a wait cursor on the CPU view and asks it to refresh its
    // charts, with the first flag set to true, unlike applyOptions.
    filteredClassesBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CpuView cpuView = getCpuView();
        cpuView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        cpuView.refreshCharts(true, false);
      }
    });
  }

  private CpuView getCpuView() {
    return (CpuView)getHostView();
  }

  @Override
  protected AbstractTreeView.NodeComparator createSettings() {
    return new AbstractTreeView.NodeComparator();
   }

  @Override
  protected String getTitle() {
    return "Hot Spots";
  }

  @Override
  public String getShortName() {
    return "HotSpots";
  }

  @Override
  protected void addSummaryItems(List<SelectableItem> table) {
    super.addSummaryItems(table);
    // The summary lists the selected filter entry as text, which needs a non-null selection in the
    // box.
    table.add(new SelectableItem("Filtered classes", filteredClassesBox.getSelectedItem().toString()));
  }
}
