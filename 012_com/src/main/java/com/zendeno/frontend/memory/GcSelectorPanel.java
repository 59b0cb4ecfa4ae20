/*
 * Lists one combined entry for all collectors followed by an indented entry per GC type, and tells
 * the GC view to update whenever the choice changes.
 */
package com.zendeno.frontend.memory;

import java.awt.event.ActionListener;
import java.util.Map;

import com.zendeno.core.data.telemetry.GcTelemetry;
import com.zendeno.core.data.telemetry.ProfileData;

public class GcSelectorPanel extends ComboSelectorPanel implements ActionListener {

	private GcView view;

	public GcSelectorPanel(GcView view) {
		// This is assigned after the base constructor has already built the model, which reads it
		// only later through getView.
		this.view = view;
	}

	protected ComboModel createModel() { return new GcModel(); }

	protected void onSelectionChanged() { view.updateSelection(); }

	protected String getLabelText() { return "GC type:"; }

	private class GcModel extends ComboModel {

		protected void addDefaultItem() {
			GcTelemetry gcData = getView(GcSelectorPanel.this).getGcData();
			getItems().add(new Item(gcData, "Sum of all GC types", true));
			fireIntervalAdded(this, 0, 0);
		}

		public void fillItems() {
			GcView view = getView(GcSelectorPanel.this);
			Map<String, ProfileData> map = view.getGcData().getGcTypes();
			for(Map.Entry<String, ProfileData> entry: map.entrySet()) {
				// Appending keeps the map's order, and addItem skips types that are already
				// listed.
				addItem(entry.getValue(), entry.getKey(), getItems().size());
			}
		}
	}

	static GcView getView(GcSelectorPanel panel) { return panel.view; }
}
