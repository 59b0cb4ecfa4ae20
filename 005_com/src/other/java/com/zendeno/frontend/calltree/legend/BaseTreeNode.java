/*
 * Tree node record that resolves its icon lazily through a shared NodeIcons cache and writes
 * export attributes describing its class and method. Subclasses supply the node data, method info,
 * tree model, grouping level, descriptor and label, while the defaults report no secondary icon,
 * not highlighted, not special, not collapsed and indent 0. The icon is created on the first
 * getIcon call and kept, so later changes to those inputs do not change it.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.frontend.d.display.NodeTextBuilder;

import java.util.Map;

import javax.swing.Icon;

public abstract class BaseTreeNode
	extends ProfileRecord
	implements AttributeProvider
{
	
	/**
	 * Static, so all nodes share one cache.
	 */
	private static final NodeIcons<Object> ICON_CACHE = new NodeIcons<Object>();
	
	private Icon icon;
	
	public Icon getIcon() {
		if (this.icon == null) {
			this.icon = this.createIcon();
		}
		
		return this.icon;
	}
	
	protected Icon createIcon() {
		// Passes false and null for two of the resolver's arguments and takes the rest from this
		// node.
		return ICON_CACHE.resolveIcon(getNodeData(), getMethodInfo(), getGroupKind(), isCollapsed(), false, getIndent(), null, getFilterKind());
	}
	
	public Icon getSecondaryIcon() {
		return null;
	}
	
	public boolean isSpecialIcon(Icon icon) {
		// Compares by identity against the three shared icons, so only those exact instances
		// count.
		return icon == NodeIcons.methodIcon ||
			icon == NodeIcons.classIcon ||
			icon == NodeIcons.packageIcon;
	}
	
	public boolean isHighlighted() {
		return false;
	}
	
	public abstract ClassInfo getNodeData();
	
	public abstract MethodDescriptor2 getMethodInfo();
	
	public abstract SessionConfig2 getTreeModel();
	
	public abstract ClassDescProvider getValueType();
	
	protected abstract SnapshotView getFilterKind();
	
	protected abstract AggregationLevel getGroupKind();
	
	protected abstract String getLabel3();
	
	public boolean isCollapsed() {
		return false;
	}
	
	public short getIndent() {
		return 0;
	}
	
	@Override
	public void addAttributes(Map<String, String> attributes) {
		// A node without data writes no attributes.
		if (getNodeData() == null) {
			return;
		}
		
		ClassInfo node = getNodeData();
		MethodDescriptor2 method = getMethodInfo();
		
		if (node.getTraceMode() == NodeKind.CUMULATION_CLASS) {
			AggregationLevel level = this.getGroupKind();
			// For cumulated nodes the level's own key holds the method name; for class and
			// JEE/Spring grouping the frame's node, when found, replaces the node used for the
			// original names.
			attributes.put(level.getKey(), method.getMethodName());
			
			ClassInfo viewNode = node;
			
			if (level == AggregationLevel.CLASS || level == AggregationLevel.JEE_SPRING) {
				ClassInfo n = NodeTextBuilder.findNodeForFrame(method, this.getFilterKind());
				
				if (n != null) {
					viewNode = n;
				}
			}
			
			this.addOriginalNames(attributes, viewNode);
		} else if ((node.getTraceMode() == NodeKind.PAYLOAD_CLASS && method.hasPayload()) || node.getTraceMode() == NodeKind.SPLIT_JAVA_SCRIPT) {
			// Payload and split script nodes write the composed node text as methodName, with no
			// signature and no original names.
			StringBuilder b = new StringBuilder();
			NodeTextBuilder.appendNodeText(b, node, method, this.getFilterKind());
			
			attributes.put("class", node.getClassName());
			attributes.put("methodName", b.toString());
		} else {
			attributes.put("class", node.getClassName());
			attributes.put("methodName", method.getMethodName());
			attributes.put("methodSignature", method.getMethodSignature());
			
			this.addOriginalNames(attributes, node);
		}
	}
	
	private void addOriginalNames(Map<String, String> attributes, ClassInfo viewNode) {
		// originalName is written only when a loader name exists and the trace mode counts as
		// named.
		if (viewNode.getLoaderName() != null && viewNode.getTraceMode().isNamed()) {
			attributes.put("originalName", viewNode.getLoaderName());
		}
		
		if (viewNode.getEnclosingClass() != null) {
			attributes.put("originalClass", viewNode.getEnclosingClass().getClassName());
		}
	}
	
	@Override
	public String getElementName() {
		return "node";
	}
	
	@Override
	public boolean hasLeafAttribute() {
		return true;
	}
	
	public boolean isSpecial() {
		return false;
	}
	
	public boolean isFirstLevel() {
		// True only when the parent is the root, meaning the parent itself has no parent.
		return this.getParent() != null && this.getParent().getParent() == null;
	}
	
}
