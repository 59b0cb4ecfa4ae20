/*
 * Lists the code templates handed to JDT. Each constant pairs a template preference key, the
 * context type id whose resolvers fill its ${...} variables, and the pattern text. toTemplate
 * turns a constant into a jface Template, and CodeTemplateConfigurer collects sixteen of these by
 * preference key and saves them into its template store.
 */
package com.welneria.codeeditor.analysis.eclipse.codetemplate;

import org.eclipse.jface.text.templates.Template;

enum CodeTemplateType {
	/**
	 * The resolvers of newtype_context expand the variables. The newlines put the package line,
	 * then a blank line, then the type comment above the declaration.
	 */
	NEW_TYPE(
			"org.eclipse.jdt.ui.text.codetemplates.newtype",
			"newtype_context",
			"${filecomment}${package_declaration}\n\n${typecomment}\n${type_declaration}"),
	FILE_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.filecomment",
			"filecomment_context",
			""),
	FIELD_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.fieldcomment",
			"fieldcomment_context",
			"/**\n *\n */"),
	METHOD_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.methodcomment",
			"methodcomment_context",
			"/**\n * ${tags}\n */\n"),
	CONSTRUCTOR_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.constructorcomment",
			"constructorcomment_context",
			"/**\n * ${tags}\n */"),
	CONSTRUCTOR_BODY(
			"org.eclipse.jdt.ui.text.codetemplates.constructorbody",
			"constructorbody_context",
			"${body_statement}\n//${todo} Auto-generated constructor stub"),
	DELEGATE_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.delegatecomment",
			"delegatecomment_context",
			"/**\n * ${tags}\n * ${see_to_target}\n */\n"),
	OVERRIDE_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.overridecomment",
			"overridecomment_context",
			""),
	TYPE_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.typecomment",
			"typecomment_context",
			"/**\n * ${tags}\n */\n"),
	GETTER_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.gettercomment",
			"gettercomment_context",
			"/**\n * @return the ${bare_field_name}\n */"),
	SETTER_COMMENT(
			"org.eclipse.jdt.ui.text.codetemplates.settercomment",
			"settercomment_context",
			"/**\n * @param ${param} the ${bare_field_name} to set\n */"),
	GETTER_BODY(
			"org.eclipse.jdt.ui.text.codetemplates.getterbody",
			"getterbody_context",
			"return ${field};\n"),
	SETTER_BODY(
			"org.eclipse.jdt.ui.text.codetemplates.setterbody",
			"setterbody_context",
			"${field} = ${param};\n"),
	CATCH_BODY(
			"org.eclipse.jdt.ui.text.codetemplates.catchblock",
			"catchblock_context",
			"// ${todo} Auto-generated catch block\n${exception_var}.printStackTrace();"),
	METHOD_BODY(
			"org.eclipse.jdt.ui.text.codetemplates.methodbody",
			"methodbody_context",
			"// ${todo} Auto-generated method stub\nthrow new UnsupportedOperationException();"),
	/**
	 * Shares methodbody_context with METHOD_BODY but has its own preference key, and ends in
	 * ${body_statement} instead of a throw.
	 */
	METHOD_BODY_SUPER(
			"org.eclipse.jdt.ui.text.codetemplates.methodbodyalternative",
			"methodbody_context",
			"// ${todo} Auto-generated method stub\n${body_statement}"),
	/**
	 * The six snippet constants share one preference key and differ in their context type. Each
	 * kind comes as a public variant with a type comment and a package-private variant without
	 * one. ${cursor} marks where the caret goes after insertion.
	 */
	CLASS_SNIPPET_PUBLIC(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"classsnippet_context",
			"${filecomment}${package_header}/**\n * ${type_name}\n */\npublic class ${type_name} {\n\n\t${cursor}\n}"),
	CLASS_SNIPPET_DEFAULT(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"classsnippet_context",
			"${filecomment}${package_header}class ${type_name} {\n\n\t${cursor}\n}"),
	INTERFACE_SNIPPET_PUBLIC(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"interfacesnippet_context",
			"${filecomment}${package_header}/**\n * ${type_name}\n */\npublic interface ${type_name} {\n\n\t${cursor}\n}"),
	INTERFACE_SNIPPET_DEFAULT(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"interfacesnippet_context",
			"${filecomment}${package_header}interface ${type_name} {\n\n\t${cursor}\n}"),
	RECORD_SNIPPET_PUBLIC(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"recordsnippet_context",
			"${filecomment}${package_header}/**\n * ${type_name}\n */\npublic record ${type_name}(${cursor}) {\n}"),
	RECORD_SNIPPET_DEFAULT(
			"org.eclipse.jdt.ui.text.codetemplates.snippetbody",
			"recordsnippet_context",
			"${filecomment}${package_header}record ${type_name}(${cursor}) {\n}");

	/**
	 * Set only by the constructor and read only by toTemplate.
	 */
	private final String preferenceKey;
	private final String contextTypeId;
	private final String pattern;

	private CodeTemplateType(String preferenceKey, String contextTypeId, String pattern) {
		this.preferenceKey = preferenceKey;
		this.contextTypeId = contextTypeId;
		this.pattern = pattern;
	}

	/**
	 * Builds the Template with the constant's name as its name and the preference key as its
	 * description. CodeTemplateConfigurer reuses that description as the persistence id. The false
	 * argument makes the template not auto-insertable.
	 */
	Template toTemplate() {
		return new Template(name(), preferenceKey, contextTypeId, pattern, false);
	}
}
