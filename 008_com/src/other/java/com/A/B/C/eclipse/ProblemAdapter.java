package com.A.B.C.eclipse;

import com.app.ide.script.CompletionRequest;
import com.A.B.C.completion.MemberInfo;

import org.eclipse.jdt.core.compiler.IProblem;

/**
 * Adapts an Eclipse compiler problem.
 */
public class ProblemAdapter implements MemberInfo
{
	/**
	 * Creates the adapter.
	 * @param problem the actual problem object
	 * @param converter the offset converter object
	 */
	public ProblemAdapter(IProblem problem, CompletionRequest converter)
	{
		// Text and flags delegate straight to the problem; offsets are mapped through the
		// converter.
		_problem = problem;
		_converter = converter;
	}
	
	public String[] getArguments()
	{
		return _problem.getArguments();
	}
	
	public int getId()
	{
		return _problem.getID();
	}
	
	public String getMessage()
	{
		return _problem.getMessage();
	}
	
	public int getEndOffset()
	{
		// The error flag is passed to the converter, while completion proposals always pass false.
		return _converter.toSourceOffset(_problem.getSourceEnd(), _problem.isError());
	}
	
	public int getStartOffset()
	{
		return _converter.toSourceOffset(_problem.getSourceStart(), _problem.isError());
	}
	
	public boolean isError()
	{
		return _problem.isError();
	}
	
	public boolean isWarning()
	{
		return _problem.isWarning();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return _problem.toString();
	}

	private IProblem _problem;
	private CompletionRequest _converter;
}
