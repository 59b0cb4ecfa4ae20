package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;

/**
 * Builds a set from ids. Class ids name class objects by address, tags are object addresses that
 * the analysis maps to item indices, and indices are item indices already.
 */
public class IdsDataSetRequest extends DataSetRequest {

    public enum IdType {
        INDEX, TAG, CLASS_ID
    }

    private IdType idType;
    private LongSet ids;

    public IdsDataSetRequest(IdType idType, LongSet ids) {
        this.idType = idType;
        this.ids = ids;
    }

    public IdType getIdType() {
        return idType;
    }

    public LongSet getIds() {
        return ids;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        idType = IdType.values()[in.readInt()];
        int size = in.readInt();
        ids = new LongOpenHashSet(size);
        for (int i = 0; i < size; i++) {
            ids.add(in.readId());
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(idType.ordinal());
        out.writeInt(ids.size());
        LongIterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            out.writeId(iterator.nextLong());
        }
    }
}
