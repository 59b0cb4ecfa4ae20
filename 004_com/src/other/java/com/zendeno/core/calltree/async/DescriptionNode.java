package com.zendeno.core.calltree.async;

import com.zendeno.agent.probe.payload.PayloadRecord;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.CallTreeTransformer;
import com.zendeno.core.events.CallTreeRoot;
import com.zendeno.core.events.Payload2;

import java.util.Objects;

/**
 * A call tree root node whose label is a payload description.
 * Payload records with the same description and type are merged into one child entry.
 */
public class DescriptionNode extends CallTreeRoot implements CallTreeNode {

    private String label;

    public DescriptionNode(String label) {
        super(CallTreeTransformer.ROOT_KIND, (short) 0);
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Merge this payload record into the tree.
     *
     * @param payload the payload record to merge
     */
    public void mergePayload(PayloadRecord payload) {

        // Entries are keyed by description and type together, so one description recorded under
        // two types yields two separate children.
        Payload2 entry = findEntry(payload);
        if (entry == null) {
            entry = new Payload2(payload.getType(), payload.getDescriptor());
            addChild(entry);
        }
        // Merging runs for new and existing entries alike, so a freshly created entry also takes
        // the data of the record that created it.
        entry.merge(payload);

    }

    private Payload2 findEntry(PayloadRecord payload) {
        // Linear scan over the children. Objects.equals lets two null descriptions match each
        // other.
        for(Payload2 entry : getChildren()) {
            if (Objects.equals(entry.getDescription(), payload.getDescription()) &&
                    entry.getType() == payload.getType()) {
                return entry;
            }
        }
        return null;
    }
}
