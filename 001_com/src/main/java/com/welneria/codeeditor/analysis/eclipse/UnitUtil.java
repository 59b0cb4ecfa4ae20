package com.welneria.codeeditor.analysis.eclipse;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Writes code into the working copies of a project.
 */
public class UnitUtil {

    private UnitUtil() {
    }

    /**
     * Replaces the unit's buffer with the source and reconciles it with the project's working
     * copy owner.
     */
    public static void applyTo(ICompilationUnit unit, String source, CompilerProject project) throws JavaModelException {
        unit.getBuffer().setContents(source);
        unit.reconcile(ICompilationUnit.NO_AST, false, project.getWorkingCopyOwner(), null);
    }
}
