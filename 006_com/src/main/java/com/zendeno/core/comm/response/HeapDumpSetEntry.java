/*
 * One numbered row of a HeapDumpSetCollection: an identifier, its set data, a limit, and a deep
 * size. The deep size starts as the data's total shallow size and can be overwritten.
 */
package com.zendeno.core.comm.response;

public class HeapDumpSetEntry {
    /**
     * Package-visible so the collection can renumber entries in place.
     */
    int number;
    private String identifier;
    private HeapDumpSetData data;
    private long deepSize;
    private long limit;

    HeapDumpSetEntry(int number, String identifier, HeapDumpSetData data, long limit) {
        this.number = number;
        this.identifier = identifier;
        this.data = data;
        this.limit = limit;
        // With null data the deep size stays 0.
        if(data != null) {
            deepSize = data.getTotalSize();
        }
    }

    public long getLimit() {
        return limit;
    }

    public long getDeepSize() {
        return deepSize;
    }

    public void setDeepSize(long deepSize) {
        this.deepSize = deepSize;
    }

    public int getNumber() {
        return number;
    }

    public String getIdentifier() {
        return identifier;
    }

    public HeapDumpSetData getData() {
        return data;
    }

    public String toString() {
        return (new StringBuilder()).append("Entry{identifier='").append(identifier).append('\'').append(", heapDumpSetData=").append(data).append('}').toString();
    }
}
