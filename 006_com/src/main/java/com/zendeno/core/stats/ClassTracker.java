/*
 * Single-series statistic for one named class that acts as its own Series: the class name serves
 * as label, key and toString, and the series is created only once a name is known. Live status
 * messages add nothing, because applyResponse is empty. save writes the name before the superclass
 * data, and load reads it back in the same order.
 */
package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ClassTracker extends AbstractStatistic implements Series {

    /**
     * Static colour shared by every tracker.
     */
    private static Color color = new Color(0, 255, 0);

    private static final Integer ID = 1;

    private String className;

    /**
     * Used when the name arrives later through load. Until then initSeries adds no series.
     */
    public ClassTracker(SessionOwner overhead) {
        super(overhead, StatisticType.CLASS_TRACKER);
    }

    public ClassTracker(SessionOwner overhead, String className) {
        super(overhead, StatisticType.CLASS_TRACKER);
        this.className = className;
        // The superclass constructor already ran reload while className was null, so reload is
        // called again here to add the series.
        reload();
    }

    @Override
    public Series getDefaultSeries() {
        return this;
    }

    @Override
    protected void initSeries() {
        if (className != null) {
            addSeries(new SeriesData(this, this));
        }
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {

    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getDescription() {
        return className;
    }

    @Override
    public String getKey() {
        return className;
    }

    @Override
    public Integer getId() {
        return ID;
    }

    @Override
    public String toString() {
        return className;
    }


    @Override
    public boolean load(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;

        // The name must be read before super.load, because its reload builds the series only when
        // className is set.
        className = dataInput.readUTF();
        return super.load(dataInput, version);
    }

    @Override
    public void save(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(className);
        super.save(dataOutput);
    }
}
