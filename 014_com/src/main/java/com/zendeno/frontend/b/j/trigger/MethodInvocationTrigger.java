/*
 * Trigger definition for METHOD_INVOCATION that places a MethodsPage ahead of the four standard
 * pages from AbstractTrigger.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.settings.trigger.AbstractTrigger;
import com.zendeno.frontend.b.j.config.MethodsPage;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;

public class MethodInvocationTrigger extends AbstractTrigger {
    private MethodsPage methodsPage;

    @Override
    public TriggerType getKind() {
        return TriggerType.METHOD_INVOCATION;
    }


    @Override
    protected void createPages() {
        super.createPages();
        // Built after the base pages; createEditorPanels lists it first, and that first entry is
        // null if createPages has not run.
        methodsPage = new MethodsPage(getOwner());
    }


    @Override
    protected TriggerConfigBase[] createEditorPanels() {
        return new TriggerConfigBase[] { methodsPage, getOutputPage(), getSettingsPage(), getThresholdPage(), getExtraPage() };
    }
}
