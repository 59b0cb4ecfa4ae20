/*
 * Gathers compiler problems in one list: beginReporting clears it, each acceptProblem appends, and
 * getProblems returns that same live list, so its contents change on the next reporting pass.
 */
package com.A.B.C.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.compiler.IProblem;

/**
 * Collects the problems reported by the Eclipse compiler.
 */
public class ProblemCollector implements IProblemRequestor
{
	public void acceptProblem(IProblem problem)
	{
		_problems.add(problem);
	}
	
	public void beginReporting()
	{
		_problems.clear();
	}
	
	public void endReporting()
	{
		
	}
	
	/**
	 * Always active, so the compiler hands over every problem.
	 */
	public boolean isActive()
	{
		return true;
	}
	
	/**
	 * @return the collected problems
	 */
	public List<IProblem> getProblems()
	{
		return _problems;
	}

	private List<IProblem> _problems = new ArrayList<IProblem>();
}
