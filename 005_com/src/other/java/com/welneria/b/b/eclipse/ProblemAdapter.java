/*
 * Exposes a JDT IProblem as the editor's Diagnostic, passing most values straight through. Start
 * and end positions go through the context's toUserOffset with the problem's error flag as the
 * second argument.
 */
package com.welneria.b.b.eclipse;

import com.welneria.codegen.ParseContext;
import com.welneria.editor.completion.Diagnostic;

import org.eclipse.jdt.core.compiler.IProblem;

public class ProblemAdapter implements Diagnostic {

	private IProblem problem;
	private ParseContext converter;

	public ProblemAdapter(IProblem problem, ParseContext converter) {
		this.problem = problem;
		this.converter = converter;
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
	public int getEndPosition() {
		// Uses the same error flag as getStartPosition, so both ends of one diagnostic are
		// converted the same way.
		return converter.toUserOffset(problem.getSourceEnd(), problem.isError());
	}

	@Override
	public int getStartPosition() {
		return converter.toUserOffset(problem.getSourceStart(), problem.isError());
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
