/*
 * Context menu for a TreeNavigator, filled with the navigator's own actions and with actions from
 * its CallTreeViewBase. The protected constructor lets a subclass pass false and call initialize
 * itself once its own fields are set.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.calltree.CallTreeViewBase;

public class TreeContextMenu extends MenuBase {
  private TreeNavigator tree;

  public TreeContextMenu(TreeNavigator tree) {
    this(tree, true);
  }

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
    // Each item and separator carries a priority. Focus, back, reset and the tree-map border
    // action are high; view settings is normal plus 50; help is low plus 50. A separator opens
    // each of these groups.
    CallTreeViewBase legend = tree.getLegend();
    builder.addAction(tree.getFocusAction(), MenuBuilder.PRIORITY_HIGH);
    builder.addAction(tree.getBackAction(), MenuBuilder.PRIORITY_HIGH);
    builder.addAction(tree.getResetAction(), MenuBuilder.PRIORITY_HIGH);
    builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    builder.addAction(legend.getTreeMapBorderAction(), MenuBuilder.PRIORITY_HIGH);
    builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    builder.addAction(legend.getViewSettingsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    builder.addSeparator(MenuBuilder.PRIORITY_LOW + 50);
    builder.addAction(legend.getWindow().getHelpAction(), MenuBuilder.PRIORITY_LOW + 50);
  }
}
