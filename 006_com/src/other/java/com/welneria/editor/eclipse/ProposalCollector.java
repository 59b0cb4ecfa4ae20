/*
 * Receives JDT completion proposals and asks the compiler whether to hide each one. The rest are
 * appended to the caller's list as completion adapters bound to the same script source.
 */
package com.welneria.editor.eclipse;

import java.util.List;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;

import com.welneria.scripting.ScriptSource;

class ProposalCollector extends CompletionRequestor {
	final List results;
	final ScriptSource request;
	final EclipseCompiler compiler;

	ProposalCollector(EclipseCompiler compiler, List list, ScriptSource request) {
		super();
		this.compiler = compiler;
		this.results = list;
		this.request = request;
	}

	public void accept(CompletionProposal proposal) {
		if (!compiler.shouldFilter(proposal))
			results.add(new CompletionAdapter(proposal, request));
	}
}
