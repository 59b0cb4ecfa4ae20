/*
 * Table view that aggregates heap items by the level chosen in a combo box. It shows them as a
 * flat table, or at package level as a tree table with class rows under each package. Subclasses
 * supply the source and current item sets, population, the detail panel, the object source and the
 * liveness type. The combo box, filter panel and actions are created in createActions and
 * createComponents, and the other methods expect these to exist. Refreshes run on the event
 * dispatch thread and push the aggregated list into the AggregateModel, whose selection snapshot
 * drives the difference column that setExpanded toggles.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.toolbar.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.cli.OptionHelp;
import com.zendeno.core.model.HeapNode;
import com.zendeno.core.model.LockEvent;
import com.zendeno.core.model.PackageNode;
import com.zendeno.core.model.ProfileItem;
import com.zendeno.core.request.LivenessType;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.profiling.request.ProfileRequest;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.util.text.names.HotspotMap;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.detail.DetailPanel;
import com.zendeno.frontend.panels.detail.DetailViewBase;
import com.zendeno.frontend.ui.components.DataSource;
import com.zendeno.frontend.ui.components.DetailEntry;
import com.zendeno.frontend.ui.components.LevelComboBox;
import com.zendeno.frontend.ui.components.table.DataRow;
import com.zendeno.frontend.ui.components.table.Selectable;
import com.zendeno.frontend.ui.components.table.TableViewBase;
import com.zendeno.frontend.ui.components.table.TreeModel;
import com.zendeno.frontend.ui.components.table.TreeTableModel;
import com.zendeno.frontend.ui.components.table.actions.ModeAction;
import com.zendeno.frontend.ui.components.table.actions.ToggleAction;
import com.zendeno.frontend.views.ClassesView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.aggregation.actions.ListAction;
import com.zendeno.frontend.views.aggregation.actions.SizeAction;
import com.zendeno.frontend.views.aggregation.actions.SortAction;
import com.zendeno.frontend.views.aggregation.actions.TreeAction;
import com.zendeno.frontend.views.aggregation.allocation.AllocationView;
import com.zendeno.frontend.views.common.export.GraphTabHelper;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.config.SessionConfig;
import com.zendeno.session.options.LoadContext;
import com.zendeno.session.snapshot.SamplingSettings;
import com.zendeno.session.snapshot.ViewBase;
import com.zendeno.settings.option.ObjectSource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public abstract class AggregationPanel<M extends AggregateModel> extends TableViewBase<FrontendContext, M>
		implements PackageNode.Listener, Selectable, SelectionProvider, Aggregatable, ViewKeys, ActionListener {

	private ToggleAction renderToggle;
	private ModeAction renderMode;

	private TreeAction treeAction;
	private ListAction listAction;
	private SizeAction sizeAction;
	private SortAction sortAction;
	private GraphTabHelper exportAction;

	private JPanel levelPanel;
	private LevelComboBox aggregationCombo;

	private FilterPanel optionsPanel;

	private DetailPanel filterModel;

	/**
	 * AggregateModel reads this to decide whether the difference column is shown; setExpanded
	 * stores the negation of its argument here.
	 */
	private boolean expanded = false;

	public AggregationPanel(ClassesView owner) {
		super(owner);
	}

	protected abstract void populate();

	protected abstract Set<HeapNode> getSourceItems();

	protected abstract Set<HeapNode> getCurrentItems();

	@Override
	public TableModel createTableModel(ArrayList<HeapNode> items) {
		// The new model is filled with the given items before it is handed to the table.
		M model = (M) createModel();
		fillModel(model, items);
		return model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only changes of the aggregation combo rebuild the view, and only while the panel is
		// showing.
		if (e.getSource() == aggregationCombo && isShowing()) {
			refreshView();
		}
	}

	@Override
	public void viewActivated() {
		super.viewActivated();
		// The view is not repopulated on activation while the export helper is active.
		if (!exportAction.isActive()) {
			populate();
		}
	}

	protected abstract DetailPanel createDetailPanel();

	protected abstract ObjectSource getObjectSource();

	protected abstract LivenessType getLivenessType();

	public void openDetails() {
		ProfileItem item = getSelectedItem();
		if (item == null) {
			return;
		}

		ProfileRequest request;
		// At package level, a package is expanded into its contained items so the request covers
		// the whole package; any other item is requested on its own.
		if (getAggregationLevel() == ProfileScope.PACKAGE && item instanceof PackageNode) {
			PackageNode pkg = (PackageNode) item;
			request = new ProfileRequest(pkg.toItems((HotspotMap) null));
		} else {
			request = new ProfileRequest(new ProfileItem[] {item}, null);
		}
		getSession().getViewNavigator().showView(request, getObjectSource(), getLivenessType());
	}

	@Override
	public DetailViewBase getDetailView() {
		// Created on first use and kept afterwards; it stays null when details aren't supported.
		if (filterModel == null && isDetailSupported()) {
			filterModel = createDetailPanel();
		}
		return filterModel;
	}

	@Override
	public synchronized void handleEvent(ProfilingEvent e) {
		super.handleEvent(e);

		SamplingSettings snapshot = getViewContext().getSnapshot();
		if (snapshot != null) {
			// Only events for the snapshot this view shows matter. While allocations are being
			// recorded the view refreshes at once; otherwise the refresh is only marked as
			// pending.
			if (e.getSnapshotId().equals(snapshot.getId())) {
				if (((FrontendContext) getController()).getAllocationRecorder().isRecording()) {
					clearPendingUpdate();
					refreshView();
				} else {
					setPendingUpdate();
				}
			}
		}
	}

	protected JPanel getPanel() {
		return levelPanel;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public ToggleAction getRenderToggle() {
		return renderToggle;
	}

	public ModeAction getRenderMode() {
		return renderMode;
	}

	@Override
	public TreeAction getTreeAction() {
		return treeAction;
	}

	@Override
	public ListAction getListAction() {
		return listAction;
	}

	public SizeAction getSizeAction() {
		return sizeAction;
	}

	protected GraphTabHelper getGraphTabHelper() {
		return exportAction;
	}

	public SortAction getSortAction() {
		return sortAction;
	}

	private static final String EXPAND_PACKAGES_KEY = "expandpackages";

	@Override
	protected void addOptionHelp(List<OptionHelp> definitions) {
		super.addOptionHelp(definitions);

		// Help lists the filter options, then the sort option, then the expandpackages flag, all
		// after the inherited entries.
		optionsPanel.appendOptionHelp(definitions);
		definitions.add(sortOption);
		definitions.add(new OptionHelp(EXPAND_PACKAGES_KEY, "true|false", "Expand package nodes in the package aggregation level to show contained classes. The "+
				"default value is \"false\". Has no effect for other aggregation levels and with csv output format."));
	}

	@Override
	public boolean loadSettings(Properties properties, LoadContext context) {
		// Loading mode is switched on before any settings are read. Each of the three steps below
		// can fail, and a failure returns false at once.
		setLoading(true);

		if (!super.loadSettings(properties, context)) {
			return false;
		}

		// An unknown level name fails the load through applyAggregationLevel.
		if (!applyAggregationLevel(properties.getProperty("aggregation", null))) {
			return false;
		}

		if (!optionsPanel.loadProperties(properties)) {
			return false;
		}

		setLoading(false);
		// The view is rebuilt once with the loaded level and filters before any expansion is
		// requested.
		refreshView();

		if (getAggregationLevel() == ProfileScope.PACKAGE) {
			boolean expandPackages = getBooleanProperty(properties, EXPAND_PACKAGES_KEY, false);
			if (expandPackages) {
				// Expansion is deferred with invokeLater so that it comes after the tree built by
				// refreshView. Every row is then expanded on the event dispatch thread.
				EditorUiUtils.invokeLater(() -> {
					clearSelectionState();
					EditorUiUtils.invokeOnEdt(() -> {
						TreeTableModel treeModel = getTreeTable();
						for (int i = 0; i < treeModel.getRowCount(); i++) {
							treeModel.expandRow(i, true);
						}
					});
				});
			}
		}
		return true;
	}

	protected void clearSelectionState() {
		((FrontendContext) getController()).getAllocationRecorder().refresh();
		EditorUiUtils.queue(() -> {
		});
	}

	@Override
	protected boolean isFilterable() {
		return true;
	}

	private boolean applyAggregationLevel(String levelName) {
		ProfileScope scope = ProfileScope.forName(levelName);
		if (scope != null) {
			aggregationCombo.setSelectedItem(scope);
			return true;
		}
		// An unknown name is reported on standard error and turns the load into a failure.
		System.err.println("Could not find aggregation level with name \"" + levelName + "\"");
		return false;
	}

	/**
	 * Returns the full name of the selected item, or null if nothing or a package is selected.
	 */
	@Override
	public String getSelectedName() {
		ProfileItem item = getSelectedItem();
		if (item == null || item instanceof PackageNode) {
			return null;
		} else {
			return item.getDisplayName(((FrontendContext) getController()).getDisplaySettings().getNameFormat());
		}
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getEmptyText() {
		return null;
	}

	@Override
	public SessionConfig getSessionConfig() {
		return ((FrontendContext) getController()).getSessionConf();
	}

	@Override
	public void onSessionEnded() {
		super.onSessionEnded();

		// When the session ends, the level combo and every selection-dependent action are
		// disabled.
		updateEnabledState(false);
	}

	protected void updateEnabledState(boolean enable) {
		// The tree and export actions stay disabled during GC allocation recording, even while
		// enabled otherwise.
		boolean gcRecording = ((FrontendContext) getController()).getAllocationRecorder().isGcRecording();
		treeAction.setEnabled(!gcRecording && enable);
		aggregationCombo.setEnabled(enable);
		exportAction.setEnabled(!gcRecording && enable);
		updateActionState(enable && getSelectedItem() != null);
	}

	@Override
	public void onClose() {
		super.onClose();

		exportAction.deactivate();
	}

	@Override
	public void onReset() {
		super.onReset();
		// A reset returns to the non-expanded state: setExpanded(true) stores false and gives the
		// models a null selection.
		setExpanded(true);
	}

	@Override
	public void onDispose() {
		super.onDispose();
		optionsPanel.cleanUp();
		// The detail panel exists only if getDetailView created it.
		if (filterModel != null) {
			filterModel.release();
		}
	}

	public synchronized void refreshView() {
		EditorUiUtils.invokeOnEdt(() -> {
			if (isShowing()) {
				((FrontendContext) getController()).getUpdateTracker().register(this);
			}

			Set<HeapNode> originalItems = getSourceItems();
			ArrayList<? extends HeapNode> items = null;
			// Copying the source set can throw ConcurrentModificationException while another
			// thread changes it, so the copy is retried until it succeeds.
			do {
				try {
					items = new ArrayList<HeapNode>(originalItems);
				} catch (ConcurrentModificationException cme) {
					// retry after a concurrent modification
				}
			} while (items == null);

			ProfileScope level = getAggregationLevel();
			ArrayList aggregated = PackageNode.aggregate(items, level, ((FrontendContext) getController()).getDisplaySettings().getNameFormat(), this);

			// Package level uses the tree table card so package rows can hold class children; any
			// other level replaces the flat table's items.
			if (level == ProfileScope.PACKAGE) {
				showCard("treeTable");
				setTreeItems(aggregated, -1);
			} else {
				updateTable(aggregated);
				showCard("table");
			}
			// An empty hook for subclasses, called after the card switch and before the status
			// update.
			onViewRefreshed();

			updateStatus();
		});
	}

	protected void onViewRefreshed() {
	}

	private void updateTable(ArrayList<? extends HeapNode> newItems) {
		JTable table = getTable();
		AggregateModel rowModel = (AggregateModel) getTableModel();

		// Keep the previously selected item selected if it is still present.
		int previousSelection = table.getSelectedRow();
		HeapNode previousItem = null;
		if (previousSelection > -1) {
			previousItem = rowModel.getRowAt(previousSelection);
		}

		rowModel.updateItems(newItems);

		if (previousItem != null) {
			int reselect = rowModel.indexOfItem((Object) previousItem);
			if (reselect > -1) {
				table.getSelectionModel().setSelectionInterval(reselect, reselect);
			} else {
				// The old item is missing from the new list, so the selection-dependent actions
				// are turned off.
				updateActionState(false);
			}
		}
	}

	@Override
	protected Row createRow(Object value, TreeModel modelNode) {
		HeapNode item = (HeapNode) value;
		DataRow baseRow = new ObjectRow(item, modelNode);
		// A package item gets one ClassNode child for each entry of its child model, with that
		// child model as the class rows' parent model; class items stay leaf rows.
		if (item instanceof PackageNode) {
			PackageNode pkg = (PackageNode) item;
			TreeModel children = (TreeModel) pkg.getChildModel();
			@SuppressWarnings("unchecked")
			ArrayList<HeapNode> classes = (ArrayList<HeapNode>) children.getItems();
			for (HeapNode classItem : classes) {
				baseRow.addChild(new ClassNode(classItem, children));
			}
		}
		return baseRow;
	}

	@Override
	public void setExpanded(boolean expand) {
		// Example: setExpanded(false) stores true and snapshots the current and marked items, and
		// refreshColumns then adds the difference column. setExpanded(true) stores false and
		// passes null sets, so the models' total sizes become 0.
		expanded = !expand;

		ClassesView session = getSession();
		Set<HeapNode> items = null;
		Set<HeapNode> children = null;
		if (!expand) {
			// The models hold these copies rather than the sets returned by the source.
			items = new HashSet<>(getCurrentItems());
			children = new HashSet<HeapNode>(session.getMarkedItems());
		}

		refreshColumns();

		// The tree view's model and the flat table's model receive the same selection, so both
		// displays can show the comparison.
		getModel().setSelection(expand, items, children);
		updateTotals();

		((AggregateModel) getTableModel()).setSelection(expand, items, children);
		repaintView();

		// The list action is enabled only in the expanded state.
		listAction.setEnabled(!expand);
	}

	/*
	 * Interface SelectionProvider
	 */

	@Override
	public ProfileItem[] getSelectedItems() {
		// Wraps the single selected item, and returns null rather than an empty array when nothing
		// is selected.
		ProfileItem item = getSelectedItem();
		if (item == null) {
			return null;
		}
		return new ProfileItem[] {item};
	}

	@Override
	public AllocationView getRowSource() {
		return null;
	}

	@Override
	public ProfileScope getAggregationLevel() {
		return aggregationCombo.getSelectedLevel();
	}

	/**
	 * Only single selection is offered; most of the remaining provider methods return fixed values
	 * or null.
	 */
	@Override
	public boolean isMultiSelect() {
		return false;
	}

	@Override
	public AllocationView getSelectionModel() {
		return null;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public LockEvent getRootItem() {
		return null;
	}

	@Override
	public ItemInfo getItemInfo() {
		return null;
	}

	@Override
	public MergeConfig getFilter() {
		return null;
	}

	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	/*
	 * UI Creation
	 */

	@Override
	protected void createActions() {
		renderToggle = new ToggleAction(getController(), this);
		renderMode = new ModeAction(getController(), this);

		treeAction = new TreeAction(this);
		listAction = new ListAction(this);
		sizeAction = new SizeAction(this);
		sortAction = new SortAction(this);
		exportAction = new GraphTabHelper(this);

		super.createActions();
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// The combo lists the session's aggregation levels. refreshColumns runs last, so the
		// columns match the initial expanded state of false.
		aggregationCombo = EditorUiUtils.prepare(new LevelComboBox(false, getSession().getAggregationLevels()));

		optionsPanel = new FilterPanel(getSession());

		refreshColumns();
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		JPanel mainPanel = getContentPanel();
		levelPanel = new JPanel(new BorderLayout());
		// The level controls sit at the top of the content panel and the filter panel at the
		// bottom.
		levelPanel.add(createLayoutPanel(), BorderLayout.CENTER);
		mainPanel.add(levelPanel, BorderLayout.NORTH);
		mainPanel.add(optionsPanel, BorderLayout.SOUTH);

		finishLayout();
	}

	private JPanel createLayoutPanel() {
		// A single row of three columns in which the middle one grows; subclasses can override
		// addLevelControls to add more controls.
		JPanel layoutPanel = new JPanel(new MigLayout(EditorUiUtils.layoutInsets(EditorUiUtils.Alignment.TOP) + ", wrap", "[][grow][]", "[]"));
		addLevelControls(layoutPanel);
		return layoutPanel;
	}

	protected void addLevelControls(JPanel parent) {
		parent.add(new JLabel("Aggregation level: "));
		parent.add(aggregationCombo, "growx, spanx");
	}

	@Override
	protected void addToolbarItems(MenuBuilder menu) {
		super.addToolbarItems(menu);

		// Size and export go to the main toolbar position with sort after them. The rendering and
		// tree/list actions form a secondary group set off by separators.
		menu.add(sizeAction, MenuBuilder.MAIN_POSITION);
		menu.add(exportAction, MenuBuilder.MAIN_POSITION);
		menu.add(sortAction, MenuBuilder.MAIN_POSITION + 10);

		menu.startGroup(MenuBuilder.SECONDARY_POSITION);
		menu.add(renderToggle, MenuBuilder.SECONDARY_POSITION);
		menu.add(renderMode, MenuBuilder.SECONDARY_POSITION);

		menu.addSeparator(MenuBuilder.SECONDARY_POSITION);
		menu.add(treeAction, MenuBuilder.SECONDARY_POSITION);
		menu.add(listAction, MenuBuilder.SECONDARY_POSITION);

		menu.addSeparator(MenuBuilder.SECONDARY_POSITION);
	}

	@Override
	protected void configureLayoutLevels(LayoutLevels layoutLevels) {
		super.configureLayoutLevels(layoutLevels);

		// The export and size actions get the medium layout level and the tree action gets the low
		// one.
		layoutLevels.setLevel(exportAction, LayoutLevels.MEDIUM);
		layoutLevels.setLevel(sizeAction, LayoutLevels.MEDIUM);
		layoutLevels.setLevel(treeAction, LayoutLevels.LOW);
	}

	/*
	 * Listener Registration
	 */

	@Override
	protected void registerListeners() {
		super.registerListeners();

		aggregationCombo.addActionListener(this);

		FrontendContext controller = (FrontendContext) getController();
		// Combo changes reach actionPerformed, and this panel is also registered as a listener on
		// the allocation recorder.
		controller.getAllocationRecorder().addListener(this);
	}

	@Override
	protected void setUpTable(JTable table, JScrollPane scrollPane) {
		super.setUpTable(table, scrollPane);
		table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
	}

	@Override
	public boolean tableClicked(JTable table, MouseEvent e) {
		// A double click toggles rendering and is reported as handled; other clicks go to the
		// superclass.
		if (e.getClickCount() == 2) {
			renderToggle.actionPerformed(new ActionEvent(this, 0, null));
			return true;
		}

		return super.tableClicked(table, e);
	}

	@Override
	protected void updateActionState(boolean enable) {
		// Also true when nothing is selected, since null is never an instance of PackageNode; the
		// enable argument covers that case.
		boolean classSelected = !(getSelectedItem() instanceof PackageNode);

		renderToggle.setEnabled(enable && classSelected);
		renderMode.setEnabled(enable && classSelected);

		// Size and sort need active allocation recording, and sort is also disabled during GC
		// allocation recording.
		enable = enable && ((FrontendContext) getController()).getAllocationRecorder().isRecording();
		sizeAction.setEnabled(enable);
		sortAction.setEnabled(enable && !((FrontendContext) getController()).getAllocationRecorder().isGcRecording());
	}

	protected ProfileItem getSelectedItem() {
		ProfileItem item = null;
		// At package level the selection is read from the tree table, whose row may be a package
		// or a class. Otherwise the flat table's row index maps directly to the model item.
		if (isPackageLevel()) {
			TreeTableModel treeModel = getTreeTable();
			ObjectRow clsNodeRow = (ObjectRow) treeModel.getRowAt(treeModel.getSelectedRow());
			if (clsNodeRow != null) {
				item = (ProfileItem) clsNodeRow.getItem();
			}
		} else {
			JTable treeTable = getTable();
			int index = treeTable.getSelectedRow();
			if (index >= 0) {
				item = (ProfileItem) ((AggregateModel) getTableModel()).getItemAt(index);
			}
		}
		return item;
	}

	@Override
	public ViewBase getSelectionSource() {
		return getViewContext().getSnapshot();
	}

	@Override
	protected void refreshColumns() {
		((AggregateModel) getTableModel()).refreshCounts();
		getModel().refreshCounts();
	}

	protected AggregateModel getModel() {
		return (AggregateModel) getTreeView().getModel();
	}

	@Override
	public String getViewName() {
		return "classes";
	}

	@Override
	protected boolean isSortable() {
		return true;
	}

	public ClassesView getSession() {
		return (ClassesView) super.getDataSource();
	}

	@Override
	protected void addDetailEntries(List<DetailEntry> entries) {
		super.addDetailEntries(entries);

		// The detail entries give the aggregation level label, followed by the filter panel's own
		// entries.
		ProfileScope selection = aggregationCombo.getSelectedLevel();
		entries.add(new DetailEntry("Aggregation level", selection.getLabel()));

		optionsPanel.appendDetailEntries(entries);
	}

	private boolean isPackageLevel() {
		return getAggregationLevel() == ProfileScope.PACKAGE;
	}

	@Override
	public DataSource getDataSource() {
		return getSession();
	}

}
