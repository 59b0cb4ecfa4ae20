/*
 * Hosts one ViewPanel in its own window, with a toolbar of export, settings and owner actions and
 * a menu bar holding a view menu and the window menu. Showing the frame moves the view into the
 * content area and sizes the window around it. Hiding it takes the view out again and clears the
 * menu and toolbar entries. Closing the window undocks the view, and activating it refreshes the
 * view.
 */
package com.zendeno.frontend.menu;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.GroupedToolBar;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.actions.ExportViewAction;
import com.zendeno.frontend.actions.ViewSettingsAction;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class FloatingViewFrame extends WindowHolder {
  private ViewPanel view;

  private GroupedToolBar toolBar;
  private ToolBarBuilder layout;
  private JMenu viewMenu;
  private MenuBuilder menuGroup;

  private ExportViewAction viewList;
  private ViewSettingsAction detailPanel;

  /**
   * One cascade state shared by every floating frame; resetStyles clears it before WindowManager
   * tiles, resizes or closes views.
   */
  private static BaseFrame.CascadeState style = new BaseFrame.CascadeState();

  public static void resetStyles() {
    style.reset();
  }

  public FloatingViewFrame(ViewPanel view) {

    this.view = view;

    // createMenu adds the settings action made in createPanels, and setupContent places the
    // toolbar built there, so this order is required.
    createPanels();
    createMenu();
    setupContent();
    addListeners();

  }

  @Override
  public String getDisplayName() {
    return view.getTitle();
  }

  @Override
  public String getWindowName() {
    return "FloatingViewFrame";
  }

  public ViewPanel getView() {
    return view;
  }

  @Override
  public BaseFrame.CascadeState getFrameStyle() {
    return FloatingViewFrame.style;
  }

  @Override
  public WindowHolder getParentWindow() {
    return view.getOwner();
  }

  @Override
  public void setShown(boolean shown) {
    // Only on a change from hidden to shown: the view's current size becomes its preferred size so
    // pack fits the window around it, then restored bounds replace the packed ones.
    if (shown && !isVisible()) {
      view.setVisible(true);
      view.setPreferredSize(view.getSize());
      getContentContainer().add(view, BorderLayout.CENTER);

      pack();
      setBounds(getRestoredBounds(false));
    }

    // Shows or hides the frame and registers or unregisters it with WindowManager.
    super.setShown(shown);

    if (!shown) {
      getContentContainer().remove(view);
      // Once the view is gone, passes null sources to ActiveViewHolder's updaters for the view
      // menu and the toolbar.
      updateMenuLayout((MenuItemSource) null);
      updateViewLayout((ButtonSource) null);
    }
  }

  public void updateViewLayout(ButtonSource buttonSource) {
    ActiveViewHolder.updateToolBar(toolBar, layout, buttonSource);
  }

  public void updateMenuLayout(MenuItemSource menuItemSource) {
    ActiveViewHolder.updateMenu(viewMenu, menuGroup, menuItemSource);
  }

  @Override
  protected int getDefaultWidth() {
    return -1;
  }

  @Override
  protected int getDefaultHeight() {
    return -1;
  }

  public ExportViewAction getViewList() {
    return viewList;
  }

  public ViewSettingsAction getDetailPanel() {
    return detailPanel;
  }

  private void createPanels() {
    toolBar = new GroupedToolBar();
    layout = new ToolBarBuilder(true);

    ActiveViewHolder owner = view.getOwner();
    viewList = new ExportViewAction();
    viewList.setForceDisabled(false);
    layout.addPlainButton(viewList, ToolBarBuilder.PRIORITY_MEDIUM);

    detailPanel = new ViewSettingsAction();
    detailPanel.setSettingsDisabled(false);
    layout.addPlainButton(detailPanel, ToolBarBuilder.PRIORITY_MEDIUM);

    // The owner's toolbar action follows the export and settings buttons, then a spacer ends the
    // group.
    layout.addPlainButton(owner.getToolBarAction(), ToolBarBuilder.PRIORITY_MEDIUM);

    layout.appendSpacer(ToolBarBuilder.PRIORITY_MEDIUM);
  }

  private void createMenu() {
    JMenuBar menuBar = new JMenuBar();

    viewMenu = new ShortcutMenu(FrontendMessages.getMessage("view.menu"));
    menuGroup = new MenuBuilder();

    menuGroup.addSpacer(MenuBuilder.PRIORITY_HIGH);
    menuGroup.addAction(detailPanel, MenuBuilder.PRIORITY_HIGH);

    menuBar.add(viewMenu);
    // The window menu from getState sits after the view menu.
    menuBar.add(getState());

    setMenuBar(menuBar);
  }

  private void setupContent() {
    setIconImages(view.getOwner().getIconImages());
    // The title is the owner's title, then ' - ', then the view name as plain text.
    setTitle(view.getOwner().getTitle() + " - " + StyledLabelUtil.toPlainText(view.getName()));
    // Closing is left to the windowClosing listener, which undocks the view instead of disposing
    // the window.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    Container contentPane = getContentContainer();
    contentPane.setLayout(new BorderLayout());
    contentPane.setBackground(SwingUtils.getControlBackgroundColor());

    JPanel viewContent = new JPanel(new MigLayout("insets 0, hidemode 2", "[grow]"));
    viewContent.add(toolBar, "dock north");
    viewContent.add(SwingUtils.horizontalSeparator(), "dock south");
    contentPane.add(viewContent, BorderLayout.NORTH);
  }

  private void addListeners() {
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        view.undock();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        // Refreshes the view on every activation.
        view.refresh();
      }
    });
  }
}
