/*
 * Table row for one heap node that takes its difference and size values from the matching snapshot
 * node in its AggregateModel. The cell values come from findItem on the parent model, and a row
 * with no counterpart shows a size of 0.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.model.HeapNode;
import com.zendeno.frontend.ui.components.table.ColumnBase;
import com.zendeno.frontend.ui.components.table.TreeModel;
import com.zendeno.frontend.j.e.columns.DifferenceColumn;
import com.zendeno.frontend.views.common.model.ModelBase;
import com.zendeno.frontend.views.common.model.TimeColumnRenderer;
import com.zendeno.frontend.views.common.rows.RowBase;

public class ObjectRow extends RowBase {

	public ObjectRow(HeapNode hn, TreeModel parent) {
		super(hn, parent);
	}

	@Override
	public Object getValueFor(ColumnBase column) {
		// The difference column compares the snapshot counterpart, which may be null, with this
		// row's own item.
		if (column instanceof DifferenceColumn) {
			AggregateModel ownerModel = getModelNode();
			HeapNode item = ownerModel.findItem(this);
			return ((DifferenceColumn) column).formatDifference(item, getItem());
		}
		return super.getValueFor(column);
	}

	@Override
	protected void updateCell(TimeColumnRenderer timeRenderer, ModelBase model) {
		// The base cell update runs against the parent model; the value is then overwritten with
		// the snapshot size taken from the model passed in.
		super.updateCell(timeRenderer, (ModelBase) super.getParentModel());

		TimeColumnRenderer.Cell cell = timeRenderer.getCell();
		AggregateModel aggregateModel = (AggregateModel) model;
		HeapNode item = aggregateModel.findItem(this);
		cell.setValue(aggregateModel.sizeOfNullable(item));
	}

	public AggregateModel getOwnerModel() {
		return (AggregateModel) super.getViewModel();
	}

	protected AggregateModel getModelNode() {
		return (AggregateModel) super.getParentModel();
	}

	/**
	 * The view model and row model resolve to the owner model, while the parent model resolves to
	 * the model node.
	 */
	@Override
	public ModelBase getViewModel() {
		return getOwnerModel();
	}

	@Override
	protected TreeModel getParentModel() {
		return getModelNode();
	}

	@Override
	public TreeModel getRowModel() {
		return getOwnerModel();
	}

}
