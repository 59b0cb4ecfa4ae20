/*
 * Supplies extra source for a generated class: interfaces to implement, members appended to the
 * class body, and a varargs flag.
 */
package com.welneria.codegen;

import java.util.List;

public interface SourceGenerator {
	void appendSource(StringBuilder sb, String fullClassName, TypeRef retType,
			List<TypeRef> paramTypes);

	Class[] getInterfaces();

	boolean isVarArgs();
}
