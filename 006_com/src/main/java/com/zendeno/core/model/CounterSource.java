/*
 * Describes a named, recorded source of state bytes and sample times, with start, end and last
 * times given in milliseconds.
 */
package com.zendeno.core.model;

public interface CounterSource {

    long timeScale = 10000;


    public Long getRecordId();


    public String getName();

    public int getStartMillis();

    public int getEndMillis();

    public int getLastMillis();

    public int[] getStateSamples();

    public byte[] getStates();

}
