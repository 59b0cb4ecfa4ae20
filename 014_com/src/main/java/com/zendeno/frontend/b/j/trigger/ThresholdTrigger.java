/*
 * Abstract base for threshold triggers. Each subclass supplies its own threshold page, which is
 * created together with the base pages and shown before them.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.frontend.settings.trigger.AbstractTrigger;
import com.zendeno.frontend.b.j.config.ThresholdConfigPanel;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;

public abstract class ThresholdTrigger extends AbstractTrigger {
    private ThresholdConfigPanel thresholdPage2;

    protected ThresholdTrigger() {}

    protected abstract ThresholdConfigPanel createThresholdPage();


    @Override
    protected void createPages() {
        super.createPages();
        // createEditorPanels reads this field, so createPages must run first; otherwise the
        // returned array starts with null.
        thresholdPage2 = createThresholdPage();
    }


    @Override
    protected TriggerConfigBase[] createEditorPanels() {
        return new TriggerConfigBase[] { thresholdPage2, getOutputPage(), getSettingsPage(), getThresholdPage(), getExtraPage() };
    }
}
