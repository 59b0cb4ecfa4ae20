/*
 * Shows one ViewComponent in its own window, apart from the FrontendWindow that owns it. The
 * constructor builds the toolbar dock first, then the menu, which reuses the selector panel made
 * in the toolbar step and needs the view already set for WindowMenu's queries, and then the window
 * chrome and listeners. The view is placed in the window each time it is shown and removed on
 * hide, when its toolbar and menu contributions are cleared too. All instances share one static
 * window group, returned as the default close action.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.ApplicationFrame;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ScalableIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledMenu;
import com.welneria.framework.gui.actions.ActionToolBar;
import com.welneria.framework.gui.actions.MenuContribution;
import com.welneria.framework.gui.actions.ToolbarContainer;
import com.welneria.framework.gui.actions.ToolbarContribution;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.windows.controls.Shortcuts;
import com.zendeno.frontend.windows.controls.ViewSelector;
import com.zendeno.frontend.export.ViewComponent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FloatingViewFrame extends WindowBase
{
  /**
   * Shared by every floating frame; disposeAction empties it.
   */
  private static ApplicationFrame.WindowGroup closeAction = new ApplicationFrame.WindowGroup();
  private static final ScalableIcon icon = Dialogs.loadScalableIcon("floating_view.svg");
  private ViewComponent view;
  private ActionToolBar toolbar;
  private ToolbarContainer dockPanel;
  private JMenu viewMenu;
  private MenuBuilder viewSelectorMenu;
  private Shortcuts toolbarItem;
  private ViewSelector selectorPanel;

  public static void disposeAction()
  {
    closeAction.clear();
  }

  public FloatingViewFrame(ViewComponent view)
  {
    this.view = view;
    initToolbar();
    initMenu();
    initContent();
    initListeners();
  }

  public String getViewName()
  {
    return this.view.getDisplayName();
  }

  public String getInternalName()
  {
    return "FloatingViewFrame";
  }

  public ViewComponent getView() {
    return this.view;
  }

  public ApplicationFrame.WindowGroup getDefaultCloseAction()
  {
    return closeAction;
  }

  public WindowBase getParentView()
  {
    return this.view.getFrontendWindow();
  }

  public ScalableIcon getIcon()
  {
    return icon;
  }

  public void setVisible(boolean visible)
  {
    // Only on a change from hidden to shown: the view's current size is fixed as its preferred
    // size so pack keeps it, and the bounds are then reset from getPreferredBounds(false).
    if ((visible) && (!isVisible())) {
      this.view.setVisible(true);
      this.view.setPreferredSize(this.view.getSize());
      getContainer().add(this.view, "Center");
      pack();
      setBounds(getPreferredBounds(false));
    }
    super.setVisible(visible);
    if (!visible) {
      getContainer().remove(this.view);
      // Passing null to both updates clears whatever the view contributed while shown.
      updateViewMenu(null);
      updateViewSelector(null);
    }
  }

  public void updateViewSelector(ToolbarContribution selector)
  {
    FrontendWindow.updateToolbar(this.toolbar, this.dockPanel, selector);
  }

  public void updateViewMenu(MenuContribution menu)
  {
    FrontendWindow.updateMenu(this.viewMenu, this.viewSelectorMenu, menu);
  }

  protected int getDefaultWidth()
  {
    return -1;
  }

  protected int getDefaultHeight()
  {
    return -1;
  }

  public Shortcuts getToolbarItem() {
    return this.toolbarItem;
  }

  public ViewSelector getSelectorPanel() {
    return this.selectorPanel;
  }

  private void initToolbar() {
    this.toolbar = new ActionToolBar();
    getFrame().configureForView();
    this.dockPanel = new ToolbarContainer(true);
    FrontendWindow f = this.view.getFrontendWindow();
    this.toolbarItem = new Shortcuts();
    // The shortcuts item starts hidden and the selector inactive; both go into the default section
    // ahead of the parent window's toolbar component, and the section is closed only once all
    // three are added.
    this.toolbarItem.setShown(false);
    this.dockPanel.addComponent(this.toolbarItem, ToolbarContainer.DEFAULT_SECTION);
    this.selectorPanel = new ViewSelector(this.view.getFrontendWindow());
    this.selectorPanel.setActive(false);
    this.dockPanel.addComponent(this.selectorPanel, ToolbarContainer.DEFAULT_SECTION);
    this.dockPanel.addComponent(f.getToolbarComponent(), ToolbarContainer.DEFAULT_SECTION);
    this.dockPanel.finishSection(ToolbarContainer.DEFAULT_SECTION);
  }

  private void initMenu() {
    JMenuBar menuBar = new JMenuBar();
    this.viewMenu = new StyledMenu(FrontendMessages.getMessage("view.menu"));
    this.viewSelectorMenu = new MenuBuilder();
    this.viewSelectorMenu.addSeparator(MenuBuilder.PRIORITY_HIGH);
    this.viewSelectorMenu.addItem(this.selectorPanel, MenuBuilder.PRIORITY_HIGH);
    menuBar.add(this.viewMenu);
    menuBar.add(getWindowMenu());
    setMenuBar(menuBar);
  }

  private void initContent() {
    // Icons come from the parent window. The title is the parent's title plus the view name as
    // plain text, so parent "Main" and view "Chart" give "Main - Chart".
    setIconImages(this.view.getFrontendWindow().getIconImages());
    setTitle(this.view.getFrontendWindow().getTitle() + " - " + StyledLabelUtil.toPlainText(this.view.getName()));
    setCloseOperation(0);
    Container container = getContainer();
    container.setLayout(new BorderLayout());
    container.setBackground(SwingLafUtils.getPanelBackground());
    // The toolbar docks at the top with a separator below it, leaving the Center slot free for the
    // view that setVisible adds.
    JPanel top = new JPanel(new MigLayout("insets 0, hidemode 2", "[grow]"));
    top.add(this.toolbar, "dock north");
    top.add(SwingLafUtils.createSeparator(), "dock south");
    container.add(top, "North");
  }

  private void initListeners() {
    // Only closing and activation are passed on to the view; other window events are not forwarded
    // here.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) {
        FloatingViewFrame.this.view.onFrameClosing();
      }

      public void windowActivated(WindowEvent e) {
        FloatingViewFrame.this.view.onFrameActivated();
      }
    });
  }
}
