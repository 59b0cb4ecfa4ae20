/*
 * Collects the problems JDT reports into a list; each beginReporting call empties it, so
 * getProblems returns the same live list holding only what was reported since the latest pass
 * began.
 */
package com.welneria.b.b.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.compiler.IProblem;

public class ProblemCollector implements IProblemRequestor {

	private List<IProblem> problems = new ArrayList<>();

	@Override
	public void acceptProblem(IProblem problem) {
		problems.add(problem);
	}

	@Override
	public void beginReporting() {
		problems.clear();
	}

	@Override
	public void endReporting() {

	}

	@Override
	public boolean isActive() {
		return true;
	}

	public List<IProblem> getProblems() {
		return problems;
	}
}
