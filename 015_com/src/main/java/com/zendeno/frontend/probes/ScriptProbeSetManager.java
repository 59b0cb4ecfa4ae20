/*
 * Configures the generic item manager for script probe sets: the singular and plural names, the
 * probes category icon, the help topic, and button labels.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.manager.ItemAction;
import com.welneria.framework.manager.ItemManager;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.custom.ScriptProbeSet;
import com.zendeno.frontend.views.icons.CategoryIcons;

import javax.swing.Icon;

public class ScriptProbeSetManager extends ItemManager<ScriptProbeSet>
{
    public ScriptProbeSetManager(WindowContext context) {
        super(context);
    }

    @Override
    protected String getNamePlural(boolean plural) {
        return plural ? "script probe sets" : "script probe set";
    }

    @Override
    protected Icon getIcon()
    {
        // Uses the same icon as the probes category.
        return CategoryIcons.getIcon(ProbeCategory.PROBES);
    }

    @Override
    protected String getHelpTopic() {
        return "zendeno.customProbes.scriptProbes";
    }

    @Override
    protected String getButtonLabel(ItemAction action)
    {
        // Only the OPEN action is relabelled, to "Add"; every other action keeps the label that
        // ItemManager gives it.
        if (action == ItemAction.OPEN)
            return "Add";
        return super.getButtonLabel(action);
    }
}
