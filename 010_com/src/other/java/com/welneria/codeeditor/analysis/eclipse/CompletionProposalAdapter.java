/*
 * Adapts an Eclipse CompletionProposal to the editor's CompletionItem interface. Most getters pass
 * straight through, but each offset getter converts the parser offset to an editor offset through
 * the shared OffsetMapper. Relevance is rescaled so that the proposal kind orders entries of equal
 * relevance. Required proposals are wrapped recursively with the same mapper.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.text.OffsetMapper;

import java.util.Arrays;

import org.eclipse.jdt.core.CompletionProposal;

public class CompletionProposalAdapter implements CompletionItem {
  private CompletionProposal proposal;
  private OffsetMapper context;
  /**
   * Filled only for METHOD_REF proposals, in the constructor; for every other kind
   * getParameterNames returns null.
   */
  private char[][] parameterNames;

  public CompletionProposalAdapter(CompletionProposal proposal, OffsetMapper offsetMapper) {
    this.proposal = proposal;
    this.context = offsetMapper;
    // Parameter names are looked up once at construction, so later calls to getParameterNames do
    // no lookup.
    if (proposal.getKind() == CompletionProposal.METHOD_REF) {
      this.parameterNames = proposal.findParameterNames(null);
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
    // Each offset getter converts with the same mapper and the same false flag, so all positions
    // handed to the editor share one coordinate system.
    return context.toEditorOffset(proposal.getCompletionLocation(), false);
  }

  @Override
  public int getTokenStart() {
    return context.toEditorOffset(proposal.getTokenStart(), false);
  }

  @Override
  public int getTokenEnd() {
    return context.toEditorOffset(proposal.getTokenEnd(), false);
  }

  @Override
  public char[] getCompletion() {
    return proposal.getCompletion();
  }

  @Override
  public int getReplaceStart() {
    return context.toEditorOffset(proposal.getReplaceStart(), false);
  }

  @Override
  public int getReplaceEnd() {
    return context.toEditorOffset(proposal.getReplaceEnd(), false);
  }

  @Override
  public int getRelevance() {
    // Callers get the adjusted score, not the raw Eclipse relevance.
    return computeRelevanceScore(proposal);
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
    CompletionProposal[] requiredProposals = proposal.getRequiredProposals();
    // A proposal with no required proposals yields null, not an empty array.
    if (requiredProposals == null) {
      return null;
    }
    CompletionItem[] items = new CompletionItem[requiredProposals.length];
    // Each nested proposal gets its own adapter sharing this mapper, so its offsets are converted
    // the same way.
    Arrays.setAll(items, i -> new CompletionProposalAdapter(requiredProposals[i], context));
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

  // Scales the relevance and adds a kind-specific tie-breaker
  private static int computeRelevanceScore(CompletionProposal proposal) {
    // Multiplying by 16 leaves room for the largest bonus (6) below one relevance step, so kind
    // only breaks ties. For example, relevance 10 gives 160; a FIELD_REF becomes 165 and a
    // TYPE_REF 163, but a relevance of 11 (176) still ranks higher than either.
    int score = proposal.getRelevance() * 16;

    switch (proposal.getKind()) {
      case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
      case CompletionProposal.TYPE_REF:
        score += 3;
        break;
      case CompletionProposal.FIELD_REF:
        score += 5;
        break;
      case CompletionProposal.KEYWORD:
        score += 2;
        break;
      case CompletionProposal.LABEL_REF:
        score += 1;
        break;
      case CompletionProposal.LOCAL_VARIABLE_REF:
      case CompletionProposal.VARIABLE_DECLARATION:
        score += 6;
        break;
      case CompletionProposal.METHOD_REF:
      case CompletionProposal.METHOD_DECLARATION:
      case CompletionProposal.METHOD_NAME_REFERENCE:
      case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
        score += 4;
        break;
      case CompletionProposal.PACKAGE_REF:
        score += 0;
        break;
      case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
        score += 4;
        // Kinds not listed here keep the scaled score unchanged.
        break;
    }
    return score;
  }
}
