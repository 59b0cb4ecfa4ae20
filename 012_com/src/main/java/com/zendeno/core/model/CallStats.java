package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Values and references collected for a call
 *
 */
public class CallStats implements Streamable {

    private Long id;
    private Collection<ObjectReference> entries;
    private long total;
    private int calls;
    private long inherited;
    private Object data;

    /**
     * Constructs a new CallStats object without an ID. It is expected that an {@link #readFrom(DataReader)}
     * call reads the ID too.
     */
    public CallStats() {
        // The entries list is never null, so addEntry can be called right after construction.
        entries = new ArrayList<ObjectReference>();
    }

    /**
     * Constructs a new CallStats object with a given ID
     * @param id An ID
     */
    public CallStats(Long id) {
        this();
        this.id = id;
    }

    /**
     * Gets the ID of this call stats object
     * @return An ID object
     */
    public Long getId() {
        return id;
    }

    /**
     * Gets the collection of references that were added to this call
     * @return A collection of ObjectReference objects
     */
    public Collection<ObjectReference> getEntries() {
        return entries;
    }

    /**
     * Adds a reference; its count is added to the calls if it points to this ID
     * @param reference An object reference
     */
    public void addEntry(ObjectReference reference) {
        entries.add(reference);
        // Only references pointing back to this call's own ID count as calls; if id is still null
        // this comparison would throw.
        if (reference.getToId().equals(id)) {
            // The count is summed across all matching references, so adding the same reference
            // twice counts it twice.
            calls += reference.getCount();
        }
    }

    /**
     * Gets the total value of this call
     * @return The total value
     */
    public long getTotal() {
        return total;
    }

    /**
     * Gets the number of calls to this call
     * @return The number of calls to this call
     */
    public int getCalls() {
        return calls;
    }

    /**
     * Gets the inherited value of this call
     * @return The inherited value
     */
    public long getInherited() {
        return inherited;
    }

    /**
     * Gets an object that contains user-specific data for this call
     * @return An arbitrary object
     */
    public Object getData() {
        return data;
    }

    /**
     * Sets an object that can be used to associate user-specific data to calls.
     * @param data An arbitrary object or null
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Sets the total inherited value
     * @param value The value
     */
    public void setInherited(long value) {
        this.inherited = value;
    }

    /**
     * Sets the total value
     * @param total The value
     */
    public void setTotal(long total) {
        this.total = total;
    }


    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader in) throws IOException {
        // The stream carries the ID, the total and the inherited value; calls are not part of the
        // stream and build up only through addEntry.
        id = _Long.valueOf(in.readId());
        total = in.readLong();
        inherited = in.readLong();
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        // Call stats are only read from a stream, never written.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return new StringBuffer().append(id).append(": total: ").append(total).append(", inh: ").append(inherited).
            append(", calls: ").
            append(calls).
            toString();
    }
}
