/*
 * Gives code that holds an UnsafeProxy raw memory writes, field offsets, field reads and class
 * definition. Each method is a one-line pass-through, so argument handling and failures are those
 * of the JDK class.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.util.UnsafeProxy;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

// implements UnsafeProxy by delegating to jdk.internal.misc.Unsafe
public class UnsafeAccess extends UnsafeProxy {
	/**
	 * Obtained once, when the class is initialised, and shared by all instances.
	 */
	private static final Unsafe unsafe = Unsafe.getUnsafe();

	@Override
	public void putLong(long memory, long value) {
		unsafe.putLong(memory, value);
	}

	@Override
	public Class defineClass(String name, byte[] data, int offset, int length,
			ClassLoader loader, ProtectionDomain protectionDomain) {
		return unsafe.defineClass(name, data, offset, length, loader, protectionDomain);
	}

	@Override
	public long objectFieldOffset(Field field) {
		return unsafe.objectFieldOffset(field);
	}

	@Override
	public Object getObject(Object o, long offset) {
		// getObject maps to getReference, the name the JDK class uses for reading a reference
		// field.
		return unsafe.getReference(o, offset);
	}

	@Override
	public long getLong(Object o, long offset) {
		return unsafe.getLong(o, offset);
	}
}
