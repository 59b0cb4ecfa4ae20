// Stand-in for the installer runtime's com.install4j.api.update.UpdateChecker (not the real product): only the members this project calls.
package com.install4j.api.update;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.List;

/**
 * Update checks against the installer's update descriptor. Without the installer runtime the
 * installation cannot match itself against a descriptor, so no update is ever found and none is
 * scheduled.
 */
public class UpdateChecker {

    private UpdateChecker() {
    }

    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) throws UserCanceledException, IOException {
        return new UpdateDescriptor(null);
    }

    public static boolean isUpdateScheduled() {
        return false;
    }

    /**
     * Runs an update that an updater has downloaded and scheduled; as none is ever scheduled,
     * there is nothing to run.
     */
    public static void executeScheduledUpdate(List<String> arguments, boolean shutdown, Runnable shutdownHandler) {
    }
}
