/*
 * Uninstall action that removes IDE integration files recorded in Java preferences. Each record is
 * a child node under a fixed path that holds a file name, a type (dir, file or backup) and the
 * install directory it belongs to. uninstall runs the removal twice, once elevated against the
 * system preferences root and once unelevated against the user root. Each pass collects the
 * matching records, deletes their nodes, flushes the preferences and hands the file work to an
 * action run with maximum privileges.
 */
package com.zendeno.installer;

import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.Logger;
import com.install4j.runtime.installer.helper.comm.ExecutionContext;
import com.install4j.runtime.installer.helper.comm.HelperCommunication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ZendeNoUninstallAction extends AbstractUninstallAction {

    private static final String PREFERENCES_PATH = "/com/zendeno/integrations/files";
    private static final String BACKUP_SUFFIX = ".jpbak";
    private static final String TYPE_KEY = "type";
    private static final String NAME_KEY = "name";
    private static final String ORIGIN_KEY = "origin";
    private static final String DIR_TYPE = "dir";
    private static final String FILE_TYPE = "file";
    private static final String BACKUP_TYPE = "backup";

    public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException {
        ProgressInterface context = uninstallerContext.getProgressInterface();
        if (context != null) {
            context.setStatusMessage("Removing IDE integrations ...");
            context.setIndeterminateProgress(true);
            context.setDetailMessage("");
            //noinspection EmptyCatchBlock
            try {
                // The half-second pause happens only when a progress interface exists, and it
                // comes after the status message is set.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        try {
            // Records are matched against this canonical path, so an origin stored in any other
            // form is not removed. If resolving the path fails, the error is logged and both
            // passes are skipped.
            final String installDirectory = uninstallerContext.getInstallationDirectory().getCanonicalPath();
            uninstallerContext.runElevated(new ZendeNoUninstallAction$1(this, installDirectory), false);
            uninstallerContext.runUnelevated(new ZendeNoUninstallAction$2(this, installDirectory));
        } catch (IOException e) {
            Logger.getInstance().log(e);
        }
        if (context != null) {
            context.setPercentCompleted(100);
            context.setIndeterminateProgress(false);
        }
        // Returns true whether or not any removal succeeded.
        return true;
    }

    static void removeIntegrations(String installDirectory, Preferences rootNode) {
        try {
            // With no node there is nothing recorded, and returning early avoids node() creating
            // an empty one.
            if (!rootNode.nodeExists(PREFERENCES_PATH)) return;
            Preferences preferences = rootNode.node(PREFERENCES_PATH);
            removeOriginEntries(preferences, preferences.childrenNames(), installDirectory);
            // flush writes the node removals to the backing store. Any exception is printed and
            // not rethrown.
            preferences.flush();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    /**
     * Sorts the matching records into three lists by type and removes every matching node, even
     * one whose type is none of the three. Records from other install directories are kept.
     */
    private static void removeOriginEntries(Preferences preferences, String[] files, String origin) throws BackingStoreException {
        ArrayList dirList = new ArrayList();
        List fileList = new ArrayList();
        List backupFileList = new ArrayList();
        for (String fileName : files) {
            Preferences child = preferences.node(fileName);
            String name = child.get(NAME_KEY, "");
            String type = child.get(TYPE_KEY, "");
            String childOrigin = child.get(ORIGIN_KEY, "");
            if (childOrigin.equals(origin)) {
                File file = new File(name);
                switch (type) {
                    case DIR_TYPE:
                        // Duplicate directories are skipped so each one is deleted only once, but
                        // files and backups are not deduplicated.
                        if (!dirList.contains(file)) dirList.add(file);
                        break;
                    case BACKUP_TYPE:
                        backupFileList.add(file);
                        break;
                    case FILE_TYPE:
                        fileList.add(file);
                        break;
                }
                child.clear();
                child.removeNode();
            }
        }
        // The file changes run only after all matching nodes are removed. They also run when no
        // records matched, in which case the action receives three empty lists.
        HelperCommunication.getInstance().executeAction(ExecutionContext.MAXIMUM, new ZendeNoUninstallAction$3(backupFileList, fileList, dirList));
    }

}
