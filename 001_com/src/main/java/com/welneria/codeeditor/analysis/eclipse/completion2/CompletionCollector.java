/*
 * Runs JDT code completion on a script template and turns the results into CompletionItem lists.
 * collectProposals loads the template's generated text into the unit, runs codeComplete at the
 * mapped offset, and lets ProposalRequestor filter each proposal through ignored kinds, isHidden
 * and matchesFirstChar before wrapping it in ProposalAdapter. Afterwards shouldComplete decides
 * whether anything is returned. At a statement start, snippet proposals whose triggers match the
 * token come first, then the sorted JDT proposals unless templateCompile asks for snippets only. A
 * static slot holds a current item shared by all callers.
 */
package com.welneria.codeeditor.analysis.eclipse.completion2;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.Snippet;
import com.welneria.codeeditor.analysis.eclipse.AnalysisRequest;
import com.welneria.codeeditor.analysis.eclipse.ProposalAdapter;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.install4j.runtime.installer.helper.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.CompletionContext;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.corext.template.java.SignatureUtil;

public class CompletionCollector {

    /**
     * A single static value for the whole process, only set and read through the two accessors
     * below.
     */
    private static CompletionItem current;

    public static List<CompletionItem> collectProposals(int offset, boolean wordCompile, boolean templateCompile, AnalysisRequest request) throws Exception {
        ICompilationUnit unit = request.getUnit();
        ScriptTemplate template = request.getTemplate();
        // The buffer gets the generated text so that offsets from toGeneratedOffset point into
        // what JDT completes on.
        unit.getBuffer().setContents(template.generate());
        ProposalRequestor requestor = new ProposalRequestor(request, unit);
        // Completion always runs and fills the requestor; shouldComplete only decides afterwards
        // whether its results are used.
        unit.codeComplete(template.toGeneratedOffset(offset), requestor);
        CompletionContext context = requestor.getContext();
        int tokenLocation = context.getTokenLocation();
        List<CompletionItem> results = new ArrayList<>();
        if (shouldComplete(wordCompile, context, offset, template)) {
            // The token location is a bit mask, so this tests the statement-start flag among
            // possibly several.
            if ((tokenLocation & CompletionContext.TL_STATEMENT_START) != 0) {
                // snippet completion at statement start
                String token = new String(context.getToken());
                for (Snippet snippet : request.getProject().getTemplates()) {
                    List<String> matches = snippet.getMatches(token, templateCompile);
                    if (!matches.isEmpty()) {
                        // All triggers that matched are joined into the name, e.g. ["for", "fori"]
                        // becomes "for|fori"; the replace end is one past the context's token end.
                        SnippetProposal snippetProposal = new SnippetProposal(String.join("|", matches), snippet, context.getTokenStart(), context.getTokenEnd() + 1);
                        SnippetProposalWrapper snippetCompletionProposal = new SnippetProposalWrapper(snippetProposal, template);
                        results.add(snippetCompletionProposal);
                    }
                }
            }
            // With templateCompile only snippets are returned and JDT proposals are discarded.
            if (!templateCompile) {
                results.addAll(requestor.getSortedProposals());
            }
        }
        return results;
    }

    /**
     * Without wordCompile it always completes. Otherwise it needs a non-empty token or a '.' just
     * before the offset in the script source, e.g. "foo.|" completes while "foo |" does not; at
     * offset 0 with no token it does not.
     */
    private static boolean shouldComplete(boolean wordCompile, CompletionContext context, int offset, ScriptTemplate template) {
        //No word compile, run anyway
        if (!wordCompile) {
            return true;
        }
        char[] token = context.getToken();
        boolean complete = token != null && token.length > 0;
        if (!complete) {
            if (offset > 0 && template.getSource().charAt(offset - 1) == '.') {
                complete = true;
            }
        }
        return complete;
    }

