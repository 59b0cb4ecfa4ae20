/*
 * After the timed header read by the superclass, reads a count followed by that many probe
 * samples, each reading itself from the same stream. Blocking and cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemListResponse extends TimedResponse {
    private List items;

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);

        int size = in.readInt();
        // A count of zero or less leaves items null, so getItems then returns null rather than an
        // empty list.
        if (size > 0) {
            // Sized to the count up front, since the exact number of samples is known.
            items = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                ProbeSample sample = new ProbeSample();
                sample.read(in, version);
                items.add(sample);
            }
        }
    }

    public List getItems() {
        return items;
    }
}
