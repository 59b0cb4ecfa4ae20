package com.zendeno.api.agent.probe;

/**
 * Typesafe enum; the private constructor limits values to the four constants.
 */
public class Unit {

    public static final Unit PLAIN =        new Unit("plain");
    public static final Unit PERCENT =      new Unit("percent");
    public static final Unit BYTES =        new Unit("bytes");
    public static final Unit MICROSECONDS = new Unit("microseconds");

    private String name;

    private Unit(String name) {
        this.name = name;
    }

    /**
     * The lowercase name is the value exposed as text.
     */
    public String toString() {
        return name;
    }
}
