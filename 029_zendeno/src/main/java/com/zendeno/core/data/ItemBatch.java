package com.zendeno.core.data;

import com.zendeno.core.heap2.SampleRecord;

/**
 * The stored call-tree samples of a snapshot with their index array. New samples come from the
 * factory, so every reader creates them the same way.
 */
public class ItemBatch {
    private static final ItemFactory FACTORY = new ItemFactory() {
        public SampleRecord create() {
            return new SampleRecord();
        }
    };

    private final SampleRecord[] items;
    private final int[] indices;

    public ItemBatch(SampleRecord[] items, int[] indices) {
        this.items = items;
        this.indices = indices;
    }

    public static ItemFactory getFactory() {
        return FACTORY;
    }

    public SampleRecord[] getItems() {
        return items;
    }

    public int[] getIndices() {
        return indices;
    }

    public interface ItemFactory {
        SampleRecord create();
    }
}
