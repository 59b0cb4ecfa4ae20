/*
 * Shows the server choices of an IntegrationChooserStep as table rows, each with an icon, and uses
 * a VersionChoicePanel as the detail area of the selected row. runConsole lets console mode ask
 * the same panel for a version.
 */
package com.zendeno.frontend.e.a.wizard;

import com.welneria.framework.gui.table.detail.DetailPanel;
import com.welneria.framework.gui.table.detail.DetailTable;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ChoiceTable extends DetailTable {
  public ChoiceTable(IntegrationChooserStep stepDialog) {
    super(stepDialog);
    // The rows are the step's wizards list, which is a final field, so it is already built when
    // this constructor runs.
    setItems(stepDialog.wizards);
  }

  @Override
  protected TableCellRenderer createRenderer() {
    return new ChoiceCellRenderer();
  }

  protected DetailPanel<ServerChoice> createStep(ServerChoice chooser) {
    return new VersionChoicePanel(this);
  }

  /**
   * Run selected substep on console, if applicable.
   */
  public void runConsole(Console console) throws UserCanceledException {
    // Table editing is ended before the active detail panel is looked up; a panel of any other
    // type is skipped, so no question is asked.
    stopEditing();
    DetailPanel step = getDetailArea().getActivePanel();
    if (step instanceof VersionChoicePanel) {
      ((VersionChoicePanel)step).askVersion(console);
    }
  }

  @Override
  protected DetailPanel createDetailPanel(Object o) {
    // Every row object is cast to ServerChoice, so a row of any other type fails here with
    // ClassCastException.
    return createStep((ServerChoice)o);
  }

  private static class ChoiceCellRenderer extends StyledTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
      // The base call prepares the cell component; this override only adds the shared server icon,
      // and a null cell gets no icon set here.
      super.getTableCellRendererComponent(jTable, object, isSelected, hasFocus, row, column);
      ServerChoice choice = (ServerChoice)object;
      if(choice != null) {
        setIcon(choice.getIcon());
      }
      return this;
    }
  }

}
