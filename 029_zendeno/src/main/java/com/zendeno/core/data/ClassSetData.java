/*
 * Wraps a caller-supplied set of class statistics as profiling data that always reports a result
 * and is never read-only.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ClassStats;

import java.io.IOException;
import java.util.Set;

public abstract class ClassSetData extends ProfilingData {

    protected final Set<ClassStats> classes;


    public ClassSetData(Set<ClassStats> classes) {
        this.classes = classes;
    }

    public Set<ClassStats> getClasses() {
        return classes;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean hasResult() {
        return true;
    }

    /**
     * Consumes nothing from the stream, so the set passed to the constructor is the only content.
     */
    public void read(DataReader in, int serialVersion) throws IOException {
    }
}
