package com.zendeno.core.model;

/**
 * A class record of a heap as the model layer keeps it; the heap's ClassInfo is one. The model
 * reaches the records only through their own types, so this type adds no methods.
 */
public interface ClassModel {
}
