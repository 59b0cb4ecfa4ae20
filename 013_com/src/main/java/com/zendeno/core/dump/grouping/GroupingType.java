package com.zendeno.core.dump.grouping;

/**
 * Kinds of heap inspections and groupings a grouping request asks for. Custom groupings come in a
 * live form (a script file evaluated in the profiled JVM) and a dump form (a compiled script run on
 * the snapshot); the inspection runners have no branch for CUSTOM_FILTER.
 */
public enum GroupingType {

    CUSTOM_FILTER,

    CUSTOM_GROUPING_LIVE,
    CUSTOM_GROUPING_DUMP,

    DUPLICATE_STRINGS,
    DUPLICATE_PRIMITIVE_WRAPPERS,
    DUPLICATE_ARRAYS,
    SPARSE_ARRAYS,
    ZERO_LENGTH_ARRAYS,
    HASH_MAP_DISTRIBUTION,

    WEAKLY_REFERENCED,
    REMOVE_WEAKLY_REFERENCED,
    STACK_REFERENCED,
    REMOVE_STACK_REFERENCED,
    THREAD_LOCAL,

    RETAINED_BY_INNER_CLASS,
    MANY_INCOMING_REFERENCES,
    SELF_REFERENCING_OBJECTS,

    NULL_FIELDS,

    DUPLICATE_CLASSES,
    GROUP_INSTANCES_BY_LOADER,

    GROUP_CLASSES_BY_LOADER,
    DERIVED_INSTANCES
}
