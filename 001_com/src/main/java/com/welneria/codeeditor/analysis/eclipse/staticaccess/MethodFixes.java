package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.internal.ui.text.correction.proposals.MissingReturnTypeCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.TypeChangeCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Fixes for a method whose returns do not match its return type.
 */
class MethodFixes {

	private MethodFixes() {
	}

	/**
	 * A void method that returns a value: offers to change the return type to the value's type.
	 */
	static void addMethodProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		ReturnStatement returnStatement = null;
		while (node != null && !(node instanceof MethodDeclaration)) {
			if (node instanceof ReturnStatement statement) {
				returnStatement = statement;
			}
			node = node.getParent();
		}
		if (!(node instanceof MethodDeclaration method) || method.resolveBinding() == null
				|| returnStatement == null || returnStatement.getExpression() == null) {
			return;
		}
		ITypeBinding type = returnStatement.getExpression().resolveTypeBinding();
		if (type == null) {
			return;
		}
		proposals.add(new ChangeProposal(new TypeChangeCorrectionProposalCore(context.getCompilationUnit(),
				method.resolveBinding(), context.getASTRoot(), type.isNullType() ? context.getASTRoot().getAST()
						.resolveWellKnownType("java.lang.Object") : type, 6), request));
	}

	/**
	 * A method that does not return a value on every path: offers to add the missing return
	 * statement.
	 */
	static void addMethodReferenceProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		ReturnStatement existing = null;
		while (node != null && !(node instanceof MethodDeclaration)) {
			if (node instanceof ReturnStatement statement) {
				existing = statement;
			}
			node = node.getParent();
		}
		if (node instanceof MethodDeclaration method && method.getBody() != null) {
			MissingReturnTypeCorrectionProposalCore proposal =
					new MissingReturnTypeCorrectionProposalCore(context.getCompilationUnit(), method, existing, 6);
			proposal.setDisplayName(EditorMessages.getTextBuilder("add.return.statement.label", "Add return statement").format());
			proposals.add(new ChangeProposal(proposal, request));
		}
	}
}
