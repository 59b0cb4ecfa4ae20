package com.welneria.framework.gui.list.panel;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ScrollingList;
import com.welneria.framework.gui.list.ListEditor;
import com.welneria.framework.gui.p.action.DuplicateAction;
import com.welneria.framework.gui.p.action.EditAction;
import com.welneria.framework.gui.p.action.InsertAction;
import com.welneria.framework.gui.p.action.MoveDownAction;
import com.welneria.framework.gui.p.action.MoveUpAction;
import com.welneria.framework.gui.p.action.RemoveAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits a list of items shown in a list or table component, with buttons to add, edit, remove
 * and reorder them. Subclasses supply the component (getComponent) and keep it in step through the
 * row callbacks; they call initialize once their own fields are set.
 */
@SuppressWarnings("serial")
public abstract class ListPanel<E> extends JPanel implements ListEditor, ListSelectionListener {

	private final Component parentComponent;
	private List<E> items = new ArrayList<>();
	private boolean initialized;
	/** True while the panel itself changes rows and selection, so listeners can tell user edits apart. */
	private boolean adjusting;
	private final List<Action> actions = new ArrayList<>();
	private Action editAction;
	private Action duplicateAction;
	private Action removeAction;
	private Action moveUpAction;
	private Action moveDownAction;

	protected ListPanel(Component parentComponent) {
		super(new BorderLayout(4, 0));
		this.parentComponent = parentComponent;
	}

	/** Builds the panel; runs once. */
	public void initialize() {
		if (!initialized) {
			initialized = true;
			buildEditor();
		}
	}

	protected void buildEditor() {
		initTable();
		createActions();
		ScrollingList scrollPane = new ScrollingList(getComponent());
		configureScrollPane(scrollPane);
		add(scrollPane, BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.EAST);
		initListeners();
		updateEmptyState();
	}

	/** The component that shows the rows. */
	public abstract JComponent getComponent();

	/** Creates the row component; getComponent returns it afterwards. */
	protected void initTable() {
	}

	protected void configureScrollPane(ScrollingList scrollPane) {
	}

	protected void initListeners() {
	}

	protected abstract void refreshData();

	protected abstract int getSelectedIndex();

	protected abstract void selectIndex(int index);

	protected abstract int[] getSelectedIndices();

	protected abstract void selectRow(int index, boolean selected);

	protected abstract void onRowDeleted(int row);

	protected abstract void onRowInserted(E item, int row);

	protected abstract int getRowAt(Point location);

	/** Adds a new item, usually through addRow. */
	protected abstract void addNewItem();

	public abstract String getItemName(boolean plural);

	protected abstract String getAddActionText();

	protected abstract String getAddDescription();

	protected abstract String getDeleteAlertText(int numRows);

	protected boolean isAddAllowed() {
		return true;
	}

	protected boolean isEditAllowed() {
		return true;
	}

	protected boolean isRemoveAllowed() {
		return true;
	}

	protected boolean isMoveAllowed() {
		return true;
	}

	/** Whether the order of the rows means something, so they can be moved. */
	protected boolean isReorderable() {
		return true;
	}

	/** Whether rows can be copied; subclasses that allow it override copyItem. */
	protected boolean isDuplicateAllowed() {
		return false;
	}

	protected E copyItem(E item) {
		return item;
	}

	/** Enables or disables one row's item; the default keeps items as they are. */
	protected void setItemEnabled(E item, boolean enabled) {
	}

	public Component getParentComponent() {
		return parentComponent;
	}

	protected List<E> getItems() {
		return items;
	}

