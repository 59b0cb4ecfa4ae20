/*
 * Lets the user delete the highlighted entry of an open combo box popup with the Delete key. The
 * static attach methods add a handler to the combo box's editor component. Two subclasses supply
 * the popup state, the popup list and the model, one for a plain JComboBox and one for a
 * ListComboBox. keyPressed removes the entry, fixes the selection and then notifies an optional
 * RemovalListener.
 */
package com.sylanex.widgets;

import com.jidesoft.combobox.ListComboBox;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.MutableComboBoxModel;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Key handler that removes the selected popup item of a combo box when Delete is pressed.
 */
public abstract class ComboBoxUtils extends KeyAdapter {

	public interface RemovalListener {
		void onRemove(int removedIndex);
	}

	private RemovalListener listener;

	/**
	 * The listener sits on the editor component, so it only sees keys while that component has
	 * focus; the model must be a MutableComboBoxModel or removal fails with a ClassCastException.
	 */
	public static void attachToComboBox(JComboBox combo, RemovalListener lis) {
		Component field = combo.getEditor().getEditorComponent();
		field.addKeyListener(new ComboKeyHandler(combo, lis));
		verifyModel(combo.getModel());
	}

	public static void attachToListComboBox(ListComboBox combo, RemovalListener lis) {
		Component field = combo.getEditor().getEditorComponent();
		field.addKeyListener(new ListComboKeyHandler(combo, lis));
		verifyModel(combo.getModel());
	}

	private static void verifyModel(ComboBoxModel model) {
		if (model instanceof PreferredHistoryModel) {
		}
	}

	protected ComboBoxUtils(RemovalListener listener) {
		this.listener = listener;
	}

	private static class ComboKeyHandler extends ComboBoxUtils {

		private JComboBox comboBox;

		private ComboKeyHandler(JComboBox combo, RemovalListener lis) {
			super(lis);
			this.comboBox = combo;
		}

		@Override
		protected boolean isPopupShown() {
			return comboBox.isPopupVisible();
		}

		@Override
		protected JList getList2() {
			MenuElement[] selection = MenuSelectionManager.defaultManager().getSelectedPath();
			// Relies on the open combo popup being the last element of the current menu selection
			// path.
			return ((ComboPopup) selection[selection.length - 1]).getList();
		}

		@Override
		protected MutableComboBoxModel getComboModel() {
			return (MutableComboBoxModel) comboBox.getModel();
		}
	}

	private static class ListComboKeyHandler extends ComboBoxUtils {

		private ListComboBox listComboBox;

		public ListComboKeyHandler(ListComboBox combo, RemovalListener b) {
			super(b);
			this.listComboBox = combo;
		}

		@Override
		protected MutableComboBoxModel getComboModel() {
			return (MutableComboBoxModel) listComboBox.getModel();
		}

		@Override
		protected JList getList2() {
			return listComboBox.getList();
		}

		@Override
		protected boolean isPopupShown() {
			return listComboBox.isPopupVisible();
		}
	}

	/**
	* Processes Key.Delete and removes the selected item from the combo box model.
	*
	*/
	@Override
	public void keyPressed(KeyEvent event) {
		// Returning without consuming leaves the key to the editor's own handling while the popup
		// is closed.
		if (!isPopupShown())
			return;
		int keyCode = event.getKeyCode();

		if (keyCode != KeyEvent.VK_DELETE)
			return;
		JList list = getList2();
		int selectedIndex = list.getSelectedIndex();
		if (selectedIndex >= 0) {
			MutableComboBoxModel model = getComboModel();
			model.removeElementAt(selectedIndex);
			// After the last item is removed, the selection moves up one; for example, deleting
			// index 2 of three items leaves size 2, so index 1 is selected. Deleting the only item
			// keeps index 0.
			if (list.getModel().getSize() == selectedIndex && selectedIndex > 0)
				selectedIndex--;
			list.setSelectedIndex(selectedIndex);
			event.consume();
			if (listener != null) {
				// The listener receives the index selected after removal, which is the adjusted
				// index when the last item was removed.
				listener.onRemove(selectedIndex);
			}
		}
	}

	protected abstract JList getList2();

	protected abstract boolean isPopupShown();

	protected abstract MutableComboBoxModel getComboModel();
}
