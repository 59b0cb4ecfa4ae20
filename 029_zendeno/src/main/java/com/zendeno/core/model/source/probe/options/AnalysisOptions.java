package com.zendeno.core.model.source.probe.options;

import com.zendeno.agent.probe.FrontendProbeMetaData;

/**
 * How the data of one probe is analysed: its meta data and whether the analysis is limited to
 * the selected threads and to the selected time range.
 */
public class AnalysisOptions {
	private final FrontendProbeMetaData metaData;
	private final boolean threadSelection;
	private final boolean timeSelection;

	public AnalysisOptions(FrontendProbeMetaData metaData, boolean threadSelection, boolean timeSelection) {
		this.metaData = metaData;
		this.threadSelection = threadSelection;
		this.timeSelection = timeSelection;
	}

	public FrontendProbeMetaData getMetaData() {
		return metaData;
	}

	public boolean isThreadSelection() {
		return threadSelection;
	}

	public boolean isTimeSelection() {
		return timeSelection;
	}
}
