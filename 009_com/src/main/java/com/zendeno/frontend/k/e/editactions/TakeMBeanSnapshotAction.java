/*
 * Defines an action that asks its ExportTab host to take an MBean snapshot. The action is built
 * disabled, and it disables itself each time it fires. Other code must call setEnabled(true)
 * before it can fire again.
 */
package com.zendeno.frontend.k.e.editactions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.ExportTab;
import com.zendeno.mbean.model.MBeanMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class TakeMBeanSnapshotAction extends ButtonSpec {

    /**
     * Icons are loaded from resources once, when the class is loaded, and shared by all instances.
     */
    private static final Icon snapshotSmallIcon = Resources.getIcon("mbean_snapshot_16.png");
    private static final Icon snapshotLargeIcon = Resources.getIcon("mbean_snapshot_24.png");

    private static final KeyStroke snapshotShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    private ExportTab host;

    public TakeMBeanSnapshotAction(ExportTab host) {
        this.host = host;

        setActionName(MBeanMessages.getMessage("take.mbean.snapshot.action"));
        putValue(Action.SHORT_DESCRIPTION, MBeanMessages.getMessage("take.mbean.snapshot.description"));
        putValue(Action.SMALL_ICON, snapshotSmallIcon);
        putValue("largeIcon", snapshotLargeIcon);
        putValue(Action.ACCELERATOR_KEY, snapshotShortcut);
        setToolbarText(MBeanMessages.getMessage("mbean.snapshot.toolbar"));

        // Starts disabled, so neither the button nor Ctrl+Alt+S does anything until some other
        // code enables the action.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // make sure we cannot trigger the snapshot twice
        setEnabled(false);

        // Nothing in this class re-enables the action after this call.
        host.takeSnapshot();
    }
}
