/*
 * Builds the source text that surrounds a code snippet in a generated class: a header with
 * imports, the class declaration and the opening of a private eval method, and a footer that
 * closes eval and may add an evaluate method and members from a SourceGenerator. The ParseContext
 * getters return the four strings that generateWithInterfaces stores, so it must run before them.
 * Subclasses supply the base and wrapper classes, the parameter types and names, and the evaluate
 * modifiers.
 */
package com.welneria.codegen;

import java.util.ArrayList;
import java.util.List;

public abstract class SnippetBuilder<P> extends ParseContext {
	private static final String EVAL_METHOD = "eval";
	private String sourcePrefix;
	private String headerSource;
	private String footerSource;
	private String returnPrefix;
	/**
	 * Set while the eval signature is built when any parameter type name contains '<', and read by
	 * buildFooter.
	 */
	private boolean needsUncheckedWarning;

	protected void generate(String code, TypeRef retType, List<P> params) {
		generateWithInterfaces(code, retType, params, null);
	}

	protected void generateWithInterfaces(String code, TypeRef retType,
			List<P> params, SourceGenerator sourceGenerator) {
		// Reset first because later steps only ever set it to true.
		needsUncheckedWarning = false;
		// A null parameter list is treated as no parameters.
		if (params == null) {
			params = new ArrayList<>();
		}
		if (!retType.equals(TypeRef.VOID_TYPE)) {
			returnPrefix = "return ";
		} else {
			returnPrefix = "";
		}
		sourcePrefix = createSourcePrefix(code);

		// Header must be built before the footer: buildEvalSignature, called from buildHeader,
		// sets needsUncheckedWarning, which buildFooter reads.
		headerSource = buildHeader(code, retType, params, sourceGenerator);

		footerSource = buildFooter(code, retType, params, sourceGenerator);
	}

	protected abstract Class<?> getBaseClass();

	protected abstract Class<?> getWrapperClass();

	protected abstract TypeRef getParamType(P param);

	protected abstract String getParamName(P param);

	protected abstract String getEvaluateModifiers();

	protected abstract boolean hasEvaluate();

	@Override
	protected String getSourcePrefix() {
		return sourcePrefix;
	}

	@Override
	protected String getHeaderSource() {
		return headerSource;
	}

	@Override
	protected String getReturnPrefix() {
		return returnPrefix;
	}

	@Override
	protected String getFooterSource() {
		return footerSource;
	}

	private String buildHeader(String code, TypeRef retType, List<P> params, SourceGenerator sourceGenerator) {
		StringBuilder source = new StringBuilder();
		String classShortName = getSimpleClassName(code);

		source.append("\n");
		// Each package becomes a wildcard import; each entry from getImportedClasses becomes a
		// single-type import.
		for (String pc : getImportedPackages(code)) {
			source.append("import ").append(pc).append(".*;\n");
		}
		for (String classToImport : getImportedClasses()) {
			source.append("import ").append(classToImport).append(";\n");
		}

		if (needsRawTypesSuppression()) {
			source.append("@SuppressWarnings(\"rawtypes\")\n");
		}
		source.append("public class ").append(classShortName)
				.append(" extends ").append(getBaseClass().getName());
		// getInterfaces is called several times here; a null or empty array leaves out the
		// implements clause.
		if (sourceGenerator != null && sourceGenerator.getInterfaces() != null && sourceGenerator.getInterfaces().length > 0) {
			source.append(" implements ");
			for (int j = 0; j < sourceGenerator.getInterfaces().length; j++) {
				source.append(sourceGenerator.getInterfaces()[j].getName());
				if (j < sourceGenerator.getInterfaces().length - 1) {
					source.append(", ");
				}
			}
		}
		source.append(" {\n");
		appendMembers(source, code);
		source.append("  private static final long serialVersionUID = 1L;\n");
		// E.g. a java.lang.Object return with parameters int x and List<String> s gives "  private
		// java.lang.Object eval(final int x, final java.util.List<java.lang.String> s) throws
		// Exception {".
		source.append("  private ").append(buildEvalSignature(params, retType)).append(" throws Exception {\n");
		return source.toString();
	}

	protected boolean needsRawTypesSuppression() {
		return false;
	}

	protected void appendMembers(StringBuilder sb, String code) {
	}

	private String buildFooter(String code, TypeRef retType, List<P> params,
																SourceGenerator sourceGenerator) {
		StringBuilder footer = new StringBuilder();

		// Closes the eval method that the header opened.
		footer.append("\n  }\n");

		footer.append("\n");
		// evaluate receives the arguments as an Object array and calls eval through
		// ArgumentWriter; void snippets return null, others pass the result through the wrapper
		// class's static wrap.
		if (hasEvaluate()) {
			if (needsUncheckedWarning) {
				footer.append("  @SuppressWarnings(\"unchecked\")\n");
			}
			footer.append("  ").append(getEvaluateModifiers()).append(" Object evaluate(Object[] parameters) throws Exception {\n");
			if (retType.equals(TypeRef.VOID_TYPE)) {
				footer.append("    ").append(buildEvalCall(params)).append(";\n");
				footer.append("    return null;\n");
			} else {
				footer.append("    return ").append(getWrapperClass().getName()).append(".wrap(").append(buildEvalCall(params)).append(");\n");

			}
			footer.append("  }\n");
			footer.append("\n");
		}
		// Generator members go after evaluate and before the closing brace; the snippet code is
		// passed as the fullClassName argument.
		if (sourceGenerator != null) {
			sourceGenerator.appendSource(footer, code, retType, toTypes(params));
		}
		footer.append("}\n");

		return footer.toString();
	}

	/**
	 * Keeps parameter order, so types line up with eval's parameter positions.
	 */
	private List<TypeRef> toTypes(List<P> p) {
		List<TypeRef> strings = new ArrayList<>(p.size());
		for (P a : p) {
			strings.add(getParamType(a));
		}
		return strings;
	}

	private String buildEvalCall(List<P> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(EVAL_METHOD);
		sb.append("(");
		ArgumentWriter.appendArguments(sb, toTypes(params));
		sb.append(")");
		return sb.toString();
	}

	private String buildEvalSignature(List<P> params, TypeRef retType) {
		StringBuilder sb = new StringBuilder();
		sb.append(typeName(retType));
		sb.append(" ").append(EVAL_METHOD).append("(");
		for (int i = 0; i < params.size(); i++) {
			P param = params.get(i);
			sb.append("final ");
			String type = typeName(getParamType(param));
			// Triggered by names such as "java.util.List<java.lang.String>" or a raw generic
			// rendered as "java.util.Map<Object,Object>".
			if (!needsUncheckedWarning && type.contains("<")) {
				needsUncheckedWarning = true;
			}
			sb.append(type);
			sb.append(" ").append(getParamName(param));
			if (i < params.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Unresolved types are declared as Object; resolved ones use TypeRef.getSourceName.
	 */
	private static String typeName(TypeRef type) {
		return type.isResolved() ? type.getSourceName() :
				"Object";
	}
}
