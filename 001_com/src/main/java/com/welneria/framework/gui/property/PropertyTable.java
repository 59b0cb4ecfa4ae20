/*
 * A table of PropertyItem rows in which only values can be edited and each override can be reset
 * to its default. Adding, removing, moving and sorting are off. Three toolbar actions edit the
 * value, reset the selection, and reset all rows after confirmation. The value column gets a
 * renderer that draws a Reset button left of overridden values, and an editor with its own Reset
 * button bound to Alt+R. Clicks on the rendered button are caught in cellClicked by comparing the
 * click position with the button width the renderer recorded. modified refreshes action states
 * before passing the change on.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.InlineButtons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.menu.ContentElement;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.welneria.framework.gui.table.row.OwnedTable;
import com.welneria.framework.gui.table.row.RowTableModelBase;
import com.welneria.framework.util.ModificationListener;
import com.jidesoft.grid.ContextSensitiveCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class PropertyTable<R extends PropertyItem> extends RowTableModelBase<R> {

	/**
	 * Alt+R, bound to the Reset button inside the value editor.
	 */
	public static final KeyStroke resetKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK);
	
	private final ModificationListener listener;

	private EditAction editAction;
	private ResetAction resetAction;
	private ResetAllAction resetAllAction;
	/**
	 * Preferred size of the first Reset button rendered; null until one is drawn, and cellClicked
	 * ignores clicks until then.
	 */
	private Dimension resetButtonSize;

	public PropertyTable(JComponent owner, ModificationListener listener) {
		super(owner);
		this.listener = listener;
	}

	@Override
	public ColumnDefinition[] getColumns() {
		return PropertyColumn.values();
	}

	protected abstract String getResetTitle();

	protected boolean confirmReset() {
		// True only when the user picks the first option, Yes.
		return AppContext.getInstance().showChoiceAlert(this, Messages.getString("confirm.reset.alert"), getResetTitle(), DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).isFirstOption();
	}

	@Override
	protected boolean isAddSupported() {
		return false;
	}

	@Override
	protected boolean isRemoveSupported() {
		return false;
	}

	@Override
	protected boolean isMoveSupported() {
		return false;
	}

	@Override
	protected void createActions() {
		super.createActions();
		// The three actions are created here because registerActions and updateActions use them
		// directly.
		this.editAction = new EditAction();		
		this.resetAction = new ResetAction();
		this.resetAllAction = new ResetAllAction();
	}

	@Override
	protected void registerActions(ContentElement callback) {
		super.registerActions(callback);
		callback.add(editAction, ContentElement.PRIORITY_NORMAL);		
		callback.add(resetAction, ContentElement.PRIORITY_NORMAL);
		callback.add(resetAllAction, ContentElement.PRIORITY_NORMAL);	
	}
	
	@Override
	protected void setupTable() {
		super.setupTable();
		OwnedTable table = getTable();
		int valueColumn = PropertyColumn.VALUE.ordinal();
		// Any change to the column selection snaps it back to the value column, so only value
		// cells are selected.
		table.getColumnModel().getSelectionModel().addListSelectionListener(eve -> {
			table.getColumnModel().getSelectionModel().setSelectionInterval(valueColumn, valueColumn);
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int rowIndex = table.getSelectedRow();
				// Enter edits the value of the lowest selected row and is consumed so the table's
				// own Enter handling does not run. Space resets every selected row, but only if
				// that lowest row has an override.
				if (rowIndex > -1) {
					int keyCode = e.getKeyCode();
					if (keyCode == KeyEvent.VK_ENTER) {												
							table.editCellAt(rowIndex, valueColumn);
							e.consume();						
					} else if (keyCode == KeyEvent.VK_SPACE && getRow(rowIndex).hasOverride()) {
						resetSelected();
					}
				}

			}
		});		
	}

	@Override
	protected void updateActions() {
		super.updateActions();
		int[] selectedRows = getTable().getSelectedRows();
		// actions apply only when exactly one row with an override is selected
		boolean oneSelected = selectedRows.length == 1 && getRow(selectedRows[0]).hasOverride();
		// The edit action stays enabled either way; only its label follows the selection.
		editAction.updateLabel(oneSelected);
		resetAction.setEnabled(oneSelected);	
		// Reset all depends only on whether any row is overridden, not on the selection.
		resetAllAction.setEnabled(hasOverriddenRows());
	}
	
	private boolean hasOverriddenRows() {
		int rowCount = getTableModel().getRowCount();
		for (int i = 0; i < rowCount; i++) {
			if (getRow(i).hasOverride()) {
				return true;
			}
		}
		return false;
	}

	public class EditAction extends ToolbarAction {	
		public EditAction() {
			// Starts with the label used for a row without an override.
			updateLabel(false);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {				
			OwnedTable table = getTable();
			// With no selection getSelectedRow is -1, which JTable.editCellAt rejects without
			// editing.
			table.editCellAt(table.getSelectedRow(), PropertyColumn.VALUE.ordinal());		
		}

		public void updateLabel(boolean overridden) {
			// Uses the edit.action text for an overridden row and override.action otherwise.
			setLabel(overridden ? Messages.getString("edit.action") : Messages.getString("override.action"));		
		}
	}

	public class ResetAction extends ToolbarAction {
		public ResetAction() {
			setLabel(Messages.getString("reset.to.default.action"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			resetSelected();
		}		
	}

	public class ResetAllAction extends ToolbarAction {
		public ResetAllAction() {
			setLabel(Messages.getString("reset.all.to.default.action"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (confirmReset()) {
				// Each row's setOverrideValue notifies its owner on its own, then the whole table
				// is repainted once at the end.
				for (int i=0;i < getTableModel().getRowCount(); ++i) {
					getRow(i).setOverrideValue(null);
				}
				getTableModel().fireTableDataChanged();
			}
		}		
	}

	@Override
	public String getColumnDescription(int col) {
		// The column index is mapped to the enum by ordinal, so the model's column order must
		// match PropertyColumn's declaration order.
		return switch (PropertyColumn.values()[col]) {
		case NAME -> getNameColumnText();
		case VALUE -> getValueColumnText();
		};
	}

	/**
	 * Subclasses may supply descriptive text for each column; null by default.
	 */
	protected String getNameColumnText() {
		return null;
	}

	protected String getValueColumnText() {
		return null;
	}

	@Override
	protected boolean isSortable() {
		return false;
	}

	@Override
	public boolean cellClicked(int rowIndex, int colIndex, MouseEvent eve, Rectangle bounds) {
		// The rendered Reset button sits at the left edge of the cell. Example: for a cell
		// starting at x=200 with a button 50 wide, clicks at 201 to 249 reset the row, while
		// clicks at 200 or 250 do not. Returning true marks the click as handled.
		if (colIndex == PropertyColumn.VALUE.ordinal() && resetButtonSize != null && getRow(rowIndex).hasOverride()) {
			int x = eve.getPoint().x;
			if (x > bounds.x && x < bounds.x + resetButtonSize.width) {
				resetRow(rowIndex);
				return true;
			}
		}
		return false;
	}

	@Override
	public void modified() {
		// update action states whenever the item value is changed
		updateActions();
		// The outer listener is told only after the action states have been refreshed.
		listener.modified();
	}


	@Override
	protected TableCellRenderer createRenderer(ColumnInfo def) {
		// Matched by identity against the ColumnInfo held by the enum constant.
		if (def == PropertyColumn.VALUE.getColumnInfo()) {
			return new ResetCellRenderer();
		}
		return super.createRenderer(def);
	}
	

	@Override
	protected TableCellEditor createEditor(ColumnInfo def) {
		if (def == PropertyColumn.VALUE.getColumnInfo()) {
			return createValueEditor();
		}
		return super.createEditor(def);
	}
	
	/**
	 * Subclasses may override this to supply a different value editor.
	 */
	protected TableCellEditor createValueEditor() {
		return new ResetCellEditor();
	}
	
	protected void resetSelected() {
		// Resets every selected row, even though the Reset action is enabled only for a single
		// overridden row.
		for (int rowIndex: getTable().getSelectedRows()) {
			resetRow(rowIndex);
		}
	}

	private void resetRow(int rowIndex) {
		// Any edit in progress is ended first, so clearing the override is the last change applied
		// to the row.
		stopEditing();
		getRow(rowIndex).setOverrideValue(null);
		// Only the reset row is repainted.
		getTableModel().fireTableRowsUpdated(rowIndex, rowIndex);
	}
	
	private class ResetCellRenderer extends ContextSensitiveCellRenderer {
		/**
		 * The foreground at construction is kept for overridden values; other values use
		 * TextColors.INACTIVE.
		 */
		private Color defaultForeground;

		public ResetCellRenderer() {
			defaultForeground = getForeground();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JPanel panel = new JPanel(new BorderLayout());
			// The inner renderer is always told the cell has no focus.
			panel.add(super.getTableCellRendererComponent(table, value, isSelected, false, row, column), "Center");
			panel.setOpaque(true);
			// The panel copies the background the super call just set for this row and selection.
			panel.setBackground(getBackground());

			boolean overridden = getRow(row).hasOverride();
			if (overridden) {
				InlineButtons.InlineButton button = InlineButtons.createButton("Reset");
				// The size is recorded once and shared with cellClicked's hit test; later buttons
				// are assumed to be the same size.
				if (resetButtonSize == null) {
					// just take any size
					resetButtonSize = button.getPreferredSize();
				}
				panel.add(button, "West");
			}
			if (!isSelected) {
				// Selected rows keep the foreground set by the super call.
				setForeground(overridden ? defaultForeground : TextColors.INACTIVE);
			}
			return panel;
		}
	}
	
	private class ResetCellEditor extends FocusSelectingTextFieldEditor {
		public ResetCellEditor() {			
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The text field editor is wrapped in a panel so a Reset button can sit to its left.
			JPanel panel = wrapInPanel((Component) super.getTableCellEditorComponent(table, value, isSelected, row, column));			
			addResetButton(row, getTextField(), panel);
			return panel;
		}			
	}
	
	protected void addResetButton(int row, JTextField text, JPanel panel) {
		if (getRow(row).hasOverride()) {
			// Clicking the button or pressing Alt+R resets every selected row, not only the row
			// being edited.
			panel.add(InlineButtons.createTextFieldButton("Reset", text, resetKeyStroke, "Reset the current value to its default", (eve) -> resetSelected()), "West");		
		}
	}
}
