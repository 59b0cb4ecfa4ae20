/*
 * Chooses the icon for a call-tree node from the kind of its class, the grouping in use and, for
 * exceptional nodes, a depth code. All icons are loaded once when the class initializes and shared
 * as static fields. getNodeIcon tests class kinds in a fixed order and falls back to the plain
 * method icon.
 */
package com.zendeno.frontend.tree;

import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.CallFormatter;

import javax.swing.Icon;

public class TreeIcons
{

    public static final Icon callMethodIcon;
    public static final Icon exceptionalIcon;
    public static final Icon exceptionalCurrentIcon;
    public static final Icon exceptionalMergedIcon;
    public static final Icon callClassIcon;
    public static final Icon callPackageIcon;
    public static final Icon callServletIcon;
    public static final Icon callJspIcon;
    public static final Icon callEjbIcon;
    public static final Icon callRmiIcon;
    public static final Icon callWsIcon;
    public static final Icon callAnnotationClassIcon;
    public static final Icon threadStartIcon;
    public static final Icon callSiteIcon;
    public static final Icon clockIcon;
    public static final Icon executionSiteIcon;
    public static final Icon callAndExecutionSiteIcon;

    /**
     * All icon state is static; an instance is needed only to call getNodeIcon.
     */
    public TreeIcons()
    {
    }

    /**
     * A tracking type of 1 gets the thread-start icon; every other type gets the execution-site
     * icon.
     */
    public static Icon getPayloadIcon(ExecutionSiteDescriptor descriptor)
    {
        if(descriptor.getTrackingType() == 1)
            return threadStartIcon;
        else
            return executionSiteIcon;
    }

    /**
     * Kinds are tested in order: payload class, cumulation class, servlet, filter, JSP, EJB, RMI,
     * web service; exceptional depth codes are checked only after that, so a matching component
     * kind always wins over the exceptional flag.
     */
    public Icon getNodeIcon(HeapClassData classInfo, MethodInfo2 methodInfo, GroupingType groupType, boolean isExceptional, short depth, Object matchedNode, ExpansionInfo exp)
    {
        // Without class data the grouping alone decides: the class or package icon for those
        // groupings, the method icon otherwise.
        if(classInfo == null)
            if(groupType == GroupingType.CLASS)
                return callClassIcon;
            else
            if(groupType == GroupingType.PACKAGE)
                return callPackageIcon;
            else
                return callMethodIcon;
        ComponentType componentType = classInfo.getKind();
        if(componentType == ComponentType.PAYLOAD_CLASS)
        {
            // The execution site is looked up by method id in the expansion's secondary map; a
            // method with no entry shows the annotation-class icon.
            ExecutionSiteDescriptor siteDescriptor = (ExecutionSiteDescriptor)exp.getSecondaryMap().get(methodInfo.getId());
            if(siteDescriptor == null)
                return callAnnotationClassIcon;
            else
                return getPayloadIcon(siteDescriptor);
        }
        if(componentType == ComponentType.CUMULATION_CLASS)
        {
            // Under class or J2EE grouping the node stands for a component found through
            // CallFormatter; when one is known, the icon is chosen again for that component,
            // keeping the same method, grouping and depth.
            if(groupType == GroupingType.CLASS || groupType == GroupingType.J2EE_COMPONENTS)
            {
                HeapClassData realClass = CallFormatter.findComponent(methodInfo, groupType, exp);
                // A missing component, or one of kind NONE, falls back to the class icon.
                if(realClass == null || realClass.getKind() == ComponentType.NONE)
                    return callClassIcon;
                else
                    return getNodeIcon(realClass, methodInfo, groupType, isExceptional, depth, matchedNode, exp);
            }
            // Package grouping shows the package icon; any other grouping shows the clock icon.
            if(groupType == GroupingType.PACKAGE)
                return callPackageIcon;
            else
                return clockIcon;
        }
        if(componentType == ComponentType.SERVLET)
            if(groupType == GroupingType.METHOD && !CallFormatter.isServletEntry(methodInfo))
                return callMethodIcon;
            else
                return callServletIcon;
        if(componentType == ComponentType.FILTER)
            if(groupType == GroupingType.METHOD && !CallFormatter.isFilterEntry(methodInfo))
                return callMethodIcon;
            else
                return callServletIcon;
        if(componentType == ComponentType.JSP)
            if(groupType == GroupingType.METHOD && !CallFormatter.isJspService(methodInfo))
                return callMethodIcon;
            else
                return callJspIcon;
        if(componentType.isEjb())
            return callEjbIcon;
        if(componentType == ComponentType.RMI_IMPL || componentType == ComponentType.RMI_REMOTE)
            return callRmiIcon;
        if(componentType == ComponentType.WEB_SERVICE)
            return callWsIcon;
        // Exceptional nodes are told apart by depth: -4 and -5 have their own icons, -6 down to
        // -505 get the general exceptional icon, and any other depth falls through to the method
        // icon.
        if(isExceptional)
            if(depth == -4)
                return exceptionalCurrentIcon;
            else
            if(depth == -5)
                return exceptionalMergedIcon;
            else
            if(depth >= -505 && depth <= -6)
                return exceptionalIcon;
        return callMethodIcon;
    }

    static 
    {
        // Loaded once at class initialization through FrontendUtil.loadImage, one file per icon
        // field.
        callMethodIcon = FrontendUtil.loadImage("call_method_16.png");
        exceptionalIcon = FrontendUtil.loadImage("exceptional_16.png");
        exceptionalCurrentIcon = FrontendUtil.loadImage("exceptional_current_16.png");
        exceptionalMergedIcon = FrontendUtil.loadImage("exceptional_merged_16.png");
        callClassIcon = FrontendUtil.loadImage("call_class_16.png");
        callPackageIcon = FrontendUtil.loadImage("call_package_16.png");
        callServletIcon = FrontendUtil.loadImage("call_servlet_16.png");
        callJspIcon = FrontendUtil.loadImage("call_jsp_16.png");
        callEjbIcon = FrontendUtil.loadImage("call_ejb_16.png");
        callRmiIcon = FrontendUtil.loadImage("call_rmi_16.png");
        callWsIcon = FrontendUtil.loadImage("call_ws_16.png");
        callAnnotationClassIcon = FrontendUtil.loadImage("call_annotation_class_16.png");
        threadStartIcon = FrontendUtil.loadImage("thread_start_16.png");
        callSiteIcon = FrontendUtil.loadImage("call_site_16.png");
        clockIcon = FrontendUtil.loadImage("clock_16.png");
        executionSiteIcon = FrontendUtil.loadImage("execution_site_16.png");
        callAndExecutionSiteIcon = FrontendUtil.loadImage("call_and_execution_site_16.png");
    }
}
