/*
 * Callbacks for items added to or removed from a source.
 */
package com.zendeno.session;

public interface ItemListener {
    void onItemAdded(ItemEvent itemEvent);

    void onItemRemoved(ItemEvent itemEvent);
}
