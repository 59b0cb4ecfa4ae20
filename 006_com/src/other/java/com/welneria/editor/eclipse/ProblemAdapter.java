/*
 * Exposes a JDT compile problem as an editor code token and passes its id, message, arguments and
 * severity straight through. Start and end are translated from generated-source offsets to the
 * original text, with the error flag passed into each translation. EclipseCompiler discards any
 * problem whose translated start is negative.
 */
package com.welneria.editor.eclipse;

import org.eclipse.jdt.core.compiler.IProblem;

import com.welneria.editor.completion.CodeToken;
import com.welneria.scripting.ScriptSource;

public class ProblemAdapter implements CodeToken {
	private IProblem problem;
	private ScriptSource requestContext;

	public ProblemAdapter(IProblem problem, ScriptSource requestContext) {
		this.problem = problem;
		this.requestContext = requestContext;
	}

	@Override
	public String[] getArguments() {
		return problem.getArguments();
	}

	@Override
	public int getId() {
		return problem.getID();
	}

	@Override
	public String getMessage() {
		return problem.getMessage();
	}

	@Override
	public int getEnd() {
		return requestContext.toOriginalOffset(problem.getSourceEnd(), problem.isError());
	}

	@Override
	public int getStart() {
		return requestContext.toOriginalOffset(problem.getSourceStart(), problem.isError());
	}

	@Override
	public boolean isError() {
		return problem.isError();
	}

	@Override
	public boolean isWarning() {
		return problem.isWarning();
	}
	
	@Override
	public String toString() {
		return problem.toString();
	}
}
