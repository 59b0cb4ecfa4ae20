/*
 * Carries a total count and a list of ListItem records. Both are supplied through the constructor,
 * and readFrom then reads a new total and appends further items after the shared header.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListWithCountResponse extends BaseResponse {
    private List<ListItem> list;
    private int total;

    {
        // The initializer runs before the constructor body, so this list is always replaced by the
        // list passed in.
        list = new ArrayList<ListItem>();
    }

    public ListWithCountResponse(List<ListItem> objectList_, int count_) {
        this.list = objectList_;
        this.total = count_;
    }

    public List<ListItem> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // The total is read separately from the items, so it need not match the number listed.
        // Items are appended to the list given to the constructor.
        total = reader.readInt();
        while (reader.readByte() == 1) {
            ListItem listItem = new ListItem();
            listItem.readFrom(reader);
            list.add(listItem);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
