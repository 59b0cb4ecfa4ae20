package com.zendeno.api.agent;

/**
 * Closed set of three constants, comparable by identity; toString gives the display label.
 */
public enum ProbeValueType {

    TIMES("Times"),
    COUNT("Counts"),
    THROUGHPUT("Throughput");

    private String description;

    private ProbeValueType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
