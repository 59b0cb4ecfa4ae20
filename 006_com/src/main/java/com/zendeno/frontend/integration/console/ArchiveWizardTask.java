/*
 * Wizard action that, when validated, downloads the agent's native libraries if they are missing
 * and then writes the agent archive, both through the owning RemoteInstallPage. If either step
 * fails, it records an error text and stops the step, so the archive is only written after any
 * needed download has succeeded.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.wizard.WizardPanel2;
import com.welneria.framework.wizard.WizardStep;

import java.io.File;
import java.io.IOException;

class ArchiveWizardTask extends WizardStep {
    /**
     * Set by RemoteInstallPage when the native library directory did not exist while the archive
     * was being prepared.
     */
    final boolean needsDownload;
    final File nativeLibFile;
    final File archiveFile;
    final RemoteInstallPage owner;

    ArchiveWizardTask(RemoteInstallPage owner, boolean needsDownload, File nativeLibFile, File archiveFile) {
        this.owner = owner;
        this.needsDownload = needsDownload;
        this.nativeLibFile = nativeLibFile;
        this.archiveFile = archiveFile;
    }
    
    public boolean validate(WizardPanel2 wizardPanel2) {
        setLevel(0);
        try {
            // A false result without an exception means the download process failed or left no
            // directory behind.
            if (needsDownload && !owner.downloadNativeLibraries(nativeLibFile)) {
                setHelpKey("There was an error downloading the native libraries.");
                setMessage(owner.getName());
                return false;
            }
        } catch (IOException e) {
            setHelpKey("There was an error downloading the native libraries: " + e.getMessage());
            setMessage(owner.getName());
            return false;
        }
        try {
            owner.writeArchive(archiveFile, nativeLibFile);
        } catch (IOException e) {
            setHelpKey("There was an error writing the archive: " + e.getMessage());
            setMessage(owner.getName());
            return false;
        }
        return true;
    }
    
    public boolean isMessageFirst() {
        return false;
    }
}
