package com.zendeno.core.telemetry;

/**
 * A sample series that carries a display name, such as the name of the thread it samples.
 */
public abstract class NamedSeries extends SampleSeries {

    private String name;

    public NamedSeries(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
