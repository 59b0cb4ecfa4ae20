package com.welneria.base.model.collections;

import java.util.Collection;

/**
 * A collection of model elements handed to editors.
 *
 * @param <E> the element type
 */
public interface ElementCollection<E> extends Collection<E> {
}
