package com.zendeno.attach;

import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.zendeno.attach.util.WinUserTempDirs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the perf data of a process by its id in the given temp directory, or, when none is given,
 * in the temp directories of all users.
 */
public class ProcessInfoLookup {
    private ProcessInfoLookup() {
    }

    /**
     * Returns null when no readable perf data of the process is found.
     */
    public static VmDescriptor lookup(int pid, String tempDir) {
        List<String> tempDirs = tempDir != null ? Collections.singletonList(tempDir) : new ArrayList<>(WinUserTempDirs.getInstance().getUserTempDirs());
        for (String dir : tempDirs) {
            // Only the current session is listed, so no descriptor is built from a lookup again.
            for (VmDescriptor descriptor : HsperfdataProvider.INSTANCE.list(dir, VmProvider.SessionScope.CURRENT_SESSION_ONLY)) {
                if (descriptor.getVmId() == pid) {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
