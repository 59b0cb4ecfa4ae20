package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.ValueKind;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Saves a heap snapshot from the profiled JVM. The action label follows the chosen format, which
 * is HPROF by default.
 */
public class SaveSnapshotAction
extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("javacup_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("javacup_24.png");
    private MainWindow frame;
    private SnapshotFormat snapshotType;

    public SaveSnapshotAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("SmallIcon", smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.setSnapshotType(SnapshotFormat.HPROF);
        this.setEnabled(false);
    }

    /**
     * Label and description are refreshed each time the format changes.
     */
    public void setSnapshotType(SnapshotFormat snapshotType) {
        this.snapshotType = snapshotType;
        this.putValue("Name", this.actionNameFor(snapshotType));
        this.putValue("ShortDescription", this.descriptionFor(snapshotType));
    }

    /**
     * Only HPROF and PHD are handled. Any other SnapshotFormat value throws
     * IllegalArgumentException, as do the helpers below.
     */
    public String getSnapshotSuffix() {
        switch (this.snapshotType) {
            case HPROF: {
                return FrontendMessages.getMessage("press.hprof.snapshot.suffix");
            }
            case PHD: {
                return FrontendMessages.getMessage("press.phd.snapshot.suffix");
            }
        }
        throw new IllegalArgumentException(this.snapshotType.name());
    }

    private String actionNameFor(SnapshotFormat snapshotType) {
        switch (snapshotType) {
            case HPROF: {
                return FrontendMessages.getMessage("save.hprof.snapshot.action");
            }
            case PHD: {
                return FrontendMessages.getMessage("save.phd.snapshot.action");
            }
        }
        throw new IllegalArgumentException(snapshotType.name());
    }

    private String descriptionFor(SnapshotFormat snapshotType) {
        switch (snapshotType) {
            case HPROF: {
                return FrontendMessages.getMessage("save.hprof.snapshot.description");
            }
            case PHD: {
                return FrontendMessages.getMessage("save.phd.snapshot.description");
            }
        }
        throw new IllegalArgumentException(snapshotType.name());
    }

    public SnapshotFormat getSnapshotType() {
        return this.snapshotType;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ProfilingSession session = this.frame.getSession();
        // The save is refused only when the JVM supports neither format; ValueKind gets the
        // session and handles the choice between them.
        if (!session.getJvmInfo().supportsHprof() && !session.getJvmInfo().supportsPhd()) {
            DialogUtil.showMessage(this.frame.getWindow(), FrontendMessages.getMessage("hprof.not.supported.alert"), FrontendMessages.getBoldArgumentsFormat("hprof.not.supported.message", "An HPROF or PHD snapshot cannot be saved with the profiled JVM.\n\nSaving an HPROF snapshot from ZendeNo requires a HotSpot JVM\nwith minimum version 1.6, a PHD snapshot requires an OpenJ9 JVM."), 2);
            return;
        }
        // Returning true from the callback reports the save as handled. The window argument is
        // ignored and the frame's window is used.
        ValueKind.showSaveDialog((sf, gz, spo, codePathOnData, window) -> {
            session.saveHeapSnapshot(sf, gz, spo, codePathOnData, this.frame.getWindow());
            return true;
        }, this.frame.getWindow(), session);
    }
}
