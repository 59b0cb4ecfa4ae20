package com.welneria.codeeditor.analysis.eclipse.completion;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.Occurrence;
import com.welneria.codeeditor.analysis.ProposalCandidate;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.internal.codeassist.InternalCompletionProposal;

public class ParameterHintCompleter {

  static class ConstructorProposal extends InternalCompletionProposal {
    ConstructorProposal(int kind, int completionLocation) {
      super(kind, completionLocation);
      this.setIsContructor(true);
    }
  }

  public static Occurrence computeHint(int count, AnalysisRequest request) throws Exception {
    request.prepare();
    // The count is a source offset; it is turned into an offset of the generated code.
    int startOffset = request.getTemplate().toGeneratedOffset(count);
    ICompilationUnit cu = request.getUnit();
    try {
      InvocationInfo invocationInfo = new InvocationInfo();
      invocationInfo.resolve(startOffset, cu);

      ProposalList result = new ProposalList();

      ASTNode callNode = invocationInfo.getCallNode();
      if (invocationInfo.getCallNode() == null) {
        // There is no call
        return ProposalList.EMPTY;
      } else if (invocationInfo.getArgExpressions() != null
                 && invocationInfo.getArgExpressions().isEmpty()) {
        // There are no args, just an (empty) set of parentheses
        int callEnd = callNode.getStartPosition() + callNode.getLength();
        // A caret at or after the ')' of an empty "foo()" is outside the call, so no hints are
        // shown.
        char lastChar = cu.getBuffer().getChar(callEnd - 1);
        if (lastChar == ')' && callEnd <= startOffset)
          return result;
      } else if (invocationInfo.getArgRanges() != null
                 && !invocationInfo.getArgRanges().isEmpty()) {
        // We can know that the caret is past the end of the call before we even seek
        // any proposals
        int[] lastRange = invocationInfo.getArgRanges().getLast();
        // Range ends are inclusive, so a caret exactly on the closing position still gets hints.
        if (lastRange[1] < startOffset) {
          return result;  // outside of the last arg
        }
      }

      CompletionCollector collector = new CompletionCollector(invocationInfo.getInvokedName(),
                                                              invocationInfo.getParamTypeNames(),
                                                              request);
      cu.codeComplete(invocationInfo.getOpenParenOffset(), collector);
      result = collector.buildResult();
      // Some call shapes give no proposals at the '(' itself, so completion is retried one
      // character later.
      if (result.getItems().isEmpty() && invocationInfo.getArgsStartOffset() > -1) {
        // Try again by dropping past the '('
        cu.codeComplete(invocationInfo.getArgsStartOffset(), collector);
        result = collector.buildResult();
      }

      // When completion yields nothing for "new", constructors are listed from the type itself.
      if (result.getItems().isEmpty() && invocationInfo.getCallNode() instanceof ClassInstanceCreation) {
        // Still nothing for a "new": build the constructor proposals from the type binding
        addConstructorProposals(result,
                                invocationInfo.getCallNode(),
                                collector,
                                invocationInfo.getOpenParenOffset());
      }

      List<? extends Candidate> entries = result.getItems();
      if (entries.isEmpty())
        return result;

      // Let's first see if we were called as part of having read a given proposal
      // from the display and provided an index of that specific entry.
      CompletionItem req = com.welneria.codeeditor.analysis.eclipse.completion2.CompletionCollector.getCurrent();
      // A selection is kept only if its proposal maps the caret to an argument; otherwise matching
      // falls through to the overload search.
      if (req != null) {
        for (int i = 0; i < entries.size(); i++) {
          Candidate entry = entries.get(i);
          CompletionProposal c = (CompletionProposal) collector.getProposals().get(entry);
          if (Arrays.equals(c.getSignature(), req.getSignature())) {
            int sIdx = findArgIndex(startOffset, c, invocationInfo);
            if (sIdx >= 0) {
              result.setIndex(i);
              result.setOffset(sIdx);
              return result;
            }
          }
        }
      }
      // If not called in application of a specific entry, we'll step through the proposals,
      // at least until we find a good overload match.
      com.welneria.codeeditor.analysis.eclipse.completion2.CompletionCollector.setCurrent(null);
      for (int i = 0; i < entries.size(); i++) {
        Candidate entry = entries.get(i);
        CompletionProposal c = (CompletionProposal) collector.getProposals().get(entry);
        if (isApplicable(c, entry, invocationInfo)) {
          result.setIndex(i);
          result.setOffset(findArgIndex(startOffset, c, invocationInfo));
          return result;
        }
      }
      // Otherwise, we'll just return what we found without a selection
      return result;
    } catch (JavaModelException jme) {
      jme.printStackTrace();
    }
    return ProposalList.EMPTY;
  }

