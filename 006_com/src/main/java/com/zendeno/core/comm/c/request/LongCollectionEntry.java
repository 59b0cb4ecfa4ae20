/*
 * One entry of an AbstractListMessage: a long key and a collection of LongFlagCommand values.
 * write emits the key with writeLong, then the value count as an int, then each command's own
 * encoding. read is unsupported.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.LongFlagCommand;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class LongCollectionEntry implements Message {
    long key;
    Collection values;

    public LongCollectionEntry(long key, Collection values) {
        this.key = key;
        this.values = values;
    }

    public long getKey() {
        return key;
    }

    public Collection getValues() {
        return values;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        out.writeLong(key);
        out.writeInt(values.size());
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            // Every element must be a LongFlagCommand, or this cast throws ClassCastException.
            LongFlagCommand longFlagCommand = (LongFlagCommand) iterator.next();
            longFlagCommand.write(out, version);
        }
    }
}
