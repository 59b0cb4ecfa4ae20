/*
 * Gathers quick-assist proposals for the node under the cursor by asking a fixed set of JDT fix
 * cores, each of which returns null when it does not apply. collectProposals runs them in a fixed
 * order and appends to the caller's list. Each applicable fix is turned into a change and wrapped
 * in a ChangeCorrectionProposalCore with a relevance value and a localized display name from
 * EditorMessages. That core is then added as a ChangeProposal bound to the same request. The
 * text-block and switch-expression conversions first adjust which node they hand to the fix.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.EditorMessages;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchExpression;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.manipulation.ChangeCorrectionProposalCore;
import org.eclipse.jdt.core.refactoring.CompilationUnitChange;
import org.eclipse.jdt.internal.corext.fix.AddInferredLambdaParameterTypesFixCore;
import org.eclipse.jdt.internal.corext.fix.AddVarLambdaParameterTypesFixCore;
import org.eclipse.jdt.internal.corext.fix.ChangeLambdaBodyToBlockFixCore;
import org.eclipse.jdt.internal.corext.fix.ChangeLambdaBodyToExpressionFixCore;
import org.eclipse.jdt.internal.corext.fix.ConvertLambdaToMethodReferenceFixCore;
import org.eclipse.jdt.internal.corext.fix.ConvertToMessageFormatFixCore;
import org.eclipse.jdt.internal.corext.fix.ConvertToStringBufferFixCore;
import org.eclipse.jdt.internal.corext.fix.ConvertToStringFormatFixCore;
import org.eclipse.jdt.internal.corext.fix.IProposableFix;
import org.eclipse.jdt.internal.corext.fix.InvertEqualsExpressionFixCore;
import org.eclipse.jdt.internal.corext.fix.JoinVariableFixCore;
import org.eclipse.jdt.internal.corext.fix.RemoveVarOrInferredLambdaParameterTypesFixCore;
import org.eclipse.jdt.internal.corext.fix.SplitVariableFixCore;
import org.eclipse.jdt.internal.corext.fix.StringConcatToTextBlockFixCore;
import org.eclipse.jdt.internal.corext.fix.SwitchExpressionsFixCore;
import org.eclipse.jdt.internal.ui.text.correction.QuickAssistProcessorUtil;
import org.eclipse.jdt.ui.text.java.IInvocationContext;

/**
 * Package-private; collectProposals is the only entry point, and every other helper adds at most
 * one proposal to the shared list.
 */
class QuickFixCollector {

