/*
 * Writes the display text of a tree node into a StringBuilder, with a format chosen by the node
 * class's trace mode. Modes cover execution-site and reset-counter links, resolved JavaScript
 * origins, synthetic labels, package names, or class, loader and method names with optional
 * signature and line number. The public overloads all funnel into appendNodeTextCollecting through
 * a NodeTextOptions object, and hyperlinks appended along the way are returned in a list. Helpers
 * shorten dotted names, escape text for styled labels, and recognize servlet, filter and JSP
 * service methods by name and descriptor.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.display.units.TimeScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class NodeTextBuilder
{
    /**
     * Names of the standard HTTP handler methods that isServletServiceMethod accepts when the
     * descriptor also matches.
     */
    private static final Set<String> servletMethodNames =
        new HashSet<String>(
            Arrays.asList( "doDelete", "doGet", "doOptions", "doPost", "doPut", "doTrace", "doService" )
        );

    public static void appendNodeText( StringBuilder sb, ClassInfo classDesc, MethodDescriptor2 method, SnapshotView snapshot )
    {
        appendNodeTextWithOptions(
            sb, classDesc, method, 0, AggregationLevel.METHOD, true, true, snapshot, false, false, false, null
        );
    }

    /**
     * Same as the full-options variant with abbreviation and line numbers off and linkify on, so
     * appended links are collected into the result.
     */
    public static List<StyledLabelHyperlink> appendNodeTextAndCollect(
        StringBuilder sb,
        ClassInfo classDesc,
        MethodDescriptor2 method,
        int lineNumber,
        AggregationLevel type,
        boolean showArguments,
        boolean showSignature,
        SnapshotView snapshot
    )
    {
        return appendNodeTextWithOptions(
            sb, classDesc, method, lineNumber, type, showArguments, showSignature, snapshot, false, false, true, null
        );
    }

    public static List<StyledLabelHyperlink> appendNodeTextWithOptions(
        StringBuilder sb,
        ClassInfo classDesc,
        MethodDescriptor2 method,
        int lineNumber,
        AggregationLevel type,
        boolean showArguments,
        boolean showSignature,
        SnapshotView snapshot,
        boolean abbreviate,
        boolean showLineNumber,
        boolean linkify,
        List<StyledLabelHyperlink> links
    )
    {
        // The private constructor leaves abbreviatePackage, selectionOnly and arrowDown false, the
        // separator ".", and trimmed true.
        NodeTextOptions opts = new NodeTextOptions( type, showArguments, showSignature, abbreviate, showLineNumber, linkify );
        return appendNodeTextCollecting( opts, sb, classDesc, method, lineNumber, snapshot, links );
    }

    public static List<StyledLabelHyperlink> appendNodeTextByOptions(
        NodeTextOptions opts,
        StringBuilder sb,
        ClassInfo classDesc,
        MethodDescriptor2 method,
        int lineNumber,
        SnapshotView snapshot
    )
    {
        return appendNodeTextCollecting( opts, sb, classDesc, method, lineNumber, snapshot, null );
    }

    public static List<StyledLabelHyperlink> appendNodeTextCollecting(
        NodeTextOptions opts,
        StringBuilder sb,
        ClassInfo classDesc,
        MethodDescriptor2 method,
        int lineNumber,
        SnapshotView snapshot,
        List<StyledLabelHyperlink> links
    )
    {
        // Stays null unless a link is appended; in the reset-counter path it may instead be the
        // caller's links list, passed back unchanged.
        List<StyledLabelHyperlink> f = null;

        NodeKind traceMode = classDesc.getTraceMode();
        String fullName = method.getMethodName();
        if ( traceMode == NodeKind.PAYLOAD_CLASS )
        {
            ExecutionSiteDescriptor exeSite = snapshot.findExecutionSite( method.getClassId() );
            if ( exeSite != null )
            {
                // When getTrackingType returns 1 the prefix reads "started by ", otherwise "called
                // from ", followed by the link built by CallSiteNode.create.
                if ( exeSite.getTrackingType() == 1 )
                    sb.append( "started by " ); else sb.append( "called from " );
                f = appendStyledLabel( sb, CallSiteNode.create( exeSite, snapshot ), null, opts.abbreviate, opts.showLineNumber, links );
            }
            else
            {
                sb.append( formatDisplayName( fullName, opts.abbreviate ) );
                // Payload classes without a known execution site share the
                // plain-name-plus-reset-link rendering of split classes.
                f = appendResetCounterLink( opts, sb, classDesc, links );
            }
        }
        else if ( traceMode == NodeKind.SPLIT_FILTERED_CLASS || traceMode == NodeKind.SPLIT_UNFILTERED_CLASS )
        {
            sb.append( formatDisplayName( fullName, opts.abbreviate ) );
            f = appendResetCounterLink( opts, sb, classDesc, links );
        }
        else if ( traceMode == NodeKind.SPLIT_JAVA_SCRIPT )
        {
            // A null origin gets a fixed placeholder text. When linkify is on and the resolved
            // name differs from the raw name, a show-more link follows.
            String displayName = snapshot.resolveScriptOrigin( fullName, new JavaScriptOriginFilter( opts.abbreviate ) );
            if ( displayName == null )
                sb.append( "Unknown JavaScript Origin" );
            else
            {
                sb.append( displayName );
                if ( opts.abbreviate )
                    sb.append( " " );
                if ( opts.linkify && !Objects.equals(displayName, fullName) )
                    f = appendStyledLabel( sb, new ShowMoreNodeLink(), null, opts.abbreviate, true, links );
            }
        }
        else if ( traceMode == NodeKind.SYNTHETIC_NODE )
        {
            // For synthetic nodes lineNumber carries the node type code, mirroring
            // synthesizedIndex; a value of 0 or less gets the generic label.
            if ( lineNumber > 0 )
                sb.append( SyntheticNodeType.fromCode( (short) lineNumber ).getLabel() );
            else
                sb.append( "<synthetic>" );
        }
        else if ( traceMode == NodeKind.TRUNCATED_TRACES )
            sb.append( fullName );
        else if ( opts.type == AggregationLevel.PACKAGE )
        {
            appendAbbreviatedName( sb, formatDisplayName( fullName, opts.abbreviate ), opts.abbreviatePackage );
        }
        else
        {
            ClassInfo classToUse = classDesc;
            if ( opts.type != AggregationLevel.METHOD )
            {
                // Levels other than METHOD prefer the probe class looked up by the method's class
                // id, and fall back to classDesc when none is found.
                ClassInfo ownerClassNode = findNodeForFrame( method, snapshot );
                if ( ownerClassNode != null )
                    classToUse = ownerClassNode;
            }

            ClassInfo superclass = classToUse.getEnclosingClass();
            // The loader name replaces the class name only if it is present and the class's trace
            // mode is a loader kind.
            boolean useSuperclass = classToUse.getLoaderName() != null && classToUse.getTraceMode().isLoaderKind();

            // At METHOD level only the method is the main text, unless the node is JSP and a
            // loader name applies.
            boolean methodOnly = opts.type == AggregationLevel.METHOD && ( traceMode != NodeKind.JSP || !useSuperclass );

            boolean isNative = classToUse.isNativeLibrary();

            // The class or loader name is written when the node is not method-only, or when
            // showArguments is on. In the method-only case it then becomes the prefix before the
            // separator.
            if ( !methodOnly || opts.showArguments )
            {
                boolean useAbbreviatePackage = opts.abbreviatePackage;
                String name;
                if ( useSuperclass )
                {
                    name = classToUse.getLoaderName();
                    // Loader names are written whole, never abbreviated by package segment.
                    useAbbreviatePackage = false;
                }
                else
                {
                    name = superclass != null ? superclass.getClassName() : classToUse.getDisplayName();
                }

                if ( !isNative )
                {
                    name = formatDisplayName( name, opts.abbreviate );
                    appendAbbreviatedPackage( sb, name, useAbbreviatePackage );
                }
                else
                {
                    // At METHOD level a native name is wrapped in brackets unless it already
                    // starts with "[" and ends with "]", so "libx" becomes "[libx]" and "[libx]"
                    // stays as is.
                    boolean wasJniLibrary = opts.type == AggregationLevel.METHOD && name != null && ( !name.startsWith( "[" ) || !name.endsWith( "]" ) );
                    if ( wasJniLibrary )
                        sb.append( "[" );
                    name = formatDisplayName( name, opts.abbreviate );
                    sb.append( name );
                    if ( wasJniLibrary )
                        sb.append( "]" );
                }
            }
            // trimmed defaults to true, and setTrimmed(false) is the only way to drop the method
            // label. The separator is added only when showArguments has already written a name
            // before it.
            if ( methodOnly && opts.trimmed )
            {
                if ( opts.showArguments )
                    sb.append( opts.separatorFor( isNative ) );
                appendMethodLabel( opts, sb, method, isNative, true, lineNumber );
            }

            // Adds a bracketed suffix with the class name when a loader name or enclosing class
            // replaced it above, except at JEE_SPRING level.
            if ( useSuperclass || superclass != null )
                if ( opts.type != AggregationLevel.JEE_SPRING )
                {
                    sb.append( " [" );
                    String name = formatDisplayName( classToUse.getClassName(), opts.abbreviate );
                    appendAbbreviatedPackage( sb, name, opts.abbreviatePackage );
                    // Inside the brackets the method label is only added for JSP nodes at METHOD
                    // level whose method is not the standard _jspService.
                    if ( opts.trimmed && opts.type == AggregationLevel.METHOD && ( traceMode == NodeKind.JSP && !isJspServiceMethod( method ) ) )
                    {
                        sb.append( opts.separatorFor( isNative ) );
                        appendMethodLabel( opts, sb, method, isNative, methodOnly, lineNumber );
                    }
                    sb.append( "]" );
                }
        }
        return f;
    }

    private static List<StyledLabelHyperlink> appendResetCounterLink( NodeTextOptions opts, StringBuilder sb, ClassInfo classDesc, List<StyledLabelHyperlink> links )
    {
        // Capped classes get a reset link unless the options are selection-only. Otherwise the
        // caller's list is returned untouched.
        if ( classDesc.isCapped() && !opts.isSelectionOnly() )
        {
            sb.append( " " );
            links = appendStyledLabel( sb, new ResetCounterLink(), null, opts.abbreviate, true, links );
        }
        return links;
    }

    public static List<StyledLabelHyperlink> appendStyledLabel( StringBuilder sb, StyledLabelHyperlink link, List<StyledLabelHyperlink> collectedLinks,
                                                                boolean showLineNumber, boolean linkify, List<StyledLabelHyperlink> links )
    {
        // The link goes through StyledLabelUtil.resolveLink together with links before it is
        // recorded or written.
        link = StyledLabelUtil.resolveLink( link, links );
        if ( linkify )
        {
            // Every caller here passes null for collectedLinks, so the result is a new list
            // holding just this link, or null when linkify is off.
            collectedLinks = collectedLinks == null ? new ArrayList<StyledLabelHyperlink>() : collectedLinks;
            collectedLinks.add( link );
        }

        // When both flags are set, the link's style code is written so a styled label can render
        // it as a hyperlink. Otherwise its plain text is written, escaped if the first flag is
        // set.
        if ( showLineNumber && linkify )
            StyledLabelHyperlink.appendStyleCode( link, sb );
        else
            sb.append( formatDisplayName( link.getText(), showLineNumber ) );
        return collectedLinks;
    }

    private static String formatDisplayName( String name, boolean showLineNumber )
    {
        // Callers pass opts.abbreviate as the flag, so names are escaped for styled-label markup
        // exactly when abbreviation is on.
        return showLineNumber ? StyledLabelUtil.escape( name ) : name;
    }

    public static void appendAbbreviatedName( StringBuilder sb, String fullName, boolean abbreviateAllSegments )
    {
        appendAbbreviated( sb, fullName, 1, abbreviateAllSegments );
    }

    public static void appendAbbreviatedPackage( StringBuilder sb, String fullName, boolean abbreviateAllSegments )
    {
        appendAbbreviated( sb, fullName, 2, abbreviateAllSegments );
    }

    // Shortens every dot-separated segment except the last ones to its first character
    private static void appendAbbreviated( StringBuilder sb, String fullName, int segmentsToOmit, boolean abbreviateAllSegments )
    {
        if ( abbreviateAllSegments )
        {
            // With two segments kept, "java.util.concurrent.Executor" becomes
            // "j.u.concurrent.Executor"; with one kept, "j.u.c.Executor". Trailing empty segments
            // are dropped by split.
            String[] segments = fullName.split( "\\." );
            for ( int i = 0; i < segments.length; i++ )
            {
                if ( !segments[i].isEmpty() )
                {
                    // Empty segments add nothing, but their dots are still written, so "a..b"
                    // keeps both dots.
                    if ( i >= segments.length - segmentsToOmit )
                        sb.append( segments[i] );
                    else
                        sb.append( segments[i].charAt( 0 ) );
                }
                if ( i < segments.length - 1 )
                    sb.append( "." );
            }
        }
        else
            sb.append( fullName );
    }

    private static void appendMethodLabel( NodeTextOptions opts, StringBuilder sb, MethodDescriptor2 method, boolean isNative, boolean showLineNumber, int lineNumber )
    {
        sb.append( method.getMethodName() );
        // Verbose arguments come from the method descriptor and are never shown for native frames.
        if ( showLineNumber && opts.showSignature && !isNative )
        {
            sb.append( formatDisplayName( SignatureParser.getVerboseArguments( method.getMethodSignature() ), opts.abbreviate ) );
        }
        // A positive line number adds a suffix such as " (<arrow> line: 42)", with one of two
        // arrow characters chosen by isArrowDown.
        if ( lineNumber > 0 )
        {
            String arrow = opts.isArrowDown() ? "\u2198" : "\u2196";
            sb.append( formatDisplayName( " ("+arrow+" line: ", opts.abbreviate ) );
            sb.append( lineNumber );
            sb.append( ")" );
        }
    }

    public static ClassInfo findNodeForFrame( MethodDescriptor2 method, ClassDescProvider snapshot )
    {
        if ( method == null )
            return null;

        // Returns null for a null method; otherwise it gives whatever the provider holds for the
        // method's class id.
        return snapshot.getProbeClassDesc( method.getClassId() );
    }

    public static boolean isJspServiceMethod( MethodDescriptor2 method )
    {
        // Both the javax and the jakarta servlet namespaces are accepted. The descriptor must
        // match exactly: request and response parameters, void return.
        return method.getMethodName().equals( "_jspService" ) &&
            ( method.getMethodSignature().equals( "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V" ) ||
                method.getMethodSignature().equals( "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V" ) );
    }

    public static boolean isServletServiceMethod( MethodDescriptor2 method )
    {
        // Requires one of the HTTP handler names from servletMethodNames together with the
        // request-response void descriptor in either namespace.
        return ( method.getMethodSignature().equals( "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V" ) ||
            method.getMethodSignature().equals( "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V" ) ) &&
            servletMethodNames.contains( method.getMethodName() );
    }

    public static boolean isDoFilterMethod( MethodDescriptor2 method )
    {
        // Matches doFilter by name and the exact three-parameter void descriptor in the javax or
        // jakarta namespace.
        return method.getMethodName().equals( "doFilter" ) &&
            ( method.getMethodSignature().equals( "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V" ) ||
                method.getMethodSignature().equals( "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V" ) );
    }

    public static short synthesizedIndex( MethodDescriptor2 method, int lineNumber )
    {
        // Gives lineNumber cast to short only for nodes whose class is in synthetic trace mode,
        // which is the code appendNodeTextCollecting reads back. Other nodes, and a null method or
        // class, give 0.
        if ( method != null && method.getClassInfo() != null && method.getClassInfo().getTraceMode() == NodeKind.SYNTHETIC_NODE )
            return (short) lineNumber;
        else
            return 0;
    }

    /**
     * Mutable rendering settings with chainable setters. All fields are primitives, enums or
     * strings, so a shallow copy is independent of its source.
     */
    public static class NodeTextOptions
        implements Cloneable
    {
        AggregationLevel type = AggregationLevel.METHOD;
        boolean showArguments;
        boolean showSignature;
        boolean abbreviate;
        boolean showLineNumber;
        boolean linkify;
        boolean abbreviatePackage;
        boolean selectionOnly;
        boolean arrowDown;
        String separator = ".";
        /**
         * When false, appendNodeTextCollecting writes no method label for method-only nodes or
         * inside the JSP bracket suffix.
         */
        private boolean trimmed = true;
        private TimeScale nameStyle = TimeScale.AUTOMATIC;

        private NodeTextOptions( AggregationLevel type, boolean showArguments, boolean showSignature,
                                 boolean abbreviate, boolean showLineNumber, boolean linkify )
        {
            this.type = type;
            this.showArguments = showArguments;
            this.showSignature = showSignature;
            this.abbreviate = abbreviate;
            this.showLineNumber = showLineNumber;
            this.linkify = linkify;
        }

        public NodeTextOptions()
        {
        }

        public NodeTextOptions setType( AggregationLevel type ) { this.type = type; return this; }
        public NodeTextOptions setShowArguments( boolean showArguments ) { this.showArguments = showArguments; return this; }
        public NodeTextOptions setShowSignature( boolean showSignature ) { this.showSignature = showSignature; return this; }
        public NodeTextOptions setAbbreviate( boolean abbreviate ) { this.abbreviate = abbreviate; return this; }
        public NodeTextOptions setArrowDown( boolean down ) { this.arrowDown = down; return this; }
        public NodeTextOptions setShowLineNumber( boolean showLineNumber ) { this.showLineNumber = showLineNumber; return this; }
        public NodeTextOptions setLinkify( boolean linkify ) { this.linkify = linkify; return this; }
        public NodeTextOptions setAbbreviatePackage( boolean abbreviatePackage ) { this.abbreviatePackage = abbreviatePackage; return this; }
        public NodeTextOptions setSeparator( String separator ) { this.separator = separator; return this; }
        public NodeTextOptions setTrimmed( boolean b ) { this.trimmed = b; return this; }
        public NodeTextOptions setSelectionOnly( boolean selectionOnly ) { this.selectionOnly = selectionOnly; return this; }
        public NodeTextOptions setNameStyle (TimeScale nameStyle) {this.nameStyle = nameStyle; return this; }

        public AggregationLevel getType() { return type; }
        public boolean isShowArguments() { return showArguments; }
        public boolean isShowSignature() { return showSignature; }
        public boolean isAbbreviate() { return abbreviate; }
        public boolean isArrowDown() { return arrowDown; }
        public boolean isShowLineNumber() { return showLineNumber; }
        public boolean isLinkify() { return linkify; }
        public boolean isAbbreviatePackage() { return abbreviatePackage; }
        public boolean isSelectionOnly() { return selectionOnly; }

        public String separatorFor( boolean isNative )
        {
            // Native frames swap the default "." for a space, giving "[libx] fn" instead of
            // "[libx].fn". A custom separator is always kept.
            if ( isNative && ".".equals( separator ) )
                return " ";
            else
                return separator;
        }

        public TimeScale getNameStyle() {
            return nameStyle;
        }

        public NodeTextOptions copy()
        {
            try
            {
                // Object.clone succeeds because the class implements Cloneable, so the catch is
                // not reached in practice.
                return (NodeTextOptions) super.clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new RuntimeException( e );
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            // Both copying routes end in Object.clone through copy, so they yield equal results.
            return copy();
        }
    }
}
