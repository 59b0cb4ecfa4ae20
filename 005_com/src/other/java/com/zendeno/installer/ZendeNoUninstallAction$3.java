/*
 * Undoes recorded integration changes in three passes. It first restores each backed-up file from
 * its .jpbak copy, then deletes each added file, and finally deletes the recorded directories
 * deepest first. Files are removed before directories so that the directories can be empty when
 * their turn comes.
 */
package com.zendeno.installer;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.context.Context;
import com.install4j.runtime.installer.helper.Logger;
import com.install4j.runtime.installer.helper.comm.actions.RunAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class ZendeNoUninstallAction$3
        extends RunAction {

    final List val$backupFileList;
    final List val$fileList;
    final ArrayList val$dirList;

    ZendeNoUninstallAction$3(List list, List list2, ArrayList arraylist) {
        val$backupFileList = list;
        val$fileList = list2;
        val$dirList = arraylist;
    }

    protected void run(Context context)
            throws Exception {
        for (Iterator iterator = val$backupFileList.iterator(); iterator.hasNext(); ) {
            File file = (File) iterator.next();
            File file1 = new File(file.getAbsolutePath() + ".jpbak");
            // A file is restored only when both the original and its backup exist, and nothing
            // changes if the original cannot be deleted.
            if (file.exists() && file1.exists()) {
                boolean flag = file.delete();
                // If the rename fails, the backup is copied over the original and then deleted. A
                // copy failure is logged, and the loop moves on to the next file.
                if (flag && !file1.renameTo(file)) {
                    try {
                        FileUtil.copyFile(file1, file);
                        //noinspection ResultOfMethodCallIgnored
                        file1.delete();
                    } catch (IOException ioexception) {
                        Logger.getInstance().error(null, "Could not copy backup file");
                        Logger.getInstance().log(ioexception);
                    }
                }
            }
        }

        File file2;
        // The loop body fetches the next file and the update clause deletes it, so every listed
        // file gets a delete attempt, and failed deletions are ignored.
        for (Iterator iterator1 = val$fileList.iterator(); iterator1.hasNext();
             file2.delete())
            file2 = (File) iterator1.next();

        // deepest paths first so that directories are empty when deleted
        Collections.sort(val$dirList, new ZendeNoUninstallAction$3$1(this));
        //noinspection ForLoopReplaceableByForEach
        for (Iterator iterator2 = val$dirList.iterator(); iterator2.hasNext(); ) {
            File file3 = (File) iterator2.next();
            // Deleting a directory that still has contents fails without an error, and the
            // directory stays in place.
            file3.delete();
        }

    }
}
