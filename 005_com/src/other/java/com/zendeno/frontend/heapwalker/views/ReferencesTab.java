/*
 * Hosts five reference viewers, outgoing, incoming and three merged ones, behind a mode combo box,
 * and shows the selected viewer in a CardLayout panel. Each viewer is created lazily and added as
 * a card when first built. The outgoing viewer is built at once as the starting view. currentView
 * is the one viewer that toolbar, menu, filter and state calls go to, and onModeChanged swaps it.
 * The ignoreModeEvents flag lets code set the combo box without the data refresh that a user's
 * choice triggers.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.LazyValue;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.listener.Callbacks;
import com.zendeno.core.analysis.references.merged.DominatingData;
import com.zendeno.core.analysis.references.merged.DominatingNodes;
import com.zendeno.core.analysis.references.merged.MergedOutgoingData;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.SortType;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.ui.base.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.heapwalker.ui.state.ViewState;
import com.zendeno.frontend.references.view.ReferenceViewType;
import com.zendeno.frontend.references.view.ReferencesViewer;
import com.zendeno.frontend.heapwalker.references.MergedDominatingView;
import com.zendeno.frontend.heapwalker.references.MergedIncomingView;
import com.zendeno.frontend.heapwalker.ui.views.references.merged.MergedOutgoingView;
import com.zendeno.frontend.graph.tree.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.ui.views.references.tree.IncomingReferencesView;
import com.zendeno.frontend.graph.tree.OutgoingReferencesView;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.CardLayout;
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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Wrapper for the outgoing, incoming and merged reference views.
 */
public class ReferencesTab extends BaseViewPanel implements ActionListener {

	public static final String REFERENCES_ID = "references";
	public static final String REFERENCES_MODES_ID = "referencesModes";

	/**
	 * The viewer that toolbar, menus and state calls target; set in initButtons and replaced on
	 * each mode change.
	 */
	private ReferencesViewer currentView;
	/**
	 * One lazy viewer per mode. The three merged ones are also kept in their own fields so results
	 * can be pushed to them directly.
	 */
	private EnumMap<ReferenceViewType, LazyValue<? extends ReferencesViewer>> viewsByMode;
	private LazyValue<MergedIncomingView> mergedIncomingView;
	private LazyValue<MergedOutgoingView> mergedOutgoingView;

	private LazyValue<MergedDominatingView> mergedDominatingView;

	private JComboBox<ReferenceViewType> modeSelector;
	private CardLayout cardLayout;
	private JPanel viewPanel;
	private DefaultPopupMenu popupMenu;
	/**
	 * Mode requested through setPendingMode; applied once in onInit, then cleared.
	 */
	private ReferenceViewType pendingMode;
	/**
	 * While true, a combo box change still switches the viewer but skips refreshData.
	 */
	private boolean ignoreModeEvents;

	/**
	 * Constructs new ReferencesTab
	 *
	 * @param model the views menu model that this tab will be a part of.
	 */
	public ReferencesTab(ProfileView model) {
		super(model, true);
		setCallback(getHeapWalker().getFourthTab());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only events from the mode combo box switch views.
		if (e.getSource() == modeSelector) {
			onModeChanged();
		}
	}

	public ReferencesViewer getCurrentView() {
		return currentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		forEachView(view -> view.getFilterSource().resetCursor());
	}

	@Override
	public void onDataChanged(boolean visible) {
		super.onDataChanged(visible);
		if (visible) {
			// reset combo box on new data.
			ignoreModeEvents = true;
			modeSelector.setSelectedIndex(0);
			ignoreModeEvents = false;
		}
		forEachView(view -> view.onDataChanged(visible));
	}

	@Override
	public void onEvent(SettingsChangeEvent se) {
		forEachView(view -> view.getFilterSource().handleSettingsChange(se));
	}

	@Override
	public StepMarker getCurrentSelection() {
		// Returns a fresh, empty state; onSelectionChanged fills in the mode index and the current
		// viewer's own state.
		ViewState currentState = new ViewState();
		return currentState;
	}

	@Override
	public void onSelectionChanged(StepMarker val) {
		super.onSelectionChanged(val);
		ViewState myCurrentState = (ViewState) val;
		// The mode index is saved so that onRefresh can bring back the same viewer before it
		// restores that viewer's state.
		myCurrentState.setModeIndex(modeSelector.getSelectedIndex());
		currentView.saveState(myCurrentState);
	}

