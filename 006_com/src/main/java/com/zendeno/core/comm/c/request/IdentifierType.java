/*
 * Kinds of identifier that an ItemsRequest can carry.
 */
package com.zendeno.core.comm.c.request;

public enum IdentifierType {
    ITEM_ID,
    CLASS_ID,
    TAG
}
