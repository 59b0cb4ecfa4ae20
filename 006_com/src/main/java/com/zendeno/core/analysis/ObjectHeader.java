/*
 * Mutable kind code and decoded kind, refilled for each object read.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.HeapItemType;

public class ObjectHeader {
    public HeapItemType kind;
    public int kindCode;
}
