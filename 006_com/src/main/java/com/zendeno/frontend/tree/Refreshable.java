/*
 * Single-method callback for objects that can be asked to refresh.
 */
package com.zendeno.frontend.tree;

public interface Refreshable
{
    public void refresh();
}
