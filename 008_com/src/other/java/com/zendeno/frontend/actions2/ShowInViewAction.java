/*
 * Opens the control object of the selected event by delegating to the events view. The action's
 * name and tooltip are built from the probe item's item and category labels, and it is bound to C
 * with Alt plus the platform menu modifier.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probe.tracker.actions.ControlObjectAction;
import com.zendeno.frontend.probes.events.EventsView;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.gui.KeyBindings;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowInViewAction extends ControlObjectAction {
    /**
     * A single static keystroke shared by every instance, combining ALT_MASK with the menu
     * shortcut mask from KeyBindings.
     */
    private static final KeyStroke shortcutKey = KeyStroke.getKeyStroke(KeyEvent.VK_C,
            KeyEvent.ALT_MASK | KeyBindings.MENU_SHORTCUT_MASK);

    private EventsView probe;

    public ShowInViewAction(EventsView probe) {
        super(probe.getProbeModel());

        this.probe = probe;

        ProbeItem controlObject = probe.getProbeModel().getProbeItem();
        String controlObjectLabel = controlObject.getItemLabel();
        // With an item label of Connection, the name reads "Show Connection For Selected Event".
        // The description inserts the item and category labels after passing them through
        // decapitalize.
        putValue(NAME, "Show " + controlObjectLabel + " For Selected Event");
        putValue(SHORT_DESCRIPTION, "Show the " + StringUtils.decapitalize(controlObjectLabel) + " for the selected event in the " + StringUtils.decapitalize(controlObject.getCategoryLabel()) + " view");
        putValue(ACCELERATOR_KEY, shortcutKey);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Finding and showing the selected event's object is left entirely to the events view.
        probe.openControlObject();
    }
}
