/*
 * Builds the list of quick-assist proposals for a caret or selection in the editor, each wrapped
 * as a ChangeProposal tied to the request. collectProposals maps the editor offsets through the
 * request's template, parses the unit and builds one invocation context whose covering node every
 * helper reads. The refactoring-style assists run only when no blocking error overlaps that node,
 * while QuickFixCollector runs whenever a covering node exists. Each helper checks its own
 * preconditions, returns quietly when they fail, and otherwise appends to the shared proposals
 * list, so the list order follows the call order in collectProposals.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.AstUtils;
import com.welneria.codeeditor.analysis.eclipse.EclipseSupport;
import com.welneria.codeeditor.EditorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.dom.ASTNodeFactory;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.eclipse.jdt.internal.corext.fix.ConvertLoopFixCore;
import org.eclipse.jdt.internal.corext.fix.IProposableFix;
import org.eclipse.jdt.internal.corext.fix.LambdaExpressionsFixCore;
import org.eclipse.jdt.internal.corext.fix.LinkedProposalModelCore;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringAvailabilityTesterCore;
import org.eclipse.jdt.internal.corext.refactoring.code.ExtractTempRefactoring;
import org.eclipse.jdt.internal.corext.refactoring.code.InlineTempRefactoring;
import org.eclipse.jdt.internal.corext.refactoring.structure.ImportRemover;
import org.eclipse.jdt.internal.corext.refactoring.surround.SurroundWithTryCatchRefactoring;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.ui.fix.LambdaExpressionsCleanUpCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.ASTRewriteRemoveImportsCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.FixCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.RefactoringCorrectionProposalCore;
import org.eclipse.jdt.internal.ui.text.correction.proposals.TypeChangeCorrectionProposalCore;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Collects quick-assist proposals for a position or selection in the editor.
 * <p>Offers extract and inline variable, lambda and anonymous class conversions,
 * var/explicit type changes, static imports, enhanced for loops and
 * surround with try/catch as {@link AnalysisResult2} records.</p>
 */
public class ProposalCollector {

    /**
     * Returns the proposals in the order the helpers add them; an empty list when nothing applies
     * or no node covers the position. A selection is used only when both ends are given (neither
     * is -1); otherwise the caret offset becomes an empty selection.
     */
    public static List<AnalysisResult2> collectProposals(int offset, int selectionStart, int selectionEnd,
                                                         List<ProblemId> problemIds, AnalysisRequest request)
            throws Exception {
        ICompilationUnit unit = request.getUnit();
        List<AnalysisResult2> proposals = new ArrayList<>();

        // A fresh AST of the unit is parsed on every call; every helper shares it through the
        // context.
        CompilationUnit ast = AstUtils.parse(unit);
        var template = request.getTemplate();

        Selection sel;
        // Both editor positions are translated to generated-source offsets before use, so all
        // later positions refer to the generated text, not the editor text.
        if (selectionEnd != -1 && selectionStart != -1) {
            sel = Selection.create(
                    template.toGeneratedOffset(selectionStart),
                    template.toGeneratedOffset(selectionEnd)
            );
        } else {
            int off = template.toGeneratedOffset(offset);
            // With no selection, start and end are the same mapped offset, giving a zero-length
            // selection; helpers read that length 0 as "caret only".
            sel = Selection.create(off, off);
        }

        InvocationContext context = new InvocationContext(unit, sel.getOffset(), sel.getLength(), ast);
        // Problem ids are turned into problem locations through the same template, so their
        // offsets can be compared with the node positions of the parsed AST.
        List<IProblemLocation> problems = EclipseSupport.toProblemLocations(problemIds, template);

        ASTNode coveringNode = context.getCoveringNode();
        // Computed before the null check below and only used inside it.
        boolean boolNoProblems = hasNoBlockingErrors(coveringNode, problems);

        if (coveringNode != null) {
            if (boolNoProblems) {
                // Called twice so both the replace-all and the single-occurrence extract variants
                // can be offered for the same expression.
                addExtractVariableProposals(true, proposals, context, request);
                addExtractVariableProposals(false, proposals, context, request);
                addInlineTempProposal(proposals, context, request);
                addConvertToLambdaProposal(proposals, context, request);
                addConvertToAnonymousProposal(proposals, context, request);

                addVarTypeProposal(proposals, context, request);
                addExplicitTypeProposal(proposals, context, request);
                addStaticImportProposal(proposals, context, request);
                addLoopConversionProposals(proposals, context, request);
                addSurroundWithTryCatchProposal(proposals, context, request);
            }

            // Quick fixes are collected even when a blocking error suppresses the assists above,
            // since they target those problems.
            QuickFixCollector.collectProposals(proposals, context, request);
        }

        return proposals;
    }

