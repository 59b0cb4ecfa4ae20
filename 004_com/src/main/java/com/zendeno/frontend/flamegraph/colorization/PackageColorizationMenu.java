/*
 * Submenu action that offers one coloring entry for each enclosing package of the selected frame's
 * class. The submenu is rebuilt from the current selection each time it opens. Each entry is a
 * ColorizationItem bound to that selection, so choosing it adds the package prefix as a label.
 */
package com.zendeno.frontend.flamegraph.colorization;

import com.welneria.framework.gui.SimpleAction;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.action.SelectionAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphNode;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphPanel;
import com.zendeno.frontend.tree.legend.IconProvider;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class PackageColorizationMenu extends SelectionAction<FlameGraphNode> {

  public PackageColorizationMenu(FlameGraphPanel panel) {
    super(panel);
    putValue(Action.NAME, FrontendMessages.getMessage("add.package.colorization.action"));
    addMenu(createMenu(), 0);
  }

  protected FlameGraphPanel getTreeView() {
    return (FlameGraphPanel) super.getGraph();
  }

  private JMenu createMenu() {
    JMenu menu = new SimpleAction.Menu((String) getValue(Action.NAME));
    menu.setIcon(IconProvider.PACKAGE_COLORIZATION);
    menu.addMenuListener(new MenuPopulator(menu));
    return menu;
  }

  @Override
  protected TrackView getGraph() {
    return getTreeView();
  }

  private class MenuPopulator implements MenuListener {

    private JMenu menu;

    public MenuPopulator(JMenu menu) {
      this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
      populateMenu(menu);
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }

    private void populateMenu(JMenu menu) {
      // Clearing first keeps entries from an earlier opening from piling up, and a disabled action
      // leaves the menu empty.
      menu.removeAll();
      if (!isEnabled()) return;

      TrackView.Hit<FlameGraphNode> selection = getSelection();
      String className = ColorizationAction.getHotSpotClassName(selection, getTreeView());
      while (className != null) {
        // Try to go up one more level
        int index = className.lastIndexOf('.', className.length() - 2);
        if (index > 0) {
          className = className.substring(0, index + 1);
          ColorizationItem item = new ColorizationItem(className, getTreeView());
          // Each item keeps the selection captured when the menu opened.
          item.setSelection(selection);
          menu.add(item);
        } else {
          className = null;
        }
      }
    }
  }

}
