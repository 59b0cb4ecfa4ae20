/*
 * Builds the text label for a method node into a StringBuilder. Depending on the top-level class
 * kind and the grouping, the label is a call-site hyperlink, a bare method name, or a class or
 * component name with an optional method name, line number and bracketed class name.
 * appendCallSiteDetailed makes that choice, and findComponent resolves the component class through
 * the expansion maps. appendLabel collects the call-site links it appends into the returned list.
 * The is… predicates classify JSP, servlet and filter entry methods by exact name and JVM
 * descriptor.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.comm.response.TreeSource;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodInfo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallFormatter {

    /**
     * These method names, combined with the (HttpServletRequest, HttpServletResponse) void
     * descriptor, mark a servlet entry in isServletEntry.
     */
    private static final Set SERVLET_METHODS = new HashSet(Arrays.asList(new String[] {"doDelete", "doGet", "doOptions", "doPost",
            "doPut", "doTrace", "doService"}));

    /**
     * Plain-text variant with no style escaping and no known links to reuse.
     */
    public static List appendCallSite(
            StringBuilder builder,
            HeapClassData topLevelClass,
            MethodInfo2 method,
            int callSite,
            GroupingType grouping,
            boolean verbose,
            boolean showClass,
            ExpansionInfo expansionInfo) {
        return appendCallSiteDetailed(builder, topLevelClass, method, callSite, grouping, verbose, showClass, expansionInfo, false, false, null);
    }

    public static List appendCallSiteDetailed(
            StringBuilder builder,
            HeapClassData topLevelClass,
            MethodInfo2 method,
            int callSite,
            GroupingType grouping,
            boolean verbose,
            boolean showClass,
            ExpansionInfo expansionInfo,
            boolean appendStyles, boolean useCurrentHyperlinkText,
            List knownLinks) {
        // The list stays null unless the payload branch appends a call-site link, so callers must
        // accept null.
        List result = null;
        ComponentType kind = topLevelClass.getKind();
        String methodName = method.getMethodName();
        if (kind == ComponentType.PAYLOAD_CLASS) {
            // The descriptor is looked up by method id. Tracking type 1 gives the prefix "started
            // by " and any other type gives "called from ", followed by the site's link text.
            ExecutionSiteDescriptor siteDesc = (ExecutionSiteDescriptor)expansionInfo.getSecondaryMap().get(method.getId());
            if (siteDesc != null) {
                if (siteDesc.getTrackingType() == 1) {
                    builder.append("started by ");
                } else {
                    builder.append("called from ");
                }

                result = appendLabel(builder, CallSiteItem.forCallSite(siteDesc, expansionInfo), result, appendStyles, useCurrentHyperlinkText, knownLinks);
            } else {
                builder.append(formatText(methodName, appendStyles));
            }
        } else {
            // Package grouping shows only the method name, with no class name or line number.
            if (grouping == GroupingType.PACKAGE) {
                builder.append(formatText(methodName, appendStyles));
            } else {
                HeapClassData targetClass = topLevelClass;
                // Under component grouping the node's class can differ from the top-level class;
                // if findComponent returns null, the top-level class is kept.
                if (grouping != GroupingType.METHOD) {
                    HeapClassData component = findComponent(method, grouping, expansionInfo);
                    if (component != null) targetClass = component;
                }

                boolean j2eeClass = targetClass.getDisplayName() != null && targetClass.getKind().isRemote();
                // Note that j2eeClass tests the target class, while the JSP test uses the
                // top-level kind. Example under METHOD grouping with showClass set, a target with
                // display name D and class C, and method m: a non-JSP top level gives "D.m [C]",
                // and a JSP top level gives "D [C.m]".
                boolean appendMethodName = grouping == GroupingType.METHOD && (kind != ComponentType.JSP || !j2eeClass);
                if ((!appendMethodName) || showClass) {
                    if (j2eeClass) {
                        builder.append(formatText(targetClass.getDisplayName(), appendStyles));
                    } else {
                        builder.append(formatText(targetClass.getQualifiedName(), appendStyles));
                    }
                }

                if (appendMethodName) {
                    if (showClass) builder.append(".");
                    appendMethodName(builder, method, appendMethodName, verbose, callSite, appendStyles);
                }

                // Classes with a display name also show their class name in brackets, except under
                // J2EE_COMPONENTS grouping.
                if (j2eeClass && grouping != GroupingType.J2EE_COMPONENTS) {
                    builder.append(" [");
                    builder.append(formatText(targetClass.getClassName(), appendStyles));
                    // _jspService is not named inside the brackets. Because appendMethodName is
                    // false on this path, verbose arguments are never added here.
                    if (grouping == GroupingType.METHOD && kind == ComponentType.JSP && (!isJspService(method))) {
                        builder.append(".");
                        appendMethodName(builder, method, appendMethodName, verbose, callSite, appendStyles);
                    }
                    builder.append("]");

                }
            }
        }

        return result;
    }


    /**
     * The result list is created on first use, so repeated calls can collect links into the same
     * list. With appendStyles and useCurrentHyperlinkText, the text is preceded by "{" and
     * followed by STYLE_SECONDARY if the reused link is active, otherwise by STYLE_PRIMARY.
     */
    public static List appendLabel(
            StringBuilder builder,
            Hyperlink link, List result,
            boolean appendStyles,
            boolean useCurrentHyperlinkText,
            List knownLinks) {
        if (result == null) result = new ArrayList();
        Hyperlink linkCopy = copyLink(link, knownLinks);
        result.add(linkCopy);

        if (appendStyles && useCurrentHyperlinkText) {
            builder.append("{");
        }
        builder.append(formatText(linkCopy.getText(), appendStyles));
        if (appendStyles && useCurrentHyperlinkText) {
            if (linkCopy.isActive()) {
                builder.append(Hyperlink.STYLE_SECONDARY);
            } else {
                builder.append(Hyperlink.STYLE_PRIMARY);
            }
        }
        return result;
    }

    /**
     * The known link equal to link (so its active state is kept across rebuilds, as
     * StyledLabelUtil.findOrReuseState does for StyledLabelHyperlinks); link itself if none is known.
     */
    private static Hyperlink copyLink(Hyperlink link, List knownLinks) {
        if (knownLinks != null) {
            int index = knownLinks.indexOf(link);
            if (index >= 0) {
                return (Hyperlink) knownLinks.get(index);
            }
        }
        return link;
    }

    /**
     * StyledLabelUtil.escape keeps characters in names from being read as style markup.
     */
    private static String formatText(String text, boolean appendStyles) {
        if (appendStyles) {
            return StyledLabelUtil.escape(text);
        } else {
            return text;
        }
    }


    /**
     * Verbose arguments are added only when both appendMethodName and verbose are set. A positive
     * callSite adds " (line: N)", so 42 gives "m (line: 42)"; zero or a negative value adds
     * nothing.
     */
    private static void appendMethodName(StringBuilder builder, MethodInfo2 method, boolean appendMethodName, boolean verbose, int callSite, boolean appendStyles) {
        builder.append(method.getMethodName());
        if (appendMethodName) {
            if (verbose) {
                builder.append(formatText(SignatureParser.getVerboseArguments(method.getMethodSignature()), appendStyles));
            }
        }
        if (callSite > 0) {
            builder.append(formatText(" (line: ", appendStyles));
            builder.append(callSite);
            builder.append(")");
        }
    }

    /**
     * Under J2EE_COMPONENTS grouping the by-address map is tried first. For every grouping the
     * by-identity map comes next, and the method returns null if neither map holds the id.
     */
    public static HeapClassData findComponent(MethodInfo2 method, final GroupingType grouping, final TreeSource expansionInfo) {
        HeapClassData component = null;
        if (grouping == GroupingType.J2EE_COMPONENTS) {
            component = (HeapClassData)expansionInfo.getByAddress().get(method.getId());
        }
        if (component == null) {
            component = (HeapClassData)expansionInfo.getByIdentity().get(method.getId());
        }
        return component;
    }

    public static boolean isJspService(MethodInfo2 method) {
        return method.getMethodName().equals("_jspService") && method.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
    }

    /**
     * The descriptor must match exactly, so doGet with other parameter types is rejected.
     */
    public static boolean isServletEntry(MethodInfo2 method) {
        return method.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") && SERVLET_METHODS.contains(method.getMethodName());
    }

    public static boolean isFilterEntry(MethodInfo2 method) {
        return method.getMethodName().equals("doFilter") && method.getMethodSignature().equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");
    }

}
