package com.zendeno.core.comm.message;

/**
 * A command whose content depends on whether the agent's startup file was already cleaned up; the
 * communication hands it the flag when the command is queued.
 */
public interface FlagAwareCommand {
    void applyCleanupFlag(boolean cleanupDone);
}
