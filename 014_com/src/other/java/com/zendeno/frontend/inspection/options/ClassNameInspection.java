/*
 * Lets the user pick a class or interface in a SelectionSupport widget and sends its name, with
 * the definition name, in a StringParameters request. The widget reuses
 * BaseInspection.checkAvailability as its availability check. validate rejects an empty selection
 * before any request is built.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.StringParameters;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.SelectionSupport;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ClassNameInspection extends BaseInspection {
    public static final String CLASS_NAME_LABEL = "Class name";

    private SelectionSupport classChooser;

    public ClassNameInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected void init() {
        super.init();
        // Without a running FrontendApplication the widget gets a null view, and
        // getProfilerContext is not called.
        SessionView view = FrontendApplication.getInstance() != null ? getProfilerContext().getFrameRegistry() : null;
        classChooser = new SelectionSupport(view, false, true, false);
        classChooser.setAvailabilityCheck(window -> checkAvailability());
        // Any change to the selection calls startProgress on the inspections view.
        classChooser.addChangeListener(event -> getContext().startProgress());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Class name:"));
        panel.add(classChooser, "growx");
    }

    @Override
    protected void addParameters(List<InspectionOption> descriptions) {
        ClassFilter classFilter = classChooser.getClassFilter();
        // Falls back to an empty string when there is no filter or its first spec has no name, so
        // the option always carries a string.
        String name = classFilter != null && classFilter.getFirstSpecName() != null ? classFilter.getFirstSpecName() : "";
        descriptions.add(new InspectionOption(CLASS_NAME_LABEL, "className", name, "The class name for which the inspection will be calculated."));
    }

    @Override
    public BaseRequest createRequest(int id) {
        // Starts from the first spec's name and replaces it only when the first spec's class id
        // resolves to a ClassData in the data source. If there are no specs or the lookup finds
        // nothing, the spec name is sent.
        String className = classChooser.getClassFilter().getFirstSpecName();
        // prefer the name of the class resolved for the first spec
        if (classChooser.getClassFilter().getSpecs() != null && classChooser.getClassFilter().getSpecs().length > 0) {
            long classId = classChooser.getClassFilter().getSpecs()[0].getClassId();
            ClassData classData = (ClassData) classChooser.getDataSource().getClasses().findById(classId);
            if (classData != null) {
                className = classData.getClassName();
            }
        }
        return new StringParameters(id, getDefinition().getName(), className);
    }

    @Override
    protected boolean validate() {
        if (classChooser.isEmpty()) {
            // The chooser is cleared before the warning so the user starts again from an empty
            // field.
            classChooser.clear();
            IconLoader.showMessage(getContext(), "Please select a class or an interface.", null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return super.validate();
    }
}
