/*
 * Implements SelectableList's view hooks with an ItemList over a SelectorListModel that mirrors
 * the backing item list index for index. createListPanel builds the model and list before the
 * superclass panel, refreshItems copies the backing list into the model, and insert, remove and
 * set change the list and the model at the same index. Selection is read from and written to the
 * list's selection model, double clicks on a cell run the edit action, and a FindAction starts
 * quick search.
 */
package com.welneria.framework.gui.list;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.quicksearch.CellRenderer;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.ItemList;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

/**
 * A list editor panel backed by a JList; double clicks invoke the edit action.
 *
 * @param <E>
 */
public abstract class SelectorList<E> extends SelectableList<E> implements QuickSearchListener, ListSelectionListener {
	public static final String DEFAULT_LIST_NAME = "selectorList";
	/**
	 * An empty rectangle at the origin; scrolling it into view moves the list to its top.
	 */
	private static final Rectangle ZERO_RECT = new Rectangle(0, 0, 0, 0);

	private SelectorListModel<E> model;
	private ItemList list;
	private FindAction findAction;
	
	protected SelectorList(Component parent) {
		super(parent);
	}
	
	public void requestListFocus(){
		list.requestFocus();
	}
	
	public void addSelectionListener(ListSelectionListener l) {
		list.addListSelectionListener(l);
	}

	public void setSelectedItem(E item) {
		if (item == null)
			list.clearSelection();
		else{
			list.setSelectedValue(item, true);
		}
	}
	
	public void ensureVisible(int index) {
		list.ensureIndexIsVisible(index);
	}

	/**
	 * Both must change together: the view shows the model, while the other methods read the
	 * backing list.
	 */
	protected void setItemAt(E item, int index) {
		getItemList().set(index, item);
		model.set(index, item);
	}

	protected abstract CellRenderer createCellRenderer();

	@Override
	protected void refreshItems() {
		model.clear();
		for(E item : getItemList()) {
			model.addElement(item);
		}

		// the following code ensures the list scrolls to the top,
		// on the event dispatch thread.
		Runnable notifyListImPresent = new Runnable() {
			@Override
			public void run() {
				list.scrollRectToVisible(ZERO_RECT);
			}
		};

		// Swing components belong on the event dispatch thread, so calls from other threads defer
		// the scroll.
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(notifyListImPresent);
		} else {
			notifyListImPresent.run();
		}
	}
	
	protected void setSelectionModel(ListSelectionModel model) {
		list.setSelectionModel(model);
	}

	@Override
	public JComponent getListComponent() {
		return list;
	}

	@Override
	protected int getLeadIndex() {
		return list.getSelectionModel().getLeadSelectionIndex();
	}
	
	@Override
	protected void setLeadIndex(int index) {
		list.getSelectionModel().setLeadSelectionIndex(index);
	}

	@Override
	protected int[] getSelectedIndices2() {
		return list.getSelectedIndices();
	}
	
	protected int getMaxIndex() {
		return list.getSelectionModel().getMaxSelectionIndex();
	}

	protected int getMinIndex() {
		return list.getSelectionModel().getMinSelectionIndex();
	}

	@Override
	protected void setIndexSelected(int index, boolean selected) {
		// selected false adds the index to the selection unless the list allows only one item;
		// true, or single selection mode, replaces the selection. Either way the row is scrolled
		// into view.
		if(!selected && list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
			list.addSelectionInterval(index, index);
		} else {
			list.setSelectedIndex(index);
		}
		list.ensureIndexIsVisible(index);
	}
	
	@Override
	protected void removeItemAt(int index) {
		model.remove(index);
	}

	@Override
	protected void insertItemAt(E item, int index) {
		model.insertElementAt(item, index);
	}

	@Override
	protected int indexAt(Point p) {
		int index = list.locationToIndex(p);
		
		// locationToIndex returns the nearest cell even for points below the last one, so the
		// bounds check turns clicks on empty space into -1.
		if(index > -1 && !list.getCellBounds(index, index).contains(p)) {
			index = -1;
		}
		
		return index;
	}
	
	@Override
	protected void createListPanel() {
		// The model and list are built before super.createListPanel() so they exist for anything
		// it calls.
		model = new SelectorListModel<E>();
		list = new ItemList(model);
		list.setCellRenderer(createCellRenderer());
		list.setSelectionMode(getSelectionMode());
		list.setName(getListName());
		super.createListPanel();
	}
	
	protected String getListName() {
		return DEFAULT_LIST_NAME;
	}
	
	protected int getSelectionMode() {
		return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	}
	
	@Override
	protected void addMouseListeners() {
		super.addMouseListeners();
		list.addListSelectionListener(this);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int cc = e.getClickCount();
				
				// Only double clicks that land on a cell count.
				if (cc == 2 && indexAt(e.getPoint()) >= 0) {
					onDoubleClick();
				}
			}
		});
	}
	
	protected void onDoubleClick() {		
		if(hasEditAction()) {
			int[] selectedIndices = getSelectedIndices2();
		
			// Edits only with exactly one selected item, matching when the edit action is enabled.
			if(selectedIndices.length == 1) {
				doEdit();
			}
		}
	}
	
	public void selectItem(E item) {
		// Fires a change event for the item's row so it repaints; the selection is not changed.
		model.notifyChanged(model.indexOf(item));
	}
	
	protected void selectIndexAt(int index) {
		model.notifyChanged(index);
	}

	protected FindAction getDropHandler() {
		return findAction;
	}
	
	@Override
	protected void createActions() {
		super.createActions();
		this.findAction = new FindAction(this);
	}
	
	@Override
	protected void bindActions() {
		super.bindActions();
		KeyBindings.bindAction(1, this, findAction);
	}
	
	@Override
	public void startSearch() {
		list.startQuickSearch();
	}

	public void clearSelection() {
		list.resetSelection();
	}
	
	/**
	 * A {@link DefaultListModel} that can notify its listeners that a single element changed.
	 *
	 * @param <E>
	 */
	public static class SelectorListModel<E> extends DefaultListModel<E> {
		public void notifyChanged(int index) {
			// Exposes the protected fireContentsChanged for a single row.
			this.fireContentsChanged(this, index, index);
		}
	}
}