	public void setItems(List<? extends E> newItems) {
		adjusting = true;
		try {
			items = new ArrayList<>(newItems);
			refreshData();
		} finally {
			adjusting = false;
		}
		updateEmptyState();
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	public Object getSelectedValue() {
		int index = getSelectedIndex();
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/** Appends the item and selects it. */
	public void addRow(E item) {
		adjusting = true;
		try {
			items.add(item);
			int row = items.size() - 1;
			onRowInserted(item, row);
			selectIndex(row);
		} finally {
			adjusting = false;
		}
		updateEmptyState();
	}

	/** Opens the row of an item just added for editing. */
	public void addEditorRow(E item) {
		int row = items.indexOf(item);
		if (row >= 0) {
			selectRow(row, true);
		}
	}

	/** Called after the user changed the rows. */
	public void modified() {
		firePropertyChange("modified", false, true);
	}

	/** Enables the actions that fit the selection. */
	protected void updateEmptyState() {
		int[] selected = initialized ? getSelectedIndices() : new int[0];
		boolean single = selected.length == 1;
		setEnabled(editAction, single && isEditAllowed());
		setEnabled(duplicateAction, single);
		setEnabled(removeAction, selected.length > 0 && isRemoveAllowed());
		setEnabled(moveUpAction, single && selected[0] > 0);
		setEnabled(moveDownAction, single && selected[0] < items.size() - 1);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			updateEmptyState();
		}
	}

	@Override
	public void insertItem() {
		if (isAddAllowed()) {
			addNewItem();
		}
	}

	@Override
	public void editItem() {
		int index = getSelectedIndex();
		if (index >= 0 && isEditAllowed()) {
			selectRow(index, true);
		}
	}

	@Override
	public void duplicateItem() {
		int index = getSelectedIndex();
		if (index >= 0) {
			addRow(copyItem(items.get(index)));
			modified();
		}
	}

	@Override
	public void removeItems() {
		int[] selected = getSelectedIndices();
		if (selected.length == 0 || !isRemoveAllowed()) {
			return;
		}
		DialogOption option = AppContext.getInstance().showChoiceAlert(this, getDeleteAlertText(selected.length), null,
				DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE);
		if (option != DialogOption.YES) {
			return;
		}
		int[] rows = selected.clone();
		java.util.Arrays.sort(rows);
		adjusting = true;
		try {
			for (int i = rows.length - 1; i >= 0; i--) {
				items.remove(rows[i]);
				onRowDeleted(rows[i]);
			}
			if (!items.isEmpty()) {
				selectIndex(Math.min(rows[0], items.size() - 1));
			}
		} finally {
			adjusting = false;
		}
		updateEmptyState();
		modified();
	}

	@Override
	public void moveUp() {
		move(-1);
	}

	@Override
	public void moveDown() {
		move(1);
	}

	@Override
	public void setSelectedEnabled(boolean enabled) {
		int[] selected = getSelectedIndices();
		for (int row : selected) {
			setItemEnabled(items.get(row), enabled);
		}
		if (selected.length > 0) {
			refreshData();
			modified();
		}
	}

	private void move(int delta) {
		int index = getSelectedIndex();
		int target = index + delta;
		if (index < 0 || target < 0 || target >= items.size()) {
			return;
		}
		adjusting = true;
		try {
			Collections.swap(items, index, target);
			refreshData();
			selectIndex(target);
		} finally {
			adjusting = false;
		}
		updateEmptyState();
		modified();
	}

	private void createActions() {
		if (isAddAllowed()) {
			actions.add(new InsertAction(this, getAddActionText(), getAddDescription()));
		}
		if (isEditAllowed()) {
			editAction = new EditAction(this, Messages.getString("edit.action"), Messages.getString("edit.description"));
			actions.add(editAction);
		}
		if (isAddAllowed() && isDuplicateAllowed()) {
			duplicateAction = new DuplicateAction(this, Messages.getString("duplicate.action"), Messages.getString("duplicate.description"));
			actions.add(duplicateAction);
		}
		if (isRemoveAllowed()) {
			removeAction = new RemoveAction(this);
			actions.add(removeAction);
		}
		if (isMoveAllowed() && isReorderable()) {
			moveUpAction = new MoveUpAction(this);
			moveDownAction = new MoveDownAction(this);
			actions.add(moveUpAction);
			actions.add(moveDownAction);
		}
	}

	private JComponent createButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (Action action : actions) {
			JButton button = new JButton(action);
			button.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(button);
		}
		return panel;
	}

	private static void setEnabled(Action action, boolean enabled) {
		if (action != null) {
			action.setEnabled(enabled);
		}
	}
}
