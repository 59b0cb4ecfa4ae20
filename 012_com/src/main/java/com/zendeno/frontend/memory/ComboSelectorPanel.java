/*
 * Provides a labelled combo box whose entries each wrap a telemetry data object, and subclasses
 * supply the label, the model and the selection callback. reload rebuilds the list from its
 * default entries and reports the new selection once. refresh adds entries for data not yet
 * listed. As each index is fetched, the model tells the shared renderer whether that entry closes
 * its group.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.ProfileData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

abstract public class ComboSelectorPanel extends JPanel implements ActionListener {

	private JComboBox comboBox = new JComboBox();
	private ComboCellRenderer renderer;
	private ComboModel model;
	/**
	 * This is true only while reload runs, so action events fired during the rebuild do not
	 * trigger onSelectionChanged again.
	 */
	private boolean updating;

	public ComboSelectorPanel() {
		comboBox.setRenderer(renderer = new ComboCellRenderer());
		// createModel runs inside this constructor, before a subclass's own fields are assigned,
		// so models must read those fields lazily.
		comboBox.setModel(model = createModel());
		setLayout(new MigLayout("insets 3", "[][fill, grow]", "[]"));
		add(new JLabel(getLabelText()));
		add(comboBox);
		comboBox.addActionListener(this);
	}

	abstract protected String getLabelText();

	abstract protected ComboModel createModel();

	protected abstract void onSelectionChanged();

	public void actionPerformed(ActionEvent e) {
		if(!updating) onSelectionChanged();
	}

	public void refresh() {
		model.fillItems();
	}

	public void reload() {
		updating = true;
		try {
			model.reload();
			onSelectionChanged();
		}
		finally {
			// It is reset in finally so that a failing reload does not leave selection callbacks
			// muted.
			updating = false;
		}
	}

	public ProfileData getSelectedData() {
		Object item = model.getSelectedItem();
		if(item == null) return null;
		return Item.dataOf((Item) item);
	}

	public static class Item {
		private ProfileData data;
		private String label;
		private boolean selectable;

		protected Item(ProfileData data, String label, boolean selectable) {
			this.data = data;
			this.label = label;
			this.selectable = selectable;
		}

		public ProfileData getData() {
			return data;
		}

		public String getLabel() {
			return label;
		}

		public boolean isSelectable() {
			return selectable;
		}

		public boolean equals(Object obj) {
			if(obj instanceof Item) {
				// Two items are equal only when both wrap the very same data object. The label and
				// the selectable flag are ignored.
				return ((Item) obj).data == data;
			}
			return false;
		}

		public String toString() {
			return label;
		}

		static ProfileData dataOf(Item item) { return item.data; }
	}

	protected abstract class ComboModel extends AbstractListModel implements ComboBoxModel {

		private List<Item> items = new ArrayList<Item>();
		private Object selected;

		public int getSize() { return items.size(); }

		protected abstract void fillItems();

		protected abstract void addDefaultItem();

		protected List<Item> getItems() { return items; }

		public Object getElementAt(int index) {
			// This must run for the entry about to be drawn, since the renderer keeps just one
			// flag.
			getRenderer(ComboSelectorPanel.this).setIndented(isLastIndex(index));
			return items.get(index);
		}

		public void setSelectedItem(Object o) { selected = o; }

		public Object getSelectedItem() { return selected; }

		protected boolean isLastIndex(int index) {
			return index == (items.size() - 1);
		}

		protected boolean addItem(ProfileData data, String label, int index) {
			// A data object already listed is rejected by identity, and false tells callers the
			// list did not grow.
			for(Item item: items) {
				if(Item.dataOf(item) == data) return false;
			}
			// Items added here are never selectable, so they always get the tree connector.
			items.add(index, new Item(data, label, false));
			fireIntervalAdded(this, index, index);
			return true;
		}

		public void reload() {
			int count = items.size();
			if(count > 0) {
				items.clear();
				fireIntervalRemoved(this, 0, count - 1);
			}
			addDefaultItem();
			// addDefaultItem must add at least one entry, and the first one becomes the selection.
			selected = items.get(0);
		}
	}

	static ComboCellRenderer getRenderer(ComboSelectorPanel panel) { return panel.renderer; }
}
