/*
 * A call tree node that carries a label, an icon, a tooltip and optional attributes instead of
 * measured values. Nodes merge when their labels are equal.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.CallTreeNode;

import java.util.Map;

import javax.swing.Icon;

public class LabelledItem extends CallTreeNode {
	private String label;
	private Icon icon;
	private String tooltip;
	private Map<String, String> attributes;

	public LabelledItem(String label, Icon icon, String tooltip, Map<String, String> attributes) {
		super(0L, (short) 0);
		this.label = label;
		this.icon = icon;
		this.tooltip = tooltip;
		this.attributes = attributes;
	}
	
	public String getLabel() {
		return label;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * Two items merge, and count as the same key, when their labels are equal text, whatever their
	 * icons, tooltips or attributes.
	 */
	@Override
	public boolean isMergeable(CallTreeNode node) {
		return node instanceof LabelledItem && ((LabelledItem) node).label.equals(label);
	}
	
	@Override
	public boolean sameKey(CallTreeNode node) {
		return isMergeable(node);
	}

	public String getTooltip() {
		return tooltip;
	}
	
	/**
	 * Copies this item's attributes into p, replacing any equal keys. Does nothing when no
	 * attributes were given.
	 */
	public void addAttributes(Map<String, String> p) {
		if (attributes != null)
			p.putAll(attributes);
	}
}
