/*
 * Specializes the method-intercept flow for method triggers. The targets are the method trigger
 * factories among the session's triggers. Each selected method becomes a Config entry in a
 * factory, and the trigger wizard edits the result. A factory is reset once its entry has been
 * added and the wizard has not reported it saved.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.backend.method.Config;
import com.zendeno.trigger.Trigger;
import com.zendeno.backend.trigger.method.MethodTriggerFactory;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.triggers.TriggerConfigWizard;
import com.zendeno.frontend.wizard.pages.ConfigWizard;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

/**
 * Items are stored as general triggers, while only method trigger factories can be chosen as
 * targets, hence the two distinct type arguments.
 */
public class TriggerInterceptAction extends MethodInterceptAction<Trigger, MethodTriggerFactory, Config> {

    private static final Icon triggerIcon = FrontendUtil.loadImage("trigger_16.png");

    public TriggerInterceptAction(CallTreeView view) {
        super(view);
        putValue(NAME, FrontendMessages.getMessage("add.method.trigger.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("add.method.trigger.description"));
        putValue(SMALL_ICON, triggerIcon);
    }

    @Override
    protected MethodTriggerFactory createNew() {
        return new MethodTriggerFactory();
    }

    @Override
    protected List<Config> getEntries(MethodTriggerFactory triggers) {
        return triggers.getConfigs();
    }

    @Override
    protected void onItemAdded(MethodTriggerFactory item) {
        super.onItemAdded(item);
        // Runs from addEntry just before the controller's item is returned.
        item.reset();
    }

    @Override
    protected String getAlreadyInterceptedMessage() {
        return FrontendMessages.getMessage("already.intercepted.by.trigger.alert");
    }

    @Override
    protected TargetSelectionDialog<MethodTriggerFactory> createSelectionWindow() {
        MainWindow frame = getFrame();
        return new MethodTriggerTargetDialog(frame);
    }

    @Override
    protected ConfigWizard<Trigger> createController() {
        return new TriggerConfigWizard(getFrame());
    }

    @Override
    protected List<MethodTriggerFactory> getItems() {
        // Builds a new filtered list on every call, so adding to it would not reach the session.
        // That is why addItem writes to the session's trigger list instead.
        return getSessionTriggers().stream().filter(MethodTriggerFactory.class::isInstance)
                .map(MethodTriggerFactory.class::cast).collect(Collectors.toList());
    }

    @Override
    protected void addItem(Trigger item) {
        getSessionTriggers().add(item);
    }

    @Override
    protected Config checkInstrumentable(FrameRef method) {
        // No check is made: the method is wrapped, and duplicates are found through Config.equals.
        return new Config(method);
    }

    private List<Trigger> getSessionTriggers() {
        return getFrame().getSessionConf().getTriggerConfig().getTriggerList();
    }
}
