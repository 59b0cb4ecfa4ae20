/*
 * Callback that receives the index at which an item was removed.
 */
package com.welneria.framework.gui;

public interface RemovalListener
{
    public void onRemoved(int index);
}