  /*
   * Determines whether the provided candidate is an overload that we know is possible to
   * call at the given argument location.
   */
  private static boolean isApplicable(CompletionProposal currentProposal,
                                      Candidate entry,
                                      InvocationInfo info) {
    boolean varArgs = Flags.isVarargs(currentProposal.getFlags());
    // Varargs overloads accept any number of trailing arguments.
    if (entry.getParameters().size() < info.getArgRanges().size()
        && !varArgs)
      return false;  // more arguments than this overload accepts

    String[] paramTypes = Signature.getParameterTypes(String.valueOf(currentProposal.getSignature()));
    // With no arguments typed, every overload that passed the count check applies.
    if (info.getArgExpressions().isEmpty()) {
      return true;
    }

    int paramErasuresCount = 0;
    if (info.getParamErasuresFromSignature() != null)
      paramErasuresCount = info.getParamErasuresFromSignature().length;
    else if (info.getParamErasuresFromBinding() != null)
      paramErasuresCount = info.getParamErasuresFromBinding().length;

    int lastTyIdx = 0;
    int matchCount = 0;
    for (int i = 0; i < info.getArgExpressions().size(); i++) {
      if (i >= paramErasuresCount)
        break;  // no known parameter type for this argument

      // Scanning resumes after the last matched range, so each typed argument maps to a later
      // range.
      int curTyCount = lastTyIdx;
      while (curTyCount < info.getArgRanges().size()) {
        // First match the arg expression to a type region
        int argStart = info.getArgExpressions().get(i).getStartPosition();
        if (argStart >= info.getArgRanges().get(curTyCount)[0]
            && argStart <= info.getArgRanges().get(curTyCount)[1]) {
          // Continue the match to the args at the next region if a match is made
          // here to this particular expression argument.
          lastTyIdx = curTyCount + 1;
          break;
        }
        // Keep moving forward until the types and exprs. are matched
        ++curTyCount;
      }
      // This guards the index into paramTypes; an argument past the overload's parameter list
      // stops the comparison.
      if (curTyCount >= paramTypes.length)
        // We never found a type-matching region; we're done
        break;

      String param = simplifyTypeName(paramTypes[curTyCount]);

      // The signature erasures are tried first; the binding erasures are used only when they do
      // not match.
      if (info.getParamErasuresFromSignature() != null && Objects.equals(param, info.getParamErasuresFromSignature()[i])) {
        ++matchCount;
      } else if (info.getParamErasuresFromBinding() != null && Objects.equals(param, info.getParamErasuresFromBinding()[i])) {
        ++matchCount;
      }
    }
    // Every argument that has a known erasure must match; for example, with 3 erasures and 2 typed
    // arguments, both must match.
    return matchCount == Math.min(paramErasuresCount, info.getArgExpressions().size());
  }

