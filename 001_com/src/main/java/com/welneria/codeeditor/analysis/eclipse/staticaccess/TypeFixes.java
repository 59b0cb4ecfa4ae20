package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.TypeNameMatch;
import org.eclipse.jdt.core.search.TypeNameMatchRequestor;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.internal.corext.fix.UnusedCodeFixCore;
import org.eclipse.jdt.internal.ui.fix.UnnecessaryCodeCleanUpCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.AddImportCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.FixCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Fixes for type names that do not resolve and for faulty imports.
 */
class TypeFixes {

	private TypeFixes() {
	}

	/**
	 * Offers an import of each type of the project's class path with the simple name the problem
	 * reports; for an ambiguous name these are the candidates to choose from.
	 */
	static void addTypeProposals(IProblemLocation problem, List<AnalysisResult2> proposals, boolean ambiguous,
			IInvocationContext context, AnalysisRequest request) throws CoreException {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		if (node instanceof SimpleType simpleType) {
			node = simpleType.getName();
		}
		if (!(node instanceof Name name)) {
			return;
		}
		SimpleName simpleName = name instanceof QualifiedName qualified ? qualified.getName() : (SimpleName) name;
		String typeName = simpleName.getIdentifier();
		ICompilationUnit cu = context.getCompilationUnit();
		// An ambiguous name is resolved by a single-type import, which is preferred over the
		// on-demand imports that made it ambiguous.
		int relevance = ambiguous ? 12 : 10;
		for (String packageName : findPackagesOfType(typeName, cu)) {
			String qualifiedName = packageName.isEmpty() ? typeName : packageName + "." + typeName;
			String label = EditorMessages.getTextBuilder("import.type.label", "Import ''{0}''").format(qualifiedName);
			proposals.add(new ChangeProposal(
					new AddImportCorrectionProposalCore(label, cu, relevance, packageName, typeName, simpleName), request));
		}
	}

	/**
	 * An import that conflicts, repeats, names a package or is not found or used is offered for
	 * removal.
	 */
	static void addImportProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		UnusedCodeFixCore fix = UnusedCodeFixCore.createRemoveUnusedImportFix(context.getASTRoot(), problem);
		if (fix != null) {
			HashMap<String, String> options = new HashMap<>();
			options.put("cleanup.remove_unused_imports", "true");
			proposals.add(new ChangeProposal(
					new FixCorrectionProposalCore(fix, new UnnecessaryCodeCleanUpCore(options), 10, context), request));
		}
	}

	/**
	 * The packages of the project's class path that hold a type of the given simple name.
	 */
	private static List<String> findPackagesOfType(String typeName, ICompilationUnit cu) throws CoreException {
		List<String> packages = new ArrayList<>();
		new SearchEngine().searchAllTypeNames(null, SearchPattern.R_EXACT_MATCH, typeName.toCharArray(),
				SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE, IJavaSearchConstants.TYPE,
				SearchEngine.createJavaSearchScope(new IJavaElement[] {cu.getJavaProject()}),
				new TypeNameMatchRequestor() {
					@Override
					public void acceptTypeNameMatch(TypeNameMatch match) {
						String packageName = match.getPackageName();
						if (!packages.contains(packageName)) {
							packages.add(packageName);
						}
					}
				}, IJavaSearchConstants.WAIT_UNTIL_READY_TO_SEARCH, null);
		return packages;
	}
}