    /**
     * Keeps a proposal only if the typed token's first character equals that of its simple type
     * name (type refs), its name (method declarations) or its completion text. The match is
     * case-sensitive, so "Str" keeps String but "str" drops it. An empty completion, a token
     * starting at 0 or an empty token range keeps it.
     */
    private static boolean matchesFirstChar(CompletionProposal proposal, ScriptTemplate template) {
        char[] completion = proposal.getCompletion();
        if (completion == null || completion.length == 0) {
            return true;
        }
        int s = proposal.getTokenStart();
        int e = proposal.getTokenEnd();
        if (s <= 0 || e <= s) {
            return true;
        }
        String token = template.generate().substring(s, e);
        char c = ' ';
        if (proposal.getKind() == CompletionProposal.TYPE_REF) {
            String typeName = SignatureUtil.getSimpleTypeName(proposal);
            c = typeName.charAt(0);
        } else if (proposal.getKind() == CompletionProposal.METHOD_DECLARATION) {
            c = proposal.getName()[0];
        } else {
            c = completion[0];
        }
        return token.charAt(0) == c;
    }

    /**
     * Returns true to drop a proposal. It drops type refs to the two generated classes and to
     * com.sun., sun. and jdk. packages, and anonymous class declarations. Field and method refs
     * are dropped when declared by code.Completion outside expression templates, by Script, named
     * serialVersionUID, not found, or non-public outside code.CompletionStatic. All other kinds
     * are kept.
     */
    private static boolean isHidden(CompletionProposal proposal, ScriptTemplate template, ICompilationUnit unit) {
        String sig = proposal.getSignature() != null ? new String(proposal.getSignature()) : null;
        if (proposal.getKind() == CompletionProposal.TYPE_REF && sig != null) {
            if (sig.equals("Lcode.Completion;") || sig.equals("Lcode.CompletionStatic;")) {
                return true;
            }
            // sun stuff
            if (sig.startsWith("Lcom.sun.") || sig.startsWith("Lsun.") || sig.startsWith("Ljdk.")) {
                return true;
            }
        }
        if (proposal.getKind() == CompletionProposal.FIELD_REF || proposal.getKind() == CompletionProposal.METHOD_REF) {
            try {
                char[] declChars = getDeclarationChars(proposal);
                // Kinds without a declaring type are kept.
                if (declChars == null) {
                    return false;
                }
                String declaring = new String(declChars);
                // Because && binds tighter than ||, Script members are hidden whether or not the
                // template is an expression.
                if (!template.isExpression() && declaring.equals("code.Completion") ||
                        declaring.equals(Script.class.getName())) {
                    // all hidden
                    return true;
                }
                // serial version uid
                if (Arrays.equals(proposal.getName(), "serialVersionUID".toCharArray())) {
                    return true;
                }
                // findType needs a name without type arguments, hence stripTypeArguments.
                IType declaringType = unit.getJavaProject().findType(stripTypeArguments(declaring), (IProgressMonitor) null);
                if (declaringType == null) {
                    return false;
                }
                // For methods the parameter types come from the proposal's signature; without a
                // signature no member is looked up and the proposal is hidden.
                IMember decl = proposal.getKind() == CompletionProposal.FIELD_REF ? declaringType.getField(new String(proposal.getName())) : sig == null ? null : declaringType.getMethod(new String(proposal.getName()), Signature.getParameterTypes(sig));
                if (decl == null) {
                    return true;
                }
                // class literals stay visible
                if (decl.getElementName().equals("class")) {
                    return false;
                }
                // If the member's flags cannot be read, the proposal is kept.
                try {
                    if (!Modifier.isPublic(decl.getFlags()) && !declaring.equals("code.CompletionStatic")) {
                        return true;
                    }
                    return false;
                } catch (JavaModelException e) {
                    return false;
                }
            } catch (JavaModelException e) {
                // A lookup failure is printed and the proposal kept.
                e.printStackTrace();
            }
            return false;
        }
        if (proposal.getKind() == CompletionProposal.ANONYMOUS_CLASS_DECLARATION) {
            return true;
        }
        return false;
    }

    /**
     * Cuts at the first '<', e.g. "java.util.List<java.lang.String>" becomes "java.util.List".
     */
    private static String stripTypeArguments(String typeName) {
        if (typeName.contains("<")) {
            return typeName.substring(0, typeName.indexOf('<'));
        }
        return typeName;
    }

