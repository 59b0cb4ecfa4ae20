package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Small convenience class used to read objects IDs from streams.
 *
 */
public class IdRecord implements Streamable {

    private Long id;

    /**
     * Gets the ID that was read from the stream
     * @return An ID
     */
    public Long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader i) throws IOException {
        id = _Long.valueOf(i.readId());
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }
}
