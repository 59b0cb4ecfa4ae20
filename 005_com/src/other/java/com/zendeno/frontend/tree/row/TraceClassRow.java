/*
 * Row for one class whose children are consecutive events of a shared array. It starts as a
 * one-item window at the given offset and grows in place while each added event is the array's
 * next element. Once an event that is not adjacent arrives, it switches to its own ArrayList. Its
 * filter matches events by class info.
 */
package com.zendeno.frontend.tree.row;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.tree.filter.HiddenElementFilter;
import com.zendeno.frontend.tree.filter.MethodFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class TraceClassRow extends BaseRow {

	private ClassInfo node;
	private List<MonitorEvent> children;

	public TraceClassRow(ClassInfo node, MonitorEvent[] children, int offset, Long rowId) {
		super(rowId);
		this.node = node;
		this.children = new ArrayWindow<MonitorEvent>(children, offset, 1);
	}

	public ClassInfo getNode() {
		return node;
	}

	public void addChild(MonitorEvent monitorEvent) {
		// Example: a window at offset 4 with length 1 extends to length 2 when array[5] is added.
		// Anything else copies both events into a new list with 8 spare slots and then appends the
		// event. If the window already ends at the array's end, getNextItem throws.
		if (children instanceof ArrayWindow) {
			ArrayWindow<MonitorEvent> arrayWindow = (ArrayWindow<MonitorEvent>) children;
			// == compares identity, so an equal but distinct event object also triggers the copy.
			if (arrayWindow.getNextItem() == monitorEvent) {
				arrayWindow.extend();
			} else {
				children = new ArrayList<MonitorEvent>(arrayWindow.size() + 8);
				children.addAll(arrayWindow);
				children.add(monitorEvent);
			}
		} else {
			children.add(monitorEvent);
		}
	}

	@Override
	public String getLabel() {
		return node.getClassName();
	}

	@Override
	public Icon getIcon() {
		return NodeIcons.classIcon;
	}

	@Override
	public List getChildren() {
		return children;
	}

	@Override
	public void setChildren(List children) {
		// Children change only through the constructor and addChild.
		throw new UnsupportedOperationException();
	}

	@Override
	public HiddenElementFilter createFilter() {
		return new MethodFilter(node);
	}

	@Override
	public void trimToSize2() {
		super.trimToSize2();
		if (children instanceof ArrayList) {
			((ArrayList) children).trimToSize();
		}
	}
}
