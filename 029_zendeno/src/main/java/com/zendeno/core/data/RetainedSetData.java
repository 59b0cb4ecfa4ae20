/*
 * Reads class statistics and a set of live values. It produces a HeapUsageData whose GC set is
 * resolved from those live values against a class registry.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.Context;
import com.zendeno.core.heap2.ClassStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RetainedSetData extends ClassSetSource {

    private final Set<ClassStats> liveValues;

    /**
     * Resolved copy of liveValues, built on demand and dropped whenever read reports a change.
     */
    private Set<ClassStats> cachedRetained;

    private Context context;


    public RetainedSetData(ClassRegistry registry) {
        super(registry);
        liveValues = new HashSet<ClassStats>();
        context = new Context();
    }


    public Context getContext() {
        return context;
    }


    @Override
    public ProfilingData withSettings(MethodDescRegistry registry, ClassRegistry classDescs) {
        // The cache does not depend on the registry passed in, so a later call with another
        // registry reuses the earlier result until a read clears it.
        if (cachedRetained == null) {
            cachedRetained = new HashSet<ClassStats>(resolveValues(liveValues, classDescs));
        }

        return new HeapUsageData(resolveClasses(classDescs), cachedRetained, context);
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        super.read(dataReader, serverVersion);
        boolean updated = readValues(dataReader, liveValues, serverVersion, classMap);
        if (updated) {
            cachedRetained = null;
        }

        // The context comes last in the stream, after the parent data and the values.
        context.read(dataReader, serverVersion);
    }
}
