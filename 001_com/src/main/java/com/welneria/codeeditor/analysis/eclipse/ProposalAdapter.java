package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.Arrays;

import org.eclipse.jdt.core.CompletionProposal;

/**
 * Presents a JDT completion proposal as a CompletionItem; its offsets, reported against the
 * generated code, are given as offsets of the script's source.
 */
public class ProposalAdapter implements CompletionItem {
    private final CompletionProposal proposal;
    private final ScriptTemplate template;
    private char[][] parameterNames;

    public ProposalAdapter(CompletionProposal proposal, ScriptTemplate template) {
        this.proposal = proposal;
        this.template = template;
        // Parameter names are looked up once, and only for method references.
        if (proposal.getKind() == CompletionProposal.METHOD_REF) {
            parameterNames = proposal.findParameterNames(null);
        }
    }

    public CompletionProposal getProposal() {
        return proposal;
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
        return template.toSourceOffset(proposal.getCompletionLocation(), false);
    }

    @Override
    public int getTokenStart() {
        return template.toSourceOffset(proposal.getTokenStart(), false);
    }

    @Override
    public int getTokenEnd() {
        return template.toSourceOffset(proposal.getTokenEnd(), false);
    }

    @Override
    public char[] getCompletion() {
        return proposal.getCompletion();
    }

    @Override
    public int getReplaceStart() {
        return template.toSourceOffset(proposal.getReplaceStart(), false);
    }

    @Override
    public int getReplaceEnd() {
        return template.toSourceOffset(proposal.getReplaceEnd(), false);
    }

    @Override
    public int getRelevance() {
        return proposal.getRelevance();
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

    /**
     * Null when JDT reports no required proposals; the nested items map offsets through the same
     * template.
     */
    @Override
    public CompletionItem[] getRequiredProposals() {
        CompletionProposal[] required = proposal.getRequiredProposals();
        if (required == null) {
            return null;
        }
        CompletionItem[] items = new CompletionItem[required.length];
        Arrays.setAll(items, i -> new ProposalAdapter(required[i], template));
        return items;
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
}
