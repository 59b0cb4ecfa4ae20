package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.ClassStats;

import java.io.IOException;
import java.util.List;

/**
 * Builds a set of the instances of the given classes, taken from the set at the index. With
 * includeMarked, marked objects are kept as well.
 */
public class ClassFilterDataSetRequest extends DataSetRequest {
    private List<ClassStats> classes;
    private boolean includeMarked;

    public ClassFilterDataSetRequest() {
    }

    public ClassFilterDataSetRequest(int setIndex, List<ClassStats> classes, boolean includeMarked) {
        super(setIndex);
        this.classes = classes;
        this.includeMarked = includeMarked;
    }

    public List<ClassStats> getClasses() {
        return classes;
    }

    public boolean isIncludeMarked() {
        return includeMarked;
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
