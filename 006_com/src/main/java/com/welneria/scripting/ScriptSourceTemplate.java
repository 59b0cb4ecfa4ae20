package com.welneria.scripting;

import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.Collections;
import java.util.List;

/**
 * Presents a script source to the code analysis engine, which reads scripts as templates: the
 * template is laid out from the same pieces as ScriptSource.buildSource (leading code, the header
 * of import lines, the inserted code, the optional terminator, the body and the suffix), so the
 * analysed source and its offsets match the compiled one.
 */
public class ScriptSourceTemplate extends ScriptTemplate {
	private final ScriptSource script;

	public ScriptSourceTemplate(ScriptSource script) {
		this.script = script;
	}

	public ScriptSource getScript() {
		return script;
	}

	/**
	 * The script source adds no imports of its own; the user's import lines stay in the header.
	 */
	@Override
	public List<String> knownPackages() {
		return Collections.emptyList();
	}

	@Override
	protected String leadingText() {
		return script.getLeadingCode();
	}

	/**
	 * Nothing stands before the user's import lines.
	 */
	@Override
	protected String wrapperPrefix() {
		return "";
	}

	@Override
	protected String wrapperOpen() {
		return script.getInsertedCode();
	}

	@Override
	protected String wrapperTerminator() {
		return script.getInsertedPrefix();
	}

	@Override
	protected String wrapperClose() {
		return script.getInsertedSuffix();
	}
}
