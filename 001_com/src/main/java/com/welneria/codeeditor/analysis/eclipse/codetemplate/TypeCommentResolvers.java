package com.welneria.codeeditor.analysis.eclipse.codetemplate;

import org.eclipse.jdt.internal.core.manipulation.CodeTemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

/**
 * Variables the type comment template may use besides JDT's own: the package, the enclosing type,
 * the type name, the supertype and the implemented interfaces of the new type. Each resolves to the
 * value the code generator stored in the template context under the variable's name.
 */
final class TypeCommentResolvers {

	private TypeCommentResolvers() {
	}

	static class PackageResolver extends TemplateVariableResolver {
		PackageResolver() {
			super(CodeTemplateContextType.PACKAGENAME, "Package of the type");
		}
	}

	static class EnclosingTypeResolver extends TemplateVariableResolver {
		EnclosingTypeResolver() {
			super(CodeTemplateContextType.ENCLOSING_TYPE, "Enclosing type of the type");
		}
	}

	static class TypeNameResolver extends TemplateVariableResolver {
		TypeNameResolver() {
			super(CodeTemplateContextType.TYPENAME, "Name of the type");
		}
	}

	static class SuperTypeResolver extends TemplateVariableResolver {
		SuperTypeResolver() {
			super("superclass", "Supertype of the type");
		}
	}

	static class InterfacesResolver extends TemplateVariableResolver {
		InterfacesResolver() {
			super("interfaces", "Interfaces implemented by the type");
		}
	}
}
