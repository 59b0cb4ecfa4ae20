package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.internal.ui.text.correction.proposals.CastCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.TypeChangeCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Fixes for a value whose type does not fit where it is used.
 */
class TypeMismatchFixes {

	private TypeMismatchFixes() {
	}

	/**
	 * A value assigned, initialized or returned with the wrong type: offers a cast to the expected
	 * type and, for a variable, to change the variable's type to the value's type.
	 */
	static void addTypeMismatchProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveredNode(context.getASTRoot());
		if (node == null) {
			node = problem.getCoveringNode(context.getASTRoot());
		}
		if (!(node instanceof Expression expression)) {
			return;
		}
		ITypeBinding valueType = expression.resolveTypeBinding();
		ITypeBinding expectedType = null;
		IBinding target = null;
		ASTNode parent = expression.getParent();
		if (parent instanceof VariableDeclarationFragment fragment && fragment.getInitializer() == expression) {
			IVariableBinding variable = fragment.resolveBinding();
			if (variable != null) {
				expectedType = variable.getType();
				target = variable;
			}
		} else if (parent instanceof Assignment assignment && assignment.getRightHandSide() == expression) {
			expectedType = assignment.getLeftHandSide().resolveTypeBinding();
			if (assignment.getLeftHandSide() instanceof Name name) {
				target = name.resolveBinding();
			}
		} else if (parent instanceof ReturnStatement) {
			ASTNode method = parent;
			while (method != null && !(method instanceof MethodDeclaration)) {
				method = method.getParent();
			}
			if (method instanceof MethodDeclaration declaration && declaration.resolveBinding() != null) {
				expectedType = declaration.resolveBinding().getReturnType();
				target = declaration.resolveBinding();
			}
		}
		if (expectedType == null) {
			return;
		}
		String label = EditorMessages.getTextBuilder("add.cast.label", "Add cast to ''{0}''").format(expectedType.getName());
		proposals.add(new ChangeProposal(new CastCorrectionProposalCore(label, context.getCompilationUnit(), expression,
				expectedType, 7), request));
		if (target != null && valueType != null && !valueType.isNullType()) {
			proposals.add(new ChangeProposal(new TypeChangeCorrectionProposalCore(context.getCompilationUnit(), target,
					context.getASTRoot(), valueType, 6), request));
		}
	}

	/**
	 * A for-each variable whose type does not fit the elements: offers to change the variable's
	 * type to the element type.
	 */
	static void addIncompatibleTypeProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		while (node != null && !(node instanceof EnhancedForStatement)) {
			node = node.getParent();
		}
		if (!(node instanceof EnhancedForStatement loop)) {
			return;
		}
		IVariableBinding variable = loop.getParameter().resolveBinding();
		ITypeBinding collectionType = loop.getExpression().resolveTypeBinding();
		if (variable == null || collectionType == null) {
			return;
		}
		ITypeBinding elementType = elementType(collectionType);
		if (elementType != null) {
			proposals.add(new ChangeProposal(new TypeChangeCorrectionProposalCore(context.getCompilationUnit(), variable,
					context.getASTRoot(), elementType, 6), request));
		}
	}

	/** The component type of an array, or the type argument of an Iterable. */
	private static ITypeBinding elementType(ITypeBinding type) {
		if (type.isArray()) {
			return type.getComponentType();
		}
		for (ITypeBinding current = type; current != null; current = current.getSuperclass()) {
			ITypeBinding found = iterableArgument(current);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ITypeBinding iterableArgument(ITypeBinding type) {
		if ("java.lang.Iterable".equals(type.getErasure().getQualifiedName())) {
			ITypeBinding[] arguments = type.getTypeArguments();
			if (arguments.length != 1) {
				return null;
			}
			// "? extends T" gives T; "?" and "? super T" give no type to change to.
			return arguments[0].isWildcardType() ? (arguments[0].isUpperbound() ? arguments[0].getBound() : null) : arguments[0];
		}
		for (ITypeBinding superInterface : type.getInterfaces()) {
			ITypeBinding found = iterableArgument(superInterface);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
