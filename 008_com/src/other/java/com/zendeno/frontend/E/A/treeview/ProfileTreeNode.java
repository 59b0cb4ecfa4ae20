/*
 * Base for profile tree nodes that build their icon and their XML attributes from abstract
 * accessors for class info, method descriptor, event type and probe kind. The icon is built
 * through one static CallTreeIcons factory on first request and then cached. putAttributes writes
 * export attributes for the tag "node" and picks one of three layouts by node kind. Nodes report
 * themselves as leaves, not collapsible and not expanded by default, unless a subclass overrides
 * these.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.views.common.NodeLabelFormatter;
import com.zendeno.model.FilterSettings;
import com.sylanex.ui.widgets.node.TreeNodeBase;

import java.util.Map;

import javax.swing.Icon;

public abstract class ProfileTreeNode extends TreeNodeBase implements XmlNode {

	/**
	 * Static, so every node shares the same icon factory.
	 */
	private static final CallTreeIcons<Object> iconFactory = new CallTreeIcons<Object>();

	private Icon icon;

	public Icon getIcon() {
		// Caches the first result. A null result would be rebuilt on every call.
		if (icon == null) {
			icon = createIcon();
		}
		return icon;
	}

	protected Icon createIcon() {
		return iconFactory.getIcon(getClassInfo(), getMethodDescriptor(), getEventType(), isBold(), 
				getIconStyle(), null, getProbeKind());
	}

	public Icon getOverlayIcon() {
		return null;
	}

	public boolean isDefaultIcon(Icon icon) {
		// Compares by reference against the three constants, so only those exact instances count
		// as default icons.
		return icon == CallTreeIcons.CALL_METHOD || icon == CallTreeIcons.CALL_CLASS || icon == CallTreeIcons.CALL_PACKAGE;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public boolean isCollapsible() {
		return false;
	}

	public abstract CallNodeData getClassInfo();
	public abstract ClassInfo getMethodDescriptor();
	public abstract FilterSettings getProbeTypeInfo();
	protected abstract ResponseCache getProbeKind();
	protected abstract AggregationLevel getEventType();
	protected abstract String getLabel();

	protected boolean isBold() {
		return false;
	}

	public short getIconStyle() {
		return 0;
	}

	@Override
	protected boolean isExpandedByDefault() {
		return false;
	}

	@Override
	public void putAttributes(Map<String, String> attrs) {
		// Nodes without class info add no attributes.
		if (getClassInfo() != null) {
			CallNodeData classInfo = getClassInfo();
			ClassInfo methodDescriptor = getMethodDescriptor();
			// Cumulation nodes store only the method name, under the event type's key.
			if (classInfo.getKind() == NodeKind.CUMULATION_CLASS) {
				attrs.put(getEventType().getKey(), methodDescriptor.getMethodName());
			} else if (classInfo.getKind() == NodeKind.PAYLOAD_CLASS && methodDescriptor.getMethodName().startsWith("C1:")) {
				StringBuilder nodeLabel = new StringBuilder();
				NodeLabelFormatter.appendLabel(nodeLabel, classInfo, methodDescriptor, 0, AggregationLevel.METHOD, true, true, getProbeKind());
				
				attrs.put("class", classInfo.getClassName());
				attrs.put("methodName", nodeLabel.toString());
			} else {
				attrs.put("class", classInfo.getClassName());
				attrs.put("methodName", methodDescriptor.getMethodName());
				attrs.put("methodSignature", methodDescriptor.getMethodSignature());
				// The original name is added only when one exists and the kind reports itself as
				// renamed.
				if (classInfo.getGenericName() != null && classInfo.getKind().isRenamed()) {
					attrs.put("originalName", classInfo.getGenericName());
				}
			}
		}
	}
	
	@Override
	public String getTagName() {
		return "node";
	}
}