	/**
	 * Offers explicit lambda parameter types when the fix core finds a lambda at the covering
	 * node. The fix's own display string picks the label: one containing "var" gets the
	 * replace-var label, any other gets the add-types label.
	 */
	private static void addInferredLambdaParameterTypes(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		AddInferredLambdaParameterTypesFixCore fix = AddInferredLambdaParameterTypesFixCore
				.createAddInferredLambdaParameterTypesFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				// The fix's display string names the proposal, setDisplayName then sets the
				// localized text shown, and the last argument is the relevance; if createChange
				// throws, the CoreException is caught and the list is left as it was.
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(fix.getDisplayString().contains("var")
						? EditorMessages.getString("replace.var.with.lambda.param.type.label")
						: EditorMessages.getString("add.inferred.lambda.params.labels"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Offers var as the lambda parameter type. The display string is lowercased before the test,
	 * so "Replace" and "replace" both select the replace label.
	 */
	private static void addVarLambdaParameterTypes(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		AddVarLambdaParameterTypesFixCore fix = AddVarLambdaParameterTypesFixCore
				.createAddVarLambdaParameterTypesFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 6);
				proposal.setDisplayName(fix.getDisplayString().toLowerCase().contains("replace")
						? EditorMessages.getString("replace.lambda.param.type.with.var.label")
						: EditorMessages.getString("add.var.lambda.param.type.labels"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Turns the body of the lambda at the covering node into a block, with relevance 1.
	 */
	private static void changeLambdaBodyToBlock(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ChangeLambdaBodyToBlockFixCore fix = ChangeLambdaBodyToBlockFixCore
				.createChangeLambdaBodyToBlockFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("change.body.to.block.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * The reverse of changeLambdaBodyToBlock: a block-bodied lambda becomes an expression body
	 * when the fix core accepts it, relevance 1.
	 */
	private static void changeLambdaBodyToExpression(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ChangeLambdaBodyToExpressionFixCore fix = ChangeLambdaBodyToExpressionFixCore
				.createChangeLambdaBodyToBlockFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("change.body.to.expression.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Removes var or inferred parameter types from the lambda at the covering node; a null fix
	 * adds nothing.
	 */
	private static void removeLambdaParameterTypes(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		RemoveVarOrInferredLambdaParameterTypesFixCore fix = RemoveVarOrInferredLambdaParameterTypesFixCore
				.createRemoveVarOrInferredLambdaParameterTypesFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("remove.lambda.param.types.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Offers a method reference in place of the lambda at the covering node, relevance 1.
	 */
	private static void convertLambdaToMethodReference(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ConvertLambdaToMethodReferenceFixCore fix = ConvertLambdaToMethodReferenceFixCore
				.createConvertLambdaToMethodReferenceFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("convert.to.method.reference.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Rewrites a string concatenation using MessageFormat. Its relevance of 0, shared only with
	 * convertToStringFormat, is the lowest among these proposals.
	 */
	private static void convertToMessageFormat(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ConvertToMessageFormatFixCore fix = ConvertToMessageFormatFixCore
				.createConvertToMessageFormatFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 0);
				proposal.setDisplayName(EditorMessages.getString("use.message.format.for.concat.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Rewrites the concatenation at the covering node with a builder, as its label key says,
	 * relevance 1.
	 */
	private static void convertToStringBuffer(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ConvertToStringBufferFixCore fix = ConvertToStringBufferFixCore
				.createConvertToStringBufferFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("use.string.builder.for.concat.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Same shape as convertToMessageFormat but producing String.format, also at relevance 0.
	 */
	private static void convertToStringFormat(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		ConvertToStringFormatFixCore fix = ConvertToStringFormatFixCore
				.createConvertToStringFormatFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 0);
				proposal.setDisplayName(EditorMessages.getString("use.string.format.for.concat.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Unlike the other helpers, the text-block fix takes a single node, chosen by findConcatNode
	 * rather than taken straight from the covering node; the proposal gets relevance 5.
	 */
	private static void convertToTextBlock(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode node = findConcatNode(ctx);
		if (node == null) {
			return;
		}
		IProposableFix fix = StringConcatToTextBlockFixCore.createStringConcatToTextBlockFix(node);
		if (fix == null) {
			return;
		}
		try {
			CompilationUnitChange change = fix.createChange(null);
			ChangeCorrectionProposalCore proposal = new ChangeCorrectionProposalCore(fix.getDisplayString(), change, 5);
			proposal.setDisplayName(EditorMessages.getString("convert.string.concat.to.text.block.label"));
			proposals.add(new ChangeProposal(proposal, request));
		} catch (CoreException e) {
		}
	}

	// The covering node itself or its parent, whichever may hold a string concatenation
	private static ASTNode findConcatNode(IInvocationContext ctx) {
		// Example: with the cursor on the literal "a" in s = "a" + "b", the covering node is a
		// string literal whose parent is an InfixExpression, so the InfixExpression is returned.
		// If neither node is one of the four kinds, the covering node itself is returned.
		ASTNode coveringNode = ctx.getCoveringNode();
		if (!(coveringNode instanceof Assignment) && !(coveringNode instanceof VariableDeclarationFragment)
				&& !(coveringNode instanceof FieldDeclaration) && !(coveringNode instanceof InfixExpression)) {
			ASTNode parent = coveringNode.getParent();
			if (!(parent instanceof Assignment) && !(parent instanceof VariableDeclarationFragment)
					&& !(parent instanceof FieldDeclaration) && !(parent instanceof InfixExpression)) {
				return coveringNode;
			}
			return parent;
		}
		return coveringNode;
	}

	/**
	 * Finds a switch statement near the cursor. Outside a block, it climbs past SwitchCase and
	 * SwitchExpression parents, so a cursor on a case label reaches the enclosing switch. Inside a
	 * block, it takes the statement at the index getIndex reports for the selection offset, and
	 * returns when that index is -1 or past the end. Only a SwitchStatement gets a proposal, with
	 * relevance 2.
	 */
	private static void convertToSwitchExpression(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		if (!(coveringNode instanceof Block block)) {
			while (coveringNode instanceof SwitchCase || coveringNode instanceof SwitchExpression) {
				coveringNode = coveringNode.getParent();
			}
		} else {
			List<Statement> statements = getStatements(block);
			int index = QuickAssistProcessorUtil.getIndex(ctx.getSelectionOffset(), statements);
			if (index == -1 || index >= statements.size()) {
				return;
			}
			coveringNode = statements.get(index);
		}
		if (coveringNode instanceof SwitchStatement statement) {
			SwitchExpressionsFixCore fix = SwitchExpressionsFixCore.createConvertToSwitchExpressionFix(statement);
			if (fix == null) {
				return;
			}
			try {
				CompilationUnitChange change = fix.createChange(null);
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), change, 2);
				proposal.setDisplayName(EditorMessages.getString("convert.to.switch.expression.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Block.statements() is a raw List in the JDT DOM; this wrapper gives it the Statement element
	 * type in one place.
	 */
	private static List<Statement> getStatements(Block block) {
		return block.statements();
	}

	/**
	 * Splits the variable declaration at the covering node into a declaration and a later
	 * assignment when the fix core accepts it, relevance 1.
	 */
	private static void splitVariable(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		SplitVariableFixCore fix = SplitVariableFixCore.createSplitVariableFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("split.variable.declaration.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Joins a variable declaration with its assignment, as the label key says, when the fix core
	 * finds one at the covering node; relevance 1.
	 */
	private static void joinVariable(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		JoinVariableFixCore fix = JoinVariableFixCore.createJoinVariableFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("join.variable.declaration.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Offers inverting the equals call at the covering node, relevance 1.
	 */
	private static void invertEquals(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		ASTNode coveringNode = ctx.getCoveringNode();
		InvertEqualsExpressionFixCore fix = InvertEqualsExpressionFixCore
				.createInvertEqualsFix(ctx.getASTRoot(), coveringNode);
		if (fix != null) {
			try {
				ChangeCorrectionProposalCore proposal =
						new ChangeCorrectionProposalCore(fix.getDisplayString(), fix.createChange(null), 1);
				proposal.setDisplayName(EditorMessages.getString("invert.equals.label"));
				proposals.add(new ChangeProposal(proposal, request));
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Runs every helper once, in this order, so proposals are appended in this order after
	 * anything already in the list. The list is not cleared, helpers that do not apply add
	 * nothing, and all proposals share the same request.
	 */
	public static void collectProposals(List<AnalysisResult2> proposals, IInvocationContext ctx,
			AnalysisRequest request) {
		addInferredLambdaParameterTypes(proposals, ctx, request);
		addVarLambdaParameterTypes(proposals, ctx, request);
		changeLambdaBodyToBlock(proposals, ctx, request);
		changeLambdaBodyToExpression(proposals, ctx, request);
		removeLambdaParameterTypes(proposals, ctx, request);
		convertLambdaToMethodReference(proposals, ctx, request);
		convertToMessageFormat(proposals, ctx, request);
		convertToStringBuffer(proposals, ctx, request);
		convertToStringFormat(proposals, ctx, request);
		convertToTextBlock(proposals, ctx, request);
		convertToSwitchExpression(proposals, ctx, request);
		joinVariable(proposals, ctx, request);
		splitVariable(proposals, ctx, request);
		invertEquals(proposals, ctx, request);
	}
}
