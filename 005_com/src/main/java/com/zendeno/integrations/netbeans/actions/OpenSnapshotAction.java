/*
 * Preferred action of snapshot nodes: converts the node's primary file to a java.io.File and
 * passes it to the shared launcher's loadSnapshot.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/**
 * Open a ZendeNo snapshot.
 */
public class OpenSnapshotAction extends AbstractAction {
    private final DataObject dataObject;

    public OpenSnapshotAction(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    public void actionPerformed(ActionEvent e) {
        File snapshotFile = FileUtil.toFile(dataObject.getPrimaryFile());
        ZendeNoModule.getProfilingSessionHandler().loadSnapshot(snapshotFile);
    }
}
