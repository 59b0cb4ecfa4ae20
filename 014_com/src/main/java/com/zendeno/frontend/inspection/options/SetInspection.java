/*
 * Lets the user pick threads through a ReferencingThreadsOptions widget and sends the selected
 * thread ids, with the definition name, in a ThreadStackReferenceParameters request. The widget
 * lays itself out in the configuration panel. It is refreshed whenever the inspection is
 * activated, because BaseInspection.activate calls beforeCalculate.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.ThreadStackReferenceParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.referencewidgets.ReferencingThreadsOptions;

import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class SetInspection extends BaseInspection {
	private ReferencingThreadsOptions setChooser;

	public SetInspection(InspectionDefinition definition, InspectionsView context) {
		super(definition, context);
	}

	@Override
	protected void init() {
		super.init();
		setChooser = new ReferencingThreadsOptions(getContext());
	}

    @Override
	protected void addConfiguration(JPanel panel) {
		// The chooser adds its own components, so it fills the panel's label and grow columns
		// itself.
		setChooser.layout(panel);
	}

	@Override
	protected void addParameters(List<InspectionOption> descriptions) {
		descriptions.add(setChooser.toOption());
	}

	@Override
	public BaseRequest createRequest(int id) {
		Set<Integer> selection = setChooser.getSelectedThreadIds();
		return new ThreadStackReferenceParameters(id, getDefinition().getName(), selection);
	}

	@Override
	public void beforeCalculate() {
		super.beforeCalculate();
		// Refreshing on activation keeps the thread list current before the user picks threads and
		// presses the calculate button.
		setChooser.refresh();
	}
}
