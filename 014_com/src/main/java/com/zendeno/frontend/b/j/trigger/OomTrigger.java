/*
 * Trigger definition for OOM, configured only with the four standard pages: output, settings,
 * threshold, and extra.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.settings.trigger.AbstractTrigger;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;

public class OomTrigger extends AbstractTrigger {
    @Override
    public TriggerType getKind() {
        return TriggerType.OOM;
    }


    @Override
    protected TriggerConfigBase[] createEditorPanels() {
        return new TriggerConfigBase[] { getOutputPage(), getSettingsPage(), getThresholdPage(), getExtraPage() };
    }
}
