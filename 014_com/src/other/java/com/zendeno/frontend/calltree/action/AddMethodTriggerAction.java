/*
 * Intercept action that adds the selected method as a MethodSignature to a new or existing
 * MethodInvocation trigger from the session's trigger settings, edited in a TriggerEditor. Only
 * MethodInvocation triggers are offered as targets. A trigger is prepared after its dialog
 * completes without being cancelled.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.settings.PathListSupport;
import com.zendeno.config.methods.MethodSignature;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger2.MethodInvocation;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Raw supertype again, so the overrides cast the erased PathListSupport to MethodInvocation or
 * Trigger.
 */
public class AddMethodTriggerAction extends AbstractInterceptAction {

    private static final Icon icon = IconLoader.loadImage("trigger_16.png");

    public AddMethodTriggerAction(AbstractCallTreeView panel) {
        super(panel);
        putValue(Action.NAME, "Add Method Trigger");
        putValue(Action.SHORT_DESCRIPTION,
            "Add a method invocation trigger to the selected method");
        putValue(Action.SMALL_ICON, icon);
    }

    protected MethodInvocation createTrigger() {
        return new MethodInvocation();
    }

    protected List<MethodSignature> getTriggerEntries(MethodInvocation trigger) {
        return trigger.getMethods();
    }

    protected void finishTrigger(MethodInvocation trigger) {
        // Runs when the editor was not cancelled; the base hook does nothing, and prepare is then
        // called on the trigger.
        super.onItemAdded(trigger);
        trigger.prepare();
    }

    @Override
    protected String getTypeName() {
        return "trigger";
    }

    @Override
    protected ProbeTargetDialog<MethodInvocation> createSelector() {
        return new MethodTriggerDialog(getSession());
    }

    @Override
    protected ConfigDialog<Trigger> createDialog() {
        return new TriggerEditor(getSession());
    }

    @Override
    protected List<MethodInvocation> getItems() {
        // Builds a new filtered list, so adding to it would not reach the session; new triggers go
        // through addToSession instead.
        return getSessionTriggers().stream()
            .filter(MethodInvocation.class::isInstance)
            .map(MethodInvocation.class::cast)
            .collect(Collectors.toList());
    }

    protected void addToSession(Trigger item) {
        // Writes to the trigger list from the trigger settings, the same list that getItems
        // filters.
        getSessionTriggers().add(item);
    }

    @Override
    protected MethodSignature createEntry(MethodInfo2 mi) {
        // The base class detects duplicates with equals, so the same method can be added to a
        // given trigger only once.
        return new MethodSignature(mi);
    }

    private List<Trigger> getSessionTriggers() {
        return getSession().getSessionConf().getTriggerSettings().getTriggers();
    }

    @Override
    protected void onItemAdded(PathListSupport item) {
        finishTrigger((MethodInvocation)item);
    }

    @Override
    protected List getExistingList(PathListSupport target) {
        return getTriggerEntries((MethodInvocation)target);
    }

    @Override
    protected PathListSupport createItem() {
        return createTrigger();
    }

    @Override
    protected void addItem(PathListSupport item) {
        addToSession((Trigger)item);
    }

}
