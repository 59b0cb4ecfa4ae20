package com.zendeno.core.comm.analysis.store;

import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeMetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection's data sets, one per probe name: the events of a probe read back from a saved
 * session. Creating a data set again under a name replaces the earlier one.
 */
public class DataSetStore {
    private final Map<String, DataSet> dataSets = new HashMap<String, DataSet>();

    public synchronized DataSet createDataSet(String name, EventDescriptor descriptor, ProbeMetaData metaData, long highestIndex) {
        DataSet dataSet = new DataSet(name, descriptor, metaData, highestIndex);
        dataSets.put(name, dataSet);
        return dataSet;
    }
}
