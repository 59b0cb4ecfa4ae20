/*
 * Window view that hosts a flame graph: a FlameGraphRenderer toolbar above a FlameGraphPanel, both
 * fed from an AnalysisView model. setData replaces the model, pushes the layout into the toolbar
 * and the panel, and keeps the layout's call tree for getCallTree. The view refreshes on update
 * events for the current session and exports panel labels with its content. It collects report
 * parameters from the model, the root and the toolbar, and acts as its own undo control, where
 * undo steps the panel back.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.welneria.framework.gui.graph.ValueKind;
import com.welneria.framework.gui.layout.ContentElement;
import com.welneria.framework.gui.layout.LayoutConfig;
import com.welneria.framework.gui.undo.UndoControl;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.session.SessionHandle;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.backtrace.view.SegmentLayout;
import com.zendeno.frontend.actions3.AnalysisView;
import com.zendeno.frontend.actions3.ShowFlameGraphAction;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.display.base.GraphView;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.views.cpu.history.HistoryAware;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.FlameGraphSettings;
import com.zendeno.frontend.views.ViewContext;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JPanel;

import org.jooq.lambda.Seq;

public class FlameGraphView extends GraphView implements UndoControl, HistoryAware {

  /**
   * Replaced by setData, and read for aggregation, parameters and data checks.
   */
  private AnalysisView treeModel;
  private FlameGraphRenderer toolbar;
  private ShowFlameGraphAction viewSettings;
  /**
   * Holds the settings dialog, created lazily by getSettingsDialog and only when hasSettings is
   * true.
   */
  private FlameGraphSettings tooltipHandler;
  /**
   * Call tree taken from the last layout given to setData; it is null before the first call.
   */
  private CallTreeNode2 threadStatus;

  public FlameGraphView(ViewContext context, AnalysisView treeModel, ShowFlameGraphAction viewSettings) {
    super(context);
    this.treeModel = treeModel;
    this.viewSettings = viewSettings;
    setTitle(FrontendMessages.getMessage("flame.graph.view.title"));
  }

  public AggregationLevel getViewSettings() {
    return treeModel.getAggregation();
  }

  public AnalysisView showExportDialog() {
    return treeModel;
  }

  public ShowFlameGraphAction getFlameSettings() {
    return viewSettings;
  }

  public SessionHandle getCurrentSnapshot() {
    return ConfigManager.getInstance().getSessionManager().getCurrentSession();
  }

  protected FlameGraphPanel createTreeView() {
    return new FlameGraphPanel(this);
  }

  protected FlameGraphPanel getTreeView() {
    return (FlameGraphPanel) getGraph();
  }

  @Override
  public AbstractSettingsDialog getSettingsDialog() {
    // Returns null when there are no settings; once created, the dialog is reused.
    if (tooltipHandler == null && hasSettings()) {
      tooltipHandler = new FlameGraphSettings((MainWindow) getMainWindow());
    }

    return tooltipHandler;
  }

  @Override
  public void handleUpdate(UpdateEvent event) {
    super.handleUpdate(event);

    SessionHandle session = getCurrentSnapshot();
    // Only events whose source equals the current session id refresh the panel, and with no
    // current session nothing is refreshed.
    if (session != null && event.getSource().equals(session.getId())) {
      getTreeView().refresh();
    }
  }

  @Override
  public void reloadData() {
    super.reloadData();
    getTreeView().reloadData();
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    // The toolbar is created here and placed by buildLayout, which needs it to exist, and it uses
    // the model set in the constructor.
    toolbar = new FlameGraphRenderer((MainWindow) getMainWindow(), treeModel.getDataModel(), this);
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();

    JPanel content = getContentPanel();
    content.add(toolbar, BorderLayout.NORTH);
    content.add(getTreeView(), BorderLayout.CENTER);

    showGraph();
  }

  @Override
  protected void configure(LayoutConfig layout) {
    super.configure(layout);
    getTreeView().applyLayout(layout);
  }

  public void setData(SegmentLayout layout, AnalysisView treeModel, boolean passDownActions) {
    this.treeModel = treeModel;
    toolbar.setData(this.treeModel, layout, passDownActions);

    toolbar.setLayout(layout);
    getTreeView().setEntries(layout.getEntries());
    threadStatus = layout.getThreadStatus();
  }

  @Override
  public boolean hasEventData() {
    return treeModel.hasData();
  }

  @Override
  public CommandType getCommandType() {
    return null;
  }

  @Override
  public CallTreeNode2 getCallTree() {
    return threadStatus;
  }

  @Override
  public boolean supportsSearch() {
    return false;
  }

  @Override
  protected void applyOptions(ContentElement options) {
    super.applyOptions(options);
    toolbar.applyOptions(options);
  }

  @Override
  protected void collectParameters(List<ParameterEntry> params) {
    super.collectParameters(params);
    treeModel.addParameters(params);
    // The root parameter comes from the model's children, resolved through the main window's data
    // source.
    ResetRootPanel.addRootParameter(params, treeModel.getChildren(), ((MainWindow) getMainWindow()).getDataSource());

    String viewFilter = treeModel.getProbe().getLabel();
    // The filter parameter is added only for a non-empty probe label.
    if (viewFilter != null && !viewFilter.isEmpty()) {
      params.add(new ParameterEntry(FrontendMessages.getMessage("view.filter.parameter.label"), "viewFilter", viewFilter));
    }
    toolbar.addParameters(params);
  }

  @Override
  public void onShow() {
    super.onShow();
    getTreeView().getNavigator().refresh();
  }

  @Override
  public UndoControl getNavigationHistory(MouseEvent evt) {
    // Every mouse event gets this view as its undo control: undo moves the panel back and redo
    // does nothing.
    return this;
  }

  @Override
  public void undo() {
    getTreeView().goBack();
  }

  @Override
  public void redo() {
  }

  @Override
  protected boolean writeContent(PrintWriter pw, File file) {
    // Labels are exported only after the base content is written; a false from the base stops the
    // export.
    if (!super.writeContent(pw, file)) return false;

    getTreeView().exportLabels(pw, file);

    return true;
  }

  public void setSelectedNodes(List<FrameLocation> selection) {
    // Model children come first, then the given locations; if both are empty the toolbar gets null
    // rather than an empty list. Two children and one selected location give a list of three.
    List<FrameLocation> nodes = Seq.concat(treeModel.getChildren(), selection).toList();
    toolbar.setSelection(nodes.size() > 0 ? nodes : null);
  }

  @Override
  protected ValueKind createGraph() {
    // The graph component is the flame graph panel, which getTreeView casts back.
    return createTreeView();
  }


  @Override
  public MainWindow getWindow() {
    return (MainWindow) super.getMainWindow();
  }
}
