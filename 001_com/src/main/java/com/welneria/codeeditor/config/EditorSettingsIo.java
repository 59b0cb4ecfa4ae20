/*
 * Copies the editor settings of an EditorContext2 to and from a JDOM element through XmlSettings.
 * write hands each value to XmlSettings.put together with its DEFAULT_ constant, and read fetches
 * each key and passes the result back through the matching setter. Both methods cover the same
 * nine keys, so a new setting needs a key, a default, a put call and a get call.
 */
package com.welneria.codeeditor.config;

import com.welneria.framework.util.XmlSettings;

import org.jdom2.Element;

public class EditorSettingsIo {
	/**
	 * These strings are the stored names; renaming one means values written under the old name are
	 * no longer found by read.
	 */
	private static final String
		KEY_CODE_COMPLETION_AUTO_IMPORT = "codeCompletionAutoImport",
		KEY_CODE_COMPLETION_INSERT_STUBS = "codeCompletionInsertStubs",
		KEY_CODE_COMPLETION_AUTO_POPUP = "codeCompletionAutoPopup",
		KEY_CODE_COMPLETION_LOOKUP_HEIGHT = "codeCompletionLookupHeight",
		KEY_USE_ECLIPSE_PROFILE = "useEclipseProfile",
		KEY_FORMAT_BLOCK_ON_CLOSING_BRACE = "formatBlockOnClosingBrace",
		KEY_ECLIPSE_PROFILE = "eclipseProfile",
		KEY_TAB_SIZE = "tabSize",
		KEY_PROBLEMS_LEVEL = "problemsLevel";

	/**
	 * Public so other code can use the same starting values; write passes each one as the default
	 * argument of XmlSettings.put.
	 */
	public static final boolean
		DEFAULT_CODE_COMPLETION_AUTO_IMPORT = true,
		DEFAULT_CODE_COMPLETION_INSERT_STUBS = true,
		DEFAULT_CODE_COMPLETION_AUTO_POPUP = true,
		DEFAULT_USE_ECLIPSE_PROFILE = false,
		DEFAULT_FORMAT_BLOCK_ON_CLOSING_BRACE = true;
	public static final int
		DEFAULT_CODE_COMPLETION_LOOKUP_HEIGHT = 10,
		DEFAULT_TAB_SIZE = 4;
	public static final String DEFAULT_ECLIPSE_PROFILE = "";
	public static final ProblemsLevel DEFAULT_PROBLEMS_LEVEL = ProblemsLevel.ALL;

	public static void write(Element parent, EditorContext2<?> context) {
		XmlSettings.put(parent, KEY_CODE_COMPLETION_AUTO_IMPORT, context.isAutoImport(), DEFAULT_CODE_COMPLETION_AUTO_IMPORT);
		XmlSettings.put(parent, KEY_CODE_COMPLETION_INSERT_STUBS, context.isInsertStubs(), DEFAULT_CODE_COMPLETION_INSERT_STUBS);
		XmlSettings.put(parent, KEY_CODE_COMPLETION_AUTO_POPUP, context.isAutoPopup(), DEFAULT_CODE_COMPLETION_AUTO_POPUP);
		XmlSettings.put(parent, KEY_CODE_COMPLETION_LOOKUP_HEIGHT, context.getLookupHeight(), DEFAULT_CODE_COMPLETION_LOOKUP_HEIGHT);
		XmlSettings.put(parent, KEY_USE_ECLIPSE_PROFILE, context.isUseEclipseProfile(), DEFAULT_USE_ECLIPSE_PROFILE);
		// The Eclipse profile string is passed with a predicate that accepts every value; read
		// passes the same predicate.
		XmlSettings.put(parent, KEY_ECLIPSE_PROFILE, context.getEclipseProfile(), DEFAULT_ECLIPSE_PROFILE, value -> true);
		XmlSettings.put(parent, KEY_FORMAT_BLOCK_ON_CLOSING_BRACE, context.isFormatBlockOnClosingBrace(), DEFAULT_FORMAT_BLOCK_ON_CLOSING_BRACE);
		XmlSettings.put(parent, KEY_TAB_SIZE, context.getTabSize(), DEFAULT_TAB_SIZE);
		XmlSettings.put(parent, KEY_PROBLEMS_LEVEL, context.getProblemsLevel(), DEFAULT_PROBLEMS_LEVEL);
	}

	/**
	 * The fallback given to each XmlSettings.get call is the context's current value, not the
	 * DEFAULT_ constant, so what a missing key yields depends on the state the context was in
	 * before read.
	 */
	public static void read(Element parent, EditorContext2<?> context) {
		context.setAutoImport(XmlSettings.get(parent, KEY_CODE_COMPLETION_AUTO_IMPORT, context.isAutoImport()));
		context.setInsertStubs(XmlSettings.get(parent, KEY_CODE_COMPLETION_INSERT_STUBS, context.isInsertStubs()));
		context.setAutoPopup(XmlSettings.get(parent, KEY_CODE_COMPLETION_AUTO_POPUP, context.isAutoPopup()));
		context.setLookupHeight(XmlSettings.get(parent, KEY_CODE_COMPLETION_LOOKUP_HEIGHT, context.getLookupHeight()));
		context.setUseEclipseProfile(XmlSettings.get(parent, KEY_USE_ECLIPSE_PROFILE, context.isUseEclipseProfile()));
		context.setEclipseProfile(XmlSettings.get(parent, KEY_ECLIPSE_PROFILE, context.getEclipseProfile(), value -> true));
		context.setFormatBlockOnClosingBrace(XmlSettings.get(parent, KEY_FORMAT_BLOCK_ON_CLOSING_BRACE, context.isFormatBlockOnClosingBrace()));
		context.setTabSize(XmlSettings.get(parent, KEY_TAB_SIZE, context.getTabSize()));
		// The problems level goes through getEnum because it is a ProblemsLevel rather than a
		// boolean, int or string.
		context.setProblemsLevel(XmlSettings.getEnum(parent, KEY_PROBLEMS_LEVEL, context.getProblemsLevel()));
	}
}
