/*
 * Adds a tree view, a probe lookup and a predicate search over class descriptions; iteration and
 * filtering are built on the search.
 */
package com.zendeno.core.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface ClassDescProvider extends ClassDescLookup {
    com.zendeno.core.response.tree.CallTreeBuilder getView();

    com.zendeno.core.model.ClassInfo getProbeClassDesc(long id);

    com.zendeno.core.model.ClassInfo findClassDesc(Predicate<com.zendeno.core.model.ClassInfo> predicate);

    default void forEachClassDesc(Consumer<com.zendeno.core.model.ClassInfo> consumer) {
        // The predicate always answers false, so the search never stops early and every
        // description reaches the consumer.
        this.findClassDesc((desc) -> {
            consumer.accept(desc);
            return false;
        });
    }

    default List<com.zendeno.core.model.ClassInfo> filterClassDesc(Predicate<com.zendeno.core.model.ClassInfo> predicate) {
        List<com.zendeno.core.model.ClassInfo> result = new ArrayList<>();
        this.forEachClassDesc((desc) -> {
            if (predicate.test(desc)) {
                result.add(desc);
            }

        });
        return result;
    }
}
