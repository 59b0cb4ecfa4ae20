/*
 * Read-only view of a thread's identity, start and end in ticks and seconds, and its per-sample
 * state bytes and sample times.
 */
package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.bytes.ByteList;
import it.unimi.dsi.fastutil.ints.IntCollection;

public interface ThreadData {

    long TICKS_PER_SECOND = 10000L;

    long getId2();

    String getName();

    int getStartSeconds();

    int getEndSeconds();

    int getLastSeconds();

    IntCollection getSamples();

    ByteList getStates();

    long getStartTime();

    long getEndTime();
}
