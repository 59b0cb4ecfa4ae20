/*
 * Reads an allocation query answer, made of the superclass fields followed by one long total. It
 * exposes the data set's direct children as the allocation hotspots.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * a response that contains the allocation data that had been queried.
 */
public class AllocationResponse extends TimedResponse implements AllocationHotspots {

    private long totalSize;


    @Override
    public long getTotalSize() {
        return totalSize;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);
        // Read after the superclass fields, so the long must follow them in the stream.
        totalSize = reader.readLong();
    }


    @Override
    public boolean isCacheable() {
        return true;
    }


    @Override
    public boolean isBlocking() {
        return true;
    }

	/**
	 * Builds a fresh list on each call from the data set's direct children. Each child must be a
	 * CallNode2, or the cast throws ClassCastException.
	 */
	@Override
	public List getAllocationHotspots() {
		List result = new ArrayList();
		getDataSet().childIterator();
		for (Iterator iterator2 = getDataSet().childIterator(); iterator2.hasNext();) {
			CallNode2 callNode = (CallNode2) iterator2.next();
			result.add(callNode);
		}
		return result;
	}

}
