/*
 * Declares what a completion source supplies for a request: completion items capped by a count,
 * members, and documentation for a text range. It also resolves a type's Javadoc address or class
 * file, refreshes, and exports its index to a file.
 */
package com.A.B.C.completion;

import com.app.editor.source.CompletionRequest;

import java.io.File;
import java.util.List;

public interface CompletionProvider
{
    public List<CompletionItem> getCompletions(CompletionRequest request, int maxItems) throws Exception;

    public List<MemberInfo> getMembers(CompletionRequest request) throws Exception;

    public String getDocumentation(CompletionRequest request, int offset, int length) throws Exception;

    public String resolveJavadocUrl(String containingType);

    public String resolveClassFile(String item);

    public void refresh() throws Exception;
    
    public void exportIndex(List<ParamInfo> filters, File destination) throws Exception;
}
