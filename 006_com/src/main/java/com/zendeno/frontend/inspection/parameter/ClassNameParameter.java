/*
 * Lets the user select a class or interface through a MethodSelector and sends its display name in
 * a NameRequest. ClassChooserListener lets the selector's chooser window open only when
 * checkPreconditions passes. isValid blocks calculate until something is selected. On the
 * calculate path, createRequest therefore runs only once a selection exists.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.NameRequest;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.MethodSelector;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.Property;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ClassNameParameter extends ParameterPanel {
    //~ Static fields/initializers -----------------------------------------------------------------

    public static final String CLASS_NAME_LABEL = "Class name";

    //~ Instance fields ----------------------------------------------------------------------------

    private MethodSelector classNameField;

    //~ Constructors -------------------------------------------------------------------------------

    public ClassNameParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected void createComponents() {
        super.createComponents();

        // The session stays null when no application instance exists, and the selector is then
        // built without one.
        SnapshotView session = null;
        if (FrontendApplication.getInstance() != null) {
            session = getSession().getSnapshotSession();
        }
        classNameField = new MethodSelector(session, true);
        classNameField.setWindowFilter(new ClassChooserListener(this));
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Class name:"));
        panel.add(classNameField, "growx");
    }

    @Override
    protected void addProperties(List<Property> properties) {
        // With no selection, or a selection without a display name, the className property gets an
        // empty string instead of null. Property calls toString on its value, so null would not
        // work here.
        ClassFilter classFilter = classNameField.getSelection();
        String value;
        if (classFilter != null && classFilter.getDisplayName() != null) {
            value = classFilter.getDisplayName();
        }
        else {
            value = "";
        }
        properties.add(new Property(CLASS_NAME_LABEL, "className", value,
                "The class name for which the inspection will be calculated."));
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new NameRequest(step, getInfo().getKind(),
                classNameField.getSelection().getDisplayName());
    }

    @Override
    protected boolean isValid() {
        // Focus moves to the selector's button before the warning is shown. Returning false stops
        // calculate before the inspection starts.
        if (classNameField.isEmpty()) {
            classNameField.focusButton();
            FrontendUtil.showMessage(getContext(), "Please select a class or an interface.",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        else {
            return super.isValid();
        }
    }
}
