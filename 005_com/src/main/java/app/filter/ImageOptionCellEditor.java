package app.filter;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.AbstractCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
Manages user-interaction in the selection of image options
as they are presented in a table.
<p>
If the associated option item has any choices, the cell editor
will display them within a popup menu.  Otherwise, if browsing is allowed,
the popup is asked to browse for a file immediately.
*/
class ImageOptionCellEditor 
	extends AbstractCellEditor
	implements TableCellEditor, ImagePopupMenu.SelectionListener {
	private Object value;
	private Translator strings;
	private JTable table;
	private int row;
	private int column;
	private OptionSource options;
	/**
	 * While true, stopCellEditing refuses, so the table cannot commit before the user chooses.
	 */
	private boolean popupShowing = false;
	/**
	Defers display of the image choices until after the editor
	component has been returned.
	*/
	private Runnable showPopupTask;

	/**
	Constructs a cell editor for the specified option.
	@param options the option to edit
	@param strings the string resources of the application
	*/
	ImageOptionCellEditor(OptionSource options, Translator strings) {
		super ();

		this.options = options;
		this.strings = strings;
		// One task is made here and reused for every edit.
		showPopupTask = new Runnable () {
			public void run () {
				showPopup ();
			}
		};
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(
		JTable table,
		Object value,
		boolean selected, 
		int row,
		int column) {

		this.table = table;
		this.row = row;
		this.column = column;

		TableCellRenderer renderer = (TableCellRenderer)
			this.options.get(ComboBoxSupport.RENDERER_KEY);

		Component c = null;
		// The original value is kept so getCellEditorValue returns it until a choice replaces it.
		this.value = value;
		// The renderer's component serves as the editor, so the cell looks unchanged while the
		// popup is up.
		if (renderer != null)
			c = renderer.getTableCellRendererComponent(
				table,
				value,
				selected,
				false,
				row,
				column
			);
		else
			c = new DefaultTableCellRenderer ().getTableCellRendererComponent(
				table,
				value,
				selected,
				false,
				row,
				column
			);
		
		// The popup is deferred until after the table has installed this editor component.
		SwingUtilities.invokeLater(this.showPopupTask);
		return c;
	}

	void showPopup() {
		boolean popupItems = this.options.getModel().getChoices().size() > 0;
		// Set before the popup is built, so stopCellEditing is blocked from here on.
		this.popupShowing = true;
		ImagePopupMenu popup = new ImagePopupMenu (
			this.options,
			this.table,
			this.table.getCellRect(row, column, true),
			this.strings
		);
		popup.addListener (this);

		// show the options, if any
		if (popupItems) {
			JPopupMenu view = popup.getPopupMenu();
			Rectangle cell = this.table.getCellRect(row, column, true);
			// The menu opens at the top-left corner of the edited cell.
			view.show(this.table, cell.x, cell.y);
		}
			// no options but user browsing is allowed
		else if (
			((Boolean) this.options.get("ImageOptionItem.allowBrowse")).booleanValue()
		) {
			// There is no menu to pass when browsing directly.
			popup.chooseFile((JPopupMenu) null);
		}
	}

	/**
	 Returns focus to the table, if there is one.
	 */
	private void focusTable () {
		if (this.table != null)
			this.table.requestFocus ();
	}

	public void onSelected(JPopupMenu menu, Object value) {
		this.value = value;
		// The flag must be cleared before stopCellEditing, or that call returns false.
		this.popupShowing = false;

		if (menu != null)
			menu.setVisible(false);
		stopCellEditing ();

		// The choice is also written straight into the table at the edited cell.
		this.table.setValueAt(value, row, column);
		focusTable ();
	}
	public void onCanceled() {
		this.popupShowing = false;
		cancelCellEditing ();
		focusTable ();
	}

	public boolean stopCellEditing() {
		if (this.popupShowing == false)
			return super.stopCellEditing();
		else
			return false;
	}
	
	public void cancelCellEditing() {
		// Cancelling always succeeds, even while the popup is showing.
		this.popupShowing = false;
		super.cancelCellEditing();
	}
}
