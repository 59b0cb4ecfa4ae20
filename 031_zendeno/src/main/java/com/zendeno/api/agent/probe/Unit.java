/*
 * Labels for telemetry values, passed as the unit of ProbeMetaData.addCustomTelemetry; toString
 * returns the lowercase display text, such as "per second" for PER_SECOND.
 */
package com.zendeno.api.agent.probe;

/**
 * Typesafe enum; the private constructor limits values to the constants below.
 */
public class Unit {

    public static final Unit PLAIN =        new Unit("plain");
    public static final Unit PER_SECOND =   new Unit("per second");
    public static final Unit PERCENT =      new Unit("percent");
    public static final Unit BYTES =        new Unit("bytes");
    public static final Unit MILLISECONDS = new Unit("milliseconds");
    public static final Unit MICROSECONDS = new Unit("microseconds");
    public static final Unit NANOSECONDS =  new Unit("nanoseconds");

    /**
     * With exactly these seven instances, units can be compared with ==.
     */
    private String name;

    private Unit(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
