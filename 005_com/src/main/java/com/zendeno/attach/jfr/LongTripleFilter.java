/*
 * Callback deciding whether to accept a triple of long values.
 */
package com.zendeno.attach.jfr;

public interface LongTripleFilter {
    public boolean accept(long l1, long l2, long l3);
}