    /**
     * Yields the dotted name of the type a proposal belongs to: member kinds convert their
     * declaration signature, defaulting to "java.lang.Object" when there is none. Package and
     * module kinds return the raw declaration signature, and type refs convert their own
     * signature, e.g. "Ljava.lang.String;" becomes "java.lang.String". Other kinds give null.
     */
    private static char[] getDeclarationChars(CompletionProposal p) {
        switch (p.getKind()) {
            case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
            case CompletionProposal.FIELD_REF:
            case CompletionProposal.METHOD_REF:
            case CompletionProposal.METHOD_DECLARATION:
            case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
            case CompletionProposal.METHOD_NAME_REFERENCE:
            case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
            case CompletionProposal.JAVADOC_FIELD_REF:
            case CompletionProposal.JAVADOC_METHOD_REF:
            case CompletionProposal.JAVADOC_VALUE_REF:
            case CompletionProposal.METHOD_REF_WITH_CASTED_RECEIVER:
            case CompletionProposal.FIELD_REF_WITH_CASTED_RECEIVER:
            case CompletionProposal.CONSTRUCTOR_INVOCATION:
            case CompletionProposal.ANONYMOUS_CLASS_CONSTRUCTOR_INVOCATION: {
                char[] ds = p.getDeclarationSignature();
                if (ds == null) {
                    return "java.lang.Object".toCharArray();
                }
                return Signature.toCharArray(ds);
            }
            case CompletionProposal.PACKAGE_REF:
            case CompletionProposal.MODULE_DECLARATION:
            case CompletionProposal.MODULE_REF: {
                return p.getDeclarationSignature();
            }
            case CompletionProposal.TYPE_REF:
            case CompletionProposal.JAVADOC_TYPE_REF: {
                return Signature.toCharArray(p.getSignature());
            }
            default: {
                return null;
            }
        }
    }


    public static void setCurrent(CompletionItem current) {
        CompletionCollector.current = current;
    }

    public static CompletionItem getCurrent() {
        return current;
    }

    /**
     * JDT calls acceptContext and accept on this requestor during codeComplete; it keeps the
     * context and the filtered, wrapped proposals.
     */
    private static class ProposalRequestor extends CompletionRequestor {
        private final AnalysisRequest analysisRequest;

        private final ICompilationUnit unit;

        private final List<CompletionItem> proposals = new ArrayList<>();

        private CompletionContext context;

        public ProposalRequestor(AnalysisRequest analysisRequest, ICompilationUnit unit) {
            this.analysisRequest = analysisRequest;
            this.unit = unit;
            // These pairs let member, constructor and type proposals that need a type reference or
            // an import to be valid still be reported, with the required proposals attached.
            setAllowsRequiredProposals(CompletionProposal.FIELD_REF, CompletionProposal.TYPE_REF, true);
            setAllowsRequiredProposals(CompletionProposal.FIELD_REF, CompletionProposal.TYPE_IMPORT, true);
            setAllowsRequiredProposals(CompletionProposal.FIELD_REF, CompletionProposal.FIELD_IMPORT, true);
            setAllowsRequiredProposals(CompletionProposal.METHOD_REF, CompletionProposal.TYPE_REF, true);
            setAllowsRequiredProposals(CompletionProposal.METHOD_REF, CompletionProposal.TYPE_IMPORT, true);
            setAllowsRequiredProposals(CompletionProposal.METHOD_REF, CompletionProposal.METHOD_IMPORT, true);
            setAllowsRequiredProposals(CompletionProposal.CONSTRUCTOR_INVOCATION, CompletionProposal.TYPE_REF, true);
            setAllowsRequiredProposals(CompletionProposal.ANONYMOUS_CLASS_CONSTRUCTOR_INVOCATION, CompletionProposal.TYPE_REF, true);
            setAllowsRequiredProposals(CompletionProposal.ANONYMOUS_CLASS_DECLARATION, CompletionProposal.TYPE_REF, true);
            setAllowsRequiredProposals(CompletionProposal.TYPE_REF, CompletionProposal.TYPE_REF, true);
            // The project's import list becomes the favorite references, so it must be non-null.
            setFavoriteReferences(analysisRequest.getProject().getImports().toArray(String[]::new));
            setRequireExtendedContext(true);
        }

