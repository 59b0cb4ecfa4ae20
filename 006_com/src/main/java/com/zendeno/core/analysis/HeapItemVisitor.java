/*
 * Callback contract for a heap dump pass, with one method each for items, records and long values.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.HeapItemDump;

import java.io.IOException;

public interface HeapItemVisitor {

    void visitItem(HeapItemDump item, boolean abort) throws IOException;

    void visitLong(long value) throws IOException;

    void visitRecord(HeapRecord record) throws IOException;

}
