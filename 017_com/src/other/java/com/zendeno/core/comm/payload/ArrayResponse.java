/*
 * Reads a count-prefixed array of Items, each created by a shared static factory and then filled
 * from the reader. A count-prefixed int array of indexes follows the items.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.Item;

import java.io.IOException;

public class ArrayResponse extends BaseResponse {
    /**
     * Static, so setFactory changes item creation for every ArrayResponse read afterwards, across
     * all instances.
     */
    private static Factory factory = new DefaultFactory();

    public static void setFactory(Factory factory_) {
        factory = factory_;
    }

    public static Factory getFactory() {
        return factory;
    }

    private Item[] items;
    private int[] indexes;

    public Item[] getItems() {
        return items;
    }

    public int[] getIndexes() {
        return indexes;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // A count of 0 yields an empty array. A negative count makes the allocation throw
        // NegativeArraySizeException.
        int count = reader.readInt();
        items = new Item[count];
        for (int n = 0; n < count; n++) {
            items[n] = factory.create();
            items[n].readFrom(reader);
        }
        count = reader.readInt();
        indexes = new int[count];
        for (int n = 0; n < count; n++) {
            indexes[n] = reader.readInt();
        }
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    /**
     * Used until setFactory installs another factory; it creates plain Item instances.
     */
    private static class DefaultFactory implements Factory {
        public Item create() {
            return new Item();
        }
    }

    public interface Factory {
        Item create();
    }
}
