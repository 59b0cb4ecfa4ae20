/*
 * Base for the custom probe wizard pages. It gives them typed access to the owning
 * CustomProbeEditor and its probe, plus a shared check for checkbox-guarded scripts.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.zendeno.frontend.scripteditor.CheckBoxField;
import com.zendeno.frontend.savedlist.ListItemNode;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.CustomProbe;

public abstract class WizardPage extends ListItemNode {

    protected WizardPage(CustomProbeEditor owner, String key) {
        super(owner, key);
    }

    public CustomProbeEditor getWizard() {
        return (CustomProbeEditor) getOwner();
    }

    protected CustomProbe getCustomProbe() {
        return getWizard().getProbe();
    }

    protected boolean requireScript(String page, CheckBoxField scriptField, String name) {
        // Fails only when the field is checked and its text is blank after trim. The page is shown
        // first if it is not visible, then the missing item is reported at the field's focus
        // component.
        if (scriptField.isChecked() && scriptField.getScriptText().trim().isEmpty()) {
            if (!isShowing())
                navigateTo(page);
            reportMissing(name, scriptField.getFocusComponent());
            return false;
        } else
            return true;
    }
}
