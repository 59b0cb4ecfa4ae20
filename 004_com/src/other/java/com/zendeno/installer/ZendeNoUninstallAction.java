/*
 * Uninstall action that undoes IDE integrations recorded in Java preferences under
 * INTEGRATIONS_NODE. For the system and the user preference trees, it deletes every child node
 * whose origin equals this installation's canonical path. It then restores backed-up files,
 * deletes recorded files and removes recorded directories. The system tree is handled elevated and
 * the user tree unelevated.
 */
package com.zendeno.installer;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.Logger;
import com.install4j.runtime.installer.helper.comm.ExecutionContext;
import com.install4j.runtime.installer.helper.comm.HelperCommunication;
import com.install4j.runtime.installer.helper.comm.actions.RunAction;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ZendeNoUninstallAction extends AbstractUninstallAction {
  private static final String INTEGRATIONS_NODE = "/com/zendeno/integrations/files";
  private static final String BACKUP_SUFFIX = ".jpbak";
  private static final String TYPE_KEY = "type";
  private static final String NAME_KEY = "name";
  private static final String ORIGIN_KEY = "origin";
  private static final String DIR_TYPE = "dir";
  private static final String FILE_TYPE = "file";
  private static final String BACKUP_TYPE = "backup";

  public boolean uninstall(UninstallerContext context) throws UserCanceledException {
    ProgressInterface progressInterface = context.getProgressInterface();
    if (progressInterface != null) {
      progressInterface.setStatusMessage("Removing IDE integrations ...");
      progressInterface.setIndeterminateProgress(true);
      progressInterface.setDetailMessage("");
      try {
        // The action pauses for 500 ms; an interrupt only shortens the pause.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // ignore
      }
    }
    try {
      // Origins are compared as plain strings, so the canonical path must exactly match the value
      // stored at integration time. If resolving the path throws, the error is logged, nothing is
      // removed, and uninstall still returns true.
      removeIntegrations(context, context.getInstallationDirectory().getCanonicalPath());
    } catch (IOException e) {
      Logger.getInstance().log(e);
    }
    if (progressInterface != null) {
      progressInterface.setPercentCompleted(100);
      progressInterface.setIndeterminateProgress(false);
    }

    return true;
  }

  private static void removeIntegrations(UninstallerContext context, final String installDir) {
    context.runElevated(new RemoteCallable() {
      @Override
      public Serializable execute() {
        removeIntegrationsFrom(installDir, Preferences.systemRoot());
        return null;
      }
    }, false);
    context.runUnelevated(new RemoteCallable() {
      @Override
      public Serializable execute() {
        removeIntegrationsFrom(installDir, Preferences.userRoot());
        return null;
      }
    });
  }

  private static void removeIntegrationsFrom(String installDir, Preferences preferences) {
    try {
      // A tree with no integration node is left untouched. flush persists the node removals, and
      // any failure is printed rather than thrown.
      if (!preferences.nodeExists(INTEGRATIONS_NODE))
        return;

      Preferences integrationsPref = preferences.node(INTEGRATIONS_NODE);
      processNodes(integrationsPref, integrationsPref.childrenNames(), installDir);
      integrationsPref.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void processNodes(Preferences integrationsPref, String[] nodeNames, String installDir) throws BackingStoreException {
    ArrayList<File> dirs = new ArrayList<File>();
    List<File> files = new ArrayList<File>();
    List<File> backups = new ArrayList<File>();
    for (String n : nodeNames) {
      Preferences node = integrationsPref.node(n);
      String name = node.get(NAME_KEY, "");
      String type = node.get(TYPE_KEY, "");
      String origin = node.get(ORIGIN_KEY, "");

      if (origin.equals(installDir)) { // ide was integrated through installer of this product
        File f = new File(name);
        // Entries with an unknown type are not collected, but their node is still removed below.
        // Directory entries are de-duplicated; files and backups are not.
        switch (type) {
          case DIR_TYPE:
            if (!dirs.contains(f))
              dirs.add(f);
            break;
          case BACKUP_TYPE:
            backups.add(f);
            break;
          case FILE_TYPE:
            files.add(f);
            break;
        }

        // Matching nodes are removed before any file work runs, so a later uninstall finds no
        // record of them even if a deletion fails.
        node.clear();
        node.removeNode();
      }
    }
    // The file operations run through the helper at ExecutionContext.MAXIMUM, after all preference
    // nodes have been processed.
    HelperCommunication.getInstance().executeAction(ExecutionContext.MAXIMUM, new RunAction() {
      @Override
      protected void run(Context context) throws Exception {

        // restore the backed up files
        for (File backup : backups) {
          // The recorded name is the path to restore, and the saved copy sits beside it with
          // BACKUP_SUFFIX; for example, /x/a.properties is restored from /x/a.properties.jpbak.
          // Restoring needs both files to exist and the current file to be deleted. If the rename
          // fails, the copy is copied over and then deleted.
          File origFile = new File(backup.getAbsolutePath() + BACKUP_SUFFIX);
          if (backup.exists() && origFile.exists()) {
            if (backup.delete()) {
              if (!origFile.renameTo(backup)) {
                try {
                  FileUtil.copyFile(origFile, backup);
                  origFile.delete();
                } catch (IOException ioe) {
                  Logger.getInstance().error(null, "Could not copy backup file");
                  Logger.getInstance().log(ioe);
                }
              }
            }
          }
        }
        // remove files
        for (File file : files) {
          file.delete();
        }
        // sort back-to-front so all nested files and directories will be removed first
        dirs.sort((File file1, File file2) -> file2.getPath().length() - file1.getPath().length());
        // For example, /a/b/c (6 chars) is deleted before /a/b (4 chars); File.delete fails on a
        // directory that still has entries.
        for (File dir : dirs) {
          dir.delete();
        }
      }
    });
  }
}
