package com.zendeno.core.analysis.request.heap;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.ClassData;

import java.util.List;

/**
 * The request for a set of the objects of the given classes, taken from another set, and its
 * totals.
 */
public class FilterStatsRequest implements ObjectReadable {
    private final int datasetId;
    private final List<ClassData> classes;
    private final boolean retained;

    public FilterStatsRequest(int datasetId, List<ClassData> classes, boolean retained) {
        this.datasetId = datasetId;
        this.classes = classes;
        this.retained = retained;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public List<ClassData> getClasses() {
        return classes;
    }
}
