/*
 * One rectangle of a flame graph, tying an x position, width and color to a call tree frame and to
 * the rectangle of its parent. Names are resolved lazily: the frame's method id is looked up in
 * the layout's method mapping. NameFormatter then builds the text using flags for package, class,
 * parameter names and signature. Two strings are cached: a full name used for sorting, and a title
 * that follows the layout's name settings. The rich text form is rebuilt on every call.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.welneria.framework.gui.flame.TrackItem;
import com.zendeno.backend.naming.NameSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.config.mapping.MethodMappingProvider;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.display.base.NameFormatter;
import com.zendeno.frontend.views.calls.details.FrameSource;
import com.zendeno.frontend.backtrace.view.SegmentLayout;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class FlameGraphNode extends TrackItem implements FrameSource, Comparable {
    private CallTreeNode2 frame;
    private FlameGraphNode parent;
    private SegmentLayout context;
    /**
     * Full-name cache, filled by getName and cleared on click.
     */
    private String cachedLabel;
    /**
     * Title cache, filled on the first getLabel call from the name settings current at that time.
     */
    private String cachedTitle;

    public FlameGraphNode(final float x, final float width, final CallTreeNode2 frame, final Color bg,
            final FlameGraphNode parent, final SegmentLayout context) {
        super(x, width, bg);

        this.frame = frame;
        this.parent = parent;
        this.context = context;
    }

    @Override
    public CallTreeNode2 getFrame() {
        return frame;
    }

    @Override
    public List<FrameLocation> getStackTrace() {
        // Collected from this frame up toward the root, innermost first. The frame with no parent
        // is left out, so a root-level node yields an empty list; FlameGraphPanel.restore reverses
        // this order.
        final List<FrameLocation> trace = new ArrayList<FrameLocation>();

        CallTreeNode2 currentFrame = frame;
        while (currentFrame.getParent() != null) {
            trace.add(new FrameLocation(currentFrame.getMethodId(), currentFrame.getLineNumber()));
            currentFrame = currentFrame.getParent();
        }

        return trace;
    }

    @Override
    public String getName() {
        if (cachedLabel == null) {
            // Always shows package, class and signature but no parameter names, so the sort order
            // does not depend on the display settings.
            cachedLabel = formatName(true, true, true, false, true);
        }
        return cachedLabel;
    }

    @Override
    public String getLabel() {
        if (cachedTitle == null) {
            NameSettings info = context.getSettingsSource();
            cachedTitle = formatName(info.isShowPackage(), true, info.isShowClass(), info.isShowParameterNames(), true);
        }
        return cachedTitle;
    }

    @Override
    public TrackItem.RichText toRichText() {
        final StringBuilder text = new StringBuilder();

        // Shows package and class but no signature, so the text after the last dot is the final
        // name part, which is styled below.
        final String label = formatName(true, false, true, false, false);
        final AggregationLevel level = context.getNodeSource();

        ArrayList ranges = new ArrayList<>();
        if (level == AggregationLevel.PACKAGE) {
            text.append(label);
        } else {
            // Example outside PACKAGE level: "a.B.run" becomes "a.B." plus newline, then "run"
            // styled, then another newline.
            int dot = label.lastIndexOf(".");
            if (dot > -1) {
                text.append(label, 0, dot);
                text.append(".\n");
                RichText.appendStyled(label.substring(dot + 1), ranges, text);
                text.append("\n");
            } else {
                RichText.appendStyled(label, ranges, text);
            }
        }

        final ClassRecord type = getMethod();
        // Only at METHOD level, and only when the class has cumulation mode NONE, a second form
        // with class and signature but no package is appended after " .".
        if (level == AggregationLevel.METHOD && type != null && type.getCumulationMode() == FrameType.NONE) {
            text.append(" .");
            text.append(formatName(false, false, true, false, true));
        }

        return new TrackItem.RichText(text.toString(), ranges);
    }

    private String formatName(final boolean showPackage, final boolean hidePackage, final boolean showClass, final boolean showParameterNames, final boolean showSignature) {
        final StringBuilder label = new StringBuilder();

        final FrameRef node = getNodeData();
        if (node != null) {
            final ClassRecord type = node.getClassDesc();
            if (type != null) {
                // This local shadows the layout field, which is why the options below reach the
                // layout as this.context.
                final MethodMappingProvider context = getProfileContext();
                NameFormatter.format(
                        new NameFormatter.Options()
                        .setAggregationLevel(this.context.getNodeSource())
                        .setShowPackage(showPackage || hidePackage && !isSameClass(type))
                        .setShowClass(showClass)
                        .setShowParameterNames(showParameterNames)
                        .setShowSignature(showSignature),
                        label, type, node, frame.getLineNumber(), context, null);
            }
        }

        return label.toString();
    }

    private MethodMappingProvider getProfileContext() {
        return context.getFrontendRef().getMethodMapping();
    }

    private FrameRef getNodeData() {
        // The table entry is cast to FrameRef; callers check for a null result.
        return (FrameRef) getProfileContext().getMethodTable().getMethod(frame.getMethodId());
    }

    private ClassRecord getMethod() {
        final FrameRef node = getNodeData();
        if (node != null) {
            return node.getClassDesc();
        } else {
            return null;
        }
    }

    private boolean isSameClass(final ClassRecord type) {
        // Without a parent, or for a class with cumulation mode CUMULATION_CLASS, the result is
        // always false, so the package stays visible.
        if (parent != null && type.getCumulationMode() != FrameType.CUMULATION_CLASS) {
            ClassRecord nodeType = parent.getMethod();
            if (nodeType == null) {
                return false;
            }
            return type.getClassName().equals(nodeType.getClassName());
        }
        return false;
    }

    @Override
    public void onClick() {
        super.onClick();
        // Only the full-name cache is reset; the title cache is kept.
        cachedLabel = null;
    }

    public int compareByName(FlameGraphNode o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast without a check, so comparing with anything but a FlameGraphNode
        // throws ClassCastException.
        return compareByName(((FlameGraphNode) o));
    }
}
