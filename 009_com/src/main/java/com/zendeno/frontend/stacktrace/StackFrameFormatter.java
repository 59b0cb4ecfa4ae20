/*
 * Builds call tree and stack frame labels into a StringBuilder, choosing the layout from the
 * node's entry kind and a FormatOptions value. The public append methods all lead into
 * appendFormattedNodeWithLinks; the boolean-argument variants first pack their flags into
 * FormatOptions. Special kinds get fixed texts or links: thread origins, split, script, synthetic,
 * truncated and special nodes. Ordinary nodes get an optional class or package name, an optional
 * method with arguments and line, and a bracketed own-name suffix. Helper predicates recognise
 * servlet, JSP and filter entry methods by name and descriptor.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.heap.SyntheticNodeType;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.model.EntryResolver;
import com.zendeno.core.source.model.SessionListener;
import com.zendeno.frontend.d.display.CallSiteNode;
import com.zendeno.frontend.d.display.ResetCounterLink;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class StackFrameFormatter {
    /**
     * Servlet handler names; isServletServiceMethod matches only a name in this set together with
     * a void (HttpServletRequest, HttpServletResponse) descriptor from javax or jakarta.
     */
    private static final Set<String> SERVLET_METHOD_NAMES = new HashSet<String>(Arrays.asList("doDelete", "doGet",
            "doOptions", "doPost", "doPut", "doTrace", "doService"));

    /**
     * Appends a method level node label without line number, styling or links.
     */
    public static void appendNodeLabel(StringBuilder sb, ClassDescriptor2 node, MethodDescriptor2 callInfo, SessionListener sessionListener) {
        // Unstyled method-level label with class and arguments. linkOrigin is false, so a script
        // node never gets a show-more link, and the returned link list is discarded.
        appendNodeLabelsWithOptions(sb, node, callInfo, 0, AggregationLevel.METHOD, true, true, sessionListener, false, false, false, null);
    }

    /**
     * Appends the label for a node in the call tree and returns the links that were inserted, if any.
     */
    public static List<StyledLabelHyperlink> appendNodeLabels(StringBuilder sb, ClassDescriptor2 node, MethodDescriptor2 callInfo, int line, AggregationLevel nameFormat, boolean showClass, boolean showArguments, SessionListener sessionListener) {
        // Same as appendNodeLabel but with caller-chosen format and flags. linkOrigin is true, so
        // a script node whose resolved name differs from its raw name gets a show-more link;
        // styled and linked stay false.
        return appendNodeLabelsWithOptions(sb, node, callInfo, line, nameFormat, showClass, showArguments, sessionListener, false, false, true, null);
    }

    public static List<StyledLabelHyperlink> appendNodeLabelsWithOptions(StringBuilder sb, ClassDescriptor2 node, MethodDescriptor2 callInfo, int line, AggregationLevel nameFormat, boolean showClass, boolean showArguments, SessionListener sessionListener, boolean styled, boolean linked,
            boolean linkOrigin, List<StyledLabelHyperlink> links) {
        // The private constructor leaves abbreviate, suppressShowMore and downArrow false, the
        // separator '.' and showMethod true.
        FormatOptions options = new FormatOptions(nameFormat, showClass, showArguments, styled, linked, linkOrigin);
        return appendFormattedNodeWithLinks(options, sb, node, callInfo, line, sessionListener, links);
    }

    /**
     * Appends a node label formatted according to the given options to a {@link StringBuilder}.
     */
    public static List<StyledLabelHyperlink> appendFormattedNode(FormatOptions options, StringBuilder sb, ClassDescriptor2 node, MethodDescriptor2 callInfo, int line, SessionListener sessionListener) {
        return appendFormattedNodeWithLinks(options, sb, node, callInfo, line, sessionListener, null);
    }

    /**
     * Appends a node label formatted according to the given options to a {@link StringBuilder} and collects
     * the inserted links.
     */
    public static List<StyledLabelHyperlink> appendFormattedNodeWithLinks(FormatOptions options, StringBuilder sb, ClassDescriptor2 node, MethodDescriptor2 callInfo, int line, SessionListener sessionListener, List<StyledLabelHyperlink> links) {
        // Stays null unless a branch appends a link; the ordinary class and method branch never
        // sets it.
        List<StyledLabelHyperlink> result = null;

        EntryKind entryKind = node.getKind();
        String methodName = callInfo.getMethodName();
        if (entryKind == EntryKind.PAYLOAD_CLASS) {
            // For a payload-class node, thread info is looked up by callInfo's class id. When
            // found, the label names the thread's call site, prefixed 'started by' for type 1 and
            // 'called from' for any other type, instead of the method name.
            ThreadInfo2 threadInfo = sessionListener.getThreadInfo(callInfo.getClassId());
            if (threadInfo != null) {
                int type = threadInfo.getType();
                if (type == 1) {
                    sb.append("started by ");
                } else {
                    sb.append("called from ");
                }
                // The call-site link is added to the returned list and written as style code only
                // when options.linked is set; otherwise just its text is appended.
                result = appendLink(sb, CallSiteNode.create(threadInfo, sessionListener), null, options.styled, options.linked, links);
            } else {
                // Without thread info, the raw name is shown, followed by a reset-counter link if
                // the node reached its splitting cap.
                sb.append(formatName(methodName, options.styled));
                result = appendShowMoreLink(options, sb, node, links);
            }
        } else if (entryKind == EntryKind.SPLIT_FILTERED_CLASS || entryKind == EntryKind.SPLIT_UNFILTERED_CLASS) {
            sb.append(formatName(methodName, options.styled));
            result = appendShowMoreLink(options, sb, node, links);
        } else if (entryKind == EntryKind.SPLIT_JAVA_SCRIPT) {
            // The script name comes from the session listener; a null result means the origin
            // could not be resolved.
            String name = sessionListener.resolveScriptName(methodName, new ScriptNameFormatter(options.styled));
            if (name == null) {
                sb.append("Unknown JavaScript Origin");
            } else {
                sb.append(name);
                // Styled output always gets a trailing space after the resolved name, whether or
                // not a link follows.
                if (options.styled) {
                    sb.append(" ");
                }
                // The show-more link is offered only when the resolved name differs from the raw
                // method name. Once offered, it is inserted even if options.linked is false.
                if (options.linkOrigin && !Objects.equals(name, methodName)) {
                    result = appendLink(sb, new ShowMoreNodeLink(), null, options.styled, true, links);
                }
            }
        } else if (entryKind == EntryKind.SYNTHETIC_NODE) {
            if (line > 0) {
                // For synthetic nodes, the line argument carries a SyntheticNodeType code,
                // narrowed to short as in syntheticNodeLine. Zero or a negative value gives the
                // generic '<synthetic>' text.
                sb.append(SyntheticNodeType.fromCode((short) line).getLabel());
            } else {
                sb.append("<synthetic>");
            }
        } else if (entryKind == EntryKind.TRUNCATED_TRACES || entryKind == EntryKind.SPECIAL) {
            sb.append(methodName);
        } else if (options.format == AggregationLevel.PACKAGE) {
            // Package aggregation writes a qualified name in which, when abbreviating, only the
            // last segment stays whole: 'com.zendeno.core' becomes 'c.z.core'.
            appendQualifiedName(sb, formatName(methodName, options.styled), options.abbreviate);
        } else {
            ClassDescriptor2 effectiveNode = node;

            // For any format other than METHOD, the class is resolved from callInfo's class id and
            // replaces the tree node. If resolution yields null, the node is kept.
            if (options.format != AggregationLevel.METHOD) {
                ClassDescriptor2 foundNode = findNodeClass(callInfo, sessionListener);
                if (foundNode != null) {
                    effectiveNode = foundNode;
                }
            }

            // A non-null outer class makes the outer name the main label, and the node's own name
            // is added in brackets further on.
            ClassDescriptor2 effectiveSuperNode = effectiveNode.getOuterClass();

            // A node counts as payload only if it has a payload string and its kind allows
            // payloads.
            boolean isPayload = effectiveNode.getPayload() != null && effectiveNode.getKind().hasPayload();

            // For JSPs with a payload, the method name is not shown in place of the class name.
            boolean showMethodName = options.format == AggregationLevel.METHOD && (entryKind != EntryKind.JSP || !isPayload);

            // Truncated names are never abbreviated, get no arguments, and use a space instead of
            // a dot separator.
            boolean truncated = effectiveNode.isTruncated();

            // The class part is written when the method name is hidden (non-METHOD format or JSP
            // payload) or when showClass asks for it.
            if (!showMethodName || options.showClass) {
                boolean abbreviate = options.abbreviate;

                String nodeName;
                if (isPayload) {
                    // Payload names are never abbreviated.
                    abbreviate = false;
                    nodeName = effectiveNode.getPayload();
                } else if (effectiveSuperNode != null) {
                    // Without a payload, the outer class name takes precedence over the node's
                    // display name.
                    nodeName = effectiveSuperNode.getName();
                } else {
                    nodeName = effectiveNode.getDisplayName();
                }

                if (truncated) {
                    // In METHOD format a truncated name is wrapped in brackets unless it already
                    // starts with '[' and ends with ']': 'Foo' becomes '[Foo]', while '[Foo]'
                    // stays as it is.
                    boolean showSquareBrackets = options.format == AggregationLevel.METHOD && nodeName != null
                            && (!nodeName.startsWith("[") || !nodeName.endsWith("]"));
                    if (showSquareBrackets) {
                        sb.append("[");
                    }

                    sb.append(formatName(nodeName, options.styled));

                    if (showSquareBrackets) {
                        sb.append("]");
                    }
                } else {
                    // The local abbreviate flag is used here, so payload names stay whole.
                    // Abbreviation keeps the last two segments: 'com.zendeno.core.Foo' becomes
                    // 'c.z.core.Foo'.
                    appendAbbreviatedName(sb, formatName(nodeName, options.styled), abbreviate);
                }
            }

            if (showMethodName && options.showMethod) {
                // The separator is written only when a class part precedes the method. With a
                // truncated name and the default '.', it becomes a space.
                if (options.showClass) {
                    sb.append(options.separator(truncated));
                }
                appendMethodDetails(options, sb, callInfo, truncated, true, line);
            }

            // Payload nodes and nodes with an outer class get a bracketed suffix with the node's
            // own name, except in JEE_SPRING format. This uses options.abbreviate, so a payload
            // node's suffix can be abbreviated even though its main name was not.
            if ((isPayload || effectiveSuperNode != null) && options.format != AggregationLevel.JEE_SPRING) {
                sb.append(" [");

                appendAbbreviatedName(sb, formatName(effectiveNode.getName(), options.styled), options.abbreviate);

                // JSP methods other than the service method are shown inside the brackets.
                if (options.showMethod && options.format == AggregationLevel.METHOD && entryKind == EntryKind.JSP && !isJspServiceMethod(callInfo)) {
                    sb.append(options.separator(truncated));
                    // Arguments appear here only when showMethodName is true, which for a JSP
                    // entry means a node without payload that has an outer class.
                    appendMethodDetails(options, sb, callInfo, truncated, showMethodName, line);
                }

                sb.append("]");
            }
        }

        return result;
    }

    private static List<StyledLabelHyperlink> appendShowMoreLink(FormatOptions options, StringBuilder sb, ClassDescriptor2 node, List<StyledLabelHyperlink> links) {
        // Appends a reset-counter link only when the node reached its splitting cap and the
        // options do not suppress it; that link is inserted regardless of options.linked.
        // Otherwise the links argument is returned as given, which may be null.
        if (node.isSplittingCapReached() && !options.suppressShowMore) {
            sb.append(" ");
            links = appendLink(sb, new ResetCounterLink(), null,
                    options.styled, true, links);
        }
        return links;
    }

    /**
     * Returns styledLabelLinks with the styled link added, created if null, or unchanged when
     * insertLink is false. The last argument only serves as the style list for
     * StyledLabelUtil.applyStyle.
     */
    public static List<StyledLabelHyperlink> appendLink(StringBuilder sb, StyledLabelHyperlink link,
            List<StyledLabelHyperlink> styledLabelLinks, boolean styled, boolean insertLink, List<StyledLabelHyperlink> styleList) {
        StyledLabelHyperlink styledLink = StyledLabelUtil.applyStyle(link, styleList);
        if (insertLink) {
            if (styledLabelLinks == null) {
                styledLabelLinks = new ArrayList<StyledLabelHyperlink>();
            }
            styledLabelLinks.add(styledLink);
        }
        // Style code is emitted only for an inserted link in styled output; otherwise the link's
        // text is appended, so the label still shows it.
        if (styled && insertLink) {
            StyledLabelHyperlink.appendStyleCode(styledLink, sb);
        } else {
            sb.append(formatName(styledLink.getText(), styled));
        }
        return styledLabelLinks;
    }

    /**
     * Applies {@link StyledLabelUtil#formatName(String)} only if styled output is requested.
     */
    private static String formatName(String name, boolean styled) {
        if (styled) {
            return StyledLabelUtil.formatName(name);
        } else {
            return name;
        }
    }

    /**
     * When abbreviating, keeps only the last dot-separated segment whole.
     */
    public static void appendQualifiedName(StringBuilder sb, String qualifiedName, boolean abbreviate) {
        appendPackageName(sb, qualifiedName, 1, abbreviate);
    }

    /**
     * When abbreviating, keeps the last two dot-separated segments whole.
     */
    public static void appendAbbreviatedName(StringBuilder sb, String packageName, boolean abbreviate) {
        appendPackageName(sb, packageName, 2, abbreviate);
    }

    /**
     * Splits on dots and writes each segment before the last truncationPrefix ones as its first
     * character. 'com.zendeno.frontend' with prefix 2 gives 'c.zendeno.frontend'. Empty segments
     * write nothing but keep their dot, so 'a..b' with prefix 1 stays 'a..b'.
     */
    private static void appendPackageName(StringBuilder sb, String qualifiedName, int truncationPrefix, boolean abbreviate) {
        if (abbreviate) {
            String[] parts = qualifiedName.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].isEmpty()) {
                    if (i >= parts.length - truncationPrefix) {
                        sb.append(parts[i]);
                    } else {
                        sb.append(parts[i].charAt(0));
                    }
                }
                if (i < parts.length - 1) {
                    sb.append(".");
                }
            }
        } else {
            sb.append(qualifiedName);
        }
    }

    private static void appendMethodDetails(FormatOptions options, StringBuilder sb, MethodDescriptor2 callInfo, boolean truncated, boolean withArguments, int line) {
        sb.append(callInfo.getMethodName());
        if (withArguments && options.showArguments && !truncated) {
            sb.append(formatName(SignatureParser.getVerboseArguments(callInfo.getMethodSignature()), options.styled));
        }
        if (line > 0) {
            // Only this prefix passes through formatName; the number and closing parenthesis are
            // appended as they are.
            sb.append(formatName(" (" + (options.downArrow ? "\u2198" : "\u2196") + " line: ", options.styled));
            sb.append(line);
            sb.append(")");
        }
    }

    public static ClassDescriptor2 findNodeClass(MethodDescriptor2 callInfo, EntryResolver resolver) {
        // A null callInfo gives null; otherwise the resolver's result is returned, which may
        // itself be null, as the formatter checks.
        if (callInfo == null) {
            return null;
        }
        return resolver.getClassDescriptor(callInfo.getClassId());
    }

    public static boolean isJspServiceMethod(MethodDescriptor2 callInfo) {
        // True only for _jspService with a void (HttpServletRequest, HttpServletResponse)
        // descriptor from either the javax or the jakarta servlet package.
        return callInfo.getMethodName().equals("_jspService")
                && (callInfo.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
                        || callInfo.getMethodSignature().equals("(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"));
    }

    public static boolean isServletServiceMethod(MethodDescriptor2 callInfo) {
        return (callInfo.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") ||
                    callInfo.getMethodSignature().equals("(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"))
                && SERVLET_METHOD_NAMES.contains(callInfo.getMethodName());
    }

    public static boolean isDoFilterMethod(MethodDescriptor2 callInfo) {
        // Matches doFilter with a void (ServletRequest, ServletResponse, FilterChain) descriptor
        // from the javax or jakarta package.
        return callInfo.getMethodName().equals("doFilter")
                && (callInfo.getMethodSignature().equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
                        || callInfo.getMethodSignature().equals("(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V"));
    }

    /**
     * Returns the line of a synthetic node, which encodes the type of the synthetic node. Returns 0 for all
     * other nodes.
     */
    public static short syntheticNodeLine(MethodDescriptor2 callInfo, int line) {
        if (callInfo == null || callInfo.getClassDescriptor() == null || callInfo.getClassDescriptor().getKind() != EntryKind.SYNTHETIC_NODE) {
            return 0;
        } else {
            return (short) line;
        }
    }

    /**
     * Mutable, chainable option set for appendFormattedNode, read directly by the formatter
     * through its fields. A fresh instance uses METHOD format, a '.' separator, showMethod on,
     * automatic time scale, and every other flag off.
     */
    public static class FormatOptions implements Cloneable {
        AggregationLevel format = AggregationLevel.METHOD;
        boolean showClass;
        boolean showArguments;
        boolean styled;
        boolean linked;
        boolean linkOrigin;
        boolean abbreviate;
        boolean suppressShowMore;
        boolean downArrow;
        String separator = ".";
        private boolean showMethod = true;
        private TimeScale timeScale = TimeScale.AUTOMATIC;

        /**
         * Called only from appendNodeLabelsWithOptions to map its boolean arguments.
         */
        private FormatOptions(AggregationLevel format, boolean showClass, boolean showArguments, boolean styled, boolean linked, boolean linkOrigin) {
            this.format = format;
            this.showClass = showClass;
            this.showArguments = showArguments;
            this.styled = styled;
            this.linked = linked;
            this.linkOrigin = linkOrigin;
        }

        public FormatOptions() {
        }

        public FormatOptions setFormat(AggregationLevel format) {
            this.format = format;
            return this;
        }

        public FormatOptions setShowClass(boolean showClass) {
            this.showClass = showClass;
            return this;
        }

        public FormatOptions setShowArguments(boolean showArguments) {
            this.showArguments = showArguments;
            return this;
        }

        public FormatOptions setStyled(boolean styled) {
            this.styled = styled;
            return this;
        }

        public FormatOptions setDownArrow(boolean downArrow) {
            this.downArrow = downArrow;
            return this;
        }

        public FormatOptions setLinked(boolean linked) {
            this.linked = linked;
            return this;
        }

        public FormatOptions setLinkOrigin(boolean linkOrigin) {
            this.linkOrigin = linkOrigin;
            return this;
        }

        public FormatOptions setAbbreviate(boolean abbreviate) {
            this.abbreviate = abbreviate;
            return this;
        }

        public FormatOptions setSeparator(String separator) {
            this.separator = separator;
            return this;
        }

        public FormatOptions setShowMethod(boolean showMethod) {
            this.showMethod = showMethod;
            return this;
        }

        public FormatOptions setSuppressShowMore(boolean suppressShowMore) {
            this.suppressShowMore = suppressShowMore;
            return this;
        }

        public FormatOptions setTimeScale(TimeScale timeScale) {
            this.timeScale = timeScale;
            return this;
        }

        public AggregationLevel getFormat() {
            return format;
        }

        public boolean isShowClass() {
            return showClass;
        }

        public boolean isShowArguments() {
            return showArguments;
        }

        public boolean isStyled() {
            return styled;
        }

        public boolean isDownArrow() {
            return downArrow;
        }

        public boolean isLinked() {
            return linked;
        }

        public boolean isLinkOrigin() {
            return linkOrigin;
        }

        public boolean isAbbreviate() {
            return abbreviate;
        }

        /**
         * Returns the configured separator. If the name is truncated and the separator is a dot, a space is
         * returned instead.
         */
        public String separator(boolean truncated) {
            // Example: with separator '.' and truncated true this returns ' ', while a custom
            // separator such as '::' is returned even for truncated names.
            if (truncated && ".".equals(separator)) {
                return " ";
            } else {
                return separator;
            }
        }

        public boolean isSuppressShowMore() {
            return suppressShowMore;
        }

        public TimeScale getTimeScale() {
            return timeScale;
        }

        public FormatOptions copy() {
            // Object.clone makes a shallow copy; since every field is a primitive, enum or string,
            // the two instances share nothing mutable. The exception cannot arise because the
            // class implements Cloneable, so it is wrapped unchecked.
            try {
                return (FormatOptions)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }
}
