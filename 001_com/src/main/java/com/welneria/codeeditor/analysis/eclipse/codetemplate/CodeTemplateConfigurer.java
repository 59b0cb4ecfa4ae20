/*
 * Sets up the JDT code-manipulation layer to work without a workbench. It picks a preference node,
 * writes default code-style preferences into that node's default scope, and adjusts global
 * JavaCore compiler and formatter options. It then builds a context-type registry and installs a
 * template store loaded from the same node. configure runs these steps in order. storeTemplates
 * serializes the enum-built templates into one preference value and reads them back through
 * TemplateStoreCore, so the node and CUSTOM_TEMPLATES_KEY are the state shared by writer and
 * reader. setTabSize can be called later to change a single formatter option.
 */
package com.welneria.codeeditor.analysis.eclipse.codetemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jdt.core.manipulation.JavaManipulation;
import org.eclipse.jdt.internal.core.manipulation.CodeTemplateContextType;
import org.eclipse.jdt.internal.core.manipulation.JavaManipulationMessages;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.text.templates.ContextTypeRegistry;
import org.eclipse.text.templates.TemplatePersistenceData;
import org.eclipse.text.templates.TemplateReaderWriter;
import org.eclipse.text.templates.TemplateStoreCore;

public class CodeTemplateConfigurer {

	/**
	 * Serves as the JDT manipulation preference node id when none was set earlier, and as the
	 * default-scope node that receives the code-style keys and the serialized templates.
	 */
	static final String PREFERENCE_NODE = "com.welneria.script";
	/**
	 * Resolves to "com.welneria.script.custom_code_templates". storeTemplates writes the template
	 * XML under this key, and TemplateStoreCore reads it back from the same key.
	 */
	private static final String CUSTOM_TEMPLATES_KEY = PREFERENCE_NODE + ".custom_code_templates";

	public static void configure() {
		// An id that was already set is kept, so this only fills in a missing one before the node
		// is used.
		if (JavaManipulation.getPreferenceNodeId() == null) {
			JavaManipulation.setPreferenceNodeId(PREFERENCE_NODE);
		}
		var node = DefaultScope.INSTANCE.getNode(PREFERENCE_NODE);
		// The join yields "java;javax;org;com", the import group order.
		node.put("org.eclipse.jdt.ui.importorder", String.join(";", List.of("java", "javax", "org", "com")));
		node.put("org.eclipse.jdt.ui.typefilter.enabled", "");
		node.put("org.eclipse.jdt.ui.keywordthis", Boolean.FALSE.toString());
		node.put("org.eclipse.jdt.ui.gettersetter.use.is", Boolean.TRUE.toString());
		node.put("org.eclipse.jdt.ui.exception.name", "e");
		node.put("org.eclipse.jdt.ui.javadoc", Boolean.FALSE.toString());
		// These steps run after the node defaults are written, and storeTemplates puts its XML
		// into this same node.
		applyJavaCoreOptions();
		registerContextTypes();
		storeTemplates(node);
	}

	public static void setTabSize(int size) {
		// JavaCore.setOptions replaces the whole option table, so the current table is read and
		// only the tab size entry is changed. For example, setTabSize(4) stores the string "4".
		var options = JavaCore.getOptions();
		options.put(DefaultCodeFormatterConstants.FORMATTER_TAB_SIZE, String.valueOf(size));
		JavaCore.setOptions(options);
	}

	private static void applyJavaCoreOptions() {
		// Uses the same read-modify-write as setTabSize: indentation uses spaces, a missing
		// serialVersionUID is ignored, and unnecessary type checks become warnings.
		Hashtable<String, String> options = JavaCore.getOptions();
		options.put(DefaultCodeFormatterConstants.FORMATTER_TAB_CHAR, JavaCore.SPACE);
		options.put(JavaCore.COMPILER_PB_MISSING_SERIAL_VERSION, JavaCore.IGNORE);
		options.put(JavaCore.COMPILER_PB_UNNECESSARY_TYPE_CHECK, JavaCore.WARNING);
		JavaCore.setOptions(options);
	}

