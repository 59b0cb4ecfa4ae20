package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.editor.list.AbstractEditorDialog;
import com.zendeno.frontend.triggers.TriggerEditor;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.trigger.Trigger;
import com.zendeno.b.j.triggers.MethodInvocationTrigger;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that can add the selected method to method triggers in call trees.
 */
public class AddMethodTriggerAction extends InterceptAction {
    /**
     * The raw superclass means the generic overrides below take AbstractPathSettings and cast it.
     */
    private static final Icon icon = DialogUtil.loadIcon("trigger_16.png");

    public AddMethodTriggerAction(CallTreeContext panel) {
        super(panel);
        setActionName(CommonMessages.getString("add.method.trigger.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("add.method.trigger.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * Create a method trigger.
     *
     * @return a new {@link MethodInvocationTrigger}.
     */
    protected MethodInvocationTrigger createTrigger() {
        MethodInvocationTrigger trigger = new MethodInvocationTrigger();
        return trigger;
    }

    /**
     * Returns the list of methods for the specified trigger.
     *
     * @param trigger the current method trigger instance
     *
     * @return the list of methods for the trigger.
     */
    protected List<MethodSpec> getTriggerMethods(MethodInvocationTrigger trigger) {
        return trigger.getMethods();
    }

    /**
     * Resets the description of the <var>trigger</var> after a method was added to it.
     *
     * @param trigger the trigger to update
     */
    protected void attachTrigger(MethodInvocationTrigger trigger) {
        // Calls the empty base hook first, then resets the description so it reflects the added
        // method.
        super.onItemAdded(trigger);
        trigger.resetDescription();
    }

    /**
     * Returns the string indicating that the selected method is already intercepted by the selected trigger.
     * @return the conflict message
     */
    @Override
    protected String getConflictMessage() {
        return CommonMessages.getString("already.intercepted.by.trigger.alert");
    }

    /**
     * Constructs a new {@link MethodTargetPanel}
     *
     * @return a new selection dialog
     */
    @Override
    protected TargetPanel<MethodInvocationTrigger> createSelectionDialog() {
        return new MethodTargetPanel(getFrame());
    }

    /**
     * Constructs a new {@link TriggerEditor}
     * @return a new editor dialog
     */
    @Override
    protected AbstractEditorDialog<Trigger> createEditorDialog() {
        return new TriggerEditor(getFrame());
    }

    /**
     * Returns the list of existing method triggers.
     * @return the list of triggers
     */
    @Override
    protected List<MethodInvocationTrigger> getItems() {
        // The session list holds every kind of trigger; only method invocation triggers are
        // offered as targets.
        return getTriggers().stream()
                .filter(MethodInvocationTrigger.class::isInstance)
                .map(MethodInvocationTrigger.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Adds a trigger to the session list of existing triggers.
     * @param trigger the trigger to add
     */
    protected void addTriggerToSession(Trigger trigger) {
        // Adds to the full session trigger list, not to the filtered copy from getItems.
        getTriggers().add(trigger);
    }

    /**
     * Creates a method spec for the selected method.
     * @param descriptor a selected method
     */
    @Override
    protected MethodSpec createMethodSpec(MethodDescriptor2 descriptor) {
        return new MethodSpec(descriptor);
    }

    /**
     * Returns the list of existing triggers of the session.
     * @return the existing triggers
     */
    private List<Trigger> getTriggers() {
        return getFrame().getSessionConf().getTriggerSettings().getEntries();
    }

    /**
     * Casts the <var>item</var> to a {@link MethodInvocationTrigger} and delegates to {@link #attachTrigger(MethodInvocationTrigger)}.
     *
     * @param item the added item of type T.
     */
    @Override
    protected void onItemAdded(AbstractPathSettings item) {
        // The cast holds because items only come from getItems or createTrigger.
        attachTrigger((MethodInvocationTrigger) item);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected List getItemMethods(AbstractPathSettings item) {
        // Returns the trigger's own list, so additions made through it change the trigger
        // directly.
        return getTriggerMethods((MethodInvocationTrigger) item);
    }

    @Override
    protected AbstractPathSettings createNewItem() {
        return createTrigger();
    }

    @Override
    protected void applyResult(AbstractPathSettings item) {
        addTriggerToSession((Trigger)item);
    }

}
