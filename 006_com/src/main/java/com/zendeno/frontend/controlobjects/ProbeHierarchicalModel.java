/*
 * Hierarchical table model for the control objects of one probe, with one SampleCounter per row.
 * populateColumns builds fixed columns first: count, filter, tracking and heap. After them come
 * per-field control-object columns and a block of event, time or lock, and data columns for each
 * sum name. Marked fields are collected into childRows rather than the main columns. When any
 * field is marked, every row becomes expandable, and the child value is the row's own counter.
 * Rows are filtered by the open/closed mode selected in ProbeTableSettings before the inherited
 * filter runs.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.agent.probe.event.EventType;
import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.view.probe.controlobjects.columns.ControlObjectColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.CountColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.CustomTypesColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.DataColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.EventColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.FilterColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.HeapColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.LockColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.TimeColumn;
import com.zendeno.frontend.view.probe.controlobjects.columns.TrackingColumn;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;
import com.zendeno.frontend.view.probe.tracking.ProbeFieldRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProbeHierarchicalModel extends TableModelBase implements HierarchicalTableModel {

	private ProbeSettings probe;
	/**
	 * Rebuilt on each buildColumns call and filled by populateColumns.
	 */
	private List childRows;
	/**
	 * Set in populateColumns once any field is marked; it applies to every row at once.
	 */
	private boolean hasChildren;
	private ControlObjectsView owner;

	public ProbeHierarchicalModel(ControlObjectsView owner, ProbeSettings probe) {
		super(owner);
		this.owner = owner;
		this.probe = probe;
		initColumns();
	}

	/**
	 * One flag answers for every row, so either all rows have children or none do.
	 */
	public boolean hasChild(int row) {
		return hasChildren;
	}

	public boolean isHierarchical(int row) {
		return true;
	}

	/**
	 * The child component receives the row's own SampleCounter, shown through the marked-field
	 * columns in childRows.
	 */
	public Object getChildValueAt(int row) {
		return getRow(row);
	}

	public boolean isExpandable(int row) {
		return true;
	}

	protected boolean isSortable() {
		return false;
	}

	@Override
	public void buildColumns() {
		// childRows is reset before super.buildColumns, because populateColumns, called during the
		// rebuild, adds to it.
		childRows = new ArrayList();
		super.buildColumns();
	}

	public List getChildRows() {
		return childRows;
	}

	@Override
	protected void populateColumns(List columns) {
		super.populateColumns(columns);
		columns.add(addColumn(new CountColumn().setExportable(true)));
		columns.add(addColumn(new FilterColumn(probe.getNameLabel()).setSearchable(true)));
		FrontendFrame frame = (FrontendFrame) owner.getSession();
		columns.add(new TrackingColumn(frame));
		columns.add(new HeapColumn(frame));
		Probe3 p = probe.getAgentProbe();
		int index = 0;
		List fields = p.getAdditionalControlObjectData();
		for (Iterator it = fields.iterator(); it.hasNext();) {
			AdditionalData payloadField = (AdditionalData) it.next();
			ControlObjectColumn column = new ControlObjectColumn(index, payloadField);
			// Trackable fields are registered through addColumn whether they end up in the main
			// columns or in childRows.
			if (ProbeFieldRules.isTrackable(payloadField)) {
				addColumn(column);
			}
			// marked fields are shown in the child rows instead of the main table
			if (payloadField.isMarked()) {
				hasChildren = true;
				childRows.add(column);
			} else {
				columns.add(column);
			}
			// index counts every field, so a column's index is the field's position in the full
			// list of additional control-object data.
			index++;
		}
		String[] names = p.getCustomOpenTypeNames();
		// The custom types column is left out once any field is marked, and also when the probe
		// has no custom open type names.
		if (names != null && names.length > 0 && !hasChildren) {
			columns.add(new CustomTypesColumn(p));
		}
		names = p.getSumNames();
		// Each sum name gets its own block of columns, numbered from 0 in array order. With no sum
		// names, a single block at index 0 named "Event" is added.
		if (names.length > 0) {
			int s = 0;
			for (int i = 0, length = names.length; i < length; i++) {
				String name = names[i];
				addSumColumns(p, s, name, columns);
				s++;
			}
		} else {
			addSumColumns(p, 0, "Event", columns);
		}
	}

	private void addSumColumns(Probe3 p, int i, String name, List columns) {
		columns.add(new EventColumn(i, name));
		// Throughput probes get a lock column and other event types get a time column, never both.
		if (p.getEventType() != EventType.THROUGHPUT) {
			columns.add(new TimeColumn(i, name));
		}
		if (p.getEventType() == EventType.THROUGHPUT) {
			columns.add(new LockColumn(i, name));
		}
		int index = 0;
		for (Iterator it = probe.getAgentProbe().getAdditionalData().iterator(); it.hasNext();) {
			AdditionalData field = (AdditionalData) it.next();
			// Only INT and LONG additional data become data columns. index still counts every
			// field, so for fields (String, LONG) the LONG column gets index 1.
			if (field.getDataType() == DataType.INT || field.getDataType() == DataType.LONG) {
				columns.add(new DataColumn(i, i == -1 ? "" : name, field.getName(), index));
			}
			index++;
		}
	}

	/**
	 * OPEN rejects counters whose end millis is non-zero, and CLOSED rejects those whose end
	 * millis is 0. ALL skips both checks. Counters that pass go on to the inherited filter.
	 */
	protected boolean passesFilter(SampleCounter counter) {
		ProbeFilterMode mode = (ProbeFilterMode) ((ProbeTableSettings) owner.getRowFilter()).getSelectedType();
		if (mode != ProbeFilterMode.ALL) {
			if (mode == ProbeFilterMode.OPEN && counter.getEndMillis() != 0 || mode == ProbeFilterMode.CLOSED && counter.getEndMillis() == 0) {
				return false;
			}
		}
		return super.accepts(counter);
	}

	protected SampleCounter asRow(Object row) {
		return (SampleCounter) row;
	}

	@Override
	protected boolean accepts(Object row) {
		return passesFilter((SampleCounter) row);
	}

	@Override
	protected Object unwrapValue(Object row) {
		return asRow(row);
	}

	/**
	 * Linear scan over the current rows by record id. Returns null when no row matches.
	 */
	public SampleCounter findRow(Long id) {
		for (int i = 0, n = getRowCount(); i < n; i++) {
			SampleCounter counter = (SampleCounter) getRow(i);
			if (counter.getRecordId().equals(id)) {
				return counter;
			}
		}
		return null;
	}

	/**
	 * Same scan as findRow, but returns the row position, or -1 when there is no match.
	 */
	public int indexOfRow(Long id) {
		for (int i = 0, n = getRowCount(); i < n; i++) {
			SampleCounter counter = (SampleCounter) getRow(i);
			if (counter.getRecordId().equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
