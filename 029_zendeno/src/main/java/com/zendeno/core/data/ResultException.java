/*
 * Concrete ResultWithItems that adds nothing and carries either heap items or a failure cause.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.HeapItem;

import java.util.List;

public class ResultException extends ResultWithItems {
    public ResultException(List<HeapItem> items) {
        super(items);
    }


    public ResultException(Throwable cause) {
        super(cause);
    }
}
