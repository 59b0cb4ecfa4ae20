package com.welneria.editor.eclipse;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.WorkingCopyOwner;

/**
 * Working copy owner that reports all problems to the compiler's problem collector.
 */
class WorkingCopyOwnerImpl extends WorkingCopyOwner {
	/**
	 * Compiler whose problemCollector receives every problem.
	 */
	final EclipseCompiler compiler;
	
    WorkingCopyOwnerImpl(EclipseCompiler compiler) {
    	super();
    	this.compiler = compiler;
    }

    /**
     * @see WorkingCopyOwner#getProblemRequestor(org.eclipse.jdt.core.ICompilationUnit)
     */
    public IProblemRequestor getProblemRequestor(ICompilationUnit workingCopy) {
    	return compiler.problemCollector;    	
    }
}
