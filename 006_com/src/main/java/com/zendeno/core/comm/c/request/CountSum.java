/*
 * Per-class tally: each add counts one item and adds its size to the long total.
 */
package com.zendeno.core.comm.c.request;

class CountSum {
    int count;
    long total;

    public void add(int i) {
        count++;
        total += i;
    }
}
