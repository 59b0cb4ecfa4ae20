/*
 * Reads CollectionItem records after the shared header while a true boolean flag precedes each
 * one. Items are appended to a list created with the instance. The response is composite but not
 * cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.CollectionItem;

import java.io.IOException;
import java.util.ArrayList;

public class CollectionResponse extends BaseResponse {
    private ArrayList<CollectionItem> items;

    {
        items = new ArrayList<CollectionItem>();
    }

    public ArrayList<CollectionItem> getItems() {
        return items;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // Unlike the byte-marker lists, this loop is driven by readBoolean.
        while (reader.readBoolean()) {
            CollectionItem item = new CollectionItem();
            item.readFrom(reader);
            items.add(item);
        }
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
