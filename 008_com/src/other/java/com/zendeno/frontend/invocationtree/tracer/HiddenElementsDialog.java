/*
 * List dialog that shows the currently hidden filter items, at a fixed 500 by 500 size with two
 * columns. It cannot be searched or edited, and its list is drawn by a renderer that resolves
 * names through the CPU thread panel given here.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.zendeno.frontend.views.cpu.tracer.filter.FilterItem;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.ui.widgets.ListDialog;

public class HiddenElementsDialog extends ListDialog<FilterItem> {
  /**
   * Id that the ListDialog base receives through getDialogId.
   */
  private static final String SHOW_HIDDEN_ID = "zendeno.views.cpu.tracer.showHiddenDialog";
  private static final int DIALOG_WIDTH = 500;
  private static final int DIALOG_HEIGHT = 500;
  private CpuThreadPanel view;

  public HiddenElementsDialog(BaseFrame owner, CpuThreadPanel view) {
    // The second base argument is passed as null.
    super(owner, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", DIALOG_WIDTH, DIALOG_HEIGHT);
    this.view = view;
  }

  public CpuThreadPanel getView() {
    return view;
  }

  @Override
  protected boolean isSearchable() {
    return false;
  }

  @Override
  protected int getColumnCount() {
    return 2;
  }

  @Override
  protected void initList() {
    super.initList();
    // The renderer is installed after the base list setup and is given this dialog so it can reach
    // the view's session.
    getList().setCellRenderer(new HiddenElementListRenderer(this));
  }

  @Override
  protected String getDialogId() {
    return SHOW_HIDDEN_ID;
  }

  @Override
  protected boolean isEditable() {
    return false;
  }
}