        public CompletionContext getContext() {
            return context;
        }

        /**
         * Sorts the stored list in place and returns that same list.
         */
        public List<CompletionItem> getSortedProposals() {
            proposals.sort(new ProposalComparator());
            return proposals;
        }

        @Override
        public void accept(CompletionProposal proposal) {
            ScriptTemplate template = analysisRequest.getTemplate();
            // The cheap kind check runs first, so isHidden, which may look up types, sees only
            // kinds that are not ignored.
            if (!isIgnored(proposal.getKind()) && !isHidden(proposal, template, unit) && matchesFirstChar(proposal, template)) {
                proposals.add(new ProposalAdapter(proposal, template));
            }
        }

        @Override
        public void acceptContext(CompletionContext context) {
            // The base class's handling still runs before the context is kept for getContext.
            super.acceptContext(context);
            this.context = context;
        }

        /**
         * Orders items by higher relevance, then lower kind, then name, then, for method refs and
         * constructor invocations with equal names, fewer parameters. Completion text used as the
         * name is cached per item for one sort.
         */
        private static class ProposalComparator implements Comparator {

            private Map<CompletionItem, char[]> charCache = new HashMap<>();

            ProposalComparator() {
            }

            public int compareItems(CompletionItem i1, CompletionItem i2) {

                // return negative if i1 comes first.
                // higher relevance is favored

                int diff = 0;

                //1st ordering criterion: relevance

                diff = i2.getRelevance() - i1.getRelevance();

                if (diff == 0) {
                    //2nd ordering criterion: kind
                    diff = i1.getKind() - i2.getKind();
                }


                if (diff == 0) {
                    //3rd ordering criterion: name
                    char[] chars1;
                    char[] chars2;

                    if (i1.getKind() == CompletionProposal.METHOD_DECLARATION) {
                        chars1 = i1.getName();
                    } else {
                        chars1 = nameChars(i1);
                    }

                    if (i2.getKind() == CompletionProposal.METHOD_DECLARATION) {
                        chars2 = i2.getName();
                    } else {
                        chars2 = nameChars(i2);
                    }

                    // The first differing character decides. If one name is a prefix of the other
                    // the longer comes first: compare("getName", "get") returns -1, and
                    // compare("get", "getName") gives 7 - 3 = 4.
                    int len1 = chars1.length;
                    int len2 = chars2.length;

                    for (int i = 0; i < len1; i++) {
                        if (i >= len2) {
                            return -1; //i2 is a prefix of i1 -> i1 comes first
                        }

                        int c1 = Character.compare(chars1[i], chars2[i]);
                        if (c1 != 0) {
                            return c1;
                        }
                    }

                    diff = len2 - len1;
                }

                int kind1 = i1.getKind();
                int kind2 = i2.getKind();
                // Names that differ have already returned, so the parameter count only separates
                // methods or constructors with identical names.
                if (diff == 0 && (kind1 == CompletionProposal.METHOD_REF || kind1 == CompletionProposal.CONSTRUCTOR_INVOCATION) && (kind2 == CompletionProposal.METHOD_REF || kind2 == CompletionProposal.CONSTRUCTOR_INVOCATION)) {
                    //4th ordering criterion: number of parameters
                    diff = Signature.getParameterCount(i1.getSignature()) - Signature.getParameterCount(i2.getSignature());
                }

                return diff;
            }

            /**
             * Each item's completion is computed once and reused for later comparisons.
             */
            private char[] nameChars(CompletionItem i) {
                return charCache.computeIfAbsent(i, CompletionItem::getCompletion);
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The raw interface forces a cast; a non-CompletionItem argument throws
                // ClassCastException.
                return compareItems((CompletionItem) o1, (CompletionItem) o2);
            }
        }
    }
}
