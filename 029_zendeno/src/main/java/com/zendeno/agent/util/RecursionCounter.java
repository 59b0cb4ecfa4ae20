package com.zendeno.agent.util;

/**
 * A counter shared while a set of probes is loaded, handing out consecutive ids.
 */
public class RecursionCounter {
    public int id;
}
