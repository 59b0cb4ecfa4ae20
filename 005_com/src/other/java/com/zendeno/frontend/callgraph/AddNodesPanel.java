/*
 * Lets the user pick nodes of an existing call graph to add, showing that graph's nodes in a
 * MethodNodeTable. setGraph reloads the table only when a different graph instance is passed; for
 * the same instance it just clears the selection. The OK button is enabled only while at least one
 * row is selected, and a double click on a row confirms at once. Thread status for the count
 * column comes from the listener given to the constructor, which is handed to the table.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.integrations.data.MethodNode;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AddNodesPanel extends TitledActionPanel {

  private static final int WIDTH = 600;
  private static final int HEIGHT = 400;

  /**
   * Created in createControls, so it is null until that runs; setGraph and getSelectedNodes both
   * depend on it.
   */
  private MethodNodeTable nodeTable;
  /**
   * Last graph shown, compared by identity in setGraph.
   */
  private CallGraph selectedGraph;
  private MethodNodeTable.ThreadStatusProvider listener;

  public AddNodesPanel(FrontendContext frontendContext, String title, MethodNodeTable.ThreadStatusProvider listener) {
    super(frontendContext);
    this.listener = listener;

    initialize(frontendContext, title);
  }


  public void setGraph(CallGraph graph, AggregationLevel aggregationLevel) {
    // Identity check: the same instance keeps its rows and only loses the selection, while a
    // different but equal graph object is reloaded.
    if (selectedGraph == graph) {
      nodeTable.clearSelection();
      return;
    }

    // The aggregation level reaches the model before the rows do.
    nodeTable.setGraphSettings(aggregationLevel);

    selectedGraph = graph;

    nodeTable.showNodes(selectedGraph.getNodes());
    // showNodes clears the table selection, so nothing is selected and OK starts disabled until
    // the selection listener enables it.
    getOkButton().setEnabled(false);
  }

  public List<MethodNode<MethodDescriptor2>> getSelectedNodes() {
    return nodeTable.getSelectedNodes();
  }

  @Override
  protected String getTooltip() {
    return "";
  }

  @Override
  protected int getDefaultWidth() {
    return WIDTH;
  }

  @Override
  protected int getDefaultHeight() {
    return HEIGHT;
  }

  @Override
  protected boolean hasTooltip() {
    return false;
  }

  @Override
  protected void createControls() {
    super.createControls();

    nodeTable = new MethodNodeTable(getOwner().getServices().getService(CpuView.class), listener);
  }

  @Override
  protected void bindEvents() {
    super.bindEvents();

    // Recomputed on every selection change, so deselecting the last row disables OK again.
    nodeTable.addSelectionListener(e -> getOkButton().setEnabled(nodeTable.getSelectedNodes().size() > 0));

    // The table selects the clicked row before firing, so confirm sees exactly one selected node.
    nodeTable.addPropertyChangeListener(MethodNodeTable.DOUBLE_CLICK, e -> confirm());
  }

  @Override
  protected JComponent createBody() {
    // One growing column; the label row keeps its height and the table row takes the remaining
    // space.
    JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    p.add(new JLabel(CpuMessages.getString("add.nodes.to.call.graph.label")));
    p.add(nodeTable, "grow");

    return p;
  }
}
