/*
 * Pairs an id with a short weight. Serialization goes both ways: a compact long for the id, then a
 * short, in the same order on read and write. Equality and hashing cover both fields.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class ProbeSample implements Message {

    private Long id;
    private short weight;

    public ProbeSample() {
    }


    /**
     * Rejects a null id, because write, equals and hashCode all dereference it. The no-argument
     * constructor leaves id null until read fills it.
     */
    public ProbeSample(Long id, short weight) {
        if (id == null)
            throw new IllegalArgumentException("id must not be null");
        this.id = id;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public short getWeight() {
        return weight;
    }

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        id = in.readCompactLong();
        weight = in.readShort();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        out.writeCompactLong(id.longValue());
        out.writeShort(weight);
    }

    @Override
    public String toString() {
        return id + ", " + weight;
    }


    /**
     * Equal only for the same concrete class with the same weight and id, so a subclass instance
     * never equals a plain ProbeSample.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeSample that = (ProbeSample) o;

        if (weight != that.weight) return false;
        if (!id.equals(that.id)) return false;

        return true;
    }


    /**
     * Combines the id hash and the weight; for example, id hash 7 and weight 2 give 31*7+2 = 219.
     */
    @Override
    public int hashCode() {
        int result =  id.hashCode();
        result = 31 * result + (int) weight;
        return result;
    }
}
