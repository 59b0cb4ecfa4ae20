/*
 * Generates the source of one method that implements the single public method of a target type by
 * forwarding its parameters to the generated eval method. getInterfaces reports the target so the
 * enclosing class declares it, and appendSource writes the method after checking that the target
 * exposes exactly one public method. With varArgs set, arguments past the last declared parameter
 * are read as elements of that final array parameter.
 */
package com.welneria.codegen;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class SingleMethodGenerator implements SourceGenerator {
	private final Class targetClass;
	private final boolean varArgs;

	public SingleMethodGenerator(Class targetClass, boolean varArgs) {
		this.targetClass = targetClass;
		this.varArgs = varArgs;
	}

	@Override
	public Class[] getInterfaces() {
		return new Class[]{targetClass};
	}

	@Override
	public boolean isVarArgs() {
		return false;
	}

	@Override
	public void appendSource(StringBuilder sb, String fullClassName, TypeRef retType, List<TypeRef> paramTypes) {
		// getMethods includes inherited public methods, so the target must expose exactly one in
		// total, or IllegalArgumentException names it.
		Method[] methods = targetClass.getMethods();
		if (methods.length != 1) {
			throw new IllegalArgumentException(targetClass.getName());
		}
		Method m = methods[0];
		Class[] expectedParamTypes = m.getParameterTypes();

		// Without varArgs, more supplied types than declared parameters is rejected; fewer is
		// accepted, and the surplus declared parameters are simply not passed to eval.
		if (!varArgs && paramTypes.size() > expectedParamTypes.length) {
			throw new IllegalArgumentException(
					targetClass.getName() + ": " + Arrays.toString(expectedParamTypes) + " != " + paramTypes);
		}
		sb.append("  public ").append(m.getReturnType().getCanonicalName()).append(" ").append(m.getName());
		sb.append("(");
		// Index of the last declared parameter, used for comma placement and as the varargs array
		// position; it is -1 for a method without parameters.
		int length = expectedParamTypes.length - 1;
		for (int i = 0; i < expectedParamTypes.length; i++) {
			sb.append(expectedParamTypes[i].getCanonicalName()).append(" p").append(i);
			if (i < length) {
				sb.append(", ");
			}
		}
		sb.append(") throws Exception {\n");
		sb.append("    ");
		// For a non-void snippet the eval result is cast to the target method's return type before
		// returning it.
		if (!retType.equals(TypeRef.VOID_TYPE)) {
			sb.append("return (").append(m.getReturnType().getCanonicalName()).append(")");
		}
		sb.append("eval(");
		for (int i = 0; i < paramTypes.size(); i++) {
			String expr = argExpression(length, i);
			ArgumentWriter.appendArgument(sb, paramTypes.get(i), expr);
			if (i < paramTypes.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append(");\n");
		sb.append("\n  }\n");
	}

	private String argExpression(int finalIndex, int i) {
		String expr;
		// With varArgs and finalIndex 1, argument indexes 0, 1 and 2 map to "p0", "p1[0]" and
		// "p1[1]"; without varArgs, index i always maps to "p" + i.
		if (varArgs && i >= finalIndex) {
			expr = "p" + finalIndex + "[" + (i - finalIndex) + "]";
		} else {
			expr = "p" + i;
		}
		return expr;
	}

	@Override
	public boolean equals(Object o) {
		// Only targetClass is compared, so two generators that differ only in varArgs are equal,
		// matching hashCode.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SingleMethodGenerator that = (SingleMethodGenerator) o;
		if (!targetClass.equals(that.targetClass)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return targetClass.hashCode();
	}
}
