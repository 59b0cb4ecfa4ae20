/*
 * List response that also carries an offset, a limit and a page size, all fixed at construction
 * along with the list.
 */
package com.zendeno.core.comm.response;

import java.util.List;

public class PagedListMessage extends ListResponseBase {
    private long offset;
    private long limit;
    private int pageSize;

    public PagedListMessage(List e, long offset, long limit, int pageSize) {
        super(e);
        this.offset = offset;
        this.limit = limit;
        this.pageSize = pageSize;
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    public int getPageSize() {
        return pageSize;
    }
}
