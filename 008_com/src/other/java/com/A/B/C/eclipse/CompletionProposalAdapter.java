/*
 * Wraps an Eclipse completion proposal as a CompletionItem, passing most getters straight through
 * while translating each offset through the converter's toSourceOffset with a false flag. Required
 * proposals are wrapped recursively with the same converter, and relevance is rescaled so that the
 * proposal kind breaks ties between equally relevant items.
 */
package com.A.B.C.eclipse;

import com.app.ide.script.CompletionRequest;
import com.A.B.C.completion.CompletionItem;

import org.eclipse.jdt.core.CompletionProposal;

/**
 * Adapts an Eclipse completion proposal.
 */
public class CompletionProposalAdapter implements CompletionItem
{
	/**
	 * Creates the adapter.
	 * @param proposal the actual proposal object
	 * @param converter the offset converter object
	 */
	public CompletionProposalAdapter(CompletionProposal proposal, CompletionRequest converter)
	{
		_proposal = proposal;
		_converter = converter;
		
		// Parameter names are looked up once, at construction, and only for method references; for
		// every other kind getParameterNames returns null.
		if (proposal.getKind() == CompletionProposal.METHOD_REF)
			_parameterNames = _proposal.findParameterNames(null);
	}

	public int getAdditionalFlags()
	{
		return _proposal.getAdditionalFlags();
	}

	public int getKind()
	{
		return _proposal.getKind();
	}

	public int getCompletionLocation()
	{
		// Proposal offsets are translated into source-document positions; this class passes false
		// for every offset it converts.
		return _converter.toSourceOffset(_proposal.getCompletionLocation(), false);
	}

	public int getTokenStart()
	{
		return _converter.toSourceOffset(_proposal.getTokenStart(), false);
	}

	public int getTokenEnd()
	{
		return _converter.toSourceOffset(_proposal.getTokenEnd(), false);
	}

	public char[] getCompletion()
	{
		return _proposal.getCompletion();
	}

	public int getReplaceStart()
	{
		return _converter.toSourceOffset(_proposal.getReplaceStart(), false);
	}

	public int getReplaceEnd()
	{
		return _converter.toSourceOffset(_proposal.getReplaceEnd(), false);
	}

	public int getRelevance()
	{
		return computeRelevance(_proposal);
	}

	public char[] getDeclarationSignature()
	{
		return _proposal.getDeclarationSignature();
	}
	
	public char[] getDeclarationKey()
	{
		return  _proposal.getDeclarationKey();
	}

	public char[] getName()
	{
		return _proposal.getName();
	}

	public char[] getSignature()
	{
		return _proposal.getSignature();
	}

	public char[] getKey()
	{
		return _proposal.getKey();
	}

	public int getFlags()
	{
		return _proposal.getFlags();
	}

	public CompletionItem[] getRequiredProposals()
	{
		CompletionProposal[] props = _proposal.getRequiredProposals();
		
		// No required proposals yields null rather than an empty array.
		if (props == null)
			return null;
		
		CompletionItem[] array = new CompletionItem[props.length]; 
		 
		for (int i = 0; i < array.length; i++)
		{
			// Each nested proposal shares this adapter's converter, so its offsets are translated
			// the same way.
			array[i] = new CompletionProposalAdapter(props[i], _converter);
		}
		
		return array;
	}

	public int getAccessibility()
	{
		return _proposal.getAccessibility();
	}
	
	public boolean isConstructor()
	{
		return _proposal.isConstructor();
	}
	
	public char[][] getParameterNames()
	{
		return _parameterNames;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return _proposal.toString();
	}
	
	/**
	 * Combines the proposal's relevance with a weight for its kind.
	 */
	private static int computeRelevance(CompletionProposal proposal)
	{
		// Multiplying by 16 leaves room for the kind bonus (0 to 6) below the next relevance step,
		// so the kind only orders items of equal relevance: relevance 2 as a field gives 37, as a
		// keyword 34, while relevance 3 as a package gives 48.
		int weight = MULTIPLIER * proposal.getRelevance();

		switch (proposal.getKind())
		{
			case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
			case CompletionProposal.TYPE_REF:
				return weight + 3;
				
			case CompletionProposal.FIELD_REF:
				return weight + 5;
				
			case CompletionProposal.KEYWORD:
				return weight + 2;
				
			case CompletionProposal.LABEL_REF:
				return weight + 1;
				
			// Local variables and variable declarations get the highest bonus, 6.
			case CompletionProposal.LOCAL_VARIABLE_REF:
			case CompletionProposal.VARIABLE_DECLARATION:
				return weight + 6;
				
			case CompletionProposal.METHOD_REF:
			case CompletionProposal.METHOD_DECLARATION:
			case CompletionProposal.METHOD_NAME_REFERENCE:
			case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
				return weight + 4;
				
			case CompletionProposal.PACKAGE_REF:
				return weight;
				
			case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
				return weight + 4;
				
			// Unlisted kinds get no bonus, the same as packages.
			default:
				return weight;
		}
	}

	private static final int MULTIPLIER = 16;

	private CompletionProposal _proposal;
	private CompletionRequest _converter;
	private char[][] _parameterNames;
}
