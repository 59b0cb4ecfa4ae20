package com.zendeno.core.data;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.core.model2.ListItem;

/**
 * Row of the probe time line: the state bar of one control object of a probe, backed by the
 * control object's sample counter.
 */
public class ProbeListItem extends ListItem {

	private final Probe3 probe;

	public ProbeListItem(SampleCounter counter, Probe3 probe) {
		super(counter);
		this.probe = probe;
	}

	/**
	 * The sample counter of the control object this row shows.
	 */
	public Object getObject() {
		return getSample();
	}
}
