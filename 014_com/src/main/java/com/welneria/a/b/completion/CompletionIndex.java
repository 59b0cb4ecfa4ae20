/*
 * Contract for a code completion backend: proposals at a source offset, a list of classes for a
 * source, text between two offsets, type and erasure resolution, and index upkeep through refresh,
 * writeIndex from classpath entries into a directory under a prefix, and removeEntry.
 */
package com.welneria.a.b.completion;

import com.welneria.editor.source.SourceWrapper;

import java.io.File;
import java.util.List;

public interface CompletionIndex
{
    public List<CompletionProposal> findCompletions(SourceWrapper source, int offset) throws Exception;
    public List<CodeAssistItem> findClasses(SourceWrapper source) throws Exception;
    public String getSourceText(SourceWrapper source, int start, int stop) throws Exception;
    public String resolveType(String variableType);
    public String resolveSignature(String erasure);

    public void refresh() throws Exception;
    public void writeIndex(List<ClasspathEntry> classpath, File indexDir, String indexPrefix) throws Exception;

    public void removeEntry(String pathEntry) throws Exception;
}
