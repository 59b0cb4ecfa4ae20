package com.welneria.editor.completion;

import com.welneria.codegen.ParseContext;

import java.io.File;
import java.util.List;

/**
 * Supplies completions, diagnostics and signature information for the editor.
 */
public interface CompletionProvider {
	/**
	 * @param context    the {@link ParseContext}
	 * @param position   the offset to complete at
	 * @return a List of possible completions at the given position
	 */
	List<CompletionItem> getCompletions(ParseContext context,int position) throws Exception;

	/**
	 * @param context	the {@link ParseContext}
	 * @return the diagnostics for the given context
	 */
	List<Diagnostic> getDiagnostics(ParseContext context) throws Exception;

	/**
	 * Resolves the context of the text between the given offsets.
	 */
	CompletionContext resolveContext(ParseContext pc, int startOffset, int endOffset) throws Exception;

	CompletionContext resolveContextFor(String fqn) throws Exception;

	String getSignature(String fqn);

	String getDescription(String fqn);

	void refresh() throws Exception;

	/**
	 * Writes the given entries to the output file using the named charset.
	 */
	void writeClasspath(List<ClasspathEntry> entries,File outputFile,String charset) throws Exception;

	void unregister(String fqn) throws Exception;
}
