package com.zendeno.core.util;

import java.util.function.Consumer;

public class SyncHolder<T>
{
	private T value;

	/**
	 * Replaces the current value with the new one and returns the old one.
	 */
	public synchronized T exchange(T newValue)
	{
		T oldValue = value;
		value = newValue;
		return oldValue;
	}

	/**
	 * Replaces the current value with the new one and calls the given consumer with the old value.
	 */
	public synchronized void replaceAndConsume(T newValue, Consumer<T> consumer)
	{
		// The consumer runs while the lock is held, and receives null if nothing was set yet.
		consumer.accept(value);
		value = newValue;

	}

	public synchronized T get()
	{
		return value;
	}
}
