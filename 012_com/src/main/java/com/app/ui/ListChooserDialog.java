/*
 * Shows a message above a searchable list and returns what the user picked. init stores the
 * constructor arguments before building, because createButtons reads items and message while
 * creating the list, scroll pane and message label. createContentComponent lays out those
 * components, so they must exist before it runs. Each showing resets the selection, scrolls to the
 * top and centers the dialog, and hiding a visible dialog disposes it by default.
 */
package com.app.ui;

import com.app.ui.cells.QuickSearchList2;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ListChooserDialog<E> extends OkCancelDialog {

	/**
	 * Picks the constructor that matches the owner's type; any other owner, including null, throws
	 * a RuntimeException.
	 */
	public static <E> ListChooserDialog create(Window owner, List<E> items, String title, String messageString, int width, int height) {
		ListChooserDialog dialog;
		if (owner instanceof CascadeFrame) {
			dialog = new ListChooserDialog((CascadeFrame) owner, items, title, messageString, width, height);
		} else if (owner instanceof BaseDialog) {
			dialog = new ListChooserDialog((BaseDialog) owner, items, title, messageString, width, height);
		} else {
			throw new RuntimeException("owner must be a CustomFrame or CustomDialog");
		}
		return dialog;
	}

	private JList list;

	private List<E> items;

	private JScrollPane scrollPane;

	private String title;

	private String message;

	private JLabel messageLabel;

	private int width;

	private int height;

	protected ListChooserDialog(CascadeFrame owner, List<E> items, String title, String message, int width, int height) {
		super(owner);
		init(items, title, message, width, height);
	}

	protected ListChooserDialog(BaseDialog owner, List<E> items, String title, String message, int width, int height) {
		super(owner);
		init(items, title, message, width, height);
	}

	protected String getHelpKey() {
		return null;
	}

	protected String getDialogTitle() {
		return title;
	}

	public E getSelectedItem() {
		return (E) list.getSelectedValue();
	}

	/**
	 * Copies the selected values, in index order, into a new list; with no selection the result is
	 * empty.
	 */
	public List<E> getSelectedItems() {
		Object[] values = list.getSelectedValues();
		List result = new ArrayList<E>(values.length);
		for (Object value : values) {
			result.add(value);
		}
		return result;
	}

	public void setMessage(String string) {
		messageLabel.setText(string);
	}

	/**
	 * The first branch covers showing, and also hiding an already hidden dialog, which only calls
	 * the superclass; only hiding a visible dialog can dispose it.
	 */
	public void setVisible(boolean visible) {
		if (visible || !isVisible()) {
			if (visible) {
				// A new selection model drops the previous selection, and the mode is set again
				// because the model was replaced.
				list.setSelectionModel(new DefaultListSelectionModel());
				list.setSelectionMode(getSelectionMode());
				list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				setBounds(getCenteredBounds());
			}
			super.setVisible(visible);
		} else {
			super.setVisible(visible);
			if (isDisposeOnClose()) {
				dispose();
			}
		}
	}

	/**
	 * Replaces the whole model instead of editing it, so the current selection is cleared along
	 * with the old model.
	 */
	public void setItems(List<E> items) {
		DefaultListModel model = new DefaultListModel();
		for (E item : items) {
			model.addElement(item);
		}
		list.setModel(model);
	}

	protected JList getList() {
		return list;
	}

	protected DefaultListModel getListModel() {
		return (DefaultListModel) list.getModel();
	}

	protected int getSelectionMode() {
		return ListSelectionModel.SINGLE_SELECTION;
	}

	protected boolean isDisposeOnClose() {
		return true;
	}

	protected int getPreferredWidth() {
		return width;
	}

	protected int getPreferredHeight() {
		return height;
	}

	protected void customizePanel(JPanel contentPanel) {
	}

	/**
	 * Fields are set before buildDialog because createButtons reads items and message; when
	 * isAutoBuild returns false, nothing is built here.
	 */
	private void init(List<E> items, String title, String message, int width, int height) {
		this.items = items;
		this.title = title;
		this.message = message;
		this.width = width;
		this.height = height;
		if (isAutoBuild()) {
			buildDialog();
		}
	}

	protected boolean isAutoBuild() {
		return true;
	}

	protected JComponent createContentComponent() {
		// One growing column and three rows, the middle one growing; the label and the optional
		// extra component share the first row through split, and the scroll pane fills the next
		// row.
		JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow][]"));
		contentPanel.add(messageLabel, "split");

		JComponent extraComponent = createExtraComponent();
		if (extraComponent != null) {
			contentPanel.add(extraComponent, "gapleft n:n:n");
		}

		contentPanel.add(scrollPane, "newline, grow, wrap");

		customizePanel(contentPanel);
		return contentPanel;
	}

	protected void createButtons() {
		super.createButtons();

		if (items != null) {
			list = new QuickSearchList2(items.toArray());
		} else {
			list = new QuickSearchList2(new DefaultListModel());
		}

		list.setSelectionMode(getSelectionMode());
		scrollPane = new JScrollPane(list);

		// Starts disabled because no row is selected yet; the selection listener added in
		// addListeners enables it.
		getOkButton().setEnabled(false);

		messageLabel = new JLabel(message);
	}

	protected void addListeners() {
		super.addListeners();

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				getOkButton().setEnabled(list.getSelectedIndex() > -1);
			}
		});

		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (list.getSelectedIndex() > -1) {
						onCancel();
					}
				}
			}
		});
	}

	protected JComponent createExtraComponent() {
		return null;
	}

}
