/*
 * Lists the kinds of heap inspection, from custom filters and groupings to checks for duplicates,
 * sparse or empty arrays, hash map distribution and reference patterns.
 */
package com.zendeno.core.analysis2;

public enum InspectionType {
    CUSTOM_FILTER,
    CUSTOM_GROUPING,
    DUPLICATE_STRINGS,
    DUPLICATE_PRIMITIVE_WRAPPERS,
    DUPLICATE_ARRAYS,
    SPARSE_ARRAYS,
    ZERO_LENGTH_ARRAYS,
    HASH_MAP_DISTRIBUTION,
    WEAKLY_REFERENCED,
    RETAINED_BY_INNER_CLASS,
    MANY_INCOMING_REFERENCES,
    SELF_REFERENCING_OBJECTS,
    NULL_FIELDS,
    DUPLICATE_CLASSES,
    CLASS_LOADER_GROUPING,
    DERIVED_INSTANCES
}
