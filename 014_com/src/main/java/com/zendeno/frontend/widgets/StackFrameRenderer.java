/*
 * Renders one call-tree node as text into a StringBuilder, choosing the form by the node class's
 * provenance: payload nodes, split nodes, resolved JavaScript origins, or ordinary classes and
 * methods at the requested aggregation level. Every public render entry point builds or takes a
 * RenderOptions and funnels into renderFrameUsingInto, which may append clickable links through
 * appendLabel and returns the resulting link list. When styled, plain text is escaped for
 * styled-label markup, while abbreviation of dotted names is governed separately by the escape
 * option. Static checks recognise standard servlet and JSP methods by exact JVM signature.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.PayloadInfo;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDataSource;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.d.display.ResetCounterLink;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;
import com.zendeno.view.config.option.TimeUnit2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class StackFrameRenderer {
   /**
    * Produces plain, unstyled method-level text with the class prefix and arguments, no line
    * number and no show-more link.
    */
   public static void appendFrame(StringBuilder buf, ClassData classData, MethodInfo2 method, ProfileSource dataSource) {
      renderFrameWithOptions(buf, classData, method, 0, AggregationLevel.METHOD, true, true, dataSource, false, false, false, null);
   }

   public static List<StyledLabelHyperlink> renderFrame(StringBuilder buf, ClassData classData, MethodInfo2 method, int offset, AggregationLevel aggregationLevel, boolean split, boolean displayArguments, ProfileSource dataSource) {
      // Unlike appendFrame this passes actionable as true, so resolved JavaScript names can get a
      // show-more link.
      return renderFrameWithOptions(buf, classData, method, offset, aggregationLevel, split, displayArguments, dataSource, false, false, true, (List)null);
   }

   /**
    * The positional flags map onto RenderOptions as split to prefixSeparator, displayArguments to
    * includeArguments, fat to verbose and actionable to showMore; styles is the caller's existing
    * link list, handed on for state reuse.
    */
   public static List<StyledLabelHyperlink> renderFrameWithOptions(StringBuilder buf, ClassData classData, MethodInfo2 method, int offset, AggregationLevel aggregationLevel, boolean split, boolean displayArguments, ProfileSource dataSource, boolean styled, boolean fat, boolean actionable, List<StyledLabelHyperlink> styles) {
      RenderOptions renderOptions = new RenderOptions(aggregationLevel, split, displayArguments, styled, fat, actionable);
      return renderFrameUsingInto(renderOptions, buf, classData, method, offset, dataSource, styles);
   }

   public static List<StyledLabelHyperlink> renderFrameUsing(RenderOptions renderOptions, StringBuilder buf, ClassData classData, MethodInfo2 method, int offset, ProfileSource dataSource) {
      return renderFrameUsingInto(renderOptions, buf, classData, method, offset, dataSource, (List)null);
   }

   /**
    * offset is a line number, shown as " (line: N)" only when positive. The result is a new list
    * holding an appended link; on paths that add none it is null, or the incoming styles list
    * unchanged for split nodes and unresolved payload nodes that are not capped.
    */
   public static List<StyledLabelHyperlink> renderFrameUsingInto(RenderOptions renderOptions, StringBuilder buf, ClassData classData, MethodInfo2 method, int offset, ProfileSource dataSource, List<StyledLabelHyperlink> styles) {
      List<StyledLabelHyperlink> outStyles = null;
      NodeKind provenance = classData.getProvenance();
      String methodName = method.getMethodName();
      if (provenance == NodeKind.PAYLOAD_CLASS) {
         // If no payload is found for the method's class id, the node falls back to its bare
         // method name.
         PayloadInfo payloadInfo = (PayloadInfo)dataSource.getPayloadSource().find(method.getClassId());
         if (payloadInfo != null) {
            // Kind 1 is rendered as "started by", any other kind as "called from".
            if (payloadInfo.getKind() == 1) {
               buf.append("started by ");
            } else {
               buf.append("called from ");
            }

            outStyles = appendLabel(buf, PayloadLabels.create(payloadInfo, dataSource), null, renderOptions.styled, renderOptions.verbose, styles);
         } else {
            buf.append(maybeStyle(methodName, renderOptions.styled));
            outStyles = appendSplitCapReset(renderOptions, buf, classData, styles);
         }
      } else if (provenance != NodeKind.SPLIT_FILTERED_CLASS && provenance != NodeKind.SPLIT_UNFILTERED_CLASS) {
         if (provenance == NodeKind.SPLIT_JAVA_SCRIPT) {
            // The formatter receives the styled flag as its compact setting, so resolved chains
            // get styled arrows only in styled output.
            String resolvedName = dataSource.resolveName(methodName, new FlowArrowFormatter(renderOptions.styled));
            if (resolvedName == null) {
               buf.append("Unknown JavaScript Origin");
            } else {
               buf.append(resolvedName);
               if (renderOptions.styled) {
                  buf.append(" ");
               }

               // The show-more link is added only when resolution returned something different
               // from the stored method name.
               if (renderOptions.showMore && !Objects.equals(resolvedName, methodName)) {
                  outStyles = appendLabel(buf, new ShowMoreNodeLink(), null, renderOptions.styled, renderOptions.verbose, styles);
               }
            }
         } else if (renderOptions.kind == AggregationLevel.PACKAGE) {
            // At package level the node's method name is printed as a dotted name with only its
            // last segment kept whole, and abbreviated only when escape is set.
            appendAbbreviatedClass(buf, maybeStyle(methodName, renderOptions.styled), renderOptions.escape);
         } else {
            ClassData target = classData;
            if (renderOptions.kind != AggregationLevel.METHOD) {
               // A failed lookup keeps the node's own class data.
               ClassData resolved = resolveTarget(method, renderOptions.kind, dataSource);
               if (resolved != null) {
                  target = resolved;
               }
            }

            // A source-backed class with a source name is shown by that source name, with its
            // class name bracketed afterwards.
            boolean hasSourceFile = target.getSourceName() != null && target.getProvenance().isSourceBacked();
            // The method part is dropped for non-METHOD levels and for JSP nodes that have a
            // source file.
            boolean showMethod = renderOptions.kind == AggregationLevel.METHOD && (provenance != NodeKind.JSP || !hasSourceFile);
            // The class or source name is written unless the method is shown on its own without a
            // prefix separator.
            if (!showMethod || renderOptions.prefixSeparator) {
               appendAbbreviatedPackage(buf, maybeStyle(hasSourceFile ? target.getSourceName() : target.getDisplayName(), renderOptions.styled), renderOptions.escape);
            }

            // Example with METHOD level, prefixSeparator and escape set, class
            // com.example.util.Foo without a source file, method run and offset 12:
            // "c.e.util.Foo", then ".", then "run", its arguments if includeArguments, then "
            // (line: 12)".
            if (showMethod && renderOptions.showMethod) {
               if (renderOptions.prefixSeparator) {
                  buf.append(renderOptions.separator);
               }

               appendMethodText(renderOptions, buf, method, true, offset);
            }

            if (hasSourceFile && renderOptions.kind != AggregationLevel.JEE_SPRING) {
               buf.append(" [");
               appendAbbreviatedPackage(buf, maybeStyle(target.getClassName(), renderOptions.styled), renderOptions.escape);
               // In this branch hasSourceFile is true, so for a JSP node showMethod is false and
               // the bracketed method is written without arguments; _jspService itself is left
               // out.
               if (renderOptions.showMethod && renderOptions.kind == AggregationLevel.METHOD && provenance == NodeKind.JSP && !isJspService(method)) {
                  buf.append(renderOptions.separator);
                  appendMethodText(renderOptions, buf, method, showMethod, offset);
               }

               buf.append("]");
            }
         }
      } else {
         buf.append(maybeStyle(methodName, renderOptions.styled));
         outStyles = appendSplitCapReset(renderOptions, buf, classData, styles);
      }

      return outStyles;
   }

   /**
    * Adds a reset-counter link after split nodes whose counter is capped, unless hideReset is set;
    * outStyles arrives holding the caller's list and is returned unchanged when nothing is added.
    */
   private static List<StyledLabelHyperlink> appendSplitCapReset(RenderOptions renderOptions, StringBuilder buf, ClassData classData, List<StyledLabelHyperlink> outStyles) {
      if (classData.isCapped() && !renderOptions.isHideReset()) {
         buf.append(" ");
         outStyles = appendLabel(buf, new ResetCounterLink(), null, renderOptions.styled, true, outStyles);
      }

      return outStyles;
   }

   /**
    * outStyles is created when null. The item is passed through StyledLabelUtil.findOrReuseState
    * with inStyles and the returned item is recorded. Styled verbose output writes the link's full
    * style code; otherwise only its text is written, escaped when styled.
    */
   public static List<StyledLabelHyperlink> appendLabel(StringBuilder buf, StyledLabelHyperlink item, List<StyledLabelHyperlink> outStyles, boolean styled, boolean verbose, List<StyledLabelHyperlink> inStyles) {
      if (outStyles == null) {
         outStyles = new ArrayList<>();
      }

      item = StyledLabelUtil.findOrReuseState(item, inStyles);
      outStyles.add(item);
      if (styled && verbose) {
         StyledLabelHyperlink.appendStyleCode(item, buf);
      } else {
         buf.append(maybeStyle(item.getText(), styled));
      }

      return outStyles;
   }

   /**
    * Escapes only when styled; plain output keeps the text as given.
    */
   private static String maybeStyle(String str, boolean styled) {
      if (styled) {
         str = StyledLabelUtil.escape(str);
      }

      return str;
   }

   public static void appendAbbreviatedClass(StringBuilder sb, String classSpec, boolean styled) {
      appendAbbreviated(sb, classSpec, 1, styled);
   }

   public static void appendAbbreviatedPackage(StringBuilder sb, String packageSpec, boolean styled) {
      appendAbbreviated(sb, packageSpec, 2, styled);
   }

   // shortens every dot-separated segment except the last numToLeave ones to its first character
   private static void appendAbbreviated(StringBuilder sb, String value, int numToLeave, boolean styled) {
      // With numToLeave 2, "com.example.util.Foo" becomes "c.e.util.Foo"; with 1 it becomes
      // "c.e.u.Foo". When styled is false the value is appended whole. Empty segments add no
      // character but keep their dots.
      if (styled) {
         String[] args = value.split("\\.");

         for(int i = 0; i < args.length; ++i) {
            if (args[i].length() > 0) {
               if (i >= args.length - numToLeave) {
                  sb.append(args[i]);
               } else {
                  sb.append(args[i].charAt(0));
               }
            }

            if (i < args.length - 1) {
               sb.append(".");
            }
         }
      } else {
         sb.append(value);
      }

   }

   /**
    * Writes the method name, then verbose argument types from the JVM signature when both
    * add_signature and includeArguments hold, then the line number when positive.
    */
   private static void appendMethodText(RenderOptions renderOptions, StringBuilder buf, MethodInfo2 method, boolean add_signature, int line_number) {
      buf.append(method.getMethodName());
      if (add_signature && renderOptions.includeArguments) {
         String arguments = SignatureParser.getVerboseArguments(method.getMethodSignature());
         buf.append(maybeStyle(arguments, renderOptions.styled));
      }

      if (line_number > 0) {
         buf.append(maybeStyle(" (line: ", renderOptions.styled));
         buf.append(line_number);
         buf.append(")");
      }

   }

   /**
    * JEE_SPRING tries the by-loader class table first; every level falls back to the by-name
    * table, and null means neither table had the class id.
    */
   public static ClassData resolveTarget(MethodInfo2 method, AggregationLevel aggregationLevel, ClassDataSource dataSource) {
      ClassData classData = null;
      if (aggregationLevel == AggregationLevel.JEE_SPRING) {
         classData = (ClassData)dataSource.getClassesByLoader().find(method.getClassId());
      }

      if (classData == null) {
         classData = (ClassData)dataSource.getClassesByName().find(method.getClassId());
      }

      return classData;
   }

   public static boolean isJspService(MethodInfo2 method) {
      // The descriptor is compared exactly, so a _jspService overload with other parameter types
      // never matches.
      return method.getMethodName().equals("_jspService") && method.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
   }

   public static boolean isServletHandler(MethodInfo2 method) {
      // Matches only the listed names taking HttpServletRequest and HttpServletResponse and
      // returning void.
      return method.getMethodSignature().equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") && SERVLET_HANDLER_METHODS.contains(method.getMethodName());
   }

   public static boolean isDoFilter(MethodInfo2 method) {
      // Matches only the three-argument request, response and FilterChain form returning void.
      return method.getMethodName().equals("doFilter") && method.getMethodSignature().equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");
   }

   private static final Set<String> SERVLET_HANDLER_METHODS = new HashSet(Arrays.asList("doDelete", "doGet", "doOptions", "doPost", "doOut", "doTrace", "doService"));

   /**
    * Mutable option set with chaining setters. Defaults are METHOD level, "." separator, method
    * shown and AUTOMATIC source mode, with every other flag false.
    */
   public static class RenderOptions implements Cloneable {
      AggregationLevel kind;
      /**
       * Forces the class name to be written ahead of the method, with the separator between them.
       */
      boolean prefixSeparator;
      boolean includeArguments;
      boolean styled;
      /**
       * Together with styled, makes links write their full style code instead of plain text.
       */
      boolean verbose;
      /**
       * Allows the show-more link after resolved JavaScript origins.
       */
      boolean showMore;
      /**
       * Turns on abbreviation of dotted class and package names; text escaping is driven by styled
       * instead.
       */
      boolean escape;
      /**
       * Suppresses the reset-counter link on capped split nodes.
       */
      boolean hideReset;
      String separator;
      /**
       * When false, the method part is omitted even at METHOD level.
       */
      private boolean showMethod;
      private TimeUnit2 sourceMode;

      /**
       * Defaults are assigned first, then kind and the five flags overwrite them, so separator,
       * showMethod and sourceMode keep their defaults.
       */
      private RenderOptions(AggregationLevel kind, boolean prefixSeparator, boolean includeArguments, boolean styled, boolean verbose, boolean showMore) {
         this.kind = AggregationLevel.METHOD;
         this.separator = ".";
         this.showMethod = true;
         this.sourceMode = TimeUnit2.AUTOMATIC;
         this.kind = kind;
         this.prefixSeparator = prefixSeparator;
         this.includeArguments = includeArguments;
         this.styled = styled;
         this.verbose = verbose;
         this.showMore = showMore;
      }

      public RenderOptions() {
         this.kind = AggregationLevel.METHOD;
         this.separator = ".";
         this.showMethod = true;
         this.sourceMode = TimeUnit2.AUTOMATIC;
      }

      public RenderOptions setKind(AggregationLevel kind) {
         this.kind = kind;
         return this;
      }

      public RenderOptions setPrefixSeparator(boolean prefixSeparator) {
         this.prefixSeparator = prefixSeparator;
         return this;
      }

      public RenderOptions setIncludeArguments(boolean includeArguments) {
         this.includeArguments = includeArguments;
         return this;
      }

      public RenderOptions setStyled(boolean styled) {
         this.styled = styled;
         return this;
      }

      public RenderOptions setVerbose(boolean verbose) {
         this.verbose = verbose;
         return this;
      }

      public RenderOptions setShowMore(boolean showMore) {
         this.showMore = showMore;
         return this;
      }

      public RenderOptions setEscape(boolean escape) {
         this.escape = escape;
         return this;
      }

      public RenderOptions setShowMethod(boolean showMethod) {
         this.showMethod = showMethod;
         return this;
      }

      public RenderOptions setHideReset(boolean hideReset) {
         this.hideReset = hideReset;
         return this;
      }

      public RenderOptions setSeparator(String separator) {
         this.separator = separator;
         return this;
      }

      public RenderOptions setSourceMode(TimeUnit2 sourceMode) {
         this.sourceMode = sourceMode;
         return this;
      }

      public AggregationLevel getKind() {
         return this.kind;
      }

      public boolean isPrefixSeparator() {
         return this.prefixSeparator;
      }

      public boolean isIncludeArguments() {
         return this.includeArguments;
      }

      public boolean isStyled() {
         return this.styled;
      }

      public boolean isVerbose() {
         return this.verbose;
      }

      public boolean isShowMore() {
         return this.showMore;
      }

      public boolean isEscape() {
         return this.escape;
      }

      public String getSeparator() {
         return this.separator;
      }

      public boolean isHideReset() {
         return this.hideReset;
      }

      public TimeUnit2 getSourceMode() {
         return this.sourceMode;
      }

      /**
       * Object.clone makes a shallow field-by-field copy; because the class is Cloneable, the
       * exception branch is not taken.
       */
      public RenderOptions copy() {
         try {
            return (RenderOptions)super.clone();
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
