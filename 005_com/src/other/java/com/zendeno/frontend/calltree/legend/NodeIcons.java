/*
 * Picks the 16-pixel tree icon for a call tree node from the trace mode of the node's class. All
 * icons are loaded once into static fields. iconForNode tests trace modes in a fixed order and
 * maps special kinds such as servlets, JSPs, EJBs, RMI, web services and synthetic nodes to their
 * own icons. Classes without a usable trace mode fall back to the aggregation-level icon from
 * iconForNodeType. At class level a cumulation class recurses with the real class behind the
 * frame.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.d.display.NodeTextBuilder;

import javax.swing.Icon;

public class NodeIcons<C> {
    /**
     * Each icon is loaded once, when the class is initialized, and shared by all callers.
     */
    public static final Icon methodIcon = DialogUtil.loadIcon("call_method_16.png");
    public static final Icon exceptionalIcon = DialogUtil.loadIcon("exceptional_16.png");
    public static final Icon exceptionalCurrentIcon = DialogUtil.loadIcon("exceptional_current_16.png");
    public static final Icon exceptionalMergedIcon = DialogUtil.loadIcon("exceptional_merged_16.png");
    public static final Icon classIcon = DialogUtil.loadIcon("call_class_16.png");
    public static final Icon packageIcon = DialogUtil.loadIcon("call_package_16.png");
    public static final Icon nativeIcon = DialogUtil.loadIcon("call_native_16.png");
    public static final Icon servletIcon = DialogUtil.loadIcon("call_servlet_16.png");
    public static final Icon jspIcon = DialogUtil.loadIcon("call_jsp_16.png");
    public static final Icon ejbIcon = DialogUtil.loadIcon("call_ejb_16.png");
    public static final Icon rmiIcon = DialogUtil.loadIcon("call_rmi_16.png");
    public static final Icon webServiceIcon = DialogUtil.loadIcon("call_ws_16.png");
    public static final Icon springIcon = DialogUtil.loadIcon("call_spring_16.png");
    public static final Icon annotationClassIcon = DialogUtil.loadIcon("call_annotation_class_16.png");
    public static final Icon splitIcon = DialogUtil.loadIcon("split_16.png");
    public static final Icon javascriptIcon = DialogUtil.loadIcon("javascript_16.png");
    public static final Icon javascriptEventIcon = DialogUtil.loadIcon("javascript_event_16.png");
    public static final Icon threadStartIcon = DialogUtil.loadIcon("thread_start_16.png");
    public static final Icon threadIcon = DialogUtil.loadIcon("thread_16.png");
    public static final Icon callSiteIcon = DialogUtil.loadIcon("call_site_16.png");
    public static final Icon suspendIcon = DialogUtil.loadIcon("suspend_16.png");
    public static final Icon asyncIcon = DialogUtil.loadIcon("async_16.png");
    public static final Icon syncIcon = DialogUtil.loadIcon("sync_16.png");
    public static final Icon clockIcon = DialogUtil.loadIcon("clock_16.png");
    public static final Icon executionSiteIcon = DialogUtil.loadIcon("execution_site_16.png");
    public static final Icon callAndExecutionSiteIcon = DialogUtil.loadIcon("call_and_execution_site_16.png");
    public static final Icon recursionIcon = DialogUtil.loadIcon("recursion_16.png");
    public static final Icon mergedStacksIcon = DialogUtil.loadIcon("merged_stacks_16.png");
    public static final Icon incomingEquivalentAncestorIcon = DialogUtil.loadIcon("incoming_equivalent_ancestor_16.png");
    public static final Icon truncatedTracesIcon = DialogUtil.loadIcon("incoming_equivalent_ancestor_16.png");

    public static Icon iconForThreadNode(ExecutionSiteDescriptor threadNode) {
        // A tracking type of 1 gets the thread-start icon. Any other tracking type gets the
        // execution site icon.
        if (threadNode.getTrackingType() == 1) {
            return threadStartIcon;
        }
        return executionSiteIcon;
    }

    public static Icon iconForNodeType(AggregationLevel aggregation) {
        // CLASS and PACKAGE get their own icons. Every other aggregation level, METHOD included,
        // gets the method icon.
        if (aggregation == AggregationLevel.CLASS) {
            return classIcon;
        } else if (aggregation == AggregationLevel.PACKAGE) {
            return packageIcon;
        }
        return methodIcon;
    }

    public Icon iconForNode(ClassInfo classInfo, MethodDescriptor2 method, AggregationLevel aggregation, boolean exceptional, boolean native_, short nodeType, C context, SnapshotView iSnapshotResult) {

        // A null class, or one whose trace mode is UNRECORDED or FILTERED_STACK, is judged only by
        // aggregation, so such a node at CLASS level shows classIcon.
        if (classInfo == null || (classInfo.getTraceMode() == NodeKind.UNRECORDED || classInfo.getTraceMode() == NodeKind.FILTERED_STACK)) {
            return iconForNodeType(aggregation);
        }

        // The native check comes before the trace-mode tests, so a native method in, for example,
        // a servlet class shows the native icon.
        if (native_) {
            return nativeIcon;
        }
        NodeKind traceMode = classInfo.getTraceMode();
        if (traceMode == NodeKind.PAYLOAD_CLASS) {
            // For payload classes, an execution site registered under the method id takes
            // priority. Without one, a nodeType in the highlighted set gets the execution site
            // icon, and anything else gets the annotation class icon.
            ExecutionSiteDescriptor threadClass = iSnapshotResult.getExecutionSite(method.getMethodId());
            if (threadClass != null) {
                return iconForThreadNode(threadClass);
            } else if (isHighlightedCode(nodeType)) {
                return executionSiteIcon;
            } else {
                return annotationClassIcon;
            }
        } else if (NodeKind.isSplitClass(traceMode)) {
            return splitIcon;
        } else if (traceMode == NodeKind.SPLIT_JAVA_SCRIPT) {
            return javascriptIcon;
        } else if (traceMode == NodeKind.CUMULATION_CLASS) {
            // At CLASS or JEE_SPRING level the frame's real class decides the icon. If none is
            // found, or its trace mode is NONE, the plain class icon is used. Otherwise the method
            // recurses with the real class and native_ forced to false, so a real servlet class
            // gets the servlet icon.
            if (aggregation == AggregationLevel.CLASS || aggregation == AggregationLevel.JEE_SPRING) {
                ClassInfo realClass = NodeTextBuilder.findNodeForFrame(method, iSnapshotResult);
                if (realClass == null || realClass.getTraceMode() == NodeKind.NONE) {
                    return classIcon;
                }
                return iconForNode(realClass, method, aggregation, exceptional, false, nodeType, context, iSnapshotResult);
            } else if (aggregation == AggregationLevel.PACKAGE) {
                return packageIcon;
            } else {
                return clockIcon;
            }
        } else if (traceMode == NodeKind.SERVLET) {
            // At method level only the servlet service method keeps the servlet icon, and other
            // methods of the class show the method icon. At any other aggregation level the whole
            // class shows the servlet icon.
            if (aggregation == AggregationLevel.METHOD && !NodeTextBuilder.isServletServiceMethod(method)) {
                return methodIcon;
            }
            return servletIcon;
        } else if (traceMode == NodeKind.FILTER) {
            // Same rule as for servlets, except that doFilter is the method that keeps the servlet
            // icon.
            if (aggregation == AggregationLevel.METHOD && !NodeTextBuilder.isDoFilterMethod(method)) {
                return methodIcon;
            }
            return servletIcon;
        } else if (traceMode == NodeKind.JSP) {
            // Same rule again, with the JSP service method keeping the JSP icon.
            if (aggregation == AggregationLevel.METHOD && !NodeTextBuilder.isJspServiceMethod(method)) {
                return methodIcon;
            }
            return jspIcon;
        } else if (traceMode == NodeKind.SPRING) {
            return springIcon;
        } else if (traceMode.isEjbBased()) {
            return ejbIcon;
        } else if (traceMode == NodeKind.RMI_IMPL || traceMode == NodeKind.RMI_REMOTE) {
            return rmiIcon;
        } else if (traceMode == NodeKind.WEB_SERVICE) {
            return webServiceIcon;
        } else if (traceMode == NodeKind.SYNTHETIC_NODE) {
            // The nodeType code is converted to a SyntheticNodeType. Three types have their own
            // icons, and every other type gets the method icon.
            SyntheticNodeType syntheticNodeType = SyntheticNodeType.fromCode(nodeType);
            switch (syntheticNodeType) {
                case DEFERRED_OPERATIONS:
                    return asyncIcon;
                case ASYNC_EXECUTION:
                    return threadIcon;
                case SUSPENDED_TIME:
                    return clockIcon;
                default:
                    return methodIcon;
            }
        } else if (traceMode == NodeKind.TRUNCATED_TRACES) {
            return truncatedTracesIcon;
        } else {
            // Only exceptional nodes consult nodeType. -4 and -5 have their own icons, and any
            // value from -505 to -6 inclusive, such as -100, gets the generic exceptional icon.
            // All other values, and every non-exceptional node, get the method icon.
            if (exceptional) {
                if (nodeType == -4) {
                    return exceptionalCurrentIcon;
                } else if (nodeType == -5) {
                    return exceptionalMergedIcon;
                } else if (nodeType >= -505 && nodeType <= -6) {
                    return exceptionalIcon;
                }
            }
            return methodIcon;
        }
    }

    private boolean isHighlightedCode(short nodeType) {
        // Node types 3, 4, 5, 6 and 11 count as highlighted. The result is used only for payload
        // classes that have no execution site.
        switch (nodeType) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
                return true;
            default:
                return false;
        }
    }
}
