/*
 * A dialog that lists items, optionally filtered through a JIDE filter field, and enables its OK
 * button only while something is selected. The constructor stores its arguments and, unless
 * shouldInitialize says otherwise, runs the inherited initDialog. createButtons builds the list,
 * scroll pane, prompt label and filter field, and computeSize and addListeners use them, so those
 * fields exist only after createButtons has run. Subclasses change the selection mode, disposal,
 * extra rows and controls, header, filter and double-click through the protected hooks.
 */
package com.welneria.framework.gui;

import com.jidesoft.list.QuickListFilterField;
import com.welneria.framework.gui.quicksearch.QuickSearchList;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

import net.miginfocom.swing.MigLayout;

public class ListSelectionDialog<E> extends AbstractDialog {
	private int width, height;
	private JList<E> list;
	private List<E> items;
	private JScrollPane scrollPane;
	private QuickListFilterField filterField;
	private String title, prompt;
	private JLabel promptLabel;
	
	public ListSelectionDialog(Window parent, List<E> items, String title, String prompt, int width, int height) {
		super(parent);
		init(items, title, prompt, width, height);
	}
	
	protected String getDialogTitle() {
		return title;
	}
	
	public E getSelectedValue() {
		return list.getSelectedValue();
	}
	
	public List<E> getSelectedValues() {
		return list.getSelectedValuesList();
	}
	
	public void setPrompt(String prompt) {
		promptLabel.setText(prompt);
	}
	
	/**
	 * Showing installs a fresh selection model, which clears any earlier selection and starts in
	 * multiple-interval mode, so the mode is set again; the list then scrolls to its top and OK is
	 * re-evaluated. Hiding a visible dialog also disposes it when shouldDisposeOnHide allows;
	 * hiding one that is already hidden only passes false on.
	 */
	public void setVisible(boolean show) {
		if(show || !isVisible()) {
			if(show) {
				list.setSelectionModel(new DefaultListSelectionModel());
				list.setSelectionMode(getSelectionMode());
				list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				getOkButton().setEnabled(hasSelection());
				setBounds(getDialogBounds());
			}
			super.setVisible(show);
		} else {
			super.setVisible(false);
			if(shouldDisposeOnHide()) {
				dispose();
			}
		}
	}
	
	/**
	 * Items go into the underlying DefaultListModel; with the filter on, the list shows the
	 * filter's display model, which is refreshed so it reflects the new contents.
	 */
	public void setItems(List<E> list) {
		DefaultListModel<E> model = getListModel();
		model.removeAllElements();
		for(E o: list) {
			model.addElement(o);
		}
		if(isFilterEnabled()) {
			filterField.getDisplayListModel().refresh();
		}
	}
	
	protected JList<E> getList() {
		return list;
	}
	
	@SuppressWarnings("unchecked")
	protected DefaultListModel<E> getListModel() {
		// With the filter on, the list's own model is the filter's display model, so the editable
		// source model is taken from the filter field instead.
		if(filterField == null) {
			return (DefaultListModel<E>)list.getModel();
		} else {
			return (DefaultListModel)filterField.getListModel();
		}
	}
	
	protected int getSelectionMode() {
		return ListSelectionModel.SINGLE_SELECTION;
	}
	
	protected boolean shouldDisposeOnHide() {
		return true;
	}
	
	protected int getBaseWidth() {
		return width;
	}
	
	protected int getBaseHeight() {
		return height;
	}
	
	protected String getExtraRowConstraints() {
		return "";
	}
	
	protected String getBottomConstraints() {
		return "[]";
	}
	
	protected void wrapWithToolBar(JPanel panel) {}
	
	private void init(List<E> items, String title, String prompt, int width, int height) {
		this.items = items;
		this.title = title;
		this.prompt = prompt;
		this.width = width;
		this.height = height;
		if(shouldInitialize()) {
			initDialog();
		}
	}
	
	protected boolean shouldInitialize() {
		return true;
	}
	
	protected JComponent computeSize() {
		// Rows are the prompt row, any extra rows, the growing list row, an optional filter row
		// and the bottom rows; with the default hooks and the filter on, the row string is
		// [][grow][][].
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]" + getExtraRowConstraints() + "[grow]" + (isFilterEnabled() ? "[]" : "") + getBottomConstraints()));
		// split lets the header and the extra controls share the prompt's row, and gapleft push
		// moves the header to the right edge.
		panel.add(promptLabel, "split, aligny center");
		
		JComponent header = getHeaderComponent();
		if(header != null) {
			
			panel.add(header, "gapleft push");
		}
		
		addExtraControls(panel);
		
		panel.add(scrollPane, "newline, grow");
		JLabel label = new JLabel("Type into the list to start search");
		label.setEnabled(false);
		panel.add(label);
		
		if(isFilterEnabled()) {
			panel.add(new JLabel("Filter: "), "split, sgx label");
			panel.add(filterField, "growx, wrap");
		}
		wrapWithToolBar(panel);
		return panel;
	}
	
	protected void addExtraControls(JPanel panel) {}
	
	@SuppressWarnings("unchecked")
	protected void createButtons() {
		super.createButtons();
		
		list = new QuickSearchList(new DefaultListModel());
		list.setSelectionMode(getSelectionMode());
		scrollPane = new JScrollPane(list);
		getOkButton().setEnabled(false);
		promptLabel = new JLabel(prompt);
		
		if(isFilterEnabled()) {
			// The filter wraps the list's original DefaultListModel, and the list then shows the
			// filter's display model instead.
			filterField = new QuickListFilterField(list.getModel());
			list.setModel(filterField.getDisplayListModel());
		}
		
		// Items are loaded only after the filter is in place, so getListModel returns the source
		// model behind it.
		if(items != null) {
			setItems(items);
		}
	}
	
	protected void addListeners() {
		super.addListeners();
		
		list.addListSelectionListener((ListSelectionEvent e) -> {
			getOkButton().setEnabled(hasSelection());
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click while a row is selected calls the inherited initialize(), unless
				// isDoubleClickToConfirm returns false.
				if(isDoubleClickToConfirm() && e.getClickCount() == 2 && list.getSelectedIndex() > -1) {
					initialize();
				}
			}
		});
	}
	
	protected boolean isDoubleClickToConfirm() {
		return true;
	}
	
	protected boolean hasSelection() {
		// getSelectedIndex returns -1 when nothing is selected.
		return list.getSelectedIndex() > -1;
	}
	
	protected JComponent getHeaderComponent() {
		return null;
	}
	
	protected boolean isFilterEnabled() {
		return true;
	}
}