  private static int findArgIndex(int cursor,
                                  CompletionProposal proposal,
                                  InvocationInfo invocationInfo) {
    if (cursor < invocationInfo.getOpenParenOffset())
      // No argument possible yet
      return -1;

    boolean varargs = Flags.isVarargs(proposal.getFlags());
    int types = Signature.getParameterCount(proposal.getSignature());
    // An empty argument list with parameters expected selects the first parameter.
    if (types > 0 && invocationInfo.getArgRanges().isEmpty())
      // If the cursor is anywhere inside a method that requires one or
      // more args and we contain no args yet at all, select the first
      return 0;

    int argIndex = 0;
    while (argIndex < invocationInfo.getArgRanges().size()) {
      int start = invocationInfo.getArgRanges().get(argIndex)[0];
      int end = invocationInfo.getArgRanges().get(argIndex)[1];
      if (start <= cursor && end >= cursor) {
        // Extra arguments of a varargs call all map to the final parameter.
        if (argIndex >= types && varargs)
          return types - 1;
        else return argIndex;
      }
      ++argIndex;
    }
    return -1;
  }

  static String simplifyTypeName(String fullName) {
    // Reduces a signature to its simple name, e.g. "Ljava.util.List<Ljava.lang.String;>;" becomes
    // "List".
    return Signature.getSimpleName(Signature.toString(fullName))
        .replaceAll("<.*>", "")  // if generics for some reason appear, lose them
        .replace(";", "");
  }

  /*
   * Adds constructor suggestions to a base Proposal list for the given ASTNode.
   */
  static void addConstructorProposals(ProposalList result,
                                      ASTNode callNode,
                                      CompletionCollector collector,
                                      int completionLocation) throws JavaModelException {
    ClassInstanceCreation coi = (ClassInstanceCreation) callNode;
    IMethodBinding binding = coi.resolveConstructorBinding();

    if (binding == null)
      return;

    ITypeBinding typeBinding = binding.getDeclaringClass();
    // Anonymous classes declare no usable constructors, so nothing is added.
    if (typeBinding.isAnonymous())
      return;

    // An implicit default constructor is not among the type's methods, so a no-argument proposal
    // is built by hand.
    if (binding.isDefaultConstructor()) {
      ConstructorProposal proposal = new ConstructorProposal(CompletionProposal.METHOD_REF,
                                                             completionLocation);
      proposal.setName(binding.getName().toCharArray());
      proposal.setSignature("()V".toCharArray());
      proposal.setParameterNames(new char[0][]);
      proposal.setDeclarationSignature(Signature.createTypeSignature(typeBinding.getQualifiedName(), false)
                                           .toCharArray());
      Candidate entry = collector.toEntry(proposal);
      collector.getProposals().put(entry, proposal);
      result.getItems().add(entry);
      return;
    }
    IJavaElement elem = typeBinding.getJavaElement();
    if (elem == null)
      return;

    IType theType = (IType) elem;
    IMethod[] methods = theType.getMethods();
    List<Candidate> candidates = new ArrayList<>();
    for (IMethod m : methods) {
      try {
        if (!m.isConstructor())
          continue;

        ConstructorProposal proposal = new ConstructorProposal(CompletionProposal.METHOD_REF,
                                                               completionLocation);
        proposal.setName(m.getElementName().toCharArray());
        // Slashes in the signature become dots, matching the dotted form used elsewhere.
        proposal.setSignature(m.getSignature().replace("/", ".").toCharArray());

        char[][] paramNames = new char[m.getParameterNames().length][];
        for (int i = 0; i < m.getParameterNames().length; i++)
          paramNames[i] = m.getParameterNames()[i].toCharArray();
        proposal.setParameterNames(paramNames);
        proposal.setDeclarationSignature(Signature.createTypeSignature(typeBinding.getQualifiedName(), false)
                                             .toCharArray());
        Candidate entry = collector.toEntry(proposal);
        candidates.add(entry);
        collector.getProposals().put(entry, proposal);
      } catch (JavaModelException e) {
        e.printStackTrace();
      }
    }
    // Fewer params should rank (appear) first...
    candidates.sort(Comparator.comparingInt(pc -> pc.getParameters().size()));
    result.getItems().addAll(candidates);
  }
}
