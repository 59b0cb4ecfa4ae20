/*
 * Container that shows its BaseViewPanel sections as tabs and keeps the selected one refreshed.
 * createCards picks a WrappingTabbedPane with tabs at the bottom, or a SingleTabbedPane when
 * hasTabs returns false. layoutPanel then adds the tab pane and onLayoutDone attaches listeners,
 * both only in the tabbed case. Changes in tab selection refresh the newly selected section, and
 * tabs map back to sections through findSectionFor, so a section must be registered while it is in
 * the tabs.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ViewBase extends SectionContainer implements ChangeListener {
  
  /**
   * Set in createCards; every other method uses it, so createCards must run first.
   */
  private JTabbedPane tabs;
  
  public ViewBase(BaseFrame baseFrame, IconResources dataSource) {
    super(baseFrame, dataSource);
  }
  
  public String selectedTitle() {
    BaseViewPanel selectedView = findSectionFor(tabs.getSelectedComponent());
    
    if (selectedView != null) {
      return selectedView.getPanelTitle();
    }
    return null;
  }
  
  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == tabs) {
      // Only changes from this container's own tab pane trigger a refresh.
      refreshSelected();
    } 
  }

  protected void refreshSelected() { 
    Component selectedComponent = tabs.getSelectedComponent();
    
    if (selectedComponent == null) {
      return;
    }
    
    // Assumes every tab component maps to a registered section.
    BaseViewPanel selectedView = findSectionFor(selectedComponent);
    selectedView.refreshView();
  }
  
  public void refreshView() {
    super.onSelected();
    
    // The selected section is refreshed only while the data source applies to the session.
    if (getDataSource().isApplicable(getSession())) {
      BaseViewPanel selectedView = findSectionFor(tabs.getSelectedComponent());
      
      if (selectedView != null) {
        selectedView.refreshView();
      }
    }
  }
  
  
  /**
   * Casts each tab component to TabWrapper and selects the first tab that holds the view; if that
   * view is undocked, its host window is brought to the front. The tab pane gets focus even when
   * no tab matches.
   */
  public void addSectionItem(BaseViewPanel view) {
    int tabIndex;
    for (tabIndex = 0; tabIndex < tabs.getTabCount(); ++tabIndex) {
      TabWrapper component = (TabWrapper) tabs.getComponentAt(tabIndex);
      if (component.getView() == view) {
        tabs.setSelectedIndex(tabIndex);
        if (view.isDetached()) {
          view.getHostWindow().toFront();
        }
        break;
      }
    }
    tabs.requestFocus();
  }
  
  
  protected void addTab(String name, BaseViewPanel view) {
    addTab(name, null, view);
  }
  
  protected void addTab(String name, Icon icon, BaseViewPanel view) {
    registerSection(view);
    tabs.addTab(name, icon, view);
    SwingUtils.makeTransparentRecursive(view.getHolderPanel());
  }
  
  protected int getSelectedIndex() {
    return tabs.getSelectedIndex();
  }
  
  protected BaseViewPanel getSelectedView() {
    return findSectionFor(tabs.getSelectedComponent());
  }
  
  /**
   * Valid only when hasTabs returns false, since only then is the pane a SingleTabbedPane.
   */
  protected void addToTabs(BaseViewPanel view) {
    registerSection(view);
    SingleTabbedPane tabbed = (SingleTabbedPane) tabs;
    tabbed.setComponent(view);
  }
  
  protected void removeView(BaseViewPanel view) {
    // The selected index is read before and after removal; when it stays the same, the section now
    // at that index is refreshed directly.
    int index = getSelectedIndex();
    tabs.remove(view.getHolderPanel());
    unregisterSection(view);
    
    if (index == getSelectedIndex()) {
      refreshSelected();
    }
  }
  
  protected void closeTab(int tabIndex) {
    // The section is looked up and unregistered before the tab is removed, while the component is
    // still at that index.
    BaseViewPanel view = findSectionFor(tabs.getComponentAt(tabIndex));
    unregisterSection(view);
    tabs.removeTabAt(tabIndex);
  }
  
  protected void prependView(BaseViewPanel view) {
    insertView(view, 0);
  }
  
  protected void insertView(BaseViewPanel view, int index) {
    // The tab title comes from the view's component name, with no icon or tooltip.
    tabs.insertTab(view.getName(), null, view, null, index);
    registerSection(view);
  }
  
  
  protected void setViewTitle(String title, BaseViewPanel view) {
    int tabIndex = tabs.indexOfComponent(view.getHolderPanel());
    setTabTitle(title, tabIndex);
  }
  
  
  protected void setTabTitle(String title, int tabIndex) {
    tabs.setTitleAt(tabIndex, title);
  }
  
  protected void selectView(BaseViewPanel view) {
    tabs.setSelectedComponent(view.getHolderPanel());
  }
  
  protected void createCards() {
    super.createCards();
    
    if (hasTabs()) {
      tabs = new WrappingTabbedPane(JTabbedPane.BOTTOM);
    } else {
      tabs = new SingleTabbedPane();
    }
  }

  protected void layoutPanel() {
    super.layoutPanel();

    if (hasTabs()) {
      getContentPanel().add(tabs, BorderLayout.CENTER);
    }
  }
  
  protected void onLayoutDone() {
    super.onLayoutDone();
    
    if (hasTabs()) {
      tabs.addChangeListener(this);
      tabs.addMouseListener(new TabbedViewMouseListener(this));
    }
  }
  
  protected boolean hasTabs() {
    return true;
  }

  void showTabPopup(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    int tabIndex = tabs.indexAtLocation(x, y);
    
    // indexAtLocation returns -1 when the point is outside every tab.
    if (tabIndex < 0) {
      return;
    }
    
    BaseViewPanel view = findSectionFor(tabs.getComponentAt(tabIndex));
    JPopupMenu popupMenu = view.getPopupMenu();
    
    // An empty popup menu is not shown.
    if (popupMenu.getComponentCount() > 0) {
      popupMenu.show(this, x, y);
    }
  }
  
  void selectTabAtPoint(MouseEvent e) {
    int tabIndex = tabs.indexAtLocation(e.getX(), e.getY());
    
    if (tabIndex < 0) {
      return;
    }
    
    BaseViewPanel view = findSectionFor(tabs.getComponentAt(tabIndex));
    onTabClick(view);
  }
  
  /**
   * Hook for a middle-button click on a tab; does nothing by default.
   */
  protected void onTabClick(BaseViewPanel view) {
    // nothing
  }
}
