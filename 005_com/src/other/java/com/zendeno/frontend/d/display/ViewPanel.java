/*
 * Single view shown as one tab of a FilterSectionPanel group, which can move out into a floating
 * window and back. The group actually holds its UndockHolder, a card layout that shows either this
 * panel or a placeholder with a dock button. Menus, toolbar buttons, the data holder and the
 * action go either to the owner's main window or to the floating frame, depending on whether the
 * nearest enclosing ViewPanel, or this one, is undocked. setViewType triggers init: preBuild
 * creates the dock action, buildComponents fills the menu and toolbar builders through overridable
 * hooks and creates the data holder, and layoutComponents registers the view. refresh then
 * reinstalls these bindings on each call.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.DataHolder;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.nodes.ItemHost;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.util.listener.DataSource;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ViewRegistry;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.FloatingViewFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.display.actions.DockAction;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.ViewSettings;
import com.zendeno.settings.ViewSettingsListener;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ViewPanel<F extends ActiveViewHolder>
   extends BaseViewPanel<F>
   implements ItemHost, ViewSettingsListener, PropertyChangeListener
{
   public interface ViewDataSource<T extends ViewSettingsDialog> extends DataSource<T>
   {
   }

   private static final String VIEW_CARD = "view";
   private static final String PLACEHOLDER_CARD = "placeHolder";

   private final Object lock = new Object();
   private FilterSectionPanel<F> parentGroup;
   private JPopupMenu popupMenu;
   private UndockHolder undockHolder;
   private boolean undocked = false;
   /**
    * Created in preBuild; the placeholder's dock button and the popup menu both come from it.
    */
   private DockAction dockTabPanel;
   /**
    * Created on the first undock and reused afterwards, until detachView disposes it.
    */
   private FloatingViewFrame dockWindow;

   /**
    * Filled by configureHeaderMenu, configureToolbarMenu and configureLayout in buildComponents;
    * attachCards hands them out as the top menu, bottom menu and buttons.
    */
   private MenuBuilder headerLabelsPanel;
   private MenuBuilder toolbarPanel;
   private ToolBarBuilder splitLayout;
   private ViewType state;
   /**
    * Null when createDataSource returns null.
    */
   private DataHolder<? extends ViewSettingsDialog<F>> dataSource;

   public ViewPanel(FilterSectionPanel<F> parentGroup)
   {
      this(parentGroup, parentGroup.getPolicy());
   }

   public ViewPanel(FilterSectionPanel<F> parentGroup, DetailColumn<F> policy)
   {
      super(parentGroup.getOwner(), policy);
      this.parentGroup = parentGroup;
   }


   /**
    * Also initializes the panel, so it can be called only once per instance; the type's display
    * name becomes the component name.
    */
   protected void setViewType(ViewType state)
   {
      this.state = state;

      init(state.getDisplayName());
   }

   protected ViewType getViewType()
   {
      return state;
   }

   @Override
   public boolean supportsDocking()
   {
      return true;
   }

   public ViewPanel<F> asViewPanel()
   {
      return this;
   }

   /**
    * Containers receive the undock holder rather than this panel, which lets undocking put the
    * placeholder into the same slot.
    */
   @Override
   public JComponent asComponent()
   {
      return getUndockHolder();
   }

   @Override
   public Collection<? extends Node2> getChildren()
   {
      return null;
   }

   @Override
   public Icon getIconFor(boolean selected)
   {
      return null;
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
   }

   public DockAction getDockTabPanel()
   {
      return dockTabPanel;
   }

   public boolean isUndocked()
   {
      return undocked;
   }

   public Object getLock()
   {
      return lock;
   }

   /**
    * Returns the floating frame only while it exists and is visible, otherwise the owner's main
    * frame.
    */
   public BaseFrame getDockWindow()
   {
      return (dockWindow == null || !dockWindow.isVisible()) ? getOwner().getFrame() : dockWindow.getFrame();
   }

   /**
    * Requires the undock holder to exist, that is, getUndockHolder has been called. Undocking
    * shows the placeholder and removes this panel from the holder before the floating window is
    * shown; docking hides the window and adds the panel back. A showing panel is then refreshed so
    * its bindings move to the right window.
    */
   public void setUndocked(boolean undocked)
   {
      if (undockHolder == null) {
         System.out.println(this);
         throw new IllegalStateException("view is not anchored in view selector");
      }

      this.undocked = undocked;

      if (undocked) {
         if (dockWindow == null)
            dockWindow = new FloatingViewFrame(this);

         undockHolder.hideView();
         dockWindow.setShown(true);
      } else {
         dockWindow.setShown(false);
         undockHolder.restoreView();
      }
      if (isShowing()) refresh();
   }

   public void dock()
   {
      setUndocked(false);
      dockTabPanel.newToggleButton();
   }

   public FilterSectionPanel<F> getParentGroup()
   {
      return parentGroup;
   }

   @Override
   public String getTitle()
   {
      return null;
   }

   @Override
   protected ViewAvailability.ViewLevel getViewKind()
   {
      return ViewAvailability.ViewLevel.VIEW;
   }

   /**
    * Built on the first call and cached, so populatePopupMenu runs once per instance.
    */
   public JPopupMenu getPopupMenu()
   {
      if (popupMenu == null) {
         MenuBuilder menuBuilder = new MenuBuilder();
         populatePopupMenu(menuBuilder);
         popupMenu = menuBuilder.createPopupMenu();
      }
      return popupMenu;
   }

   protected void populatePopupMenu(MenuBuilder menuBuilder)
   {
      menuBuilder.addAction(dockTabPanel, MenuBuilder.PRIORITY_HIGH);
   }

   public void refreshView()
   {
      refresh();
   }

   /**
    * A view with a docked parent hands the whole refresh to it. Otherwise the base refresh first
    * clears the owner's menus and buttons; then the data holder is bound, the action is cleared,
    * the view is attached to the owner when it sits in a holder, and attachCards installs this
    * view's menus and buttons. The layout is refreshed in both cases.
    */
   @Override
   public void refresh()
   {
      ViewPanel fViewPanel = getDockedParent();
      if (fViewPanel != null) {
         fViewPanel.refresh();
      } else {
         super.refresh();
         setDataHolder(getDataSource());
         setAction((Action) null);

         if (undockHolder != null) getOwner().attachView(dockTabPanel, this);
         attachCards();
      }
      updateFrame();
   }

   @Override
   public boolean isCacheable()
   {
      return false;
   }

   public void updateFrame()
   {
      getOwner().refreshLayout();
   }

   protected ViewPanel getDockedParent()
   {
      return null;
   }

   @Override
   protected String getCardName()
   {
      return VIEW_CARD;
   }

   /**
    * The top menu source is the builder from configureHeaderMenu, the bottom one the builder from
    * configureToolbarMenu, and the buttons come from configureLayout; each lands in the main
    * window or the floating frame through setMenus and setButtons.
    */
   public final void attachCards()
   {
      setMenus(getSelectionModel(), getHeaderModel());
      setButtons(getSplitModel());
   }

   /**
    * Closes the current data if there is any, unregisters from the owner and from the settings
    * event bus, then hides and disposes the floating frame if one was made.
    */
   public void detachView()
   {
      if (dataSource != null && dataSource.isPresent()) dataSource.get().close();
      getOwner().removeView(this);
      getEventBus().removeListener(this);
      if (dockWindow != null) {
         dockWindow.setShown(false);
         dockWindow.dispose();
      }
   }

   public void registerView()
   {
      subscribeEvents();
   }

   public void subscribeEvents()
   {
      getEventBus().addListener(this);
   }

   public void onActivate()
   {
   }

   public void resetCursor()
   {
      setCursor(Cursor.getDefaultCursor());
   }

   public void onDeactivate()
   {
   }

   public void onViewShown()
   {
      registerView();
   }

   public void onViewHidden()
   {
      onActivate();
   }

   /**
    * Settings changes refresh the owner's layout only while this view is visible, and
    * onDataChanged fires only when the event name equals getDataKey. With the default key of null,
    * a name such as "x" never matches, so subclasses override getDataKey to receive data
    * callbacks.
    */
   @Override
   public void onChanged(SettingsChangeEvent event)
   {
      if (isShowing()) {
         updateFrame();
      }
      if (matchesDataKey(event.getName())) {
         onDataChanged();
      }
   }

   protected boolean matchesDataKey(String key)
   {
      return key.equals(getDataKey());
   }

   protected void onDataChanged()
   {
   }

   protected String getDataKey()
   {
      return null;
   }

   @Override
   public void onRestored(SettingsChangeEvent event)
   {
   }

   /**
    * Each hook runs right after its builder is created, so subclasses fill the builders without
    * creating them.
    */
   @Override
   protected void buildComponents()
   {
      super.buildComponents();

      headerLabelsPanel = new MenuBuilder();
      configureHeaderMenu(headerLabelsPanel);

      toolbarPanel = new MenuBuilder();
      configureToolbarMenu(toolbarPanel);

      splitLayout = new ToolBarBuilder(true);
      configureLayout(splitLayout);

      // addDataListener needs this holder non-null, so listeners can be added only when
      // createDataSource returns a source; getCurrentData and detachView allow null.
      ViewDataSource<? extends ViewSettingsDialog<F>> ds = createDataSource();
      if (ds != null) dataSource = new DataHolder<>(ds);
   }

   public void addDataListener(Consumer<ViewSettingsDialog<F>> dataListener)
   {
      dataSource.addListener(dataListener);
   }

   /**
    * Null when there is no data source or the application runs silent.
    */
   public ViewSettingsDialog<F> getCurrentData()
   {
      if (dataSource != null && isDataAvailable()) {
         return dataSource.get();
      }
      return null;
   }

   public DataHolder<? extends ViewSettingsDialog<F>> getDataSource()
   {
      return dataSource;
   }

   public ViewDataSource<? extends ViewSettingsDialog<F>> createDataSource()
   {
      return null;
   }

   public MenuItemSource getSelectionModel()
   {
      return getTopPanelModel();
   }

   public MenuItemSource getHeaderModel()
   {
      return getBottomPanelModel();
   }

   public ButtonSource getSplitModel()
   {
      return getLayoutModel();
   }

   public MenuBuilder getTopPanelModel()
   {
      return headerLabelsPanel;
   }

   public MenuBuilder getBottomPanelModel()
   {
      return toolbarPanel;
   }

   public ToolBarBuilder getLayoutModel()
   {
      return splitLayout;
   }

   protected void configureHeaderMenu(MenuBuilder headerLabelsPanel)
   {
   }

   protected void configureToolbarMenu(MenuBuilder toolbarPanel)
   {
   }

   protected void configureLayout(ToolBarBuilder layoutPanel)
   {
   }

   protected boolean isDataAvailable()
   {
      return !FrontendApplication.getInstance().isSilent();
   }

   /**
    * Registers after the parent's layout, under the title from getTitle, which is null unless a
    * subclass overrides it.
    */
   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();
      ViewRegistry.getInstance().register(this, getTitle());
   }

   public int getViewIndex()
   {
      return 0;
   }

   /**
    * Goes to the main window's data binding while the ancestor view is docked, else to the
    * floating frame's detail panel; setAction routes the same way.
    */
   protected void setDataHolder(DataHolder<? extends ViewSettingsDialog<F>> dataHolder)
   {
      ViewPanel v = findAncestorView();
      if (!v.isUndocked())
         parentGroup.getOwner().getDataBinding().setDataHolder(dataHolder);
      else
         v.dockWindow.getDetailPanel().setDataHolder(dataHolder);
   }

   protected void setAction(Action action)
   {
      ViewPanel v = findAncestorView();
      if (!v.isUndocked())
         parentGroup.getOwner().getActionBinding().setAction(action);
      else
         v.dockWindow.getViewList().setAction(action);
   }

   /**
    * Sets the cursor on both the view and its group so it shows anywhere over the group; clearing
    * with null lets each inherit its parent's cursor again.
    */
   public void showWaitCursor()
   {
      Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      setCursor(waitCursor);
      parentGroup.setCursor(waitCursor);
   }

   public void clearWaitCursor()
   {
      setCursor(null);
      parentGroup.setCursor(null);
   }

   /**
    * The dock action must exist before getUndockHolder builds the placeholder, which asks it for a
    * button; getUndockHolder therefore works only after init.
    */
   @Override
   protected void preBuild()
   {
      super.preBuild();
      dockTabPanel = new DockAction(this);
   }

   /**
    * Created lazily and showing the view at once; the placeholder stays as the other card.
    */
   public UndockHolder getUndockHolder()
   {
      if (undockHolder == null) {
         undockHolder = new UndockHolder();
         undockHolder.restoreView();
      }
      return undockHolder;
   }

   /**
    * Does nothing for a view never placed in a holder. An undocked view raises its floating
    * window; a docked one raises the main window, selects its group and then its tab.
    */
   public void activateView()
   {
      if (undockHolder == null) {
         return;
      }
      if (undocked) {
         dockWindow.restoreWindow();
         dockWindow.activateWindow();
      } else {
         ActiveViewHolder owner = getOwner();
         owner.restoreWindow();
         owner.activateWindow();
         FilterSectionPanel group = getParentGroup();
         group.selectGroup();
         group.showSection(this);
      }
   }

   /**
    * getAncestorOfClass searches parents only, so a view nested inside another view follows the
    * outer view's docking state, and a top-level view uses its own.
    */
   private ViewPanel findAncestorView()
   {
      ViewPanel v = (ViewPanel) SwingUtilities.getAncestorOfClass(ViewPanel.class, this);
      if (v == null) v = this;
      return v;
   }

   private void setMenus(MenuItemSource topPanelModel, MenuItemSource bottomPanelModel)
   {
      ViewPanel v = findAncestorView();
      if (!v.isUndocked())
         getOwner().setMenus(topPanelModel, bottomPanelModel);
      else
         v.dockWindow.updateMenuLayout(topPanelModel);
   }

   /**
    * While undocked, the main window's buttons are cleared if the ancestor's holder, showing its
    * placeholder, is on screen there, and the buttons go to the floating frame.
    */
   private void setButtons(ButtonSource buttonSource)
   {
      ViewPanel v = findAncestorView();
      if (!v.isUndocked()) {
         getOwner().setButtons(buttonSource);
      } else {
         if (v.undockHolder.isShowing())
            getOwner().setButtons((ButtonSource) null);
         v.dockWindow.updateViewLayout(buttonSource);
      }
   }

   /**
    * Routes like setButtons: when docked the base version clears the owner's buttons, when
    * undocked the floating frame's buttons are cleared.
    */
   @Override
   protected void clearHandler()
   {
      ViewPanel v = findAncestorView();
      if (!v.isUndocked()) {
         super.clearHandler();
      } else {
         v.dockWindow.updateViewLayout((ButtonSource) null);
      }
   }

   public void onRemove()
   {
   }

   /**
    * Active means on screen while its current frame, floating or main, is the active window.
    */
   public boolean isViewActive()
   {
      BaseFrame frame = getDockWindow();
      return isShowing() && (frame == null || frame.isActive());
   }

   protected void applyDefaultBorder()
   {
      setBorder(SwingLafUtils.createDefaultBorder());
   }

   public Window getParentWindow()
   {
      return SwingUtilities.getWindowAncestor(this);
   }

   /**
    * The configuration manager's probe config serves as the event bus for both subscribing and
    * unsubscribing.
    */
   protected ViewSettings getEventBus()
   {
      return ConfigManager.getInstance().getProbeConfig();
   }

   @Override
   public Object getItem()
   {
      return asViewPanel();
   }

   /**
    * CardLayout holder that containers hold in place of the view; it shows either the view or the
    * placeholder.
    */
   public class UndockHolder extends JPanel
   {
      private CardLayout cardLayout;

      public UndockHolder()
      {
         setLayout(cardLayout = new CardLayout());
         add(createPlaceHolder(), PLACEHOLDER_CARD);
      }

      public ViewPanel<F> getView()
      {
         return ViewPanel.this;
      }

      /**
       * Adding the view takes it away from any previous parent, since a Swing component can have
       * only one.
       */
      public void showView()
      {
         add(ViewPanel.this, VIEW_CARD);
         cardLayout.show(this, VIEW_CARD);
      }

      private JPanel createPlaceHolder()
      {
         JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
         panel.setBackground(SwingUtils.getControlBackgroundColor());
         panel.add(new JLabel(FrontendMessages.getMessage("view.undocked.prefix")));
         panel.add(dockTabPanel.createButton(true));
         panel.add(new JLabel(FrontendMessages.getMessage("view.undocked.suffix")));
         return panel;
      }

      /**
       * Shows the placeholder, then removes the view so it can be added to another container.
       */
      private void hideView()
      {
         cardLayout.show(this, PLACEHOLDER_CARD);
         remove(ViewPanel.this);
      }

      private void restoreView()
      {
         showView();
      }
   }
}
