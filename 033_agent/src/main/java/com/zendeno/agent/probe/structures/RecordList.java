/*
 * Keeps CustomEvent records in insertion order in an ArrayList and hands them out through
 * RecordIterator, which wraps the list's iterator and casts each element back to CustomEvent.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.CustomEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class RecordList {

    private ArrayList records;

    public RecordList() {
        records = new ArrayList();
    }

    public void add(CustomEvent d) {
        records.add(d);
    }

    public RecordIterator iterator() {
        return new RecordIterator(records.iterator());
    }

    public int size() {
        return records.size();
    }

    public void ensureCapacity(int capacity) {
    }

    /**
     * Returns a new empty list; the records of this one are not copied.
     */
    public RecordList createEmpty() {
        return new RecordList();
    }

    public static class RecordIterator {

        private Iterator iterator;

        protected RecordIterator(Iterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public CustomEvent next() {
            return (CustomEvent) iterator.next();
        }
    }
}
