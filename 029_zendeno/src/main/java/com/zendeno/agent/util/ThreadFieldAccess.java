/*
 * Chooses at class initialization which UnsafeProxy backend performs raw memory access, field
 * offset lookup and class definition, and routes the static methods through it. INTERNAL_UNSAFE
 * wraps jdk.internal.misc.Unsafe on Java 9 or later outside a frontend. ACTIVE_UNSAFE is
 * sun.misc.Unsafe before Java 9 or when zendeno.miscUnsafe is true, a frontend proxy in frontend
 * mode, and otherwise the internal one. defineClass2 prefers INTERNAL_UNSAFE; the other calls use
 * ACTIVE_UNSAFE.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public class ThreadFieldAccess {

	private static final UnsafeProxy INTERNAL_UNSAFE, ACTIVE_UNSAFE;

	static {
		// Created first so it can act as the fallback whenever no active proxy was obtained.
		UnsafeProxy internalUnsafe = createInternalUnsafe();
		UnsafeProxy activeUnsafe;
		// On Java 9 and later, sun.misc.Unsafe is used only when the system property
		// zendeno.miscUnsafe is true. Otherwise only a frontend gets its own proxy.
		if (JavaVersion.isJava9OrLater() && !Boolean.getBoolean("zendeno.miscUnsafe")) {
			if (ModuleHelper.isFrontend()) {
				activeUnsafe = ModuleHelper.getFrontendUnsafeProxy();
			} else {
				activeUnsafe = null;
			}
		} else {
			activeUnsafe = createSunUnsafe();
		}
		// If both the active and internal attempts yield null, ACTIVE_UNSAFE is null and the
		// accessor methods throw NullPointerException.
		if (activeUnsafe == null) {
			activeUnsafe = internalUnsafe;
		}
		INTERNAL_UNSAFE = internalUnsafe;
		ACTIVE_UNSAFE = activeUnsafe;
	}

	private static UnsafeProxy createSunUnsafe() {
		try {
			// Reads the private static singleton field by reflection instead of calling a factory
			// method.
			Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafeField.setAccessible(true);
			Object unsafeInstance = theUnsafeField.get(null);
			return new SunUnsafeProxy(unsafeInstance);
		} catch (Throwable t) {
			// On Java 9 or later a failure is silent, because the caller then falls back to the
			// internal proxy; on older versions the trace is printed.
			if (!JavaVersion.isJava9OrLater()) {
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Wraps jdk.internal.misc.Unsafe in a version-specific proxy.
	 */
	@SuppressWarnings("RedundantCast")
	private static UnsafeProxy createInternalUnsafe() {
		// Returns null before Java 9 and in frontend mode, leaving ACTIVE_UNSAFE to the other
		// branches.
		if (!JavaVersion.isJava9OrLater() || ModuleHelper.isFrontend()) {
			return null;
		}
		try {
			Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
			// The package is opened before getUnsafe is invoked reflectively.
			ModuleHelper.addOpens(unsafeClass, unsafeClass.getPackage().getName());
			Method getUnsafeMethod = unsafeClass.getMethod("getUnsafe");
			Object unsafe = getUnsafeMethod.invoke(null);
			// The wrapper is picked by major version: Java 17 loads InternalUnsafe12, Java 11
			// loads InternalUnsafe. It is then built through a constructor taking Object.
			String wrapperClassName =
					JavaVersion.javaMajorVersion >= 12 ? "com.zendeno.agent.util.InternalUnsafe12"
					: "com.zendeno.agent.util.InternalUnsafe";
			Class<UnsafeProxy> cls = (Class<UnsafeProxy>) Class.forName(wrapperClassName);
			// Any reflective failure prints the trace and yields null.
			return cls.getConstructor(Object.class).newInstance(unsafe);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void putLong2(long address, long value) {
		ACTIVE_UNSAFE.putLong(address, value);
	}

	public static Class defineClass2(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
		// on IBM JVMs, pass the bootstrap class loader explicitly instead of null
		if (loader == null && JavaVersion.isIbm() && !JavaVersion.isJava9OrLater()) {
			try {
				Class<?> cls = Class.forName("com.ibm.oti.vm.BootstrapClassLoader");
				Field singletonField = cls.getDeclaredField("singleton");
				singletonField.setAccessible(true);
				Object singleton = singletonField.get(null);
				// A non-ClassLoader singleton or any lookup failure throws
				// UnsupportedOperationException rather than defining into a null loader.
				if (singleton instanceof ClassLoader) {
					loader = (ClassLoader) singleton;
				} else {
					throwBootLoaderMissing();
				}
			} catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
				throwBootLoaderMissing();
			}
		}
		// The internal proxy takes precedence whenever it exists, even when ACTIVE_UNSAFE is a
		// different backend.
		if (INTERNAL_UNSAFE != null) {
			return INTERNAL_UNSAFE.defineClass(name, b, off, len, loader, protectionDomain);
		} else {
			return ACTIVE_UNSAFE.defineClass(name, b, off, len, loader, protectionDomain);
		}
	}

	private static void throwBootLoaderMissing() {
		throw new UnsupportedOperationException("could not access IBM bootstrap class loader");
	}

	public static long objectFieldOffset2(Field field) {
		return ACTIVE_UNSAFE.objectFieldOffset(field);
	}

	public static Object getObject2(Object obj, long field) {
		return ACTIVE_UNSAFE.getObject(obj, field);
	}

	public static long getLong2(Object obj, long field) {
		return ACTIVE_UNSAFE.getLong(obj, field);
	}

	private static class SunUnsafeProxy extends UnsafeProxy {

		private final Unsafe unsafe;

		public SunUnsafeProxy(Object unsafe) {
			this.unsafe = (Unsafe) unsafe;
		}

		@Override
		public void putLong(long address, long value) {
			unsafe.putLong(address, value);
		}

		@Override
		public Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
			// sun.misc.Unsafe has defineClass only up to Java 10, so it is called reflectively.
			try {
				// The method is looked up on every call; a missing method or invocation failure is
				// rethrown as UnsupportedOperationException.
				Method method = Unsafe.class.getMethod("defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class);
				return (Class) method.invoke(unsafe, name, b, off, len, loader, protectionDomain);
			} catch (ReflectiveOperationException e) {
				throw new UnsupportedOperationException(e);
			}
		}

		@Override
		public long objectFieldOffset(Field field) {
			return unsafe.objectFieldOffset(field);
		}

		@Override
		public Object getObject(Object obj, long field) {
			return unsafe.getObject(obj, field);
		}

		@Override
		public long getLong(Object obj, long field) {
			return unsafe.getLong(obj, field);
		}

	}

}
