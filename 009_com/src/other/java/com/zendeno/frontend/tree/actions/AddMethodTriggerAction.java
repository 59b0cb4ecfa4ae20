/*
 * Fills in the intercept flow for method triggers. Filters are MethodFilters held by MethodTrigger
 * items, while the wizard and attach work on the wider Trigger type. Existing targets are the
 * method triggers among the session's triggers, and a new trigger is added to the full session
 * trigger list.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.editor.base.ConfigDialog;
import com.zendeno.frontend.dialogs.triggers.TriggerEditorDialog;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.model.filters.MethodFilter;
import com.zendeno.trigger.Trigger;
import com.zendeno.model.triggers.impl.MethodTrigger;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;

public class AddMethodTriggerAction extends AbstractInterceptAction<Trigger, MethodTrigger, MethodFilter> {
    private final static Icon ICON = Resources.loadIcon("trigger_16.png");
    
    public AddMethodTriggerAction(CallTreeView owner) {
        super(owner);
        setActionName(CommonViewsMessages.getString("add.method.trigger.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("add.method.trigger.description"));
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    protected MethodTrigger createBlankItem() {
        return new MethodTrigger();
    }

    @Override
    protected List<MethodFilter> getItems(MethodTrigger trigger) {
        return trigger.getFilters();
    }
    
    @Override
    protected void afterAdd(MethodTrigger trigger) {
        super.afterAdd(trigger);
        // Runs only after the dialog result was kept, so the description is rebuilt with the new
        // filter in place.
        trigger.resetDescription();
    }

    @Override
    protected String getAlreadyInterceptedMessage() {
        return CommonViewsMessages.getString("already.intercepted.by.trigger.alert");
    }

    @Override
    protected TargetSelectionDialog<MethodTrigger> createEditor() {
        return new MethodTriggerSelector(getFrontend());
    }

    @Override
    protected ConfigDialog<Trigger> createWizard() {
        return new TriggerEditorDialog(getFrontend());
    }

    @Override
    protected List<MethodTrigger> getExisting() {
        // Collectors.toList builds a new list, so adding to it would not change the session.
        // attach therefore uses getSessionTriggers instead.
        return getSessionTriggers().stream().filter(MethodTrigger.class::isInstance).map(MethodTrigger.class::cast).collect(Collectors.toList());
    }
    
    @Override
    protected void attach(Trigger item) {
        getSessionTriggers().add(item);
    }
    
    @Override
    protected MethodFilter createFilter(MethodDescriptor2 selection) {
        // Filters built from the same selection are compared with equals in containsItem, and a
        // duplicate is refused with the already-intercepted warning.
        return new MethodFilter(selection);
    }

    private List<Trigger> getSessionTriggers() {
        return getFrontend().getSessionConf().getTriggerSettings().getTriggers();
    }
}
