package com.welneria.codeeditor.analysis.eclipse.refactor;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.ui.text.java.IInvocationContext;

/**
 * The selection of a quick fix or assist request in the generated code, with the unit's AST.
 */
public class InvocationContext implements IInvocationContext {
    private final ICompilationUnit unit;
    private final int offset;
    private final int length;
    private final CompilationUnit ast;

    public InvocationContext(ICompilationUnit unit, int offset, int length, CompilationUnit ast) {
        this.unit = unit;
        this.offset = offset;
        this.length = length;
        this.ast = ast;
    }

    @Override
    public ICompilationUnit getCompilationUnit() {
        return unit;
    }

    @Override
    public int getSelectionOffset() {
        return offset;
    }

    @Override
    public int getSelectionLength() {
        return length;
    }

    @Override
    public CompilationUnit getASTRoot() {
        return ast;
    }

    @Override
    public ASTNode getCoveringNode() {
        return ast == null ? null : new NodeFinder(ast, offset, length).getCoveringNode();
    }

    @Override
    public ASTNode getCoveredNode() {
        return ast == null ? null : new NodeFinder(ast, offset, length).getCoveredNode();
    }
}
