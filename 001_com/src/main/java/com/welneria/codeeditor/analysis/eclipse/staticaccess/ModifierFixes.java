package com.welneria.codeeditor.analysis.eclipse.staticaccess;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.refactor.ChangeProposal;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.eclipse.jdt.internal.ui.text.correction.proposals.ModifierChangeCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Fixes that add or remove modifiers of a declaration, or of the method it overrides.
 */
class ModifierFixes {

	/** What a change does to the method that the problem's method overrides or hides. */
	enum ModifierChange {
		TO_NON_FINAL, TO_VISIBLE, TO_NON_STATIC
	}

	private static final int VISIBILITY = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

	private ModifierFixes() {
	}

	/**
	 * A declaration with a modifier that its kind does not allow: offers to remove the modifiers
	 * that are not allowed.
	 */
	static void addModifierProposals(IProblemLocation problem, List<AnalysisResult2> proposals, int relevance,
			IInvocationContext context, AnalysisRequest request) {
		ASTNode declaration = findDeclaration(problem.getCoveringNode(context.getASTRoot()));
		if (declaration == null) {
			return;
		}
		int modifiers = modifiersOf(declaration);
		int invalid = modifiers & ~allowedModifiers(declaration);
		IBinding binding = bindingOf(declaration);
		if (invalid == 0 || binding == null) {
			return;
		}
		String label = EditorMessages.getTextBuilder("remove.invalid.modifiers.label", "Remove invalid modifiers").format();
		proposals.add(new ChangeProposal(new ModifierChangeCorrectionProposalCore(label, context.getCompilationUnit(),
				binding, declaration, 0, invalid, relevance), request));
	}

	/** A class with abstract methods: offers to make the class abstract. */
	static void addTypeModifierProposals(IInvocationContext context, IProblemLocation problem,
			List<AnalysisResult2> proposals, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		while (node != null && !(node instanceof TypeDeclaration)) {
			node = node.getParent();
		}
		if (node instanceof TypeDeclaration type && type.resolveBinding() != null) {
			String label = EditorMessages.getTextBuilder("make.type.abstract.label", "Make type ''{0}'' abstract")
					.format(type.getName().getIdentifier());
			proposals.add(new ChangeProposal(new ModifierChangeCorrectionProposalCore(label, context.getCompilationUnit(),
					type.resolveBinding(), type, Modifier.ABSTRACT, 0, 5), request));
		}
	}

	/** An abstract method where none is allowed, or one with a body: offers to remove 'abstract'. */
	static void addMethodModifierProposals(IInvocationContext context, IProblemLocation problem,
			List<AnalysisResult2> proposals, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		while (node != null && !(node instanceof MethodDeclaration)) {
			node = node.getParent();
		}
		if (node instanceof MethodDeclaration method && method.resolveBinding() != null) {
			String label = EditorMessages.getTextBuilder("remove.abstract.modifier.label", "Remove ''abstract'' modifier").format();
			proposals.add(new ChangeProposal(new ModifierChangeCorrectionProposalCore(label, context.getCompilationUnit(),
					method.resolveBinding(), method, 0, Modifier.ABSTRACT, 5), request));
		}
	}

	/**
	 * A method that conflicts with the method it overrides: TO_VISIBLE widens this method to the
	 * overridden one's visibility; TO_NON_FINAL and TO_NON_STATIC remove 'final' or 'static' from
	 * the overridden method, if its source is in the project.
	 */
	static void addModifierChangeProposals(IProblemLocation problem, List<AnalysisResult2> proposals,
			ModifierChange change, IInvocationContext context, AnalysisRequest request) {
		ASTNode node = problem.getCoveringNode(context.getASTRoot());
		while (node != null && !(node instanceof MethodDeclaration)) {
			node = node.getParent();
		}
		if (!(node instanceof MethodDeclaration method) || method.resolveBinding() == null) {
			return;
		}
		IMethodBinding binding = method.resolveBinding();
		IMethodBinding overridden = Bindings.findOverriddenMethod(binding, false);
		if (overridden == null) {
			return;
		}
		if (change == ModifierChange.TO_VISIBLE) {
			int visibility = overridden.getModifiers() & VISIBILITY;
			String label = EditorMessages.getTextBuilder("change.visibility.label", "Change visibility of ''{0}'' to match the overridden method")
					.format(binding.getName());
			proposals.add(new ChangeProposal(new ModifierChangeCorrectionProposalCore(label, context.getCompilationUnit(),
					binding, method, visibility, VISIBILITY & ~visibility, 5), request));
			return;
		}
		IJavaElement element = overridden.getMethodDeclaration().getJavaElement();
		ICompilationUnit targetUnit = element == null ? null
				: (ICompilationUnit) element.getAncestor(IJavaElement.COMPILATION_UNIT);
		if (targetUnit == null) {
			return;
		}
		int removed = change == ModifierChange.TO_NON_FINAL ? Modifier.FINAL : Modifier.STATIC;
		String label = EditorMessages.getTextBuilder(change == ModifierChange.TO_NON_FINAL ? "remove.final.label" : "remove.static.label",
				change == ModifierChange.TO_NON_FINAL ? "Remove ''final'' from ''{0}''" : "Remove ''static'' from ''{0}''")
				.format(overridden.getName());
		proposals.add(new ChangeProposal(new ModifierChangeCorrectionProposalCore(label, targetUnit,
				overridden.getMethodDeclaration(), method, 0, removed, 5), request));
	}

