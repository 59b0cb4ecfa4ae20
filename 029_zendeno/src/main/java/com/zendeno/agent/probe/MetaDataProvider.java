/*
 * Supplies the ProbeMetaData describing the implementing object, possibly null.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.ProbeMetaData;

public interface MetaDataProvider {
	ProbeMetaData getMetaData();
}
