/*
 * Grid editor for the session's custom telemetries: top-level rows hold ChartTelemetry or
 * ProbeTelemetry groups, and rows under a ChartTelemetry hold its MBeanLine or ScriptLine lines.
 * reloadTelemetries fills the grid from the session configuration, menu actions and edit dialogs
 * change rows and set the modified flag, and getTelemetries writes child rows back into each chart
 * before returning the groups. validateEmptyCustomTelemetries and confirmDiscardChanges are the
 * checks a caller runs before saving or leaving. In snapshot mode (isReadOnly) add, move and edit
 * are restricted so that only probe telemetries change.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.welneria.framework.gui.grid.table.EnumRow;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.MBeanLine;
import com.zendeno.telemetry.ProbeTelemetry;
import com.zendeno.telemetry.ScriptLine;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.telemetry.TelemetryItem;
import com.zendeno.telemetry.TelemetryLine;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class CustomTelemetryPanel extends AbstractGridPanel<TelemetryTableModel> implements TelemetryListener {
	/**
	 * Component name of the "add probe telemetry" popup item, letting other code find it by name.
	 */
	public static final String ADD_PROBE_TELEMETRY_MENU_ITEM_NAME = "addProbeTelemetryMenuItem";

	private FrontendContext frontend;
	private ViewHost sessionModel;
	private TelemetryScriptConfig probeTelemetryChooser;
	private TelemetryLineEditor mbeanLineChooser;
	private TelemetryEditDialog customTelemetryEditor;
	/**
	 * Set by any change made here and cleared only by reloadTelemetries; confirmDiscardChanges
	 * asks the user only while it is true.
	 */
	private boolean modified;
	/**
	 * Popup items that create lines or empty charts; reloadTelemetries enables them only outside
	 * snapshot mode, while the probe item is not collected here and stays enabled.
	 */
	private List<JMenuItem> typeMenuItems = new ArrayList<>();

	public CustomTelemetryPanel(FrontendContext frontend, ViewHost sessionModel) {
		super(frontend.getMainWindow());
		this.frontend = frontend;
		this.sessionModel = sessionModel;

		initPanel();
	}

	@Override
	protected boolean isRowDragEnabled() {
		return false;
	}

	@Override
	public ColumnDef[] getColumns() {
		return TelemetryColumn.values();
	}

	@Override
	protected boolean isSortable2() {
		return true;
	}

	@Override
	protected boolean isFilterable() {
		return true;
	}

	@Override
	public boolean canAddRow() {
		return true;
	}

	@Override
	protected boolean isHeaderHidden() {
		return true;
	}

	@Override
	protected void doAdd() {
		if (isAllProbeTelemetry()) {
			super.doAdd();
		}
	}

	@Override
	protected void doMoveUp() {
		if (isAllProbeTelemetry()) {
			super.doMoveUp();
		}
	}

	@Override
	protected void doMoveDown() {
		if (isAllProbeTelemetry()) {
			super.doMoveDown();
		}
	}

	// In read-only mode, only selections made up of probe telemetries may be changed
	private boolean isAllProbeTelemetry() {
		// Outside snapshot mode this always returns true; inside it, the first selected row whose
		// item is not a ProbeTelemetry shows a warning and stops the action.
		if (isReadOnly()) {
			int[] selectedRows = getTable().getSelectedRows();
			for (int row : selectedRows) {
				TelemetryTableModel tm = getRow(row);
				if (!(tm.getItem() instanceof ProbeTelemetry)) {
					DialogUtil.showMessage(this, TelemetryMessages.getString("custom.telemetries.snapshot.alert"), TelemetryMessages.getString("custom.telemetries.snapshot.message"),
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void createListPanel() {
		super.createListPanel();

		probeTelemetryChooser = TelemetryScriptConfig.create(frontend, this);
		// Double clicks are turned off here; editing goes through canEditCell instead.
		getTable().setDoubleClickEnabled(false);
	}

	@Override
	public boolean canEditCell(int row, int col) {
		// Asking whether a cell is editable opens the editor for a single enabled selected row and
		// returns true; with zero or several selected rows nothing opens.
		int[] selectedRows = getTable().getSelectedRows();
		if (selectedRows.length == 1) {
			TelemetryTableModel rowEntry = getRow(selectedRows[0]);
			if (rowEntry.isRowEnabled()) {
				editSelectedRow();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void populatePopupMenu(JPopupMenu menu) {
		super.populatePopupMenu(menu);
		menu.add(createProbeTelemetryMenuItem());
		menu.addSeparator();
		// One item per TelemetryType, in enum order, followed by the empty custom telemetry item.
		for (TelemetryType type : TelemetryType.values()) {
			JMenuItem item = createTelemetryTypeMenuItem(type);
			typeMenuItems.add(menu.add(item));
		}
		typeMenuItems.add(menu.add(createEmptyTelemetryMenuItem()));
	}

	private JMenuItem createTelemetryTypeMenuItem(TelemetryType type) {
		JMenuItem item = new JMenuItem(type.getActionLabel());
		item.setName(type.name());
		item.addActionListener(e -> {
			TelemetryLine line = createTelemetryForType(type);
			// A null line means the chooser was canceled, so nothing is added.
			if (line != null) {
				onTelemetryChanged(line);
			}
		});
		return item;
	}

	private JMenuItem createEmptyTelemetryMenuItem() {
		JMenuItem item = new JMenuItem(TelemetryMessages.getString("add.empty.custom.telemetry.view.action"));
		item.addActionListener(e -> addEmptyCustomTelemetry());
		return item;
	}

	private JMenuItem createProbeTelemetryMenuItem() {
		JMenuItem item = new JMenuItem(TelemetryMessages.getString("add.probe.telemetry.action"));
		item.setName(ADD_PROBE_TELEMETRY_MENU_ITEM_NAME);
		item.addActionListener(e -> {
			// Each telemetry chosen in the dialog is added once; duplicates by signature are
			// skipped in addProbeTelemetry.
			for (ProbeTelemetry telemetry : getProbeTelemetries()) {
				addProbeTelemetry(telemetry);
			}
		});
		return item;
	}

	private Collection<ProbeTelemetry> getProbeTelemetries() {
		return TelemetrySelectionDialog.collectTelemetries(this, frontend);
	}

	private TelemetryLine createTelemetryForType(TelemetryType type) {
		switch (type) {
			case MBEAN:
				return createMBeanTelemetry();
			case SCRIPT:
				return createScriptTelemetry();
		}
		// Reached only for a TelemetryType constant without a case above.
		throw new RuntimeException(type.name());
	}

	private TelemetryLine createMBeanTelemetry() {
		return MBeanChooser.selectMBeanAttribute(sessionModel, this);
	}

	private TelemetryLine createScriptTelemetry() {
		// Passing true checks the new name against the lines of the chart that is selected or
		// holds the selection.
		return probeTelemetryChooser.build(getSelectionContext(true), this);
	}

	private boolean addProbeTelemetryLine(ScriptLine line) {
		return probeTelemetryChooser.applyTo(line, getSelectionContext(true), this);
	}

	private boolean addTelemetryFromDialog(MBeanLine line) {
		if (mbeanLineChooser == null) {
			// The editor is created once with the selection context of that moment and reused for
			// later edits.
			mbeanLineChooser = new TelemetryLineEditor(getParentWindow(), sessionModel, getSelectionContext(true));
		}
		return mbeanLineChooser.showForEdit(line);
	}

	private void addEmptyCustomTelemetry() {
		ChartTelemetry telemetry = new ChartTelemetry();
		// The row is added only if the dialog was not canceled.
		if (editNewCustomTelemetry(telemetry)) {
			final TelemetryTableModel row = new TelemetryTableModel(telemetry);
			row.setExpanded(true);
			addTopLevelRow(row);
		}
	}

	private boolean editNewCustomTelemetry(ChartTelemetry telemetry) {
		if (customTelemetryEditor == null) {
			customTelemetryEditor = new TelemetryEditDialog(getParentWindow(), frontend);
		}
		customTelemetryEditor.populate(telemetry);
		// Passing false checks the chart name against every other top-level row.
		customTelemetryEditor.setNameValidator(getSelectionContext(false));
		customTelemetryEditor.setVisible(true);
		// True means the user confirmed the dialog.
		return !customTelemetryEditor.isCanceled();
	}

	@Override
	public void onTelemetryChanged(TelemetryLine telemetry) {
		TelemetryTableModel row = new TelemetryTableModel(telemetry);
		int[] selectedIndices = getSelectedRowIndices();
		// With exactly one selected row, the new line joins the top-level chart of that selection:
		// selecting line "a" under chart "CPU" walks up to "CPU" and adds the line there.
		if (selectedIndices.length == 1) {
			int selectedIndex = selectedIndices[0];
			TelemetryTableModel parent = getRow(selectedIndex);
			while (!(parent.getParent() instanceof RootExpandableRow)) {
				parent = (TelemetryTableModel) parent.getParent();
			}
			// Adding before renaming lets ensureUniqueName compare against the new row's real
			// siblings.
			getModel().addRow(parent, row);
			ensureUniqueName(row);
			getTable().expandRow(selectedIndex, true);
		} else {
			// Without a single selected target, the line gets its own custom telemetry
			ChartTelemetry customTelemetry = new ChartTelemetry();
			customTelemetry.setName(telemetry.getName());
			TelemetryTableModel parentRow = new TelemetryTableModel(customTelemetry);
			parentRow.setExpanded(true);
			parentRow.addChild(row);
			addTopLevelRow(parentRow);
			// The new wrapper chart takes the line's name, so it may need a suffix to differ from
			// existing charts.
			ensureUniqueName(parentRow);
		}
		// The new line is selected in both cases and the panel is marked modified.
		getTable().selectRow(row, true);
		modified();
	}

	private void addProbeTelemetry(ProbeTelemetry telemetry) {
		if (!containsProbeTelemetry(telemetry)) {
			TelemetryTableModel tm = new TelemetryTableModel(telemetry);
			addTopLevelRow(tm);
		}
	}

	private boolean containsProbeTelemetry(ProbeTelemetry telemetry) {
		// Matches by signature, so the same probe telemetry is never added twice as a row here.
		for (TelemetryTableModel model : getRows()) {
			TelemetryItem item = model.getItem();
			if (item instanceof ProbeTelemetry) {
				if (item.getSignature().equals(telemetry.getSignature())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean isGroupRow(int row) {
		TelemetryTableModel tm = getRow(row);
		TelemetryItem item = tm.getItem();
		// Rows whose item is a TelemetryLine, the child rows, are the ones reported as group rows
		// to the base grid.
		return item instanceof TelemetryLine;
	}

	public List<TelemetryGroup> getTelemetries() {
		List<TelemetryTableModel> rows = getRows();
		List<TelemetryGroup> telemetries = new ArrayList<>();
		for (TelemetryTableModel parentRow : rows) {
			// Every top-level item is cast to TelemetryGroup, so only group rows may sit at the
			// top level.
			TelemetryGroup parentItem = (TelemetryGroup) parentRow.getItem();
			if (parentItem instanceof ChartTelemetry) {
				// Charts get their line list rebuilt from the current child rows, capturing any
				// adds, moves or deletes; probe telemetries are returned as they are.
				setLinesFromChildren((ChartTelemetry) parentItem, parentRow);
			}
			telemetries.add(parentItem);
		}
		return telemetries;
	}

	@SuppressWarnings("unchecked")
	private void setLinesFromChildren(ChartTelemetry parentItem, TelemetryTableModel parentRow) {
		List<TelemetryLine> children = new ArrayList<>();
		// Child order in the grid becomes the line order of the chart.
		for (TelemetryTableModel child : (List<TelemetryTableModel>) parentRow.getChildren()) {
			TelemetryLine line = (TelemetryLine) child.getItem();
			children.add(line);
		}
		parentItem.setLines(children);
	}

	public boolean validateEmptyCustomTelemetries() {
		List<TelemetryTableModel> rows = getRows();
		List<TelemetryTableModel> emptyRows = new ArrayList<>();
		for (TelemetryTableModel parentRow : rows) {
			if (parentRow.getItem() instanceof ChartTelemetry) {
				if (parentRow.getChildrenCount() == 0) {
					// The first empty chart replaces the selection and later ones are added to it,
					// so all empty charts end up selected when the warning appears.
					getTable().selectRow(parentRow, emptyRows.isEmpty());

					emptyRows.add(parentRow);
				}
			}
		}

		// Any empty chart blocks saving: the user is warned and false is returned.
		if (!emptyRows.isEmpty()) {
			addRows(emptyRows);

			String s = TelemetryMessages.getString("empty.custom.telemetries.found.alert");
			String msg = TelemetryMessages.getText("empty.telemetries.found.alert", "Custom telemetries must contain at least one telemetry line.\n\n"
					+ "The selected custom telemetries are empty. Please add telemetry lines to them or remove the custom telemetries."); //$NON-NLS-1$
			DialogUtil.showMessage(this, s, msg, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public void reloadTelemetries() {
		// Line and empty-chart creation is turned off in snapshot mode.
		boolean writable = !isReadOnly();
		for (JMenuItem item : typeMenuItems) {
			item.setEnabled(writable);
		}
		List<TelemetryTableModel> parentRows = new ArrayList<>();
		List<TelemetryGroup> groups = frontend.getSessionConf().getCustomTelemetries();
		for (TelemetryGroup parentItem : groups) {
			// Rows wrap the results of copyGroup and copyLine, not the configuration's own
			// objects; edits reach the configuration only through getTelemetries.
			TelemetryItem item = parentItem.copyGroup();
			TelemetryTableModel parentRow = new TelemetryTableModel(item);
			parentRow.setExpanded(true);
			for (TelemetryLine child : parentItem.getLines()) {
				TelemetryTableModel row = new TelemetryTableModel(child.copyLine());
				parentRow.addChild(row);
			}
			parentRows.add(parentRow);
		}

		setRows(parentRows);
		// A fresh load counts as unchanged, so confirmDiscardChanges will not prompt.
		modified = false;
	}

	@Override
	protected void editSelectedRow() {
		int[] selectedIndices = getSelectedRowIndices();
		if (selectedIndices.length == 1) {
			int index = selectedIndices[0];
			TelemetryTableModel tm = getRow(index);
			TelemetryItem item = tm.getItem();
			// In read-only mode a copy is shown so that nothing is changed
			if (editItem(isReadOnly() ? item.createCopy() : item)) {
				// In snapshot mode the grid is neither refreshed nor marked modified, even if the
				// dialog was confirmed.
				if (!isReadOnly()) {
					getModel().fireTableRowsUpdated(index, index);
					modified();
				}
			}
		}
	}

	private boolean isReadOnly() {
		return frontend.getEventBus().isSnapshot();
	}

	/**
	 * Chooses the editor by item type and returns whether the user confirmed; any other item type
	 * throws.
	 */
	private boolean editItem(TelemetryItem item) {
		if (item instanceof ChartTelemetry) {
			return editNewCustomTelemetry((ChartTelemetry) item);
		}
		if (item instanceof ScriptLine) {
			return addProbeTelemetryLine((ScriptLine) item);
		}
		if (item instanceof MBeanLine) {
			return addTelemetryFromDialog((MBeanLine) item);
		}
		throw new RuntimeException(item.getClass().getName());
	}

	@Override
	protected void onRowMoved(EnumRow row) {
		super.onRowMoved(row);
		// A moved row may land next to a sibling with the same name, so it is renamed if needed.
		ensureUniqueName(row);
	}

	// Renames the row's item if its name clashes with one of its siblings
	private void ensureUniqueName(EnumRow row) {
		TelemetryTableModel model = (TelemetryTableModel) row;
		TelemetryNameRegistry ctx = new SiblingNameCollector(row.getParent(), model);
		// The row is repainted only when resolveName reports that it changed the name.
		if (TelemetryUpdater.resolveName(model.getItem(), ctx)) {
			int viewIndex = getTable().getRowIndex(row);
			getModel().fireTableRowsUpdated(viewIndex, viewIndex);
		}
	}

	@Override
	public void modified() {
		modified = true;
	}

	public boolean confirmDiscardChanges() {
		// Returns true, meaning go ahead, when nothing changed or the user confirms discarding.
		if (modified) {
			return DialogUtil.showEnumDialog(this, TelemetryMessages.getString("discard.modifications.alert"), null, DialogOption.OK, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed();
		}
		return true;
	}

	private Window getParentWindow() {
		return SwingUtilities.getWindowAncestor(this);
	}

	private TelemetryNameRegistry getSelectionContext(boolean preferSibling) {
		// With preferSibling the names come from the chart itself or from the chart holding a
		// selected line; for a chart "CPU" with lines "a" and "b", selecting line "a" collects
		// {"b"} and selecting "CPU" collects {"a", "b"}.
		TelemetryTableModel selectedRow = getSelectedRow2();
		if (preferSibling) {
			if (selectedRow != null) {
				Expandable parent = selectedRow;
				if (!(parent.getParent() instanceof RootExpandableRow)) {
					parent = parent.getParent();
				}
				return new SiblingNameCollector(parent, selectedRow);
			}
			// Without a selection no name conflicts are checked.
			return TelemetryUpdater.NO_CONFLICT_CHECK;
		}
		// Without preferSibling the names are those of all top-level rows except the selected one.
		return new SiblingNameCollector(getRootRow(), selectedRow);
	}

	/**
	 * Records the names of the parent's children, skipping the row being edited so it does not
	 * clash with its own name; a parent without children leaves the set empty.
	 */
	private static class SiblingNameCollector extends TelemetryCollector {
		@SuppressWarnings("unchecked")
		public SiblingNameCollector(Expandable parent, TelemetryTableModel selectedRow) {
			List<TelemetryTableModel> children = (List<TelemetryTableModel>) parent.getChildren();
			if (children != null) {
				for (TelemetryTableModel child : children) {
					if (child != selectedRow) {
						addUsedName(child.getItem().getName());
					}
				}
			}
		}
	}
}
