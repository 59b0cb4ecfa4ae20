package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;

import java.io.IOException;

/**
 * This is a mock implementation of {@link UpdateService} that models behavior that is expected from an actual
 * implementation with respect to handling update checks and using the updater UI.
 * 
 * Enabled by setting {code -Dejt.mockUpdate=true} as a VM argument.
 */
public class MockUpdateService implements UpdateService {

    /**
     * The system property ejt.updateScheduled starts the service as already downloaded, so the
     * install path can be tested at startup.
     */
    private boolean downloaded = Boolean.getBoolean("ejt.updateScheduled");
    private boolean autoUpdateEnabled = true;

    @Override
    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public boolean canCheckForUpdates() {
        return true;
    }

    @Override
    public UpdateDescriptorEntry fetchUpdateEntry() throws UserCanceledException, IOException {
        return new UpdateDescriptorEntryImpl("1234", "test.exe", "99.0", 50_000_000L, "", false, false, "1.0", "99.0");
    }

    @Override
    public void downloadUpdate() throws IOException {
        try {
            // Simulates a ten-second download on the calling worker thread.
            Thread.sleep(10000);
            downloaded = true;
        } catch (InterruptedException ie) {
            // An interrupted sleep leaves the flag false, so the caller treats the download as
            // failed.
            ie.printStackTrace();
        }
    }

    @Override
    public void installUpdate() {
        UpdateManager.getHost().runInstaller();
    }

    @Override
    public void setAutoUpdateEnabled(boolean enabled) {
        this.autoUpdateEnabled = enabled;
    }

    @Override
    public boolean isAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    @Override
    public boolean isVersionIgnored(String newVersion) {
        return false;
    }

    @Override
    public boolean isEntryIgnored(UpdateDescriptorEntry entry) {
        return false;
    }
}
