/*
 * Marks a component whose content can be reloaded with a single refresh call.
 */
package com.zendeno.frontend.table.rows;

public interface Refreshable
{

    public abstract void refresh();
}
