/*
 * Base of call tree nodes that supplies the icon, default flags and the filter properties built
 * from the node's class and method data. The icon comes from one shared NodeIcons, built from
 * class, method, node type, overlay flag, spacing and icon set, and is then cached. fillProperties
 * chooses its attribute keys by the class's provenance. Subclasses supply the data accessors.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.layout.LayoutNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDataSource;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.settings.SessionConfig;

import java.util.Map;

import javax.swing.Icon;

/**
 * A method tree node holds all data for a single node in a method tree.
 */
public abstract class MethodTreeNode extends LayoutNode implements FilterNode {

    /**
     * One instance shared by all nodes.
     */
    private static final NodeIcons<Object> nodeIcons = new NodeIcons<Object>();
    /**
     * Filled on the first getIcon call and never reset here, so later changes to the inputs do not
     * change the icon.
     */
    private Icon cachedIcon;

    public Icon getIcon() {
        if (cachedIcon == null) {
            cachedIcon = createIcon();
        }
        return cachedIcon;
    }

    protected Icon createIcon() {
        return nodeIcons.getNodeIcon(getClassInfo(), getMethodInfo(), getNodeType(), isOverlayEnabled(), getIconSpacing(), null, getIconSet());
    }

    public Icon getOverlayIcon() {
        return null;
    }

    public boolean isSpecialIcon(Icon icon) {
        // Compares by identity with the three shared NodeIcons icons; NodeIcon uses this in
        // needsSelectedOverlay.
        return icon == NodeIcons.methodIcon || icon == NodeIcons.classIcon || icon == NodeIcons.packageIcon;
    }

    public boolean isFiltered() {
        return false;
    }

    public abstract ClassData getClassInfo();

    public abstract MethodInfo2 getMethodInfo();

    public abstract SessionConfig getSettings();

    public abstract ClassDataSource getVisibility();

    protected abstract ProfileSource getIconSet();

    protected abstract AggregationLevel getNodeType();

    protected abstract String getNodeLabel();

    public boolean isOverlayEnabled() {
        return false;
    }

    public short getIconSpacing() {
        return 0;
    }

    @Override
    protected boolean isLayoutEnabled() {
        return false;
    }

    @Override
    public void fillProperties(Map<String, String> attributes) {
        // A node without class data adds nothing.
        if (getClassInfo() != null) {
            ClassData classInfo = getClassInfo();
            MethodInfo2 methodInfo = getMethodInfo();
            // A cumulated class gives one entry, keyed by the node type's attribute name, with the
            // method name as its value.
            if (classInfo.getProvenance() == NodeKind.CUMULATION_CLASS) {
                attributes.put(getNodeType().getAttributeName(), methodInfo.getMethodName());
            } else if (classInfo.getProvenance() == NodeKind.PAYLOAD_CLASS && methodInfo.hasPayload() || classInfo.getProvenance() == NodeKind.SPLIT_JAVA_SCRIPT) {
                StringBuilder b = new StringBuilder();
                StackFrameRenderer.appendFrame(b, classInfo, methodInfo, getIconSet());
                attributes.put("class", classInfo.getClassName());
                attributes.put("methodName", b.toString());
            } else {
                attributes.put("class", classInfo.getClassName());
                attributes.put("methodName", methodInfo.getMethodName());
                attributes.put("methodSignature", methodInfo.getMethodSignature());
                // originalName is added only when a source name exists and the provenance reports
                // that it has an original name.
                if (classInfo.getSourceName() != null && classInfo.getProvenance().hasOriginalName()) {
                    attributes.put("originalName", classInfo.getSourceName());
                }
            }
        }
    }

    @Override
    public String getKind() {
        return "node";
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    public boolean isLeafNode() {
        return false;
    }

    public boolean isRootChild() {
        // True for children of the tree root, which are the top visible rows when the root is
        // hidden, as in AbstractTreePanel.
        return getParent() != null && getParent().getParent() == null;
    }

}
