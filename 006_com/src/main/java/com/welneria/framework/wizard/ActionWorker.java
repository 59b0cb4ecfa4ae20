/*
 * Runs the wizard's queued steps and then completes the navigation that queued them. compute
 * drains owner.pendingActions in order and yields the first step whose validate fails, a caught
 * Throwable, or null. onStart reads that result through getResult, applies the step, reports the
 * error or runs onDone, and in each case restores what runAfterActions turned off.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.BackgroundTask;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

class ActionWorker extends BackgroundTask {
    private final Runnable onDone;
    /**
     * Inputs that runAfterActions disabled on the last panel; null when there was no panel.
     */
    private final List components;
    final WizardPanel2 owner;

    public ActionWorker(WizardPanel2 owner, Runnable onDone, List components) {
        this.owner = owner;
        this.onDone = onDone;
        this.components = components;
    }

    @Override
    public Object compute() {
        Iterator i = owner.pendingActions.iterator();
        try {
            while (i.hasNext()) {
                WizardStep action = (WizardStep) i.next();
                // Each step is removed before it runs, so a step that stops the sequence is not
                // run again on the next navigation.
                i.remove();
                if (!action.validate(owner)) {
                    return action;
                }
            }
        } catch (Throwable e) {
            return e;
        }
        return null;
    }

    @Override
    public void onStart() {
        // Steps queued after a failing one are dropped, not kept for later.
        owner.pendingActions.clear();
        owner.busyOverlay.setBusy(false);
        Object result = getResult();
        if (result instanceof WizardStep) {
            WizardStep action = (WizardStep) result;
            // A message-first step, such as SimpleAction, has the overlay removed before apply
            // runs; otherwise the overlay stays up during apply.
            boolean messageFirst = action.isMessageFirst();
            if (messageFirst) {
                owner.hideBusyOverlay();
            }
            action.apply(owner);
            if (!messageFirst) {
                owner.hideBusyOverlay();
            }
        } else if (result instanceof Throwable) {
            owner.reportError((Throwable) result);
            owner.hideBusyOverlay();
        } else {
            owner.hideBusyOverlay();
            onDone.run();
        }
        setComponentsEnabled(components);
        owner.getNavigator().setActive(true);
        owner.running = false;
    }

    private void setComponentsEnabled(List components) {
        if (components != null) {
            for (Iterator j = components.iterator(); j.hasNext();) {
                JComponent c = (JComponent) j.next();
                c.setEnabled(true);
            }
        }
    }
}
