/*
 * The two possible sort orders: ascending and descending.
 */
package com.zendeno.frontend.table;

public enum SortDirection
{
    ASCENDING, DESCENDING;

}
