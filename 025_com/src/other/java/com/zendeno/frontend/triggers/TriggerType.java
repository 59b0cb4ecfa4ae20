/*
 * Base for the per-kind trigger editors used by the wizard. create maps each supported kind to its
 * concrete subclass, and init binds an instance to a wizard, builds four shared section panels,
 * and then asks the subclass for its section list. Subclasses pick which shared panels appear
 * through createSections. getSections, notifyOwner and the panel getters depend on init having
 * run.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.config.trigger.TriggerKind;
import com.zendeno.frontend.tags.triggers.sections.ActionSection;
import com.zendeno.frontend.tags.triggers.sections.LimitSection;
import com.zendeno.frontend.tags.triggers.sections.MetricSection;
import com.zendeno.frontend.tags.triggers.sections.SettingsSection;
import com.zendeno.frontend.tags.triggers.sections.TriggerSection;
import com.zendeno.frontend.tags.triggers.types.CpuThresholdTriggerType;
import com.zendeno.frontend.tags.triggers.types.HeapThresholdTriggerType;
import com.zendeno.frontend.tags.triggers.types.JvmStartTriggerType;
import com.zendeno.frontend.tags.triggers.types.JvmStopTriggerType;
import com.zendeno.frontend.tags.triggers.types.MethodInvocationTriggerType;
import com.zendeno.frontend.tags.triggers.types.OomTriggerType;
import com.zendeno.frontend.tags.triggers.types.TimerTriggerType;

public abstract class TriggerType {
    private TriggerWizard owner;

    private SettingsSection timerPanel;
    private LimitSection methodPanel;
    private ActionSection jvmPanel;
    private MetricSection heapPanel;
    private TriggerSection[] sections;

    /**
     * Any kind without a case here throws a RuntimeException carrying the kind's text, and a null
     * kind throws before the switch.
     */
    public static TriggerType create(TriggerKind kind) {
        switch (kind) {
            case CPU_THRESHOLD:
                return new CpuThresholdTriggerType();
            case HEAP_THRESHOLD:
                return new HeapThresholdTriggerType();
            case JVM_START:
                return new JvmStartTriggerType();
            case JVM_STOP:
                return new JvmStopTriggerType();
            case METHOD_INVOCATION:
                return new MethodInvocationTriggerType();
            case OOM:
                return new OomTriggerType();
            case TIMER:
                return new TimerTriggerType();
            default:
                throw new RuntimeException(kind.toString());
        }
    }

    public abstract TriggerKind getType();

    /**
     * Panels are built before createSections so that subclasses can return them through the
     * getters. Calling init again replaces the panels and sections with new ones bound to the
     * given owner.
     */
    public void init(TriggerWizard owner) {
        this.owner = owner;
        createPanels();
        sections = createSections();
    }

    protected void createPanels() {
        timerPanel = new SettingsSection(owner);
        methodPanel = new LimitSection(owner);
        jvmPanel = new ActionSection(owner);
        heapPanel = new MetricSection(owner);
    }

    protected abstract TriggerSection[] createSections();

    public TriggerSection[] getSections() {
        return sections;
    }

    /**
     * Accepts every move by default; the wizard passes the section being entered and the one being
     * left, and false blocks the move.
     */
    public boolean isValidValue(String key, String oldSection) {
        return true;
    }

    /**
     * Asks the wizard to show the section named by the timer panel.
     */
    public void notifyOwner() {
        owner.showSection(timerPanel.getName());
    }

    protected TriggerWizard getOwner() {
        return owner;
    }

    protected SettingsSection getTimerPanel() {
        return timerPanel;
    }

    protected LimitSection getMethodPanel() {
        return methodPanel;
    }

    protected ActionSection getJvmPanel() {
        return jvmPanel;
    }

    protected MetricSection getHeapPanel() {
        return heapPanel;
    }
}
