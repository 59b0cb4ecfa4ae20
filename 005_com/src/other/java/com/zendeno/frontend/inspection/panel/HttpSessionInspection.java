/*
 * Requests the objects of the fixed class javax.servlet.http.HttpSession and gives the user
 * nothing to configure.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.ClassNameParameters;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

public class HttpSessionInspection extends InspectionBase {

    public HttpSessionInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    public Query createOperation(int id) {
        return new ClassNameParameters(
                id,
                getInspectionContext().getKind(),
                "javax.servlet.http.HttpSession");
    }

    @Override
    protected void addConfiguration(JPanel panel) {}

    @Override
    protected void addEntries(List<InspectionEntry> entries) {}

}
