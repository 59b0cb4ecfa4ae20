/*
 * A package selection dialog with a checkbox tree, created for every mode except SINGLE. On each
 * modified() callback it recomputes the checked class total from the tree model and enables OK
 * only when the total is above zero. It also rewrites an HTML summary that warns when dynamic
 * instrumentation would exceed the session's retransformation limits. The filter type comes from a
 * radio group that is preset in the profiled and exclusive modes and shown only for MULTIPLE_ANY.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.checkboxtree.CheckBoxTreeBase;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.filter.FilterType;
import com.zendeno.frontend.session.RetransformLimits;
import com.zendeno.settings.SessionConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A dialog with checkboxes that allows selection of multiple packages for filter creation.
 */
public class MultipleSelectionPanel extends PackageSelectionPanel {
	private SelectionMode mode;
	private SessionConfig settings;
	private HtmlTextPane summaryLabel;
	private RadioButtonGroup<FilterType> typeCombo;

	/**
	 * Constructor.
	 *
	 * @param mode     The selection mode.
	 * @param owner    The stacked dialog.
	 * @param source   The data source.
	 * @param settings The session settings.
	 */
	public MultipleSelectionPanel(SelectionMode mode, StackedDialog owner, SelectionSource source,
								  SessionConfig settings) {
		super(owner, source);
		// mode and settings are read by createButtons, computeSize and updateSummary, so they are
		// assigned before initialize2, which the base class requires at the end of the
		// constructor.
		this.mode = mode;
		this.settings = settings;
		initialize2();
	}

	@Override
	protected String getTitle() {
		switch (mode) {
			case MULTIPLE_EXCLUSIVE:
				return "Select Exclusive Filters";
			case MULTIPLE_PROFILED:
				return "Select Profiled Packages";
			default:
				return "Select Filters";
		}
	}

	@Override
	protected void createButtons() {
		// The super call builds the tree model that updateSummary reads through getModel, so it
		// must run first.
		super.createButtons();
		summaryLabel = new HtmlTextPane();
		typeCombo = new RadioButtonGroup<FilterType>(FilterType.values());
		// MULTIPLE_ANY gets no preset type here; instead the user picks one from the row that
		// computeSize adds.
		switch (mode) {
			case MULTIPLE_EXCLUSIVE:
				typeCombo.setSelected(FilterType.COMPACT);
				break;
			case MULTIPLE_PROFILED:
				typeCombo.setSelected(FilterType.PROFILED);
				break;
		}
		updateSummary();
	}

	@Override
	protected ExtendedJTree createTree(PackageTreeModel model) {
		return new CheckBoxTreeBase(model);
	}

	@Override
	protected JComponent computeSize() {
		JComponent contentPane = super.computeSize();
		if (mode == SelectionMode.MULTIPLE_ANY) {
			contentPane.add(new JLabel("Filter type:"), "split");
			typeCombo.addTo(contentPane);
		}
		contentPane.add(summaryLabel, "newline, growx");
		return contentPane;
	}

	@Override
	protected String getLayoutRows() {
		// Two extra layout rows are reserved: one for the optional type row and one for the
		// summary.
		return "[][]";
	}

	@Override
	public void modified() {
		updateSummary();
	}

	private void updateSummary() {
		int totalCount = getModel().getTotalCount();
		getOkButton().setEnabled(totalCount > 0);
		RetransformLimits.RetransformLimit limits = getSource().limits();
		// Every recording type other than SAMPLING counts as instrumenting, so the limit checks
		// apply to it.
		boolean isDynamicInstrumentation = settings.getInstrumentationType() != MethodRecordingType.SAMPLING;
		boolean displayError = isDynamicInstrumentation && limits.exceeds(totalCount);
		StringBuilder sb = new StringBuilder();
		sb.append("You have selected a total of <b>");
		if (displayError) {
			sb.append("<font color=\"#AA0000\">");
		}
		sb.append(totalCount);
		if (displayError) {
			sb.append("</font>");
		}
		sb.append("</b> classes.");
		if (isDynamicInstrumentation) {
			// The hard limit is checked first, so at most one warning sentence is added. With 0
			// classes selected, for example, the text is just "You have selected a total of
			// <b>0</b> classes." and OK is disabled.
			if (limits.isHardExceeded(totalCount)) {
				sb.append(" This exceeds the maximum number of <b>");
				sb.append(limits.getMaxClasses());
				sb.append("</b>. <b>Please select fewer classes.</b>");
			} else if (limits.isSoftExceeded(totalCount)) {
				sb.append(" This exceeds the recommended number of <b>");
				sb.append(limits.getMaxClasses());
				sb.append("</b> retransformations.");
			}
		}
		summaryLabel.setText(sb.toString());
	}

	@Override
	public List<String> getLayoutConstraints() {
		List<PackageNode> leafNodes = getModel().getLeafNodes();
		List<String> list = new ArrayList<String>(leafNodes.size());
		for (PackageNode node : leafNodes) {
			list.add(node.getQualifiedName());
		}
		return list;
	}

	@Override
	public FilterType getSelectedType() {
		return typeCombo.getSelected();
	}
}
