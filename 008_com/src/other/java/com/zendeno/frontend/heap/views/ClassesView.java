/*
 * Shows heap class statistics from the latest instance message either as a flat class table or, at
 * package aggregation, as a package tree, switched by a view selector combo box. populate turns
 * the message objects into ClassHeapStats entries through PackageNode.createNodes, loads them into
 * the flat or tree model and selects the matching tab. Rows handed to the inner ClassTableView are
 * stored in the shared selectedObjects array, which canFilter and SelectInstancesAction read later
 * to build a retained query and its description. Code that moves the selector itself sets
 * updatingSelection around the change so that the selector listener does not refresh.
 */
package com.zendeno.frontend.heap.views;

import com.zendeno.core.primitives.LongKeyedMap;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.view.settings.ViewPanel;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.heap.query.InstanceQuery;
import com.zendeno.core.comm.heap.query.ReferencesQuery;
import com.zendeno.core.comm.heap.query.RetainedQuery;
import com.zendeno.core.comm.response.InstanceMessage;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.PackageNode;
import com.zendeno.core.model.PackageNode.Listener;
import com.zendeno.core.model.TypedRef;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.settings.HelpView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.common.ViewSelector;
import com.zendeno.frontend.ui.common.table.DetailsPanel;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.table.SelectableTreeTable;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.ui.common.table.TableContext;
import com.zendeno.frontend.ui.common.table.actions.InstancesAction;
import com.zendeno.frontend.ui.common.table.actions.ReferencesAction;
import com.zendeno.frontend.heap.MainWindow;
import com.zendeno.frontend.treenodes.HandleTreeNode;
import com.zendeno.frontend.treenodes.IconVariantHandleNode;
import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.heap.walker.state.IntSetting;
import com.zendeno.frontend.description.ItemListNode;
import com.zendeno.frontend.description.PackageListNode;
import com.zendeno.frontend.description.ClassDescription;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.heapwalker.classes.ClassDetailsView;
import com.zendeno.frontend.heapwalker.classes.ClassSummaryModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class ClassesView extends
		HeapWalkerView<ClassesView.ClassTableView> implements TableContext,
		Listener {

	public static final String CLASSES_NAME = "classes";

	private static final String VIEW_KEY = "zendeno.views.heapwalker.classes";

	/**
	 * Loaded once for the class and returned by getIcon.
	 */
	private static final Icon classesIcon = GuiHelper
			.loadIcon("heap_classes_48.png");

	private InstancesAction instancesAction;
	private ReferencesAction referencesAction;
	private SelectInstancesAction selectInstancesAction;
	/**
	 * Classes or packages last passed to ClassTableView.setObjects; null until then and after
	 * setObjects(null).
	 */
	private ClassHeapStats[] selectedObjects;

	/**
	 * Index 0 is the default mode set by resetViewMode and index 1 is the mode chosen by
	 * selectObjects; the aggregation level of the selected entry decides between flat table and
	 * package tree.
	 */
	private ViewSelector viewSelector;
	// suppresses the selector listener while the index is changed programmatically
	private boolean updatingSelection;

	private UseClassesAction useClassesAction;

	/**
	 * Installs the frontend's select-objects action and flags SelectInstancesAction so that its
	 * next run queries by class ids instead of by references.
	 */
	public class UseClassesAction extends ToolbarAction {

		public UseClassesAction() {
			putValue(Action.NAME, "Use Selected java.lang.Class Objects");
		}

		public void actionPerformed(ActionEvent e) {
			setAction(getFrontend().getSelectObjectsAction());
			// The flag stays set until SelectInstancesAction finishes a query and clears it.
			selectInstancesAction.useInstances = true;
			updateView();
		}
	}

	public ClassesView(ProfileViewPanel panel) {
		super(panel);
	}

	public String getViewKey() {
		return VIEW_KEY;
	}

	/**
	 * Enables UseClassesAction only when the view is enabled and either package aggregation is
	 * active or some selected flat-table row passes isClassType against the session's id-to-name
	 * map; for example, selecting two rows where only the second passes still enables it, and the
	 * loop stops at that first match.
	 */
	public void setEnabledState(boolean enabled) {
		super.setEnabledState(enabled);
		boolean multiSelect = getViewType() == AggregationLevel.PACKAGE;

		if (!multiSelect) {
			int[] rows = getTable().getSelectedRows();

			LongKeyedMap idNameMap = getFrontend().getSettingsHolder().getSession()
					.getIdNameMap();

			for (int i = 0; i < rows.length; i++) {
				// Rows of the flat table model are ClassHeapStats instances.
				ClassHeapStats ref = (ClassHeapStats) getTableModel().getRow(
						rows[i]);
				if (ref.isClassType(idNameMap)) {
					multiSelect = true;
					break;
				}
			}
		}
		useClassesAction.setEnabled(enabled && multiSelect);
	}

	public void setControlsEnabled(boolean enabled) {
		super.setControlsEnabled(enabled);
		viewSelector.setEnabled(enabled);
	}

	public AggregationLevel getViewType() {
		return viewSelector.getSelectedLevel();
	}

	/**
	 * The selection is cleared only on activation, but the mode is reset to index 0 in both cases,
	 * silently, so no refresh is triggered here.
	 */
	public void onActivate(boolean active) {
		super.onActivate(active);
		if (active) {
			getTableView().clearSelection();
		}
		resetViewMode();
	}

	/**
	 * Asks the table view for a fresh summary model and fills it with the given rows.
	 */
	@Override
	public TableModel createTableModel(ArrayList<ClassHeapStats> data) {
		ClassTableView tableView = ((ClassTableView) getTableView());
		ClassSummaryModel model = tableView.createSummaryModel();
		tableView.populateModel(model, data);
		return model;
	}

	/**
	 * The context only holds the selector index; saveSelection and restoreSelection cast to
	 * IntSetting, so contexts must come from this method.
	 */
	public SelectionContext createSelectionContext() {
		return new IntSetting();
	}

	public void saveSelection(SelectionContext context) {
		super.saveSelection(context);
		((IntSetting) context).setValue(viewSelector.getSelectedIndex());
	}

	/**
	 * The index is set silently, then refresh repopulates once for the restored mode before the
	 * superclass restore runs; a null context skips only the index step.
	 */
	public void restoreSelection(SelectionContext context) {
		if (context != null) {
			IntSetting setting = (IntSetting) context;
			updatingSelection = true;
			viewSelector.setSelectedIndex(setting.getValue());
			updatingSelection = false;
		}
		refresh();
		super.restoreSelection(context);
	}

	public void openSettings() {
		getFrontend().getSettingsHolder().getHelp()
				.show(HelpView.HelpSection.CLASSES);
	}

	public void onSnapshotEvent(SnapshotEvent event) {
		getTableView().onSnapshot();
	}

	/**
	 * Filtering is always allowed outside package aggregation; at package aggregation only when
	 * nothing has been stored by setObjects or the first stored object is not a PackageNode.
	 */
	protected boolean canFilter() {
		return !isPackageView()
				|| (selectedObjects == null || !(selectedObjects[0] instanceof PackageNode));
	}

	/**
	 * Shares the view's lock with populate, so a refresh cannot interleave with another populate
	 * on the same view.
	 */
	public synchronized void refresh() {
		populate(getFrontend().getSettingsHolder().getProtocol()
				.getLatestMessage());
	}

	public synchronized void populate(InstanceMessage msg) {
		// Data is cleared first, so a null message leaves an empty view with its controls
		// disabled.
		clearData();

		if (msg == null) {
			setControlsEnabled(false);
			return;
		}
		setControlsEnabled(true);

		AggregationLevel viewType = getViewType();
		ArrayList objs = msg.getObjects();
		// The entries are built differently when the agent reports the JVMPI interface version.
		boolean jvmpi = getJvmInfo().getVersion() == AgentInterface.JVMPI;
		ArrayList<ClassHeapStats> entries = PackageNode.createNodes(objs,
				viewType, getFrontend().getSettingsHolder().getSession()
						.getIdNameMap(), this, jvmpi);

		// Package aggregation writes to the tree model and any other level to the flat table
		// model; the tab names must match those two.
		SortableTableModel model;
		if (isPackageView()) {
			model = getTreeModel();
		} else {
			model = getTableModel();
		}
		model.setRows(entries);
		if (viewType == AggregationLevel.PACKAGE) {
			selectTab("treeTable");
			((ClassTableView) getTableView()).setTreeRows(entries, -1);
		} else {
			selectTab("table");
		}
	}

	private SortableTableModel getTreeModel() {
		return getTreeHolder().getTreeTableModel();
	}

	public Icon getIcon() {
		return classesIcon;
	}

	/**
	 * In package mode the handle comes from the selected tree node, or null when no node is found;
	 * in flat mode a selected row of -1 gives null.
	 */
	protected TypedRef getSelectedObject() {
		TypedRef selected = null;
		if (isPackageView()) {
			SelectableTreeTable treeTable = getTreeTable();
			final HandleTreeNode row = (HandleTreeNode) treeTable
					.getRowAt(treeTable.getSelectedRow());
			if (row != null)
				selected = row.getHandle();
		} else {
			int row = getTable().getSelectedRow();
			if (row >= 0) {
				selected = (TypedRef) getTableModel().getRow(row);
			}
		}
		return selected;
	}

	/**
	 * Checks whichever table the current mode shows; true only for two or more selected rows.
	 */
	protected boolean hasMultipleSelection() {
		boolean treeActive = isPackageView();
		JTable tab = treeActive ? getTreeTable() : getTable();
		return tab.getSelectedRowCount() > 1;
	}

	public FilterSettings getFilterSettings() {
		return getFrontend().getSettingsHolder().getFrontendWindow()
				.getFilterSettings();
	}

	/**
	 * Null with nothing selected, otherwise the name resolved through the session's id-to-name
	 * map.
	 */
	public String getSelectedName() {
		TypedRef selected = getSelectedObject();
		if (selected == null)
			return null;
		return selected.getName(getFrontend().getSettingsHolder().getSession()
				.getIdNameMap());
	}

	public String getSelectedSubtitle() {
		return null;
	}

	public String getSelectedDetail() {
		return null;
	}

	/**
	 * Moves silently to index 1 so no refresh replaces the rows, stores the given objects through
	 * the table view and installs the heap action before updating the view.
	 */
	public void selectObjects(ClassHeapStats[] iRefs) {
		updatingSelection = true;
		viewSelector.setSelectedIndex(1);
		updatingSelection = false;

		((ClassTableView) getTableView()).setObjects(iRefs);
		setAction(getHeapAction());
		updateView();
	}

	public UseClassesAction getUseClassesAction() {
		return useClassesAction;
	}

	/**
	 * Resets to index 0, then compares every flat-table row with every given class by equals; each
	 * match is recorded and passed to setSelectionInterval(row, row), which replaces the table's
	 * earlier selection. Returns false when nothing matched, leaving the stored objects and the
	 * action unchanged.
	 */
	public boolean selectClasses(TypedRef[] classes) {
		resetViewMode();
		SortableTableModel model = getTableModel();

		int count = model.getRowCount();
		ArrayList<TypedRef> selected = new ArrayList<TypedRef>();

		for (int row = 0; row < count; row++) {
			ClassHeapStats ref = (ClassHeapStats) model.getRow(row);

			for (TypedRef clazz : classes) {
				if (ref.equals(clazz)) {
					selected.add(ref);
					getTable().getSelectionModel().setSelectionInterval(row,
							row);
				}
			}
		}
		if (selected.size() == 0)
			return false;

		((ClassTableView) getTableView()).setObjects(selected
				.toArray(new ClassHeapStats[selected.size()]));
		setAction(getHeapAction());
		updateView();
		return true;
	}

	public void resetViewMode() {
		updatingSelection = true;
		viewSelector.setSelectedIndex(0);
		updatingSelection = false;
	}

	/**
	 * All four actions are built here; setEnabledState, createPopupMenu and ClassTableView read
	 * them, so this has to run before those.
	 */
	protected void createActions() {
		super.createActions();
		selectInstancesAction = new SelectInstancesAction(this);
		BaseWindow window = getFrontend().getSettingsHolder()
				.getFrontendWindow();
		instancesAction = new InstancesAction(window, this);
		referencesAction = new ReferencesAction(window, this);
		useClassesAction = new UseClassesAction();
	}

	protected void createControls() {
		super.createControls();
		// The selector exists only after this call, and every method that reads the view type
		// depends on it.
		viewSelector = SwingLafUtils.wrap(new ViewSelector(false));
	}

	/**
	 * Places the selector first, then a 5-pixel gap, then the superclass controls.
	 */
	protected void addControls(Box box) {
		box.add(new ComboBoxPanel(viewSelector));
		box.add(Box.createHorizontalStrut(5));
		super.addControls(box);
	}

	protected void installListeners() {
		super.installListeners();
		// User changes repopulate the view and clear the selection in whichever table is now
		// active; changes made with updatingSelection set are ignored.
		viewSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updatingSelection)
					return;
				refresh();
				if (isPackageView()) {
					getTreeTable().clearSelection();
				} else {
					getTable().clearSelection();
				}
			}
		});
	}

	protected HeapAction getHeapAction() {
		return getFrontend().getHeapAction();
	}

	protected Action getSelectAction() {
		return selectInstancesAction;
	}

	protected ClassTableView createTableView() {
		return new ClassTableView(getMainWindow());
	}

	/**
	 * As an inner class it reads the outer view's actions and writes the outer selectedObjects
	 * field.
	 */
	public class ClassTableView extends
			AbstractView<ClassSummaryModel> {

		private ClassTableView(MainWindow frame) {
			super(ClassesView.this, frame, false);
			setTitle("Heap Walker - Classes");
		}

		public ReferencesAction getReferencesAction() {
			return referencesAction;
		}

		public InstancesAction getInstancesAction() {
			return instancesAction;
		}

		/**
		 * Recomputes the enabled state of the instances and references actions after each
		 * selection change.
		 */
		public void onSelectionUpdated() {
			super.onSelectionUpdated();
			updateActionStates();
		}

		protected void configureMenu(MenuBuilder menu) {
			super.configureMenu(menu);
			menu.addAction(instancesAction, MenuBuilder.PRIORITY_NORMAL);
			menu.addAction(referencesAction, MenuBuilder.PRIORITY_NORMAL);
			menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		}

		@Override
		protected ClassSummaryModel createSummaryModel() {
			return new ClassSummaryModel(
					this, false);
		}

		protected void populateModel(SortableTableModel model,
				ArrayList<?> data) {
			super.populateModel(model, data);
		}

		@Override
		protected ClassSummaryModel createDetailedModel() {
			return new ClassSummaryModel(this, true);
		}

		public ViewPanel createViewPanel() {
			return ((BaseWindow) getFrontendWindow()).getFilterSettings()
					.getViewPanel();
		}

		@Override
		protected String getTitle() {
			return "Classes";
		}

		@Override
		protected DetailsPanel createDetails() {
			return new ClassDetailsView(
					this);
		}

		protected void addExportProperties(List<SelectableItem> props) {
			addClassProperties(props);
			super.addExportProperties(props);
		}

		/**
		 * Writes the extra section after the superclass output and returns true.
		 */
		protected synchronized boolean exportTo(PrintWriter writer, File file) {
			super.exportTo(writer, file);
			writeExtra(writer, file);
			return true;
		}

		protected boolean supportsDetails() {
			return true;
		}

		/**
		 * Returns true for a non-null array, which also installs the frontend's select-objects
		 * action; null clears both the stored objects and the action.
		 */
		public boolean setObjects(Object[] objects) {
			boolean multiple = objects != null;
			// The array is stored in the outer view, where canFilter and SelectInstancesAction
			// read it. Its runtime type must be ClassHeapStats[] or this cast throws.
			selectedObjects = (ClassHeapStats[]) objects;

			if (objects != null) {
				setAction(getFrontend().getSelectObjectsAction());
			} else {
				setAction(null);
			}
			updateActionStates();
			return multiple;
		}

		protected void addSelectionListener() {
			super.addSelectionListener();
			JTable table = getContentTable();
			// This listener only enables the two actions once a row is selected; disabling them is
			// left to updateActionStates.
			table.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							if (!instancesAction.isEnabled()
									&& table.getSelectedRow() > -1) {
								instancesAction.setEnabled(true);
								referencesAction.setEnabled(true);
							}
						}
					});
		}

		/**
		 * Each object becomes a HandleTreeNode; a PackageNode also gets one IconVariantHandleNode
		 * child per row of its child table, and model is reassigned so those children are bound to
		 * the child table, not the outer model.
		 */
		protected Row createRow(Object obj, SortableTableModel model) {
			ClassHeapStats re = (ClassHeapStats) obj;
			ExpandableValueRow row = new HandleTreeNode(re, model);

			if (re instanceof PackageNode) {
				model = (SortableTableModel) ((PackageNode) re)
						.getChildTable();

				List rows = model.getRows();
				Iterator it = rows.iterator();
				while (it.hasNext()) {
					row.addChild(new IconVariantHandleNode(
							(ClassHeapStats) it.next(), model));
				}
			}
			return row;
		}

		/**
		 * Yields a ClassHeapStats array so it satisfies the cast in setObjects.
		 */
		protected Object[] createArray(int length) {
			return new ClassHeapStats[length];
		}

		protected boolean usesPackages() {
			return ClassesView.this.isPackageView();
		}

		public ClassesView getClassesView() {
			return (ClassesView) ClassesView.this;
		}
	}

	/**
	 * Runs a query on the stored selection and passes the result description to runQuery.
	 */
	private class SelectInstancesAction extends
			com.zendeno.frontend.heap.walker.views.actions.ContextAction {

		// when set, the next query selects the java.lang.Class objects instead of the instances
		public boolean useInstances;

		public SelectInstancesAction(ClassesView view) {
			super(view);
		}


		public void actionPerformed(ActionEvent e) {
			// Does nothing, and leaves useInstances unchanged, when no objects are stored.
			if (selectedObjects == null)
				return;
			super.actionPerformed(e);

			boolean hasPackages = false;

			// Packages are only looked for at package aggregation; at other levels the stored
			// objects are used as they are.
			if (getViewType() == AggregationLevel.PACKAGE) {

				for (int i = 0, n = selectedObjects.length; i < n; i++)
					if (selectedObjects[i] instanceof PackageNode) {
						hasPackages = true;
						break;
					}
			}
			ClassHeapStats[] iRefs;
			ItemListNode details;

			// Only package children are collected; a plain class selected with them is dropped.
			// Example: package P with three child classes plus class C gives iRefs of those three
			// classes and a description built from P alone.
			if (hasPackages) {
				// add all child classes when selecting on a package
				int count = selectedObjects.length;
				ArrayList<ClassHeapStats> packages = new ArrayList<ClassHeapStats>();
				ArrayList<ClassHeapStats> allClasses = new ArrayList<ClassHeapStats>();

				for (int i = 0; i < count; i++) {
					ClassHeapStats obj = selectedObjects[i];
					if (obj instanceof PackageNode) {
						PackageNode pack = (PackageNode) obj;
						packages.add(pack);
						Iterator it = pack.getChildren().iterator();
						while (it.hasNext()) {
							allClasses.add((ClassHeapStats) it.next());
						}
					}
				}
				iRefs = allClasses.toArray(new ClassHeapStats[allClasses.size()]);
				ClassHeapStats[] pRefs = packages
						.toArray(new ClassHeapStats[packages.size()]);
				details = new PackageListNode(pRefs, useInstances,
						getFrontend().getSettingsHolder());
			} else {
				iRefs = selectedObjects;
				details = new ClassDescription(iRefs, useInstances,
						getFrontend().getSettingsHolder());
			}
			RetainedQuery query;
			// In this mode only entries passing isClassType contribute their ids to an
			// InstanceQuery; otherwise a ReferencesQuery on the current snapshot takes every entry
			// in iRefs.
			if (useInstances) {
				LongKeyedMap idNameMap = getFrontend().getSettingsHolder().getSession()
						.getIdNameMap();
				List ids = new ArrayList();
				for (int i = 0; i < iRefs.length; i++) {
					ClassHeapStats obj = iRefs[i];
					if (obj.isClassType(idNameMap)) {
						ids.add(Long.valueOf(obj.getId()));
					}
				}
				query = new InstanceQuery(0, ids, false, true);
			} else {
				query = new ReferencesQuery(getSnapshotId(),
						Arrays.asList(iRefs), false);
			}
			runQuery(query, details);
			// Cleared after each completed run, so the next run goes back to a references query
			// unless UseClassesAction sets it again.
			useInstances = false;
		}
	}

	/**
	 * Both actions are enabled only for exactly one selected row whose handle is not a
	 * PackageNode.
	 */
	private void updateActionStates() {
		TypedRef selected = getSelectedObject();
		boolean enable = selected != null
				&& !(selected instanceof PackageNode);
		boolean multi = hasMultipleSelection();

		instancesAction.setEnabled(enable && !multi);
		referencesAction.setEnabled(enable && !multi);
	}

	/**
	 * The first item reuses the select button's action under a new label; the second triggers
	 * UseClassesAction.
	 */
	protected JPopupMenu createPopupMenu() {
		JPopupMenu menu = new DefaultPopupMenu();

		JMenuItem item = new JMenuItem(getSelectButton().getAction());
		item.setText("Selected Instances");
		menu.add(item);

		item = new JMenuItem(useClassesAction);
		item.setText("Selected java.lang.Class Objects");
		menu.add(item);
		return menu;
	}

	protected boolean isPackageView() {
		return getViewType() == AggregationLevel.PACKAGE;
	}

}
