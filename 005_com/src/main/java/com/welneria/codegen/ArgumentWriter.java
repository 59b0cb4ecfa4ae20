package com.welneria.codegen;

import java.lang.invoke.MethodType;
import java.util.List;

/**
 * Writes the arguments of a generated eval call: each value is cast from its declared type to the
 * eval parameter's type, primitives through their wrapper class.
 */
final class ArgumentWriter {

	private ArgumentWriter() {
	}

	/**
	 * Appends the arguments taken from the "parameters" array of evaluate, separated by commas.
	 */
	static void appendArguments(StringBuilder sb, List<TypeRef> types) {
		for (int i = 0; i < types.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			appendArgument(sb, types.get(i), "parameters[" + i + "]");
		}
	}

	static void appendArgument(StringBuilder sb, TypeRef type, String expr) {
		// Unresolved types are declared as Object in eval, so the value passes as it is.
		if (!type.isResolved() || type.getRawClass() == Object.class) {
			sb.append(expr);
			return;
		}
		Class<?> rawClass = type.getRawClass();
		if (rawClass.isPrimitive()) {
			Class<?> wrapper = MethodType.methodType(rawClass).wrap().returnType();
			sb.append("((").append(wrapper.getName()).append(")").append(expr).append(").")
					.append(rawClass.getName()).append("Value()");
		} else {
			sb.append("((").append(type.getSourceName()).append(")").append(expr).append(")");
		}
	}
}
