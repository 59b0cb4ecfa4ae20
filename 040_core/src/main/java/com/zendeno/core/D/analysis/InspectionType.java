/*
 * Enumerates the kinds of heap-set inspection that a request can ask for, one constant per
 * analysis.
 */
package com.zendeno.core.D.analysis;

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
  NULL_FIELDS
}
