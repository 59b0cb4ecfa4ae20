/*
 * Writes the StatsRequest statistics first, then the flag, the id count, and each id as a long.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;
import java.util.List;

public class LongListRequest extends StatsRequest<LongListRequest> {
    private boolean flag;
    private final List<Long> ids;

    public LongListRequest(int id, int limit, boolean flag, List<Long> ids) {
        super(id, limit);
        this.flag = flag;
        this.ids = ids;
    }

    @Override
    public void write(AgentDataOutput out, int id) throws IOException {
        super.write(out, id);
        out.writeBoolean(flag);
        // A null list is written as count 0, the same as an empty one, so the reader cannot tell
        // them apart.
        if (this.ids == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.ids.size());
            for (Long entry : ids) {
                out.writeLong(entry);
            }
        }
    }

}
