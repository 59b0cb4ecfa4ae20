package com.welneria.framework.util;

/**
 * An object that wraps another one and hands it out on request.
 *
 * @param <T> the type of the wrapped object
 */
public interface DelegateHolder<T> {
	T getDelegate();
}
