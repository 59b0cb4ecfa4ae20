/*
 * Lets the user choose a class in a ClassTreeSelector and sends a derived instances request for it
 * over the current object set. isInputValid blocks submission while nothing is selected, so
 * createRequest reads the selection without a null guard. Any selection change makes the
 * inspection panel update its controls.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.comm.heapwalker.ClassSelection;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.DerivedInstancesRequest;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.stacktrace.ClassTreeSelector;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClassNameInspection extends InspectionHandler {

	public static final String LABEL = HeapWalkerMessages.getString("class.name.inspection.label");

	private ClassTreeSelector classEditor;

	public ClassNameInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// Without a FrontendApplication instance there is no session panel, and the selector is
		// then told that an agent is attached.
		SessionPanel sessionPanel = FrontendApplication.getInstance() != null ? getHeapWalkerView().getSessionPanel() : null;
		classEditor = new ClassTreeSelector(sessionPanel, sessionPanel != null ? sessionPanel.isAgentAttached() : true, false, true, false);
		classEditor.setParentWindowProvider(window -> getParentWindow());
		classEditor.addChangeListener(e -> getInspectionPanel().updateControls());
	}

	@Override
	protected void addComponents(JPanel panel) {
		panel.add(new JLabel(LABEL + ":"));
		panel.add(classEditor, "growx");
	}

	@Override
	protected void addAttributes(List<Attribute> attributes) {
		ClassSelection selection = classEditor.getSelection();
		// Uses an empty string when there is no selection or it has no class name, so the
		// Attribute constructor always receives a non-null value.
		String selectedName = selection != null && selection.getClassName() != null ? selection.getClassName() : "";
		attributes.add(new Attribute(LABEL, "className", selectedName, HeapWalkerMessages.getString("class.name.inspection.description")));
	}

	@Override
	public Request createRequest(int contextId) {
		// Starts from the selection's class name. If the selection lists classes and the data
		// source has a descriptor for the first one's id, that descriptor's name replaces it; any
		// later classes in the array are not consulted.
		String className = classEditor.getSelection().getClassName();
		// prefer the resolved name of the first selected class if it is known
		if (classEditor.getSelection().getClasses() != null && classEditor.getSelection().getClasses().length > 0) {
			long id = classEditor.getSelection().getClasses()[0].getId();
			ClassDescriptor2 descriptor = classEditor.getDataSource().getClassDesc(id);
			if (descriptor != null) {
				className = descriptor.getClassName();
			}
		}
		return new DerivedInstancesRequest(contextId, getContext().getObjectSetId(), className);
	}

	@Override
	protected boolean isInputValid() {
		if (classEditor.hasNoSelection()) {
			classEditor.focusInput();
			// Moves focus to the selector before the message, and returning false stops the
			// request. When a selection exists, the base class checks decide.
			Resources.showMessage(getInspectionPanel(), HeapWalkerMessages.getString("select.class.or.interface.alert"), null, 2);
			return false;
		}
		else {
			return super.isInputValid();
		}
	}

}
