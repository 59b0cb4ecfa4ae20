/*
 * Hosts five lazily created reference views (outgoing, incoming, merged outgoing, merged incoming
 * and merged dominating) behind a mode combo box and a card layout. Each view is added as a card
 * the first time it is built. currentView is the active view; actions, menu models, the popup
 * menu, export, refresh, close and selection all delegate to it. switchMode re-points currentView
 * and then shows its card, rebuilds the buttons and refills the popup. updatingSelection marks
 * mode changes made by code during reset, state restore or applying a pending mode, so that
 * switchMode skips the onSelected update for them. Analysis results arrive through the apply
 * methods and updateResults.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.ObservableValue;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.heap.analysis.results.AggregateTree;
import com.zendeno.core.heap.analysis.results.DominatingReferences;
import com.zendeno.core.heap.analysis.results.DominatorTree;
import com.zendeno.core.heap.analysis.results.OutgoingReferences;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.views.ObjectSetModel;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.views.heapwalker.base.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.pathtogc.ReferenceQuery;
import com.zendeno.frontend.views.heapwalker.panels.references.ReferenceTab;
import com.zendeno.frontend.heapwalker.dominator.MergedDominatorView;
import com.zendeno.frontend.heapwalker.dominator.MergedIncomingReferences;
import com.zendeno.frontend.heapwalker.dominator.MergedOutgoingReferences;
import com.zendeno.frontend.heapwalker2.AbstractReferenceView;
import com.zendeno.frontend.heapwalker2.IncomingTreeView;
import com.zendeno.frontend.views.heapwalker.panels.references.tree.OutgoingTreeView;
import com.zendeno.frontend.views.heapwalker.state.StateSnapshot;
import com.zendeno.settings.FilterEvent;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ReferencesView extends ObjectSetPanel implements ActionListener {
  public static final String REFERENCES_TAB = "references";
  public static final String MODES_KEY = "referencesModes";

  /**
   * Set to the outgoing view in createButtons and replaced only by switchMode; most overrides
   * dereference it without a null check.
   */
  private ReferenceTab currentView;
  /**
   * Maps each mode to a lazy holder, so a view is constructed only when its mode is first selected
   * or data is pushed to it.
   */
  private EnumMap<ReferenceQuery, LazyValue<? extends ReferenceTab>> viewsByMode;
  /**
   * These typed handles share holders with viewsByMode, so the apply methods reach the merged
   * views without casts; calling get creates a view on first use.
   */
  private LazyValue<MergedIncomingReferences> mergedIncomingView;
  private LazyValue<MergedOutgoingReferences> mergedOutgoingView;
  private LazyValue<MergedDominatorView> mergedDominatingView;
  private JComboBox<ReferenceQuery> modeSelector;
  /**
   * True only while code changes the combo selection, telling switchMode not to call onSelected.
   */
  private boolean updatingSelection;

  private CardLayout cardLayout;
  private JPanel cardPanel;
  private ActionPopupMenu popupMenu;
  /**
   * A mode requested before the listeners are installed; initListeners applies it once and then
   * clears it.
   */
  private ReferenceQuery pendingMode;

  public ReferencesView(HeapWalkerView owner) {
    super(owner, true);
    setAction(getOwner().getReferencesAction());
  }

  /**
   * The display mode changed.
   *
   * @param evt action event
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    // Only combo events switch the mode; any other source is ignored.
    if (evt.getSource() == modeSelector) {
      switchMode();
    }
  }

  public ReferenceTab startProgress() {
    return currentView;
  }

  public void createBoxPanel() {
    forEachView(tab -> tab.getUpdatable().invalidate());
  }

  /**
   * Resets all views; if requested, the first mode is selected again.
   *
   * @param wait indicates whether the first mode should be selected
   */
  @Override
  public void resetAction(boolean wait) {
    super.resetAction(wait);
    if (wait) {
      // The flag wraps the reset to the first mode, so the resulting switchMode does not call
      // onSelected.
      updatingSelection = true;
      modeSelector.setSelectedIndex(0);
      updatingSelection = false;
    }
    forEachView(tab -> tab.reset(wait));
  }

  @Override
  public void onUpdate(FilterEvent filterEvent) {
    forEachView(tab -> tab.getUpdatable().filterChanged(filterEvent));
  }

  @Override
  public HeapSelection getDetail() {
    // An empty snapshot that onDetailChanged fills with the mode index and the active view's
    // state.
    return new StateSnapshot();
  }

  @Override
  public void onDetailChanged(HeapSelection selectionKey) {
    super.onDetailChanged(selectionKey);
    StateSnapshot detail = (StateSnapshot)selectionKey;
    // Storing the mode index next to the view state lets refreshState select the same mode before
    // restoring that view.
    detail.setModeIndex(modeSelector.getSelectedIndex());
    currentView.saveState(detail);
  }

  @Override
  protected void initListeners() {
    super.initListeners();
    // The pending mode is applied with the flag set and then cleared, so it takes effect only
    // once.
    if (pendingMode != null) {
      updatingSelection = true;
      modeSelector.setSelectedItem(pendingMode);
      updatingSelection = false;
      pendingMode = null;
    }
  }

  @Override
  public void refreshState(HeapSelection selectionKey) {
    if (selectionKey != null) {
      updatingSelection = true;
      // Restoring the index first lets the combo listener, once attached, switch currentView to
      // the saved mode before its state is restored below.
      modeSelector.setSelectedIndex(((StateSnapshot)selectionKey).getModeIndex());
      updatingSelection = false;
    }

    if (selectionKey != null) {
      currentView.restoreState((StateSnapshot)selectionKey);
      setControlsEnabled(true);
    }
    // Runs even for a null key, so the active view is always updated.
    onSelected();
    super.refreshState(selectionKey);
  }

  @Override
  protected void createButtons() {
    // The card panel is created here because createContentPanel returns it, so createButtons must
    // run first.
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    cardPanel.setBackground(Color.WHITE);

    modeSelector = SwingLafUtils.applyComboBoxStyle(new JComboBox<>(ReferenceQuery.values()));
    modeSelector.setName(MODES_KEY);
    modeSelector.setRenderer(new DefaultListCellRenderer());

    // A final local so the lazy factories below can capture the model.
    final ObjectSetModel objectSetModel = getObjectSetModel();
    viewsByMode = new EnumMap<>(ReferenceQuery.class);
    viewsByMode.put(ReferenceQuery.OUTGOING,
                    new LazyValue<>(() -> new OutgoingTreeView(ReferencesView.this)));
    viewsByMode.put(ReferenceQuery.INCOMING,
                    new LazyValue<>(() -> new IncomingTreeView(ReferencesView.this)));
    viewsByMode.put(ReferenceQuery.MERGED_OUTGOING,
                    mergedOutgoingView = new LazyValue<>(() -> new MergedOutgoingReferences(ReferencesView.this,
                                                                                                objectSetModel)));
    viewsByMode.put(ReferenceQuery.MERGED_INCOMING,
                    mergedIncomingView = new LazyValue<>((() -> new MergedIncomingReferences(ReferencesView.this,
                                                                                                   objectSetModel))));
    viewsByMode.put(ReferenceQuery.MERGED_DOMINATING,
                    mergedDominatingView = new LazyValue<>((() -> new MergedDominatorView(ReferencesView.this,
                                                                                                objectSetModel))));
    // Each holder's creation hook adds its view as a card under its card name; a view with a null
    // card name is never added.
    for (LazyValue valueHolder : viewsByMode.values()) {
      valueHolder.onCreate((Consumer<ReferenceTab>)tab -> {
        String cardName = tab.getCardName();
        if (cardName != null) {
          cardPanel.add((JComponent)tab, cardName);
        }
      });
    }

    // The hooks are registered before this get, so creating the outgoing view also adds its card,
    // and currentView is never null afterwards.
    currentView = viewsByMode.get(ReferenceQuery.OUTGOING).get();
    // The use action is disabled before the base class builds its buttons.
    getUseAction().setEnabled(false);
    super.createButtons();
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    cardLayout.show(cardPanel, currentView.getCardName());
    getActionName();
  }

  /**
   * Shows either the use button or the menu button, depending on whether the view has a menu. It
   * then activates the view and attaches and refreshes its updatable.
   */
  private void getActionName() {
    showWaitDialog(currentView.hasMenu());
    currentView.activated();
    AutoUpdatable updatable = currentView.getUpdatable();
    updatable.attach();
    updatable.refresh();
  }

  private void showWaitDialog(boolean wait) {
    getUseButton().setVisible(!wait);
    getMenuButton().setVisible(wait);
  }

  @Override
  protected void updateButtonAction() {
    super.updateButtonAction();
    // The listener is attached only here, so selections made before this point do not trigger
    // switchMode.
    modeSelector.addActionListener(this);
  }

  @Override
  protected JPopupMenu createMenu() {
    popupMenu = new ActionPopupMenu();
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Lets the active view prepare its items just before the popup appears.
        currentView.preparePopup();
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {

      }
    });
    getSettings();
    return popupMenu;
  }

  private void getSettings() {
    // Clears the popup and refills it from the active view, so switching modes never leaves
    // entries from the previous view.
    popupMenu.removeAll();
    currentView.fillPopupMenu(popupMenu);
  }

  @Override
  protected JPanel createContentPanel() {
    return cardPanel;
  }

  @Override
  public Action createUseAction() {
    return currentView.getDefaultAction();
  }

  @Override
  protected MenuBuilder createPrimaryModel() {
    return currentView.getUpdatable().getPrimaryModel();
  }

  @Override
  protected MenuBuilder createSecondaryModel() {
    return currentView.getUpdatable().getSecondaryModel();
  }

  @Override
  public ExportableView getSelectionSteps() {
    // Cast assumes every reference view implements ExportableView.
    return (ExportableView)currentView;
  }

  /**
   * Get the selected display mode.
   *
   * @return the selected display mode
   */
  public ReferenceQuery createBox() {
    return (ReferenceQuery)modeSelector.getSelectedItem();
  }

  /**
   * Get the view for the selected mode.
   *
   * @return view for the selected mode
   */
  private ReferenceTab getSelectedView() {
    // get creates the view for the selected mode if it does not exist yet.
    return viewsByMode.get(createBox()).get();
  }

  /**
   * Enables or disables the controls of the query display.
   *
   * @param enable if true, then enable the controls, if false, disable them
   */
  @Override
  public void setControlsEnabled(boolean enable) {
    super.setControlsEnabled(enable);
    modeSelector.setEnabled(enable);
    // Also reaches views that are not currently shown, so they match when selected later.
    forEachView(tab -> tab.setEnabled(enable));
  }

  /**
   * Display the merged incoming reference tree.
   *
   * @param newTreeModel merged incoming reference tree
   */
  public void applyMergedIncoming(final AggregateTree newTreeModel) {
    // Calling get here creates the merged view and adds its card, even if that mode was never
    // selected.
    mergedIncomingView.get().setTree(newTreeModel);
  }

  /**
   * Display the merged outgoing references.
   *
   * @param newTreeModel merged outgoing references
   */
  public void applyMergedOutgoing(final OutgoingReferences newTreeModel) {
    mergedOutgoingView.get().setTree(newTreeModel);
  }

  public void applyMergedDominating(DominatingReferences dominatorSet) {
    mergedDominatingView.get().setDominatingReferences(dominatorSet);
  }

  public void applyDominatorTree(DominatorTree dominatorTree) {
    mergedDominatingView.get().setDominatorTree(dominatorTree);
  }

  /**
   * Display the references in the current view if it is a reference tree view.
   *
   * @param list   list of roots to be displayed, null disables the controls
   * @param order  column and order by which the references will be sorted
   * @param update passed on together with the sort order
   */
  public void updateResults(List<BaseTreeModel> list, SortOrder order, boolean update) {
    // Applies only when the active view is an AbstractReferenceView; with any other view every
    // argument is ignored.
    if (currentView instanceof AbstractReferenceView) {
      final AbstractReferenceView abstractReferenceView = (AbstractReferenceView)currentView;
      // The sort order is applied first, then the roots are handed over. A null order keeps the
      // current sort.
      if (order != null) {
        abstractReferenceView.sortBy(order, update);
      }
      if (list == null) {
        // A null list disables all controls and clears the view's roots.
        setControlsEnabled(false);
        abstractReferenceView.hasSelectableItems(null);
      }
      else {
        abstractReferenceView.hasSelectableItems(list);
      }
    }
  }

  /**
   * Show the help for the references section.
   */
  @Override
  public void showHelp() {
    getOwner().getContext().getHelpPanel().showSection(HeapWalkerSettings.Section.REFERENCES);
  }

  @Override
  public synchronized void onSelected() {
    currentView.update();
  }

  @Override
  protected ViewAction createAction() {
    return getOwner().getReferencesAction();
  }

  @Override
  protected void addBoxButtons(Box buttonsBox) {
    // Skipped while no view is set, leaving the box empty. Otherwise the order is: mode combo, the
    // view's leading buttons, the base buttons, then the view's trailing buttons.
    if (currentView != null) {
      buttonsBox.add(modeSelector);
      currentView.addLeadingButtons(buttonsBox);
      super.addBoxButtons(buttonsBox);
      currentView.addTrailingButtons(buttonsBox);
    }
  }

  /**
   * Switch the query mode.
   */
  private void switchMode() {
    // The order matters: re-point currentView, rebuild the boxes, show its card, activate it,
    // refresh the choosers, refill the popup, and finally update unless the change came from code.
    currentView = getSelectedView();
    refreshBoxes();
    final String cardName = currentView.getCardName();
    cardLayout.show(cardPanel, cardName);
    getActionName();
    updateChoosers();
    getSettings();
    if (!updatingSelection) {
      onSelected();
    }
  }

  @Override
  protected void refresh() {
    // The active view refreshes before the base panel does.
    currentView.refresh();
    super.refresh();
  }

  @Override
  public void onClose() {
    super.onClose();
    // The base panel closes first, then the active view.
    currentView.close();
  }

  public void setPendingMode(ReferenceQuery mode) {
    // Stored and applied once in initListeners.
    pendingMode = mode;
  }

  @Override
  public void onOpen() {
    currentView.getUpdatable().open();
  }

  /**
   * Triggers the default action of the selected view, which must be an OutgoingTreeView or the
   * cast throws a ClassCastException.
   */
  public void createHeader() {
    ((OutgoingTreeView)getSelectedView()).performDefaultAction();
  }

  private void forEachView(Consumer<ReferenceTab> action) {
    ObservableValue.forEach(viewsByMode.values(), action);
  }
}
