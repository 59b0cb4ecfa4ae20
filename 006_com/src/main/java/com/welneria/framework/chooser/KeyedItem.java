/*
 * An item identified by a string key; ItemComboPanel and SettingsWriter match items by it.
 */
package com.welneria.framework.chooser;

public interface KeyedItem
{
   public abstract String getKey();
}
