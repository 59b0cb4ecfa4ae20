/*
 * Collects report text under the instance lock. appendMap counts every call, even one with a null
 * or empty map, but creates the buffer and appends through JdbcProbe only for a non-empty map;
 * addNote joins notes, so "a" then "b" gives "a; b".
 */
package com.zendeno.agent.probe.hooks;

import java.util.SortedMap;

class ReportBuffer {
    private StringBuffer buffer;
    private int count;
    private String notes;

    public synchronized void appendMap(SortedMap map) {
        count++;
        if (map != null && map.size() > 0) {
            if (getBuffer() == null) buffer = new StringBuffer();
            JdbcProbe.access$400(map, getBuffer());
        }
    }

    public synchronized StringBuffer getBuffer() {
        return buffer;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized String getNotes() {
        return notes;
    }

    public synchronized void addNote(String note) {
        if (notes == null) notes = note;
        else notes += "; " + note;
    }
}
