/*
 * Relabels the wizard's Next button from a selection flag, showing the ButtonInstall message when
 * selected and the ButtonNext message otherwise, and returns no value.
 */
package com.install4j.script;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_98 extends Script {
    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean selected) throws Exception {
        // Both labels come from context.getMessage, so for selected=true the button shows whatever
        // text the ButtonInstall message holds.
        context.getWizardContext().setControlButtonText(ControlButtonType.NEXT, selected ? context.getMessage("ButtonInstall") : context.getMessage("ButtonNext"));
    }

    @Override
    protected Object evaluate(Object[] scriptArguments) throws Exception {
        // Argument 3 is unboxed from Boolean to boolean, so a null there throws
        // NullPointerException.
        eval((InstallerContext) scriptArguments[0], (FormComponent) scriptArguments[1], (FormEnvironment) scriptArguments[2], (Boolean) scriptArguments[3]);
        return null;
    }
}
