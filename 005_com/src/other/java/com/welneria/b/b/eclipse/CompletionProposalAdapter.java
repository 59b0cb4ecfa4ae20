/*
 * Presents a JDT CompletionProposal through the editor's CompletionItem interface, passing most
 * getters straight to the proposal. Every offset goes through the context's toUserOffset with
 * false before it is returned. Relevance is rescaled by computeScore so the proposal kind breaks
 * ties between equal JDT relevance values, and required proposals are wrapped recursively with the
 * same context.
 */
package com.welneria.b.b.eclipse;

import com.welneria.codegen.ParseContext;

import java.util.Arrays;

import org.eclipse.jdt.core.CompletionProposal;

public class CompletionProposalAdapter implements com.welneria.editor.completion.CompletionItem {

	private CompletionProposal proposal;
	private char[][] parameterNames;
	private ParseContext converter;

	public CompletionProposalAdapter(CompletionProposal proposal, ParseContext converter) {
		this.proposal = proposal;
		this.converter = converter;
		// Parameter names are fetched once, only for method references, without a progress
		// monitor; for other kinds getParameterNames returns null.
		if (proposal.getKind() == CompletionProposal.METHOD_REF) {
			this.parameterNames = proposal.findParameterNames(null);
		}
	}

	@Override
	public int getAdditionalFlags() {
		return proposal.getAdditionalFlags();
	}

	@Override
	public int getKind() {
		return proposal.getKind();
	}

	@Override
	public int getCompletionLocation() {
		// All completion offsets pass false, unlike ProblemAdapter, which passes the problem's
		// error state.
		return converter.toUserOffset(proposal.getCompletionLocation(), false);
	}

	@Override
	public int getTokenStart() {
		return converter.toUserOffset(proposal.getTokenStart(), false);
	}

	@Override
	public int getTokenEnd() {
		return converter.toUserOffset(proposal.getTokenEnd(), false);
	}

	@Override
	public char[] getCompletion() {
		return proposal.getCompletion();
	}

	@Override
	public int getReplaceStart() {
		return converter.toUserOffset(proposal.getReplaceStart(), false);
	}

	@Override
	public int getReplaceEnd() {
		return converter.toUserOffset(proposal.getReplaceEnd(), false);
	}

	@Override
	public int getRelevance() {
		// Recomputed from the proposal on each call rather than cached.
		return computeScore(proposal);
	}

	@Override
	public char[] getDeclarationSignature() {
		return proposal.getDeclarationSignature();
	}

	@Override
	public char[] getDeclarationKey() {
		return proposal.getDeclarationKey();
	}

	@Override
	public char[] getName() {
		return proposal.getName();
	}

	@Override
	public char[] getSignature() {
		return proposal.getSignature();
	}

	@Override
	public char[] getKey() {
		return proposal.getKey();
	}

	@Override
	public int getFlags() {
		return proposal.getFlags();
	}

	@Override
	public com.welneria.editor.completion.CompletionItem[] getRequiredProposals() {
		CompletionProposal[] requiredProposals = proposal.getRequiredProposals();
		// A null array from JDT is passed on as null rather than empty; otherwise each element
		// gets a new adapter sharing this context.
		if (requiredProposals == null) {
			return null;
		}
		com.welneria.editor.completion.CompletionItem[] reqProposals =
				new com.welneria.editor.completion.CompletionItem[requiredProposals.length];
		Arrays.setAll(reqProposals, i -> new CompletionProposalAdapter(requiredProposals[i], converter));
		return reqProposals;
	}

	@Override
	public int getAccessibility() {
		return proposal.getAccessibility();
	}

	@Override
	public boolean isConstructor() {
		return proposal.isConstructor();
	}

	@Override
	public char[][] getParameterNames() {
		return parameterNames;
	}

	@Override
	public String toString() {
		return proposal.toString();
	}

	/**
	 * Multiplying by 16 leaves room for the kind bonus of at most 6, so a higher JDT relevance
	 * always outranks any bonus: relevance 10 as a package scores 160, which still beats relevance
	 * 9 as a local variable at 144 + 6 = 150.
	 */
	private static int computeScore(CompletionProposal proposal) {
		int score = proposal.getRelevance() * 16;
		// Kinds not listed get no bonus, the same as PACKAGE_REF.
		switch (proposal.getKind()) {
			case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
			case CompletionProposal.TYPE_REF:
				return score + 3;

			case CompletionProposal.FIELD_REF:
				return score + 5;

			case CompletionProposal.KEYWORD:
				return score + 2;

			case CompletionProposal.LABEL_REF:
				return score + 1;

			case CompletionProposal.LOCAL_VARIABLE_REF:
			case CompletionProposal.VARIABLE_DECLARATION:
				// Local variables get the largest bonus (6), then fields (5), methods (4), types
				// (3), keywords (2) and labels (1).
				return score + 6;

			case CompletionProposal.METHOD_REF:
			case CompletionProposal.METHOD_DECLARATION:
			case CompletionProposal.METHOD_NAME_REFERENCE:
			case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
				return score + 4;

			case CompletionProposal.PACKAGE_REF:
				return score + 0;

			case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
				return score + 4;
		}
		return score;
	}
}
