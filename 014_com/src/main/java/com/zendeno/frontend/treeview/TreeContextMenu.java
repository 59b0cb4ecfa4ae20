package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.calltree.CallTreeViewBase;

/**
 * Context menu for the tree map: navigation actions, the border toggle, view settings and help.
 */
public class TreeContextMenu extends MenuBase {
  private TreeNavigator tree;

  public TreeContextMenu(TreeNavigator tree) {
    this(tree, true);
  }

  /**
   * Subclasses can pass false to defer initialize until their own fields are set, because
   * initialize calls populate.
   */
  protected TreeContextMenu(TreeNavigator tree, boolean initialize) {
    this.tree = tree;
    if (initialize) {
      initialize();
    }
  }

  protected TreeNavigator getTree() {
    return tree;
  }

  @Override
  protected void populate(MenuBuilder builder) {
    CallTreeViewBase legend = tree.getLegend();
    builder.addItem(tree.getFocusAction(), MenuBuilder.MAIN_SECTION);
    builder.addItem(tree.getBackAction(), MenuBuilder.MAIN_SECTION);
    builder.addItem(tree.getResetAction(), MenuBuilder.MAIN_SECTION);
    builder.addSeparator(MenuBuilder.MAIN_SECTION);
    builder.addItem(legend.getTreeMapBorderAction(), MenuBuilder.MAIN_SECTION);
    builder.addSeparator(MenuBuilder.MAIN_SECTION);
    builder.addSeparator(MenuBuilder.VIEW_SECTION);
    builder.addItem(legend.getViewSettingsAction(), MenuBuilder.VIEW_SECTION);
    builder.addSeparator(MenuBuilder.WINDOW_SECTION);
    builder.addItem(legend.getWindow().getHelpAction(), MenuBuilder.WINDOW_SECTION);
  }
}
