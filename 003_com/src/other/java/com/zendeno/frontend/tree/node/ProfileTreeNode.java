/*
 * Base class for profiling tree nodes. It provides a lazily built icon, defaults for the flags
 * NodeRenderIcon reads (pinned, highlighted, dimmed, badge) and the attributes written for XML
 * export. Subclasses supply the class info, method reference, source configuration, probe context,
 * grouping level and label.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.TintableIcon;
import com.zendeno.config.AgentConfig;
import com.zendeno.core.calltree.ClassDescriptor2;
import com.zendeno.core.calltree.MethodRef;
import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.core.model.session.ProbeResult;
import com.zendeno.core.model.session.SnapshotSource;
import com.zendeno.frontend.view.tree.TreeNodeNames;

import java.util.Map;

import javax.swing.Icon;

public abstract class ProfileTreeNode extends PayloadBase implements XmlNode {
    /**
     * A single icon factory is shared by all nodes.
     */
    private static final TreeIcons<Object> iconFactory = new TreeIcons<>();

    private TintableIcon icon;

    public TintableIcon getIcon() {
        // The icon is built on first use and then cached; while the context is null nothing is
        // cached and a later call tries again. Dimmed state and depth are therefore read only
        // once, when the icon is built.
        if (icon == null && getContext() != null) {
            icon = createIcon();
        }
        return icon;
    }

    protected TintableIcon createIcon() {
        return iconFactory.createIcon(getNodeInfo(),  getMethodDescriptor(), getGroupType(), isDimmed(), false, getDepth(), null, getContext());
    }

    public Icon getBadgeIcon() {
        return null;
    }

    public static boolean isSpecialIcon(Icon baseIcon) {
        // Compares by identity with the three shared category icons, so only those exact instances
        // match.
        return baseIcon == TreeIcons.PACKAGE_ICON || baseIcon == TreeIcons.CLASS_ICON || baseIcon == TreeIcons.METHOD_ICON;
    }

    public abstract ClassDescriptor2 getNodeInfo();

    public boolean isHighlighted() {
        return false;
    }

    public abstract MethodRef getMethodDescriptor();

    public abstract AgentConfig getSource();

    public abstract SnapshotSource getDataType();

    protected abstract ProbeResult getContext();

    protected abstract AggregationLevel getGroupType();

    protected abstract String getLabel();

    public boolean isDimmed() {
        return false;
    }

    public short getDepth() {
        return 0;
    }

    @Override
    public void fillAttributes(Map<String, String> attributes) {
        // A node without class info writes no attributes.
        if (getNodeInfo() != null) {
            ClassDescriptor2 objectInfo = getNodeInfo();
            MethodRef methodDescriptor = getMethodDescriptor();
            // For cumulation nodes, the grouped name sits in the method name and is stored under
            // the grouping level's own attribute name. At class or JEE/Spring grouping, the
            // original names come from the class resolved in the context, falling back to the
            // node's own info when it cannot be resolved.
            if (objectInfo.getType() == com.zendeno.core.calltree.NodeType.CUMULATION_CLASS) {
                AggregationLevel groupType = getGroupType();
                attributes.put(groupType.getAttributeName(), methodDescriptor.getMethodName());
                ClassDescriptor2 preferredInfo = objectInfo;
                if (groupType == AggregationLevel.CLASS || groupType == AggregationLevel.JEE_SPRING) {
                    preferredInfo = TreeNodeNames.resolveClass(methodDescriptor, getContext());
                    if (preferredInfo == null) {
                        preferredInfo = objectInfo;
                    }
                }
                putOriginalNames(attributes, preferredInfo);
            } else if ((objectInfo.getType() == com.zendeno.core.calltree.NodeType.PAYLOAD_CLASS && methodDescriptor.isComposite()) ||
                       objectInfo.getType() == com.zendeno.core.calltree.NodeType.SPLIT_JAVA_SCRIPT) {
                // Composite payload methods and split script nodes get a method name composed by
                // TreeNodeNames, and no signature or original names are written for them.
                StringBuilder sb = new StringBuilder();
                TreeNodeNames.appendMethodName(sb, objectInfo, methodDescriptor, getContext());

                attributes.put("class", objectInfo.getClassName());
                attributes.put("methodName", sb.toString());
            } else {
                // Every other node gets its class, method name and signature, plus any original
                // names.
                attributes.put("class", objectInfo.getClassName());
                attributes.put("methodName", methodDescriptor.getMethodName());
                attributes.put("methodSignature", methodDescriptor.getMethodSignature());
                putOriginalNames(attributes, objectInfo);
            }
        }
    }

    private void putOriginalNames(Map<String, String> attributes, ClassDescriptor2 objectInfo) {
        // The original name is written only when it is set and the node type allows one; the
        // original class is written whenever it is present.
        if (objectInfo.getOriginalName() != null && objectInfo.getType().hasOriginalName()) {
            attributes.put("originalName", objectInfo.getOriginalName());
        }
        if (objectInfo.getOriginalClass() != null) {
            attributes.put("originalClass", objectInfo.getOriginalClass().getClassName());
        }
    }

    @Override
    public String getNodeType() {
        return "node";
    }

    @Override
    public boolean isLabelled() {
        return true;
    }

    public boolean isPinned() {
        return false;
    }

    public boolean isTopLevel() {
        // True for children of the root, which NodeTreePanel keeps hidden.
        return getParent() != null && getParent().getParent() == null;
    }
}
