/*
 * Declares the analysis operations an editor runs on script source, from escaping and parsing to
 * lookups of bindings, references, types, symbols, scopes, usages, problems and call hierarchy.
 * Most lookups take a ScriptTemplate plus an offset into its source.
 */
package com.welneria.codeeditor.analysis;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.WorkingCopyOwner;

import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.completion2.LibraryEntry;

public interface SourceAnalyzer {

	/**
	 * Exposes a JDT compilation unit together with a WorkingCopyOwner, and close to end use of the
	 * context.
	 */
	public interface CompilationContext {

		ICompilationUnit getCompilationUnit();

		WorkingCopyOwner getOwner();

		void close();

	}

	public String escapeText(String text);
	public String unescapeText(String escaped);

	/**
	 * Below, serializeFunction's bounds require a function that is both Serializable and a
	 * Function from CompilationContext to a Serializable T, which is also its return type.
	 */
	void deleteSource(String name) throws Exception;
	<T extends Serializable, C extends Serializable & Function<CompilationContext, T>> T serializeFunction(C function);

	Javadoc2 parseSource(String source) throws Exception;

	public EditList getSourceInfo(ScriptTemplate scriptData) throws Exception;

	public Occurrence resolveBinding(ScriptTemplate scriptData, int offset) throws Exception;
	public List<CompletionItem> findReferences(ScriptTemplate scriptData, int offset, boolean excludeDeclaration) throws Exception;
	public AnalysisResult getAnalysisResult(ScriptTemplate scriptData, int lineOffset, boolean hoverReferences) throws Exception;
	public ImportResult findType(ScriptTemplate scriptData, String name, boolean sourceMember) throws Exception;
	public CompletionItem getNodeAt(ScriptTemplate scriptData, int offset) throws Exception;
	public List<ProblemId> findProblems(ScriptTemplate scriptData) throws Exception;
	public void exportEdits(List<LibraryEntry> plugins, File file, String msgPrefix) throws Exception;
	public void recordCompletion(CompletionItem proposal);
	public void applyChanges(List<String> script, List<Snippet> snippets) throws Exception;
	/**
	 * Three lookups return an AnalysisRecord, found by offset plus quote char and trigger map, by
	 * offset plus symbol, or by a Selection plus detail map.
	 */
	public AnalysisRecord findTemplateAt(ScriptTemplate scriptData, int offset, char openingQuoteChar, Map<String, String> triggerMap) throws Exception;
	public AnalysisRecord findSymbolAt(ScriptTemplate scriptData, int offset, String symbol) throws Exception;
	public AnalysisRecord findSymbolByInfo(ScriptTemplate scriptData, Selection info, Map<String, String> detailMap) throws Exception;
	public AnalysisResult3 getScope(ScriptTemplate scriptData, int offset) throws Exception;
	/**
	 * The range variant adds start and end bounds and an id to the same script, problem list and
	 * line offset inputs.
	 */
	public List<AnalysisResult2> findUsages(ScriptTemplate scriptData, List<ProblemId> mappedProblems, int lineOffset) throws Exception;
	public List<AnalysisResult2> findUsagesInRange(ScriptTemplate scriptData, int myStart1, int myEnd1, int lineOffset, List<ProblemId> problems, int id) throws Exception;
	public Javadoc2 getCallHierarchy(ScriptTemplate scriptData, int offset) throws Exception;

}
