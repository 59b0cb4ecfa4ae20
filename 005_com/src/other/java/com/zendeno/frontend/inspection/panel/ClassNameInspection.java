/*
 * Lets the user choose a class with a chooser and requests the objects of that class. The
 * chooser's alert callback re-runs the precondition checks, and its edits trigger showProgress.
 * canRun blocks a run while nothing is selected. createOperation turns the selection into a class
 * name and prefers a name resolved from a class id.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.ClassNameParameters;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.ClassChooser;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Inspection type for the class name filter request.
 *
 */
public class ClassNameInspection extends InspectionBase {

    public static final String LABEL = HeapWalkerMessages.getString("class.name.inspection.label");

    private ClassChooser chooser;

    public ClassNameInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Without an application instance, no session panel is passed to the chooser and
        // supportsInterfaces is true. With one, supportsInterfaces follows whether the session
        // panel is recording.
        SessionPanel sessionPanel = FrontendApplication.getInstance() != null ? getProject().getSessionPanel() : null;
        boolean supportsInterfaces = sessionPanel == null || sessionPanel.isRecording();
        chooser = new ClassChooser(sessionPanel, supportsInterfaces, false, true, false);
        chooser.setListener(alertWindow -> checkPreconditions());
        chooser.setChangeListener(changeEvent -> getView().showProgress());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(LABEL + ":"));
        panel.add(chooser, "growx");
    }

    @Override
    protected void addEntries(List<InspectionEntry> entries) {
        ClassFilter classFilter = chooser.getSelection();
        // Falls back to an empty string when nothing is selected or the selection has no first
        // pattern, so the entry value is never null when equals runs.
        String className = classFilter != null && classFilter.getFirstPattern() != null ? classFilter.getFirstPattern() : "";
        entries.add(new InspectionEntry(LABEL, "className", className,
                HeapWalkerMessages.getString("class.name.inspection.description")));
    }

    @Override
    public Query createOperation(int id) {
        // Starts from the first pattern's text. When patterns exist, the first one's class id is
        // looked up in the chooser model, and a found class name replaces that text. getSelection
        // is used directly because canRun has already rejected an empty selection.
        String pattern = chooser.getSelection().getFirstPattern();
        if (chooser.getSelection().getPatterns() != null && chooser.getSelection().getPatterns().length > 0) {
            long objectID = chooser.getSelection().getPatterns()[0].getClassId();
            ClassInfo classInfo = chooser.getModel().getClassDesc(objectID);
            if (classInfo != null) {
                pattern = classInfo.getClassName();
            }
        }
        return new ClassNameParameters(id, getInspectionContext().getKind(), pattern);
    }

    @Override
    protected boolean canRun() {
        // Reached from requestRun only after checkPreconditions has passed. Focusing the input
        // lets the user type a class as soon as the message closes.
        if (chooser.hasNoSelection()) {
            chooser.focusInput();
            com.zendeno.frontend.Dialogs.showMessage(getView(), HeapWalkerMessages.getString("select.class.or.interface.alert"), null, 2);
            return false;
        }
        return super.canRun();
    }

}
