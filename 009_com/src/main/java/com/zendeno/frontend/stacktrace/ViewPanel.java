/*
 * Report view that sits in a card panel inside a view selector and can be undocked into its own
 * OverviewPanel frame, leaving behind a placeholder card with a dock link. Toolbars, status menu,
 * model holder and bound action are routed through the nearest enclosing ViewPanel. While that
 * view is docked they go to the shared ProbeData controls, and while it is undocked they go to its
 * frame. initComponents sets up the builders and an optional lazily created ViewModel, initActions
 * creates the DockControl, and the card panel is built on first request. The view listens for
 * configuration events from attachListener until detach.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyHolder;
import com.welneria.framework.gui.menu.StatusMenu;
import com.welneria.framework.gui.menu.StatusMenuBuilder;
import com.welneria.framework.gui.menu.ToolbarMenu;
import com.welneria.framework.gui.selector.SelectorItem;
import com.welneria.framework.gui.selector.SelectorNode;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.function.ValueFactory;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.config.ConfigEvent;
import com.zendeno.config.ConfigEventBus;
import com.zendeno.config.ConfigListener;
import com.zendeno.model.Configuration;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.model.view.ViewModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.OverviewPanel;
import com.zendeno.frontend.view.ProbeData;
import com.zendeno.frontend.view.stacktrace.dock.DockControl;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;

import java.awt.CardLayout;
import java.awt.Color;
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

public class ViewPanel<F extends ProbeData> extends ReportView<F> implements SelectorItem, ConfigListener, PropertyChangeListener {
  /**
   * Recolors pure black in SVG icons to a LightOrDarkColor pair of greys, 180 and 120 per channel.
   */
  public static final FlatSVGIcon.ColorFilter ICON_COLOR_FILTER = createColorFilter();
  protected static final Icon DATA_AVAILABLE_ICON = Resources.loadSvgIcon("data_available.svg", 12).setColorFilter(ICON_COLOR_FILTER);

  private static final String VIEW_CARD = "view";
  private static final String PLACEHOLDER_CARD = "placeHolder";

  public interface ViewModelSource<T extends ViewModel> extends ValueFactory<T> {
  }
  
  /**
   * Handed out through getLock; this class never synchronizes on it itself.
   */
  private final Object lock = new Object();

  private ViewContext<F> container;

  private JPopupMenu popupMenu;
  private ViewCardPanel cardPanel;
  private boolean undocked = false;
  private DockControl dockControl;
  /**
   * Created on the first undock, kept for later undocks, and closed in detach.
   */
  private OverviewPanel undockedFrame;

  private MenuBuilder primaryToolbar;
  private MenuBuilder secondaryToolbar;
  private StatusMenuBuilder statusBar;

  /**
   * Null when createModelSource returns null, in which case addModelListener must not be called.
   */
  private LazyHolder<? extends ViewModel<F>> viewModel;
  private TopLevelViewType viewState;

  private static FlatSVGIcon.ColorFilter createColorFilter() {
    FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter();
    filter.add(Color.BLACK, new LightOrDarkColor(new Color(180, 180, 180), new Color(120, 120, 120)));
    return filter;
  }

  public ViewPanel(ViewContext<F> aContainer) {
    // Takes the data provider from the container.
    this(aContainer, aContainer.getDataProvider());
  }

  public ViewPanel(ViewContext<F> aContainer, ViewDataProvider<F> aProvider) {
    super(aContainer.getProbeData(), aProvider);
    container = aContainer;
  }

  protected void applyViewState(TopLevelViewType aViewType, boolean aCached) {
    viewState = aViewType;
    setViewTitle(aViewType.getTitle(), aCached);
  }

  protected TopLevelViewType getViewState() {
    return viewState;
  }

  @Override
  public boolean isViewItem() {
    return true;
  }

  public ViewPanel<F> getSelf() {
    return this;
  }

  @Override
  public JComponent getItemComponent() {
    return getCardPanel();
  }

  @Override
  public Collection<? extends SelectorNode> getChildItems() {
    return null;
  }

  @Override
  public Icon getItemIcon(boolean aMain) {
    return null;
  }

  @Override
  public Icon getPrefixIcon() {
    // Example: a view of live data that is undockable and not the current view gets
    // DATA_AVAILABLE_ICON. isUndockable is false here, so only subclasses that override it can
    // show this icon.
    if (getData().isLive() && !isCurrentView() && isUndockable()) {
      return DATA_AVAILABLE_ICON;
    }

    return super.getPrefixIcon();
  }

  protected boolean isUndockable() {
    return false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent anEvt) {
  }

  public DockControl getDockControl() {
    return dockControl;
  }

  public boolean isUndocked() {
    return undocked;
  }

  public Object getLock() {
    return lock;
  }

  public AppFrame getActiveFrame() {
    if (undockedFrame != null && undockedFrame.isFrameShowing()) {
      return undockedFrame.getOwnerFrame();
    }
    else {
      return getData().getFrame();
    }
  }

  public void setUndocked(boolean aBool) {
    // Requires getCardPanel to have run, since both directions switch cards.
    if (cardPanel == null) {
      System.out.println(this);
      throw new IllegalStateException("view is not anchored in view selector");
    }

    undocked = aBool;

    // Undocking shows the placeholder and removes this view from the card panel before the frame
    // is shown. Docking hides the frame and re-adds the view as the view card, and it relies on
    // the undockedFrame created by an earlier undock.
    if (undocked) {
      if (undockedFrame == null) {
        undockedFrame = new OverviewPanel(this);
      }
      cardPanel.showPlaceholder();

      undockedFrame.showFrame(true);
    }
    else {
      undockedFrame.showFrame(false);
      cardPanel.restoreView();
    }

    // A visible view is refreshed so that toolbars and model go to the target that matches the new
    // state.
    if (isShowing()) {
      refreshContent();
    }
  }

  public void dock() {
    // The flag is cleared and the cards are restored before the DockControl is told to dock.
    setUndocked(false);
    dockControl.dock();
  }

  public ViewContext<F> getContainer() {
    return container;
  }

  @Override
  public String getHelpId() {
    return null;
  }

  @Override
  protected ViewAvailability.ViewScope getViewScope() {
    return ViewAvailability.ViewScope.VIEW;
  }

  public JPopupMenu getPopupMenu() {
    // Built once; later changes that would affect populatePopupMenu do not reach an existing menu.
    if (popupMenu == null) {
      MenuBuilder menuBuilder = new MenuBuilder();
      populatePopupMenu(menuBuilder);
      popupMenu = menuBuilder.createPopupMenu();
    }
    return popupMenu;
  }

  protected void populatePopupMenu(MenuBuilder aMBuilder) {
    aMBuilder.addItem(dockControl, MenuBuilder.DEFAULT_GROUP);
  }

  public void refreshView() {
    refreshContent();
  }

  @Override
  public void refreshContent() {
    // A nested view lets its parent do the full refresh, which publishes the parent's model and
    // toolbars rather than this view's. updateState runs in either case.
    ViewPanel parentView = getParentView();
    if (parentView != null) { // the parent view refreshes instead
      parentView.refreshContent();
    }
    else {
      super.refreshContent();

      publishModelHolder(getModelHolder());
      // Binding null clears any action left by the previously refreshed view.
      bindAction(null);

      ProbeData probe = getData();
      // The DockControl is registered with the probe only once the view is anchored in a card
      // panel.
      if (cardPanel != null) {
        probe.setDockControl(dockControl, this);
      }

      updateToolbars();
    }

    updateState();
  }

  @Override
  public boolean isDetachable() {
    return false;
  }

  public void updateState() {
    getData().updateViewState();
  }

  protected ViewPanel getParentView() {
    return null;
  }

  @Override
  protected String getTypeName() {
    return VIEW_CARD;
  }

  public final void updateToolbars() {
    applyToolbarMenus(getPrimaryMenu(), getSecondaryMenu());
    applyStatusMenu(getStatusMenu());
  }

  public void detach() {
    // The model is disposed only if it was ever created, so an untouched lazy holder does not
    // build one just to dispose of it.
    if (viewModel != null && viewModel.isInitialized()) {
      viewModel.get().dispose();
    }
    getData().unregisterView(this);
    getEventBus().removeListener((ConfigListener) this);
    // The frame is hidden before it is closed.
    if (undockedFrame != null) {
      undockedFrame.showFrame(false);
      undockedFrame.closeFrame();
    }
  }

  /**
   * attachListener and reattach both end in registerListener, and detach removes the listener
   * again.
   */
  public void attachListener() {
    registerListener();
  }

  public void registerListener() {
    getEventBus().addListener((ConfigListener) this);
  }

  public void onShow() {
  }

  public void resetCursor() {
    setCursor(Cursor.getDefaultCursor());
  }

  public void onHide() {
  }

  public void reattach() {
    attachListener();
  }

  public void notifyShown() {
    onShow();
  }

  @Override
  public void configChanged(ConfigEvent anEvt) {
    // Any config change refreshes the state of a visible view. The onViewKeyChanged hook fires
    // only for the key returned by getViewKey.
    if (isShowing()) {
      updateState();
    }

    if (matchesViewKey(anEvt.getKey())) {
      onViewKeyChanged();
    }
  }

  protected boolean matchesViewKey(String anEvtKey) {
    // With the default null view key this never matches, so onViewKeyChanged does not fire unless
    // getViewKey is overridden.
    return anEvtKey.equals(getViewKey());
  }

  protected void onViewKeyChanged() {
  }

  protected String getViewKey() {
    return null;
  }

  @Override
  public void configRemoved(ConfigEvent anEvt) {
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    // Each builder is filled by its overridable hook straight after creation.
    primaryToolbar = new MenuBuilder();
    buildPrimaryToolbar(primaryToolbar);

    secondaryToolbar = new MenuBuilder();
    buildSecondaryToolbar(secondaryToolbar);

    statusBar = new StatusMenuBuilder(true);
    buildStatusBar(statusBar);

    // The model is only wrapped in a LazyHolder here, not created.
    ViewModelSource modelSource = createModelSource();
    if (modelSource != null) {
      viewModel = new LazyHolder<>(modelSource);
    }
  }

  public void addModelListener(Consumer<ViewModel<F>> aCons) {
    viewModel.addConsumer(aCons);
  }

  public ViewModel<F> getModelIfReady() {
    // Returns null when there is no model source or the application is headless, and otherwise the
    // holder's value.
    if (viewModel == null || !isModelAvailable()) {
      return null;
    }

    return viewModel.get();
  }

  public LazyHolder<? extends ViewModel<F>> getModelHolder() {
    return viewModel;
  }

  public ViewModelSource<? extends ViewModel<F>> createModelSource() {
    return null;
  }

  public ToolbarMenu getPrimaryMenu() {
    return getPrimaryToolbar();
  }

  public ToolbarMenu getSecondaryMenu() {
    return getSecondaryToolbar();
  }

  public StatusMenu getStatusMenu() {
    return getStatusBar();
  }

  public MenuBuilder getPrimaryToolbar() {
    return primaryToolbar;
  }

  public MenuBuilder getSecondaryToolbar() {
    return secondaryToolbar;
  }

  public StatusMenuBuilder getStatusBar() {
    return statusBar;
  }

  protected void buildPrimaryToolbar(MenuBuilder aMBuilder) {
  }

  protected void buildSecondaryToolbar(MenuBuilder aMBuilder) {
  }

  protected void buildStatusBar(StatusMenuBuilder aMBuilder) {
  }

  protected boolean isModelAvailable() {
    // The view model is not handed out while the application runs headless.
    return !FrontendApplication.getInstance().isHeadless();
  }

  @Override
  protected void registerHelp() {
    super.registerHelp();
    Resources.getHelpManager().setHelpId(this, getHelpId());
  }

  public int getPriority() {
    return 0;
  }

  protected void publishModelHolder(LazyHolder<? extends ViewModel<F>> aModelHolder) {
    // Routing follows the nearest enclosing ViewPanel, so a view nested in an undocked parent
    // publishes to that parent's frame.
    ViewPanel root = findRootView();
    if (!root.isUndocked()) {
      container.getProbeData().getModelControl().setModelHolder(aModelHolder);
    }
    else {
      root.undockedFrame.getFrameModelControl().setModelHolder(aModelHolder);
    }
  }

  protected void bindAction(Action anAction) {
    ViewPanel root = findRootView();
    if (!root.isUndocked()) {
      container.getProbeData().getActionControl().setAction(anAction);
    }
    else {
      root.undockedFrame.getFrameActionControl().setAction(anAction);
    }
  }

  public void showWaitCursor() {
    // The wait cursor is set on both this view and its container. Clearing sets null, so both
    // inherit their parents' cursors again, unlike resetCursor, which sets the default cursor
    // explicitly.
    Cursor waitCurs = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    setCursor(waitCurs);
    container.setCursor(waitCurs);
  }

  public void clearWaitCursor() {
    setCursor(null);
    container.setCursor(null);
  }

  @Override
  protected void initActions() {
    super.initActions();
    // Must come before getCardPanel and getPopupMenu, which use dockControl for the placeholder
    // link and the dock menu item.
    dockControl = new DockControl(this);
  }

  public ViewCardPanel getCardPanel() {
    if (cardPanel == null) {
      // The new panel starts with the placeholder card and immediately shows this view as the view
      // card.
      cardPanel = new ViewCardPanel();
      cardPanel.restoreView();
    }
    return cardPanel;
  }

  public void refreshLayout() {
    // There is nothing to lay out until the view is anchored in a card panel.
    if (cardPanel == null) {
      return;
    }

    if (undocked) {
      undockedFrame.layoutFrameToolbars();
      undockedFrame.repaintFrameToolbars();
    }
    else {
      final ProbeData probe = getData();
      probe.layoutToolbars();
      probe.repaintToolbars();

      ViewContext viewContainer = getContainer();
      viewContainer.updateLayout();
      viewContainer.layoutView(this);
    }
  }

  private void applyToolbarMenus(ToolbarMenu primaryMn, ToolbarMenu secondaryMn) {
    ViewPanel root = findRootView();
    if (!root.isUndocked()) {
      getData().setToolbarMenus(primaryMn, secondaryMn);
    }
    else {
      // Only the primary menu reaches the undocked frame; the secondary menu is used only while
      // docked.
      root.undockedFrame.setFrameToolbarMenu(primaryMn);
    }
  }

  private void applyStatusMenu(StatusMenu aSMenu) {
    ViewPanel root = findRootView();
    if (!root.isUndocked()) {
      getData().setStatusMenu(aSMenu);
    }
    else {
      // While the placeholder is visible in the main window, the main status menu is cleared and
      // the undocked frame receives this view's menu.
      if (root.cardPanel.isShowing()) { // clear main status menu for placeholder
        getData().setStatusMenu(null);
      }

      root.undockedFrame.setFrameStatusMenu(aSMenu);
    }
  }

  @Override
  protected void clearStatusMenu() {
    ViewPanel root = findRootView();
    if (!root.isUndocked()) {
      super.clearStatusMenu();
    }
    else {
      root.undockedFrame.setFrameStatusMenu(null);
    }
  }

  private ViewPanel findRootView() {
    // getAncestorOfClass gives the nearest enclosing ViewPanel, not the outermost one. A view with
    // no such ancestor is its own root.
    ViewPanel rootView = (ViewPanel)SwingUtilities.getAncestorOfClass(ViewPanel.class, this);
    if (rootView == null) {
      rootView = this;
    }
    return rootView;
  }

  public void onDockChanged() {
  }

  public boolean isActiveView() {
    AppFrame frame = getActiveFrame();
    // Example: a visible view in a window whose frame is not active is not the active view. When
    // there is no frame, only visibility counts.
    return isShowing() && (frame == null || frame.isActive());
  }
  
  protected void applyBorder() {
    setBorder(EdtRunner.createDefaultBorder());
  }

  public Window getOwnerWindow() {
    return SwingUtilities.getWindowAncestor(this);
  }

  protected ConfigEventBus getEventBus() {
    return Configuration.getInstance().getEventBus();
  }

  @Override
  public Object getItemValue() {
    return getSelf();
  }

  /**
   * Holds two cards: the placeholder added at construction, and this view, which is added under
   * VIEW_CARD each time it is shown.
   */
  public class ViewCardPanel extends JPanel {
    private CardLayout layout;

    public ViewCardPanel() {
      setLayout(layout = new CardLayout());
      add(createPlaceholder(), PLACEHOLDER_CARD);
    }
    
    public ViewPanel<F> getView() {
      return ViewPanel.this;
    }

    public void showView() {
      // Adding this view moves it into the card panel and out of any other container, such as the
      // undocked frame.
      add(ViewPanel.this, VIEW_CARD);
      layout.show(this, VIEW_CARD);
    }

    private JPanel createPlaceholder() {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      panel.setBackground(EdtRunner.getPanelBackground());

      // The message is requested with * as its argument and split around that token, so the dock
      // link sits between the text before and after it.
      String text = FrontendMessages.getMessage("view.undocked.label", "*");
      JLabel label = new JLabel(CalculatePanel.getTextBeforeToken(text));
      panel.add(label);
      panel.add(dockControl.createLink(true));
      label = new JLabel(CalculatePanel.getTextAfterToken(text));
      panel.add(label);
      return panel;
    }

    private void showPlaceholder() {
      layout.show(this, PLACEHOLDER_CARD);
      // The view is removed after the placeholder is shown, which frees it to be placed in the
      // undocked frame.
      remove(ViewPanel.this);
    }

    private void restoreView() {
      showView();
    }
  }
}
