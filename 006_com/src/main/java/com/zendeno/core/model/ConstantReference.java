/*
 * Entity record that adds an int index to the base fields, both in memory and in serialized form.
 * The index is written after the base fields, so readFields and writeFields must keep that order.
 * The id-only constructor leaves the index at 0.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class ConstantReference extends EntityRecord {
    private int index;

    public ConstantReference(long id) {
        this.id = id;
    }

    public ConstantReference() {
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void readFields(DataReader reader, int version) throws IOException {
        super.readFields(reader, version);
        index = reader.readInt();
    }

    @Override
    public void writeFields(DataWriter writer, int version) throws IOException {
        super.writeFields(writer, version);
        writer.writeInt(index);
    }
}