	@Override
	protected void onInit() {
		super.onInit();
		// A mode set before init is selected with refresh suppressed, then forgotten so later
		// inits keep the user's current choice.
		if (pendingMode != null) {
			ignoreModeEvents = true;
			modeSelector.setSelectedItem(pendingMode);
			ignoreModeEvents = false;
			pendingMode = null;
		}
	}

	@Override
	public void onRefresh(StepMarker prevState) {
		// The mode is restored first, so currentView is the viewer the saved state belongs to when
		// restoreState runs on it below.
		if (prevState != null) {
			ViewState prevVs = (ViewState) prevState;
			ignoreModeEvents = true;
			modeSelector.setSelectedIndex(prevVs.getModeIndex());
			ignoreModeEvents = false;
		}
		if (prevState != null) {
			currentView.restoreState((ViewState) prevState);
			updateEnabled(true);
		}
		// The current viewer reloads only if its data changed, and the inherited refresh runs
		// last.
		refreshData();
		super.onRefresh(prevState);
	}

	@Override
	protected void initButtons() {
		// Card panel and combo box are built before super.initButtons, since createContentPanel
		// and addButtons read them.
		cardLayout = new CardLayout();
		viewPanel = new JPanel(cardLayout);
		viewPanel.setBackground(SwingUtils.getControlBackgroundColor());

		modeSelector = new JComboBox<>(ReferenceViewType.values());
		modeSelector.setName(REFERENCES_MODES_ID);
		// The plain renderer displays each mode by its toString.
		modeSelector.setRenderer(new DefaultListCellRenderer());

		HeapWalkerSection section = getHeapWalkerModel();

		viewsByMode = new EnumMap<>(ReferenceViewType.class);
		viewsByMode.put(ReferenceViewType.OUTGOING, new LazyValue<>(() -> new OutgoingReferencesView(ReferencesTab.this)));
		viewsByMode.put(ReferenceViewType.INCOMING, new LazyValue<>(() -> new IncomingReferencesView(ReferencesTab.this)));
		viewsByMode.put(ReferenceViewType.MERGED_OUTGOING,
				mergedOutgoingView = new LazyValue<>(() -> new MergedOutgoingView(ReferencesTab.this, section)));
		viewsByMode.put(ReferenceViewType.MERGED_INCOMING,
				mergedIncomingView = new LazyValue<>(() -> new MergedIncomingView(ReferencesTab.this, section)));
		viewsByMode.put(ReferenceViewType.MERGED_DOMINATING,
				mergedDominatingView = new LazyValue<>(() -> new MergedDominatingView(ReferencesTab.this, section)));

		// views are added to the card panel once they have been created
		for (final LazyValue<? extends ReferencesViewer> value : viewsByMode.values()) {
			value.whenCreated(view -> {
				String key = view.getKey();
				if (key != null) {
					viewPanel.add((JComponent) view, key);
				}
			});
		}

		// Building the outgoing viewer now makes it the first card and the starting currentView.
		currentView = viewsByMode.get(ReferenceViewType.OUTGOING).get();
		getUseAction().setEnabled(false);
		super.initButtons();
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		// Shows the card for currentView and sets up its header; onModeChanged repeats the same
		// steps after a switch.
		cardLayout.show(viewPanel, currentView.getKey());
		createHeader();
	}

	private void createHeader() {
		// Shows either the use button or the menu button, depending on whether the viewer reports
		// itself visible in view. It then activates the viewer and rebuilds its filter toolbar.
		onProgressTick(currentView.isVisibleInView());
		currentView.activated();
		ViewPanel filterPanel = currentView.getFilterSource();
		filterPanel.updateActions();
		filterPanel.revalidateToolBar();
	}

	private void onProgressTick(boolean visibleInView) {
		getUseButton().setVisible(!visibleInView);
		getMenuButton().setVisible(visibleInView);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		modeSelector.addActionListener(this);
	}

	@Override
	protected DefaultPopupMenu createMenuModel() {
		popupMenu = new DefaultPopupMenu();
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Opening the popup deactivates the current viewer before the menu appears.
				currentView.deactivate();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		getActionName();

		return popupMenu;
	}

	private void getActionName() {
		// Rebuilds the popup from scratch from the current viewer's entries. It is called at
		// creation and after each mode change, so the menu matches the shown viewer.
		popupMenu.removeAll();
		currentView.populateMenu(popupMenu);
	}

	@Override
	protected JPanel createContentPanel() {
		return viewPanel;
	}

