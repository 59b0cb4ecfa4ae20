/*
 * Bundles one symbol's name, kind and declaration flag with its references.
 */
package com.welneria.codeeditor.analysis;

import java.util.List;

public interface AnalysisResult {

	interface SymbolInfo {
		boolean isDeclaration();
		String getName();
		IdentifierKind getKind();
	}

	SymbolInfo getSymbol();
	List<Reference> getReferences();

}
