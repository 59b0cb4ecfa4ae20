/*
 * Collects JDT completion proposals for method references with an expected name and turns them
 * into parameter-hint candidates. A filter on the declaring type is optional, and type references
 * can be let through as well. The completion engine calls isIgnored and accept for each proposal,
 * and accept keeps the first proposal it sees for each signature. buildResult has to be called
 * next: it converts each stored method proposal into a Candidate, records which proposal each
 * Candidate came from, and returns the candidates ordered by parameter count. getProposals returns
 * an empty map until buildResult has run.
 */
package com.welneria.codeeditor.analysis.eclipse.completion;

import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.ProposalAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.corext.template.java.SignatureUtil;

class CompletionCollector extends CompletionRequestor {
    private AnalysisRequest context;
    /**
     * Keyed by the proposal's signature string. Insertion order is kept, so the stable sort in
     * buildResult leaves candidates with equal parameter counts in the order they were accepted.
     */
    private Map<String, CompletionProposal> proposals = new LinkedHashMap<>();
    private Map<Candidate, CompletionProposal> proposalsByEntry;
    private boolean includeTypes;
    private String expectedName;
    private List<String> expectedTypes;

    CompletionCollector(String name, List<String> types, AnalysisRequest context) {
        this(name, types, false, context);
    }

    CompletionCollector(String name, List<String> types, boolean includeTypes, AnalysisRequest context) {
        this.setRequireExtendedContext(true);
        this.proposalsByEntry = new HashMap<>();
        this.includeTypes = includeTypes;
        this.expectedName = name;
        this.expectedTypes = types;
        this.context = context;
    }

    ProposalList buildResult() {
        ProposalList result = new ProposalList();

        List<Candidate> entries = new ArrayList<>();
        for (CompletionProposal prop : this.proposals.values()) {
            // TYPE_REF proposals that were accepted because includeTypes is set are stored but
            // skipped here, so they never become candidates.
            if (prop.getKind() != CompletionProposal.METHOD_REF) {
                continue;
            }

            Candidate e = this.toEntry(prop);
            // This is the only place this map is filled, which is what getProposals later returns.
            this.proposalsByEntry.put(e, prop);
            entries.add(e);
        }

        // Sort by param count
        entries.sort(Comparator.comparingInt(entry -> entry.getParameters().size()));

        result.getCandidates().addAll(entries);
        return result;
    }

    @Override
    public boolean isIgnored(int completionProposalKind) {
        // With includeTypes, both method and type references reach accept; otherwise only method
        // references do.
        if (this.includeTypes) {
            return completionProposalKind != CompletionProposal.METHOD_REF && completionProposalKind != CompletionProposal.TYPE_REF;
        } else {
            return completionProposalKind != CompletionProposal.METHOD_REF;
        }
    }

    public void accept(CompletionProposal proposal) {
        if (this.isIgnored(proposal.getKind())) {
            return;
        }

        // Only method references must match expectedName exactly, and type references skip this
        // check. A null proposal name matches only a null expectedName.
        if (proposal.getKind() == CompletionProposal.METHOD_REF && !Objects.equals(proposal.getName() == null ? null : new String(proposal.getName()), this.expectedName)) {
            return;
        }

        // A null expectedTypes turns the type filter off, and a proposal with no declaration
        // signature skips it too.
        if (this.expectedTypes != null) {
            char[] declarationSignature = proposal.getDeclarationSignature();
            if (declarationSignature != null) {
                String simpleName = ParameterHintCompleter.simplifyTypeName(String.valueOf(declarationSignature));
                String typeMatch = null;
                for (String expectedType : this.expectedTypes) {
                    // Each expected type's simple name is compared with the simplified declaring
                    // type, and the first equal one is enough.
                    if (Objects.equals(simpleName, Signature.getSimpleName(expectedType))) {
                        typeMatch = expectedType;
                        break;
                    }
                }

                if (typeMatch == null) {
                    return;
                }

                // putIfAbsent keeps the first proposal for each signature and drops later ones
                // with the same signature.
                this.proposals.putIfAbsent(String.valueOf(proposal.getSignature()), proposal);
                return;
            }
        }

        this.proposals.putIfAbsent(String.valueOf(proposal.getSignature()), proposal);
    }

    Candidate toEntry(CompletionProposal prop) {
        Candidate e = new Candidate();

        // Operation
        e.setProposal(new ProposalAdapter(prop, this.context.getTemplate()));

        // Parameters
        char[] sig = SignatureUtil.fix83600(prop.getSignature());
        // The loop below reads paramNames at the same positions as paramTypes, so the two arrays
        // are expected to have the same length.
        char[][] paramNames = prop.findParameterNames(null);
        char[][] paramTypes = Signature.getParameterTypes(sig);

        for (int i = 0; i < paramTypes.length; i++) {
            // Each type becomes the simple name of its lower bound, e.g. a java.util.List
            // parameter becomes List.
            paramTypes[i] = Signature.getSimpleName(Signature.toCharArray(SignatureUtil.getLowerBound(paramTypes[i])));
        }

        if (Flags.isVarargs(prop.getFlags())) {
            // For varargs the last type changes from e.g. String[] to String...
            paramTypes[paramTypes.length - 1] = varargsToDots(paramTypes[paramTypes.length - 1]);
        }

        List<String> pStrs = new LinkedList<>();

        for (int i = 0; i < paramTypes.length; i++) {
            StringBuilder buf = new StringBuilder();

            buf.append(paramTypes[i]);
            buf.append(' ');
            // Each entry is the type followed by the name, e.g. "int count".
            buf.append(paramNames[i]);

            pStrs.add(buf.toString());
        }

        e.setParameters(pStrs);

        return e;
    }

    /**
     * Replaces a trailing "[]" with "...", which makes the array one longer: "String[]" (8 chars)
     * becomes "String..." (9 chars). Null gives null, and input shorter than 2 chars or not ending
     * in "[]" is returned as the same array.
     */
    static char[] varargsToDots(char[] type) {
        if (type == null) {
            return null;
        }

        int len = type.length;
        if (len < 2) {
            return type;
        }

        if (type[len - 1] != ']') {
            return type;
        }

        if (type[len - 2] != '[') {
            return type;
        }

        // Copies everything except the final "[]" and then writes dots at positions len-2, len-1
        // and len.
        char[] dotted = new char[len + 1];
        System.arraycopy(type, 0, dotted, 0, len - 2);
        dotted[len - 2] = '.';
        dotted[len - 1] = '.';
        dotted[len] = '.';

        return dotted;
    }

    Map<Candidate, CompletionProposal> getProposals() {
        return this.proposalsByEntry;
    }
}
