package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for one page of the incoming or outgoing references of a heap item: limit references
 * starting at offset. With filter ids, only references from or to those items count; with
 * includeContainers, incoming references also name the collections that hold the item.
 */
public class ReferencesRequest extends SingleItemRequest {
    private int offset;
    private int limit;
    private List<Long> filterIds;
    private boolean includeContainers;

    public ReferencesRequest(long id, int offset, int limit, List<Long> filterIds, boolean includeContainers) {
        super(id);
        this.offset = offset;
        this.limit = limit;
        this.filterIds = filterIds;
        this.includeContainers = includeContainers;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public List<Long> getFilterIds() {
        return filterIds;
    }

    public boolean isIncludeContainers() {
        return includeContainers;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        offset = in.readInt();
        limit = in.readInt();
        includeContainers = in.readBoolean();
        int size = in.readInt();
        if (size < 0) {
            filterIds = null;
        } else {
            filterIds = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                filterIds.add(in.readId());
            }
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(offset);
        out.writeInt(limit);
        out.writeBoolean(includeContainers);
        if (filterIds == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(filterIds.size());
            for (Long filterId : filterIds) {
                out.writeId(filterId);
            }
        }
    }
}
