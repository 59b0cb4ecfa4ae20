/*
 * Table model for a single SampleCounter. Its columns are a name column, one column for each
 * marked additional control-object field, and a custom types column when the probe has custom open
 * type names. ProbeTable wraps it in PropertyTableModel, which transposes it so that each of these
 * columns becomes one property row.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.view.probe.controlobjects.columns.ControlObjectColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.CustomTypesColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.NameColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProbeDataModel extends TableModelBase {
	private ProbeSettings probe;

	public ProbeDataModel(ControlObjectsView owner, ProbeSettings probe, SampleCounter counter) {
		super(owner);
		this.probe = probe;
		initColumns();

		// The same counter is stored as two rows, so the transposed table gets the column at index
		// 2 that ProbeTable and PropertyTableModel use for the button.
		ArrayList rows = new ArrayList();
		rows.add(counter);
		rows.add(counter);
		setRows(rows);
	}

	/**
	 * Row order is fixed because both rows hold the same counter.
	 */
	protected boolean isSortable() {
		return false;
	}

	@Override
	protected void populateColumns(List columns) {
		columns.add(new NameColumn());
		Probe3 p = probe.getAgentProbe();
		int index = 0;
		List fields = p.getAdditionalControlObjectData();
		for (Iterator it = fields.iterator(); it.hasNext();) {
			AdditionalData payloadField = (AdditionalData) it.next();
			if (payloadField.isMarked()) {
				columns.add(new ControlObjectColumn(index, payloadField));
			}
			// index counts every field, marked or not, so a column keeps the field's position in
			// the full list. For fields A (unmarked) and B (marked), B's column gets index 1.
			index++;
		}
		if (p.getCustomOpenTypeNames().length > 0) {
			columns.add(new CustomTypesColumn(p));
		}
	}

	protected ArrayList prepareRows(ArrayList rows) {
		return rows;
	}

	@Override
	protected Object unwrapValue(Object row) {
		return asRow(row);
	}

	protected SampleCounter asRow(Object row) {
		return (SampleCounter) row;
	}
}
