package com.welneria.framework.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import sun.misc.Unsafe;

/**
 * Various reflection methods.
 */
public class ReflectionUtils {
	private static final String JAVA_VERSION = System.getProperty("java.version", "");
	/**
	 * Pre-9 versions report "1.x". Later ones start with their major number. An unset property
	 * counts as 9 or later.
	 */
	private static final boolean IS_JAVA_9_OR_LATER = !JAVA_VERSION.startsWith("1.");
	/**
	 * sun.misc Unsafe instance, used to set accessible fields, or null if it could not be obtained.
	 */
	public static final Unsafe UNSAFE;

	private static volatile long overrideOffset = -1L;
	private static volatile Method getModuleMethod;
	// Methods to check, export and open packages on Java9+.
	private static volatile Method isOpenMethod;
	private static volatile Method implAddExportsMethod;
	private static volatile Method implAddOpensMethod;

	// Used to retrieve modules by name on Java9+
	private static volatile Method findModuleMethod;
	private static volatile Method optionalGetMethod;
	private static volatile Object bootModuleLayer;

	static {
		Unsafe u = null;
		try {
			// The singleton is read reflectively. On failure UNSAFE stays null and forceAccessible
			// only prints an error.
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			u = (Unsafe) f.get(null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		UNSAFE = u;
	}

	/**
	 * Makes an AccessibleObject accessible. Falls back to Unsafe to set the "override" property.
	 *
	 * @param member Accessible object.
	 */
	public static void makeAccessible(AccessibleObject member) {
		if (member == null) {
			throw new NullPointerException();
		}
		try {
			// The normal setAccessible path is used when the package is open. Otherwise, or if
			// that path throws, the override flag is set directly.
			if (isPackageOpen(member)) {
				member.setAccessible(true);
			} else {
				forceAccessible(member);
			}
		} catch (Throwable ignored) {
			forceAccessible(member);
		}
	}

	/** @return True if the package of the member's declaring class is open in its module */
	private static boolean isPackageOpen(AccessibleObject member) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
		// Before Java 9, and for non-member objects, there are no module checks, so the package
		// counts as open.
		if (!IS_JAVA_9_OR_LATER || !(member instanceof Member)) {
			return true;
		}
		Class<?> declaringClass = ((Member) member).getDeclaringClass();
		String packageName = declaringClass.getPackage().getName();
		// Lookups are cached in volatile fields. Two threads may resolve the same method, which is
		// harmless.
		if (isOpenMethod == null) {
			isOpenMethod = getModuleClass().getMethod("isOpen", String.class);
		}
		return (boolean) isOpenMethod.invoke(getModuleOf(declaringClass), packageName);
	}

	/** Forces an AccessibleObject accessible by setting its "override" field through Unsafe */
	private static void forceAccessible(AccessibleObject member) {
		try {
			// The field offset is looked up once and reused for every call.
			if (overrideOffset == -1L) {
				Field ref = AccessibleObject.class.getDeclaredField("override");
				overrideOffset = UNSAFE.objectFieldOffset(ref);
			}
			UNSAFE.putBoolean(member, overrideOffset, true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Exports packages of a named boot layer module to all unnamed modules */
	public static void exportModule(String moduleName, String... pkgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		if (IS_JAVA_9_OR_LATER) {
			if (findModuleMethod == null) {
				Class<?> moduleLayerClass = Class.forName("java.lang.ModuleLayer");
				bootModuleLayer = moduleLayerClass.getMethod("boot").invoke(null);
				findModuleMethod = moduleLayerClass.getMethod("findModule", String.class);
				Class<?> optionalClass = Class.forName("java.util.Optional");
				optionalGetMethod = optionalClass.getMethod("get");
			}
			Object module = findModuleMethod.invoke(bootModuleLayer, moduleName);
			// Optional.get throws when the module is absent, so the null check below never sees an
			// empty result.
			Object moduleVal = optionalGetMethod.invoke(module);
			if (moduleVal != null) {
				addExportsToAllUnnamed(moduleVal, pkgs);
			}
		}
	}

	/**
	 * Sets exported on various packages in a class's module on all unnamed modules.
	 *
	 * @param c Class.
	 * @param pkgs Package names.
	 */
	public static void exportPackages(Class<?> c, String... pkgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		if (IS_JAVA_9_OR_LATER) {
			addExportsToAllUnnamed(getModuleOf(c), pkgs);
		}
	}

	private static void addExportsToAllUnnamed(Object mod, String[] pkgs) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		if (implAddExportsMethod == null) {
			implAddExportsMethod = getImplMethod("implAddExportsToAllUnnamed");
		}
		for (String pkg : pkgs) {
			implAddExportsMethod.invoke(mod, pkg);
		}
	}

	/**
	 * Sets reflective access on various packages in a class's module on all unnamed modules.
	 *
	 * @param c Class with the module.
	 * @param pkgs Package names.
	 */
	public static void openPackages(Class<?> c, String... pkgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		if (IS_JAVA_9_OR_LATER) {
			if (implAddOpensMethod == null) {
				implAddOpensMethod = getImplMethod("implAddOpensToAllUnnamed");
			}
			Object targetModule = getModuleOf(c);
			for (String pkg : pkgs) {
				implAddOpensMethod.invoke(targetModule, pkg);
			}
		}
	}

	private static Method getImplMethod(String name) throws NoSuchMethodException, ClassNotFoundException {
		Method m = getModuleClass().getDeclaredMethod(name, String.class);
		// Needs forceAccessible, because java.lang is not open to this code.
		makeAccessible(m);
		return m;
	}

	private static Class<?> getModuleClass() throws ClassNotFoundException {
		return Class.forName("java.lang.Module");
	}

	/** @param c Class to get the module of. */
	private static Object getModuleOf(Class<?> c) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (getModuleMethod == null) {
			getModuleMethod = Class.class.getMethod("getModule");
		}
		return getModuleMethod.invoke(c);
	}
}
