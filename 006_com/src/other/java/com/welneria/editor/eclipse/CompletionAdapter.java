/*
 * Wraps a JDT completion proposal as the editor's completion item and passes most values straight
 * through. Each offset the proposal reports is translated by the script source from the generated
 * source back to the original text, so callers get positions in what the user typed. Required
 * proposals are wrapped the same way, with the same source. The rank combines the proposal's
 * relevance with a bonus for its kind.
 */
package com.welneria.editor.eclipse;

import org.eclipse.jdt.core.CompletionProposal;

import com.welneria.editor.completion.CompletionItem;
import com.welneria.scripting.ScriptSource;

public class CompletionAdapter implements CompletionItem {
	private CompletionProposal proposal;
	private ScriptSource context;
	/**
	 * Looked up once in the constructor, and only for method references. For every other kind it
	 * stays null.
	 */
	private char[][] parameterNames;

	public CompletionAdapter(CompletionProposal proposal, ScriptSource context) {
		this.proposal = proposal;
		this.context = context;
		
		if (proposal.getKind() == CompletionProposal.METHOD_REF) {
			parameterNames = proposal.findParameterNames(null);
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
		// Every offset translation here passes false. ProblemAdapter passes the problem's error
		// flag in that place instead.
		return context.toOriginalOffset(proposal.getCompletionLocation(), false);
	}

	@Override
	public int getTokenStart() {
		return context.toOriginalOffset(proposal.getTokenStart(), false);
	}

	@Override
	public int getTokenEnd() {
		return context.toOriginalOffset(proposal.getTokenEnd(), false);
	}

	@Override
	public char[] getCompletion() {
		return proposal.getCompletion();
	}

	@Override
	public int getReplaceStart() {
		return context.toOriginalOffset(proposal.getReplaceStart(), false);
	}

	@Override
	public int getReplaceEnd() {
		return context.toOriginalOffset(proposal.getReplaceEnd(), false);
	}

	@Override
	public int getRank() {
		return computeRank(proposal);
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
	public CompletionItem[] getRequiredProposals() {
		CompletionProposal proposals[] = proposal.getRequiredProposals();
		// A proposal with no required proposals yields null rather than an empty array.
		if (proposals == null) return null;
		CompletionItem result[] = new CompletionItem[proposals.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = new CompletionAdapter(proposals[i], context);
		}
		return result;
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
	 * Relevance is multiplied by 16 and a kind bonus from 0 to 6 is added. Because the bonus stays
	 * below 16, relevance decides the order and the kind only breaks ties. For example, a field
	 * with relevance 3 gives 3*16+5 = 53, which ranks just above a method with the same relevance
	 * at 52.
	 */
	private static int computeRank(CompletionProposal proposal) {
		int mult = proposal.getRelevance();
		mult *= 16;
		switch (proposal.getKind()) {
		case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
		case CompletionProposal.TYPE_REF:
			return mult + 3;
		case CompletionProposal.FIELD_REF:
			return mult + 5;
		case CompletionProposal.KEYWORD:
			return mult + 2;
		case CompletionProposal.LABEL_REF:
			return mult + 1;
		case CompletionProposal.LOCAL_VARIABLE_REF:
		case CompletionProposal.VARIABLE_DECLARATION:
			return mult + 6;
		case CompletionProposal.METHOD_REF:
		case CompletionProposal.METHOD_DECLARATION:
		case CompletionProposal.METHOD_NAME_REFERENCE:
		case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
			return mult + 4;
		case CompletionProposal.PACKAGE_REF:
			return mult + 0;
		case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
			return mult + 4;
		default:
			return mult;
		}
	}
}
