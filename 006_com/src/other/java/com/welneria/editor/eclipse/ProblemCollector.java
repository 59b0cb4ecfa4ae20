/*
 * Holds the problems JDT reports during one reconcile. beginReporting clears the list, each
 * accepted problem is appended, and getProblems returns the live list rather than a copy.
 */
package com.welneria.editor.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.compiler.IProblem;

/**
 * A problem requestor which collects the problems into a collection.
 */
public class ProblemCollector implements IProblemRequestor {

	private List problems = new ArrayList();

	public void acceptProblem(IProblem problem) {
		problems.add(problem);
	}

	public void beginReporting() {
		problems.clear();
	}

	public void endReporting() {
	}

	public boolean isActive() {
		return true;
	}

	public List getProblems() {
		return problems;
	}
}
