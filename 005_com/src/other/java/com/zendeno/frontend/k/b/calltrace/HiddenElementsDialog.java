/*
 * Dialog listing the HiddenElementFilter entries of a call-tracer view. It has a fixed 500 by 500
 * size, cannot be resized and allows multiple-interval selection. Its list is drawn by a
 * FilterListCellRenderer. That renderer calls back into getView to reach the session data it needs
 * for thread and method names.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.calltrace.filters.HiddenElementFilter;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends BaseDialog<HiddenElementFilter> {
  private static final int WIDTH = 500;
  private static final int HEIGHT = 500;

  private CallTracerView view;

  public HiddenElementsDialog(BaseFrame owner, CallTracerView view) {
    super(owner, null, CpuMessages.getString("show.hidden.elements.title"), FrontendMessages.getMessage("hidden.elements.label"), WIDTH, HEIGHT);
    this.view = view;
  }

  @Override
  protected boolean isResizable() {
    return false;
  }

  @Override
  protected int getMode() {
    return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
  }

  /**
   * FilterListCellRenderer uses this to reach the session panel through the view's owner.
   */
  public CallTracerView getView() {
    return view;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // The renderer gets this dialog so that it can resolve filter ids when it draws list entries.
    TypedList.setCellRendererOf(getList(), new FilterListCellRenderer(this));
  }

}
