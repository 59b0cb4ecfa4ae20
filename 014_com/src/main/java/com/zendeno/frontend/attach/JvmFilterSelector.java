/*
 * A multi-select label for choosing JVM status filters; it starts with every filter selected and
 * passes each selection change to the JVM list panel it was given.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.MultiSelectionLabel;

import java.util.Arrays;
import java.util.List;

public class JvmFilterSelector extends MultiSelectionLabel<JvmFilter> {
	private JvmAttachPanel listPanel;

	public JvmFilterSelector(JvmAttachPanel listPanel) {
		this.listPanel = listPanel;
		setSelectedItems(Arrays.asList(JvmFilter.values()));
	}

	public boolean isAllSelected() {
		// List equality checks order as well as contents, so this is true only when the selection
		// matches values() in declaration order.
		return getSelectedItems().equals(Arrays.asList(JvmFilter.values()));
	}

	/**
	 * With only FILTER_PROFILED and FILTER_BUSY selected, the loop gives "{Profiled:b} and
	 * {Busy:b}"; with all three selected, the single "All detected JVMs" label is used instead.
	 */
	protected String formatSelection(List items) {
		StringBuilder sb = new StringBuilder();
		if (isAllSelected()) {
			appendLabel("All detected JVMs", sb);
		} else {
			for (JvmFilter f : getSelectedItems()) {
				appendFilter(f, sb);
			}
		}

		return sb.toString();
	}

	private void appendFilter(JvmFilter f, StringBuilder sb) {
		appendLabel(f.toString(), sb);
	}

	private void appendLabel(String label, StringBuilder sb) {
		// The separator goes only between labels, never before the first one.
		if (sb.length() > 0) {
			sb.append(" and ");
		}
		sb.append("{");
		sb.append(label);
		sb.append(":b}");
	}

	protected boolean isMultiSelect() {
		return true;
	}

	protected JvmFilter castFilter(Object o) {
		return (JvmFilter) o;
	}

	protected void selectionChanged() {
		super.selectionChanged();
		// The list panel re-filters its JVMs with the new selection after the base class handles
		// the change.
		listPanel.applyTypeFilter(getSelectedItems());
	}

	@Override
	protected Object convertItem(Object item) {
		return castFilter(item);
	}
}
