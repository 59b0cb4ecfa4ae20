package com.zendeno.api.agent;

/**
 * Closed set of three instances, comparable by identity; toString gives the display label.
 */
public class ProbeValueType {

    public final static ProbeValueType TIMES = new ProbeValueType("Times");
    public final static ProbeValueType COUNT = new ProbeValueType("Counts");
    public final static ProbeValueType THROUGHPUT = new ProbeValueType("Throughput");

    private String description;

    private ProbeValueType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
