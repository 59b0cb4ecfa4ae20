/*
 * Lets the user pick one class or interface and turns that choice into a ClassNameRequest for the
 * context's type. initComponents builds the picker, and addParameters records the chosen name.
 * createRequest works out the final name and prefers the cached class record. isReadyToRun refuses
 * to run until a class is selected.
 */
package com.zendeno.frontend.inspection.types;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap.inspection.ContentElement;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.ClassNameRequest;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.display.base.ClassPicker;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClassNameInspection extends AbstractInspection {
    public static final String CLASS_NAME_LABEL = FrontendMessages.getMessage("class.name.inspection.label");

    private ClassPicker classEditor;

    public ClassNameInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        super.initComponents();
        // The frame context is passed only when a FrontendApplication instance exists; otherwise
        // the picker is built with null.
        FrameContext frameContext = FrontendApplication.getInstance() != null ? getFrontend().getProfilerService() : null;
        classEditor = new ClassPicker(frameContext, false, true, false);
        // The picker's validator reruns the base checkSupported, so support problems are also
        // reported while picking.
        classEditor.setValidator(checking -> checkSupported());

        // Every change of the picked class asks the host to recompute its state.
        classEditor.addChangeListener(e -> getProject().updateState());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(CLASS_NAME_LABEL + ":"));
        panel.add(classEditor, "growx");
    }

    protected void addParameters(List<InspectionParameter> parameters) {
        ContentElement classPair = classEditor.getSelectedClass();
        // An empty string is used when nothing is selected or the selection has no class name, so
        // this parameter's value is never null for equals and hashCode.
        String value = classPair != null && classPair.getClassName() != null ? classPair.getClassName() : "";
        parameters.add(new InspectionParameter(CLASS_NAME_LABEL, "className",
                value,
                FrontendMessages.getMessage("class.name.inspection.description")));
    }

    public InspectionRequest createRequest(int maxNodes) {
        String name = classEditor.getSelectedClass().getClassName();
        // When the selection carries class entries, the id of the first entry is looked up in the
        // model's class cache and that record's name replaces the picker's name. With no entries
        // or no cached record, the picker's name is kept.
        if (classEditor.getSelectedClass().getClassEntries() != null && classEditor.getSelectedClass().getClassEntries().length > 0) {
            ClassRecord cd = (ClassRecord) classEditor.getModel().getClassCache().get(classEditor.getSelectedClass().getClassEntries()[0].getClassId());
            if (cd != null)
                name = cd.getName();
        }
        return new ClassNameRequest(maxNodes, getContext().getType(), name);
    }

    protected boolean isReadyToRun() {
        // With nothing selected, focus moves back to the input and a message is shown before the
        // run is refused; otherwise the base check decides.
        if (classEditor.isNothingSelected()) {
            classEditor.focusInput();
            DialogUtil.showMessage(getProject(), FrontendMessages.getMessage("select.class.or.interface.alert"), null, 2);
            return false;
        }
        return super.isReadyToRun();
    }

}
