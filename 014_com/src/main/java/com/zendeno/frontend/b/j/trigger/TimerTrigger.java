/*
 * Trigger definition for TIMER that places a TimerConfigPanel ahead of the four standard pages
 * from AbstractTrigger.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.settings.trigger.AbstractTrigger;
import com.zendeno.frontend.b.j.config.TimerConfigPanel;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;

public class TimerTrigger extends AbstractTrigger {
    private TimerConfigPanel timerPage;

    @Override
    public TriggerType getKind() {
        return TriggerType.TIMER;
    }


    @Override
    protected void createPages() {
        super.createPages();
        // Created after the base pages; if this has not run, createEditorPanels puts null in its
        // first slot.
        timerPage = new TimerConfigPanel(getOwner());
    }


    @Override
    protected TriggerConfigBase[] createEditorPanels() {
        return new TriggerConfigBase[] { timerPage, getOutputPage(), getSettingsPage(), getThresholdPage(), getExtraPage() };
    }
}
