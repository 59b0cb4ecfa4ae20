/*
 * Adds /proc-based handling for POSIX attach. The namespace-local pid is resolved through
 * ProcNamespace, and an elevated root caller adopts the target's namespace ids before connecting.
 * The socket file is looked up through the target's /proc root when possible.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.elevated.AgentTempDirs;
import com.zendeno.attach.elevated.ProcNamespace;

import java.io.File;
import java.io.IOException;

class PosixAttach extends SocketAttach {
    PosixAttach(int pid, boolean elevated, boolean sudo) throws AttachException, IOException {
        super(pid, null, elevated, sudo);
    }

    @Override
    protected void connect(PidPair pidPair, boolean elevated) throws IOException, AttachException {
        // Namespace ids of 0 or -1 are ignored and any failure is only printed, leaving
        // namespacePid and namespaceTid at -1.
        if (elevated && AgentTempDirs.isRoot && pidPair.pid == pidPair.hostPid) {
            try {
                ProcNamespace.NamespaceInfo namespaceInfo = ProcNamespace.info(pidPair.pid);
                if (namespaceInfo.namespacePid == 0 || namespaceInfo.namespacePid == -1 ||
                        namespaceInfo.namespaceTid == -1) {
                } else {
                    namespacePid = namespaceInfo.namespacePid;
                    namespaceTid = namespaceInfo.namespaceTid;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        super.connect(pidPair, elevated);
    }

    @Override
    protected File getAttachFile(PidPair pidPair) {
        File targetDirFile = new File("/proc/" + pidPair.pid + "/root/" + targetDir);
        // With no namespace ids, and either that directory present or the two pids differing, pid
        // 1234 with targetDir /tmp gives /proc/1234/root/tmp/.java_pid plus the second pid;
        // otherwise targetDir is used as seen from this process.
        if (namespacePid == -1 && (targetDirFile.isDirectory() || pidPair.pid != pidPair.hostPid)) {
            return new File(targetDirFile, ".java_pid" + pidPair.hostPid);
        } else {
            targetDirFile = new File(targetDir);
            return new File(targetDirFile, ".java_pid" + pidPair.hostPid);
        }
    }

    @Override
    protected int resolveNamespacePid(int pid) throws AttachException {
        try {
            return ProcNamespace.namespacePidOf(pid);
        } catch (IOException e) {
            throw new AttachException("could not parse namespace");
        }
    }
}
