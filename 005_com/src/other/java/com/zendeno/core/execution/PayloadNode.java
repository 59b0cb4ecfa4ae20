/*
 * Provides a named call-tree node that combines secondary payloads into entries. Each incoming
 * payload is added to an existing entry with the same description and type, or to a new entry when
 * none matches.
 */
package com.zendeno.core.execution;

import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.tree.Named;
import com.zendeno.core.tree.TreeSummarizer;

import java.util.Objects;

public class PayloadNode extends CallTreeNode implements Named {

    private String name;

    public PayloadNode(String name) {
        // The node starts from TreeSummarizer.SEED with a zero short as its second value.
        super(TreeSummarizer.SEED, (short) 0);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A payload with no matching entry gets a new entry, which is then merged with that same
     * payload, so its data is counted exactly once.
     */
    public void merge(SecondaryPayload payload) {
        PayloadEntry entry = findMatchingChild(payload);
        if  (entry == null) {
            entry = new PayloadEntry(payload.getType(), payload.getDescriptor());
            addPayload(entry);
        }
        entry.merge(payload);
    }

    /**
     * Descriptions are compared with Objects.equals, so two null descriptions count as equal.
     * Types are compared with ==. The scan returns the first entry that matches, or null.
     */
    private PayloadEntry findMatchingChild(SecondaryPayload payload) {
        for (PayloadEntry entry : getEntries()) {
            if  (Objects.equals(entry.getDescription(), payload.getDescription()) &&
                 entry.getType() == payload.getType())
                return entry;
        }
        return null;
    }
}
