/*
 * Holds object counts and sizes for a heap slot, split into local and remote parts, with an
 * optional data tree, a begin and end time, and an item collection. Most fields come from copyFrom
 * on a HeapInfo. readFrom sets only the item collection and the failed flag. The Throwable
 * constructor marks the reply failed, and the totals are sums of the local and remote parts.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.util.collection.items.ItemCollection;
import com.zendeno.core.util.support.ItemCollections;
import com.zendeno.core.heap.HeapInfo;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.data.DataTree;

import java.io.IOException;

public class HeapInfoReply extends BaseResponse {
    private int slot;
    private int localCount;
    private long localSize;
    private int level;
    /**
     * Boxed; hasValue treats zero as having no value.
     */
    private Long value;
    private int remoteCount;
    private long remoteSize;

    private DataTree tree;
    private boolean truncated;
    /**
     * -1 marks a time that has not been set. Only the setters change these two fields, and neither
     * copyFrom nor readFrom touches them.
     */
    private long beginTime = -1L;
    private long endTime = -1L;

    /**
     * Set by the boolean and Throwable constructors or by readFrom. copyFrom leaves it unchanged.
     */
    private boolean failed;

    private ItemCollection items;

    private Throwable error;

    public HeapInfoReply() {
    }

    public HeapInfoReply(boolean failed) {
        this.failed = failed;
    }

    public HeapInfoReply(HeapInfo data) {
        // A null HeapInfo leaves every field at its default.
        if(data != null)
            copyFrom(data);
    }

    public HeapInfoReply(Throwable error) {
        this.error = error;
        failed = true;
    }

    /**
     * Copies the values from the given heap info
     */
    public void copyFrom(HeapInfo data) {
        // Begin and end times, items, failed and error are left as they were; only the slot,
        // counts, sizes, value, truncation, tree and level are copied.
        slot = data.getSlot();
        localCount = data.getLocalCount();
        localSize = data.getLocalSize();
        remoteCount = data.getRemoteCount();
        remoteSize = data.getRemoteSize();
        value = data.getValue();
        truncated = data.isTruncated();
        tree = data.getTree();
        level = data.getLevel();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getSlot() {
        return slot;
    }

    public int getTotalCount() {
        // Example: 3 local plus 5 remote objects gives a total count of 8; getTotalSize adds the
        // two sizes the same way.
        return localCount + remoteCount;
    }

    public long getTotalSize() {
        return localSize + remoteSize;
    }

    public int getLocalCount() {
        return localCount;
    }

    public long getLocalSize() {
        return localSize;
    }

    public int getLevel() {
        return level;
    }

    public boolean hasValue() {
        // True for any non-zero value, negative ones included.
        return value.longValue() != 0L;
    }

    public Long getValue() {
        return value;
    }

    public int getRemoteCount() {
        return remoteCount;
    }

    public long getRemoteSize() {
        return remoteSize;
    }

    public boolean hasTree() {
        return tree != null;
    }

    public DataTree getTree() {
        return tree;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Get the error this reply was created with
     */
    public Throwable getError() {
        return error;
    }

    public ItemCollection getItems() {
        return items;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // The collection is sized from a value read first. Items then follow, each after a true
        // flag, until a false flag. The failed flag is the last field, so this order must match
        // the sender.
        items = ItemCollections.create(packetReader.readSize());
        while(packetReader.readBoolean())
            items.add(packetReader.readItem());
        failed = packetReader.readBoolean();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return true;
    }
}
