package com.zendeno.core.calltree.request;

import com.zendeno.core.Messages2;

/**
 * The ids are the values sent over the wire, so existing constants must keep them. Labels come
 * from message resources.
 */
public enum FilterType {
    PRIMITIVE_VALUE(Messages2.get("filter.type.primitive.value"), 1),
    CONTAINS(Messages2.get("filter.type.contains"), 2),
    STARTS_WITH(Messages2.get("filter.type.starts.with"), 3),
    ENDS_WITH(Messages2.get("filter.type.ends.with"), 4),
    EQUALS(Messages2.get("filter.type.equals"), 5),
    REGEXP(Messages2.get("filter.type.matches.regexp"), 6),
    EXPRESSION(Messages2.get("filter.type.script.expression"), 7),
    NULL_REFERENCE(Messages2.get("filter.type.null.reference"), 8),
    NON_NULL_REFERENCE(Messages2.get("filter.type.non.null.reference"), 9),
    INSTANCE_OF(Messages2.get("filter.type.instance.of"), 10);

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
