/*
 * Defines a named, keyed holder of a list of items of type C, read and replaced as a whole.
 */
package com.zendeno.settings;

import com.welneria.framework.selection.Keyed;
import com.welneria.framework.selection.Named;

import java.util.List;

public interface ItemListHolder<C> extends Named, Keyed {
    List<C> getItems();

    void setItems(List<C> list);
}
