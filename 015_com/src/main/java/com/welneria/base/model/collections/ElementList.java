package com.welneria.base.model.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered element collection.
 *
 * @param <E> the element type
 */
public class ElementList<E> extends ArrayList<E> implements ElementCollection<E> {

    public ElementList() {
    }

    public ElementList(Collection<? extends E> elements) {
        super(elements);
    }
}
