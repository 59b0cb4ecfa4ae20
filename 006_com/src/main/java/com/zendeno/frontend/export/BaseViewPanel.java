/*
 * Base panel for one section view inside a SectionContainer, with support for docking it into a
 * floating window. getHolderPanel lazily wraps the panel in a TabWrapper, and setDetached swaps
 * that wrapper to its placeholder while a FloatingViewWindow shows the view, and back again.
 * refreshView (or the delegate from getDelegate) re-registers the settings model, the extra action
 * and the menu and toolbar contributions. These go to the session frame, or to the floating window
 * when the view is undocked. onInit creates the dock action and createCards creates the menu and
 * toolbar builders, which subclasses fill through configureMenu, configureToolbar and
 * populateMenu.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.window.FloatingViewWindow;
import com.zendeno.frontend.view.actions.DockToggleAction;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.ItemListener;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class BaseViewPanel extends SplitCardPanel implements ItemListener, PropertyChangeListener {
  
  private static final String VIEW_KEY = "view";
  private static final String PLACEHOLDER_KEY = "placeHolder";
  
  /**
   * Object returned by getLock for callers to synchronize on; this class never locks it itself.
   */
  private final Object lock = new Object();
  private SectionContainer parent;
  private JPopupMenu popupMenu;
  /**
   * Created on the first getHolderPanel call; setDetached requires it and restore does nothing
   * without it.
   */
  private TabWrapper holder;
  private boolean detached = false;
  /**
   * Created in onInit; both the popup menu and TabWrapper's placeholder button read it, so it must
   * exist before either is built.
   */
  DockToggleAction dockActions;
  /**
   * Created on the first undock and reused afterwards; removeFromContainer hides and disposes it.
   */
  private FloatingViewWindow detachedFrame;
  
  /**
   * Both builders are set only in createCards; before that, getMenuModel and getToolbarModel
   * return null.
   */
  private MenuBuilder menuBuilder; 
  private ButtonBarBuilder toolbarBuilder;
  
  public BaseViewPanel(SectionContainer container) {
    // Uses the container's data source as the icon resources.
    this (container, container.getDataSource());
  }

  public BaseViewPanel(SectionContainer container, IconResources iconResources) {
    super(container.getSession(), iconResources);
    parent = container;
  }

  @Override
  public JComponent getComponent() {
    return getHolderPanel();
  }

  @Override
  public Collection getChildren() {
    return null;
  }

  @Override
  public Icon getIcon(boolean b) {
    return null;
  }

  public void propertyChange(PropertyChangeEvent event) {
    // do nothing
  }

  public DockToggleAction getActions() {
    return dockActions;
  }
  
  public boolean isDetached() {
    return detached;
  }

  public Object getLock() {
    return lock;
  }
  
  public AppFrame getHostWindow() {
    // An undocked view reports its floating window's handle; otherwise the session's window handle
    // is returned.
    if (detachedFrame != null && detachedFrame.getWindowHandle() != null) {     
      return detachedFrame.getWindowHandle();
    } else {
      return getSession().getWindowHandle();
    }
  }
  
  /**
   * Requires that getHolderPanel has already created the holder. Undocking shows the placeholder
   * in the holder before showing the floating window; docking hides the window before the view is
   * put back into the holder.
   */
  public void setDetached(boolean detached) {
    if (holder == null) {
      System.out.println(this);
      throw new IllegalStateException("view is not anchored in view selector");
    }
    
    
    this.detached = detached;
    if (detached) {
      if (detachedFrame == null) {
        detachedFrame = new FloatingViewWindow(this);
      }
      
      holder.showPlaceholder();
      detachedFrame.setShown(true);
    } else {
      detachedFrame.setShown(false);
      holder.reattachView();
    }
    
  
    // A view that is showing is refreshed, so its menu and toolbar contributions move to whichever
    // window now hosts it.
    if (this.isShowing())
      refreshView();
    }
  
  
  public void dock() {
    setDetached(false);
    // Resets the dock toggle's labels to the undock form after docking.
    dockActions.setUndockLabels();
  }
  
  public SectionContainer getParentContainer() {
    return parent;
  }

  public String getPanelTitle() {
    return null;
  }
  
  protected String getCardPanelName() {
    return VIEW_KEY;
  }
  
  /**
   * Built once on the first request; later changes in what populateMenu would add are not picked
   * up.
   */
  public JPopupMenu getPopupMenu() {
    if (popupMenu == null) {
      MenuBuilder menuBuilder = new MenuBuilder();
      populateMenu(menuBuilder);
      popupMenu = menuBuilder.createPopupMenu();
    }
    
    return popupMenu;
  }
  
  protected void populateMenu(MenuBuilder menu) {
    menu.addAction(dockActions, MenuBuilder.PRIORITY_LOW);
  }
  
  public void refresh() {
    refreshView();
  }
  
  /**
   * When getDelegate returns a view, that view refreshes instead and this panel's own steps are
   * skipped. Otherwise the settings model from createDataModel (null by default) is registered and
   * the extra action's target is cleared with null. The session is told about the dock action only
   * once a holder exists, and the menu and toolbar contributions are installed last.
   */
  public void refreshView() {
    BaseViewPanel view = getDelegate();
    if (view != null) {
      view.refreshView();
    } else {
      super.onSelected();
      registerUpdater(createDataModel());
      addAction(null);
      
      BaseFrame session = getSession();
        if (holder != null) {
          session.handleViewEvent(dockActions, this);
        }
      
      installBuilders();
    }
  }

  protected BaseViewPanel getDelegate() {
    return null;
  }

  protected String getSectionKey() {
    return "view";
  }

  public final void installBuilders() {
    addMenuContribution(getMenuModel());
    addToolbarContribution(getToolbarModel());
  }
  
  
  /**
   * Stops session events to this panel, and hides and disposes the floating window if one was ever
   * created.
   */
  public void removeFromContainer() {
    parent.getSession().removeListener(this);
    
    if (detachedFrame != null) {
      detachedFrame.setShown(false);
      detachedFrame.disposeWindow();
    }
  }
  
  public void attach() {
    registerView();
  }
  
  
  public void registerView() {
    parent.getSession().addListener(this);
  }

  public void onOpen() {
    // do nothing
  }

  public void resetCursor() {
    setCursor(Cursor.getDefaultCursor());
  }

  public void onClose() {
    // do nothing
  }
  
  public void showView() {
    attach();
  }
  
  public void openView() {
    onOpen();
  }
  
  public void onItemAdded(ItemEvent e) {
    // do nothing
  }

  public void onItemRemoved(ItemEvent e) {
    // do nothing
  }
  
  /**
   * The builders are created after the superclass cards and are then handed to configureMenu and
   * configureToolbar for subclasses to fill.
   */
  protected void createCards() {
    super.createCards();
    menuBuilder = new MenuBuilder();
    configureMenu(menuBuilder);
    
    toolbarBuilder = new ButtonBarBuilder(true);
    configureToolbar(toolbarBuilder);
  }
  
  public ViewSettingsDialogBase createDataModel() {
   return null;
  }

  /**
   * Whether a settings dialog can be created for the view: not in console mode, where no dialog
   * can be shown (the same condition as isDockable).
   */
  protected boolean isSettingsAvailable() {
    return !FrontendApplication.getInstance().isConsoleMode();
  }
  
  public MenuItemProvider getMenuModel() {
    return getMenuBuilder();
  }
  
  public ButtonProvider getToolbarModel() {
    return getToolbarBuilder();
  }
  
  public MenuBuilder getMenuBuilder() {
    return menuBuilder;
  }

  public ButtonBarBuilder getToolbarBuilder() {
    return toolbarBuilder;
  }  
  
  protected void configureMenu(MenuBuilder menuBuilder2) {
    // nothing here
  }

  protected void configureToolbar(ButtonBarBuilder builder) {
    // nothing here
  }
  
  protected boolean isDockable() {
    return !FrontendApplication.getInstance().isConsoleMode();
  }
  
  protected void layoutPanel() {
    super.layoutPanel();
    FrontendUtil.enableHelp(this, getPanelTitle());
  }
    
  public int getPriority() {
    return 0;
  }
  
  /**
   * Installs the given model, which may be null, as the settings dialog of the session's view menu
   * action.
   */
  public void registerUpdater(ViewSettingsDialogBase model) {
    parent.getSession().getViewMenuAction().setSettingsDialog(model);
  }
  
  
  protected void addAction(Action action) {
    parent.getSession().getExtraAction().setTarget(action);
  }

  /**
   * The wait cursor is also set on the parent container; clearCursor sets both back to null so
   * that each inherits its cursor again.
   */
  public void setBusyCursor() {
    Cursor busyCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    setCursor(busyCursor);
    parent.setCursor(busyCursor); 
  }

  public void clearCursor() {
    setCursor(null);
    parent.setCursor(null);
  }
  
  protected void onInit() {
    super.onInit();
    dockActions = new DockToggleAction(this);
  }
  
  /**
   * The wrapper is created with the view already shown in it, so a new view starts docked.
   */
  public TabWrapper getHolderPanel() {
    if (holder == null) {
      holder = new TabWrapper(this);
      holder.reattachView();
    }
    
    return holder;
  }

  /**
   * Does nothing before a holder exists. For a floating view, its window is hidden and shown
   * again. For a docked view, the session frame is hidden and shown again, then the container
   * refreshes its sections and selects this view's tab through addSectionItem.
   */
  public void restore() {
    if (holder == null) {
      return;
    }
    
    if (detached) {
      detachedFrame.setShown(false);
      detachedFrame.setShown(true);
    } else {
      BaseFrame session = getSession();
      session.setShown(false);
      session.setShown(true);
      
      SectionContainer parent = getParentContainer();
      parent.onSectionsChanged();
      parent.addSectionItem(this);
    }
  }  
  
  public void onLayout() {
    // do nothing
  }

  /**
   * Session and recording events, forwarded by the view holding this section (BaseView); empty
   * here, the sections override those they react to.
   */
  public void onShow() {
  }

  public void onClear() {
  }

  public void onSessionStart() {
  }

  public void onRefresh() {
  }

  public void onSessionStop() {
  }

  public void onSnapshotUnload() {
  }

  public void onRecordingChange() {
  }

  /**
   * Enables or disables the view's actions; subclasses with actions override it.
   */
  public void setActionsEnabled(boolean enabled) {
  }
  
  protected void applyDefaultBorder() {
    setBorder(SwingUtils.createPaddingBorder());
  }
  
  // contributions of an undocked view go to its floating window instead of the main window
  private void addMenuContribution(MenuItemProvider contribution) {
    // getAncestorOfClass finds an enclosing BaseViewPanel, so a nested panel follows its outer
    // view's docking state; a top-level panel uses itself.
    BaseViewPanel view = (BaseViewPanel) SwingUtilities.getAncestorOfClass(BaseViewPanel.class, this);
    
    if (view == null) {
      view = this;
    }
    
    if (!view.isDetached()) {
      BaseFrame session = getSession();
      session.updateMenu(contribution);
      
    } else {
      view.detachedFrame.setMenuListener(contribution);
    }    
  }

 
  private void addToolbarContribution(ButtonProvider contribution) {
    BaseViewPanel view = (BaseViewPanel) SwingUtilities.getAncestorOfClass(BaseViewPanel.class, this);
    
    if (view == null) {
      view = this;
    }
    
    if (!view.isDetached()) {
      BaseFrame session = getSession();
      session.updateToolBar(contribution);
      
    } else {
      view.detachedFrame.setItemListener(contribution);
    }    
  }
 }
