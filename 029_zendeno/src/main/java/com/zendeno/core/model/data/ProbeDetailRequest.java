package com.zendeno.core.model.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.model.source.probe.options.AnalysisOptions;

import java.io.IOException;

/**
 * The control objects of one probe of a snapshot, answer to GET_PROBE_CONTROL_OBJECTS: the probe and
 * the options its objects are read with; the objects stay in the connection's probe store.
 */
public class ProbeDetailRequest extends ProfilingData {
	private final BaseConnection source;
	private final String probeName;
	private final AnalysisOptions options;

	public ProbeDetailRequest(BaseConnection source, String probeName, AnalysisOptions options) {
		this.source = source;
		this.probeName = probeName;
		this.options = options;
	}

	public BaseConnection getSource() {
		return source;
	}

	public String getProbeName() {
		return probeName;
	}

	public AnalysisOptions getOptions() {
		return options;
	}

	/**
	 * Nothing comes over the wire: the data is built from the snapshot.
	 */
	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
