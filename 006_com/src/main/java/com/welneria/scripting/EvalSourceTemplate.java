package com.welneria.scripting;

import java.util.ArrayList;
import java.util.List;

/**
 * Template class for script types that use an {@code eval} method to perform
 * their action.
 */
public abstract class EvalSourceTemplate extends ScriptSource {
	private static final String EVAL_METHOD_NAME = "eval";
	private String body, suffix;
	private String returnPrefix;

	protected abstract Class getSuperType();

	protected abstract void appendImports(StringBuilder builder);

	protected abstract ClassWrapper getParameterType(Object parameter);

	protected abstract String getParameterName(Object parameter);

	protected abstract Class getWrapperType();

	protected abstract String getReturnTypeName();

	/**
	 * A null argument list is treated as empty, giving a no-parameter eval.
	 */
	protected void init(String className, ClassWrapper returnType, List calculationArguments) {
		List arguments = calculationArguments;
		if (arguments == null) arguments = new ArrayList();
		// Compared by equals, so only a resolved void return type drops the "return " prefix.
		if (!returnType.equals(ClassWrapper.VOID)) {
			// Non-void scripts return the value of their expression.
			returnPrefix = "return ";
		}
		else {
			returnPrefix = "";
		}
		// Header and footer are built once here; ScriptSource caches the assembled source, so
		// later changes to parameters are not reflected.
		body = buildClassHeader(className, returnType, arguments);
		suffix = buildClassFooter(returnType, arguments);
	}

	@Override protected String getInsertedCode() {
		return body;
	}

	@Override protected String getInsertedPrefix() {
		return returnPrefix;
	}

	@Override protected String getInsertedSuffix() {
		return suffix;
	}

	/**
	 * Builds the region of the template to be inserted before the body of the
	 * injected class, up to the start of the user's body code.
	 * @return class header
	 */
	private String buildClassHeader(String className, ClassWrapper returnType, List parameters) {
		StringBuilder body = new StringBuilder();
		body.append("\n");
		appendImports(body);
		// The generated class name must match the file name the compiler writes, since Java
		// requires a public class to live in a file of the same name.
		body.append("public class ").append(className).append(" extends ").append(getSuperType().getName()).append(" {\n");
		body.append("private static final long serialVersionUID = 1L;\n");
		// Begin the "eval" method.
		body.append("  private ").append(buildEvalSignature(parameters, returnType)).append(" throws Exception {\n");
		return body.toString();
	}

	/**
	 * Builds the region of the template to be inserted after the body code in
	 * the template.  This includes the end of the "eval" method, a method that
	 * calls "eval", the end of the script class, and the end of the file.
	 * @return class footer
	 */
	private String buildClassFooter(ClassWrapper returnType, List parameters) {
		StringBuilder body = new StringBuilder();
		// End of "eval".
		body.append("\n  }\n");
		body.append("\n");
		// The getReturnTypeName text comes before "Object", so it acts as a modifier on evaluate
		// rather than as a return type.
		body.append("  ").append(getReturnTypeName()).append(" Object evaluate(Object[] parameters) throws Exception {\n");
		if (returnType.equals(ClassWrapper.VOID)) {
			// Script returns no value.
			body.append("    ").append(buildEvalCall(parameters)).append(";\n");
			body.append("    return null;\n");
		}
		else {
			// Script returns a value.
			body.append("    return ").append(getWrapperType().getName()).append(".wrap(").append(buildEvalCall(parameters)).append(");\n");
		}
		body.append("  }\n");
		body.append("\n");
		body.append("}\n");
		return body.toString();
	}

	/**
	 * Builds a call to the eval method.
	 * For example, it builds something like the following (without the newlines):
	 * <pre>
	 * eval(
	 *   (java.lang.String) parameters[0],
	 *   (java.lang.Integer) parameters[1])
	 * </pre>
	 * NOTE: Primitive parameters are cast to their boxed counterparts and then
	 * unboxed.<p>
	 * @return the body of the eval invocation
	 */
	private String buildEvalCall(List parameters) {
		StringBuilder eval = new StringBuilder();
		eval.append(EVAL_METHOD_NAME);
		eval.append("(");
		for (int i = 0; i < parameters.size(); i++) {
			ClassWrapper clazz = getParameterType(parameters.get(i));
			String typeName = null;
			boolean primitive = clazz.isPrimitive();
			if (primitive) {
				// Example: for an int parameter this emits
				// "((java.lang.Integer)parameters[0]).intValue()".
				typeName = boxedType(clazz.getType()).getCanonicalName();
				// Parenthesize the cast so that the unboxing call applies to the cast value.
				eval.append("(");
			}
			else if (clazz.isResolved()) {
				typeName = clazz.getCanonicalName();
			}
			else {
				// The type cannot be resolved.  Add no cast.
			}
			if (typeName != null) {
				eval.append("(").append(typeName).append(")");
			}
			eval.append("parameters[").append(i).append("]");
			if (primitive) {
				eval.append(")");
				eval.append(".").append(unboxMethodName(clazz.getType())).append("()");
			}
			if (i < parameters.size() - 1) eval.append(", ");
		}
		eval.append(")");
		return eval.toString();
	}

	/**
	 * Builds the method signature for our eval method.
	 * For example, this method might return something like
	 * <pre>java.lang.String eval(final java.lang.Integer beta, final java.lang.Double theta)</pre>
	 * @return The Java source code representing the eval method signature.
	 */
	private String buildEvalSignature(List calcArgs, ClassWrapper returnType) {
		StringBuilder eval = new StringBuilder();
		// First, the return type.
		if (returnType.isResolved()) {
			eval.append(returnType.getCanonicalName());
		}
		else {
			eval.append("Object");
		}
		eval.append(" ").append(EVAL_METHOD_NAME).append("(");
		for (int i = 0; i < calcArgs.size(); i++) {
			Object param = calcArgs.get(i);
			// Parameters are final so the user's body may capture them in anonymous inner classes.
			eval.append("final ");
			ClassWrapper clazz = getParameterType(param);
			if (clazz.isResolved()) {
				eval.append(clazz.getCanonicalName());
			}
			else {
				eval.append("Object");
			}
			eval.append(" ").append(getParameterName(param));
			if (i < calcArgs.size() - 1) eval.append(", ");
		}
		eval.append(")");
		return eval.toString();
	}
}
