/*
 * Named item type; choosers, renderers and lookups find and display items by name.
 */
package com.welneria.framework.chooser;

public interface Settings
{
   String getName();
   void setName(String name);
}
