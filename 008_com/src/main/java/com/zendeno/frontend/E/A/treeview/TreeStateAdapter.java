package com.zendeno.frontend.E.A.treeview;

import com.zendeno.frontend.table.SortHeaderRenderer;

/**
 * This adapter supplies the sort state of a tree view to the sort header renderer.
 */
public class TreeStateAdapter extends SortHeaderRenderer {

  private ProfileTree view;


  /**
   * Instantiates the adapter with the given view.
   *
   * @param view The tree view
   */
  public TreeStateAdapter (ProfileTree view) {
    super(view.getTreeTable());
    this.view = view;
  }


  /**
   * Reads the sort column from the view's current sort state on every call, so the header follows
   * later sort changes.
   */
  @Override
  protected int getSortColumn () {
    return view.getSortState().getSortColumn();
  }


  @Override
  protected boolean isSortDescending () {
    return view.getSortState().isSortDescending();
  }
}
