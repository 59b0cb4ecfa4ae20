/*
 * Saves a heap dump from the profiled JVM in HPROF or PHD format. setSnapshotType sets the format
 * and relabels the action, and three switches map the format to a file suffix, an action name and
 * a tooltip, each throwing for any other agent type. On a click the action checks that the target
 * JVM supports at least one of the two formats. It then opens the snapshot save dialog, whose
 * callback passes the chosen options to the event bus.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SnapshotSaver;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SaveHeapDumpAction extends ToolbarAction {
    private static final Icon smallIcon = DialogUtil.loadIcon("javacup_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("javacup_24.png");

    private FrontendContext frame;
    /**
     * Only HPROF and PHD are handled, and any other value makes the name, description and suffix
     * lookups throw.
     */
    private AgentType snapshotType;

    public SaveHeapDumpAction(FrontendContext frame) {
        this.frame = frame;
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        // HPROF is the default format, and setting it here also sets the first name and tooltip.
        setSnapshotType(AgentType.HPROF);
        setEnabled(false);
    }

    /**
     * The name and tooltip are derived from the type, so they change with it, and for a type other
     * than HPROF or PHD the lookup throws after the field is already set.
     */
    public void setSnapshotType(AgentType snapshotType) {
        this.snapshotType = snapshotType;
        setName(getActionName(snapshotType));
        putValue(Action.SHORT_DESCRIPTION, getDescription(snapshotType));
    }

    public String getFileSuffix() {
        switch (snapshotType) {
            case HPROF:
                return FrontendMessages.getMessage("press.hprof.snapshot.suffix");
            case PHD:
                return FrontendMessages.getMessage("press.phd.snapshot.suffix");
            default:
                throw new IllegalArgumentException(snapshotType.name());
        }
    }

    private String getActionName(AgentType snapshotType) {
        switch (snapshotType) {
            case HPROF:
                return FrontendMessages.getMessage("save.hprof.snapshot.action");
            case PHD:
                return FrontendMessages.getMessage("save.phd.snapshot.action");
            default:
                throw new IllegalArgumentException(snapshotType.name());
        }
    }

    private String getDescription(AgentType snapshotType) {
        switch (snapshotType) {
            case HPROF:
                return FrontendMessages.getMessage("save.hprof.snapshot.description");
            case PHD:
                return FrontendMessages.getMessage("save.phd.snapshot.description");
            default:
                throw new IllegalArgumentException(snapshotType.name());
        }
    }

    public AgentType getSnapshotType() {
        return snapshotType;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EventBus eventBus = frame.getEventBus();
        // The check looks at the JVM alone, so the save goes ahead when the JVM supports either
        // format.
        if (!eventBus.getTargetJvm().supportsHprof() && !eventBus.getTargetJvm().supportsPhd()) {
            DialogUtil.showMessage(frame.getWindow(), FrontendMessages.getMessage("hprof.not.supported.alert"),
                    FrontendMessages.getText("hprof.not.supported.message",
                            "An HPROF or PHD snapshot cannot be saved with the profiled JVM.\n\nSaving an HPROF snapshot from ZendeNo requires a HotSpot JVM\n" +
                                    "with minimum version 1.6, a PHD snapshot requires an OpenJ9 JVM."),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The owner argument passed to the callback is not used, because the save is parented to
        // the frame's window, and the last argument gives the dialog the event bus's snapshot
        // availability.
        SnapshotSaver.showSaveDialog((file, filtered, applyJoins, nameBasedSubstitutions, owner) -> {
            eventBus.saveHeapDump(file, filtered, applyJoins, nameBasedSubstitutions, frame.getWindow());
            // Returning true tells the dialog the callback handled the save once the request is
            // issued.
            return true;
        }, frame.getWindow(), SnapshotSaver.isSnapshotAvailable(eventBus));
    }
}
