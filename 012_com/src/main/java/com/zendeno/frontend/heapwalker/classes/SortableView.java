/*
 * Callbacks and queries a view exposes for driving a sort.
 */
package com.zendeno.frontend.heapwalker.classes;

public interface SortableView
{

    public String getSortTitle();

    public int getSortMode();

    public void onAfterSort();

    public void onBeforeSort();

}
