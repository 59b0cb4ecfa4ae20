/*
 * Adds a text string and a collection of integer ids to an ObjectRequest. write sends them after
 * the superclass fields, and read throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.agent.util.CommandReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class NamedIdsRequest extends ObjectRequest {

    private String text;
    private Collection<Integer> ids;

    public NamedIdsRequest(GroupingLevel gr, Set<Long> set, ThreadState tc, String text, Collection<Integer> ids) {
        super(true, gr, set, null, null, tc);
        this.text = text;
        this.ids = ids;
    }

    /**
     * Replaces the ids after construction, and only calls made before write affect what is sent.
     */
    public void setIds(Collection<Integer> ids){
        this.ids = ids;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeUTF(text);
        // Null ids are sent as count 0, like an empty collection, and a null element fails when it
        // is unboxed.
        if(ids == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(ids.size());
            for (Integer id : ids) {
                writer.writeInt(id);
            }
        }
    }

    @Override
    public void read(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }
}
