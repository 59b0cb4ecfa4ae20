/*
 * Hosts complexity recording as a tab that switches between a help page, start and stop pages, and
 * a graph page holding a ComplexityChart. Recording state comes from the CpuView's start/stop
 * action and from the session controller. A change of the action's record property moves the tab
 * to the stop page and clears the chart. Data events carrying ComplexityData are handed to the
 * chart through SwingLafUtils.runLater, and the graph page is then shown. populateData and
 * readComplexityData copy complexity entries between the chart and a DataSet.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.data.event.ProfilingEvent;
import com.zendeno.core.data.event.ProfilingListener;
import com.zendeno.core.snapshot.ComplexityData;
import com.zendeno.core.data.snapshot.DataState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.store.DataSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.ui.widgets.tabs.RecordButton;
import com.zendeno.frontend.ui.widgets.tabs.ViewContent;
import com.zendeno.frontend.ui.widgets.tabs.ViewTab;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.fit.action.ComplexityStartStopAction;
import com.zendeno.frontend.fit.action.EditComplexityConfigAction;
import com.zendeno.frontend.views2.common.chart.ChartViewAction;
import com.zendeno.settings.SessionConfig;

import java.util.List;

public class ComplexityTab extends ViewTab<SessionFrame> implements ProfilingListener,
                                                                    ExportableView.ExportViewProvider<SessionFrame>,
                                                                    ProfilingDataListener
{
  private static final String HELP_ACTION = "help";
  private static final String START_ACTION = "startRecording";
  private static final String STOP_ACTION = "stopRecording";
  private static final String GRAPH_ACTION = "graph";

  private RecordButton startAction;
  private RecordButton stopAction;
  private ComplexityChart chartView;
  private EditComplexityConfigAction recordingControl;

  /**
   * Takes the view's availability holder value and marks it as not detached before it is passed to
   * the super constructor.
   */
  private static ViewColumn<SessionFrame> createModel(CpuView view) {
    ViewAvailability model = view.getAvailabilityHolder().get();
    model.setDetached(false);
    return model;
  }

  public ComplexityTab(CpuView view) {
    super(view, createModel(view));
    setViewType(ViewType.COMPLEXITY_ANALYSIS);
  }

  public CpuView getFrontend() {
    return (CpuView)super.getFrontendView();
  }

  public ComplexityStartStopAction getComplexityState() {
    return getFrontend().getGraphView();
  }

  public EditComplexityConfigAction getRecordingControl() {
    return recordingControl;
  }

  /**
   * Copies entries only while the start/stop action reports recording and the chart has data;
   * otherwise the data set is left unchanged.
   */
  public void populateData(DataSet dataSet) {
    if (getComplexityState().isRecording()) {
      ComplexityData complexityData = chartView.getRecordedData();
      if (complexityData != null) {
        dataSet.setComplexityEntries(complexityData.getEntries());
      }
    }
  }

  /**
   * A non-empty list is wrapped in new data and shown through the deferred update, which also
   * opens the graph page. An empty list just installs empty data without changing the page.
   */
  public void readComplexityData(DataSet dataSet) {
    List list = dataSet.getComplexityEntries();
    ComplexityData complexityData = new ComplexityData();
    if (list.size() > 0) {
      complexityData.getEntries().addAll(list);
      updateChartData(complexityData);
    }
    else {
      chartView.setRecordedData(complexityData);
    }
  }

  @Override
  public void refreshView() {
    super.refreshView();
    // While the controller is recording, an empty chart resets the controller's data and a filled
    // chart shows the graph. When not recording, the chart is emptied and the page follows the
    // recording state.
    if(((SessionFrame)getFrame()).getController().isComplexityRecording()) {
      if(chartView.getRecordedData().getEntries().size() == 0) {
        clearData();
      }
      else {
        setCurrentAction(GRAPH_ACTION);
      }
    }
    else {
      chartView.clearData();
      updateRecordingState();
    }
  }

  @Override
  protected void createControls() {
    super.createControls();

    recordingControl = new EditComplexityConfigAction(this);
  }

  @Override
  protected void createViews() {
    super.createViews();
    ComplexityStartStopAction action = getComplexityState();
    startAction = new RecordButton<SessionFrame>(this, action, "Press", "to start complexity recording");
    stopAction = new RecordButton<SessionFrame>(this, action, "Complexity data is being recorded. Press", "to stop recording and show the complexity graph.");

    chartView = new ComplexityChart(getFrontend());
  }

  @Override
  protected void registerActions() {
    // Pages are registered under the keys that setCurrentAction uses. The graph page cannot be
    // closed, and each time it is selected it reloads the chart's method list before the base
    // selection runs.
    super.registerActions();
    addAction(new ComplexityIntroPanel(this), HELP_ACTION);
    addAction(startAction, START_ACTION);
    addAction(stopAction, STOP_ACTION);
    addAction(new ChartViewAction<SessionFrame>(this, chartView) {
      @Override
      protected boolean isCloseable() {
        return false;
      }

      @Override
      public void onSelected() {
        chartView.onSessionChanged();
        super.onSelected();
      }
    }, GRAPH_ACTION);
    finishSetup();
  }

  @Override
  protected ViewContent createContent() {
    return new ComplexityIntroPanel(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    ((SessionFrame)getFrame()).getController().addDataListener(ComplexityData.class, this);
    // A record change to true means recording started, so the stop page is shown and the old graph
    // data is dropped. While recording is true, the configuration action stays disabled.
    getComplexityState().addPropertyChangeListener(e -> {
      String prop = e.getPropertyName();
      if (prop.equals("record") && (Boolean) e.getNewValue()) {
        setCurrentAction(STOP_ACTION);
        chartView.clearData();
      }
      else if (prop.equals("recording")) {
        recordingControl.setEnabled(!(Boolean) e.getNewValue());
      }
    });
  }

  @Override
  protected void addToolbarItems(ToolBarBuilder buttons) {
    super.addToolbarItems(buttons);
    buttons.addButton(recordingControl, ToolBarBuilder.PRIORITY_HIGH + 20);
    buttons.addButton(getComplexityState(), ToolBarBuilder.PRIORITY_HIGH + 20);
  }

  @Override
  protected void addMenuItems(MenuBuilder menu) {
    super.addMenuItems(menu);

    menu.addItem(recordingControl, MenuBuilder.PRIORITY_HIGH + 5);
    menu.addItem(getComplexityState(), MenuBuilder.PRIORITY_HIGH + 5);
    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }

  @Override
  public boolean acceptsState(DataState.RecordedState state) {
    return chartView.acceptsState(state);
  }

  public void setSessionRecording(boolean recording) {
    ((SessionFrame)getFrame()).getController().setComplexityRecording(recording);
  }


  @Override
  public synchronized void profilingDataAvailable(ProfilingEvent e) {
    // Only ComplexityData is handled; other data types are ignored.
    ProfilingData data = e.getData();
    if(data instanceof ComplexityData) {
      updateChartData((ComplexityData)data);
    }
  }

  private void updateChartData(final ComplexityData complexityData) {
    // Setting the data and switching to the graph page both happen inside the same deferred step.
    SwingLafUtils.runLater(() -> {
      chartView.setRecordedData(complexityData);
      setCurrentAction(GRAPH_ACTION);
    });
  }

  public void clearData() {
    ((SessionFrame)getFrame()).getController().resetComplexityData();
  }

  @Override
  protected void updateRecordingState() {
    // isRecordingAllowed is true when there are no complexity settings, and then the help page is
    // shown instead of the start page. The configuration can be edited only while the controller
    // is not recording.
    setCurrentAction(isRecordingAllowed() ? HELP_ACTION : START_ACTION);
    getComplexityState().setEnabled(true);
    recordingControl.setEnabled(!((SessionFrame)getFrame()).getController().isComplexityRecording());
  }

  public void setRecordingEnabled(boolean enabled) {
    ((SessionFrame)getFrame()).getController().setComplexityEnabled(enabled);
    
    // The page is re-evaluated only when the graph is not showing, so toggling does not hide a
    // displayed graph.
    if (!getCurrentAction().equals(GRAPH_ACTION)) {
      updateRecordingState();
    }
  }

  private boolean isRecordingAllowed() {
    SessionConfig sessionConfig = ((SessionFrame)getFrame()).getSessionConf();
    // A missing session configuration counts the same as empty complexity settings.
    return (sessionConfig == null) || sessionConfig.getComplexitySettings().isEmpty();
  }

  @Override
  public ExportableView<SessionFrame> getExportView() {
    return chartView;
  }

  @Override
  public SectionPanel getFrontendView() {
    return getFrontend();
  }
}
