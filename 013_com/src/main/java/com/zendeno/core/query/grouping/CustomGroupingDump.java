/*
 * Carries the parameters for a custom grouping over a heap dump. The type is fixed to
 * CUSTOM_GROUPING_DUMP, and the object stores a group script together with a string converter for
 * whoever runs the grouping.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.dump.grouping.GroupingType;

import java.util.function.Function;

public class CustomGroupingDump extends GroupingParameters {

    private final HeapObjectGroupScript script;

    private final Function<String, String> converter;

    /**
     * Both arguments are stored as given.
     */
    public CustomGroupingDump(int requestID, HeapObjectGroupScript script, Function<String, String> converter) {
        super(requestID, GroupingType.CUSTOM_GROUPING_DUMP);
        this.script = script;
        this.converter = converter;
    }

    public HeapObjectGroupScript getScript() {
        return script;
    }

    public Function<String, String> getConverter() {
        return converter;
    }
}
