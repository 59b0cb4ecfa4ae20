package com.welneria.codeeditor.analysis.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.compiler.IProblem;

/**
 * Collects the problems JDT reports while a working copy is reconciled; each reconcile starts a
 * fresh list.
 */
public class ProblemRequestor implements IProblemRequestor {
    private final List<IProblem> problems = new ArrayList<>();

    @Override
    public synchronized void acceptProblem(IProblem problem) {
        problems.add(problem);
    }

    @Override
    public synchronized void beginReporting() {
        problems.clear();
    }

    @Override
    public void endReporting() {
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /** A copy of the problems of the last reconcile. */
    public synchronized List<IProblem> getProblems() {
        return new ArrayList<>(problems);
    }
}
