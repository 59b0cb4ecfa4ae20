/*
 * Uninstall step that undoes IDE integration files recorded in Java preferences under a fixed
 * node. It handles the system tree through the installer helper at maximum execution context and
 * the user tree in the current process. Each record carries a file name, a type and the
 * installation path it came from, and only records from this installation are used. Matching
 * records are deleted from the preferences, then backups are restored over changed files, plain
 * files are removed and recorded directories are deleted deepest first.
 */
package com.zendeno.installer;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.Logger;
import com.install4j.runtime.installer.helper.comm.ExecutionContext;
import com.install4j.runtime.installer.helper.comm.HelperCommunication;
import com.install4j.runtime.installer.helper.comm.actions.RunAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ZendeNoUninstallAction extends AbstractUninstallAction {
    private static final String integrationsNodePath = "/com/zendeno/integrations/files";
    private static final String backupSuffix = ".jpbak";
    private static final String typeKey = "type";
    private static final String nameKey = "name";
    private static final String originKey = "origin";
    private static final String directoryType = "dir";
    private static final String fileType = "file";
    private static final String backupType = "backup";

    /**
     * Progress calls are guarded because the context may supply no progress interface; the method
     * returns true after cleanup is attempted, with an IOException from resolving the install
     * directory only logged.
     */
    public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException {
        ProgressInterface progressInterface = uninstallerContext.getProgressInterface();
        if (progressInterface!=null) {
            progressInterface.setStatusMessage("Removing IDE integrations ...");
            progressInterface.setIndeterminateProgress(true);
            progressInterface.setDetailMessage("");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        try {
            // The canonical form is what gets compared, by exact string equality, with each
            // record's origin.
            final String canonicalPath = uninstallerContext.getInstallationDirectory().getCanonicalPath();
            HelperCommunication.getInstance().executeAction(ExecutionContext.MAXIMUM, new RunAction() {
                protected void run(Context context) throws Exception {
                    cleanPreferences(canonicalPath, Preferences.systemRoot());
                }
            });
            cleanPreferences(canonicalPath, Preferences.userRoot());
        } catch (IOException e) {
            Logger.getInstance().log(e);
        }

        if (progressInterface!=null) {
            progressInterface.setPercentCompleted(100);
            progressInterface.setIndeterminateProgress(false);
        }
		return true;
	}

    /**
     * Does nothing when the integrations node is absent; otherwise removes this installation's
     * records and flushes so the deletions reach the backing store. Any exception is printed, not
     * thrown, so a failure in the system tree does not stop the user tree.
     */
    static void cleanPreferences(String installationPath, Preferences preferences) {
        try {
            if (!preferences.nodeExists(integrationsNodePath)) return;

            Preferences integrationsNode = preferences.node(integrationsNodePath);
            removeRecordedFiles(integrationsNode, integrationsNode.childrenNames(), installationPath);
            integrationsNode.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Children are read from the name array taken before the loop, so removing record nodes inside
     * it does not disturb iteration. Records of an unknown type are still removed but cause no
     * file action.
     */
    private static void removeRecordedFiles(Preferences integrationsNode, String[] children, final String installationPath) throws BackingStoreException {
        final List backupFiles = new ArrayList();
        final List plainFiles = new ArrayList();
        final ArrayList directories = new ArrayList();
        for (int i=0; i<children.length; i++) {
            String child = children[i];
            Preferences recordNode = integrationsNode.node(child);
            String file = recordNode.get(nameKey, "");
            String type = recordNode.get(typeKey, "");
            String origin = recordNode.get(originKey, "");
            if (origin.equals(installationPath)) {
                File fileObj = new File(file);
                if (type.equals(directoryType)) {
                    // The same directory may be recorded more than once; the list keeps one copy
                    // so it is not deleted twice.
                    if (!directories.contains(fileObj)) {
                        directories.add(fileObj);
                    }
                } else if (type.equals(backupType)) {
                    backupFiles.add(fileObj);
                } else if (type.equals(fileType)) {
                    plainFiles.add(fileObj);
                }
                recordNode.clear();
                recordNode.removeNode();
            }
        }
        HelperCommunication.getInstance().executeAction(ExecutionContext.MAXIMUM, new RunAction() {
            protected void run(Context context) throws Exception {
                for (Iterator it = backupFiles.iterator(); it.hasNext();) {
                    File file = (File)it.next();
                    File backup = new File(file.getAbsolutePath()+".jpbak");
                    // A backup is restored only when both the file and its backup exist and the
                    // file was deleted; if renaming fails, the backup is copied over and then
                    // deleted.
                    if (file.exists() && backup.exists() && file.delete()) {
                        if (!backup.renameTo(file)) {
                            try {
                                FileUtil.copyFile(backup, file);
                                backup.delete();
                            } catch (IOException e) {
                                Logger.getInstance().error(null, "Could not copy backup file");
                                Logger.getInstance().log(e);
                            }
                        }
                    }
                }
                for (Iterator it = plainFiles.iterator(); it.hasNext();) {
                    File file = (File)it.next();
                    file.delete();
                }
                // delete the deepest directories first
                Collections.sort(directories, new Comparator() {
                    public int compare(Object o, Object o1) {
                        File file1 = (File)o;
                        File file2 = (File)o1;
                        // Longer paths sort first, e.g. /a/b/c (6 characters) before /a/b (4), so
                        // children go before parents, since File.delete removes only empty
                        // directories.
                        return file2.getPath().length()-file1.getPath().length();
                    }
                });
                for (Iterator it = directories.iterator(); it.hasNext();) {
                    File file = (File)it.next();
                    file.delete();
                }
            }
        });
    }
}
