package com.welneria.framework.classfinder;

import java.io.IOException;

/**
 * Predicate used to pick classes from a ClassSource.
 */
public interface ClassMatcher {
	/**
	 * Test whether the specified class matches whatever rule this matcher implements.
	 */
	boolean matches(ClassReference cls) throws IOException;
	/**
	 * Whether only class files are considered by this matcher; defaults to true.
	 */
	default boolean isClassesOnly() { return true; }
}
