/*
 * Contract for narrowing a list by search text or by a value.
 */
package com.zendeno.frontend.history.table;

import java.util.List;

public interface ValueMatcher {
    void filterByText(List list, String s);

    void filterByValue(List list, Object o);
}
