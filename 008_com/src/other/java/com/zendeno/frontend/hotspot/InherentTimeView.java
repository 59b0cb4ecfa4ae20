/*
 * Despite the name, this is a hot-spot table model: it titles the columns for inherent time and
 * invocations and gives them time and count column types.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.cardviews.ColumnType;

public class InherentTimeView extends HotSpotFilteredModel {

	public InherentTimeView(HotSpotMethodView owner) {
		super(owner);
	}

	@Override
	protected final String getInherentColumnTitle() {
		return "Inherent time";
	}

	@Override
	protected final String getInvocationsColumnTitle() {
		return "Invocations";
	}

	@Override
	protected ColumnType getInherentMetric() {
		return ColumnType.TIME;
	}

	@Override
	protected ColumnType getInvocationMetric() {
		return ColumnType.COUNT;
	}

}