	private static void registerContextTypes() {
		var registry = new ContextTypeRegistry();
		// Registers the standard JDT code template context types first. typecomment_context, which
		// is looked up below, comes from this call.
		CodeTemplateContextType.registerContextTypes(registry);
		var contextTypes = List.of("classsnippet_context", "interfacesnippet_context", "recordsnippet_context");
		for (String contextId : contextTypes) {
			// Each snippet context gets a filecomment resolver so that ${filecomment} in the
			// CodeTemplateType snippet patterns can be filled.
			var contextType = new CodeTemplateContextType(contextId);
			contextType.addResolver(new CodeTemplateContextType.CodeTemplateVariableResolver(
					"filecomment", JavaManipulationMessages.CodeTemplateContextType_variable_description_filecomment));
			registry.addContextType(contextType);
		}
		// Extends the standard type comment context with the five TypeCommentResolvers resolvers
		// before the registry is handed over.
		TemplateContextType typeCommentContext = registry.getContextType("typecomment_context");
		typeCommentContext.addResolver(new TypeCommentResolvers.PackageResolver());
		typeCommentContext.addResolver(new TypeCommentResolvers.EnclosingTypeResolver());
		typeCommentContext.addResolver(new TypeCommentResolvers.TypeNameResolver());
		typeCommentContext.addResolver(new TypeCommentResolvers.SuperTypeResolver());
		typeCommentContext.addResolver(new TypeCommentResolvers.InterfacesResolver());
		// The registry is passed to JavaManipulation only after all resolvers are attached.
		JavaManipulation.setCodeTemplateContextRegistry(registry);
	}

	private static void storeTemplates(IEclipsePreferences preferences) {
		var templates = createDefaultTemplates();
		// Each template's description is its preference key (see CodeTemplateType.toTemplate), so
		// the persistence id becomes that key, e.g.
		// "org.eclipse.jdt.ui.text.codetemplates.getterbody". The true flag marks the template as
		// enabled.
		var templateDataList = templates.values().stream()
				.map(t -> new TemplatePersistenceData(t, true, t.getDescription())).toList();
		var persistenceDataArray = templateDataList.toArray(new TemplatePersistenceData[0]);
		var templateReaderWriter = new TemplateReaderWriter();
		try(Writer writer = new StringWriter()) {
			// The templates are written as XML into a string, which is then stored as a single
			// preference value.
			templateReaderWriter.save(persistenceDataArray, writer);
			preferences.put(CUSTOM_TEMPLATES_KEY, writer.toString());
		} catch (IOException e) {}
		// The store reads back the value just written from the same node and key, and then becomes
		// JDT's code template store.
		var templateStore = new TemplateStoreCore(preferences, CUSTOM_TEMPLATES_KEY);
		try {
			templateStore.load();
		} catch (IOException e) {}
		JavaManipulation.setCodeTemplateStore(templateStore);
	}

	private static Map<String, Template> createDefaultTemplates() {
		// LinkedHashMap keeps insertion order, so the saved templates follow the order below.
		// storeTemplates uses only the values, not the keys.
		var map = new LinkedHashMap<String, Template>();
		map.put("org.eclipse.jdt.ui.text.codetemplates.fieldcomment", CodeTemplateType.FIELD_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.methodcomment", CodeTemplateType.METHOD_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.constructorcomment",
				CodeTemplateType.CONSTRUCTOR_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.constructorbody",
				CodeTemplateType.CONSTRUCTOR_BODY.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.delegatecomment",
				CodeTemplateType.DELEGATE_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.overridecomment",
				CodeTemplateType.OVERRIDE_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.typecomment",
				CodeTemplateType.TYPE_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.gettercomment",
				CodeTemplateType.GETTER_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.settercomment",
				CodeTemplateType.SETTER_COMMENT.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.getterbody",
				CodeTemplateType.GETTER_BODY.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.setterbody",
				CodeTemplateType.SETTER_BODY.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.catchblock",
				CodeTemplateType.CATCH_BODY.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.methodbody",
				CodeTemplateType.METHOD_BODY.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.methodbodyalternative",
				CodeTemplateType.METHOD_BODY_SUPER.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.newtype",
				CodeTemplateType.NEW_TYPE.toTemplate());
		map.put("org.eclipse.jdt.ui.text.codetemplates.filecomment",
				CodeTemplateType.FILE_COMMENT.toTemplate());
		return map;
	}
}
