/*
 * Base class of the per-type trigger wizards. The static factory maps each TriggerType to its
 * subclass, and init gives a wizard its owning editor. init first creates four pages that all
 * types share and then asks the subclass for its editor panels, which TriggerEditor turns into
 * wizard phases. Subclasses may override validate to block moving between phases.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.b.j.config.ActionsPage;
import com.zendeno.frontend.b.j.config.DescriptionPage;
import com.zendeno.frontend.b.j.config.FinishedPage;
import com.zendeno.frontend.b.j.config.GroupIdPage;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;
import com.zendeno.frontend.b.j.trigger.CpuThresholdTrigger;
import com.zendeno.frontend.b.j.trigger.HeapThresholdTrigger;
import com.zendeno.frontend.b.j.trigger.JvmStartTrigger;
import com.zendeno.frontend.b.j.trigger.JvmStopTrigger;
import com.zendeno.frontend.b.j.trigger.MethodInvocationTrigger;
import com.zendeno.frontend.b.j.trigger.OomTrigger;
import com.zendeno.frontend.b.j.trigger.TimerTrigger;
import com.zendeno.trigger.TriggerType;

public abstract class TriggerTypeWizard
{
    private TriggerConfigBase[] editorPanels;
    private TriggerEditor owner;

    private ActionsPage outputPage;
    private DescriptionPage settingsPage;
    private GroupIdPage thresholdPage;
    private FinishedPage extraPage;

    public TriggerTypeWizard() {
    }

    /**
     * Every case listed in the switch gets a new instance; any other kind throws a
     * RuntimeException carrying the kind's name.
     */
    public static TriggerTypeWizard forKind(TriggerType kind) {
        switch (kind) {
            case CPU_THRESHOLD:
                return new CpuThresholdTrigger();
            case HEAP_THRESHOLD:
                return new HeapThresholdTrigger();
            case JVM_START:
                return new JvmStartTrigger();
            case JVM_STOP:
                return new JvmStopTrigger();
            case METHOD_INVOCATION:
                return new MethodInvocationTrigger();
            case OOM:
                return new OomTrigger();
            case TIMER:
                return new TimerTrigger();
            default:
                throw new RuntimeException(kind.toString());
        }
    }

    public abstract TriggerType getKind();

    /**
     * Pages are created before createEditorPanels runs, so subclass implementations can use the
     * page getters without getting null. Repeating init replaces all pages with new ones.
     */
    public void init(TriggerEditor owner) {
        this.owner = owner;
        createPages();
        editorPanels = createEditorPanels();
    }

    protected void createPages() {
        outputPage = new ActionsPage(owner);
        settingsPage = new DescriptionPage(owner);
        thresholdPage = new GroupIdPage(owner);
        extraPage = new FinishedPage(owner);
    }

    protected abstract TriggerConfigBase[] createEditorPanels();

    public TriggerConfigBase[] getEditorPanels() {
        return editorPanels;
    }

    /**
     * Asks this editor to validate user-entered data.
     */
    public boolean validate(String toPage, String fromPage) {
        return true;
    }

    /**
     * Jumps to the actions page.
     */
    public void showEditor() {
        // Only works after init, since the page and the owner are set there.
        owner.gotoPhase(outputPage.getName());
    }

    protected TriggerEditor getOwner() {
        return owner;
    }

    protected ActionsPage getOutputPage() {
        return outputPage;
    }

    protected DescriptionPage getSettingsPage() {
        return settingsPage;
    }

    protected GroupIdPage getThresholdPage() {
        return thresholdPage;
    }

    protected FinishedPage getExtraPage() {
        return extraPage;
    }
}
