/*
 * Contract for a completion backend: proposals for an expression, members of a type, declarations
 * at a line and column or by type name, name resolution and normalisation, refresh, and classpath
 * setup from entries with an output folder and target, plus removal by location. Most operations
 * may throw a checked exception.
 */
package com.welneria.b.b.classpath;

import com.welneria.bundle.code.SourceUnit;

import java.io.File;
import java.util.List;

public interface CompletionProvider {

    List<Proposal> findCompletions(SourceUnit expression, int containingElementPosition) throws Exception;

    List<MemberEntry> findMembers(SourceUnit type) throws Exception;

    DeclarationInfo findDeclaration(SourceUnit type, int line, int column) throws Exception;

    DeclarationInfo findType(String name) throws Exception;

    String resolveName(String name);

    String normalizeName(String name);

    void refresh() throws Exception;

    void setSourceAttachments(List<ClasspathEntry> entries, File outputFolder, String target) throws Exception;

    void removeEntry(String location) throws Exception;
}
