/*
 * Gives ListResponseBase a public constructor that wraps an existing list, adding nothing else.
 */
package com.zendeno.core.comm.response;

import java.util.List;

public class ListWrapperResponse extends ListResponseBase {
    public ListWrapperResponse(List list) {
        super(list);
    }
}
