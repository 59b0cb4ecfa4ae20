package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.completion.ScriptTemplate;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;

/**
 * One call of the analyzer: the script it is about and the project whose completion unit holds
 * the script's generated code.
 */
public class AnalysisRequest {
    private final ScriptTemplate script;
    private final CompilerProject project;

    public AnalysisRequest(ScriptTemplate script, CompilerProject project) {
        this.script = script;
        this.project = project;
    }

    public ScriptTemplate getScript() {
        return script;
    }

    public ScriptTemplate getTemplate() {
        return script;
    }

    public CompilerProject getProject() {
        return project;
    }

    /** The completion unit as it stands, without reloading it. */
    public ICompilationUnit getUnit() {
        return project.getCompletionUnit();
    }

    /** Puts the script's generated code into the unit's buffer. */
    public void prepare() throws JavaModelException {
        setSource(script.generate());
    }

    /** Replaces the unit's buffer with the given code, for instance the code after some edits. */
    public void setSource(String source) throws JavaModelException {
        getUnit().getBuffer().setContents(source);
    }

    /**
     * Reloads the generated code and reconciles the unit, which reports its problems to the
     * project's problem requestor.
     */
    public ICompilationUnit refresh() throws JavaModelException {
        prepare();
        ICompilationUnit unit = getUnit();
        unit.reconcile(ICompilationUnit.NO_AST, true, project.getWorkingCopyOwner(), null);
        return unit;
    }

    public ICompilationUnit getCompilationUnit() throws JavaModelException {
        return refresh();
    }
}