	@Override
	public Action getDefaultAction() {
		// Default action, toolbar models and object set all come from whichever viewer is current.
		return currentView.getAction();
	}

	@Override
	protected MenuBuilder createPrimaryModel() {
		return currentView.getFilterSource().getTopPanelModel();
	}

	@Override
	protected MenuBuilder createSecondaryModel() {
		return currentView.getFilterSource().getBottomPanelModel();
	}

	@Override
	public BasePanel getObjectSet() {
		return (BasePanel) currentView;
	}

	public ReferenceViewType getSelectedMode() {
		return (ReferenceViewType) modeSelector.getSelectedItem();
	}

	private ReferencesViewer getExportSettings() {
		// Returns the viewer for the selected mode, building it and adding its card on first use.
		return viewsByMode.get(getSelectedMode()).get();
	}

	@Override
	public void updateEnabled(boolean enabled) {
		super.updateEnabled(enabled);
		modeSelector.setEnabled(enabled);
		// Enables or disables the combo box together with every viewer's controls.
		forEachView(view -> view.setControlsEnabled(enabled));
	}

	/**
	 * Push results straight into the merged viewers, building them on first use whatever mode is
	 * shown.
	 */
	public void showMergedIncoming(NodeCollection collection) {
		mergedIncomingView.get().showResult(collection);
	}

	public void showMergedOutgoing(MergedOutgoingData outgoing) {
		mergedOutgoingView.get().showResult(outgoing);
	}

	public void showMergedDominating(DominatingData dominating) {
		mergedDominatingView.get().showResult(dominating);
	}

	public void showDominatingNodes(DominatingNodes dominating) {
		mergedDominatingView.get().showNodes(dominating);
	}

	public void showItems(List<HeapItem> items, SortType newSortType, boolean secondarySort) {
		// Only tree reference viewers handle items; in a merged mode the call does nothing. A null
		// sort type keeps the current order, and null items disables the tab's controls and clears
		// the copyable selection.
		if (currentView instanceof AbstractReferenceView) {
			AbstractReferenceView myView = (AbstractReferenceView) currentView;
			if (newSortType != null) {
				myView.setSortOrder(newSortType, secondarySort);
			}
			if (items == null) {
				updateEnabled(false);
				myView.hasCopyableSelection((List<HeapItem>) null);
			} else {
				myView.hasCopyableSelection(items);
			}
		}
	}

	@Override
	public void showGeneralSettings() {
		getHeapWalker().showSettings(HeapWalkerSettingsPanel.SettingsTab.REFERENCES);
	}


	@Override
	public synchronized void refreshData() {
		currentView.refreshIfChanged();
	}

	@Override
	protected ViewAction createAction() {
		return getHeapWalker().getFourthTab();
	}

	@Override
	protected void addButtons(Box box) {
		// Adds nothing until initButtons has set currentView. The order is the mode selector, the
		// viewer's shown hook, the inherited buttons, then the viewer's own items.
		if (currentView != null) {
			box.add(modeSelector);
			currentView.onToolBarShown(box);
			super.addButtons(box);
			currentView.addToolBarItems(box);
		}
	}

	private void onModeChanged() {
		// currentView is swapped first so that the buttons, the shown card, the header and the
		// popup all read the new viewer. Data is refreshed only when the change did not come from
		// code that set ignoreModeEvents.
		currentView = getExportSettings();
		refreshButtons();
		String key = currentView.getKey();
		cardLayout.show(viewPanel, key);
		createHeader();
		updateView();
		getActionName();
		if (!ignoreModeEvents) {
			refreshData();
		}
	}

	@Override
	protected void reload() {
		// The current viewer is told it is shown before the inherited reload runs.
		currentView.onShown();
		super.reload();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		currentView.onHidden();
	}

	public void setPendingMode(ReferenceViewType mode) {
		this.pendingMode = mode;
	}

	@Override
	public void onClose() {
		currentView.getFilterSource().onResize();
	}

	public void createButtonBox() {
		// Requires the outgoing mode to be selected, since the viewer is cast to
		// OutgoingReferencesView.
		OutgoingReferencesView v = (OutgoingReferencesView) getExportSettings();
		v.selectFirstRow();
	}

	private void forEachView(Consumer<ReferencesViewer> consumer) {
		// Applies consumer to the viewers through Callbacks.forEach over the lazy values.
		Callbacks.forEach(viewsByMode.values(), consumer);
	}
}
