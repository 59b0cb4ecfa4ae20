/*
 * Runs an inspection for the fixed class name javax.servlet.http.HttpSession, sent with the
 * definition name in a StringParameters request.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.StringParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;

import java.util.List;

import javax.swing.JPanel;

public class HttpSessionInspection extends BaseInspection {
    public HttpSessionInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    public BaseRequest createRequest(int id) {
        return new StringParameters(id, getDefinition().getName(), "javax.servlet.http.HttpSession");
    }

    /**
     * Adding nothing here means BaseInspection shows no Configuration section, and buildParameters
     * yields only the definition option.
     */
    @Override
    protected void addConfiguration(JPanel panel) {
    }

    @Override
    protected void addParameters(List<InspectionOption> descriptions) {
    }
}
