/*
 * Holds a list of ProbeSample objects. The list is either passed to the constructor or read from
 * the stream as an int count followed by that many samples.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectListResponse extends TimedResponse {

    private List objects;

    /**
     * Leaves objects null until read fills it.
     */
    public ObjectListResponse() {
    }

    /**
     * A page of heap items that the heap analysis answers without reading from the agent.
     */
    public ObjectListResponse(List objects) {
        this.objects = objects;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);

        int size = reader.readInt();

        // A count of zero or below reads nothing and leaves objects as it was, which is null
        // unless the list constructor set it.
        if (size > 0) {
            objects = new ArrayList();
            for (int i = 0; i < size; i++) {
                ProbeSample sample = new ProbeSample();
                sample.read(reader, serialVersionId);
                objects.add(sample);
            }
        }
    }


    public List getObjects() {
        return objects;
    }
}
