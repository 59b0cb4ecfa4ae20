/*
 * Box of the flame graph for one call-tree node, linked to its parent box and to the layout that
 * owns it. Its labels come from the method descriptor found in the session store by the node's
 * method id. They are formatted with the layout's run config and, for the full label, the
 * profiling settings. The short and full labels are cached after first use, and boxes sort by
 * their short label.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.boxgraph.GraphBox;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.source.data.SessionListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.stacktrace.StackFrameFormatter;
import com.zendeno.frontend.views.analysis.nodeinfo.NodeInfoSource;
import com.zendeno.frontend.analysis.view.FlameGraphLayout;
import com.zendeno.model.settings.ProfilingSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the flame graph for a {@link CallTreeNode}.
 */
public class FlameNode extends GraphBox implements NodeInfoSource, Comparable {

    /**
     * Call-tree node this box draws. Its method id is the key into the session store, and its line
     * number goes into every formatted name.
     */
    private CallTreeNode frame;
    /**
     * Box of the calling frame; null for a box with no parent. It is used only to compare method
     * names.
     */
    private FlameNode parent;
    private FlameGraphLayout owner;
    /**
     * Short label, cleared by clearCache.
     */
    private String cachedName;
    /**
     * Full label, built on the first getFullLabel call from the profiling settings in effect at
     * that moment.
     */
    private String cachedFullName;

    public FlameNode(float width, float height, CallTreeNode frame,
                    Color border, FlameNode parent, FlameGraphLayout owner) {
        super(width, height, border);

        this.frame = frame;
        this.parent = parent;
        this.owner = owner;
    }

    @Override
    public CallTreeNode getCallTreeNode() {
        return this.frame;
    }

    @Override
    public List<ObjectLocation> getPath() {
        List<ObjectLocation> list = new ArrayList<>();

        CallTreeNode node = frame;
        // The walk stops at the node with no parent, so that top node is left out. For frames root
        // -> a -> b, a box for b yields [b, a].
        while (node.getParent() != null) {
            list.add(new ObjectLocation(node.getMethodId(), node.getLineNumber()));
            node = node.getParent();
        }
        return list;
    }

    @Override
    public String getLabel() {
        // The short label always shows parameters, class, abbreviations and line numbers, and
        // never links.
        if (cachedName == null) {
            cachedName = formatName(true /*showParameters*/, true /*showClass*/,
                            true /*abbreviation*/, false /*useLinks*/, true /*showLineNumbers*/);
        }

        return cachedName;
    }

    @Override
    public String getFullLabel() {
        if (cachedFullName == null) {
            ProfilingSettings psd = owner.getProfileSettings();
            cachedFullName = formatName(psd.isShowParameters() /*showParameters*/, true /*showClass*/,
                            psd.isAbbreviate() /*abbreviation*/, psd.isUseLinks() /*useLinks*/, true /*showLineNumbers*/);
        }

        return cachedFullName;
    }

    @Override
    public GraphBox.StyledText getStyledText() {
        StringBuilder builder = new StringBuilder();

        // Signature without class or line numbers; the class may still appear, because showing
        // parameters turns on qualified names.
        String methodSignature = formatName(true /*showParameters*/, false /*showClass*/,
                        true /*abbreviation*/, false /*useLinks*/, false /*showLineNumbers*/);
        AggregationLevel runConfig = owner.getRunConfig();
        List ranges = new ArrayList<>();

        // At package level the signature is plain text. Otherwise it is split at its last dot. For
        // Foo.bar() the builder gets "Foo." and a line break, then "bar()" through appendText so
        // that it is recorded in ranges, then another line break. Text with no dot goes entirely
        // through appendText.
        if (runConfig == AggregationLevel.PACKAGE) {
            builder.append(methodSignature);
        }
        else {
            int dotPos = methodSignature.lastIndexOf(".");
            if (dotPos > -1) {
                builder.append(methodSignature, 0, dotPos);
                builder.append(".");
                builder.append("\n");
                GraphBox.StyledText.appendText(methodSignature.substring(dotPos + 1),
                                ranges, builder);
                builder.append("\n");
            }
            else {
                GraphBox.StyledText.appendText(methodSignature, ranges, builder);
            }
        }

        ClassDescriptor2 methodInfo = getMethodInfo();
        // Only at method level, for a method whose kind is NONE, the text gets " ." and the short
        // name with its line number.
        if (runConfig == AggregationLevel.METHOD && methodInfo != null &&
                        methodInfo.getKind() == EntryKind.NONE) {
            builder.append(" .");
            builder.append(formatName(false /*showParameters*/, false /*showClass*/,
                            true /*abbreviation*/, false /*useLinks*/, true /*showLineNumbers*/));
        }

        return new GraphBox.StyledText(builder.toString(), ranges);
    }

    private String formatName(boolean showParameters, boolean showClass, boolean abbreviation,
                    boolean useLinks, boolean showLineNumbers) {
        StringBuilder builder = new StringBuilder();

        // With no stack entry or descriptor the result is an empty string.
        MethodDescriptor2 ce = getStackEntry();
        if (ce != null) {
            ClassDescriptor2 methodInfo = ce.getDescriptor();
            if (methodInfo != null) {
                // The name is qualified when parameters are shown, or when the class is shown and
                // the method name differs from the parent's, since && binds tighter than ||.
                StackFrameFormatter.appendFormattedNodeWithLinks(new StackFrameFormatter.FormatOptions()
                                .setNameFormat(owner.getRunConfig())
                                .setQualified(showParameters || showClass && !isSameMethodAsParent(methodInfo))
                                .setAbbreviate(abbreviation)
                                .setUseLinks(useLinks)
                                .setShowLineNumbers(showLineNumbers), builder, methodInfo, ce,
                                frame.getLineNumber(), getFrameStore(), null);
            }
        }

        return builder.toString();
    }

    private SessionListener getFrameStore() {
        return owner.getFrontendInstance().getStore();
    }

    public MethodDescriptor2 getStackEntry() {
        // The store lookup may return null; callers check for it.
        return getFrameStore().getCallInfo(frame.getMethodId());
    }

    public ClassDescriptor2 getMethodInfo() {
        MethodDescriptor2 ce = getStackEntry();
        if (ce != null) {
            return ce.getDescriptor();
        }
        return null;
    }

    /**
     * Returns {@code true} if the method of this node has the same name as the method
     * of the parent node.
     */
    private boolean isSameMethodAsParent(ClassDescriptor2 methodInfo) {
        // A box with no parent or a CUMULATION_CLASS method never counts as the same. Only names
        // are compared, not classes or signatures.
        if (parent == null || methodInfo.getKind() == EntryKind.CUMULATION_CLASS) {
            return false;
        }

        ClassDescriptor2 parentMethodInfo = parent.getMethodInfo();
        if (parentMethodInfo == null) {
            return false;
        }

        return methodInfo.getName().equals(parentMethodInfo.getName());
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // Only the short label is reset; the full label keeps its first value.
        cachedName = null;
    }

    public int compareByName(FlameNode other) {
        return getLabel().compareTo(other.getLabel());
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything other than a FlameNode throws
        // ClassCastException.
        return compareByName((FlameNode) o);
    }

}
