/*
 * A call-tree entry with a label, icon, hint and optional extra properties, built with zero
 * arguments to the base node. Two entries are the same, and match, when their labels are equal.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.IconResource;
import com.zendeno.core.nodes.CallTreeNode;

import java.util.Map;

public class NamedEntry extends CallTreeNode
{
	private String label;
	private IconResource icon;
	private String hint;
	private Map<String, String> properties;

	public NamedEntry(String label, IconResource icon, String hint, Map<String, String> properties) {
		super(0L, (short) 0);
		this.label = label;
		this.icon = icon;
		this.hint = hint;
		this.properties = properties;
	}
	
	public String getLabel() {
		return label;
	}
	
	public IconResource getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public boolean isSameAs(CallTreeNode node) {
		// equals is called on this entry's label, so a null label throws here.
		return node instanceof NamedEntry && ((NamedEntry) node).label.equals(label);
	}

	@Override
	public boolean matches(CallTreeNode node) {
		return isSameAs(node);
	}
	
	public String getHint() {
		return hint;
	}
	
	public void copyPropertiesInto(Map<String, String> wholeVM) {
		// A null properties map adds nothing.
		if (properties != null) {
			wholeVM.putAll(properties);
		}
	}
}
