package com.welneria.codeeditor.analysis.eclipse;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Parsing of compilation units and element lookup by offset.
 */
public class AstUtils {

    private AstUtils() {
    }

    /** The AST of the unit with resolved bindings, recovered where the code is incomplete. */
    public static CompilationUnit parse(ICompilationUnit unit) {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(unit);
        parser.setResolveBindings(true);
        parser.setBindingsRecovery(true);
        parser.setStatementsRecovery(true);
        return (CompilationUnit) parser.createAST(null);
    }

    /**
     * The Java element at the offset of the script's source, or null if there is none.
     */
    public static IJavaElement elementAt(int offset, AnalysisRequest request) throws JavaModelException {
        IJavaElement[] elements = request.getUnit().codeSelect(request.getTemplate().toGeneratedOffset(offset), 0);
        return elements.length > 0 ? elements[0] : null;
    }
}
