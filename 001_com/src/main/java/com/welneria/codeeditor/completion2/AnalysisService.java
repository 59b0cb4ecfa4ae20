/*
 * Defines the queries the editor can put to a source analysis backend. Nearly every query receives
 * the whole source text, and most also a caret offset into it. Some queries return their result
 * directly, while others hand it to a Consumer callback instead; computeEdits and requestEdits
 * take the same source and item list in both forms. initialize, dispose and clearCache, a version
 * number and an ExecutorService are exposed alongside the queries.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.AnalysisResult3;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.ImportResult;
import com.welneria.codeeditor.analysis.Javadoc2;
import com.welneria.codeeditor.analysis.Occurrence;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface AnalysisService {
    void requestProblems(String source, int offset, boolean option, Consumer<List<CompletionItem>> consumer);

	void applyEdit(CompletionItem completionItem);
    
    CompletionItem getItemAt(String source, int offset);

    void requestHoverInfo(String source, int offset, Consumer<Occurrence> consumer);

    List<ProblemId> getOutlineItems(String source);

	AnalysisResult getScope(String source, int offset, boolean option);

	void requestCompletions(String source, int offset, String text, Consumer<AnalysisRecord> consumer);

	/**
	 * Unlike requestCompletions, which receives a String argument, this takes a single char named
	 * typedChar along with the offset.
	 */
	AnalysisRecord getCompletionAfter(String source, int offset, char typedChar);

    AnalysisRecord resolveCompletion(String source, Selection selection);

    AnalysisResult3 getDeclarationAt(String source, int offset);
    
	ImportResult resolveType(String source, String typeName, boolean option);

    void requestImports(String source, Consumer<EditList> consumer);

    /**
     * Returns the same kind of list that requestEdits passes to its consumer, for the same source
     * and items.
     */
    List<AnalysisResult2> computeEdits(String source, List<ProblemId> items);

	void requestEdits(String source, List<ProblemId> items, Consumer<List<AnalysisResult2>> consumer);
	
	/**
	 * The only query here that takes no source text; it is addressed by a type name, an insertion
	 * offset, a start position and an indent instead.
	 */
	void requestFormatEdits(String typeName, int insertionOffset, int startPos, int indent, List<ProblemId> exprs, Consumer<List<AnalysisResult2>> consumer);

	void initialize();

	void dispose();

	void clearCache();

	String getSourceText(String source);

	void requestSymbolInfo(String source, int offset, Consumer<Javadoc2> consumer);

	void requestSymbols(String source, Consumer<Javadoc2> consumer);

	ScriptTemplate getProjectModel();

	int getVersion();
	
	ExecutorService getExecutor();
}
