/*
 * Lists Heap and Non-Heap entries, with each heap pool indented under Heap and each non-heap pool
 * under Non-Heap. It tells the memory view to update on each selection change.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.MemoryTelemetry;
import com.zendeno.core.data.telemetry.ProfileData;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

public class MemoryPoolSelector extends ComboSelectorPanel implements ActionListener {

	private MemoryView view;

	public MemoryPoolSelector(MemoryView view) {
		this.view = view;
	}

	protected ComboModel createModel() { return new PoolModel(); }

	protected void onSelectionChanged() { view.updateSelection(); }

	protected String getLabelText() { return "Memory pool:"; }

	private class PoolModel extends ComboModel {

		/**
		 * This is where the next heap pool is inserted, which is also the current index of the
		 * Non-Heap entry.
		 */
		private int count = 0;

		public void reload() {
			// Reset before super.reload, whose addDefaultItem sets it back to 1.
			count = 0;
			super.reload();
		}

		protected void addDefaultItem() {
			MemoryTelemetry memory = getView(MemoryPoolSelector.this).getMemory();
			List<Item> items = getItems();
			items.add(new Item(memory, "Heap", true));
			items.add(new Item(memory.getNonHeapData(), "Non-Heap", true));
			count = 1;
			fireIntervalAdded(this, 0, 1);
		}

		protected boolean isLastIndex(int index) {
			// This marks the end of both groups. With [Heap, A, B, Non-Heap, C] the count is 3, so
			// B at 2 and C at 4 get the half-height line.
			return super.isLastIndex(index) || index == (count - 1);
		}

		public void fillItems() {
			MemoryTelemetry memory = getView(MemoryPoolSelector.this).getMemory();
			Map<String, ProfileData> map = memory.getHeapPools();

			for(Map.Entry<String, ProfileData> entry: map.entrySet()) {
				if(addItem(entry.getValue(), entry.getKey(), count)) {
					// The count grows only on a real insertion, so a pool that is already listed
					// does not shift the insertion point.
					count++;
				}
			}

			map = memory.getNonHeapPools();
			for(Map.Entry<String, ProfileData> entry: map.entrySet()) {
				addItem(entry.getValue(), entry.getKey(), getItems().size());
			}
		}
	}

	static MemoryView getView(MemoryPoolSelector selector) { return selector.view; }
}