    /**
     * Returns false as soon as one error overlapping the node is found that is either not a JDT
     * core problem marker or has no configurable severity; a null problem list means nothing
     * blocks.
     */
    private static boolean hasNoBlockingErrors(ASTNode coveringNode, List<IProblemLocation> problems) {
        if (problems != null) {
            int pos = coveringNode.getStartPosition();
            int len = coveringNode.getLength();
            for (IProblemLocation problem : problems) {
                // Ranges are compared inclusively, so touching counts as overlap: for a node at
                // 100 with length 20, a problem at offset 120 with length 0 passes both tests (120
                // <= 120 and 120 >= 100).
                if (problem.getOffset() <= pos + len && problem.getOffset() + problem.getLength() >= pos) {
                    // JDT problems whose severity is user-configurable do not block, even when
                    // reported as errors.
                    if (problem.isError()
                            && (!"org.eclipse.jdt.core.problem".equals(problem.getMarkerType())
                            || JavaCore.getOptionForConfigurableSeverity(problem.getProblemId()) == null)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds at most one extract-variable proposal per call, labelled for replace-all or single
     * replacement according to replaceAll.
     */
    private static void addExtractVariableProposals(boolean replaceAll, List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) throws CoreException {
        ICompilationUnit cu = context.getCompilationUnit();
        String name = replaceAll
                ? EditorMessages.getString("extract.variable.replace.all.label")
                : EditorMessages.getString("extract.variable.label");
        // Explicit selections get relevance 6, caret-only requests 0, so proposals for a real
        // selection rank higher.
        int relevance = context.getSelectionLength() == 0 ? 0 : 6;

        if (context.getSelectionLength() == 0) {
            ASTNode node = context.getCoveringNode();
            // Walks up from the covering node through enclosing expressions and stops at the first
            // one the refactoring accepts; reaching a non-expression ends the search with no
            // proposal.
            while (node instanceof Expression) {
                // Parentheses are skipped so the inner expression's parent is tried instead of the
                // parenthesized wrapper.
                if (node instanceof ParenthesizedExpression) {
                    node = node.getParent();
                    continue;
                }
                ExtractTempRefactoring refactoring = new ExtractTempRefactoring(context.getASTRoot(), node.getStartPosition(), node.getLength());
                if (refactoring.checkInitialConditions(new NullProgressMonitor()).isOK()) {
                    addExtractTempProposal(resultingCollections, request, refactoring, name, cu, relevance, replaceAll);
                    break;
                }
                node = node.getParent();
            }
        } else {
            // With a selection, only the exact selected range is tried; there is no widening to an
            // enclosing expression.
            ExtractTempRefactoring refactoring = new ExtractTempRefactoring(context.getASTRoot(), context.getSelectionOffset(), context.getSelectionLength());
            if (refactoring.checkInitialConditions(new NullProgressMonitor()).isOK()) {
                addExtractTempProposal(resultingCollections, request, refactoring, name, cu, relevance, replaceAll);
            }
        }
    }

    /**
     * Configures the extract refactoring and wraps it in a correction proposal; the temp name is
     * chosen only when the proposal initializes the refactoring.
     */
    private static void addExtractTempProposal(
            List<AnalysisResult2> resultingCollections,
            AnalysisRequest request,
            ExtractTempRefactoring refactoring,
            String name,
            ICompilationUnit cu,
            int relevance,
            boolean replaceAll) {
        refactoring.setReplaceAllOccurrences(true);
        LinkedProposalModelCore linkedProposalModelCore = new LinkedProposalModelCore();
        refactoring.setLinkedProposalModel(linkedProposalModelCore);
        // Compile-problem checking of the result is turned off for this refactoring.
        refactoring.setCheckResultForCompileProblems(false);
        refactoring.setReplaceAllOccurrences(replaceAll);
        // The anonymous subclass hooks init so the refactoring receives a guessed name before it
        // computes its change.
        RefactoringCorrectionProposalCore proposal = new RefactoringCorrectionProposalCore(name, cu, refactoring, relevance) {
            @Override
            protected void init(Refactoring refactoring) throws CoreException {
                ExtractTempRefactoring etr = (ExtractTempRefactoring) refactoring;
                etr.setTempName(etr.guessTempName());
            }
        };
        // The proposal and the refactoring share the same linked proposal model instance.
        proposal.setLinkedProposalModel(linkedProposalModelCore);
        resultingCollections.add(new ChangeProposal(proposal, request));
    }

    /**
     * Offers inline-local-variable only when the caret name resolves to a local variable declared
     * in a plain declaration statement that still has references; every failed check returns
     * silently.
     */
    private static void addInlineTempProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        ASTNode node = context.getCoveringNode();
        if (node instanceof SimpleName name) {
            IBinding binding = name.resolveBinding();
            try {
                if (!(binding instanceof IVariableBinding variableBinding)) {
                    return;
                }
                if (variableBinding.isParameter()) {
                    return;
                }
                // The declaring node is looked up in this AST, so variables declared outside the
                // unit yield null and fail the fragment test below.
                node = context.getASTRoot().findDeclaringNode(variableBinding);
                if (!(node instanceof VariableDeclarationFragment)) {
                    return;
                }
                // Requiring a VariableDeclarationStatement parent rules out field fragments and
                // for-loop or other expression declarations.
                if (node.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
                    return;
                }
                if (!(binding.getJavaElement() instanceof ILocalVariable)) {
                    return;
                }
                ILocalVariable var = (ILocalVariable) binding.getJavaElement();
                if (RefactoringAvailabilityTesterCore.isInlineTempAvailable(var)) {
                    InlineTempRefactoring refactoring = new InlineTempRefactoring((VariableDeclaration) node);
                    // Full conditions must be OK and at least one reference must exist, since
                    // inlining a variable that is never read would only delete it.
                    if (isInlineTempSafe(refactoring) && refactoring.getReferences().length > 0) {
                        String name1 = EditorMessages.getString("inline.local.variable.label");
                        RefactoringCorrectionProposalCore proposal = new RefactoringCorrectionProposalCore(
                                name1,
                                context.getCompilationUnit(),
                                refactoring,
                                5
                        );
                        // Relevance 5 is used for this proposal.
                        resultingCollections.add(new ChangeProposal(proposal, request));
                    }
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception while checking counts as unsafe; only a status of OK severity passes, so
     * warnings, errors or even info entries reject the inline.
     */
    private static boolean isInlineTempSafe(InlineTempRefactoring refactoring) {
        try {
            RefactoringStatus status = refactoring.checkAllConditions(new NullProgressMonitor());
            return status.isOK();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Offers converting an anonymous class creation into a lambda when the caret lies in or on one
     * and the lambda fix accepts it.
     */
    private static void addConvertToLambdaProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        ClassInstanceCreation classInstanceCreation = findClassInstanceCreation(context.getCoveringNode());
        if (classInstanceCreation == null) {
            return;
        }

        // The fix factory returns null when the creation cannot be expressed as a lambda, which
        // ends the attempt.
        LambdaExpressionsFixCore fix = LambdaExpressionsFixCore.createConvertToLambdaFix(classInstanceCreation);
        if (fix == null) {
            return;
        }
        // These cleanup options switch on the lambda conversion for the cleanup that backs the
        // proposal.
        Map<String, String> settings = new HashMap<>();
        settings.put("cleanup.convert_functional_interfaces", "true");
        settings.put("cleanup.use_lambda", "true");

        FixCorrectionProposalCore proposal = new FixCorrectionProposalCore(
                fix,
                new LambdaExpressionsCleanUpCore(settings),
                6,
                context
        );

        String label = EditorMessages.getString("convert.to.lambda.label");
        // The display name is replaced with this editor's own message string.
        proposal.setDisplayName(label);
        resultingCollections.add(new ChangeProposal(proposal, request));
    }

    /**
     * Climbs from the caret node past names, types, dimensions, method parts and anonymous-class
     * members to reach the enclosing creation. Example: caret on run in new Runnable() { public
     * void run() {} } goes name, MethodDeclaration, AnonymousClassDeclaration, then returns the
     * ClassInstanceCreation holding it.
     */
    private static ClassInstanceCreation findClassInstanceCreation(ASTNode node) {
        while (node instanceof Name
                || node instanceof Type
                || node instanceof Dimension
                || (node.getParent() instanceof MethodDeclaration)
                || node.getLocationInParent() == AnonymousClassDeclaration.BODY_DECLARATIONS_PROPERTY) {
            node = node.getParent();
        }
        if (node instanceof ClassInstanceCreation) {
            return (ClassInstanceCreation) node;
        }
        // Covers the case where the climb stopped on the anonymous class body itself rather than
        // the creation expression.
        if (node.getLocationInParent() == ClassInstanceCreation.ANONYMOUS_CLASS_DECLARATION_PROPERTY) {
            return (ClassInstanceCreation) node.getParent();
        }
        return null;
    }

    /**
     * Offers converting a lambda to an anonymous class when the caret node is the lambda or is
     * directly its body.
     */
    private static void addConvertToAnonymousProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        LambdaExpression expression;
        ASTNode coveringNode = context.getCoveringNode();
        if (coveringNode instanceof LambdaExpression) {
            expression = (LambdaExpression) coveringNode;
        } else {
            if (coveringNode.getLocationInParent() != LambdaExpression.BODY_PROPERTY) {
                return;
            }
            // The cast is safe because the location check just confirmed the parent's
            // BODY_PROPERTY holds this node.
            expression = (LambdaExpression) coveringNode.getParent();
        }
        IProposableFix fix = LambdaExpressionsFixCore.createConvertToAnonymousClassCreationsFix(expression);
        if (fix == null) {
            return;
        }
        Map<String, String> settings = new HashMap<>();
        settings.put("cleanup.convert_functional_interfaces", "true");
        settings.put("cleanup.use_anonymous_class_creation", "true");

        // Relevance 2 ranks this conversion below the lambda conversion, which uses 6.
        FixCorrectionProposalCore proposal = new FixCorrectionProposalCore(fix, new LambdaExpressionsCleanUpCore(settings), 2, context);
        String label = EditorMessages.getString("convert.to.anonymous.label");
        proposal.setDisplayName(label);
        resultingCollections.add(new ChangeProposal(proposal, request));
    }

    /**
     * Receives a local variable's binding and its declaring node, as found by forEachLocalBinding.
     */
    @FunctionalInterface
    private interface BindingCallback {
        void execute(IVariableBinding binding, ASTNode declaration);
    }

    /**
     * For a local declared with var, offers replacing var with the inferred type.
     */
    private static void addVarTypeProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        forEachLocalBinding(context, (binding, declaration) -> {
            ITypeBinding type = binding.getType();
            // Anonymous, intersection and wildcard types have no form that can be written in
            // source, so no explicit type is offered for them.
            if (type == null
                    || type.isAnonymous()
                    || type.isIntersectionType()
                    || type.isWildcardType()) {
                return;
            }

            Type typeNode = typeOfDeclaration(declaration);
            // Only declarations that actually use var qualify; an explicit type is left to
            // addExplicitTypeProposal.
            if (typeNode == null || !typeNode.isVar()) {
                return;
            }

            addTypeChangeProposal(resultingCollections, new TypeChangeCorrectionProposalCore(context.getCompilationUnit(),
                    binding, context.getASTRoot(), type, false, 8), request);
        });
    }

    /**
     * For a local declared with an explicit type, offers replacing it with var when the
     * initializer's type equals the declared type.
     */
    private static void addExplicitTypeProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        forEachLocalBinding(context, (binding, declaration) -> {
            Type typeNode = null;
            Expression initializer = null;
            ITypeBinding initializerType = null;
            ITypeBinding type = binding.getType();

            if (type == null) {
                return;
            }

            if (declaration instanceof SingleVariableDeclaration) {
                SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) declaration;
                typeNode = singleVariableDeclaration.getType();
                initializer = singleVariableDeclaration.getInitializer();
                if (initializer != null) {
                    initializerType = initializer.resolveTypeBinding();
                } else if (singleVariableDeclaration.getParent() instanceof EnhancedForStatement) {
                    EnhancedForStatement enhancedForStatement = (EnhancedForStatement) singleVariableDeclaration.getParent();
                    initializer = enhancedForStatement.getExpression();
                    if (initializer != null) {
                        ITypeBinding expressionTypeBinding = initializer.resolveTypeBinding();
                        if (expressionTypeBinding != null) {
                            if (expressionTypeBinding.isArray()) {
                                initializerType = expressionTypeBinding.getElementType();
                            } else {
                                // Example: iterating a List<String> finds Iterable<String> in its
                                // hierarchy, one type argument String, so initializerType becomes
                                // String and matches a declared String but not a declared Object.
                                ITypeBinding iterableType = Bindings.findTypeInHierarchy(expressionTypeBinding, Iterable.class.getName());
                                if (iterableType != null) {
                                    ITypeBinding[] typeArguments = iterableType.getTypeArguments();
                                    if (typeArguments.length == 1) {
                                        initializerType = Bindings.normalizeForDeclarationUse(typeArguments[0], context.getASTRoot().getAST());
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (declaration instanceof VariableDeclarationFragment) {
                ASTNode parent = declaration.getParent();
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) declaration;
                initializer = variableDeclarationFragment.getInitializer();
                if (initializer != null) {
                    initializerType = initializer.resolveTypeBinding();
                }
                if (parent instanceof VariableDeclarationStatement) {
                    typeNode = ((VariableDeclarationStatement) parent).getType();
                } else if (parent instanceof VariableDeclarationExpression) {
                    VariableDeclarationExpression variableDeclarationExpression = (VariableDeclarationExpression) parent;
                    // Declaration expressions with several fragments are rejected, since var
                    // declares only one variable.
                    if (variableDeclarationExpression.fragments().size() > 1)
                        return;
                    typeNode = variableDeclarationExpression.getType();
                }
            }

            if (typeNode == null || typeNode.isVar()) {
                return;
            }

            // Array initializers, lambdas and method references need a target type from the
            // declaration, so replacing the type with var would not compile.
            if (initializer == null || initializer instanceof ArrayInitializer || initializer instanceof LambdaExpression || initializer instanceof MethodReference) {
                return;
            }

            // Exact equality is required; a narrower initializer type than the declared one would
            // change the variable's type under var.
            if (initializerType == null || !initializerType.isEqualTo(type))
                return;

            addTypeChangeProposal(
                    resultingCollections,
                    new TypeChangeCorrectionProposalCore(context.getCompilationUnit(),
                            binding,
                            context.getASTRoot(),
                            type,
                            8),
                    request
            );
        });
    }

    /**
     * Adds the proposal only when EclipseSupport.typeChangeInfo can derive from and to types from
     * the proposal's name; otherwise it is dropped.
     */
    private static void addTypeChangeProposal(List<AnalysisResult2> resultingCollections, TypeChangeCorrectionProposalCore proposal, AnalysisRequest request) {
        EclipseSupport.TypeChangeInfo desc = EclipseSupport.typeChangeInfo(proposal.getName());
        if (desc == null) {
            return;
        }
        String label = EditorMessages.getString("change.type.of.0.to.1.label", desc.getFrom(), desc.getTo());
        resultingCollections.add(new ChangeProposal(proposal, request));
    }

    /**
     * Returns the declared type node for a single declaration or a fragment in a statement or
     * expression; other parents such as field declarations give null.
     */
    private static Type typeOfDeclaration(ASTNode node) {
        if (node instanceof SingleVariableDeclaration) {
            return ((SingleVariableDeclaration) node).getType();
        } else if (node instanceof VariableDeclarationFragment) {
            ASTNode parent = node.getParent();
            if (parent instanceof VariableDeclarationStatement) {
                return ((VariableDeclarationStatement) parent).getType();
            } else if (parent instanceof VariableDeclarationExpression) {
                return ((VariableDeclarationExpression) parent).getType();
            }
        }
        return null;
    }

    /**
     * Despite the name, invokes the callback at most once, for the local variable named at the
     * caret, and only in projects at Java 10 or above where var exists.
     */
    private static void forEachLocalBinding(IInvocationContext context, BindingCallback callback) {
        ASTNode coveringNode = context.getCoveringNode();
        CompilationUnit ast = context.getASTRoot();
        IJavaElement elem = ast.getJavaElement();
        if (elem == null)
            return;
        IJavaProject project = elem.getJavaProject();
        if (project == null)
            return;
        // Projects below Java 10 cannot use var, so neither type-change assist applies there.
        if (!JavaModelUtil.is10OrHigher(project))
            return;

        SimpleName name = declaredNameOf(coveringNode);
        if (name == null)
            return;

        IBinding binding = name.resolveBinding();
        if (!(binding instanceof IVariableBinding)) {
            return;
        }

        IVariableBinding vb = (IVariableBinding) binding;
        // Fields and parameters are excluded, leaving local variables only.
        if (vb.isField())
            return;
        if (vb.isParameter())
            return;

        // Declarations outside this AST yield null, so only variables declared in this unit are
        // passed on.
        ASTNode declaration = ast.findDeclaringNode(vb);
        if (declaration == null)
            return;

        callback.execute(vb, declaration);
    }

    /**
     * Maps the caret node to the name of the variable it concerns. Example: caret on List in
     * List<String> xs = ...; climbs SimpleName, SimpleType, ParameterizedType to the statement and
     * returns xs; a plain reference is returned as is, and its binding resolves to the same
     * variable.
     */
    private static SimpleName declaredNameOf(ASTNode coveringNode) {
        if (!(coveringNode instanceof SimpleName)) {
            return null;
        }

        SimpleName name = (SimpleName) coveringNode;
        if (name.isDeclaration()) {
            return name;
        }

        ASTNode parent = coveringNode;
        while (parent instanceof Name || parent instanceof Type) {
            parent = parent.getParent();
        }
        if (parent instanceof VariableDeclarationStatement) {
            VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) parent;
            // With several fragments only the first variable's name is used.
            List<VariableDeclarationFragment> fragments = fragmentsOf(variableDeclarationStatement);
            if (!fragments.isEmpty())
                return fragments.getFirst().getName();
        }
        return name;
    }

    /**
     * Narrows the raw list returned by fragments() to its element type.
     */
    private static List<VariableDeclarationFragment> fragmentsOf(VariableDeclarationStatement node) {
        return node.fragments();
    }

    /**
     * Offers two proposals that turn a qualified static method call or static field access into a
     * static import: one for the selected occurrence, one for all matching occurrences in the
     * file.
     */
    private static void addStaticImportProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        ASTNode node = context.getCoveringNode();
        if (!(node instanceof SimpleName)) {
            return;
        }
        SimpleName simpleName = (SimpleName) node;

        IBinding binding;
        ITypeBinding typeBinding;

        if (simpleName.getParent() instanceof MethodInvocation) {
            MethodInvocation methodInvocation = (MethodInvocation) simpleName.getParent();
            Expression expression = methodInvocation.getExpression();
            // A missing qualifier means the call is already unqualified; when the caret name is
            // the qualifier itself there is nothing to strip.
            if (expression == null || expression.equals(simpleName)) {
                return;
            }
            binding = methodInvocation.resolveMethodBinding();
            if (binding == null) {
                return;
            }
            typeBinding = ((IMethodBinding) binding).getDeclaringClass();
        } else if (simpleName.getParent() instanceof QualifiedName) {
            QualifiedName qualifiedName = (QualifiedName) simpleName.getParent();
            // The caret must be on the member part of the qualified name, and names inside import
            // declarations are left alone.
            if (simpleName.equals(qualifiedName.getQualifier())
                    || qualifiedName.getParent() instanceof ImportDeclaration) {
                return;
            }
            binding = qualifiedName.resolveBinding();
            if (!(binding instanceof IVariableBinding)) {
                return;
            }
            typeBinding = ((IVariableBinding) binding).getDeclaringClass();
        } else {
            return;
        }

        if (!Modifier.isStatic(binding.getModifiers())) {
            return;
        }

        boolean needsImport = false;
        // Inside a subtype of the declaring class the member is reachable unqualified by
        // inheritance, so no import is added; otherwise an import is needed, which a private
        // declaring type cannot provide.
        if (!isEnclosedBySubtype(simpleName, typeBinding)) {
            if (Modifier.isPrivate(typeBinding.getModifiers())) {
                return;
            }
            needsImport = true;
        }

        try {
            // One import rewrite is shared by both proposals, while each proposal has its own AST
            // rewrite and ImportRemover.
            ImportRewrite importRewrite = StubUtility.createImportRewrite(context.getCompilationUnit(), true);
            ASTRewrite rewrite = ASTRewrite.create(node.getAST());
            ASTRewrite rewrite2 = ASTRewrite.create(node.getAST());

            // Each remover records the nodes its rewrite deletes, so imports left unused by that
            // proposal's change can be removed.
            ImportRemover removeImport = new ImportRemover(context.getCompilationUnit().getJavaProject(), context.getASTRoot());
            ImportRemover removeImport2 = new ImportRemover(context.getCompilationUnit().getJavaProject(), context.getASTRoot());

            MethodInvocation selectedInvocation = null;
            QualifiedName selectedQualifiedName = null;
            if (simpleName.getParent() instanceof MethodInvocation) {
                selectedInvocation = (MethodInvocation) simpleName.getParent();
                rewrite.remove(selectedInvocation.getExpression(), null);
                removeImport.registerRemovedNode(selectedInvocation.getExpression());
                removeImport2.registerRemovedNode(selectedInvocation.getExpression());
                // Explicit type arguments are removed with the qualifier because Java allows them
                // on a call only when it is qualified, as in Collections.<String>emptyList().
                selectedInvocation.typeArguments().forEach(a -> {
                    Type t = (Type) a;
                    rewrite.remove(t, null);
                    removeImport.registerRemovedNode(t);
                    removeImport2.registerRemovedNode(t);
                });
            } else if (simpleName.getParent() instanceof QualifiedName) {
                selectedQualifiedName = (QualifiedName) simpleName.getParent();
                // The qualified field access is replaced by a new name built from the simple
                // identifier, e.g. Color.RED becomes RED.
                rewrite.replace(
                        selectedQualifiedName,
                        ASTNodeFactory.newName(node.getAST(), simpleName.getFullyQualifiedName()), null);
                removeImport.registerRemovedNode(selectedQualifiedName);
                removeImport2.registerRemovedNode(selectedQualifiedName);
            } else {
                return;
            }

            // The second rewrite also strips the qualifier from every matching occurrence in the file.
            final MethodInvocation selectedInvocationFinal = selectedInvocation;
            // Matching is by text: a call counts when its qualifier has the same fully qualified
            // text and its method has the same identifier as the selected call, so the selected
            // call itself is also rewritten.
            simpleName.getRoot().accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodInvocation node) {
                    Expression exp = node.getExpression();
                    if (exp == null) {
                        return super.visit(node);
                    }
                    if (exp instanceof Name) {
                        Name name = (Name) exp;
                        String n = name.getFullyQualifiedName();
                        if (selectedInvocationFinal != null && selectedInvocationFinal.getExpression() instanceof Name qn) {
                            if (qn.getFullyQualifiedName().equals(n)
                                    && selectedInvocationFinal.getName().getIdentifier().equals(node.getName().getIdentifier())) {
                                node.typeArguments().forEach(a -> {
                                    rewrite2.remove((Type) a, null);
                                    removeImport2.registerRemovedNode((Type) a);
                                });
                                rewrite2.remove(exp, null);
                                removeImport2.registerRemovedNode(exp);
                            }
                        }
                    }
                    return super.visit(node);
                }
            });

            final QualifiedName selectedQualifiedNameFinal = selectedQualifiedName;
            // Every qualified name whose full text equals the selected one is replaced by the
            // simple identifier in the replace-all rewrite.
            simpleName.getRoot().accept(new ASTVisitor() {
                @Override
                public boolean visit(QualifiedName node) {
                    if (selectedQualifiedNameFinal != null
                            && node.getFullyQualifiedName().equals(selectedQualifiedNameFinal.getFullyQualifiedName())) {
                        rewrite2.replace(
                                node,
                                ASTNodeFactory.newName(node.getAST(), simpleName.getFullyQualifiedName()), null);
                        removeImport2.registerRemovedNode(node);
                    }
                    return super.visit(node);
                }
            });

            if (needsImport) {
                // The static import is added to the shared import rewrite, so both proposals carry
                // it when needed.
                importRewrite.addStaticImport(binding);
            }

            ASTRewriteRemoveImportsCorrectionProposalCore proposal = new ASTRewriteRemoveImportsCorrectionProposalCore(EditorMessages.getString("convert.to.static.import.label"),
                    context.getCompilationUnit(), rewrite, 5);
            proposal.setImportRewrite(importRewrite);
            proposal.setImportRemover(removeImport);
            resultingCollections.add(new ChangeProposal(proposal, request));

            ASTRewriteRemoveImportsCorrectionProposalCore proposal2 = new ASTRewriteRemoveImportsCorrectionProposalCore(EditorMessages.getString("convert.to.static.import.replace.all.label"),
                    context.getCompilationUnit(), rewrite2, 5);
            proposal2.setImportRewrite(importRewrite);
            proposal2.setImportRemover(removeImport2);
            resultingCollections.add(new ChangeProposal(proposal2, request));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (JavaModelException e) {
            // Ignored.
        }
    }

    /**
     * Walks every enclosing type declaration and anonymous class outward and returns true at the
     * first whose binding is subtype-compatible with the given type.
     */
    private static boolean isEnclosedBySubtype(ASTNode node, ITypeBinding typeBinding) {
        ASTNode parent = node.getParent();
        while (parent != null) {
            if (parent instanceof AbstractTypeDeclaration) {
                ITypeBinding binding = ((AbstractTypeDeclaration) parent).resolveBinding();
                if (binding != null && binding.isSubTypeCompatible(typeBinding))
                    return true;
            } else if (parent instanceof AnonymousClassDeclaration) {
                ITypeBinding binding = ((AnonymousClassDeclaration) parent).resolveBinding();
                if (binding != null && binding.isSubTypeCompatible(typeBinding)) {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Tries both the indexed-loop and the iterator-loop conversion to enhanced for on the same for
     * statement; each is added only if its factory returns a fix.
     */
    private static void addLoopConversionProposals(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        ForStatement forStatement = findForStatement(context.getCoveringNode());
        if (forStatement == null) {
            return;
        }
        IProposableFix fix1 = ConvertLoopFixCore.createConvertForLoopToEnhancedFix(context.getASTRoot(), forStatement);
        addLoopFixProposal(fix1, resultingCollections, context, request);

        IProposableFix fix2 = ConvertLoopFixCore.createConvertIterableLoopToEnhancedFix(context.getASTRoot(), forStatement);
        addLoopFixProposal(fix2, resultingCollections, context, request);
    }

    private static void addLoopFixProposal(IProposableFix fix, List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        if (fix == null)
            return;

        // No cleanup is attached, and relevance 1 places these proposals lowest among those here.
        FixCorrectionProposalCore proposal = new FixCorrectionProposalCore(fix, null, 1, context);
        String label = EditorMessages.getString("convert.to.enhanced.for.loop.label");
        proposal.setDisplayName(label);
        resultingCollections.add(new ChangeProposal(proposal, request));
    }

    /**
     * Finds the for statement only when the caret is in its initializers, condition or updaters; a
     * caret in the body does not count.
     */
    private static ForStatement findForStatement(ASTNode node) {
        return findAncestorOfType(node, ForStatement.class,
                ForStatement.INITIALIZERS_PROPERTY, ForStatement.EXPRESSION_PROPERTY, ForStatement.UPDATERS_PROPERTY);
    }

    /**
     * Returns the node itself if it has the type; otherwise the first ancestor of that type, but
     * only when the child on the path sits in one of the given locations. Example: for caret on i
     * in i < n, the InfixExpression sits in EXPRESSION_PROPERTY, so the ForStatement is returned.
     */
    private static <T extends ASTNode> T findAncestorOfType(ASTNode node, final Class<T> type, final StructuralPropertyDescriptor... locations) {
        if (type.isInstance(node))
            return type.cast(node);

        ASTNode parent;
        StructuralPropertyDescriptor location;
        while (node != null) {
            parent = node.getParent();
            if (type.isInstance(parent)) {
                location = node.getLocationInParent();
                for (StructuralPropertyDescriptor desc : locations) {
                    if (location == desc) {
                        return type.cast(parent);
                    }
                }
                // The search stops at the first matching ancestor, so a caret in an inner loop
                // body never yields an outer loop.
                return null;
            }
            node = parent;
        }
        return null;
    }

    private static void addSurroundWithTryCatchProposal(List<AnalysisResult2> resultingCollections, IInvocationContext context, AnalysisRequest request) {
        // Needs a real selection; caret-only requests get no try/catch proposal.
        if (context.getSelectionLength() <= 0) {
            return;
        }
        ICompilationUnit cu = context.getCompilationUnit();
        CompilationUnit astRoot = context.getASTRoot();
        ASTNode coveredNode = context.getCoveredNode();
        if (coveredNode == null) {
            return;
        }
        // Climbs to the nearest statement, declaration expression, lambda body or method
        // reference, which serves as the range to wrap.
        while (coveredNode != null && !(coveredNode instanceof Statement)
                && !(coveredNode instanceof VariableDeclarationExpression)
                && coveredNode.getLocationInParent() != LambdaExpression.BODY_PROPERTY
                && !(coveredNode instanceof MethodReference)) {
            coveredNode = coveredNode.getParent();
        }
        if (coveredNode == null)
            return;
        int start = coveredNode.getStartPosition();
        int end = start + coveredNode.getLength();

        int actualStart = context.getSelectionOffset();
        int actualEnd = actualStart + context.getSelectionLength();

        int selectionEnd = actualEnd;
        // The range keeps the node's start and is widened when the selection runs past the node's
        // end. Example: node 40..60 with selection 42..70 wraps 40..70, length 30.
        if (selectionEnd > end) {
            end = selectionEnd;
        }
        try {
            SurroundWithTryCatchRefactoring refactoring = SurroundWithTryCatchRefactoring.create(cu, start, end - start);
            // Only basic activation checks are run against the shared AST; any non-OK status drops
            // the proposal.
            RefactoringStatus status = refactoring.checkActivationBasics(astRoot);
            if (!status.isOK()) {
                return;
            }
            // The refactoring is told to leave the result dirty, and its linked proposal model is
            // passed on to the proposal so the two share it.
            refactoring.setLeaveDirty(true);
            RefactoringCorrectionProposalCore proposal = new RefactoringCorrectionProposalCore(EditorMessages.getString("surround.with.try.catch.label"), cu, refactoring, 6);
            proposal.setLinkedProposalModel(refactoring.getLinkedProposalModel());
            resultingCollections.add(new ChangeProposal(proposal, request));
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }
}
