/*
 * Picks the icon for a call tree node. All icons are loaded once as static fields. getTypeIcon
 * maps an aggregation level to the class, package or method icon. getNodeIcon checks the
 * provenance of the node's class data in a fixed order: payload class, split, JavaScript split,
 * cumulation, servlet, filter, JSP, EJB-based, RMI, web service, and finally exception label codes
 * for method nodes, with the method icon as the default. Cumulation classes at class or JEE/Spring
 * level can resolve a target class and call getNodeIcon again with it.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.ExecutionInfo;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.StackFrameRenderer;

import javax.swing.Icon;

/**
 * The icons used to display call tree nodes.
 */
public class NodeIcons<C>
{
	public static final Icon methodIcon = IconLoader.loadIcon("call_method_16.png");
	public static final Icon exceptionalIcon = IconLoader.loadIcon("exceptional_16.png");
	public static final Icon exceptionalCurrentIcon = IconLoader.loadIcon("exceptional_current_16.png");
	public static final Icon exceptionalMergedIcon = IconLoader.loadIcon("exceptional_merged_16.png");
	public static final Icon classIcon = IconLoader.loadIcon("call_class_16.png");
	public static final Icon packageIcon = IconLoader.loadIcon("call_package_16.png");
	public static final Icon servletIcon = IconLoader.loadIcon("call_servlet_16.png");
	public static final Icon jspIcon = IconLoader.loadIcon("call_jsp_16.png");
	public static final Icon ejbIcon = IconLoader.loadIcon("call_ejb_16.png");
	public static final Icon rmiIcon = IconLoader.loadIcon("call_rmi_16.png");
	public static final Icon webServiceIcon = IconLoader.loadIcon("call_ws_16.png");
	public static final Icon annotationClassIcon = IconLoader.loadIcon("call_annotation_class_16.png");
	public static final Icon splitIcon = IconLoader.loadIcon("split_16.png");
	public static final Icon javaScriptIcon = IconLoader.loadIcon("javascript_16.png");
	public static final Icon javaScriptEventIcon = IconLoader.loadIcon("javascript_event_16.png");
	
	public static final Icon threadStartIcon = IconLoader.loadIcon("thread_start_16.png");
	
	public static final Icon callSiteIcon = IconLoader.loadIcon("call_site_16.png");
	public static final Icon asyncIcon = IconLoader.loadIcon("async_16.png");
	public static final Icon syncIcon = IconLoader.loadIcon("sync_16.png");
	public static final Icon clockIcon = IconLoader.loadIcon("clock_16.png");
	
	public static final Icon executionSiteIcon = IconLoader.loadIcon("execution_site_16.png");
	public static final Icon callAndExecutionSiteIcon = IconLoader.loadIcon("call_and_execution_site_16.png");
	
	public static final Icon recursionIcon = IconLoader.loadIcon("recursion_16.png");
	
	public static final Icon mergedStacksIcon = IconLoader.loadIcon("merged_stacks_16.png");
	
	public static Icon getExecutionIcon(ExecutionInfo execution)
	{
		// Execution type 1 maps to the thread start icon, and every other type maps to the
		// execution site icon.
		if (execution.getType() == 1)
			return threadStartIcon;
		else
			return executionSiteIcon;
	}

	public static Icon getTypeIcon(AggregationLevel type)
	{
		// Any level other than CLASS or PACKAGE, including null, gets the method icon.
		if (type == AggregationLevel.CLASS)
			return classIcon;
		if (type == AggregationLevel.PACKAGE)
			return packageIcon;
		return methodIcon;
	}

	public Icon getNodeIcon(ClassData classData, MethodInfo2 methodInfo, AggregationLevel nodeType, boolean isMethodNode, short labelType, C node, ProfileSource data)
	{
		// If there is no class data, or its provenance is unrecorded or filtered stack, only the
		// aggregation level decides the icon.
		if (classData == null || classData.getProvenance() == NodeKind.UNRECORDED || classData.getProvenance() == NodeKind.FILTERED_STACK)
			return getTypeIcon(nodeType);
		
		NodeKind kind = classData.getProvenance();
		
		if (kind == NodeKind.PAYLOAD_CLASS)
		{
			// For payload classes, the order is: execution info found by method id, then marker
			// label codes 3 to 6 (execution site icon), then the annotation class icon. data and
			// methodInfo must be non-null here.
			ExecutionInfo execution = (ExecutionInfo) data.getExecutionSites().lookup(methodInfo.getId());
			if (execution != null)
				return getExecutionIcon(execution);
			if (isMarkerCode(labelType))
				return executionSiteIcon;
			return annotationClassIcon;
		}
		else if (NodeKind.isSplitClass(kind))
			return splitIcon;
		else if (kind == NodeKind.SPLIT_JAVA_SCRIPT)
			return javaScriptIcon;
		else if (kind == NodeKind.CUMULATION_CLASS)
		{
			if (nodeType == AggregationLevel.CLASS || nodeType == AggregationLevel.JEE_SPRING)
			{
				// If the resolved target class has a provenance other than NONE, its icon is
				// computed with the same arguments. Otherwise the class icon is used.
				ClassData resolved = StackFrameRenderer.resolveTarget(methodInfo, nodeType, data);
				if (resolved != null && resolved.getProvenance() != NodeKind.NONE)
					return getNodeIcon(resolved, methodInfo, nodeType, isMethodNode, labelType, node, data);
				return classIcon;
			}
			if (nodeType == AggregationLevel.PACKAGE)
				return packageIcon;
			
			// At levels other than class, JEE/Spring or package, a cumulation class gets the clock
			// icon.
			return clockIcon;
		}
		else if (kind == NodeKind.SERVLET)
		{
			// At method level, only servlet handler methods get the servlet icon and other methods
			// get the method icon. At any other level the servlet icon is always used.
			if (nodeType == AggregationLevel.METHOD && !StackFrameRenderer.isServletHandler(methodInfo))
				return methodIcon;
			return servletIcon;
		}
		else if (kind == NodeKind.FILTER)
		{
			// Applies the same rule as for servlets, but it tests for doFilter methods.
			if (nodeType == AggregationLevel.METHOD && !StackFrameRenderer.isDoFilter(methodInfo))
				return methodIcon;
			return servletIcon;
		}
		// Every earlier branch returns, so this plain if continues the chain just as an else-if
		// would.
		if (kind == NodeKind.JSP)
		{
			if (nodeType == AggregationLevel.METHOD && !StackFrameRenderer.isJspService(methodInfo))
				return methodIcon;
			return jspIcon;
		}
		else if (kind.isEjbBased())
			return ejbIcon;
		else if (kind == NodeKind.RMI_IMPL || kind == NodeKind.RMI_REMOTE)
			return rmiIcon;
		else if (kind == NodeKind.WEB_SERVICE)
			return webServiceIcon;
		else if (isMethodNode)
		{
			// Applies only to method nodes that match none of the kinds above. Code -4 gives the
			// current icon and -5 the merged icon, and -6 through -505 give the exceptional icon.
			// For example, -100 gives the exceptional icon, while -3 or -506 fall through to the
			// method icon.
			if (labelType == -4)
				return exceptionalCurrentIcon;
			if (labelType == -5)
				return exceptionalMergedIcon;
			if (labelType >= -505 && labelType <= -6)
				return exceptionalIcon;
		}
		
		return methodIcon;
	}

	// label types for which a payload class without execution info gets the execution site icon
	private boolean isMarkerCode(short typeCode)
	{
		switch (typeCode)
		{
			case 3:
			case 4:
			case 5:
			case 6:
				return true;
		}
		return false;
	}
}
