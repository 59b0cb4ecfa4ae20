/*
 * Builds the display label for a called method and appends it to a caller's StringBuffer, using
 * the class info, the aggregation level and a class lookup. appendLabel picks which class info to
 * show, asking findNodeInfo for levels other than METHOD. It then writes a loader or display name,
 * the method part through appendMethod, and a bracketed class name. The two servlet checks compare
 * a method against the JVM descriptor of a void method that takes an HttpServletRequest and an
 * HttpServletResponse.
 */
package com.zendeno.frontend.detail;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.comm.messages.ClassLookup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates text for method description.
 */
public class CallLabelFormatter {
  // --- FIELDS ---------------------------------------

  private static final Set<String> SERVLET_METHOD_NAMES =
    new HashSet<String>(Arrays.asList("doDelete", "doGet", "doOptions", "doPost", "doOut", "doTrace", "doService"));

  // --- PUBLIC METHODS ---------------------------------------

  public static void appendLabel(StringBuffer labelBuilder, ClassInfo info, MethodRef methodRef, int lineNumber,
                                 AggregationSettings aggrLevel, boolean prependDot, boolean showSignature,
                                 ClassLookup classLookup) {
    LoadState kind = info.getKind();

    // Unloaded classes and the NONE level get only the bare method name, with no class, signature
    // or line.
    if (kind == LoadState.UNLOADED || aggrLevel == AggregationSettings.NONE) {
      labelBuilder.append(methodRef.getMethodName());
      return;
    }

    ClassInfo aggrInfo = info;

    // For levels other than METHOD, the looked-up node replaces the class only when the lookup
    // finds one; otherwise the original info is kept.
    if (aggrLevel != AggregationSettings.METHOD) {
      ClassInfo aggr = findNodeInfo(methodRef, aggrLevel, classLookup);
      if (aggr != null) {
        aggrInfo = aggr;
      }
    }

    // the loader name is shown only for loaded classes that have one
    boolean described = aggrInfo.getLoaderName() != null && aggrInfo.getKind().isLoaded();
    // The signature form is used only at METHOD level, and only when the class is not LOADED or
    // has no loader name to show. When described and LOADED both hold, this is false, so the
    // method written inside the brackets below never carries a signature.
    boolean formatSignature = aggrLevel == AggregationSettings.METHOD && (kind != LoadState.LOADED || !described);

    if (!formatSignature || prependDot) {
      if (described) {
        labelBuilder.append(aggrInfo.getLoaderName());
      } else {
        labelBuilder.append(aggrInfo.getDisplayName());
      }
    }
    if (formatSignature) {
      if (prependDot) {
        labelBuilder.append(".");
      }
      appendMethod(labelBuilder, methodRef, formatSignature, showSignature, lineNumber);
    }
    if (described && aggrLevel != AggregationSettings.CLASS_NAME) {
      labelBuilder.append(" [");
      labelBuilder.append(aggrInfo.getName());
      if (aggrLevel == AggregationSettings.METHOD
          && kind == LoadState.LOADED && !isJspService(methodRef)) {
        labelBuilder.append(".");
        appendMethod(labelBuilder, methodRef, formatSignature, showSignature, lineNumber);
      }
      labelBuilder.append("]");
    }
  }

  private static void appendMethod(StringBuffer labelBuilder, MethodRef methodRef, boolean formatSignature,
                                   boolean showSignature, int lineNumber) {
    labelBuilder.append(methodRef.getMethodName());
    if (formatSignature && showSignature) {
      labelBuilder.append(SignatureParser.getVerboseArguments(methodRef.getMethodSignature()));
    }
    // Line numbers of zero or below are left out.
    if (lineNumber > 0) {
      labelBuilder.append(" (line: ");
      labelBuilder.append(lineNumber);
      labelBuilder.append(")");
    }
  }

  /**
   * At CLASS_NAME level the by-name map is tried first. Every level falls back to the by-key map,
   * and the result is null when neither map holds the id.
   */
  public static ClassInfo findNodeInfo(MethodRef methodRef, AggregationSettings aggrLevel, ClassLookup classLookup) {
    ClassInfo info = null;
    if (aggrLevel == AggregationSettings.CLASS_NAME) {
      info = (ClassInfo) classLookup.getClassesByName().get(methodRef.getId());
    }
    if (info == null) {
      info = (ClassInfo) classLookup.getClassesByKey().get(methodRef.getId());
    }
    return info;
  }

  /**
   * True only for a method named _jspService that has exactly this request/response void
   * descriptor.
   */
  public static boolean isJspService(MethodRef methodRef) {
    return methodRef.getMethodName().equals("_jspService") && methodRef.getMethodSignature().equals(
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
  }

  /**
   * True when the method has the request/response void descriptor and its name is in
   * SERVLET_METHOD_NAMES.
   */
  public static boolean isServletMethod(MethodRef methodRef) {
    return methodRef.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
        && SERVLET_METHOD_NAMES.contains(methodRef.getMethodName());
  }
}
