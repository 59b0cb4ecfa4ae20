package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.IdentifierKind;
import com.welneria.codeeditor.analysis.Reference;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclaration;

/**
 * The symbol at an offset of the script and, when asked for, all its occurrences in the script.
 */
class AnalysisResultFactory {

    private AnalysisResultFactory() {
    }

    /**
     * @param withReferences whether the occurrences of the symbol are collected too
     */
    static AnalysisResult create(int offset, boolean withReferences, AnalysisRequest request) throws Exception {
        ScriptTemplate template = request.getTemplate();
        request.prepare();
        CompilationUnit ast = AstUtils.parse(request.getUnit());
        ASTNode node = NodeFinder.perform(ast, template.toGeneratedOffset(offset), 0);
        if (!(node instanceof SimpleName name) || name.resolveBinding() == null) {
            return new Result(null, Collections.emptyList());
        }
        IBinding binding = name.resolveBinding();
        Symbol symbol = new Symbol(name.isDeclaration(), name.getIdentifier(), kindOf(binding));
        List<Reference> references = new ArrayList<>();
        if (withReferences) {
            String key = binding.getKey();
            ast.accept(new ASTVisitor() {
                @Override
                public boolean visit(SimpleName candidate) {
                    IBinding candidateBinding = candidate.resolveBinding();
                    if (candidateBinding != null && key != null && key.equals(candidateBinding.getKey())) {
                        int start = candidate.getStartPosition();
                        if (template.isOriginalOffset(start)) {
                            references.add(new Occurrence(template.toSourceOffset(start, false),
                                    template.toSourceOffset(start + candidate.getLength(), true),
                                    candidate.getIdentifier(), isWrite(candidate)));
                        }
                    }
                    return true;
                }
            });
        }
        return new Result(symbol, references);
    }

    private static IdentifierKind kindOf(IBinding binding) {
        if (binding instanceof IVariableBinding variable && !variable.isField()) {
            return variable.isParameter() ? IdentifierKind.PARAMETER : IdentifierKind.LOCAL_VARIABLE;
        }
        return IdentifierKind.OTHER;
    }

    /** A name is written where it is assigned, initialized in its declaration, or incremented. */
    private static boolean isWrite(SimpleName name) {
        ASTNode parent = name.getParent();
        if (parent instanceof Assignment assignment) {
            return assignment.getLeftHandSide() == name;
        }
        if (parent instanceof VariableDeclaration declaration) {
            return declaration.getName() == name && declaration.getInitializer() != null;
        }
        if (parent instanceof PostfixExpression) {
            return true;
        }
        if (parent instanceof PrefixExpression prefix) {
            return prefix.getOperator() == PrefixExpression.Operator.INCREMENT
                    || prefix.getOperator() == PrefixExpression.Operator.DECREMENT;
        }
        return false;
    }

    private record Symbol(boolean isDeclaration, String getName, IdentifierKind getKind) implements AnalysisResult.SymbolInfo {
    }

    private record Result(SymbolInfo getSymbol, List<Reference> getReferences) implements AnalysisResult {
    }

    private record Occurrence(int getStartOffset, int getEndOffset, String getText, boolean write) implements Reference {
        @Override
        public AccessType getAccessType() {
            return write ? AccessType.WRITE : AccessType.READ;
        }
    }
}
