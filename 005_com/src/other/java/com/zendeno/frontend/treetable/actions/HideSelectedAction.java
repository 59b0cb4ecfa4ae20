/*
 * Row action that hides each selected row through the CallTracerView returned by the table. It
 * refreshes the traces only once, after all rows are handled. It is bound to the Delete key and
 * has 16- and 24-pixel icons and toolbar text.
 */
package com.zendeno.frontend.treetable.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;
import com.zendeno.frontend.cpu.view.calltrace.CallTracerView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class HideSelectedAction extends RowAction {
  private static final Icon DELETE_ICON_16 = DialogUtil.loadIcon("element_delete_16.png");
  private static final Icon DELETE_ICON_24 = DialogUtil.loadIcon("element_delete_24.png");


  public HideSelectedAction(CallTraceTable view) {
    super(view);
    setName4(FrontendMessages.getMessage("hide.selected.action"));
    putValue(Action.SMALL_ICON, DELETE_ICON_16);
    // The large icon is stored under the plain key "largeIcon".
    putValue("largeIcon", DELETE_ICON_24);
    putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("hide.selected.description"));
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    setToolbarText(FrontendMessages.getMessage("hide.selected.toolbar"));
  }

  @Override
  protected void handleRow(Row element) {
    getTraceView().hideElement(element);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The super call runs handleRow for every selected row before the single refresh below.
    super.actionPerformed(e);
    getTraceView().refreshTraces();
  }

  private CallTracerView getTraceView() {
    // Reuses the CallTracerView that the table's clearSearchHighlights() returns.
    return getView().clearSearchHighlights();
  }

}