	private static ASTNode findDeclaration(ASTNode node) {
		while (node != null) {
			if (node instanceof BodyDeclaration || node instanceof SingleVariableDeclaration
					|| node instanceof VariableDeclarationStatement) {
				return node;
			}
			node = node.getParent();
		}
		return null;
	}

	private static int modifiersOf(ASTNode declaration) {
		if (declaration instanceof BodyDeclaration body) {
			return body.getModifiers();
		} else if (declaration instanceof SingleVariableDeclaration variable) {
			return variable.getModifiers();
		} else {
			return ((VariableDeclarationStatement) declaration).getModifiers();
		}
	}

	private static IBinding bindingOf(ASTNode declaration) {
		if (declaration instanceof AbstractTypeDeclaration type) {
			return type.resolveBinding();
		} else if (declaration instanceof MethodDeclaration method) {
			return method.resolveBinding();
		} else if (declaration instanceof FieldDeclaration field && !field.fragments().isEmpty()) {
			return ((VariableDeclarationFragment) field.fragments().get(0)).resolveBinding();
		} else if (declaration instanceof SingleVariableDeclaration variable) {
			return variable.resolveBinding();
		} else if (declaration instanceof VariableDeclarationStatement statement && !statement.fragments().isEmpty()) {
			return ((VariableDeclarationFragment) statement.fragments().get(0)).resolveBinding();
		}
		return null;
	}

	/**
	 * The modifiers the language allows for the kind of declaration, as the compiler checks them.
	 */
	private static int allowedModifiers(ASTNode declaration) {
		if (declaration instanceof SingleVariableDeclaration || declaration instanceof VariableDeclarationStatement) {
			return Modifier.FINAL;
		}
		ASTNode parent = declaration.getParent();
		boolean member = parent instanceof AbstractTypeDeclaration || parent instanceof AnonymousClassDeclaration;
		boolean inInterface = parent instanceof TypeDeclaration type && type.isInterface();
		if (declaration instanceof AbstractTypeDeclaration type) {
			boolean isInterface = type instanceof TypeDeclaration t && t.isInterface();
			int allowed = Modifier.PUBLIC | Modifier.STRICTFP;
			if (!(type instanceof EnumDeclaration)) {
				allowed |= Modifier.ABSTRACT | Modifier.SEALED | Modifier.NON_SEALED;
				if (!isInterface) {
					allowed |= Modifier.FINAL;
				}
			}
			if (member) {
				allowed |= Modifier.PROTECTED | Modifier.PRIVATE | Modifier.STATIC;
			}
			return inInterface ? allowed & ~(Modifier.PROTECTED | Modifier.PRIVATE) : allowed;
		}
		if (declaration instanceof FieldDeclaration) {
			return inInterface ? Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL
					: VISIBILITY | Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT | Modifier.VOLATILE;
		}
		if (declaration instanceof MethodDeclaration method) {
			if (method.isConstructor()) {
				return parent instanceof EnumDeclaration ? Modifier.PRIVATE : VISIBILITY;
			}
			if (inInterface) {
				return Modifier.PUBLIC | Modifier.PRIVATE | Modifier.ABSTRACT | Modifier.DEFAULT | Modifier.STATIC
						| Modifier.STRICTFP;
			}
			return VISIBILITY | Modifier.ABSTRACT | Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED
					| Modifier.NATIVE | Modifier.STRICTFP;
		}
		// Enum constants and initializers take no modifiers but static for initializers.
		return Modifier.STATIC;
	}
}
