/*
 * Lookup contract for method and site descriptors by id, plus iteration over them.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.ExecutionSiteDescriptor;
import com.zendeno.core.heap2.FrameRef;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface DescLookup {

    FrameRef getMethodDesc(long id);

    ExecutionSiteDescriptor getSiteDesc(long id);

    void forEachClassDesc(Consumer<ExecutionSiteDescriptor> consumer);

    FrameRef getOverriddenMethodDesc(long metaInfoProbeId);

    FrameRef findMethodDesc(Predicate<FrameRef> predicate);

    default void forEachMethodDesc(Consumer<FrameRef> consumer) {
        // Passes every descriptor to the consumer inside a predicate that always returns false, so
        // no descriptor stops the search early.
        findMethodDesc(methodDesc -> { consumer.accept(methodDesc); return false; });
    }
}
