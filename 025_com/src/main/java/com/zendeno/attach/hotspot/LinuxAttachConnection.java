/*
 * Linux attach with PID-namespace support. resolvePid reads the namespace pid from /proc, and
 * getSocketFile looks for the socket under /proc/<pid>/root so that a target in another mount
 * namespace can be reached. When namespace checks are requested and the target is not namespaced,
 * the target's effective uid and gid are adopted before the superclass opens the socket.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.linux.NamespaceSupport;
import com.zendeno.attach.util.ProcStatusReader;

import java.io.File;
import java.io.IOException;

class LinuxAttachConnection extends UnixSocketAttach {

    LinuxAttachConnection(int pid, boolean checkNamespace) throws AttachFailedException, IOException {
        super(pid, null, checkNamespace);
    }

    @Override
    protected void openSocket(PidPair pids, boolean checkNamespace) throws IOException, AttachFailedException {
        // uid and gid are adopted only when the pid equals its namespace pid and the ids are known
        // and not root. Any failure is printed and the socket is still opened.
        if (checkNamespace && NamespaceSupport.supported) {
            if (pids.pid == pids.nsPid) {
                // we are not in a namespace, socket is always as user for this pid
                try {
                    ProcStatusReader.ProcessAccessIds accessIds = ProcStatusReader.readProcStatus(pids.pid);
                    if (accessIds.effectiveUid != 0 && accessIds.effectiveUid != -1 && accessIds.effectiveGid != -1) {
                        uid = accessIds.effectiveUid;
                        gid = accessIds.effectiveGid;
                    }
                }

                catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }
        }

        super.openSocket(pids, checkNamespace);
    }

    @Override
    protected File getSocketFile(PidPair pids) {
        // For pid 1234, nsPid 1 and workDir "/tmp", this gives "/proc/1234/root/tmp/.java_pid1".
        // It uses workDir directly when a uid was adopted, or when that directory is missing and
        // the target is not namespaced.
        File dir = new File("/proc/" + pids.pid + "/root/" + workDir);
        if (uid != -1 || (!dir.isDirectory() && pids.pid == pids.nsPid)) {
            dir = new File(workDir);
        }

        return new File(dir, ".java_pid" + pids.nsPid);
    }

    @Override
    protected int resolvePid(int pid) throws AttachFailedException {
        try {
            return ProcStatusReader.readNsPid(pid);
        }

        catch (IOException e) {
            // The cause is dropped; only a fixed message is kept.
            throw new AttachFailedException("could not parse namespace");
        }
    }

}
