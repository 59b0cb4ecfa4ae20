package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.internal.ui.text.correction.proposals.NewVariableCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Fixes for a variable name that does not resolve.
 */
class FieldFixes {

	private FieldFixes() {
	}

	/**
	 * Offers to declare the name as a local variable, when it is used inside a method, and as a
	 * field of the enclosing type.
	 */
	static void addFieldProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		if (!(node instanceof SimpleName name)) {
			return;
		}
		ITypeBinding enclosingType = null;
		boolean inMethod = false;
		for (ASTNode parent = name.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof MethodDeclaration) {
				inMethod = true;
			} else if (parent instanceof AbstractTypeDeclaration type) {
				enclosingType = type.resolveBinding();
				break;
			}
		}
		if (enclosingType == null) {
			return;
		}
		String identifier = name.getIdentifier();
		if (inMethod) {
			String label = EditorMessages.getTextBuilder("create.local.variable.label", "Create local variable ''{0}''").format(identifier);
			proposals.add(new ChangeProposal(new NewVariableCorrectionProposalCore(label, context.getCompilationUnit(),
					NewVariableCorrectionProposalCore.LOCAL, name, null, 10, false), request));
		}
		String label = EditorMessages.getTextBuilder("create.field.label", "Create field ''{0}''").format(identifier);
		proposals.add(new ChangeProposal(new NewVariableCorrectionProposalCore(label, context.getCompilationUnit(),
				NewVariableCorrectionProposalCore.FIELD, name, enclosingType, 9, false), request));
	}
}
