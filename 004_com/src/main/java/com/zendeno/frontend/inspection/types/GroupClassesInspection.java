/*
 * Offers one radio button per GroupClassesMode value and sends the selected mode in a
 * GroupClassesRequest. The selection is also one of the collected parameters that execute uses to
 * look up cached results.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.util.StringUtil;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.GroupClassesMode;
import com.zendeno.core.heap.inspection.requests.impl.GroupClassesRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class GroupClassesInspection extends AbstractInspection {
    private EnumRadioGroup<GroupClassesMode> groupMode;

    public GroupClassesInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        super.initComponents();
        groupMode = new EnumRadioGroup<>(GroupClassesMode.values());

        // Each button's text is replaced by its display form from StringUtil.toDisplayText.
        for (JRadioButton button : groupMode.getButtons())
            button.setText(StringUtil.toDisplayText(button.getText()));

        // Any change of mode asks the host to recompute its state.
        groupMode.addActionListener((ActionListener) e -> getProject().updateState());
    }

    protected void addConfiguration(JPanel panel) {
        // The prefix label spans the row and wraps with an unrelated gap. The buttons are indented
        // by a paragraph gap, and the suffix label starts a new row.
        panel.add(new JLabel(FrontendMessages.getMessage("group.classes.by.loader.prefix")), "spanx, wrap unrel");
        groupMode.addTo(panel, "spanx, gapleft para");
        panel.add(new JLabel(FrontendMessages.getMessage("group.classes.by.loader.suffix")), "newline unrel, spanx");
    }

    protected void addParameters(List<InspectionParameter> parameters) {
        // The selected enum constant itself is the value, so the parameter writes its name as the
        // XML attribute and its toString as the display text.
        parameters.add(new InspectionParameter(
                FrontendMessages.getMessage("referenced.objects.inspection.label"),
                "groupClassesType",
                groupMode.getSelected(),
                ""));
    }

    public InspectionRequest createRequest(int maxNodes) {
        return new GroupClassesRequest(maxNodes, groupMode.getSelected());
    }
}
