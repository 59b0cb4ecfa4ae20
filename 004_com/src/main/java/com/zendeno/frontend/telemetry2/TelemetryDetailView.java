/*
 * Detail view for one TelemetryRecord, opened in the TELEMETRY view context; after the inherited
 * setup, TelemetryDetailBinder binds the record to the view.
 */
package com.zendeno.frontend.telemetry2;

import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.core.data.telemetry.TelemetryRecord;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.telemetry.TelemetryBase;

public class TelemetryDetailView extends TelemetryBase {

	public TelemetryDetailView(TelemetriesView telemetriesView, TelemetryRecord model) {
		super(telemetriesView, model, ViewContext.TELEMETRY);
	}

	public TelemetryRecord getModel() {
		return (TelemetryRecord) super.getRecord();
	}

	@Override
	protected void initDetails() {
		super.initDetails();
		TelemetryDetailBinder.bind(this, getModel());
	}

	/**
	 * Narrows the inherited record to TelemetryRecord through getModel, which reads
	 * super.getRecord() and so does not recurse.
	 */
	@Override
	public TelemetryData getRecord() {
		return getModel();
	}

}
