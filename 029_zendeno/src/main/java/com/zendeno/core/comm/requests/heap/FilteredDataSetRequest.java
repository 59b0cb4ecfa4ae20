package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.ClassStats;

import java.io.IOException;
import java.util.List;

/**
 * The set at the index, completed by the heap walker; with classes given, only their instances.
 */
public class FilteredDataSetRequest extends DataSetRequest {
    private final List<ClassStats> classes;

    public FilteredDataSetRequest(int setIndex, List<ClassStats> classes) {
        super(setIndex);
        this.classes = classes;
    }

    public List<ClassStats> getClasses() {
        return classes;
    }

    /**
     * The class statistics are live objects of the analysis; this request is handed over in
     * process and never written.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
