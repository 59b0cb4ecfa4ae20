/*
 * Second-phase panel that shows the nodes of the computed graph so the user can choose which ones
 * the graph shows first. It serves as the table's ThreadStatusProvider by reading the thread
 * status from the dialog's options panel each time. Pressing run with nothing selected while the
 * table has rows asks for confirmation first, and a double click on a row completes the dialog.
 * CallGraphDialog.showResult fills the table through setNodes.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.integrations.data.MethodNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class InitialNodesPanel extends AbstractCallGraphView implements MethodNodeTable.ThreadStatusProvider {

  private static final String CLASS_NAME = InitialNodesPanel.class.getName();

  private MethodNodeTable table;

  public InitialNodesPanel(CallGraphDialog parent) {
    super(parent, CLASS_NAME);

    buildPanel();
  }

  @Override
  public void actionPerformed(ActionEvent evt) {

    // Ask for confirmation before running without any selected nodes
    if (evt.getSource() == runButton && getSelectedNodes().size() == 0 &&
        (((MethodNodeTableModel)table.getTableModel()).getRowCount() != 0)) {
      // The dialog defaults to CANCEL, and the run continues only if isProceed is true; an empty
      // table skips this prompt entirely.
      ConfirmChoice res = DialogUtil.showEnumDialog(getWindow(), CpuMessages.getString("empty.selection.alert") , CpuMessages.getString("empty.selection.call.graph.alert"), ConfirmChoice.CANCEL, ConfirmChoice.CANCEL, 3);

      if (!res.isProceed()) {
        return;
      }
    }

    super.actionPerformed(evt);
  }

  @Override
  public CallTreeScope getThreadStatusSelection() {
    // Reads the options panel's current status on every call instead of caching it.
    return ((CallGraphDialog)getParentDialog()).createSidebar().getThreadStatus();
  }

  /**
   * Clears the selection and hides the extra button while busy, showing it again when busy is
   * false.
   */
  public void setBusy(boolean busy) {
    table.clearSelection();

    extraButton.setVisible(! busy);
  }

  public List<MethodNode<MethodDescriptor2>> getSelectedNodes() {
    return table.getSelectedNodes();
  }

  public void setNodes(List<MethodNode<MethodDescriptor2>> myNodes, AggregationLevel aggregationLevel) {
    // The level is set before showNodes so the model has it when the rows arrive.
    table.setGraphSettings(aggregationLevel);
    table.showNodes(myNodes);
  }


  @Override
  protected JPanel createContent() {
    JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
    content.add(new MessageLabel(CpuMessages.getText("cpu.graph.method.screen.label", "Initially, a number of selected nodes as well as their incoming and outgoing calls will be displayed in the graph. You can later expand the graphs and add other nodes.")), "growx");
    content.add(table, "grow");

    return content;
  }

  @Override
  protected String getTitle() {
    return CpuMessages.getString("select.initially.displayed.nodes.label");
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    applyButton.setVisible(false);
    // The table is built with the owning view's CPU frame and with this panel as its thread status
    // provider.
    table = new MethodNodeTable(((CallGraphDialog)getParentDialog()).getPlatformPadding().getFrame(), this);
  }

  @Override
  protected void resetControls() {
    super.resetControls();

    // Run stays enabled even with no selection; actionPerformed asks for confirmation in that
    // case.
    runButton.setEnabled(true);
    resetButton.setEnabled(false);
    resetButton.setVisible(false);
    extraButton.setEnabled(false);
    extraButton.setVisible(false);
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();

    table.addPropertyChangeListener(MethodNodeTable.DOUBLE_CLICK, ev -> {
      // Completes directly without passing through actionPerformed; the double click has already
      // selected exactly one row.
      getParentDialog().complete();
    });
  }

  private Window getWindow() {
    return SwingUtilities.getWindowAncestor(this);
  }
}
