/*
 * Operations the eager dominator tree builder needs from its nodes: child lookup by key, draining
 * the key map into a child list, recording objects and representatives, and wrapping for same-key
 * chains.
 */
package com.zendeno.core.dominator2;

import com.zendeno.core.model.snapshot.aggregate.AggregateElement;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;

import java.util.Collection;

public interface AggregationNode extends AggregateElement {

    AggregatingNode getOrCreateChild(AggregateKey key);

    Collection<? extends AggregationNode> drainChildren();

    void setRepresentative(int representative);

    void addObject(int index);

    boolean isWrapper();

    AggregationNode getNested();

    AggregationNode nestRecursive();
}
