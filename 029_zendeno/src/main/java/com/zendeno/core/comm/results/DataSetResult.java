package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;
import com.zendeno.core.engine.DataPool;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A new object set. Requests that are passed on (instance and selection sets) are answered with
 * the ids of the selected classes instead; the analysis then builds the set from them.
 */
public class DataSetResult extends FailedData {
    private DataPool dataSet;
    private LongSet classIds;

    public DataSetResult(DataPool dataSet) {
        this.dataSet = dataSet;
    }

    public DataSetResult(LongSet classIds) {
        this.classIds = classIds;
    }

    public DataSetResult(Throwable error) {
        super(error);
    }

    public DataPool getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataPool dataSet) {
        this.dataSet = dataSet;
    }

    public LongSet getClassIds() {
        return classIds;
    }
}
