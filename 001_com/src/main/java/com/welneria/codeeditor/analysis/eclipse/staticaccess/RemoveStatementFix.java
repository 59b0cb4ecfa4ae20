/*
 * Builds a single "remove" quick-fix proposal for the AST node that a problem covers, choosing
 * what to remove from where that node sits. removeCoveringNode first climbs out of expression
 * statements. It then removes an enclosing while, if, for or conditional while keeping the
 * surviving branch, replaces an infix expression with its left operand, deletes a listed statement
 * together with the siblings after it, or removes the node alone. Every path builds an ASTRewrite
 * and wraps it in a relevance-10 ASTRewriteCorrectionProposalCore inside a ChangeProposal appended
 * to the caller's list. The only path that adds nothing is a null covering node.
 */
package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;
import com.welneria.codeeditor.EditorMessages;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.internal.core.manipulation.dom.NecessaryParenthesesChecker;
import org.eclipse.jdt.internal.corext.codemanipulation.ContextSensitiveImportRewriteContext;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.correction.ASTRewriteCorrectionProposalCore;

class RemoveStatementFix {
	static void removeCoveringNode(
			List<AnalysisResult2> proposals,
			IProblemLocation problem,
			IInvocationContext invocationContext,
			AnalysisRequest analysisRequest) {
		// If the problem's offset maps to no node in the AST, no proposal is added.
		ASTNode problematicNode = problem.getCoveringNode(invocationContext.getASTRoot());
		if (problematicNode == null) {
			return;
		}
		ASTNode topMost = problematicNode.getParent();

		// Once this loop ends, problematicNode is the outermost enclosing expression statement and
		// topMost is that statement's container. For example, a call inside `foo();` used as a
		// loop body ends with topMost being the loop.
		while (topMost instanceof ExpressionStatement) {
			problematicNode = topMost;
			topMost = problematicNode.getParent();
		}
		// This test looks at the container only, not at which child the node is, so the whole
		// while statement is removed both for its body and for its condition. Passing a null
		// branch triggers removeKeepingBranch's empty-branch path.
		if (topMost instanceof WhileStatement) {
			/*
			 * Remove this WhileStatement.
			 */
			removeKeepingBranch(invocationContext, topMost, null, proposals, analysisRequest);
		} else if (problematicNode.getLocationInParent() == IfStatement.THEN_STATEMENT_PROPERTY) {
			/*
			 * Remove the if statement, keep the else branch.
			 */
			removeKeepingBranch(invocationContext, topMost, ((IfStatement) topMost).getElseStatement(), proposals,
					analysisRequest);
		} else if (problematicNode.getLocationInParent() == IfStatement.ELSE_STATEMENT_PROPERTY) {
			/*
			 * Remove the if statement, keep the then branch.
			 */
			removeKeepingBranch(invocationContext, topMost, ((IfStatement) topMost).getThenStatement(), proposals,
					analysisRequest);
		} else if (problematicNode.getLocationInParent() == ForStatement.BODY_PROPERTY) {
			/*
			 * Remove this For-Statement, keep body.
			 */
			removeKeepingBranch(invocationContext, topMost, ((ForStatement) topMost).getBody(), proposals,
					analysisRequest);
		} else if (problematicNode.getLocationInParent() == ConditionalExpression.THEN_EXPRESSION_PROPERTY) {
			/*
			 * Remove the conditional expression, keep the else expression.
			 */
			removeKeepingBranch(invocationContext, topMost, ((ConditionalExpression) topMost).getElseExpression(),
					proposals, analysisRequest);
		} else if (problematicNode.getLocationInParent() == ConditionalExpression.ELSE_EXPRESSION_PROPERTY) {
			/*
			 * Remove the conditional expression, keep the then expression.
			 */
			removeKeepingBranch(invocationContext, topMost, ((ConditionalExpression) topMost).getThenExpression(),
					proposals, analysisRequest);
		} else if (problematicNode.getLocationInParent() == InfixExpression.RIGHT_OPERAND_PROPERTY) {
			/*
			 * Replace the infix expression by its left operand, adjusting parentheses
			 * where needed.
			 */
			InfixExpression infix = ((InfixExpression) topMost);
			Expression remaining = infix.getLeftOperand();
			ASTRewrite rewrite = ASTRewrite.create(topMost.getAST());
			// rewriteFrom strips every parenthesis pair from the left operand, and rewriteTo below
			// climbs through every pair wrapping the infix. Without further changes the bare
			// operand replaces the outermost wrapper.
			Expression rewriteFrom = remaining;
			while (rewriteFrom instanceof ParenthesizedExpression) {
				rewriteFrom = ((ParenthesizedExpression) rewriteFrom).getExpression();
			}

			ASTNode rewriteTo = infix;
			while (rewriteTo.getLocationInParent() == ParenthesizedExpression.EXPRESSION_PROPERTY) {
				rewriteTo = (Expression) rewriteTo.getParent();
			}

			// When the bare operand would need parentheses at the target position, one pair is
			// kept. Either the operand's innermost pair moves with it, or the replacement targets
			// the inside of the infix's wrapper. For example, in `m * ((p + q) * r)` with r
			// reported, the parenthesized `(p + q)` replaces `((p + q) * r)`, giving `m * (p +
			// q)`.
			if (NecessaryParenthesesChecker.needsParentheses(rewriteFrom, rewriteTo.getParent(),
					rewriteTo.getLocationInParent())) {
				if (remaining instanceof ParenthesizedExpression) {
					rewriteFrom = (Expression) rewriteFrom.getParent();
				} else if (infix.getLocationInParent() == ParenthesizedExpression.EXPRESSION_PROPERTY) {
					rewriteTo = ((ParenthesizedExpression) rewriteTo).getExpression();
				}
			}

			rewrite.replace(rewriteTo, rewrite.createMoveTarget(rewriteFrom), null);

			addRewriteProposal(invocationContext, rewrite, EditorMessages.getString("remove.label"), proposals,
					analysisRequest);
		} else if (problematicNode instanceof Statement
				&& problematicNode.getLocationInParent().isChildListProperty()) {
			// The statement's index is found in its parent's child list, such as a block's or a
			// switch's statements.
			List<?> statements = ASTNodes.getChildListProperty(problematicNode.getParent(),
					(ChildListPropertyDescriptor) problematicNode.getLocationInParent());
			int idx = statements.indexOf(problematicNode);
			ASTRewrite rewrite = ASTRewrite.create(problematicNode.getAST());
			String desc = EditorMessages.getString("remove.label");

			// A directly preceding if without an else is replaced by its then-statement, so its
			// condition is dropped, and the label changes to say so. An if that has an else is
			// left alone.
			if (idx > 0 && statements.get(idx - 1) instanceof IfStatement) {
				IfStatement ifStatement = (IfStatement) statements.get(idx - 1);
				if (ifStatement.getElseStatement() == null) {
					rewrite.replace(ifStatement, rewrite.createMoveTarget(ifStatement.getThenStatement()), null);
					desc = EditorMessages.getString("remove.with.condition.label");
				}
			}

			// The reported statement and every later sibling are removed, stopping before the next
			// SwitchCase. In a block this runs to the end. For [s0, if, s2, s3] with s2 reported,
			// s2 and s3 are removed and the if is unwrapped.
			for (int i = idx; i < statements.size(); i++) {
				ASTNode toRemove = (ASTNode) statements.get(i);
				// stop at the next switch case
				if (toRemove instanceof SwitchCase) {
					break;
				}
				rewrite.remove(toRemove, null);
			}

			addRewriteProposal(invocationContext, rewrite, desc, proposals, analysisRequest);
		} else {
			removeNode(invocationContext, problematicNode, proposals, analysisRequest);
		}
	}

