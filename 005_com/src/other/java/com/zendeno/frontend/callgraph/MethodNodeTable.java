/*
 * Swing table panel that lists method nodes and allows multiple selection. A double click on a row
 * selects only that row and fires the DOUBLE_CLICK property change that the dialog panels listen
 * for. showNodes clears the model, redoes the layout, clears the selection and then loads a copy
 * of the given list. The panel keeps the ThreadStatusProvider for the model's count column and
 * forwards the aggregation level to the model.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.MenuBuilder;
import com.zendeno.frontend.d.b.grid.SimpleMenuBuilder;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.view.settings.ViewSettings;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class MethodNodeTable extends BaseTablePanel  {

  /**
   * Fired with old value false and new value true, so the two values always differ and the event
   * is delivered every time.
   */
  public static final String DOUBLE_CLICK = "doubleClick"; 

  /**
   * Assigned in createTableModel; setGraphSettings calls it directly and fails with null before
   * then.
   */
  private MethodNodeTableModel tableModel;
  private ThreadStatusProvider threadStatusProvider;

  public MethodNodeTable(AbstractSection cpuSettings, ThreadStatusProvider threadStatusListener) {
    super(cpuSettings);
    // Set before initComponents, since MethodNodeTableModel.createColumns reads it through
    // getThreadStatusProvider.
    this.threadStatusProvider = threadStatusListener;

    initComponents();
  }

  public interface ThreadStatusProvider {
    public CallTreeScope getThreadStatusSelection();
  }

  @Override
  public void updateTableLayout() {
    layoutTable();
  }

  @Override
  public ViewSettings getCurrentItem() {
    return null;
  }

  public void addSelectionListener(ListSelectionListener l) {
    getTable().getSelectionModel().addListSelectionListener(l);
  }

  public List<MethodNode<MethodDescriptor2>> getSelectedNodes() {
    // The result follows the order of the table's selected rows, and each index is passed
    // unchanged to model.getRow.
    int[] rows = getTable().getSelectedRows();
    List<MethodNode<MethodDescriptor2>> selection = new ArrayList<>(rows.length);
    MethodNodeTableModel model = (MethodNodeTableModel) getTableModel();

    for (int index : rows) {
      selection.add(model.getRow(index));
    }

    return selection;
  }

  public ThreadStatusProvider getThreadStatusProvider() {
    return threadStatusProvider;
  }

  @Override
  public boolean handleMouseClick(JTable table, MouseEvent me) {
            
    // Every double click is reported as handled, even one below the last row; single clicks return
    // false.
    if (me.getClickCount() == 2) {
      int clickedRow = table.rowAtPoint(me.getPoint());
      
      // rowAtPoint gives -1 when the click is outside all rows, so nothing is selected or fired
      // then.
      if (clickedRow > -1) {
        table.getSelectionModel().setSelectionInterval(clickedRow, clickedRow);
        firePropertyChange(DOUBLE_CLICK, false, true);
      }

      return true;
    }

    return false;
  }

  public void clearSelection() {
    JTable table = getTable();
    table.clearSelection();
    // Scrolls back to the top-left corner along with clearing the selection.
    table.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
  }

  @SuppressWarnings("rawtypes")
  protected MethodNodeTableModel createTableModel() {
    tableModel = new MethodNodeTableModel(this);
    return tableModel;
  }

  @Override
  protected void initTable() {
    super.initTable();

    // Allows several separate ranges, which getSelectedNodes collects together.
    getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }

  @Override
  protected MenuBuilder createContextMenu() {
    return new SimpleMenuBuilder(this, true);
  }

  public void setGraphSettings(AggregationLevel settings) {
    tableModel.mergeColumn(settings);
  }

  public void showNodes(List<MethodNode<MethodDescriptor2>> nodes) {
    ((MethodNodeTableModel) getTableModel()).clearRows();
    updateTableLayout();
    getTable().clearSelection();

    ((MethodNodeTableModel) getTableModel()).setRows(new ArrayList<>(nodes));
    refreshTable();
  }

  @Override
  protected SortableTableModel2 createModel() {
    return createTableModel();
  }
}
