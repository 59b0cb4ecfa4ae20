/*
 * Decodes a stream of reference chains and groups them by allocation time. The outer loop runs
 * once per value id, the middle loop once per allocation time under that id, and the inner loop
 * once per object reference in a chain. The chains are collected in a map keyed by allocation
 * time, turned into one group per key, and sorted by the groups' natural ordering.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.heap.ObjectRef;
import com.zendeno.core.heap.ReferenceChain;
import com.zendeno.core.heap.ReferenceChainGroup;

import net.sf.retrotranslator.runtime.java.lang._Long;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortedRecordResponse extends AgentCommand {
    private List<ReferenceChainGroup> records;

    public SortedRecordResponse() {
        records = new ArrayList<ReferenceChainGroup>();
    }

    public List<ReferenceChainGroup> getRecords() {
        return records;
    }

    /**
     * The records list is not cleared, so calling read a second time appends further groups.
     */
    public void read(CommandReader in) throws IOException {
        super.read(in);

        // Because the map is keyed only by allocation time, chains read under different value ids
        // but with the same time end up in the same group.
        Map<Long,List<ReferenceChain>>
                map = new HashMap<Long, List<ReferenceChain>>();

        while (in.readBoolean()) {
            Long value = _Long.valueOf(in.readId());

            while (in.readBoolean()) {
                long allocTime = in.readLong();
                List<ReferenceChain> list =
                        map.get(_Long.valueOf(allocTime));

                if (list == null) {
                    list = new ArrayList<ReferenceChain>();
                    map.put(_Long.valueOf(allocTime), list);
                }

                List<ObjectRef> refs = new ArrayList<ObjectRef>();

                while (in.readBoolean()) {
                    ObjectRef objectRef = new ObjectRef();
                    objectRef.read(in);
                    refs.add(objectRef);
                }

                // The chain is stored in the reverse of wire order; for example, refs read as A,
                // B, C are kept as C, B, A.
                Collections.reverse(refs);
                list.add(new ReferenceChain(value, refs));
            }
        }

        for (Map.Entry<Long, List<ReferenceChain>> mapEntry : map.entrySet()) {
            records.add(new ReferenceChainGroup(mapEntry.getKey(), mapEntry.getValue()));
        }

        // HashMap iteration gives no defined order, so this sort is what fixes the order of the
        // returned groups.
        Collections.sort(records);
    }

    public boolean isOrdered() {
        return true;
    }

    public boolean isCumulative() {
        return false;
    }

    public boolean isTimed() {
        return false;
    }
}