	private static void removeNode(
			IInvocationContext invocationContext, 
			ASTNode problematicNode, 
			List<AnalysisResult2> proposals, 
			AnalysisRequest analysisRequest) {
		ASTRewrite rewrite = ASTRewrite.create(problematicNode.getAST());
		rewrite.remove(problematicNode, null);
		addRewriteProposal(invocationContext, rewrite, EditorMessages.getString("remove.label"), proposals, analysisRequest);
	}

	/**
	 * The proposal is created before the rewrite is filled in because the cast path asks it for an
	 * import rewrite. Because the proposal holds the rewrite, edits made afterwards are still part
	 * of the proposal.
	 */
	private static void removeKeepingBranch(
			IInvocationContext invocationContext, 
			ASTNode parent, 
			ASTNode branch, 
			List<AnalysisResult2> proposals, 
			AnalysisRequest analysisRequest) {
		String desc = EditorMessages.getString("remove.with.condition.label");

		AST ast = parent.getAST();
		ASTRewrite rewrite = ASTRewrite.create(ast);

		ASTRewriteCorrectionProposalCore proposal = new ASTRewriteCorrectionProposalCore(desc,
				invocationContext.getCompilationUnit(), rewrite, 10);

		// A missing, empty-statement or empty-block branch leaves nothing to keep. A parent that
		// is the body of a control statement becomes an empty block, so the enclosing statement
		// keeps a body; otherwise the parent is simply removed.
		if (branch == null || branch instanceof EmptyStatement
				|| (branch instanceof Block && ((Block) branch).statements().isEmpty())) {
			if (ASTNodes.isControlStatementBody(parent.getLocationInParent())) {
				rewrite.replace(parent, parent.getAST().newBlock(), null);
			} else {
				rewrite.remove(parent, null);
			}
		} else if (parent instanceof Expression && branch instanceof Expression) {
			Expression current = (Expression) parent;
			Expression newExp = (Expression) branch;

			Expression move = (Expression) rewrite.createMoveTarget(newExp);
			// A cast is added only when ASTNodes.getExplicitCast reports that the kept branch's
			// type differs from what the replaced expression supplied. The branch is parenthesized
			// if it would bind wrongly as a cast operand. The cast type is added through the
			// import rewrite at a CAST location.
			ITypeBinding castBinding = ASTNodes.getExplicitCast(newExp, current);
			if (castBinding != null) {
				CastExpression cast = ast.newCastExpression();
				if (NecessaryParenthesesChecker.needsParentheses(newExp, cast, CastExpression.EXPRESSION_PROPERTY)) {
					ParenthesizedExpression parenthesized = ast.newParenthesizedExpression();
					parenthesized.setExpression(move);
					move = parenthesized;
				}
				cast.setExpression(move);

				ImportRewrite importRewrite = proposal.createImportRewrite(invocationContext.getASTRoot());

				Type type = importRewrite.addImport(castBinding, ast,
						new ContextSensitiveImportRewriteContext(parent, importRewrite),
						ImportRewrite.TypeLocation.CAST);
				cast.setType(type);
				move = cast;
			}

			rewrite.replace(parent, move, null);
		} else {
			ASTNode parentParent = parent.getParent();
			ASTNode move;
			// When the kept branch is a block and the parent sits in a block or switch, the
			// block's first through last statements are moved as one range, so the braces are
			// dropped. Otherwise the branch moves whole. The earlier empty-block check guarantees
			// at least one statement, so get(0) and get(last) are valid.
			if ((parentParent instanceof Block || parentParent instanceof SwitchStatement)
					&& branch instanceof Block) {
				Block block = (Block) branch;
				ListRewrite lrewrite = rewrite.getListRewrite(block, Block.STATEMENTS_PROPERTY);
				List<Statement> statements = getStatements(block);

				int last = statements.size() - 1;
				move = lrewrite.createMoveTarget(statements.get(0), statements.get(last));
			} else {
				move = rewrite.createMoveTarget(branch);
			}
			rewrite.replace(parent, move, null);
		}
		proposals.add(new ChangeProposal(proposal, analysisRequest));
	}

	/**
	 * Gives Block.statements(), a raw list, a Statement element type so that callers can index it
	 * without casts.
	 */
	private static List<Statement> getStatements(Block block) {
		return block.statements();
	}

	/**
	 * Wraps an already-filled rewrite in a relevance-10 proposal that carries the given label.
	 */
	private static void addRewriteProposal(
			IInvocationContext invocationContext, 
			ASTRewrite rewrite, 
			String desc, 
			List<AnalysisResult2> proposals,
			AnalysisRequest analysisRequest) {
		ASTRewriteCorrectionProposalCore proposal = new ASTRewriteCorrectionProposalCore(desc,
				invocationContext.getCompilationUnit(), rewrite, 10);
		proposals.add(new ChangeProposal(proposal, analysisRequest));
	}
}
