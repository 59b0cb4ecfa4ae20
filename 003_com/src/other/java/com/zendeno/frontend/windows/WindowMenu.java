/*
 * Builds the Window menu for one WindowBase. It holds a fixed block of actions for docking,
 * tiling, stacking, cycling windows and views, returning to the parent and closing console
 * windows, followed by a list of every window registered with WindowManager. The fixed block
 * depends on the owner: floating frames get their view's floating toggle, others a hidden
 * placeholder, and the parent and view-cycling items appear only when the owner has a parent view
 * or is tileable. The count of fixed items is stored once they are added, and on each menu
 * selection everything past it is replaced by a fresh window list.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.KeyUtil;
import com.welneria.framework.gui.StyledMenu;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.export.action.ViewShortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WindowMenu extends StyledMenu
{
  private ToggleFocusAction selectorAction;
  private NextWindowAction nextWindowAction;
  private PreviousWindowAction previousWindowAction;
  private NextViewAction nextViewAction;
  private PreviousViewAction previousViewAction;
  private TileAllAction tileAllAction;
  private StackAllAction stackAllAction;
  private ShowMainWindowAction showMainAction;
  private DockViewsAction dockViewsAction;
  private CloseConsoleAction closeConsoleAction;
  /**
   * Number of popup components in the fixed block; refreshViewItems removes only components at or
   * after this index.
   */
  private int baseItemCount;
  private JMenuItem placeholderItem;
  private WindowBase owner;

  public WindowMenu(WindowBase owner)
  {
    super(Messages.getString("window.menu"));
    this.owner = owner;
    this.stackAllAction = new StackAllAction();
    this.tileAllAction = new TileAllAction();
    this.dockViewsAction = new DockViewsAction();
    this.selectorAction = new ToggleFocusAction();
    this.nextViewAction = new NextViewAction();
    this.previousViewAction = new PreviousViewAction();
    this.nextWindowAction = new NextWindowAction();
    this.previousWindowAction = new PreviousWindowAction();
    this.showMainAction = new ShowMainWindowAction();
    this.closeConsoleAction = new CloseConsoleAction();
    this.placeholderItem = new JMenuItem();
    this.placeholderItem.setVisible(false);

    // Window, tile, stack, dock and close-console actions start disabled; the three view actions
    // keep AbstractAction's enabled default until updateViewActions runs.
    updateEnabled(false, false, false, false);

    if ((owner instanceof FloatingViewFrame))
      add(((FloatingViewFrame)owner).getView().getFloatingAction()).setAccelerator(ViewShortcuts.FLOATING_TOGGLE);
    else {
      add(this.placeholderItem);
    }
    add(this.dockViewsAction);
    add(this.tileAllAction);
    add(this.stackAllAction);
    addSeparator();
    if (owner.getParentView() != null) {
      add(this.showMainAction);
      addSeparator();
    }
    if (owner.isTileable()) {
      add(this.selectorAction);
      add(this.nextViewAction);
      add(this.previousViewAction);
    }
    add(this.nextWindowAction);
    add(this.previousWindowAction);
    addSeparator();
    add(this.closeConsoleAction);
    // Must stay after the last fixed add: anything added before this line counts as fixed, and
    // anything after is wiped on each refresh.
    this.baseItemCount = getPopupMenu().getComponentCount();
    final PopupMenuRefresher refresher = new PopupMenuRefresher();
    getPopupMenu().addPopupMenuListener(refresher);
    // The window list is rebuilt each time the menu is selected, through the refresher created
    // above.
    addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        refresher.refreshViewItems();
      }

      public void menuDeselected(MenuEvent e)
      {
      }

      public void menuCanceled(MenuEvent e)
      {
      }
    });
  }

  public void setPlaceholderAction(AbstractAction action) {
    // The item also becomes visible, so the slot appears only once an action is supplied; for
    // floating owners the placeholder was never added to the menu, so nothing shows.
    this.placeholderItem.setAction(action);
    this.placeholderItem.setVisible(true);
  }

  public void updateEnabled(boolean windowsAvailable, boolean viewsAvailable, boolean dockAvailable, boolean collapseVisible) {
    this.nextWindowAction.setEnabled(windowsAvailable);
    this.previousWindowAction.setEnabled(windowsAvailable);
    this.tileAllAction.setEnabled(viewsAvailable);
    this.stackAllAction.setEnabled(viewsAvailable);
    this.dockViewsAction.setEnabled(dockAvailable);
    this.closeConsoleAction.setEnabled(collapseVisible);
  }

  /**
   * The focus toggle is usable when either direction is; for example, (true, false) enables the
   * toggle and next view but disables previous view.
   */
  public void updateViewActions(boolean enableNext, boolean enablePrevious) {
    this.selectorAction.setEnabled((enableNext) || (enablePrevious));
    this.nextViewAction.setEnabled(enableNext);
    this.previousViewAction.setEnabled(enablePrevious);
  }

  /**
   * Actions given no icon of their own get Dialogs.EMPTY_ICON.
   */
  private static abstract class WindowMenuAction extends AbstractAction
  {
    private WindowMenuAction(String name)
    {
      super(name, Dialogs.EMPTY_ICON);
    }

    private WindowMenuAction(String name, Icon icon) {
      super(name, icon);
    }
  }

  /**
   * Its popup listener methods do nothing; the rebuilding runs from the menu listener registered
   * in the constructor.
   */
  private class PopupMenuRefresher implements PopupMenuListener {
    private PopupMenuRefresher()
    {
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    // Rebuilds the list of open windows below the fixed menu items
    public void refreshViewItems() {
      JPopupMenu popup = WindowMenu.this.getPopupMenu();
      // Removes from the last index down so the remaining indices stay valid; with 12 fixed items
      // and 5 dynamic ones, indices 16 down to 12 are removed.
      for (int i = popup.getComponentCount() - 1; i >= WindowMenu.this.baseItemCount; i--) {
        popup.remove(i);
      }
      // A separator and one radio item per registered window are appended, and only the owner's
      // own entry is shown selected.
      WindowMenu.this.addSeparator();
      for (WindowBase view : WindowManager.getWindows()) {
        WindowMenu.ViewSelectAction action = new WindowMenu.ViewSelectAction(view);
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        item.setSelected(view == WindowMenu.this.owner);
        WindowMenu.this.add(item);
      }
    }
  }

  private class ViewSelectAction extends WindowMenu.WindowMenuAction
  {
    private WindowBase view;

    private ViewSelectAction(WindowBase view)
    {
      // Labelled with the window's title, with the application name already stripped by
      // getFrameTitle, and with its icon; choosing it activates that window's frame.
      super(view.getFrameTitle(), view.getIcon());
      this.view = view;
    }

    public void actionPerformed(ActionEvent e) {
      WindowManager.activate(this.view.getFrame());
    }
  }

  private class NextViewAction extends WindowMenu.WindowMenuAction
  {
    private NextViewAction()
    {
      super(Messages.getString("next.enabled.view.action"));
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(40, 512 | KeyUtil.MENU_SHORTCUT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
      // What next and previous view do is left to the owner's hooks, which WindowBase leaves
      // empty.
      WindowMenu.this.owner.onNextView();
    }
  }

  private class PreviousViewAction extends WindowMenu.WindowMenuAction
  {
    private PreviousViewAction()
    {
      super(Messages.getString("previous.enabled.view.action"));
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(38, 512 | KeyUtil.MENU_SHORTCUT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
      WindowMenu.this.owner.onPreviousView();
    }
  }

  private class NextWindowAction extends WindowMenu.WindowMenuAction
  {
    private NextWindowAction()
    {
      super(Messages.getString("next.window.action"));
      // Same key as the next-view shortcut plus one more modifier bit; WindowManager does the
      // cycling relative to the owner, forward here and backward in the previous variant.
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(40, 512 | KeyUtil.MENU_SHORTCUT_MASK | 0x40));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.cycleWindow(true, WindowMenu.this.owner);
    }
  }

  private class PreviousWindowAction extends WindowMenu.WindowMenuAction
  {
    private PreviousWindowAction()
    {
      super(Messages.getString("previous.window.action"));
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(38, 512 | KeyUtil.MENU_SHORTCUT_MASK | 0x40));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.cycleWindow(false, WindowMenu.this.owner);
    }
  }

  private class TileAllAction extends WindowMenu.WindowMenuAction
  {
    private TileAllAction()
    {
      super(Messages.getString("tile.all.floating.views.action"));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.tileAll();
    }
  }

  private class StackAllAction extends WindowMenu.WindowMenuAction
  {
    private StackAllAction()
    {
      super(Messages.getString("stack.all.floating.views.action"));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.stackAll();
    }
  }

  private class ShowMainWindowAction extends WindowMenu.WindowMenuAction
  {
    private ShowMainWindowAction()
    {
      super(Messages.getString("show.main.window.action"));
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(72, KeyUtil.MENU_SHORTCUT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
      // This action is added only when the owner has a parent view, so getParentView is non-null
      // when it runs.
      WindowManager.activate(WindowMenu.this.owner.getParentView().getFrame());
    }
  }

  private class DockViewsAction extends WindowMenu.WindowMenuAction
  {
    private DockViewsAction()
    {
      super(Messages.getString("dock.floating.views.action"));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.dockAll();
    }
  }

  private class CloseConsoleAction extends WindowMenu.WindowMenuAction
  {
    private CloseConsoleAction()
    {
      super(Messages.getString("close.console.windows.action"));
    }

    public void actionPerformed(ActionEvent e)
    {
      WindowManager.closeConsoleWindows();
    }
  }

  private class ToggleFocusAction extends WindowMenu.WindowMenuAction
  {
    private ToggleFocusAction()
    {
      super(Messages.getString("toggle.view.selector.focus.action"));
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(123, 0));
    }

    public void actionPerformed(ActionEvent e) {
      // When the event's modifiers carry the tested bit, an explanation is shown instead of
      // toggling focus; the message falls back to built-in text when no resource text is found.
      if ((e.getModifiers() & 0x10) != 0)
        Dialogs.showMessage(WindowMenu.this, Messages.getString("toggle.window.focus.alert"), Messages.getStringOrDefault("toggle.window.focus.message", "When using the keyboard, you can use this action to toggle the focus between the displayed view and the view selector."), 1);
      else
        WindowMenu.this.owner.onToggleFocus();
    }
  }
}
