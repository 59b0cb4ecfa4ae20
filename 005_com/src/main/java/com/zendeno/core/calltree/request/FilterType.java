/*
 * Lists the filter kinds, each with a display label and a fixed numeric id. The label is fetched
 * from CoreMessages once, when the enum is initialised, and toString returns it. getId gives the
 * number, 1 to 10 in declaration order, for use where the enum constant itself is not sent.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.core.CoreMessages;

public enum FilterType {
    PRIMITIVE_VALUE(CoreMessages.getString("filter.type.primitive.value"), 1),
    CONTAINS(CoreMessages.getString("filter.type.contains"), 2),
    STARTS_WITH(CoreMessages.getString("filter.type.starts.with"), 3),
    ENDS_WITH(CoreMessages.getString("filter.type.ends.with"), 4),
    EQUALS(CoreMessages.getString("filter.type.equals"), 5),
    REGEXP(CoreMessages.getString("filter.type.matches.regexp"), 6),
    EXPRESSION(CoreMessages.getString("filter.type.script.expression"), 7),
    NULL_REFERENCE(CoreMessages.getString("filter.type.null.reference"), 8),
    NON_NULL_REFERENCE(CoreMessages.getString("filter.type.non.null.reference"), 9),
    INSTANCE_OF(CoreMessages.getString("filter.type.instance.of"), 10);

    private final String label;
    private final int id;

    FilterType(final String label, final int id) {
        this.label = label;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
