/*
 * Chooses the icon for a call tree node from its kind, the grouping mode, dump mode, an
 * exceptional flag and a short special index. iconFor runs an ordered chain of checks where the
 * first match wins, so reordering branches changes results. For example, dump mode is tested
 * before every kind-specific and exceptional branch. Icons are loaded once as static themed SVGs,
 * and the three exceptional variants are one loaded image recolored. The type parameter C only
 * types the payload argument, which is passed along to the recursive call and not otherwise read.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.core.calltree.NodeInfo;
import com.zendeno.core.calltree.NodeKinds;
import com.zendeno.core.calltree.ProbeInfo;
import com.zendeno.core.calltree.SyntheticNodeType;
import com.zendeno.core.calltree.TreeTarget;
import com.zendeno.core.model.grouping.GroupingMode;
import com.zendeno.core.model.lookup.NodeLookup;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.calltree.CallTreeHelpers;

public class NodeIcons<C> {
  public static final ThemedSvgIcon methodCallIcon = DialogUtil.loadIcon("call_method.svg");
  public static final ThemedSvgIcon exceptionalIcon = DialogUtil.loadIcon("exceptional.svg").withColor(ComponentSetup.ACCENT_COLOR);
  /**
   * Recolored copies of exceptionalIcon for the marked and error states.
   */
  public static final ThemedSvgIcon exceptionalMarkedIcon = exceptionalIcon.withColor(ComponentSetup.MARKED_COLOR);
  public static final ThemedSvgIcon exceptionalErrorIcon = exceptionalIcon.withColor(ComponentSetup.ERROR_COLOR);
  public static final ThemedSvgIcon classCallIcon = DialogUtil.loadIcon("call_class.svg");
  public static final ThemedSvgIcon packageCallIcon = DialogUtil.loadIcon("call_package.svg");
  public static final ThemedSvgIcon nativeCallIcon = DialogUtil.loadIcon("call_native.svg");
  public static final ThemedSvgIcon servletCallIcon = DialogUtil.loadIcon("call_servlet.svg");
  public static final ThemedSvgIcon jspCallIcon = DialogUtil.loadIcon("call_jsp.svg");
  public static final ThemedSvgIcon ejbCallIcon = DialogUtil.loadIcon("call_ejb.svg");
  public static final ThemedSvgIcon rmiCallIcon = DialogUtil.loadIcon("call_rmi.svg");
  public static final ThemedSvgIcon webServiceCallIcon = DialogUtil.loadIcon("call_ws.svg");
  public static final ThemedSvgIcon springCallIcon = DialogUtil.loadIcon("call_spring.svg");
  public static final ThemedSvgIcon urlSplittingCallIcon = DialogUtil.loadIcon("call_url_splitting.svg");
  public static final ThemedSvgIcon splitIcon = DialogUtil.loadIcon("split.svg");
  public static final ThemedSvgIcon javascriptIcon = DialogUtil.loadIcon("javascript.svg");
  public static final ThemedSvgIcon javascriptEventIcon = DialogUtil.loadIcon("javascript_event.svg");
  public static final ThemedSvgIcon threadStartIcon = DialogUtil.loadIcon("thread_start.svg");
  public static final ThemedSvgIcon threadsIcon = DialogUtil.loadIcon("threads.svg");
  public static final ThemedSvgIcon callSiteIcon = DialogUtil.loadIcon("call_site.svg");
  public static final ThemedSvgIcon suspendIcon = DialogUtil.loadIcon("suspend.svg");
  public static final ThemedSvgIcon asyncIcon = DialogUtil.loadIcon("async.svg");
  public static final ThemedSvgIcon syncIcon = DialogUtil.loadIcon("sync.svg");
  public static final ThemedSvgIcon suspendedTimeIcon = DialogUtil.loadIcon("suspended_time.svg");
  public static final ThemedSvgIcon clockIcon = DialogUtil.loadIcon("clock.svg");
  public static final ThemedSvgIcon executionSiteIcon = DialogUtil.loadIcon("execution_site.svg");
  public static final ThemedSvgIcon callAndExecutionSiteIcon = DialogUtil.loadIcon("call_and_execution_site.svg");
  public static final ThemedSvgIcon recursionIcon = DialogUtil.loadIcon("recursion.svg");
  public static final ThemedSvgIcon mergedStacksIcon = DialogUtil.loadIcon("merged_stacks.svg");
  public static final ThemedSvgIcon incomingEquivalentAncestorIcon = DialogUtil.loadIcon("incoming_equivalent_ancestor.svg");
  public static final ThemedSvgIcon truncatedTracesIcon = DialogUtil.loadIcon("truncated_traces.svg");

  public static ThemedSvgIcon probeIcon(ProbeInfo node) {
    // Probe type 1 gets the thread start icon; every other type gets the execution site icon.
    return node.getType() == 1 ? threadStartIcon : executionSiteIcon;
  }

  public static ThemedSvgIcon kindIcon(GroupingMode grouping) {
    // CLASS and PACKAGE get their own icons, and any other mode, including null, gets the method
    // icon.
    if (grouping == GroupingMode.CLASS) {
      return classCallIcon;
    }
    return grouping == GroupingMode.PACKAGE ? packageCallIcon : methodCallIcon;
  }

  public ThemedSvgIcon iconFor(NodeInfo callTreeNode, TreeTarget hotspot, GroupingMode callTreeMode, boolean exceptional, boolean dumpMode, short specialIndex, C payload, NodeLookup nodeLookup) {
    // A missing node, an unrecorded node or a filtered-stack node falls back to the grouping-mode
    // icon, even in dump mode.
    if (callTreeNode == null || callTreeNode.getNodeKind() == NodeKinds.UNRECORDED || callTreeNode.getNodeKind() == NodeKinds.FILTERED_STACK) {
      return kindIcon(callTreeMode);

    }

    // Dump mode overrides every kind-specific and exceptional icon below.
    if (dumpMode) {
      return nativeCallIcon;
    }

    NodeKinds kind = callTreeNode.getNodeKind();
    if (kind == NodeKinds.PAYLOAD_CLASS) {
      // For a payload-class node, a probe found for the hotspot id wins. Without one, special
      // indexes 3, 4, 5, 6 and 11 give the execution site icon and the rest give the URL splitting
      // icon. hotspot and nodeLookup must be non-null on this path.
      ProbeInfo probe = nodeLookup.findProbe(hotspot.getNodeId());
      if (probe != null) {
        return probeIcon(probe);
      }
      if (isSynthesizedType(specialIndex)) {
        return executionSiteIcon;
      }
      return urlSplittingCallIcon;
    }

    if (kind == NodeKinds.SPECIAL) {
      // Special index 1 gives the Spring icon; any other index gives the split icon.
      return specialIndex == 1 ? springCallIcon : splitIcon;
    }

    // Any kind that isSplitKind accepts gets the split icon here, before the JavaScript check
    // below.
    if (NodeKinds.isSplitKind(kind)) {
      return splitIcon;
    }

    if (kind == NodeKinds.SPLIT_JAVA_SCRIPT) {
      return javascriptIcon;
    }

    if (kind == NodeKinds.CUMULATION_CLASS) {
      // In class or JEE/Spring grouping, a cumulated class node takes the icon of the hotspot's
      // resolved node by recursing with dumpMode false. It falls back to the class icon when
      // resolution yields null or a NONE kind. Package grouping gives the package icon, and any
      // other mode gives the clock icon.
      if ((callTreeMode == GroupingMode.CLASS) || (callTreeMode == GroupingMode.JEE_SPRING)) {
        NodeInfo info = CallTreeHelpers.resolveNode(hotspot, nodeLookup);
        if ((info != null) && (info.getNodeKind() != NodeKinds.NONE)) {
          return iconFor(info, hotspot, callTreeMode, exceptional, false, specialIndex, payload, nodeLookup);
        }
        return classCallIcon;
      }
      if (callTreeMode == GroupingMode.PACKAGE) {
        return packageCallIcon;
      }
      return clockIcon;

    }

    if (kind == NodeKinds.SERVLET) {
      // Servlet, filter and JSP nodes get their own icon in any grouping except METHOD. In METHOD
      // mode they get it only when the hotspot is the matching entry, and otherwise the plain
      // method icon. Filters reuse the servlet icon.
      if ((callTreeMode != GroupingMode.METHOD) || (CallTreeHelpers.isServletEntry(hotspot))) {
        return servletCallIcon;
      }
      return methodCallIcon;
    }

    if (kind == NodeKinds.FILTER) {
      if ((callTreeMode != GroupingMode.METHOD) || (CallTreeHelpers.isFilterEntry(hotspot))) {
        return servletCallIcon;
      }
      return methodCallIcon;
    }

    if (kind == NodeKinds.JSP) {
      if ((callTreeMode != GroupingMode.METHOD) || (CallTreeHelpers.isJspEntry(hotspot))) {
        return jspCallIcon;
      }
      return methodCallIcon;
    }

    if (kind == NodeKinds.SPRING) {
      return springCallIcon;
    }

    if (kind.isEjbKind()) {
      return ejbCallIcon;
    }

    if ((kind == NodeKinds.RMI_IMPL) || (kind == NodeKinds.RMI_REMOTE)) {
      return rmiCallIcon;
    }

    if (kind == NodeKinds.WEB_SERVICE) {
      return webServiceCallIcon;
    }

    if (kind == NodeKinds.SYNTHETIC_NODE) {
      ThemedSvgIcon ret;
      // For synthetic nodes the special index is read as a SyntheticNodeType id, and unlisted
      // types fall back to the method icon.
      switch (SyntheticNodeType.fromId(specialIndex)) {
        case DEFERRED_OPERATIONS:
          ret = asyncIcon;
          break;
        case ASYNC_EXECUTION:
          ret = threadsIcon;
          break;
        case SUSPENDED_TIME:
          ret = suspendedTimeIcon;
          break;
        default:
          ret = methodCallIcon;
      }
      return ret;
    }

    if (kind == NodeKinds.TRUNCATED_TRACES) {
      return truncatedTracesIcon;
    }

    // The exceptional flag only matters for special index -4 (marked), -5 (error) or -6 down to
    // -505 inclusive (plain). For example, -10 gives exceptionalIcon, while -3 or -506 falls
    // through to the method icon.
    if (exceptional) {
      if (specialIndex == -4) {
        return exceptionalMarkedIcon;
      }

      if (specialIndex == -5) {
        return exceptionalErrorIcon;
      }

      if ((specialIndex <= -6) && (specialIndex >= -505)) {
        return exceptionalIcon;
      }
    }

    return methodCallIcon;
  }

  private boolean isSynthesizedType(short specialIndex) {
    // Special indexes treated as synthesized for payload-class nodes without a probe.
    switch (specialIndex) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 11:
        return true;
    }
    return false;
  }
}
