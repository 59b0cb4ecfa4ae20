/*
 * Chooses the 16-pixel icon for a call tree node from its call type and the aggregation level, and
 * for exceptional calls also from a thread state code. Icons are loaded once into shared
 * constants. getIcon walks a chain of cases and may look up site annotations or class call nodes
 * in the response cache. For a cumulated class it recurses with the class call node it finds.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.core.comm.response.CallType;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectAnnotation;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.view.CallTreeUtil;

import javax.swing.Icon;

public class CallTreeIcons<C> {

  public static final Icon CALL_METHOD = GuiHelper.loadIcon("call_method_16.png");
  public static final Icon EXCEPTIONAL = GuiHelper.loadIcon("exceptional_16.png");
  public static final Icon EXCEPTIONAL_CURRENT = GuiHelper.loadIcon("exceptional_current_16.png");
  public static final Icon EXCEPTIONAL_MERGED = GuiHelper.loadIcon("exceptional_merged_16.png");
  public static final Icon CALL_CLASS = GuiHelper.loadIcon("call_class_16.png");
  public static final Icon CALL_PACKAGE = GuiHelper.loadIcon("call_package_16.png");
  public static final Icon CALL_SERVLET = GuiHelper.loadIcon("call_servlet_16.png");
  public static final Icon CALL_JSP = GuiHelper.loadIcon("call_jsp_16.png");
  public static final Icon CALL_EJB = GuiHelper.loadIcon("call_ejb_16.png");
  public static final Icon CALL_ANNOTATION_CLASS = GuiHelper.loadIcon("call_annotation_class_16.png");
  public static final Icon THREAD_START = GuiHelper.loadIcon("thread_start_16.png");
  public static final Icon CALL_SITE = GuiHelper.loadIcon("call_site_16.png");
  public static final Icon CLOCK = GuiHelper.loadIcon("clock_16.png");
  public static final Icon EXECUTION_SITE = GuiHelper.loadIcon("execution_site_16.png");
  public static final Icon CALL_AND_EXECUTION_SITE = GuiHelper.loadIcon("call_and_execution_site_16.png");


  /**
   * Annotation type 1 maps to the thread start icon; every other type maps to the execution site
   * icon.
   */
  public static Icon getSiteIcon (ObjectAnnotation annotation) {
    Icon siteIcon;

    if (annotation.getType() == 1) {
      siteIcon = THREAD_START;
    }
    else {
      siteIcon = EXECUTION_SITE;
    }
    return siteIcon;
  }


  /**
   * Without a call node, the icon depends only on the level: class, package, or method for any
   * other level. With one, payload classes take a site icon if the cache holds an annotation for
   * their class id. Cumulated classes resolve through their class call node. Servlet and JSP calls
   * fall back to the method icon at method level when the class is not a servlet or JSP method.
   * EJB home and object calls share one icon. Remaining calls are marked exceptional only when
   * exceptionalCalls is set.
   */
  public Icon getIcon (
      CallNodeData callNode,
      ClassInfo classInfo,
      AggregationLevel level,
      boolean exceptionalCalls,
      short threadState,
      C rootSubTree,
      ResponseCache responseCache) {

    Icon icon;

    if (callNode == null) {
      if (level == AggregationLevel.CLASS) {
        icon = CALL_CLASS;
      }
      else if (level == AggregationLevel.PACKAGE) {
        icon = CALL_PACKAGE;
      }
      else {
        icon = CALL_METHOD;
      }
    }
    else {
      CallType callType = callNode.getCallType();
      if (callType == CallType.PAYLOAD_CLASS) {
        // The annotation map is keyed by class id; a missing entry selects the plain annotation
        // class icon.
        ObjectAnnotation siteAnnotation = (ObjectAnnotation) responseCache.getAnnotationsByClass().get(classInfo.getClassId());
        if (siteAnnotation != null) {
          icon = getSiteIcon(siteAnnotation);
        }
        else {
          icon = CALL_ANNOTATION_CLASS;
        }
      }
      else if (callType == CallType.CUMULATION_CLASS) {
        if (level == AggregationLevel.CLASS || level == AggregationLevel.JEE_SPRING) {
          // At CLASS or JEE_SPRING level, the class's own call node decides the icon through a
          // recursive call with the same arguments. If that node is missing or has call type NONE,
          // the generic class icon is used instead.
          CallNodeData callSiteData = CallTreeUtil.findClassCallNode(classInfo, level, responseCache);
          if (callSiteData == null || callSiteData.getCallType() == CallType.NONE) {
            icon = CALL_CLASS;
          }
          else {
            icon = getIcon(
                callSiteData,
                classInfo,
                level,
                exceptionalCalls,
                threadState,
                rootSubTree,
                responseCache);
          }
        }
        else if (level == AggregationLevel.PACKAGE) {
          icon = CALL_PACKAGE;
        }
        else {
          // Cumulated classes at any other level show the clock icon.
          icon = CLOCK;
        }
      }
      else if (callType == CallType.SERVLET) {
        if (level == AggregationLevel.METHOD && !CallTreeUtil.isServletMethod(classInfo)) {
          icon = CALL_METHOD;
        }
        else {
          icon = CALL_SERVLET;
        }
      }
      else if (callType == CallType.JSP) {
        if (level == AggregationLevel.METHOD && !CallTreeUtil.isJspMethod(classInfo)) {
          icon = CALL_METHOD;
        }
        else {
          icon = CALL_JSP;
        }
      }
      else if (callType == CallType.EJB_HOME || callType == CallType.EJB_OBJECT) {
        icon = CALL_EJB;
      }
      else {
        if (exceptionalCalls) {
          // Thread states -4 and -5 each have their own icon, and -6 down to -505 inclusive share
          // the generic exceptional one. For example, -10 gives EXCEPTIONAL, while -3 or -600 fall
          // through to the method icon.
          if (threadState == -4) {
            icon = EXCEPTIONAL_CURRENT;
          }
          else if (threadState == -5) {
            icon = EXCEPTIONAL_MERGED;
          }
          else if (threadState >= -505 && threadState <= -6) {
            icon = EXCEPTIONAL;
          }
          else {
            icon = CALL_METHOD;
          }
        }
        else {
          icon = CALL_METHOD;
        }
      }
    }

    return icon;
  }
}
