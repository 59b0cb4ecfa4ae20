/*
 * Marks a component that can be told to refresh itself on demand.
 */
package com.zendeno.frontend.d.b.grid;

public interface Refreshable
{
   void refresh();
}
