package com.zendeno.core.tree;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.PayloadEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Call tree node that carries payload entries, such as the nodes of probe hotspot trees and of
 * tree diffs. Plain call tree nodes have no entries; here getEntries returns the node's list.
 */
public class ProbeNodeBase extends CallTreeNode2 {
    private List<PayloadEntry> entries = new ArrayList<>();

    public ProbeNodeBase(long methodId, short lineNumber) {
        super(methodId, lineNumber);
    }

    @Override
    public List<PayloadEntry> getEntries() {
        return entries;
    }

    @Override
    public void addEntries(List<PayloadEntry> entries) {
        this.entries.addAll(entries);
    }

    public void addPayload(PayloadEntry entry) {
        entries.add(entry);
    }

    /**
     * Replaces the entries of this node by the given ones.
     */
    public void setPayloads(List<? extends PayloadEntry> payloads) {
        entries = new ArrayList<>(payloads);
    }

    @Override
    public int getPayloadCount() {
        return entries.size();
    }
}
